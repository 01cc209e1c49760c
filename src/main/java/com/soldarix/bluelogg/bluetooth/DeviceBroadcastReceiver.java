package com.soldarix.bluelogg.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

public class DeviceBroadcastReceiver extends BroadcastReceiver {

    private final String logTag = "DeviceBroadcastReceiver";
    private Handler handler;

    public DeviceBroadcastReceiver() {
    }

    /**
     * Sets the handler that will process the notifications received by this broadcast receiver.
     */
    public void setHandler(Handler handler) {
        this.handler = handler;
    }

    /**
     * Receives:
     *   ACTION_FOUND = a device was found
     *   ACTION_DISCOVERY_STARTED = discovery started
     *   ACTION_DISCOVERY_FINISHED = discovery finished
     *   ACTION_BOND_STATE_CHANGED = bond state changes (bonded, bonding, none)
     */
    @Override
    public void onReceive(Context context, Intent intent) {

        try {
            String action = intent.getAction();
            Message msg;

            // posts state change to be handled by UI handler
            if (BluetoothDevice.ACTION_BOND_STATE_CHANGED.equals(action)) {
                // Falls back to BluetoothDevice.ERROR when the extra is absent, which the handler
                // treats like a failed or cleared bond.
                int state = intent.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE, BluetoothDevice.ERROR);
                // Message codes shared with the handler: 1 started, 2 found, 3 finished, 4 bond
                // state; the bond state is boxed into obj.
                msg = handler.obtainMessage(4, 0, 0, state);
                msg.sendToTarget();
            }

            // posts discovery-started to be handled by UI handler
            if (BluetoothAdapter.ACTION_DISCOVERY_STARTED.equals(action)) {
                msg = handler.obtainMessage(1, 0, 0, "");

                msg.sendToTarget();
            }

            // a device was found - posts the notification to be handled by UI handler
            else if (BluetoothDevice.ACTION_FOUND.equals(action)) {

                BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);

                // filter out invalid entries
                if (device == null || device.getName() == null) {
                    return;
                }

                msg = handler.obtainMessage(2, 0, 0, device);

                msg.sendToTarget();
            }

            // posts discovery-finished to be handled by UI handler
            else if (BluetoothAdapter. ACTION_DISCOVERY_FINISHED.equals(action)) {
                msg = handler.obtainMessage(3, 0, 0, "");

                msg.sendToTarget();
            }
        }
        catch (Exception ex) {
            // Any failure, including a handler not yet set, is logged and swallowed so the
            // receiver never crashes the app.
            Log.e(logTag, ex.getMessage());
            StackTraceElement[] elements = ex.getStackTrace();
            for (StackTraceElement element : elements) {
                Log.e(logTag, element.toString());
            }
        }
    }
}
