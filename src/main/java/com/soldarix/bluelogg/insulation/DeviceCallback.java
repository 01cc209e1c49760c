package com.soldarix.bluelogg.insulation;

import android.graphics.Bitmap;

/**
 * Link between an MD10KVX device connection and its screen.
 */
public interface DeviceCallback {

    int getState();

    int getCount();

    Bitmap getImage();

    void disconnect();

    void setRecording(boolean state);

    /**
     * Timestamp comes as a long; the initializing flag marks samples sent before the reading
     * settles.
     */
    void onSample(MD10KVx device, long timestamp,
                  float resistance, float impedance, float capacitance, boolean initializing);

}
