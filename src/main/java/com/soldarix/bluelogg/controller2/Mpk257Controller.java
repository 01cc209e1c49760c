/*
 * Acts as the remote-control screen for one meter model. Button clicks become Command objects sent
 * through the Main activity, and handleResponse dispatches each reply by operation code. Replies
 * update the shared MeterState in settings, the gauge fragment, the results table and the
 * BlueLogDatabase store. Flags such as testRunning, saving, autoFinish, startPending and
 * configChanged carry the flow from one reply to the next. Settings, save options, the file
 * manager and the locked message all share the overlay frame. addPanel and showPage must run
 * before prepareMenu, and clearResults must run before replies or the 500 ms toolbar refresh touch
 * the fragments.
 */
package com.soldarix.bluelogg.controller2;

import android.animation.ValueAnimator;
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
import android.text.InputFilter;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import androidx.viewpager.widget.ViewPager;

import com.soldarix.bluelogg.AppUtils;
import com.soldarix.bluelogg.Main;
import com.soldarix.bluelogg.TestScreen;
import com.soldarix.bluelogg.extended.ButtonEnabler;
import com.soldarix.bluelogg.extended.FrameLogger;
import com.soldarix.bluelogg.extended.GpsPoint;
import com.soldarix.bluelogg.extended.GpsTracker;
import com.soldarix.bluelogg.extended.MapController;
import com.soldarix.bluelogg.extended.PdfExporter;
import com.soldarix.bluelogg.extended.PictureCapture;
import com.soldarix.bluelogg.extended.RangeInputFilter;
import com.soldarix.bluelogg.extended.SlidingTabLayout;
import com.soldarix.meter.Command;
import com.soldarix.device.protocol.MeterProtocol;
import com.soldarix.device.protocol.MeterState;
import com.soldarix.device.protocol.Reading;
import com.soldarix.device.protocol.Reading2;
import com.soldarix.device.protocol.UnitFormat;
import com.sourcetronic.remote.R;

import java.io.File;
import java.lang.ref.WeakReference;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;

/**
 * This is a class that abstracts up the remote control for the MPK257 device
 * in order to present a common interface to the main activity class which
 * has to handle all types of controllers in the same way.
 */
public class Mpk257Controller extends TestScreen implements GpsTracker.GpsCallback, PictureCapture.StateListener {

    /**
     * Tag for the Log calls; the saved-result branch of handleResponse logs each received block
     * under it.
     */
    private final String logTag = "mpk257.Controller";

    /**
     * progressDialog is built on first use by showProgressDialog and dismissed by
     * ControllerHandler messages 1 and 2; finishedDialog is built once by showTestFinishedDialog
     * and reused on every later call.
     */
    private Dialog progressDialog, finishedDialog;

    /**
     * Static and set by each constructor call, so the latest controller's model names the shared
     * preferences file and the database.
     */
    public static String deviceModel;
    public static String deviceSerial;

    /**
     * Two-digit zero padding for the minutes and seconds fields of the timer label, e.g. 5 becomes
     * "05" and 90 stays "90".
     */
    private DecimalFormat numberFormat = new DecimalFormat("00");

    /** Protocol version from which the device reports the current level */
    private int stageThreshold = 3;

    /** Controller layout identifier */
    private int controlLayoutId = R.layout.mpk257_control_buttons;

    /** Layout for the device settings */
    private int generalLayoutId = R.layout.main_fgr_general_setup;

    /** Layout for the test settings */
    private int testLayoutId = R.layout.mpk257_fgr_test_setup;

    /** Layout for the message to choose where the next result is saved */
    private int saveLayoutId = R.layout.mpk257_dialog_save;

    /** Fragments used to display the results */
    private MeasureFragment view;
    /**
     * Table fragment from the current pager adapter; replaced on every clearResults call, so
     * references to an older one go stale.
     */
    private TableFragment storage;
    /**
     * Set by clearResults; loadSelectedFile uses it to switch to the table page.
     */
    private ViewPager pager;

    /**
     * Menu and item id handed over by prepareMenu; readMenuItem is resolved from them on first
     * use.
     */
    private Menu menu;
    private int menuItemId;

    /** Android activity that is the parent of the device instruments */
    private androidx.fragment.app.FragmentActivity activity;

    /** Current buttons layout and toolbar layout */
    private LinearLayout currentLayout, overlayLayout;

    /** Helper classes */
    private ButtonEnabler buttonStates;
    /**
     * Picture helper; it reports its state back through onStateChanged because this class is
     * registered as its listener.
     */
    private PictureCapture pictureCapture;
    /**
     * Reports location results back through onGpsResult.
     */
    private GpsTracker gpsTracker;
    /**
     * Opened by openVoiceNote with the annotation file of the current object.
     */
    private PdfExporter audioRecorder;

    /** Helper class for showing the location of the objects under test */
    private MapController mapHelper;

    /** Views for the device settings, the test settings and the save options */
    private View deviceView, settingsView, saveView;

    /** Controller command buttons */
    private ImageButton setupButton, printerButton, saveButton, filterButton;
    /**
     * Button ids and actions differ in order: bt_0 subtracts 1, bt_10 adds 1, bt_20 subtracts 25,
     * bt_30 adds 25, bt_40 subtracts 50 and bt_50 adds 50 to pendingOffset.
     */
    private ImageButton range0Button, range10Button, range20Button, range30Button, range40Button, range50Button;
    /**
     * Start and stop occupy the same place; setButtonsEnabled and reply 10 show one and hide the
     * other.
     */
    private Button startButton, stopButton;
    private ImageButton recordButton, pictureButton, gpsButton, mapButton;
    /**
     * Disabled while general parameters are read and enabled again by reply 18, by reply -4 on its
     * record-reading path, or by the ready buttons of the settings overlays.
     */
    private MenuItem readMenuItem;

    /** Animations for the toolbar and the current buttons */
    private ValueAnimator collapseAnimator, expandAnimator;

    /** Current measurement */
    private Reading2 currentMeasurement;

    /** Current object record in the data base */
    private BlueLogDatabase.ObjectRecord currentObject;

    /** Primary key of the test in the data base that holds the current measurement */
    private int measurementIndex = -1;

    /** Handler for refreshing the state of the toolbar buttons */
    private ControllerHandler handler;

    /** Number of results in the memory of the device */
    private int memoryCount;

    /** Firmware version read from the instrument */
    static int firmwareVersion;

    static int defaultSelection = 2;

    /** Offset to increase or decrease the sample rate */
    private int pendingOffset = 0;

    /** Packet format for this device */
    private MeterProtocol memoryMap = new MeterProtocol();

    /** Numeric values for the current state of the device */
    private MeterState settings = new MeterState();

    /** Shared preferences editor */
    private SharedPreferences preferences;
    /**
     * One editor is created in the constructor and reused for every putBoolean and commit in the
     * class.
     */
    private SharedPreferences.Editor preferencesEditor;

    /** Limits for this controller */
    private static final int MIN_TIMER = 30;
    /**
     * The timer limits are in seconds, so 5400 s is the 90-minute maximum that showTimerDialog
     * derives by dividing by 60.
     */
    private static final int MAX_TIMER = 5400;
    /**
     * Percent bounds for the auto-current threshold entered by onAutoAmpClick.
     */
    private static final int MIN_AUTO_AMP = 20;
    private static final int MAX_AUTO_AMP = 100;
    /**
     * Bounds in ppm for the custom metal coefficient; the signed dialog accepts negative values
     * down to the minimum.
     */
    private static final int MIN_CUSTOM = -50000;
    private static final int MAX_CUSTOM = 50000;

    /** Database to hold the saved objects */
    private BlueLogDatabase objectStore;

    /** True when a test is currently running */
    private boolean testRunning = false;

    /** True when the test settings have to be shown after reading the parameters */
    private boolean startPending = false;

    /** True when a save request was made from the save button */
    private boolean saving = false;

    /** True while the locked message is shown */
    private boolean overlayShown = false;

    /**
     * Set when a status frame reports flag E; the next reply 17 clears it and sets the status to
     * ready.
     */
    private boolean configChanged = false;

    /** True if we want to show the dialog to choose the destination of the result */
    private boolean showSaveDialog;

    /** True if we want to store the new results of a test in the same object */
    private boolean saveInSameObject;

    /** True while the results of a finished test are being read */
    private boolean autoFinish = false;

    /** True once the sample count was written in the auto mode */
    private boolean autoStartLogged = false;

    /** Values shown in the temperature range spinner */
    private String[] tempLabels;

    /**
     * @param activity parent activity
     * @param buttons helper to enable and disable the buttons
     * @param model device model
     * @param serial device serial
     */
    @SuppressLint("CommitPrefEdits")
    public Mpk257Controller(androidx.fragment.app.FragmentActivity  activity,  ButtonEnabler buttons, String model, String serial) {

        // The activity is stored before anything else because every helper and view built below
        // needs it.
        this.activity = activity;
        // Sets the static protocol mode; reply -9 later overwrites it with the value parsed from
        // the device.
        MeterProtocol.setMode(4);

        // The three overlay views are inflated once and reused each time their overlay opens, so
        // their widgets keep earlier text unless the show methods overwrite it.
        deviceView = View.inflate(activity, generalLayoutId, null);
        settingsView = View.inflate(activity, testLayoutId, null);
        saveView = View.inflate(activity, saveLayoutId, null);

        this.buttonStates = buttons;

        // The capture helper is created and then attached with this controller as its state
        // listener.
        this.pictureCapture = PictureCapture.create();
        this.pictureCapture.attach(activity, this);

        // The GPS tracker receives this controller as its callback, so results come back through
        // onGpsResult.
        this.gpsTracker = new GpsTracker(this, activity);
        this.audioRecorder = new PdfExporter(activity);
        this.mapHelper = new MapController(activity);

        // Set the timer to refresh the toolbar buttons
        this.handler = new ControllerHandler(this);
        // The runnable posts itself again, so the refresh keeps running every 500 ms until stop()
        // removes it.
        this.handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                refreshButtonStates();
                handler.postDelayed(this, 500L);
            }
        }, 500L);

        // Model and serial must be stored before the preferences, the measurement and the database
        // are created, because all three are built from them.
        deviceModel = model;
        deviceSerial = serial;
        // Preferences are kept per device model, so each instrument remembers its own save options.
        preferences = activity.getSharedPreferences("BLUELOGG" + deviceModel, Context.MODE_PRIVATE);
        // The editor is kept for later commits, so save choices are written without calling edit
        // again.
        preferencesEditor = preferences.edit();
        // Both save options default to true when the device has no stored preferences yet.
        showSaveDialog = preferences.getBoolean("showDialogSaveOptions", true);
        saveInSameObject = preferences.getBoolean("saveInSameObject", true);

        // The running measurement starts empty; later copies reuse its getName and getLabel
        // values.
        currentMeasurement = new Reading2(deviceModel, deviceSerial);
        objectStore  = new BlueLogDatabase(activity, deviceModel);

        FrameLogger.logLevel = 0;

    }

    /**
     * The cast assumes the id belongs to a LinearLayout; any other view type throws
     * ClassCastException.
     */
    private LinearLayout findLayout(int id, View parentLayout) {
        return (LinearLayout) parentLayout.findViewById(id);
    }

    /**
     * A new adapter is set on every call, so reopening an overlay resets the spinner to position 0
     * until the caller selects the stored value again.
     */
    private Spinner createSpinner(int id, int arrayId, View LayoutRoot) {
        // Create an ArrayAdapter using the string array and a default spinner layout
        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(activity,
                arrayId, android.R.layout.simple_spinner_item);
        // Specify the layout to use when the list of choices appears
        adapter.setDropDownViewResource(R.layout.simple_spinner_dropdown_item);

        // Apply the adapter to the spinner
        Spinner spinner = LayoutRoot.findViewById(id);
        // Replacing the adapter also drops the old choices, so the array resource fully defines
        // what the spinner offers.
        spinner.setAdapter(adapter);

        return spinner;
    }

    /**
     * Same as createSpinner but backed by an in-memory array; used where the choices depend on
     * firmware or on unit formats.
     */
    private Spinner createSpinnerFromArray(int id, String[] options, View LayoutRoot) {

        Spinner spinner = LayoutRoot.findViewById(id);
        // The adapter wraps the given array, so later edits to the array's entries show after
        // notifyDataSetChanged, which the temperature unit listener uses.
        ArrayAdapter adapter = new ArrayAdapter(activity, android.R.layout.simple_spinner_item, options);
        adapter.setDropDownViewResource(R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(adapter);

        return spinner;
    }

    /**
     * Update listener for expandAnimator: each frame writes the animated value into the height of
     * the current-buttons row and sets the params again so the row is laid out anew.
     */
    private void updateExpandHeight(ValueAnimator animation) {
        int heightValue = (int) animation.getAnimatedValue();
        ViewGroup.LayoutParams layoutParams = currentLayout.getLayoutParams();
        layoutParams.height = heightValue;
        currentLayout.setLayoutParams(layoutParams);
    }

    /**
     * Update listener for collapseAnimator: each frame applies the animated height to the toolbar
     * layout.
     */
    private void updateOverlayHeight(ValueAnimator animation2) {
        int heightValue = (int) animation2.getAnimatedValue();
        ViewGroup.LayoutParams layoutParams = overlayLayout.getLayoutParams();
        layoutParams.height = heightValue;
        overlayLayout.setLayoutParams(layoutParams);
    }

    /**
     * Replaces whatever the given container holds with the command buttons and wires each button
     * to its handler; must run before setButtonsEnabled, prepareMenu or any reply that touches
     * these buttons.
     */
    @Override
    public void addPanel(LinearLayout view) {
        // Inflate the main layout with the command buttons
        View Layout = View.inflate(activity, controlLayoutId, null);
        Layout.setLayoutParams(new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        view.removeAllViews();
        view.addView(Layout);

        // Row of range buttons that is shown only while a test runs.
        currentLayout = Layout.findViewById(R.id.line_current);

        range0Button = Layout.findViewById(R.id.bt_0);
        range0Button.setOnClickListener(v -> onRangeDecrease1(v));
        range10Button = Layout.findViewById(R.id.bt_10);
        range10Button.setOnClickListener(v -> onRangeIncrease1(v));

        range20Button = Layout.findViewById(R.id.bt_20);
        range20Button.setOnClickListener(v -> onRangeDecrease25(v));
        range30Button = Layout.findViewById(R.id.bt_30);
        range30Button.setOnClickListener(v -> onRangeIncrease25(v));

        range40Button = Layout.findViewById(R.id.bt_40);
        range40Button.setOnClickListener(v -> onRangeDecrease50(v));
        range50Button = Layout.findViewById(R.id.bt_50);
        range50Button.setOnClickListener(v -> onRangeIncrease50(v));

        setupButton = Layout.findViewById(R.id.bt_setup);
        setupButton.setOnClickListener(v -> onSetupClick(v));

        startButton = Layout.findViewById(R.id.bt_start);
        startButton.setOnClickListener(v -> onStartTestClick(v));
        stopButton = Layout.findViewById(R.id.bt_stop);
        // The stop button sends the setup request through writeCommand, while the start path sends
        // it through writeRequest.
        stopButton.setOnClickListener(v -> onWriteGeneralClick(v));

        printerButton = Layout.findViewById(R.id.bt_printer);
        // The printer button requests the device flags.
        printerButton.setOnClickListener(v -> onReadMemoryClick(v));

        saveButton = Layout.findViewById(R.id.bt_save);
        saveButton.setOnClickListener(v -> onSaveClick(v));

        filterButton = Layout.findViewById(R.id.bt_filter);
        // The filter button asks the device for its history data.
        filterButton.setOnClickListener(v -> onRefreshClick(v));

        // Initialize
        startButton.setEnabled(false);
        stopButton.setEnabled(false);
        stopButton.setVisibility(View.GONE);
        buttonStates.setImageButtonEnabled(saveButton, false);
        buttonStates.setImageButtonEnabled(printerButton, false);
        buttonStates.setImageButtonEnabled(filterButton, false);
        buttonStates.setImageButtonEnabled(setupButton, false);

        // The current row stays hidden until a test start shows it and the animators resize it.
        currentLayout.setEnabled(false);
        currentLayout.setVisibility(View.GONE);
    }

    /**
     * Store the measurement in the data base. We call createObject method to
     * open a new object if the user did not choose one.
     * @param item sample to be saved in the data base
     */
    private void storeMeasurement(Reading2 item) {

        // createObject also calls storage.showObject, so the table fragment must already exist.
        if (currentObject == null) {
            createObject(null);
        }

        // Add a test entry if we are storing the first measurement
        if (measurementIndex == -1) {
            measurementIndex = objectStore.insertTest(currentObject.getId(), item);
        }

        // Only the last sample of the item is written, so each call adds exactly one measurement
        // row.
        objectStore.insertMeasurement(measurementIndex, item.getLastItem());

    }

    /**
     * Create a new object in the data base; a default name is used when none is given.
     */
    private void createObject(String name) {
        currentObject = objectStore.createObject();
        if (name == null) {
            // The default name is the localized object word plus the id, e.g. id 7 gives that word
            // followed by " 7".
            name = activity.getResources().getString(R.string.object) + " " + currentObject.getId();
        }
        // The row is filled with the name together with the name and label of the running
        // measurement, and the table then shows the new object.
        objectStore.insertObject(name, currentMeasurement.getName(), currentMeasurement.getLabel());
        currentObject.setName(name);
        storage.showObject(currentObject);
    }

    @Override
    public void clearResults() {

        MeasurePagerAdapter adapter = new MeasurePagerAdapter(activity.getSupportFragmentManager(), activity.getBaseContext());
        pager = (ViewPager) activity.findViewById(R.id.pager);
        // When the pager is not in the activity yet, the method returns early, and view and
        // storage keep their previous values.
        if (pager == null) return;

        pager.setAdapter(adapter);
        // A limit of 4 keeps up to four pages on each side alive, so the fragments obtained from
        // the adapter stay attached while the user swipes.
        pager.setOffscreenPageLimit(4);

        view = adapter.getMeasureFragment();
        storage = adapter.getTableFragment();

        SlidingTabLayout slidingTabLayout = (SlidingTabLayout) activity.findViewById(R.id.sliding_tabs);
        slidingTabLayout.setDistributeEvenly(true);
        slidingTabLayout.setCustomTabView(R.layout.custom_tab, 0);
        slidingTabLayout.setBackground(activity.getResources().getDrawable(R.drawable.chamfer_black_top));
        slidingTabLayout.setCustomTabColorizer(new SlidingTabLayout.TabColorizer() {
            @Override
            public int getIndicatorColor(int position) {
                return Color.GRAY;
            }
        });
        slidingTabLayout.setViewPager(pager);

        // A fresh gauge fragment has no scale, so the gauge for the stored range is added again.
        if (settings != null) {
            applyCurrentRange(settings.getResistanceRange());
        }
    }

    /**
     * Maps the range index 0 to 5 to the scale values and the two-line label passed to addGauge.
     * Index 4, for example, gives 6, 0.1 and 6 with the label "5 A" over "1000 mΩ". Any other
     * index adds no gauge.
     */
    private void applyCurrentRange(int range) {
        switch (range) {
            case 0:
                view.addGauge(1.1,0.01, 11, "1 mA\n2000 Ω");
                break;
            case 1:
                view.addGauge(11,0.1, 11, "10 mA\n20 Ω");
                break;
            case 2:
                view.addGauge(110,1.1, 11, "100 mA\n2000 mΩ");
                break;
            case 3:
                view.addGauge(1.1,0.01, 11, "1 A\n200 mΩ");
                break;
            case 4:
                view.addGauge(6,0.1, 6, "5 A\n1000 mΩ");
                break;
            case 5:
                view.addGauge(11,0.1, 11, "10 A\n200 mΩ");
                break;
        }
    }

    @Override
    public void setAutoConnect(boolean state) {
        this.settings.setHold(state);
    }

    /**
     * Fills the device-settings overlay from settings and wires its buttons. Reply -4 opens it
     * when no test is running and no finished test is being read.
     */
    private void showDeviceSettings() {

        FrameLayout overlay = AppUtils.showOverlayView(activity, R.id.overlay, deviceView);

        // Find the instruments used to display the values from the device
        TextView dateText = (TextView) deviceView.findViewById(R.id.device_date);
        TextView timeText = (TextView) deviceView.findViewById(R.id.device_time);
        TextView memoryText = (TextView) deviceView.findViewById(R.id.device_memory);

        Spinner spinnerGauge = createSpinner(R.id.spinnerGauge, R.array.hp60kv_gauge, deviceView);
        Spinner spinnerHold = createSpinner(R.id.spinnerAutoConnection, R.array.enable_disable, deviceView);
        Spinner spinnerDate = createSpinner(R.id.spinnerDateFormat, R.array.date_format, deviceView);
        Spinner spinnerTime = createSpinner(R.id.spinnerTimeFormat, R.array.time_format, deviceView);
        Spinner spinnerLang = createSpinner(R.id.spinnerLanguage, R.array.language_options, deviceView);

        dateText.setText(UnitFormat.formatDateOnly(settings.getDateFormat(), settings.getTime()));
        timeText.setText(UnitFormat.formatTime(settings.getTimeFormat(), settings.getTime()));
        // The index holds the free-memory percentage set from reply -4.
        memoryText.setText(settings.getIndex() + " %");

        // The gauge line is hidden, so the gauge spinner set below is not visible to the user.
        findLayout(R.id.line_gauge, deviceView).setVisibility(View.GONE);

        ImageButton MemoryFormat = (ImageButton) deviceView.findViewById(R.id.button_memory);
        // The erase dialog receives the memory label so it can show a wait text after the erase
        // request.
        MemoryFormat.setOnClickListener(v -> showEraseDialog(memoryText, v));

        // Position 0 of the enable/disable list means enabled.
        if (settings.isHold()) {
            spinnerHold.setSelection(0);
        } else {
            spinnerHold.setSelection(1);
        }

        // Device date format 2 shows at position 0, 1 at position 1, and any other code at
        // position 2. saveOperatingSettings maps the positions back the same way, and position 2
        // saves as 0.
        switch (settings.getDateFormat()) {
            case 1:
                spinnerDate.setSelection(1);
                break;
            case 2:
                spinnerDate.setSelection(0);
                break;
            default:
                spinnerDate.setSelection(2);
                break;
        }

        // Format 4 is the 24-hour choice (showTimePicker uses it to pick 24-hour mode) at position
        // 0; every other code shows at position 1 and saves back as 3.
        if (settings.getTimeFormat() != 4) {
            spinnerTime.setSelection(1);
        } else {
            spinnerTime.setSelection(0);
        }

        // Languages 0 and 1 keep their position; any other code shows at position 2 and is saved
        // back as 2.
        switch (settings.getLanguage()) {
            case 0:
                spinnerLang.setSelection(0);
                break;
            case 1:
                spinnerLang.setSelection(1);
                break;
            default:
                spinnerLang.setSelection(2);
                break;
        }

        // Gauge counts other than 0 and 1 leave the spinner at the position 0 set by its new
        // adapter.
        switch (view.getGaugeCount()) {
            case 0:
                spinnerGauge.setSelection(0);
                break;
            case 1:
                spinnerGauge.setSelection(1);
                break;
        }

        ImageButton dateButton = deviceView.findViewById(R.id.button_date);
        dateButton.setOnClickListener(v -> onDateClick(v));

        ImageButton timeButton = deviceView.findViewById(R.id.button_time);
        timeButton.setOnClickListener(v -> onTimeClick(v));

        // The save handler receives the spinners and the overlay so it can read the choices and
        // close the overlay.
        Button saveParams = (Button) deviceView.findViewById(R.id.buttonSave);
        saveParams.setOnClickListener(v -> saveOperatingSettings(spinnerHold, spinnerDate, spinnerTime, spinnerLang,
                                                            overlay, v));

        Button closeView = (Button) deviceView.findViewById(R.id.buttonCancel);
        // Cancel sets the status to ready and re-enables the read menu item, which requires
        // readMenuItem to be set already.
        closeView.setOnClickListener(v -> onReadyClickAlt(overlay, v));

    }

    /**
     * Fills the test-settings overlay from settings. Firmware 14 and later add a mode, a timer, an
     * auto-current threshold and a custom metal coefficient. Fields that cannot change during a
     * test are locked while one runs.
     */
    private void showTestSettings() {

        // Cleared first, so later range replies (operation 8) do not reopen this overlay.
        startPending = false;
        FrameLayout overlay = AppUtils.showOverlayView(activity, R.id.overlay, settingsView);
        Spinner saveOnOff = createSpinner(R.id.spAutoSave, R.array.enable_disable, settingsView);
        // Positions 0 and 1 match temperature unit codes 0 and 1.
        Spinner tempUnit = createSpinnerFromArray(R.id.spTempUnity, new String[]{"Celcius", "Fahrenheit"}, settingsView);
        Spinner currentRangeSpinner = createSpinnerFromArray(R.id.spCurrentRange, UnitFormat.getUnitNames(), settingsView);
        Spinner spinnerComp = createSpinner(R.id.spComp, R.array.enable_disable, settingsView);
        Spinner spinnerSaveIn = createSpinner(R.id.spSaveIn, R.array.save_in_options, settingsView);
        Spinner spinnerMode = createSpinner(R.id.spMode, R.array.mpk257_mode_manual_auto, settingsView);
        Spinner spinnerMetal;

        String[] metals = activity.getResources().getStringArray(R.array.metals);

        // Below firmware 14 the extra lines are hidden and the mode spinner keeps default position
        // 0. saveDeviceSettings ignores mode, timer, threshold and coefficient for these versions.
        if (firmwareVersion < 14) {
            // Hide the extra lines
            settingsView.findViewById(R.id.line_test_mode).setVisibility(View.GONE);
            settingsView.findViewById(R.id.lineTimer).setVisibility(View.GONE);
            settingsView.findViewById(R.id.lineAutoCurrent).setVisibility(View.GONE);
            settingsView.findViewById(R.id.lineCustomMetal).setVisibility(View.GONE);

            // Use only the first two metals
            spinnerMetal = createSpinnerFromArray(R.id.spMetal, new String[] {metals[0], metals[1]}, settingsView);
        } else {
            spinnerMetal = createSpinnerFromArray(R.id.spMetal, metals, settingsView);

            // Modes 0 to 2 map to the same position; other values keep position 0.
            switch (settings.getMode()) {
                case 0:
                    spinnerMode.setSelection(0);
                    break;
                case 1:
                    spinnerMode.setSelection(1);
                    break;
                case 2:
                    spinnerMode.setSelection(2);
                    break;
            }

            // Position 1 is the only mode that shows the timer and the auto-current threshold
            // lines.
            spinnerMode.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    switch (position) {
                        case 1:
                            // Show the timer and the auto-current threshold
                            settingsView.findViewById(R.id.lineTimer).setVisibility(View.VISIBLE);
                            settingsView.findViewById(R.id.lineAutoCurrent).setVisibility(View.VISIBLE);
                            break;
                        default:
                            settingsView.findViewById(R.id.lineTimer).setVisibility(View.GONE);
                            settingsView.findViewById(R.id.lineAutoCurrent).setVisibility(View.GONE);
                            break;
                    }
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {
                }
            });

            // Show the timer setting
            String time = UnitFormat.formatElapsedTime((short) settings.getMinValue());
            TextView tvw = (TextView) settingsView.findViewById(R.id.ui_txw_timer);
            tvw.setText(time);
            View btn = settingsView.findViewById(R.id.ui_btn_timer);
            btn.setOnClickListener(v -> onTimerClick(v));

            // Show the current threshold
            String level = settings.getThreshold() + " %";
            tvw = (TextView) settingsView.findViewById(R.id.ui_txw_auto_amp);
            tvw.setText(level);
            btn = settingsView.findViewById(R.id.ui_btn_auto_amp);
            btn.setOnClickListener(v -> onAutoAmpClick(v));

            spinnerMetal.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    // Position 8 of the metal list is the one that shows the custom coefficient
                    // line.
                    if (position == 8) {
                        settingsView.findViewById(R.id.lineCustomMetal).setVisibility(View.VISIBLE);
                    } else {
                        settingsView.findViewById(R.id.lineCustomMetal).setVisibility(View.GONE);
                    }
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {
                }
            });

            // Show the custom metal coefficient
            level = settings.getCalibration() + " ppm";
            tvw = (TextView) settingsView.findViewById(R.id.ui_custom_metal);
            tvw.setText(level);
            btn = settingsView.findViewById(R.id.ui_btn_custom_metal);

            btn.setOnClickListener(v -> onCustomMetalClick(v));
        }

        // The labels array is kept in a field so the temperature unit listener can overwrite
        // entries 0 and 1 in place; the adapter wraps the same array.
        tempLabels = UnitFormat.getRangeLabels(this.settings.getTemperatureUnit());
        ArrayAdapter adapter = new ArrayAdapter(activity, android.R.layout.simple_spinner_item, tempLabels);
        adapter.setDropDownViewResource(R.layout.simple_spinner_dropdown_item);

        final Spinner tempRangeSpinner = (Spinner) settingsView.findViewById(R.id.spTempRange);
        tempRangeSpinner.setAdapter(adapter);

        // Disable the options that cannot be changed while a test is in progress
        tempUnit.setEnabled(!testRunning);
        tempRangeSpinner.setEnabled(!testRunning);
        spinnerMetal.setEnabled(!testRunning);
        spinnerMode.setEnabled(!testRunning);
        settingsView.findViewById(R.id.ui_btn_timer).setEnabled(!testRunning);
        settingsView.findViewById(R.id.ui_btn_auto_amp).setEnabled(!testRunning);
        settingsView.findViewById(R.id.ui_btn_custom_metal).setEnabled(!testRunning);

        // Hide options if this device does not support them
        int meterId = Main.deviceId;
        if (meterId != 257) {
            findLayout(R.id.line_temp_unity, settingsView).setVisibility(View.GONE);
            findLayout(R.id.line_temp_ref, settingsView).setVisibility(View.GONE);
            findLayout(R.id.line_metal, settingsView).setVisibility(View.GONE);
            findLayout(R.id.line_temp_comp, settingsView).setVisibility(View.GONE);
        }

        if (settings.isAutoSave()) {
            saveOnOff.setSelection(0);
        } else {
            saveOnOff.setSelection(1);
        }

        switch (settings.getTemperatureUnit()) {
            case 0:
                tempUnit.setSelection(0);
                break;
            case 1:
                tempUnit.setSelection(1);
                break;
        }

        if (settings != null) {
            if (settings.isFlagD()) {
                spinnerComp.setSelection(0);
            } else {
                spinnerComp.setSelection(1);
            }
        }

        // The stored indexes select the positions directly, so they must be valid positions in
        // each list.
        tempRangeSpinner.setSelection(settings.getTemperatureReference());
        spinnerMetal.setSelection(settings.getMetal());
        currentRangeSpinner.setSelection(settings.getResistanceRange());

        // Switching the unit rewrites the first two reference labels for the chosen unit and
        // refreshes the list. An exception leaves the labels unchanged, and the saved unit changes
        // only on save.
        tempUnit.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
                try {
                    tempLabels[0] = UnitFormat.getRangeLabels(pos)[0];
                    tempLabels[1] = UnitFormat.getRangeLabels(pos)[1];
                    adapter.notifyDataSetChanged();
                } catch (Exception ex) {
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0) {
            }
        });

        // Position 0 keeps results in the same object, position 1 starts a new one.
        if (saveInSameObject)
            spinnerSaveIn.setSelection(0);
        else
            spinnerSaveIn.setSelection(1);

        Button saveParams = (Button) settingsView.findViewById(R.id.buttonSave);
        // All spinners and the overlay go to the save handler, which reads them only when the user
        // saves.
        saveParams.setOnClickListener(v -> saveDeviceSettings(saveOnOff, tempUnit, tempRangeSpinner, spinnerMetal,
                                                             currentRangeSpinner, spinnerComp, spinnerSaveIn, spinnerMode,
                                                             overlay, v));

        Button closeView = (Button) settingsView.findViewById(R.id.buttonCancel);
        closeView.setOnClickListener(v -> onReadyClick(overlay, v));
    }

    /**
     * State 0 shows the wait image with the button disabled, and state 1 restores the normal image
     * and enables it; other states change nothing.
     */
    private void setPictureState(int state) {
        switch (state) {
            case 0:
                buttonStates.setButtonImage(R.id.bt_picture, R.drawable.ic_wait, false);
                break;
            case 1:
                buttonStates.setButtonImage(R.id.bt_picture, R.drawable.ic_picture_states, true);
                break;
        }
    }

    @Override
    public void onOptionsSelected() {

        // Read the general parameters from the device
        showStatus(activity.getString(R.string.read_general_params), R.drawable.chamfer_small_yellow, true);

        // The menu item is looked up lazily because prepareMenu may be called after construction.
        if (readMenuItem == null) {
            // Needs prepareMenu to have run, otherwise menu is null.
            readMenuItem = menu.findItem(menuItemId);
        }
        // The item stays disabled until a reply or a ready button enables it again.
        readMenuItem.setEnabled(false);
        sendCommand(memoryMap.simpleCommands.requestInfo());
        sendCommand(memoryMap.simpleCommands.buildHeaderRequest());
        sendCommand(memoryMap.simpleCommands.buildBlockRequest());
    }

    /** Continue the operation that was waiting for a permission */
    @Override
    public void onPermissionGranted(int mode) {

        switch (mode) {
            case 200:
                objectStore.initStorage(activity, deviceModel);
                openVoiceNote();
                break;
            case 201:
                objectStore.initStorage(activity, deviceModel);
                takePicture();
                break;
            case 202:
                updateLocation();
                break;
            case 203:
                objectStore.initStorage(activity, deviceModel);
                break;
        }
    }

    /**
     * Starts from fresh fragments, then loads the object and rebuilds the table test by test from
     * the database. An unknown id leaves the screen empty and currentObject null.
     */
    private void selectObject(int id) {
        clearResults();
        this.currentObject = objectStore.getObject(id);
        if (this.currentObject == null) {
            return;
        }

        // Update the content of the table with the object information
        storage.showObject(currentObject);

        // A null list leaves only the object shown, without test rows.
        ArrayList<Reading2> results = objectStore.getTests(this.currentObject.getId());
        if (results == null) {
            return;
        }


        // Each test is rebuilt from its stored samples; the range and metal columns are filled
        // only if one sample has positive compensated resistance and temperature.
        for (Reading2 test: results) {
            boolean isValidTest = false;
            storage.addTestHeader(test.getCode(), "", "", "");

            // The count of each stored test holds the key used to fetch its samples, matching the
            // item.setCount(measurementIndex) done when results are stored.
            ArrayList<Reading> samples = objectStore.getMeasurements(test.getCount());
            if (samples != null)
            for (Reading item : samples) {
                test.addItem(item);
                // Samples without compensation are stored with zero compensated resistance and
                // temperature, so they never make a test valid.
                if (item.getCompensatedResistance() > 0.0 && item.getTemperature() > 0.0F) {
                    isValidTest = true;
                }
                // Each sample is appended to the test and to the table as it is read.
                storage.addReading(item, settings, false);
            }

            MeterState tempDetail = test.getDetail();

            // Range and metal come from the stored detail of each test, but the labels use the
            // unit and formats in settings, so changing them means reloading the object.
            String range = isValidTest? UnitFormat.getRangeLabel(settings.getTemperatureUnit(), tempDetail.getTemperatureReference()):"";
            String metal = isValidTest? UnitFormat.getMaterialName(tempDetail.getMetal()):"";
            String time = UnitFormat.formatDateTime(test.getDate(), settings.getDateFormat(), settings.getTimeFormat());
            storage.updateTestHeader(test.getCode(), time, range, metal);
            // The table is refreshed once per test after its header is completed.
            storage.refreshTable();
        }
    }

    /**
     * Needs a selected object, because the photo file is derived from the object id.
     */
    public void takePicture() {
        if (objectStore == null || currentObject  == null) {
            return;
        }

        File imageFile = objectStore.getPhotoFile(currentObject.getId());
        pictureCapture.showPictureAsync(imageFile);
    }

    @Override
    public void onGpsResult(int result, String[] params) {

        switch (result) {
            case 0:
                buttonStates.setImageButtonImage(gpsButton, R.drawable.ic_wait, false);
                return;
            case 1:
                // A null params array or no object skips the update but still restores the GPS
                // button.
                if (params == null || currentObject == null) {
                    break;
                }

                currentObject.setLongitude(params[0]);
                currentObject.setLatitude(params[1]);
                currentObject.setAltitude(params[2]);
                currentObject.setAccuracy(params[3]);
                objectStore.updateObjectLocation(currentObject.getId(),
                        currentObject.getLongitude(), currentObject.getLatitude(),
                        currentObject.getAltitude(), currentObject.getAccuracy());
                storage.showObject(currentObject);
                break;
            case 2:
                break;
            default:
                return;
        }
        buttonStates.setImageButtonImage(gpsButton, R.drawable.ic_gps_states, true);
    }

    @Override
    public void prepareMenu(Menu menu, int menuItemId) {
        this.menu = menu;
        this.menuItemId = menuItemId;

        // start() shrinks the toolbar from its measured height to 0, and reverse() grows it back.
        collapseAnimator = ValueAnimator.ofInt(overlayLayout.getMeasuredHeight(), 0);
        collapseAnimator.addUpdateListener(animation -> updateOverlayHeight(animation));
        collapseAnimator.setDuration(1000L);

        // Measure the current buttons to know their full height
        int widthSpec = View.MeasureSpec.makeMeasureSpec(overlayLayout.getWidth(), View.MeasureSpec.EXACTLY);
        int heightSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        currentLayout.measure(widthSpec, heightSpec);
        expandAnimator = ValueAnimator.ofInt(currentLayout.getMeasuredHeight(), 0);
        expandAnimator.addUpdateListener(animation -> updateExpandHeight(animation));
        expandAnimator.setDuration(1000L);
    }

    @Override
    public void setDisplayFormats(int dateFormat, int timeFormat) {
        this.settings.setDateFormat(dateFormat);
        this.settings.setTimeFormat(timeFormat);
    }

    /**
     * Writes the value into the temperature unit of settings.
     */
    public void setStage(int i) {
        this.settings.setTemperatureUnit(i);
    }

    @Override
    public boolean isAutoConnect() {
        return settings.isHold();
    }

    /** Ask the activity to show a message on the status bar */
    private void showStatus(String text, int iconId, boolean waiting) {

        ((Main) activity).showStatus(text, iconId, waiting);
    }

    /**
     * Requests go through Main.writeRequest; the device's answer comes back later via
     * handleResponse.
     */
    public void sendCommand(Command data) {

        ((Main) activity).writeRequest(data);
    }

    /**
     * Sends through Main.writeCommand instead; the stop button uses this path.
     */
    private void sendCommandToMain(Command data) {

        ((Main) activity).writeCommand(data);
    }

    /**
     * Needs progressDialog to exist; ControllerHandler message 0 calls it with the text in
     * msg.obj.
     */
    public void setStatusText(String text) {
        TextView statusView = progressDialog.findViewById(R.id.status);
        statusView.setText(text);
    }

    @Override
    public void showPage(int id) {
        // Takes the toolbar layout by id, hides three of its buttons and wires the rest; must run
        // before prepareMenu and before the 500 ms refresh first uses these buttons.
        overlayLayout = (LinearLayout) activity.findViewById(id);

        (overlayLayout.findViewById(R.id.bt_details)).setVisibility(View.GONE);
        (overlayLayout.findViewById(R.id.bt_save)).setVisibility(View.GONE);
        (overlayLayout.findViewById(R.id.bt_export)).setVisibility(View.GONE);

        mapButton = (ImageButton) overlayLayout.findViewById(R.id.btn_map);
        mapButton.setOnClickListener(v -> onMapClick(v));
        overlayLayout.findViewById(R.id.bt_manager).setOnClickListener(v -> onManagerClick(v));

        pictureButton = (ImageButton) overlayLayout.findViewById(R.id.bt_picture);
        // findViewById on the button itself returns the same button.
        pictureButton.findViewById(R.id.bt_picture).setOnClickListener(v -> onPictureClick(v));

        gpsButton = (ImageButton) overlayLayout.findViewById(R.id.bt_gps);
        gpsButton.setOnClickListener(v -> onGpsClick(v));

        recordButton = (ImageButton) overlayLayout.findViewById(R.id.bt_record);
        recordButton.setOnClickListener(v -> onRecordClick(v));
    }

    private void onFinishedOk(View Button) {
        finishedDialog.dismiss();
    }

    /**
     * The dialog is built once, with its title bar and the No button hidden, and reused;
     * setButtonsEnabled shows it when the screen switches back to the idle layout.
     */
    private void showTestFinishedDialog() {

        if (finishedDialog == null) {

            finishedDialog = new Dialog(activity);

            // Create the dialog
            finishedDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            finishedDialog.setCanceledOnTouchOutside(false);
            finishedDialog.setContentView(R.layout.dialog_yes_no_white);
            if (finishedDialog.getWindow() != null) {
                finishedDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            }

            // Customize the dialog
            finishedDialog.findViewById(R.id.title_bar).setVisibility(View.GONE);
            TextView text = (TextView) finishedDialog.findViewById(R.id.message);
            text.setText(R.string.md_test_finished);

            finishedDialog.findViewById(R.id.btn_no).setVisibility(View.GONE);

            // Setup buttons callback handlers
            Button button = (Button) finishedDialog.findViewById(R.id.btn_yes);
            button.setText(R.string.ok);
            button.setOnClickListener(v -> onFinishedOk(v));
        }

        // Show the dialog
        finishedDialog.show();
    }

    /**
     * Like onOptionsSelected, but firmware 14 and later also send requestAll first. onSetupClick
     * calls it with startPending set, so the next reply 8 opens the test settings.
     */
    private void readGeneralParams() {
        showStatus(activity.getString(R.string.read_general_params), R.drawable.chamfer_small_yellow, true);

        if (readMenuItem == null) {
            readMenuItem = menu.findItem(menuItemId);
        }
        readMenuItem.setEnabled(false);
        if (firmwareVersion >= 14) {
            sendCommand(memoryMap.simpleCommands.requestAll());
        }
        sendCommand(memoryMap.simpleCommands.requestInfo());
        sendCommand(memoryMap.simpleCommands.requestReset());
    }

    /**
     * The results on screen are discarded only once the user confirms a non-empty name.
     */
    private void showNewObjectDialog() {

        // Prepare the dialog
        final Dialog dialog = new Dialog(activity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCanceledOnTouchOutside(false);
        dialog.setContentView(R.layout.dialog_object_new);

        if (dialog.getWindow() != null) {
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }

        // Customize components of the dialog
        TextView dialogTitle = (TextView) dialog.findViewById(R.id.dlg_title);
        dialogTitle.setText(R.string.object_new);
        ImageView dialogIcon = (ImageView) dialog.findViewById(R.id.dlg_icon);
        dialogIcon.setImageResource(R.drawable.ic_new);
        final TextView newName = (TextView) dialog.findViewById(R.id.txt_object_name);

        // Setup buttons callback handlers
        dialog.findViewById(R.id.btn_object_cancel).setOnClickListener(v -> cancelNewObjectDialog(dialog, v));
        dialog.findViewById(R.id.btn_close_dlg).setOnClickListener(v -> closeNewObjectDialog(dialog, v));
        dialog.findViewById(R.id.btn_object_save).setOnClickListener(v -> confirmObjectName(newName, dialog, v));

        dialog.show();
    }

    /**
     * clearResults runs before the name check, so an empty name still clears the screen while the
     * dialog stays open and currentObject is unchanged.
     */
    private void confirmObjectName(TextView nameLabel, Dialog dialog, View v) {

        // Discard the measurements that we have in the application
        clearResults();

        String newObjectName = nameLabel.getText().toString();
        if (! newObjectName.equals("")) {
            createObject(newObjectName);
            dialog.dismiss();
        }
    }

    /**
     * Cancel button for the object name dialog
     */
    private static void cancelNewObjectDialog(Dialog dialog, View view) {
        dialog.dismiss();
    }

    /**
     * Close button for the object name dialog
     */
    private static void closeNewObjectDialog(Dialog dialog, View view) {
        dialog.dismiss();
    }

    /**
     * Returning true consumes every touch on the locked-message body, so views underneath get
     * none.
     */
    private static boolean consumeTouch(View view, MotionEvent event) {
        return true;
    }

    @Override
    public void handleResponse(int operation, String message) {

        int result;

        switch (operation) {
            case -16:
                // The parsed result is stored as the firmware version; from version 14 the full
                // settings are also requested.
                result = memoryMap.parser.parseLastResult(message);
                firmwareVersion = result;
                if (firmwareVersion >= 14) {
                    sendCommand(memoryMap.simpleCommands.requestAll());
                }
                showStatus(activity.getString(R.string.firmware_was_read), R.drawable.chamfer_small_yellow, true);
                break;

            case -14: {
                // A saved result
                Reading2 item = new Reading2(currentMeasurement.getName(), currentMeasurement.getLabel());
                item.setCount(measurementIndex);
                item.setCode(currentMeasurement.getCode());
                item.setDate(currentMeasurement.getDate());
                // The detail refers to the same settings object, so later changes to settings are
                // visible through it.
                item.setDetail(settings);

                Reading samples = new Reading();
                // Each block is dispatched by its first byte to one of three decoders that fill
                // one Reading; blocks with other prefixes are skipped.
                String[] rows = memoryMap.parser.splitBlocks(message);
                for (String row:rows) {
                    Log.e(logTag, "block: " + row);
                    // Parse the prefix byte of the block
                    int prefixId = memoryMap.parser.parseFirstByte(row);
                    switch (prefixId) {
                        case 0xCC:
                            memoryMap.parser.decodeHeader(row, samples);
                            break;
                        case 0xCD:
                            memoryMap.parser.decodeDetailedSample(row, settings, samples);
                            break;
                        case 0xCE:
                            memoryMap.parser.decodeTimestamp(row, samples);
                            break;
                    }
                }

                item.addItem(samples);
                storeMeasurement(item);

                // Range and metal labels are shown only when flag D is set; otherwise they are
                // empty.
                String range = settings.isFlagD()?UnitFormat.getRangeLabel(settings.getTemperatureUnit(), settings.getTemperatureReference()):"";
                String metal = settings.isFlagD()?UnitFormat.getMaterialName(settings.getMetal()):"";
                String time = UnitFormat.formatDateTime(item.getDate(), settings.getDateFormat(), settings.getTimeFormat());
                storage.addTestHeader(item.getCode(), time, range, metal );
                storage.addReading(item.getLastItem(), settings, true);

                // Clearing saving lets status frames update the status text again.
                saving = false;
                // Outside a test, the next result starts a new test row, and the next reply -4
                // opens device settings instead of reading records.
                if (! testRunning) {
                    autoFinish = false;
                    measurementIndex = -1;
                }
                break;
            }

            case 14:
                // Status ready is shown only when flag A is clear; both codes then request the
                // memory block.
                if (! settings.isFlagA()) {
                    showStatus(activity.getString(R.string.ready), R.drawable.chamfer_small_green, false);
                }
                // fall through
            case -12:
                sendCommand(memoryMap.simpleCommands.buildBlockRequest());
                break;

            case -9:
                // The protocol mode is replaced by the value parsed from the reply.
                MeterProtocol.setMode(memoryMap.parser.parseValue(message));
                showStatus(activity.getString(R.string.memory_map_was_read), R.drawable.chamfer_small_yellow, true);
                break;

            case -4: {
                // Stores the record count and the free-memory percentage from the reply.
                memoryCount  = memoryMap.parser.parseCount(message);
                settings.setIndex(memoryMap.parser.percentRemaining(message));

                // Without a running test or a finished test to read, the reply only opens the
                // device settings.
                if (! settings.isFlagA() && ! autoFinish) {
                    showDeviceSettings();
                    break;
                }

                if (readMenuItem != null) {
                    readMenuItem.setEnabled(true);
                }

                // Read the last 2 or 3 records from the memory
                int maxCount = 2;
                int index;

                // With flag D three records are read, otherwise two, ending at the last one; e.g.
                // memoryCount 10 with flag D requests 3 records starting at index 8, without it 2
                // records starting at 9.
                if (settings.isFlagD()) maxCount = 3;

                index = memoryCount - (maxCount - 1);
                sendCommand(memoryMap.simpleCommands.buildRecordRequest(index, maxCount));
                break;
            }

            case -1:
                settings.setTime(memoryMap.parser.parseDate(message));
                break;

            case 1: {
                // Status frame: the flags array and a short field are decoded, and the short field
                // is used as the battery level at the end of this case.
                boolean[] flags = memoryMap.parser.decodeFlags(message);
                settings.setFlags(flags);
                settings.setCode(memoryMap.parser.parseShortField(message));

                // Flag E marks changed settings: the totals are requested and configChanged waits
                // for reply 17.
                if (settings.isFlagE()) {
                    showStatus(activity.getString(R.string.md_configurations_changed), R.drawable.chamfer_small_yellow, true);
                    sendCommand(memoryMap.dataCommands.requestTotals());
                    configChanged = true;
                }

                // While flag F is set, the locked message is shown once and the toolbar stays
                // disabled; the first frame without it re-enables the buttons and lets the message
                // show again next time.
                if (settings.isFlagF()) {
                    // Show a message on top of all other components and disable the tool bar
                    if (! overlayShown) {
                        showLockedMessage();
                        overlayShown = true;
                    }

                    showStatus(activity.getString(R.string.md_remote_control_locked),
                               R.drawable.chamfer_small_yellow, false);
                    setOverlayButtons(false);
                } else {
                    overlayShown = false;
                    setOverlayButtons(true);
                }

                // Flag A marks an active test. Each such frame also asks for range 17, whose reply
                // refreshes settings.
                if (settings.isFlagA()) {
                    sendCommand(memoryMap.simpleCommands.requestRange(17));

                    // From protocol result 3 (stageThreshold) on, the sample rate comes from the
                    // frame. In mode 2 with a stored sample count, that count is written once
                    // while the reported rate is still 0.
                    if (MeterProtocol.lastResult >= stageThreshold) {
                        settings.setSampleRate(memoryMap.parser.parseIntField(message));
                        // Write the sample count once when the auto mode starts
                        if (settings.getMode() == 2 && settings.getSampleCount() > 0) {
                            if (settings.getSampleRate() == 0 && !autoStartLogged) {
                                sendCommand(memoryMap.dataCommands.requestChannel(settings.getSampleCount()));
                                autoStartLogged = true;
                            }
                        }
                    }

                    // Update the value of the sample rate
                    if (pendingOffset != 0) {
                        // Accumulated button presses are sent once as the new rate, e.g. rate 100
                        // after +25 and -1 sends 124. Older protocol results also update the local
                        // rate; newer ones read it back from the next frame.
                        sendCommand(memoryMap.dataCommands.requestChannel(settings.getSampleRate() + pendingOffset));
                        if (MeterProtocol.lastResult < stageThreshold) {
                            settings.setSampleRate(settings.getSampleRate() + pendingOffset);
                        }
                        pendingOffset = 0;
                    }
                    // On the first active frame a new measurement copy is started, the rate is
                    // zeroed and setButtonsEnabled switches to the running layout.
                    if (! testRunning) {
                        // Clear the previous measured value
                        currentMeasurement = new Reading2(currentMeasurement.getName(), currentMeasurement.getLabel());

                        testRunning = true;
                        settings.setSampleRate(0);

                        setButtonsEnabled(true);
                    }
                    // Update the measurements
                    Reading item = new Reading();

                    // Only frames longer than 68 characters carry a full measurement; shorter ones
                    // update the display with an empty Reading.
                    if (message.length() > 68) {
                        currentMeasurement.setCode(memoryMap.parser.parseShortTail(message));
                        view.showTestNumber(currentMeasurement.getCode());
                        currentMeasurement.setDate(memoryMap.parser.parseDate3(message));
                        item = memoryMap.parser.decodeItem(message);
                        item.setCurrentRange((short) settings.getResistanceRange());
                        item.setValid(settings.isFlagD());

                        // Flags 5, 6 and 7 give sample counts 1, 2 and 4; when several are set the
                        // later one wins.
                        if (flags[5]) item.setSampleCount(1);
                        if (flags[6]) item.setSampleCount(2);
                        if (flags[7]) item.setSampleCount(4);

                        // Discard the compensated resistance and temperature without compensation
                        if (! settings.isFlagD()) {
                            item.setCompensatedResistance(0.0);
                            item.setTemperature(0.0F);
                        }

                        // The running measurement keeps the newest sample in place of its previous
                        // last one.
                        currentMeasurement.replaceLastItem(item);
                    }

                    view.updateReadings(settings, item, memoryMap.parser.parseFloatField(message));

                    // While saving or locked, the status text is left alone so it is not
                    // overwritten.
                    if (! saving && ! settings.isFlagF()) {
                        String text;
                        if (MeterProtocol.lastResult >= stageThreshold) {
                            if (flags[5]) text = activity.getString(R.string.wait);
                            else if (flags[6]) text = activity.getString(R.string.overrange);
                            else if (flags[7]) text = activity.getString(R.string.low_current);
                            else text = activity.getString(R.string.running);
                        } else {
                            // Older protocol results decide "low current" by comparing the
                            // measured current with the range value in settings.
                            if (item.getCurrent() < settings.getRangeValue())
                                text = activity.getString(R.string.low_current);
                            else
                                text = activity.getString(R.string.running);
                        }
                        showStatus(text, R.drawable.chamfer_small_red, true);
                    }

                } else {
                    // Finished
                    if (testRunning) {
                        testRunning = false;
                        saving = false;

                        showStatus(activity.getString(R.string.finished), R.drawable.chamfer_small_green, false);
                        setButtonsEnabled(true);
                        // With auto save on, the end of a test starts a memory status read so
                        // the stored records of the finished test are loaded (see the autoFinish
                        // branch of -4).
                        if (settings.isAutoSave()) {
                            autoFinish = true;
                            sendCommand(memoryMap.simpleCommands.buildBlockRequest());
                        } else {
                            // Without auto save, the next stored result starts a new test record.
                            measurementIndex = -1;
                        }
                        // The final rate is kept as the sample count, which mode 2 writes to the
                        // device at the next start.
                        settings.setSampleCount(settings.getSampleRate());
                        settings.setSampleRate(0);
                    }

                    view.updateStatus(settings);

                }
                // Update the battery level
                ((Main)activity).setBatteryLevel(settings.getCode());
                break;
            }

            case 8:
                // The parsed range updates the gauge and the status view.
                settings.setResistanceRange(memoryMap.parser.parseCount3(message));
                applyCurrentRange(settings.getResistanceRange());
                view.updateStatus(settings);

                showStatus(activity.getString(R.string.connected), R.drawable.chamfer_small_green, false);

                // Set by onSetupClick, so a range reply after the setup button opens the test
                // settings.
                if (startPending) {
                    showTestSettings();
                }
                break;

            case 10:
                // The test was started
                stopButton.setVisibility(View.VISIBLE);
                stopButton.setEnabled(true);
                startButton.setVisibility(View.GONE);
                buttonStates.setImageButtonEnabled(saveButton, true);
                buttonStates.setImageButtonEnabled(printerButton, true);
                autoStartLogged = false;
                if (firmwareVersion < 14 || settings.getMode() != 1) {
                    currentLayout.setEnabled(true);
                    currentLayout.setVisibility(View.VISIBLE);
                    collapseAnimator.start();
                    expandAnimator.reverse();
                }
                // Restore the buttons if the test does not start
                handler.postDelayed(() -> cancelTest(), 4500L);
                break;

            case 13:
                if (! settings.isFlagA()) {
                    showStatus(activity.getString(R.string.ready), R.drawable.chamfer_small_green, false);
                }
                view.updateStatus(settings);
                break;

            case 16:
                sendCommand(memoryMap.simpleCommands.requestStatus());
                break;

            case 17:
                // The sample decoded into settings refreshes the gauge, the saved unit and the
                // status view; a pending configuration change ends with status ready.
                memoryMap.parser.decodeSample(settings, message);
                applyCurrentRange(settings.getResistanceRange());
                ((Main) activity).saveTempUnit(settings.getTemperatureUnit());
                view.updateStatus(settings);
                if (configChanged) {
                    showStatus(activity.getString(R.string.ready), R.drawable.chamfer_small_green, false);
                    configChanged = false;
                }
                break;

            case 18:
                showStatus(activity.getString(R.string.ready), R.drawable.chamfer_small_green, false);

                // readMenuItem is only set after onOptionsSelected or readGeneralParams has run.
                readMenuItem.setEnabled(true);
                break;

            case 22:
                // Requests the full settings and the info block again.
                sendCommand(memoryMap.simpleCommands.requestAll());
                sendCommand(memoryMap.simpleCommands.requestInfo());
                break;

            case 23:
                // The measurement is decoded directly into settings.
                memoryMap.parser.decodeMeasurement(settings, message);
                break;

            default:
                break;
        }
    }

    @Override
    public void onLinkStateChanged(int index) {
        testRunning =  false;

        switch (index) {
            // States 0 and 5 are handled the same way apart from the status text: overlays closed,
            // buttons disabled, views reset.
            case 0:
                // Disconnected
                showStatus(activity.getString(R.string.disconnected), R.drawable.chamfer_small_black, false);
                clearOverlayFrame();
                setButtonsEnabled(false);
                if (view != null) {
                    view.resetViews();
                }
                break;
            case 2:
                // On state 2, four requests are queued in this order and the buttons are enabled.
                sendCommand(memoryMap.simpleCommands.buildSecondsRequest());
                sendCommand(memoryMap.simpleCommands.buildStartRequest());
                sendCommand(memoryMap.simpleCommands.requestInfo());
                sendCommand(memoryMap.simpleCommands.requestReset());
                setButtonsEnabled(true);
               break;
            case 3:
                setButtonsEnabled(false);
                break;
            case 5:
                // Connection lost
                showStatus(activity.getString(R.string.connection_lost), R.drawable.chamfer_small_black, false);
                clearOverlayFrame();
                setButtonsEnabled(false);
                if (view != null) {
                    view.resetViews();
                }
                break;
        }
    }

    @Override
    public Command getStatusPoll() {
        return memoryMap.simpleCommands.requestRange(2);
    }

     /**
      * Empties and hides the shared overlay frame, whatever it currently shows.
      */
     private void clearOverlayFrame() {
        FrameLayout overlay = (FrameLayout) activity.findViewById(R.id.overlay);
        overlay.removeAllViews();
        overlay.setVisibility(View.GONE);
    }

    /**
     * File manager
     */
    private void showFileManager() {

        String noName;                  // Name shown for each object
        View managerView = View.inflate(activity, R.layout.mpk257_files_manager, null);
        FrameLayout dialogView = AppUtils.showOverlayView(activity , R.id.overlay, managerView);
        final ListView listSaved = (ListView) managerView.findViewById(R.id.list_savedfiles);

        ArrayList<BlueLogDatabase.ObjectRecord> storedObjects = objectStore.getAllObjects();

        String items[] = new String[storedObjects.size()];
        final Button buttonDelete = (Button) managerView.findViewById(R.id.bt_delete);
        final Button buttonOpen = (Button) managerView.findViewById(R.id.bt_open);
        final Button buttonNew = (Button) managerView.findViewById(R.id.bt_new);
        final Button buttonRename = (Button) managerView.findViewById(R.id.bt_rename);
        final Button buttonClose = (Button) managerView.findViewById(R.id.bt_close);
        final Button buttonChart = (Button) managerView.findViewById(R.id.bt_export);

        buttonChart.setVisibility(View.GONE);

        // With no current object, delete, open, rename, close and export start disabled; a list
        // click enables all of them except close.
        if (currentObject == null) {
            buttonDelete.setEnabled(false);
            buttonOpen.setEnabled(false);
            buttonRename.setEnabled(false);
            buttonClose.setEnabled(false);
            buttonChart.setEnabled(false);
        }

        // Select the current object
        int selectedItem = -1;
        for (int i = 0; i < storedObjects.size(); i++){
            // Concatenating with "" turns a null name into the text "null".
            noName = "" + storedObjects.get(i).getName();
            items[i] = noName;
            if (currentObject != null && currentObject.getId() == storedObjects.get(i).getId()) {
                selectedItem = i;
            }
        }

        ArrayAdapter<String> adapter = new ArrayAdapter<>(activity, android.R.layout.simple_list_item_activated_1, android.R.id.text1, items);
        listSaved.setAdapter(adapter);
        listSaved.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        listSaved.setItemChecked(selectedItem, true);
        listSaved.setOnItemClickListener((parent, view, position, id) -> enableButtons(buttonDelete, buttonOpen, buttonRename, buttonChart, parent, view, position, id));

        // Setup buttons callback handlers
        buttonDelete.setOnClickListener(v -> confirmDeleteFile(listSaved, storedObjects, dialogView, v));
        buttonOpen.setOnClickListener(v -> loadSelectedFile(listSaved, storedObjects, dialogView, v));

        buttonNew.setOnClickListener(v -> onNewObjectClick(dialogView, v));

        buttonRename.setOnClickListener(v -> renameSelectedFile(listSaved, storedObjects, dialogView, v));

        // Close the current object
        buttonClose.setOnClickListener(v -> clearFileSelection(listSaved, adapter, buttonClose, buttonRename, buttonOpen, buttonDelete, v));

        // Export the selected object to a PDF
        buttonChart.setOnClickListener(v -> openSelectedFile(listSaved, storedObjects, dialogView, v));

        // Cancel and close the dialog
        View CancelButton = managerView.findViewById(R.id.bt_cancel);
        CancelButton.setOnClickListener(v -> closeFileManager(dialogView, v));
    }

    private void onRefreshClick(View view) {
        showStatus(activity.getString(R.string.updating), R.drawable.chamfer_small_yellow, true);
        sendCommand(memoryMap.dataCommands.requestHistory());
    }

    /**
     * With an object open and the dialog allowed, the user chooses the destination first.
     * Otherwise the stored choice applies, and a new object means dropping the current one. The
     * start requests then follow, and reply 10 confirms the start.
     */
    private void onStartTestClick(View view) {
        if (currentObject != null && showSaveDialog) {
            showSaveOptionsDialog();
        } else {
            if (! saveInSameObject) {
                currentObject = null;
                clearResults();
            }
            showStatus(activity.getString(R.string.md_warning_test_start), R.drawable.chamfer_small_yellow, true);
            sendCommand(memoryMap.dataCommands.requestSetup());
            sendCommand(memoryMap.dataCommands.requestModel());
        }
    }

    /**
     * The save-options overlay offers same object, new object or cancel; the two choices start the
     * test themselves.
     */
    private void showSaveOptionsDialog() {

        FrameLayout overlay = AppUtils.showOverlayView(activity, R.id.overlay, saveView);
        CheckBox remember = (CheckBox) saveView.findViewById(R.id.cb_remember);

        Button sameButton = (Button) saveView.findViewById(R.id.bt_same);
        sameButton.setOnClickListener(v -> onSaveChoiceSame(remember, overlay, v));

        Button newButton = (Button) saveView.findViewById(R.id.bt_new);
        newButton.setOnClickListener(v -> onSaveChoice(remember, overlay, v));

        Button cancelButton = (Button) saveView.findViewById(R.id.bt_cancel);
        cancelButton.setOnClickListener(v -> closeSaveDialog(overlay, v));
    }

    private void closeSaveDialog(FrameLayout overlay, View view) {
        clearOverlay(overlay);
    }

    /**
     * Checking "remember" hides the dialog from now on and stores "same object" as the default;
     * both preferences are committed at once.
     */
    private void onSaveChoiceSame(CheckBox dont, FrameLayout overlay, View view) {
        showSaveDialog = ! dont.isChecked();
        preferencesEditor.putBoolean("showDialogSaveOptions", showSaveDialog);
        preferencesEditor.commit();
        if (dont.isChecked()) {
            saveInSameObject = true;
            preferencesEditor.putBoolean("saveInSameObject", saveInSameObject);
            preferencesEditor.commit();
        }
        // Start test
        showStatus(activity.getString(R.string.md_warning_test_start), R.drawable.chamfer_small_yellow, true);
        sendCommand(memoryMap.dataCommands.requestSetup());
        sendCommand(memoryMap.dataCommands.requestModel());
        clearOverlay(overlay);
    }

    /**
     * Same as onSaveChoiceSame, but it stores "new object" and drops the current object before the
     * start requests, so storeMeasurement creates a new one.
     */
    private void onSaveChoice(CheckBox dont, FrameLayout overlay, View view) {
        showSaveDialog = ! dont.isChecked();
        preferencesEditor.putBoolean("showDialogSaveOptions", showSaveDialog);
        preferencesEditor.commit();
        if (dont.isChecked()) {
            saveInSameObject = false;
            preferencesEditor.putBoolean("saveInSameObject", saveInSameObject);
            preferencesEditor.commit();
        }
        // Discard the values
        currentObject = null;
        clearResults();
        // Start test
        showStatus(activity.getString(R.string.md_warning_test_start), R.drawable.chamfer_small_yellow, true);
        sendCommand(memoryMap.dataCommands.requestSetup());
        sendCommand(memoryMap.dataCommands.requestModel());
        clearOverlay(overlay);
    }

    private void onWriteGeneralClick(View view) {
        sendCommandToMain(memoryMap.dataCommands.requestSetup());
    }

    private void onReadMemoryClick(View view) {
        sendCommand(memoryMap.dataCommands.requestFlags());
    }

    @SuppressLint("ClickableViewAccessibility")
    private void showLockedMessage() {

        FrameLayout overlay = AppUtils.showOverlayView(activity, R.id.overlay, deviceView);
        View messageBox = View.inflate(activity, R.layout.md10kvx_fgr_msg, null);

        overlay.removeAllViews();
        overlay.addView(messageBox);
        overlay.setVisibility(View.VISIBLE);

        // Capture the touch events
        RelativeLayout body = (RelativeLayout) messageBox.findViewById(R.id.overlay_base);
        // The body keeps parents from intercepting its touches and consumes them through
        // consumeTouch.
        body.requestDisallowInterceptTouchEvent(true);
        body.setOnTouchListener((view, event) -> consumeTouch(view, event));

        TextView title = (TextView) messageBox.findViewById(R.id.tx_title);
        title.setText(activity.getResources().getString(R.string.md_remote_control_locked));
        TextView message = (TextView) messageBox.findViewById(R.id.tx_message);
        message.setText(activity.getResources().getString(R.string.md_remote_control_locked_explained));

        // The confirm button is hidden and the cancel button, relabelled OK, only closes the
        // overlay.
        Button button = (Button) messageBox.findViewById(R.id.bt_confirm);
        button.setVisibility(View.GONE);

        button = (Button) messageBox.findViewById(R.id.bt_cancel);
        button.setText(activity.getResources().getString(R.string.md_ok));
        button.setOnClickListener(v -> onCloseOverlay(overlay, v));
    }

    private void onRangeIncrease1(View view) {
        // The limit checks use the current rate only; the offset keeps growing until the next
        // active status frame sends it and resets it to 0.
        if (settings.getSampleRate() < 1000) {
            pendingOffset++;
        }
    }

    private void onRangeIncrease25(View view) {
        if (settings.getSampleRate() < 1000) {
            pendingOffset += 25;
        }
    }

    private void onRangeIncrease50(View view) {
        if (settings.getSampleRate() < 1000) {
            pendingOffset += 50;
        }
    }

    private void onRangeDecrease1(View view) {
        if (settings.getSampleRate() > 0) {
            pendingOffset--;
        }
    }

    private void onRangeDecrease25(View view) {
        if (settings.getSampleRate() > 0) {
            pendingOffset -= 25;
        }
    }

    private void onRangeDecrease50(View view) {
        if (settings.getSampleRate() > 0) {
            pendingOffset -= 50;
        }
    }

    /**
     * Runs every 500 ms from the constructor's loop: the object-related toolbar buttons follow
     * whether an object is selected, and the map button also needs a stored longitude. storage
     * must already be set.
     */
    private void refreshButtonStates() {

        boolean objectSelected = currentObject != null;
        storage.updateObjectState(objectSelected);
        if (! objectSelected) {
            buttonStates.setImageButtonEnabled(gpsButton, false);
            buttonStates.setImageButtonEnabled(pictureButton, false);
            buttonStates.setImageButtonEnabled(mapButton, false);
            buttonStates.setImageButtonEnabled(recordButton, false);
        } else {
            buttonStates.setImageButtonEnabled(gpsButton, true);
            buttonStates.setImageButtonEnabled(pictureButton, true);
            buttonStates.setImageButtonEnabled(recordButton, true);
            buttonStates.setImageButtonEnabled(mapButton, !currentObject.getLongitude().equals(""));
        }
    }

    /**
     * Runs 4.5 s after reply 10. If no status frame has marked the test as running but stop is
     * still visible, the start layout returns, which also shows the finished dialog, and the
     * status reports the cancellation.
     */
    private void cancelTest() {
        if (! testRunning && stopButton.getVisibility() == View.VISIBLE) {
            setButtonsEnabled(true);
            showStatus(activity.getString(R.string.test_cancelled), R.drawable.chamfer_small_yellow, false);
        }
    }

    @Override
    public void stop() {
        if (gpsTracker != null) {
            gpsTracker.stopGps();
        }
        if (pictureCapture != null) {
            pictureCapture.release();
        }
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
        }
    }

    /**
     * Holds the controller through a weak reference so queued messages do not keep it alive.
     * Message 0 shows the text in msg.obj on the progress dialog, and messages 1 and 2 dismiss it.
     */
    public static class ControllerHandler extends Handler {
        private final WeakReference<Mpk257Controller> controllerRef;
        public ControllerHandler(Mpk257Controller controller) {
            controllerRef = new WeakReference<>(controller);
        }

        @Override
        public void handleMessage(Message msg) {
            Mpk257Controller controller = controllerRef.get();

            switch (msg.what) {
                case 0:
                    controller.setStatusText((String)msg.obj);
                    break;
                case 1:
                    controller.progressDialog.dismiss();
                    File imagePath = (File) msg.obj;
                    break;
                case 2:
                    controller.progressDialog.dismiss();
                    break;
            }
        }
    }

    /* Toolbar buttons */
    private void onMapClick(View v) {
        // Needs storage permission and a stored location; the coordinate strings are parsed as
        // doubles and the map snapshot goes to a file derived from the object id.
        if (Main.storagePermission) {
            if (currentObject != null && ! currentObject.getLongitude().equals("")) {
                GpsPoint point = new GpsPoint(currentObject.getName(),
                        Double.parseDouble(currentObject.getLongitude()),
                        Double.parseDouble(currentObject.getLatitude()),
                        currentObject.getAltitude(),
                        currentObject.getAccuracy());
                mapHelper.openWithMarker(objectStore.getMapSnapshotFile(currentObject.getId()), point);
            }
        } else {
            ((Main) activity).requestPermissions(203);
        }
    }

    private void onManagerClick(View v) {
        showFileManager();
    }

    private void onPictureClick(View v) {
        // Without camera permission it requests code 201, which onPermissionGranted resumes by
        // taking the picture.
        if (Main.cameraPermission) {
            takePicture();
        } else {
            ((Main) activity).requestPermissions(201);
        }
    }

    private void onGpsClick(View v) {
        // Code 202 resumes with updateLocation once granted.
        if (Main.locationPermission) {
            updateLocation();
        } else {
            ((Main) activity).requestPermissions(202);
        }
    }

    private void onRecordClick(View v) {
        // Code 200 resumes with the voice note once granted.
        if (Main.audioPermission) {
            openVoiceNote();
        } else {
            ((Main) activity).requestPermissions(200);
        }
    }

    /**
     * An object without latitude starts tracking, and the result arrives through onGpsResult;
     * otherwise the stored fix is shown.
     */
    private void updateLocation() {
        if (currentObject == null) return;

        if (currentObject.getLatitude().equals("")) {
            gpsTracker.startTracking();
        } else {
            String[] location = new String[] {currentObject.getLongitude(),
                    currentObject.getLatitude(),
                    currentObject.getAltitude(),
                    currentObject.getAccuracy()
            };
            gpsTracker.showGpsDetails(location);
        }
    }

    /**
     * Nothing opens without a current object; the helper gets the object's annotation file and is
     * shown with its name.
     */
    private void openVoiceNote() {
        if (currentObject != null) {
            File info = objectStore.getAnnotationFile(currentObject.getId());
            audioRecorder.setFile(info);
            audioRecorder.show(currentObject.getName());
        }
    }

    /**
     * Built once and shown by openSelectedFile; ControllerHandler dismisses it and setStatusText
     * writes into its status view.
     */
    private void showProgressDialog() {
        progressDialog = new Dialog(activity);

        // Create the dialog
        progressDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.setContentView(R.layout.progress_bar);
        if (progressDialog.getWindow() != null) {
            progressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }

        // Customize the dialog
        TextView dialogTitle = (TextView) progressDialog.findViewById(R.id.dlg_title);
        dialogTitle.setText(R.string.please_wait);
        TextView text = (TextView) progressDialog.findViewById(R.id.message);
        text.setText(R.string.saving_data_in_pdf);
        progressDialog.findViewById(R.id.dlg_icon).setVisibility(View.GONE);
        progressDialog.findViewById(R.id.btn_close_dlg).setVisibility(View.GONE);
    }

    @Override
    public void onStateChanged(int receiverState) {
        activity.runOnUiThread(() -> setPictureState(receiverState));
    }

    /* Buttons */
    /**
     * Update the state of the screen components and animate the current buttons
     * @param on - true to enable the buttons
     */
    private void setButtonsEnabled(boolean on) {
        // Start and stop take the same enabled state, and the current row is disabled until the
        // running branch enables it.
        startButton.setEnabled(on);
        stopButton.setEnabled(on);

        buttonStates.setImageButtonEnabled(filterButton, on);
        buttonStates.setImageButtonEnabled(setupButton, on);
        currentLayout.setEnabled(false);

        // The visibility checks make the layout swap happen once per transition; repeated calls in
        // the same state only update the enabled states. In mode 1 on firmware 14 or later, the
        // current row and the toolbar are left as they are.
        if (testRunning) {
            if (startButton.getVisibility() != View.GONE) {
                stopButton.setVisibility(View.VISIBLE);
                startButton.setVisibility(View.GONE);
                buttonStates.setImageButtonEnabled(saveButton, true);
                buttonStates.setImageButtonEnabled(printerButton, true);
                if (firmwareVersion < 14 || settings.getMode() != 1) {
                    // The current buttons are not shown in mode 1
                    currentLayout.setEnabled(true);
                    currentLayout.setVisibility(View.VISIBLE);
                    collapseAnimator.start();
                    expandAnimator.reverse();
                }
            }
        } else {
            if (startButton.getVisibility() != View.VISIBLE) {
                startButton.setVisibility(View.VISIBLE);
                stopButton.setVisibility(View.GONE);
                buttonStates.setImageButtonEnabled(saveButton, false);
                buttonStates.setImageButtonEnabled(printerButton, false);
                if (firmwareVersion < 14 || settings.getMode() != 1) {
                    currentLayout.setEnabled(false);
                    collapseAnimator.reverse();
                    expandAnimator.start();
                }
                // The finished dialog appears each time the screen switches from the running
                // layout back to idle, including after a cancelled start.
                showTestFinishedDialog();
            }
        }
    }

    /**
     * Called on every status frame: each group changes only when its first button's state differs,
     * so unchanged frames cost nothing.
     */
    private void setOverlayButtons(boolean enabled) {

        if (filterButton.isEnabled() != enabled) {
            buttonStates.setImageButtonEnabled(filterButton, enabled);
            buttonStates.setImageButtonEnabled(setupButton, enabled);
            buttonStates.setImageButtonEnabled(printerButton, enabled);
            buttonStates.setImageButtonEnabled(saveButton, enabled);
        }

        if (range0Button.isEnabled() != enabled) {
            buttonStates.setImageButtonEnabled(range0Button, enabled);
            buttonStates.setImageButtonEnabled(range10Button, enabled);
            buttonStates.setImageButtonEnabled(range20Button, enabled);
            buttonStates.setImageButtonEnabled(range30Button, enabled);
            buttonStates.setImageButtonEnabled(range40Button, enabled);
            buttonStates.setImageButtonEnabled(range50Button, enabled);
        }
    }

    /*
    *** Operations ***
     */
    private void onSetupClick(View v) {
        // startPending makes the next range reply open the test settings after the parameters are
        // read.
        startPending = true;
        readGeneralParams();
    }

    /**
     * Both ready handlers need readMenuItem to be set, which reading the parameters does before
     * either overlay can open.
     */
    private void onReadyClick(final FrameLayout overlay, View v) {
        showStatus(activity.getString(R.string.ready), R.drawable.chamfer_small_green, false);
        readMenuItem.setEnabled(true);
        clearOverlay(overlay);
    }

    private void onReadyClickAlt(final FrameLayout overlay, View v) {
        showStatus(activity.getString(R.string.ready), R.drawable.chamfer_small_green, false);
        readMenuItem.setEnabled(true);
        clearOverlay(overlay);
    }

    private void onCloseOverlay(FrameLayout dialogView, View v) {
        clearOverlay(dialogView);
    }

    /**
     * Empties and hides the given overlay frame.
     */
    private void clearOverlay(FrameLayout overlay) {
        overlay.removeAllViews();
        overlay.setVisibility(View.GONE);
    }

    /**
     * Dialog to confirm erasing the memory of the device
     */
    private void showEraseDialog(TextView view, View v) {

        // Prepare the dialog
        final Dialog dialog = new Dialog(activity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCanceledOnTouchOutside(false);
        dialog.setContentView(R.layout.dialog_yes_no);

        if (dialog.getWindow() != null) {
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }

        // Customize components of the dialog
        TextView dialogTitle = (TextView) dialog.findViewById(R.id.dlg_title);
        dialogTitle.setText(R.string.erase_memory);
        ImageView dialogIcon = (ImageView) dialog.findViewById(R.id.dlg_icon);
        dialogIcon.setImageResource(R.drawable.ic_warning);
        TextView dialogMessage = (TextView) dialog.findViewById(R.id.message);
        dialogMessage.setText(R.string.erase_memory_confirm);

        // Setup buttons callback handlers
        dialog.findViewById(R.id.btn_no).setOnClickListener(v2 -> cancelEraseDialog(dialog, v2));
        dialog.findViewById(R.id.btn_close_dlg).setOnClickListener(v2 -> closeEraseDialog(dialog, v2));
        dialog.findViewById(R.id.btn_yes).setOnClickListener(v2 -> confirmEraseMemory(view, dialog, v2));

        dialog.show();
    }

    /**
     * Handler for the OK button
     * @param view the TextView that shows the memory usage in the settings
     * @param dialog the confirmation dialog
     * @param v clicked button
     */
    private void confirmEraseMemory(TextView view, Dialog dialog, View v) {
        sendCommand(memoryMap.dataCommands.buildStatusRequest());
        showStatus(activity.getString(R.string.erase_memory), R.drawable.chamfer_small_yellow, true);
        view.setText(activity.getString(R.string.wait));
        dialog.dismiss();
    }


    private static void cancelEraseDialog(Dialog dialog, View view) {
        dialog.dismiss();
    }

    private static void closeEraseDialog(Dialog dialog, View view) {
        dialog.dismiss();
    }

    /**
     * The timer accepts 30 to 5400 seconds with a step of 1.
     */
    private void onTimerClick(View v) {
        TextView textViewTimer = (TextView) settingsView.findViewById(R.id.ui_txw_timer);
        showTimerDialog(textViewTimer, MIN_TIMER, MAX_TIMER, 1);
    }

    private void onAutoAmpClick(View v) {
        // Threshold value that will be written to the device (20 - 100%)
        TextView textViewAmp = (TextView) settingsView.findViewById(R.id.ui_txw_auto_amp);
        startDialogNumberInput(R.string.auto_current_value, "%", MIN_AUTO_AMP, MAX_AUTO_AMP, 1, textViewAmp);
    }

    /**
     * The coefficient accepts -50000 to 50000 ppm with a step of 1; the signed dialog supplies the
     * sign.
     */
    private void onCustomMetalClick(View view) {
        TextView textView = (TextView) settingsView.findViewById(R.id.ui_custom_metal);
        showDialogSignedNumberInput(R.string.alpha_metal, "ppm", MIN_CUSTOM, MAX_CUSTOM, 1, textView);
    }

    private void onDateClick(View v) {
        showDatePicker();
    }

    private void onTimeClick(View v) {
        showTimePicker();
    }

    private void onSaveClick(View v) {
        // Saving is possible only during a test; saving holds the status text until the stored
        // result arrives as reply -14.
        if (testRunning) {
            saving = true;
            showStatus(activity.getString(R.string.saving), R.drawable.chamfer_small_yellow, true);
            sendCommand(memoryMap.dataCommands.requestCounters());
        }
    }

    /**
     * Copies the spinner choices and the shown values into settings, then sends them to the
     * device. The table is reloaded when the temperature unit changed.
     */
    private void saveDeviceSettings(Spinner saveOnOff, Spinner tempUnit, Spinner tempRangeSpinner, Spinner spinnerMetal,
                                    Spinner currentRangeSpinner, Spinner spinnerComp, Spinner spinnerSaveIn, Spinner spinnerMode,
                                    FrameLayout overlay, View v) {

        if (saveOnOff.getSelectedItemPosition() == 0) {
            settings.setAutoSave(true);
        } else {
            settings.setAutoSave(false);
        }
        int oldTempUnit = settings.getTemperatureUnit();

        switch (tempUnit.getSelectedItemPosition()) {
            case 0:
                settings.setTemperatureUnit(0);
                break;
            default:
                settings.setTemperatureUnit(1);
                break;
        }

        settings.setTemperatureReference(tempRangeSpinner.getSelectedItemPosition());
        settings.setMetal(spinnerMetal.getSelectedItemPosition());
        settings.setResistanceRange(currentRangeSpinner.getSelectedItemPosition());

        // Update the temperature unit reference
        ((Main) activity).saveTempUnit(settings.getTemperatureUnit());

        // Initialize the current label
        applyCurrentRange(settings.getResistanceRange());
        // The raw value and the old readings are cleared, because they belong to the previous
        // range.
        settings.setRawValue(0.0);

        // Remove the old measurements
        view.clearReadings();

        // Toggle the temperature compensation if it was changed
        boolean enable = !settings.isFlagD();

        if (spinnerComp.getSelectedItemPosition() != (enable ? 1 : 0)) {
            sendCommand(memoryMap.dataCommands.requestAlarms());
        }

        // The save destination is stored in the preferences at once, separately from the device
        // settings.
        saveInSameObject = (spinnerSaveIn.getSelectedItemPosition() == 0) ? true : false;
        preferencesEditor.putBoolean("saveInSameObject", saveInSameObject);
        preferencesEditor.commit();

        // Options available from firmware 14
        if (firmwareVersion >= 14) {
            switch (spinnerMode.getSelectedItemPosition()) {
                case 0:
                    settings.setMode(0);
                    break;
                case 1:
                    settings.setMode(1);
                    break;
                case 2:
                    settings.setMode(2);
                    break;
            }

            // Get the time value that we display on the screen
            String value = ((TextView)settingsView.findViewById(R.id.ui_txw_timer)).getText().toString();
            // The timer label is read back as minutes and seconds, e.g. "05:30" gives 330 seconds.
            String[] minutes = value.split(":");
            int seconds = Integer.parseInt(minutes[0]) * 60 + Integer.parseInt(minutes[1]);
            settings.setMinValue(seconds);

            // Get the threshold
            value = ((TextView)settingsView.findViewById(R.id.ui_txw_auto_amp)).getText().toString();
            // "45 %" gives 45; Integer.parseInt throws if the label holds anything else.
            value = value.replace("%", "").trim();
            int threshold = Integer.parseInt(value);
            settings.setThreshold(threshold);

            // Get the custom metal coefficient
            value = ((TextView)settingsView.findViewById(R.id.ui_custom_metal)).getText().toString();
            // "-120 ppm" gives -120.
            value = value.replace("ppm", "").trim();
            int calibration = Integer.parseInt(value);
            settings.setCalibration(calibration);

            // The data command is built from settings after all three values are stored.
            sendCommand(memoryMap.dataCommands.buildDataCommand(settings));
        }

        showStatus(activity.getString(R.string.updating), R.drawable.chamfer_small_yellow, true);

        // The range and sample settings are sent for every firmware version.
        sendCommand(memoryMap.dataCommands.requestLimit(settings.getResistanceRange()));
        sendCommand(memoryMap.dataCommands.buildSampleCommand(settings));
        clearOverlay(overlay);

        // Reload the current object to reflect the new temperature unit
        if (settings.getTemperatureUnit() != oldTempUnit && currentObject != null) {
            selectObject(currentObject.getId());
        }
    }

    /**
     * Copies hold, date and time formats and language into settings, sends the clock and sample
     * settings, and stores auto-connect and formats in the activity. A change of format reloads
     * the table.
     */
    private void saveOperatingSettings(Spinner spinnerHold, Spinner spinnerDate, Spinner spinnerTime,
                                           Spinner spinnerLang, FrameLayout overlay, View v) {

        switch (spinnerHold.getSelectedItemPosition()) {
            case 0:
                settings.setHold(true);
                break;
            case 1:
                settings.setHold(false);
                break;
        }

        boolean updateViews = false;

        // Date and time formats
        int Date = 0, Time = 0;

        // Position 0 gives date format 2, position 1 gives 1, and any other position leaves 0.
        switch (spinnerDate.getSelectedItemPosition()) {
            case 0:
                Date = 2;
                break;
            case 1:
                Date = 1;
                break;
        }

        if (spinnerTime.getSelectedItemPosition() == 0) {
            // Position 0 gives time format 4 (24-hour), otherwise 3.
            Time = 4;
        } else {
            Time = 3;
        }

        int Lang = 0;
        switch (spinnerLang.getSelectedItemPosition()) {
            case 0:
                Lang = 0;
                break;
            case 1:
                Lang = 1;
                break;
            default:
                Lang = 2;
                break;
        }

        // The comparison runs before the new formats are stored, so it detects a real change.
        updateViews = (settings.getDateFormat() != Date) || (settings.getTimeFormat() != Time);
        settings.setDateFormat(Date);
        settings.setTimeFormat(Time);
        settings.setLanguage(Lang);

        showStatus(activity.getString(R.string.updating), R.drawable.chamfer_small_yellow, true);
        // The clock sent is the time edited with the date and time pickers, kept in settings.
        sendCommand(memoryMap.dataCommands.buildClockRequest(settings.getTime()));
        sendCommand(memoryMap.dataCommands.buildSampleCommand(settings));
        ((Main) activity).saveAutoConnect(settings.isHold());
        ((Main) activity).saveDisplayFormats(Date, Time);

        clearOverlay(overlay);

        // Reload the current object with the new formats
        if (updateViews && currentObject != null) {
            selectObject(currentObject.getId());
        }
    }

    /**
     * A list click enables the buttons that act on a selection; the close button stays as it was.
     */
    private static void enableButtons(Button buttonDelete, Button buttonOpen, Button buttonRename,
                               Button buttonChart, AdapterView<?> parent, View view, final int position, long id) {
        buttonDelete.setEnabled(true);
        buttonOpen.setEnabled(true);
        buttonRename.setEnabled(true);
        buttonChart.setEnabled(true);
    }

    /**
     * Confirmation dialog; only Yes deletes, using the list position and the snapshot of the
     * manager.
     */
    private void confirmDeleteFile(ListView listSaved, ArrayList<BlueLogDatabase.ObjectRecord> storedObjects, FrameLayout overlay, View v) {
        // Prepare the dialog
        final Dialog dialog = new Dialog(activity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCanceledOnTouchOutside(false);
        dialog.setContentView(R.layout.dialog_yes_no);

        if (dialog.getWindow() != null) {
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }

        // Customize components of the dialog
        TextView dialogTitle = (TextView) dialog.findViewById(R.id.dlg_title);
        dialogTitle.setText(R.string.erase);
        ImageView dialogIcon = (ImageView) dialog.findViewById(R.id.dlg_icon);
        dialogIcon.setImageResource(R.drawable.ic_warning);
        TextView dialogMessage = (TextView) dialog.findViewById(R.id.message);
        dialogMessage.setText(R.string.file_delete_confirm);

        // Setup buttons callback handlers
        dialog.findViewById(R.id.btn_no).setOnClickListener(v2 -> cancelDeleteDialog(dialog, v2));
        dialog.findViewById(R.id.btn_close_dlg).setOnClickListener(v2 -> closeDeleteDialog(dialog, v2));
        dialog.findViewById(R.id.btn_yes).setOnClickListener(v2 -> deleteSelectedFile(listSaved, storedObjects, dialog, overlay, v2));

        dialog.show();
    }

    private static void cancelDeleteDialog(Dialog dialog, View view) {
        dialog.dismiss();
    }

    private static void closeDeleteDialog(Dialog dialog, View view) {
        dialog.dismiss();
    }

    /**
     * Deletes the checked object and closes it if it was the current one, then reopens the manager
     * so the list is rebuilt without it.
     */
    private void deleteSelectedFile(ListView listSaved, ArrayList<BlueLogDatabase.ObjectRecord> storedObjects, Dialog dialog, FrameLayout overlay, View v) {
        int listPosition = listSaved.getCheckedItemPosition();
        if (listPosition > -1) {
            objectStore.deleteObject(storedObjects.get(listPosition).getId());
            // Close the deleted object if it is the current one
            if (currentObject != null && currentObject.getId() == storedObjects.get(listPosition).getId()) {
                currentObject = null;
                clearResults();
            }
        }
        dialog.dismiss();
        clearOverlay(overlay);
        showFileManager();
    }

    /**
     * Loads the checked object and switches the pager to page 1, the table; with nothing checked
     * only the page changes.
     */
    private void loadSelectedFile(ListView listSaved, ArrayList<BlueLogDatabase.ObjectRecord> storedObjects, FrameLayout overlay, View v) {
        int listPosition = listSaved.getCheckedItemPosition();
        if (listPosition > -1) {
            selectObject(storedObjects.get(listPosition).getId());
        }
        // Close the overlay
        clearOverlay(overlay);

        // Show the results table
        this.pager.setCurrentItem(1, true);
    }

    /**
     * Needs storage permission. It loads every test of the checked object with its samples into a
     * local record, which leaves the current object unchanged, then shows the progress dialog. A
     * test without samples stops it before the dialog opens.
     */
    private void openSelectedFile(ListView listSaved, ArrayList<BlueLogDatabase.ObjectRecord> storedObjects, FrameLayout overlay, View v) {
        if (Main.storagePermission) {
            int listPosition = listSaved.getCheckedItemPosition();
            if (listPosition > -1) {
                BlueLogDatabase.ObjectRecord currentObject = objectStore.getObject(storedObjects.get(listPosition).getId());

                if (currentObject == null) {
                    return;
                }

                ArrayList<Reading2> results = objectStore.getTests(currentObject.getId());

                // Objects without tests only get a short toast.
                if (results == null || results.size() == 0) {
                    Toast.makeText(activity, R.string.no_measurements, Toast.LENGTH_SHORT).show();
                    return;
                }
                for (Reading2 test : results) {
                    ArrayList<Reading> samples = objectStore.getMeasurements(test.getCount());
                    if (samples == null) {
                        return;
                    }

                    for (Reading item : samples) {
                        test.addItem(item);
                    }
                }

                if (this.progressDialog == null) {
                    showProgressDialog();
                }

                progressDialog.show();
                clearOverlay(overlay);
            }
        } else {
            ((Main) activity).requestPermissions(203);
        }
    }

    /**
     * The rename dialog opens with the current name; with nothing checked the manager stays open.
     */
    private void renameSelectedFile(ListView listSaved, ArrayList<BlueLogDatabase.ObjectRecord> storedObjects, FrameLayout overlay, View v) {
        int listPosition = listSaved.getCheckedItemPosition();
        if (listPosition > -1) {
            showObjectNameDialog(storedObjects.get(listPosition).getId(), storedObjects.get(listPosition).getName());
            clearOverlay(overlay);

        }
    }

    /**
     * Clears the list choice and the current object, wipes the results and disables the selection
     * buttons.
     */
    private void clearFileSelection(ListView listSaved, ArrayAdapter<String> adapter,
                                    Button buttonClose, Button buttonRename, Button buttonOpen,
                                    Button buttonDelete, View v) {

        // Close the current object
        listSaved.clearChoices();
        adapter.notifyDataSetChanged();
        currentObject = null;
        clearResults();

        buttonClose.setEnabled(false);
        buttonRename.setEnabled(false);
        buttonOpen.setEnabled(false);
        buttonDelete.setEnabled(false);
    }

    private void closeFileManager(FrameLayout dialogView, View v) {
        clearOverlay(dialogView);
    }

    /**
     * The new-object dialog replaces the manager overlay.
     */
    private void onNewObjectClick(FrameLayout dialogView, View v) {
        showNewObjectDialog();
        clearOverlay(dialogView);
    }

    /**
     * Reuses the new-object layout, filled with the old name; cancel and close reopen the file
     * manager.
     */
    private void showObjectNameDialog(final int recordId, String name) {

        // Prepare the dialog
        final Dialog dialog = new Dialog(activity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCanceledOnTouchOutside(false);
        dialog.setContentView(R.layout.dialog_object_new);

        if (dialog.getWindow() != null) {
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }

        // Customize components of the dialog
        TextView dialogTitle = (TextView) dialog.findViewById(R.id.dlg_title);
        dialogTitle.setText(R.string.object_new);
        ImageView dialogIcon = (ImageView) dialog.findViewById(R.id.dlg_icon);
        dialogIcon.setImageResource(R.drawable.ic_new);
        final TextView newName = (TextView) dialog.findViewById(R.id.txt_object_name);
        newName.setText(name);
        newName.setSelected(true);

        // Setup buttons callback handlers
        dialog.findViewById(R.id.btn_object_cancel).setOnClickListener(v -> finishFileManagerDialog(dialog, v));
        dialog.findViewById(R.id.btn_close_dlg).setOnClickListener(v -> finishFileManagerDialog(dialog, v));
        dialog.findViewById(R.id.btn_object_save).setOnClickListener(v -> renameObject(newName, recordId, dialog, v));

        dialog.show();
    }

    private void finishFileManagerDialog(Dialog dialog, View view) {
        showFileManager();
        dialog.dismiss();
    }

    /**
     * An empty name keeps the dialog open. A rename of the current object reloads it so the table
     * header shows the new name, and the manager reopens with the new list.
     */
    private void renameObject(TextView newName, int recordId, Dialog dialog, View view) {
        String objectName;
        objectName = newName.getText().toString();
        if (! objectName.equals("")) {
            objectStore.updateObjectName(recordId, objectName);
            // Reload the current object if it was renamed
            if (currentObject != null && currentObject.getId() == recordId) {
                selectObject(recordId);
            }
            showFileManager();
            dialog.dismiss();
        }
    }

    /**
     * Custom time-date widgets
     */
    private TimePickerDialog.OnTimeSetListener timeListener = new TimePickerDialog.OnTimeSetListener() {
        // Keeps the date part of the device time and sets hour and minute, with seconds 0; the
        // device clock is written only when the settings are saved.
        @Override
        public void onTimeSet(TimePicker view, int hourOfDay, int minute) {

            if (deviceView != null) {
                TextView tw = (TextView) deviceView.findViewById(R.id.device_time);

                Calendar customDate = Calendar.getInstance();
                customDate.setTime(settings.getTime());
                customDate.set(Calendar.HOUR_OF_DAY, hourOfDay);
                customDate.set(Calendar.MINUTE, minute);
                customDate.set(Calendar.SECOND, 0);

                settings.setTime(customDate.getTime());
                // Update the label with the time format of the instrument
                tw.setText(UnitFormat.formatTime(settings.getTimeFormat(), settings.getTime()));
            }
        }
    };

    private DatePickerDialog.OnDateSetListener dateListener = new DatePickerDialog.OnDateSetListener() {
        @Override
        public void onDateSet(DatePicker view, int year, int month, int day) {
            if (deviceView != null) {
                TextView dw = (TextView) deviceView.findViewById(R.id.device_date);

                // Get the time shown on the screen
                TextView tw = (TextView) deviceView.findViewById(R.id.device_time);
                String stamp = tw.getText().toString();
                // The label is "hh:mm" on a 12-hour meter, so the hour is taken from the time the
                // label shows, which the time picker keeps in settings.
                String times[] = stamp.split(":");
                // The hour comes from settings and the minutes from the second ":" field of the
                // label, e.g. label "14:37" with hour 14 gives 14:37 on the chosen day.
                Calendar shown = Calendar.getInstance();
                shown.setTime(settings.getTime());
                int hours = shown.get(Calendar.HOUR_OF_DAY);
                int minutes = Integer.parseInt(times[1]);


                // Combine the time and the date selected by the user
                Calendar customDate = Calendar.getInstance();
                // set(year, month, day, hour, minute) leaves seconds and milliseconds at the
                // values of the current clock.
                customDate.set(year, month, day, hours, minutes);
                settings.setTime(customDate.getTime());
                // Update the label with the date format of the instrument
                dw.setText(UnitFormat.formatDateOnly(settings.getDateFormat(), settings.getTime()));
            }
        }
    };

    private void showTimePicker() {
        // Prepare the time values to use in the interface
        Calendar customDate = new GregorianCalendar();
        customDate.setTime(settings.getTime());
        int hour = customDate.get(Calendar.HOUR_OF_DAY);
        int minute = customDate.get(Calendar.MINUTE);
        // Time format 4 selects the 24-hour picker.
        boolean is24Hour = (settings.getTimeFormat() == 4);

        TimePickerDialog pickerDialog = new TimePickerDialog(activity, timeListener, hour, minute, is24Hour);
        pickerDialog.show();
    }

    private void showDatePicker() {
        // Prepare the date values to use in the interface
        Calendar customDate = new GregorianCalendar();
        customDate.setTime(settings.getTime());
        int year = customDate.get(Calendar.YEAR);
        // Calendar months are zero-based, which is also what the picker expects and returns to
        // dateListener.
        int month = customDate.get(Calendar.MONTH);
        int day = customDate.get(Calendar.DAY_OF_MONTH);

        DatePickerDialog pickerDialog = new DatePickerDialog(activity, dateListener, year, month, day);
        pickerDialog.show();
    }

    /**
     * Dialog to enter a duration in minutes and seconds
     * @param textView - the view that shows the current value of the setting
     * @param rangeMin - range min in seconds
     * @param rangeMax - range max in seconds
     * @param step - granularity of the seconds; when not positive only the limits are accepted
     */
    private void showTimerDialog(final TextView textView, final int rangeMin, final int rangeMax, final int step) {

        // Prepare the dialog
        final Dialog dialog = new Dialog(activity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCanceledOnTouchOutside(false);
        dialog.setContentView(R.layout.main_dialog_timer);

        if (dialog.getWindow() != null) {
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }

        // Customize components of the dialog
        final EditText mlabel = (EditText) dialog.findViewById(R.id.et_number_mm);
        final EditText ssLabel = (EditText) dialog.findViewById(R.id.et_number_ss);
        TextView title = (TextView) dialog.findViewById(R.id.tv_message);
        TextView info = (TextView) dialog.findViewById(R.id.tv_warning);

        title.setText(activity.getString(R.string.test_duration));

        // The minute box allows 0 up to rangeMax / 60, e.g. 5400 gives 90; the per-box filters do
        // not check the total, which applyTimeInput does.
        int rangeMinutes = rangeMax / 60;

        // Accept values only in the correct range
        mlabel.setFilters(new InputFilter[]{new RangeInputFilter(0, rangeMinutes)});
        ssLabel.setFilters(new InputFilter[]{new RangeInputFilter(0, 59)});

        String[] Values = textView.getText().toString().split(":");
        // The minutes are parsed to drop the leading zero ("05" shows 5); the seconds keep their
        // text.
        int m = Integer.parseInt(Values[0]);

        mlabel.setText(m + "");
        ssLabel.setText(Values[1]);

        mlabel.setSelectAllOnFocus(true);
        ssLabel.setSelectAllOnFocus(true);

        // Clear the box on focus and restore the old value if it is left empty
        View.OnFocusChangeListener focusListener = new View.OnFocusChangeListener() {
            String value = "";

            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                EditText valueTextBox = (EditText) view;
                if (hasFocus) {
                    value = valueTextBox.getText().toString();
                    valueTextBox.setText("");

                } else if (valueTextBox.getText().toString().equals("")) {
                    valueTextBox.setText(value);
                }
            }
        };

        mlabel.setOnFocusChangeListener(focusListener);
        ssLabel.setOnFocusChangeListener(focusListener);

        String warning;
        // A positive step shows the range in seconds with the step; otherwise the minimum and
        // maximum minutes are shown as the only choices.
        if (step > 0) {
            warning = activity.getString(R.string.range) + ": " + rangeMin + " s" + " - " +
                    rangeMax + " s (" + activity.getString(R.string.step, (step + " s)"));
        } else {
            warning = activity.getString(R.string.range) + ": " + rangeMin / 60 + " m" + " / " + rangeMinutes + " m";
        }
        info.setText(warning);

        // Setup buttons callback handlers
        Button saveButton = (Button) dialog.findViewById(R.id.bt_save);
        saveButton.setOnClickListener(v -> applyTimeInput(mlabel, ssLabel, step, rangeMin,
                                                     rangeMax, textView, dialog, info, v));

        Button cancelButton = (Button) dialog.findViewById(R.id.bt_cancel);
        cancelButton.setOnClickListener(v -> cancelNumberDialog(dialog, v));

        dialog.show();
    }

    /**
     * Dialog to enter a positive number
     */
    private void startDialogNumberInput(int text, final String units, final int min,
                                          final int max, final int step, final TextView textView) {

        // Prepare the dialog
        final Dialog dialog = new Dialog(activity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCanceledOnTouchOutside(false);
        dialog.setContentView(R.layout.main_dialog_number);
        if (dialog.getWindow() != null) {
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }

        // Customize components of the dialog
        final EditText etNumberInput = (EditText) dialog.findViewById(R.id.et_number);
        TextView title = (TextView) dialog.findViewById(R.id.tv_message);
        TextView warning = (TextView) dialog.findViewById(R.id.tv_warning);
        TextView unitTextView = (TextView) dialog.findViewById(R.id.tv_unit);

        title.setText(activity.getString(text));
        unitTextView.setText(units);

        etNumberInput.setText(textView.getText().toString().replace(units, "").trim());
        etNumberInput.setSelection(0, etNumberInput.getText().length());
        etNumberInput.requestFocus();

        // Show keyboard
        final InputMethodManager inputMgr = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        inputMgr.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);

        // The warning shows the range and step, and turns to the warning colour when a value is
        // rejected.
        warning.setText(activity.getString(R.string.range) + ": " + min + " " + units + " - " + max + " " + units + " (" + activity.getString(R.string.step, (step + " " + units)) + ")");

        // Setup buttons callback handlers
        Button saveButton = (Button) dialog.findViewById(R.id.bt_save);
        saveButton.setOnClickListener(v -> applyNumberInput(etNumberInput, units, step, min, max, textView,
                                                       inputMgr, dialog, warning, v));

        Button cancelButton = (Button) dialog.findViewById(R.id.bt_cancel);
        cancelButton.setOnClickListener(v -> hideKeyboardAndClose(inputMgr, etNumberInput, dialog, v));


        dialog.show();
    }

    /**
     * Dialog to enter a number with a sign
     */
    private void showDialogSignedNumberInput(int text, final String units, final int min,
                                          final int max, final int step, final TextView textView) {

        // Prepare the dialog
        final Dialog dialog = new Dialog(activity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCanceledOnTouchOutside(false);
        dialog.setContentView(R.layout.main_dialog_signed_number);
        if (dialog.getWindow() != null) {
            // The dialog window is stretched to the full width.
            dialog.getWindow().getAttributes().width = ViewGroup.LayoutParams.MATCH_PARENT;
        }

        // Customize components of the dialog
        final EditText etNumberInput = (EditText) dialog.findViewById(R.id.et_number);
        TextView title = (TextView) dialog.findViewById(R.id.tv_message);
        TextView warning = (TextView) dialog.findViewById(R.id.tv_warning);
        TextView unitTextView = (TextView) dialog.findViewById(R.id.tv_unit);
        final Spinner signalSign = (Spinner) dialog.findViewById(R.id.spSign);

        title.setText(activity.getString(text));
        unitTextView.setText(units);

        if (textView.getText().toString().contains("-")) {
            signalSign.setSelection(1);
        } else {
            signalSign.setSelection(0);
        }

        etNumberInput.setText(textView.getText().toString().replace(units, "").replace("-","").trim());
        etNumberInput.setSelection(0, etNumberInput.getText().length());
        etNumberInput.requestFocus();

        // Show keyboard
        final InputMethodManager inputMgr = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        inputMgr.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);

        warning.setText(activity.getString(R.string.range) + ": " + min + " " + units + " - +" + max + " " + units + " (" + activity.getString(R.string.step, (step + " " + units)) + ")");

        // Setup buttons callback handlers
        Button saveButton = (Button) dialog.findViewById(R.id.bt_save);
        saveButton.setOnClickListener(v -> applySignedNumberInput(etNumberInput, units, signalSign, step, min, max, textView,
                                                             inputMgr, dialog, warning, v));

        Button cancelButton = (Button) dialog.findViewById(R.id.bt_cancel);
        cancelButton.setOnClickListener(v -> hideKeyboardAndDismiss(inputMgr, etNumberInput, dialog, v));

        dialog.show();

    }

    // Operations
    private static void hideKeyboardAndClose(InputMethodManager inputManager, EditText input,
                                             Dialog dialog, View view) {
        // The keyboard was forced open, so both cancel helpers hide it before closing.
        inputManager.hideSoftInputFromWindow(input.getWindowToken(), 0);
        dialog.dismiss();
    }

    private static void hideKeyboardAndDismiss(InputMethodManager inputManager, EditText input,
                                               Dialog dialog, View view) {
        inputManager.hideSoftInputFromWindow(input.getWindowToken(), 0);
        dialog.dismiss();
    }

    private static void cancelNumberDialog(Dialog dialog, View view) {
        dialog.dismiss();
    }

    /**
     * Both boxes must hold text, otherwise the click is ignored and the dialog stays open.
     */
    private void applyTimeInput(EditText mlabel, EditText ssLabel, int step, int rangeMin, int rangeMax, TextView textView, Dialog dialog, TextView warning, View v) {

        if (! mlabel.getText().toString().equals("") && ! ssLabel.getText().toString().equals("")) {
            int m = Integer.parseInt(mlabel.getText().toString());
            int ss = Integer.parseInt(ssLabel.getText().toString());

            if (step > 0) {
                // Get the value at the granularity of the step
                ss = (ss / step) * step;
            }
            // 1 minute 30 seconds gives 90; 90:59 gives 5459, which is above 5400 and rejected.
            int totalss = (m * 60) + ss;

            if (step > 0) {

                if (totalss < rangeMin || totalss > rangeMax) {
                    warning.setTextColor(activity.getResources().getColor(R.color.warning));
                    // Do not close the dialog
                    return;
                }

                textView.setText(numberFormat.format(m) + ":" + numberFormat.format(ss));

            } else {

                // With a step of 0 or less, only a total exactly equal to the minimum or the
                // maximum is accepted.
                if (! (totalss == rangeMin || totalss == rangeMax)) {
                    warning.setTextColor(activity.getResources().getColor(R.color.warning));
                    // Do not close the dialog
                    return;
                }

                textView.setText(numberFormat.format(m) + ":" + numberFormat.format(ss));
            }

            dialog.dismiss();
        }
    }

    /**
     * Fit the number to the step and accept it if it is in the range.
     */
    private void applyNumberInput(EditText etNumberInput, String units, int step, int rangeMin,
                            int rangeMax, TextView textView, InputMethodManager inputMgr, Dialog dialog, TextView warning, View v) {

        if (etNumberInput.getText().toString().equals("")) {
            return;
        }

        int value;
        try {
            value = Integer.parseInt(etNumberInput.getText().toString().replace(units, "").trim());
        } catch (NumberFormatException e) {
            warning.setTextColor(activity.getResources().getColor(R.color.warning));
            return;
        }
        // Get the value at the granularity of the step
        value = (value / step) * step;

        // In range, the label becomes value plus unit, e.g. "45 %"; outside, e.g. 15 against 20 to
        // 100, the dialog stays open.
        if (value >= rangeMin && value <= rangeMax) {
            textView.setText(value + " " + units);
            inputMgr.hideSoftInputFromWindow(etNumberInput.getWindowToken(), 0);
            dialog.dismiss();
        } else {
            warning.setTextColor(activity.getResources().getColor(R.color.warning));
        }
    }

    private void applySignedNumberInput(EditText etNumberInput, String units, Spinner signalSign, int step, int rangeMin,
                                    int rangeMax, TextView textView, InputMethodManager inputMgr, Dialog dialog, TextView warning, View v) {

        if (etNumberInput.getText().toString().equals("")) {
            return;
        }

        int value;
        try {
            value = Integer.parseInt(etNumberInput.getText().toString().replace(units, "").trim());
        } catch (NumberFormatException e) {
            warning.setTextColor(activity.getResources().getColor(R.color.warning));
            return;
        }

        // Position 1 of the sign spinner makes the value negative, e.g. 120 gives -120 ppm.
        if (signalSign.getSelectedItemPosition() != 1) {
            value *= 1;
        } else {
            value *= -1;
        }

        // Get the value at the granularity of the step
        value = (value / step) * step;

        // The signed value is checked against the full range, so -50000 and 50000 are both
        // accepted.
        if (value >= rangeMin && value <= rangeMax) {
            textView.setText(value + " " + units);
            inputMgr.hideSoftInputFromWindow(etNumberInput.getWindowToken(), 0);
            dialog.dismiss();
        } else {
            warning.setTextColor(activity.getResources().getColor(R.color.warning));
        }
    }

}
