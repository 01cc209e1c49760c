/*
 * Drives a meter's remote-control screen: click handlers turn user input into MeterController
 * calls, and Observer.update turns the controller's State changes back into button states, dialogs
 * and Survey records. Device replies enter through handleResponse, are parsed by MeterController
 * and reach update, which builds or extends currentRecord and stores it through RecordDatabase
 * when saveHereFlag is set. Setup panels and the file manager share one overlay layout. Export
 * builds a PDF on a background thread that reports back through MessageHandler. Callers must run
 * addPanel, showPage, prepareMenu and clearResults before device states arrive, because update,
 * onLinkStateChanged and hidePanel use the widgets, menu item and fragments those calls set.
 */
package com.soldarix.bluelogg.records;

import android.annotation.SuppressLint;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.os.Message;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.TimePicker;

import androidx.viewpager.widget.ViewPager;

import com.soldarix.ControllerView;
import com.soldarix.bluelogg.Main;
import com.soldarix.bluelogg.TestScreen;
import com.soldarix.bluelogg.AppUtils;
import com.soldarix.bluelogg.extended.ButtonEnabler;
import com.soldarix.bluelogg.extended.FrameLogger;
import com.soldarix.bluelogg.extended.GpsPoint;
import com.soldarix.bluelogg.extended.GpsTracker;
import com.soldarix.bluelogg.extended.MapController;
import com.soldarix.bluelogg.extended.PdfExporter;
import com.soldarix.bluelogg.extended.PictureCapture;
import com.soldarix.bluelogg.extended.SlidingTabLayout;
import com.soldarix.meter.Command;
import com.soldarix.meter.display.DisplayFormat;
import com.soldarix.meter.display.MeterController;
import com.soldarix.meter.display.Survey;
import com.soldarix.meter.display.SurveyProtocol;
import com.sourcetronic.remote.R;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.Observable;
import java.util.Observer;

public class MainController extends TestScreen implements ControllerView,
		GpsTracker.GpsCallback, PictureCapture.StateListener, Observer {
	/**
	 * Set by each constructor call and shared by all instances; openVoiceNote and takePicture pass
	 * the model to recordStore.prepareDirectories.
	 */
	public static String deviceModel;
	public static String deviceSerial;

	private ImageButton recordButton;
	private ImageButton mapButton;
	private TextView ampText;
	private TextView timerText;
	private TextView recordNameText;
	private TextView memoryText;
	private TextView dateText;
	private TextView timeText;
	private Spinner modeSpinner;
	private Spinner fanSpinner;
	private Spinner autoConnectionSpinner;
	private Spinner dateFormatSpinner;
	private Spinner timeFormatSpinner;
	private Spinner languageSpinner;
	private Switch autoSaveSwitch;

	private Switch saveHereSwitch;
	private Switch bsgSwitch;
	private Switch timerSwitch;

	private LinearLayout autoAmpLayout;
	private LinearLayout timerLayout;
	private LinearLayout fanLayout;

	private Dialog progressDialog;
	private Dialog warningDialog;
	private Dialog testStartDialog;
	private Dialog testFinishedDialog;
	private Dialog testCancelledDialog;
	private Dialog lockedDialog;

	private ViewPager pager;

	private androidx.fragment.app.FragmentActivity activity;
	private Date recordDate;
	private Survey currentRecord;
	private MenuItem menuItem;
	private MainFragment testPage;
	private RecordsPage recordsPage;
	private ListView recordList;
	private Button startButton;
	private Button stopButton;

	private Button deleteButton;
	private Button closeButton;
	private Button openButton;
	private Button exportButton;

	private ImageButton saveButton;
	private ImageButton setupButton;
	private ImageButton printerButton;
	private ImageButton button10;
	private ImageButton button0;
	private ImageButton button30;
	private ImageButton button20;
	private ImageButton button50;
	private ImageButton button40;
	private ImageButton managerButton;
	private ImageButton gpsButton;
	private ImageButton pictureButton;

	private final String logTag = "MPKXX5R" + "." + "Controller";
	private MeterController device;
	/**
	 * Swaps the GPS and picture button images in onGpsResult and updatePictureState.
	 */
	private ButtonEnabler statusIndicator;
	/**
	 * Created from the model and serial; it loads, saves and deletes Survey records by id, gives
	 * the per-record photo, annotation and map snapshot files, and supplies the record and temp
	 * directories to reportWriter.
	 */
	private final RecordDatabase recordStore;
	/**
	 * Commands returned by getStatusPoll come from this session's controls.
	 */
	private SurveyProtocol deviceSession = new SurveyProtocol();
	/**
	 * Builds the PDF for an exported record on the thread started by startRecordUpload and posts
	 * its progress to a MessageHandler bound to this controller.
	 */
	private PdfReport reportWriter;
	/**
	 * Together with statusColor and statusBusy, holds the last status forwarded to Main, so
	 * setStatusIndicator can skip a call that would show the same thing again.
	 */
	private String statusText = "";
	private PictureCapture pictureCapture;
	/**
	 * Used for voice notes: openVoiceNote gives it the annotation file of the open record and
	 * shows it with the record title.
	 */
	private PdfExporter audioRecorder;
	private GpsTracker gpsTracker;
	private MapController mapController;
	/**
	 * Key of the save-on-the-phone flag in prefs; read in the constructor and written by
	 * saveSetup.
	 */
	private String savePrefKey = "PREF_SAVE_IN_DEVICE";
	/**
	 * When true, SAVED_MEASUREMENT writes the open record to recordStore and onStartClick checks
	 * that the open record's title matches the device; saveHereSwitch shows and edits it.
	 */
	private boolean saveHereFlag;
	private SharedPreferences prefs;

	/**
	 * Holds one panel at a time: showPanel replaces its children with the given view and hidePanel
	 * removes them and hides the layout.
	 */
	private FrameLayout overlayLayout;
	private View generalSetupView;
	private View testSetupView;
	private View filesManagerView;
	private int statusColor = 0;
	private boolean statusBusy = false;
	/**
	 * Id of the record chosen for export, with -1 for none; refreshFileList resets it to -1 and
	 * startRecordUpload ignores any value below 1.
	 */
	private int pendingRecordId = -1;

	/**
	 * Replaces recordDate with a copy holding the picked hour and minute on the same day, then
	 * redraws the time text in the device's time format; saveGeneralSetup later sends the new
	 * date.
	 */
	private TimePickerDialog.OnTimeSetListener timeSetListener = new TimePickerDialog.OnTimeSetListener() {
		@Override
		public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
			if (generalSetupView != null) {
				Calendar calendar = Calendar.getInstance();
				calendar.setTime(recordDate);

				calendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
				calendar.set(Calendar.MINUTE, minute);
				// The picker has no seconds, so they are zeroed: a held time of 14:05:37 picked as
				// 14:20 becomes 14:20:00.
				calendar.set(Calendar.SECOND, 0);
				recordDate = calendar.getTime();
				timeText.setText(DisplayFormat.formatTimeOfDay(
						device.getTimeFormat(), recordDate));
			}
		}
	};

	/**
	 * Builds a new Date from the picked day plus the held hour and minute, so choosing a date
	 * leaves the time of day unchanged.
	 */
	private DatePickerDialog.OnDateSetListener dateSetListener = new DatePickerDialog.OnDateSetListener() {
		@Override
		public void onDateSet(DatePicker view, int year, int month,
				int dayOfMonth) {
			if (generalSetupView != null) {
				// The hour and minute are taken from the date held for the record, so a 12-hour
				// time text does not lose the afternoon.
				Calendar held = Calendar.getInstance();
				held.setTime(recordDate);
				int hour = held.get(Calendar.HOUR_OF_DAY);
				int minute = held.get(Calendar.MINUTE);
				Calendar calendar = Calendar.getInstance();
				// DatePicker months are zero-based like Calendar's, so month is passed through
				// unchanged.
				calendar.set(year, month, dayOfMonth, hour, minute);
				recordDate = calendar.getTime();
				dateText.setText(DisplayFormat.formatDateStyle(
						device.getDateFormat(), recordDate));
			}
		}
	};

	/**
	 * The three panel views are inflated before initFilesPage and initSetupPage because those look
	 * up their widgets inside them. The general setup is built later, on DEVICE_INFO, because its
	 * language list depends on device.isBilingual. The MeterController is created with this
	 * controller and observed by it, so its state changes reach update.
	 */
	public MainController(androidx.fragment.app.FragmentActivity activity,
			ButtonEnabler statusIndicator, String deviceModel,
			String deviceSerial) {
		this.activity = activity;
		overlayLayout = AppUtils.lockLayout(activity, R.id.overlay);
		generalSetupView = View.inflate(activity, R.layout.main_fgr_general_setup,
				null);
		testSetupView = View.inflate(activity,
				R.layout.mpkxx5r_fgr_test_setup, null);
		filesManagerView = View.inflate(activity,
				R.layout.mpkxx5r_files_manager, null);
		this.statusIndicator = statusIndicator;
		this.pictureCapture = PictureCapture.create();
		// Registers this as the capture's StateListener, so capture states come back through
		// onStateChanged.
		pictureCapture.attach(activity, this);
		// The tracker reports positions and progress to onGpsResult.
		gpsTracker = new GpsTracker(this, activity);
		audioRecorder = new PdfExporter(activity);
		mapController = new MapController(activity);
		MainController.deviceModel = deviceModel;
		MainController.deviceSerial = deviceSerial;
		// recordStore has to exist before reportWriter, which is handed its record and temp
		// directories.
		recordStore = new RecordDatabase(activity, deviceModel,
				deviceSerial);
		device = new MeterController(this);
		device.addObserver(this);
		reportWriter = new PdfReport(activity, recordStore.getRecordDir(),
				recordStore.getTempDir(), new MessageHandler(this));
		// Preferences are kept in a separate file per model. Saving on the phone defaults to
		// true.
		prefs = activity.getSharedPreferences("BLUELOGG" + deviceModel,
				Context.MODE_PRIVATE);
		saveHereFlag = prefs.getBoolean(savePrefKey, true);
		initFilesPage();
		initSetupPage();
		FrameLogger.logLevel = 0;

	}

	/**
	 * Builds the general-setup spinners and hooks its buttons. update calls it on each
	 * DEVICE_INFO, so every call replaces the spinner adapters and listeners. updateGeneralSetup
	 * and saveGeneralSetup use these fields, so a DATE state relies on DEVICE_INFO having come
	 * first.
	 */
	private void initGeneralSetup() {
		autoConnectionSpinner = createSpinner(
				R.id.spinnerAutoConnection, R.array.enable_disable,
				generalSetupView);
		dateFormatSpinner = createSpinner(
				R.id.spinnerDateFormat, R.array.date_format,
				generalSetupView);
		timeFormatSpinner = createSpinner(
				R.id.spinnerTimeFormat, R.array.time_format,
				generalSetupView);
		// The list offered depends on device.isBilingual; saveGeneralSetup and updateGeneralSetup
		// treat positions 1 and 2 as language codes 1 and 2 and any other position as 0.
		languageSpinner = createSpinner(
				R.id.spinnerLanguage,
				device.isBilingual() ? R.array.language_options
						: R.array.bilanguage_options, generalSetupView);

		memoryText = findTextView(
				R.id.device_memory,
				generalSetupView);
		dateText = findTextView(
				R.id.device_date, generalSetupView);
		timeText = findTextView(
				R.id.device_time, generalSetupView);
		ImageButton memoryButton = findImageButton(
				R.id.button_memory, generalSetupView);
		ImageButton dateButton = findImageButton(
				R.id.button_date, generalSetupView);
		ImageButton timeButton = findImageButton(
				R.id.button_time, generalSetupView);
		LinearLayout gaugeLine = findLinearLayout(
				R.id.line_gauge, generalSetupView);
		// The gauge row is hidden on this screen; nothing here makes it visible again.
		gaugeLine.setVisibility(View.GONE);
		memoryButton
				.setOnClickListener(this::onEraseMemoryClick);
		dateButton.setOnClickListener(this::onDatePickClick);
		timeButton.setOnClickListener(this::onTimePickClick);
		Button okButton = generalSetupView
				.findViewById(R.id.buttonSave);
		okButton.setOnClickListener(this::saveGeneralSetup);
		Button cancelButton = generalSetupView
				.findViewById(R.id.buttonCancel);
		cancelButton
				.setOnClickListener(this::onCancelGeneralSetup);
	}

	/**
	 * Wires the test-setup panel once, from the constructor; populateSetupFields fills its widgets
	 * from the device and saveSetup reads them back.
	 */
	private void initSetupPage() {
		modeSpinner = createSpinner(
				R.id.ui_spn_mode,
				R.array.mpkxx5r_mode_auto_manual, testSetupView);
		bsgSwitch = findSwitch(R.id.ui_setup_swt_bsg,
				testSetupView);
		timerSwitch = findSwitch(
				R.id.ui_setup_swt_timer, testSetupView);
		autoSaveSwitch = findSwitch(
				R.id.ui_swt_auto_save, testSetupView);
		saveHereSwitch = findSwitch(
				R.id.ui_swt_save_here, testSetupView);
		fanSpinner = createSpinner(R.id.ui_spn_fan,
				R.array.enable_disable, testSetupView);

		ampText = findTextView(
				R.id.ui_txw_auto_amp, testSetupView);
		timerText = findTextView(
				R.id.ui_txw_timer, testSetupView);
		recordNameText = findTextView(
				R.id.ui_txw_record_name, testSetupView);

		ImageButton ampButton = findImageButton(
				R.id.ui_ibtn_auto_amp, testSetupView);
		ImageButton timerButton = findImageButton(
				R.id.ui_ibtn_timer, testSetupView);
		ImageButton recordNameButton = findImageButton(
				R.id.ui_ibtn_record_name,
				testSetupView);

		autoAmpLayout = findLinearLayout(
				R.id.ui_lyt_auto_amp, testSetupView);
		timerLayout = findLinearLayout(
				R.id.ui_lyt_timer, testSetupView);
		fanLayout = findLinearLayout(R.id.ui_lyt_fan,
				testSetupView);

		modeSpinner
				.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
					@Override
					public void onItemSelected(final AdapterView<?> parent,
							final View view, final int position, final long id) {
						// Position 1 hides the auto-amp row. The same value 1 from
						// device.getMode() is the mode in which update enables the preset buttons
						// during a running test.
						if (position == 1) {
							autoAmpLayout.setVisibility(View.GONE);
						} else {
							autoAmpLayout.setVisibility(View.VISIBLE);
						}
					}

					@Override
					public void onNothingSelected(AdapterView<?> parent) {
					}
				});
		timerSwitch.setOnCheckedChangeListener(
				this::onTimerSwitchChanged);
		ampButton.setOnClickListener(this::onAmpEditClick);
		timerButton.setOnClickListener(this::onTimerEditClick);
		recordNameButton
				.setOnClickListener(this::onRecordNameEditClick);
		Button okButton = testSetupView.findViewById(R.id.buttonSave);
		okButton.setOnClickListener(this::saveSetup);
		Button cancelButton = testSetupView
				.findViewById(R.id.buttonCancel);
		cancelButton.setOnClickListener(this::cancelSetup);
	}

	private void onCancelGeneralSetup(View view) {
		hidePanel();
	}

	/**
	 * Maps the spinner positions to device codes, sends one configuration, has Main store the
	 * auto-connect flag and display formats, then closes the panel.
	 */
	private void saveGeneralSetup(View view) {
		// Position 0 turns auto-connect on and 1 turns it off; any other position leaves the
		// device setting as it was.
		switch (autoConnectionSpinner.getSelectedItemPosition()) {
			case 0:
				device.setAutoConnect(true);
				break;

			case 1:
				device.setAutoConnect(false);
				break;
			default:
				break;
		}
		// Positions run opposite to the device codes: position 0 gives code 2, 1 gives 1, and any
		// other gives 0. updateGeneralSetup applies the inverse, so code 2 shows as position 0 and
		// is saved back as 2.
		switch (dateFormatSpinner.getSelectedItemPosition()) {
			case 0:
				device.setDateFormat(2);
				break;
			case 1:
				device.setDateFormat(1);
				break;
			default:
				device.setDateFormat(0);
				break;
		}
		// Position 0 gives time format 4, which showTimePicker treats as 24-hour; every other
		// position gives 3.
		device.setTimeFormat(timeFormatSpinner.getSelectedItemPosition() == 0
				? 4 : 3);
		switch (languageSpinner.getSelectedItemPosition()) {
			case 1:
				device.setLanguage(1);
				break;
			case 2:
				device.setLanguage(2);
				break;
			default:
				device.setLanguage(0);
				break;
		}
		// The comparison is by reference. After DATE, recordDate is the same object as the device
		// date, and each picker replaces it with a new Date, so setDate runs only after a date or
		// time was picked.
		if (device.getDeviceDate() != recordDate) {
			device.setDate(recordDate);
		}
		// sendConfig runs once, after all the setters above, so it goes out with every new value
		// already set.
		device.sendConfig();
		((Main) activity).saveAutoConnect(device.isAutoConnect());
		((Main) activity).saveDisplayFormats(device.getDateFormat(),
				device.getTimeFormat());
		hidePanel();
	}

	/**
	 * Builds the file-manager panel once. Single choice mode makes getCheckedItemPosition return
	 * the last tapped row, which delete, open and export read. The close button runs
	 * onSaveRecordClick, and the delete button deletes only the checked record.
	 */
	private void initFilesPage() {
		recordList = findListView(
				R.id.list_savedfiles,
				filesManagerView);
		closeButton = findButton(R.id.bt_close,
				filesManagerView);
		deleteButton = findButton(
				R.id.bt_delete, filesManagerView);
		openButton = findButton(R.id.bt_open,
				filesManagerView);
		exportButton = findButton(
				R.id.bt_export, filesManagerView);
		Button cancelButton = findButton(
				R.id.bt_cancel, filesManagerView);
		cancelButton.setOnClickListener(
				this::onCloseManagerClick);
		SavedFilesAdapter recordAdapter = new SavedFilesAdapter(
				this.activity);
		recordList.setAdapter(recordAdapter);
		recordList.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		// Tapping a row enables delete, open and export; refreshFileList disables them again when
		// no row matches the open record.
		recordList.setOnItemClickListener(this::onRecordItemSelected);
		openButton.setOnClickListener(this::onOpenRecordClick);
		closeButton.setOnClickListener(this::onSaveRecordClick);
		exportButton.setOnClickListener(this::onSendRecordClick);
		deleteButton
				.setOnClickListener(this::onDeleteAllFilesClick);
	}

	private void onTimePickClick(View view) {
		showTimePicker();
	}

	private void onDatePickClick(View view) {
		showDatePicker();
	}

	/**
	 * Builds a new confirmation dialog on each click. Only the yes button reaches the device,
	 * through eraseMemoryAndClose; no and close just dismiss it.
	 */
	private void onEraseMemoryClick(View view) {
		Dialog confirmDialog = new Dialog(activity);
		confirmDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		confirmDialog.setCanceledOnTouchOutside(false);
		confirmDialog.setContentView(R.layout.dialog_yes_no);
		if (confirmDialog.getWindow() != null) {
			confirmDialog.getWindow().setBackgroundDrawable(
					new ColorDrawable(Color.TRANSPARENT));
		}
		((TextView) confirmDialog.findViewById(R.id.dlg_title))
				.setText(R.string.erase_memory);
		((ImageView) confirmDialog.findViewById(R.id.dlg_icon))
				.setImageResource(R.drawable.ic_warning);
		((TextView) confirmDialog.findViewById(R.id.message))
				.setText(R.string.erase_memory_confirm);
		confirmDialog.findViewById(R.id.btn_no)
				.setOnClickListener(v -> closeDialog(confirmDialog, v));
		confirmDialog.findViewById(R.id.btn_close_dlg)
				.setOnClickListener(v -> dismissDialog(confirmDialog, v));
		Button okButton = confirmDialog.findViewById(R.id.btn_yes);
		okButton.setOnClickListener(
				v -> eraseMemoryAndClose(confirmDialog, v));
		confirmDialog.show();
	}

	/**
	 * Does nothing unless a row is checked. The index is captured now, so the yes button deletes
	 * the row that was checked when the dialog opened.
	 */
	private void onDeleteAllFilesClick(View view) {
		int selectedIndex = this.recordList.getCheckedItemPosition();
		if (selectedIndex > -1) {
			Dialog confirmDialog = new Dialog(activity);
			confirmDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			confirmDialog.setCanceledOnTouchOutside(false);
			confirmDialog.setContentView(R.layout.dialog_yes_no_white);
			if (confirmDialog.getWindow() != null) {
				confirmDialog.getWindow().setBackgroundDrawable(
						new ColorDrawable(Color.TRANSPARENT));
			}
			((TextView) confirmDialog.findViewById(R.id.dlg_title))
					.setText(R.string.warning);
			((ImageView) confirmDialog.findViewById(R.id.dlg_icon))
					.setImageResource(R.drawable.ic_warning);
			((TextView) confirmDialog.findViewById(R.id.message))
					.setText(R.string.file_delete_all_confirm);
			confirmDialog.findViewById(R.id.btn_no)
					.setOnClickListener(v -> cancelDialog(confirmDialog, v));
			confirmDialog.findViewById(R.id.btn_close_dlg)
					.setOnClickListener(v -> hideDialog(confirmDialog, v));
			confirmDialog.findViewById(R.id.btn_yes).setOnClickListener(
					v -> deleteRecordAndClose(selectedIndex, confirmDialog, v));
			confirmDialog.show();
		}
	}

	/**
	 * Each of these four helpers only dismisses the dialog; the unused View parameter lets them
	 * serve as click-listener lambdas.
	 */
	private static void dismissDialog(Dialog dialog, View v) {
		dialog.dismiss();
	}

	private static void closeDialog(Dialog dialog, View v) {
		dialog.dismiss();
	}

	private static void hideDialog(Dialog dialog, View v) {
		dialog.dismiss();
	}

	private static void cancelDialog(Dialog dialog, View v) {
		dialog.dismiss();
	}

	/**
	 * Exports the checked record as a PDF, either at once or after the storage permission is
	 * granted.
	 */
	private void onSendRecordClick(View view) {
		int selectedIndex = this.recordList.getCheckedItemPosition();
		if (selectedIndex > -1) {
			// The id is kept so startRecordUpload can run later from onPermissionGranted after the permission
			// is granted.
			pendingRecordId =
					((SavedFilesAdapter) this.recordList.getAdapter()).getEntry(
							selectedIndex).id;
			// Request code 204 comes back through onPermissionGranted, which then runs
			// startRecordUpload with the stored pendingRecordId.
			if (Main.storagePermission) {
				startRecordUpload();
			} else {
				((Main) activity).requestPermissions(204);
			}
		}
	}

	/**
	 * Replaces currentRecord with a fresh Survey filled from the device's record title, id, model,
	 * serial, trip index, unit and entry mode, then shows it and reloads the file list. The new
	 * Survey is not written to recordStore here.
	 */
	private void onSaveRecordClick(View view) {
		currentRecord = null;
		// With an empty device title no Survey is built, so currentRecord stays null and the
		// records page is given null.
		if (!device.getRecordData().equals("")) {
			currentRecord = new Survey();
			currentRecord.setSurveyor(
					device.getRecordData());
			currentRecord.setRank(device.getDeviceId());
			currentRecord.setInstrument(device.getDeviceModel());
			currentRecord.setRemark(device.getDeviceSerial());
			currentRecord.setTripIndex(device.getTripIndex());
			currentRecord.setUnit(device.getUnit());
			currentRecord.setMode(device.getEntryMode());
			currentRecord.applyFormat(device.getDateFormat(),
					device.getTimeFormat());
		}
		recordsPage.showRecord(currentRecord);
		refreshFileList();
	}

	/**
	 * Loads the checked record by id. Only a successful load is shown, moves the pager to page
	 * index 1 and closes the panel; a null load still clears currentRecord but leaves the panel
	 * open.
	 */
	private void onOpenRecordClick(View view) {
		int selectedIndex = this.recordList.getCheckedItemPosition();
		if (selectedIndex > -1) {
			SavedFilesAdapter recordAdapter = (SavedFilesAdapter) this.recordList.getAdapter();
			int recordId = recordAdapter.getEntry(selectedIndex).id;
			currentRecord = recordStore.loadRecord(recordId);
			if (currentRecord != null) {
				currentRecord.applyFormat(device.getDateFormat(),
						device.getTimeFormat());
				recordsPage.showRecord(currentRecord);
				pager.setCurrentItem(1);
				hidePanel();
			}
		}
	}

	private void onCloseManagerClick(View view) {
		hidePanel();
	}

	/**
	 * Any row tap enables delete, open and export; the close button keeps whatever state
	 * refreshFileList gave it.
	 */
	private void onRecordItemSelected(AdapterView parent, View view,
			int position, long id) {
		deleteButton.setEnabled(true);
		openButton.setEnabled(true);
		exportButton.setEnabled(true);
	}

	/**
	 * The timer row is visible only while the timer switch is on.
	 */
	private void onTimerSwitchChanged(CompoundButton view, boolean isChecked) {
		timerLayout.setVisibility(isChecked ? View.VISIBLE : View.GONE);
	}

	/**
	 * The amp dialog accepts values from device.minCurrent to device.maxTarget in steps of
	 * device.stepCurrent, using the unit A that ampText carries.
	 */
	private void onAmpEditClick(View view) {
		showNumberDialog(ampText, R.string.current_value_percent,
				"A", device.minCurrent,
				device.maxTarget, device.stepCurrent);
	}

	private void onTimerEditClick(View view) {
		showNumberDialog(timerText, R.string.test_duration, "s",
				device.minTimer, device.maxTimer,
				device.timerStep);
	}

	private void onRecordNameEditClick(View view) {
		showNameDialog(recordNameText, R.string.record_name);
	}

	/**
	 * Stores the save-here flag at once, then sends only what differs from the device: the target
	 * current, the timer, one configuration for the mode, timer, BSG, auto-save and fan settings,
	 * and the record title.
	 */
	private void saveSetup(View view) {
		saveHereFlag = saveHereSwitch.isChecked();
		prefs.edit().putBoolean(savePrefKey, saveHereFlag).apply();
		// ampText and timerText hold an integer followed by its unit, as written by
		// populateSetupFields and applyNumberValue, so removing the unit leaves text that parseInt
		// accepts; "120 A" gives 120.
		int targetAmp = Integer.parseInt(
				ampText.getText().toString().replace("A", "").trim());
		if (targetAmp != device.getTargetCurrent()) {
			device.setTargetCurrent(targetAmp);
			device.sendCurrent();
		}
		int targetTimer = Integer.parseInt(
				timerText.getText().toString().replace("s", "").trim());
		if (targetTimer != device.getTargetTimer()) {
			device.setTargetTimer(targetTimer);
			device.sendTimer();
		}
		int ctrlMode = modeSpinner.getSelectedItemPosition();
		boolean timerEnabled = timerSwitch.isChecked();
		boolean bsgEnabled = bsgSwitch.isChecked();
		boolean autoSaveEnabled = autoSaveSwitch.isChecked();
		// Fan spinner position 0 means the cooler is on, matching the selection made in
		// populateSetupFields.
		boolean fanCooling = fanSpinner.getSelectedItemPosition() == 0;
		// The five settings travel in one configuration, so a change to any one of them sets all
		// five and sends them together.
		if (device.getMode() != ctrlMode
				|| device.isTimerEnabled() != timerEnabled
				|| device.isBsgEnabled() != bsgEnabled
				|| device.isAutoSave() != autoSaveEnabled
				|| device.isCooler() != fanCooling) {
			device.setMode(ctrlMode);
			device.setTimerEnabled(timerEnabled);
			device.setBsgEnabled(bsgEnabled);
			device.setAutoSave(autoSaveEnabled);
			device.setCooler(fanCooling);
			device.sendConfig();
		}
		String recordTitle = recordNameText.getText().toString();
		// The title is sent only when it differs from the device's record data, so an unchanged
		// name sends nothing.
		if (!device.getRecordData().equals(recordTitle)) {
			device.sendRecordTitle(recordTitle);
		}
		hidePanel();
	}

	private void cancelSetup(View view) {
		hidePanel();
	}

	/**
	 * Opens on recordDate's hour and minute; the picker is 24-hour only when the device time
	 * format is 4.
	 */
	private void showTimePicker() {
		Calendar calendar = new GregorianCalendar();
		calendar.setTime(recordDate);
		int hour24 = calendar.get(Calendar.HOUR_OF_DAY);
		int minute = calendar.get(Calendar.MINUTE);
		boolean is24Hour = device.getTimeFormat() == 4;
		TimePickerDialog timeDlg = new TimePickerDialog(activity, timeSetListener,
				hour24, minute, is24Hour);
		timeDlg.show();
	}

	/**
	 * Opens on recordDate's day; the picked date goes to dateSetListener.
	 */
	private void showDatePicker() {
		Calendar calendar = new GregorianCalendar();
		calendar.setTime(recordDate);
		int year = calendar.get(Calendar.YEAR);
		int month = calendar.get(Calendar.MONTH);
		int day = calendar.get(Calendar.DAY_OF_MONTH);
		DatePickerDialog dateDlg = new DatePickerDialog(activity, dateSetListener,
				year, month, day);
		dateDlg.show();
	}

	/**
	 * Replaces the container's content with the control-button row and keeps its buttons in fields
	 * that update and onLinkStateChanged later enable and disable. Start, save, print, setup and
	 * the six presets start disabled, and stop starts hidden, until device states arrive.
	 */
	@Override
	public void addPanel(LinearLayout container) {
		View panelView = View.inflate(activity,
				R.layout.mpk257_control_buttons, null);
		panelView.setLayoutParams(
				new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
						LinearLayout.LayoutParams.WRAP_CONTENT));
		container.removeAllViews();
		container.addView(panelView);
		ImageButton filterButton = panelView
				.findViewById(R.id.bt_filter);
		startButton = panelView.findViewById(
				R.id.bt_start);
		stopButton = panelView.findViewById(
				R.id.bt_stop);
		saveButton = panelView.findViewById(
				R.id.bt_save);
		setupButton = panelView.findViewById(
				R.id.bt_setup);
		printerButton = panelView.findViewById(
				R.id.bt_printer);
		button10 = panelView.findViewById(R.id.bt_10);
		button0 = panelView.findViewById(R.id.bt_0);
		button30 = panelView.findViewById(R.id.bt_30);
		button20 = panelView.findViewById(R.id.bt_20);
		button50 = panelView.findViewById(R.id.bt_50);
		button40 = panelView.findViewById(R.id.bt_40);
		// The presets pair up by step size: bt_0 and bt_10 lower and raise the fine step, bt_20
		// and bt_30 the medium step, and bt_40 and bt_50 the coarse step.
		button0.setOnClickListener(this::onPreset0Click);
		button10.setOnClickListener(this::onPreset10Click);
		button20.setOnClickListener(this::onPreset20Click);
		button30.setOnClickListener(this::onPreset30Click);
		button40.setOnClickListener(this::onPreset40Click);
		button50.setOnClickListener(this::onPreset50Click);
		button0.setEnabled(false);
		button10.setEnabled(false);
		button20.setEnabled(false);
		button30.setEnabled(false);
		button40.setEnabled(false);
		button50.setEnabled(false);
		setupButton.setOnClickListener(this::onSetupButtonClick);
		startButton.setOnClickListener(this::onStartClick);
		stopButton.setOnClickListener(this::onStopClick);
		printerButton.setOnClickListener(this::onPrintClick);
		saveButton.setOnClickListener(this::onSaveClick);

		filterButton.setVisibility(View.GONE);
		startButton.setEnabled(false);
		// Stop is enabled but hidden; onTestStartYesClick and the test states swap it in for the
		// start button.
		stopButton.setEnabled(true);
		stopButton.setVisibility(View.GONE);
		saveButton.setEnabled(false);
		printerButton.setEnabled(false);
		setupButton.setEnabled(false);
	}

	/**
	 * The fields are filled from the device first, so the panel opens on the current values and
	 * not on edits left from an earlier cancelled visit.
	 */
	private void onSetupButtonClick(View view) {
		populateSetupFields();
		showPanel(testSetupView);
	}

	/**
	 * Copies the device's setup into the panel. update also calls this on SETUP, CONF_AMP,
	 * CONF_TIMER and RECORD_DATA, so unsaved edits in an open panel are overwritten when those
	 * states arrive.
	 */
	private void populateSetupFields() {
		saveHereSwitch.setChecked(saveHereFlag);
		modeSpinner.setSelection(device.getMode());
		timerSwitch.setChecked(device.isTimerEnabled());
		bsgSwitch.setChecked(device.isBsgEnabled());
		autoSaveSwitch.setChecked(device.isAutoSave());
		fanSpinner.setSelection(device.isCooler() ? 0 : 1);
		// Locale.US keeps ASCII digits, which the unit stripping and parseInt in saveSetup and
		// applyNumberValue depend on.
		ampText.setText(String.format(Locale.US, "%d A",
				device.getTargetCurrent()));
		timerText.setText(String.format(Locale.US, "%d s",
				device.getTargetTimer()));
		recordNameText.setText(device.getRecordData());
	}

	private void onStartClick(View view) {
		// The warning appears only when saving on the phone and there is no open record or the
		// titles differ.
		if ((currentRecord == null
				|| !currentRecord.getSurveyor().equals(device.getRecordData())) && saveHereFlag) {
			showRecordNameWarning();
		} else {
			showTestStartDialog();
		}
	}

	private void onSaveClick(View view) {
		device.saveMeasurement();
	}

	private void onStopClick(View view) {
		device.requestStop();
	}

	private void onPrintClick(View view) {
		device.requestCalibration();
	}

	private void onPreset0Click(View view) {
		device.decrementFine();
	}

	private void onPreset10Click(View view) {
		device.incrementFine();
	}

	private void onPreset20Click(View view) {
		device.decrementMedium();
	}

	private void onPreset30Click(View view) {
		device.incrementMedium();
	}

	private void onPreset40Click(View view) {
		device.decrementCoarse();
	}

	private void onPreset50Click(View view) {
		device.incrementCoarse();
	}

	/**
	 * Edits target's text in a dialog. The input starts with the current text fully selected and
	 * the soft keyboard toggled on. Save copies a non-empty entry back and closes, while an empty
	 * entry keeps the dialog open; cancel hides the keyboard and closes without touching target.
	 */
	private void showNameDialog(TextView target, int titleResId) {
		Dialog dialog = new Dialog(activity);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setCanceledOnTouchOutside(false);
		dialog.setContentView(R.layout.main_dialog_name);
		if (dialog.getWindow() != null) {
			// MATCH_PARENT width gives the name field the full width of the screen.
			dialog.getWindow().getAttributes().width = WindowManager.LayoutParams.MATCH_PARENT;
		}
		EditText nameInput = dialog.findViewById(R.id.et_name);
		TextView messageView = dialog.findViewById(R.id.tv_message);
		messageView.setText(activity.getString(titleResId));
		nameInput.setText(target.getText().toString());
		nameInput.setSelection(0, nameInput.getText().length());
		nameInput.requestFocus();
		InputMethodManager inputManager = (InputMethodManager)
				activity.getSystemService(Context.INPUT_METHOD_SERVICE);
		if (inputManager != null) {
			inputManager.toggleSoftInput(InputMethodManager.HIDE_NOT_ALWAYS, 1);
		}
		dialog.findViewById(R.id.bt_save).setOnClickListener(
				v -> applyTextAndDismiss(nameInput, target, inputManager, dialog, v));
		dialog.findViewById(R.id.bt_cancel).setOnClickListener(
				v -> hideKeyboardAndDismiss(inputManager, nameInput, dialog, v));
		dialog.show();
	}

	/**
	 * Edits an integer shown with a unit, such as "30 s". The unit is stripped for editing, and
	 * the warning line shows the minimum, maximum and step; rounding and the range check happen in
	 * applyNumberValue when save is pressed.
	 */
	private void showNumberDialog(TextView target, int titleResId, String unit,
			int minValue, int maxValue, int step) {
		final Dialog dialog = new Dialog(activity);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setCanceledOnTouchOutside(false);
		dialog.setContentView(R.layout.main_dialog_number);
		if (dialog.getWindow() != null) {
			dialog.getWindow().setBackgroundDrawable(
					new ColorDrawable(Color.TRANSPARENT));
		}
		EditText valueInput = dialog.findViewById(
				R.id.et_number);
		TextView messageView = dialog
				.findViewById(R.id.tv_message);
		TextView warningView = dialog
				.findViewById(R.id.tv_warning);
		TextView unitLabel = dialog.findViewById(R.id.tv_unit);
		messageView.setText(activity.getString(titleResId));
		unitLabel.setText(unit);
		valueInput.setText(target.getText().toString().replace(unit, "").trim());
		valueInput.setSelection(0, valueInput.getText().length());
		valueInput.requestFocus();
		final InputMethodManager inputManager = (InputMethodManager)
				activity.getSystemService(Context.INPUT_METHOD_SERVICE);
		if (inputManager != null) {
			inputManager.toggleSoftInput(InputMethodManager.HIDE_NOT_ALWAYS, 1);
		}
		// Built from the range and step string resources and the given limits; applyNumberValue
		// recolours this same line when an entry is out of range.
		String range = activity.getString(R.string.range) + ": " + minValue + " " + unit
				+ " - " + maxValue + " " + unit
				+ " (" + activity.getString(R.string.step, step + " " + unit) + ")";
		warningView.setText(range);
		dialog.findViewById(R.id.bt_save).setOnClickListener(
				v -> applyNumberValue(valueInput, unit, step, minValue, maxValue,
						target, inputManager, dialog, warningView, v));
		dialog.findViewById(R.id.bt_cancel).setOnClickListener(
				v -> closeKeyboardAndDismiss(inputManager, valueInput, dialog, v));

		dialog.show();
	}

	private static void closeKeyboardAndDismiss(InputMethodManager inputManager,
			EditText input, Dialog dialog, View v) {
		if (inputManager != null) {
			inputManager.hideSoftInputFromWindow(input.getWindowToken(), 0);
		}
		dialog.dismiss();
	}

	/**
	 * An empty entry returns at once, leaving the dialog open and target unchanged.
	 */
	private static void applyTextAndDismiss(EditText input, TextView target,
			InputMethodManager inputManager, Dialog dialog, View v) {
		if (input.getText().toString().equals("")) {
			return;
		}
		target.setText(input.getText());
		if (inputManager != null) {
			inputManager.hideSoftInputFromWindow(input.getWindowToken(), 0);
		}
		dialog.dismiss();
	}

	private static void hideKeyboardAndDismiss(InputMethodManager inputManager,
			EditText input, Dialog dialog, View v) {
		if (inputManager != null) {
			inputManager.hideSoftInputFromWindow(input.getWindowToken(), 0);
		}
		dialog.dismiss();
	}

	/**
	 * Rounds the entry down to a multiple of step and writes it back as value plus unit, but only
	 * when it lies within minValue and maxValue inclusive; otherwise the range line turns to the
	 * warning colour and the dialog stays open. With step 10 and a range of 0 to 600, 605 becomes
	 * 600 and is accepted, while 615 becomes 610 and is rejected.
	 */
	private void applyNumberValue(EditText input, String unit, int step,
			int minValue, int maxValue, TextView target, InputMethodManager inputManager,
			Dialog dialog, TextView warningView, View v) {
		if (input.getText().toString().equals("")) {
			return;
		}
		int value = Integer.parseInt(
				input.getText().toString().replace(unit, "").trim());
		// round down to a multiple of the step
		value = value / step * step;
		if (value < minValue || value > maxValue) {
			warningView.setTextColor(
					activity.getResources().getColor(R.color.warning));
			return;
		}
		target.setText(value + " " + unit);
		if (inputManager != null) {
			inputManager.hideSoftInputFromWindow(input.getWindowToken(), 0);
		}
		dialog.dismiss();
	}

	/**
	 * Built on first use and reused afterwards. Yes starts the test through onTestStartYesClick;
	 * no and close only dismiss it.
	 */
	private void showTestStartDialog() {
		if (testStartDialog == null) {
			testStartDialog = new Dialog(activity);
			testStartDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			testStartDialog.setCanceledOnTouchOutside(false);
			testStartDialog.setContentView(R.layout.dialog_yes_no_white);
			if (testStartDialog.getWindow() != null) {
				testStartDialog.getWindow().setBackgroundDrawable(
						new ColorDrawable(Color.TRANSPARENT));
			}
			((TextView) testStartDialog.findViewById(R.id.dlg_title))
					.setText(R.string.md_warning_test_start);
			((ImageView) testStartDialog.findViewById(R.id.dlg_icon))
					.setImageResource(R.drawable.ic_warning);
			((TextView) testStartDialog.findViewById(R.id.message))
					.setText(activity.getResources()
							.getString(R.string.want_start_test)
							.toUpperCase());
			testStartDialog.findViewById(R.id.btn_no)
					.setOnClickListener(this::onTestStartNoClick);
			testStartDialog.findViewById(R.id.btn_close_dlg)
					.setOnClickListener(this::onTestStartCloseClick);
			Button okButton = testStartDialog.findViewById(R.id.btn_yes);
			okButton.setOnClickListener(this::onTestStartYesClick);
		}
		testStartDialog.show();
	}

	/**
	 * Built once, with a single OK button; the title bar, no and close buttons are hidden. update
	 * shows it on TEST_FINISHED.
	 */
	private void showTestFinishedDialog() {
		if (testFinishedDialog == null) {
			testFinishedDialog = new Dialog(activity);
			testFinishedDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			testFinishedDialog.setCanceledOnTouchOutside(false);
			testFinishedDialog.setContentView(R.layout.dialog_yes_no_white);
			if (testFinishedDialog.getWindow() != null) {
				testFinishedDialog.getWindow().setBackgroundDrawable(
						new ColorDrawable(Color.TRANSPARENT));
			}
			testFinishedDialog.findViewById(R.id.title_bar)
					.setVisibility(View.GONE);
			((TextView) testFinishedDialog.findViewById(R.id.message))
					.setText(R.string.md_test_finished);
			testFinishedDialog.findViewById(R.id.btn_no)
					.setVisibility(View.GONE);
			testFinishedDialog.findViewById(R.id.btn_close_dlg)
					.setVisibility(View.GONE);
			Button okButton = testFinishedDialog.findViewById(R.id.btn_yes);
			okButton.setText(R.string.ok);
			okButton.setOnClickListener(this::onTestFinishedOkClick);
		}
		testFinishedDialog.show();
	}

	/**
	 * Same layout as the finished dialog, with the cancelled message; update shows it on
	 * TEST_CANCELLED.
	 */
	private void showTestCancelledDialog() {
		if (testCancelledDialog == null) {
			testCancelledDialog = new Dialog(activity);
			testCancelledDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			testCancelledDialog.setCanceledOnTouchOutside(false);
			testCancelledDialog.setContentView(R.layout.dialog_yes_no_white);
			if (testCancelledDialog.getWindow() != null) {
				testCancelledDialog.getWindow().setBackgroundDrawable(
						new ColorDrawable(Color.TRANSPARENT));
			}
			testCancelledDialog.findViewById(R.id.title_bar)
					.setVisibility(View.GONE);
			((TextView) testCancelledDialog.findViewById(R.id.message))
					.setText(R.string.test_cancelled);
			testCancelledDialog.findViewById(R.id.btn_no)
					.setVisibility(View.GONE);
			testCancelledDialog.findViewById(R.id.btn_close_dlg)
					.setVisibility(View.GONE);
			Button okButton = testCancelledDialog.findViewById(R.id.btn_yes);
			okButton.setText(R.string.ok);
			okButton.setOnClickListener(this::onTestCancelledOkClick);
		}
		testCancelledDialog.show();
	}

	/**
	 * Has no close button, so it stays up until MessageHandler dismisses it on message 1 or 2 from
	 * the report writer; setStatusText writes progress into its status view.
	 */
	private void showProgressDialog() {
		if (progressDialog == null) {
			progressDialog = new Dialog(activity);
			progressDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			progressDialog.setCanceledOnTouchOutside(false);
			progressDialog.setContentView(R.layout.progress_bar);
			if (progressDialog.getWindow() != null) {
				progressDialog.getWindow().setBackgroundDrawable(
						new ColorDrawable(Color.TRANSPARENT));
			}
			((TextView) progressDialog.findViewById(R.id.dlg_title)).setText(
					R.string.please_wait);
			((TextView) progressDialog.findViewById(R.id.message)).setText(R.string.saving_data_in_pdf);
			progressDialog.findViewById(R.id.dlg_icon).setVisibility(View.GONE);
			progressDialog.findViewById(R.id.btn_close_dlg).setVisibility(View.GONE);
		}
		progressDialog.show();
	}

	/**
	 * Shown by onStartClick when saving on the phone with no open record or a record whose title
	 * differs from the device. Yes goes on to the start dialog, so this path needs two
	 * confirmations before a test starts.
	 */
	private void showRecordNameWarning() {
		if (warningDialog == null) {
			warningDialog = new Dialog(activity);
			warningDialog.requestWindowFeature(
					Window.FEATURE_NO_TITLE);
			warningDialog.setCanceledOnTouchOutside(false);
			warningDialog.setContentView(
					R.layout.dialog_yes_no_white);
			if (warningDialog.getWindow() != null) {
				warningDialog.getWindow().setBackgroundDrawable(
						new ColorDrawable(Color.TRANSPARENT));
			}
			((TextView) warningDialog.findViewById(
					R.id.dlg_title)).setText(
					R.string.warning);
			((ImageView) warningDialog.findViewById(
					R.id.dlg_icon)).setImageResource(
					R.drawable.ic_warning);
			((TextView) warningDialog.findViewById(
					R.id.message)).setText(
					activity.getResources().getString(
							R.string.diff_record_name).toUpperCase());
			warningDialog.findViewById(R.id.btn_no)
					.setOnClickListener(this::onWarningNoClick);
			warningDialog
					.findViewById(R.id.btn_close_dlg)
					.setOnClickListener(
							this::onWarningCloseClick);
			Button okButton = warningDialog.findViewById(R.id.btn_yes);
			okButton.setOnClickListener(this::onWarningYesClick);
		}
		warningDialog.show();
	}

	/**
	 * progressDialog must already exist; it is built by showProgressDialog, which
	 * startRecordUpload runs before starting the thread whose messages lead here.
	 */
	private void setStatusText(String text) {
		TextView statusView = progressDialog.findViewById(
				R.id.status);
		statusView.setText(text);
	}

	private void onWarningYesClick(View view) {
		showTestStartDialog();
		warningDialog.dismiss();
	}

	private void onWarningNoClick(View view) {
		warningDialog.dismiss();
	}

	private void onWarningCloseClick(View view) {
		warningDialog.dismiss();
	}

	/**
	 * The start and stop buttons are swapped at once, ahead of the TEST_STARTING state, which
	 * swaps them too.
	 */
	private void onTestStartYesClick(View view) {
		device.requestStart();
		startButton.setVisibility(View.GONE);
		stopButton.setVisibility(View.VISIBLE);
		testStartDialog.dismiss();
	}

	private void onTestStartNoClick(View view) {
		testStartDialog.dismiss();
	}

	private void onTestStartCloseClick(View view) {
		testStartDialog.dismiss();
	}

	private void onTestFinishedOkClick(View view) {
		testFinishedDialog.dismiss();
	}

	private void onTestCancelledOkClick(View view) {
		testCancelledDialog.dismiss();
	}

	/**
	 * Built once and shown on each AUTO_PILOT_ON state; only its OK button is visible.
	 */
	private void showLockedDialog() {
		if (lockedDialog == null) {
			lockedDialog = new Dialog(activity);
			lockedDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			lockedDialog.setCanceledOnTouchOutside(false);
			lockedDialog.setContentView(R.layout.dialog_yes_no_white);
			if (lockedDialog.getWindow() != null) {
				lockedDialog.getWindow().setBackgroundDrawable(
						new ColorDrawable(Color.TRANSPARENT));
			}
			((TextView) lockedDialog.findViewById(R.id.dlg_title))
					.setText(R.string.md_remote_control_locked);
			((ImageView) lockedDialog.findViewById(R.id.dlg_icon))
					.setImageResource(R.drawable.ic_warning);
			((TextView) lockedDialog.findViewById(R.id.message))
					.setText(activity.getResources().getString(
							R.string.md_remote_control_locked_explained));
			lockedDialog.findViewById(R.id.btn_no).setVisibility(View.GONE);
			lockedDialog.findViewById(R.id.btn_close_dlg).setVisibility(View.GONE);
			Button okButton = lockedDialog.findViewById(R.id.btn_yes);
			okButton.setText(R.string.ok);
			okButton.setOnClickListener(this::onLockedOkClick);
		}
		lockedDialog.show();
	}

	private void onLockedOkClick(View view) {
		lockedDialog.dismiss();
	}

	/**
	 * Sets the general-setup widgets from the device, using the inverse of the mappings in
	 * saveGeneralSetup, and shows recordDate in the device's formats. Any time format other than 4
	 * shows as position 1, which saveGeneralSetup sends back as 3.
	 */
	private void updateGeneralSetup() {
		autoConnectionSpinner.setSelection(device.isAutoConnect() ? 0 : 1);

		switch (device.getDateFormat()) {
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
		timeFormatSpinner.setSelection(device.getTimeFormat() != 4 ? 1 : 0);
		switch (device.getLanguage()) {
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
		dateText.setText(DisplayFormat.formatDateStyle(
				device.getDateFormat(), recordDate));
		timeText.setText(DisplayFormat.formatTimeOfDay(
				device.getTimeFormat(), recordDate));
		memoryText.setText(device.getFreeMemory());
	}

	private ListView findListView(int resId, View container) {
		return (ListView) container.findViewById(resId);
	}

	/**
	 * Loads the string array into the spinner found inside container; the closed spinner uses the
	 * platform item layout and the open list the app's own dropdown layout.
	 */
	private Spinner createSpinner(int spinnerId, int arrayId, View container) {
		ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(
				this.activity, arrayId, android.R.layout.simple_spinner_item);
		adapter.setDropDownViewResource(R.layout.simple_spinner_dropdown_item);
		Spinner spinner = (Spinner) container.findViewById(spinnerId);
		spinner.setAdapter(adapter);
		return spinner;
	}

	private LinearLayout findLinearLayout(int layoutId, View container) {
		return (LinearLayout) container.findViewById(layoutId);
	}

	private Switch findSwitch(int switchId, View container) {
		return (Switch) container.findViewById(switchId);
	}

	private TextView findTextView(int textId, View container) {
		return (TextView) container.findViewById(textId);
	}

	private ImageButton findImageButton(int buttonId, View container) {
		return (ImageButton) container.findViewById(buttonId);
	}

	private Button findButton(int buttonId, View container) {
		return (Button) container.findViewById(buttonId);
	}

	/**
	 * Runs on the erase-memory dialog's yes button: it sends device.requestClock, then closes the
	 * dialog.
	 */
	private void eraseMemoryAndClose(Dialog dialog, View v) {
		device.requestClock();
		dialog.dismiss();
	}

	/**
	 * Deletes the record at the row captured when the dialog opened, then reloads the list and the
	 * records page before closing the dialog.
	 */
	private void deleteRecordAndClose(int position, Dialog dialog, View v) {
		int recordId = ((SavedFilesAdapter) this.recordList.getAdapter()).getEntry(position).id;
		recordStore.deleteRecord(recordId);

		// When the deleted record is the open one, currentRecord is rebuilt from the device as an
		// unstored Survey, or set to null when the device has no title, so the records page stops
		// showing the deleted data.
		if (currentRecord != null && currentRecord.getCode() == recordId) {
			currentRecord = null;
			if (!device.getRecordData().equals("")) {
				currentRecord = new Survey();
				currentRecord.setSurveyor(device.getRecordData());
				currentRecord.setRank(device.getDeviceId());
				currentRecord.setInstrument(device.getDeviceModel());
				currentRecord.setRemark(device.getDeviceSerial());
				currentRecord.setTripIndex(device.getTripIndex());
				currentRecord.setUnit(device.getUnit());
				currentRecord.setMode(device.getEntryMode());

				currentRecord.applyFormat(device.getDateFormat(), device.getTimeFormat());
			}
		}
		recordsPage.showRecord(currentRecord);
		refreshFileList();
		dialog.dismiss();
	}

	/**
	 * Reloads the saved records in the device's display formats and checks the row of the open
	 * record. Clearing pendingRecordId means an export has to be chosen again after every reload.
	 * When the open record is found, delete, close and export are enabled and open keeps its
	 * state; when it is not found, or no record is open, all four buttons are disabled until a row
	 * is tapped.
	 */
	private void refreshFileList() {
		pendingRecordId = -1;
		SavedFilesAdapter recordAdapter = (SavedFilesAdapter) this.recordList.getAdapter();
		recordAdapter.setFormat(device.getDateFormat(),
				device.getTimeFormat());
		recordAdapter.setItems(recordStore.loadRecords());
		if (currentRecord != null) {
			int selectedIndex = recordAdapter.findPositionById(currentRecord.getCode());
			recordList.setItemChecked(selectedIndex, true);
			if (selectedIndex > -1) {
				deleteButton.setEnabled(true);
				closeButton.setEnabled(true);
				exportButton.setEnabled(true);
			} else {
				openButton.setEnabled(false);
				deleteButton.setEnabled(false);
				closeButton.setEnabled(false);
				exportButton.setEnabled(false);
			}
		} else {
			recordAdapter.findPositionById(-1);
			recordList.setItemChecked(-1, true);
			deleteButton.setEnabled(false);
			openButton.setEnabled(false);
			closeButton.setEnabled(false);
			exportButton.setEnabled(false);
		}
		recordAdapter.refresh();
		recordList.invalidateViews();
	}

	/**
	 * Clears and hides the overlay and re-enables the menu item, which prepareMenu must have set
	 * first.
	 */
	private void hidePanel() {
		if (overlayLayout != null) {
			overlayLayout.removeAllViews();
			overlayLayout.setVisibility(View.GONE);
			menuItem.setEnabled(true);
		}
	}

	/**
	 * Requires an open record with a positive code, because the annotation file is looked up by
	 * that code; the directories are prepared before the file is requested.
	 */
	private void openVoiceNote() {
		if (currentRecord == null || currentRecord.getCode() <= 0) {
			return;
		}
		recordStore.prepareDirectories(activity, deviceModel);
		File annotationFile = recordStore.getAnnotationFile(currentRecord.getCode());
		audioRecorder.setFile(annotationFile);
		audioRecorder.show(currentRecord.getSurveyor());
	}

	/**
	 * Same guard as openVoiceNote; the capture is given the record's photo file and reports its
	 * states back through onStateChanged.
	 */
	private void takePicture() {
		if (currentRecord == null || currentRecord.getCode() <= 0) {
			return;
		}
		recordStore.prepareDirectories(activity, deviceModel);
		File output = recordStore.getPhotoFile(currentRecord.getCode());
		pictureCapture.showPictureAsync(output);

	}

	/**
	 * Requires an open record with a positive code; tracking results come back through
	 * onGpsResult, which stores them into currentRecord.
	 */
	private void startGps() {
		if (currentRecord == null || currentRecord.getCode() <= 0) {
			return;
		}
		// An accuracy of 0 means no position is stored yet, so tracking starts; otherwise the
		// stored values are shown.
		if (currentRecord.getAccuracy() == 0) {
			gpsTracker.startTracking();
		} else {
			String[] texts = new String[] { currentRecord.longitudeText(),
					currentRecord.latitudeText(),
					currentRecord.altitudeText(),
					currentRecord.accuracyText() };
			gpsTracker.showGpsDetails(texts);
		}
	}

	/**
	 * Opens the map only for a record with a positive code and an accuracy above 0, that is one
	 * with a stored position. The marker carries the record title and coordinates, and the
	 * record's map snapshot file is passed along with it.
	 */
	private void showMap() {
		if (currentRecord == null || currentRecord.getCode() <= 0) {
			return;
		}
		if (currentRecord.getAccuracy() <= 0) {
			return;
		}
		GpsPoint point = new GpsPoint(currentRecord.getSurveyor(),
				currentRecord.getLongitude(),
				currentRecord.getLatitude(),
				currentRecord.altitudeText(),
				currentRecord.accuracyText());
		mapController.openWithMarker(
				recordStore.getMapSnapshotFile(currentRecord.getCode()),
				point);
	}

	/**
	 * Exports the record with id pendingRecordId, and does nothing unless that id is at least 1
	 * and the record loads. The progress dialog is shown on the calling thread, the PDF is built
	 * on a new thread, and the panel closes right away, before the report is done.
	 */
	private void startRecordUpload() {
		if (recordStore == null || pendingRecordId < 1) {
			return;
		}
		Survey record = recordStore.loadRecord(pendingRecordId);
		if (record == null) {
			return;
		}
		record.applyFormat(device.getDateFormat(), device.getTimeFormat());
		showProgressDialog();
		new Thread(() -> uploadRecordData(record)).start();
		hidePanel();
	}

	/**
	 * Runs off the UI thread; the report writer gets the record together with its photo and map
	 * snapshot files.
	 */
	private void uploadRecordData(Survey record) {
		reportWriter.generateReport(record, recordStore.getPhotoFile(record.getCode()),
				recordStore.getMapSnapshotFile(record.getCode()));
	}

	/**
	 * Turns report-writer messages into UI changes: what 0 carries a status string for the
	 * progress dialog, and what 1 or 2 closes it. Other codes are ignored. The controller is held
	 * through a WeakReference, so the handler does not keep it reachable.
	 */
	public static class MessageHandler extends Handler {
		private final WeakReference<MainController> controller;
		public MessageHandler(MainController controller) {
			this.controller = new WeakReference<>(controller);
		}

		@Override
		public void handleMessage(Message msg) {
			MainController ref = controller.get();
			switch (msg.what) {
				case 0:
					ref.setStatusText((String) msg.obj);
					break;
				case 1:
				case 2:
					ref.progressDialog.dismiss();
					break;
				default:
					break;
			}
		}
	}

	/**
	 * Rebuilds the pager and its tabs. testPage and recordsPage come from the new adapter and
	 * update uses both, so they stay unset when the activity has no pager view.
	 */
	@Override
	public void clearResults() {
		MainPagerAdapter adapter = new MainPagerAdapter(activity.getSupportFragmentManager(),
				activity.getBaseContext());
		pager = (ViewPager) activity.findViewById(R.id.pager);
		if (pager == null) {
			return;
		}
		pager.setAdapter(adapter);
		// Keeping up to four pages on each side alive keeps the two fragments held in fields from
		// being destroyed while the user swipes.
		pager.setOffscreenPageLimit(4);
		testPage = adapter.getAnalogFragment();
		recordsPage = adapter.getTableFragment();
		SlidingTabLayout tabs = (SlidingTabLayout) activity.findViewById(R.id.sliding_tabs);
		tabs.setDistributeEvenly(true);
		tabs.setCustomTabView(R.layout.custom_tab, 0);
		tabs.setBackground(activity.getResources().getDrawable(R.drawable.chamfer_black_top));
		tabs.setCustomTabColorizer(new SlidingTabLayout.TabColorizer() {
			@Override
			public int getIndicatorColor(int position) {
				return Color.GRAY;
			}
		});
		tabs.setViewPager(pager);
	}

	/**
	 * Hides details, save and export in the given page and wires map, manager, picture, GPS and
	 * record. update and onLinkStateChanged enable and disable these buttons, so this must run
	 * before device states arrive.
	 */
	@Override
	public void showPage(int pageResId) {
		LinearLayout layout = (LinearLayout) activity.findViewById(pageResId);
		layout.findViewById(R.id.bt_details).setVisibility(View.GONE);
		layout.findViewById(R.id.bt_save).setVisibility(View.GONE);
		layout.findViewById(R.id.bt_export).setVisibility(View.GONE);
		mapButton = layout.findViewById(R.id.btn_map);
		mapButton.setOnClickListener(this::onMapClick);
		managerButton = layout.findViewById(R.id.bt_manager);
		managerButton.setOnClickListener(this::onManagerClick);
		pictureButton = layout.findViewById(R.id.bt_picture);
		pictureButton.findViewById(R.id.bt_picture)
				.setOnClickListener(this::onPictureClick);
		gpsButton = layout.findViewById(R.id.bt_gps);
		gpsButton.setOnClickListener(this::onGpsClick);
		recordButton = layout.findViewById(R.id.bt_record);
		recordButton.setOnClickListener(this::onRecordClick);
	}

	/**
	 * The map, picture, GPS and record clicks each run their action when Main's permission flag is
	 * set, and otherwise ask Main for the permission with a code. onPermissionGranted maps the
	 * same code back: 200 voice note, 201 picture, 202 GPS, 205 map.
	 */
	private void onMapClick(View view) {
		if (Main.storagePermission) {
			showMap();
		} else {
			((Main) activity).requestPermissions(205);
		}
	}

	/**
	 * The list is reloaded before the panel opens, so it shows recent deletions and checks the
	 * open record's row.
	 */
	private void onManagerClick(View v) {
		refreshFileList();
		showPanel(filesManagerView);
	}

	private void onPictureClick(View view) {
		if (Main.cameraPermission) {
			takePicture();
		} else {
			((Main) activity).requestPermissions(201);
		}
	}

	private void onGpsClick(View view) {
		if (Main.locationPermission) {
			startGps();
		} else {
			((Main) activity).requestPermissions(202);
		}
	}

	private void onRecordClick(View view) {
		if (Main.audioPermission) {
			openVoiceNote();
		} else {
			((Main) activity)
					.requestPermissions(200);
		}
	}

	@Override
	public void setDisplayFormats(int dateFormat, int timeFormat) {
		device.setDateFormat(dateFormat);
		device.setTimeFormat(timeFormat);
	}

	/**
	 * Raw replies go to MeterController, which parses them and notifies update with a State.
	 */
	@Override
	public void handleResponse(int code, String message) {
		device.handleResponse(code, message);
	}

	/**
	 * Status 0 shows the wait image and disables the GPS button. Status 1 copies the four strings
	 * into currentRecord, saves it and shows it again, then falls into status 2, which restores
	 * the GPS image and enables the button. A status 1 with no result or no open record only
	 * restores the button.
	 */
	@Override
	public void onGpsResult(int status, String[] result) {
		switch (status) {
			case 0:
				statusIndicator.setImageButtonImage(gpsButton,
						R.drawable.ic_wait, false);
				break;
			case 1:
				// The four result strings are longitude, latitude, altitude and accuracy, in
				// that order. Each one must parse as a double.
				if (result != null && currentRecord != null) {
					currentRecord.setLongitude(Double.parseDouble(result[0]));
					currentRecord.setLatitude(Double.parseDouble(result[1]));
					currentRecord.setAltitude(Double.parseDouble(result[2]));
					currentRecord.setAccuracy(Double.parseDouble(result[3]));
					recordStore.saveRecord(currentRecord);
					recordsPage.showRecord(currentRecord);
				}
			case 2:
				statusIndicator.setImageButtonImage(gpsButton,
						R.drawable.ic_gps_states, true);
				break;
		}
	}

	/**
	 * Only the first call stores the item; later calls keep it whatever menu or id they pass.
	 */
	@Override
	public void prepareMenu(Menu menu, int itemId) {
		if (menuItem == null) {
			menuItem = menu.findItem(itemId);
		}
	}

	/**
	 * Hands the packet to Main, which writes it out as a request.
	 */
	@Override
	public void send(Command packet) {
		sendFrameToMain(packet);
	}

	@Override
	public void setAutoConnect(boolean state) {
		device.setAutoConnect(state);
	}

	/**
	 * Builds a status command on each call, with power mode off.
	 */
	@Override
	public Command getStatusPoll() {
		return deviceSession.controls.setPowerMode(false);
	}

	/**
	 * Link state 2 asks the device for measurements and locks the presets and the menu. States 0
	 * and 5 reset the screen to disconnected: the test page and the device's record data are
	 * cleared, the test controls are disabled, the record tools stay enabled and any open panel is
	 * closed. Other values are ignored.
	 */
	@Override
	public void onLinkStateChanged(int itemId) {
		switch (itemId) {
			case 2:
				device.requestMeasurements();
				button0.setEnabled(false);
				button10.setEnabled(false);
				button20.setEnabled(false);
				button30.setEnabled(false);
				button40.setEnabled(false);
				button50.setEnabled(false);
				menuItem.setEnabled(false);
				break;
			case 0:
			case 5:
				setStatusIndicator(activity.getString(R.string.disconnected),
						R.drawable.chamfer_small_black, false);
				if (testPage != null) {
					testPage.resetViews();
				}
				device.clearRecordData();
				startButton.setVisibility(View.VISIBLE);
				stopButton.setVisibility(View.GONE);
				startButton.setEnabled(false);
				printerButton.setEnabled(false);
				setupButton.setEnabled(false);
				saveButton.setEnabled(false);
				button0.setEnabled(false);
				button10.setEnabled(false);
				button20.setEnabled(false);
				button30.setEnabled(false);
				button40.setEnabled(false);
				button50.setEnabled(false);
				menuItem.setEnabled(false);
				managerButton.setEnabled(true);
				recordButton.setEnabled(true);
				pictureButton.setEnabled(true);
				gpsButton.setEnabled(true);
				mapButton.setEnabled(true);
				hidePanel();
				break;
			default:
				break;
		}
	}

	public void sendFrameToMain(Command f_) {
		((Main) activity).writeRequest(f_);
	}

	/**
	 * Asks the device for its memory map and hardware; the replies come back through
	 * handleResponse and update.
	 */
	@Override
	public void onOptionsSelected() {
		device.requestMemoryMap();
		device.requestHardware();
	}

	/**
	 * Runs the action that was waiting for a permission, chosen by the request code its click
	 * handler passed to Main; other codes do nothing.
	 */
	@Override
	public void onPermissionGranted(int modeCode) {
		switch (modeCode) {
			case 204:
				startRecordUpload();
				break;
			case 200:
				openVoiceNote();
				break;
			case 201:
				takePicture();
				break;
			case 202:
				startGps();
				break;
			case 205:
				showMap();
				break;
			default:
				break;
		}
	}

	/**
	 * Posts to the UI thread, so the picture button changes there whichever thread the capture
	 * callback used.
	 */
	@Override
	public void onStateChanged(final int captureState) {
		activity.runOnUiThread(() -> updatePictureState(captureState));
	}

	/**
	 * State 1 shows the picture image and enables the button, state 0 shows the wait image and
	 * disables it, and other states change nothing.
	 */
	private void updatePictureState(int captureState) {
		switch (captureState) {
			case 1:
				this.statusIndicator.setButtonImage(R.id.bt_picture,
						R.drawable.ic_picture_states, true);
				break;
			case 0:
				this.statusIndicator.setButtonImage(R.id.bt_picture,
						R.drawable.ic_wait, false);
				break;
			default:
				break;
		}
	}

	/**
	 * Forwards to Main only when the message, colour or spinner differs from the last forwarded
	 * values, so two READING_SETUP states in a row reach Main only once.
	 */
	private void setStatusIndicator(String message, int colorResId, boolean spinning) {
		if (this.statusText.equals(message)
				&& statusColor == colorResId
				&& statusBusy == spinning) {
			return;
		}
		this.statusText = message;
		statusColor = colorResId;
		statusBusy = spinning;
		((Main) activity).showStatus(message, colorResId, spinning);
	}

	@Override
	public boolean isAutoConnect() {
		return device.isAutoConnect();
	}

	/**
	 * Stops GPS tracking and releases the picture capture; either may be null-checked away.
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
	 * Acts only on State notifications from a MeterController; each state changes the status line,
	 * buttons, pages or currentRecord. For records, RECORD_DATA opens or replaces currentRecord,
	 * RT_TEST_NUM adds a shot to it, RT_DATE dates that shot, and SAVED_MEASUREMENT adds the
	 * reading.
	 */
	@Override
	@SuppressLint("SetTextI18n")
	public void update(Observable o, Object arg) {
		if (o instanceof MeterController && arg instanceof MeterController.State) {
			MeterController.State state = (MeterController.State) arg;
			switch (state) {
				// A yellow, spinning status is shown while the device's setup is read.
				case READING_SETUP:
					setStatusIndicator(activity.getString(R.string.syncing),
							R.drawable.chamfer_small_yellow, true);
					break;
				case SETUP:
				case CONF_AMP:
				case CONF_TIMER:
					// Setup and configuration states refresh the test page and overwrite the setup
					// fields with the device's values.
					testPage.showTestState(device);
					populateSetupFields();
					break;
				case STANDY_BY:
				case TEST_CANCELLED:
				case TEST_FINISHED:
					// Finished and cancelled tests show their dialog instead of the green ready
					// status; all three states then return the buttons to the idle layout.
					if (state == MeterController.State.TEST_FINISHED) {
						showTestFinishedDialog();
					} else if (state == MeterController.State.TEST_CANCELLED) {
						showTestCancelledDialog();
					} else {
						setStatusIndicator(activity.getString(R.string.ready),
								R.drawable.chamfer_small_green, false);
					}
					testPage.resetGaugeToZero();
					startButton.setVisibility(View.VISIBLE);
					startButton.setEnabled(true);
					stopButton.setVisibility(View.GONE);
					saveButton.setEnabled(true);
					printerButton.setEnabled(true);
					setupButton.setEnabled(true);
					// Presets are enabled only by TEST_RUNNING, so the idle layout disables them.
					button0.setEnabled(false);
					button10.setEnabled(false);
					button20.setEnabled(false);
					button30.setEnabled(false);
					button40.setEnabled(false);
					button50.setEnabled(false);
					menuItem.setEnabled(true);
					managerButton.setEnabled(true);
					gpsButton.setEnabled(true);
					pictureButton.setEnabled(true);
					recordButton.setEnabled(true);
					mapButton.setEnabled(true);
					break;
				// Setup and the record tools stay locked for the whole test and are unlocked by
				// the idle states or a disconnect.
				case TEST_STARTING:
					setStatusIndicator(activity.getString(R.string.md_warning_test_start),
							R.drawable.chamfer_small_yellow, true);
					startButton.setVisibility(View.GONE);
					stopButton.setVisibility(View.VISIBLE);
					setupButton.setEnabled(false);
					testPage.clearTestValues();
					managerButton.setEnabled(false);
					gpsButton.setEnabled(false);
					pictureButton.setEnabled(false);
					recordButton.setEnabled(false);
					mapButton.setEnabled(false);
					break;
				case TEST_RUNNING:
					setStatusIndicator(activity.getString(R.string.running),
							R.drawable.chamfer_small_red, true);
					startButton.setVisibility(View.GONE);
					stopButton.setVisibility(View.VISIBLE);
					setupButton.setEnabled(false);
					menuItem.setEnabled(false);
					// Presets are enabled only in mode 1 and only while auto-pilot is off;
					// AUTO_PILOT_ON disables them again.
					if (device.getMode() == 1 && !device.isAutoPilotOn()) {
						button0.setEnabled(true);
						button10.setEnabled(true);
						button20.setEnabled(true);
						button30.setEnabled(true);
						button40.setEnabled(true);
						button50.setEnabled(true);
					}
					managerButton.setEnabled(false);
					gpsButton.setEnabled(false);
					pictureButton.setEnabled(false);
					recordButton.setEnabled(false);
					mapButton.setEnabled(false);
					break;
				// Locks start, save, print, setup and the menu but leaves the stop button and
				// presets as they were.
				case BUSY:
					setStatusIndicator(activity.getString(R.string.wait),
							R.drawable.chamfer_small_yellow, true);
					startButton.setEnabled(false);
					saveButton.setEnabled(false);
					printerButton.setEnabled(false);
					setupButton.setEnabled(false);
					menuItem.setEnabled(false);
					break;
				case SAVING_MEASUREMENT:
					setStatusIndicator(activity.getString(R.string.saving),
							R.drawable.chamfer_small_yellow, true);
					break;
				case SAVED_MEASUREMENT:
					// A reading is kept only when a record with a current shot exists, and is
					// written to recordStore only when saving on the phone; otherwise it lives
					// only in memory and on the records page.
					if (currentRecord != null && currentRecord.getLastShot() != null) {
						currentRecord.getLastShot().addReading(device.getBlockResult());
						recordsPage.addResult(device.getBlockResult(), device.isBsgEnabled(), true);
						if (saveHereFlag) {
							recordStore.saveRecord(currentRecord);
						}
					}
					break;
				case CONFIG_CHANGED:
					setStatusIndicator(activity.getString(R.string.md_configurations_changed),
							R.drawable.chamfer_small_yellow, true);
					break;
				case RECORD_DATA:
					// A new Survey is built when no record is open or the device title changed;
					// with a matching title the open record, perhaps loaded from storage, is kept.
					if (currentRecord == null
							|| !currentRecord.getSurveyor().equals(device.getRecordData())) {
						currentRecord = new Survey();
						currentRecord.setSurveyor(device.getRecordData());
						currentRecord.setRank(device.getDeviceId());
						currentRecord.setInstrument(device.getDeviceModel());
						currentRecord.setRemark(device.getDeviceSerial());
						currentRecord.setTripIndex(device.getTripIndex());
						currentRecord.setUnit(device.getUnit());
						currentRecord.setMode(device.getEntryMode());
						currentRecord.applyFormat(device.getDateFormat(), device.getTimeFormat());
						recordsPage.showRecord(currentRecord);
					}
					testPage.showTestState(device);
					// currentRecord is non-null here, since the block above creates one whenever
					// it was null.
					recordsPage.showRecordName(currentRecord.getSurveyor());
					populateSetupFields();
					break;
				case RT_TEST_NUM:
					// RT_TEST_NUM adds the shot that the later RT_DATE and SAVED_MEASUREMENT
					// states fill in, so those states rely on it arriving first. A test started
					// with no open record only shows its readings.
					if (currentRecord != null) {
						currentRecord.addShot(device.getTestNumber());
						currentRecord.setLastMode(device.getMode());
						currentRecord.setLastTimerEnabled(device.isTimerEnabled());
						currentRecord.setLastTimer(device.getTargetTimer());
						currentRecord.setLastBsgEnabled(device.isBsgEnabled());
					}
					testPage.showReading(device);
					recordsPage.showTestNumber(device.getTestNumber());
					break;
				case RT_DATE:
					// Dates the shot added by RT_TEST_NUM and shows it on the records page.
					if (currentRecord != null) {
						currentRecord.setLastDate(device.getTestDate());
						recordsPage.showShot(currentRecord.getLastShot());
					}
					break;
				case RT_MEASUREMENT:
					testPage.showReading(device);
					break;
				case FREE_MEMORY:
					memoryText.setText(device.getFreeMemory());
					break;
				case DATE:
					// The device's date becomes recordDate, the object that saveGeneralSetup
					// compares by reference to see whether a picker changed it; the panel then
					// opens on the device's current settings.
					recordDate = device.getDeviceDate();
					updateGeneralSetup();
					showPanel(generalSetupView);
					break;
				case DEVICE_INFO:
					// Device info starts the setup read. Id 105 shows the printer button and hides
					// the fan row, id 215 does the opposite, and any other id leaves both as they
					// were. The general setup is rebuilt here because its language list needs
					// device.isBilingual.
					device.requestSetup();
					if (device.getDeviceId() == 105) {
						printerButton.setVisibility(View.VISIBLE);
						fanLayout.setVisibility(View.GONE);
					} else if (device.getDeviceId() == 215) {
						printerButton.setVisibility(View.GONE);
						fanLayout.setVisibility(View.VISIBLE);
					}
					initGeneralSetup();
					break;
				case AUTO_PILOT_ON:
					// Shows the lock dialog and disables save, print and the six presets.
					showLockedDialog();
					saveButton.setEnabled(false);
					printerButton.setEnabled(false);
					button0.setEnabled(false);
					button10.setEnabled(false);
					button20.setEnabled(false);
					button30.setEnabled(false);
					button40.setEnabled(false);
					button50.setEnabled(false);
					break;
				default:
					break;
			}
		}
	}

	/**
	 * Puts one view into the overlay in place of any other and disables the menu item until
	 * hidePanel; a null view leaves the overlay unchanged.
	 */
	private void showPanel(View contentView) {
		if (overlayLayout != null && contentView != null) {
			overlayLayout.removeAllViews();
			overlayLayout.addView(contentView);
			overlayLayout.setVisibility(View.VISIBLE);
			menuItem.setEnabled(false);
		}
	}
}
