/*
 * Stand-in for the host: a Robolectric shadow of android.bluetooth.BluetoothDevice whose secure
 * and insecure RFCOMM socket calls (Robolectric shadows only the secure one, with one socket for
 * the whole run) each open a new socket served by the MeterStandIn paired at that address.
 * Registered for the whole run in src/test/resources/robolectric.properties.
 */
package com.soldarix.host;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowBluetoothDevice;

import java.io.IOException;
import java.util.UUID;

@Implements(BluetoothDevice.class)
public class ShadowMeterDevice extends ShadowBluetoothDevice {
    @RealObject
    private BluetoothDevice device;

    @Implementation
    @Override
    protected BluetoothSocket createRfcommSocketToServiceRecord(UUID uuid) throws IOException {
        return MeterStandIn.open(device);
    }

    @Implementation
    protected BluetoothSocket createInsecureRfcommSocketToServiceRecord(UUID uuid) throws IOException {
        return MeterStandIn.open(device);
    }
}
