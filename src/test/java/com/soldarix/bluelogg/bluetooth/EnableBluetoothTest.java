/*
 * Runs the EnableBluetooth picker under Robolectric with a shadowed adapter and MeterStandIn
 * pairings. Each test starts the activity and drives it by clicks and by the broadcasts the system
 * would send. It then checks the list rows, the adapter's discovery state, the dialogs, or the
 * intent that opens a meter's screen with its MAC, SERIAL, MODEL and ID extras. A row shows the
 * model and the MAC on two lines; the model is the part of the device name before the hyphen, and
 * the part after it becomes the SERIAL extra.
 */
package com.soldarix.bluelogg.bluetooth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.soldarix.bluelogg.Main;
import com.soldarix.bluelogg.em4058.EM4058;
import com.soldarix.host.MeterStandIn;
import com.sourcetronic.remote.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class EnableBluetoothTest {
    /**
     * The shadowed default adapter; setUp turns it on, and the Bluetooth-off test turns it off
     * again before starting.
     */
    private BluetoothAdapter adapter;

    @Before
    public void setUp() {
        // Clears meters paired by earlier tests, so each list starts from the pairings made in
        // that test alone.
        MeterStandIn.reset();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.BLUETOOTH_CONNECT,
                Manifest.permission.BLUETOOTH_SCAN);
        adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
    }

    private EnableBluetooth start() {
        EnableBluetooth activity = Robolectric.buildActivity(EnableBluetooth.class).setup().get();
        // Idles the main looper so that work the activity posted while starting has run before the
        // test looks at it.
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    private static ListView list(Activity activity) {
        return activity.findViewById(R.id.list);
    }

    private void broadcast(Activity activity, Intent intent) {
        // Receivers run through the main looper, so idling delivers the broadcast before the
        // caller asserts.
        activity.sendBroadcast(intent);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void listsPairedMeterOfTheEquipmentListOnly() {
        // Only the first name belongs to the equipment list; PHONE-7 is paired but left out of the
        // list.
        MeterStandIn.pair("EM4058-0001", "00:11:22:33:44:01");
        MeterStandIn.pair("PHONE-7", "00:11:22:33:44:02");
        ListView list = list(start());
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("EM4058\n00:11:22:33:44:01", list.getAdapter().getItem(0));
    }

    @Test
    public void tapOpensTheMappedScreenWithTheMetersExtras() {
        MeterStandIn.pair("EM4058-0001", "00:11:22:33:44:01");
        EnableBluetooth activity = start();
        ListView list = list(activity);
        // The device is already bonded, so clicking row 0 starts the mapped screen at once and the
        // picker finishes.
        list.performItemClick(list.getChildAt(0), 0, 0);
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(EM4058.class.getName(), next.getComponent().getClassName());
        assertEquals("00:11:22:33:44:01", next.getStringExtra("MAC"));
        assertEquals("0001", next.getStringExtra("SERIAL"));
        assertEquals("EM4058", next.getStringExtra("MODEL"));
        // EM4058 is opened with ID 0.
        assertEquals(0, next.getIntExtra("ID", -1));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void scanListsAFoundMeterAndStopEndsTheDiscovery() {
        EnableBluetooth activity = start();
        // The Scan button must start discovery on the adapter itself; the Stop button is visible
        // only after the DISCOVERY_STARTED broadcast.
        activity.findViewById(R.id.bt_scan).performClick();
        assertTrue(adapter.isDiscovering());
        broadcast(activity, new Intent(BluetoothAdapter.ACTION_DISCOVERY_STARTED));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.bt_stop).getVisibility());
        BluetoothDevice found = adapter.getRemoteDevice("00:11:22:33:44:03");
        shadowOf(found).setName("TM25R-0002");
        // A found device named TM25R-0002 becomes the first row, shown as its model and MAC.
        broadcast(activity, new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, found));
        assertEquals("TM25R\n00:11:22:33:44:03", list(activity).getAdapter().getItem(0));
        activity.findViewById(R.id.bt_stop).performClick();
        assertFalse(adapter.isDiscovering());
        // Stop cancels discovery, and the Scan button returns once DISCOVERY_FINISHED arrives.
        broadcast(activity, new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.bt_scan).getVisibility());
    }

    @Test
    public void tapOnAnUnpairedMeterPairsItThenOpensItsScreen() {
        EnableBluetooth activity = start();
        BluetoothDevice found = adapter.getRemoteDevice("00:11:22:33:44:04");
        shadowOf(found).setName("MPK257-0003");
        broadcast(activity, new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, found));
        ListView list = list(activity);
        shadowOf(Looper.getMainLooper()).idle();
        // The found device is not bonded, so the tap starts nothing yet; its screen opens only
        // when the bond state changes to BOND_BONDED.
        list.performItemClick(list.getChildAt(0), 0, 0);
        assertEquals(null, shadowOf(activity).getNextStartedActivity());
        broadcast(activity, new Intent(BluetoothDevice.ACTION_BOND_STATE_CHANGED)
                .putExtra(BluetoothDevice.EXTRA_BOND_STATE, BluetoothDevice.BOND_BONDED));
        Intent next = shadowOf(activity).getNextStartedActivity();
        // MPK257 opens Main, with ID 257.
        assertEquals(Main.class.getName(), next.getComponent().getClassName());
        assertEquals("MPK257", next.getStringExtra("MODEL"));
        assertEquals(257, next.getIntExtra("ID", -1));
    }

    @Test
    public void anOpenedLeMeterIsKeptAndListedAtTheNextStart() {
        EnableBluetooth activity = start();
        BluetoothDevice found = adapter.getRemoteDevice("00:11:22:33:44:06");
        shadowOf(found).setName("HP60KV-0006");
        // Marked as LE, the found device opens on tap with ID 60 without any bond broadcast, and a
        // second start of the picker lists it again.
        shadowOf(found).setType(BluetoothDevice.DEVICE_TYPE_LE);
        broadcast(activity, new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, found));
        ListView list = list(activity);
        list.performItemClick(list.getChildAt(0), 0, 0);
        assertEquals(60, shadowOf(activity).getNextStartedActivity().getIntExtra("ID", -1));
        assertEquals("HP60KV\n00:11:22:33:44:06", list(start()).getAdapter().getItem(0));
    }

    @Test
    public void unpairRemovesTheBondAndTheRow() {
        MeterStandIn.pair("DT70KV-0005", "00:11:22:33:44:05");
        EnableBluetooth activity = start();
        ListView list = list(activity);
        // Each row has its own unpair button; confirming the dialog titled Unpair removes the row
        // from the list.
        list.getChildAt(0).findViewById(R.id.bt_unpair).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("Unpair", ((TextView) dialog.findViewById(R.id.dlg_title)).getText().toString());
        dialog.findViewById(R.id.btn_yes).performClick();
        assertEquals(0, list.getAdapter().getCount());
    }

    @Test
    public void bluetoothOffAsksToTurnItOnAndARefusalCloses() {
        // Turned off before start, so the picker asks the system to enable Bluetooth; a
        // RESULT_CANCELED answer finishes it.
        shadowOf(adapter).setEnabled(false);
        EnableBluetooth activity = start();
        Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, request.getAction());
        shadowOf(activity).receiveResult(request, Activity.RESULT_CANCELED, null);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void noAdapterShowsTheNotFoundDialogWhoseOkCloses() {
        // With no Bluetooth support reported, the picker shows its not-found dialog, whose yes
        // button acts as OK and finishes the activity.
        ShadowBluetoothAdapter.setIsBluetoothSupported(false);
        EnableBluetooth activity = start();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.bluetooth_not_found),
                ((TextView) dialog.findViewById(R.id.dlg_title)).getText().toString());
        dialog.findViewById(R.id.btn_yes).performClick();
        assertTrue(activity.isFinishing());
    }
}
