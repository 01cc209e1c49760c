/*
 * Runs the screen for a Bluetooth insulation tester. It opens an RFCOMM socket to the device named
 * in the launching intent, trades hex command frames with it, shows live resistance, voltage,
 * current and time, charts readings at 5-second marks, and saves, reloads and exports test records
 * with photo, audio and GPS attachments. Commands wait in commandQueue, and a 50 ms poll loop
 * sends the head only while readyToSend is true. Text from the reader thread reaches receiveBuffer
 * through UiHandler, and processBuffer passes a valid frame to handleResponse, which removes the
 * matching head, queues follow-up commands and re-arms sending. A 500 ms timeout loop queues
 * status polls during silence and disconnects after a long one. Connecting and report export run
 * on short-lived background threads.
 */
package com.soldarix.bluelogg.insulation;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.style.AbsoluteSizeSpan;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.Chronometer;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;
import androidx.viewpager.widget.ViewPager;

import com.soldarix.bluelogg.AppUtils;
import com.soldarix.bluelogg.DeviceCommand;
import com.soldarix.bluelogg.RecordingListener;
import com.soldarix.bluelogg.VoiceRecorder;
import com.soldarix.bluelogg.bluetooth.EnableBluetooth;
import com.soldarix.bluelogg.extended.GpsTracker;
import com.soldarix.bluelogg.extended.PictureCapture;
import com.soldarix.bluelogg.extended.SlidingTabLayout;
import com.sourcetronic.remote.R;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.ref.WeakReference;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedList;
import java.util.Locale;
import java.util.Queue;
import java.util.UUID;

/**
 * Implements the recording, GPS and picture callbacks itself, so VoiceRecorder, GpsTracker and
 * PictureCapture report straight back into this screen's buttons and the current TestSession.
 */
public class MD10KVx extends AppCompatActivity implements RecordingListener, GpsTracker.GpsCallback,
                                                                          PictureCapture.StateListener {
    //permissions to camera, location and storage
    public static boolean storageGranted;
    /**
     * The permission flags are static, so they outlive this activity instance. checkPermissions
     * only ever sets them to true, and onRequestPermissionsResult sets them from the user's
     * answer.
     */
    public static boolean cameraGranted;
    public static boolean audioGranted;
    public static boolean locationGranted;
    /**
     * Entry order in these arrays matters because onRequestPermissionsResult reads grantResults by
     * position. Camera and audio results are read at positions 0 to 2; storage and location
     * results are read at 0 and 1.
     */
    public static String[] storagePermissions = {
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE
    };
    public static String[] cameraPermissions = {
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.CAMERA
    };
    public static String[] audioPermissions = {
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.RECORD_AUDIO
    };
    public static String[] locationPermissions = {
            Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.ACCESS_FINE_LOCATION,
    };
    private final String TAG = MD10KVx.class.getSimpleName();
    /**
     * Service record UUID passed to both the insecure and the secure RFCOMM socket factories in
     * connectSocket.
     */
    private final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
    /**
     * Quiet time in ms after the last received chunk before processBuffer tries to parse. Each new
     * chunk pushes this time back.
     */
    private final int READ_DELAY = 50;
    /**
     * Period in ms of pollRunnable, which sends at most one command per run.
     */
    private final int POLLING_DELAY = 50;
    /**
     * Period in ms of timeoutRunnable. idleSeconds counts these runs, so it advances by one every
     * 500 ms, not once per second.
     */
    private final int MAX_WAIT = 500;
    /**
     * Limit on idleSeconds. Once idleSeconds is above 30, which is about 16 seconds without a
     * valid frame, timeoutRunnable disconnects.
     */
    private final int MAX_RECONNECT = 30;

    /**
     * Set by initStorage. getAudioDir dereferences these fields, so initStorage must run before a
     * chart image is written.
     */
    private File baseDir, deviceDir, tempDir;
    private ReportPdfWriter reportExporter;
    /**
     * Replaced on each connectSocket call, and closed in disconnect and onDestroy.
     */
    private BluetoothSocket btSocket;
    private BluetoothReaderThread serialReader;
    /**
     * Captured in onCreateOptionsMenu. connectDevice and setConnected dereference it, which is why
     * connecting starts from the menu callback and not from onCreate.
     */
    private Menu menu;
    /**
     * The head is the command in flight. It is sent with peek and stays queued until matchesHead
     * recognises its reply, so an unanswered command is sent again on the next send.
     */
    private Queue<DeviceCommand> commandQueue = new LinkedList<>();
    /**
     * readyToSend allows one outstanding command at a time. stopRequested makes the next send
     * replace the whole queue with a single stop command.
     */
    private boolean readyToSend = true, stopRequested = false, autoDetectMode = false;
    private boolean testRunning = false, printerOn = false, autoConnectEnabled = true;
    /**
     * pdfMode true means the chart pager fills the screen and the info panels are collapsed;
     * toggleLayout flips it. waitingLiveStart carries a test stopped by onPause over to onResume.
     */
    private boolean waitingLiveStart = false, pdfMode = true, logPacketFlow = true;
    /**
     * liveLocked mirrors status bit 13, so the remote-locked notice appears only on the change
     * into the locked state. skipSetupInfo suppresses one configuration-changed dialog.
     */
    private boolean liveLocked = false, skipSetupInfo = false;
    private Runnable timeoutRunnable, processRunnable, pollRunnable;
    /**
     * idleSeconds counts timeout runs since the last valid frame. readTick counts 50 ms parse
     * attempts for the current reply and is set to -1 when parsing should stop.
     */
    private int idleSeconds = 0, readTick = 0;
    /**
     * Text gathered from the reader thread for the current reply. It is cleared before each send
     * and after each handled frame.
     */
    private String receiveBuffer = "";
    /**
     * prevTime is the wall clock of the last logTimed line. timePassed is the elapsed ms reported
     * by the previous status frame and drives the 5-second sampling.
     */
    private long prevTime = 0, timePassed = 0;
    /**
     * Created with the activity on the main thread. It carries the reader's messages as well as
     * the poll, timeout, read and LED-blink callbacks.
     */
    private final UiHandler mHandler = new UiHandler(this);

    private TestSession measurements;
    private VoiceRecorder audioRecorder;
    private Dialog audioDialog;
    private PictureCapture pictureCapture;
    private GpsTracker gpsTracker;

    private String serialNumber, deviceModel, macAddress;
    /**
     * Readings from the previous status frame. A sample written at a 5-second mark carries these
     * values, not the newest ones.
     */
    private float lastResistance, lastVoltage, lastCurrent;
    /**
     * testStuckCounter counts capacitance replies below 45 V. goodReads counts capacitance-ready
     * replies that report zero.
     */
    private short testStuckCounter, goodReads;
    private Md10kvxScreen statusPanel;
    private Button startButton, stopButton;
    private DeviceCallback resistanceChart, voltageChart, currentChart, tableChart;
    /**
     * The two-size start label. onStartTouch restores it after every press.
     */
    private SpannableStringBuilder startButtonText;
    /**
     * pendingTestInfo makes the next readSetup reply open the setup dialog. isReconnecting turns
     * true with the first valid frame. reconnectWait is the delay in ms before the next connect
     * attempt.
     */
    private boolean pendingTestInfo = false, isReconnecting = false;
    private int reconnectWait = 0;

    private DecimalFormatSymbols dot;
    private DecimalFormat resFormat, normalFormat;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            // The layout must be set before loadExtras builds Md10kvxScreen and before any
            // findViewById call below.
            setMainLayout();
            keepTheScreenOn();
            checkPermissions();
            gpsTracker = new GpsTracker(this);
            pictureCapture = PictureCapture.create();
            pictureCapture.attach(this, this);
            audioRecorder = new VoiceRecorder();
            audioRecorder.setListener(this);
            // loadExtras reads the MAC, serial and model and creates statusPanel. Every later call
            // here uses statusPanel, so it must stay ahead of them.
            loadExtras();
            // The runnables must exist before onCreateOptionsMenu starts connecting, because
            // setConnected posts them.
            initRunnables();
            // pdfMode starts true, so this first toggle opens on the info panels with the chart
            // pager collapsed.
            toggleLayout();
            // Creates the pager and takes the four chart references that the frame handlers feed.
            setupTabs();
            setupButtons();
            measurements = new TestSession(this);
            // The save, GPS, record and picture buttons start disabled until a test is saved or
            // loaded.
            statusPanel.updateSaveButtons(false, measurements);
            statusPanel.setGpsButtonEnabled(false);
            statusPanel.setRecordButtonEnabled(false);
            statusPanel.setPictureButtonEnabled(false);
            // The formatters must exist before the first status frame is formatted.
            initFormats();
            isReconnecting = false;
            // Storage folders and the report writer are prepared here only when permission is
            // already held; otherwise exportChart asks first.
            if (storageGranted) initStorage();
            if (getSupportActionBar() != null) {
                getSupportActionBar().setDisplayShowHomeEnabled(true);
                getSupportActionBar().setIcon(R.drawable.brand_small);
                getSupportActionBar().setDisplayShowTitleEnabled(false);
                getSupportActionBar().setElevation(0f);
            }
        } catch (Exception ex) {
            // A failure is logged and onCreate returns, so the start label below is not built.
            logError("onCreate", ex);
            return;
        }
        try {
            // Builds a two-line start label: the first line uses the start_stop_text size and the
            // second the bt_start_bottom size. Errors here are ignored.
            startButtonText = new SpannableStringBuilder();
            SpannableString timerText = new SpannableString(getResources().getString(R.string.start_keep_pressed) + "\n");
            timerText.setSpan(new AbsoluteSizeSpan(getResources().getDimensionPixelSize(R.dimen.start_stop_text), false), 0, timerText.length(), 0);
            startButtonText.append(timerText);
            SpannableString hintText = new SpannableString(getResources().getString(R.string.hold_pressed));
            hintText.setSpan(new AbsoluteSizeSpan(getResources().getDimensionPixelSize(R.dimen.bt_start_bottom), false), 0, hintText.length(), 0);
            startButtonText.append(hintText);
            ((Button) findViewById(R.id.bt_start)).setText(startButtonText, TextView.BufferType.SPANNABLE);
        } catch (Exception ex) {
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Drops pending poll, timeout, read, blink and reader messages so that none of them runs
        // against a destroyed activity.
        mHandler.removeCallbacksAndMessages(null);
        try {
            if (btSocket != null) btSocket.close();
            if (gpsTracker != null) gpsTracker.stopGps();
            // Stops the GPS tracker and releases the picture capture along with the socket; any
            // failure is only logged.
            if (pictureCapture != null) pictureCapture.release();
        } catch (Exception ex) {
            logError("onDestroy", ex);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // A running test is stopped when the screen leaves the foreground. The next poll replaces
        // the queue with a stop command, and onResume then reports the stopped test.
        if (testRunning) {
            stopRequested = true;
            waitingLiveStart = true;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (waitingLiveStart) {
            statusPanel.showTestStopped();
            waitingLiveStart = false;
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        try {
            getMenuInflater().inflate(R.menu.md10kvx_menu, menu);
            this.menu = menu;
            // All three LED layers start dark and the screen starts in the disconnected state
            // before any connection attempt.
            setLedAlpha(1, false);
            setLedAlpha(2, false);
            setLedAlpha(3, false);
            setConnected(false);
            statusPanel.showUserMessageText("", R.drawable.chamfer_small_black, false);
            // Connecting starts here because connectDevice needs the menu items that were just
            // inflated.
            if (autoConnectEnabled) {
                connectDevice();
            }
            return true;
        } catch (Exception ex) {
            logError("onCreateOptionsMenu", ex);
            return false;
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        try {
            int itemId = item.getItemId();
            // Change device leaves this screen; connect and disconnect act on the current link.
            if (itemId == R.id.changedevice) {
                startEnableBluetooth();
                return true;
            } else if (itemId == R.id.connect) {
                connectDevice();
                return true;
            } else if (itemId == R.id.disconnect) {
                disconnect();
                return true;
            } else {
                return super.onOptionsItemSelected(item);
            }
        } catch (Exception ex) {
            logError("onOptionsItemSelected", ex);
            return false;
        }
    }

    @Override
    public void onBackPressed() {
        // Back shows an exit confirmation instead of closing the screen directly.
        statusPanel.showExitConfirm(this);
    }

    private void connectDevice() {
        // Connect stays disabled until handleHandshake calls setConnected, which re-enables it
        // whether or not the attempt succeeded.
        menu.findItem(R.id.connect).setEnabled(false);
        statusPanel.showUserMessageRes(R.string.md_connecting, R.drawable.chamfer_small_yellow, true);
        // The socket connect blocks, so it runs on its own thread.
        new Thread(this::connectAfterDelay).start();
    }

    private void connectAfterDelay() {
        try {
            // reconnectWait is 0 on the first attempt and 9000 ms after a connect timeout or a
            // lost link, which spaces out repeated attempts.
            Thread.sleep(reconnectWait);
        } catch (InterruptedException e) {
        }
        String result = connectSocket(macAddress);
        // The result is handled on the UI thread because it changes views and the command queue.
        runOnUiThread(() -> handleHandshake(result));
    }

    private void handleHandshake(String status) {
        try {
            // connectSocket returns the literal OK on success and an upper-cased exception message
            // otherwise.
            if (status.equals("OK")) {
                // setConnected(true) starts the poll and timeout loops. The buttons are then held
                // disabled until the readSetup reply enables them.
                setConnected(true);
                setButtonsEnabled(false);
                Thread.sleep(600);
                // get the tester model
                commandQueue.add(DeviceCommand.readModel());
                // The handshake runs in this order. The replies to the timeout and buzzer commands
                // show checks 1 of 3 and 2 of 3, and the readSetup reply reports that the
                // equipment is ready.
                commandQueue.add(DeviceCommand.LegacyCommands.setEquipmentTimeout(2500));
                commandQueue.add(DeviceCommand.LegacyCommands.setBuzzerTime(200));
                commandQueue.add(DeviceCommand.LegacyCommands.readSetup());
                reconnectWait = 0;
            } else {
                setConnected(false);
                // A message containing TIMEOUT delays the next attempt by 9 seconds; other
                // failures keep the current wait.
                if (status.contains("TIMEOUT"))
                    reconnectWait = 9000;
                statusPanel.showUserMessageRes(R.string.md_not_connected, R.drawable.chamfer_small_yellow, false);
            }
        } catch (Exception ex) {
        }
    }

    /**
     * Forces a dot as the decimal separator whatever the locale, because normalizeVoltage parses
     * formatted text back with Float.parseFloat. Both formats truncate: 12.349 becomes 12.34 with
     * resFormat and 12.3 with normalFormat.
     */
    private void initFormats() {
        dot = new DecimalFormatSymbols(Locale.getDefault());
        dot.setDecimalSeparator('.');
        normalFormat = new DecimalFormat("0.0", dot);
        normalFormat.setRoundingMode(RoundingMode.DOWN);
        resFormat = new DecimalFormat("0.00", dot);
        resFormat.setRoundingMode(RoundingMode.DOWN);
    }

    private void reloadPager() {
        // A new adapter brings empty chart fragments, and that is how a new or loaded test clears
        // the charts.
        setupTabs();
    }

    //initialization of the button functions
    @SuppressLint("ClickableViewAccessibility")
    private void setupButtons() {
        ((ImageButton) findViewById(R.id.bt_printer)).setOnClickListener(view -> queueInfoRequest(view));
        // Stop only raises stopRequested. The stop command goes out on the next poll.
        stopButton = (Button) findViewById(R.id.bt_stop);
        stopButton.setVisibility(View.GONE);
        stopButton.setOnClickListener(view -> setHoldFlag(view));
        ((ImageButton) findViewById(R.id.bt_setup)).setOnClickListener(view -> requestSample(view));
        // Start must be held for 3000 ms, with a tick every 100 ms, before a test is queued.
        final HoldStartTimer timer = new HoldStartTimer(3000, 100);
        startButton = (Button) findViewById(R.id.bt_start);
        startButton.setOnTouchListener((v, event) -> onStartTouch(timer, v, event));
    }

    private boolean onStartTouch(final HoldStartTimer timer, View v, MotionEvent event) {
        final Button btn = (Button) v;
        // Every event is consumed, so the button never gets ordinary click handling. performClick
        // on release still reports the click to accessibility services.
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // Cancelling before starting restarts the 3-second count on each new press.
                timer.cancel();
                timer.start();
                btn.setPressed(true);
                btn.setText(getString(R.string.starting).toUpperCase());
                return true;
            case MotionEvent.ACTION_OUTSIDE:
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:
                v.performClick();
                timer.cancel();
                // isTriggered is true only after onFinish ran with the button still held, so a
                // short press shows the hold hint instead.
                if (!timer.isTriggered())
                    statusPanel.showUserMessageRes(R.string.md_hold_start, R.drawable.chamfer_small_yellow, false);
                break;
            // Moves and other events keep the current pressed state and label.
            default:
                return true;
        }
        ((Button) findViewById(R.id.bt_start)).setText(startButtonText, TextView.BufferType.SPANNABLE);
        btn.setPressed(false);
        return true;
    }

    public void startEnableBluetooth
            () {
        // Opens the device choice screen and finishes this one, so this screen is not left behind
        // it.
        startActivity(new Intent(this, EnableBluetooth.class));
        finish();
    }

    private void queueInfoRequest(View view) {
        // The reply to this command flips printerOn in handleResponse.
        commandQueue.add(DeviceCommand.LegacyCommands.printerToggle());
    }

    private void requestSample
            (View view) {
        // Makes the next readSetup reply open the setup dialog instead of only updating the
        // fields.
        pendingTestInfo = true;
        commandQueue.add(DeviceCommand.LegacyCommands.readSetup());
    }

    private void setHoldFlag
            (View view) {
        stopRequested = true;
    }

    private void initRunnables() {
        // Every connection starts from an empty queue.
        commandQueue = new LinkedList<>();
        pollRunnable = new Runnable() {
            @Override
            public void run() {
                // Sends only when the previous command was answered or given up on and something
                // is waiting. The loop reposts itself on every run either way.
                if ((readyToSend) && (!commandQueue.isEmpty())) {
                    readyToSend = false;
                    // A stop request discards all pending commands. stopRequested stays set until
                    // the stopTest reply, so a resend also carries only the stop command.
                    if (stopRequested) {
                        commandQueue.clear();
                        commandQueue.add(DeviceCommand.LegacyCommands.stopTest());
                    }
                    startKeepAlive();
                    // Clears leftover text so the reply is parsed from its start.
                    receiveBuffer = "";
                    DeviceCommand command = commandQueue.peek();
                    if (command != null) {
                        // The frame is the current separator, the command's hex and the line
                        // ending, converted to bytes with the platform's default charset.
                        serialReader.send((DeviceCommand.hexSeparator + command.getHexData() + DeviceCommand.lineEnding).getBytes());
                        // Starts the read-delay timer even if no reply ever arrives, which lets
                        // processBuffer count ticks toward a resend or a timeout.
                        rescheduleRead();
                    }
                }
                mHandler.postDelayed(this, POLLING_DELAY);
            }
        };
        processRunnable = () -> processBuffer();
        timeoutRunnable = new Runnable() {
            @Override
            public void run() {
                // retries recovery strategies
                if ((idleSeconds > 1) && (idleSeconds <= MAX_RECONNECT)) {
                    DeviceCommand command = commandQueue.peek();
                    if ((!commandQueue.isEmpty()) && (command != null) && (command.getCode() == DeviceCommand.readModel().getCode()) && (!isReconnecting)) {
                        DeviceCommand.toggleSeparators();
                        markReady();
                    } else if (commandQueue.isEmpty()) commandQueue.add(DeviceCommand.LegacyCommands.shortStatus());
                }
                // Once idleSeconds passes 30, the screen disconnects and sets a 9-second wait for
                // the next connect. Returning without reposting ends this loop.
                if (idleSeconds > MAX_RECONNECT) {
                    statusPanel.showUserMessageRes(R.string.md_disconnected, R.drawable.chamfer_small_yellow, false);
                    disconnect();
                    idleSeconds = 0;
                    reconnectWait = 9000;
                    return;
                }
                // Rises once per 500 ms run; processBuffer resets it on each valid frame.
                idleSeconds += 1;
                mHandler.postDelayed(this, MAX_WAIT);
            }
        };

        final Runnable saveNActivity = new Runnable() {
            @Override
            public void run() {
                File image1 = saveChartImage(resistanceChart);
                File image2 = saveChartImage(voltageChart);
                File image3 = saveChartImage(currentChart);
                reportExporter.writeReport(MD10KVx.this, measurements, measurements.getJpgFile(), null, new File[]{image1, image2, image3});
            }
        };
    }

    private void startKeepAlive() {
        // Lights LED layer 3 for 100 ms each time a command is sent or a handler message arrives.
        setLedAlpha(3, true);
        mHandler.postDelayed(() -> turnOffStatusLed(), 100);
    }

    private void turnOffStatusLed() {
        setLedAlpha(3, false);
    }

    private void rescheduleRead() {
        // Remove-then-post means a burst of chunks leads to one parse, 50 ms after the last chunk.
        mHandler.removeCallbacks(processRunnable);
        mHandler.postDelayed(processRunnable, READ_DELAY);
    }

    private void processBuffer() {
        // Colons and CRLF pairs are stripped before validation, so the frame handlers see bare hex
        // text.
        receiveBuffer = receiveBuffer.replace(":", "");
        receiveBuffer = receiveBuffer.replace("\r\n", "");
        if (AppUtils.isValidFrame(receiveBuffer)) {
            // Any valid frame marks the link as alive: isReconnecting ends separator switching and
            // idleSeconds restarts the silence count.
            isReconnecting = true;
            idleSeconds = 0;
            try {
                // -1 plus the increment at the end leaves readTick at 0 for the next reply.
                readTick = -1;
                handleResponse(receiveBuffer);
            } catch (Exception ex) {
                // If handleResponse throws, the exception text is passed back through
                // handleResponse as a frame.
                receiveBuffer = ex.toString();
                handleResponse(receiveBuffer);
            }
        } else {
            // At ticks 10, 15 and 20, which is about 0.5, 0.75 and 1 second of invalid or missing
            // data, readyToSend is re-armed, so the poll loop resends the same head.
            if ((readTick == 10) || (readTick == 15) || (readTick == 20)) markReady();
            // After tick 60, about 3 seconds, the partial text is handed over with a TIMEOUT:
            // prefix. handleResponse then re-arms sending and clears the buffer, and readTick -1
            // stops the rescheduling.
            if (readTick > 60) {
                handleResponse("TIMEOUT:" + receiveBuffer);
                readTick = -1;
            }
            // Keeps checking the buffer every 50 ms until a valid frame or the timeout.
            if (readTick != -1) rescheduleRead();
        }
        readTick++;
    }

    private void markReady() {
        readyToSend = true;
    }

    protected void setButtonsEnabled(boolean enable) {
        findViewById(R.id.bt_printer).setEnabled(enable);
        findViewById(R.id.bt_start).setEnabled(enable);
        // The stop button is enabled whatever the argument, and setRecordingState leaves it alone.
        findViewById(R.id.bt_stop).setEnabled(true);
        findViewById(R.id.bt_setup).setEnabled(enable);
    }

    protected void setRecordingState(boolean isRecording) {
        // The remote-locked notice appears only on the change into recording. While locked,
        // printer, start and setup are disabled.
        if (isRecording && (!liveLocked)) statusPanel.showRemoteLocked();
        liveLocked = isRecording;
        findViewById(R.id.bt_printer).setEnabled(!isRecording);
        findViewById(R.id.bt_start).setEnabled(!isRecording);
        findViewById(R.id.bt_setup).setEnabled(!isRecording);
    }

    /**
     * A reply matches when the command code equals the head's and the cleaned frame has the head's
     * expected length. Only a match removes the head, and the else-if chain in handleResponse
     * stops at the first match, so at most one command leaves the queue per frame.
     */
    private boolean matchesHead(DeviceCommand command, String frame) {
        DeviceCommand head = commandQueue.peek();
        boolean matches = (head != null) && (command.getCode() == head.getCode()) && (frame.length() == head.getDataLength());
        if (matches) {
            commandQueue.remove();
        }
        return matches;
    }

    /**
     * Checks the frame against one command per branch. On a match it updates the screen and queues
     * the next step: start leads to the test number, the test number to repeated full status while
     * running, then capacitance until the voltage has fallen. Stop leads straight to capacitance.
     */
    private void handleResponse(String frame) {
        Log.e(TAG, frame);
        try {
            if (matchesHead(DeviceCommand.LegacyCommands.printerToggle(), frame)) {
                // The printer icon follows a local toggle here; status bit 1 in later status
                // replies sets it to the device's state.
                printerOn = !printerOn;
                setPrinterIcon(printerOn);
            } else if (matchesHead(DeviceCommand.LegacyCommands.filterToggle(), frame) || matchesHead(DeviceCommand.readModel(), frame)) {
                // ignore
            } else if (matchesHead(DeviceCommand.LegacyCommands.startTest(), frame)) {
                commandQueue.add(DeviceCommand.LegacyCommands.testNumber());
            } else if (matchesHead(DeviceCommand.LegacyCommands.testNumber(), frame)) {
                // A new test gets fresh charts, an empty session and cleared results, with stop
                // shown in place of start and the save, GPS, record, picture and manager buttons
                // turned off.
                commandQueue.add(DeviceCommand.LegacyCommands.fullStatus());
                reloadPager();
                measurements.clear();
                statusPanel.getResultViews().clearResults();
                startButton.setVisibility(View.GONE);
                stopButton.setVisibility(View.VISIBLE);
                statusPanel.updateSaveButtons(false, measurements);
                statusPanel.setGpsButtonEnabled(false);
                statusPanel.setRecordButtonEnabled(false);
                statusPanel.setPictureButtonEnabled(false);
                statusPanel.setManagerButtonEnabled(false);
                statusPanel.showUserMessageRes(R.string.md_test_running, R.drawable.chamfer_small_red, true);
                // The test number is hex characters 6 to 10 of the frame; for example 00A5 gives
                // 165.
                int testValue = Integer.valueOf(frame.substring(6, 10), 16);
                statusPanel.getResultViews().setTestNumber(testValue + "");
                // Restarts the sample clock, so the 5-second marks count from this test.
                timePassed = 0;
            } else if (matchesHead(DeviceCommand.LegacyCommands.shortStatus(), frame)) {
                // Short status payload: hex characters 0 to 4 are sixteen status bits, and 4 to 8
                // are the level passed to setBatteryLevel.
                String payload = AppUtils.extractPayload(frame);

                boolean[] statusBits = AppUtils.hexToBitArray(payload.substring(0, 4));

                String levelHex = payload.substring(4, 8);
                statusPanel.setBatteryLevel(Integer.valueOf(levelHex, 16));

                // Bit 0 means a test is running. Seeing it while testRunning is false, such as
                // after connecting mid-test, queues the test-number query, which starts the full
                // status cycle.
                if (statusBits[0]) {
                    if (!testRunning) {
                        commandQueue.add(DeviceCommand.LegacyCommands.testNumber());
                    }
                    testRunning = true;
                } else if (!testRunning) {
                    startButton.setVisibility(View.VISIBLE);
                    stopButton.setVisibility(View.GONE);
                }
                if (statusBits[1]) {
                    printerOn = true;
                    setPrinterIcon(true);
                } else {
                    printerOn = false;
                    setPrinterIcon(false);
                }
                // Bit 2 sets the filter state kept in DeviceCommand.LegacyCommands.
                if (statusBits[2]) DeviceCommand.LegacyCommands.setFilterState(1);
                else DeviceCommand.LegacyCommands.setFilterState(0);
                // Bit 12 queues a reset and shows the configuration-changed dialog unless
                // markSkipFlag was called. The skip covers only one such event.
                if (statusBits[12]) {
                    commandQueue.add(DeviceCommand.LegacyCommands.reset());
                    if (!skipSetupInfo) statusPanel.showConfigChanged(this);
                    skipSetupInfo = false;
                }
                // Bit 13 drives the remote lock through setRecordingState.
                setRecordingState(statusBits[13]);
            } else if (matchesHead(DeviceCommand.LegacyCommands.fullStatus(), frame)) {
                // Full status payload in hex characters: 0 to 4 flags, 4 to 8 level, 8 to 12 and
                // 12 to 16 two time fields, and 16 to 40 resistance, voltage and current. Further
                // fields run up to 72; the handler uses PI, SVT and DAI from them.
                String payload = AppUtils.extractPayload(frame);
                boolean[] flags = AppUtils.hexToBitArray(payload.substring(0, 4));
                String levelHex = payload.substring(4, 8);
                String hours = payload.substring(8, 12);
                String minutes = payload.substring(12, 16);
                String resHex = payload.substring(16, 24);
                String voltHex = payload.substring(24, 32);
                String currHex = payload.substring(32, 40);
                String diagHex = payload.substring(40, 44);
                String battHex = payload.substring(44, 48);
                String piHex = payload.substring(48, 56);
                String svtHex = payload.substring(56, 64);
                String daiHex = payload.substring(64, 72);

                statusPanel.setBatteryLevel(Integer.valueOf(levelHex, 16));
                int timeHours = AppUtils.hexToInt(hours);
                int timeMinutes = AppUtils.hexToInt(minutes);
                // Each time field is shown with two digits; for example 3 and 7 give 03:07.
                String elapsedTime = String.format(Locale.US, "%02d", timeHours) + ":" + String.format(Locale.US, "%02d", timeMinutes);
                statusPanel.getResultViews().setTimeElapsed(elapsedTime);

                float ohms = Float.valueOf(AppUtils.formatFloatHex(resHex));
                String resistanceText = formatResistance(ohms);
                float volts = Float.valueOf(AppUtils.formatFloatHex(voltHex));
                // Voltage arrives in volts and is shown in kV; for example 2500 gives 2.50 kV.
                String voltageText = formatNumber(volts / 1000) + " kV";
                float ampere = AppUtils.hexToFloat(currHex);
                String currentText = formatCurrent(ampere);
                String battText = formatCurrent((normalizeVoltage(volts) / ohms));
                // Combines the two time fields as first times 60 plus second, then scales to ms;
                // for example 2 and 30 give 150000.
                int ms = (timeHours * 60 + timeMinutes) * 1000;
                // A resistance at 10 TΩ or above, or a current below 1 pA, forces the capped
                // display of >10TΩ with 0 nA.
                if (resistanceText.startsWith(">") || currentText.equals("0 nA")) {
                    resistanceText = ">10TΩ";
                    currentText = "0 nA";
                }
                statusPanel.getResultViews().setResistance(resistanceText);
                statusPanel.getResultViews().setCurrent(currentText);

                // Records a sample only when the clock has advanced and the previous frame's time
                // sat on a 5-second mark, using that previous frame's readings. Frames at 5000 and
                // then 6000 ms store one row at 5000 ms; a frame that repeats 5000 ms stores
                // nothing.
                if (timePassed < ms) {
                    if ((timePassed >= 5000) && (timePassed % 5000 == 0)) {
                        resistanceChart.onSample(this, timePassed, lastResistance, lastVoltage, lastCurrent, true);
                        voltageChart.onSample(this, timePassed, lastResistance, lastVoltage, lastCurrent, true);
                        currentChart.onSample(this, timePassed, lastResistance, lastVoltage, lastCurrent, true);
                        tableChart.onSample(this, timePassed, lastResistance, lastVoltage, lastCurrent, true);
                        // The stored current column holds the last raw current reading; the charts
                        // derive the current they show from voltage and resistance.
                        measurements.addResult(timePassed + "", lastResistance + "", lastVoltage + "", lastCurrent + "");
                    }
                }
                // lastVoltage is updated only below, while running and above 10 V, so lower
                // readings keep the previous value.
                timePassed = ms;
                lastResistance = ohms;
                lastCurrent = ampere;
                // While bit 0 stays set, full status keeps being polled. Once it clears after a
                // test, the capacitance phase starts.
                if (flags[0]) {
                    if (volts > 10) {
                        statusPanel.getResultViews().setVoltage(voltageText);
                        lastVoltage = volts;
                    }
                    testRunning = true;
                    startButton.setVisibility(View.GONE);
                    stopButton.setVisibility(View.VISIBLE);
                    statusPanel.showUserMessageRes(R.string.md_test_running, R.drawable.chamfer_small_red, true);
                    commandQueue.add(DeviceCommand.LegacyCommands.fullStatus());
                } else {
                    startButton.setVisibility(View.VISIBLE);
                    stopButton.setVisibility(View.GONE);
                    if (testRunning) {
                        statusPanel.showUserMessageRes(R.string.md_calculating_capacitance, R.drawable.chamfer_small_yellow, true);
                        commandQueue.add(DeviceCommand.LegacyCommands.capacitance());
                    }
                }
                if (flags[1]) {
                    printerOn = true;
                    setPrinterIcon(true);
                } else {
                    printerOn = false;
                    setPrinterIcon(false);
                }
                if (flags[2])
                    DeviceCommand.LegacyCommands.setFilterState(1);
                else DeviceCommand.LegacyCommands.setFilterState(0);
                // Bit 5 marks a ready result: the SVT field at 56 to 64 in auto detect mode,
                // otherwise PI at 48 to 56.
                if (flags[5]) {
                    if (autoDetectMode) {
                        statusPanel.getResultViews().setSvtResult(formatValue(svtHex));
                    } else {
                        statusPanel.getResultViews().setPiResult(formatValue(piHex));
                    }
                }
                // Bit 6 marks the DAI result at 64 to 72 as ready.
                if (flags[6]) {
                    statusPanel.getResultViews().setDaiResult(formatValue(daiHex));
                }
                // Bit 12 queues a reset and reads the setup again, so the displayed settings
                // follow the device.
                if (flags[12]) {
                    commandQueue.add(DeviceCommand.LegacyCommands.reset());
                    commandQueue.add(DeviceCommand.LegacyCommands.readSetup());
                }
                setRecordingState(flags[13]);
            } else if (matchesHead(DeviceCommand.LegacyCommands.stopTest(), frame)) {
                // Clearing stopRequested lets the queue fill normally again, and the capacitance
                // query then drives the end of the test.
                stopRequested = false;
                commandQueue.add(DeviceCommand.LegacyCommands.capacitance());
            } else if (matchesHead(DeviceCommand.LegacyCommands.capacitance(), frame)) {
                // The capacitance payload shares its first 40 characters with full status.
                // Characters 40 to 44 hold the capacitance as a hex integer.
                String payload = AppUtils.extractPayload(frame);
                boolean[] flags = AppUtils.hexToBitArray(payload.substring(0, 4));

                String levelHex = payload.substring(4, 8);
                String hours = payload.substring(8, 12);
                String minutes = payload.substring(12, 16);
                String resHex = payload.substring(16, 24);
                String voltHex = payload.substring(24, 32);
                String currHex = payload.substring(32, 40);
                String capHex = payload.substring(40, 44);

                statusPanel.setBatteryLevel(Integer.valueOf(levelHex, 16));

                String elapsedTime = String.format(Locale.US, "%02d", AppUtils.hexToInt(hours)) + ":" + String.format(Locale.US, "%02d", AppUtils.hexToInt(minutes));
                statusPanel.getResultViews().setTimeElapsed(elapsedTime);

                String resistanceText = formatResistance(Float.valueOf(AppUtils.formatFloatHex(resHex)));
                statusPanel.getResultViews().setResistance(resistanceText);
                float volts = Float.valueOf(AppUtils.formatFloatHex(voltHex));
                String voltageText = formatNumber(volts / 1000) + " kV";
                String currentText = formatCurrent(AppUtils.hexToFloat(currHex));
                statusPanel.getResultViews().setCurrent(currentText);

                // Stores a final row if the last full status time sat on a 5-second mark. Zeroing
                // timePassed keeps later capacitance replies from storing it again.
                if ((timePassed >= 5000) && (timePassed % 5000 == 0)) {
                    resistanceChart.onSample(this, timePassed, lastResistance, lastVoltage, lastCurrent, true);
                    voltageChart.onSample(this, timePassed, lastResistance, lastVoltage, lastCurrent, true);
                    currentChart.onSample(this, timePassed, lastResistance, lastVoltage, lastCurrent, true);
                    tableChart.onSample(this, timePassed, lastResistance, lastVoltage, lastCurrent, true);
                    measurements.addResult(timePassed + "", lastResistance + "", lastVoltage + "", lastCurrent + "");
                }
                timePassed = 0;
                // Bit 0 set again means the test is still running, so full status polling resumes.
                if (flags[0]) {
                    testRunning = true;
                    startButton.setVisibility(View.GONE);
                    stopButton.setVisibility(View.VISIBLE);
                    statusPanel.showUserMessageRes(R.string.md_test_running, R.drawable.chamfer_small_red, true);
                    commandQueue.add(DeviceCommand.LegacyCommands.fullStatus());
                } else {
                    // Start stays disabled until a finish condition below re-enables it. While
                    // testRunning is true, the discharge voltage is shown and capacitance is
                    // polled again.
                    startButton.setEnabled(false);
                    startButton.setVisibility(View.VISIBLE);
                    stopButton.setVisibility(View.GONE);
                    if (testRunning) {
                        statusPanel.showUserMessageText(getResources().getString(R.string.md_calculating_capacitance_v) + voltageText, R.drawable.chamfer_small_yellow, true);
                        commandQueue.add(DeviceCommand.LegacyCommands.capacitance());
                    }
                }
                // A reply below 45 V counts toward finishing, and 15 of them end the test even if
                // no capacitance arrives. Afterwards testStuckCounter is left at -1. Any reply at
                // 45 V or more resets both counters.
                if (volts < 45) {
                    testStuckCounter += 1;
                    if (testStuckCounter >= 15) { // voltage stayed low for 15 readings
                        testRunning = false;
                        testStuckCounter = -1;
                        statusPanel.showUserMessageRes(R.string.md_test_finished, R.drawable.chamfer_small_green, false);
                        startButton.setEnabled(true);
                        if (tableChart.getRowCount() > 0)
                            statusPanel.updateSaveButtons(true, measurements);
                        statusPanel.setManagerButtonEnabled(true);
                    }
                } else {
                    testStuckCounter = 0;
                    goodReads = 0;
                }
                // A non-zero capacitance finishes the test at once. Zero is accepted only once
                // goodReads exceeds 5, which is the 7th zero reply without the voltage climbing
                // back to 45 V.
                if (flags[4]) { // capacitance
                    int capacitanceValue = Integer.valueOf(capHex, 16);
                    if ((capacitanceValue > 0) || (goodReads > 5)) {
                        statusPanel.getResultViews().setCapacitance(formatCapacitance(capacitanceValue));
                        statusPanel.showUserMessageRes(R.string.md_test_finished, R.drawable.chamfer_small_green, false);
                        startButton.setEnabled(true);
                        testRunning = false;
                        // Save is offered only when the table holds at least one sample.
                        if (tableChart.getRowCount() > 0)
                            statusPanel.updateSaveButtons(true, measurements);
                        statusPanel.setManagerButtonEnabled(true);
                    } else
                        goodReads += 1;
                }
            } else if (matchesHead(DeviceCommand.LegacyCommands.reset(), frame)) {
                // ignore
            } else if (matchesHead(DeviceCommand.LegacyCommands.setEquipmentTimeout(0), frame)) {
                // Replies to the two handshake setters only advance the progress message.
                statusPanel.showUserMessageRes(R.string.md_checkings_1of3, R.drawable.chamfer_small_yellow, true);
            } else if (matchesHead(DeviceCommand.LegacyCommands.setBuzzerTime(0), frame)) {
                statusPanel.showUserMessageRes(R.string.md_checkings_2of3, R.drawable.chamfer_small_yellow, true);
            } else if (matchesHead(DeviceCommand.LegacyCommands.readSetup(), frame)) {
                String payload = AppUtils.extractPayload(frame);
                // The setup payload has three hex fields: voltage index, mode index and insulation
                // limit index. The voltage is 25 V per step; for example index 40 gives 1000 V.
                int voltIndex = AppUtils.hexToInt(payload.substring(0, 4));
                int svtIndex = AppUtils.hexToInt(payload.substring(4, 8));
                int limitIndex = AppUtils.hexToInt(payload.substring(8, 12));
                statusPanel.getResultViews().setDefinedVoltage((25 * voltIndex) + " V");
                statusPanel.getResultViews().setLimit(DeviceCommand.LegacyCommands.insulationLabel(limitIndex));
                // Mode indexes 0 to 2 go to the SVT field and higher ones to the timer field, with
                // the other field showing - - -. Indexes 1 and 2 switch on auto detect mode.
                statusPanel.getResultViews().setTimer((svtIndex > 2) ? DeviceCommand.LegacyCommands.svtLabel(svtIndex) : "- - -");
                statusPanel.getResultViews().setSvt((svtIndex < 3) ? DeviceCommand.LegacyCommands.svtLabel(svtIndex) : "- - -");
                autoDetectMode = ((svtIndex == 1) || (svtIndex == 2));
                // The chosen voltage, mode and limit are stored in DeviceCommand.LegacyCommands.
                DeviceCommand.LegacyCommands.setSelectedSvt(25 * voltIndex);
                DeviceCommand.LegacyCommands.setSelectedMode(svtIndex);
                DeviceCommand.LegacyCommands.setSelectedInsulation(limitIndex);
                // A setup read from the setup button opens the dialog; otherwise, with no test
                // running, the equipment is reported ready.
                if (pendingTestInfo) {
                    statusPanel.showSetup(this, testRunning);
                    pendingTestInfo = false;
                } else if (!testRunning)
                    statusPanel.showUserMessageRes(R.string.md_equipment_ready, R.drawable.chamfer_small_green, false);
                // Buttons return only when no test is running, which ends the disabled state set
                // in handleHandshake.
                if (!testRunning) setButtonsEnabled(true);
            } else if (matchesHead(DeviceCommand.LegacyCommands.buzzer(), frame)) {
            } else if (matchesHead(DeviceCommand.LegacyCommands.writeSetup(0, 0, 0), frame)) {
                // After a setup write, the setup is read back so the fields show what the device
                // holds.
                commandQueue.add(DeviceCommand.LegacyCommands.readSetup());
            }
            // Runs for matched and unmatched frames alike. An unrecognised reply still frees the
            // send loop, while the head stays queued and is sent again.
            readyToSend = true;
            receiveBuffer = "";
        } catch (Exception ex) {
            logError("processProtocol", ex);
        }
    }

    /**
     * Zero means there is no result and shows ???. Any other value uses Float's text form, for
     * example 2.5.
     */
    private String formatValue(String hex) {
        float value = Float.valueOf(AppUtils.formatFloatHex(hex));
        if (value == 0) return "???";
        else return value + "";
    }

    /**
     * Truncates to 10 V steps through the kV text. For example, 1234.5 V becomes 1.2345 kV, then
     * 1.23, then 1230.0.
     */
    public Float normalizeVoltage(float volts) {
        return Float.parseFloat(formatNumber(volts / 1000)) * 1000f;
    }

    public String formatResistance(Float resistance) {
        try {
            // From 1 TΩ the value gets two truncated decimals, so 2.567E12 gives 2.56 TΩ. At 10 TΩ
            // and above it gives >10 TΩ, and the status handler checks for that leading >.
            if (resistance >= 1E12f) {
                String out = resFormat.format(resistance / 1E12f) + " TΩ";
                if (resistance / 1E12f >= 10f) out = ">10 TΩ";
                return out;
            } else if (resistance >= 1E9f) {
                // In the GΩ range, values from 950 get two decimals. From 95 they are whole with
                // no space, such as 500GΩ. From 10.5 they get one decimal (20.0 GΩ), and from 1.05
                // two decimals (3.45 GΩ). Below 1.05 the value becomes whole GΩ times 1000 in MΩ,
                // so 1.02E9 gives 1000 MΩ.
                float scaled = resistance / 1E9f;
                if (scaled >= 950) return resFormat.format(scaled) + " GΩ";
                else if (scaled >= 95) return (int) scaled + "GΩ";
                else if (scaled >= 10.5) return normalFormat.format(scaled) + " GΩ";
                else if (scaled >= 1.05) return resFormat.format(scaled) + " GΩ";
                else return (int) scaled * 1000 + " MΩ";
            } else if (resistance >= 1E6f) {
                // In the MΩ range, values from 105 are whole (250 MΩ), from 10.5 they get one
                // decimal (50.0 MΩ), and below that two decimals (2.50 MΩ).
                float scaled = resistance / 1E6f;
                if (scaled >= 105) return (int) scaled + " MΩ";
                else if (scaled >= 10.5) return normalFormat.format(scaled) + " MΩ";
                else return resFormat.format(scaled) + " MΩ";
            } else if (resistance > 1000) {
                // Above 1000 Ω the value is shown as whole kΩ (5 kΩ), with two decimals from 950
                // kΩ. At 1000 Ω and below the raw float is printed, for example 1000.0 Ω.
                float scaled = resistance / 1000f;
                if (scaled >= 950) return resFormat.format(scaled) + " kΩ";
                return (int) scaled + " kΩ";
            } else return resistance + " Ω";
        } catch (Exception ex) {
            // A null argument or any other failure is logged and gives an empty string.
            logError("resolution", ex);
        }
        return "";
    }

    private void setPictureState(int state) {
        int img = -1;
        boolean enabled = false;
        // State 0 shows the wait icon disabled and state 1 the picture icon enabled; other states
        // leave the button unchanged.
        switch (state) {
            case 0:
                img = R.drawable.ic_wait;
                enabled = false;
                break;
            case 1:
                img = R.drawable.ic_picture_small;
                enabled = true;
                break;
        }
        if (img != -1) setImageAndEnable(R.id.bt_picture, img, enabled);
    }

    private void shareCurrentFile
            () {
        // The picture is tied to the session's JPG path, and PictureCapture shows it.
        final File originalFile = measurements.getJpgFile();
        pictureCapture.showPictureAsync(originalFile);
    }

    private void setConnected(boolean connected) {
        // Remove-then-post keeps one instance of each loop if connect runs twice. Connecting also
        // resets the parse tick and testRunning. Disconnecting stops all three loops, empties the
        // queue and re-arms sending, so the next connection starts clean.
        if (connected) {
            mHandler.removeCallbacks(pollRunnable);
            mHandler.postDelayed(pollRunnable, POLLING_DELAY);
            mHandler.removeCallbacks(timeoutRunnable);
            mHandler.postDelayed(timeoutRunnable, MAX_WAIT);
            receiveBuffer = "";
            readTick = 0;
            testRunning = false;
        } else {
            mHandler.removeCallbacks(timeoutRunnable);
            mHandler.removeCallbacks(processRunnable);
            mHandler.removeCallbacks(pollRunnable);
            idleSeconds = 0;
            readyToSend = true;
            stopRequested = false;
            commandQueue.clear();
            receiveBuffer = "";
        }
        // LED layer 1 shows the link. The menu offers connect and change device only while
        // disconnected.
        setLedAlpha(1, connected);
        menu.findItem(R.id.connect).setEnabled(true);
        menu.findItem(R.id.connect).setVisible(!connected);
        menu.findItem(R.id.disconnect).setVisible(connected);
        menu.findItem(R.id.changedevice).setVisible(!connected);
        setButtonsEnabled(connected);
    }

    /**
     * status_led holds a LayerDrawable; each layer is shown or hidden with alpha 255 or 0, and the
     * index must exist in that drawable.
     */
    private void setLedAlpha(int num, boolean isOn) {
        ImageView imageView = (ImageView) findViewById(R.id.status_led);
        if (imageView != null) {
            LayerDrawable drawable = (LayerDrawable) imageView.getDrawable();
            if (drawable != null) {
                if (isOn) {
                    drawable.getDrawable(num).setAlpha(255);
                } else {
                    drawable.getDrawable(num).setAlpha(0);
                }
            }
        }
    }

    private void setupTabs
            () {
        // Builds a new adapter and fragments on each call and takes the four chart references from
        // it, so the old fragments receive no more samples.
        ChartPagerAdapter pagerAdapter = new ChartPagerAdapter(getSupportFragmentManager(), getBaseContext());
        ViewPager mViewPager = (ViewPager) findViewById(R.id.pager);
        // Layouts without a pager skip chart setup, and the existing chart references stay as they
        // were.
        if (mViewPager == null) return;
        mViewPager.setAdapter(pagerAdapter);
        // A limit of 3 keeps all four pages alive, so every chart receives samples while another
        // page is on screen.
        mViewPager.setOffscreenPageLimit(3);
        resistanceChart = pagerAdapter.getResistanceFragment();
        voltageChart = pagerAdapter.getVoltageFragment();
        currentChart = pagerAdapter.getCurrentFragment();
        tableChart = pagerAdapter.getTableFragment();
        SlidingTabLayout mSlidingTabLayout = (SlidingTabLayout) findViewById(R.id.sliding_tabs);
        mSlidingTabLayout.setDistributeEvenly(true);
        mSlidingTabLayout.setCustomTabView(R.layout.custom_tab, 0);
        mSlidingTabLayout.setBackground(ResourcesCompat.getDrawable(getResources(), R.drawable.chamfer_black_top, null));
        mSlidingTabLayout.setCustomTabColorizer(new SlidingTabLayout.TabColorizer() {
            @Override
            public int getIndicatorColor(int position) {
                return Color.GRAY;
            }
        });
        mSlidingTabLayout.setViewPager(mViewPager);
    }

    public void setImageAndEnable(int buttonId, int srcid, boolean enabled) {
        ((ImageButton) findViewById(buttonId)).setImageResource(srcid);
        setButtonAlpha(buttonId, enabled);
    }

    private void setPrinterIcon(boolean turnOn) {
        // Picks the on or the off state-list drawable; the button is left unchanged if either
        // lookup gives null.
        Drawable drawable = ResourcesCompat.getDrawable(turnOn ? getResources() : getResources(), turnOn ? R.drawable.ic_printer_on_states : R.drawable.ic_printer_off_states, null);
        ImageButton buttonView = (ImageButton) findViewById(R.id.bt_printer);
        if ((buttonView == null) || (drawable == null)) return;
        buttonView.setImageDrawable(drawable);
    }

    private void checkPermissions
            () {
        // Only ever sets flags to true, so a permission revoked later is not cleared here. The
        // camera and audio flags also need both storage permissions.
        if ((ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) && (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED))
            storageGranted = true;
        if ((ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) && (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) && (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED))
            cameraGranted = true;
        if ((ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) && (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) && (ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED))
            audioGranted = true;
        if ((ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) && (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED))
            locationGranted = true;
    }

    private void setMainLayout() {
        setContentView(R.layout.md10kvx_main);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Request codes: 200 for audio, 201 for camera, 202 for location, and 203 to 205 for
        // storage. Results are read by position in the matching permission array.
        switch (requestCode) {
            case 200:
                audioGranted = ((grantResults[0] == PackageManager.PERMISSION_GRANTED) && (grantResults[1] == PackageManager.PERMISSION_GRANTED) && (grantResults[2] == PackageManager.PERMISSION_GRANTED));
                break;
            case 201:
                cameraGranted = ((grantResults[0] == PackageManager.PERMISSION_GRANTED) && (grantResults[1] == PackageManager.PERMISSION_GRANTED) && (grantResults[2] == PackageManager.PERMISSION_GRANTED));
                break;
            case 202:
                locationGranted = ((grantResults[0] == PackageManager.PERMISSION_GRANTED) && (grantResults[1] == PackageManager.PERMISSION_GRANTED));
                break;
            case 203:
            case 204:
            case 205:
                storageGranted = ((grantResults[0] == PackageManager.PERMISSION_GRANTED) && (grantResults[1] == PackageManager.PERMISSION_GRANTED));
        }
        // The requested action continues only when its permissions were granted.
        if (((requestCode == 200) && (audioGranted)) || ((requestCode == 201) && (cameraGranted)) || ((requestCode == 202) && (locationGranted)) || (((requestCode == 203) || (requestCode == 204) || (requestCode == 205)) && (storageGranted)))
            handlePermissionRequest(requestCode);
    }

    public void handlePermissionRequest(int requestCode) {
        // Code 204 resumes an export; 203 and 205 only update storageGranted.
        switch (requestCode) {
            case 200:
                showAudioDialog();
                break;
            case 201:
                shareCurrentFile();
                break;
            case 202:
                openGpsDialog();
                break;
            case 204:
                initStorage();
                exportResults();
                break;
        }
    }

    public void requestPermissionsFor
            (int requestCode) {
        // Unknown codes leave perms null, and nothing is requested.
        String[] perms = null;
        switch (requestCode) {
            case 201:
                perms = cameraPermissions;
                break;
            case 200:
                perms = audioPermissions;
                break;
            case 202:
                perms = locationPermissions;
                break;
            case 203:
            case 204:
            case 205:
                perms = storagePermissions;
                break;
        }
        if (perms != null) ActivityCompat.requestPermissions(this, perms, requestCode);
    }

    /**
     * Commands added from outside join the same queue and go out one at a time behind the earlier
     * ones.
     */
    public void queueCommand
            (DeviceCommand cmd) {
        commandQueue.add(cmd);
    }

    private void exportFiles
            (final MD10KVx self) {
        try {
            Thread.sleep(100);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        // Chart images are written first, and the report receives them in resistance, voltage,
        // current order along with the session's photo file. This runs on the thread started by
        // exportResults.
        File image1 = saveChartImage(resistanceChart);
        File image2 = saveChartImage(voltageChart);
        File image3 = saveChartImage(currentChart);
        reportExporter.writeReport(self, measurements, measurements.getJpgFile(), null, new File[]{image1, image2, image3});
    }

    private void loadExtras() {
        try {
            // With no extras, the MAC, serial and model keep their previous values.
            Bundle extras = getIntent().getExtras();
            if (extras != null) {
                macAddress = AppUtils.nullToEmpty(extras.getString("MAC"));
                serialNumber = AppUtils.nullToEmpty(extras.getString("SERIAL"));
                deviceModel = AppUtils.nullToEmpty(extras.getString("MODEL"));
            }
            // With an empty MAC, the device choice screen opens and this one finishes.
            if (macAddress.equals("")) startEnableBluetooth();
            // statusPanel is created only here, and only when the steps above did not throw.
            statusPanel = new Md10kvxScreen(this);
            statusPanel.getResultViews().resetAll();
            // The model field holds the model and serial separated by a space; saveResults splits
            // it back on spaces.
            statusPanel.getResultViews().setModel(deviceModel + " " + serialNumber);
        } catch (Exception ex) {
            logError("loadExtras", ex);
        }
    }


    private void keepTheScreenOn() {
        try {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        } catch (Exception ex) {
            logError("keepTheScreenOn", ex);
        }
    }

    public boolean initStorage() {
        // Needs mounted external storage. Folders are created one level at a time, parent first,
        // because File.mkdir does not create missing parents.
        if (!isStorageMounted()) return false;
        String rootFolder = Environment.getExternalStorageDirectory().toString();
        baseDir = new File(rootFolder + "/" + getResources().getString(R.string.company));
        if (!baseDir.exists()) baseDir.mkdir();
        deviceDir = new File(rootFolder + "/" + getResources().getString(R.string.company) + "/" + deviceModel);
        tempDir = new File(deviceDir + "/temp");
        if (!deviceDir.exists()) deviceDir.mkdir();
        if (!tempDir.exists()) tempDir.mkdir();
        // Each call replaces the report writer, which is given the device folder, the temp folder
        // and mHandler.
        reportExporter = new ReportPdfWriter(this, deviceDir, tempDir, mHandler);
        // Returns whether the device folder exists after the creation attempts.
        return deviceDir.exists();
    }

    public void resetUi
            () {
        // Clears charts, session and results, and puts the plain GPS icon back.
        reloadPager();
        measurements.clear();
        statusPanel.getResultViews().clearResults();
        statusPanel.updateSaveButtons(false, measurements);
        statusPanel.setIconButton(R.id.bt_gps, R.drawable.ic_gps_small, true);
        statusPanel.setRecordButtonEnabled(false);
        statusPanel.setPictureButtonEnabled(false);
    }

    public void disconnect
            () {
        try {
            if (serialReader != null) serialReader.close();
            // The socket is closed only if it reports being connected; the reader thread is closed
            // first.
            if ((btSocket != null) && (btSocket.isConnected())) btSocket.close();
            statusPanel.showUserMessageRes(R.string.md_disconnected, R.drawable.chamfer_small_black, false);
            findViewById(R.id.bt_start).setEnabled(false);
            findViewById(R.id.bt_start).setVisibility(View.VISIBLE);
            findViewById(R.id.bt_stop).setVisibility(View.GONE);
            // Save is offered when samples exist and the session has no date yet; saveResults is
            // what sets the date.
            if ((tableChart.getRowCount() > 0) && (measurements.getDate().equals("")))
                statusPanel.updateSaveButtons(true, measurements);
            statusPanel.setManagerButtonEnabled(true);
            receiveBuffer = "";
            // setConnected(false) comes last: it stops the loops and clears the queue.
            setConnected(false);
        } catch (Exception ex) {
            logError("Disconnect", ex);
        }
    }

    public String connectSocket
            (String deviceAddress) {
        try {
            BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
            // Discovery is cancelled before the connect attempt.
            adapter.cancelDiscovery();
            BluetoothDevice remoteDevice = adapter.getRemoteDevice(deviceAddress);
            // A connected socket from an earlier attempt is closed before a new one replaces it.
            if ((btSocket != null) && (btSocket.isConnected())) btSocket.close();
            try {
                // The insecure RFCOMM socket is tried first; the secure one is created only if
                // that call throws.
                btSocket = remoteDevice.createInsecureRfcommSocketToServiceRecord(SPP_UUID);
            } catch (Exception e) {
                btSocket = remoteDevice.createRfcommSocketToServiceRecord(SPP_UUID);
            }
            // Blocking connect; this runs on the connect thread, not the UI thread.
            btSocket.connect();
            serialReader = new BluetoothReaderThread();
            // The reader thread is given mHandler, the path by which received text reaches
            // receiveBuffer. As a daemon thread it does not keep the process alive.
            serialReader.open(btSocket, mHandler);
            serialReader.setDaemon(true);
            serialReader.start();
            return "OK";
        } catch (Exception e) {
            // handleHandshake checks this upper-cased message for TIMEOUT; a null message gives
            // Connection error.
            return (e.getMessage() != null ? e.getMessage().toUpperCase(Locale.ENGLISH) : "Connection error");
        }
    }

    public void record
            (View view) {
        // Asks for microphone and storage permission first when it is missing; the dialog then
        // opens from onRequestPermissionsResult.
        if (audioGranted) showAudioDialog();
        else requestPermissionsFor(200);
    }

    public void showAudioDialog() {
        // Nothing opens while the session has no test number.
        if (measurements.getTestNumber().equals("")) return;
        // The dialog is built once and reused. Each showing points the recorder at the session's
        // 3gp file.
        if (audioDialog == null) {
            audioDialog = createAudioDialog();
        }
        File recordFile = measurements.get3gpFile();
        audioRecorder.setOutputPath(recordFile.getAbsolutePath());
        Chronometer chrono = (Chronometer) audioDialog.findViewById(R.id.chrono);
        TextView txtDuration = (TextView) audioDialog.findViewById(R.id.txt_duration);
        ImageButton btnPlay = (ImageButton) audioDialog.findViewById(R.id.btn_play);
        final TextView txtTestNumber = (TextView) audioDialog.findViewById(R.id.txt_test_number);
        txtTestNumber.setText(measurements.getTestNumber());
        boolean hasAudio = audioRecorder.hasRecording();
        // An existing recording's duration is shown in whole seconds, for example 12500 ms gives
        // 12 s. Otherwise the chronometer base is reset to now.
        if (hasAudio) {
            txtDuration.setText(audioRecorder.getDuration() / 1000 + " s");
        } else {
            txtDuration.setText("");
            chrono.setBase(SystemClock.elapsedRealtime());
        }
        // Play is enabled only when a recording exists.
        setButtonEnabledAlpha(btnPlay, hasAudio);
        audioDialog.show();
    }

    private Dialog createAudioDialog() {
        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Touching outside does not close it; only the close button does, and that button is
        // disabled while recording or playing.
        dialog.setCanceledOnTouchOutside(false);
        dialog.setContentView(R.layout.dialog_audio);
        if (dialog.getWindow() != null) {
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }

        final TextView title = (TextView) dialog.findViewById(R.id.dlg_title);
        title.setText(R.string.voice_annotation);

        final ImageView imgView = (ImageView) dialog.findViewById(R.id.dlg_icon);
        imgView.setImageResource(R.drawable.ic_audio_gray);

        final ImageButton btnRecord = (ImageButton) dialog.findViewById(R.id.btn_record);
        final ImageButton btnStop = (ImageButton) dialog.findViewById(R.id.btn_stop_recording);
        final ImageButton btnPlay = (ImageButton) dialog.findViewById(R.id.btn_play);
        final ImageButton btnStopPlay = (ImageButton) dialog.findViewById(R.id.btn_stop);

        final Chronometer chrono = (Chronometer) dialog.findViewById(R.id.chrono);

        final View lnObject = (View) dialog.findViewById(R.id.line_object);
        // The line_object row is hidden in this dialog.
        lnObject.setVisibility(View.GONE);

        dialog.findViewById(R.id.btn_close_dlg).setOnClickListener(v -> dismissDialog(dialog, v));
        btnRecord.setOnClickListener(v -> onRecordClick(chrono, v));
        btnStop.setOnClickListener(v -> stopRecording(v));
        btnPlay.setOnClickListener(v -> startPlayback(v));
        btnStopPlay.setOnClickListener(v -> stopPlayback(v));

        // Each showing resets the chronometer text to 00/60s.
        dialog.setOnShowListener(dialogInterface -> resetChronoText(chrono, dialogInterface));

        return dialog;
    }

    private static void dismissDialog(Dialog dialog, View view) {
        dialog.dismiss();
    }

    private void onRecordClick(Chronometer chrono, View view) {
        chrono.setVisibility(View.VISIBLE);
        audioRecorder.startRecording();
    }

    private void stopRecording(View view) {
        audioRecorder.stopRecording();
    }

    private void startPlayback(View view) {
        audioRecorder.startPlayback();
    }

    private void stopPlayback(View view) {
        audioRecorder.stopPlayback();
    }

    private static void resetChronoText(Chronometer chrono, DialogInterface dialogInterface) {
        chrono.setText("00/60s");
    }

    private void setButtonEnabledAlpha(ImageButton btn, boolean enabled) {
        // Disabled buttons are drawn at 20 percent opacity.
        float alpha = enabled ? 1f : 0.2f;
        btn.setEnabled(enabled);
        btn.setAlpha(alpha);
    }

    private void setButtonVisibility(ImageButton btn, boolean enabled, boolean visible) {
        float alpha = enabled ? 1f : 0.2f;
        btn.setVisibility(visible ? View.VISIBLE : View.GONE);
        btn.setEnabled(enabled);
        btn.setAlpha(alpha);
    }

    private static void formatChronoRecording(Chronometer chrono) {
        // Reads the chronometer's MM:SS text, with minutes at characters 0 to 2 and seconds at 3
        // to 5. 00:42 becomes 42/60s and 01:00 becomes 60/60s. The text must be at least five
        // characters long.
        CharSequence sec1 = chrono.getText().subSequence(0, 2);
        CharSequence sec2 = chrono.getText().subSequence(3, 5);
        CharSequence seconds = (sec1.equals("01") && sec2.equals("00")) ? "60" : sec2;
        chrono.setText(seconds + "/60s");
    }

    private static void formatChronoCountdown(Chronometer chrono) {
        // Same conversion as formatChronoRecording, set as the tick listener during playback.
        CharSequence sec1 = chrono.getText().subSequence(0, 2);
        CharSequence sec2 = chrono.getText().subSequence(3, 5);
        CharSequence seconds = (sec1.equals("01") && sec2.equals("00")) ? "60" : sec2;
        chrono.setText(seconds + "/60s");
    }

    public void takePicture
            (View view) {
        // The photo opens at once with camera permission; otherwise permission is requested with
        // code 201.
        if (cameraGranted) shareCurrentFile();
        else requestPermissionsFor(201);
    }

    public void getGpsData
            (View view) {
        // With location permission the GPS dialog opens at once; otherwise permission is requested
        // with code 202.
        if (locationGranted) openGpsDialog();
        else requestPermissionsFor(202);
    }

    public void saveResults(View view) {
        // Model and serial come from the model field split on spaces; a model with no serial
        // leaves the serial unset.
        final String[] arr = statusPanel.getResultViews().getModel().split(" ");
        measurements.setModel(arr[0]);
        if (arr.length > 1) measurements.setSerial(arr[1]);
        // The stamp is year, month, day and hour-minute joined with underscores, in the default
        // locale. It also marks the session as saved for the save check in disconnect.
        String currentDateTime = new SimpleDateFormat("yyyy_MM_dd_HHmm", Locale.getDefault()).format(new Date());
        measurements.setDate(currentDateTime);
        // Results are taken from the displayed fields, not from the last frames.
        measurements.setTestNumber(statusPanel.getResultViews().getTestNumber());
        measurements.setDai(statusPanel.getResultViews().getDaiResult());
        measurements.setPi(statusPanel.getResultViews().getPiResult());
        measurements.setSvt(statusPanel.getResultViews().getSvtResult());
        measurements.setCapacitance(statusPanel.getResultViews().getCapacitance());
        measurements.saveRecord();
        // The GPS icon shows details only when the session already has a latitude.
        statusPanel.setIconButton(R.id.bt_gps, measurements.getGpsLatitude().equals("") ? R.drawable.ic_gps_small : R.drawable.ic_gps_small_details, true);
        statusPanel.setRecordButtonEnabled(true);
        statusPanel.setPictureButtonEnabled(true);
        statusPanel.updateSaveButtons(false, measurements);
    }

    public void viewResults
            (View view) {
        statusPanel.showSavedTests(this, measurements, measurements.listRecords());
    }

    public void exportChart
            (View view) {
        // Exports at once with storage permission; otherwise code 204 requests it and export
        // resumes when it is granted.
        if (storageGranted) exportResults();
        else requestPermissionsFor(204);
    }

    public void exportResults() {
        initStorage();
        // Nothing is exported without a test number.
        if (measurements.getTestNumber().equals("")) return;
        // Switches to the chart layout first if the info panels are showing. The export icon stays
        // on wait until a handler message with what 4 restores it.
        if (!pdfMode) toggleLayout();
        statusPanel.setIconButton(R.id.bt_export, R.drawable.ic_wait, false);
        // Image and report writing run off the UI thread.
        new Thread(() -> exportFiles(this)).start();
    }

    public void showChart
            (View view) {
        toggleLayout();
    }

    public void toggleLayout
            () {
        // Returns before flipping pdfMode when the layout has no info_a, so the flag changes only
        // where both layouts exist.
        if (findViewById(R.id.info_a) == null) return;
        pdfMode = !pdfMode;
        // Chart mode: the info panels collapse to zero height, the tabs wrap, the pager takes the
        // remaining space and the table is shown.
        if (pdfMode) {
            findViewById(R.id.info_a).setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0));
            findViewById(R.id.info_b).setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0));
            if (tableChart != null) tableChart.setTableVisible(true);
            findViewById(R.id.sliding_tabs).setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
            LinearLayout.LayoutParams pager = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
            pager.weight = 1f;
            findViewById(R.id.pager).setLayoutParams(pager);
            statusPanel.setIconButton(R.id.bt_chart, R.drawable.ic_info_screen, true);
        } else {
            // Info mode: info_a takes the space, info_b wraps, the pager and tabs collapse to zero
            // and the table is hidden.
            LinearLayout.LayoutParams pager = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
            pager.weight = 1f;
            findViewById(R.id.info_a).setLayoutParams(pager);
            findViewById(R.id.info_b).setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
            if (tableChart != null) tableChart.setTableVisible(false);
            findViewById(R.id.pager).setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0));
            findViewById(R.id.sliding_tabs).setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0));
            statusPanel.setIconButton(R.id.bt_chart, R.drawable.ic_chart_small, true);
        }
    }

    private void setButtonAlpha(int btnId, boolean enabled) {
        // Disabled image buttons draw their drawable at alpha 51 of 255, which is 20 percent.
        int transparency = enabled ? 255 : 51;
        findViewById(btnId).setEnabled(enabled);
        ((ImageButton) findViewById(btnId)).getDrawable().setAlpha(transparency);
    }

    private boolean isStorageMounted() {
        return (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()));
    }

    public File getAudioDir
            () {
        // Recreates, parent first, any folder removed since initStorage; the folder fields must
        // already be set.
        if (!baseDir.exists()) baseDir.mkdir();
        if (!deviceDir.exists()) deviceDir.mkdir();
        if (!tempDir.exists()) tempDir.mkdir();
        return tempDir;
    }

    /**
     * The file suffix comes from chart.getMode(): 0 for resistance, 1 for voltage and 2 for
     * current. It returns null when the write fails, and the caller passes those files on as they
     * are.
     */
    private File saveChartImage(DeviceCallback chart) {
        String sufixo = "";
        switch (chart.getMode()) {
            case 0:
                sufixo = "resistance";
                break;
            case 1:
                sufixo = "voltage";
                break;
            case 2:
                sufixo = "current";
                break;
        }
        Bitmap bmp = chart.getImage();
        File destinFile = null;
        // With storage not mounted, no file is written and null is returned as well.
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            // For example, session file test.jpg with mode 1 gives voltage-test.png in the temp
            // folder.
            destinFile = new File(getAudioDir().getAbsolutePath() + File.separator + sufixo + "-" + measurements.getJpgFile().getName().replace(".jpg", ".png"));
        }
        if (destinFile != null) {
            FileOutputStream strem;
            try {
                strem = new FileOutputStream(destinFile);
                // PNG is lossless, so the quality value of 10 does not change the image.
                bmp.compress(Bitmap.CompressFormat.PNG, 10, strem);
                strem.close();
            } catch (Exception ex) {
                ex.printStackTrace();
                return null;
            }
        }
        return destinFile;
    }

    public void markSkipFlag() {
        // Suppresses only the next configuration-changed dialog from a short status reply; that
        // handler clears the flag again.
        skipSetupInfo = true;
    }

    private String formatCapacitance(float value) {
        try {
            // Values of 1000 and above are divided by 1000 and shown with two truncated decimals,
            // so 1500 gives 1.50 µF. Smaller values are shown whole, so 470 gives 470 nF. These
            // local formatters hide the field normalFormat.
            DecimalFormat normalFormat = new DecimalFormat("0.00", dot);
            normalFormat.setRoundingMode(RoundingMode.DOWN);
            DecimalFormat shortFormat = new DecimalFormat("0", dot);
            shortFormat.setRoundingMode(RoundingMode.DOWN);
            if (value >= 1000) {
                return normalFormat.format(value / 1000) + " µF";
            } else {
                return shortFormat.format(value) + " nF";
            }
        } catch (Exception ex) {
            logError("resolution", ex);
        }
        return "";
    }

    public String formatNumber(Float value) {
        try {
            // Two truncated decimals with a dot; for example 2.4567 gives 2.45. A failure gives an
            // empty string.
            return resFormat.format(value);
        } catch (Exception ex) {
            logError("resolution", ex);
        }
        return "";
    }

    public String formatCurrent(float value) {
        try {
            // Uses the largest unit in which the value is at least 1. For example, 1.5 gives 1.50
            // A and 0.0025 gives 2.50 mA.
            if (value >= 1) {
                return resFormat.format(value) + " A";
            }
            float milli = value * 1000;
            if (milli >= 1) {
                return resFormat.format(milli) + " mA";
            }
            float micro = value * 1E6f;
            // In µA, values above 950 get two decimals, above 105 they are whole (500 µA), above
            // 10.5 they get one decimal (50.0 µA), and otherwise two decimals (5.00 µA).
            if (micro >= 1) {
                if (micro > 950) return resFormat.format(micro) + " µA";
                else if (micro > 105) return (int) micro + " µA";
                else if (micro > 10.5)
                    return normalFormat.format(micro) + " µA";
                else return resFormat.format(micro) + " µA";
            }
            float nano = value * 1E9f;
            // In nA, values above 105 are whole (200 nA) and smaller ones get one decimal (50.0
            // nA). In pA there are always two decimals.
            if (nano >= 1) {
                if (nano > 105) return (int) nano + " nA";
                else return normalFormat.format(nano) + " nA";
            }
            float pico = value * 1E12f;
            if (pico >= 1) {
                return resFormat.format(pico) + " pA";
            }
            // Below 1 pA, zero, negative values and NaN all end here, since every comparison above
            // is false for them.
            return "0 nA";
        } catch (Exception ex) {
            logError("resolution", ex);
        }
        return "";
    }

    public void openGpsDialog
            () {
        // Does nothing until the table holds at least one sample.
        if (tableChart.getRowCount() == 0) return;
        // With no stored position, tracking starts and the result arrives in onGpsResult. A stored
        // position is shown as longitude, latitude, altitude and accuracy.
        if (measurements.getGpsLatitude().equals("")) {
            gpsTracker.startTracking();
        } else {
            String[] data = new String[4];
            data[0] = measurements.getGpsLongitude();
            data[1] = measurements.getGpsLatitude();
            data[2] = measurements.getGpsAltitude();
            data[3] = measurements.getGpsAccuracy();
            gpsTracker.showGpsDetails(data);
        }
    }

    private void logTimed
            (String message) {
        if (logPacketFlow) {
            long curTime = System.currentTimeMillis();
            // Prefixes each line with the ms since the previous logged line, zero for the first;
            // for example 250 ms prints as 0250ms.
            long timeSpan = (prevTime == 0) ? 0 : (curTime - prevTime);
            prevTime = curTime;
            Log.e("LOG", String.format(Locale.US, "%04d", timeSpan) + "ms : " + message);
        }
    }

    public void logError
            (String where, Exception ex) {
        // Builds a multi-line report with time, brand string, app version, class, method, cause
        // and stack, and logs it through logTimed, so it appears only while logPacketFlow is set.
        // If building it fails, the secondary exception is logged instead.
        try {
            SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yy HH:mm:ss.SSS", Locale.getDefault());
            String brand = getResources().getString(R.string.company);
            String version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
            String timeSignature = sdf.format(new Date());
            StackTraceElement[] stackTrace = ex.getStackTrace();
            String log = "DATE\t: \t" + timeSignature + "\r\n";
            log += "BRAND\t: \t" + brand + "\r\n";
            log += "VERSION\t: \t" + version + "\r\n";
            log += "CLASS\t: \t" + getClass().getName() + "\r\n";
            log += "METHOD\t: \t" + where + "\r\n";
            log += "CAUSE\t: \t" + ex.toString() + "\r\n";
            log += "STACK: \r\n";
            for (StackTraceElement element : stackTrace) {
                log += element.toString() + "\r\n";
            }
            log += "\r\n";
            logTimed("error log " + log);
        } catch (Exception exx) {
            logTimed("error log " + exx.toString());
        }
    }

    public void loadResults
            (String filePath) {
        // The session and the result fields are cleared before the record is read from filePath.
        measurements.clear();
        statusPanel.getResultViews().clearResults();
        measurements.loadRecord(filePath);
        statusPanel.getResultViews().setTestNumber(measurements.getTestNumber());
        statusPanel.getResultViews().setDaiResult(measurements.getDai());
        statusPanel.getResultViews().setPiResult(measurements.getPi());
        statusPanel.getResultViews().setSvtResult(measurements.getSvt());
        statusPanel.getResultViews().setCapacitance(measurements.getCapacitance());
        statusPanel.setIconButton(R.id.bt_gps, measurements.getGpsLongitude().equals("") ? R.drawable.ic_gps_small : R.drawable.ic_gps_small_details, true);
        reloadPager();
        // Setting pdfMode to false before toggling guarantees the chart layout afterwards.
        pdfMode = false;
        toggleLayout();
        ArrayList<TestSession.TestResult> samples = measurements.getResults();
        int sampleNum = samples.size();
        // Samples are fed with false as the last onSample argument, and each chart is refreshed
        // once after the loop.
        for (int i = 0; i < sampleNum; i++) {
            // Each stored row holds time in ms, resistance, voltage and current as strings.
            int time = Integer.parseInt(samples.get(i).getFirst());
            float res = Float.valueOf(samples.get(i).getSecond());
            float voltage = Float.valueOf(samples.get(i).getThird());
            float current = Float.valueOf(samples.get(i).getFourth());
            resistanceChart.onSample(this, time, res, voltage, current, false);
            voltageChart.onSample(this, time, res, voltage, current, false);
            currentChart.onSample(this, time, res, voltage, current, false);
            tableChart.onSample(this, time, res, voltage, current, false);
            // The last sample fills the live fields. Its ms are shown as minutes and seconds; for
            // example 125000 gives 02:05.
            if (i == sampleNum - 1) {
                String elapsedTime = String.format(Locale.US, "%02d", (time / 1000) / 60) + ":" + String.format(Locale.US, "%02d", (time / 1000) % 60);
                String resistanceText = formatResistance(res);
                String voltageText = formatNumber(voltage / 1000) + " kV";
                // The current shown is normalised voltage over resistance. For example, 1234 V and
                // 1E9 Ω give 1230 over 1E9, shown as 1.23 µA.
                String currentText = formatCurrent((normalizeVoltage(voltage) / res));
                statusPanel.getResultViews().setTimeElapsed(elapsedTime);
                statusPanel.getResultViews().setResistance(resistanceText);
                statusPanel.getResultViews().setCurrent(currentText);
                statusPanel.getResultViews().setVoltage(voltageText);
            }
        }
        resistanceChart.refresh();
        voltageChart.refresh();
        currentChart.refresh();
        tableChart.refresh();
        statusPanel.updateSaveButtons(false, measurements);
        statusPanel.setRecordButtonEnabled(true);
        statusPanel.setPictureButtonEnabled(true);
    }

    @Override
    public void onGpsResult(int state, String[] response) {
        // State 0 shows the wait icon. State 1 with data stores and saves longitude, latitude,
        // altitude and accuracy. State 2 restores the plain icon when nothing is stored. Paths
        // that break out show the details icon; state 1 without data and unknown states leave the
        // icon as it is.
        switch (state) {
            case 0:
                statusPanel.setIconButton(R.id.bt_gps, R.drawable.ic_wait, false);
                return;
            case 1:
                if (response != null) {
                    measurements.setGpsLongitude(response[0]);
                    measurements.setGpsLatitude(response[1]);
                    measurements.setGpsAltitude(response[2]);
                    measurements.setGpsAccuracy(response[3]);
                    measurements.saveGpsData();
                    break;
                }
                return;
            case 2:
                if (measurements.getGpsLatitude().equals("")) {
                    statusPanel.setIconButton(R.id.bt_gps, R.drawable.ic_gps_small, true);
                    return;
                }
                break;
            default:
                return;
        }
        statusPanel.setIconButton(R.id.bt_gps, R.drawable.ic_gps_small_details, true);
    }

    @Override
    public void onRecordingChanged(boolean recording) {
        // Expects audioDialog to exist; in this class, recording and playback start only from that
        // dialog's buttons.
        TextView txtDuration = (TextView) audioDialog.findViewById(R.id.txt_duration);
        Chronometer chrono = (Chronometer) audioDialog.findViewById(R.id.chrono);
        ImageButton btnClose = (ImageButton) audioDialog.findViewById(R.id.btn_close_dlg);
        ImageButton btnRecord = (ImageButton) audioDialog.findViewById(R.id.btn_record);
        ImageButton btnStop = (ImageButton) audioDialog.findViewById(R.id.btn_stop_recording);
        ImageButton btnPlay = (ImageButton) audioDialog.findViewById(R.id.btn_play);

        // While recording, close and play are disabled and stop takes the place of record. The
        // chronometer counts from now, and its MM:SS text is turned into seconds out of 60.
        if (recording) {
            setButtonEnabledAlpha(btnClose, false);
            setButtonEnabledAlpha(btnPlay, false);
            setButtonVisibility(btnRecord, false, false);
            setButtonVisibility(btnStop, true, true);

            chrono.setBase(SystemClock.elapsedRealtime());
            chrono.setOnChronometerTickListener(chronometer -> formatChronoRecording(chronometer));
            chrono.start();
        } else {
            setButtonEnabledAlpha(btnClose, true);
            setButtonEnabledAlpha(btnPlay, true);
            setButtonVisibility(btnRecord, true, true);
            setButtonVisibility(btnStop, false, false);

            // On stop the chronometer text resets and the new duration is shown in whole seconds.
            chrono.stop();
            chrono.setText("00/60s");
            txtDuration.setText(audioRecorder.getDuration() / 1000 + " s");
        }
    }

    @Override
    public void onPlaybackChanged(boolean started) {
        Chronometer chrono = (Chronometer) audioDialog.findViewById(R.id.chrono);
        ImageButton btnClose = (ImageButton) audioDialog.findViewById(R.id.btn_close_dlg);
        ImageButton btnRecord = (ImageButton) audioDialog.findViewById(R.id.btn_record);
        ImageButton btnPlay = (ImageButton) audioDialog.findViewById(R.id.btn_play);
        ImageButton btnStop = (ImageButton) audioDialog.findViewById(R.id.btn_stop);

        // During playback, close and record are disabled and the stop-playback button takes the
        // place of play, with the chronometer counting from now.
        if (started) {
            setButtonEnabledAlpha(btnClose, false);
            setButtonEnabledAlpha(btnRecord, false);
            setButtonVisibility(btnPlay, false, false);
            setButtonVisibility(btnStop, true, true);

            chrono.setBase(SystemClock.elapsedRealtime());
            chrono.setOnChronometerTickListener(chronometer -> formatChronoCountdown(chronometer));
            chrono.start();
        } else {
            setButtonEnabledAlpha(btnClose, true);
            setButtonEnabledAlpha(btnRecord, true);
            setButtonVisibility(btnPlay, true, true);
            setButtonVisibility(btnStop, false, false);

            chrono.stop();
            chrono.setText("00/60s");
        }
    }

    @Override
    public void onStateChanged(int state) {
        // The button update is posted to the UI thread, where views must be changed.
        runOnUiThread(() -> setPictureState(state));
    }

    /**
     * Holds the activity through a WeakReference so queued messages do not keep it reachable;
     * messages that arrive after it is gone are dropped.
     */
    public static class UiHandler extends Handler {
        private final WeakReference<MD10KVx> mActivity;

        public UiHandler(MD10KVx activity) {
            mActivity = new WeakReference<MD10KVx>(activity);
        }

        @Override
        public void handleMessage(Message message) {
            MD10KVx activity = mActivity.get();
            if (activity != null) {
                // Every message, of any kind, blinks LED layer 3.
                activity.startKeepAlive();
                // Code 1 carries received text. The parse delay restarts before the text is
                // appended, so parsing waits for 50 ms of quiet.
                if (message.what == 1) {
                    activity.rescheduleRead();
                    activity.receiveBuffer += (String) message.obj;
                }
                // Codes 2 and 3 show a message with arg1 as the drawable, differing only in
                // showUserMessageText's last argument. Code -1 disconnects and code 4 restores the
                // export icon.
                if (message.what == 2) {
                    activity.statusPanel.showUserMessageText((String) message.obj, message.arg1, false);
                }
                if (message.what == 3) {
                    activity.statusPanel.showUserMessageText((String) message.obj, message.arg1, true);
                }
                if (message.what == -1) {
                    activity.disconnect();
                }
                if (message.what == 4) {
                    activity.statusPanel.setIconButton(R.id.bt_export, R.drawable.ic_export, true);
                }
            }
        }
    }

    /**
     * Inner class, so it reads the activity's buttons, status panel and command queue directly.
     */
    public class HoldStartTimer extends CountDownTimer {
        /**
         * tickCount spaces the buzzer commands, finished records a completed hold, and ms keeps
         * the total hold time for the hint text.
         */
        int tickCount = 0;
        boolean finished = false;
        long ms;

        HoldStartTimer(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
            ms = millisInFuture;
        }

        public boolean isTriggered() {
            return finished;
        }

        @Override
        public void onFinish() {
            // Acts only if the button is still held after 3 seconds: it shows the warning, swaps
            // start for stop and queues startTest. testRunning is set before the device answers.
            if (startButton.isPressed()) {
                statusPanel.showUserMessageRes(R.string.md_warning_test_start, R.drawable.chamfer_small_red, true);
                startButton.setPressed(false);
                startButton.setVisibility(View.GONE);
                stopButton.setVisibility(View.VISIBLE);
                stopButton.setPressed(false);
                commandQueue.add(DeviceCommand.LegacyCommands.startTest());
                testRunning = true;
                finished = true;
            }
        }

        @Override
        public void onTick(long millisUntilFinished) {
            // Releasing early cancels the count and shows the required hold time; for example 3000
            // ms gives 3s.
            if (!startButton.isPressed()) {
                statusPanel.showUserMessageText(getResources().getString(R.string.md_hold_start_by) + (ms / 1000) + "s", R.drawable.chamfer_small_yellow, false);
                cancel();
            } else {
                // The buzzer sounds on the first tick and then whenever tickCount reaches 6. It is
                // then set to 1 and raised to 2, so the buzzer repeats every 5 ticks, about every
                // 500 ms.
                if ((tickCount >= 6) || (tickCount == 0)) {
                    commandQueue.add(DeviceCommand.LegacyCommands.buzzer());
                    tickCount = 1;
                }
                // Shows the remaining ms and switches to the info layout if the charts are
                // showing.
                statusPanel.showUserMessageText(getResources().getString(R.string.md_start_in) + millisUntilFinished + "ms", R.drawable.chamfer_small_yellow, true);
                if (pdfMode) toggleLayout();

            }
            tickCount += 1;
            // Clearing finished on every tick means a completed hold from an earlier press lasts
            // only until the next tick.
            finished = false;
        }
    }

}
