package com.soldarix.bluelogg.insulation;

import android.graphics.Bitmap;

/**
 * Link between an MD10KVX device connection and its screen.
 */
public interface DeviceCallback {

    int getRowCount();

    int getMode();

    Bitmap getImage();

    void refresh();

    void setTableVisible(boolean visible);

    /**
     * Timestamp comes as a long; repaint is false while a saved record is replayed, and refresh()
     * then redraws once.
     */
    void onSample(MD10KVx device, long timestamp,
                  float resistance, float voltage, float current, boolean repaint);

}
