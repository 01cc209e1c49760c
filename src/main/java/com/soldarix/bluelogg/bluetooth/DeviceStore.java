/*
 * Persists devices in a private preferences file: saveDevice writes the entry that getDevices
 * parses back, and removeDevice deletes by the same model:serial key. Saving the same model and
 * serial again replaces the stored type and address.
 */
package com.soldarix.bluelogg.bluetooth;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;

/**
 * Keeps the devices that the platform does not list as bonded (LE devices), one preference per
 * device: key "model:serial", value "type:address".
 */
public class DeviceStore {
	private final SharedPreferences preferences;

	public DeviceStore(Context context) {
		preferences = context.getSharedPreferences("BLUELOGG_DEVICES", Context.MODE_PRIVATE);
	}

	public boolean exists() {
		return preferences.getBoolean("created", false);
	}

	public void create() {
		preferences.edit().putBoolean("created", true).apply();
	}

	public ArrayList<DeviceInfo> getDevices() {
		ArrayList<DeviceInfo> devices = new ArrayList<>();
		// The "created" flag's key has no colon, so only device entries pass this check.
		for (String key : preferences.getAll().keySet()) {
			if (!key.contains(":")) {
				continue;
			}
			// Limit 2 keeps the address's own colons: "2:AA:BB:CC:DD:EE:FF" gives type 2 and
			// address "AA:BB:CC:DD:EE:FF".
			String[] value = preferences.getString(key, "").split(":", 2);
			DeviceInfo info = new DeviceInfo();
			info.model = key.substring(0, key.indexOf(':'));
			info.serial = key.substring(key.indexOf(':') + 1);
			info.type = Integer.parseInt(value[0]);
			info.address = value[1];
			devices.add(info);
		}
		return devices;
	}

	public void saveDevice(BluetoothDeviceItem item) {
		preferences.edit().putString(item.getModel() + ":" + item.getSerial(),
				item.getType() + ":" + item.getAddress()).apply();
	}

	public void removeDevice(String model, String serial) {
		preferences.edit().remove(model + ":" + serial).apply();
	}
}
