/*
 * Activity that lists Bluetooth devices whose names match known equipment prefixes and launches
 * the chosen device item's activity. On creation it loads equipment entries from a string array,
 * fills the list from the device store, registers a DeviceBroadcastReceiver and then lists bonded
 * devices once the adapter is enabled. Receiver messages reach UiHandler on the UI thread with
 * codes 1 (discovery started), 2 (device found), 3 (discovery finished) and 4 (bond state
 * changed), and each code is copied into scanState. Receiver registration and discovery both
 * depend on the static permissionsGranted flag. Tapping a row launches at once for LE or bonded
 * devices, or starts bonding, whose success arrives as message 4 and launches the checked row.
 */
package com.soldarix.bluelogg.bluetooth;

import android.Manifest;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.SpannableStringBuilder;
import android.text.style.ImageSpan;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.soldarix.bluelogg.extended.Dialogs;
import com.sourcetronic.remote.R;

import java.lang.ref.WeakReference;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Set;

public class EnableBluetooth extends AppCompatActivity {

    /**
     * Static, so it outlives this activity instance within the process. checkLocationPermission
     * only ever sets it to true, and onRequestPermissionsResult sets it from the grant results.
     */
    public static boolean permissionsGranted;
    /**
     * Both permissions are requested together in startScan. onRequestPermissionsResult reads their
     * results in this order.
     */
    public static String[] requiredPermissions = {
            Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.ACCESS_FINE_LOCATION
    };

    private final String logTag = "EnableBluetooth";
    private ListView deviceList;
    private BluetoothAdapter bluetoothAdapter;
    private DeviceStore deviceStore;
    private DeviceListAdapter deviceAdapter;
    private ArrayList<EquipmentEntry> equipmentList = new ArrayList<>();
    private DeviceBroadcastReceiver deviceReceiver;
    /**
     * Holds the what code of the last handler message. It starts at 3, the same code as discovery
     * finished, which unpair treats as idle.
     */
    private int scanState = 3;

    //CONSTANTE PARA CONTROLAR LOS PERMISOS
    private static final int PERM_REQUEST_LOCATION = 202;

    /**
     * Processes the receiver notifications on the UI thread. It holds the activity through a weak
     * reference so that this static handler does not keep it from being garbage collected.
     */
    private static class UiHandler extends Handler {
        /**
         * Weak reference, so a message that arrives after the activity is collected is ignored
         * instead of keeping the activity alive.
         */
        private final WeakReference<EnableBluetooth> activityRef;

        // prevents leak of EnableBluetooth activity - use this workaround since we want messages
        // to be processed while activity not destroyed
        public UiHandler(EnableBluetooth activity) {
            activityRef = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {

            if (activityRef.get() == null) {
                return;
            }
            EnableBluetooth activity = activityRef.get();

            // Set before the switch, so a bonding message leaves scanState at 4 and unpair stays
            // blocked until the bond resolves.
            activity.scanState = msg.what;

            switch (msg.what) {

                // bond state changed
                case 4: {

                    // The receiver boxes the bond state as an Integer, defaulting to
                    // BluetoothDevice.ERROR when the extra is absent.
                    int bondState = (int) msg.obj;

                    if (bondState == BluetoothDevice.BOND_BONDING) {
                        // still waiting to be successfully bonded...
                        if (activity.findViewById(R.id.bt_scan) != null &&
                                activity.findViewById(R.id.tv_message) != null &&
                                activity.deviceList != null) {

                            activity.findViewById(R.id.bt_scan).setEnabled(false);
                            ((TextView) activity.findViewById(R.id.tv_message)).setText(R.string.pairing);
                            activity.deviceList.setEnabled(false);
                            activity.deviceList.setAlpha(.5f);
                        }
                        return;
                    } else if (bondState == BluetoothDevice.BOND_BONDED) {
                        // successfully bonded - launch application activity
                        if (activity.deviceList == null) {
                            return;
                        }
                        // Uses the row checked by the earlier click. startScan and the
                        // bond-failure path clear this check with setItemChecked(-1, true).
                        int index = activity.deviceList.getCheckedItemPosition();

                        if (activity.deviceAdapter.getDevice(index) != null) {
                            activity.deviceAdapter.getDevice(index).launchActivity(true);
                            activity.finishAndCleanup();
                        }
                        return;
                    }

                    // Reached for BOND_NONE or ERROR, meaning bonding failed or was undone, so the
                    // scan UI is restored.
                    if (activity.findViewById(R.id.progressBar)!=null)
                        activity.findViewById(R.id.progressBar).setVisibility(View.GONE);

                    if (activity.findViewById(R.id.tv_message)!=null)
                        ((TextView) activity.findViewById(R.id.tv_message)).setText(R.string.devices);

                    if (activity.findViewById(R.id.bt_scan)!=null)
                        activity.findViewById(R.id.bt_scan).setEnabled(true);

                    if (activity.deviceList!=null) {
                        activity.deviceList.setEnabled(true);
                        activity.deviceList.setAlpha(1.0f);
                        activity.deviceList.setItemChecked(-1, true);
                    }

                    // Overrides the 4 stored above so that unpair is accepted again.
                    activity.scanState = 3;
                }
                return;

                // discovery started
                case 1: {

                    // Unlike the bond-state case, these lookups assume every view exists in the
                    // bluetooth_devices layout.
                    activity.findViewById(R.id.progressBar).setVisibility(View.VISIBLE);
                    activity.findViewById(R.id.explanation).setVisibility(View.GONE);
                    activity.findViewById(R.id.bt_scan).setVisibility(View.GONE);
                    activity.findViewById(R.id.bt_stop).setVisibility(View.VISIBLE);
                    ((TextView) activity.findViewById(R.id.tv_message)).setText(R.string.scanning);
                    activity.deviceList.setEnabled(false);
                    activity.deviceList.setAlpha(.5f);
                    return;
                }

                case 2: {

                    // a device was found
                    if (!(msg.obj instanceof BluetoothDevice)) {
                        return;
                    }

                    BluetoothDevice device = (BluetoothDevice) msg.obj;

                    for (EquipmentEntry entry : activity.equipmentList) {
                        // Match rule: the name must contain the prefix followed by a hyphen, so
                        // prefix "AB" matches "X-AB-17" but not "AB17". The first matching entry
                        // wins, and the receiver has already dropped devices with a null name.
                        if (device.getName().contains(entry.getPrefix() + "-")) {

                            // addDevice returns the row index, which is used for scrolling so the
                            // new row becomes visible.
                            int index = activity.deviceAdapter.addDevice(new BluetoothDeviceItem(activity, device, entry.getLabel(), entry.getDeviceType()));
                            activity.findViewById(R.id.explanation).setVisibility(View.GONE);
                            activity.deviceList.smoothScrollToPosition(index);
                            return;
                        }
                    }
                }
                return;

                // discovery finished
                case 3: {

                    activity.findViewById(R.id.progressBar).setVisibility(View.GONE);

                    // The explanation text reappears only when discovery ends with an empty list.
                    if (activity.deviceAdapter.getCount() == 0) {
                        activity.findViewById(R.id.explanation).setVisibility(View.VISIBLE);
                    }
                    ((TextView) activity.findViewById(R.id.tv_message)).setText(R.string.devices);
                    activity.findViewById(R.id.bt_scan).setVisibility(View.VISIBLE);
                    activity.findViewById(R.id.bt_stop).setVisibility(View.GONE);
                    activity.deviceList.setEnabled(true);
                    activity.deviceList.setAlpha(1.0f);
                }
                break;
            }
        }
    }

    /**
     * Parses each equipment_list string by removing all spaces and splitting on ":". For example,
     * "AB : Meter : 2" becomes "AB", "Meter" and 2. Each entry needs at least two fields, and a
     * missing or non-numeric third field becomes 0.
     */
    private ArrayList<EquipmentEntry> loadEquipmentList() {

        ArrayList<EquipmentEntry> result = new ArrayList<>();

        for (String entry : getResources().getStringArray(R.array.equipment_list)) {

            String[] values = entry.replaceAll(" ", "").split(":");

            int extension = 0;
            try {
                extension = Integer.parseInt(values[2]);
            } catch (Exception ex) {
            }

            result.add(new EquipmentEntry(values[0], values[1], extension));
        }
        return result;
    }

    /**
     * Starts receiving BT adapter notifications such as "device found".
     */
    private void registerDeviceReceiver() {

        try {
            // Without the flag nothing is registered here. onRequestPermissionsResult calls this
            // again once permission is granted.
            if (EnableBluetooth.permissionsGranted) {

                this.deviceReceiver = new DeviceBroadcastReceiver();
                // The handler's no-argument Handler constructor binds it to the calling thread's
                // looper. Because registration runs on the UI thread, messages are handled there.
                EnableBluetooth.UiHandler handler = new EnableBluetooth.UiHandler(this);

                this.deviceReceiver.setHandler(handler);

                IntentFilter filter = new IntentFilter();
                filter.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
                filter.addAction(BluetoothDevice.ACTION_FOUND);
                filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_STARTED);
                filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);

                // Only the four actions added above reach the receiver, and they match the four
                // cases in UiHandler.
                registerReceiver(this.deviceReceiver, filter);
            }
        }
        catch (Exception ex) {
            Log.e(logTag, ex.toString());
        }
    }


    /**
     * Either (1) starts a new discovery or (2) prompts user for location permissions so that
     * discovery can start.
     */
    private void startScan() {

        if (EnableBluetooth.permissionsGranted) {

            // A running discovery is cancelled so that startDiscovery begins a fresh pass.
            if (bluetoothAdapter.isDiscovering()) {
                  bluetoothAdapter.cancelDiscovery();
            }

            if (deviceAdapter != null) {
                // Clearing drops the stored-but-unbonded rows added in onCreate. Only bonded
                // matching devices are listed again before discovery adds found ones.
                deviceAdapter.clearDevices();
                deviceAdapter.addDevices(buildBondedDeviceList(bluetoothAdapter, equipmentList));
            }
            if (deviceList != null) {
                deviceList.setItemChecked(-1, true);
            }
            // Results arrive asynchronously as broadcasts, which are turned into handler messages
            // 1, 2 and 3.
            bluetoothAdapter.startDiscovery();
        }
        else {
            // The answer comes back in onRequestPermissionsResult with PERM_REQUEST_LOCATION. If
            // granted, that method registers the receiver and calls this method again.
            ActivityCompat.requestPermissions(this, requiredPermissions, PERM_REQUEST_LOCATION);

        }
    }

    /**
     * Marks the permissions as granted if the coarse location permission is already held.
     */
    private void checkLocationPermission() {
        // Only coarse location is checked here, even though the request asks for fine location as
        // well.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            permissionsGranted = true;
        }
    }

    /**
     * Ensure that bluetooth is ready by prompting user for adapter enabling if disabled.
     */
    private void ensureBluetoothEnabled() {

        try {
            if (!bluetoothAdapter.isEnabled()) {

                Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                // The user's answer arrives in onActivityResult under request code 1.
                startActivityForResult(enableBtIntent, 1);

            } else {

                refreshPairedDevices();
            }
        }
        catch (Exception ex) {
            // Any failure, including a null adapter on hardware without Bluetooth, shows the
            // Bluetooth-not-found dialog.
            Dialogs.createBluetoothNotFoundDialog(this).show();
        }
    }

    /**
     * Populates the list with device items from BT adapter.
     */
    private void refreshPairedDevices() {

        ArrayList<BluetoothDeviceItem> deviceItems = buildBondedDeviceList(bluetoothAdapter, equipmentList);
        // Adds bonded devices without clearing first, so they join the rows already loaded from
        // the device store.
        deviceAdapter.addDevices(deviceItems);

        if (deviceItems != null && deviceItems.size() > 0) {
            findViewById(R.id.explanation).setVisibility(View.GONE);
        }
    }

    /**
     * Returns the list of device items matching device names that are know to this app.
     */
    private ArrayList<BluetoothDeviceItem> buildBondedDeviceList(BluetoothAdapter adapter, ArrayList<EquipmentEntry> list) {

        Set<BluetoothDevice> bondedDevices = adapter.getBondedDevices();
        ArrayList<BluetoothDeviceItem> result = new ArrayList<>();

        for (BluetoothDevice device : bondedDevices) {

            for (EquipmentEntry entry : list) {
                // The same prefix-plus-hyphen rule as the device-found message. The break keeps
                // each bonded device to a single row, taken from the first matching entry.
                if (device.getName().contains(entry.getPrefix() + "-")) {
                    result.add(new BluetoothDeviceItem(this, device, entry.getLabel(), entry.getDeviceType()));
                    break;
                }
            }
        }
        if (result.size() > 0) {
            // Ordering comes from BluetoothDeviceItem's own natural ordering.
            Collections.sort(result);
        }

        return result;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        switch (requestCode) {

            case PERM_REQUEST_LOCATION:

                // With two results, both must be granted. With one result, only that one counts.
                // An empty array, as from an interrupted request, leaves the flag unchanged.
                if (grantResults.length > 1) {
                    //PODRIA HACER UN SWITCH POR PERMISOS INDIVIDUALES IGUAL, MAS ROBUSTO
                    EnableBluetooth.permissionsGranted =  (grantResults[0] == PackageManager.PERMISSION_GRANTED) &&
                            (grantResults[1] == PackageManager.PERMISSION_GRANTED);

                } else if (grantResults.length > 0) {
                    EnableBluetooth.permissionsGranted = (grantResults[0] == PackageManager.PERMISSION_GRANTED);
                }
                if (EnableBluetooth.permissionsGranted) {
                    registerDeviceReceiver();
                    startScan();
                }
                break;
        }
    }

    /**
     * Picks up where left off after the request to enable BT.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        switch (requestCode) {

            case 1: {

                // RESULT_OK lists paired devices. A cancelled enable request closes the activity,
                // because nothing can be scanned.
                if (resultCode == RESULT_OK) {
                    refreshPairedDevices();
                } else if (resultCode == RESULT_CANCELED) {
                    finish();
                }
                break;
            }
        }
    }

    @Override
    public void onBackPressed() {
        // Routed through finishAndCleanup so that discovery stops and the receiver is unregistered
        // before finishing.
        finishAndCleanup();
    }

    /**
     * Stops any discovery, stops receiving BT adapter notifications and finishes the activity.
     */
    public void finishAndCleanup() {

        if (bluetoothAdapter != null && bluetoothAdapter.isDiscovering()) {
            bluetoothAdapter.cancelDiscovery();
        }

        try {
            if (deviceReceiver != null) {
                // unregisterReceiver throws if the receiver is not registered, and that exception
                // is swallowed. Nulling the field keeps onDestroy from unregistering a second
                // time.
                unregisterReceiver(deviceReceiver);
                deviceReceiver = null;
            }
        } catch (Exception ex) {
            //not too bad if this fails...
        }
        finish();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.bluetooth_devices);

        try {
            // Blocks the UI thread for one second before any view setup.
            Thread.sleep(1000);
        }
        catch (Exception ex) {
            // not too bad if fails...
        }

        findViewById(R.id.progressBar).setVisibility(View.GONE);

        EnableBluetooth ebt = this;

        findViewById(R.id.bt_scan).setOnClickListener(view -> ebt.onScanClicked(view));

        findViewById(R.id.bt_stop).setVisibility(View.GONE);

        // The package-name check picks between an inline icon and an uppercase text label for the
        // "@" marker in the explanation.
        if (getApplicationContext().getPackageName().contains("circutor")) {

            try {
                // displays a scan refresh icon in place of the "@" char of the explanation text
                String[] lines = getString(R.string.no_device_push_scan).split("@");
                SpannableStringBuilder ssb = new SpannableStringBuilder();

                ssb.append(lines[0] + " ");
                // The span covers the single trailing space appended above, so the refresh icon is
                // drawn in that space's place.
                ssb.setSpan(
                        new ImageSpan(this, R.drawable.ic_refresh_bottom),
                        ssb.length()-1,
                        ssb.length(),
                        0);

                ssb.append(lines[1]);

                ((TextView) findViewById(R.id.explanation)).setText(ssb);
                findViewById(R.id.explanation).setVisibility(View.VISIBLE);
            }
            catch (Exception ex) {
                findViewById(R.id.explanation).setVisibility(View.GONE);
            }

        } else {

            String localized = getString(R.string.no_device_push_scan);
            // Replaces every "@" with the uppercased scan label.
            String str = localized.replace("@", getString(R.string.scan).toUpperCase());
            ((TextView) findViewById(R.id.explanation)).setText(str);
            findViewById(R.id.explanation).setVisibility(View.VISIBLE);
        }

        // getDefaultAdapter returns null when the hardware has no Bluetooth.
        // ensureBluetoothEnabled's catch handles that case.
        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

        deviceAdapter = new DeviceListAdapter(this);

        deviceStore = new DeviceStore(this);

        // Must be loaded before the stored-device matching below and before ensureBluetoothEnabled
        // builds the bonded list.
        equipmentList = loadEquipmentList();

        deviceList = (ListView)findViewById(R.id.list);
        deviceList.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        deviceList.setAdapter(deviceAdapter);
        deviceList.setOnItemClickListener((parent, view, position, id) -> ebt.onDeviceItemClick(parent, view, position, id));

        findViewById(R.id.bt_cancel).setOnClickListener(view -> ebt.onCancelClicked(view));

        if (deviceStore.exists()) {

            ArrayList<DeviceInfo> devices = deviceStore.getDevices();

            if (devices != null) {

                for (DeviceInfo info : devices) {

                    for (EquipmentEntry entry : equipmentList) {

                        // Stored devices match only when the model exactly equals a prefix, unlike
                        // the name-contains rule used for bonded and found devices.
                        if (info.model.equals(entry.getPrefix())) {

                            // Builds a device object from the saved address without discovery, so
                            // stored devices are listed even when they are out of range.
                            BluetoothDevice device = this.bluetoothAdapter.getRemoteDevice(info.address);
                            deviceAdapter.addDevice(new BluetoothDeviceItem(this, device,
                                    info.model, info.serial,
                                    entry.getLabel(), entry.getDeviceType(),
                                    info.type));
                            findViewById(R.id.explanation).setVisibility(View.GONE);
                            break;
                        }
                    }
                }
                // Clears any selection left by the rows just added.
                deviceAdapter.clearSelection();
            }

        } else {
            deviceStore.create();
        }

        // Runs before registerDeviceReceiver so an already-held permission sets the flag that
        // registration checks.
        checkLocationPermission();

        registerDeviceReceiver();
        // The receiver is registered before Bluetooth is enabled, so broadcasts that follow the
        // enable request are not missed.
        ensureBluetoothEnabled();
    }

    /**
     * Stops receiving BT adapter notifications.
     */
    @Override
    protected void onDestroy() {

        super.onDestroy();

        try {
            if (deviceReceiver != null) {
                unregisterReceiver(deviceReceiver);
                // Nulled so that a later finishAndCleanup does not try to unregister the same
                // receiver again.
                deviceReceiver = null;
            }
        } catch (Exception ex) {
            //not too bad if this fails...
        }
    }

    private void onCancelClicked(View v) {
        finishAndCleanup();
    }

    // Selects a device from list and initiates bonding process
    private void onDeviceItemClick(AdapterView adapterView, View view, int position, long id) {

        try {
            // Marks the tapped row in the adapter before any connect or bond attempt.
            this.deviceAdapter.setConnectingPosition(position);

            // Discovery is cancelled before launching or bonding.
            if (bluetoothAdapter.isDiscovering()) {
                bluetoothAdapter.cancelDiscovery();
            }

            BluetoothDeviceItem item = this.deviceAdapter.getDevice(position);

            if (item != null) {

                // launches application activity
                if (item.getType() == BluetoothDevice.DEVICE_TYPE_LE || item.getDevice().getBondState() == BluetoothDevice.BOND_BONDED) {

                    if (item.getType() == BluetoothDevice.DEVICE_TYPE_LE) {
                        deviceStore.saveDevice(item);
                    }

                    deviceList.setEnabled(false);
                    item.launchActivity(true);
                    finishAndCleanup();
                }
                // tries to initiate bonding, which launches application activity on succesful connection
                else if (item.getDevice().getBondState() == BluetoothDevice.BOND_NONE) {
                    // Bonding progress comes back as message 4. A device already in BOND_BONDING
                    // takes neither branch, so the tap does nothing.
                    item.getDevice().createBond();
                }
            }
        }
        catch (Exception ex) {
            Log.e(logTag, ex.toString());
        }
    }

    private void onScanClicked(View v) {
       startScan();
    }

    /**
     * Cancelling discovery makes the adapter broadcast ACTION_DISCOVERY_FINISHED. Message 3 then
     * restores the scan button and list.
     */
    public void stopScan(View v) {

        try {
            if (this.bluetoothAdapter != null && this.bluetoothAdapter.isDiscovering()) {
                this.bluetoothAdapter.cancelDiscovery();
            }
        }
        catch (Exception ex) {
            Log.e(logTag, ex.toString());
        }
    }

    public void unpair(View v) {

        try {
            // The clicked view sits inside a list row, and the row (its parent) is what
            // getPositionForView needs.
            v = (View) v.getParent();

            // Unpairing is refused unless scanState is 3, meaning no discovery or bonding message
            // is pending.
            if (deviceList == null || this.scanState != 3) {
                return;
            }

            int position = deviceList.getPositionForView(v);
            BluetoothDeviceItem device = this.deviceAdapter.getDevice(position);
            if (device == null) {
                return;
            }

            Dialog dialog = new Dialog(this);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(R.layout.dialog_yes_no);
            dialog.setCanceledOnTouchOutside(false);

            if (dialog.getWindow() != null)
                dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

            String msg = getString(R.string.unpair_confirm);
            msg += "\r\n\n";
            msg += device.getModel();
            // The confirmation text ends with the model and serial so the user can see which
            // device will be unpaired.
            msg += " " + device.getSerial();

            ((TextView) dialog.findViewById(R.id.dlg_title)).setText(R.string.unpair);
            ((ImageView) dialog.findViewById(R.id.dlg_icon)).setImageResource(R.drawable.ic_device_gray);
            ((TextView) dialog.findViewById(R.id.message)).setText(msg);

            dialog.findViewById(R.id.btn_no).setOnClickListener((View v1) -> onNoClicked(dialog, v1));
            dialog.findViewById(R.id.btn_close_dlg).setOnClickListener((View v1) -> dismissDialog(dialog, v1));

            ((Button) dialog.findViewById(R.id.btn_yes))
                    .setOnClickListener((View v1) -> unpairDevice(device, position, dialog, v1));
            // Cancelling only dismisses the dialog. No device change is made.
            dialog.setOnCancelListener((DialogInterface di) -> dialog.dismiss());
            dialog.show();
        }
        catch (Exception ex) {
            Log.e(logTag, "unpair: " + ex.getMessage());
        }
    }

    private void unpairDevice(BluetoothDeviceItem device, int position, Dialog dialog, View v) {

        try {
            // The store entry is removed first, even if the bond removal below fails.
            this.deviceStore.removeDevice(device.getModel(), device.getSerial());

            if (device.getDevice() != null) {

                // removeBond is looked up by reflection as a no-argument method on
                // BluetoothDevice. If the lookup or the call throws, the catch skips removing the
                // row.
                Method method = device.getDevice().getClass().getMethod("removeBond", (Class[]) null);

                if (method != null) {
                    method.invoke(device.getDevice(), (Object[]) null);
                    this.deviceAdapter.removeDevice(position);
                }
            }
        }
        catch (Exception ex) {
        }
        finally {
            // The dialog closes whether unpairing succeeded or not, because the catch above
            // swallows every exception.
            dialog.dismiss();
        }
    }

    private static void dismissDialog(Dialog dialog, View v) {
        dialog.dismiss();
    }

    private static void onNoClicked(Dialog dialog, View v) {
        dialog.dismiss();
    }
}
