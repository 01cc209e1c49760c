package com.soldarix.bluelogg.data;

import android.content.DialogInterface;

import com.soldarix.protocol.meter.Reading;

import java.io.File;

/**
 * Callbacks from reading and file screens back to the hosting view. Title, subtitle and error each
 * take a single string shown as text.
 */
public interface ReadingListener {
    public void onTestSelected(Reading test);
    public void showFileDialog(File file, DialogInterface.OnDismissListener onDismissListener);
    public void saveFile(File file, String name);
    public void showMessage(String message);
    public void showDetails(String site, String object, String operator);
    public void showTitle(final String title);
    public void showSubtitle(final String title);
    public void showError(final String title);
    public void refreshView();
    public void resetView();
    public void closeView();
}
