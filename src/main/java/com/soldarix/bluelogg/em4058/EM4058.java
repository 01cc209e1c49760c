/*
 * Runs the screen that drives an earth resistance meter over Bluetooth and keeps its results in
 * test files. Commands wait in commandQueue; the sender runnable writes the head on each 100 ms
 * tick when ready is true, MessageHandler appends incoming chunks to receivedData and debounces
 * parseReceivedData, and processProtocol reads the answer according to pendingOperation, queues
 * follow-up commands, drops the head and sets ready again. timeoutRunnable counts 500 ms ticks
 * without data, unblocks the sender after a few quiet ticks and disconnects once four have passed.
 * A connection runs readModel, readMemoryMap, then date, operation mode and short status; a test
 * runs startTest, testNumber, repeated fullStatus, readMemoryPointer and memory packs. The many
 * dialogs edit sites, operators, objects, readings, photos, voice notes, GPS positions and PDF
 * reports through TestFileManager.
 */
package com.soldarix.bluelogg.em4058;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.DialogInterface.OnDismissListener;
import android.content.DialogInterface.OnShowListener;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.graphics.BitmapFactory;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.media.MediaPlayer;
import android.media.ThumbnailUtils;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Chronometer;
import android.widget.Chronometer.OnChronometerTickListener;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TabHost;
import android.widget.TabHost.OnTabChangeListener;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;

import com.soldarix.bluelogg.AppUtils;
import com.soldarix.bluelogg.DeviceCommand;
import com.soldarix.bluelogg.RecordingListener;
import com.soldarix.bluelogg.VoiceRecorder;
import com.soldarix.bluelogg.bluetooth.EnableBluetooth;
import com.soldarix.bluelogg.data.TestFile;
import com.soldarix.bluelogg.data.TestFileAdapter;
import com.soldarix.bluelogg.extended.Dialogs;
import com.soldarix.bluelogg.extended.GpsPoint;
import com.soldarix.bluelogg.extended.GpsTracker;
import com.soldarix.bluelogg.extended.MapController;
import com.soldarix.bluelogg.extended.PictureCapture;
import com.soldarix.meter.HexCodec;
import com.sourcetronic.remote.R;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Queue;
import java.util.TimeZone;

/**
 * Activity that owns the device session and all file dialogs; it is also the listener for voice
 * recording, GPS results and picture capture state, so those helpers call back into it. Most state
 * lives in instance fields shared between dialogs, and the selection fields (selectedSite,
 * selectedTest and the positions) carry a list click over to the buttons of the same dialog.
 */
@SuppressLint("SetTextI18n")
public class EM4058 extends AppCompatActivity implements RecordingListener, GpsTracker.GpsCallback, PictureCapture.StateListener {
    /**
     * Code of the command most recently written by the sender; processProtocol compares it with
     * the code of each known command to decide how to read the answer. It is static, so it is
     * shared by every instance of this class, and parseReceivedData overwrites it with 99 to route
     * error handling.
     */
    private static int pendingOperation;
    /**
     * Permission flags, static and shared; checkPermissions sets them to true at creation when
     * every entry of the matching group is granted, and onRequestPermissionsResult sets them from
     * the user's answer. Features test these flags before acting and otherwise call
     * requestPermissions.
     */
    public static boolean audioPermission;
    public static boolean cameraPermission;
    public static boolean locationPermission;
    public static boolean storagePermission;
    /**
     * Permission groups passed to ActivityCompat.requestPermissions. onRequestPermissionsResult
     * reads grantResults by position, so the number and order of entries here must match the
     * indexes checked there: three for audio and camera, two for storage and location.
     */
    public static String[] storagePermissions = {"android.permission.READ_EXTERNAL_STORAGE", "android.permission.WRITE_EXTERNAL_STORAGE"};
    public static String[] audioPermissions = {"android.permission.READ_EXTERNAL_STORAGE", "android.permission.WRITE_EXTERNAL_STORAGE",
            "android.permission.RECORD_AUDIO"};
    public static String[] cameraPermissions = {"android.permission.READ_EXTERNAL_STORAGE",
            "android.permission.WRITE_EXTERNAL_STORAGE", "android.permission.CAMERA"};
    public static String[] locationPermissions = {"android.permission.ACCESS_COARSE_LOCATION", "android.permission.ACCESS_FINE_LOCATION"};
    /**
     * Created once by createAudioDialog and reused by showVoiceDialog and openAudioForResult,
     * which each set their own dismiss listener. The recorder callbacks onRecordingChanged and
     * onPlaybackChanged look up views in it, so recording and playback have to be started from
     * this dialog.
     */
    private Dialog audioDialog;
    /**
     * Created lazily by startPdfGeneration; setStatusText writes progress into it and generatePdf
     * dismisses it when the report is done.
     */
    private Dialog progressDialog;
    private String model;
    /**
     * Bluetooth address from the MAC intent extra; connectDevice resolves it to a BluetoothDevice
     * on each connection attempt.
     */
    private String macAddress;
    private String serialNumber;
    /**
     * Main-thread handler created in onCreate; the sender, the silence watchdog, the parse
     * debounce, the LED blink and the delayed reconnect are all posted to it, so they run one at a
     * time on the same thread.
     */
    private Handler handler;
    private Runnable parseRunnable;
    private Runnable timeoutRunnable;
    /**
     * Editor kept from loadPreferences so onAutoConnectChanged can store the switch state without
     * opening the preferences again.
     */
    private SharedPreferences.Editor prefsEditor;
    /**
     * When true, onStart connects on the first start and onCreateOptionsMenu starts with the menu
     * disabled; read from the autoConn preference, defaulting to true.
     */
    private boolean autoConnect;
    /**
     * Row index chosen in a tab manager list (saved files or sites); -1 means nothing is chosen,
     * and deleteSiteConfirmed does nothing while it is -1.
     */
    private int selectedPosition;
    private VoiceRecorder audioRecorder;
    /**
     * Five-slot buffer for a GPS update: slot 0 is the object id captured in fetchGpsData when
     * tracking starts, and onGpsResult fills slots 1 to 4 with the fix before handing the array to
     * dataStore.updateReading and dropping it.
     */
    private String[] gpsData;
    private MediaPlayer shutterPlayer;
    /**
     * File layer for the open test; sites, operators, company data, objects, readings, photo files
     * and audio paths all go through it.
     */
    private TestFileManager dataStore;
    /**
     * Runnable that writes queued commands, built in onCreate. It reposts itself every tickDelay
     * and is stopped only by setConnected.
     */
    private Runnable sender;
    /**
     * Commands waiting to go out. The head stays in the queue while it is in flight, because the
     * sender only peeks and processProtocol removes it after handling the answer; follow-ups added
     * during handling therefore go to the tail behind it. setConnected empties the queue on every
     * state change.
     */
    private Queue<DeviceCommand> commandQueue;
    private PictureCapture pictureCapture;
    private ResultAdapter resultsAdapter;
    private GpsTracker locationTracker;
    private MapController mapController;
    private Menu menu;
    private Dialog equipmentDialog;
    private final String TAG;
    private Context context;
    /**
     * Answer text collected from data messages with the hex separator and line ending removed; the
     * sender clears it before each write and processProtocol clears it after a handled answer, so
     * it holds one answer at a time.
     */
    private String receivedData;
    /**
     * True from devStartTest or a running-test status flag until a status answer shows the test
     * finished; while it is true setTestButtons leaves the test button alone.
     */
    private boolean testRunning;
    /**
     * Set by devStopTest; on its next send the sender replaces the whole queue with a single
     * stopTest command. Cleared when the stop answer matches, on connectDevice and on a
     * disconnect.
     */
    private boolean stopRequested;
    /**
     * Makes onStart auto-connect only once per activity instance, not on every return to the
     * foreground.
     */
    private boolean firstStart;
    /**
     * Period of the silence watchdog in milliseconds; the parse debounce uses a tenth of it, 50
     * ms.
     */
    private final int retryDelay;
    /**
     * Counts parse runs since the last valid frame; parseReceivedData forces error handling when
     * it passes 5.
     */
    private int invalidParseCount;
    /**
     * Watchdog ticks since data last arrived or a new command went out; incoming data,
     * parseReceivedData, connectDevice and the sender set it back to 0.
     */
    private int silentTicks;
    /**
     * Operator name clicked in the operators tab, with the default marker removed;
     * openSelectedOperator consumes it and sets it back to empty.
     */
    private String pendingOperator;
    /**
     * Name chosen in the current manager list. In the saved files tab it is a test folder name
     * used by Load, Email and Delete; in the sites tab it is a site name used by Edit and Delete.
     * Handlers reset it to empty after use.
     */
    private String selectedSite;
    private int selectedIndex;
    /**
     * Folder name of the test file that is open; deleteFileConfirmed compares against it to decide
     * whether the open test itself was deleted.
     */
    private String selectedObject;
    /**
     * Object id chosen in the object list, set through setSelectedObject; the test list, object
     * delete, photo lookup and reading deletes use it.
     */
    private String selectedTest;
    /**
     * Reading number chosen in the test list, as text, used to name the reading or audio file to
     * delete.
     */
    private String selectedTestNumber;
    private int selectedObjectPosition;
    private int selectedTestPosition;
    /**
     * Sender period in milliseconds; also the delay before the sender first runs after a
     * connection.
     */
    private final int tickDelay;
    /**
     * True when no command is waiting for an answer; the sender clears it when writing, and
     * processProtocol, connection state 2 and watchdog ticks 2 and 3 set it again.
     */
    private boolean ready;
    private BluetoothService connection;
    /**
     * Set before a user-initiated disconnect or app close so the state messages that follow do not
     * show the equipment-not-found dialog; state 1 (connecting) clears it. MessageHandler also
     * sets it after showing that dialog so a second failure message does not stack another one.
     */
    private boolean closing;
    /**
     * Both handlers hold this activity only through a WeakReference, so a pending message does not
     * keep a finished activity alive.
     */
    private final StatusHandler statusHandler;
    private final MessageHandler messageHandler;
    /**
     * Paging state for reading stored results after a test: readMemoryPointer sets currentPage to
     * the pointer minus 1 and remainingPages to 8, and each memory pack answer steps one page back
     * until remainingPages falls below 0 or a pack starting with CA arrives.
     */
    int totalPages;
    int remainingPages;
    int currentPage;

    /**
     * Only plain defaults are set here; views, the command queue, the handler and the data store
     * are created in onCreate, so methods that touch them depend on onCreate having run.
     */
    public EM4058() {
        this.TAG = "EM4058";
        this.context = this;
        this.receivedData = "";
        this.testRunning = false;
        this.stopRequested = false;
        this.firstStart = true;
        this.retryDelay = 500;
        this.invalidParseCount = 0;
        this.silentTicks = 0;
        this.pendingOperator = "";
        this.selectedSite = "";
        this.selectedIndex = -1;
        this.selectedObject = "";
        this.selectedTest = "";
        this.selectedTestNumber = "";
        this.selectedObjectPosition = -1;
        this.selectedTestPosition = -1;
        this.tickDelay = 100;
        this.ready = true;
        this.connection = null;
        this.closing = false;
        this.statusHandler = new StatusHandler(this);
        this.messageHandler = new MessageHandler(this);
        this.totalPages = 8;
        this.remainingPages = 8;
        this.currentPage = 0;
    }

    /**
     * Collects every object with a stored location into GpsPoint markers and opens the map with
     * them, passing the file getObjectPhotoFile returns for the name snapshot. Nothing happens
     * without an open test (empty site name) or when no object has both coordinates.
     */
    private void exportMap() {
        if(this.dataStore != null && !this.dataStore.getSiteName().equals("")) {
            ArrayList<GpsPoint> locations = new ArrayList<GpsPoint>();

            for(String testObject : this.dataStore.getObjectIds()) {
                String[] objectDetails = this.dataStore.getObjectLocation(testObject);
                // Objects count only when the first two location entries are both present; those
                // must hold numeric text because Double.parseDouble reads them, while the other
                // two entries pass through as text.
                if(!objectDetails[0].equals("") && !objectDetails[1].equals("")) {
                    locations.add(new GpsPoint(testObject, Double.parseDouble(objectDetails[0]), Double.parseDouble(objectDetails[1]), objectDetails[2], objectDetails[3]));
                }
            }

            if(!locations.isEmpty()) {
                File snapshot = this.dataStore.getObjectPhotoFile("snapshot");
                this.mapController.openWithMarkers(snapshot, locations);
            }

        }
    }

    private static void dismissFileDeleteNo(Dialog dialog, View view) {
        dialog.dismiss();
    }

    /**
     * Full-screen object list for the open test, with buttons for site edit, comments, new object,
     * opening an object's readings and deleting one. It cannot be cancelled with back or a touch
     * outside, so it closes only through its buttons, most of which open another dialog and
     * dismiss this one.
     */
    private void showTestDetailsDialog() {
        // Reset so a row is checked below only when the current object is found in this list.
        this.selectedObjectPosition = -1;
        final Dialog siteDetailsDialog = new Dialog(this, R.style.MyThemeCompat);
        // Feature 1 is Window.FEATURE_NO_TITLE; it has to be requested before setContentView.
        siteDetailsDialog.requestWindowFeature(1);
        siteDetailsDialog.setCanceledOnTouchOutside(false);
        siteDetailsDialog.setCancelable(false);
        siteDetailsDialog.setContentView(R.layout.dialog_test_details);
        if(siteDetailsDialog.getWindow() != null) {
            // -1 is LayoutParams.MATCH_PARENT, so the dialog fills the screen in both directions.
            siteDetailsDialog.getWindow().getAttributes().width = -1;
            siteDetailsDialog.getWindow().getAttributes().height = -1;
        }

        ((TextView)siteDetailsDialog.findViewById(R.id.dlg_title)).setText(R.string.tests_details);
        ((ImageView)siteDetailsDialog.findViewById(R.id.dlg_icon)).setImageResource(R.drawable.ic_details_50);
        TextView txtTestSite = (TextView)siteDetailsDialog.findViewById(R.id.txt_testsite);
        TextView txtContact = (TextView)siteDetailsDialog.findViewById(R.id.txt_contact);
        TextView txtOperator = (TextView)siteDetailsDialog.findViewById(R.id.txt_operator);
        // Only the first entry of each array is shown here: the site's contact and the operator's
        // name, the same positions showSiteEditDialog reads.
        final String testSite = this.dataStore.getSiteName();
        String[] currentSiteDetails = this.dataStore.getCurrentTestSite();
        String[] operatorDetails = this.dataStore.getCurrentOperatorInfo();
        txtTestSite.setText(testSite);
        txtContact.setText(currentSiteDetails[0]);
        txtOperator.setText(operatorDetails[0]);
        Button btnEdit = (Button)siteDetailsDialog.findViewById(R.id.btn_edit);
        final Button btnDeleteObject = (Button)siteDetailsDialog.findViewById(R.id.btn_object_delete);
        Button btnNew = (Button)siteDetailsDialog.findViewById(R.id.btn_object_new);
        final Button btnEditObject = (Button)siteDetailsDialog.findViewById(R.id.btn_object_edit);
        final Button btnCancelObject = (Button)siteDetailsDialog.findViewById(R.id.btn_object_cancel);
        Button btnComments = (Button)siteDetailsDialog.findViewById(R.id.btn_comments);
        btnCancelObject.setText(R.string.close);
        this.setButtonEnabled(btnEditObject, false);
        this.setButtonEnabled(btnDeleteObject, false);
        final ListView objectListView = (ListView)siteDetailsDialog.findViewById(R.id.list_object);
        final List<String> objectsList = this.dataStore.getObjectIdList();
        final ArrayAdapter<String> objectListAdapter = new ArrayAdapter<String>(this, R.layout.simple_list_item, R.id.text1, objectsList);
        // Choice mode 1 is single choice, so setItemChecked marks one row at a time.
        objectListView.setChoiceMode(1);
        objectListView.setAdapter(objectListAdapter);
        ((TextView)siteDetailsDialog.findViewById(R.id.lbl_obj_list)).append(" (" + objectsList.size() + ")");
        final TextView noContent = (TextView)siteDetailsDialog.findViewById(R.id.lbl_obs);
        // When an object is already current it is preselected: its row is checked, the empty hint
        // hidden and Edit and Delete enabled. If the id is not in the list the position stays -1
        // and nothing is checked.
        if(!this.dataStore.getObjectId().equals("")) {
            this.setSelectedObject(this.dataStore.getObjectId());

            for(int i=0; i<objectsList.size(); i++) {
                if(this.dataStore.getObjectId().equals(objectsList.get(i))) {
                    this.selectedObjectPosition=i;
                    noContent.setVisibility(View.GONE);
                    btnCancelObject.setText(R.string.ready_measure);
                    this.setButtonEnabled(btnEditObject, true);
                    this.setButtonEnabled(btnDeleteObject, true);
                }
            }
        }
        if(this.selectedObjectPosition>-1) {
            objectListView.setItemChecked(this.selectedObjectPosition,true);
            objectListView.smoothScrollToPosition(this.selectedObjectPosition);
        }
        // Clicking a row makes that object current in the data store as well as selected; see
        // onObjectSelected.
        objectListView.setOnItemClickListener(new OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                onObjectSelected(objectListView, noContent, btnCancelObject, btnEditObject, btnDeleteObject, parent, view, position, id);
            }

        });
        // Delete asks for confirmation first; the list, adapter and buttons are passed along so
        // the confirmation can update them in place.
        btnDeleteObject.setOnClickListener(new OnClickListener() {
            public void onClick(View view) {
                showObjectDeleteDialog(objectsList, objectListView, objectListAdapter, noContent, btnCancelObject, btnEditObject, btnDeleteObject, view);

            }
        });
        // Edit opens the site edit form for this test's site and closes this dialog.
        btnEdit.setOnClickListener(new OnClickListener() {
            public void onClick(View view) {
                saveTestSiteEdit(testSite, siteDetailsDialog, view);

            }
        });
        btnNew.setOnClickListener(new OnClickListener() {
            public void onClick(View view) {
                openNewObjectDialog(siteDetailsDialog, view);
            }
        });
        // Opens the readings of the selected object; onTestListClicked does nothing when no object
        // is selected.
        btnEditObject.setOnClickListener(new OnClickListener() {
            public void onClick(View view) {
                onTestListClicked(view);

            }
        });
        // Shared by the title-bar close button and the cancel button, whose label turns into
        // ready-to-measure once an object is selected; both load the current object's readings
        // into the main list before closing.
        OnClickListener btnCloseClick = new OnClickListener() {
            public void onClick(View view) {
                closeTestDetails(siteDetailsDialog, view);
            }

        };
        siteDetailsDialog.findViewById(R.id.btn_close_dlg).setOnClickListener(btnCloseClick);
        btnCancelObject.setOnClickListener(btnCloseClick);
        btnComments.setOnClickListener(new OnClickListener() {
            public void onClick(View view) {
                openCommentsDialog(siteDetailsDialog, view);
            }
        });
        siteDetailsDialog.show();

    }

    private static void dismissFileDeleteClose(Dialog dialog, View view) {
        dialog.dismiss();
    }

    /**
     * Editor for the test's free-text comments. Save stores the text and returns to the test
     * details; cancel and close return there without saving.
     */
    private void showCommentsDialog() {
        final Dialog commentDialog = new Dialog(this, R.style.MyThemeCompat);
        commentDialog.requestWindowFeature(1);
        commentDialog.setCanceledOnTouchOutside(false);
        commentDialog.setContentView(R.layout.dialog_comments);
        if(commentDialog.getWindow() != null) {
            commentDialog.getWindow().getAttributes().width = -1;
            commentDialog.getWindow().getAttributes().height = -1;
        }

        ((TextView)commentDialog.findViewById(R.id.dlg_title)).setText(R.string.comments);
        ((ImageView)commentDialog.findViewById(R.id.dlg_icon)).setImageResource(R.drawable.ic_edit);
        final EditText txtComments = (EditText)commentDialog.findViewById(R.id.txt_comments);
        txtComments.setText(this.dataStore.getComments());
        OnClickListener btnCloseClick = new OnClickListener() {
            public void onClick(View view) {
                closeCommentsDialog(commentDialog, view);
            }

        };
        commentDialog.findViewById(R.id.btn_close_dlg).setOnClickListener(btnCloseClick);
        commentDialog.findViewById(R.id.btn_cancel).setOnClickListener(btnCloseClick);
        commentDialog.findViewById(R.id.btn_save).setOnClickListener(new OnClickListener() {
            public void onClick(View view) {
                saveComment(txtComments, commentDialog, view);
            }
        });
        commentDialog.show();
    }

    /**
     * Opens the test folder chosen in the saved files tab (selectedSite holds its folder name) and
     * shows its object list. The current object is cleared, so new readings attach to no object
     * until one is picked; the sound button stays disabled until a new reading exists, and the map
     * button is recomputed for the new file's objects.
     */
    private void loadFile(Dialog dialog, View view) {
        // Any GPS request still running is stopped before the open file changes, because its
        // result would be stored through the data store.
        this.locationTracker.stopGps();
        this.selectedObject = this.selectedSite;
        this.selectedIndex = this.selectedPosition;
        this.dataStore.openTestFolder(this.selectedObject);
        this.dataStore.setObjectId("");
        this.setImageButtonEnabledById(R.id.btn_objects, true);
        this.setImageButtonEnabledById(R.id.btn_sound, false);
        this.updateMapButton();
        dialog.dismiss();
        this.showTestDetailsDialog();
    }

    /**
     * Opens the voice note dialog for the latest reading of the current object. It needs both a
     * current object and a last reading number and silently does nothing otherwise; the recorder
     * output is set from the test folder, object key and reading number before the dialog shows,
     * so a recording lands next to that reading.
     */
    private void showVoiceDialog() {
        if(!this.dataStore.getObjectId().equals("") && !this.dataStore.getLastReadingNumber().equals("")) {
            if(this.audioDialog == null) {
                this.audioDialog = this.createAudioDialog();
            }

            File dir = this.dataStore.getTestDir();
            String objectId = this.dataStore.getObjectKey();
            String number = this.dataStore.getLastReadingNumber();
            this.audioRecorder.setOutputFor(dir, objectId, number);
            Chronometer chronoCount = (Chronometer)this.audioDialog.findViewById(R.id.chrono);
            TextView txtDuration = (TextView)this.audioDialog.findViewById(R.id.txt_duration);
            ImageButton btnPlay = (ImageButton)this.audioDialog.findViewById(R.id.btn_play);
            TextView txtObjectId = (TextView)this.audioDialog.findViewById(R.id.txt_object_name);
            TextView txtTestNumber = (TextView)this.audioDialog.findViewById(R.id.txt_test_number);
            // update labels showing object name & test number
            txtObjectId.setText(this.dataStore.getObjectId());
            txtTestNumber.setText(this.dataStore.getLastReadingNumber());
            boolean enable;
            // check if there is any recording before enable play button & show timer
            if(this.audioRecorder.hasRecording()) {
                // Duration is in milliseconds and integer-divided, so 2500 ms shows as 2 s.
                txtDuration.setText(this.audioRecorder.getDuration()/1000 + " s");
                enable = true;
            } else {
                txtDuration.setText("");
                // With no recording the chronometer base is set to now so its display starts from
                // zero.
                chronoCount.setBase(SystemClock.elapsedRealtime());
                enable = false;
            }

            this.setImageButtonEnabled(btnPlay, enable);

            this.audioDialog.show();
            // The listener is set on every call because openAudioForResult replaces it with its
            // own on the shared dialog.
            this.audioDialog.setOnDismissListener(new OnDismissListener() {
                public void onDismiss(DialogInterface dialog) {
                    onTestDialogDismissed(dialog);
                }
            });
        }

    }

    private static void dismissManager(Dialog dialog, View view) {
        dialog.dismiss();
    }

    /**
     * Builds the shared voice note dialog. The buttons only start or stop the recorder; the button
     * states and the counter change in onRecordingChanged and onPlaybackChanged when the recorder
     * reports the change.
     */
    private Dialog createAudioDialog() {
        final Dialog audioDialog = new Dialog(this);
        audioDialog.requestWindowFeature(1);
        audioDialog.setCanceledOnTouchOutside(false);
        audioDialog.setContentView(R.layout.dialog_audio);
        if(audioDialog.getWindow() != null) {
            // ColorDrawable(0) is fully transparent, so only the layout's own background is drawn.
            audioDialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));
        }

        ((TextView)audioDialog.findViewById(R.id.dlg_title)).setText(R.string.voice_annotation);
        ((ImageView)audioDialog.findViewById(R.id.dlg_icon)).setImageResource(R.drawable.ic_audio);
        ImageButton btnRecord = (ImageButton)audioDialog.findViewById(R.id.btn_record);
        ImageButton btnStopRecord = (ImageButton)audioDialog.findViewById(R.id.btn_stop_recording);
        ImageButton btnPlay = (ImageButton)audioDialog.findViewById(R.id.btn_play);
        ImageButton btnStop = (ImageButton)audioDialog.findViewById(R.id.btn_stop);
        final Chronometer chronoCount = (Chronometer)audioDialog.findViewById(R.id.chrono);
        audioDialog.findViewById(R.id.btn_close_dlg).setOnClickListener(new OnClickListener() {
            public void onClick(View view) {
                dismissAudioDialog(audioDialog, view);
            }

        });
        btnRecord.setOnClickListener(new OnClickListener() {
            public void onClick(View view) {
                startRecordingTimer(chronoCount, view);
            }
        });
        btnStopRecord.setOnClickListener(new OnClickListener() {
            public void onClick(View view) {
                onStopRecordClicked(view);
            }
        });
        btnPlay.setOnClickListener(new OnClickListener() {
            public void onClick(View view) {
                playAudio(view);
            }
        });
        btnStop.setOnClickListener(new OnClickListener() {
            public void onClick(View view) {
                stopAudio(view);
            }
        });
        // Resets the counter text each time the dialog is shown, since the same dialog is reused.
        audioDialog.setOnShowListener(new OnShowListener() {
            public void onShow(DialogInterface dialog) {
                resetChrono(chronoCount, dialog);
            }
        });
        return audioDialog;
    }

    /**
     * Cancel or close on the new object form reopens the test details, built fresh so it lists the
     * current objects.
     */
    private void dismissObjectNew(Dialog dialog, View view) {
        this.showTestDetailsDialog();
        dialog.dismiss();
    }

    /**
     * Shows one object's data: photo thumbnail, stored location and its readings, with play,
     * delete reading and delete audio actions. The object is selectedTest; play and both delete
     * buttons stay disabled until a reading row is clicked, and each action disables them again
     * afterwards.
     */
    private void showTestListDialog() {
        final Dialog objectDetailsDialog = new Dialog(this, R.style.MyThemeCompat);
        objectDetailsDialog.requestWindowFeature(1);
        objectDetailsDialog.setCanceledOnTouchOutside(false);
        objectDetailsDialog.setContentView(R.layout.dialog_object_details);
        if(objectDetailsDialog.getWindow() != null) {
            objectDetailsDialog.getWindow().getAttributes().width = -1;
            objectDetailsDialog.getWindow().getAttributes().height = -1;
        }

        ((TextView)objectDetailsDialog.findViewById(R.id.dlg_title)).setText(R.string.tests_list);
        ((ImageView)objectDetailsDialog.findViewById(R.id.dlg_icon)).setImageResource(R.drawable.ic_details_50);
        TextView txtObjectName = (TextView)objectDetailsDialog.findViewById(R.id.lbl_object_name);
        TextView txtTestCount = (TextView)objectDetailsDialog.findViewById(R.id.lbl_num_tests);
        TextView txtLongitude = (TextView)objectDetailsDialog.findViewById(R.id.txt_longitude);
        TextView txtLatitude = (TextView)objectDetailsDialog.findViewById(R.id.txt_latitude);
        TextView txtAltitude = (TextView)objectDetailsDialog.findViewById(R.id.txt_altitude);
        TextView txtAccuracy = (TextView)objectDetailsDialog.findViewById(R.id.txt_accuracy);
        final Button btnPlay = (Button)objectDetailsDialog.findViewById(R.id.btn_object_play);
        final Button btnDeleteTest = (Button)objectDetailsDialog.findViewById(R.id.btn_delete);
        final Button btnDeleteAudio = (Button)objectDetailsDialog.findViewById(R.id.btn_del_audio);
        objectDetailsDialog.findViewById(R.id.tm25r_test_list_title).setVisibility(View.GONE);
        objectDetailsDialog.findViewById(R.id.em4058_test_list_title).setVisibility(View.VISIBLE);
        // The photo is looked up by object id; without a file no thumbnail or preview click is
        // set.
        final File picture = this.dataStore.getObjectPhotoFile(this.selectedTest);
        if(picture.exists()) {
            ImageView thumb = (ImageView)objectDetailsDialog.findViewById(R.id.img_thumb);
            // The decoded photo is scaled to a 200 by 200 thumbnail before display.
            thumb.setImageBitmap(ThumbnailUtils.extractThumbnail(BitmapFactory.decodeFile(picture.getAbsolutePath()), 200, 200));
            thumb.setOnClickListener(new OnClickListener() {
                public void onClick(View view) {
                    showPicturePreview(objectDetailsDialog, picture, view);
                }
            });
        }

        this.setButtonEnabled(btnDeleteAudio, false);
        this.setButtonEnabled(btnDeleteTest, false);
        this.setButtonEnabled(btnPlay, false);
        txtObjectName.setText(this.selectedTest);
        // Location entries are shown in the order longitude, latitude, altitude, accuracy; empty
        // strings mean no fix was stored.
        String[] location = this.dataStore.getObjectLocation(this.selectedTest);
        txtLongitude.setText("" + location[0]);
        txtLatitude.setText("" + location[1]);
        txtAltitude.setText("" + location[2]);
        txtAccuracy.setText("" + location[3]);
        final ListView objectDetails = (ListView)objectDetailsDialog.findViewById(R.id.list_object_details);
        // The same list object is passed to the play and delete handlers, which read readings by
        // selectedTestPosition and remove from it before notifying the adapter.
        final ArrayList<TestFileManager.Reading> stp = this.dataStore.getObjectReadings(this.selectedTest);
        final ResultAdapter listItems = new ResultAdapter(this);
        listItems.setItems(stp);
        objectDetails.setChoiceMode(1);
        objectDetails.setAdapter(listItems);
        objectDetails.setOnItemClickListener(new OnItemClickListener() {
            public void onItemClick(AdapterView<?> adapterView, View view, int index, long l) {
                onReadingSelected(listItems, btnDeleteAudio, btnPlay, btnDeleteTest, adapterView, view, index, l);
            }
        });
        // The count comes from the adapter once it holds the object's readings.
        txtTestCount.setText("" + listItems.getCount());
        btnPlay.setOnClickListener(new OnClickListener() {
            public void onClick(View view) {
                openAudioForResult(stp, objectDetails, listItems, btnDeleteAudio, btnDeleteTest, btnPlay, view);
            }
        });
        objectDetailsDialog.findViewById(R.id.btn_close_dlg).setOnClickListener(new OnClickListener() {
            public void onClick(View view) {
                dismissTestListClose(objectDetailsDialog, view);
            }

        });
        objectDetailsDialog.findViewById(R.id.btn_object_cancel).setOnClickListener(new OnClickListener() {
            public void onClick(View view) {
                dismissObjectDetails(objectDetailsDialog, view);
            }

        });
        btnDeleteTest.setOnClickListener(new OnClickListener() {
            public void onClick(View view) {
                showTestDeleteDialog(stp, objectDetails, listItems, btnDeleteAudio, btnDeleteTest, btnPlay, view);
            }
        });
        btnDeleteAudio.setOnClickListener(new OnClickListener() {
            public void onClick(View view) {
                showAudioDeleteDialog(stp, objectDetails, listItems, btnDeleteAudio, btnDeleteTest, btnPlay, view);
            }
        });
        objectDetailsDialog.show();

    }

    /**
     * Cancelling test setup returns to the saved files tab.
     */
    private void dismissTestSetup(Dialog dialog, View view) {
        dialog.dismiss();
        this.showTabManager(0);
    }

    /**
     * Form for a new operator. The layout is shared with the edit dialog, so the default and
     * delete buttons are hidden here; Save rejects empty or existing names, and close returns to
     * the operators tab.
     */
    private void showOperatorDialog() {
        final Dialog operatorDetailsDialog = new Dialog(this);
        operatorDetailsDialog.requestWindowFeature(1);
        operatorDetailsDialog.setCanceledOnTouchOutside(false);
        operatorDetailsDialog.setContentView(R.layout.dialog_operator_details);
        if(operatorDetailsDialog.getWindow() != null) {
            operatorDetailsDialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));
        }

        ((TextView)operatorDetailsDialog.findViewById(R.id.dlg_title)).setText(R.string.operator);
        ((ImageView)operatorDetailsDialog.findViewById(R.id.dlg_icon)).setImageResource(R.drawable.ic_operator);
        final TextView txtOperatorName = (TextView)operatorDetailsDialog.findViewById(R.id.txt_operator);
        final TextView txtOperatorExtension = (TextView)operatorDetailsDialog.findViewById(R.id.txt_extension);
        final TextView txtOperatorEmail = (TextView)operatorDetailsDialog.findViewById(R.id.txt_email);
        OnClickListener btnCloseClick = new OnClickListener() {
            public void onClick(View view) {
                dismissOperatorDialog(operatorDetailsDialog, view);
            }

        };
        operatorDetailsDialog.findViewById(R.id.btn_close_dlg).setOnClickListener(btnCloseClick);
        ((Button)operatorDetailsDialog.findViewById(R.id.btn_operator_default)).setVisibility(View.GONE);
        ((Button)operatorDetailsDialog.findViewById(R.id.btn_operator_delete)).setVisibility(View.GONE);
        ((Button)operatorDetailsDialog.findViewById(R.id.btn_operator_save)).setOnClickListener(new OnClickListener() {
            public void onClick(View view) {
                saveOperator(txtOperatorName, txtOperatorExtension, txtOperatorEmail, operatorDetailsDialog, view);
            }
        });
        operatorDetailsDialog.show();
    }

    private static void dismissOperatorDeleteNo(Dialog dialog, View view) {
        dialog.dismiss();
    }

    /**
     * Asks whether to retry after the connection failed. Yes shows a wait message and reconnects 5
     * seconds later; No, close and back only re-enable the menu and leave the activity
     * disconnected.
     */
    private void showNotFoundDialog() {
        final Dialog notFoundDialog = new Dialog(this);
        notFoundDialog.requestWindowFeature(1);
        notFoundDialog.setCanceledOnTouchOutside(false);
        notFoundDialog.setContentView(R.layout.dialog_yes_no);
        if(notFoundDialog.getWindow() != null) {
            notFoundDialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));
        }

        ((TextView)notFoundDialog.findViewById(R.id.dlg_title)).setText(R.string.equipment_not_found);
        ((ImageView)notFoundDialog.findViewById(R.id.dlg_icon)).setImageResource(R.drawable.ic_connection);
        ((TextView)notFoundDialog.findViewById(R.id.message)).setText(R.string.try_again);
        OnClickListener btnCloseClick = new OnClickListener() {
            public void onClick(View view) {
                onNoClicked(notFoundDialog, view);
            }

        };
        notFoundDialog.findViewById(R.id.btn_close_dlg).setOnClickListener(btnCloseClick);
        notFoundDialog.findViewById(R.id.btn_no).setOnClickListener(btnCloseClick);
        notFoundDialog.findViewById(R.id.btn_yes).setOnClickListener(new OnClickListener() {
            public void onClick(View view) {
                startWaitAndDismiss(notFoundDialog, view);
            }
        });
        notFoundDialog.setOnCancelListener(new OnCancelListener() {
            public void onCancel(DialogInterface dialog) {
                onDialogDismissEnableMenu(dialog);
            }
        });
        notFoundDialog.show();
    }

    private static void dismissOperatorDeleteClose(Dialog dialog, View view) {
        dialog.dismiss();
    }

    /**
     * Starts a new connection to macAddress. Counters and test flags are reset first so state from
     * a previous session does not carry over; the result arrives later as state messages on
     * messageHandler, where state 2 starts the sender and queues readModel.
     */
    private void connectDevice() {
        this.silentTicks = 0;
        this.ready = true;
        this.setTestButtons(false);
        this.testRunning = false;
        this.stopRequested = false;
        this.setTestRunningUi(false);
        BluetoothAdapter btAdapter = BluetoothAdapter.getDefaultAdapter();
        // Discovery is cancelled before connecting, since an active scan slows down a new
        // Bluetooth connection.
        btAdapter.cancelDiscovery();
        BluetoothDevice btDevice = btAdapter.getRemoteDevice(this.macAddress);
        // A fresh BluetoothService is created per attempt, bound to messageHandler for state and
        // data messages.
        this.connection = new BluetoothService(this.messageHandler);
        this.connection.connect(btDevice, false);

    }

    private void dismissOperatorDetails(Dialog dialog, View view) {
        this.showTabManager(2);
        dialog.dismiss();
    }

    /**
     * Debounces parsing: each incoming chunk cancels the pending parse and posts a new one 50 ms
     * (500 / 10) later, so parseReceivedData runs once the answer has stopped arriving. Nothing is
     * scheduled while handler is null.
     */
    private void scheduleParse() {
        if(this.handler != null) {
            this.handler.removeCallbacks(this.parseRunnable);
            this.handler.postDelayed(this.parseRunnable, this.retryDelay/10);
        }
    }

    private void dismissSiteAndShowTab(Dialog dialog, View view) {
        this.showTabManager(1);
        dialog.dismiss();
    }

    /**
     * Starts the silence watchdog; an earlier chain is removed first so only one runs, with its
     * first tick 500 ms later.
     */
    private void scheduleTimeout() {
        this.handler.removeCallbacks(this.timeoutRunnable);
        this.handler.postDelayed(this.timeoutRunnable, this.retryDelay);
    }

    private static void dismissAbout(Dialog dialog, View view) {
        dialog.dismiss();
    }

    /**
     * Turns LED layer 3 off again after a blink.
     */
    private void setLedOff() {
        this.setLedState(3, false);
    }

    private static void dismissAboutClose(Dialog dialog, View view) {
        dialog.dismiss();
    }

    /**
     * This runs only through scheduleParse, that is, after data has arrived. A valid frame
     * sets invalidParseCount to -1, and the increment at the end brings it back to 0.
     */
    private void parseReceivedData() {
        // Parsing counts as activity, so the watchdog count restarts here too.
        this.silentTicks = 0;
        // Only a complete valid frame is handled; partial data just bumps the counter below and
        // waits for more chunks to be appended.
        if(AppUtils.isValidFrame(receivedData)) {
            try {
                invalidParseCount = -1;
                processProtocol(receivedData);
            } catch (Exception e) {
                // If handling throws, the exception text is handled once more as the answer under
                // code 99, so processProtocol reaches its common ending, which drops the queue
                // head and sets ready.
                pendingOperation = 99;
                receivedData = e.toString();
                processProtocol(receivedData);
            }
        }
        // Trace from 0: parses 1 to 6 without a valid frame raise the counter to 1 through 6, and
        // the 7th sees 6 > 5, runs the same error handling as above and sets the counter to -1,
        // which the increment makes 0.
        if (invalidParseCount > 5) {
            pendingOperation = 99;
            processProtocol(receivedData);
            invalidParseCount = -1;
        }
        invalidParseCount++;
    }

    private static void dismissResistanceDialog(Dialog dialog, View view) {
        dialog.dismiss();
    }

    private static void dismissResistanceNo(Dialog dialog, View view) {
        dialog.dismiss();
    }

    private static void dismissEraseNo(Dialog dialog, View view) {
        dialog.dismiss();
    }

    private static void dismissEraseClose(Dialog dialog, View view) {
        dialog.dismiss();
    }

    private static void dismissOptionsCancel(Dialog dialog, View view) {
        dialog.dismiss();
    }

    private static void dismissOptionsClose(Dialog dialog, View view) {
        dialog.dismiss();
    }

    private void openAboutDialog(Dialog dialog, View view) {
        this.showAboutDialog();
        dialog.dismiss();
    }

    private void openEquipmentDetails(Dialog dialog, View view) {
        this.showEquipmentDialog();
        dialog.dismiss();
    }

    /**
     * Builds a tab header from tab_indicator with the title upper-cased for the default locale and
     * the given icon.
     */
    private View createTabIndicator(String tabName, int tabIcon, TabHost tabHost) {
        LayoutInflater inflater = LayoutInflater.from(this);
        View tabView = inflater.inflate(R.layout.tab_indicator, tabHost.getTabWidget(), false);
        ((TextView)tabView.findViewById(R.id.tab_title)).setText(tabName.toUpperCase(Locale.getDefault()));
        ((ImageView)tabView.findViewById(R.id.tab_icon)).setImageResource(tabIcon);
        return tabView;
    }

    /**
     * requestCode 0 means the site form came from the sites tab, so closing returns there; other
     * codes only close the form.
     */
    private void closeSiteDialog(int requestCode, Dialog dialog, View view) {
        if(requestCode == 0) {
            this.showTabManager(1);
        }

        dialog.dismiss();
    }

    private void setTextById(int viewId, String text) {
        if(this.findViewById(viewId) != null && this.findViewById(viewId) instanceof TextView) {
            ((TextView)this.findViewById(viewId)).setText(text);
        }
    }

    /**
     * Shows or hides one layer of the status LED drawable by alpha, 255 fully visible and 0
     * invisible. Layer 1 follows the connection state and layer 3 flashes on each send or receive;
     * onCreateOptionsMenu clears layers 1 to 3.
     */
    private void setLedState(int index, boolean enabled) {
        LayerDrawable leds = (LayerDrawable)((ImageView)this.findViewById(R.id.status_led)).getDrawable();
        Drawable led;
        if(enabled) {
            led = leds.getDrawable(index);
            led.setAlpha(255);
        } else {
            led = leds.getDrawable(index);
            led.setAlpha(0);
        }

    }

    /**
     * Fills the saved files tab: lists the tests, preselects the test that is open and wires Load,
     * Email (PDF), Delete and New. Load, Delete and Email start disabled and are enabled once a
     * file is selected, either here or by a click.
     */
    private void populateSavedFilesTab(final Dialog dialog) {
        final ListView filesList = (ListView)dialog.findViewById(R.id.list_savedfiles);
        final Button btnLoad = (Button)dialog.findViewById(R.id.btn_load);
        final Button btnDelete = (Button)dialog.findViewById(R.id.btn_delete);
        Button btnNew = (Button)dialog.findViewById(R.id.btn_new);
        final Button btnEmail = (Button)dialog.findViewById(R.id.btn_email);
        this.setButtonEnabled(btnLoad, false);
        this.setButtonEnabled(btnDelete, false);
        this.setButtonEnabled(btnEmail, false);
        final ArrayList files = this.dataStore.listTests();
        final TestFileAdapter filesListAdapter = new TestFileAdapter(this, files);
        filesList.setChoiceMode(1);
        filesList.setAdapter(filesListAdapter);
        filesList.setOnItemClickListener(new OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                onSavedFileSelected(filesListAdapter, btnLoad, btnDelete, btnEmail, parent, view, position, id);
            }
        });
        // When a test folder is open, its row is found by folder name and selected, and
        // selectedSite and selectedPosition are set as if the user had clicked it. If no row
        // matches, selectedIndex keeps its previous value.
        if(this.dataStore.getTestDir() != null) {
            this.selectedObject = this.dataStore.getTestDir().getName();

            for(int i = 0; i < files.size(); ++i) {
                if(((TestFile)files.get(i)).getFileName().equals(this.selectedObject)) {
                    this.selectedIndex = i;
                }
            }

            String fileName = this.selectedSite = this.selectedObject;
            this.selectedPosition = this.selectedIndex;
            filesListAdapter.setDetails(this.dataStore.getTestSummary(fileName));
            filesListAdapter.setSelectedPosition(this.selectedIndex);
            filesList.setItemChecked(this.selectedIndex, true);
            filesListAdapter.notifyDataSetChanged();
            this.setButtonEnabled(btnLoad, true);
            this.setButtonEnabled(btnDelete, true);
            this.setButtonEnabled(btnEmail, true);
        }

        btnLoad.setOnClickListener(new OnClickListener() {
            public void onClick(View view) {
                loadFile(dialog, view);
            }
        });
        // The generator gets statusHandler so its progress text reaches the progress dialog on the
        // thread that built the handler, the main thread.
        final PdfReportGenerator pdfGenerator = new PdfReportGenerator(this, this.statusHandler);
        btnEmail.setOnClickListener(new OnClickListener() {
            public void onClick(View view) {
                startPdfGeneration(pdfGenerator, view);
            }
        });
        btnDelete.setOnClickListener(new OnClickListener() {
            public void onClick(View view) {
                showFileDeleteDialog(filesListAdapter, files, filesList, btnEmail, btnLoad, btnDelete, view);
            }
        });
        btnNew.setOnClickListener(new OnClickListener() {
            public void onClick(View view) {
                openNewSavedFile(dialog, view);
            }
        });
    }

    /**
     * Retry from the not-found dialog: the reconnect is delayed 5000 ms while a wait message
     * shows.
     */
    private void startWaitAndDismiss(Dialog dialog, View view) {
        this.showUserMessage(R.string.wait, R.drawable.chamfer_small_yellow, true);
        this.handler.postDelayed(new Runnable() {
            public void run() {
                connectDevice();
            }
        }, 5000L);
        dialog.dismiss();
    }

    /**
     * Opens the full photo; when the preview closes, onPictureDismissed reopens the test list,
     * which is dismissed first. Without camera permission request 201 is made instead, and
     * granting it takes a new picture rather than showing this one.
     */
    private void showPicturePreview(Dialog dialog, File picture, View view) {
        if(cameraPermission) {
            dialog.dismiss();
            this.pictureCapture.showPictureWithListenerAsync(picture, new OnDismissListener() {
                public void onDismiss(DialogInterface dialogInterface) {
                    onPictureDismissed(dialogInterface);
                }
            });
        } else {
            this.requestPermissions(201);
        }
    }

    private void onDialogDismissEnableMenu(DialogInterface dialog) {
        this.setMenuEnabled(true);
    }

    private void stopAudio(View view) {
        this.audioRecorder.stopPlayback();
    }

    private void addTab(View indicator, int content, TabHost tabHost) {
        TabHost.TabSpec spec = tabHost.newTabSpec("tab_" + content);
        spec.setIndicator(indicator);
        spec.setContent(content);
        tabHost.addTab(spec);
    }

    /**
     * Rows may show the default operator with a space and the defaults label appended; that suffix
     * is stripped so pendingOperator matches the stored name.
     */
    private void onOperatorItemClick(AdapterView parent, View itemClicked, int position, long id) {
        if(itemClicked instanceof TextView) {
            String defaultLabel = " " + this.getResources().getString(R.string.defaults);
            this.setPendingOperator(((TextView)itemClicked).getText().toString().replace(defaultLabel, ""));
        }

    }

    /**
     * The equipment details button in the options dialog works only while the connection state is
     * 2, the state MessageHandler treats as connected.
     */
    private void refreshButtonState(Button button, DialogInterface dialog) {
        boolean enabled = false;
        if(this.connection != null && this.connection.getState() == 2) {
            enabled = true;
        }

        button.setEnabled(enabled);
    }

    /**
     * Keeps the clicked site for the Edit and Delete buttons of the sites tab and enables them.
     */
    private void onSiteItemClick(Button btnEditDetails, Button btnDelete, AdapterView parent, View itemClicked, int position, long id) {
        this.setSelectedSite(((TextView)itemClicked).getText().toString());
        this.selectedPosition = position;
        this.setButtonEnabled(btnEditDetails, true);
        this.setButtonEnabled(btnDelete, true);
    }

    /**
     * Enabled buttons get text colour -1 and disabled ones -12303292, the same pair setButtonById
     * uses, so text buttons look alike whichever helper set them.
     */
    private void setButtonEnabled(Button button, boolean enabled) {
        int color = enabled?-1:-12303292;
        button.setEnabled(enabled);
        button.setTextColor(color);
    }

    /**
     * Rewrites the chronometer's MM:SS text as seconds out of 60: characters 0-1 are minutes and
     * 3-4 seconds. 00:42 becomes 42/60s and 01:00 becomes 60/60s; past a minute the seconds count
     * again, so 01:05 shows 05/60s.
     */
    private static void updateChronoText(Chronometer chrono) {
        if(chrono.getText().subSequence(0, 2).equals("01") && chrono.getText().subSequence(3, 5).equals("00")) {
            chrono.setText("60/60s");
        } else {
            chrono.setText(chrono.getText().subSequence(3, 5) + "/60s");
        }

    }

    /**
     * Initial counter text, in the format the tick listeners write.
     */
    private static void resetChrono(Chronometer chrono, DialogInterface dialog) {
        chrono.setText("00/60s");
    }

    /**
     * Makes the counter visible (0 is View.VISIBLE) and starts recording; the counter itself
     * starts in onRecordingChanged once the recorder reports it.
     */
    private void startRecordingTimer(Chronometer chrono, View view) {
        chrono.setVisibility(0);
        this.audioRecorder.startRecording();
    }

    /**
     * commit writes the autoConn preference synchronously, so the choice holds on the next launch,
     * where loadPreferences reads it.
     */
    private void onAutoConnectChanged(CompoundButton compoundButton, boolean enableAutoConnect) {
        this.autoConnect = enableAutoConnect;
        this.prefsEditor.putBoolean("autoConn", this.autoConnect);
        this.prefsEditor.commit();
    }

    /**
     * Stores the comments and returns to the test details, which are shown before this dialog
     * closes.
     */
    private void saveComment(EditText txtComments, Dialog commentDialog, View view) {
        this.dataStore.setComments(txtComments.getText().toString());
        this.showTestDetailsDialog();
        commentDialog.dismiss();
    }

    /**
     * Fades the whole button to 20% opacity when disabled; setImageButtonEnabledById instead fades
     * only the drawable, to 51 of 255, the same 20%.
     */
    private void setImageButtonEnabled(ImageButton button, boolean enabled) {
        float alpha = enabled ? 1.0F : 0.2F;
        button.setEnabled(enabled);
        button.setAlpha(alpha);
    }

    /**
     * Same fade, also showing the button or removing it from the layout (GONE) so record and stop,
     * or play and stop, can swap places.
     */
    private void setImageButtonState(ImageButton button, boolean enabled, boolean visible) {
        float alpha = enabled ? 1.0F : 0.2F;
        button.setVisibility(visible ? View.VISIBLE : View.GONE);
        button.setEnabled(enabled);
        button.setAlpha(alpha);
    }

    /**
     * Row click in the object list: the object becomes both the selected one and the current
     * object in the data store, so later readings, GPS fixes and photos attach to it. GPS and
     * picture are enabled and the dialog's cancel button turns into the ready-to-measure label.
     */
    void onObjectSelected(ListView objectListView, TextView noContent, Button btnCancelObject, Button btnEditObject, Button btnDeleteObject, AdapterView parent, View objectNameTextView, int position, long id) {
        String objectName = ((TextView)objectNameTextView).getText().toString();
        this.selectedObjectPosition = position;
        objectListView.setItemChecked(this.selectedObjectPosition, true);
        this.setSelectedObject(objectName);
        this.dataStore.setObjectId(objectName);
        this.setImageButtonEnabledById(R.id.btn_gps, true);
        noContent.setVisibility(View.GONE);
        this.setImageButtonEnabledById(R.id.btn_picture, true);
        btnCancelObject.setText(R.string.ready_measure);
        this.setButtonEnabled(btnEditObject, true);
        this.setButtonEnabled(btnDeleteObject, true);

    }

    /**
     * Starts a new test file from the setup dialog. A site and an object name are required and the
     * operator may be empty; beginTest runs before createTestFile, then the object is added and
     * made current, which enables GPS and photo and clears the results shown for the previous
     * test.
     */
    private void saveTestSetup(Spinner spinnerSites, Spinner spinnerOperators, TextView txtObjectName, Dialog dialog, View view) {
        String site = String.valueOf(spinnerSites.getSelectedItem());
        String operator = String.valueOf(spinnerOperators.getSelectedItem());
        String objectName = txtObjectName.getText().toString();
        // An empty site or object name leaves the dialog open with nothing saved.
        if(!site.equals("") && !objectName.equals("")) {
            this.dataStore.beginTest(site, operator);
            this.dataStore.createTestFile();
            if(!objectName.equals("")) {
                this.dataStore.addObject(objectName);
                this.dataStore.setObjectId(objectName);
                this.setImageButtonEnabledById(R.id.btn_gps, true);
                this.setImageButtonEnabledById(R.id.btn_picture, true);
                this.resultsAdapter.clear();
                ((TextView)this.findViewById(R.id.lb_test_number)).setText("- - -");
                ((TextView)this.findViewById(R.id.lb_resistance)).setText("- - -");
                ((TextView)this.findViewById(R.id.lb_resistance_270Hz)).setText("");
                ((TextView)this.findViewById(R.id.lb_resistance_570Hz)).setText("");
                ((TextView)this.findViewById(R.id.lb_resistance_870Hz)).setText("");
                ((TextView)this.findViewById(R.id.lb_resistance_1170Hz)).setText("");
                ((TextView)this.findViewById(R.id.lb_resistance_1470Hz)).setText("");
            }

            this.setImageButtonEnabledById(R.id.btn_objects, true);
            dialog.dismiss();
        }
    }

    /**
     * Saves the site edit form and the chosen operator into the open test. If the spinner still
     * shows the test's current operator, its stored name and details are reused; otherwise the
     * other operator's two stored details are looked up by name. The default suffix is stripped
     * from the spinner text before comparing.
     */
    void saveSiteWithOperator(Spinner spinnerOperator, String operatorName, String[] operatorDetails, TextView txtContact, TextView txtAddress, TextView txtCity, TextView txtState, TextView txtZipCode, TextView txtPhone, TextView txtFax, Dialog dialog, View view) {
        String selectedOperator = String.valueOf(spinnerOperator.getSelectedItem()).replace(" " + this.getResources().getString(R.string.defaults), "");
        String[] operator = new String[3];
        if(selectedOperator.equals(operatorName)) {
            operator[0] = operatorDetails[0];
            operator[1] = operatorDetails[1];
            operator[2] = operatorDetails[2];
        } else {
            String[] otherDetails = this.dataStore.getOperatorDetails(selectedOperator);
            operator[0] = selectedOperator;
            operator[1] = otherDetails[0];
            operator[2] = otherDetails[1];
        }

        this.dataStore.updateTestInfo(txtContact.getText().toString(), txtAddress.getText().toString(), txtCity.getText().toString(), txtState.getText().toString(), txtZipCode.getText().toString(), txtPhone.getText().toString(), txtFax.getText().toString(), operator[0], operator[1], operator[2]);
        this.showTestDetailsDialog();
        dialog.dismiss();
    }

    /**
     * Builds a plain-text error record with the date, brand (R.string.company), app version name,
     * class, method, cause and one line per stack frame, each ending in CR LF, and appends it to
     * the error log. A failure while doing so is only written to logcat.
     */
    public void logException(String method, Exception ex) {
        try {
            SimpleDateFormat company = new SimpleDateFormat("dd/MM/yy HH:mm:ss.SSS", Locale.getDefault());
            String errorLog = this.getResources().getString(R.string.company);
            String dateTime = this.getPackageManager().getPackageInfo(this.getPackageName(), 0).versionName;
            String dateTimeText = company.format(new Date());
            StackTraceElement[] trace = ex.getStackTrace();
            String stack = "DATE\t: \t" + dateTimeText + "\r\n";
            stack = stack + "BRAND\t: \t" + errorLog + "\r\n";
            stack = stack + "VERSION\t: \t" + dateTime + "\r\n";
            stack = stack + "CLASS\t: \t" + this.getClass().getName() + "\r\n";
            stack = stack + "METHOD\t: \t" + method + "\r\n";
            stack = stack + "CAUSE\t: \t" + ex.toString() + "\r\n";
            stack = stack + "STACK: \r\n";

            for(StackTraceElement element : trace) {
                stack = stack + element.toString() + "\r\n";
            }

            // The extra CR LF leaves a blank line between records.
            this.writeErrorLog(stack + "\r\n");
        } catch (Exception e) {
            Log.e("error log", e.toString());
        }

    }

    /**
     * Fills a tab's views when it becomes current. Tab 0 is also filled directly by
     * showTabManager; tab 3 falls through into the empty default, which adds nothing.
     */
    private void onTabChanged(TabHost tabHost, Dialog dialog, String tabId) {
        switch(tabHost.getCurrentTab()) {
            case 0:
                this.populateSavedFilesTab(dialog);
                break;
            case 1:
                this.populateSitesTab(dialog);
                break;
            case 2:
                this.populateOperatorsTab(dialog);
                break;
            case 3:
                this.populateFirmTab(dialog);
            default:
        }

    }

    /**
     * Adds a new object to the open test. Empty names are ignored and duplicates raise a warning
     * with the form left open; the new object is not made current here, though GPS and photo are
     * enabled and the result list is cleared.
     */
    private void saveNewObject(TextView txtObjectName, Dialog dialog, View view) {
        String objectName = txtObjectName.getText().toString();
        if(!objectName.equals("")) {
            if(this.dataStore.hasObject(objectName)) {
                this.showWarningDialog(R.string.object_name_alredy_exists);
            } else {
                this.dataStore.addObject(txtObjectName.getText().toString());
                this.setImageButtonEnabledById(R.id.btn_gps, true);
                this.setImageButtonEnabledById(R.id.btn_picture, true);
                this.resultsAdapter.clear();
                dialog.dismiss();
            }
        }

    }

    /**
     * Confirms a device memory erase; Yes queues eraseMemory and then readFreeMemory so the second
     * answer refreshes the free memory label.
     */
    private void confirmEraseMemory(final TextView txtAvailableMemory, View view) {
        final Dialog confirmEraseDialog = new Dialog(context);
        confirmEraseDialog.requestWindowFeature(1);
        confirmEraseDialog.setCanceledOnTouchOutside(false);
        confirmEraseDialog.setContentView(R.layout.dialog_yes_no);
        if(confirmEraseDialog.getWindow() != null) {
            confirmEraseDialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));
        }

        ((TextView)confirmEraseDialog.findViewById(R.id.dlg_title)).setText(R.string.erase_memory);
        ((ImageView)confirmEraseDialog.findViewById(R.id.dlg_icon)).setImageResource(R.drawable.ic_warning);
        ((TextView)confirmEraseDialog.findViewById(R.id.message)).setText(R.string.erase_memory_confirm);
        confirmEraseDialog.findViewById(R.id.btn_close_dlg).setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                dismissEraseClose(confirmEraseDialog, v);
            }

        });
        confirmEraseDialog.findViewById(R.id.btn_no).setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                dismissEraseNo(confirmEraseDialog, v);
            }

        });
        ((Button)confirmEraseDialog.findViewById(R.id.btn_yes)).setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                eraseMemoryAndRefresh(txtAvailableMemory, confirmEraseDialog, v);
            }
        });
        confirmEraseDialog.show();
    }

    /**
     * Adds a new operator; empty names are ignored, and an existing name shows a warning and keeps
     * the form open. On success the operators tab is reopened.
     */
    private void saveOperator(TextView txtOperatorName, TextView txtOperatorPhone, TextView txtOperatorEmail, Dialog dialog, View view) {
        String name = txtOperatorName.getText().toString();
        if(!"".equals(name)) {
            if(this.dataStore.containsOperator(name)) {
                this.showWarningDialog(R.string.operator_name_alredy_exists);
            } else {
                this.dataStore.addOperator(name, txtOperatorPhone.getText().toString(), txtOperatorEmail.getText().toString());
                this.showTabManager(2);
                dialog.dismiss();
            }
        }

    }

    /**
     * Refresh in the equipment dialog: labels show the wait text until processProtocol replaces
     * them with the answers to the three queued reads, which it writes only while the dialog is
     * showing.
     */
    private void showWaitAndQueueStatus(TextView txtDate, TextView txtBattery, TextView txtMemory, View view) {
        txtDate.setText(R.string.wait);
        txtBattery.setText(R.string.wait);
        txtMemory.setText(R.string.wait);
        this.commandQueue.add(DeviceCommand.CommandFactory.shortStatus());
        this.commandQueue.add(DeviceCommand.readDateTime());
        this.commandQueue.add(DeviceCommand.readFreeMemory());
    }

    /**
     * Saves the company fields as typed and closes the whole tab manager.
     */
    void saveFirmInfo(TextView txtCompanyName, TextView txtCompanyAddress, TextView txtCompanyCity, TextView txtCompanyState, TextView txtCompanyZip, TextView txtCompanyPhone, TextView txtCompanyFax, Dialog dialog, View view) {
        this.dataStore.updateCompanyInfo(txtCompanyName.getText().toString(), txtCompanyAddress.getText().toString(), txtCompanyCity.getText().toString(), txtCompanyState.getText().toString(), txtCompanyZip.getText().toString(), txtCompanyPhone.getText().toString(), txtCompanyFax.getText().toString());
        dialog.dismiss();
    }

    /**
     * Only clears the fields; nothing is stored until Save is pressed.
     */
    private static void clearFirmFields(TextView txtCompanyName, TextView txtCompanyAddress, TextView txtCompanyCity, TextView txtCompanyState, TextView txtCompanyZip, TextView txtCompanyPhone, TextView txtCompanyFax, View view) {
        txtCompanyName.setText("");
        txtCompanyAddress.setText("");
        txtCompanyCity.setText("");
        txtCompanyState.setText("");
        txtCompanyZip.setText("");
        txtCompanyPhone.setText("");
        txtCompanyFax.setText("");

    }

    /**
     * Stores a new site; empty names are ignored and existing names warn. requestCode 0 returns to
     * the sites tab, while any other value continues into test setup, the path openNewSavedFile
     * takes when no site exists yet.
     */
    private void saveNewSite(TextView txtSiteName, TextView txtSiteContact, TextView txtSiteAddress, TextView txtSiteCity, TextView txtSiteState, TextView txtSiteZip, TextView txtSitePhone, TextView txtSiteFax, int requestCode, Dialog siteDialog, View view) {
        String siteName = txtSiteName.getText().toString();
        if(!"".equals(siteName)) {
            if(this.dataStore.containsTestSite(siteName)) {
                this.showWarningDialog(R.string.site_name_alredy_exists);
            } else {
                this.dataStore.addTestSite(txtSiteName.getText().toString(), txtSiteContact.getText().toString(), txtSiteAddress.getText().toString(), txtSiteCity.getText().toString(), txtSiteState.getText().toString(), txtSiteZip.getText().toString(), txtSitePhone.getText().toString(), txtSiteFax.getText().toString());
                if(requestCode == 0) {
                    this.showTabManager(1);
                } else {
                    this.showTestSetupDialog();
                }

                siteDialog.dismiss();
            }
        }

    }

    /**
     * Edits an operator by removing the old record and adding one under the typed name, so a
     * rename and a detail change take the same path. Empty names are ignored.
     */
    private void saveRenamedOperator(TextView nameText, String oldName, TextView extensionText, TextView emailText, Dialog dialog, View view) {
        String newName = nameText.getText().toString();
        String newExtension = extensionText.getText().toString();
        String newEmail = emailText.getText().toString();
        if(!newName.equals("")) {
            this.dataStore.removeOperator(oldName);
            this.dataStore.addOperator(newName, newExtension, newEmail);
            this.showTabManager(2);
            dialog.dismiss();
        }

    }

    /**
     * Rewrites a site by removing it and adding it again with the form values; the name field is
     * read-only in showSiteDetails, so the name stays the same.
     */
    private void saveRenamedSite(TextView editText, String oldName, TextView contactText, TextView addressText, TextView cityText, TextView stateText, TextView zipText, TextView phoneText, TextView faxText, Dialog dialog, View view) {
        if(!"".equals(editText.getText().toString())) {
            this.dataStore.removeTestSite(oldName);
            this.dataStore.addTestSite(editText.getText().toString(), contactText.getText().toString(), addressText.getText().toString(), cityText.getText().toString(), stateText.getText().toString(), zipText.getText().toString(), phoneText.getText().toString(), faxText.getText().toString());
            this.showTabManager(1);
            dialog.dismiss();
        }
    }

    /**
     * Remembers the clicked reading for play and delete. If it already has audio, the recorder
     * points at that file and audio delete is enabled; otherwise the recorder is aimed at the path
     * a new note for this object and reading number would use.
     */
    private void onReadingSelected(ResultAdapter listItems, Button btnDeleteAudio, Button btnPlay, Button btnDeleteTest, AdapterView parent, View view, int index, long id) {
        TestFileManager.Reading reading = listItems.getMeasurement(index);
        this.selectedTestNumber = "" + reading.getNumber();
        if(!reading.getAudioPath().equals("")) {
            this.audioRecorder.setOutputPath(reading.getAudioPath());
            this.setButtonEnabled(btnDeleteAudio, true);
        } else {
            this.audioRecorder.setOutputFor(this.dataStore.getTestDir(), reading.getObjectName(), "" + reading.getNumber());
            this.setButtonEnabled(btnDeleteAudio, false);
        }

        this.setButtonEnabled(btnPlay, true);
        this.setButtonEnabled(btnDeleteTest, true);
        this.selectedTestPosition = index;
    }

    /**
     * After the audio dialog closes, a recording of nonzero length is linked to the reading in
     * memory, and the list is unchecked and redrawn.
     */
    private void audioDialogDismissed(TestFileManager.Reading reading, ListView objectDetails, ResultAdapter listItems, DialogInterface dialog) {
        if(this.audioRecorder.getDuration() > 0) {
            reading.setAudioPath(this.audioRecorder.getOutputPath());
        }

        objectDetails.setItemChecked(-1, true);
        listItems.notifyDataSetChanged();
    }

    /**
     * Runs on the worker thread started in startPdfGeneration; the report is built for the
     * selected test folder, then the progress dialog closes.
     */
    private void generatePdf(PdfReportGenerator pdfGenerator) {
        pdfGenerator.generateReport(this.dataStore, this.selectedSite);
        this.progressDialog.dismiss();
    }

    /**
     * Needs a selected file; shows the progress dialog and builds the PDF on a new thread so the
     * screen keeps responding, with progress relayed through statusHandler.
     */
    private void startPdfGeneration(final PdfReportGenerator pdfGenerator, View view) {
        if(!this.selectedSite.equals("")) {
            if(this.progressDialog == null) {
                this.createProgressDialog();
            }

            this.progressDialog.show();
            new Thread(new Runnable() {
                public void run() {
                    generatePdf(pdfGenerator);
                }
            }).start();
        }
    }

    /**
     * A click in the saved files list keeps the file name in selectedSite and selectedTest, shows
     * its summary under the row and enables Load, Delete and Email.
     */
    void onSavedFileSelected(TestFileAdapter filesListAdapter, Button btnLoad, Button btnDelete, Button btnEmail, AdapterView parent, View view, int position, long id) {
        String fileName = ((TestFile)parent.getItemAtPosition(position)).getFileName();
        this.selectedSite = fileName;
        this.setSelectedObject(fileName);
        this.selectedPosition = position;
        filesListAdapter.setDetails(this.dataStore.getTestSummary(fileName));
        filesListAdapter.setSelectedPosition(position);
        filesListAdapter.notifyDataSetChanged();
        this.setButtonEnabled(btnLoad, true);
        this.setButtonEnabled(btnDelete, true);
        this.setButtonEnabled(btnEmail, true);
    }

    /**
     * Deletes the selected test folder. If it is the open test, the screen state is reset: GPS
     * stopped, data store reset, result labels blanked and object tools disabled. The row removed
     * is the adapter's selected position, and the buttons stay disabled until another row is
     * chosen.
     */
    private void deleteFileConfirmed(TestFileAdapter filesListAdapter, ArrayList files, ListView filesList, Button btnEmail, Button btnLoad, Button btnDelete, Dialog deleteDialog, View view) {
        if(!this.selectedSite.equals("")) {
            String fileName = this.selectedSite;
            // With selectedSite cleared first, a repeated Yes finds it empty and only closes the
            // dialog.
            this.selectedSite = "";
            this.dataStore.deleteTestFolder(fileName);
            if(fileName.equals(this.selectedObject)) {
                this.locationTracker.stopGps();
                this.dataStore.reset();
                this.selectedObject = "";
                this.selectedIndex = -1;
                this.selectedPosition = -1;
                this.resultsAdapter.clear();
                ((TextView)this.findViewById(R.id.lb_test_number)).setText("- - -");
                ((TextView)this.findViewById(R.id.lb_resistance)).setText("- - -");
                ((TextView)this.findViewById(R.id.lb_resistance_270Hz)).setText("");
                ((TextView)this.findViewById(R.id.lb_resistance_570Hz)).setText("");
                ((TextView)this.findViewById(R.id.lb_resistance_870Hz)).setText("");
                ((TextView)this.findViewById(R.id.lb_resistance_1170Hz)).setText("");
                ((TextView)this.findViewById(R.id.lb_resistance_1470Hz)).setText("");
                this.setImageButtonEnabledById(R.id.btn_objects, false);
                this.setImageButtonEnabledById(R.id.btn_gps, false);
                this.setImageButtonEnabledById(R.id.btn_picture, false);
                this.setImageButtonEnabledById(R.id.btn_sound, false);
                this.setImageButtonEnabledById(R.id.btn_map, false);
            }

            this.dataStore.setObjectId("");
            this.selectedTest = "";
            this.selectedTestNumber = "";
            files.remove(filesListAdapter.getSelectedPosition());
            filesList.setItemChecked(-1, true);
            filesListAdapter.setSelectedPosition(-1);
            filesListAdapter.notifyDataSetChanged();
            this.setButtonEnabled(btnEmail, false);
            this.setButtonEnabled(btnLoad, false);
            this.setButtonEnabled(btnDelete, false);
        }

        deleteDialog.dismiss();
    }

    /**
     * Yes/no confirmation for deleting a test file; close and No only dismiss, Yes runs
     * deleteFileConfirmed with the tab's list and buttons.
     */
    private void showFileDeleteDialog(final TestFileAdapter filesListAdapter, final ArrayList files, final ListView filesList, final Button btnEmail, final Button btnLoad, final Button btnDelete, View view) {
        final Dialog deleteDialog = new Dialog(context);
        deleteDialog.requestWindowFeature(1);
        deleteDialog.setCanceledOnTouchOutside(false);
        deleteDialog.setContentView(R.layout.dialog_yes_no);
        if(deleteDialog.getWindow() != null) {
            deleteDialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));
        }

        ((TextView)deleteDialog.findViewById(R.id.dlg_title)).setText(R.string.file_delete);
        ((ImageView)deleteDialog.findViewById(R.id.dlg_icon)).setImageResource(R.drawable.ic_warning);
        ((TextView)deleteDialog.findViewById(R.id.message)).setText(R.string.file_delete_confirm);
        deleteDialog.findViewById(R.id.btn_close_dlg).setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                dismissFileDeleteClose(deleteDialog, v);
            }
        });
        deleteDialog.findViewById(R.id.btn_no).setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                dismissFileDeleteNo(deleteDialog, v);
            }
        });
        ((Button)deleteDialog.findViewById(R.id.btn_yes)).setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                deleteFileConfirmed(filesListAdapter, files, filesList, btnEmail, btnLoad, btnDelete, deleteDialog, v);
            }
        });
        deleteDialog.show();
    }

    /**
     * Edit form for a site from the sites tab. The name is shown but cannot be changed, and the
     * other fields come from the stored site details in the order contact, address, city, state,
     * zip, phone, fax.
     */
    private void showSiteDetails(final String siteName) {
        final Dialog siteDialog = new Dialog(this, R.style.MyThemeCompat);
        siteDialog.requestWindowFeature(1);
        siteDialog.setCanceledOnTouchOutside(false);
        siteDialog.setContentView(R.layout.dialog_site);
        if(siteDialog.getWindow() != null) {
            siteDialog.getWindow().getAttributes().width = -1;
            siteDialog.getWindow().getAttributes().height = -1;
        }

        ((TextView)siteDialog.findViewById(R.id.dlg_title)).setText(R.string.site_edit);
        ((ImageView)siteDialog.findViewById(R.id.dlg_icon)).setImageResource(R.drawable.ic_edit);
        TextView lblRequiredLabel = (TextView)siteDialog.findViewById(R.id.lbl_required);
        final TextView txtSiteName = (TextView)siteDialog.findViewById(R.id.txt_site);
        final TextView txtSiteContact = (TextView)siteDialog.findViewById(R.id.txt_site_contact);
        final TextView txtSiteAddress = (TextView)siteDialog.findViewById(R.id.txt_site_address);
        final TextView txtSiteCity = (TextView)siteDialog.findViewById(R.id.txt_site_city);
        final TextView txtSiteState = (TextView)siteDialog.findViewById(R.id.txt_site_state);
        final TextView txtSiteZip = (TextView)siteDialog.findViewById(R.id.txt_site_zip);
        final TextView txtSitePhone = (TextView)siteDialog.findViewById(R.id.txt_site_phone);
        final TextView txtSiteFax = (TextView)siteDialog.findViewById(R.id.txt_site_fax);
        lblRequiredLabel.setVisibility(View.GONE);
        txtSiteName.setKeyListener(null);
        txtSiteName.setClickable(false);
        txtSiteName.setEnabled(false);
        txtSiteName.setTextColor(1728053247);
        String[] site = this.dataStore.getTestSiteDetails(siteName);
        txtSiteName.setText(siteName);
        txtSiteContact.setText(site[0]);
        txtSiteAddress.setText(site[1]);
        txtSiteCity.setText(site[2]);
        txtSiteState.setText(site[3]);
        txtSiteZip.setText(site[4]);
        txtSitePhone.setText(site[5]);
        txtSiteFax.setText(site[6]);
        OnClickListener closeClick = new OnClickListener() {
            public void onClick(View view) {
                dismissSiteAndShowTab(siteDialog, view);
            }

        };
        siteDialog.findViewById(R.id.btn_close_dlg).setOnClickListener(closeClick);
        siteDialog.findViewById(R.id.btn_site_cancel).setOnClickListener(closeClick);
        ((Button)siteDialog.findViewById(R.id.btn_site_save)).setOnClickListener(new OnClickListener() {
            public void onClick(View view) {
                saveRenamedSite(txtSiteName, siteName, txtSiteContact, txtSiteAddress, txtSiteCity, txtSiteState, txtSiteZip, txtSitePhone, txtSiteFax, siteDialog, view);
            }
        });
        siteDialog.show();
    }

    /**
     * Deletes an operator; if it was the default, the default is cleared first so it does not
     * point at a removed name. Both the edit and confirmation dialogs close and the operators tab
     * reopens.
     */
    private void deleteOperatorAndRefresh(String operatorName, Dialog dialog, Dialog deleteDialog, View view) {
        if(this.dataStore.getDefaultOperator().equals(operatorName)) {
            this.dataStore.setDefaultOperator("");
        }

        this.dataStore.removeOperator(operatorName);
        this.showTabManager(2);
        dialog.dismiss();
        deleteDialog.dismiss();
    }

    /**
     * Opens the site edit form for the current test's site and closes the details dialog.
     */
    private void saveTestSiteEdit(String testSite, Dialog dialog, View view) {
        this.showSiteEditDialog(testSite);
        dialog.dismiss();
    }

    /**
     * Saves the form like a rename (remove, then add) and then makes the typed name the default
     * operator.
     */
    private void saveOperatorAsDefault(String oldName, TextView nameText, TextView extensionText, TextView emailText, Dialog dialog, View view) {
        this.dataStore.removeOperator(oldName);
        this.dataStore.addOperator(nameText.getText().toString(), extensionText.getText().toString(), emailText.getText().toString());
        this.dataStore.setDefaultOperator(nameText.getText().toString());
        this.showTabManager(2);
        dialog.dismiss();
    }

    /**
     * Deletes the selected reading's audio file and clears its path in the list; with no reading
     * selected (-1) the dialog only closes.
     */
    private void clearAudioConfirmed(ArrayList readings, ListView objectDetails, ResultAdapter listItems, Button btnDeleteAudio, Button btnDeleteTest, Button btnPlay, Dialog deleteAudioDialog, View view) {
        if(this.selectedTestPosition != -1) {
            this.dataStore.deleteReadingFile(this.selectedTest, this.selectedTestNumber);
            ((TestFileManager.Reading)readings.get(this.selectedTestPosition)).setAudioPath("");
            this.selectedTestPosition = -1;
            objectDetails.setItemChecked(-1, true);
            listItems.notifyDataSetChanged();
            this.setButtonEnabled(btnDeleteAudio, false);
            this.setButtonEnabled(btnDeleteTest, false);
            this.setButtonEnabled(btnPlay, false);
        }

        deleteAudioDialog.dismiss();
    }

    /**
     * Yes/no confirmation for deleting a reading's voice note; close and No only dismiss.
     */
    private void showAudioDeleteDialog(final ArrayList readings, final ListView objectDetails, final ResultAdapter listItems, final Button btnDeleteAudio, final Button btnDeleteTest, final Button btnPlay, View view) {
        final Dialog deleteAudioDialog = new Dialog(context);
        deleteAudioDialog.requestWindowFeature(1);
        deleteAudioDialog.setCanceledOnTouchOutside(false);
        deleteAudioDialog.setContentView(R.layout.dialog_yes_no);
        if(deleteAudioDialog.getWindow() != null) {
            deleteAudioDialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));
        }

        ((TextView)deleteAudioDialog.findViewById(R.id.dlg_title)).setText(R.string.audio_delete);
        ((ImageView)deleteAudioDialog.findViewById(R.id.dlg_icon)).setImageResource(R.drawable.ic_warning);
        ((TextView)deleteAudioDialog.findViewById(R.id.message)).setText(R.string.audio_delete_confirm);
        deleteAudioDialog.findViewById(R.id.btn_close_dlg).setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                dismissAudioDeleteNo(deleteAudioDialog, v);
            }

        });
        deleteAudioDialog.findViewById(R.id.btn_no).setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                dismissAudioDeleteNo(deleteAudioDialog, v);
            }

        });
        ((Button)deleteAudioDialog.findViewById(R.id.btn_yes)).setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                clearAudioConfirmed(readings, objectDetails, listItems, btnDeleteAudio, btnDeleteTest, btnPlay, deleteAudioDialog, v);
            }
        });
        deleteAudioDialog.show();
    }

    /**
     * Deletes the selected site from the store and from the list at selectedPosition; both
     * selection fields are cleared so Edit and Delete stay disabled until the next click.
     */
    private void deleteSiteConfirmed(List sites, ListView sitesList, ArrayAdapter sitesListAdapter, Button btnEditDetails, Button btnDelete, Dialog deleteDialog, View view) {
        if(!this.selectedSite.equals("") && this.selectedPosition != -1) {
            String site = this.selectedSite;
            this.selectedSite = "";
            this.dataStore.removeTestSite(site);
            int siteIndex = this.selectedPosition;
            this.selectedPosition = -1;
            sites.remove(siteIndex);
            sitesList.setItemChecked(-1, true);
            sitesListAdapter.notifyDataSetChanged();
            this.setButtonEnabled(btnEditDetails, false);
            this.setButtonEnabled(btnDelete, false);
        }

        deleteDialog.dismiss();
    }

    /**
     * Yes/no confirmation for deleting a site; the list and buttons are passed along so Yes can
     * update them in place.
     */
    private void showSiteDeleteDialog(final List sites, final ListView sitesList, final ArrayAdapter sitesListAdapter, final Button btnEditDetails, final Button btnDelete, View view) {
        final Dialog deleteDialog = new Dialog(context);
        deleteDialog.requestWindowFeature(1);
        deleteDialog.setCanceledOnTouchOutside(false);
        deleteDialog.setContentView(R.layout.dialog_yes_no);
        if(deleteDialog.getWindow() != null) {
            deleteDialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));
        }

        ((TextView)deleteDialog.findViewById(R.id.dlg_title)).setText(R.string.site_delete);
        ((ImageView)deleteDialog.findViewById(R.id.dlg_icon)).setImageResource(R.drawable.ic_warning);
        ((TextView)deleteDialog.findViewById(R.id.message)).setText(R.string.site_delete_confirm);
        deleteDialog.findViewById(R.id.btn_close_dlg).setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                dismissSiteDeleteClose(deleteDialog, v);
            }
        });
        deleteDialog.findViewById(R.id.btn_no).setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                dismissSiteDeleteNo(deleteDialog, v);
            }

        });
        ((Button)deleteDialog.findViewById(R.id.btn_yes)).setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                deleteSiteConfirmed(sites, sitesList, sitesListAdapter, btnEditDetails, btnDelete, deleteDialog, v);

            }

        });
        deleteDialog.show();
    }

    /**
     * Deletes the selected object and its row. When it is the current object, the current id is
     * cleared, results emptied and the object tools disabled so nothing more attaches to it. The
     * map button is recomputed afterwards.
     */
    private void deleteObjectConfirmed(List objects, ListView objectListView, ArrayAdapter objectListAdapter, TextView noContent, Button btnCancelObject, Button btnEditObject, Button btnDeleteObject, Dialog deleteDialog, View view) {
        if(!this.selectedTest.equals("")) {
            String objectName = this.selectedTest;
            this.selectedTest = "";
            if(this.dataStore.getObjectId().equals(objectName)) {
                this.dataStore.setObjectId("");
                this.resultsAdapter.clear();
                this.setImageButtonEnabledById(R.id.btn_gps, false);
                this.setImageButtonEnabledById(R.id.btn_picture, false);
                this.setImageButtonEnabledById(R.id.btn_sound, false);
                this.setImageButtonEnabledById(R.id.btn_map, false);
            }

            this.dataStore.deleteObject(objectName);
            // Row removal uses selectedObjectPosition, which the row click or the preselection in
            // showTestDetailsDialog set.
            objects.remove(this.selectedObjectPosition);
            this.selectedObjectPosition = -1;
            objectListView.setItemChecked(-1, true);
            objectListAdapter.notifyDataSetChanged();
            noContent.setVisibility(View.VISIBLE);
            btnCancelObject.setText(R.string.close);
            this.setButtonEnabled(btnEditObject, false);
            this.setButtonEnabled(btnDeleteObject, false);
            this.updateMapButton();
        }

        deleteDialog.dismiss();
    }

    /**
     * Yes/no confirmation for deleting an object; close and No only dismiss.
     */
    void showObjectDeleteDialog(final List objects, final ListView objectListView, final ArrayAdapter objectListAdapter, final TextView noContent, final Button btnCancelObject, final Button btnEditObject, final Button btnDeleteObject, View view) {
        final Dialog deleteDialog = new Dialog(context);
        deleteDialog.requestWindowFeature(1);
        deleteDialog.setCanceledOnTouchOutside(false);
        deleteDialog.setContentView(R.layout.dialog_yes_no);
        if(deleteDialog.getWindow() != null) {
            deleteDialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));
        }

        ((TextView)deleteDialog.findViewById(R.id.dlg_title)).setText(R.string.object_delete);
        ((ImageView)deleteDialog.findViewById(R.id.dlg_icon)).setImageResource(R.drawable.ic_warning);
        ((TextView)deleteDialog.findViewById(R.id.message)).setText(R.string.object_delete_confirm);
        deleteDialog.findViewById(R.id.btn_close_dlg).setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                dismissObjectDeleteClose(deleteDialog, v);
            }

        });
        deleteDialog.findViewById(R.id.btn_no).setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                dismissObjectDeleteNo(deleteDialog, v);
            }

        });
        ((Button)deleteDialog.findViewById(R.id.btn_yes)).setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                deleteObjectConfirmed(objects, objectListView, objectListAdapter, noContent, btnCancelObject, btnEditObject, btnDeleteObject, deleteDialog, v);

            }

        });
        deleteDialog.show();
    }

    /**
     * Queues the setup change chosen in the mode options dialog. For earth resistance the
     * frequency index goes with the string 0001 when the last spinner entry is chosen and 0000
     * otherwise; for resistivity the selected label, such as 12 m or Rx, goes with 0002. Test
     * buttons stay disabled until an answer re-enables them.
     */
    private void saveFrequencyOrDistance(boolean resistance, Spinner spinnerOptions, Dialog resistanceDialog, View view) {
        if(resistance) {
            String freq = "";
            int freqIndex = spinnerOptions.getSelectedItemPosition();
            if(freqIndex == spinnerOptions.getCount() - 1) {
                freq = "0001";
            } else {
                freq = "0000";
            }

            DeviceCommand freqCommand = DeviceCommand.CommandFactory.writeSetup(freq, freqIndex);
            this.commandQueue.add(freqCommand);
        } else {
            String distance = spinnerOptions.getSelectedItem().toString();
            DeviceCommand distanceCommand = DeviceCommand.CommandFactory.writeSetupDistance("0002", distance);
            this.commandQueue.add(distanceCommand);
        }

        this.showUserMessage(R.string.updating, R.drawable.chamfer_small_yellow, true);
        this.setTestButtons(false);
        resistanceDialog.dismiss();
    }

    /**
     * Like setButtonEnabled, but looks the button up by id in the activity layout.
     */
    private void setButtonById(int viewId, boolean enabled) {
        Button testButton = (Button)this.findViewById(viewId);
        int color = enabled ? -1 : -12303292;
        testButton.setEnabled(enabled);
        testButton.setTextColor(color);
    }

    /**
     * Fills the operators tab with stored operator names sorted alphabetically, or a single empty
     * row when none are stored. Edit acts on the name clicked last.
     */
    private void populateOperatorsTab(final Dialog dialog) {
        ListView operatorsList = (ListView)dialog.findViewById(R.id.list_operator);
        String[] operators;
        if(this.dataStore.getOperatorNames() != null) {
            operators = this.dataStore.getOperatorNames();
            Arrays.sort(operators);
        } else {
            operators = new String[]{""};
        }

        ArrayAdapter operatorsListAdapter = new ArrayAdapter<String>(this, R.layout.simple_list_item, R.id.text1, operators);
        operatorsList.setChoiceMode(1);
        operatorsList.setAdapter(operatorsListAdapter);
        operatorsList.setOnItemClickListener(new OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                onOperatorItemClick(parent, view, position, id);
            }
        });
        ((Button)dialog.findViewById(R.id.btn_operator_new)).setOnClickListener(new OnClickListener() {
            public void onClick(View view) {
                openNewOperator(dialog, view);
            }
        });
        ((Button)dialog.findViewById(R.id.btn_operator_edit)).setOnClickListener(new OnClickListener() {
            public void onClick(View view) {
                openSelectedOperator(dialog, view);
            }
        });
    }

    private void onNoClicked(Dialog dialog, View view) {
        this.setMenuEnabled(true);
        dialog.dismiss();
    }

    private void onPictureDismissed(DialogInterface dialog) {
        this.showTestListDialog();
    }

    private void playAudio(View view) {
        this.audioRecorder.startPlayback();
    }

    private static void refreshChronoText(Chronometer chrono) {
        if(chrono.getText().subSequence(0, 2).equals("01") && chrono.getText().subSequence(3, 5).equals("00")) {
            chrono.setText("60/60s");
        } else {
            chrono.setText(chrono.getText().subSequence(3, 5) + "/60s");
        }

    }

    /**
     * Order matters: the memory read is queued after the erase, so the label shows memory as it is
     * after erasing.
     */
    private void eraseMemoryAndRefresh(TextView txtAvailableMemory, Dialog dialog, View view) {
        txtAvailableMemory.setText(R.string.wait);
        this.commandQueue.add(DeviceCommand.eraseMemory());
        this.commandQueue.add(DeviceCommand.readFreeMemory());
        dialog.dismiss();
    }

    /**
     * Writes the date and time, then reads it back so the label shows what the device now holds.
     */
    private void syncDateTime(TextView txtDate, View view) {
        txtDate.setText(R.string.wait);
        this.commandQueue.add(DeviceCommand.writeDateTime());
        this.commandQueue.add(DeviceCommand.readDateTime());
    }

    private void setPendingOperator(String operator) {
        this.pendingOperator = operator;
    }

    /**
     * Yes/no confirmation for deleting an operator; Yes also closes the edit dialog behind it.
     */
    private void showOperatorDeleteDialog(final String operatorName, final Dialog dialog, View view) {
        final Dialog deleteDialog = new Dialog(context);
        deleteDialog.requestWindowFeature(1);
        deleteDialog.setCanceledOnTouchOutside(false);
        deleteDialog.setContentView(R.layout.dialog_yes_no);
        if(deleteDialog.getWindow() != null) {
            deleteDialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));
        }

        ((TextView)deleteDialog.findViewById(R.id.dlg_title)).setText(R.string.operator_delete);
        ((ImageView)deleteDialog.findViewById(R.id.dlg_icon)).setImageResource(R.drawable.ic_warning);
        ((TextView)deleteDialog.findViewById(R.id.message)).setText(R.string.operator_delete_confirm);
        deleteDialog.findViewById(R.id.btn_close_dlg).setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                dismissOperatorDeleteClose(deleteDialog, v);
            }

        });
        deleteDialog.findViewById(R.id.btn_no).setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                dismissOperatorDeleteNo(deleteDialog, v);
            }

        });
        ((Button)deleteDialog.findViewById(R.id.btn_yes)).setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                deleteOperatorAndRefresh(operatorName, dialog, deleteDialog, v);

            }

        });
        deleteDialog.show();
    }

    /**
     * Removes the selected reading from the file and from the list; the buttons stay disabled
     * until a new row is picked.
     */
    private void deleteReadingConfirmed(ArrayList readings, ListView objectDetails, ResultAdapter listItems, Button btnDeleteAudio, Button btnDeleteTest, Button btnPlay, Dialog deleteDialog, View view) {
        if(this.selectedTestPosition != -1) {
            this.dataStore.removeReading(this.selectedTest, this.selectedTestNumber);
            readings.remove(this.selectedTestPosition);
            this.selectedTestPosition = -1;
            objectDetails.setItemChecked(-1, true);
            listItems.notifyDataSetChanged();
            this.setButtonEnabled(btnDeleteAudio, false);
            this.setButtonEnabled(btnDeleteTest, false);
            this.setButtonEnabled(btnPlay, false);
        }

        deleteDialog.dismiss();
    }

    /**
     * Yes/no confirmation for deleting a reading; close and No only dismiss.
     */
    private void showTestDeleteDialog(final ArrayList readings, final ListView objectDetails, final ResultAdapter listItems, final Button btnDeleteAudio, final Button btnDeleteTest, final Button btnPlay, View view) {
        final Dialog deleteDialog = new Dialog(context);
        deleteDialog.requestWindowFeature(1);
        deleteDialog.setCanceledOnTouchOutside(false);
        deleteDialog.setContentView(R.layout.dialog_yes_no);
        if(deleteDialog.getWindow() != null) {
            deleteDialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));
        }

        ((TextView)deleteDialog.findViewById(R.id.dlg_title)).setText(R.string.test_delete);
        ((ImageView)deleteDialog.findViewById(R.id.dlg_icon)).setImageResource(R.drawable.ic_warning);
        ((TextView)deleteDialog.findViewById(R.id.message)).setText(R.string.test_delete_confirm);
        deleteDialog.findViewById(R.id.btn_close_dlg).setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                dismissTestDeleteClose(deleteDialog, v);
            }

        });
        deleteDialog.findViewById(R.id.btn_no).setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                dismissTestDeleteNo(deleteDialog, v);
            }

        });
        ((Button)deleteDialog.findViewById(R.id.btn_yes)).setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                deleteReadingConfirmed(readings, objectDetails, listItems, btnDeleteAudio, btnDeleteTest, btnPlay, deleteDialog, v);
            }
        });
        deleteDialog.show();
    }

    /**
     * Enables or disables an image button by id and fades its drawable to 51 of 255 when disabled.
     * Absent views and drawables are skipped, so it can be called for buttons a layout lacks.
     */
    private void setImageButtonEnabledById(int viewId, boolean enabled) {
        ImageButton imageButton = (ImageButton)this.findViewById(viewId);
        if(imageButton == null) {
            return;
        }

        int drawableAlpha = enabled ?255:51;
        imageButton.setEnabled(enabled);
        if(imageButton.getDrawable() == null) {
            return;
        }

        imageButton.getDrawable().setAlpha(drawableAlpha);
    }

    /**
     * Shows the stored company details in the order name, address, city, state, zip, phone, fax;
     * fields stay empty when none are stored.
     */
    private void populateFirmTab(final Dialog dialog) {
        String[] companyDetails = this.dataStore.getCompanyInfo();
        final TextView txtCompanyName = (TextView)dialog.findViewById(R.id.txt_company);
        final TextView txtCompanyAddress = (TextView)dialog.findViewById(R.id.txt_address);
        final TextView txtCompanyCity = (TextView)dialog.findViewById(R.id.txt_city);
        final TextView txtCompanyState = (TextView)dialog.findViewById(R.id.txt_state);
        final TextView txtCompanyZip = (TextView)dialog.findViewById(R.id.txt_zip);
        final TextView txtCompanyPhone = (TextView)dialog.findViewById(R.id.txt_phone);
        final TextView txtCompanyFax = (TextView)dialog.findViewById(R.id.txt_fax);
        if(companyDetails != null) {
            txtCompanyName.setText(companyDetails[0]);
            txtCompanyAddress.setText(companyDetails[1]);
            txtCompanyCity.setText(companyDetails[2]);
            txtCompanyState.setText(companyDetails[3]);
            txtCompanyZip.setText(companyDetails[4]);
            txtCompanyPhone.setText(companyDetails[5]);
            txtCompanyFax.setText(companyDetails[6]);
        }

        ((Button)dialog.findViewById(R.id.btn_firm_save)).setOnClickListener(new OnClickListener() {
            public void onClick(View view) {
                saveFirmInfo(txtCompanyName, txtCompanyAddress, txtCompanyCity, txtCompanyState, txtCompanyZip, txtCompanyPhone, txtCompanyFax, dialog, view);
            }
        });
        ((Button)dialog.findViewById(R.id.btn_firm_clean)).setOnClickListener(new OnClickListener() {
            public void onClick(View view) {
                clearFirmFields(txtCompanyName, txtCompanyAddress, txtCompanyCity, txtCompanyState, txtCompanyZip, txtCompanyPhone, txtCompanyFax, view);
            }

        });
    }

    private static void dismissWarningNo(Dialog dialog, View view) {
        dialog.dismiss();
    }

    /**
     * When the voice dialog closes after a recording, the file is linked to the newest result row,
     * but only if that row's number equals the last reading number. parseInt relies on
     * showVoiceDialog opening only with a non-empty reading number.
     */
    private void onTestDialogDismissed(DialogInterface dialog) {
        if(this.audioRecorder.getDuration() > 0 && this.resultsAdapter.getCount() > 0 && this.resultsAdapter.getMeasurement(this.resultsAdapter.getCount() - 1).getNumber() == Integer.parseInt(this.dataStore.getLastReadingNumber())) {
            this.resultsAdapter.getMeasurement(this.resultsAdapter.getCount() - 1).setAudioPath(this.audioRecorder.getOutputPath());
            this.resultsAdapter.refresh();
        }

    }

    private void onStopRecordClicked(View view) {
        this.audioRecorder.stopRecording();
    }

    private void setSelectedSite(String newSite) {
        this.selectedSite = newSite;
    }

    /**
     * Opens the voice dialog for the reading picked in the test list. The recorder path was set in
     * onReadingSelected; the reading is taken at selectedTestPosition, which a row click must have
     * set, and the position is then reset with the three buttons disabled. Without audio
     * permission request 200 is made.
     */
    private void openAudioForResult(ArrayList readings, final ListView objectDetails, final ResultAdapter listItems, Button btnDeleteAudio, Button btnDeleteTest, Button btnPlay, View view) {
        if(audioPermission) {
            if(this.audioDialog == null) {
                this.audioDialog = this.createAudioDialog();
            }

            final TestFileManager.Reading testSelected = (TestFileManager.Reading)readings.get(this.selectedTestPosition);
            this.selectedTestPosition = -1;
            Chronometer chronoCount = (Chronometer)this.audioDialog.findViewById(R.id.chrono);
            TextView txtObject = (TextView)this.audioDialog.findViewById(R.id.txt_object_name);
            TextView txtTestNumber = (TextView)this.audioDialog.findViewById(R.id.txt_test_number);
            TextView txtTestDuration = (TextView)this.audioDialog.findViewById(R.id.txt_duration);
            ImageButton btnAudioPlay = (ImageButton)this.audioDialog.findViewById(R.id.btn_play);
            txtObject.setText(testSelected.getObjectName());
            txtTestNumber.setText("" + testSelected.getNumber());
            if(this.audioRecorder.hasRecording()) {
                txtTestDuration.setText(this.audioRecorder.getDuration()/1000 + " s");
                this.setImageButtonEnabled(btnAudioPlay, true);
            } else {
                txtTestDuration.setText("");
                chronoCount.setBase(SystemClock.elapsedRealtime());
                this.setImageButtonEnabled(btnAudioPlay, false);
            }

            this.audioDialog.show();
            this.audioDialog.setOnDismissListener(new OnDismissListener() {
                public void onDismiss(DialogInterface dialog) {
                    audioDialogDismissed(testSelected, objectDetails, listItems, dialog);
                }
            });
            this.setButtonEnabled(btnDeleteAudio, false);
            this.setButtonEnabled(btnDeleteTest, false);
            this.setButtonEnabled(btnPlay, false);
        } else {
            this.requestPermissions(200);
        }

    }

    /**
     * Fills the sites tab with sorted site names, or an empty list when none are stored. New, Edit
     * and Delete act on the site clicked last.
     */
    private void populateSitesTab(final Dialog dialog) {
        final ListView sitesList = (ListView)dialog.findViewById(R.id.list_sites);
        Button btnNew = (Button)dialog.findViewById(R.id.btn_sites_new);
        final Button btnDelete = (Button)dialog.findViewById(R.id.btn_site_delete);
        final Button btnEditDetails = (Button)dialog.findViewById(R.id.btn_sites_edit);
        this.setButtonEnabled(btnEditDetails, false);
        this.setButtonEnabled(btnDelete, false);
        List sites;
        if(this.dataStore.getTestSiteNames() != null) {
            sites = this.dataStore.getTestSiteNames();
            Collections.sort(sites);
        } else {
            sites = new ArrayList();
        }

        final List siteItems = sites;
        final ArrayAdapter sitesListAdapter = new ArrayAdapter<String>(this, R.layout.simple_list_item, R.id.text1, siteItems);
        sitesList.setChoiceMode(1);
        sitesList.setAdapter(sitesListAdapter);
        sitesList.setOnItemClickListener(new OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                onSiteItemClick(btnEditDetails, btnDelete, parent, view, position, id);
            }

        });
        btnNew.setOnClickListener(new OnClickListener() {
            public void onClick(View view) {
                openNewSite(dialog, view);
            }
        });
        btnEditDetails.setOnClickListener(new OnClickListener() {
            public void onClick(View view) {
                openSiteEdit(dialog, view);
            }
        });
        btnDelete.setOnClickListener(new OnClickListener() {
            public void onClick(View view) {
                showSiteDeleteDialog(siteItems, sitesList, sitesListAdapter, btnEditDetails, btnDelete, view);
            }
        });
    }

    private static void dismissWarningClose(Dialog dialog, View view) {
        dialog.dismiss();
    }

    /**
     * Runs each time the equipment dialog appears and queues battery status, date and free memory
     * so its labels fill in as the answers arrive.
     */
    private void requestDeviceInfo(DialogInterface dialog) {
        this.commandQueue.add(DeviceCommand.CommandFactory.shortStatus());
        this.commandQueue.add(DeviceCommand.readDateTime());
        this.commandQueue.add(DeviceCommand.readFreeMemory());
    }

    /**
     * Opens the readings list only when an object is selected.
     */
    private void onTestListClicked(View view) {
        if(!this.selectedTest.equals("")) {
            this.showTestListDialog();
        }

    }

    private void setSelectedObject(String objectId) {
        this.selectedTest = objectId;
    }

    private void dismissOperatorDialog(Dialog dialog, View view) {
        this.showTabManager(2);
        dialog.dismiss();
    }

    private void closeEquipmentDialog(View view) {
        this.equipmentDialog.dismiss();
    }

    /**
     * Edit form for an existing operator, prefilled from the store. Delete asks for confirmation,
     * Default saves and marks the operator as default, and Save stores edits through remove and
     * add.
     */
    private void showOperatorEditDialog(final String operatorName) {
        final Dialog operatorEditDialog = new Dialog(this);
        operatorEditDialog.requestWindowFeature(1);
        operatorEditDialog.setCanceledOnTouchOutside(false);
        operatorEditDialog.setContentView(R.layout.dialog_operator_details);
        if(operatorEditDialog.getWindow() != null) {
            operatorEditDialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));
        }

        ((TextView)operatorEditDialog.findViewById(R.id.dlg_title)).setText(R.string.operator);
        ((ImageView)operatorEditDialog.findViewById(R.id.dlg_icon)).setImageResource(R.drawable.ic_operator);
        final TextView txtOperatorName = (TextView)operatorEditDialog.findViewById(R.id.txt_operator);
        final TextView txtOperatorPhone = (TextView)operatorEditDialog.findViewById(R.id.txt_extension);
        final TextView txtOperatorEmail = (TextView)operatorEditDialog.findViewById(R.id.txt_email);
        String[] operatorDetails = this.dataStore.getOperatorDetails(operatorName);
        txtOperatorName.setText(operatorName);
        txtOperatorPhone.setText(operatorDetails[0]);
        txtOperatorEmail.setText(operatorDetails[1]);
        OnClickListener closeClick = new OnClickListener() {
            public void onClick(View view) {
                dismissOperatorDetails(operatorEditDialog, view);
            }

        };
        operatorEditDialog.findViewById(R.id.btn_close_dlg).setOnClickListener(closeClick);
        ((Button)operatorEditDialog.findViewById(R.id.btn_operator_delete)).setOnClickListener(new OnClickListener() {
            public void onClick(View view) {
                showOperatorDeleteDialog(operatorName, operatorEditDialog, view);
            }
        });
        Button btnOperatorDefault = (Button)operatorEditDialog.findViewById(R.id.btn_operator_default);
        final TextView txtOperatorPhone1 = txtOperatorPhone;
        final TextView txtOperatorEmail1 = txtOperatorEmail;
        final Dialog operatorEditDialog1 = operatorEditDialog;
        btnOperatorDefault.setOnClickListener(new OnClickListener() {
            public void onClick(View view) {
                saveOperatorAsDefault(operatorName, txtOperatorName, txtOperatorPhone1, txtOperatorEmail1, operatorEditDialog1, view);
            }
        });
        ((Button)operatorEditDialog.findViewById(R.id.btn_operator_save)).setOnClickListener(new OnClickListener() {
            public void onClick(View view) {
                saveRenamedOperator(txtOperatorName, operatorName, txtOperatorPhone1, txtOperatorEmail1, operatorEditDialog1, view);
            }
        });
        operatorEditDialog.show();
    }

    /**
     * Flag 128 is WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON; onCreate sets it so the screen
     * stays on while this activity is shown.
     */
    private void setKeepScreenOn(boolean active) {
        if(active) {
            this.getWindow().addFlags(128);
        } else {
            this.getWindow().clearFlags(128);
        }

    }

    private static void dismissAudioDeleteNo(Dialog dialog, View view) {
        dialog.dismiss();
    }

    /**
     * Called through StatusHandler; progressDialog must exist, which startPdfGeneration ensures
     * before the generator starts.
     */
    private void setStatusText(String text) {
        ((TextView)this.progressDialog.findViewById(R.id.status)).setText(text);
    }

    /**
     * Options dialog for the mode buttons. Earth resistance lists the frequency labels of the
     * command factory; soil resistivity lists 1 m to 50 m followed by Rx. Save queues the matching
     * setup command through saveFrequencyOrDistance.
     */
    private void showMeasurementOptions(final boolean resistance) {
        final Dialog resistanceDialog = new Dialog(this);
        resistanceDialog.requestWindowFeature(1);
        resistanceDialog.setContentView(R.layout.dialog_empty);
        resistanceDialog.setCanceledOnTouchOutside(false);
        if(resistanceDialog.getWindow() != null) {
            // -2 is LayoutParams.WRAP_CONTENT, so the dialog sizes to its content.
            resistanceDialog.getWindow().getAttributes().width = -2;
            resistanceDialog.getWindow().getAttributes().height = -2;
            resistanceDialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));
        }

        ((ImageView)resistanceDialog.findViewById(R.id.dlg_icon)).setImageResource(R.drawable.ic_options_small);
        ArrayList comboItems = new ArrayList();
        if(resistance) {
            ((TextView)resistanceDialog.findViewById(R.id.dlg_title)).setText(R.string.earth_resistance);
            ((TextView)resistanceDialog.findViewById(R.id.txw_label)).setText(R.string.frequency);
            comboItems.addAll(Arrays.asList(DeviceCommand.CommandFactory.getFrequencyLabels()));
        } else {
            ((TextView)resistanceDialog.findViewById(R.id.dlg_title)).setText(R.string.soil_resistivity);
            ((TextView)resistanceDialog.findViewById(R.id.txw_label)).setText(R.string.distance);
            comboItems.add("1 m");
            comboItems.add("2 m");
            comboItems.add("3 m");
            comboItems.add("4 m");
            comboItems.add("5 m");
            comboItems.add("6 m");
            comboItems.add("7 m");
            comboItems.add("8 m");
            comboItems.add("9 m");
            comboItems.add("10 m");
            comboItems.add("11 m");
            comboItems.add("12 m");
            comboItems.add("13 m");
            comboItems.add("14 m");
            comboItems.add("15 m");
            comboItems.add("16 m");
            comboItems.add("17 m");
            comboItems.add("18 m");
            comboItems.add("19 m");
            comboItems.add("20 m");
            comboItems.add("21 m");
            comboItems.add("22 m");
            comboItems.add("23 m");
            comboItems.add("24 m");
            comboItems.add("25 m");
            comboItems.add("26 m");
            comboItems.add("27 m");
            comboItems.add("28 m");
            comboItems.add("29 m");
            comboItems.add("30 m");
            comboItems.add("31 m");
            comboItems.add("32 m");
            comboItems.add("33 m");
            comboItems.add("34 m");
            comboItems.add("35 m");
            comboItems.add("36 m");
            comboItems.add("37 m");
            comboItems.add("38 m");
            comboItems.add("39 m");
            comboItems.add("40 m");
            comboItems.add("41 m");
            comboItems.add("42 m");
            comboItems.add("43 m");
            comboItems.add("44 m");
            comboItems.add("45 m");
            comboItems.add("46 m");
            comboItems.add("47 m");
            comboItems.add("48 m");
            comboItems.add("49 m");
            comboItems.add("50 m");
            // Rx comes after the fifty distances, at index 50.
            comboItems.add("Rx");
        }

        final Spinner spinnerOptions1 = (Spinner)resistanceDialog.findViewById(R.id.spn_option);
        ArrayAdapter spinnerAdapter = new ArrayAdapter(this, android.R.layout.simple_spinner_dropdown_item, comboItems);
        spinnerOptions1.setAdapter(spinnerAdapter);
        Button btnSave = (Button)resistanceDialog.findViewById(R.id.bt_yes);
        btnSave.setText(R.string.save);
        btnSave.setOnClickListener(new OnClickListener() {
            public void onClick(View view) {
                saveFrequencyOrDistance(resistance, spinnerOptions1, resistanceDialog, view);
            }
        });
        Button btnNo = (Button)resistanceDialog.findViewById(R.id.bt_no);
        btnNo.setText(R.string.cancel);
        btnNo.setOnClickListener(new OnClickListener() {
            public void onClick(View view) {
                dismissResistanceNo(resistanceDialog, view);
            }

        });
        resistanceDialog.findViewById(R.id.btn_close_dlg).setOnClickListener(new OnClickListener() {
            public void onClick(View view) {
                dismissResistanceDialog(resistanceDialog, view);
            }

        });
        resistanceDialog.show();
    }

    /**
     * Form for a new site; act goes to closeSiteDialog and saveNewSite, where 0 returns to the
     * sites tab and other values lead into test setup.
     */
    private void showSiteNewDialog(final int act) {
        final Dialog siteDialog = new Dialog(this, R.style.MyThemeCompat);
        siteDialog.requestWindowFeature(1);
        siteDialog.setCanceledOnTouchOutside(false);
        siteDialog.setContentView(R.layout.dialog_site);
        if(siteDialog.getWindow() != null) {
            siteDialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));
            siteDialog.getWindow().getAttributes().width = -1;
            siteDialog.getWindow().getAttributes().height = -1;
        }

        ((TextView)siteDialog.findViewById(R.id.dlg_title)).setText(R.string.site_new);
        ((ImageView)siteDialog.findViewById(R.id.dlg_icon)).setImageResource(R.drawable.ic_new);
        final TextView txtSiteName = (TextView)siteDialog.findViewById(R.id.txt_site);
        final TextView txtSiteContact = (TextView)siteDialog.findViewById(R.id.txt_site_contact);
        final TextView txtSiteAddress = (TextView)siteDialog.findViewById(R.id.txt_site_address);
        final TextView txtSiteCity = (TextView)siteDialog.findViewById(R.id.txt_site_city);
        final TextView txtSiteState = (TextView)siteDialog.findViewById(R.id.txt_site_state);
        final TextView txtSiteZip = (TextView)siteDialog.findViewById(R.id.txt_site_zip);
        final TextView txtSitePhone = (TextView)siteDialog.findViewById(R.id.txt_site_phone);
        final TextView txtSiteFax = (TextView)siteDialog.findViewById(R.id.txt_site_fax);
        OnClickListener closeClick = new OnClickListener() {
            public void onClick(View view) {
                closeSiteDialog(act, siteDialog, view);
            }

        };
        siteDialog.findViewById(R.id.btn_close_dlg).setOnClickListener(closeClick);
        siteDialog.findViewById(R.id.btn_site_cancel).setOnClickListener(closeClick);
        ((Button)siteDialog.findViewById(R.id.btn_site_save)).setOnClickListener(new OnClickListener() {
            public void onClick(View view) {
                saveNewSite(txtSiteName, txtSiteContact, txtSiteAddress, txtSiteCity, txtSiteState, txtSiteZip, txtSitePhone, txtSiteFax, act, siteDialog, view);
            }
        });
        siteDialog.show();
    }

    /**
     * Edits the open test's site and operator. The fields come from getCurrentTestSite rather than
     * a lookup by siteName, and the name stays read-only. The operator spinner lists the current
     * operator first, then a blank entry, then every stored operator.
     */
    private void showSiteEditDialog(String siteName) {
        final Dialog siteDialog = new Dialog(this, R.style.MyThemeCompat);
        siteDialog.requestWindowFeature(1);
        siteDialog.setCanceledOnTouchOutside(false);
        siteDialog.setContentView(R.layout.dialog_site);
        if(siteDialog.getWindow() != null) {
            siteDialog.getWindow().getAttributes().width = -1;
            siteDialog.getWindow().getAttributes().height = -1;
        }

        ((TextView)siteDialog.findViewById(R.id.dlg_title)).setText(R.string.site_edit);
        ((ImageView)siteDialog.findViewById(R.id.dlg_icon)).setImageResource(R.drawable.ic_edit);
        TextView lblOperator = (TextView)siteDialog.findViewById(R.id.lbl_operator_sel);
        final Spinner spinnerOperator = (Spinner)siteDialog.findViewById(R.id.spinner_operator);
        TextView lblRequiredLabel = (TextView)siteDialog.findViewById(R.id.lbl_required);
        TextView txtSiteName = (TextView)siteDialog.findViewById(R.id.txt_site);
        final TextView txtSiteContact = (TextView)siteDialog.findViewById(R.id.txt_site_contact);
        final TextView txtSiteAddress = (TextView)siteDialog.findViewById(R.id.txt_site_address);
        final TextView txtSiteCity = (TextView)siteDialog.findViewById(R.id.txt_site_city);
        final TextView txtSiteState = (TextView)siteDialog.findViewById(R.id.txt_site_state);
        final TextView txtSiteZip = (TextView)siteDialog.findViewById(R.id.txt_site_zip);
        final TextView txtSitePhone = (TextView)siteDialog.findViewById(R.id.txt_site_phone);
        final TextView txtSiteFax = (TextView)siteDialog.findViewById(R.id.txt_site_fax);
        final String[] user = this.dataStore.getCurrentOperatorInfo();
        final String operatorName = user[0];
        String[] operators = this.dataStore.getOperatorNames();
        if(operators == null) {
            operators = new String[0];
        }
        String[] operatorNames;
        // Example: current operator A with stored operators [A, B] gives [A, blank, A, B]; with no
        // current operator it gives [blank, A, B]. A spinner starts on index 0, so saving without
        // touching it keeps the current operator.
        if(!operatorName.equals("")) {
            operatorNames = new String[operators.length + 2];
            operatorNames[0] = operatorName;
            operatorNames[1] = "";
            System.arraycopy(operators, 0, operatorNames, 2, operators.length);
        } else {
            operatorNames = new String[operators.length + 1];
            operatorNames[0] = "";
            System.arraycopy(operators, 0, operatorNames, 1, operators.length);
        }

        ArrayAdapter spinnerAdapter = new ArrayAdapter<String>(this, R.layout.simple_spinner_dropdown_item, operatorNames);
        spinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinnerOperator.setAdapter(spinnerAdapter);
        lblOperator.setVisibility(View.VISIBLE);
        spinnerOperator.setVisibility(View.VISIBLE);
        lblRequiredLabel.setVisibility(View.GONE);
        txtSiteName.setKeyListener(null);
        txtSiteName.setClickable(false);
        txtSiteName.setEnabled(false);
        txtSiteName.setTextColor(1728053247);
        String[] site = this.dataStore.getCurrentTestSite();
        txtSiteName.setText(siteName);
        txtSiteContact.setText(site[0]);
        txtSiteAddress.setText(site[1]);
        txtSiteCity.setText(site[2]);
        txtSiteState.setText(site[3]);
        txtSiteZip.setText(site[4]);
        txtSitePhone.setText(site[5]);
        txtSiteFax.setText(site[6]);
        OnClickListener originalSiteDetails = new OnClickListener() {
            public void onClick(View view) {
                closeSiteEditDialog(siteDialog, view);
            }

        };
        siteDialog.findViewById(R.id.btn_close_dlg).setOnClickListener(originalSiteDetails);
        siteDialog.findViewById(R.id.btn_site_cancel).setOnClickListener(originalSiteDetails);
        ((Button)siteDialog.findViewById(R.id.btn_site_save)).setOnClickListener(new OnClickListener() {
            public void onClick(View view) {
                saveSiteWithOperator(spinnerOperator, operatorName, user, txtSiteContact, txtSiteAddress, txtSiteCity, txtSiteState, txtSiteZip, txtSitePhone, txtSiteFax, siteDialog, view);
            }
        });
        siteDialog.show();
    }

    /**
     * Enables or disables every menu item and the file manager button together.
     */
    private void setMenuEnabled(boolean enable) {
        if(this.menu != null) {
            for(int buttonManager = 0; buttonManager < this.menu.size(); ++buttonManager) {
                this.menu.getItem(buttonManager).setEnabled(enable);
            }
        }

        this.setImageButtonEnabledById(R.id.btn_manager, enable);
    }

    /**
     * Builds a new four-tab manager dialog (saved files, clients, operators, firm) and opens it on
     * tabNumber. Tab 0 is filled directly because selecting the tab that is already current fires
     * no change event; the other tabs are filled by the change listener when selected.
     */
    private void showTabManager(int tabNumber) {
        final Dialog tabManagerDialog = new Dialog(this, R.style.MyThemeCompat);
        tabManagerDialog.requestWindowFeature(1);
        tabManagerDialog.setCanceledOnTouchOutside(false);
        tabManagerDialog.setContentView(R.layout.dialog_tab);
        if(tabManagerDialog.getWindow() != null) {
            tabManagerDialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));
            tabManagerDialog.getWindow().getAttributes().width = -1;
        }

        final TabHost tabHost = (TabHost)tabManagerDialog.findViewById(R.id.tabhost);
        tabHost.setup();
        tabHost.getTabWidget().setDividerDrawable(R.drawable.tab_divider);
        this.addTab(this.createTabIndicator(this.getResources().getString(R.string.files_manager), R.drawable.ic_manager_small, tabHost), R.id.dlg_savedfiles, tabHost);
        this.populateSavedFilesTab(tabManagerDialog);
        this.addTab(this.createTabIndicator(this.getResources().getString(R.string.clients), R.drawable.ic_sites, tabHost), R.id.dlg_sites, tabHost);
        this.addTab(this.createTabIndicator(this.getResources().getString(R.string.operators), R.drawable.ic_operator, tabHost), R.id.dlg_operator, tabHost);
        this.addTab(this.createTabIndicator(this.getResources().getString(R.string.firm), R.drawable.ic_company, tabHost), R.id.dlg_comp, tabHost);
        tabHost.setOnTabChangedListener(new OnTabChangeListener() {
            public void onTabChanged(String tabTitle) {
                EM4058.this.onTabChanged(tabHost, tabManagerDialog, tabTitle);
            }

        });
        OnClickListener closeClick = new OnClickListener() {
            public void onClick(View view) {
                dismissManager(tabManagerDialog, view);
            }

        };
        tabManagerDialog.findViewById(R.id.btn_close_manager).setOnClickListener(closeClick);
        // The listener is attached before this call, so opening on tabs 1 to 3 fills them through
        // onTabChanged.
        tabHost.setCurrentTab(tabNumber);
        tabManagerDialog.show();

    }

    private static void dismissTestDeleteNo(Dialog dialog, View view) {
        dialog.dismiss();
    }

    // Handles the device's answer to the command that was last sent (pendingOperation).
    private void processProtocol(String serialData) {
        // The whole dispatch runs inside this try; an exception skips the common ending, leaving
        // the head queued and ready false until watchdog ticks 2 and 3 set ready and the same
        // command goes out again.
        try {
            DeviceCommand command;
            String initAmplificatins;
            // Model answer: the payload is hex-decoded into device info, and the memory map is
            // read next.
            if(pendingOperation == DeviceCommand.readModel().getCode()) {
                DeviceCommand.setDeviceInfo(HexCodec.decode(this.extractPayload(serialData)));
                this.commandQueue.add(DeviceCommand.readMemoryMap());
            } else if(pendingOperation == DeviceCommand.readMemoryMap().getCode()) {
                // The memory map answer is not read further; it only triggers the startup reads of
                // date, operation mode and short status.
                this.commandQueue.add(DeviceCommand.readDateTime());
                this.commandQueue.add(DeviceCommand.CommandFactory.operationMode());
                this.commandQueue.add(DeviceCommand.CommandFactory.shortStatus());
            } else if(pendingOperation == DeviceCommand.CommandFactory.shortStatus().getCode()) {
                // Short status payload: characters 0-3 a flag word, 4-7 the battery percent in
                // hex, 8-11 the voltage in tenths of a volt. Battery 0050 gives 80, shown as 80%
                // and drawn with bat_80.
                initAmplificatins = this.extractPayload(serialData);
                String initSwitches = initAmplificatins.substring(4, 8);
                this.setBatteryIcon(Integer.valueOf(initSwitches, 16));
                if (this.equipmentDialog != null && this.equipmentDialog.isShowing()) {
                    ((TextView) this.equipmentDialog.findViewById(R.id.lbl_battery)).setText(Integer.valueOf(initSwitches, 16) + "%");
                }
                // Voltage in tenths: a value of 123 shows as 12.3 V.
                String voltage = AppUtils.hexToInt(initAmplificatins.substring(8, 12)) / 10.0F + " V";
                ((TextView) this.findViewById(R.id.lb_voltage)).setText(voltage);
                boolean[] testFlags = AppUtils.hexToBitArray(initAmplificatins.substring(0, 4));
                // Flag 0 set means a test is in progress; the test number is read, which leads
                // into full status polling.
                if (testFlags[0]) {
                    this.testRunning = true;
                    this.setTestButtons(false);
                    this.commandQueue.add(DeviceCommand.CommandFactory.testNumber());
                } else {
                    // A test that ended with flag 1 or 2 set shows the matching pole warning and
                    // blanks the results; testRunning is then cleared so the buttons come back.
                    if (this.testRunning) {
                        if (testFlags[1]) {
                            this.showUserMessage(R.string.check_pole_h, R.drawable.chamfer_small_red, false);
                            ((TextView) this.findViewById(R.id.lb_resistance)).setText("- - -");
                            ((TextView) this.findViewById(R.id.lb_resistance_270Hz)).setText("");
                            ((TextView) this.findViewById(R.id.lb_resistance_570Hz)).setText("");
                            ((TextView) this.findViewById(R.id.lb_resistance_870Hz)).setText("");
                            ((TextView) this.findViewById(R.id.lb_resistance_1170Hz)).setText("");
                            ((TextView) this.findViewById(R.id.lb_resistance_1470Hz)).setText("");
                        }
                        if (testFlags[2]) {
                            this.showUserMessage(R.string.check_pole_s, R.drawable.chamfer_small_red, false);
                            ((TextView) this.findViewById(R.id.lb_resistance)).setText("- - -");
                            ((TextView) this.findViewById(R.id.lb_resistance_270Hz)).setText("");
                            ((TextView) this.findViewById(R.id.lb_resistance_570Hz)).setText("");
                            ((TextView) this.findViewById(R.id.lb_resistance_870Hz)).setText("");
                            ((TextView) this.findViewById(R.id.lb_resistance_1170Hz)).setText("");
                            ((TextView) this.findViewById(R.id.lb_resistance_1470Hz)).setText("");
                        }
                        this.testRunning = false;
                    }
                    this.setTestButtons(true);
                }
                // Flag 8 without a running test blocks the test button with a voltage warning;
                // otherwise the button is enabled and, when no pole flag is set, the ready message
                // shows.
                if (testFlags[8] && !testFlags[0]) {
                    this.showUserMessage(R.string.earth_voltage_high, R.drawable.chamfer_small_red, false);
                    this.setButtonById(R.id.btTest, false);
                } else if (testFlags[1] || testFlags[2]) {
                    this.setButtonById(R.id.btTest, true);
                } else {
                    this.showUserMessage(R.string.ready, R.drawable.chamfer_small_green, false);
                    this.setButtonById(R.id.btTest, true);
                }
                // Flag 12 queues a reset followed by operationMode, whose answer redraws the mode
                // and re-enables the buttons.
                if (testFlags[12]) {
                    this.commandQueue.add(DeviceCommand.CommandFactory.reset());
                    this.commandQueue.add(DeviceCommand.CommandFactory.operationMode());
                }
            } else if(pendingOperation == DeviceCommand.CommandFactory.startTest().getCode()) {
                // A started test is followed by reading its test number.
                this.commandQueue.add(DeviceCommand.CommandFactory.testNumber());
            } else if(pendingOperation == DeviceCommand.CommandFactory.testNumber().getCode()) {
                this.showUserMessage(R.string.running, R.drawable.chamfer_small_red, true);
                ((TextView) this.findViewById(R.id.lb_voltage)).setText("");
                ((TextView) this.findViewById(R.id.lb_resistance)).setText(R.string.wait);
                ((TextView) this.findViewById(R.id.lb_resistance_270Hz)).setText(R.string.wait);
                ((TextView) this.findViewById(R.id.lb_resistance_570Hz)).setText(R.string.wait);
                ((TextView) this.findViewById(R.id.lb_resistance_870Hz)).setText(R.string.wait);
                ((TextView) this.findViewById(R.id.lb_resistance_1170Hz)).setText(R.string.wait);
                ((TextView) this.findViewById(R.id.lb_resistance_1470Hz)).setText(R.string.wait);
                // Characters 6-9 of the raw frame carry the test number in hex, e.g. 002A gives
                // 42; a new reading with that number is created before the results arrive, then
                // full status is polled.
                initAmplificatins = serialData.substring(6, 10);
                int testCount = Integer.valueOf(initAmplificatins, 16);
                this.dataStore.addReading(testCount);
                ((TextView) this.findViewById(R.id.lb_test_number)).setText("" + testCount);

                this.commandQueue.add(DeviceCommand.CommandFactory.fullStatus());
            } else if(pendingOperation == DeviceCommand.CommandFactory.fullStatus().getCode()) {
                // Full status: payload characters 12-15 are the flag word, read with the same flag
                // positions as short status.
                initAmplificatins = this.extractPayload(serialData);
                String initSwitches = initAmplificatins.substring(12, 16);
                boolean[] testFlags = AppUtils.hexToBitArray(initSwitches);
                // While flag 0 stays set, fullStatus is queued again after each answer, so polling
                // goes on at the sender's pace until the test ends.
                if (testFlags[0]) {
                    this.testRunning = true;
                    this.setTestButtons(false);
                    this.updateTestVoltage(initAmplificatins);
                    this.commandQueue.add(DeviceCommand.CommandFactory.fullStatus());
                } else {
                    this.updateTestVoltage(initAmplificatins);
                    // Pole flags end the test without results; when both are set, the combined
                    // message is shown last and replaces the single ones.
                    if (testFlags[1] || testFlags[2]) {
                        if (testFlags[1]) {
                            this.showUserMessage(R.string.check_pole_h, R.drawable.chamfer_small_red, false);
                        }
                        if (testFlags[2]) {
                            this.showUserMessage(R.string.check_pole_s, R.drawable.chamfer_small_red, false);
                        }
                        if (testFlags[1] && testFlags[2]) {
                            this.showUserMessage(R.string.check_pole_h_s, R.drawable.chamfer_small_red, false);
                        }
                        ((TextView) this.findViewById(R.id.lb_voltage)).setText("");
                        ((TextView) this.findViewById(R.id.lb_resistance)).setText("- - -");
                        ((TextView) this.findViewById(R.id.lb_resistance_270Hz)).setText("");
                        ((TextView) this.findViewById(R.id.lb_resistance_570Hz)).setText("");
                        ((TextView) this.findViewById(R.id.lb_resistance_870Hz)).setText("");
                        ((TextView) this.findViewById(R.id.lb_resistance_1170Hz)).setText("");
                        ((TextView) this.findViewById(R.id.lb_resistance_1470Hz)).setText("");
                        this.setTestRunningUi(false);
                    } else if (this.testRunning) {
                        // A test that ended normally reads the memory pointer to fetch the stored
                        // result packs.
                        this.commandQueue.add(DeviceCommand.readMemoryPointer());
                    }
                   // Cleared on every finished answer, so the next short status does not repeat
                   // the pole warnings.
                   this.testRunning = false;
                }
                if (testFlags[12]) {
                    this.commandQueue.add(DeviceCommand.CommandFactory.reset());
                    this.commandQueue.add(DeviceCommand.CommandFactory.operationMode());
                }
            } else if(pendingOperation == DeviceCommand.CommandFactory.operationMode().getCode()) {
                // Operation mode answer: ready message, buttons and menu enabled, result labels
                // blanked. Payload characters 0-3 are mode flags, 12-15 the frequency setting and
                // 16-19 the rod distance.
                this.showUserMessage(R.string.ready, R.drawable.chamfer_small_green, false);
                this.setTestButtons(true);
                this.setMenuEnabled(true);
                initAmplificatins = this.extractPayload(serialData);
                String initSwitches = initAmplificatins.substring(0, 4);
                String frequencyHex = initAmplificatins.substring(12, 16);
                // Any FF pair in the field is read as 00, so FFFF becomes 0. The value is kept
                // with dataStore.setReadingCount, and later code reads it back through
                // getReadingCount for the frequency label and the CD pack check.
                int frequency = AppUtils.hexToInt(frequencyHex.replace("FF", "00"));
                this.dataStore.setReadingCount(frequency);
                ((TextView)this.findViewById(R.id.lb_frequency)).setText(DeviceCommand.CommandFactory.frequencyLabel(frequency));
                int distance = AppUtils.hexToInt(initAmplificatins.substring(16, 20).replace("FF", "00"));
                // Distance 0 shows as Rx; any other value n shows as n m.
                String unitsText = distance == 0 ? "Rx" : distance + " m";

                ((TextView) this.findViewById(R.id.lb_test_number)).setText("- - -");
                ((TextView) this.findViewById(R.id.lb_voltage)).setText("");
                ((TextView) this.findViewById(R.id.lb_resistance)).setText("- - -");
                ((TextView) this.findViewById(R.id.lb_resistance_270Hz)).setText("");
                ((TextView) this.findViewById(R.id.lb_resistance_570Hz)).setText("");
                ((TextView) this.findViewById(R.id.lb_resistance_870Hz)).setText("");
                ((TextView) this.findViewById(R.id.lb_resistance_1170Hz)).setText("");
                ((TextView) this.findViewById(R.id.lb_resistance_1470Hz)).setText("");
                boolean[] dataBits = AppUtils.hexToBitArray(initSwitches);
                // Mode flag 0 shows the five per-frequency result labels and the frequency label;
                // without it they are hidden but keep their space (INVISIBLE).
                if (dataBits[0]) {
                    ((TextView)this.findViewById(R.id.lb_resistance)).setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_resistance, 0, 0, 0);
                    this.setImageButtonImage(R.id.btnR, R.drawable.bt_r_on, true);
                    this.setImageButtonImage(R.id.btnRo, R.drawable.bt_ro_off, true);
                    this.findViewById(R.id.lb_resistance_270Hz).setVisibility(View.VISIBLE);
                    this.findViewById(R.id.lb_resistance_570Hz).setVisibility(View.VISIBLE);
                    this.findViewById(R.id.lb_resistance_870Hz).setVisibility(View.VISIBLE);
                    this.findViewById(R.id.lb_resistance_1170Hz).setVisibility(View.VISIBLE);
                    this.findViewById(R.id.lb_resistance_1470Hz).setVisibility(View.VISIBLE);
                    this.findViewById(R.id.lb_distance).setVisibility(View.GONE);
                    this.findViewById(R.id.lb_frequency).setVisibility(View.VISIBLE);


                } else {
                    ((TextView) this.findViewById(R.id.lb_resistance)).setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_resistance, 0, 0, 0);
                    this.setImageButtonImage(R.id.btnR, R.drawable.bt_r_on, true);
                    this.setImageButtonImage(R.id.btnRo, R.drawable.bt_ro_off, true);
                    this.findViewById(R.id.lb_resistance_270Hz).setVisibility(View.INVISIBLE);
                    this.findViewById(R.id.lb_resistance_570Hz).setVisibility(View.INVISIBLE);
                    this.findViewById(R.id.lb_resistance_870Hz).setVisibility(View.INVISIBLE);
                    this.findViewById(R.id.lb_resistance_1170Hz).setVisibility(View.INVISIBLE);
                    this.findViewById(R.id.lb_resistance_1470Hz).setVisibility(View.INVISIBLE);
                    this.findViewById(R.id.lb_distance).setVisibility(View.GONE);
                    this.findViewById(R.id.lb_frequency).setVisibility(View.VISIBLE);
                }

                // Mode flag 1 switches to resistivity and overrides what flag 0 set: per-frequency
                // labels hidden, distance shown instead of frequency, and the rho icon unless the
                // distance is 0.
                if (dataBits[1]) {
                    if (distance == 0) {
                        ((TextView)this.findViewById(R.id.lb_resistance)).setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_resistance, 0, 0, 0);
                    } else {
                        ((TextView)this.findViewById(R.id.lb_resistance)).setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_rho, 0, 0, 0);
                    }

                    this.setImageButtonImage(R.id.btnR, R.drawable.bt_r_off, true);
                    this.setImageButtonImage(R.id.btnRo, R.drawable.bt_ro_on, true);
                    this.findViewById(R.id.lb_resistance_270Hz).setVisibility(View.INVISIBLE);
                    this.findViewById(R.id.lb_resistance_570Hz).setVisibility(View.INVISIBLE);
                    this.findViewById(R.id.lb_resistance_870Hz).setVisibility(View.INVISIBLE);
                    this.findViewById(R.id.lb_resistance_1170Hz).setVisibility(View.INVISIBLE);
                    this.findViewById(R.id.lb_resistance_1470Hz).setVisibility(View.INVISIBLE);
                    this.findViewById(R.id.lb_distance).setVisibility(View.VISIBLE);
                    this.findViewById(R.id.lb_frequency).setVisibility(View.GONE);
                    ((TextView)this.findViewById(R.id.lb_distance)).setText(unitsText);
                }

            } else if(pendingOperation != DeviceCommand.CommandFactory.writeSetupDistance("", "").getCode()) {
                // The reset answer needs no handling; every other answer is matched below.
                if(pendingOperation != DeviceCommand.CommandFactory.reset().getCode()) {
                    if(pendingOperation == DeviceCommand.readMemoryPointer().getCode()) {
                        // Paging restarts. With a pointer of 16, currentPage is 15 and the first
                        // pack read is 15; each later pack answer reads one lower (14, 13, ... 7),
                        // so at most nine packs are read before remainingPages reaches -1.
                        this.totalPages = 8;
                        remainingPages = 8;
                        currentPage = Integer.valueOf(serialData.substring(6, 10), 16) - 1;
                        command = DeviceCommand.readMemPack(currentPage - (totalPages - remainingPages));
                        this.commandQueue.add(command);
                        remainingPages--;
                    } else if(pendingOperation == DeviceCommand.readMemPack(0).getCode()) {
                        initAmplificatins = this.extractPayload(serialData);
                        // Reading goes on backward while pages remain and the pack is not a CA
                        // pack; a CA pack or running out of pages ends the transfer and restores
                        // the buttons.
                        if (remainingPages >= 0 && !initAmplificatins.startsWith("CA")) {
                            command = DeviceCommand.readMemPack(currentPage - (totalPages - remainingPages));
                            this.commandQueue.add(command);
                            remainingPages--;
                        } else {
                            this.setTestButtons(true);
                            this.showUserMessage(R.string.finished, R.drawable.chamfer_small_green, false);
                            this.setTestRunningUi(false);
                        }

                        // A CA pack closes a result: characters 6-15 hold minute, hour, day, month
                        // and year as hex bytes, formatted dd/MM/yy HH:mm (1E gives 30). The
                        // reading gets that date and the frequency label and joins the result
                        // list; it is saved to the file only when an object is current, which also
                        // enables the voice note button.
                        if (initAmplificatins.startsWith("CA")) {
                            Integer.valueOf(initAmplificatins.substring(2, 6), 16);
                            byte minute = Integer.valueOf(initAmplificatins.substring(6, 8), 16).byteValue();
                            byte hour = Integer.valueOf(initAmplificatins.substring(8, 10), 16).byteValue();
                            byte day = Integer.valueOf(initAmplificatins.substring(10, 12), 16).byteValue();
                            byte month = Integer.valueOf(initAmplificatins.substring(12, 14), 16).byteValue();
                            byte year = Integer.valueOf(initAmplificatins.substring(14, 16), 16).byteValue();
                            String testDate = String.format(Locale.getDefault(), "%02d", day);
                            testDate = testDate + "/" + String.format(Locale.getDefault(), "%02d", month);
                            testDate = testDate + "/" + String.format(Locale.getDefault(), "%02d", year);
                            testDate = testDate + " " + String.format(Locale.getDefault(), "%02d", hour);
                            testDate = testDate + ":" + String.format(Locale.getDefault(), "%02d", minute);
                            this.dataStore.getLastReading().setDate(testDate);
                            this.dataStore.getLastReading().setFrequency(DeviceCommand.CommandFactory.frequencyLabel(this.dataStore.getReadingCount()));
                            this.resultsAdapter.add(this.dataStore.getLastReading());
                            if (!this.dataStore.getObjectId().equals("")) {
                                this.dataStore.saveReading(this.dataStore.getLastReading());
                                this.setImageButtonEnabledById(R.id.btn_sound, true);
                            }
                        }

                        // A CC pack carries a resistivity result: characters 2-3 the rod distance,
                        // 4-7 the voltage in tenths, 8-15 the value as float hex. Distance 0 is
                        // recorded as Rx with resistance formatting; other distances as n m with
                        // the other formatter.
                        if (initAmplificatins.startsWith("CC")) {
                            int rodDistance = Integer.valueOf(initAmplificatins.substring(2, 4), 16);
                            String voltageText = AppUtils.hexToInt(initAmplificatins.substring(4, 8)) / 10.0F + " V";
                            float value = Float.valueOf(AppUtils.formatFloatHex(initAmplificatins.substring(8, 16)));
                            String valueText;
                            if (rodDistance == 0) {
                                valueText = DeviceCommand.CommandFactory.formatResistance(value);
                                this.dataStore.getLastReading().setDistance("Rx");
                            } else {
                                valueText = DeviceCommand.CommandFactory.formatInsulation(value);
                                this.dataStore.getLastReading().setDistance(rodDistance + " m");
                            }

                            this.dataStore.getLastReading().setType(this.getString(R.string.soil_resistivity));
                            this.dataStore.getLastReading().setVoltage(voltageText);
                            this.dataStore.getLastReading().setResult(valueText);
                            ((TextView)this.findViewById(R.id.lb_voltage)).setText(voltageText);
                            ((TextView)this.findViewById(R.id.lb_resistance)).setText(valueText);
                        }

                        // A CD pack carries an earth resistance result: characters 2-3 a frequency
                        // index, 4-7 the voltage in tenths, 8-15 the value as float hex. Indexes 0
                        // to 4 fill the per-frequency labels and fields, 5 the main result, and
                        // other indexes only update the voltage.
                        if (initAmplificatins.startsWith("CD")) {
                            String frequencyHex = initAmplificatins.substring(2, 4);
                            DeviceCommand.CommandFactory.frequencyLabel(Integer.valueOf(frequencyHex, 16));
                            String voltageText = AppUtils.hexToInt(initAmplificatins.substring(4, 8)) / 10.0F + " V";
                            String resistanceText = DeviceCommand.CommandFactory.formatResistance(Float.valueOf(AppUtils.formatFloatHex(initAmplificatins.substring(8, 16))));
                            ((TextView)this.findViewById(R.id.lb_voltage)).setText(voltageText);
                            this.dataStore.getLastReading().setType(this.getString(R.string.earth_resistance));
                            this.dataStore.getLastReading().setVoltage(voltageText);
                            switch(Integer.valueOf(frequencyHex, 16)) {
                                case 0:
                                    ((TextView)this.findViewById(R.id.lb_resistance_270Hz)).setText(resistanceText);
                                    this.dataStore.getLastReading().set270Hz(resistanceText);
                                    break;
                                case 1:
                                    ((TextView)this.findViewById(R.id.lb_resistance_570Hz)).setText(resistanceText);
                                    this.dataStore.getLastReading().set570Hz(resistanceText);
                                    break;
                                case 2:
                                    ((TextView)this.findViewById(R.id.lb_resistance_870Hz)).setText(resistanceText);
                                    this.dataStore.getLastReading().set870Hz(resistanceText);
                                    break;
                                case 3:
                                    ((TextView)this.findViewById(R.id.lb_resistance_1170Hz)).setText(resistanceText);
                                    this.dataStore.getLastReading().set1170Hz(resistanceText);
                                    break;
                                case 4:
                                    ((TextView)this.findViewById(R.id.lb_resistance_1470Hz)).setText(resistanceText);
                                    this.dataStore.getLastReading().set1470Hz(resistanceText);
                                    break;
                                case 5:
                                    ((TextView)this.findViewById(R.id.lb_resistance)).setText(resistanceText);
                                    this.dataStore.getLastReading().setResult(resistanceText);
                                    break;
                                default:
                                    break;
                            }

                            // Unless the frequency setting is 5, each CD pack also becomes the
                            // main result, so the pack handled last wins.
                            if (this.dataStore.getReadingCount() != 5) {
                                ((TextView)this.findViewById(R.id.lb_resistance)).setText(resistanceText);
                                this.dataStore.getLastReading().setResult(resistanceText);
                            }
                        }
                    } else {

                        SimpleDateFormat dateFormat;
                        // Date answer: characters 6-13 hold seconds since 1970 in hex, shown in
                        // UTC as dd/MM/yy HH:mm:ss in the equipment dialog if it is showing.
                        if(pendingOperation == DeviceCommand.readDateTime().getCode()) {
                            dateFormat = new SimpleDateFormat("dd/MM/yy HH:mm:ss", Locale.getDefault());
                            dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
                            long seconds = Integer.valueOf(serialData.substring(6, 14), 16).intValue();
                            if (this.equipmentDialog != null && this.equipmentDialog.isShowing()) {
                                ((TextView) this.equipmentDialog.findViewById(R.id.lbl_date)).setText(dateFormat.format(new Date(seconds * 1000L)));
                            }
                        } else if(pendingOperation != DeviceCommand.writeDateTime().getCode()) {
                            if(pendingOperation == DeviceCommand.readFreeMemory().getCode()) {
                                // Free memory: characters 6-9 are a used count taken as a fraction
                                // of 4095, scaled by 100 and rounded up, then subtracted from 100.
                                // Example 0400 = 1024: 102400 / 4095 is 25 remainder 25, so 26
                                // counts as used and 74% shows.
                                int usedMemory = Integer.valueOf(serialData.substring(6, 10), 16).shortValue() * 100;
                                int freeMemory = 100 - usedMemory / 4095 - (usedMemory % 4095 > 0 ? 1 : 0);
                                if (this.equipmentDialog != null && this.equipmentDialog.isShowing()) {
                                    ((TextView) this.equipmentDialog.findViewById(R.id.lbl_mem)).setText(freeMemory + "%");
                                }
                            } else if(pendingOperation != DeviceCommand.eraseMemory().getCode()) {
                                // An answer to any other command re-enables the test buttons; a
                                // stopTest answer is acted on only when it matches the expected
                                // response.
                                if(pendingOperation != DeviceCommand.CommandFactory.stopTest().getCode()) {
                                    this.setTestButtons(true);
                                } else if(DeviceCommand.CommandFactory.stopTest().matchesResponse(serialData)) {
                                    // A confirmed stop resets the test flags and result labels and
                                    // shows the cancelled message.
                                    this.testRunning = false;
                                    this.stopRequested = false;
                                    this.setTestButtons(true);
                                    this.setTestRunningUi(this.testRunning);
                                    this.showUserMessage(R.string.test_cancelled, R.drawable.chamfer_small_red, false);
                                    ((TextView)this.findViewById(R.id.lb_voltage)).setText("");
                                    ((TextView)this.findViewById(R.id.lb_resistance)).setText("- - -");
                                    ((TextView)this.findViewById(R.id.lb_resistance_270Hz)).setText("");
                                    ((TextView)this.findViewById(R.id.lb_resistance_570Hz)).setText("");
                                    ((TextView)this.findViewById(R.id.lb_resistance_870Hz)).setText("");
                                    ((TextView)this.findViewById(R.id.lb_resistance_1170Hz)).setText("");
                                    ((TextView)this.findViewById(R.id.lb_resistance_1470Hz)).setText("");
                                }
                            }
                        }
                    }
                }
            } else {
                // The answer to a distance setup queues operationMode, so the new setting is read
                // back and drawn.
                this.commandQueue.add(DeviceCommand.CommandFactory.operationMode());
            }

            // The handled command leaves the queue only now; follow-ups added above were appended
            // behind it.
            if(!this.commandQueue.isEmpty()) {
                this.commandQueue.remove();
            }

            // Reopens the sender and empties the buffer for the next answer.
            this.ready = true;
            receivedData = "";
        } catch (Exception e) {
            String buildNo = "EM4058";
            Log.e(buildNo, "" + e.getMessage());
            StackTraceElement[] stElements = e.getStackTrace();

            for(StackTraceElement element : stElements) {
                Log.e(buildNo, element.toString());
            }

            this.logException("processProtocol", e);
        }

    }

    /**
     * Applies a connection state to menu and controls: connect and change device show only when
     * disconnected, disconnect only when connected, and the test, print and mode buttons plus LED
     * layer 1 follow the state. Disconnecting also clears the battery icon and the test flags.
     */
    private void setConnected(boolean connected) {
        // The sender is stopped and the queue emptied on every state change. A reconnect therefore
        // starts from an empty queue, and the sender starts again 100 ms later.
        this.handler.removeCallbacks(this.sender);
        this.commandQueue.clear();
        if (this.menu != null && this.menu.findItem(R.id.connect) != null) {
            this.menu.findItem(R.id.connect).setVisible(!connected);
        }

        if (this.menu != null && this.menu.findItem(R.id.disconnect) != null) {
            this.menu.findItem(R.id.disconnect).setVisible(connected);
        }

        if (this.menu != null && this.menu.findItem(R.id.changedevice) != null) {
            this.menu.findItem(R.id.changedevice).setVisible(!connected);
        }

        this.setButtonById(R.id.btTest, connected);
        this.setImageButtonEnabledById(R.id.btnPrint, connected);
        this.setImageButtonEnabledById(R.id.btnR, connected);
        this.setImageButtonEnabledById(R.id.btnRo, connected);
        this.setLedState(1, connected);
        if (connected) {
            this.handler.postDelayed(this.sender, this.tickDelay);
        } else {
            this.setBatteryIcon(0);
            this.testRunning = false;
            this.stopRequested = false;
        }

    }

    /**
     * Returns the frame without its first 6 and last 2 characters, or an empty string when the
     * frame is shorter than 8; a 12-character frame gives the 4 in the middle.
     */
    private String extractPayload(String frame) {
        String hexPayload = "";

        try {
            hexPayload = frame.substring(6, frame.length() - 2);
        } catch (Exception e) {
        }

        return hexPayload;
    }

    /**
     * Reuses the yes/no layout as a one-button warning: Yes is hidden and No is relabelled Close.
     */
    private void showWarningDialog(int messageResourceId) {
        final Dialog warningDialog = new Dialog(context);
        warningDialog.requestWindowFeature(1);
        warningDialog.setCanceledOnTouchOutside(false);
        warningDialog.setContentView(R.layout.dialog_yes_no);
        if(warningDialog.getWindow() != null) {
            warningDialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));
        }

        ((TextView)warningDialog.findViewById(R.id.dlg_title)).setText(R.string.warning);
        ((ImageView)warningDialog.findViewById(R.id.dlg_icon)).setImageResource(R.drawable.ic_warning);
        ((TextView)warningDialog.findViewById(R.id.message)).setText(messageResourceId);
        Button btnNo = (Button)warningDialog.findViewById(R.id.btn_no);
        btnNo.setText(R.string.close);
        warningDialog.findViewById(R.id.btn_close_dlg).setOnClickListener(new OnClickListener() {
            public void onClick(View view) {
                dismissWarningClose(warningDialog, view);
            }

        });
        btnNo.setOnClickListener(new OnClickListener() {
            public void onClick(View view) {
                dismissWarningNo(warningDialog, view);
            }
        });
        ((Button)warningDialog.findViewById(R.id.btn_yes)).setVisibility(View.GONE);
        warningDialog.show();
    }

    private static void dismissTestDeleteClose(Dialog dialog, View view) {
        dialog.dismiss();
    }

    /**
     * Picks a battery icon by percent with each bound exclusive: 100 gives bat_100, 85 bat_90, 71
     * bat_80, 6 bat_10, and 5 or below bat_0.
     */
    private void setBatteryIcon(int batteryLevel) {
        int iconResource = R.drawable.bat_0;
        if(batteryLevel > 99) {
            iconResource = R.drawable.bat_100;
        } else if(batteryLevel > 80) {
            iconResource = R.drawable.bat_90;
        } else if(batteryLevel > 70) {
            iconResource = R.drawable.bat_80;
        } else if(batteryLevel > 60) {
            iconResource = R.drawable.bat_70;
        } else if(batteryLevel > 50) {
            iconResource = R.drawable.bat_60;
        } else if(batteryLevel > 40) {
            iconResource = R.drawable.bat_50;
        } else if(batteryLevel > 30) {
            iconResource = R.drawable.bat_40;
        } else if(batteryLevel > 20) {
            iconResource = R.drawable.bat_30;
        } else if(batteryLevel > 10) {
            iconResource = R.drawable.bat_20;
        } else if(batteryLevel > 5) {
            iconResource = R.drawable.bat_10;
        }

        ((ImageView)this.findViewById(R.id.ic_battery)).setImageResource(iconResource);
    }

    private static void dismissObjectDetails(Dialog dialog, View view) {
        dialog.dismiss();
    }

    /**
     * Shows the test voltage from a full status payload. Payloads shorter than 64 characters (8 +
     * 16 + 40) are ignored; the voltage is the four characters from index 20 (8 + 12), in tenths
     * of a volt.
     */
    private void updateTestVoltage(String frame) {
        byte startIndex = 8;

        try {
            if(frame.length() < startIndex + 4 + 4 + 4 + 4 + startIndex + startIndex + startIndex + startIndex + startIndex) {
                return;
            }

            int voltageIndex = startIndex + 4 + 4 + 4;
            String voltage = AppUtils.hexToInt(frame.substring(voltageIndex, voltageIndex + 4)) / 10.0F + " V";
            ((TextView)this.findViewById(R.id.lb_voltage)).setText(voltage);
        } catch (Exception e) {
            this.logException("TestRunningParser", e);
        }
    }

    /**
     * State 0 shows the wait icon and disables the picture button, state 1 restores the camera
     * icon and enables it; other states leave the button unchanged.
     */
    private void setPictureButton(int state) {
        int pictureIcon;
        boolean pictureEnabled;
        switch(state) {
            case 0:
                pictureIcon = R.drawable.ic_wait;
                pictureEnabled = false;
                break;
            case 1:
                pictureIcon = R.drawable.ic_picture_small;
                pictureEnabled = true;
                break;
            default:
                return;
        }

        this.setImageButtonImage(R.id.btn_picture, pictureIcon, pictureEnabled);
    }

    private static void dismissTestListClose(Dialog dialog, View view) {
        dialog.dismiss();
    }

    /**
     * Appends to error.log in a folder named by R.string.company under external storage. A log
     * above 1,000,000 bytes is deleted first so it starts over; any failure, such as an absent
     * folder, is ignored.
     */
    private void writeErrorLog(String errorText) {
        try {
            String storageDir = Environment.getExternalStorageDirectory().toString();
            File log = new File(storageDir + "/" + context.getResources().getString(R.string.company) + "/error.log");
            if(log.exists() && log.length() > 1000000L) {
                log.delete();
            }

            if(!log.exists()) {
                log.createNewFile();
            }

            FileWriter fwriter = new FileWriter(log.toString(), true);
            fwriter.write(errorText);
            fwriter.flush();
            fwriter.close();
        } catch (Exception e) {
        }

    }

    private static void dismissAudioDialog(Dialog dialog, View view) {
        dialog.dismiss();
    }

    private void closeCommentsDialog(Dialog dialog, View view) {
        this.showTestDetailsDialog();
        dialog.dismiss();
    }

    private void closeSiteEditDialog(Dialog dialog, View view) {
        this.showTestDetailsDialog();
        dialog.dismiss();
    }

    private void openCommentsDialog(Dialog dialog, View view) {
        this.showCommentsDialog();
        dialog.dismiss();
    }

    /**
     * Records which permission groups are already granted; 0 is PackageManager.PERMISSION_GRANTED.
     * Flags are only set to true here and never cleared.
     */
    private void checkPermissions() {
        if(ContextCompat.checkSelfPermission(this, "android.permission.READ_EXTERNAL_STORAGE") == 0
                && ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") == 0) {
            storagePermission = true;
        }

        if(ContextCompat.checkSelfPermission(this, "android.permission.READ_EXTERNAL_STORAGE") == 0
                && ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") == 0
                && ContextCompat.checkSelfPermission(this, "android.permission.CAMERA") == 0) {
            cameraPermission = true;
        }

        if(ContextCompat.checkSelfPermission(this, "android.permission.READ_EXTERNAL_STORAGE") == 0
                && ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") == 0
                && ContextCompat.checkSelfPermission(this, "android.permission.RECORD_AUDIO") == 0) {
            audioPermission = true;
        }

        if(ContextCompat.checkSelfPermission(this, "android.permission.ACCESS_COARSE_LOCATION") == 0
                && ContextCompat.checkSelfPermission(this, "android.permission.ACCESS_FINE_LOCATION") == 0) {
            locationPermission = true;
        }
    }

    /**
     * Closing the object list loads the current object's readings into the main result list and
     * clears the selection.
     */
    private void closeTestDetails(Dialog dialog, View view) {
        if(!this.dataStore.getObjectId().equals("")) {
            ArrayList<TestFileManager.Reading> records = this.dataStore.getObjectReadings(this.dataStore.getObjectId());
            this.resultsAdapter.setItems(records);
        }

        this.setSelectedObject("");
        dialog.dismiss();
    }

    /**
     * Reads MAC, SERIAL and MODEL from the launching intent, turning absent values into empty
     * strings, and shows model and serial in the header.
     */
    private void readIntentExtras() {
        Bundle extras = this.getIntent().getExtras();
        if(extras != null) {
            this.macAddress = AppUtils.nullToEmpty(extras.getString("MAC"));
            this.serialNumber = AppUtils.nullToEmpty(extras.getString("SERIAL"));
            this.model = AppUtils.nullToEmpty(extras.getString("MODEL"));
        }

        ((TextView)this.findViewById(R.id.lb_model)).setText(this.model + " " + this.serialNumber);
    }

    private void openNewObjectDialog(Dialog dialog, View view) {
        this.setSelectedObject("");
        this.showObjectNewDialog();
        dialog.dismiss();
    }

    /**
     * Opens the BLUELOGG preferences in private mode (0); autoConnect defaults to true when the
     * key is not stored.
     */
    @SuppressLint("CommitPrefEdits")
    private void loadPreferences() {
        SharedPreferences sharedPreferences = this.getSharedPreferences("BLUELOGG", 0);
        this.prefsEditor = sharedPreferences.edit();
        this.autoConnect = sharedPreferences.getBoolean("autoConn", true);
    }

    private static void dismissObjectDeleteNo(Dialog dialog, View view) {
        dialog.dismiss();
    }

    /**
     * Flashes LED layer 3 for 100 ms on each command sent and each chunk received.
     */
    private void blinkLed() {
        this.setLedState(3, true);
        this.handler.postDelayed(new Runnable() {
            public void run() {
                setLedOff();
            }
        }, 100L);
    }

    private static void dismissObjectDeleteClose(Dialog dialog, View view) {
        dialog.dismiss();
    }

    /**
     * Options dialog: the auto-connect switch saves at once, Equipment opens the device details
     * (enabled only while connected, checked on each show) and About opens the about box.
     */
    private void showOptionsDialog() {
        final Dialog optionsDialog = new Dialog(this);
        optionsDialog.requestWindowFeature(1);
        optionsDialog.setContentView(R.layout.dialog_options);
        if(optionsDialog.getWindow() != null) {
            optionsDialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));
        }

        ((TextView)optionsDialog.findViewById(R.id.dlg_title)).setText(R.string.options);
        ((ImageView)optionsDialog.findViewById(R.id.dlg_icon)).setImageResource(R.drawable.ic_options_states);
        optionsDialog.findViewById(R.id.dialog_options_container_highcontrast).setVisibility(View.GONE);
        optionsDialog.findViewById(R.id.dialog_options_container_gps_timeout).setVisibility(View.GONE);
        Switch switchConnection = (Switch)optionsDialog.findViewById(R.id.switch_connection);
        switchConnection.setChecked(this.autoConnect);
        switchConnection.setOnCheckedChangeListener(new OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton compoundButton, boolean checked) {
                onAutoConnectChanged(compoundButton, checked);
            }
        });
        final Button btnSwitch = (Button)optionsDialog.findViewById(R.id.btn_switch);
        btnSwitch.setOnClickListener(new OnClickListener() {
            public void onClick(View view) {
                openEquipmentDetails(optionsDialog, view);
            }
        });
        optionsDialog.findViewById(R.id.btn_about).setOnClickListener(new OnClickListener() {
            public void onClick(View view) {
                openAboutDialog(optionsDialog, view);
            }
        });
        optionsDialog.findViewById(R.id.btn_close_dlg).setOnClickListener(new OnClickListener() {
            public void onClick(View view) {
                dismissOptionsClose(optionsDialog, view);
            }
        });
        optionsDialog.findViewById(R.id.btn_cancel).setOnClickListener(new OnClickListener() {
            public void onClick(View view) {
                dismissOptionsCancel(optionsDialog, view);
            }
        });
        optionsDialog.setOnShowListener(new OnShowListener() {
            public void onShow(DialogInterface dialog) {
                refreshButtonState(btnSwitch, dialog);
            }
        });
        optionsDialog.show();
    }

    private static void dismissSiteDeleteNo(Dialog dialog, View view) {
        dialog.dismiss();
    }

    /**
     * Device details dialog. It is kept in equipmentDialog so processProtocol can write battery,
     * date and memory into it while it shows; each call replaces the field with a new dialog.
     * Showing it queues the three reads.
     */
    private void showEquipmentDialog() {
        this.equipmentDialog = new Dialog(this);
        this.equipmentDialog.requestWindowFeature(1);
        this.equipmentDialog.setContentView(R.layout.dialog_equipment_details);
        if(this.equipmentDialog.getWindow() != null) {
            this.equipmentDialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));
        }

        ((TextView)this.equipmentDialog.findViewById(R.id.dlg_title)).setText(R.string.equipment_details);
        ((ImageView)this.equipmentDialog.findViewById(R.id.dlg_icon)).setImageResource(R.drawable.ic_device_generic);
        TextView txtModel = (TextView)this.equipmentDialog.findViewById(R.id.lbl_model);
        TextView txtSerial = (TextView)this.equipmentDialog.findViewById(R.id.lbl_serial);
        final TextView txtDate = (TextView)this.equipmentDialog.findViewById(R.id.lbl_date);
        final TextView txtBattery = (TextView)this.equipmentDialog.findViewById(R.id.lbl_battery);
        final TextView txtMemory = (TextView)this.equipmentDialog.findViewById(R.id.lbl_mem);
        txtModel.setText(this.model);
        txtSerial.setText(this.serialNumber);
        this.equipmentDialog.findViewById(R.id.btn_close_dlg).setOnClickListener(new OnClickListener() {
            public void onClick(View view) {
                closeEquipmentDialog(view);
            }
        });
        this.equipmentDialog.findViewById(R.id.btn_refresh).setOnClickListener(new OnClickListener() {
            public void onClick(View view) {
                showWaitAndQueueStatus(txtDate, txtBattery, txtMemory, view);
            }
        });
        this.equipmentDialog.findViewById(R.id.btn_date).setOnClickListener(new OnClickListener() {
            public void onClick(View view) {
                syncDateTime(txtDate, view);
            }
        });
        this.equipmentDialog.findViewById(R.id.btn_erase).setOnClickListener(new OnClickListener() {
            public void onClick(View view) {
                confirmEraseMemory(txtMemory, view);
            }
        });
        this.equipmentDialog.setOnShowListener(new OnShowListener() {
            public void onShow(DialogInterface dialog) {
                requestDeviceInfo(dialog);
            }
        });
        this.equipmentDialog.show();
    }

    private static void dismissSiteDeleteClose(Dialog dialog, View view) {
        dialog.dismiss();
    }

    private void showAboutDialog() {
        final Dialog aboutDialog = new Dialog(this);
        aboutDialog.requestWindowFeature(1);
        aboutDialog.setContentView(R.layout.dialog_about);
        if(aboutDialog.getWindow() != null) {
            aboutDialog.getWindow().getAttributes().width = -2;
            aboutDialog.getWindow().getAttributes().height = -2;
            aboutDialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));
        }

        ((TextView)aboutDialog.findViewById(R.id.dlg_title)).setText(R.string.about);
        ((ImageView)aboutDialog.findViewById(R.id.dlg_icon)).setImageResource(R.drawable.ic_about);
        TextView txtAppName = (TextView)aboutDialog.findViewById(R.id.lbl_appname);
        TextView txtVersion = (TextView)aboutDialog.findViewById(R.id.lbl_version);
        TextView txtCopyright = (TextView)aboutDialog.findViewById(R.id.lbl_copyright);
        try {
            long lastUpdateTime = this.getPackageManager().getPackageInfo(this.getPackageName(), 0).lastUpdateTime;
            SimpleDateFormat format = new SimpleDateFormat("dd/MM/yyyy", Locale.getDefault());
            format.setTimeZone(TimeZone.getTimeZone("UTC"));
            txtAppName.setText(this.getResources().getString(R.string.app_name));
            txtVersion.setText(this.getResources().getString(R.string.version) + ": "
                    + this.getPackageManager().getPackageInfo(this.getPackageName(), 0).versionName + "  "
                    + this.getResources().getString(R.string.date) + " "
                    + format.format(Long.valueOf(lastUpdateTime)));
            txtCopyright.setText(this.getResources().getString(R.string.copyright) + " "
                    + this.getResources().getString(R.string.company) + ". \r\n"
                    + this.getResources().getString(R.string.rights));
        } catch (Exception e) {
            e.printStackTrace();
        }

        aboutDialog.findViewById(R.id.btn_close_dlg).setOnClickListener(new OnClickListener() {
            public void onClick(View view) {
                dismissAboutClose(aboutDialog, view);
            }
        });
        aboutDialog.findViewById(R.id.btn_cancel).setOnClickListener(new OnClickListener() {
            public void onClick(View view) {
                dismissAbout(aboutDialog, view);
            }
        });
        aboutDialog.show();
    }

    /**
     * Edits the site clicked in the sites tab; the selection is cleared before the edit form opens
     * and the tab manager closes.
     */
    private void openSiteEdit(Dialog dialog, View view) {
        if(!this.selectedSite.equals("")) {
            String site = this.selectedSite;
            this.selectedSite = "";
            this.selectedPosition = -1;
            this.showSiteDetails(site);
            dialog.dismiss();
        }

    }

    /**
     * Captures a photo into the current object's photo file; the button's busy state follows
     * onStateChanged.
     */
    private void takePicture() {
        File picture = this.dataStore.getCurrentPhotoFile();
        this.pictureCapture.showPictureAsync(picture);
    }

    /**
     * New site from the sites tab uses request code 0, so closing or saving returns to that tab.
     */
    private void openNewSite(Dialog dialog, View view) {
        this.showSiteNewDialog(0);
        this.selectedPosition = -1;
        dialog.dismiss();
    }

    /**
     * Starts a GPS fix for the current object, or shows the stored position when one exists. The
     * object id is captured in slot 0 now, so a fix that arrives later is stored for this object
     * even if another has become current. With no current object nothing else happens.
     */
    private void fetchGpsData() {
        this.gpsData = new String[5];
        this.gpsData[0] = this.dataStore.getObjectId();
        if(this.dataStore.getObjectId().equals("")) {
            return;
        }

        if(this.dataStore.getObjectLocation(this.dataStore.getObjectId())[0].equals("")) {
            this.locationTracker.startTracking();
        } else {
            this.locationTracker.showGpsDetails(this.dataStore.getObjectLocation(this.dataStore.getObjectId()));
        }
    }

    /**
     * Opens the operator clicked last and clears the pending name; without a click nothing
     * happens.
     */
    private void openSelectedOperator(Dialog dialog, View view) {
        if(!this.pendingOperator.equals("")) {
            String operator = this.pendingOperator;
            this.pendingOperator = "";
            this.showOperatorEditDialog(operator);
            dialog.dismiss();
        }

    }

    // The map button is enabled only when at least one object has a location.
    private void updateMapButton() {
        // Disabled first, so it ends enabled only when the loop finds a located object.
        this.setImageButtonEnabledById(R.id.btn_map, false);
        // A null list leaves the button disabled.
        if(this.dataStore.getObjectIds() != null) {
            for(String objectId : this.dataStore.getObjectIds()) {
                if(!this.dataStore.getObjectLocation(objectId)[0].equals("")) {
                    this.setImageButtonEnabledById(R.id.btn_map, true);
                    return;
                }
            }
        }
    }

    private void openNewOperator(Dialog dialog, View view) {
        this.showOperatorDialog();
        dialog.dismiss();
    }

    /**
     * Progress box for PDF export; the icon and close button are hidden and touches outside do not
     * dismiss it.
     */
    private void createProgressDialog() {
        this.progressDialog = new Dialog(this);
        this.progressDialog.requestWindowFeature(1);
        this.progressDialog.setCanceledOnTouchOutside(false);
        this.progressDialog.setContentView(R.layout.progress_bar);
        if(this.progressDialog.getWindow() != null) {
            this.progressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));
        }

        ((TextView)this.progressDialog.findViewById(R.id.dlg_title)).setText(R.string.please_wait);
        ((TextView)this.progressDialog.findViewById(R.id.message)).setText(R.string.saving_data_in_pdf);
        this.progressDialog.findViewById(R.id.dlg_icon).setVisibility(View.GONE);
        this.progressDialog.findViewById(R.id.btn_close_dlg).setVisibility(View.GONE);
    }

    /**
     * New test from the saved files tab. When getTestSiteNamesWithBlank returns more than one
     * entry the setup dialog opens; otherwise a site is created first, with request code 1 so
     * saving it continues into setup.
     */
    private void openNewSavedFile(Dialog dialog, View view) {
        this.setImageButtonEnabledById(R.id.btn_sound, false);
        if(this.dataStore.getTestSiteNamesWithBlank().length > 1) {
            this.locationTracker.stopGps();
            this.showTestSetupDialog();
        } else {
            this.showSiteNewDialog(1);
        }

        dialog.dismiss();
    }

    /**
     * Swaps an image button's icon, then applies the enabled state so the new drawable gets the
     * matching fade.
     */
    public void setImageButtonImage(int buttonId, int buttonImage, boolean imageState) {
        ImageButton image = (ImageButton)this.findViewById(buttonId);
        image.setImageResource(buttonImage);
        this.setImageButtonEnabledById(buttonId, imageState);
    }

    /**
     * GPS callback. Result 0 means a fix is in progress: manager, map and object buttons are
     * disabled and the GPS button shows the wait icon. Result 1 stores the four location values
     * with the object id captured in fetchGpsData; result 2 re-checks whether the current object
     * has a location. After 1 and 2 the object and GPS buttons come back, but 1 with a null
     * location returns early and leaves them disabled.
     */
    @Override
    public void onGpsResult(int result, String[] location) {
        switch(result) {
            case 0:
                this.setImageButtonEnabledById(R.id.btn_manager, false);
                this.setImageButtonEnabledById(R.id.btn_map, false);
                this.setImageButtonEnabledById(R.id.btn_objects, false);
                this.setImageButtonImage(R.id.btn_gps, R.drawable.ic_wait, false);
                return;
            case 1:
                if(location == null) {
                    return;
                }

                // Slots 1 to 4 receive the fix in the order the tracker reports it; slot 0 already
                // holds the object id.
                String[] buttonManager = this.gpsData;
                buttonManager[1] = location[0];
                buttonManager[2] = location[1];
                buttonManager[3] = location[2];
                buttonManager[4] = location[3];
                this.dataStore.updateReading(buttonManager);
                this.gpsData = null;
                this.setImageButtonEnabledById(R.id.btn_manager, true);
                this.setImageButtonEnabledById(R.id.btn_map, true);
                break;
            case 2:
                this.setImageButtonEnabledById(R.id.btn_manager, true);
                String[] objectLocation = this.dataStore.getObjectLocation(this.dataStore.getObjectId());
                if(objectLocation[0].equals("")) {
                    this.setImageButtonEnabledById(R.id.btn_map, false);
                } else {
                    this.setImageButtonEnabledById(R.id.btn_map, true);
                }
                break;
            default:
                return;
        }

        this.setImageButtonEnabledById(R.id.btn_objects, true);
        this.setImageButtonImage(R.id.btn_gps, R.drawable.ic_gps_small, true);
    }

    /**
     * Recorder state callback: while recording, close, play and record are disabled, stop is shown
     * and the counter restarts from zero; when it stops the buttons swap back and the duration
     * shows in whole seconds.
     */
    @Override
    public void onRecordingChanged(boolean isRecording) {
        TextView txtDuration = (TextView) this.audioDialog.findViewById(R.id.txt_duration);
        Chronometer chronoCount = (Chronometer) this.audioDialog.findViewById(R.id.chrono);
        ImageButton btnClose = (ImageButton) this.audioDialog.findViewById(R.id.btn_close_dlg);
        ImageButton btnAudioRecord = (ImageButton) this.audioDialog.findViewById(R.id.btn_record);
        ImageButton btnStopRecord = (ImageButton) this.audioDialog.findViewById(R.id.btn_stop_recording);
        ImageButton btnPlay = (ImageButton) this.audioDialog.findViewById(R.id.btn_play);
        if (isRecording) {
            this.setImageButtonEnabled(btnClose, false);
            this.setImageButtonEnabled(btnPlay, false);
            this.setImageButtonState(btnAudioRecord, false, false);
            this.setImageButtonState(btnStopRecord, true, true);
            chronoCount.setBase(SystemClock.elapsedRealtime());
            chronoCount.setOnChronometerTickListener(new OnChronometerTickListener() {
                public void onChronometerTick(Chronometer chronometer) {
                    refreshChronoText(chronometer);
                }

            });
            chronoCount.start();
        } else {
            this.setImageButtonEnabled(btnClose, true);
            this.setImageButtonEnabled(btnPlay, true);
            this.setImageButtonState(btnAudioRecord, true, true);
            this.setImageButtonState(btnStopRecord, false, false);
            chronoCount.stop();
            chronoCount.setText("00/60s");
            txtDuration.setText(this.audioRecorder.getDuration() / 1000 + " s");
        }

    }

    /**
     * Status strip: background drawable, message text and the progress spinner, shown when active
     * is true.
     */
    public void showUserMessage(int message, int background, boolean active){
        Drawable bk = ResourcesCompat.getDrawable(this.getResources(), background, null);
        this.findViewById(R.id.ct_user_message).setBackground(bk);
        ((TextView)this.findViewById(R.id.lb_user_message)).setText(this.getResources().getString(message));
        ((ProgressBar)this.findViewById(R.id.pBar)).setVisibility(active ? View.VISIBLE : View.GONE);
    }

    /**
     * Playback state callback: while playing, record is disabled, play swaps with stop and the
     * counter restarts from zero; afterwards the reverse.
     */
    @Override
    public void onPlaybackChanged(boolean isPlaying) {
        Chronometer chronoCount = (Chronometer)this.audioDialog.findViewById(R.id.chrono);
        ImageButton btnAudioRecord = (ImageButton)this.audioDialog.findViewById(R.id.btn_record);
        ImageButton btnPlayAudio = (ImageButton)this.audioDialog.findViewById(R.id.btn_play);
        ImageButton btnStopAudio = (ImageButton)this.audioDialog.findViewById(R.id.btn_stop);
        if(isPlaying) {
            this.setImageButtonEnabled(btnAudioRecord, false);
            this.setImageButtonState(btnPlayAudio, false, false);
            this.setImageButtonState(btnStopAudio, true, true);
            chronoCount.setBase(SystemClock.elapsedRealtime());
            chronoCount.setOnChronometerTickListener(new OnChronometerTickListener() {
                public void onChronometerTick(Chronometer chronometer) {
                    updateChronoText(chronometer);
                }

            });
            chronoCount.start();
        } else {
            this.setImageButtonEnabled(btnAudioRecord, true);
            this.setImageButtonState(btnPlayAudio, true, true);
            this.setImageButtonState(btnStopAudio, false, false);
            chronoCount.stop();
            chronoCount.setText("00/60s");
        }
    }

    /**
     * Maps request codes to permission groups: 200 audio, 201 camera, 202 location, 203 to 205
     * storage. The same code comes back in onRequestPermissionsResult, which picks the follow-up
     * action; unknown codes make no request.
     */
    public void requestPermissions(int permission) {
        String[] permissions;
        switch(permission) {
            case 200:
                permissions = audioPermissions;
                break;
            case 201:
                permissions = cameraPermissions;
                break;
            case 202:
                permissions = locationPermissions;
                break;
            case 203:
            case 204:
            case 205:
                permissions = storagePermissions;
                break;
            default:
                permissions = null;
                break;
        }

        if(permissions != null) {
            ActivityCompat.requestPermissions(this, permissions, permission);
        }
    }

    /**
     * Enables or disables print and both mode buttons; the test button is left alone while a test
     * runs, when setTestRunningUi shows the stop button in its place.
     */
    protected void setTestButtons(boolean enabled) {
        if(!this.testRunning) {
            this.setButtonById(R.id.btTest, enabled);
        }

        this.setImageButtonEnabledById(R.id.btnPrint, enabled);
        this.setImageButtonEnabledById(R.id.btnR, enabled);
        this.setImageButtonEnabledById(R.id.btnRo, enabled);
    }

    public void createPicturePreviewDialog(View view) {
        if(cameraPermission) {
            this.takePicture();
        } else {
            this.requestPermissions(201);
        }
    }

    /**
     * Runs through runOnUiThread because it changes views.
     */
    @Override
    public void onStateChanged(final int state) {
        runOnUiThread(new Runnable() {
            public void run() {
                setPictureButton(state);
            }
        });
    }

    /**
     * Shows the stop button in place of the test button while running, and the reverse otherwise;
     * absent views are skipped.
     */
    public void setTestRunningUi(boolean isRunning) {
        if(isRunning) {
            if(this.findViewById(R.id.btTest) != null) {
                this.findViewById(R.id.btTest).setVisibility(View.GONE);
            }

            if(this.findViewById(R.id.btnStop) != null) {
                this.findViewById(R.id.btnStop).setVisibility(View.VISIBLE);
            }
        } else {
            if(this.findViewById(R.id.btTest) != null) {
                this.findViewById(R.id.btTest).setVisibility(View.VISIBLE);
            }

            if(this.findViewById(R.id.btnStop) != null) {
                this.findViewById(R.id.btnStop).setVisibility(View.GONE);
            }
        }

    }

    /**
     * Print button: disables the buttons until an answer re-enables them and queues the printer
     * toggle.
     */
    public void devPrintTest(View view) {
        setTestButtons(false);
        commandQueue.add(DeviceCommand.CommandFactory.printerToggle());
    }

    /**
     * Start button: ignored while a test runs; marks the test running at once so the screen
     * switches to stop before the device answers, then queues startTest, whose answer leads to
     * testNumber.
     */
    public void devStartTest(View view) {
        try {
            if(!this.testRunning) {
                this.testRunning = true;
                this.setTestButtons(false);
                this.setTestRunningUi(this.testRunning);
                commandQueue.add(DeviceCommand.CommandFactory.startTest());
            }
        } catch (Exception e) {
            this.logException("devStartTest(View view)", e);
        }

    }

    /**
     * Only flags the request; the sender sends stopTest instead of the queue at its next write,
     * which waits for ready if an answer is still pending.
     */
    public void devStopTest(View view) {
        try {
            if(this.testRunning) {
                this.stopRequested = true;
            }
        } catch (Exception e) {
            this.logException("devStopTest(View view)", e);
        }

    }

    /**
     * Follow-up action once a request was granted. 204 has none here; 203 prepares the storage
     * files before opening the manager.
     */
    public void onPermissionGranted(int permissionRequest) {
        switch(permissionRequest) {
            case 200:
                this.showVoiceDialog();
                break;
            case 201:
                this.takePicture();
                break;
            case 202:
                this.fetchGpsData();
                break;
            case 203:
                this.dataStore.initStorage();
                this.dataStore.createCompanyFile();
                this.dataStore.createTestSitesFile();
                this.showTabManager(0);
                break;
            case 205:
                this.exportMap();
                break;
            default:
                break;
        }

    }

    /**
     * GPS button: fetches directly with location permission, otherwise requests 202, whose grant
     * calls fetchGpsData.
     */
    public void getGpsData(View view) {
        if(locationPermission) {
            this.fetchGpsData();
        } else {
            this.requestPermissions(202);
        }
    }

    /**
     * Change device: opens EnableBluetooth, then disconnects and finishes this activity through
     * closeApp.
     */
    public void openBluetoothSetup() {
        Intent enableIntent = new Intent(this, EnableBluetooth.class);
        this.startActivity(enableIntent);
        this.closeApp();
    }

    /**
     * Test setup dialog: operators and sites come from the data store, Save goes through
     * saveTestSetup and cancel returns to the saved files tab.
     */
    public void showTestSetupDialog() {
        final Dialog setupDialog = new Dialog(this);
        setupDialog.requestWindowFeature(1);
        setupDialog.setCanceledOnTouchOutside(false);
        setupDialog.setContentView(R.layout.dialog_test_setup);
        if(setupDialog.getWindow() != null) {
            setupDialog.getWindow().getAttributes().width = -1;
            setupDialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));
        }

        ((TextView)setupDialog.findViewById(R.id.dlg_title)).setText(R.string.test_setup);
        ((ImageView)setupDialog.findViewById(R.id.dlg_icon)).setImageResource(R.drawable.ic_new);
        final Spinner spinnerOperators = (Spinner)setupDialog.findViewById(R.id.spinner_operator);
        final Spinner spinnerSites = (Spinner)setupDialog.findViewById(R.id.spinner_sites);
        final TextView txtObjectName = (TextView)setupDialog.findViewById(R.id.txt_object_name);
        String[] operators = this.dataStore.getOperatorsOrderedByDefault();
        ArrayAdapter spinnerOperatorAdapter = new ArrayAdapter<String>(this, R.layout.simple_spinner_dropdown_item, operators);
        spinnerOperatorAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinnerOperators.setAdapter(spinnerOperatorAdapter);
        String[] sites = this.dataStore.getTestSiteNamesWithBlank();
        ArrayAdapter spinnerSitesAdapter = new ArrayAdapter<String>(this, R.layout.simple_spinner_dropdown_item, sites);
        spinnerSitesAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinnerSites.setAdapter(spinnerSitesAdapter);
        OnClickListener dismissClick = new OnClickListener() {
            public void onClick(View view) {
                dismissTestSetup(setupDialog, view);
            }

        };
        setupDialog.findViewById(R.id.btn_close_dlg).setOnClickListener(dismissClick);
        setupDialog.findViewById(R.id.btn_cancel).setOnClickListener(dismissClick);
        ((Button)setupDialog.findViewById(R.id.btn_save)).setOnClickListener(new OnClickListener() {
            public void onClick(View view) {
                saveTestSetup(spinnerSites, spinnerOperators, txtObjectName, setupDialog, view);
            }
        });
        setupDialog.show();
    }

    /**
     * New object form; close and cancel return to the test details, Save validates through
     * saveNewObject.
     */
    public void showObjectNewDialog() {
        final Dialog newObjectDialog = new Dialog(this);
        newObjectDialog.requestWindowFeature(1);
        newObjectDialog.setCanceledOnTouchOutside(false);
        newObjectDialog.setContentView(R.layout.dialog_object_new);
        if(newObjectDialog.getWindow() != null) {
            newObjectDialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));
        }

        ((TextView)newObjectDialog.findViewById(R.id.dlg_title)).setText(R.string.object_new);
        ((ImageView)newObjectDialog.findViewById(R.id.dlg_icon)).setImageResource(R.drawable.ic_new);
        final TextView txtObjectName = (TextView)newObjectDialog.findViewById(R.id.txt_object_name);
        OnClickListener dismissClick = new OnClickListener() {
            public void onClick(View view) {
                dismissObjectNew(newObjectDialog, view);
            }

        };
        newObjectDialog.findViewById(R.id.btn_close_dlg).setOnClickListener(dismissClick);
        newObjectDialog.findViewById(R.id.btn_object_cancel).setOnClickListener(dismissClick);
        ((Button)newObjectDialog.findViewById(R.id.btn_object_save)).setOnClickListener(new OnClickListener() {
            public void onClick(View view) {
                saveNewObject(txtObjectName, newObjectDialog, view);
            }
        });
        newObjectDialog.show();
    }

    /**
     * Shuts everything down: closing is set first so the disconnect's state messages show no
     * not-found dialog, then the connection, GPS, camera helper and shutter sound are released and
     * the activity finishes. Errors are logged, not thrown.
     */
    public void closeApp() {
        try {
            this.closing = true;
            this.disconnect();
            if(this.locationTracker != null) {
                this.locationTracker.stopGps();
            }

            if(this.pictureCapture != null) {
                this.pictureCapture.release();
            }

            if(this.shutterPlayer != null) {
                this.shutterPlayer.release();
            }

            this.finish();
        } catch (Exception e) {
            this.logException("closeApp", e);
        }

    }

    /**
     * Stops the connection if one exists; the state messages that follow update the screen.
     */
    public void disconnect() {
        try {
            if(this.connection != null) {
                this.connection.stop();
            }
        } catch (Exception e) {
            this.logException("Disconnect", e);
        }

    }

    /**
     * Back shows the exit dialog unless the connection state is 1, the state shown as connecting,
     * so back is ignored during a connection attempt.
     */
    @Override
    public void onBackPressed() {
        if(this.connection == null || this.connection.getState() != 1) {
            Dialog exitDialog = Dialogs.createExitDialog(this);
            exitDialog.show();
        }

    }

    /**
     * Sets up views, helpers and runnables. Order matters: the command queue and handler exist
     * before onCreateOptionsMenu calls setConnected, and the data store is built after
     * readIntentExtras so it receives the model.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.em4058);
        // DeviceCommand's separator setting is fixed before any command is built or sent.
        DeviceCommand.setSeparators(true);
        this.setKeepScreenOn(true);
        this.checkPermissions();
        ListView resultsList = new ListView(this);
        resultsList.setScrollbarFadingEnabled(false);
        // Transcript mode 2 (always scroll) with stack-from-bottom keeps the newest result in
        // view.
        resultsList.setTranscriptMode(2);
        resultsList.setStackFromBottom(true);
        resultsList.setSelector(android.R.color.transparent);
        ((LinearLayout)this.findViewById(R.id.container_results)).addView(resultsList);
        this.resultsAdapter = new ResultAdapter(this);
        resultsList.setAdapter(this.resultsAdapter);
        this.pictureCapture = PictureCapture.create();
        this.pictureCapture.attach(this, this);
        this.locationTracker = new GpsTracker(this);
        this.mapController = new MapController(this);
        this.setTextById(R.id.lb_model, "");
        this.setTextById(R.id.lb_user_message, "");
        this.setTextById(R.id.lb_resistance, "- - -");
        this.setTextById(R.id.lb_test_number, "- - -");
        this.setTextById(R.id.lb_distance, "");
        this.setTextById(R.id.lb_frequency, "");
        this.setTextById(R.id.lb_resistance_270Hz, "");
        this.setTextById(R.id.lb_resistance_570Hz, "");
        this.setTextById(R.id.lb_resistance_870Hz, "");
        this.setTextById(R.id.lb_resistance_1170Hz, "");
        this.setTextById(R.id.lb_resistance_1470Hz, "");

        this.readIntentExtras();
        this.loadPreferences();
        this.setImageButtonEnabledById(R.id.btn_objects, false);
        this.setImageButtonEnabledById(R.id.btn_gps, false);
        this.setImageButtonEnabledById(R.id.btn_picture, false);
        this.setImageButtonEnabledById(R.id.btn_sound, false);
        this.setImageButtonEnabledById(R.id.btn_map, false);
        this.setTestButtons(false);
        this.commandQueue = new LinkedList<>();
        this.handler = new Handler();
        this.dataStore = new TestFileManager(this, this.model);
        this.dataStore.setEquipment(AppUtils.nullToEmpty(this.model), AppUtils.nullToEmpty(this.serialNumber));
        // Storage files are prepared only with storage permission; otherwise showSavedFiles
        // requests 203 and onPermissionGranted does this setup.
        if(storagePermission) {
            this.dataStore.initStorage();
            this.dataStore.createCompanyFile();
            this.dataStore.createTestSitesFile();
        }

        this.audioRecorder = new VoiceRecorder();
        this.audioRecorder.setListener(this);
        this.parseRunnable = new Runnable() {
            public void run() {
                parseReceivedData();
            }
        };
        // Silence watchdog; scheduleTimeout starts the chain when state 2 arrives, and it reposts
        // itself every 500 ms.
        this.timeoutRunnable = new Runnable() {
            public void run() {
                // The timeout runs every retryDelay (500 ms), and every incoming data chunk sets
                // silentTicks back to 0. At counts 2 and 3 (about 1 to 1.5 s of silence) the sender
                // is unblocked, and a status read is queued if nothing else is waiting.
                if(silentTicks > 1 && silentTicks < 4) {
                    ready = true;
                    if(commandQueue.isEmpty()) {
                        commandQueue.add(DeviceCommand.CommandFactory.shortStatus());
                    }
                }

                // With no data, the fifth tick after a reset finds the count at 4, between 2 and
                // 2.5 s after the reset, disconnects and ends the chain until the next connection
                // starts it again.
                if(silentTicks >= 4) {
                    disconnect();
                    setConnected(false);
                    // Reset so a later connection starts counting from zero.
                    silentTicks = 0;
                } else {
                    ++silentTicks;
                    handler.postDelayed(this, retryDelay);
                }

            }

        };
        // Sends the next queued command whenever the previous answer has been handled.
        this.sender = new Runnable() {
            public void run() {
                // Sends only when no answer is pending and a command is queued.
                if(ready && commandQueue != null && !commandQueue.isEmpty()) {
                    ready = false;
                    DeviceCommand command;
                    // Normal case: the head is sent but left in the queue, and pendingOperation
                    // records it so the answer is read in its context.
                    if(!stopRequested) {
                        command = commandQueue.peek();
                        pendingOperation = Objects.requireNonNull(command).getCode();
                    } else {
                        // A stop request discards every queued command and leaves stopTest as the
                        // only entry, which processProtocol removes once answered.
                        commandQueue.clear();
                        commandQueue.add(DeviceCommand.CommandFactory.stopTest());
                        pendingOperation = DeviceCommand.CommandFactory.stopTest().getCode();
                        command = DeviceCommand.CommandFactory.stopTest();
                    }

                    String hexSentence = command.getHexData();
                    blinkLed();
                    // Wire format: separator, hex command, line ending; MessageHandler strips the
                    // same separator and line ending from incoming data.
                    String sentenceToSend = DeviceCommand.hexSeparator + hexSentence + DeviceCommand.lineEnding;
                    // silentTicks is reset only when the head is something other than readStatus and
                    // the count is under 2, from which the timeout lets an unanswered command go out
                    // again. Status polls and such re-sends therefore still count toward the timeout
                    // disconnect, while new commands restart the count.
                    if(silentTicks < 2 && commandQueue.peek() != null && Objects.requireNonNull(commandQueue.peek()).getCode() != DeviceCommand.CommandFactory.shortStatus().getCode()) {
                        silentTicks = 0;
                    }

                    // Cleared just before writing so the buffer collects only this command's
                    // answer.
                    receivedData = "";
                    connection.write(sentenceToSend.getBytes());
                }

                // Reposts itself every 100 ms whether or not it sent, until setConnected removes
                // it.
                handler.postDelayed(this, tickDelay);
            }

        };

        // Action bar styling; any failure here is ignored.
        try {
            if(this.getSupportActionBar() != null) {
                this.getSupportActionBar().setDisplayShowHomeEnabled(true);
                this.getSupportActionBar().setIcon(R.drawable.brand_small);
                this.getSupportActionBar().setDisplayShowTitleEnabled(false);
                this.getSupportActionBar().setElevation(0.0F);
            }
        } catch (Exception e) {
        }

    }

    /**
     * Runs after onCreate once the menu exists: stores it for setConnected and setMenuEnabled,
     * clears LED layers 1 to 3 and applies the disconnected state. With auto-connect on, the menu
     * starts disabled until a failure state or the operation mode answer enables it.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        this.getMenuInflater().inflate(R.menu.main_menu, menu);
        this.menu = menu;
        menu.findItem(R.id.changedevice).setVisible(true);
        this.setLedState(1, false);
        this.setLedState(2, false);
        this.setLedState(3, false);
        this.setConnected(false);
        this.setMenuEnabled(!this.autoConnect);
        return true;
    }

    /**
     * closeApp runs here too, so leaving the activity by any route releases the connection and
     * helpers.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        this.closeApp();
    }

    /**
     * Menu actions; disconnect sets closing first so the resulting state messages show no
     * not-found dialog.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if(id == R.id.changedevice) {
            openBluetoothSetup();
            return true;
        }
        if(id == R.id.connect) {
            connectDevice();
            return true;
        }
        if(id == R.id.disconnect) {
            closing = true;
            disconnect();
            setConnected(false);
            return true;
        }
        if(id == R.id.options) {
            showOptionsDialog();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Each case marks the group granted only when every checked result is 0 (granted), then leaves
     * the switch to call onPermissionGranted; a refusal stores false and returns. The checked
     * indexes match the group sizes: three for 200 and 201, two for the rest.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        boolean permissionClicked = true;
        switch(requestCode) {
            case 200:
                if (grantResults[0] != 0 || grantResults[1] != 0 || grantResults[2] != 0) {
                    permissionClicked = false;
                }

                audioPermission = permissionClicked;
                if (audioPermission) {
                    break;
                }

                return;
            case 201:
                if (grantResults[0] != 0 || grantResults[1] != 0 || grantResults[2] != 0) {
                    permissionClicked = false;
                }

                cameraPermission = permissionClicked;
                if (cameraPermission) {
                    break;
                }

                return;
            case 202:
                if (grantResults[0] != 0 || grantResults[1] != 0) {
                    permissionClicked = false;
                }

                locationPermission = permissionClicked;
                if (locationPermission) {
                    break;
                }

                return;
            case 203:
                if (grantResults[0] != 0 || grantResults[1] != 0) {
                    permissionClicked = false;
                }

                storagePermission = permissionClicked;
                if (storagePermission) {
                    break;
                }

                return;
            case 204:
                if (grantResults[0] != 0 || grantResults[1] != 0) {
                    permissionClicked = false;
                }

                storagePermission = permissionClicked;
                if (storagePermission) {
                    break;
                }

                return;
            case 205:
                if (grantResults[0] != 0 || grantResults[1] != 0) {
                    permissionClicked = false;
                }

                storagePermission = permissionClicked;
                if (storagePermission) {
                    break;
                }

                return;
            default:
                return;
        }

        this.onPermissionGranted(requestCode);
    }

    /**
     * Auto-connects only on the first start with auto-connect enabled. The shutter sound is
     * prepared from the shutter.mp3 asset on each start; failures are only printed.
     */
    @Override
    protected void onStart() {
        super.onStart();
        if (this.firstStart && this.autoConnect) {
            this.firstStart = false;
            this.connectDevice();
        }

        try {
            AssetFileDescriptor descriptor = this.getAssets().openFd("shutter.mp3");
            this.shutterPlayer = new MediaPlayer();
            this.shutterPlayer.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(), descriptor.getLength());
            this.shutterPlayer.prepare();
        } catch (IOException e) {
            e.printStackTrace();
        }

    }

    /**
     * Voice note button: opens the dialog with audio permission, otherwise requests 200, whose
     * grant opens it.
     */
    public void record(View view) {
        if(audioPermission) {
            this.showVoiceDialog();
        } else {
            this.requestPermissions(200);
        }

    }

    /**
     * Mode buttons open the options dialog for resistance (frequency list) or resistivity
     * (distance list).
     */
    public void setModeResistance(View view) {
        this.showMeasurementOptions(true);
    }

    public void setModeResistivity(View view) {
        this.showMeasurementOptions(false);
    }

    /**
     * Map button needs storage permission; request 205 runs exportMap when granted.
     */
    public void showMap(View view) {
        if(storagePermission) {
            this.exportMap();
        } else {
            this.requestPermissions(205);
        }

    }

    /**
     * Objects button opens the object list of the open test.
     */
    public void showObjectsDialog(View view) {
        this.showTestDetailsDialog();
    }

    /**
     * Manager button needs storage permission; request 203 prepares the storage files and opens
     * the manager when granted.
     */
    public void showSavedFiles(View view) {
        if(storagePermission) {
            this.showTabManager(0);
        } else {
            this.requestPermissions(203);
        }

    }

    /**
     * Receives connection events from BluetoothService: what 1 carries a state in arg1, what 2 a
     * chunk of received text in obj.
     */
    private static class MessageHandler extends Handler {
        private final WeakReference<EM4058> owner;

        public MessageHandler(EM4058 activity) {
            this.owner = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            EM4058 activity = this.owner.get();
            switch(msg.what) {
                case 1:
                    // connection state change
                    switch (msg.arg1) {
                        // States 0 and 3 are handled as a lost or failed connection: controls
                        // reset, menu enabled, and the not-found dialog shown once unless a close
                        // is under way.
                        case 0:
                            activity.setConnected(false);
                            activity.setMenuEnabled(true);
                            if (!activity.closing) {
                                activity.showNotFoundDialog();
                                activity.closing = true;
                            }
                            activity.showUserMessage(R.string.disconnected, R.drawable.chamfer_small_black, false);
                            break;
                        case 1:
                            // State 1, connecting: clearing closing lets a later failure show the
                            // not-found dialog.
                            activity.closing = false;
                            activity.setMenuEnabled(false);
                            activity.showUserMessage(R.string.connecting, R.drawable.chamfer_small_yellow, true);
                            break;
                        case 2:
                            // State 2, connected: ready is set, setConnected starts the sender,
                            // readModel starts the startup chain and the watchdog begins counting.
                            activity.ready = true;
                            activity.setConnected(true);
                            activity.commandQueue.add(DeviceCommand.readModel());
                            activity.scheduleTimeout();
                            activity.showUserMessage(R.string.connecting, R.drawable.chamfer_small_yellow, true);
                            break;
                        case 3:
                            activity.setConnected(false);
                            activity.setMenuEnabled(true);
                            if (!activity.closing) {
                                activity.showNotFoundDialog();
                                activity.closing = true;
                            }
                            activity.showUserMessage(R.string.disconnected, R.drawable.chamfer_small_black, false);
                            break;
                        default:
                            return;
                    }
                    break;
                case 2:
                    // data arriving
                    activity.blinkLed();
                    // Incoming data resets the watchdog and re-arms the 50 ms parse debounce; the
                    // parse runs later on this same thread, after the text below has been
                    // appended.
                    activity.silentTicks = 0;
                    activity.scheduleParse();

                    String writeMessage = (String) msg.obj;
                    // Separator and line ending are removed so receivedData holds only the hex
                    // answer.
                    writeMessage = writeMessage.replace(DeviceCommand.hexSeparator, "");
                    writeMessage = writeMessage.replace(DeviceCommand.lineEnding, "");
                    activity.receivedData = activity.receivedData + writeMessage;
                    break;
                default:
                    break;
            }

        }
    }

    /**
     * Relays status text from the PDF generator to the progress dialog on the thread this handler
     * was created on; messages arriving after the activity is gone are dropped.
     */
    private static class StatusHandler extends Handler {
        private final WeakReference<EM4058> owner;

        StatusHandler(EM4058 activity) {
            this.owner = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            EM4058 activity = this.owner.get();
            if(activity != null) {
                activity.setStatusText((String)msg.obj);
            }

        }
    }

}
