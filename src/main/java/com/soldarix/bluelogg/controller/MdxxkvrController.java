/*
 * Acts as the Android screen controller for one insulation-test instrument. It links the device
 * model (DeviceController), the on-screen controls and charts, a saved-record store
 * (RegisterDatabase) and helpers for photos, GPS, maps, voice notes and PDF reports. Device events
 * arrive through the Observer update callback and are mapped onto button states, status text,
 * result labels and the test-setup popup. User clicks go the other way: they turn into model
 * requests or into actions on the saved record held in selectedTest. clearResults, showPage,
 * addPanel and prepareMenu bind the views that the event and click handlers dereference, so they
 * must run before device events arrive.
 */
package com.soldarix.bluelogg.controller;

import android.annotation.SuppressLint;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.TimePicker;

import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager.widget.ViewPager;

import com.soldarix.ControllerView;
import com.soldarix.DeviceIdentity;
import com.soldarix.bluelogg.AppUtils;
import com.soldarix.bluelogg.Main;
import com.soldarix.bluelogg.TestScreen;
import com.soldarix.bluelogg.extended.ButtonEnabler;
import com.soldarix.bluelogg.extended.DialogHelper;
import com.soldarix.bluelogg.extended.FrameLogger;
import com.soldarix.bluelogg.extended.GpsPoint;
import com.soldarix.bluelogg.extended.GpsTracker;
import com.soldarix.bluelogg.extended.MapController;
import com.soldarix.bluelogg.extended.PdfExporter;
import com.soldarix.bluelogg.extended.PictureCapture;
import com.soldarix.bluelogg.extended.SlidingTabLayout;
import com.soldarix.bluelogg.extended.ValueListener;
import com.soldarix.meter.Command;
import com.soldarix.meter.FormatUtils;
import com.soldarix.device.control.Bias;
import com.soldarix.device.control.Channel;
import com.soldarix.device.control.DeviceController;
import com.soldarix.device.control.Measurement;
import com.soldarix.device.control.Observation;
import com.soldarix.device.control.Pulse;
import com.soldarix.device.control.Stage;
import com.soldarix.measure.CurrentReading;
import com.sourcetronic.remote.R;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Observable;
import java.util.Observer;

/**
 * Implements the callbacks of the main activity (ControllerView), value dialogs (ValueListener),
 * GPS lookups, picture capture state and model notifications (Observer), so every outside signal
 * for this screen enters through one of these methods.
 */
public class MdxxkvrController extends TestScreen implements ControllerView, ValueListener, GpsTracker.GpsCallback,
		PictureCapture.StateListener, Observer {

	/**
	 * Tag for the Log.e call in update, which logs every device event received.
	 */
	private final String logTag = "MDXXKVR.Controller";

	/**
	 * Cast to Main wherever status, permission requests, preferences or writes to the device are
	 * needed, so the activity passed in must be a Main.
	 */
	private FragmentActivity activity;

	/**
	 * Found once in prepareMenu. showOverlay, hideOverlay, onLinkStateChanged and update all call
	 * setEnabled on it, so prepareMenu has to run before any of them.
	 */
	private MenuItem menuItem;

	/**
	 * Container that shows one popup view at a time, either general setup, test setup or files
	 * manager; see showOverlay and hideOverlay.
	 */
	private FrameLayout overlayFrame;
	/**
	 * The three popup views are inflated once in the constructor and reused, so their widgets keep
	 * the values a user typed between openings.
	 */
	private View generalSetupView;
	private View testSetupView;
	private View filesManagerView;

	/**
	 * Helper passed in by the activity that swaps button images and the battery icon.
	 */
	private ButtonEnabler stateImages;

	/**
	 * The printer, filter, setup, start, stop and voltage buttons are bound in addPanel. The save,
	 * map, manager, picture, gps and record buttons are bound in showPage.
	 */
	private ImageButton printerButton;
	private ImageButton filterButton;
	private ImageButton setupButton;
	private ImageButton saveButton;
	private ImageButton mapButton;
	private ImageButton managerButton;
	private ImageButton pictureButton;
	private ImageButton gpsButton;
	private ImageButton recordButton;
	private Button startButton;
	private Button stopButton;
	private Button voltageButton;

	// botões da aba Files Manager
	private Button openFileButton;
	private Button closeFileButton;
	private Button deleteFileButton;
	private Button exportFileButton;
	private ListView fileList;

	/**
	 * Spinners in the general setup popup; their positions are turned into model codes in
	 * onSaveSettings and back again in the DEVICE_BASIC branch of update.
	 */
	private Spinner languageSpinner;
	private Spinner dateFormatSpinner;
	private Spinner timeFormatSpinner;
	private Spinner autoConnectionSpinner;	// enable-disable

	private TextView memoryText;
	private TextView dateText;
	private TextView timeText;

	private Switch manualLimitSwitch;
	private Switch timerLimitSwitch;
	private LinearLayout manualLimitLayout;
	private LinearLayout timerLimitLayout;

	/**
	 * The mode spinner and every per-mode view below stay null until the first showParameters call
	 * looks them up in testSetupView.
	 */
	private Spinner modeSpinner;
	private LinearLayout manualLayout;
	private LinearLayout timerLayout;
	private LinearLayout svtLayout;
	private LinearLayout rampLayout;

	private Switch capSwitch;
	private Switch ddSwitch;

	private Switch svtLimitSwitch;
	private LinearLayout svtLimitLayout;
	private TextView svtMaxVoltsText;
	private TextView svtLimitText;
	private TextView svtStepVoltsText;
	private TextView svtStepTimeText;

	private Switch rampLimitSwitch;
	private LinearLayout rampLimitLayout;
	private TextView rampMaxVoltsText;
	private TextView rampLimitText;
	private TextView rampTimeText;

	private TextView manualMaxVoltsText;
	private TextView manualLimitText;
	private TextView manualPiAText;
	private TextView manualPiBText;
	private TextView manualDaiAText;
	private TextView manualDaiBText;

	private TextView timerMaxVoltsText;
	private TextView timerLimitText;
	private TextView timerTimeText;
	private TextView timerPiAText;
	private TextView timerPiBText;
	private TextView timerDaiAText;
	private TextView timerDaiBText;

	/**
	 * Assigned from the pager adapter in clearResults, which replaces them each time it runs; show
	 * and reset calls in this class assume clearResults has already run.
	 */
	private MainScreenFragment testPanel;
	private ChartFragment firstChart;
	private ChartFragment secondChart;
	private ChartFragment thirdChart;
	private ChartFragment fourthChart;
	private ChartFragment resultChart;

	/**
	 * Owns device state and all requests to the instrument; this controller observes it and gets
	 * DeviceEvent notifications in update.
	 */
	private DeviceController model;
	private final DialogHelper valueEditor;

	/**
	 * Stores and loads test records as named tables and supplies the data, chart, photo, audio and
	 * snapshot file locations.
	 */
	private final RegisterDatabase fileManager;
	private PictureCapture pictureCapture;
	private GpsTracker gpsTracker;
	/**
	 * Given an audio file and a label in openVoiceNote.
	 */
	private PdfExporter audioRecorder;
	private MapController mapController;
	/**
	 * Builds PDF reports off the UI thread and reports progress through the ControllerHandler
	 * created in the constructor.
	 */
	private PdfReportGenerator reportGenerator;

	// view pager
	private ViewPager pager;
	/**
	 * The pager and its adapter are created in clearResults; onOpenFileClick only changes the page
	 * when pager is non-null.
	 */
	private ResultPagerAdapter pagerAdapter;

	/**
	 * The saved record that picture, GPS, map and voice-note actions act on. It is set by opening
	 * a file or saving the current test, and cleared by closing the file, deleting its table or a
	 * TEST_RUNNING event.
	 */
	private Observation selectedTest;

	// status bar
	private String statusText = "";
	/**
	 * The last status shown; setStatus compares against these three values to skip repeated calls
	 * to Main.showStatus.
	 */
	private int statusColor = 0;
	private boolean statusBusy = false;

    @SuppressWarnings("unused")
	private final int defaultState = 0;

	/**
	 * Applies a picked time to the device clock. The date part comes from the device's current
	 * date, and seconds are zeroed so the result lands exactly on the chosen minute.
	 */
	private TimePickerDialog.OnTimeSetListener timeSetListener = new TimePickerDialog.OnTimeSetListener() {

		@Override
		public void onTimeSet(TimePicker view, int hrs, int m) {
			if (generalSetupView != null) {
				Calendar calendar = Calendar.getInstance();

				calendar.setTime(model.getDeviceDate());
				calendar.set(Calendar.HOUR_OF_DAY, hrs);
				calendar.set(Calendar.MINUTE, m);
				calendar.set(Calendar.SECOND, 0);

				model.setDate(calendar.getTime());
				timeText.setText(model.formatDeviceTime());
			}
		}

	};

	private DatePickerDialog.OnDateSetListener dateSetListener = new DatePickerDialog.OnDateSetListener() {

		@Override
		public void onDateSet(DatePicker view, int y, int m, int d) {
			if (generalSetupView != null) {
				// The hour and minute are those of the device's date; only the day changes.
				Calendar date = Calendar.getInstance();
				date.setTime(model.getDeviceDate());
				// The month is the 0-based value the DatePicker reports, as Calendar expects.
				date.set(y, m, d);
				model.setDate(date.getTime());
				dateText.setText(model.formatDeviceDate());
			}
		}

	};

	/**
	 * Setup order matters: fileManager has to exist before reportGenerator, which takes its data
	 * and chart directories, and the popup views have to be inflated before initFileManager and
	 * initSetupView look up widgets in them. The model is built for a DeviceIdentity carrying the
	 * given model name and serial, with this controller as its listener.
	 */
	public MdxxkvrController(FragmentActivity mainActivity, ButtonEnabler switcher, String modelName, String serial) {
		super();
		activity = mainActivity;
		valueEditor = new DialogHelper(mainActivity, this);
		overlayFrame = AppUtils.lockLayout(mainActivity, R.id.overlay);
		// infla layouts dos dialogs (popups)
		generalSetupView = View.inflate(mainActivity, R.layout.main_fgr_general_setup, null);
		testSetupView = View.inflate(mainActivity, R.layout.mdxxkvr_fgr_test_setup, null);
		filesManagerView = View.inflate(mainActivity, R.layout.mpkxx5r_files_manager, null);
		stateImages = switcher;
		pictureCapture = PictureCapture.create();
		pictureCapture.attach(mainActivity, this);
		gpsTracker = new GpsTracker(this, mainActivity);
		audioRecorder = new PdfExporter(mainActivity);
		mapController = new MapController(mainActivity);
		fileManager = new RegisterDatabase(activity, modelName);
		DeviceIdentity device = new DeviceIdentity(modelName);
		device.setSerial(serial);
		model = new DeviceController(device, this);
		reportGenerator = new PdfReportGenerator(mainActivity, fileManager.getDataDirectory(), fileManager.getChartDirectory(),
				new ControllerHandler(this));
		initFileManager();
		initSetupView();
		// Sets a static field, so the log level applies to every FrameLogger user in the process,
		// not just this controller.
		FrameLogger.logLevel = 2;
	}

	/**
	 * Each find helper casts the result of findViewById inside the given layout; a wrong widget
	 * type for an id shows up as a ClassCastException at that call.
	 */
	private LinearLayout findLinearLayout(int id, View layout) {
		return (LinearLayout) layout.findViewById(id);
	}

	private TextView findTextView(int id, View layout) {
		return (TextView) layout.findViewById(id);
	}

	private ImageButton findImageButton(int id, View layout) {
		return (ImageButton) layout.findViewById(id);
	}

	private ListView findListView(int id, View layout) {
		return (ListView) layout.findViewById(id);
	}

	/**
	 * These four dialog callbacks only dismiss the dialog; the view argument is there so they fit
	 * the click-listener lambdas.
	 */
	private static void cancelDialog(Dialog popupWindow, View v) {
		popupWindow.dismiss();
	}

	private static void dismissDialog(Dialog popupWindow, View v) {
		popupWindow.dismiss();
	}

	private static void closeDialog(Dialog popupWindow, View v) {
		popupWindow.dismiss();
	}

	private static void cancelDeleteDialog(Dialog popupWindow, View v) {
		popupWindow.dismiss();
	}

	/**
	 * Sends the erase request before closing the confirmation dialog; the new free-memory figure
	 * arrives later as a FREE_MEMORY event.
	 */
	private void eraseMemory(Dialog popupWindow, View v) {
		model.requestErase();
		popupWindow.dismiss();
	}

	/**
	 * Removes the table behind the list entry at selectedItem. If the open record has the station
	 * number parsed from that entry's test number, the record is dropped and all five charts are
	 * cleared so nothing from the deleted data stays on screen. The list is then rebuilt.
	 */
	private void deleteSavedFile(int selectedItem, Dialog popupWindow, View v) {
		SavedFilesAdapter adapter = (SavedFilesAdapter) fileList.getAdapter();
		String label = adapter.getEntry(selectedItem).tableName;
		int test = FormatUtils.parseFirstNumber(adapter.getEntry(selectedItem).testNumber);
		fileManager.dropTable(label);
		if (selectedTest != null && selectedTest.getStationId() == test) {
			selectedTest = null;
			firstChart.reset();
			secondChart.reset();
			thirdChart.reset();
			fourthChart.reset();
			resultChart.reset();
		}
		refreshFileList();
		popupWindow.dismiss();
	}

	/**
	 * Reports the model's auto-connection flag, which onSaveSettings, setAutoConnect or the
	 * device's basic info set.
	 */
	@Override
	public boolean isAutoConnect() {
		return model.isAutoConnection();
	}

	/**
	 * The start button does not start a test directly: it shows a confirmation dialog that runs
	 * the given listener (onStartClick) when confirmed. The view argument is not used.
	 */
	private void confirmStart(final View.OnClickListener listener, final View view) {
		valueEditor.showStartTestDialog(listener);
	}

	/**
	 * Swaps the overlay content for the given popup and disables the options menu item, so a
	 * second popup cannot be opened over it; hideOverlay turns the item back on.
	 */
	@SuppressWarnings("unused")
	private void showOverlay(View view) {
		if (overlayFrame != null && view != null) {
			overlayFrame.removeAllViews();
			overlayFrame.addView(view);
			overlayFrame.setVisibility(View.VISIBLE);
			menuItem.setEnabled(false);
		}
	}

	private void hideOverlay() {
		if (overlayFrame != null) {
			overlayFrame.removeAllViews();
			overlayFrame.setVisibility(View.GONE);
			menuItem.setEnabled(true);
		}
	}

	/**
	 * Enables the file actions for the tapped row, then lets Close act only if the row is the
	 * record already open and Open act only if it is not.
	 */
	@SuppressWarnings("unused")
	private void onFileSelected(AdapterView parent, View view, int position, long id) {
		deleteFileButton.setEnabled(true);
		openFileButton.setEnabled(true);
		exportFileButton.setEnabled(true);
		// recupera a selecao atual
		int selectedItem = fileList.getCheckedItemPosition();
		SavedFilesAdapter adapter = (SavedFilesAdapter) fileList.getAdapter();
		closeFileButton.setEnabled(adapter.isSelected(selectedItem));
		openFileButton.setEnabled(!adapter.isSelected(selectedItem));
	}

	/**
	 * Turning capacitance off also turns the DD switch off, so DD is never left requested without
	 * capacitance; turning capacitance on leaves DD alone.
	 */
	@SuppressWarnings("unused")
	private void onCapChecked(CompoundButton buttonView, boolean isChecked) {
		if (!isChecked) {
			ddSwitch.setChecked(false);
		}
	}

	/**
	 * Each limit switch shows or hides the row holding its limit value; the value itself is only
	 * read on save when the switch is on.
	 */
	@SuppressWarnings("unused")
	private void onManualLimitChecked(CompoundButton button, boolean checked) {
		manualLimitLayout.setVisibility(checked ? View.VISIBLE : View.GONE);
	}

	@SuppressWarnings("unused")
	private void onRampLimitChecked(CompoundButton buttonView, boolean isChecked) {
		rampLimitLayout.setVisibility(isChecked ? View.VISIBLE : View.GONE);
	}

	@SuppressWarnings("unused")
	private void onSvtLimitChecked(CompoundButton buttonView, boolean isChecked) {
		svtLimitLayout.setVisibility(isChecked ? View.VISIBLE : View.GONE);
	}

	@SuppressWarnings("unused")
	private void onTimerLimitChecked(CompoundButton button, boolean checked) {
		timerLimitLayout.setVisibility(checked ? View.VISIBLE : View.GONE);
	}

	private Switch findSwitch(int id, View layout) {
		return (Switch) layout.findViewById(id);
	}

	private Button findButton(int id, View layout) {
		return (Button) layout.findViewById(id);
	}

	/**
	 * Fills the spinner with the string-array resource arrayId using the platform item layout and
	 * the app's dropdown layout, so spinner positions match array indexes.
	 */
	private Spinner findSpinner(int id, int arrayId, View layout) {
		ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(activity,
				arrayId, android.R.layout.simple_spinner_item);

		adapter.setDropDownViewResource(R.layout.simple_spinner_dropdown_item);
		Spinner spinner = (Spinner) layout.findViewById(id);
		// apply the adapter to the spinner
		spinner.setAdapter(adapter);

		return spinner;
	}

	/**
	 * Binds the files-manager popup. The list allows a single choice, and each button works on the
	 * checked position through its click handler.
	 */
	private void initFileManager() {
		fileList = findListView(R.id.list_savedfiles, filesManagerView);
		closeFileButton = findButton(R.id.bt_close, filesManagerView);
		deleteFileButton = findButton(R.id.bt_delete, filesManagerView);
		openFileButton = findButton(R.id.bt_open, filesManagerView);
		exportFileButton = findButton(R.id.bt_export, filesManagerView);
		findButton(R.id.bt_cancel, filesManagerView).setOnClickListener((v) -> onCancelFileClick(v));

		fileList.setAdapter(new SavedFilesAdapter(activity));
		fileList.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		fileList.setOnItemClickListener((parent, view, position, id) -> onFileSelected(parent, view, position, id));

		openFileButton.setOnClickListener((v) -> onOpenFileClick(v));
		closeFileButton.setOnClickListener((v) -> onCloseFileClick(v));
		exportFileButton.setOnClickListener((v) -> onExportClick(v));
		deleteFileButton.setOnClickListener(view -> onDeleteClick(view));
	}

	/**
	 * Reloads the saved tables for this model and restores the check on the open record's entry,
	 * matched by its station id as a string. Open is left disabled until a row is tapped again.
	 */
	private void refreshFileList() {
		SavedFilesAdapter adapter = (SavedFilesAdapter) fileList.getAdapter();
		adapter.setEntries(fileManager.listRegisterTables(model));
		openFileButton.setEnabled(false);
		if (selectedTest != null) {
			// selectLabel returns -1 when the open record is not among the entries; setItemChecked
			// gets that -1 too, and the delete, close and export buttons are disabled for that
			// case.
			int selection = adapter.selectLabel("" + selectedTest.getStationId());
			fileList.setItemChecked(selection, true);
			if (selection > -1) {
				deleteFileButton.setEnabled(true);
				closeFileButton.setEnabled(true);
				exportFileButton.setEnabled(true);
			} else {
				deleteFileButton.setEnabled(false);
				closeFileButton.setEnabled(false);
				exportFileButton.setEnabled(false);
			}
		} else {
			// No record is open, so the adapter gets an empty label and the list has no checked
			// row.
			adapter.selectLabel("");
			fileList.setItemChecked(-1, true);
			deleteFileButton.setEnabled(false);
			closeFileButton.setEnabled(false);
			exportFileButton.setEnabled(false);
		}
		adapter.refresh();
		fileList.invalidateViews();
	}

	/**
	 * Binds the general-setup popup: four spinners, the memory, date and time texts with their
	 * small action buttons, and save and cancel. The gauge row is hidden for this device.
	 */
	private void initSetupView() {
		autoConnectionSpinner = findSpinner(R.id.spinnerAutoConnection, R.array.enable_disable, generalSetupView);
		dateFormatSpinner = findSpinner(R.id.spinnerDateFormat, R.array.date_format, generalSetupView);
		timeFormatSpinner = findSpinner(R.id.spinnerTimeFormat, R.array.time_format, generalSetupView);
		languageSpinner = findSpinner(R.id.spinnerLanguage, R.array.language_options, generalSetupView);

		memoryText = findTextView(R.id.device_memory, generalSetupView);
		dateText = findTextView(R.id.device_date, generalSetupView);
		timeText = findTextView(R.id.device_time, generalSetupView);
		ImageButton miniDeleteButton = findImageButton(R.id.button_memory, generalSetupView);
		ImageButton miniDateButton = findImageButton(R.id.button_date, generalSetupView);
		ImageButton miniTimeButton = findImageButton(R.id.button_time, generalSetupView);
		LinearLayout buttonLayout = findLinearLayout(R.id.line_gauge, generalSetupView);
		buttonLayout.setVisibility(View.GONE);

		miniDeleteButton.setOnClickListener((v) -> onMemoryClick(v));
		miniDateButton.setOnClickListener((v) -> onDateClick(v));
		miniTimeButton.setOnClickListener((v) -> onTimeClick(v));

		generalSetupView.findViewById(R.id.buttonSave).setOnClickListener((v) -> onSaveSettings(v));
		Button cancel = (Button) generalSetupView.findViewById(R.id.buttonCancel);
		cancel.setOnClickListener((v) -> onCancelSettings(v));
	}

	/**
	 * Clears all five charts, then redraws a saved record into them. A null record leaves them
	 * empty. Samples go to the first three charts and the result chart, and current levels go to
	 * the fourth chart.
	 */
	private void showTestRecord(Observation result) {
		firstChart.reset();
		secondChart.reset();
		thirdChart.reset();
		fourthChart.reset();
		resultChart.reset();

		if (result == null) {
			return;
		}

		firstChart.pushSamples(result.getSamples());
		secondChart.pushSamples(result.getSamples());
		thirdChart.pushSamples(result.getSamples());
		fourthChart.loadReadings(result.getLevels());

		resultChart.pushSamples(result.getSamples());
		resultChart.getDeviceAdapter().setTestNumber(result.getStationId());
		// getCount serves as the index into the op_modes array (0 manual, 1 timer, 2 SVT, 3 ramp),
		// so the mode name is set only when that index is in range.
		String[] items = activity.getResources().getStringArray(R.array.op_modes);
		if (result.getCount() < items.length) {
			resultChart.getDeviceAdapter().setMode(items[result.getCount()]);
		}
		resultChart.getDeviceAdapter().setDate(result.formatTimestamp(model.getDateFormatter()));

		resultChart.getDeviceAdapter().setCapacitanceValue(result.formatOffset());
		// A negative maximum hides the dielectric value, while zero or more shows it. DAI/PI
		// results show for modes 0 and 1, and SVT only for mode 2.
		resultChart.getDeviceAdapter().setShowDielectric(result.getMaximum() >= 0.0);
		resultChart.getDeviceAdapter().setDielectricValue(result.formatMaximum());
		resultChart.getDeviceAdapter().setShowDaiPi(result.getCount() == 0 || result.getCount() == 1);
		resultChart.getDeviceAdapter().setShowSvt(result.getCount() == 2);
		resultChart.getDeviceAdapter().setSvtValue(result.formatMinimum());
		if (result.getPressureSummary() != null) {
			resultChart.getDeviceAdapter().setDaiTitle(result.getPressureSummary().getFirstLabel() + "/"
					+ result.getPressureSummary().getSecondLabel());
			resultChart.getDeviceAdapter().setDaiValue(result.getPressureSummary().formatRatio());
		}
		if (result.getWindSummary() != null) {
			resultChart.getDeviceAdapter().setPiTitle(result.getWindSummary().getFirstLabel() + "/"
					+ result.getWindSummary().getSecondLabel());
			resultChart.getDeviceAdapter().setPiValue(result.getWindSummary().formatRatio());
		}
	}

	/**
	 * Fills the test-setup popup from the object passed in: DeviceController sets mode,
	 * capacitance and DD; Channel, Stage, Pulse and Bias fill the manual, timer, SVT and ramp
	 * sections. Any other type changes nothing beyond the one-time view setup.
	 */
	@SuppressWarnings("deprecation")
	private void showParameters(Object result) {
		// Runs once to find the setup widgets and bind their edit buttons. The DD row's visibility
		// is fixed from the model's capability flags at that moment.
		if (modeSpinner == null && testSetupView != null) {
			modeSpinner = findSpinner(R.id.ui_spn_mode, R.array.op_modes, testSetupView);
			manualLayout = findLinearLayout(R.id.ui_lyt_manual, testSetupView);
			timerLayout = findLinearLayout(R.id.ui_lyt_timer, testSetupView);
			svtLayout = findLinearLayout(R.id.ui_lyt_svt, testSetupView);
			rampLayout = findLinearLayout(R.id.ui_lyt_ramp, testSetupView);

			LinearLayout ddLayout = findLinearLayout(R.id.ui_lyt_dd, testSetupView);
			ddLayout.setVisibility((model.isCapacitanceCapable() || model.isDdCapable()) ? View.VISIBLE : View.GONE);

			manualLimitSwitch = findSwitch(R.id.ui_swt_manual_lim, testSetupView);
			manualLimitLayout = findLinearLayout(R.id.ui_lyt_manual_lim, testSetupView);
			manualMaxVoltsText = findTextView(R.id.ui_txw_manual_max_volts, testSetupView);
			manualLimitText = findTextView(R.id.ui_txw_manual_lim, testSetupView);
			manualPiAText = findTextView(R.id.ui_txw_manual_pi_a, testSetupView);
			manualPiBText = findTextView(R.id.ui_txw_manual_pi_b, testSetupView);
			manualDaiAText = findTextView(R.id.ui_txw_manual_dai_a, testSetupView);
			manualDaiBText = findTextView(R.id.ui_txw_manual_dai_b, testSetupView);
			// Max-voltage buttons open a stepped number editor bounded by model fields. Limit
			// buttons accept 1E5 to 1E12, and the PI and DAI buttons edit paired time values with
			// a 0.5 ratio argument.
			valueEditor.bindStepNumberButton(findImageButton(R.id.ui_ibtn_manual_max_volts, testSetupView),
					manualMaxVoltsText, model.limitA, model.limitB, model.pollA);
			manualLimitSwitch.setOnCheckedChangeListener((btn, chk) -> onManualLimitChecked(btn, chk));
			valueEditor.bindNumberButton(findImageButton(R.id.ui_ibtn_manual_lim, testSetupView),
					manualLimitText, 100000.0, 1E12);
			valueEditor.bindRatioPairButton(findImageButton(R.id.ui_ibtn_manual_pi_a, testSetupView),
					manualPiAText, manualPiBText, model.gainB, model.stepA, model.stepB, 0.5F);
			valueEditor.bindRatioButton(findImageButton(R.id.ui_ibtn_manual_pi_b, testSetupView),
					manualPiBText, model.angleA, manualPiAText, model.stepD, 0.5F);
			valueEditor.bindRatioPairButton(findImageButton(R.id.ui_ibtn_manual_dai_a, testSetupView),
					manualDaiAText, manualDaiBText, model.stepE, model.timeoutC, model.countA, 0.5F);
			valueEditor.bindRatioButton(findImageButton(R.id.ui_ibtn_manual_dai_b, testSetupView),
					manualDaiBText, model.countB, manualDaiAText, model.delayC, 0.5F);
			timerLimitSwitch = findSwitch(R.id.ui_swt_timer_lim, testSetupView);
			timerLimitLayout = findLinearLayout(R.id.ui_lyt_timer_lim, testSetupView);
			timerMaxVoltsText = findTextView(R.id.ui_txw_timer_max_volts, testSetupView);
			timerLimitText = findTextView(R.id.ui_txw_timer_lim, testSetupView);
			timerTimeText = findTextView(R.id.ui_txw_timer_time, testSetupView);
			timerPiAText = findTextView(R.id.ui_txw_timer_pi_a, testSetupView);
			timerPiBText = findTextView(R.id.ui_txw_timer_pi_b, testSetupView);
			timerDaiAText = findTextView(R.id.ui_txw_timer_dai_a, testSetupView);
			timerDaiBText = findTextView(R.id.ui_txw_timer_dai_b, testSetupView);
			valueEditor.bindStepNumberButton(findImageButton(R.id.ui_ibtn_timer_max_volts, testSetupView),
					timerMaxVoltsText, model.limitA, model.limitB, model.pollA);
			timerLimitSwitch.setOnCheckedChangeListener((btn, chk) -> onTimerLimitChecked(btn, chk));
			valueEditor.bindNumberButton(findImageButton(R.id.ui_ibtn_timer_lim, testSetupView),
					timerLimitText, 100000.0, 1E12);
			valueEditor.bindNumberButton(findImageButton(R.id.ui_ibtn_timer_time, testSetupView),
					timerTimeText, model.intervalB, model.intervalMax);
			valueEditor.bindRatioPairButton(findImageButton(R.id.ui_ibtn_timer_pi_a, testSetupView),
					timerPiAText, timerPiBText, model.gainB, model.stepA, model.stepB, 0.5F);
			valueEditor.bindRatioButton(findImageButton(R.id.ui_ibtn_timer_pi_b, testSetupView),
					timerPiBText, model.angleA, timerPiAText, model.stepD, 0.5F);
			valueEditor.bindRatioPairButton(findImageButton(R.id.ui_ibtn_timer_dai_a, testSetupView),
					timerDaiAText, timerDaiBText, model.stepE, model.timeoutC, model.countA, 0.5F);
			valueEditor.bindRatioButton(findImageButton(R.id.ui_ibtn_timer_dai_b, testSetupView),
					timerDaiBText, model.countB, timerDaiAText, model.delayC, 0.5F);
			svtLimitSwitch = findSwitch(R.id.ui_swt_svt_lim, testSetupView);
			svtLimitLayout = findLinearLayout(R.id.ui_lyt_svt_lim, testSetupView);
			svtMaxVoltsText = findTextView(R.id.ui_txw_svt_max_volts, testSetupView);
			svtLimitText = findTextView(R.id.ui_txw_svt_lim, testSetupView);
			svtStepVoltsText = findTextView(R.id.ui_txw_svt_step_volts, testSetupView);
			svtStepTimeText = findTextView(R.id.ui_txw_svt_step_time, testSetupView);
			valueEditor.bindStepNumberButton(findImageButton(R.id.ui_ibtn_svt_max_volts, testSetupView),
					svtMaxVoltsText, model.pollB, model.pollC, model.pollF);
			svtLimitSwitch.setOnCheckedChangeListener((btn, chk) -> onSvtLimitChecked(btn, chk));
			valueEditor.bindNumberButton(findImageButton(R.id.ui_ibtn_svt_lim, testSetupView),
					svtLimitText, 100000.0, 1E12);
			valueEditor.bindStepNumberButton(findImageButton(R.id.ui_ibtn_svt_step_time, testSetupView),
					svtStepTimeText, model.pollH, model.retryA, model.retryB);
			valueEditor.bindStepNumberButton(findImageButton(R.id.ui_ibtn_svt_step_volts, testSetupView),
					svtStepVoltsText, model.pollD, model.pollE, model.pollF);
			rampLimitSwitch = findSwitch(R.id.ui_swt_ramp_lim, testSetupView);
			rampLimitLayout = findLinearLayout(R.id.ui_lyt_ramp_lim, testSetupView);
			rampMaxVoltsText = findTextView(R.id.ui_txw_ramp_max_volts, testSetupView);
			rampLimitText = findTextView(R.id.ui_txw_ramp_lim, testSetupView);
			rampTimeText = findTextView(R.id.ui_txw_ramp_time, testSetupView);
			valueEditor.bindStepNumberButton(findImageButton(R.id.ui_ibtn_ramp_max_volts, testSetupView),
					rampMaxVoltsText, model.timeoutB, model.delayA, model.pollA);
			rampLimitSwitch.setOnCheckedChangeListener((btn, chk) -> onRampLimitChecked(btn, chk));
			valueEditor.bindNumberButton(findImageButton(R.id.ui_ibtn_ramp_lim, testSetupView),
					rampLimitText, 100000.0, 1E12);
			valueEditor.bindNumberButton(findImageButton(R.id.ui_ibtn_ramp_time, testSetupView),
					rampTimeText, model.delayB, model.gainA);
			capSwitch = findSwitch(R.id.ui_swt_cap, testSetupView);
			ddSwitch = findSwitch(R.id.ui_swt_dd, testSetupView);
			modeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

				@Override
				public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
					// positions follow the op_modes array: manual, timer, svt, ramp
					manualLayout.setVisibility(position == 0 ? View.VISIBLE : View.GONE);
					timerLayout.setVisibility(position == 1 ? View.VISIBLE : View.GONE);
					svtLayout.setVisibility(position == 2 ? View.VISIBLE : View.GONE);
					rampLayout.setVisibility(position == 3 ? View.VISIBLE : View.GONE);
				}

				@Override
				public void onNothingSelected(AdapterView<?> parent) {
					// nothing to do
				}
			});
			capSwitch.setOnCheckedChangeListener((btn, chk) -> onCapChecked(btn, chk));
			testSetupView.findViewById(R.id.ui_btn_cancel).setOnClickListener((v) -> onCancelTestSetup(v));
			testSetupView.findViewById(R.id.ui_btn_save).setOnClickListener((v) -> onSaveTestSetup(v));
		}
		// Sets the mode only when it is a valid spinner position, so an out-of-range mode from the
		// device keeps the current selection.
		if (result instanceof DeviceController) {
			DeviceController parameter = (DeviceController) result;
			if (parameter.getMode() < modeSpinner.getAdapter().getCount()) {
				modeSpinner.setSelection(parameter.getMode());
			}
			capSwitch.setChecked(parameter.isCapRequested());
			ddSwitch.setChecked(parameter.isDdRequested());
		} else if (result instanceof Channel) {
			Channel parameter = (Channel) result;
			manualMaxVoltsText.setText(parameter.formatVoltage());
			manualLimitText.setText(parameter.formatResistanceLimit());
			// A resistance limit of 0 means no limit, so the switch is on only for a positive limit.
			manualLimitSwitch.setChecked(parameter.getResistanceLimit() > 0.0);
			manualPiAText.setText(parameter.getSettings().formatFirstTime());
			manualPiBText.setText(parameter.getSettings().formatSecondTime());
			manualDaiAText.setText(parameter.getOptions().formatFirstTime());
			manualDaiBText.setText(parameter.getOptions().formatSecondTime());
		} else if (result instanceof Stage) {
			Stage parameter = (Stage) result;
			timerMaxVoltsText.setText(parameter.formatVoltage());
			timerLimitText.setText(parameter.formatResistanceLimit());
			timerLimitSwitch.setChecked(parameter.getResistanceLimit() > 0.0);
			timerTimeText.setText(parameter.formatSpan());
			timerPiAText.setText(parameter.getSettings().formatFirstTime());
			timerPiBText.setText(parameter.getSettings().formatSecondTime());
			timerDaiAText.setText(parameter.getOptions().formatFirstTime());
			timerDaiBText.setText(parameter.getOptions().formatSecondTime());
		} else if (result instanceof Pulse) {
			Pulse parameter = (Pulse) result;
			svtMaxVoltsText.setText(parameter.formatVoltage());
			svtLimitText.setText(parameter.formatResistanceLimit());
			svtLimitSwitch.setChecked(parameter.getResistanceLimit() > 0.0);
			svtStepTimeText.setText(parameter.formatDelay());
			svtStepVoltsText.setText(parameter.formatPeakVoltage());
		} else if (result instanceof Bias) {
			Bias parameter = (Bias) result;
			rampMaxVoltsText.setText(parameter.formatVoltage());
			rampLimitText.setText(parameter.formatResistanceLimit());
			rampLimitSwitch.setChecked(parameter.getResistanceLimit() > 0.0);
			rampTimeText.setText(parameter.formatSpan());
		}
	}

	/**
	 * Forwards to the activity only when text, color resource or busy flag changed, so repeated
	 * events with the same state do not redraw the status bar.
	 */
	private void setStatus(String message, int colorResId, boolean busy) {
		if (!statusText.equals(message) || statusColor != colorResId || statusBusy != busy) {
			statusText = message;
			statusColor = colorResId;
			statusBusy = busy;
			((Main) activity).showStatus(message, colorResId, busy);
		}
	}

	/**
	 * Runs on a worker thread started by runSavedTest. It exports the chart images, adding the
	 * fourth (current-level) chart only when the record has levels, so the attachment array has 4
	 * entries or 3. It then asks the generator for the PDF with the record's photo and map
	 * snapshot files.
	 */
	private void generateReport(Observation result) {
		File[] attach;
		if (result.getLevels().size() > 0) {
			attach = new File[4];
			attach[3] = fourthChart.exportChartImage(fileManager.getChartDirectory());
		} else {
			attach = new File[3];
		}
		attach[0] = firstChart.exportChartImage(fileManager.getChartDirectory());
		attach[1] = secondChart.exportChartImage(fileManager.getChartDirectory());
		attach[2] = thirdChart.exportChartImage(fileManager.getChartDirectory());
		// Photo and snapshot files are named from the transport serial and the record timestamp in
		// milliseconds, the same keys takePicture and showMap use, so the report finds the files
		// those actions made.
		File picture = fileManager.photoFile(result.getTransport().getSerial(), result.getTimestamp().getTime());
		File map = fileManager.snapshotFile(result.getTransport().getSerial(), result.getTimestamp().getTime());
		reportGenerator.generatePdf(result, model, picture, map, attach);
	}

	/**
	 * Sends one live value to the charts: a Measurement to the resistance, voltage, current and
	 * result charts, and a CurrentReading to the fourth chart. Any other value, null included,
	 * resets all five charts.
	 */
	private void pushToCharts(Object result) {
		if (result instanceof Measurement) {
			Measurement sample = (Measurement) result;
			// only every fifth sample from the tenth on goes to the charts
			if (sample.getRange() >= 10 && sample.getRange() % 5 == 0) {
				firstChart.pushSample(sample);
				thirdChart.pushSample(sample);
				secondChart.pushSample(sample);
				resultChart.pushSample(sample);
			}
		} else if (result instanceof CurrentReading) {
			CurrentReading reading = (CurrentReading) result;
			fourthChart.pushReading(reading);
		} else {
			firstChart.reset();
			thirdChart.reset();
			secondChart.reset();
			fourthChart.reset();
			resultChart.reset();
		}
	}

	/**
	 * Makes sure the record's directory exists, then opens capture for a photo file keyed by
	 * serial and timestamp. With no open record nothing happens.
	 */
	private void takePicture() {
		if (selectedTest != null) {
			fileManager.prepareDirectory(activity, selectedTest.getTransport().getName());
			File picture = fileManager.photoFile(selectedTest.getTransport().getSerial(),
					selectedTest.getTimestamp().getTime());
			pictureCapture.showPictureAsync(picture);
		}
	}

	/**
	 * Gives the recorder the record's audio file and its station number as label; it needs an open
	 * record, like the other per-record actions.
	 */
	private void openVoiceNote() {
		if (selectedTest != null) {
			fileManager.prepareDirectory(activity, selectedTest.getTransport().getName());
			File audio = fileManager.audioFile(selectedTest.getTransport().getSerial(),
					selectedTest.getTimestamp().getTime());
			audioRecorder.setFile(audio);
			audioRecorder.show("" + selectedTest.getStationId());
		}
	}

	/**
	 * Starts a GPS fix for a record without a position; onGpsResult stores the result into
	 * selectedTest. A record that already has one gets a details view instead.
	 */
	private void updateGpsPosition() {
		if (selectedTest == null) {
			return;
		}

		// An accuracy of 0 means the record has no position yet, so tracking starts. Otherwise the
		// stored values are shown.
		if (selectedTest.getAccuracy() == 0.0) {
			gpsTracker.startTracking();
		} else {
			String[] info = new String[] { selectedTest.formatLongitude(), selectedTest.formatLatitude(),
					selectedTest.formatAltitude(), selectedTest.formatAccuracy() };
			gpsTracker.showGpsDetails(info);
		}
	}

	/**
	 * Opens a map only for a record with a stored position (accuracy above 0); the map snapshot
	 * goes to the record's snapshot file, which generateReport later attaches.
	 */
	private void showMap() {
		if (selectedTest != null && selectedTest.getAccuracy() > 0.0) {
			GpsPoint point = new GpsPoint("" + selectedTest.getStationId(), selectedTest.getLongitude(), selectedTest.getLatitude(),
					selectedTest.formatAltitude(), selectedTest.formatAccuracy());

			mapController.openWithMarker(fileManager.snapshotFile(selectedTest.getTransport().getSerial(),
					selectedTest.getTimestamp().getTime()), point);
		}
	}

	/**
	 * Opens the files manager only when the table listing is non-null, refreshing the list first
	 * so it matches storage.
	 */
	@SuppressWarnings("unused")
	private void onManagerClick(View v) {
		if (fileManager.listRegisterTables(model) != null) {
			refreshFileList();
			showOverlay(filesManagerView);
		}
	}

	@SuppressWarnings("unused")
	private void onShareClick(View v) {
		// Each record action needs its permission first. Otherwise a request is made with the code
		// that onPermissionGranted handles afterwards.
		if (Main.audioPermission) {
			openVoiceNote();
		} else {
			((Main) activity).requestPermissions(200);
		}
	}

	/**
	 * Storage permission guards the map because the map writes a snapshot file; without it,
	 * request code 205 is sent and onPermissionGranted calls showMap later.
	 */
	@SuppressWarnings("unused")
	private void onDetailsClick(View v) {
		if (Main.storagePermission) {
			showMap();
		} else {
			((Main) activity).requestPermissions(205);
		}
	}

	@SuppressWarnings("unused")
	private void onPictureClick(View v) {
		if (Main.cameraPermission) {
			takePicture();
		} else {
			((Main) activity).requestPermissions(201);
		}
	}

	@SuppressWarnings("unused")
	private void onGpsClick(View v) {
		if (Main.locationPermission) {
			updateGpsPosition();
		} else {
			((Main) activity).requestPermissions(202);
		}
	}

	/**
	 * Exporting needs storage permission; request code 204 resumes with runSavedTest once granted.
	 */
	@SuppressWarnings("unused")
	private void onExportClick(View v) {
		if (Main.storagePermission) {
			runSavedTest();
		} else {
			((Main) activity).requestPermissions(204);
		}
	}

	/**
	 * Drops the open record, clears the charts and disables the per-record buttons, then rebuilds
	 * the list so no row stays checked.
	 */
	@SuppressWarnings("unused")
	private void onCloseFileClick(View v) {
		selectedTest = null;
		firstChart.reset();
		secondChart.reset();
		thirdChart.reset();
		fourthChart.reset();
		resultChart.reset();
		recordButton.setEnabled(false);
		pictureButton.setEnabled(false);
		gpsButton.setEnabled(false);
		mapButton.setEnabled(false);
		refreshFileList();
	}

	/**
	 * Loads the checked table as the open record. The save button is disabled because the loaded
	 * record is not the live test. If loading returns null, the popup stays open and nothing
	 * changes.
	 */
	@SuppressWarnings("unused")
	private void onOpenFileClick(View v) {
		// recupera a selecao atual
		int selectedItem = fileList.getCheckedItemPosition();
		if (selectedItem > -1) {
			SavedFilesAdapter adapter = (SavedFilesAdapter) fileList.getAdapter();
			selectedTest = fileManager.loadRecord(adapter.getEntry(selectedItem).tableName);
			if (selectedTest != null) {
				exportFileButton.setEnabled(true);
				recordButton.setEnabled(true);
				pictureButton.setEnabled(true);
				gpsButton.setEnabled(true);
				mapButton.setEnabled(true);
				saveButton.setEnabled(false);
				showTestRecord(selectedTest);
				// selects second pages to display the chart fo saved file
				if (pager != null && pager.getCurrentItem() == 0) {
					pager.setCurrentItem(1);
				}
				hideOverlay();
			}
		}
	}

	@SuppressWarnings("unused")
	private void onCancelFileClick(View v) {
		hideOverlay();
	}

	/**
	 * Applies the mode and DD options, then reads only the fields of the selected mode back into
	 * its parameter object and sends them. The other three sections are refilled from the model,
	 * discarding unsaved edits there.
	 */
	@SuppressWarnings("unused")
	private void onSaveTestSetup(View v) {
		model.setMode(modeSpinner.getSelectedItemPosition());
		model.setCapRequested(capSwitch.isChecked());
		model.setDdRequested(ddSwitch.isChecked());
		model.requestMemoryMap();

		if (model.getMode() == 0) {
			model.getManualParam().setVoltage(FormatUtils.parseFirstNumber(manualMaxVoltsText.getText().toString()));
			// With the limit switch off, 0.0 is stored as the limit; parseScaledValue reads the
			// limit text, while voltages and times go through parseFirstNumber or parseTime.
			model.getManualParam().setResistanceLimit(manualLimitSwitch.isChecked() ? FormatUtils.parseScaledValue(manualLimitText.getText().toString()) : 0.0);
			model.getManualParam().getSettings().setFirstTime(FormatUtils.parseFirstNumber(manualPiAText.getText().toString()));
			model.getManualParam().getSettings().setSecondTime(FormatUtils.parseFirstNumber(manualPiBText.getText().toString()));
			model.getManualParam().getOptions().setFirstTime(FormatUtils.parseFirstNumber(manualDaiAText.getText().toString()));
			model.getManualParam().getOptions().setSecondTime(FormatUtils.parseFirstNumber(manualDaiBText.getText().toString()));
			model.requestManualParam();
			showParameters(model.getTimerParam());
			showParameters(model.getSvtParam());
			showParameters(model.getRampParam());
		} else if (model.getMode() == 1) {
			model.getTimerParam().setVoltage(FormatUtils.parseFirstNumber(timerMaxVoltsText.getText().toString()));
			model.getTimerParam().setResistanceLimit(timerLimitSwitch.isChecked() ? FormatUtils.parseScaledValue(timerLimitText.getText().toString()) : 0.0);
			model.getTimerParam().setSpan(FormatUtils.parseTime(timerTimeText.getText().toString()));
			model.getTimerParam().getSettings().setFirstTime(FormatUtils.parseFirstNumber(timerPiAText.getText().toString()));
			model.getTimerParam().getSettings().setSecondTime(FormatUtils.parseFirstNumber(timerPiBText.getText().toString()));
			model.getTimerParam().getOptions().setFirstTime(FormatUtils.parseFirstNumber(timerDaiAText.getText().toString()));
			model.getTimerParam().getOptions().setSecondTime(FormatUtils.parseFirstNumber(timerDaiBText.getText().toString()));
			model.requestTimerParam();
			showParameters(model.getManualParam());
			showParameters(model.getSvtParam());
			showParameters(model.getRampParam());
		} else if (model.getMode() == 2) {
			model.getSvtParam().setVoltage(FormatUtils.parseFirstNumber(svtMaxVoltsText.getText().toString()));
			model.getSvtParam().setResistanceLimit(svtLimitSwitch.isChecked() ? FormatUtils.parseScaledValue(svtLimitText.getText().toString()) : 0.0);
			model.getSvtParam().setDelay(FormatUtils.parseFirstNumber(svtStepTimeText.getText().toString()));
			model.getSvtParam().setPeakVoltage(FormatUtils.parseFirstNumber(svtStepVoltsText.getText().toString()));
			model.requestSvtParam();
			showParameters(model.getManualParam());
			showParameters(model.getTimerParam());
			showParameters(model.getRampParam());
		} else if (model.getMode() == 3) {
			model.getRampParam().setVoltage(FormatUtils.parseFirstNumber(rampMaxVoltsText.getText().toString()));
			model.getRampParam().setResistanceLimit(rampLimitSwitch.isChecked() ? FormatUtils.parseScaledValue(rampLimitText.getText().toString()) : 0.0);
			model.getRampParam().setSpan(FormatUtils.parseTime(rampTimeText.getText().toString()));
			model.requestRampParam();
			showParameters(model.getManualParam());
			showParameters(model.getTimerParam());
			showParameters(model.getSvtParam());
		}
		hideOverlay();
	}

	/**
	 * Discards every edit by refilling the whole popup from the model's current values before
	 * closing it.
	 */
	@SuppressWarnings("unused")
	private void onCancelTestSetup(View v) {
		showParameters(model);
		showParameters(model.getManualParam());
		showParameters(model.getTimerParam());
		showParameters(model.getSvtParam());
		showParameters(model.getRampParam());
		hideOverlay();
	}

	/**
	 * Stores the finished live test, then reloads it as the open record so picture, GPS, map and
	 * voice-note actions can target it right away. Saving twice is prevented by disabling the save
	 * button.
	 */
	@SuppressWarnings("unused")
	private void onSaveClick(View v) {
		fileManager.saveRecord(model.getCurrentTest());
		selectedTest = fileManager.reloadRecord(model.getCurrentTest());
		saveButton.setEnabled(false);
		recordButton.setEnabled(true);
		pictureButton.setEnabled(true);
		gpsButton.setEnabled(true);
		mapButton.setEnabled(true);
	}

	@SuppressWarnings("unused")
	private void onSetupClick(View v) {
		showOverlay(testSetupView);
	}

	/**
	 * The button stays disabled until a later ready or running event sets it enabled again; the
	 * icon changes on the FILTER event. onPrinterClick follows the same pattern.
	 */
	@SuppressWarnings("unused")
	private void onFilterClick(View v) {
		filterButton.setEnabled(false);
		model.toggleFilter();
	}

	@SuppressWarnings("unused")
	private void onPrinterClick(View v) {
		printerButton.setEnabled(false);
		model.togglePrinter();
	}

	/**
	 * Identifier 0 routes the chosen value back through onValueSet, which sends it only if it
	 * differs from the model's voltage.
	 */
	@SuppressWarnings("unused")
	private void onVoltageClick(View v) {
		valueEditor.showNumberDialog(0, model.getVoltage(), "V", model.limitA, model.limitB, model.pollA);
	}

	@SuppressWarnings("unused")
	private void onStopClick(View v) {
		model.stopTest();
	}

	/**
	 * Runs only after the start confirmation dialog. The start and stop buttons are swapped at
	 * once instead of waiting for TEST_STARTING.
	 */
	@SuppressWarnings("unused")
	private void onStartClick(View v) {
		model.startTest();
		startButton.setVisibility(View.GONE);
		stopButton.setVisibility(View.VISIBLE);
	}

	@SuppressWarnings("unused")
	private void onCancelSettings(View v) {
		hideOverlay();
	}

	/**
	 * Turns spinner positions into model codes and writes them to the device and to the activity's
	 * preferences. Date: position 0 to code 2, 1 to 1, any other to 0. Time: position 0 to code 4
	 * (24-hour), any other to 3. Language: 1 and 2 pass through, others become 0.
	 */
	@SuppressWarnings("unused")
	private void onSaveSettings(View v) {
		// Position 0 switches auto connection on and position 1 switches it off; any other
		// position leaves the current setting.
		switch (autoConnectionSpinner.getSelectedItemPosition()) {
			case 0:
				model.setAutoConnection(autoConnectionSpinner.getSelectedItemPosition() == 0);
				break;
			case 1:
				model.setAutoConnection(false);
				break;
			default:
				break;
		}

		switch (dateFormatSpinner.getSelectedItemPosition()) {
			case 0:
				model.setDateFormat(2);
				break;
			case 1:
				model.setDateFormat(1);
				break;
			default:
				model.setDateFormat(0);
				break;
		}

		if (timeFormatSpinner.getSelectedItemPosition() != 0) {
			model.setTimeFormat(3);
		} else {
			model.setTimeFormat(4);
		}

		switch (languageSpinner.getSelectedItemPosition()) {
			case 1:
				model.setLanguage(1);
				break;
			case 2:
				model.setLanguage(2);
				break;
			default:
				model.setLanguage(0);
				break;
		}

		// The memory map request is followed by the date request; the device answers with events
		// that refresh the popup's texts.
		model.requestMemoryMap();
		model.requestDate();
		((Main) activity).saveAutoConnect(model.isAutoConnection());
		((Main) activity).saveDisplayFormats(model.getDateFormat(), model.getTimeFormat());
		hideOverlay();
	}
	
	private void onTimeClick(View v) {
		showTimePicker();
	}

	/**
	 * Starts the picker at the device clock's hour and minute, in 24-hour mode when the time
	 * format code is 4.
	 */
	private void showTimePicker() {
		Calendar calendar = new GregorianCalendar();

		calendar.setTime(model.getDeviceDate());
		int h = calendar.get(Calendar.HOUR_OF_DAY);
		int m = calendar.get(Calendar.MINUTE);
		boolean is24HourFormat = model.getTimeFormat() == 4;

		new TimePickerDialog(activity, timeSetListener, h, m, is24HourFormat).show();
	}

	private void onDateClick(View v) {
		showDatePicker();
	}

	/**
	 * Calendar.MONTH is 0-based, which is what DatePickerDialog expects, so the month goes in
	 * unchanged; for example March is passed as 2.
	 */
	private void showDatePicker() {
		Calendar calendar = new GregorianCalendar();

		calendar.setTime(model.getDeviceDate());
		int y = calendar.get(Calendar.YEAR);
		int m = calendar.get(Calendar.MONTH);
		int d = calendar.get(Calendar.DATE);

		new DatePickerDialog(activity, dateSetListener, y, m, d).show();
	}

	/**
	 * Asks for confirmation before erasing device memory. The dialog cannot be closed by touching
	 * outside it, and only the yes button reaches eraseMemory.
	 */
	private void onMemoryClick(View v) {
		final Dialog popupWindow = new Dialog(activity);
		popupWindow.requestWindowFeature(Window.FEATURE_NO_TITLE);
		popupWindow.setCanceledOnTouchOutside(false);
		popupWindow.setContentView(R.layout.dialog_yes_no);

		if (popupWindow.getWindow() != null) {
			popupWindow.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		}

		TextView title = (TextView) popupWindow.findViewById(R.id.dlg_title);
		title.setText(R.string.erase_memory);
		ImageView warn = (ImageView) popupWindow.findViewById(R.id.dlg_icon);
		warn.setImageResource(R.drawable.ic_warning);
		TextView confirm = (TextView) popupWindow.findViewById(R.id.message);
		confirm.setText(R.string.erase_memory_confirm);
		View cancel = popupWindow.findViewById(R.id.btn_no);
		cancel.setOnClickListener((v1) -> cancelDialog(popupWindow, v1));
		View close = popupWindow.findViewById(R.id.btn_close_dlg);
		close.setOnClickListener((v1) -> dismissDialog(popupWindow, v1));
		View ok = popupWindow.findViewById(R.id.btn_yes);
		ok.setOnClickListener((v1) -> eraseMemory(popupWindow, v1));
		popupWindow.show();
	}

	/**
	 * Asks for confirmation before removing the checked saved file; with no row checked nothing is
	 * shown.
	 */
	private void onDeleteClick(View v) {
		// recupera a selecao atual
		final int selectedItem = fileList.getCheckedItemPosition();
		if (selectedItem > -1) {
			final Dialog popupWindow = new Dialog(activity);
			popupWindow.requestWindowFeature(Window.FEATURE_NO_TITLE);
			popupWindow.setCanceledOnTouchOutside(false);
			popupWindow.setContentView(R.layout.dialog_yes_no);

			if (popupWindow.getWindow() != null) {
				popupWindow.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
			}

			TextView title = (TextView) popupWindow.findViewById(R.id.dlg_title);
			title.setText(R.string.warning);
			ImageView warn = (ImageView) popupWindow.findViewById(R.id.dlg_icon);
			warn.setImageResource(R.drawable.ic_warning);
			TextView confirm = (TextView) popupWindow.findViewById(R.id.message);
			confirm.setText(R.string.file_delete_all_confirm);
			View cancel = popupWindow.findViewById(R.id.btn_no);
			cancel.setOnClickListener((v1) -> cancelDeleteDialog(popupWindow, v1));
			View close = popupWindow.findViewById(R.id.btn_close_dlg);
			close.setOnClickListener((v1) -> closeDialog(popupWindow, v1));
			View ok = popupWindow.findViewById(R.id.btn_yes);
			ok.setOnClickListener((v1) -> deleteSavedFile(selectedItem, popupWindow, v1));
			popupWindow.show();

		}
	}

	/**
	 * Loads the checked record, shows it in the charts and builds its report on a new thread. The
	 * charts must hold this record before generateReport exports their images. The progress
	 * indicator is cleared when the generator messages ControllerHandler.
	 */
	private void runSavedTest() {
		if (fileManager == null) {
			return;
		}
		int selectedItem = fileList.getCheckedItemPosition();
		if (selectedItem > -1) {
			SavedFilesAdapter adapter = (SavedFilesAdapter) fileList.getAdapter();
			Observation result = fileManager.loadRecord(adapter.getEntry(selectedItem).tableName);
			if (result != null) {
				valueEditor.toggleProgress(true);
				showTestRecord(result);
				new Thread(() -> generateReport(result)).start();
				hideOverlay();
			}
		}
	}

	/**
	 * Gets messages from the report generator. A weak reference lets the controller be collected
	 * while a report is still running. The no-argument Handler constructor uses the looper of the
	 * thread that builds it, here the controller's constructor.
	 */
	public static class ControllerHandler extends Handler {
		private final WeakReference<MdxxkvrController> controllerRef;

		public ControllerHandler(MdxxkvrController view) {
			controllerRef = new WeakReference<MdxxkvrController>(view);
		}

		@Override
		public void handleMessage(Message msg) {
			final MdxxkvrController controller = controllerRef.get();
			// what 0 carries a status string in obj. 1 and 2 end the progress display and redraw
			// the open record (selectedTest), not the exported record. Other codes are ignored.
			switch (msg.what) {
				case 0:
					controller.valueEditor.setStatus((String) msg.obj);
					break;
				case 1:
				case 2:
					controller.valueEditor.toggleProgress(false);
					controller.showTestRecord(controller.selectedTest);
					break;
				default:
					break;
			}
		}
	}

	/**
	 * Builds a fresh pager adapter and takes the panel and chart fragments from it. If the layout
	 * has no pager, it returns after creating the adapter, and the chart fields keep their old
	 * values.
	 */
	@Override
	public void clearResults() {
		pagerAdapter = new ResultPagerAdapter(activity.getSupportFragmentManager(), activity.getBaseContext());
		pager = (ViewPager) activity.findViewById(R.id.pager);
		if (pager == null) {
			return;
		}
		pager.setAdapter(pagerAdapter);
		// The offscreen limit equals the page count, so every page stays alive and live samples
		// can be pushed to charts not on screen.
		pager.setOffscreenPageLimit(pagerAdapter.getCount());
		testPanel = pagerAdapter.getAnalogFragment();
		firstChart = pagerAdapter.getResistancePage();
		secondChart = pagerAdapter.getVoltagePage();
		thirdChart = pagerAdapter.getCurrentPage();
		fourthChart = pagerAdapter.getDielectricPage();
		resultChart = pagerAdapter.getBlankPage();

		SlidingTabLayout tabStrip = (SlidingTabLayout) activity.findViewById(R.id.sliding_tabs);
		tabStrip.setDistributeEvenly(true);
		tabStrip.setCustomTabView(R.layout.custom_tab, 0);
		tabStrip.setBackground(activity.getResources().getDrawable(R.drawable.chamfer_black_top));
		// Customize tab color
		tabStrip.setCustomTabColorizer(new SlidingTabLayout.TabColorizer() {

			@Override
			public int getIndicatorColor(int position) {
				return Color.GRAY;
			}
		});
		// Setting the ViewPager For the SlidingTabsLayout
		tabStrip.setViewPager(pager);
		pagerAdapter.setViewPager(pager);
		pagerAdapter.setTabLayout(tabStrip);
	}

	/**
	 * Binds the record action buttons in the given layout and hides details and export, which this
	 * device does not use. Save and the per-record buttons start disabled until a test finishes or
	 * a record is opened.
	 */
	@Override
	public void showPage(int layoutId) {
		LinearLayout layout = (LinearLayout) activity.findViewById(layoutId);
		layout.findViewById(R.id.bt_details).setVisibility(View.GONE);
		layout.findViewById(R.id.bt_export).setVisibility(View.GONE);
		saveButton = (ImageButton) layout.findViewById(R.id.bt_save);
		mapButton = (ImageButton) layout.findViewById(R.id.btn_map);
		managerButton = (ImageButton) layout.findViewById(R.id.bt_manager);
		pictureButton = (ImageButton) layout.findViewById(R.id.bt_picture);
		gpsButton = (ImageButton) layout.findViewById(R.id.bt_gps);
		recordButton = (ImageButton) layout.findViewById(R.id.bt_record);
		saveButton.setEnabled(false);
		saveButton.setOnClickListener((v) -> onSaveClick(v));
		mapButton.setEnabled(false);
		mapButton.setOnClickListener((v) -> onDetailsClick(v));
		managerButton.setOnClickListener((v) -> onManagerClick(v));
		pictureButton.setEnabled(false);
		pictureButton.findViewById(R.id.bt_picture).setOnClickListener((v) -> onPictureClick(v));
		gpsButton.setEnabled(false);
		gpsButton.setOnClickListener((v) -> onGpsClick(v));
		recordButton.setEnabled(false);
		recordButton.setOnClickListener((v) -> onShareClick(v));
	}

	@Override
	public void setDisplayFormats(int dateFormat, int timeFormat) {
		model.setDateFormat(dateFormat);
		model.setTimeFormat(timeFormat);
	}

	/**
	 * Handles only identifier 0 with an Integer value (the voltage dialog). An unchanged voltage
	 * sends no request.
	 */
	@Override
	public void onValueSet(int identifier, Object value) {
		if (identifier == 0 && value instanceof Integer) {
			int volts = (Integer) value;
			if (volts != model.getVoltage()) {
				model.setVoltage(volts);
				model.requestVoltage();
			}
		}
	}

	/**
	 * Passes a device response to the model. Any exception the model throws is caught and dropped,
	 * so one bad message does not end the caller's read loop.
	 */
	@Override
	public void handleResponse(int identifier, String text) {
		try {
			model.handleMessage(identifier, text);
		} catch (Exception error) {
			// for error do nothing
		}
	}

	/**
	 * callback from GPS
	 */

	@Override
	public void onGpsResult(int code, String[] value) {
		// Code 0 shows a wait icon on the GPS button while a fix is in progress; codes 1 and 2
		// restore the normal icon, and code 1 first stores the fix.
		switch (code) {
			case 0:
				stateImages.setImageButtonImage(gpsButton, R.drawable.ic_wait, false);
				break;
			case 1:
				// value carries four numbers in a fixed order: longitude, latitude, altitude and
				// accuracy. A non-numeric entry makes parseDouble throw NumberFormatException before
				// anything is saved.
				if (value != null && selectedTest != null) {
					selectedTest.setLongitude(Double.parseDouble(value[0]));
					selectedTest.setLatitude(Double.parseDouble(value[1]));
					selectedTest.setAltitude(Double.parseDouble(value[2]));
					selectedTest.setAccuracy(Double.parseDouble(value[3]));
					fileManager.saveGpsData(selectedTest);
				}
				// falls through
			case 2:
				stateImages.setImageButtonImage(gpsButton, R.drawable.ic_gps_states, true);
				break;
			default:
				break;
		}
	}

	/**
	 * Keeps the first item found and ignores later calls, so the field keeps pointing at the same
	 * menu item.
	 */
	@Override
	public void prepareMenu(Menu menu, int id) {
		if (menuItem == null) {
			menuItem = menu.findItem(id);
		}
	}

	/**
	 * Replaces the parent's content with the control-button row and binds its buttons. Every
	 * button except stop starts disabled until the device reports a ready state in update.
	 */
	@Override
	public void addPanel(LinearLayout parent) {
		View row = View.inflate(activity, R.layout.md15kvr_control_buttons, null);
		LinearLayout.LayoutParams paramView = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		row.setLayoutParams(paramView);
		parent.removeAllViews();
		parent.addView(row);
		// recover buttons
		startButton = (Button) row.findViewById(R.id.bt_start);
		stopButton = (Button) row.findViewById(R.id.bt_stop);
		printerButton = (ImageButton) row.findViewById(R.id.bt_printer);
		filterButton = (ImageButton) row.findViewById(R.id.bt_filter);
		voltageButton = (Button) row.findViewById(R.id.bt_voltage);
		setupButton = (ImageButton) row.findViewById(R.id.bt_setup);
		// disable by default
		startButton.setEnabled(false);
		printerButton.setEnabled(false);
		filterButton.setEnabled(false);
		setupButton.setEnabled(false);
		voltageButton.setEnabled(false);
		// add listeners
		final View.OnClickListener listener = (v) -> onStartClick(v);
		startButton.setOnClickListener(view -> confirmStart(listener, view));
		stopButton.setOnClickListener((v) -> onStopClick(v));
		voltageButton.setOnClickListener((v) -> onVoltageClick(v));
		printerButton.setOnClickListener((v) -> onPrinterClick(v));
		filterButton.setOnClickListener((v) -> onFilterClick(v));
		setupButton.setOnClickListener((v) -> onSetupClick(v));
	}

	/**
	 * Sends a command through the activity, which owns the connection.
	 */
	@Override
	public void send(Command request) {
		((Main) activity).writeRequest(request);
	}

	@Override
	public void setAutoConnect(boolean state) {
		model.setAutoConnection(state);
	}

	/**
	 * Returns the model's snapshot command, which the activity uses as its periodic status
	 * request.
	 */
	@Override
	public Command getStatusPoll() {
		return model.getDeviceSnapshot();
	}

	/**
	 * Action 4 only tells the model the device is not answering. Actions 0 and 5 mark it
	 * disconnected, reset all controls to disabled and close any popup. Action 2 asks for device
	 * info and keeps controls disabled until the answer comes in as events.
	 */
	@Override
	public void onLinkStateChanged(int action) {
		switch (action) {
			case 4:
				model.onNotResponding();
				break;
			case 0:
			case 5:
				model.onDisconnected();
				startButton.setVisibility(View.VISIBLE);
				stopButton.setVisibility(View.GONE);
				startButton.setEnabled(false);
				printerButton.setEnabled(false);
				filterButton.setEnabled(false);
				setupButton.setEnabled(false);
				voltageButton.setEnabled(false);
				saveButton.setEnabled(false);
				menuItem.setEnabled(false);
				hideOverlay();
				break;
			case 2:
				model.requestInfo();
				startButton.setVisibility(View.VISIBLE);
				stopButton.setVisibility(View.GONE);
				startButton.setEnabled(false);
				printerButton.setEnabled(false);
				filterButton.setEnabled(false);
				setupButton.setEnabled(false);
				voltageButton.setEnabled(false);
				menuItem.setEnabled(false);
				break;
			default:
				break;
		}
	}

	@Override
	public void onOptionsSelected() {
		model.start();
	}

	/**
	 * Resumes the action whose request code was sent for a missing permission: 200 voice note, 201
	 * picture, 202 GPS, 204 export and 205 map. Unknown codes are ignored.
	 */
	@Override
	public void onPermissionGranted(int request) {
		switch (request) {
			case 201:
				takePicture();
				break;
			case 202:
				updateGpsPosition();
				break;
			case 204:
				runSavedTest();
				break;
			case 205:
				showMap();
				break;
			case 200:
				openVoiceNote();
				break;
		}
	}

	/**
	 * The capture state may be reported off the UI thread, so the button change is posted with
	 * runOnUiThread.
	 */
	@Override
	public void onStateChanged(int state) {
		activity.runOnUiThread(() -> setPictureState(state));
	}

	private void setPictureState(int state) {
		switch (state) {
			case 0:
				stateImages.setButtonImage(R.id.bt_picture, R.drawable.ic_wait, false);
				break;
			case 1:
				stateImages.setButtonImage(R.id.bt_picture, R.drawable.ic_picture_states, true);
				break;
			default:
				break;
		}
	}

	/**
	 * Turns each model event into view changes. Most cases return right away. FREE_MEMORY,
	 * VOLTAGE, SETUP and the four PARAM events break out of the switch and reach the code after
	 * it, which refreshes the setup popup from activeObject.
	 */
	@Override
	@SuppressLint("SetTextI18n")
	public void update(Observable source, Object event) {
		if (source instanceof DeviceController) {
			if (event instanceof DeviceController.DeviceEvent) {
				// Stays the model for the memory, voltage and setup events, so the code after the
				// switch also refreshes the mode label, DD label and dielectric page. The PARAM
				// cases replace it with their parameter object.
				Object activeObject = model;
				String message;
				Drawable image;
				DeviceController.DeviceEvent change = (DeviceController.DeviceEvent) event;
				Log.e(logTag, change.toString());
				switch (change) {
					// Shows the general setup popup with the device's settings turned back into
					// spinner positions, the reverse of onSaveSettings: date code 1 to position 1,
					// 2 to 0, any other to 2; time code 4 to position 0, any other to 1.
					case DEVICE_BASIC:
						setStatus(activity.getString(R.string.ready), R.drawable.chamfer_small_green, false);
						autoConnectionSpinner.setSelection(!model.isAutoConnection() ? 1 : 0);
						switch (model.getDateFormat()) {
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
						timeFormatSpinner.setSelection(model.getTimeFormat() != 4 ? 1 : 0);
						switch (model.getLanguage()) {
							case 1:
								languageSpinner.setSelection(1);
								break;
							case 2:
								languageSpinner.setSelection(2);
								break;
							default:
								languageSpinner.setSelection(0);
								break;
						}
						// set text for date and time with actual defined value
						dateText.setText(model.formatDeviceDate());
						timeText.setText(model.formatDeviceTime());
						showOverlay(generalSetupView);
						return;
					case FREE_MEMORY:
						memoryText.setText(model.formatFreeMemory());
						testPanel.lbDefinedVoltage.setText(model.getVoltageLabel());
						break;
					case VOLTAGE:
						testPanel.lbDefinedVoltage.setText(model.getVoltageLabel());
						break;
					case SETUP:
						break;
					// The main panel labels change only when the event's mode is the active mode,
					// yet the popup section for that mode is refreshed either way through
					// activeObject.
					case PARAM_MANUAL:
						if (model.getMode() == 0) {
							testPanel.lbDefinedVoltage.setText(model.getVoltageLabel());
							testPanel.lbDefinedMaxVoltage.setText(model.getManualParam().formatVoltage());
							testPanel.lbTimer.setText("- - -");
							testPanel.lbLimit.setText(model.getManualParam().getResistanceLimit() > 0.0 ?
									model.getManualParam().formatResistanceLimit() : "- - -");
							testPanel.lbSvt.setText("- - -");
						}
						activeObject = model.getManualParam();
						break;
					case PARAM_TIMER:
						if (model.getMode() == 1) {
							testPanel.lbDefinedVoltage.setText(model.getVoltageLabel());
							testPanel.lbDefinedMaxVoltage.setText(model.getTimerParam().formatVoltage());
							testPanel.lbTimer.setText(model.getTimerParam().formatSpan());
							testPanel.lbLimit.setText(model.getTimerParam().getResistanceLimit() > 0.0 ?
									model.getTimerParam().formatResistanceLimit() : "- - -");
							testPanel.lbSvt.setText("- - -");
						}
						activeObject = model.getTimerParam();
						break;
					case PARAM_SVT:
						if (model.getMode() == 2) {
							testPanel.lbDefinedVoltage.setText("- - -");
							testPanel.lbDefinedMaxVoltage.setText(model.getSvtParam().formatVoltage());
							testPanel.lbTimer.setText("- - -");
							testPanel.lbLimit.setText(model.getSvtParam().getResistanceLimit() > 0.0 ?
									model.getSvtParam().formatResistanceLimit() : "- - -");
							testPanel.lbSvt.setText(model.getSvtParam().formatPeakVoltage() + " @ "
									+ model.getSvtParam().formatDelay());
						}
						activeObject = model.getSvtParam();
						break;
					case PARAM_RAMP:
						if (model.getMode() == 3) {
							testPanel.lbDefinedVoltage.setText("- - -");
							testPanel.lbDefinedMaxVoltage.setText(model.getRampParam().formatVoltage());
							testPanel.lbTimer.setText(model.getRampParam().formatSpan());
							testPanel.lbLimit.setText(model.getRampParam().getResistanceLimit() > 0.0 ?
									model.getRampParam().formatResistanceLimit() : "- - -");
							testPanel.lbSvt.setText("- - -");
						}
						activeObject = model.getRampParam();
						break;
					// Battery, printer, filter and not-responding events change a single indicator
					// and return without touching the setup popup.
					case BATTERY_LEVEL:
						stateImages.setBatteryLevel(R.id.ic_battery, model.getBatteryLevel());
						return;
					case PRINTER:
						int pcode = model.isPrinterOn() ? R.drawable.ic_printer_on_states :
								R.drawable.ic_printer_off_states;
						image = ResourcesCompat.getDrawable(activity.getResources(), pcode, null);
						if (image != null) {
							printerButton.setImageDrawable(image);
						}
						return;
					case FILTER:
						int fcode = model.isFilterOn() ? R.drawable.ic_filter_on_states :
								R.drawable.ic_filter_off_states;
						image = ResourcesCompat.getDrawable(activity.getResources(), fcode, null);
						if (image != null) {
							filterButton.setImageDrawable(image);
						}
						return;
					case NOT_RESPONDING:
						message = activity.getString(R.string.not_responding, model.getDevice().getName());
						setStatus(message, R.drawable.chamfer_small_yellow, true);
						return;
					case BUSY:
						setStatus(activity.getString(R.string.wait), R.drawable.chamfer_small_yellow, true);
						startButton.setEnabled(false);
						setupButton.setEnabled(false);
						printerButton.setEnabled(false);
						filterButton.setEnabled(false);
						voltageButton.setEnabled(false);
						menuItem.setEnabled(false);
						return;
					// All of these states count as ready. Controls are enabled unless the device
					// is in autopilot, and voltage can only be changed in modes 0 and 1. After
					// that, each event shows its own message.
					case STANDY_BY:
					case AUTO_PILOT:
					case TEST_CANCELLED:
					case TEST_FINISHED:
					case WAITING_CAP:
					case WAITING_DD:
						startButton.setVisibility(View.VISIBLE);
						startButton.setEnabled(!model.isAutoPilot());
						stopButton.setVisibility(View.GONE);
						printerButton.setEnabled(!model.isAutoPilot());
						filterButton.setEnabled(!model.isAutoPilot());
						setupButton.setEnabled(!model.isAutoPilot());
						voltageButton.setEnabled((model.getMode() == 0 || model.getMode() == 1)
								&& !model.isAutoPilot());
						menuItem.setEnabled(true);
						managerButton.setEnabled(true);
						message = activity.getString(R.string.ready);
						setStatus(message, R.drawable.chamfer_small_green, false);
						if (change == DeviceController.DeviceEvent.TEST_CANCELLED) {
							valueEditor.showMessage(false, "", new String[]{activity.getString(R.string.test_canceled)});
						} else if (change == DeviceController.DeviceEvent.WAITING_CAP) {
							valueEditor.showMessage(true, "", new String[]{activity.getString(R.string.md_calculating_capacitance)});
						} else if (change == DeviceController.DeviceEvent.WAITING_DD) {
							valueEditor.showMessage(true, "", new String[]{activity.getString(R.string.calculating_dd)});
						} else if (change == DeviceController.DeviceEvent.TEST_FINISHED) {
							valueEditor.showMessage(false, "", new String[]{activity.getString(R.string.md_test_finished)});
							// Save is offered only when the finished test has at least one sample,
							// so an empty run cannot be stored.
							if (model.getCurrentTest() != null
									&& model.getCurrentTest().getSamples().size() > 0) {
								saveButton.setEnabled(true);
							}
						} else if (change == DeviceController.DeviceEvent.AUTO_PILOT
								&& model.isAutoPilot()) {
							valueEditor.showRemoteLockedDialog();
						}
						return;
					case TEST_STARTING:
						startButton.setVisibility(View.GONE);
						stopButton.setVisibility(View.VISIBLE);
						setupButton.setEnabled(false);
						printerButton.setEnabled(false);
						filterButton.setEnabled(false);
						voltageButton.setEnabled((model.getMode() == 0 || model.getMode() == 1)
								&& !model.isAutoPilot());
						menuItem.setEnabled(false);
						message = activity.getString(R.string.md_warning_test_start);
						setStatus(message, R.drawable.chamfer_small_yellow, true);
						return;
					// A running test disables every record and file action, and the open record is
					// dropped so later per-record actions cannot target a stale record.
					case TEST_RUNNING:
						saveButton.setEnabled(false);
						managerButton.setEnabled(false);
						recordButton.setEnabled(false);
						pictureButton.setEnabled(false);
						gpsButton.setEnabled(false);
						mapButton.setEnabled(false);
						startButton.setVisibility(View.GONE);
						stopButton.setVisibility(View.VISIBLE);
						setupButton.setEnabled(false);
						printerButton.setEnabled(!model.isAutoPilot());
						filterButton.setEnabled(!model.isAutoPilot());
						voltageButton.setEnabled((model.getMode() == 0 || model.getMode() == 1)
								&& !model.isAutoPilot());
						menuItem.setEnabled(false);
						selectedTest = null;
						message = activity.getString(R.string.md_test_running);
						setStatus(message, R.drawable.chamfer_small_red, true);
						return;
					// Starts a new test display: showMeasurement(null) and pushToCharts(null)
					// blank the live labels and reset every chart, then the result page gets the
					// new test number, mode, date and which result sections apply.
					case TEST_NUMBER:
						showMeasurement(null);
						pushToCharts(null);
						testPanel.lbResultCapacitance.setText("- - - ");
						testPanel.lbResultDd.setText("- - - ");
						testPanel.lbResultDai.setText("- - - ");
						testPanel.lbResultPi.setText("- - - ");
						testPanel.lbResultSvt.setText("- - - ");
						testPanel.lbTestNumber.setText("" + model.getCurrentTest().getStationId());
						resultChart.getDeviceAdapter().setTestNumber(model.getCurrentTest().getStationId());
						String[] items = activity.getResources().getStringArray(R.array.op_modes);
						if (model.getMode() < items.length) {
							resultChart.getDeviceAdapter().setMode(items[model.getMode()]);
						}
						resultChart.getDeviceAdapter().setDate(model.getCurrentTest().formatTimestamp(model.getDateFormatter()));
						resultChart.getDeviceAdapter().setShowDielectric(model.isCapacitanceCapable());
						resultChart.getDeviceAdapter().setShowDaiPi(model.getMode() == 0 || model.getMode() == 1);
						resultChart.getDeviceAdapter().setShowSvt(model.getMode() == 2);
						if (model.getMeasureValue() != null) {
							resultChart.getDeviceAdapter().setDaiTitle(model.getMeasureValue().getFirstLabel() + "/"
									+ model.getMeasureValue().getSecondLabel());
						}
						if (model.getMeasureRef() != null) {
							resultChart.getDeviceAdapter().setPiTitle(model.getMeasureRef().getFirstLabel() + "/"
									+ model.getMeasureRef().getSecondLabel());
						}
						return;
					case RT_MEASURE:
						Measurement measured = model.getMeasure();
						showMeasurement(measured);
						pushToCharts(measured);
						return;
					// A DD current reading updates the open waiting message with its value and is
					// added to the fourth chart.
					case RT_IDD:
						CurrentReading reading = model.getDdValue();
						message = "IDD= " + reading.formatValue();
						valueEditor.updateMessage(true, message);
						pushToCharts(reading);
						return;
					// Each READY event copies one computed result of the live test to both the
					// main panel and the result chart.
					case CAP_READY:
						testPanel.lbResultCapacitance.setText(model.getCurrentTest().formatOffset());
						resultChart.getDeviceAdapter().setCapacitanceValue(model.getCurrentTest().formatOffset());
						return;
					case DD_READY:
						testPanel.lbResultDd.setText(model.getCurrentTest().formatMaximum());
						resultChart.getDeviceAdapter().setDielectricValue(model.getCurrentTest().formatMaximum());
						return;
					case DAI_READY:
						testPanel.lbResultDai.setText(model.getCurrentTest().getPressureSummary().formatRatio());
						resultChart.getDeviceAdapter().setDaiValue(model.getCurrentTest().getPressureSummary().formatRatio());
						return;
					case PI_READY:
						testPanel.lbResultPi.setText(model.getCurrentTest().getWindSummary().formatRatio());
						resultChart.getDeviceAdapter().setPiValue(model.getCurrentTest().getWindSummary().formatRatio());
						return;
					case SVT_READY:
						testPanel.lbResultSvt.setText(model.getCurrentTest().formatMinimum());
						resultChart.getDeviceAdapter().setSvtValue(model.getCurrentTest().formatMinimum());
						return;
					default:
						return;
				}
				// Only the model-level events reach here with activeObject equal to the model;
				// they refresh the mode name, show the DD result label when capacitance is
				// supported, and show or hide the dielectric page.
				if (activeObject != null && activeObject == model) {
					String[] items = activity.getResources().getStringArray(R.array.op_modes);
					if (model.getMode() < items.length) {
						testPanel.lbMode.setText(items[model.getMode()]);
					}
					testPanel.lbResultDd.setVisibility(model.isCapacitanceCapable() ? View.VISIBLE :
							View.GONE);
					pagerAdapter.setDielectricPageVisible(model.isDdCapable());
				}
				showParameters(activeObject);
			}
		}
	}

	/**
	 * Stops GPS tracking and frees the camera helper; both null checks allow calling this more
	 * than once.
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
	 * Shows a live measurement on the main panel, or blanks it for null. A pass or fail mark is
	 * shown only when a positive resistance limit is set and neither status flag 9 nor 10 is up;
	 * otherwise both marks are hidden.
	 */
	private void showMeasurement(Measurement measured) {
		if (measured == null) {
			testPanel.lbTestNumber.setText("- - -");
			testPanel.lbResistance.setText("- - -");
			testPanel.lbTimeElapsed.setText("- - -");
			testPanel.lbVoltage.setText("- - -");
			testPanel.lbCurrent.setText("- - -");
			testPanel.resultPassPanel.setVisibility(View.INVISIBLE);
			testPanel.resultFailPanel.setVisibility(View.GONE);
		} else if (model.getMode() >= 0) {
			// status flag 9 shows a waiting reading, flag 10 an over-range reading
			if (model.isStatusFlag(9)) {
				testPanel.lbResistance.setText(activity.getString(R.string.wait));
				testPanel.lbTimeElapsed.setText(measured.formatRange());
				testPanel.lbVoltage.setText(measured.formatVoltage());
				testPanel.lbCurrent.setText("- - -");
			} else {
				testPanel.lbResistance.setText(model.isStatusFlag(10) ?
						activity.getString(R.string.overrange) : measured.formatSummary());
				testPanel.lbTimeElapsed.setText(measured.formatRange());
				testPanel.lbVoltage.setText(measured.formatVoltage());
				testPanel.lbCurrent.setText(measured.formatCurrent());
			}

			double minimumResistance = model.getResistanceLimit();
			if (minimumResistance > 0.0 && !model.isStatusFlag(9)
					&& !model.isStatusFlag(10)) {
				// A reading below the limit fails: with a limit of 1E6 and a measured 5E5 the fail
				// panel shows, while 2E6 shows pass.
				if (minimumResistance > measured.getResistance()) {
					testPanel.resultPassPanel.setVisibility(View.INVISIBLE);
					testPanel.resultFailPanel.setVisibility(View.VISIBLE);
					return;
				} else {
					testPanel.resultPassPanel.setVisibility(View.VISIBLE);
				}
			} else {
				testPanel.resultPassPanel.setVisibility(View.INVISIBLE);
			}
			testPanel.resultFailPanel.setVisibility(View.GONE);
		}
	}

}
