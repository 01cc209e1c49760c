/*
 * Runs the screen for one connected test instrument: it builds the start/stop panel and toolbar,
 * the test and general setup overlays, and a file manager over test records stored per device and
 * serial. Device replies arrive in handleResponse, which fills the shared params and currentTest,
 * updates the chart pager and often sends the next request through send. Reply bits are copied
 * into TestFlag and StatusMessage observables, and update() turns their changes into button, menu
 * and dialog states. The setup views are inflated asynchronously from the constructor, so they
 * stay null until their callbacks have run. Views from addPanel, showPage and clearResults must
 * exist before replies that touch them arrive.
 */
package com.soldarix.bluelogg.chart2;

import android.annotation.SuppressLint;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;

import androidx.asynclayoutinflater.view.AsyncLayoutInflater;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager.widget.ViewPager;

import com.soldarix.DeviceModels;
import com.soldarix.bluelogg.AppUtils;
import com.soldarix.bluelogg.Main;
import com.soldarix.bluelogg.TestScreen;
import com.soldarix.bluelogg.extended.ButtonEnabler;
import com.soldarix.bluelogg.extended.ExtendedRecord;
import com.soldarix.bluelogg.extended.GpsPoint;
import com.soldarix.bluelogg.extended.GpsTracker;
import com.soldarix.bluelogg.extended.MapController;
import com.soldarix.bluelogg.extended.PageIndex;
import com.soldarix.bluelogg.extended.PdfExporter;
import com.soldarix.bluelogg.extended.PictureCapture;
import com.soldarix.bluelogg.extended.SlidingTabLayout;
import com.soldarix.bluelogg.extended.StatusMessage;
import com.soldarix.bluelogg.extended.TestFlag;
import com.soldarix.meter.Command;
import com.soldarix.meter.MeterProtocol;
import com.soldarix.meter.ChannelValue;
import com.soldarix.b.measurement.CommandCodec;
import com.soldarix.b.measurement.Observation;
import com.soldarix.b.measurement.Sample;
import com.soldarix.b.measurement.Settings2;
import com.soldarix.b.measurement.ValueFormatter;

import java.io.File;
import java.lang.ref.WeakReference;
import java.text.DecimalFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

/**
 * Observer of its own five TestFlags, its StatusMessage and params' ChannelValue channels;
 * update() tells them apart by type and id. It also receives GPS results and picture-capture state
 * changes.
 */
@SuppressLint("SetTextI18n")
public class Hp60kvController extends TestScreen implements GpsTracker.GpsCallback, PictureCapture.StateListener, Observer {
	/**
	 * These statics are shared by every instance; each constructor overwrites deviceName and
	 * serialNumber and resets the three counters below to 0.
	 */
	public static String deviceName;
	public static String serialNumber;
	public static int memorySize;
	public static int totalMemory;
	public static int firmwareVersion;
	public static int deviceModel;
	/**
	 * firmwareMin and firmwareMax form a half-open range: firmware 8 or 9 shows the resistance
	 * tab, 7 or 10 does not.
	 */
	public static int firmwareMin = 8;
	public static int firmwareMax = 10;
	/**
	 * From this firmware on, a finished test is followed by potential readings until the value
	 * drops to 100 or below (see discharging).
	 */
	public static int dischargeMinFirmware = 8;
	protected Main mainActivity;
	protected FragmentActivity activity;
	protected int minValue;
	protected int maxValue;
	private int menuId;
	protected ValueFormatter formatter;
	protected String logTag = "hp60kv.Controller";
	private int layoutId = com.sourcetronic.remote.R.layout.hp60kv_control_buttons;
	private Menu menu;
	private MenuItem menuItem;
	private SlidingTabLayout tabLayout;
	private ViewPager pager;
	private LinearLayout buttonBar;
	private ButtonEnabler statusIndicator;
	private FrameLayout overlay;
	private UiHandler uiHandler;
	private DialogHelper uiHelper;
	private ImageButton btnSetup;
	private ImageButton btnSave;
	private ImageButton btnManager;
	private ImageButton btnPicture;
	private ImageButton btnRecord;
	private ImageButton btnMap;
	private ImageButton btnGps;
	private Button btnStart;
	private Button btnStop;
	private Button btnVoltage;
	private Dialog progressDialog;
	private Dialog resultDialog;
	private int savedOrientation;
	private View manualView;
	private View generalView;
	/**
	 * Position last chosen in the mode spinner; saveTestSetup uses it to pick which params group
	 * to write and which request to send.
	 */
	private int modeIndex;
	/**
	 * Time-format code (3 or 4) last chosen in the time-format spinner and passed to
	 * showTimePicker; while it is still 0 the picker opens in 12-hour mode, because only 4 selects
	 * 24-hour.
	 */
	private int lastSelection = 0;
	/**
	 * Kept so that onPermissionGranted(204) can open the same list position once storage
	 * permission has been granted.
	 */
	private int selectedIndex = -1;
	private Observation currentTest;
	private CommandCodec commands = new CommandCodec();

	/**
	 * Set by readMeasurement and cleared after each status read while the generator is on; it
	 * re-enables Start and stops the overcurrent wait path from repeating.
	 */
	private boolean sessionStarted = false;
	/**
	 * While true, the next header reply (command 4) enables the test controls; after that, header
	 * replies open the general setup instead.
	 */
	private boolean firstRead = true;
	/**
	 * Set after a finished test on firmware at or above dischargeMinFirmware; while it is set,
	 * each such status reply schedules readPotential. Command 21 clears it once the potential is
	 * 100 or below.
	 */
	private boolean discharging = false;

	private PictureCapture pictureCapture;
	private GpsTracker gpsTracker;
	private PdfExporter voiceAnnotation;
	private MapController mapController;

	private DatabaseHelper registerStore;

	private Settings2 params = new Settings2();

	/**
	 * The index passed to each TestFlag is what update() compares to identify the flag; the five
	 * indices 1 to 5 must stay distinct.
	 */
	private TestFlag generatorState = new TestFlag(1, true);
	private TestFlag sessionState = new TestFlag(2, true);
	private TestFlag testState = new TestFlag(3, false);
	private TestFlag autoPilotState = new TestFlag(4, false);
	private TestFlag rampState = new TestFlag(5, false);
	private StatusMessage statusNotifier = new StatusMessage(1, 0);
	private ResultPagerAdapter pagerAdapter;
	/**
	 * Expected slot size for status reads: 10 normally, 14 in mode 2 while the generator is on. A
	 * sample is decoded only if the reply has at least sampleSize * 4 characters, for example 40
	 * or 56.
	 */
	private int sampleSize = 10;

	/**
	 * Replaces only the hour and minute of params' date and zeroes the seconds, so picking 14:05
	 * gives 14:05:00 on the same day. The text uses params' saved time format, not a choice still
	 * pending in the spinner.
	 */
	private TimePickerDialog.OnTimeSetListener timeSetListener = new TimePickerDialog.OnTimeSetListener() {
		@Override
		public void onTimeSet(TimePicker timePicker, int hour, int minute) {
			// generalView is assigned by the async inflate callback, so the listener does nothing
			// before that.
			if (generalView != null) {
				TextView tv = generalView.findViewById(com.sourcetronic.remote.R.id.device_time);
				Calendar timeCal = Calendar.getInstance();
				timeCal.setTime(params.getDate());
				timeCal.set(Calendar.HOUR_OF_DAY, hour);
				timeCal.set(Calendar.MINUTE, minute);
				timeCal.set(Calendar.SECOND, 0);
				Date tm = timeCal.getTime();
				params.setDate(tm);
				tv.setText(formatter.formatClock(params.getIndex(), params.getDate()));
			}
		}
	};
	/**
	 * The date listener keeps the hour and minute of the date in params; the time text needs at
	 * least two colon-separated numeric fields, for example "14:05".
	 */
	private DatePickerDialog.OnDateSetListener dateSetListener = new DatePickerDialog.OnDateSetListener() {
		@Override
		public void onDateSet(DatePicker view, int year, int month, int day) {
			if (generalView != null) {
				TextView tv = generalView.findViewById(com.sourcetronic.remote.R.id.device_date);
				TextView ttv = generalView.findViewById(com.sourcetronic.remote.R.id.device_time);
				String timeStr = ttv.getText().toString();
				String[] timeStrArr = timeStr.split(":");
				int hour = Integer.parseInt(timeStrArr[0]);
				int minute = Integer.parseInt(timeStrArr[1]);

				Calendar cal = Calendar.getInstance();
				cal.setTime(params.getDate());
				// Calendar.set(year, month, day) keeps the time of day taken from params; the
				// month is zero-based, as DatePicker delivers it. The text uses params.getMode()
				// as its date format.
				cal.set(year, month, day);
				Date dateTime = cal.getTime();
				params.setDate(dateTime);
				tv.setText(formatter.formatDateStyle(params.getMode(), params.getDate()));
			}
		}
	};

	/**
	 * The activity must be a Main, or the cast throws; a null serialNumber fails on trim().
	 * Observers are registered before any request can be sent. deviceModel is resolved before
	 * formatter.setTimeout uses it.
	 */
	@SuppressLint("CommitPrefEdits")
	public Hp60kvController(FragmentActivity activity, ButtonEnabler statusIndicator, String deviceName, String serialNumber) {
		memorySize = 0;
		totalMemory = 0;
		firmwareVersion = 0;
		uiHelper = new DialogHelper(activity);
		this.activity = activity;
		this.mainActivity = (Main) this.activity;
		Hp60kvController.deviceName = deviceName;
		Hp60kvController.serialNumber = serialNumber.trim();
		uiHandler = new UiHandler(this);
		this.statusIndicator = statusIndicator;
		pictureCapture = PictureCapture.create();
		pictureCapture.attach(activity, this);
		gpsTracker = new GpsTracker(this, activity);
		voiceAnnotation = new PdfExporter(activity);
		mapController = new MapController(activity);
		generatorState.addObserver(this);
		sessionState.addObserver(this);
		testState.addObserver(this);
		autoPilotState.addObserver(this);
		rampState.addObserver(this);
		statusNotifier.addObserver(this);
		// Channels 1 and 2 match the ChannelValue ids handled in update(): 1 refreshes the memory
		// percentage and 2 redraws the sample display.
		params.addObserver(this, 1);
		params.addObserver(this, 2);
		// the database name uses the serial number as given, untrimmed
		StringBuilder tName = new StringBuilder(deviceName);
		// For example, device "X" with serial "12 " gives "X_12 _REGISTERS.db", while the static
		// serialNumber used for record lookups becomes "12".
		tName.append("_").append(serialNumber).append("_REGISTERS.db");
		registerStore = new DatabaseHelper(this.activity, Hp60kvController.deviceName, tName.toString());
		overlay = AppUtils.showOverlay(this.activity, com.sourcetronic.remote.R.id.overlay);
		deviceModel = DeviceModels.getModelCode(deviceName);
		// Resets the shared page index that other screens read.
		PageIndex.current = 0;
		inflateTestSetup();
		inflateGeneralSetup();
		formatter = new ValueFormatter();
		formatter.setTimeout(deviceModel);
	}

	/**
	 * Resolves the string resource and hands it to Main with a background drawable and a beep
	 * flag.
	 */
	private void showStatusMessage(int res, int color, boolean beep) {
		String msg = activity.getString(res);
		mainActivity.showStatus(msg, color, beep);
	}

	private void dismissResultDialog(View v) {
		resultDialog.dismiss();
	}

	/**
	 * AsyncLayoutInflater delivers the view on the main thread; the manager is rebuilt on every
	 * inflate.
	 */
	private void onFilesViewInflated(View v, int layoutId, ViewGroup vgContainer) {
		showFilesManager(v, overlay);
	}

	/**
	 * Rebuilds the manager from the store each time, listing records for the static serial and
	 * formatting dates with params' current date and time formats, so list dates can be compared
	 * with formatter.formatDate output. The button lambdas capture this records list, so list
	 * positions index into it directly.
	 */
	private void showFilesManager(View v, FrameLayout overlay) {

		overlay.removeAllViews();
		overlay.addView(v);
		overlay.setVisibility(View.VISIBLE);
		ListView lvDocuments = v.findViewById(com.sourcetronic.remote.R.id.list_savedfiles);
		// Pads test numbers to five digits, so "42" shows as "00042"; a non-numeric test number
		// makes parseInt throw.
		DecimalFormat glead = new DecimalFormat("00000");
		Button btnDel = v.findViewById(com.sourcetronic.remote.R.id.bt_delete);
		Button btnOpn = v.findViewById(com.sourcetronic.remote.R.id.bt_open);
		Button btnNew = v.findViewById(com.sourcetronic.remote.R.id.bt_new);
		Button btnRen = v.findViewById(com.sourcetronic.remote.R.id.bt_rename);
		Button btnCan = v.findViewById(com.sourcetronic.remote.R.id.bt_close);
		Button btnCsv = v.findViewById(com.sourcetronic.remote.R.id.bt_export);
		// Only delete, open, close and cancel are offered here; export, new and rename are hidden
		// or disabled.
		btnCsv.setVisibility(View.GONE);
		btnDel.setEnabled(false);
		btnOpn.setEnabled(false);
		btnCan.setEnabled(false);
		btnCsv.setEnabled(false);
		btnNew.setVisibility(View.GONE);
		btnRen.setVisibility(View.GONE);
		int selectedItem = -1;
		List<ExtendedRecord> records = registerStore.listRecords(serialNumber, params.getMode(), params.getIndex());
		if (records != null && records.size() > 0) {
			String[] testNames = new String[records.size()];
			for (int i = 0; i < records.size(); i++) {
				testNames[i] = activity.getString(com.sourcetronic.remote.R.string.test_number) + " " + glead.format(Integer.parseInt(records.get(i).testNumber));
				testNames[i] += " - ";
				testNames[i] += records.get(i).date;
				// The entry matching the current test's serial, test number and formatted date gets
				// a check mark and is pre-selected. Open stays disabled for it because it is
				// already loaded.
				if (currentTest != null && currentTest.getSerialNumber().equals(records.get(i).serial) && (currentTest.getType() + "").equals(records.get(i).testNumber)) {
					String dt = formatter.formatDate(currentTest.getTimestamp(), params.getMode(), params.getIndex());
					if (dt.equals(records.get(i).date)) {
						testNames[i] += "  \u2705";
						btnOpn.setEnabled(false);
						selectedItem = i;
					}
				}
			}
			ArrayAdapter<String> adapter = new ArrayAdapter<>(activity, android.R.layout.simple_list_item_activated_1, android.R.id.text1, testNames);
			lvDocuments.setAdapter(adapter);
			lvDocuments.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
			lvDocuments.setItemChecked(selectedItem, true);
			lvDocuments.setSelection(selectedItem);
			// With no loaded test in the list, nothing can be acted on until a row is clicked.
			// With the loaded test pre-selected, delete, close and export work, while open stays
			// off.
			if (selectedItem < 0) {
				btnDel.setEnabled(false);
				btnOpn.setEnabled(false);
				btnCan.setEnabled(false);
				btnCsv.setEnabled(false);
			} else {
				btnDel.setEnabled(true);
				btnOpn.setEnabled(false);
				btnCan.setEnabled(true);
				btnCsv.setEnabled(true);
			}
			// A click first enables delete, export and open and disables close, then reverses open
			// and close if the row is the loaded test. Only test number and date are compared
			// here, because the list is already filtered by serial.
			lvDocuments.setOnItemClickListener((parent, view, position, id) -> {
				btnDel.setEnabled(true);
				btnCsv.setEnabled(true);
				btnOpn.setEnabled(true);
				btnCan.setEnabled(false);
				if (records.size() > 0) {
					if (currentTest != null && (currentTest.getType() + "").equals(records.get(position).testNumber)) {
						String dt = formatter.formatDate(currentTest.getTimestamp(), params.getMode(), params.getIndex());
						// the open test is selected: it can be closed, not opened again
						if (dt.equals(records.get(position).date)) {
							btnOpn.setEnabled(false);
							btnCan.setEnabled(true);
						}
					}
				}
			});
		} else {
			// No records leaves an empty list; the delete, open and close buttons remain disabled
			// from the defaults above.
			lvDocuments.setAdapter(null);
		}
		btnDel.setOnClickListener(w -> confirmDeleteFile(lvDocuments, records, overlay, v, w));
		btnOpn.setOnClickListener(w -> openSelectedFile(lvDocuments, records, overlay, w));
		btnCan.setOnClickListener(w -> closeCurrentTest(lvDocuments, btnCan, btnOpn, btnDel, overlay, v, w));
		btnCsv.setOnClickListener(w -> onOpenFileClicked(lvDocuments, w));
		Button btCancel = v.findViewById(com.sourcetronic.remote.R.id.bt_cancel);
		btCancel.setOnClickListener(w -> closeOverlay(overlay, w));
	}

	private void closeOverlay(FrameLayout overlay, View v) {
		uiHelper.hideLayout(overlay);
	}

	/**
	 * getCheckedItemPosition gives -1 with nothing checked, and openTestAt ignores -1. The
	 * position is stored first so the permission callback can reuse it.
	 */
	private void onOpenFileClicked(ListView lvDocuments, View w) {
		selectedIndex = lvDocuments.getCheckedItemPosition();
		if (Main.storagePermission) {
			openTestAt(selectedIndex);
		} else {
			((Main) activity).requestPermissions(204);
		}
	}

	/**
	 * Unloads the current test and rebuilds the manager, so the check mark disappears from its
	 * row.
	 */
	private void closeCurrentTest(ListView lvDocuments, Button btnCan, Button btnOpn, Button btnDel, FrameLayout overlay, View v, View w) {
		lvDocuments.clearChoices();
		currentTest = null;
		setButtonsEnabled(false);
		pagerAdapter.refreshSample(sessionState.isEnabled(), params, firmwareVersion);
		btnCan.setEnabled(false);
		btnOpn.setEnabled(false);
		btnDel.setEnabled(false);
		uiHelper.hideLayout(overlay);
		showFilesManager(v, overlay);
	}

	/**
	 * Deleting drops the record's table. The open test is cleared only if its serial and test
	 * number match the deleted record; the date is not compared.
	 */
	private void deleteSelectedFile(ListView lvDocuments, List<ExtendedRecord> records, Dialog dialog, FrameLayout overlay, View v, View w) {
		int selectedDocument = lvDocuments.getCheckedItemPosition();
		if (selectedDocument > -1) {
			if (records == null) return;
			// The checked position indexes the captured records list, because the adapter was
			// built from it in the same order.
			registerStore.dropTable(records.get(selectedDocument).tableName);
			if (currentTest != null && currentTest.getSerialNumber().equals(records.get(selectedDocument).serial) && (currentTest.getType() + "").equals(records.get(selectedDocument).testNumber)) {
				currentTest = null;
				setButtonsEnabled(false);
				pagerAdapter.refreshSample(sessionState.isEnabled(), params, firmwareVersion);
			}
		}
		// The dialog is dismissed and the manager rebuilt even when nothing was checked, so the
		// list always reflects the store afterwards.
		dialog.dismiss();
		uiHelper.hideLayout(overlay);
		showFilesManager(v, overlay);
	}

	/**
	 * Loads the checked record and copies its header into params, overwriting the current settings
	 * with the stored test's. params' level and model profile then follow the test's patch
	 * version, and the pager is rebuilt with the resistance tab only for patch versions in [8,
	 * 10). Save stays off because the test is already stored.
	 */
	private void openSelectedFile(ListView lvDocuments, List<ExtendedRecord> records, FrameLayout overlay, View w) {
		int selectedDocument = lvDocuments.getCheckedItemPosition();
		if (selectedDocument > -1) {
			// Cleared first, so a failed load leaves no test loaded; in that case the method
			// returns before hiding the overlay.
			currentTest = null;
			if (records == null) return;
			currentTest = registerStore.loadRecord(records.get(selectedDocument).tableName);
			if (currentTest != null && currentTest.getHeader() != null) {
				currentTest.copyHeader(params);
			}
			if (currentTest == null) return;
			setButtonsEnabled(true);
			params.setLevel(currentTest.getPatchVersion());
			params.applyProfile(DeviceModels.getModelCode(deviceName));
			pagerAdapter.setResistanceVisible(currentTest.getPatchVersion() >= firmwareMin && currentTest.getPatchVersion() < firmwareMax);
			pager.setAdapter(pagerAdapter);
			tabLayout.setViewPager(pager);
			pagerAdapter.refreshSample(sessionState.isEnabled(), params, firmwareVersion);
			pagerAdapter.setResistanceLabel(currentTest.getPatchVersion() >= firmwareMin && currentTest.getPatchVersion() < firmwareMax);
			pagerAdapter.updateTestData(currentTest, currentTest.getPatchVersion(), sessionState.isEnabled());
			pagerAdapter.showTableValue(currentTest.getLowOffset());
			// Jumps to the last page of the rebuilt pager.
			pager.setCurrentItem(pagerAdapter.getCount() - 1, true);
			btnSave.setEnabled(false);
		}
		uiHelper.hideLayout(overlay);
	}

	/**
	 * Only the yes button deletes; no and close just dismiss. Touching outside does not cancel.
	 */
	private void confirmDeleteFile(ListView lvDocuments, List<ExtendedRecord> records, FrameLayout overlay, View v, View w) {
		Dialog dialog = new Dialog(activity);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setCanceledOnTouchOutside(false);
		dialog.setContentView(com.sourcetronic.remote.R.layout.dialog_yes_no_white);
		if (dialog.getWindow() != null) {
			dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		}
		((TextView) dialog.findViewById(com.sourcetronic.remote.R.id.dlg_title)).setText(com.sourcetronic.remote.R.string.erase);
		((ImageView) dialog.findViewById(com.sourcetronic.remote.R.id.dlg_icon)).setImageResource(com.sourcetronic.remote.R.drawable.ic_warning);
		((TextView) dialog.findViewById(com.sourcetronic.remote.R.id.message)).setText(com.sourcetronic.remote.R.string.file_delete_all_confirm);
		dialog.findViewById(com.sourcetronic.remote.R.id.btn_no).setOnClickListener(view -> dialog.dismiss());
		dialog.findViewById(com.sourcetronic.remote.R.id.btn_close_dlg).setOnClickListener(view -> dialog.dismiss());
		dialog.findViewById(com.sourcetronic.remote.R.id.btn_yes).setOnClickListener(view -> deleteSelectedFile(lvDocuments, records, dialog, overlay, v, view));
		dialog.show();
	}

	/**
	 * Maps spinner positions to stored codes, the reverse of showGeneralSetup. Auto-connect
	 * position 0 means on. Date position 0 gives 2, position 1 gives 1, others give 0. Time
	 * position 0 gives 4, others 3. Language positions 0 and 1 map to themselves, others to 2.
	 * Buzzer position 0 means on.
	 */
	private void saveGeneralSetup(Spinner autoConnectSpinner, Spinner buzzerSpinner, Spinner dateFormatSpinner, Spinner timeFormatSpinner, Spinner languageSpinner, View v) {
		switch (autoConnectSpinner.getSelectedItemPosition()) {
			case 0:
				params.setVisible(true);
				break;
			case 1:
				params.setVisible(false);
				break;
			default:
				break;
		}
		boolean buzzer = buzzerSpinner.getSelectedItemPosition() == 0;
		int dateFormat;
		switch (dateFormatSpinner.getSelectedItemPosition()) {
			case 0:
				dateFormat = 2;
				break;
			case 1:
				dateFormat = 1;
				break;
			default:
				dateFormat = 0;
				break;
		}
		int timeFormat;
		if (timeFormatSpinner.getSelectedItemPosition() != 0) {
			timeFormat = 3;
		} else {
			timeFormat = 4;
		}
		int language = 2;
		switch (languageSpinner.getSelectedItemPosition()) {
			case 0:
				language = 0;
				break;
			case 1:
				language = 1;
				break;
			default:
				break;
		}
		params.setMode(dateFormat);
		params.setIndex(timeFormat);
		params.setSelection(language);
		params.setEnabled(buzzer);
		statusNotifier.setMessage(com.sourcetronic.remote.R.string.updating);
		// The clock is sent with params' date as edited by the pickers, then the header carrying
		// the new formats, language and buzzer settings.
		send(commands.parameterized.buildClockRequest(params.getDate()));
		send(commands.parameterized.requestHeader(params));
		((Main) activity).saveAutoConnect(params.isVisible());
		((Main) activity).saveDisplayFormats(dateFormat, timeFormat);
		uiHelper.hideLayout(overlay);
	}

	/**
	 * The mode is sent only when it differs from params' stored value. The current limit, in
	 * thousandths when decimal, and the mode fields are parsed from the on-screen texts, so texts
	 * that do not match their patterns make parsing throw.
	 */
	void saveTestSetup(Spinner modeSpinner, Spinner currentSpinner, TextView currentText, TextView maxVoltageText,
			TextView manualVoltageText, TextView timerText, TextView rampUpText, TextView rampDownText, View v) {
		if (modeSpinner.getSelectedItemPosition() != params.getSecondaryValue()) {
			params.setSecondaryValue(modeSpinner.getSelectedItemPosition());
			send(commands.parameterized.requestSetting(modeSpinner.getSelectedItemPosition()));
		}
		int currentLimit;
		// Spinner position 0 means the current limit is enabled; a disabled limit is sent as 0.
		if (currentSpinner.getSelectedItemPosition() == 0) {
			if (firmwareVersion < 8 && deviceModel == 60000) {
				// Older firmware (below 8) on model 60000 uses an integer limit, matching the
				// integer editor chosen in showTestSetup.
				currentLimit = Integer.parseInt(currentText.getText().toString().replace(params.getUnit(), "").trim());
			} else {
				// Accepts a comma as the decimal mark and scales by 1000, truncating: "1,5" with
				// the unit removed gives 1500, and 1.2345 gives 1234.
				currentLimit = (int) (Double.parseDouble(currentText.getText().toString().replace(params.getUnit(), "").replace(",", ".")
						.trim()) * 1000.0);
			}
		} else {
			currentLimit = 0;
		}
		// Each mode writes its own params group and request: 0 the range pair, 1 the offsets
		// triple, 2 the thresholds quintet. These are the same groups read back by commands 6, 7
		// and 8.
		switch (modeIndex) {
			case 0:
				params.getRange().setMin(Integer.parseInt(maxVoltageText.getText().toString().replace("V", "").trim()));
				params.getRange().setMax(currentLimit);
				send(commands.parameterized.requestRange(params));
				break;
			case 1: {
				params.getOffsets().setFirst(Integer.parseInt(manualVoltageText.getText().toString().replace("V", "").trim()));
				params.getOffsets().setSecond(currentLimit);
				// The timer text is minutes:seconds, so "02:30" becomes 120 + 30 = 150 seconds.
				String[] timeParts = timerText.getText().toString().split(":");
				int minutes = Integer.parseInt(timeParts[0]) * 60;
				int seconds = Integer.parseInt(timeParts[1]);
				params.getOffsets().setThird(minutes + seconds);
				send(commands.parameterized.requestWindow(params));
				break;
			}
			case 2: {
				params.getThresholds().setLow(Integer.parseInt(manualVoltageText.getText().toString().replace("V", "").trim()));
				params.getThresholds().setMid(currentLimit);
				String[] timeParts = timerText.getText().toString().split(":");
				int minutes = Integer.parseInt(timeParts[0]) * 60;
				int seconds = Integer.parseInt(timeParts[1]);
				params.getThresholds().setHigh(minutes + seconds);
				params.getThresholds().setPeak(Integer.parseInt(rampUpText.getText().toString().replace("V/s", "").trim()));
				params.getThresholds().setLimit(Integer.parseInt(rampDownText.getText().toString().replace("V/s", "").trim()));
				send(commands.parameterized.requestLimits(params));
				break;
			}
			default:
				break;
		}
		statusNotifier.setMessage(com.sourcetronic.remote.R.string.updating);
		uiHelper.hideLayout(overlay);
	}

	/**
	 * Shows the wait text until the ChannelValue id 1 branch of update() rewrites the memory
	 * field.
	 */
	private void eraseMemory(TextView memoryText, Dialog dialog, View v) {
		send(commands.parameterized.buildStatusRequest());
		statusNotifier.setMessage(com.sourcetronic.remote.R.string.erase_memory);
		memoryText.setText(activity.getString(com.sourcetronic.remote.R.string.wait));
		dialog.dismiss();
	}

	private void confirmEraseMemory(TextView memoryText, View v) {
		Dialog dialog = new Dialog(activity);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setCanceledOnTouchOutside(false);
		dialog.setContentView(com.sourcetronic.remote.R.layout.dialog_yes_no_white);
		if (dialog.getWindow() != null) {
			dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		}
		((TextView) dialog.findViewById(com.sourcetronic.remote.R.id.dlg_title)).setText(com.sourcetronic.remote.R.string.erase_memory);
		((ImageView) dialog.findViewById(com.sourcetronic.remote.R.id.dlg_icon)).setImageResource(com.sourcetronic.remote.R.drawable.ic_warning);
		((TextView) dialog.findViewById(com.sourcetronic.remote.R.id.message)).setText(com.sourcetronic.remote.R.string.erase_memory_confirm);
		dialog.findViewById(com.sourcetronic.remote.R.id.btn_no).setOnClickListener(view -> dialog.dismiss());
		dialog.findViewById(com.sourcetronic.remote.R.id.btn_close_dlg).setOnClickListener(view -> dialog.dismiss());
		((Button) dialog.findViewById(com.sourcetronic.remote.R.id.btn_yes)).setOnClickListener(view -> eraseMemory(memoryText, dialog, view));
		dialog.show();
	}

	/**
	 * Runs on the background thread started by openTestAt. It captures the voltage and current
	 * tabs, and the resistance tab for patch versions in [8, 10), then posts message 1 so
	 * UiHandler finishes on the UI thread.
	 */
	private void saveCharts(Observation test) {
		if (pagerAdapter != null) {
			// give the charts time to be drawn before capturing them
			try {
				Thread.sleep(500L);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			uiHelper.saveChartBitmap(pagerAdapter.getVoltageTab(), registerStore.ensureDirectories());
			uiHelper.saveChartBitmap(pagerAdapter.getCurrentTab(), registerStore.ensureDirectories());
			if (test.getPatchVersion() >= firmwareMin && test.getPatchVersion() < firmwareMax) {
				uiHelper.saveChartBitmap(pagerAdapter.getResistanceTab(), registerStore.ensureDirectories());
			}
		}
		// Message 1 makes UiHandler dismiss the progress dialog, restore the orientation and
		// reload currentTest into the pager.
		uiHandler.sendEmptyMessage(1);
	}

	private void showVoltageControl(Hp60kvController controller, View v) {
		uiHelper.showVoltageDialog(controller, commands, params, params.getInterval(), params.getTimeout(), params.getRefreshRate());
	}

	/**
	 * progressDialog must already exist; UiHandler calls this for message 0 with a String payload.
	 */
	private void setProgressStatus(String status) {
		((TextView) progressDialog.findViewById(com.sourcetronic.remote.R.id.status)).setText(status);
	}

	/**
	 * Re-enables the menu item that onOptionsSelected disabled when reading the general
	 * parameters.
	 */
	private void cancelGeneralSetup(View v) {
		statusNotifier.setMessage(com.sourcetronic.remote.R.string.ready);
		menuItem.setEnabled(true);
		uiHelper.hideLayout(overlay);
	}

	private void onGeneralSetupViewInflated(View v, int layoutId, ViewGroup vgContainer) {
		generalView = v;
	}

	/**
	 * Ramp up and ramp down share the same three params bounds in the integer editor.
	 */
	private void editRampDown(TextView tv, View v) {
		uiHelper.showIntNumberDialog(tv, com.sourcetronic.remote.R.string.ramp_down, "V/s", params.stopValue, params.limit, params.increment);
	}

	/**
	 * Covers all six toolbar buttons, including manager and save; it does nothing until showPage
	 * has bound the bar.
	 */
	private void setToolbarEnabled(boolean enabled) {
		if (this.buttonBar == null) {
			return;
		}
		btnPicture.setEnabled(enabled);
		btnGps.setEnabled(enabled);
		btnManager.setEnabled(enabled);
		btnMap.setEnabled(enabled);
		btnSave.setEnabled(enabled);
		btnRecord.setEnabled(enabled);
	}

	private void onTimeClicked(View v) {
		showTimePicker(lastSelection);
	}

	private void onTestSetupViewInflated(View v, int layoutId, ViewGroup vgContainer) {
		manualView = v;
	}

	private void editRampUp(TextView tv, View v) {
		uiHelper.showIntNumberDialog(tv, com.sourcetronic.remote.R.string.ramp_up, "V/s", params.stopValue, params.limit, params.increment);
	}

	/**
	 * Narrower than setToolbarEnabled: only the four per-test buttons, leaving manager and save as
	 * they are.
	 */
	private void setButtonsEnabled(boolean enabled) {
		if (this.buttonBar == null) {
			return;
		}
		btnPicture.setEnabled(enabled);
		btnGps.setEnabled(enabled);
		btnMap.setEnabled(enabled);
		btnRecord.setEnabled(enabled);
	}

	private void onDateClicked(View v) {
		showDatePicker();
	}

	private void editTimer(TextView tv, View v) {
		uiHelper.showTimerDialog(tv, params.pulseCount, params.holdTime, params.startValue);
	}

	private void setTestControlsEnabled(boolean enabled) {
		btnStop.setEnabled(enabled);
		btnStart.setEnabled(enabled);
		btnSetup.setEnabled(enabled);
	}

	/**
	 * Code 4 selects a 24-hour picker; any other value gives 12-hour.
	 */
	private void showTimePicker(int timeFormat) {
		Calendar calendar = new GregorianCalendar();
		calendar.setTime(params.getDate());
		int hour = calendar.get(Calendar.HOUR_OF_DAY);
		int minute = calendar.get(Calendar.MINUTE);
		boolean is24Hour = timeFormat == 4;
		new TimePickerDialog(activity, timeSetListener, hour, minute, is24Hour).show();
	}

	private void cancelTestSetup(View v) {
		statusNotifier.setMessage(com.sourcetronic.remote.R.string.ready);
		uiHelper.hideLayout(overlay);
	}

	/**
	 * The integer editor shows the current-limit bounds in params' unit as stored.
	 */
	private void editCurrentInteger(TextView tv, View v) {
		uiHelper.showIntNumberDialog(tv, com.sourcetronic.remote.R.string.max_leakage, params.getUnit(), params.getAveraging(), params.getDelay(), params.getStep());
	}

	/**
	 * Re-queries the store, so the position must match the list as it was shown. The test is
	 * displayed with the current date and time formats, then the progress dialog is shown and the
	 * chart capture starts on a new thread. The orientation is locked until UiHandler restores
	 * savedOrientation.
	 */
	private void openTestAt(int position) {
		if (position > -1) {
			List<ExtendedRecord> records = registerStore.listRecords(serialNumber, params.getMode(), params.getIndex());
			if (records == null) {
				return;
			}
			Observation test = registerStore.loadRecord(records.get(position).tableName);
			if (test == null) {
				return;
			}
			test.getHeader().setMode(params.getMode());
			test.getHeader().setIndex(params.getIndex());
			pagerAdapter.setResistanceVisible(test.getPatchVersion() >= firmwareMin && test.getPatchVersion() < firmwareMax);
			pager.setAdapter(pagerAdapter);
			tabLayout.setViewPager(pager);
			pagerAdapter.updateTestData(test, test.getPatchVersion(), sessionState.isEnabled());
			if (progressDialog == null) {
				createProgressDialog();
			}
			progressDialog.show();
			new Thread(() -> saveCharts(test)).start();
			lockOrientation(activity);
		}
	}

	/**
	 * Runs only after the confirmation dialog; Start stays disabled until a later status reply or
	 * flag change re-enables it.
	 */
	private void startTest(Dialog dialog, View v) {
		send(commands.parameterized.requestPageB());
		btnStart.setEnabled(false);
		dialog.dismiss();
	}

	private void onMapClicked(View v) {
		if (Main.storagePermission) {
			showMap();
		} else {
			((Main) activity).requestPermissions(205);
		}
	}

	/**
	 * Shows the bounds divided by 1000, for example 500 as 0.5, matching the multiply by 1000 in
	 * saveTestSetup.
	 */
	private void editCurrentDecimal(TextView tv, View v) {
		double min = params.getAveraging();
		double max = params.getDelay();
		uiHelper.showFloatNumberDialog(tv, com.sourcetronic.remote.R.string.max_leakage, params.getUnit(), min / 1000.0, max / 1000.0);
	}

	/**
	 * A last value of 0.0 means no position has been stored for the test, so there is nothing to
	 * show. The snapshot file is named from the serial and the timestamp in milliseconds.
	 */
	private void showMap() {
		if (currentTest != null && currentTest.getLastValue() != 0.0) {
			registerStore.setupDirectories(activity, deviceName);
			GpsPoint point = new GpsPoint("" + currentTest.getType(), currentTest.getMinValue(), currentTest.getMaxValue(), "" + currentTest.getAverageValue(), "" + currentTest.getLastValue());
			mapController.openWithMarker(registerStore.getMapSnapshotFile(currentTest.getSerialNumber(), "" + currentTest.getTimestamp().getTime()), point);
		}
	}

	/**
	 * State 0 shows the wait icon with the button disabled; state 1 restores the normal icon and
	 * enables it.
	 */
	private void onCaptureStateChanged(int state) {
		switch (state) {
			case 0:
				statusIndicator.setButtonImage(com.sourcetronic.remote.R.id.bt_picture, com.sourcetronic.remote.R.drawable.ic_wait, false);
				break;
			case 1:
				statusIndicator.setButtonImage(com.sourcetronic.remote.R.id.bt_picture, com.sourcetronic.remote.R.drawable.ic_picture_states, true);
				break;
			default:
				break;
		}
	}

	/**
	 * The request codes 200, 201, 202, 204 and 205 match the cases in onPermissionGranted, which
	 * resumes the same action once permission has been granted.
	 */
	private void onRecordClicked(View v) {
		if (Main.audioPermission) {
			startRecording();
		} else {
			((Main) activity).requestPermissions(200);
		}
	}

	private void editVoltage(TextView tv, View v) {
		uiHelper.showIntNumberDialog(tv, com.sourcetronic.remote.R.string.voltage, "V", params.getSampleRate(), params.getTimeout(), params.getRefreshRate());
	}

	/**
	 * Without a stored position (last value 0.0) it starts tracking. Otherwise it shows the stored
	 * values in the order min, max, average, last, the same order onGpsResult parses.
	 */
	private void requestLocation() {
		if (currentTest == null) {
			return;
		}
		if (currentTest.getLastValue() == 0.0) {
			gpsTracker.startTracking();
		} else {
			String[] values = {"" + currentTest.getMinValue(), "" + currentTest.getMaxValue(), "" + currentTest.getAverageValue(), "" + currentTest.getLastValue()};
			gpsTracker.showGpsDetails(values);
		}
	}

	private void onGpsClicked(View v) {
		if (Main.locationPermission) {
			requestLocation();
		} else {
			((Main) activity).requestPermissions(202);
		}
	}

	private void editMaxVoltage(TextView tv, View v) {
		uiHelper.showIntNumberDialog(tv, com.sourcetronic.remote.R.string.max_voltage, "V", params.getSampleRate(), params.getTimeout(), params.getRefreshRate());
	}

	/**
	 * The annotation file is keyed by serial and timestamp, like the photo and map files, so all
	 * attachments of one test share a key.
	 */
	private void startRecording() {
		if (currentTest != null) {
			registerStore.setupDirectories(activity, deviceName);
			File file = registerStore.getAnnotationFile(currentTest.getSerialNumber(), "" + currentTest.getTimestamp().getTime());
			voiceAnnotation.setFile(file);
			voiceAnnotation.show("" + currentTest.getType());
		}
	}

	private void onPictureClicked(View v) {
		if (Main.cameraPermission) {
			takePicture();
		} else {
			((Main) activity).requestPermissions(201);
		}
	}

	/**
	 * Created once on demand and reused for every chart capture.
	 */
	private void createProgressDialog() {
		progressDialog = new Dialog(activity);
		progressDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		progressDialog.setCanceledOnTouchOutside(false);
		progressDialog.setContentView(com.sourcetronic.remote.R.layout.progress_bar);
		if (progressDialog.getWindow() != null) {
			progressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		}
		((TextView) progressDialog.findViewById(com.sourcetronic.remote.R.id.dlg_title)).setText(com.sourcetronic.remote.R.string.please_wait);
		((TextView) progressDialog.findViewById(com.sourcetronic.remote.R.id.message)).setText(com.sourcetronic.remote.R.string.saving_data_in_pdf);
		progressDialog.findViewById(com.sourcetronic.remote.R.id.dlg_icon).setVisibility(View.GONE);
		progressDialog.findViewById(com.sourcetronic.remote.R.id.btn_close_dlg).setVisibility(View.GONE);
	}

	private void onManagerClicked(View v) {
		inflateFilesManager();
	}

	private void showDatePicker() {
		Calendar calendar = new GregorianCalendar();
		calendar.setTime(params.getDate());
		int year = calendar.get(Calendar.YEAR);
		int month = calendar.get(Calendar.MONTH);
		int day = calendar.get(Calendar.DAY_OF_MONTH);
		new DatePickerDialog(activity, dateSetListener, year, month, day).show();
	}

	/**
	 * After saving, the whole toolbar is enabled and save is disabled; save comes back only when a
	 * later test ends with entries.
	 */
	private void onSaveClicked(View v) {
		if (currentTest != null) {
			registerStore.saveRecord(currentTest);
			setToolbarEnabled(true);
			btnSave.setEnabled(false);
		}
	}

	/**
	 * The callback stores manualView; until it runs, showTestSetup starts another inflate and
	 * returns without showing anything.
	 */
	private void inflateTestSetup() {
		new AsyncLayoutInflater(mainActivity)
				.inflate(com.sourcetronic.remote.R.layout.hp60kv_fgr_test_setup, overlay,
						(view, resId, parent) -> onTestSetupViewInflated(view, resId, parent));
	}

	private void onSetupClicked(View v) {
		showTestSetup();
	}

	/**
	 * Rebinds every listener each time it is shown. It then sets the mode spinner to params'
	 * stored mode, so its listener fills the texts from the matching params group.
	 */
	private void showTestSetup() {
		if (manualView == null) {
			inflateTestSetup();
			return;
		}
		overlay.removeAllViews();
		overlay.addView(manualView);
		overlay.setVisibility(View.VISIBLE);
		TextView maxVoltageText = (TextView) manualView.findViewById(com.sourcetronic.remote.R.id.tvMaxVoltage);
		TextView manualVoltageText = (TextView) manualView.findViewById(com.sourcetronic.remote.R.id.tvManualVoltage);
		TextView maxCurrentText = (TextView) manualView.findViewById(com.sourcetronic.remote.R.id.tv_max_current);
		TextView timerText = (TextView) manualView.findViewById(com.sourcetronic.remote.R.id.tv_timer);
		TextView rampUpText = (TextView) manualView.findViewById(com.sourcetronic.remote.R.id.tv_ramp_up);
		TextView rampDownText = (TextView) manualView.findViewById(com.sourcetronic.remote.R.id.tv_ramp_down);
		((ImageButton) manualView.findViewById(com.sourcetronic.remote.R.id.bt_set_max_voltage))
				.setOnClickListener(v -> editMaxVoltage(maxVoltageText, v));
		((ImageButton) manualView.findViewById(com.sourcetronic.remote.R.id.bt_set_voltage))
				.setOnClickListener(v -> editVoltage(manualVoltageText, v));
		((ImageButton) manualView.findViewById(com.sourcetronic.remote.R.id.ibt_max_current))
				.setOnClickListener(firmwareVersion < 8 && deviceModel == 60000
						? (v -> editCurrentInteger(maxCurrentText, v)) : v -> editCurrentDecimal(maxCurrentText, v));
		((ImageButton) manualView.findViewById(com.sourcetronic.remote.R.id.ibt_timer))
				.setOnClickListener(v -> editTimer(timerText, v));
		((ImageButton) manualView.findViewById(com.sourcetronic.remote.R.id.ibt_ramp_up))
				.setOnClickListener(v -> editRampUp(rampUpText, v));
		((ImageButton) manualView.findViewById(com.sourcetronic.remote.R.id.ibt_ramp_down))
				.setOnClickListener(v -> editRampDown(rampDownText, v));
		String[] modes = {activity.getString(com.sourcetronic.remote.R.string.Manual), "Auto",
				activity.getString(com.sourcetronic.remote.R.string.Ramp)};
		Spinner modeSpinner = uiHelper.createArraySpinner(com.sourcetronic.remote.R.id.spMode, modes, manualView);
		Spinner currentSpinner = uiHelper.createResourceSpinner(com.sourcetronic.remote.R.id.spEnableMaxCurrent, com.sourcetronic.remote.R.array.enable_disable,
				manualView);
		// Position 0 (enabled) shows the max-current row and any other position hides it.
		currentSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				View line;
				int visibility;
				if (position == 0) {
					line = manualView.findViewById(com.sourcetronic.remote.R.id.lineMaxCurrent);
					visibility = View.VISIBLE;
				} else {
					line = manualView.findViewById(com.sourcetronic.remote.R.id.lineMaxCurrent);
					visibility = View.GONE;
				}
				line.setVisibility(visibility);
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {}
		});
		modeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				// Mode 0 shows only the max-voltage row, mode 1 adds voltage and timer, mode 2
				// also shows ramp up and down; each mode fills its texts from its own params
				// group.
				modeIndex = position;
				int currentLimit;
				switch (modeIndex) {
					case 0:
						manualView.findViewById(com.sourcetronic.remote.R.id.lineMaxVoltage).setVisibility(View.VISIBLE);
						manualView.findViewById(com.sourcetronic.remote.R.id.lineManual).setVisibility(View.GONE);
						manualView.findViewById(com.sourcetronic.remote.R.id.lineTimer).setVisibility(View.GONE);
						manualView.findViewById(com.sourcetronic.remote.R.id.lineRampUp).setVisibility(View.GONE);
						manualView.findViewById(com.sourcetronic.remote.R.id.lineRampDown).setVisibility(View.GONE);
						maxVoltageText.setText(params.getRange().getMin() + " V");
						currentLimit = params.getRange().getMax();
						break;
					case 1:
						manualView.findViewById(com.sourcetronic.remote.R.id.lineMaxVoltage).setVisibility(View.GONE);
						manualView.findViewById(com.sourcetronic.remote.R.id.lineManual).setVisibility(View.VISIBLE);
						manualView.findViewById(com.sourcetronic.remote.R.id.lineTimer).setVisibility(View.VISIBLE);
						manualView.findViewById(com.sourcetronic.remote.R.id.lineRampUp).setVisibility(View.GONE);
						manualView.findViewById(com.sourcetronic.remote.R.id.lineRampDown).setVisibility(View.GONE);
						manualVoltageText.setText(params.getOffsets().getFirst() + " V");
						currentLimit = params.getOffsets().getSecond();
						timerText.setText(formatter.formatElapsed(params.getOffsets().getThird()));
						break;
					case 2:
						manualView.findViewById(com.sourcetronic.remote.R.id.lineMaxVoltage).setVisibility(View.GONE);
						manualView.findViewById(com.sourcetronic.remote.R.id.lineManual).setVisibility(View.VISIBLE);
						manualView.findViewById(com.sourcetronic.remote.R.id.lineTimer).setVisibility(View.VISIBLE);
						manualView.findViewById(com.sourcetronic.remote.R.id.lineRampUp).setVisibility(View.VISIBLE);
						manualView.findViewById(com.sourcetronic.remote.R.id.lineRampDown).setVisibility(View.VISIBLE);
						manualVoltageText.setText(params.getThresholds().getLow() + " V");
						currentLimit = params.getThresholds().getMid();
						timerText.setText(formatter.formatElapsed(params.getThresholds().getHigh()));
						rampUpText.setText(params.getThresholds().getPeak() + " V/s");
						rampDownText.setText(params.getThresholds().getLimit() + " V/s");
						break;
					default:
						currentLimit = 0;
						break;
				}
				maxCurrentText.setText(formatter.formatMilliamps(currentLimit, firmwareVersion));
				// a zero limit means the current limit is disabled
				if (currentLimit > 0) {
					currentSpinner.setSelection(0);
				} else {
					currentSpinner.setSelection(1);
					// With the limit off, the text shows params' averaging value, the lower bound
					// of the current editors, so enabling it starts from a valid value.
					maxCurrentText.setText(formatter.formatMilliamps(params.getAveraging(), firmwareVersion));
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {}
		});
		modeIndex = params.getSecondaryValue();
		modeSpinner.setSelection(modeIndex);
		((Button) manualView.findViewById(com.sourcetronic.remote.R.id.buttonSave))
				.setOnClickListener(v -> saveTestSetup(modeSpinner, currentSpinner, maxCurrentText, maxVoltageText, manualVoltageText,
						timerText, rampUpText, rampDownText, v));
		((Button) manualView.findViewById(com.sourcetronic.remote.R.id.buttonCancel)).setOnClickListener(v -> cancelTestSetup(v));
	}

	/**
	 * Stop is sent at once, without confirmation; the screen changes only after flag updates from
	 * later status replies.
	 */
	private void onStopClicked(View v) {
		send(commands.parameterized.requestPageC());
	}

	private void inflateGeneralSetup() {
		new AsyncLayoutInflater(mainActivity)
				.inflate(com.sourcetronic.remote.R.layout.hp60kv_fgr_general_setup, overlay,
						(view, resId, parent) -> onGeneralSetupViewInflated(view, resId, parent));
	}

	/**
	 * The dialog cannot be cancelled by Back or by touching outside; only yes starts the test.
	 */
	private void onStartClicked(View v) {
		Dialog dialog = new Dialog(activity);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setCanceledOnTouchOutside(false);
		dialog.setCancelable(false);
		dialog.setContentView(com.sourcetronic.remote.R.layout.dialog_yes_no_white);
		if (dialog.getWindow() != null) {
			dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		}
		((TextView) dialog.findViewById(com.sourcetronic.remote.R.id.dlg_title)).setText(com.sourcetronic.remote.R.string.md_warning_test_start);
		((ImageView) dialog.findViewById(com.sourcetronic.remote.R.id.dlg_icon)).setImageResource(com.sourcetronic.remote.R.drawable.ic_warning);
		((TextView) dialog.findViewById(com.sourcetronic.remote.R.id.message))
				.setText(activity.getResources().getString(com.sourcetronic.remote.R.string.hipot_is_grounded).toUpperCase());
		dialog.findViewById(com.sourcetronic.remote.R.id.btn_no).setOnClickListener(view -> dialog.dismiss());
		dialog.findViewById(com.sourcetronic.remote.R.id.btn_close_dlg).setOnClickListener(view -> dialog.dismiss());
		((Button) dialog.findViewById(com.sourcetronic.remote.R.id.btn_yes)).setOnClickListener(view -> startTest(dialog, view));
		dialog.show();
	}

	/**
	 * Shows the buzzer row only for firmware below 8 on model 60000. Date code 1 selects position
	 * 1, 2 selects position 0, anything else position 2; time code 4 selects position 0, anything
	 * else position 1.
	 */
	private void showGeneralSetup() {
		if (generalView == null) {
			inflateGeneralSetup();
			return;
		}
		overlay.removeAllViews();
		overlay.addView(generalView);
		overlay.setVisibility(View.VISIBLE);
		LinearLayout buzzerLine = (LinearLayout) generalView.findViewById(com.sourcetronic.remote.R.id.ui_ll_buzzer);
		if (firmwareVersion < 8 && deviceModel == 60000) {
			buzzerLine.setVisibility(View.VISIBLE);
		} else {
			buzzerLine.setVisibility(View.GONE);
		}
		TextView dateText = (TextView) generalView.findViewById(com.sourcetronic.remote.R.id.device_date);
		TextView timeText = (TextView) generalView.findViewById(com.sourcetronic.remote.R.id.device_time);
		TextView memoryText = (TextView) generalView.findViewById(com.sourcetronic.remote.R.id.device_memory);
		Spinner buzzerSpinner = uiHelper.createResourceSpinner(com.sourcetronic.remote.R.id.spBuzzer, com.sourcetronic.remote.R.array.hp60kv_buzzer, generalView);
		Spinner autoConnectSpinner = uiHelper.createResourceSpinner(com.sourcetronic.remote.R.id.spinnerAutoConnection,
				com.sourcetronic.remote.R.array.enable_disable, generalView);
		Spinner dateFormatSpinner = uiHelper.createResourceSpinner(com.sourcetronic.remote.R.id.spinnerDateFormat,
				com.sourcetronic.remote.R.array.date_format, generalView);
		Spinner timeFormatSpinner = uiHelper.createResourceSpinner(com.sourcetronic.remote.R.id.spinnerTimeFormat,
				com.sourcetronic.remote.R.array.time_format, generalView);
		Spinner languageSpinner = uiHelper.createResourceSpinner(com.sourcetronic.remote.R.id.spinnerLanguage,
				com.sourcetronic.remote.R.array.language_options, generalView);
		dateText.setText(formatter.formatDateStyle(params.getMode(), params.getDate()));
		timeText.setText(formatter.formatClock(params.getIndex(), params.getDate()));
		// params' primary value is the percentage from command -4 replies.
		memoryText.setText(params.getPrimaryValue() + " %");
		generalView.findViewById(com.sourcetronic.remote.R.id.line_gauge).setVisibility(View.GONE);
		((ImageButton) generalView.findViewById(com.sourcetronic.remote.R.id.button_memory))
				.setOnClickListener(v -> confirmEraseMemory(memoryText, v));
		if (params.isVisible()) {
			autoConnectSpinner.setSelection(0);
		} else {
			autoConnectSpinner.setSelection(1);
		}
		if (params.isEnabled()) {
			buzzerSpinner.setSelection(0);
		} else {
			buzzerSpinner.setSelection(1);
		}
		switch (params.getMode()) {
			case 1:
				dateFormatSpinner.setSelection(1);
				break;
			case 2:
				dateFormatSpinner.setSelection(0);
				break;
			default:
				dateFormatSpinner.setSelection(2);
				break;
		}
		if (params.getIndex() != 4) {
			timeFormatSpinner.setSelection(1);
		} else {
			timeFormatSpinner.setSelection(0);
		}
		switch (params.getSelection()) {
			case 0:
				languageSpinner.setSelection(0);
				break;
			case 1:
				languageSpinner.setSelection(1);
				break;
			default:
				languageSpinner.setSelection(2);
				break;
		}
		// The format listeners only preview the date and time text; nothing is stored until save,
		// apart from lastSelection for the time picker.
		dateFormatSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				int dateFormat;
				switch (position) {
					case 0:
						dateFormat = 2;
						break;
					case 1:
						dateFormat = 1;
						break;
					default:
						dateFormat = 0;
						break;
				}
				dateText.setText(formatter.formatDateStyle(dateFormat, params.getDate()));
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {}
		});
		timeFormatSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				int timeFormat;
				if (position != 0) {
					timeFormat = 3;
				} else {
					timeFormat = 4;
				}
				timeText.setText(formatter.formatClock(timeFormat, params.getDate()));
				lastSelection = timeFormat;
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {}
		});
		((ImageButton) generalView.findViewById(com.sourcetronic.remote.R.id.button_date)).setOnClickListener(v -> onDateClicked(v));
		((ImageButton) generalView.findViewById(com.sourcetronic.remote.R.id.button_time)).setOnClickListener(v -> onTimeClicked(v));
		((Button) generalView.findViewById(com.sourcetronic.remote.R.id.buttonSave))
				.setOnClickListener(v -> saveGeneralSetup(autoConnectSpinner, buzzerSpinner, dateFormatSpinner, timeFormatSpinner, languageSpinner, v));
		((Button) generalView.findViewById(com.sourcetronic.remote.R.id.buttonCancel)).setOnClickListener(v -> cancelGeneralSetup(v));
	}

	@SuppressLint("ClickableViewAccessibility")
	private void inflateFilesManager() {
		new AsyncLayoutInflater(mainActivity)
				.inflate(com.sourcetronic.remote.R.layout.mpk257_files_manager, overlay,
						(view, resId, parent) -> onFilesViewInflated(view, resId, parent));
	}

	/**
	 * Result from alarm bits 6 and 7: both set gives pass, only 7 gives fail, only 6 gives
	 * aborted, neither gives " - - - ". A reason line follows for bit 4 (spark detection) or, if
	 * bit 4 is clear, bit 5 (overcurrent).
	 */
	private void showResultDialog() {
		String result;
		if (params.isAlarm(6) && params.isAlarm(7)) {
			result = activity.getString(com.sourcetronic.remote.R.string.result).toUpperCase() + " : "
					+ activity.getString(com.sourcetronic.remote.R.string.pass);
		} else if (!params.isAlarm(6) && params.isAlarm(7)) {
			result = activity.getString(com.sourcetronic.remote.R.string.result).toUpperCase() + " : "
					+ activity.getString(com.sourcetronic.remote.R.string.fail);
		} else if (!params.isAlarm(6)) {
			result = activity.getString(com.sourcetronic.remote.R.string.result).toUpperCase() + " :  - - - ";
		} else {
			result = activity.getString(com.sourcetronic.remote.R.string.result).toUpperCase() + " : "
					+ activity.getString(com.sourcetronic.remote.R.string.aborted);
		}
		if (params.isAlarm(4)) {
			result = result + "\r\n" + activity.getString(com.sourcetronic.remote.R.string.reason).toUpperCase() + " : "
					+ activity.getString(com.sourcetronic.remote.R.string.spark_detection).toUpperCase();
		} else if (params.isAlarm(5)) {
			result = result + "\r\n" + activity.getString(com.sourcetronic.remote.R.string.reason).toUpperCase() + " : "
					+ activity.getString(com.sourcetronic.remote.R.string.overcurrent).toUpperCase();
		}
		// The dialog is built once and reused, so discharge changes to its title, icon and button
		// stay until code resets them.
		if (resultDialog == null) {
			resultDialog = new Dialog(this.activity);
			resultDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			resultDialog.setCanceledOnTouchOutside(false);
			resultDialog.setCancelable(false);
			resultDialog.setContentView(com.sourcetronic.remote.R.layout.dialog_message_white);
			if (resultDialog.getWindow() != null) {
				resultDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
			}
			((TextView) resultDialog.findViewById(com.sourcetronic.remote.R.id.dlg_title)).setText(com.sourcetronic.remote.R.string.md_test_finished);
			((ImageView) resultDialog.findViewById(com.sourcetronic.remote.R.id.dlg_icon)).setImageResource(com.sourcetronic.remote.R.drawable.ic_warning);
			((TextView) resultDialog.findViewById(com.sourcetronic.remote.R.id.observation)).setText("");
			resultDialog.findViewById(com.sourcetronic.remote.R.id.ui_iv_warning).setVisibility(View.GONE);
			resultDialog.findViewById(com.sourcetronic.remote.R.id.btn_yes).setOnClickListener(v -> dismissResultDialog(v));
			resultDialog.findViewById(com.sourcetronic.remote.R.id.btn_close_dlg).setVisibility(View.GONE);
		}
		((TextView) resultDialog.findViewById(com.sourcetronic.remote.R.id.message)).setText(result);
		resultDialog.show();
	}

	/**
	 * Command 21 in handleResponse sends the same request again while the potential stays above
	 * 100.
	 */
	private void readPotential() {
		send(commands.simple.requestStatus());
	}

	/**
	 * Setting sessionStarted makes the next finished reply with alarm bit 5 show the result
	 * instead of waiting again.
	 */
	private void readMeasurement() {
		send(commands.simple.requestSlot(sampleSize));
		sessionStarted = true;
	}

	/**
	 * Creates a fresh adapter on each call; if the activity has no pager view it returns before
	 * tabs are bound, leaving pager null.
	 */
	@Override
	public void clearResults() {
		pagerAdapter = new ResultPagerAdapter(activity.getSupportFragmentManager(), activity.getBaseContext());
		pagerAdapter.setDisplayMode(deviceModel);
		pager = (ViewPager) activity.findViewById(com.sourcetronic.remote.R.id.pager);
		if (pager == null) {
			return;
		}
		pager.setAdapter(pagerAdapter);
		// Keeps up to five pages on each side of the current page alive.
		pager.setOffscreenPageLimit(5);
		tabLayout = (SlidingTabLayout) activity.findViewById(com.sourcetronic.remote.R.id.sliding_tabs);
		tabLayout.setDistributeEvenly(true);
		tabLayout.setCustomTabView(com.sourcetronic.remote.R.layout.custom_tab, 0);
		tabLayout.setBackground(activity.getResources().getDrawable(com.sourcetronic.remote.R.drawable.chamfer_black_top));
		tabLayout.setCustomTabColorizer(new SlidingTabLayout.TabColorizer() {
			@Override
			public int getIndicatorColor(int position) {
				return Color.GRAY;
			}
		});
		tabLayout.setViewPager(pager);
	}

	/**
	 * Binds the toolbar inside containerId and leaves only the manager enabled; the other buttons
	 * wait for a loaded or finished test.
	 */
	@Override
	public void showPage(int containerId) {
		buttonBar = (LinearLayout) activity.findViewById(containerId);
		buttonBar.findViewById(com.sourcetronic.remote.R.id.bt_export).setVisibility(View.GONE);
		buttonBar.findViewById(com.sourcetronic.remote.R.id.bt_details).setVisibility(View.GONE);
		btnMap = (ImageButton) buttonBar.findViewById(com.sourcetronic.remote.R.id.btn_map);
		btnSave = (ImageButton) buttonBar.findViewById(com.sourcetronic.remote.R.id.bt_save);
		btnManager = (ImageButton) buttonBar.findViewById(com.sourcetronic.remote.R.id.bt_manager);
		btnGps = (ImageButton) buttonBar.findViewById(com.sourcetronic.remote.R.id.bt_gps);
		btnPicture = (ImageButton) buttonBar.findViewById(com.sourcetronic.remote.R.id.bt_picture);
		btnRecord = (ImageButton) buttonBar.findViewById(com.sourcetronic.remote.R.id.bt_record);
		btnSave.setOnClickListener(v -> onSaveClicked(v));
		btnManager.setOnClickListener(v -> onManagerClicked(v));
		// View.findViewById returns the view itself when the id matches, so this sets the listener
		// on btnPicture.
		btnPicture.findViewById(com.sourcetronic.remote.R.id.bt_picture).setOnClickListener(v -> onPictureClicked(v));
		btnGps.setOnClickListener(v -> onGpsClicked(v));
		btnRecord.setOnClickListener(v -> onRecordClicked(v));
		btnMap.setOnClickListener(v -> onMapClicked(v));
		setToolbarEnabled(false);
		btnManager.setEnabled(true);
	}

	@Override
	public void setDisplayFormats(int dateFormat, int timeFormat) {
		params.setMode(dateFormat);
		params.setIndex(timeFormat);
	}

	/**
	 * Labelled breaks route each command. -2 and -1 end at once. 5 to 9 and most negative codes
	 * break out through handled. 4 and 11 to 15 fall to showSample at the end. 16 and a current
	 * firmware reply (-16) fall to the parameter reads. -18, -12 and -9 send one follow-up
	 * request.
	 */
	@Override
	public void handleResponse(int command, String data) {
		handled:
		switch (command) {
			case -2:
				break;
			// Command -1 only updates params' date; it does not redraw.
			case -1:
				params.setDate(commands.responses.parseDate(data));
				break;
			default:
				refreshSettings:
				switch (command) {
					// The first header after a session start enables the test controls; later
					// headers, such as the one requested by onOptionsSelected, open the general
					// setup. Both paths reach showSample.
					case 4:
						statusNotifier.setMessage(com.sourcetronic.remote.R.string.operation_mode_was_read);
						commands.responses.parseHeaderInto(params, data);
						if (!firstRead) {
							showGeneralSetup();
							break;
						}
						firstRead = false;
						setTestControlsEnabled(true);
						break;
					case 5:
						statusNotifier.setMessage(com.sourcetronic.remote.R.string.test_voltage_was_read);
						Log.e(logTag, "V = " + data);
						Log.e(logTag, "V = " + commands.responses.decodeTime(data));
						// Stores the decoded value without redrawing; both log lines run on every
						// command 5.
						params.setLastRange(commands.responses.decodeTime(data));
						break handled;
					case 6:
						statusNotifier.setMessage(com.sourcetronic.remote.R.string.manual_parameters_was_read);
						// Commands 6, 7 and 8 fill the range pair, offsets triple and thresholds
						// quintet that the test setup reads and writes for modes 0, 1 and 2.
						params.setRange(commands.responses.decodePair(data));
						break handled;
					case 7:
						statusNotifier.setMessage(com.sourcetronic.remote.R.string.auto_parameters_was_read);
						params.setOffsets(commands.responses.decodeTriple(data));
						break handled;
					case 8:
						statusNotifier.setMessage(com.sourcetronic.remote.R.string.ramp_parameters_was_read);
						params.setThresholds(commands.responses.decodeQuintet(data));
						break handled;
					// Ends the general-parameter read: the menu item disabled by onOptionsSelected
					// is enabled again.
					case 9:
						statusNotifier.setMessage(com.sourcetronic.remote.R.string.ready);
						menuItem.setEnabled(true);
						break handled;
					default: {
						Command request;
						sendRequest:
						{
							readParameters:
							switch (command) {
								case 11:
								case 12:
								case 13:
								case 14:
									break refreshSettings;
								// Starts a new test record from the shared memory counters,
								// firmware and params header, stamped now, with the test number
								// decoded from data. The table label takes params' secondary value
								// as an index into the mode names array. lastRange restarts at 0.
								case 15: {
									currentTest = new Observation(deviceName, serialNumber);
									currentTest.setCount(memorySize);
									currentTest.setMinorVersion(totalMemory);
									currentTest.setPatchVersion(firmwareVersion);
									currentTest.copyHeader(params);
									currentTest.setTimestamp(new Date());
									currentTest.setType(commands.responses.decodeInt(data));
									pagerAdapter.refreshSampleStrict(sessionState.isEnabled(), params, firmwareVersion);
									pagerAdapter.setTestNumber(currentTest.getType());
									String dateTime = formatter.formatDate(currentTest.getTimestamp(), params.getMode(), params.getIndex());
									pagerAdapter.setTableReason(dateTime);
									pagerAdapter.setTableLabel(activity.getResources()
											.getStringArray(com.sourcetronic.remote.R.array.hp60kv_op_modes)[params.getSecondaryValue()]);
									params.setLastRange(0);
									break refreshSettings;
								}
								// Breaks only out of readParameters, so the four parameter
								// requests and a reading request follow.
								case 16:
									firstRead = true;
									break;
								default:
									switch (command) {
										// Stores the total memory, then asks for the seconds
										// value.
										case -18:
											totalMemory = commands.responses.decodeInt(data);
											request = commands.simple.buildSecondsRequest();
											break sendRequest;
										// Stores the firmware and rebuilds the pager for it; the
										// resistance tab is shown for firmware 8 or 9. A test that
										// is already loaded is redrawn with the new firmware.
										case -16: {
											statusNotifier.setMessage(com.sourcetronic.remote.R.string.firmware_was_read);
											firmwareVersion = commands.responses.parseLastResult(data);
											params.setLevel(firmwareVersion);
											params.applyProfile(DeviceModels.getModelCode(deviceName));
											pagerAdapter.setResistanceVisible(firmwareVersion >= firmwareMin && firmwareVersion < firmwareMax);
											pager.setAdapter(pagerAdapter);
											tabLayout.setViewPager(pager);
											pagerAdapter.refreshSample(sessionState.isEnabled(), params, firmwareVersion);
											pagerAdapter.setResistanceLabel(firmwareVersion >= firmwareMin && firmwareVersion < firmwareMax);
											if (currentTest != null) {
												pagerAdapter.updateTestData(currentTest, firmwareVersion, sessionState.isEnabled());
											}
											// outdated firmware on the 60 kV model: warn and disconnect
											if (deviceModel == 60000 && firmwareVersion < 4) {
												Dialog dialog = new Dialog(activity);
												dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
												dialog.setCanceledOnTouchOutside(false);
												dialog.setContentView(com.sourcetronic.remote.R.layout.dialog_yes_no_white);
												if (dialog.getWindow() != null) {
													dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
												}
												((TextView) dialog.findViewById(com.sourcetronic.remote.R.id.dlg_title))
														.setText(com.sourcetronic.remote.R.string.warning);
												((ImageView) dialog.findViewById(com.sourcetronic.remote.R.id.dlg_icon))
														.setImageResource(com.sourcetronic.remote.R.drawable.ic_warning);
												TextView message = (TextView) dialog.findViewById(com.sourcetronic.remote.R.id.message);
												message.setText(mainActivity.getString(com.sourcetronic.remote.R.string.equipment_firmware_update,
														mainActivity.getString(com.sourcetronic.remote.R.string.company)));
												dialog.findViewById(com.sourcetronic.remote.R.id.btn_no).setVisibility(View.GONE);
												dialog.findViewById(com.sourcetronic.remote.R.id.btn_close_dlg).setVisibility(View.GONE);
												Button button = (Button) dialog.findViewById(com.sourcetronic.remote.R.id.btn_yes);
												button.setText(com.sourcetronic.remote.R.string.ok);
												button.setOnClickListener(v -> dialog.dismiss());
												dialog.show();
												mainActivity.disconnect();
												// This break leaves only the innermost switch and
												// reaches break handled, so outdated firmware gets
												// no parameter reads after the disconnect.
												break;
											}
											// Current firmware continues to the parameter reads at
											// the end of sendRequest.
											break readParameters;
										}
										case -12:
											request = commands.simple.buildBlockRequest();
											break sendRequest;
										// The memory size also sets MeterProtocol's mode before
										// the day request is sent.
										case -9:
											statusNotifier.setMessage(com.sourcetronic.remote.R.string.memory_map_was_read);
											memorySize = commands.responses.decodeInt(data);
											MeterProtocol.setMode(memorySize);
											request = commands.simple.buildDayRequest();
											break sendRequest;
										case -4:
											params.setPrimaryValue(commands.responses.percentRemaining(data));
											break;
										// Status reply: copies alarm and range bits into params
										// and the pager, updates messages and Start, stores
										// samples while the generator runs and handles the end of
										// a test. It finally mirrors the bits into the four
										// TestFlags, whose observers update the buttons.
										case 1:
											// Shows ready only when no test, generator or
											// auto-pilot flag is set from the previous status.
											if (!testState.isEnabled() && !generatorState.isEnabled() && !autoPilotState.isEnabled()) {
												statusNotifier.setMessage(com.sourcetronic.remote.R.string.ready);
											}
											params.setAlarmFlags(commands.responses.decodeFlags(data));
											params.setRangeFlags(commands.responses.decodeBits(data));
											pagerAdapter.setFlags(commands.responses.decodeFlags(data));
											// Alarm bit 12 closes any open overlay and sends the
											// page A request.
											if (params.isAlarm(12)) {
												uiHelper.hideLayout(overlay);
												statusNotifier.setMessage(com.sourcetronic.remote.R.string.md_configurations_changed);
												send(commands.parameterized.requestPageA());
											}
											// Alarm bit 2 keeps Start disabled. Otherwise Start
											// returns once a measurement was requested, or once
											// the generator, auto-pilot and ramp flags are all
											// clear.
											if (params.isAlarm(2)) {
												statusNotifier.setMessage(com.sourcetronic.remote.R.string.generation_lock);
												if (btnStart.isEnabled()) {
													btnStart.setEnabled(false);
												}
											} else {
												if (!btnStart.isEnabled() && sessionStarted) {
													btnStart.setEnabled(true);
												}
												if (!btnStart.isEnabled() && !generatorState.isEnabled() && !autoPilotState.isEnabled() && !rampState.isEnabled()) {
													btnStart.setEnabled(true);
												}
											}
											if (params.isAlarm(3)) {
												statusNotifier.setMessage(com.sourcetronic.remote.R.string.emergency_stop);
											}
											if (params.isAlarm(9)) {
												statusNotifier.setMessage(com.sourcetronic.remote.R.string.service_center);
											}
											// Requests limits only on firmware 8 or 9, for a test
											// with a negative low offset whose last entry has a
											// sample count of at least 600.
											if (params.isAlarm(10)) {
												if (firmwareVersion >= firmwareMin && firmwareVersion < firmwareMax) {
													if (currentTest != null && currentTest.getLowOffset() < 0.0 && currentTest.getEntries().size() > 0
															&& currentTest.lastEntry().getSampleCount() >= 600) {
														send(commands.simple.requestLimits());
													}
												}
											}
											// Reset on every status reply, so the finished branch
											// always checks 40 characters, while the generator
											// branch uses 56 in mode 2.
											sampleSize = 10;
											if (generatorState.isEnabled()) {
												// This break leaves only the innermost switch, so
												// the flag updates at the end are skipped for this
												// reply and only testState changes.
												if (currentTest == null) {
													testState.setEnabled(true);
													break;
												}
												if (params.getSecondaryValue() == 2) {
													sampleSize = 14;
												}
												if (data.length() >= sampleSize * 4) {
													Sample sample = commands.responses.decodeEntry(data);
													pagerAdapter.showResults(sample, params, firmwareVersion);
													// With minTime 15, counts 15, 20, 25 and so on are
													// kept; 12 or 17 are dropped. In mode 2 recording
													// starts from 0.
													int minTime = params.getSecondaryValue() == 2 ? 0 : 15;
													// keep one sample every 5 seconds, replacing a repeated time
													if (sample.getSampleCount() >= minTime && sample.getSampleCount() % 5 == 0) {
														if (currentTest.getEntries().size() > 0 && currentTest.lastEntry().getSampleCount() == sample.getSampleCount()) {
															currentTest.getEntries().remove(currentTest.getEntries().size() - 1);
														}
														// In mode 2 with range mode 4, a sample is added
														// only if its range or raw value is below the last
														// entry's.
														if (params.getSecondaryValue() != 2 || params.getRangeMode() != 4 || sample.getRange() < currentTest.lastEntry().getRange()
																|| sample.getRawValue() < currentTest.lastEntry().getRawValue()) {
															currentTest.addEntry(sample);
															pagerAdapter.updateCharts(sample, currentTest.getPatchVersion(), false);
														}
													}
												}
												statusNotifier.setMessage(com.sourcetronic.remote.R.string.md_test_running);
												// Each status reply while the generator runs asks
												// for the next slot, so the test is polled until the
												// generator bit clears.
												send(commands.simple.requestSlot(sampleSize));
												sessionStarted = false;
											} else {
												// Generator off: the test has ended, so the final
												// sample is stored with the result code and the
												// result or discharge handling follows.
												if (data.length() >= sampleSize * 4) {
													Sample sample = commands.responses.decodeEntry(data);
													pagerAdapter.showResults(sample, params, firmwareVersion);
													// result code from status bits 7, 6, 5 and 4
													String resultBits = "" + (params.isAlarm(7) ? "1" : "0")
															+ (params.isAlarm(6) ? "1" : "0")
															+ (params.isAlarm(5) ? "1" : "0")
															+ (params.isAlarm(4) ? "1" : "0");
													// For example, bits 7 and 6 set with 5 and 4 clear
													// give "1100", which is 12.
													currentTest.setFlags(Integer.parseInt(resultBits, 2));
													pagerAdapter.setTableNumber(Integer.parseInt(resultBits, 2));
													// Needs a sample count of at least 5. In mode 2 the
													// test must also have one of its result flags set.
													if (sample.getSampleCount() >= 5 && (params.getSecondaryValue() != 2 || currentTest.isFlagSet() || currentTest.isFlagAltSet())) {
														if (currentTest.getEntries().size() > 0 && currentTest.lastEntry().getSampleCount() == sample.getSampleCount()) {
															currentTest.getEntries().remove(currentTest.getEntries().size() - 1);
														}
														currentTest.addEntry(sample);
														pagerAdapter.updateCharts(sample, currentTest.getPatchVersion(), true);
													}
													// With alarm bit 5 on the first end reply, the
													// result waits 2.5 s for one more measurement;
													// readMeasurement sets sessionStarted, so the next
													// such reply shows the result.
													if (params.isAlarm(5) && !sessionStarted) {
														pagerAdapter.showWaiting();
														btnStart.setEnabled(false);
														uiHandler.postDelayed(() -> readMeasurement(), 2500L);
													} else {
														showResultDialog();
														if (!autoPilotState.isEnabled()) {
															btnStart.setEnabled(true);
														}
														if (currentTest != null && currentTest.getEntries().size() > 0 && !btnSave.isEnabled()) {
															btnSave.setEnabled(true);
														}
													}
													// On newer firmware the result dialog becomes a
													// discharge notice whose button stays disabled until
													// command 21 reports 100 or below.
													if (firmwareVersion >= dischargeMinFirmware) {
														discharging = true;
														if (resultDialog != null) {
															resultDialog.findViewById(com.sourcetronic.remote.R.id.ui_iv_warning).setVisibility(View.VISIBLE);
															((TextView) resultDialog.findViewById(com.sourcetronic.remote.R.id.dlg_title))
																	.setText(com.sourcetronic.remote.R.string.discharging_potential);
															((Button) resultDialog.findViewById(com.sourcetronic.remote.R.id.btn_yes))
																	.setText(com.sourcetronic.remote.R.string.wait);
															resultDialog.findViewById(com.sourcetronic.remote.R.id.btn_yes).setEnabled(false);
														}
													}
												}
												// Each status reply while discharging schedules
												// another potential read 3 s later and shows the
												// dialog again.
												if (discharging) {
													uiHandler.postDelayed(() -> readPotential(), 3000L);
													showResultDialog();
												}
											}
											// Status bits 1, 0 and 13 and range flag 6 drive the
											// generator, test, auto-pilot and ramp flags; update()
											// reacts to them.
											generatorState.setEnabled(params.isAlarm(1));
											testState.setEnabled(params.isAlarm(0));
											autoPilotState.setEnabled(params.isAlarm(13));
											rampState.setEnabled(params.isRangeFlag(6));
											break;
										// Shows the decoded value and stores it as the loaded
										// test's low offset.
										case 18: {
											double index = commands.responses.decodeTemperature(data);
											if (pagerAdapter != null) {
												pagerAdapter.showValue(index);
											}
											if (currentTest != null) {
												currentTest.setLowOffset(index);
											}
											break;
										}
										// Above 100 the request is repeated and the warning icon
										// toggles on each reply, so 250.0 keeps polling while 80.0
										// ends the discharge and restores the dialog's title and
										// OK button.
										case 21: {
											double potential = commands.responses.decodeHumidity(data);
											if (potential > 100.0) {
												send(commands.simple.requestStatus());
												if (resultDialog != null) {
													String observation = activity.getString(com.sourcetronic.remote.R.string.potential)
															.toUpperCase() + ": " + formatter.formatVoltage(potential);
													((TextView) resultDialog.findViewById(com.sourcetronic.remote.R.id.observation)).setText(observation);
													// blink the warning icon while the potential is high
													if (resultDialog.findViewById(com.sourcetronic.remote.R.id.ui_iv_warning).getVisibility() != View.VISIBLE) {
														resultDialog.findViewById(com.sourcetronic.remote.R.id.ui_iv_warning).setVisibility(View.VISIBLE);
													} else {
														resultDialog.findViewById(com.sourcetronic.remote.R.id.ui_iv_warning).setVisibility(View.INVISIBLE);
													}
												}
												break;
											}
											discharging = false;
											if (resultDialog != null) {
												String observation = activity.getString(com.sourcetronic.remote.R.string.potential)
														.toUpperCase() + ": < 100 V";
												((TextView) resultDialog.findViewById(com.sourcetronic.remote.R.id.observation)).setText(observation);
												resultDialog.findViewById(com.sourcetronic.remote.R.id.ui_iv_warning).setVisibility(View.INVISIBLE);
												((TextView) resultDialog.findViewById(com.sourcetronic.remote.R.id.dlg_title))
														.setText(com.sourcetronic.remote.R.string.md_test_finished);
												((Button) resultDialog.findViewById(com.sourcetronic.remote.R.id.btn_yes))
														.setText(com.sourcetronic.remote.R.string.ok);
												resultDialog.findViewById(com.sourcetronic.remote.R.id.btn_yes).setEnabled(true);
											}
											break;
										}
										default:
											break;
									}
									break handled;
							}
							// Order of the follow-up reads: setup, range, window, limit, then a
							// reading request sent as request below.
							send(commands.simple.requestSetup());
							send(commands.simple.requestRange());
							send(commands.simple.requestWindow());
							send(commands.simple.requestLimit());
							request = commands.simple.requestReading();
						}
						send(request);
						break handled;
					}
				}
				// Reached only by commands 4 and 11 to 15, which redraw the sample from params.
				pagerAdapter.showSample(params, firmwareVersion);
				break;
		}
	}

	/**
	 * State 0 shows the wait icon and returns. State 1 stores the four values, in min, max,
	 * average, last order, and saves them with the test. State 2 only restores the icon. Other
	 * states change nothing.
	 */
	@Override
	public void onGpsResult(int state, String[] values) {
		switch (state) {
			case 0:
				statusIndicator.setImageButtonImage(btnGps, com.sourcetronic.remote.R.drawable.ic_wait, false);
				return;
			case 1:
				if (values != null) {
					if (currentTest != null) {
						currentTest.setMinValue(Double.parseDouble(values[0]));
						currentTest.setMaxValue(Double.parseDouble(values[1]));
						currentTest.setAverageValue(Double.parseDouble(values[2]));
						currentTest.setLastValue(Double.parseDouble(values[3]));
						registerStore.saveGpsData(currentTest);
					}
				}
				break;
			case 2:
				break;
			default:
				return;
		}
		statusIndicator.setImageButtonImage(btnGps, com.sourcetronic.remote.R.drawable.ic_gps_states, true);
	}

	/**
	 * Caches the menu and its item for later enabling, and clears the pager values once an adapter
	 * exists.
	 */
	@Override
	public void prepareMenu(Menu menu, int menuId) {
		this.menu = menu;
		this.menuId = menuId;
		if (menuItem == null) {
			menuItem = menu.findItem(menuId);
		}
		if (pagerAdapter == null) {
			return;
		}
		pagerAdapter.clearValues();
	}

	/**
	 * Replaces the container's content with the control panel. Voltage control starts disabled;
	 * update() enables it when the generator starts in mode 0 without auto-pilot.
	 */
	@Override
	public void addPanel(LinearLayout container) {
		View view = View.inflate(activity, layoutId, null);
		view.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
				(int) activity.getResources().getDimension(com.sourcetronic.remote.R.dimen.md15kvr_controls_height)));
		container.removeAllViews();
		container.addView(view);
		btnStart = (Button) view.findViewById(com.sourcetronic.remote.R.id.bt_start);
		btnStart.setOnClickListener(v -> onStartClicked(v));
		btnStop = (Button) view.findViewById(com.sourcetronic.remote.R.id.bt_stop);
		btnStop.setOnClickListener(v -> onStopClicked(v));
		btnVoltage = (Button) view.findViewById(com.sourcetronic.remote.R.id.bt_voltage);
		btnVoltage.setOnClickListener(v -> showVoltageControl(this, v));
		btnVoltage.setEnabled(false);
		btnSetup = (ImageButton) view.findViewById(com.sourcetronic.remote.R.id.bt_setup);
		btnSetup.setOnClickListener(v -> onSetupClicked(v));
		// Both flags start false here, so a later change to enabled is what reaches update().
		generatorState.setEnabled(false);
		sessionState.setEnabled(false);
	}

	/**
	 * Every request to the device goes through Main.writeRequest.
	 */
	public void send(Command command) {
		mainActivity.writeRequest(command);
	}

	@Override
	public void setAutoConnect(boolean enabled) {
		params.setVisible(enabled);
	}

	/**
	 * The periodic poll asks for a slot of 2, not the sampleSize used by status reads.
	 */
	@Override
	public Command getStatusPoll() {
		return commands.simple.requestSlot(2);
	}

	/**
	 * States 0, 3 and 5 turn the session flag off, state 2 turns it on, and any other state leaves
	 * it unchanged.
	 */
	@Override
	public void onLinkStateChanged(int state) {
		boolean connected = false;
		TestFlag flag;
		switch (state) {
			case 0:
			case 3:
			case 5:
				flag = sessionState;
				break;
			case 2:
				flag = sessionState;
				connected = true;
				break;
			default:
				return;
		}
		flag.setEnabled(connected);
	}

	/**
	 * Disables the menu item until command 9 or cancel re-enables it. Because firstRead is already
	 * false by then, the header reply opens the general setup.
	 */
	@Override
	public void onOptionsSelected() {
		statusNotifier.setMessage(com.sourcetronic.remote.R.string.read_general_params);
		if (menuItem == null) {
			menuItem = menu.findItem(menuId);
		}
		menuItem.setEnabled(false);
		send(commands.simple.buildHeaderRequest());
		send(commands.simple.buildBlockRequest());
		send(commands.simple.requestReading());
	}

	@Override
	public void onPermissionGranted(int requestCode) {
		switch (requestCode) {
			case 200:
				startRecording();
				break;
			case 201:
				takePicture();
				break;
			case 202:
				requestLocation();
				break;
			case 204:
				openTestAt(selectedIndex);
				break;
			case 205:
				showMap();
				break;
			default:
				break;
		}
	}

	/**
	 * The capture callback is moved onto the UI thread before any button is touched.
	 */
	@Override
	public void onStateChanged(int state) {
		activity.runOnUiThread(() -> onCaptureStateChanged(state));
	}

	@Override
	public boolean isAutoConnect() {
		return params.isVisible();
	}

	/**
	 * Stops GPS and releases the camera capture; both are null-checked.
	 */
	@Override
	public void stop() {
		if (gpsTracker != null) {
			gpsTracker.stopGps();
		}
		if (pictureCapture != null) {
			pictureCapture.release();
		}
	}

	/**
	 * Needs a loaded test; the photo file is keyed by serial and timestamp like the other
	 * attachments.
	 */
	public void takePicture() {
		DatabaseHelper store = this.registerStore;
		if (store != null && currentTest != null) {
			store.setupDirectories(activity, deviceName);
			File file = registerStore.getPhotoFile(currentTest.getSerialNumber(), "" + currentTest.getTimestamp().getTime());
			pictureCapture.showPictureAsync(file);
		}
	}

	/**
	 * Routes observable changes by type. Session on sends the start request and resets firstRead;
	 * session off closes overlays, locks the test controls and unlocks the result dialog. Test,
	 * generator, auto-pilot and ramp flags switch Start/Stop, setup, toolbar and menu.
	 * ChannelValue ids refresh memory text or samples, and StatusMessage ids pick a colour and
	 * beep.
	 */
	@Override
	public void update(Observable observable, Object o) {
		if (observable instanceof TestFlag) {
			TestFlag flag = (TestFlag) observable;
			if (flag.index == sessionState.index) {
				if (flag.isEnabled()) {
					statusNotifier.setMessage(com.sourcetronic.remote.R.string.read_general_params);
					firstRead = true;
					send(commands.simple.buildStartRequest());
				} else {
					uiHelper.hideLayout(overlay);
					if (btnManager != null) {
						btnManager.setEnabled(true);
					}
					setTestControlsEnabled(false);
					if (pagerAdapter != null && params != null) {
						pagerAdapter.refreshSampleStrict(sessionState.isEnabled(), params, firmwareVersion);
					}
					if (resultDialog != null && resultDialog.isShowing()) {
						((Button) resultDialog.findViewById(com.sourcetronic.remote.R.id.btn_yes)).setText(com.sourcetronic.remote.R.string.ok);
						resultDialog.findViewById(com.sourcetronic.remote.R.id.btn_yes).setEnabled(true);
					}
				}
			} else {
				MenuItem item;
				// Test on: sends reset, shows Stop and locks setup, toolbar and menu. Test off
				// acts only when the generator is off and Stop is showing; it then clears the
				// generator flag without notifying and shows the result.
				if (flag.index == testState.index) {
					if (flag.isEnabled()) {
						send(commands.simple.requestReset());
						pagerAdapter.refreshSample(sessionState.isEnabled(), params, firmwareVersion);
						btnStart.setVisibility(View.GONE);
						btnStop.setVisibility(View.VISIBLE);
						btnSetup.setEnabled(false);
						setToolbarEnabled(false);
						statusNotifier.setMessage(com.sourcetronic.remote.R.string.md_warning_test_start);
						item = menuItem;
						if (item == null) {
							return;
						}
						item.setEnabled(false);
						return;
					}
					if (generatorState.isEnabled() || btnStop.getVisibility() != View.VISIBLE) {
						return;
					}
					if (!autoPilotState.isEnabled()) {
						btnStart.setEnabled(true);
					}
					generatorState.setSilently(false);
					showResultDialog();
					item = menuItem;
					if (item == null) {
						return;
					}
				} else {
					if (flag.index != generatorState.index) {
						// Auto-pilot on shows the locked dialog, using alarm bit 4, and leaves
						// only Stop enabled. Ramp on shows the internal error and locks Start and
						// setup. Either flag turning off enables Start and setup.
						if (flag.index == autoPilotState.index) {
							if (flag.isEnabled()) {
								if (params != null) {
									uiHelper.showLockedDialog(params.isAlarm(4));
								} else {
									uiHelper.showLockedDialog(false);
								}
								statusNotifier.setMessage(com.sourcetronic.remote.R.string.auto_pilot);
								setTestControlsEnabled(false);
								btnStop.setEnabled(true);
								btnVoltage.setEnabled(false);
								return;
							}
						} else {
							if (flag.index != rampState.index) {
								return;
							}
							if (flag.isEnabled()) {
								uiHelper.showInternalErrorDialog();
								btnStart.setEnabled(false);
								btnSetup.setEnabled(false);
								return;
							}
						}
						btnStart.setEnabled(true);
						btnSetup.setEnabled(true);
						return;
					}
					// Generator on swaps Start for Stop and locks setup, toolbar and menu; voltage
					// control is enabled only in mode 0 without auto-pilot.
					if (flag.isEnabled()) {
						if (pagerAdapter != null) {
							pagerAdapter.hidePi();
						}
						btnStart.setVisibility(View.GONE);
						btnStop.setVisibility(View.VISIBLE);
						btnSetup.setEnabled(false);
						if (params.getSecondaryValue() == 0 && !autoPilotState.isEnabled()) {
							btnVoltage.setEnabled(true);
						}
						setToolbarEnabled(false);
						item = menuItem;
						if (item == null) {
							return;
						}
						item.setEnabled(false);
						return;
					}
					// Generator off restores Start, enables setup unless auto-pilot is on, enables
					// the manager, and enables save only if the test has entries.
					btnStart.setVisibility(View.VISIBLE);
					btnStop.setVisibility(View.GONE);
					btnVoltage.setEnabled(false);
					if (!autoPilotState.isEnabled()) {
						btnSetup.setEnabled(true);
					} else {
						statusNotifier.setMessage(com.sourcetronic.remote.R.string.auto_pilot);
					}
					if (btnManager != null) {
						btnManager.setEnabled(true);
					}
					if (btnSave != null) {
						if (currentTest != null && currentTest.getEntries().size() > 0) {
							btnSave.setEnabled(true);
						} else {
							btnSave.setEnabled(false);
						}
					}
					item = menuItem;
					if (item == null) {
						return;
					}
				}
				item.setEnabled(true);
			}
		} else if (observable instanceof ChannelValue) {
			switch (((ChannelValue) observable).id) {
				case 1:
					if (generalView != null) {
						((TextView) generalView.findViewById(com.sourcetronic.remote.R.id.device_memory)).setText(params.getPrimaryValue() + "%");
					}
					break;
				case 2:
					pagerAdapter.refreshSampleStrict(sessionState.isEnabled(), params, firmwareVersion);
					break;
				default:
					break;
			}
		} else if (observable instanceof StatusMessage) {
			StatusMessage message = (StatusMessage) observable;
			if (message.id == statusNotifier.id) {
				// Alert messages show yellow without a beep, progress messages yellow with a beep,
				// ready and finished green, and running red with a beep. Other ids are ignored.
				switch (message.getMessage()) {
					case com.sourcetronic.remote.R.string.auto_pilot:
					case com.sourcetronic.remote.R.string.emergency_stop:
					case com.sourcetronic.remote.R.string.generation_lock:
					case com.sourcetronic.remote.R.string.service_center:
					case com.sourcetronic.remote.R.string.spark_detection:
					case com.sourcetronic.remote.R.string.test_cancelled:
						showStatusMessage(message.getMessage(), com.sourcetronic.remote.R.drawable.chamfer_small_yellow, false);
						break;
					case com.sourcetronic.remote.R.string.firmware_was_read:
					case com.sourcetronic.remote.R.string.md_configurations_changed:
					case com.sourcetronic.remote.R.string.md_warning_test_start:
					case com.sourcetronic.remote.R.string.memory_map_was_read:
					case com.sourcetronic.remote.R.string.operation_mode_was_read:
					case com.sourcetronic.remote.R.string.read_general_params:
					case com.sourcetronic.remote.R.string.test_voltage_was_read:
					case com.sourcetronic.remote.R.string.updating:
						showStatusMessage(message.getMessage(), com.sourcetronic.remote.R.drawable.chamfer_small_yellow, true);
						break;
					case com.sourcetronic.remote.R.string.md_test_finished:
					case com.sourcetronic.remote.R.string.open_port:
					case com.sourcetronic.remote.R.string.ready:
						showStatusMessage(message.getMessage(), com.sourcetronic.remote.R.drawable.chamfer_small_green, false);
						break;
					case com.sourcetronic.remote.R.string.md_test_running:
						showStatusMessage(message.getMessage(), com.sourcetronic.remote.R.drawable.chamfer_small_red, true);
						break;
					default:
						break;
				}
			}
		}
	}

	/**
	 * Saves the current requested orientation so UiHandler message 1 can restore it after the
	 * chart capture.
	 */
	private void lockOrientation(FragmentActivity activity) {
		savedOrientation = activity.getRequestedOrientation();
		activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LOCKED);
	}

	/**
	 * Holds the controller through a WeakReference. Message 0 sets the progress text. Messages 1
	 * and 2 dismiss the progress dialog, reset the tables and set the resistance label for
	 * firmware 8 or 9; only message 1 restores the orientation. Both then reload a loaded test.
	 */
	public static class UiHandler extends Handler {
		private final WeakReference<Hp60kvController> controller;

		public UiHandler(Hp60kvController controller) {
			this.controller = new WeakReference<>(controller);
		}

		@Override
		public void handleMessage(Message message) {
			Hp60kvController owner = controller.get();
			int what = message.what;
			boolean enabled = true;
			switch (what) {
				case 0:
					owner.setProgressStatus((String) message.obj);
					return;
				case 1:
					owner.progressDialog.dismiss();
					owner.activity.setRequestedOrientation(owner.savedOrientation);
					owner.pagerAdapter.resetTables();
					owner.pagerAdapter.setResistanceLabel(Hp60kvController.firmwareVersion < Hp60kvController.firmwareMin
							|| Hp60kvController.firmwareVersion >= Hp60kvController.firmwareMax ? false : enabled);
					if (owner.currentTest != null) {
						break;
					}
					return;
				case 2:
					owner.progressDialog.dismiss();
					owner.pagerAdapter.resetTables();
					owner.pagerAdapter.setResistanceLabel(Hp60kvController.firmwareVersion < Hp60kvController.firmwareMin
							|| Hp60kvController.firmwareVersion >= Hp60kvController.firmwareMax ? false : enabled);
					if (owner.currentTest != null) {
						break;
					}
					return;
				default:
					return;
			}
			// Reached only from messages 1 and 2 with a loaded test; it redraws that test with its
			// own patch version.
			owner.pagerAdapter.updateTestData(owner.currentTest, owner.currentTest.getPatchVersion(), owner.sessionState.isEnabled());
		}
	}

}
