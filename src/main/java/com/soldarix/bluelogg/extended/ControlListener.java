/*
 * Callback taking a File; PdfExporter invokes it when its dialog closes.
 */
package com.soldarix.bluelogg.extended;

import java.io.File;

public interface ControlListener {
    void onRecordingSaved(File file);
}
