/*
 * Drives one meter screen: user taps become protocol commands handed to the Main activity, and the
 * meter's replies come back through handleResponse, which parses them into deviceState and the
 * current report. Test, port and status changes are pushed into observable flags, a StatusMessage
 * and the Document2, and update() is the single place that turns those changes into button states,
 * status colours and panel refreshes. Actions that need a permission raise a request code and are
 * resumed by onPermissionGranted with the same code. PDF reports are written on a worker thread
 * that reports progress back to the UI through MessageHandler.
 */
package com.soldarix.bluelogg.data;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.DialogInterface;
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
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.soldarix.bluelogg.Main;
import com.soldarix.bluelogg.TestScreen;
import com.soldarix.bluelogg.extended.ButtonEnabler;
import com.soldarix.bluelogg.extended.ControlListener;
import com.soldarix.bluelogg.extended.GpsPoint;
import com.soldarix.bluelogg.extended.GpsTracker;
import com.soldarix.bluelogg.extended.MapController;
import com.soldarix.bluelogg.extended.PdfExporter;
import com.soldarix.bluelogg.extended.PictureCapture;
import com.soldarix.bluelogg.extended.SlidingTabLayout;
import com.soldarix.bluelogg.extended.StatusMessage;
import com.soldarix.bluelogg.extended.TestFlag;
import com.soldarix.meter.Command;
import com.soldarix.protocol.meter.Document2;
import com.soldarix.protocol.meter.Protocol;
import com.soldarix.protocol.meter.Reading;
import com.soldarix.protocol.meter.Sample;
import com.soldarix.protocol.meter.SampleGroup;
import com.sourcetronic.remote.R;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Observable;
import java.util.Observer;

/**
 * Before replies arrive, clearResults must have set viewPager, showPage must have bound the lower
 * button bar and addPanel the control buttons, because update() and handleResponse use these views
 * directly; only buttonBar is checked, in setPanelsEnabled.
 */
@SuppressLint("SetTextI18n")
public class Tm25rController extends TestScreen implements ControlListener, GpsTracker.GpsCallback,
        PictureCapture.StateListener, ReadingListener, Observer {
    /**
     * Static, so every instance shares them and each new controller overwrites deviceName and
     * portName; deviceName also fills the not-responding status text.
     */
    public static String deviceName;
    public static String portName;
    public static int firmwareVersion;
    public static int displayMode = 1;

    /**
     * Holds the controller only through a WeakReference, so a queued message does not keep the
     * controller reachable; it runs on the Looper of the thread that built it, which is the
     * constructor's thread.
     */
    public static class MessageHandler extends Handler {
        private final WeakReference<Tm25rController> controller;

        public MessageHandler(Tm25rController controller) {
            this.controller = new WeakReference<>(controller);
        }

        // 0: progress text, 1 and 2: report writing is over
        @Override
        public void handleMessage(Message msg) {
            Tm25rController tm25rController = controller.get();
            switch (msg.what) {
                case 0:
                    // Code 0 expects a String in msg.obj and needs progressDialog, which
                    // createReport builds before the writer thread starts.
                    tm25rController.setStatusText((String) msg.obj);
                    break;
                case 1:
                case 2:
                    // Codes 1 and 2 are handled alike: the dialog is dismissed but kept, and
                    // createReport shows the same instance again next time.
                    tm25rController.progressDialog.dismiss();
                    break;
                default:
                    break;
            }
        }
    }

    private final String logTag = "tm25r.Controller";
    /**
     * Layout that addPanel inflates for the test, stop, range and printer buttons.
     */
    private int itemLayout = R.layout.tm25r_control_buttons;
    private ImageButton mapButton;
    private int selectedRow = -1;
    /**
     * Source of every outgoing Command, through its commands and queries builders, and of the
     * parser that decodes replies in handleResponse.
     */
    private Protocol protocol = new Protocol();
    /**
     * Meter state filled from replies: flags, mode, date, value and range; its enabled flag also
     * stores the auto-connect choice.
     */
    private Reading deviceState = new Reading();
    /**
     * Set only when the manager button had to ask for storage permission, and cleared again in
     * onPermissionGranted(203).
     */
    private boolean pendingRead = false;
    private boolean ready = true;
    /**
     * True from a print request until reply 7, so status replies arriving meanwhile don't
     * re-enable the printer button.
     */
    private boolean printing = false;
    private boolean paused = false;
    /**
     * The open test; closeTest and onTestDeleted swap in a new instance, which has to be observed
     * again because the observer was added to the old one.
     */
    private Document2 report = new Document2();
    private ImageButton detailsButton;
    private Button testButton, stopButton;
    private ImageButton rButton;
    private ImageButton rcButton;
    private ImageButton printerButton;
    private ImageButton managerButton;
    private ImageButton gpsButton;
    private ImageButton saveButton;
    private ImageButton pictureButton;
    private ImageButton recordButton;
    private LinearLayout buttonBar;
    /**
     * update() tells the flags apart by their index: 1 for the running test, 2 for the open port.
     */
    private TestFlag testFlag = new TestFlag(1, true);
    private TestFlag portFlag = new TestFlag(2, true);
    private TestFlag busyFlag = new TestFlag(5, false);
    /**
     * Every status shown by this screen passes through this object; update() checks its tag so
     * only this controller's messages are drawn.
     */
    private StatusMessage statusMessage = new StatusMessage(1, 0);
    private MainFragment infoPanel;
    private ReportTableFragment listPanel;
    private Menu menu;
    private TestDatabase storage;
    private ViewPager viewPager;
    private DialogManager sessionManager;
    /**
     * Created lazily by createReport and reused; MessageHandler writes progress text into it and
     * dismisses it.
     */
    private android.app.Dialog progressDialog;
    private Main mainActivity;
    private View setupView;
    private androidx.fragment.app.FragmentActivity activity;
    private View testView;
    private MessageHandler handler;
    private ButtonEnabler buttonStyler;
    private PictureCapture pictureCapture;
    private GpsTracker gpsTracker;
    private PdfExporter audioRecorder;
    private MapController mapController;
    private PdfReportWriter reportPrinter;
    /**
     * Listeners are kept as fields, so showPage and addPanel attach the same instance each time
     * they rebind the buttons.
     */
    private ImageButton.OnClickListener printButtonClick = view -> onPrintClick(view);
    private ImageButton.OnClickListener rcButtonClick = view -> onRcClick(view);
    private ImageButton.OnClickListener mapButtonClick = view -> onMapClick(view);
    private ImageButton.OnClickListener saveButtonClick = view -> onSaveClick(view);
    private ImageButton.OnClickListener pictureButtonClick = view -> onPictureClick(view);
    private Button.OnClickListener testButtonClick = view -> onTestClick(view);
    private ImageButton.OnClickListener manageButtonClick = view -> onManagerClick(view);
    private ImageButton.OnClickListener gpsButtonClick = view -> onGpsClick(view);
    private ImageButton.OnClickListener rButtonClick = view -> onRClick(view);
    private Button.OnClickListener stopButtonClick = view -> onStopClick(view);
    private MenuItem menuItem;
    private int menuItemId;
    private ImageButton.OnClickListener detailsButtonClick = view -> onDetailsClick(view);

    /**
     * The order matters: storage is built before the DialogManager that takes it, the handler
     * before the PdfReportWriter that posts to it, and observers are attached before report.setSiteName("")
     * so that the first change already reaches update().
     */
    @SuppressLint("CommitPrefEdits")
    public Tm25rController(androidx.fragment.app.FragmentActivity activity, ButtonEnabler buttonEnabler, String app_name, String port_name) {
        this.activity = activity;

        // Resets the static protocol mode; a -9 reply later replaces it with the mode parsed from
        // the meter.
        Protocol.setMode(0);
        protocol.setEchoEnabled(false);
        // Stays -1 until a -16 reply stores the parsed firmware number.
        firmwareVersion = -1;
        // Built before sessionManager, which takes it as a constructor argument.
        storage = new TestDatabase(this.activity, app_name, port_name);
        sessionManager = new DialogManager(this, this.activity, storage);
        mainActivity = (Main) this.activity;
        testView = View.inflate(this.activity, R.layout.main_fgr_general_setup, null);
        setupView = View.inflate(this.activity, R.layout.md15kvr_fgr_test_setup, null);
        // Both names go into static fields, so the latest controller's values win; the port name
        // is trimmed first.
        this.deviceName = app_name;
        this.portName = port_name.trim();
        // Must exist before reportPrinter, which is given this handler for its progress messages.
        handler = new MessageHandler(this);
        this.buttonStyler = buttonEnabler;
        this.pictureCapture = PictureCapture.create();
        // Registers this controller as the picture state listener; states arrive in
        // onStateChanged.
        this.pictureCapture.attach(activity, this);
        this.gpsTracker = new GpsTracker(this, activity);
        this.audioRecorder = new PdfExporter(activity);
        this.audioRecorder.setListener(this);
        this.mapController = new MapController(activity);
        testFlag.addObserver(this);
        portFlag.addObserver(this);
        busyFlag.addObserver(this);
        statusMessage.addObserver(this);
        report.addObserver(this);
        report.setSiteName("");
        infoPanel = new MainFragment();
        listPanel = new ReportTableFragment();
        listPanel.setModeAndLabel(3, "");
        deviceState.setFirstIndex(0);
        deviceState.setLastIndex(4);
        reportPrinter = new PdfReportWriter(this.activity, handler);
    }

    /**
     * Resolves the string resource and forwards it to Main's status bar with a background drawable
     * and a busy flag; update() uses it for most status codes.
     */
    private void showResourceStatus(int resId, int color, boolean busy) {
        String text = activity.getString(resId);
        ((Main) this.activity).showStatus(text, color, busy);
    }

    private void onStopClick(View view) {
        // Sends the sample command; the screen switches back to idle only when a later reply 1
        // clears status flag 0 and so testFlag.
        showDialog(protocol.commands.buildSampleCommand());
    }

    private void onRClick(View view) {
        // Range 0; the test and both range buttons stay off until reply 3 confirms a range and
        // enables them again.
        showDialog(protocol.commands.buildRangeCommand(0));
        buttonStyler.setButtonEnabled(testButton, false);
        buttonStyler.setImageButtonEnabled(rButton, false);
        buttonStyler.setImageButtonEnabled(rcButton, false);
        statusMessage.show(R.string.updating);
    }

    private void onGpsClick(View view) {
        // With location permission the location is shown at once; otherwise request 202 is raised,
        // and onPermissionGranted(202) resumes from there once it is granted.
        if (Main.locationPermission) updateLocation();
        else ((Main) this.activity).requestPermissions(202);
    }

    /**
     * Called when the port flag changes: test, printer and both range buttons follow the port
     * state together.
     */
    private void setTestButtonsEnabled(boolean enabled) {
        buttonStyler.setButtonEnabled(testButton, enabled);
        buttonStyler.setImageButtonEnabled(printerButton, enabled);
        buttonStyler.setImageButtonEnabled(rButton, enabled);
        buttonStyler.setImageButtonEnabled(rcButton, enabled);
    }

    private void onDetailsClick(View view) {
        // Details exist only for a named site; an empty site name means no test is open or set up
        // yet.
        if (!report.getSiteName().equals(""))
            sessionManager.showTestDetails(report);
    }

    /**
     * pendingRead records that the 203 request came from the manager button, so onPermissionGranted(203) opens
     * the tabs rather than saving a record.
     */
    private void onManagerClick(View view) {
        if (Main.storagePermission) {
            // Storage is initialised before the tab dialog reads it, here and on the permission
            // path in onPermissionGranted(203).
            storage.initStorage();
            sessionManager.showTabs(0, report);
        } else {
            pendingRead = true;
            ((Main) this.activity).requestPermissions(203);
        }
    }

    private void onSaveClick(View view) {
        // Without storage permission, request 203 is raised with pendingRead still false, so the
        // grant goes on to saveRecord.
        if (Main.storagePermission)
            saveRecord();
        else
            ((Main) this.activity).requestPermissions(203);
    }

    private void onRcClick(View view) {
        // Range 1; reply 3 compares its reply text with this command's message to tell the two
        // ranges apart.
        showDialog(protocol.commands.buildRangeCommand(1));
        buttonStyler.setButtonEnabled(testButton, false);
        buttonStyler.setImageButtonEnabled(rButton, false);
        buttonStyler.setImageButtonEnabled(rcButton, false);
        statusMessage.show(R.string.updating);
    }

    private void onTestClick(View view) {
        // Starts a test with the calibrate command and locks the menu item, range, printer and
        // panel buttons; update() unlocks them when testFlag switches off.
        showDialog(protocol.commands.buildCalibrateCommand());
        statusMessage.show(R.string.md_warning_test_start);
        if (menuItem != null) menuItem.setEnabled(false);
        buttonStyler.setButtonEnabled(testButton, false);
        buttonStyler.setImageButtonEnabled(rButton, false);
        buttonStyler.setImageButtonEnabled(rcButton, false);
        buttonStyler.setImageButtonEnabled(printerButton, false);
        setPanelsEnabled(false);
    }

    private void onPrintClick(View view) {
        // Set before the command goes out, so a status reply arriving first cannot re-enable the
        // printer button.
        printing = true;
        statusMessage.show(R.string.printing);
        showDialog(protocol.commands.buildResetCommand());
        // Stays disabled until reply 7 reports the print as done.
        buttonStyler.setImageButtonEnabled(printerButton, false);
    }

    private void onPictureClick(View view) {
        // Request 201 resumes with takePicture once camera permission is granted.
        if (Main.cameraPermission) takePicture();
        else ((Main) this.activity).requestPermissions(201);
    }

    /**
     * 'obj' is the group name handleResponse gives to samples with no named object, so saving is
     * deferred to dialogs until both names are set. Example: site "", group "obj" and no stored
     * sites opens the new-site dialog; site "A" with group "obj" opens the new-object dialog.
     * setObjectName sets the group name and calls this method again, which then reaches
     * storage.saveTest.
     */
    private void saveRecord() {
        if (report != null) {
            storage.initStorage();
            if (report.getSiteName().equals("") && report.getGroupName().equals("obj")) {
                // With stored sites the setup dialog lets one be picked; with none a new site must
                // be created first.
                if (storage.getTestSiteNames().size() > 0) {
                    sessionManager.showTestSetup(false, report);
                } else sessionManager.showNewSiteDialog(1, report);
                return;
            }
            if (!report.getSiteName().equals("") && report.getGroupName().equals("obj")) {
                sessionManager.showNewObjectDialog();
                return;
            }
            // After saving, the save button is disabled and the last sample is appended to the
            // list panel; setPanelsEnabled turns save back on when the next test ends with
            // samples.
            storage.saveTest(report);
            report.setModified(true);
            buttonStyler.setImageButtonEnabled(saveButton, false);
            updateEntry(report.getGroup().getLastSample(), true);
        }
    }

    private void clearStatusText() {
        // Shows the recorder with the placeholder label "- - -"; onPermissionGranted(200) uses it
        // because the label passed to openVoiceNote is not kept.
        audioRecorder.show("- - -");
    }

    private void setPanelsEnabled(boolean enabled) {
        // buttonBar is null until showPage binds it, so calls made before then do nothing.
        if (buttonBar == null) return;
        buttonStyler.setImageButtonEnabled(managerButton, enabled);
        // Details need a site name and save needs at least one sample, whatever enabled says;
        // otherwise both are forced off.
        if (report != null && !report.getSiteName().equals("")) {
            buttonStyler.setImageButtonEnabled(detailsButton, enabled);
        } else buttonStyler.setImageButtonEnabled(detailsButton, false);
        if (report != null && report.getGroup() != null && report.getGroup().getSamples().size() > 0) {
            buttonStyler.setImageButtonEnabled(saveButton, enabled);
        } else buttonStyler.setImageButtonEnabled(saveButton, false);
        // Java groups this as ((report != null && group == null) || name is "" || name is "obj") ?
        // false : enabled, so map, GPS, picture and record follow enabled only for a group with a
        // real name. Example: group "obj" with enabled true gives false.
        enabled = report != null && report.getGroup() == null || report.getGroupName().equals("") || report.getGroupName().equals("obj") ? false : enabled;
        buttonStyler.setImageButtonEnabled(mapButton, enabled);
        buttonStyler.setImageButtonEnabled(gpsButton, enabled);
        buttonStyler.setImageButtonEnabled(pictureButton, enabled);
        buttonStyler.setImageButtonEnabled(recordButton, enabled);
    }

    private void setPictureIcon(int state) {
        // State 0 shows the wait icon with the button disabled, 1 restores the picture icon
        // enabled; other states leave the button unchanged.
        switch (state) {
            case 0:
                buttonStyler.setImageButtonImage(pictureButton, R.drawable.ic_wait, false);
                break;
            case 1:
                buttonStyler.setImageButtonImage(pictureButton, R.drawable.ic_picture_states, true);
                break;
            default:
                break;
        }
    }

    public void takePicture() {
        if (storage != null) {
            // A photo needs an output file and a named group; the photo file is derived from the
            // input file and the group name.
            if (report != null && report.getOutputFile() != null && !report.getGroupName().equals("")) {
                File file = storage.getPhotoFile(report.getInputFile(), report.getGroupName());
                pictureCapture.showPictureAsync(file);
            }
        }
    }

    private void onMapClick(View view) {
        if (Main.storagePermission)
            showMap();
        else
            ((Main) this.activity).requestPermissions(205);
    }

    private void showMap() {
        if (storage != null) {
            // The map opens only when the current object has a stored accuracy, that is, a
            // recorded location.
            if (report != null && report.getOutputFile() != null && !report.getGroup().getAccuracy().equals("")) {
                ArrayList<GpsPoint> points = new ArrayList<>();
                // Collects a marker for every object id in the output file whose first coordinate
                // is non-empty; the first two fields are parsed as doubles, the other two passed
                // on as text.
                for (String group : storage.readObjectIds(report.getOutputFile())) {
                    String[] coordinates = storage.getObjectCoordinates(report.getOutputFile(), group);
                    if (!coordinates[0].equals(""))
                        points.add(new GpsPoint(group,
                                Double.parseDouble(coordinates[0]),
                                Double.parseDouble(coordinates[1]),
                                coordinates[2], coordinates[3]));
                }
                // No map is opened when no object has coordinates.
                if (points.size() > 0)
                    mapController.openWithMarkers(storage.getSnapshotFile(report.getInputFile()), points);
            }
        }
    }

    private void updateLocation() {
        if (storage != null) {
            if (report != null && report.getOutputFile() != null && !report.getGroupName().equals("")) {
                // Without a stored location a new one is requested, else the stored one is shown
                if (report.getGroup().getAccuracy().equals("")) {
                    gpsTracker.startTracking();
                } else {
                    // Same field order that onGpsResult stores: longitude, latitude, altitude,
                    // accuracy.
                    String[] location = {report.getGroup().getLongitude(), report.getGroup().getLatitude(),
                            report.getGroup().getAltitude(), report.getGroup().getAccuracy()};
                    gpsTracker.showGpsDetails(location);
                }
            }
        }
    }

    private void updateEntry(Sample sample, boolean save) {
        if (sample != null) {
            // The info panel always shows the sample; only with save is it added to the list, so a
            // measured but unsaved reading isn't listed.
            infoPanel.showReading(deviceState, sample);
            if (save) listPanel.addEntry(sample);
        }
    }

    private void printReport(Document2 report, ArrayList<SampleGroup> ids) {
        // Runs on the worker thread started by createReport; PdfReportWriter reports progress and
        // completion through the handler.
        reportPrinter.writeReport(storage, report, ids);
    }

    @Override
    public void clearResults() {
        // Builds a fresh adapter on each call, with the info panel as page 0 and the list panel as
        // page 1.
        MainPagerAdapter pagerAdapter = new MainPagerAdapter(activity.getSupportFragmentManager(), activity.getBaseContext());
        pagerAdapter.addFragment(infoPanel);
        pagerAdapter.addFragment(listPanel);
        viewPager = activity.findViewById(R.id.pager);
        // Without a pager in the current layout nothing is wired and viewPager stays null.
        if (viewPager == null) return;
        viewPager.setAdapter(pagerAdapter);
        // Keeping every page alive lets handleResponse and update() reach both fragments while the
        // other page is shown.
        viewPager.setOffscreenPageLimit(pagerAdapter.getCount());
        SlidingTabLayout tabLayout = activity.findViewById(R.id.sliding_tabs);
        tabLayout.setDistributeEvenly(true);
        tabLayout.setCustomTabView(R.layout.custom_tab, 0);
        tabLayout.setBackground(androidx.core.content.res.ResourcesCompat.getDrawable(activity.getResources(), R.drawable.chamfer_black_top, null));
        tabLayout.setCustomTabColorizer(new SlidingTabLayout.TabColorizer() {
            @Override
            public int getIndicatorColor(int position) {
                return Color.GRAY;
            }
        });
        // Ties the tabs to the pager after its adapter is set, so there is one tab per fragment.
        tabLayout.setViewPager(viewPager);
    }

    @Override
    public void showPage(int layoutId) {
        buttonBar = activity.findViewById(layoutId);
        // The export and record buttons are hidden on this screen.
        buttonBar.findViewById(R.id.bt_export).setVisibility(View.GONE);
        mapButton = buttonBar.findViewById(R.id.btn_map);
        saveButton = buttonBar.findViewById(R.id.bt_save);
        managerButton = buttonBar.findViewById(R.id.bt_manager);
        gpsButton = buttonBar.findViewById(R.id.bt_gps);
        pictureButton = buttonBar.findViewById(R.id.bt_picture);
        recordButton = buttonBar.findViewById(R.id.bt_record);
        detailsButton = buttonBar.findViewById(R.id.bt_details);
        buttonStyler.setImageButtonEnabled(detailsButton, false);
        recordButton.setVisibility(View.GONE);
        saveButton.setOnClickListener(saveButtonClick);
        managerButton.setOnClickListener(manageButtonClick);
        detailsButton.setOnClickListener(detailsButtonClick);
        // findViewById on the button returns the button itself, since its id matches.
        pictureButton.findViewById(R.id.bt_picture).setOnClickListener(pictureButtonClick);
        gpsButton.setOnClickListener(gpsButtonClick);
        mapButton.setOnClickListener(mapButtonClick);
        // All panel buttons start off, then the manager is enabled, so a stored test can be opened
        // before any connection.
        setPanelsEnabled(false);
        buttonStyler.setImageButtonEnabled(managerButton, true);
    }

    /**
     * The saved date and time formats are not used by this controller.
     */
    @Override
    public void setDisplayFormats(int dateFormat, int timeFormat) {
    }

    // Replies from the meter, keyed by reply code
    @Override
    public void handleResponse(int type, String message) {
        // Each reply code updates deviceState, the report or the buttons, and most end by posting
        // a status through statusMessage, which update() draws.
        switch (type) {
            case -16:
                // Kept in the static firmwareVersion.
                firmwareVersion = protocol.parser.parseNumber(message);
                statusMessage.show(R.string.firmware_was_read);
                break;
            case -12:
                statusMessage.show(R.string.ready);
                // The value is set to 100 before the equipment dialog shows it.
                deviceState.setValue(100);
                sessionManager.showEquipmentDetails(deviceState);
                break;
            case -9:
                Protocol.setMode(protocol.parser.parseValue(message));
                statusMessage.show(R.string.memory_map_was_read);
                break;
            case -4:
                // The value becomes the percentage parsed from the reply, shown in the equipment
                // details.
                deviceState.setValue(protocol.parser.percentRemaining(message));
                statusMessage.show(R.string.ready);
                sessionManager.showEquipmentDetails(deviceState);
                // menuItem is dereferenced without a check here, so prepareMenu or onOptionsSelected must
                // have set it before a -4 reply arrives.
                menuItem.setEnabled(true);
                break;
            case 7:
                // Print finished: the printer button comes back and printing is cleared, so status
                // replies control that button again.
                buttonStyler.setImageButtonEnabled(printerButton, true);
                statusMessage.show(R.string.ready);
                printing = false;
                break;
            case -2:
                statusMessage.show(R.string.ready);
                sessionManager.showEquipmentDetails(deviceState);
                break;
            case -1:
                deviceState.setDate(protocol.parser.parseDate(message));
                break;
            case 1:
                // While a test runs, replies longer than 16 characters carry a measurement for the
                // last sample; either way, each such reply is followed by a settings query.
                if (testFlag.isEnabled()) {
                    if (message.length() > 16) {
                        protocol.parser.parseMeasurement(deviceState, report.getGroup().getLastSample(), message);
                        // The audio path is built from the input file, group name and sample
                        // label; showDetails rebuilds it for every sample after a rename.
                        File audioFile = new File(report.getInputFile(), storage.getAudioFileName(report.getGroupName(), report.getGroup().getLastSample().getLabel()));
                        report.getGroup().getLastSample().setFile(audioFile);
                        // Shown but not added to the list; saveRecord or showDetails adds it.
                        updateEntry(report.getGroup().getLastSample(), false);
                    }
                    showDialog(protocol.queries.buildSettingsQuery());
                } else {
                    // When idle, the reply updates the device status, and its range value drives
                    // the battery level.
                    protocol.parser.parseStatus(deviceState, message);
                    mainActivity.setBatteryLevel(deviceState.getRange());
                    if (message.length() > 16)
                        protocol.parser.parseMeasurement(deviceState, report.getGroup().getLastSample(), message);
                    // Status flag 3 enables the printer button unless a print is in progress.
                    if (!printing)
                        buttonStyler.setImageButtonEnabled(printerButton, deviceState.isFlagSet(3));
                }
                // Flag 1 raises the pole check warning, which update() answers by disabling save
                // and clearing the readings.
                if (deviceState.isFlagSet(1))
                    statusMessage.show(R.string.check_pole_h);
                // Flag 0 is the running state; setting testFlag from it lets update() switch the
                // screen between test and idle.
                testFlag.setEnabled(deviceState.isFlagSet(0));
                break;
            case 2:
                // The mode is parsed from the reply and shown in the info panel.
                deviceState.setMode(protocol.parser.parseCount4(message));
                infoPanel.setMode(deviceState.getMode());
                statusMessage.show(R.string.ready);
                break;
            case 3:
                // Equal to range command 1's message gives mode 1, anything else mode 0; then the
                // buttons locked by onRClick or onRcClick come back.
                if (message.equals(protocol.commands.buildRangeCommand(1).getMessage())) {
                    deviceState.setMode(1);
                } else deviceState.setMode(0);
                infoPanel.setMode(deviceState.getMode());
                buttonStyler.setButtonEnabled(testButton, true);
                buttonStyler.setImageButtonEnabled(rButton, true);
                buttonStyler.setImageButtonEnabled(rcButton, true);
                statusMessage.show(R.string.ready);
                break;
            case 4:
                // Each index reply starts a new sample labelled with the index, so index 12 gives
                // the label "12".
                int value = protocol.parser.parseIndex(message);
                Sample sample = new Sample();
                sample.setLabel("" + value);
                // Without a named group the sample goes into a placeholder group "obj", which
                // saveRecord treats as needing site and object names; modified is then reset to
                // false.
                if (report.getGroup() == null || report.getGroupName().equals("")) {
                    report.createGroup("obj");
                }
                report.getGroup().addSample(sample);
                report.setModified(false);
                break;
            default:
                break;
        }
    }

    @Override
    public void onGpsResult(int code, String[] address) {
        // Code 0 shows the wait icon and returns; 1 stores the result; 1 and 2 restore the GPS
        // icon; any other code returns with the icon unchanged.
        switch (code) {
            case 0:
                buttonStyler.setImageButtonImage(gpsButton, R.drawable.ic_wait, false);
                return;
            case 1:
                if (address != null && report != null) {
                    // address holds longitude at 0, latitude at 1, altitude at 2 and accuracy at
                    // 3; the object's coordinates are written to the output file at once.
                    report.getGroup().setLatitude(address[1]);
                    report.getGroup().setLongitude(address[0]);
                    report.getGroup().setAltitude(address[2]);
                    report.getGroup().setAccuracy(address[3]);
                    storage.updateObjectCoordinates(report.getOutputFile(), report.getGroup());
                }
                break;
            case 2:
                break;
            default:
                return;
        }
        buttonStyler.setImageButtonImage(gpsButton, R.drawable.ic_gps_states, true);
    }

    @Override
    public void prepareMenu(Menu menu, int itemId) {
        // The menu and item id are kept so onOptionsSelected can look the item up if it was not
        // found here.
        this.menu = menu;
        menuItemId = itemId;
        // The item is looked up once and then cached.
        if (menuItem == null) menuItem = menu.findItem(itemId);
        // Clearing needs the fragment's view, which exists only after the pager has created it.
        if (infoPanel.getView() == null) return;
        infoPanel.clearAllValues();
    }

    @Override
    public void addPanel(LinearLayout layoutButtons) {
        // Inflated fresh and placed as the only child, so repeated calls replace the earlier
        // buttons; the height comes from a dimension resource.
        View view = View.inflate(activity, itemLayout, null);
        view.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (int) activity.getResources().getDimension(R.dimen.md15kvr_controls_height)));
        layoutButtons.removeAllViews();
        layoutButtons.addView(view);
        testButton = view.findViewById(R.id.bt_test);
        stopButton = view.findViewById(R.id.bt_stop);
        rButton = view.findViewById(R.id.bt_r);
        rcButton = view.findViewById(R.id.bt_rc);
        printerButton = view.findViewById(R.id.bt_printer);
        rButton.setOnClickListener(rButtonClick);
        rcButton.setOnClickListener(rcButtonClick);
        printerButton.setOnClickListener(printButtonClick);
        testButton.setOnClickListener(testButtonClick);
        stopButton.setOnClickListener(stopButtonClick);
        // Both flags start off; the port flag turns on when onLinkStateChanged reports state 2.
        testFlag.setEnabled(false);
        portFlag.setEnabled(false);
    }

    private void createProgressDialog() {
        progressDialog = new Dialog(activity);
        progressDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Touching outside does not close it; MessageHandler dismisses it on code 1 or 2.
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.setContentView(R.layout.progress_bar);
        if (progressDialog.getWindow() != null)
            progressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        TextView dialogTitle = progressDialog.findViewById(R.id.dlg_title);
        dialogTitle.setText(R.string.please_wait);
        TextView dialogMessage = progressDialog.findViewById(R.id.message);
        dialogMessage.setText(R.string.saving_data_in_pdf);
        progressDialog.findViewById(R.id.dlg_icon).setVisibility(View.GONE);
        progressDialog.findViewById(R.id.btn_close_dlg).setVisibility(View.GONE);
    }

    public void setStatusText(String text) {
        // The status view is looked up on every call, and progressDialog must already exist.
        TextView status = progressDialog.findViewById(R.id.status);
        status.setText(text);
    }

    /**
     * Passes the command to Main.writeRequest; every outgoing command in this class goes through
     * here.
     */
    public void showDialog(Command command) {
        ((Main) this.activity).writeRequest(command);
    }

    private void showStatus(String text, int state, boolean busy) {
        ((Main) this.activity).showStatus(text, state, busy);
    }

    @Override
    public void onTestSelected(Reading reading) {
        statusMessage.show(R.string.updating);
        // Saves the auto-connect choice, then sends a clock request built from the reading's date.
        mainActivity.saveAutoConnect(reading.isEnabled());
        showDialog(protocol.commands.buildClockRequest(reading.getDate()));
    }

    @Override
    public void onRecordingSaved(File file) {
        sessionManager.showObjectDetails(report, file);
    }

    @Override
    public void showFileDialog(File file, DialogInterface.OnDismissListener listener) {
        pictureCapture.showPictureWithListenerAsync(file, listener);
    }

    /**
     * The file is set even when permission is missing, so that onPermissionGranted(200) can log to it after
     * the grant.
     */
    @Override
    public void openVoiceNote(File file, String label) {
        if (file != null) {
            audioRecorder.setFile(file);
            if (Main.audioPermission)
                audioRecorder.show(label);
            else
                ((Main) this.activity).requestPermissions(200);
        }
    }

    @Override
    public void onTestDeleted(String fileName) {
        // Only deleting the file that is open resets the screen; any other file leaves it as it
        // is.
        if (report != null && report.getInputFile() != null && report.getInputFile().getName().equals(fileName)) {
            report = null;
            report = new Document2();
            // A new document has no observers, so this controller is added before setSiteName("")
            // to receive that first change.
            report.addObserver(this);
            report.setSiteName("");
            report.createGroup("");
            infoPanel.clearAllValues();
            listPanel.refreshView();
        }
    }

    @Override
    public void showDetails(String site, String object, String operator) {
        // Sets the names, renames or creates the group, then saves and refreshes both panels.
        report.setSiteName(site);
        report.setOperatorName(operator);
        if (report.getGroup() != null)
            report.setGroupName(object);
        else
            report.createGroup(object);
        listPanel.refreshView();
        // Every sample's audio path depends on the group name, so all are rebuilt before saving.
        for (Sample sample : report.getGroup().getSamples()) {
            File audioFile = new File(report.getInputFile(), storage.getAudioFileName(report.getGroupName(), sample.getLabel()));
            sample.setFile(audioFile);
        }
        // Saved right away, so the save button is turned off.
        storage.saveTest(report);
        buttonStyler.setImageButtonEnabled(saveButton, false);
        infoPanel.setSiteName(report.getSiteName());
        infoPanel.setObjectName(report.getGroupName());
        updateEntry(report.getGroup().getLastSample(), true);
    }

    @Override
    public void setAutoConnect(boolean enabled) {
        // deviceState's enabled flag holds the auto-connect setting, read back by isAutoConnect.
        deviceState.setEnabled(enabled);
    }

    @Override
    public Command getStatusPoll() {
        // The status poll is the version query.
        return protocol.queries.buildVersionQuery();
    }

    @Override
    public void onLinkStateChanged(int itemId) {
        switch (itemId) {
            // States 0 and 5 clear both flags, which update() answers by leaving test mode, and
            // keep the manager button on.
            case 0:
            case 5:
                portFlag.setEnabled(false);
                testFlag.setEnabled(false);
                buttonStyler.setImageButtonEnabled(managerButton, true);
                break;
            case 2:
                // On state 2 the port flag goes on and four queries are sent in this order: start,
                // seconds, header, status.
                portFlag.setEnabled(true);
                statusMessage.show(R.string.read_general_params);
                showDialog(protocol.queries.buildStartRequest());
                showDialog(protocol.queries.buildSecondsRequest());
                showDialog(protocol.queries.buildHeaderRequest());
                showDialog(protocol.queries.buildStatusQuery());
                break;
            case 3:
                portFlag.setEnabled(false);
                break;
            case 4:
                statusMessage.show(R.string.not_responding);
                break;
            default:
                break;
        }
    }

    @Override
    public void openTest(String fileName) {
        // Loads into the existing report object, so its observer stays attached.
        storage.loadTest(fileName, report);
        infoPanel.setSiteName(report.getSiteName());
        sessionManager.showTestDetails(report);
    }

    @Override
    public void onOptionsSelected() {
        statusMessage.show(R.string.read_general_params);
        // menu must have been set by prepareMenu before this runs.
        if (menuItem == null) menuItem = menu.findItem(menuItemId);
        // The item stays off until a -4 reply enables it again.
        menuItem.setEnabled(false);
        showDialog(protocol.queries.buildHeaderRequest());
        showDialog(protocol.queries.buildBlockRequest());
    }

    @Override
    public void setObjectName(String object) {
        // Naming the object and then saving again lets saveRecord get past its object check.
        report.setGroupName(object);
        infoPanel.setObjectName(object);
        saveRecord();
    }

    // Continues the action once the permission with this request code was granted
    @Override
    public void onPermissionGranted(int type) {
        switch (type) {
            // Each code matches the request raised by the action that needed it: 200 voice note,
            // 201 picture, 202 location, 203 storage, 205 map.
            case 200:
                clearStatusText();
                break;
            case 201:
                takePicture();
                break;
            case 202:
                updateLocation();
                break;
            case 203:
                storage.initStorage();
                if (pendingRead) {
                    sessionManager.showTabs(0, report);
                    pendingRead = false;
                } else saveRecord();
                break;
            case 205:
                showMap();
                break;
            default:
                break;
        }
    }

    @Override
    public void onStateChanged(int checkState) {
        // The icon change is posted to the UI thread, whichever thread reports the state.
        activity.runOnUiThread(() -> setPictureIcon(checkState));
    }

    /**
     * The report is loaded on the calling thread and written on a new thread, so the UI keeps
     * running; the PdfReportWriter reports back through the handler, which closes the dialog.
     */
    @Override
    public void createReport(String fileName) {
        if (Main.storagePermission) {
            // Logs the requested file name at error level.
            Log.e("tm25r.Controller", "REPORT: " + fileName);
            Document2 reportDocument = new Document2();
            // Objects are loaded into a separate document, so the open report is untouched while
            // the PDF is written.
            ArrayList<SampleGroup> ids = storage.loadObjects(fileName, reportDocument);
            if (progressDialog == null) createProgressDialog();
            progressDialog.show();
            new Thread(() -> printReport(reportDocument, ids)).start();
        } else {
            ((Main) this.activity).requestPermissions(203);
        }
    }

    @Override
    public boolean isAutoConnect() {
        return deviceState.isEnabled();
    }

    @Override
    public void stop() {
        // Stops GPS updates and releases the picture helper; each is null-checked.
        if (gpsTracker != null)
            gpsTracker.stopGps();
        if (pictureCapture != null)
            pictureCapture.release();
    }

    @Override
    public void closeTest() {
        // Resets the screen: a fresh empty document observed by this controller, placeholder
        // names, cleared readings and a refreshed list.
        report = null;
        report = new Document2();
        report.addObserver(this);
        report.setSiteName("");
        report.createGroup("");
        infoPanel.setSiteName("- - -");
        infoPanel.setObjectName("- - -");
        infoPanel.clearReadings();
        listPanel.refreshView();
    }

    @Override
    public void onObjectReloaded() {
        // After a reload the report matches storage, so save is off; the list is replaced by the
        // group's samples.
        buttonStyler.setImageButtonEnabled(saveButton, false);
        infoPanel.setSiteName(report.getSiteName());
        if (report.getGroup() != null && report.getGroup().getSamples() != null) {
            listPanel.setEntries(report.getGroup().getSamples());
        }
        if (report.getGroup() != null)
            infoPanel.setObjectName(report.getGroupName());
    }

    @Override
    public void eraseMemory() {
        statusMessage.show(R.string.updating);
        // Erasing sends the status request command while the status shows updating.
        showDialog(protocol.commands.buildStatusRequest());
    }

    @Override
    public void update(Observable item, Object o) {
        // Three kinds of observable arrive here: the flags, the report and the status message.
        if (item instanceof TestFlag) {
            TestFlag flag = (TestFlag) item;
            if (flag.index == testFlag.index) {
                if (flag.isEnabled()) {
                    // Test started: asks for data, clears readings, shows page 0, swaps the test
                    // button for stop and locks the range and panel buttons.
                    statusMessage.show(R.string.running);
                    showDialog(protocol.queries.buildDataQuery());
                    infoPanel.clearReadings();
                    viewPager.setCurrentItem(0);
                    if (menuItem != null)
                        menuItem.setEnabled(false);
                    testButton.setVisibility(View.GONE);
                    stopButton.setVisibility(View.VISIBLE);
                    buttonStyler.setImageButtonEnabled(rButton, false);
                    buttonStyler.setImageButtonEnabled(rcButton, false);
                    setPanelsEnabled(false);
                } else {
                    // Test over: the reverse, with the menu item, test and range buttons and the
                    // panels enabled again.
                    statusMessage.show(R.string.md_test_finished);
                    if (menuItem != null)
                        menuItem.setEnabled(true);
                    testButton.setVisibility(View.VISIBLE);
                    buttonStyler.setButtonEnabled(testButton, true);
                    stopButton.setVisibility(View.GONE);
                    buttonStyler.setImageButtonEnabled(rButton, true);
                    buttonStyler.setImageButtonEnabled(rcButton, true);
                    setPanelsEnabled(true);
                }
            } else if (flag.index == portFlag.index) {
                // Port flag: the test buttons follow the port state, and the status shows
                // open_port in either case.
                setTestButtonsEnabled(flag.isEnabled());
                statusMessage.show(R.string.open_port);
            }
        } else if (item instanceof Document2) {
        // The report notifies with an int code: 1 when the group changes, 2 when the site name
        // changes.
        switch ((int) o) {
            case 1:
                // Picture, GPS and map are enabled only for a group named other than "" or "obj";
                // otherwise both panels drop the object.
                if ((report.getGroup() != null) && ((report.getGroup() != null) && !report.getGroupName().equals("")) && ((report.getGroup() != null) && !report.getGroupName().equals("obj"))) {
                    buttonStyler.setImageButtonEnabled(pictureButton, true);
                    buttonStyler.setImageButtonEnabled(gpsButton, true);
                    buttonStyler.setImageButtonEnabled(mapButton, true);
                } else {
                    listPanel.refreshView();
                    infoPanel.clearObject();
                    buttonStyler.setImageButtonEnabled(pictureButton, false);
                    buttonStyler.setImageButtonEnabled(gpsButton, false);
                    buttonStyler.setImageButtonEnabled(mapButton, false);
                }
                break;
            case 2:
                try {
                    // The details button follows whether a site name is set.
                    if (!report.getSiteName().equals("")) {
                        buttonStyler.setImageButtonEnabled(detailsButton, true);
                    } else buttonStyler.setImageButtonEnabled(detailsButton, false);
                } catch (Exception e) {
                }
                break;
            default:
                break;
        }
    } else if (item instanceof StatusMessage) {
        StatusMessage readStatus = (StatusMessage) item;
        // Only this controller's own status object is drawn.
        if (readStatus.tag == statusMessage.tag) {
            switch (readStatus.getCode()) {
                case R.string.buzzer_param_was_read:
                case R.string.erase_memory:
                case R.string.firmware_was_read:
                case R.string.manual_parameters_was_read:
                case R.string.md_configurations_changed:
                case R.string.md_warning_test_start:
                case R.string.memory_map_was_read:
                case R.string.operation_mode_was_read:
                case R.string.printing:
                case R.string.read_general_params:
                case R.string.test_voltage_was_read:
                case R.string.updating:
                    // Work in progress is shown yellow with the busy indicator.
                    showResourceStatus(readStatus.getCode(), R.drawable.chamfer_small_yellow, true);
                    break;
                // Pole warning: yellow without busy, save off and readings cleared.
                case R.string.check_pole_h:
                    showResourceStatus(readStatus.getCode(), R.drawable.chamfer_small_yellow, false);
                    buttonStyler.setImageButtonEnabled(saveButton, false);
                    infoPanel.clearReadings();
                    break;
                case R.string.md_test_finished:
                case R.string.open_port:
                case R.string.ready:
                    // Finished states are green and not busy.
                    showResourceStatus(readStatus.getCode(), R.drawable.chamfer_small_green, false);
                    break;
                case R.string.not_responding:
                    // The only status formatted with an argument, the device name.
                    showStatus(activity.getString(R.string.not_responding, deviceName), R.drawable.chamfer_small_yellow, true);
                    break;
                case R.string.running:
                    // A running test is shown red and busy.
                    showResourceStatus(readStatus.getCode(), R.drawable.chamfer_small_red, true);
                    break;
                case R.string.test_cancelled:
                    // Cancel shows yellow without busy, then falls into default.
                    showResourceStatus(readStatus.getCode(), R.drawable.chamfer_small_yellow, false);
                default:
                    break;
            }
        }
    }
}
}
