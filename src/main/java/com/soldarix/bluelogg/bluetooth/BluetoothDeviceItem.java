/*
 * Wraps a BluetoothDevice with a model, serial, equipment id and optional type, and opens another
 * activity carrying those values as intent extras. The model and serial come either from the
 * device name or from the caller. Equality and hashing use the address, model and serial together.
 * Ordering compares only the model, ignoring case, so two items can order as equal without being
 * equal.
 */
package com.soldarix.bluelogg.bluetooth;

import android.app.Activity;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;

public class BluetoothDeviceItem implements java.lang.Comparable
{
	private final String TAG = "MBluetoothDevice";
	private Activity activity;
	private BluetoothDevice device;
	private String activityClass;
	private boolean selected=false;
	private int type=-1;
	private int id;
	private String serial;
	private String model;

    BluetoothDeviceItem(Activity activity, BluetoothDevice device, String activityClass, int equipmentId) {
		super();
		this.activity = activity;
		this.device = device;
		
		// The name is split at its last dash, so a name such as "AB-12-7" gives model "AB-12" and
		// serial "7"; the name must contain a dash.
		final int separatorIndex=device.getName().lastIndexOf("-");
		
		this.model=device.getName().substring(0,separatorIndex);
		this.serial=device.getName().substring(separatorIndex+1);
		
		this.activityClass = activityClass;
		this.id = equipmentId;
	}
	
	BluetoothDeviceItem(Activity activity, BluetoothDevice device, String model, String serial,String activityClass, int equipmentId, int bluetoothType) {
		super();
		this.activity = activity;
		this.device = device;
		this.model=model.trim();
		this.serial=serial.trim();
		this.activityClass = activityClass;
		this.id = equipmentId;
		this.type=bluetoothType;
	}

	public int compareByModel(BluetoothDeviceItem comparestu) {
		return this.model.compareToIgnoreCase(comparestu.model);
	}
	
	void setSelected(boolean selected)
	{
		this.selected=selected;
	}
	
	boolean isSelected()
	{
		return this.selected;
	}
	
	public int getType()
	{
		// A type of 0 or more given to the second constructor wins; the first constructor leaves
		// -1, so the device's own type is returned.
		return this.type>-1?this.type:this.device.getType();
	}
	
	public void launchActivity(boolean finish) {
		try {
			Intent intent;
			// The target class is found by appending activityClass to the package prefix; any
			// failure here, such as an unknown class, is printed and no activity starts.
			intent = new Intent(activity, Class.forName("com.soldarix.bluelogg." + activityClass));
			intent.putExtra("MAC", device.getAddress());
			intent.putExtra("SERIAL",serial);
			intent.putExtra("MODEL",model);
			intent.putExtra("ID", id);
			activity.startActivity(intent);
			// The calling activity closes only after startActivity has returned.
			if (finish)
				activity.finish();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public String getModel() {
		return model;
	}

	@Override
	public int compareTo(Object deviceItem) {
		return compareByModel((BluetoothDeviceItem) deviceItem);
	}

	public String getSerial() {
		return serial;
	}

	public String getAddress() {
		return device.getAddress();
	}
	
	@Override
    public boolean equals(Object object){
		
        if (object == this) { return true; }

        if (object == null) { return false; }

        try{
        	if (!(object instanceof BluetoothDeviceItem)) { return false; }
            // A failed cast or a null field throws inside the try, and that exception makes the
            // result false instead of reaching the caller.
            return getDevice().getAddress().equals(((BluetoothDeviceItem)object).getDevice().getAddress()) && this.model.equals(((BluetoothDeviceItem)object).model) && this.serial.equals(((BluetoothDeviceItem)object).serial);
        }catch(Exception e){ return false; }
    }
	
	
	public BluetoothDevice getDevice() {
		return device;
	}

	@Override
    public int hashCode() {
        // Built from the same three fields as equals, so equal items give equal hash codes.
        int result = 17;
        result = 31 * result + model.hashCode();
        result = 31 * result + serial.hashCode();
        result = 31 * result + device.getAddress().hashCode();
        return result;
    }

	@Override
	public String toString() {
		return "| NAME: " + model + " | SN: " + serial + " | MAC: " + device.getAddress() + " | EQUIPMENT: ";
	}
}
