/*
 * Drives one connected meter through a ControllerView. The public request and send methods build
 * commands from SurveyProtocol, hand them to the view, and often move the state to BUSY. Replies
 * come back into handleResponse keyed by a numeric type; it parses them, updates fields, reports a
 * State to observers and may chain follow-up requests, such as the five sent after a -9 reply or
 * the block paging of a download. The device identity exists only after a -10 reply, and the
 * download list only after a -4 reply, so the members that read them need those replies first.
 */
package com.soldarix.meter.display;

import com.soldarix.ControllerView;
import com.soldarix.DeviceIdentity;
import com.soldarix.meter.HexCodec;
import com.soldarix.meter.MeterBase;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Date;

public class MeterController extends MeterBase {

    /**
     * Gives access to three groups: configs builds setting commands, controls builds query and
     * control commands, and parser decodes replies.
     */
    private final SurveyProtocol commands = new SurveyProtocol();
    private final ControllerView view;
    private final DecimalFormat decimalFormat = new DecimalFormat("0.0");
    /**
     * Lower bound for setTargetCurrent; the matching upper bound is maxTarget.
     */
    public int minCurrent = 20;
    public int stepCurrent = 1;
    public int minTimer = 15;
    public int maxTimer = 120;
    public int timerStep = 1;
    /**
     * A mode of 1 sets flag 15 in sendConfig; any other value clears it.
     */
    public int mode = 1;
    /**
     * testActive, configChanged and autoPilotOn mirror bits 1, 12 and 13 of the periodic status
     * frame, and testRunning mirrors bit 0. Only the edges of these bits produce notifications.
     */
    private boolean testActive;
    private boolean configChanged;
    private boolean autoPilotOn;
    private boolean autoSave;
    private boolean cooler;
    private boolean timerEnabled;
    private boolean bsgEnabled;
    private boolean autoConnect;
    private int targetCurrent;
    private int targetTimer;
    /**
     * Stays null until the first status frame of at least 60 characters.
     */
    private Measurement latestMeasurement;
    private int testNumber;
    private Date testDate;
    private String recordData = "";
    /**
     * Replaced each time a 204 block arrives; later 205 and 206 blocks fill the reading started by
     * the most recent 204.
     */
    private Measurement blockResult = new Measurement();
    private final boolean[] blockFlags = new boolean[16];
    /**
     * Holds the last value parsed from a long status frame and serves as the base that pending
     * adjustments are added to.
     */
    private int measuredValue = 0;
    /**
     * Step presses build up here and are sent as one limit command on the next status frame while
     * a test runs.
     */
    private int pendingAdjust = 0;
    private final int stepFine = 1;
    private final int stepMedium = 25;
    private final int stepCoarse = 50;
    /**
     * Starts at 0, so setTargetCurrent rejects every value until onDeviceChanged or setMaxTarget
     * raises it, because minCurrent is 20.
     */
    public int maxTarget;
    private DeviceIdentity device;
    /**
     * Null until a -4 reply; -14 blocks append to it.
     */
    private ArrayList<Survey> downloadedRecords;
    /**
     * Built across a 200 block, which replaces the text, and 201 and 202 blocks, which append to
     * it.
     */
    private String pendingText;
    private int downloadedCount;
    private int downloadTotal;
    private State state;
    private boolean testRunning;
    public MeterController(ControllerView view) {
        this.view = view;
        this.tripIndex = 2;
    }

    /**
     * There is no check against the previous state, so each call notifies observers even when the
     * state repeats.
     */
    private void setState(State state) {
        this.state = state;
        setChanged();
        notifyObservers(this.state);
    }

    public void sendConfig() {
        // Starts from the language and time-format bits, then overwrites only bits 0, 4, 5, 6 and 15
        // with the local settings, so the other bits keep their encoded values.
        boolean[] flags = HexCodec.toFlags(language, timeFormat);
        flags[0] = autoSave;
        flags[4] = cooler;
        flags[5] = timerEnabled;
        flags[6] = bsgEnabled;
        flags[15] = mode == 1;
        // The flags travel together with maxTarget in a single command.
        view.send(commands.configs.setFlags(flags, maxTarget));
        setState(State.BUSY);
    }

    public void sendCurrent() {
        view.send(commands.configs.setCurrent(targetCurrent));
        setState(State.BUSY);
    }

    public void sendTimer() {
        view.send(commands.configs.setTimer(targetTimer));
        setState(State.BUSY);
    }

    /**
     * Nothing is sent until a status frame has reported a test number above zero.
     */
    public void saveMeasurement() {
        if (testNumber > 0) {
            view.send(commands.configs.requestCompensation());
            setState(State.SAVING_MEASUREMENT);
        }
    }

    public void requestClock() {
        view.send(commands.configs.buildStatusRequest());
    }

    public void requestStart() {
        view.send(commands.configs.requestConfig());
    }

    public void requestStop() {
        view.send(commands.configs.requestState());
    }

    public void requestCalibration() {
        // The device identity must already be set by a -10 reply.
        if (device.code() == 105) {
            view.send(commands.configs.requestCalibration());
        }
    }

    /**
     * None of the step methods sends anything. For example, two coarse increments and one fine
     * decrement leave pendingAdjust at 99, which is applied on the next status frame of a running
     * test.
     */
    public void incrementFine() {
        pendingAdjust += stepFine;
    }

    public void decrementFine() {
        pendingAdjust -= stepFine;
    }

    public void incrementMedium() {
        pendingAdjust += stepMedium;
    }

    public void decrementMedium() {
        pendingAdjust -= stepMedium;
    }

    public void incrementCoarse() {
        pendingAdjust += stepCoarse;
    }

    public void decrementCoarse() {
        pendingAdjust -= stepCoarse;
    }

    public void requestMemoryMap() {
        view.send(commands.controls.buildDataRequest());
    }

    public Measurement getBlockResult() {
        return blockResult;
    }

    public void requestHardware() {
        view.send(commands.controls.buildHeaderRequest());
    }

    public void requestSetup() {
        view.send(commands.controls.requestVersion());
        setState(State.READING_SETUP);
    }

    public void requestMeasurements() {
        view.send(commands.controls.buildStartRequest());
        setState(State.BUSY);
    }

    /**
     * Code 105 maps to a limit of 100 and code 215 to a limit of 200.
     */
    @Override
    protected final void onDeviceChanged(int code) {
        int maxValue;
        switch (code) {
            case 105:
                maxValue = 100;
                break;
            case 215:
                maxValue = 200;
                break;
            default:
                // other devices keep the current limit
                return;
        }
        maxTarget = maxValue;
    }

    /**
     * Synchronized, so replies are handled one at a time and observers are notified on the calling
     * thread while the lock is held. Unknown types fall through and are ignored.
     */
    public synchronized void handleResponse(int type, String raw) {
        switch (type) {
            case -20: {
                // result blocks of the last saved measurement
                String[] parts = commands.parser.splitBlocks(raw);
                for (String part : parts) {
                    // The first two characters of each block are read by HexCodec.toInt as the
                    // block tag.
                    switch (HexCodec.toInt(part.substring(0, 2))) {
                        case 204:
                            blockResult = new Measurement();
                            setState(State.BLOCK_RESULT);
                            commands.parser.readFlags(blockFlags, blockResult, part);
                            break;
                        case 205:
                            setState(State.BLOCK_CURRENT);
                            commands.parser.readReading(blockResult, part);
                            break;
                        case 206:
                            setState(State.BLOCK_LOOP);
                            commands.parser.readDistance(blockResult, part);
                            break;
                    }
                }
                // SAVED_MEASUREMENT is always followed by a return to either TEST_RUNNING or
                // STANDY_BY, depending on the last status frame.
                setState(State.SAVED_MEASUREMENT);
                setState(testRunning ? State.TEST_RUNNING : State.STANDY_BY);
                return;
            }
            case -19:
            case -12:
                // Both reply types update percentFree, which progressText shows.
                percentFree = commands.parser.percentRemaining(raw);
                setState(State.FREE_MEMORY);
                return;
            case -18:
                unit = commands.parser.parseIntOrDefault(raw);
                return;
            case -16:
                deviceMode = commands.parser.parseLastResult(raw);
                setState(State.DEVICE_INFO);
                return;
            case -14:
                // downloaded record blocks; more are requested while the device has them
                String[] blocks = commands.parser.splitBlocks(raw);
                // One flag array is shared by every 204 block in this reply, and each block reads
                // into it before its bits are used.
                boolean[] flags = new boolean[16];
                for (String block : blocks) {
                    switch (HexCodec.toInt(block.substring(0, 2))) {
                        case 200:
                            pendingText = commands.parser.parseName(block);
                            break;
                        case 201:
                            pendingText += commands.parser.parseLabel(block);
                            break;
                        case 202:
                            pendingText += commands.parser.parseSerial(block);
                            // A 202 block ends a header: the assembled text and the device, trip,
                            // unit, mode and format fields become a new Survey. The device
                            // identity must already be set.
                            Survey newData = new Survey();
                            newData.setSurveyor(pendingText);
                            newData.setRank(device.code());
                            newData.setInstrument(device.model());
                            newData.setRemark(device.serial());
                            newData.setTripIndex(tripIndex);
                            newData.setUnit(unit);
                            newData.setMode(deviceMode);
                            newData.applyFormat(dateFormat, timeFormat);
                            downloadedRecords.add(newData);
                            break;
                        case 203:
                            // A 203 block that arrives before any record has been created is
                            // dropped.
                            if (downloadedRecords.size() > 0) {
                                Survey lastData = downloadedRecords.get(downloadedRecords.size() - 1);
                                commands.parser.readSurvey(lastData, block);
                            }
                            break;
                        case 204:
                            boolean shotTimerEnabled, shotBsgEnabled;
                            // Each 204 block appends an empty reading to the last shot of the last
                            // record, and the following 205 and 206 blocks fill that reading.
                            downloadedRecords.get(downloadedRecords.size() - 1).addReadingToLast(new Measurement());
                            commands.parser.readFlags(flags,
                                    downloadedRecords.get(downloadedRecords.size() - 1).getLastShot().getLastReading(), block);
                            // Only the first reading of a shot sets its mode, timer flag, BSG
                            // flag and format; a negative mode marks a shot not yet
                            // initialised.
                            if (downloadedRecords.get(downloadedRecords.size() - 1).getLastShot().getMode() < 0) {
                                downloadedRecords.get(downloadedRecords.size() - 1).getLastShot().setMode(flags[15] ? 1 : 0);
                                shotTimerEnabled = flags[5];
                                downloadedRecords.get(downloadedRecords.size() - 1).getLastShot().setTimerEnabled(shotTimerEnabled);
                                shotBsgEnabled = flags[6];
                                downloadedRecords.get(downloadedRecords.size() - 1).getLastShot().setBsgEnabled(shotBsgEnabled);
                                downloadedRecords.get(downloadedRecords.size() - 1).getLastShot()
                                        .setFormat(dateFormat, timeFormat);
                            }
                            break;
                        case 205:
                            int timer = commands.parser.readReading(
                                    downloadedRecords.get(downloadedRecords.size() - 1).getLastShot().getLastReading(), block);
                            // The timer of each 205 block overwrites the shot's timer, so the last
                            // reading of a shot decides it.
                            downloadedRecords.get(downloadedRecords.size() - 1).getLastShot().setTimer(timer);
                            break;
                        case 206:
                            commands.parser.readDistance(
                                    downloadedRecords.get(downloadedRecords.size() - 1).getLastShot().getLastReading(), block);
                            break;
                    }
                }
                // This counts blocks, not records, so it can be larger than the number of Surveys
                // created.
                downloadedCount += blocks.length;
                setState(State.DOWNLOADING_PROGRESS);
                // The download asks for the next block after each reply, until the control group
                // reports none pending.
                if (commands.controls.hasPendingBlocks()) {
                    view.send(commands.controls.buildNextBlockRequest());
                } else {
                    setState(State.DOWNLOADING_FINISHED);
                }
                return;
            case -13:
                device.setHardware(commands.parser.parseText(raw));
                return;
            case -10:
                // The identity takes serialNumber from an earlier -9 reply. If -9 has not arrived
                // yet, it takes whatever value serialNumber holds.
                device = new DeviceIdentity(commands.parser.parseNumber(raw));
                device.setSerial(String.valueOf(serialNumber));
                onDeviceChanged(device.code());
                return;
            case -9:
                serialNumber = commands.parser.parseValue(raw);
                // After the serial arrives, five follow-up queries are sent in this order.
                view.send(commands.controls.buildMaxValueRequest());
                view.send(commands.controls.buildEnergyTotalRequest());
                view.send(commands.controls.buildTariffRequest());
                view.send(commands.controls.buildDayRequest());
                view.send(commands.controls.buildSecondsRequest());
                return;
            case -4:
                // A new count reply starts the download over, dropping any records held before. A
                // total of zero sends no block request.
                downloadedRecords = new ArrayList<>();
                downloadedCount = 0;
                downloadTotal = commands.parser.parseCount(raw);
                if (downloadTotal > 0) {
                    view.send(commands.controls.buildNextBlockRequest());
                    setState(State.DOWNLOADING_START);
                } else {
                    setState(State.DOWNLOADING_EMPTY);
                }
                return;
            case -3:
                device.setVersion(commands.parser.parseReading(raw).value());
                return;
            case -1:
                deviceDate = commands.parser.parseDate(raw);
                setState(State.DATE);
                return;
            case 1:
                // periodic status frame
                boolean[] info = commands.parser.parseFlags(raw);
                // On the edge from running to stopped with autoSave on, the controller also asks
                // for the clock before reporting the test as finished.
                if (testRunning != info[0]) {
                    testRunning = info[0];
                    if (!testRunning && autoSave) {
                        view.send(commands.controls.requestClock());
                    }
                    setState(testRunning ? State.TEST_RUNNING : State.TEST_FINISHED);
                }
                if (testActive != info[1]) {
                    testActive = info[1];
                    if (testActive) {
                        setState(State.TEST_STARTING);
                    } else if (!testRunning) {
                        setState(State.TEST_CANCELLED);
                    }
                }
                // Checking the current state keeps an idle meter from sending STANDY_BY again on
                // every frame.
                if (testActive == false && testRunning == false && !autoPilotOn &&
                        state != State.STANDY_BY) {
                    setState(State.STANDY_BY);
                }
                // Only a rising edge of bit 12 asks again for the version and all settings.
                if (configChanged != info[12]) {
                    configChanged = info[12];
                    if (configChanged) {
                        setState(State.CONFIG_CHANGED);
                        view.send(commands.controls.requestVersion());
                        view.send(commands.configs.requestAll());
                    }
                }
                if (autoPilotOn != info[13]) {
                    autoPilotOn = info[13];
                    setState(autoPilotOn ? State.AUTO_PILOT_ON : (testRunning ? State.TEST_RUNNING : State.STANDY_BY));
                }
                // Shorter frames carry no test number or reading, so testNumber, latestMeasurement
                // and measuredValue keep their earlier values.
                if (raw.length() >= 60) {
                    int number = commands.parser.parseCode(raw);
                    // RT_TEST_NUM and RT_DATE are reported together, and only when the test number
                    // changes.
                    if (testNumber != number) {
                        testNumber = number;
                        testDate = commands.parser.parseDate4(raw);
                        setState(State.RT_TEST_NUM);
                        setState(State.RT_DATE);
                    }
                    Measurement measurement = commands.parser.parseReading2(raw);
                    // Uses Measurement.equals, which ignores id, so a change in id alone is
                    // not reported.
                    if (latestMeasurement == null || !latestMeasurement.equals(measurement)) {
                        latestMeasurement = measurement;
                        setState(State.RT_MEASUREMENT);
                    }
                    measuredValue = commands.parser.parseSequence(raw);
                }
                // For example, with measuredValue 300 and pendingAdjust 25 the limit sent is 325,
                // and pendingAdjust returns to 0. The power-mode command goes out on every frame
                // while a test runs.
                if (testRunning) {
                    if (pendingAdjust != 0) {
                        view.send(commands.configs.setLimit(measuredValue + pendingAdjust));
                        pendingAdjust = 0;
                    }
                    view.send(commands.controls.setPowerMode(true));
                }
                return;
            // These reply types mostly acknowledge a command and either send a follow-up query or
            // report a state.
            case 7:
                view.send(commands.controls.requestClock());
                return;
            case 8:
                commands.parser.readHeader(this, raw);
                setState(State.SETUP);
                return;
            case 9:
                view.send(commands.controls.requestVersion());
                return;
            case 10:
                setState(State.CONF_AMP);
                return;
            case 11:
                setState(State.CONF_TIMER);
                return;
            case 12:
                view.send(commands.controls.requestStatus());
                return;
            case 13:
                recordData = commands.parser.parseComment(raw);
                setState(State.RECORD_DATA);
                return;
            case 15:
                setState(testRunning ? State.TEST_RUNNING : State.STANDY_BY);
                return;
            case 16:
                // The page request starts two below the reported total with a second argument of
                // 3; a total of 10 requests (8, 3).
                int totalRecords = commands.parser.parseCount(raw);
                view.send(commands.controls.buildPageRequest(totalRecords - 2, 3));
                return;
        }
    }

    protected void setRecordData(String recordData) {
        // Notifies when the text changes, and also when both the old and new text are empty, so
        // setting an empty title twice still notifies.
        if (!this.recordData.equals(recordData) || (this.recordData.equals("") && recordData.equals(""))) {
            this.recordData = recordData;
            setState(State.RECORD_DATA);
        }
    }

    public void setDate(Date deviceDate) {
        // A null date asks the device to use the current time instead of a given one.
        if (deviceDate != null) {
            view.send(commands.configs.buildClockRequest(deviceDate));
        } else {
            view.send(commands.configs.buildNowRequest());
        }
    }

    /**
     * setAutoSave, setCooler and setAutoConnect notify only on a change. The timer, BSG and mode
     * setters notify nothing and reach the device only through the next sendConfig.
     */
    public void setAutoSave(boolean autoSave) {
        if (this.autoSave != autoSave) {
            this.autoSave = autoSave;
            setState(State.AUTO_SAVE);
        }
    }

    public void sendRecordTitle(String recordData) {
        view.send(commands.configs.setLabel(recordData));
        setState(State.BUSY);
    }

    public void setCooler(boolean ventilation) {
        if (this.cooler != ventilation) {
            this.cooler = ventilation;
            setState(State.COOLER);
        }
    }

    public void setTimerEnabled(boolean timerEnabled) {
        this.timerEnabled = timerEnabled;
    }

    @Override
    public String progressText() {
        return this.percentFree + " %";
    }

    public void setBsgEnabled(boolean bsgEnabled) {
        this.bsgEnabled = bsgEnabled;
    }

    public void setMode(int mode) {
        this.mode = mode;
    }

    public void setAutoConnect(boolean autoConnect) {
        if (this.autoConnect != autoConnect) {
            this.autoConnect = autoConnect;
            setState(State.CONF_AUTO_CONN);
        }
    }

    public boolean setTargetCurrent(int targetCurrent) {

        // Both bounds are inclusive: with maxTarget 100, both 20 and 100 pass, while 19 and 101
        // return false and keep the old target. An accepted value is sent only by sendCurrent.
        if (targetCurrent < minCurrent || targetCurrent > maxTarget) {
            return false;
        }

        this.targetCurrent = targetCurrent;
        return true;

    }

    /**
     * The timer is clamped instead of rejected: 10 becomes 15 and 150 becomes 120, so this always
     * returns true.
     */
    public boolean setTargetTimer(int targetTimer) {

        if (targetTimer < minTimer)
            targetTimer = minTimer;

        this.targetTimer = targetTimer > maxTimer ? maxTimer : targetTimer;
        return true;

    }

    public void setMaxTarget(int maxTarget) {
        this.maxTarget = maxTarget;
    }

    /**
     * The three device getters need a -10 reply to have set the identity first.
     */
    public int getDeviceId() {
        return device.code();
    }

    public String getDeviceModel() {
        return device.model();
    }

    public String getDeviceSerial() {
        return device.serial();
    }

    public boolean isGenericDevice() {
        // Returns true when no identity has arrived yet or when its model does not start with the
        // checked prefix.
        return !(device != null && device.model().startsWith("MRM"));
    }

    public boolean isAutoPilotOn() {
        return autoPilotOn;
    }

    public boolean isAutoSave() {
        return autoSave;
    }

    public boolean isCooler() {
        return cooler;
    }

    public boolean isTimerEnabled() {
        return timerEnabled;
    }

    public boolean isBsgEnabled() {
        return bsgEnabled;
    }

    public int getMode() {
        return mode;
    }

    public int getTargetCurrent() {
        return targetCurrent;
    }

    public int getTargetTimer() {
        return targetTimer;
    }

    public boolean isAutoConnect() {
        return autoConnect;
    }

    /**
     * Unlike setRecordData, this sends no notification.
     */
    public void clearRecordData() {
        this.recordData = "";
    }

    public String getRecordData() {
        return recordData;
    }

    public int getTestNumber() {
        return testNumber;
    }

    public Date getTestDate() {
        return testDate;
    }

    public Measurement getLatestMeasurement() {
        return latestMeasurement;
    }

    /**
     * The values that setState passes to observers.
     */
    public enum State {
        ID,
        DATE,
        TIME,
        MEMORY_MAP,
        HARDWARE,
        FIRMWARE,
        VERSION,
        RT_DATE,
        RT_TEST_NUM,
        RT_MEASUREMENT,
        SETUP,
        READING_SETUP,
        RECORD_DATA,
        DISCONNECTED,
        CONNECTING,
        CONNECTED,
        NOT_RESPONDING,
        STANDY_BY,
        BUSY,
        TEST_STARTING,
        TEST_RUNNING,
        TEST_CANCELLED,
        TEST_FINISHED,
        CONFIG_CHANGED,
        AUTO_PILOT_ON,
        AUTO_PILOT_OFF,
        FREE_MEMORY,
        AUTO_SAVE,
        COOLER,
        TIMER,
        BSG,
        MODE,
        CONF_AMP,
        CONF_TIMER,
        CONF_AUTO_CONN,
        SAVING_MEASUREMENT,
        SAVED_MEASUREMENT,
        DOWNLOADING_START,
        DOWNLOADING_PROGRESS,
        DOWNLOADING_FINISHED,
        DOWNLOADING_EMPTY,
        DEVICE_INFO,
        BLOCK_RESULT,
        BLOCK_CURRENT,
        BLOCK_LOOP,
        GPS
    }
}
