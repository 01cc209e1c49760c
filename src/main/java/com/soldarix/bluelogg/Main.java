package com.soldarix.bluelogg;

import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.soldarix.bluelogg.bluetooth.EnableBluetooth;
import com.soldarix.bluelogg.em4058.BluetoothService;
import com.soldarix.bluelogg.em4058.EM4058;
import com.soldarix.bluelogg.extended.ButtonEnabler;
import com.soldarix.bluelogg.extended.Dialogs;
import com.soldarix.bluelogg.extended.FrameLogger;
import com.soldarix.meter.Command;
import com.sourcetronic.remote.R;

import java.util.LinkedList;

/**
 * Hosts the controller (TestScreen) of one meter and owns its Bluetooth link: requests wait in a
 * queue and go out one at a time, an idle queue gets the controller's status poll, and each valid
 * reply goes back to the controller with the code of the request it answers.
 */
public class Main extends AppCompatActivity {

	/**
	 * Static, so these flags outlive this activity; checkPermissions sets them on create, and
	 * onRequestPermissionsResult after each request.
	 */
	public static boolean storagePermission, cameraPermission, locationPermission, audioPermission;
	/**
	 * The "ID" extra of the equipment list entry.
	 */
	public static int deviceId;

	protected String macAddress, serial, model;
	private TestScreen controller;
	private ButtonEnabler buttonEnabler;
	private SharedPreferences preferences;
	private BluetoothService service;
	private final FrameLogger frameLogger = new FrameLogger();
	private final LinkedList<Command> queue = new LinkedList<>();
	/**
	 * Link messages, sender and watchdog all run on the main thread, so queue, pending and
	 * received need no locking.
	 */
	private final Handler handler = new Handler(Looper.getMainLooper(), this::onLinkMessage);
	// the request written and not answered yet; null when the link is idle
	private Command pending;
	/**
	 * Reply chunks gather here, with colons and line breaks removed, until they form a valid
	 * frame.
	 */
	private String received = "";
	// watchdog ticks (500 ms) since the last byte from the meter
	private int silentTicks;
	private boolean started, closed;

	// every 100 ms: when idle, the queue head (or else the controller's status poll) goes out
	private final Runnable sender = new Runnable() {
		@Override
		public void run() {
			if (pending == null) {
				// The status poll is asked for only when nothing waits, and it joins the queue so
				// it is retried and removed like any request.
				Command poll = queue.isEmpty() ? controller.getStatusPoll() : null;
				if (poll != null) {
					queue.add(poll);
				}
				if (!queue.isEmpty()) {
					// Peek, not poll: the request stays at the head until answered, so after the
					// watchdog clears pending the same request is written again.
					pending = queue.peek();
					// Bytes left from an earlier attempt must not join the new reply.
					received = "";
					String message = pending.getMessage();
					// Only the log drops the colons and trims; the meter gets the message as it
					// is.
					frameLogger.logSent(Message.obtain(null, 0, 0, pending.getCode(),
							message.replace(":", "").trim()));
					service.write(message.getBytes());
				}
			}
			// Reschedules itself in every case; only removeCallbacks stops it.
			handler.postDelayed(this, 100);
		}
	};

	// every 500 ms: 1 to 1.5 s of silence sends again, 2 s drops the link
	private final Runnable watchdog = new Runnable() {
		@Override
		public void run() {
			silentTicks++;
			if (silentTicks >= 4) {
				// The screen sees state 4 here and then state 5 from disconnect.
				controller.onLinkStateChanged(4);
				disconnect(5);
				return;
			}
			if (silentTicks >= 2) {
				// Ticks 2 and 3 each free the sender, so a request can go out twice more before
				// the link drops.
				pending = null;
			}
			handler.postDelayed(this, 500);
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);
		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			macAddress = AppUtils.nullToEmpty(extras.getString("MAC"));
			serial = AppUtils.nullToEmpty(extras.getString("SERIAL"));
			model = AppUtils.nullToEmpty(extras.getString("MODEL"));
			deviceId = extras.getInt("ID");
		}
		((TextView) findViewById(R.id.lb_model)).setText(model + " " + serial);
		checkPermissions();
		buttonEnabler = new ButtonEnabler(this);
		buttonEnabler.setScreenOn(true);
		preferences = getSharedPreferences("BLUELOGG", 0);
		// Without a MAC address, missing extras included, there is no link to open, so the user
		// goes back to device selection.
		controller = macAddress == null || macAddress.isEmpty() ? null : createController();
		if (controller == null) {
			startActivity(new Intent(this, EnableBluetooth.class));
			finish();
			return;
		}
		controller.clearResults();
		controller.showPage(R.id.toolbar);
		controller.addPanel(findViewById(R.id.controls));
		controller.setAutoConnect(preferences.getBoolean("autoConn", true));
		controller.setDisplayFormats(preferences.getInt("dateFormat", 0), preferences.getInt("timeFormat", 0));
	}

	/**
	 * The screen for the model of the extras, or null for a model that no screen serves.
	 */
	protected TestScreen createController() {
		// Order matters: the MPK...R check must stay before the plain MPK one. An MD name that
		// does not end in KVR matches nothing and gets null.
		if (model.startsWith("HP")) {
			return new com.soldarix.bluelogg.chart2.Hp60kvController(this, buttonEnabler, model, serial);
		}
		if (model.startsWith("MD") && model.endsWith("KVR")) {
			return new com.soldarix.bluelogg.controller.MdxxkvrController(this, buttonEnabler, model, serial);
		}
		if (model.startsWith("DT")) {
			return new com.soldarix.bluelogg.chart.Dt70kvController(this, buttonEnabler, model, serial);
		}
		if (model.startsWith("TM")) {
			return new com.soldarix.bluelogg.data.Tm25rController(this, buttonEnabler, model, serial);
		}
		if (model.startsWith("MPK") && model.endsWith("R")) {
			return new com.soldarix.bluelogg.records.MainController(this, buttonEnabler, model, serial);
		}
		if (model.startsWith("MPK")) {
			return new com.soldarix.bluelogg.controller2.Mpk257Controller(this, buttonEnabler, model, serial);
		}
		return null;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.main_menu, menu);
		controller.prepareMenu(menu, R.id.options);
		// the screens' link states use the menu, so the first start connects once it is there
		if (!started && controller.isAutoConnect()) {
			connect();
		}
		started = true;
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		if (id == R.id.options) {
			controller.onOptionsSelected();
		} else if (id == R.id.connect) {
			connect();
		} else if (id == R.id.disconnect) {
			disconnect();
		} else if (id == R.id.changedevice) {
			startActivity(new Intent(this, EnableBluetooth.class));
			// closeApp rather than finish, so the link is stopped and the screen is told.
			closeApp();
		} else {
			return super.onOptionsItemSelected(item);
		}
		return true;
	}

	@Override
	public void onBackPressed() {
		Dialogs.createExitDialog(this).show();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// closed makes this a no-op after changedevice has already closed; a null controller means
		// onCreate built no screen.
		closeApp();
	}

	private void connect() {
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		// A running discovery slows the connection, so it is stopped first.
		adapter.cancelDiscovery();
		service = new BluetoothService(handler);
		service.connect(adapter.getRemoteDevice(macAddress), false);
	}

	// what 1: link state in arg1 (0 stopped, 1 connecting, 2 connected, 3 failed or lost);
	// what 2: a chunk of the reply
	private boolean onLinkMessage(Message msg) {
		// After disconnect the service is null, so late link messages are ignored.
		if (service == null) {
			return true;
		}
		if (msg.what == 1) {
			// Every state change drops waiting and pending requests; only state 2 restarts the
			// sender and watchdog, with the silence count at zero.
			handler.removeCallbacks(sender);
			handler.removeCallbacks(watchdog);
			queue.clear();
			pending = null;
			if (msg.arg1 == 2) {
				silentTicks = 0;
				handler.postDelayed(sender, 100);
				handler.postDelayed(watchdog, 500);
			}
			controller.onLinkStateChanged(msg.arg1);
		} else if (msg.what == 2) {
			silentTicks = 0;
			received += ((String) msg.obj).replace(":", "").replace("\r\n", "");
			// A reply that arrives with no request pending stays in received until the next send
			// clears it.
			if (pending != null && AppUtils.isValidFrame(received)) {
				Command answered = pending;
				String frame = received;
				// writeCommand may have cleared the queue meanwhile; then nothing is removed, but
				// the reply still goes to the screen under the answered code.
				queue.remove(answered);
				pending = null;
				received = "";
				frameLogger.logReceived(Message.obtain(null, 0, 0, answered.getCode(), frame));
				controller.handleResponse(answered.getCode(), frame);
			}
		}
		return true;
	}

	public void writeRequest(Command command) {
		// Requests queued before the link reaches state 2 are dropped by that state change.
		queue.add(command);
	}

	/**
	 * Sends the command before anything that is waiting, which is dropped.
	 */
	public void writeCommand(Command command) {
		// A request already written stays pending; this one goes out after its answer or after the
		// watchdog frees the sender.
		queue.clear();
		queue.add(command);
	}

	/** The user's own disconnect: the screen gets link state 0 (stopped). */
	public void disconnect() {
		disconnect(0);
	}

	private void disconnect(int linkState) {
		if (service != null) {
			service.stop();
			service = null;
		}
		handler.removeCallbacks(sender);
		handler.removeCallbacks(watchdog);
		queue.clear();
		// The screen is told even when no service was running.
		pending = null;
		controller.onLinkStateChanged(linkState);
	}

	public void closeApp() {
		if (closed || controller == null) {
			return;
		}
		closed = true;
		disconnect();
		// Runs after disconnect, so the screen has already seen state 0.
		controller.stop();
		finish();
	}

	public void showStatus(String text, int bgDrawable, boolean busy) {
		buttonEnabler.showUserMessage(text, bgDrawable, busy);
	}

	public void setBatteryLevel(int pct) {
		buttonEnabler.setBatteryLevel(R.id.ic_battery, pct);
	}

	public void setFirmwareText(String text) {
		((TextView) findViewById(R.id.lb_version)).setText(text);
	}

	public void saveAutoConnect(boolean autoConnect) {
		preferences.edit().putBoolean("autoConn", autoConnect).apply();
	}

	public void saveDisplayFormats(int dateFmt, int timeFmt) {
		preferences.edit().putInt("dateFormat", dateFmt).putInt("timeFormat", timeFmt).apply();
	}

	public void saveTempUnit(int unit) {
		preferences.edit().putInt("tempUnit", unit).apply();
	}

	private boolean granted(String[] permissions) {
		for (String permission : permissions) {
			if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
				return false;
			}
		}
		return true;
	}

	private void checkPermissions() {
		storagePermission = granted(EM4058.storagePermissions);
		cameraPermission = granted(EM4058.cameraPermissions);
		audioPermission = granted(EM4058.audioPermissions);
		locationPermission = granted(EM4058.locationPermissions);
	}

	/**
	 * 200 audio, 201 camera, 202 location, 203 to 205 storage; once granted the controller goes on
	 * through onPermissionGranted(code).
	 */
	public void requestPermissions(int code) {
		// Any code other than 200 to 202 asks for storage.
		String[] permissions = code == 200 ? EM4058.audioPermissions : code == 201 ? EM4058.cameraPermissions
				: code == 202 ? EM4058.locationPermissions : EM4058.storagePermissions;
		ActivityCompat.requestPermissions(this, permissions, code);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		// An empty result, as when the request is interrupted, counts as refused.
		boolean granted = grantResults.length > 0;
		for (int result : grantResults) {
			granted &= result == PackageManager.PERMISSION_GRANTED;
		}
		if (requestCode == 200) {
			audioPermission = granted;
		} else if (requestCode == 201) {
			cameraPermission = granted;
		} else if (requestCode == 202) {
			locationPermission = granted;
		} else {
			storagePermission = granted;
		}
		if (granted) {
			// The screen gets the original code so it can tell 203, 204 and 205 apart.
			controller.onPermissionGranted(requestCode);
		}
	}
}
