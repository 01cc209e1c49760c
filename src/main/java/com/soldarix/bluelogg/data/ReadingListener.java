/*
 * Declares eleven operations the implementing host carries out: selecting, opening, closing and
 * deleting tests by file name; showing details and file dialogs; opening voice notes; creating
 * reports; setting the object name; and reacting to object reloads and memory erasure.
 */
package com.soldarix.bluelogg.data;

import android.content.DialogInterface;

import com.soldarix.protocol.meter.Reading;

import java.io.File;

/**
 * Callbacks from reading and file screens back to the hosting view.
 */
public interface ReadingListener {
    public void onTestSelected(Reading test);
    public void showFileDialog(File file, DialogInterface.OnDismissListener onDismissListener);
    public void openVoiceNote(File file, String label);
    public void onTestDeleted(String fileName);
    public void showDetails(String site, String object, String operator);
    public void openTest(final String fileName);
    public void setObjectName(final String object);
    public void createReport(final String fileName);
    public void closeTest();
    public void onObjectReloaded();
    public void eraseMemory();
}
