/*
 * Feeds a list view with BluetoothDeviceItem rows, kept in a list that is created on the first
 * add. Adds skip items already present by equals, which compares address, model and serial;
 * addDevice marks such a repeat as selected instead. getView draws each row and sets its header,
 * icon, unpair button and progress bar from bond state, device type, selection and
 * connectingPosition. Clearing or removing rows forgets which row holds the "new devices" header,
 * so the next draw can assign it again.
 */
package com.soldarix.bluelogg.bluetooth;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.content.res.ResourcesCompat;

import com.sourcetronic.remote.R;

import java.util.ArrayList;
import java.util.List;

public class DeviceListAdapter extends BaseAdapter {
	private LayoutInflater inflater;
	private Context context;
	private List<BluetoothDeviceItem> devices;
	/**
	 * -1 means no row shows the progress bar.
	 */
	private int connectingPosition=-1;
	/**
	 * Row that carries the "new devices" header; -1 until getView gives it to the first unbonded
	 * non-LE device it draws.
	 */
	private int newDevicesPosition=-1;
	
	DeviceListAdapter(Context context) {
		this.context = context;
		this.inflater = LayoutInflater.from(context);
	}
	
	/**
	 * Returns the row of the device: for a list [A, B], a repeat of B marks B selected and returns
	 * 1, while a new C is appended and returns 2; null returns 0 without changing anything.
	 */
	public int addDevice(BluetoothDeviceItem device) {
		if(device==null)
			return 0;
		if (devices == null)
			devices = new ArrayList<BluetoothDeviceItem>();
		int position=0;
		if (devices.size() > 0 && devices.contains(device)) {
			for (int i = 0; i < devices.size(); i++) {
				if (devices.get(i).equals(device)) {
					devices.get(i).setSelected(true);
					position=i;
					break;
				}
			}
		} else {
			devices.add(device);
			position=devices.size()-1;
		}
		notifyDataSetChanged();
		return position;
	}
	
	public BluetoothDeviceItem getDevice(int position) {
		// Null when there is no list, it is empty, or the position is past the last row.
		if (devices != null && devices.size() > 0 && position<=devices.size()-1) {
			return devices.get(position);
		}
		else
			return null;
	}
	
	void clearDevices() {
		try {
			// A missing or empty list returns at once, without notifying the view.
			if (devices != null && devices.size() > 0) {
				devices.clear();
				newDevicesPosition=-1;
				notifyDataSetChanged();
			}
		} catch (Exception exception) {
		}
	}
	
	public void addDevices(ArrayList<BluetoothDeviceItem> devices) {
		if (this.devices == null)
			this.devices = new ArrayList<BluetoothDeviceItem>();
		for (BluetoothDeviceItem device : devices) {
			// Checked against the growing list, so duplicates inside the argument are also added
			// only once.
			if (!this.devices.contains(device))
				this.devices.add(device);
		}
		notifyDataSetChanged();
	}
	
	void clearSelection() {
		try {
			if (devices != null && devices.size() > 0) {
				for (BluetoothDeviceItem dev : devices) {
					dev.setSelected(false);
				}
				notifyDataSetChanged();
			}
		} catch (Exception exception) {
		}
	}
	
	public void removeDevice(int position) {
		devices.remove(position);
		// The header row may have moved or vanished, so the header is placed again on the next
		// draw.
		newDevicesPosition=-1;
		notifyDataSetChanged();
	}
	
	public String getDeviceLabel(int position) {
		String deviceInfo = devices.get(position).getModel();
		deviceInfo +="\n" + devices.get(position).getAddress();
		return deviceInfo;
	}
	
	void setConnectingPosition(int position) {
		this.connectingPosition=position;
		notifyDataSetChanged();
	}
	
	@Override
	public int getCount() {
		if (devices != null)
			return devices.size();
		else
			return 0;
	}

	@Override
	public Object getItem(int position) {
		// Returns the label text from getDeviceLabel, not the item; getDevice returns the item
		// itself.
		return getDeviceLabel(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		
		// New views get a holder with their child views stored as the tag; recycled views reuse
		// that holder.
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.bluetooth_list_dev, parent, false);
			holder = new ViewHolder();
			holder.header = (TextView) convertView.findViewById(R.id.lbl_header);
			holder.model = (TextView) convertView.findViewById(R.id.lbl_model);
			holder.mac = (TextView) convertView.findViewById(R.id.lbl_mac);
			holder.icon = (ImageView) convertView.findViewById(R.id.ico_dev);
			holder.unpairButton = (ImageButton) convertView.findViewById(R.id.bt_unpair);
			holder.progress = (ProgressBar) convertView.findViewById(R.id.pb_connecting);
		
			convertView.setTag(holder);
		} else
			holder = (ViewHolder) convertView.getTag();

		BluetoothDeviceItem item = devices.get(position);
		
		// For example, model "AB" and serial "12" on an LE device give "AB 12 (LE)".
		String model=devices.get(position).getModel()+" "+devices.get(position).getSerial()+(item.getDevice().getType()==BluetoothDevice.DEVICE_TYPE_LE?" (LE)":"");
		
		holder.model.setText(model);
		holder.mac.setText(item.getAddress());
		// Hidden first because a recycled view may still show a header from its previous row.
		if(holder.header!=null)
			holder.header.setVisibility(View.GONE);
		
		// Only unbonded non-LE devices count as new; LE devices always take the configured branch,
		// bonded or not.
		if(item.getDevice().getType()!=BluetoothDevice.DEVICE_TYPE_LE && item.getDevice().getBondState()!=BluetoothDevice.BOND_BONDED)
		{
			// The first unbonded row drawn claims the header, so the header depends on draw order;
			// that row shows it again whenever it is redrawn.
			if((newDevicesPosition<0 || newDevicesPosition==position) && holder.header!=null)
			{
				newDevicesPosition=position;
				holder.header.setVisibility(View.VISIBLE);
				holder.header.setText(context.getString(R.string.new_devices));
			}
			holder.icon.setImageDrawable(ResourcesCompat.getDrawable(context.getResources(), R.drawable.ic_device_found, null));
			holder.unpairButton.setVisibility(View.GONE);
		}
		else
		{
			// The configured header goes only on row 0.
			if(position==0 && holder.header!=null)
			{
				holder.header.setVisibility(View.VISIBLE);
				holder.header.setText(context.getString(R.string.configured_devices));
			}
			holder.unpairButton.setVisibility(View.VISIBLE);
			
			// Selected configured devices get the found icon, the others get the disabled one.
			if(item.isSelected())
				holder.icon.setImageDrawable(ResourcesCompat.getDrawable(context.getResources(), R.drawable.ic_device_found, null));
			else
				holder.icon.setImageDrawable(ResourcesCompat.getDrawable(context.getResources(), R.drawable.ic_device_disabled, null));
		}
		if(position==connectingPosition)
			holder.progress.setVisibility(View.VISIBLE);
		else
			holder.progress.setVisibility(View.GONE);
		
		return convertView;
	}
	
	static class ViewHolder {
		TextView header;
		TextView model;
		TextView mac;
		ImageView icon;
		ImageButton unpairButton;
		ProgressBar progress;
	}
}
