/*
 * Drives a measuring instrument by exchanging coded messages through a view. Public request
 * methods send commands built by a StationProtocol, and most of them mark the controller BUSY.
 * handleMessage receives each reply code, parses its payload, updates the controller's fields and
 * publishes a DeviceEvent to observers. The status reply (code 1) drives the test lifecycle:
 * start, running samples, the optional capacitance and DD follow-up stages, and the finish. A
 * stored-data download is opened by code -4 and continued by repeated -14 replies, which assemble
 * Observations into a queue. The mode field decides which parameter object the getters read.
 */
package com.soldarix.device.control;

import com.soldarix.ControllerView;
import com.soldarix.DeviceIdentity;
import com.soldarix.device.Device;
import com.soldarix.meter.Command;
import com.soldarix.measure.CurrentReading;
import com.soldarix.measure.MinutesValue;
import com.soldarix.measure.SecondsValue;

import java.util.ArrayList;
import java.util.Date;
import java.util.Observer;

/**
 * Extends Device, which supplies the view, identity, date, batteryLevel and freeMemory fields used
 * here, and the Observable methods that setState relies on.
 */
public class DeviceController extends Device{

	//CAPACITOR STAGES
	private boolean waitingForCap, waitingForDd, autoPilot;
	/**
	 * currentTest is created on each running transition in a status reply and stays null until the
	 * first one. memoryBlock is the stored block being assembled during a download.
	 */
	private Observation currentTest, memoryBlock;
	/**
	 * Holds the last real-time measurement, so an unchanged repeat in the next status reply is not
	 * appended or announced again.
	 */
	private Measurement measure;
	private CurrentReading ddValue;
	
	/**
	 * The four parameter objects stay null until their read replies (codes 29, 31, 33 and 35)
	 * arrive, so the mode-based getters need them loaded first.
	 */
	private Channel manualParam; //mode=0
	private Stage timerParam; //mode=1
	private Pulse svtParam; //mode=2
	private Bias rampParam; //mode=3
	
	/**
	 * Set when the start acknowledgement arrives. It opens the 4500 ms window after which a start
	 * that never runs is treated as cancelled.
	 */
	private Date testStartTime;
	
	/**
	 * Flags parsed from the latest status reply, null before the first one. isStatusFlag guards
	 * against both cases.
	 */
	private boolean[] statusFlags;
	private boolean testRunning, testStarting;
	private final StationProtocol protocol = new StationProtocol();

	public final int STATE_0 = 0;
	public final int STATE_1 = 1;
	public final int STATE_2 = 2;
	public final int STATE_3 = 3;
	public final int STATE_4 = 4;
	public final int STATE_5 = 5;
	public final int STATE_6 = 6;
	public final int STATE_7 = 7;
	public final int STATE_8 = 8;
	public final int STATE_9 = 9;
	public final int STATE_10 = 10;
	public final int STATE_11 = 11;
	public final int STATE_12 = 12;
	public final int STATE_13 = 13;
	public final int STATE_14 = 14;
	public final int STATE_15 = 15;
	
	/**
	 * Counts the block messages processed in the current download. Code -4 resets it, and each -14
	 * reply adds its message count.
	 */
	private int commandIndex = 0;
	private int totalBlocks = 0;
	/**
	 * Completed Observations from a download. Code -4 clears it when a new non-empty download
	 * starts.
	 */
	private final ArrayList<Observation> blockQueue = new ArrayList<Observation>();
	
	//CONSTS
	//NUMERIC
	public int timeoutA = 0;
	/**
	 * minModeLevel and ddLevel are the identity levels needed by isCapacitanceCapable and
	 * isDdCapable. applyLimits(5000) sets both to 0.
	 */
	public int minModeLevel = 1;
	public int ddLevel = 11;

	public final int MODE_MANUAL = 0;
	public final int MODE_TIMER = 1;
	public final int MODE_SVT = 2;
	public final int MODE_RAMP = 3;
	
	/**
	 * Passed to StationProtocol.setMaxCapacity in the constructor.
	 */
	public int maxCount = 4095;
	public int limitA = 50;
	/**
	 * Returned by getLimit for any mode other than manual or timer. applyLimits overwrites it with
	 * the device's maximum voltage.
	 */
	public int limitB = 15000;

	public int pollA = 25;
	public int pollB = 50;
	public int pollC = 15000;
	public int pollD = 50;
	public int pollE = 15000;
	public int pollF = 50;
	public int pollH = 15;
	public int retryA = 355;
	public int retryB = 5;
	public int timeoutB = 50;
	public int delayA = 15000;
	public int delayB = 60;
	public int gainA = 5700;
	public int gainB = 10;
	public int stepA = 90;
	public int stepB = 5;
	public int angleA = 1;
	public int stepC = 45;
	public int stepD = 1;
	public int stepE = 30;
	public int timeoutC = 600;
	//MANUAL CESSATION CRITERION
	public int countA = 15;
	public int countB = 15;
	//TIMER CESSATION CRITERION
	public int intervalA = 300;
	public int delayC = 5;
	public int intervalB = 60;
	public int intervalMax = 5700;
	//ELETROMETER MEASURE TIMEOUT
	public long timeLimit = 15000L * 1000000000L;

	// TECHNICAL LIMITS
	public final double maxCapacitance = 100000d; // nF
	public final double maxResistance = 1000000000000d; // Ohm
	public final double minResolution = 9.999999999999999E-10d;// 1nA

	private final int queueLimit = 500;

	//SETTINGS	
	private int mode = -1;
	/**
	 * Stays -1 until setVoltage is called, so getVoltageLabel would then return "-1 V".
	 */
	private int voltage = -1;

	//FLAGS AND CALCULATED
	private boolean ddRequested = false;
	/**
	 * These request flags decide whether a finished test goes straight to TEST_FINISHED or into
	 * the waiting stages.
	 */
	private boolean capRequested = false;
	
	//PANEL
	private boolean printerOn, filterOn;

	//STATUS FLAGS
	private boolean	flag6, flag5, flag7, flag4, flag8;
	
	//CONSTRUCTOR
	public DeviceController(DeviceIdentity id, ControllerView view) {
		super(id);
		// When the view is also an Observer, it is registered so that it receives every event
		// passed to setState.
		this.view = view;
		if(this.view instanceof Observer) this.addObserver((Observer) this.view);
		// Adjusts the voltage-dependent limits before the protocol is configured. Code -10 repeats
		// this once the model is known.
		applyLimits(id.getMaxVoltage());
		// The protocol mode is set only for a non-negative type. Code -9 sets it again when the
		// device reports its type.
		if(id.getDeviceType() > -1) StationProtocol.setMode(id.getDeviceType());
		StationProtocol.setMaxCapacity(this.maxCount);
		protocol.setEchoEnabled(true);
	}

	/**
	 * setChanged must come before notifyObservers, because Observable notifies nobody otherwise.
	 * The pair runs on every call, so repeated events such as BUSY are delivered each time.
	 */
	private void setState(DeviceEvent event){
		state = event;
		setChanged();
		notifyObservers(state);
	}	

	//GETTERS AND SETTERS
	public int getMode() {
		return mode;
	}

	/**
	 * Manual and timer modes take the voltage from their parameter object. Every other mode
	 * returns limitB, so mode -1 gives 15000 by default.
	 */
	public int getLimit() {
		switch (mode) {
		case MODE_MANUAL:
			return getManualParam().getVoltage();
		case MODE_TIMER:
			return getTimerParam().getVoltage();
		default:
			return this.limitB;
		}
	}

	public int getVoltage() {
		return voltage;
	}

	/**
	 * For example, a voltage of 1000 gives "1000 V".
	 */
	public String getVoltageLabel() {
		return voltage+" V";
	}

	public boolean isDdRequested() {
		return ddRequested;
	}

	public boolean isCapRequested() {
		return capRequested;
	}

	public Channel getManualParam() {
		return manualParam;
	}

	public Stage getTimerParam() {
		return timerParam;
	}

	public Pulse getSvtParam() {
		return svtParam;
	}

	public Bias getRampParam() {
		return rampParam;
	}

	public void requestStatus(){
		if(view != null) view.send(protocol.requests.poll());
	}

	public void requestInfo(){
		if(view != null) view.send(protocol.requests.buildStartRequest());
	}
	
	/**
	 * The poll sent right after the command gets a status reply, which shows whether the test
	 * actually started.
	 */
	public void startTest(){
		if(view != null){
			view.send(protocol.commands.start());
			//for polling
			view.send(protocol.requests.poll());
			setState(DeviceEvent.BUSY);
		}
	}

	public void stopTest(){
		if(view != null){
			view.send(protocol.commands.stop());
			//for polling
			view.send(protocol.requests.poll());
			setState(DeviceEvent.BUSY);
		}
	}

	public void requestVoltage(){
		if(view != null){
			view.send(protocol.commands.setVoltage(voltage));
			//for polling
			view.send(protocol.requests.poll());
			setState(DeviceEvent.BUSY);
		}
	}

	/**
	 * Passes the controller itself so the protocol can read the settings it writes.
	 */
	public void requestMemoryMap(){
		if(view != null){
			view.send(protocol.commands.writeSetup(this));
			setState(DeviceEvent.BUSY);
		}
	}

	public void requestDate(){
		if(view != null){
			view.send(protocol.commands.buildClockRequest(date));
			setState(DeviceEvent.BUSY);
		}
	}

	/** Reads the meter's clock (which opens the general setup) and its free memory. */
	public void start(){
		if(view != null){
			view.send(protocol.requests.buildHeaderRequest());
			view.send(protocol.requests.buildDataRequest());
			setState(DeviceEvent.BUSY);
		}
	}

	/**
	 * printerOn is not changed here. It only follows status flag 1 in the next status reply, and
	 * the filter toggle below works the same way.
	 */
	public void togglePrinter(){
		if(view != null) view.send(protocol.commands.encodeReset());
	}

	public void toggleFilter(){
		if(view != null) view.send(protocol.commands.encodeRecord());
	}

	public void requestErase(){
		if(view != null){
			view.send(protocol.commands.buildStatusRequest());
			setState(DeviceEvent.BUSY);
		}
	}

	/**
	 * Sends whatever parameter object was last read. Each of these write methods therefore depends
	 * on the matching read reply having arrived.
	 */
	public void requestManualParam(){
		if(view != null){
			view.send(protocol.commands.writeManualParam(manualParam));
			setState(DeviceEvent.BUSY);
		}
	}

	public void requestTimerParam(){
		if(view != null){
			view.send(protocol.commands.writeTimerParam(timerParam));
			setState(DeviceEvent.BUSY);
		}
	}

	public void requestSvtParam(){
		if(view != null){
			view.send(protocol.commands.writeSvtParam(svtParam));
			setState(DeviceEvent.BUSY);
		}
	}

	public void requestRampParam(){
		if(view != null){
			view.send(protocol.commands.writeRampParam(rampParam));
			setState(DeviceEvent.BUSY);
		}
	}

	/**
	 * Resetting batteryLevel to -1 makes the next status reply see a change, so BATTERY_LEVEL
	 * fires again after reconnecting.
	 */
	public void onDisconnected() {
		batteryLevel = -1;
		setState(DeviceEvent.DISCONNECTED);
	}

	public void onNotResponding() {
		setState(DeviceEvent.NOT_RESPONDING);
	}

	public enum DeviceEvent {
		DISCONNECTED, CONNECTING, CONNECTED, NOT_RESPONDING,
		ID, DATE, TIME, MEMORY_MAP, HARDWARE, FIRMWARE, VERSION, 
		DEVICE_INFO, DEVICE_BASIC, FREE_MEMORY, BATTERY_LEVEL,
		STANDY_BY, BUSY, TEST_STARTING, TEST_RUNNING, TEST_CANCELLED,
		TEST_FINISHED, WAITING_CAP, WAITING_DD, CONFIG_CHANGED, SETUP,
		PARAM_MANUAL, PARAM_TIMER, PARAM_SVT, PARAM_RAMP,
		VOLTAGE, PRINTER, FILTER, TEST_NUMBER, RT_MEASURE, DD_ENABLED,
		DAI_READY, PI_READY, SVT_READY, CAP_READY, DD_READY, RT_IDD,
		DL_EMPTY, DL_READY, DL_FINISHED, DL_STATUS, AUTO_PILOT};
		/**
		 * Last published event. The status handling compares against it to avoid repeating
		 * TEST_RUNNING or STANDY_BY.
		 */
		private DeviceEvent state;

	/**
	 * Dispatches on the reply code and ignores codes it does not list. Unlike the request methods,
	 * it sends through view without a null check, so it relies on the view given at construction.
	 */
	public void handleMessage(int code, String data){
		Measurement res;
		CurrentReading current; 

		switch (code) {
		case 14: // test start acknowledged
			testStarting = true;
			setState(DeviceEvent.TEST_STARTING);
			testStartTime = new Date();
			view.send(protocol.commands.confirmStart());
			break;

		case 1: // status reply
			// BATTERY_LEVEL is published only when the parsed level differs from the stored one.
			int battery = protocol.parser.parseBattery(data);
			if(batteryLevel != battery){
				batteryLevel = battery;
				setState(DeviceEvent.BATTERY_LEVEL);
			}
			statusFlags = protocol.parser.parseStatusFlags(data);

			// Reacts only to a change in the running flag, so the start and finish steps each run
			// once per test rather than on every poll.
			if(testRunning != statusFlags[0]){
				testRunning = statusFlags[0];
				if(testRunning){
					setState(DeviceEvent.TEST_RUNNING);
					currentTest = new Observation(identity);
					// The new test records the current mode as its count before the test info is
					// requested.
					currentTest.setCount(getMode());
					view.send(protocol.requests.readTestInfo());
					waitingForCap = false;
					waitingForDd = false;
				} else {
					// A test with no follow-up requested finishes at once. Otherwise the
					// controller waits for capacitance, and for DD only when the device is
					// capacitance-capable.
					if(!capRequested && !ddRequested) setState(DeviceEvent.TEST_FINISHED);
					else {
						setState(DeviceEvent.WAITING_CAP);
						waitingForCap = capRequested;
						waitingForDd = ddRequested && this.isCapacitanceCapable();	
					}
					view.send(protocol.requests.readMeasure());
				}
				testStarting = false;
			}

			//TEST CANCELLED
			// O USUARIO CANCELA A MEDIÇÃO APERTANDO STOP
			// EXPIROU O TEMPO
			if(testStarting && !testRunning){
				// Each status reply during the start window resends the confirmation. For example,
				// a poll 5000 ms after the acknowledgement, still not running, clears testStarting
				// and reports TEST_CANCELLED.
				view.send(protocol.commands.confirmStart());
				if(new Date().getTime() - testStartTime.getTime() >= 4500L){
					testStarting = false;
					setState(DeviceEvent.TEST_CANCELLED);
				}
			}
			if (testRunning){
				// TEST_RUNNING is reissued only if another event replaced it, and each poll during
				// a run also requests a measurement.
				if(state != DeviceEvent.TEST_RUNNING && state != DeviceEvent.RT_MEASURE) setState(DeviceEvent.TEST_RUNNING);
				view.send(protocol.requests.readMeasure());
			} else if((isDdCapable() && waitingForCap) || (isDdCapable() && waitingForDd)) {
				view.send(protocol.requests.readCurrent());
			} else if(!testStarting && !testRunning && !waitingForCap && !waitingForDd && state != DeviceEvent.STANDY_BY && state != DeviceEvent.BUSY) {
				waitingForCap = false;
				waitingForDd = false;
				setState(DeviceEvent.STANDY_BY);
			}

			// INFOS DO PAINEL
			if(printerOn != statusFlags[1]) {
				printerOn = statusFlags[1];
				setState(DeviceEvent.PRINTER);
			}
			if(filterOn != statusFlags[2]) {
				filterOn = statusFlags[2];
				setState(DeviceEvent.FILTER);
			}

			// DESCONHECIDOS
			if(this.flag6 != statusFlags[6]){
				flag6 = statusFlags[6];				
				if(flag6) view.send(protocol.requests.readDai());
			}
			if(this.flag5 != statusFlags[5]){
				flag5 = statusFlags[5];
				if(flag5) view.send(protocol.requests.readPi());
			}
			if(this.flag7 != statusFlags[7]){
				flag7 = statusFlags[7];				
				if(flag7) view.send(protocol.requests.readSvt());
			}
			if(this.flag4 != statusFlags[4]){
				this.flag4 = statusFlags[4];					
				if(flag4){
					this.waitingForCap = false;
					view.send(protocol.requests.readCapacitance());
				}
			}
			if(this.flag8 != statusFlags[8]){
				flag8 = statusFlags[8];
				if(flag8) view.send(protocol.requests.readDd());
			}
			if(this.autoPilot != statusFlags[13]){
				this.autoPilot = statusFlags[13];
				setState(DeviceEvent.AUTO_PILOT);
			}
			// Flag 12 is checked by level, not by change, so every status reply carrying it
			// acknowledges and then re-reads all settings.
			if(statusFlags[12]){
				setState(DeviceEvent.CONFIG_CHANGED);
				view.send(protocol.commands.acknowledge());
				requestAll();
			}

			// MUDANDO O NOME DO TESTE (NUMERO)
			int testNumber = protocol.parser.parseTestNumber(data);
			// currentTest is still null when no test has run in this session, so it is checked
			// before the test number is compared.
			if(testNumber > 0 && currentTest != null && testNumber != currentTest.getStationId()) {
				// A test number of 0 or below is ignored. A new number renames the running test
				// and announces it.
				currentTest.setStationId(testNumber);
				setState(DeviceEvent.TEST_NUMBER);
			}

			res = protocol.parser.parseRealTimeMeasure(data);
			// Uses equals to skip a repeat. New samples are appended to currentTest when one
			// exists.
			if(res != null && !res.equals(measure)){
				measure = res;
				if(currentTest != null) currentTest.addSample(measure);
				setState(DeviceEvent.RT_MEASURE);
			}

			current = protocol.parser.parseRealTimeCurrent(data);
			if(current != null && !current.equals(ddValue)){
				ddValue = current;
				// Live current is stored in the test only when DD was requested, and RT_IDD is
				// published only while a DD-capable device waits for DD.
				if(ddRequested && currentTest != null) this.currentTest.addLevel(current);
				if(this.isDdCapable() && waitingForDd){
					setState(DeviceEvent.RT_IDD);
				}
			}
			break;

		case -19: // free memory
			freeMemory = protocol.parser.percentRemaining(data);
			setState(DeviceEvent.FREE_MEMORY);
			break;

		case -4: // number of stored blocks
			// A count above zero starts the download with an empty queue and no open block. A zero
			// or negative count reports DL_EMPTY.
			commandIndex = 0;
			totalBlocks = protocol.parser.parseCount(data);
			if(totalBlocks > 0){
				blockQueue.clear();
				memoryBlock = null;
				view.send(protocol.requests.buildNextBlockRequest());
			} else {
				setState(DeviceEvent.DL_EMPTY);
			}
			break;

		case -14: // stored blocks

			// Splits the reply into records and dispatches on each record's first byte.
			String[] messages = protocol.parser.splitBlocks(data);
			for (String message : messages) {				
				int mt = protocol.parser.parseFirstByte(message);
				switch (mt) {
				case 202:
					// A header closes the previous block into the queue and opens a new one. The
					// last block is queued only when the download ends.
					if(memoryBlock != null) {
						this.blockQueue.add(memoryBlock);
						setState(DeviceEvent.DL_READY);
					}
					memoryBlock = protocol.parser.parseHeader(identity, message);
					System.err.println("MEM_BLOCK_HEADER");
					System.err.println(memoryBlock.getStationId());
					System.err.println(memoryBlock.getCount());
					System.err.println(memoryBlock.getTimestamp());

					break;
				case 255:
					System.err.println("MEM_BLOCK_EMPTY");
					break;
				case 204:
					MinutesValue pi = protocol.parser.parsePi(message);
					// Summary records of types 204 to 209 attach to the block opened by the most
					// recent header.
					memoryBlock.copyWindSummary(pi);
					System.err.println("MEM_BLOCK_PI");
					break;
				case 206:
					double svt = protocol.parser.parseSvt(message);
					memoryBlock.setMinimum(svt);
					System.err.println("MEM_BLOCK_SVT");
					break;
				case 205:
					SecondsValue dai = protocol.parser.parseDai(message);
					memoryBlock.copyPressureSummary(dai);
					System.err.println("MEM_BLOCK_DAI");
					System.err.println(memoryBlock.getPressureSummary().getFirstInterval());
					System.err.println(memoryBlock.getPressureSummary().getSecondInterval());
					System.err.println(memoryBlock.getPressureSummary().getIndexText());
					break;
				case 207:
					int capa = protocol.parser.parseCapacitance(message);
					memoryBlock.setOffset(capa);
					System.err.println("MEM_BLOCK_CAPACITANCE");
					System.err.println(memoryBlock.formatOffset());
					break;
				case 208:
					double idd = protocol.parser.parseDd(message);
					memoryBlock.setMaximum(idd);
					System.err.println("MEM_BLOCK_DD");
					break;
				case 209:
					CurrentReading cur = protocol.parser.parseDdCurrent(message);
					memoryBlock.addLevel(cur);
					System.err.println("MEM_BLOCK_DD_CURRENT");
					break;
				default:
					// block types below 202 are measurements
					if(mt < 202) {
						System.err.println("MEM_BLOCK_MEASURE");
						res = protocol.parser.parseMeasurement(message);
						memoryBlock.addSample(res);
						System.err.println(res.getResistance());
						System.err.println(res.getRange());
					}
					break;
				}
			}

			// For example, a reply split into 3 records advances the counter by 3 before DL_STATUS
			// is published.
			commandIndex += messages.length;
			setState(DeviceEvent.DL_STATUS);
			// While blocks remain, the next block is requested. Otherwise the open block is
			// queued, then DL_READY and DL_FINISHED are published in that order.
			if(protocol.requests.hasPendingBlocks()) {
				view.send(protocol.requests.buildNextBlockRequest());				
			} else {
				blockQueue.add(memoryBlock);
				setState(DeviceEvent.DL_READY); 
				setState(DeviceEvent.DL_FINISHED); 
			}

			break;

		case -16: // device info
			identity.setDeviceInfo(protocol.parser.parseNumber(data));
			setState(DeviceEvent.DEVICE_INFO);
			// Once the device info is stored, every setting is re-read.
			requestAll();
			break;

		case -18:
			identity.setHardware(protocol.parser.parseNumber(data));
			break;

		case -13:
			identity.setDeviceType(protocol.parser.parseNumber(data));
			break;

		case -10:
			identity.setModel(protocol.parser.parseText(data));
			// The model can change the maximum voltage, so the limits are applied again.
			applyLimits(identity.getMaxVoltage());
			break;

		case -9: // device type, then ask for the remaining identification
			int deviceType = protocol.parser.parseNumber(data);
			// The protocol mode is switched before the follow-up identification requests are
			// built.
			StationProtocol.setMode(deviceType);
			identity.setDeviceType(deviceType);
			view.send(protocol.requests.buildDayRequest());
			view.send(protocol.requests.buildSecondsRequest());
			view.send(protocol.requests.buildEnergyTotalRequest());
			view.send(protocol.requests.buildMaxValueRequest());
			view.send(protocol.requests.buildTariffRequest());
			break;

		case -3:
			identity.setModel(protocol.parser.parseText(data));
			break;

		case 29:
			// Each parameter reply replaces the stored object, which the write methods and mode
			// getters then use.
			manualParam = protocol.parser.parseManualParam(data);
			setState(DeviceEvent.PARAM_MANUAL);
			break;
		case 31:
			timerParam = protocol.parser.parseTimerParam(data);
			setState(DeviceEvent.PARAM_TIMER);
			break;
		case 33:
			svtParam = protocol.parser.parseSvtParam(data);
			setState(DeviceEvent.PARAM_SVT);
			break;
		case 35:
			rampParam = protocol.parser.parseRampParam(data);
			setState(DeviceEvent.PARAM_RAMP);
			break;

		case 20:
			// Each of these codes triggers a re-read of the matching parameter set or the voltage.
			view.send(protocol.requests.readManualParam());
			setState(DeviceEvent.BUSY);
			break;
		case 30:
			view.send(protocol.requests.readTimerParam());
			setState(DeviceEvent.BUSY);
			break;
		case 32:
			view.send(protocol.requests.readSvtParam());
			setState(DeviceEvent.BUSY);
			break;
		case 34:
			view.send(protocol.requests.readRampParam());
			setState(DeviceEvent.BUSY);
			break;
		case 36:
			view.send(protocol.requests.readVoltage());
			setState(DeviceEvent.BUSY);
			break;

		case 22:
			// Only publishes the event. The voltage field is left unchanged.
			setState(DeviceEvent.VOLTAGE);
			break;

		case 25:
			// Any parsed value other than 500 is answered with 500, and a value of 500 gets no
			// reply.
			if(protocol.parser.parseReply(data) != 500){
				view.send(protocol.commands.reply(500));
			}
			break;

		case -1:
			date = protocol.parser.parseDate(data);
			setState(DeviceEvent.DEVICE_BASIC);
			break;

		case -12:
			view.send(protocol.requests.buildDataRequest());
			setState(DeviceEvent.BUSY);
			break;

		case 19:
			// The parser writes the setup values directly into this controller.
			protocol.parser.parseSetup(this, data);
			setState(DeviceEvent.SETUP);
			break;

		case 15: // test cancelled
			// With no follow-up requested, a running test counts as finished and any other as
			// cancelled. With follow-ups requested, only a starting test is cancelled, and
			// testStarting is cleared in every case.
			if(!capRequested && !ddRequested) {
				if(this.testRunning) setState(DeviceEvent.TEST_FINISHED);
				else setState(DeviceEvent.TEST_CANCELLED);
			}
			else if(testStarting) setState(DeviceEvent.TEST_CANCELLED);
			testStarting = false;
			break;

		case 7: // capacitance result
			// Results are dropped when no test exists. After capacitance, a capacitance-capable
			// device with DD requested moves on to WAITING_DD, and any other finishes.
			if(currentTest != null){
				waitingForCap = false;
				this.currentTest.setOffset(protocol.parser.parseCapacitanceResult(data));
				setState(DeviceEvent.CAP_READY);
				if(ddRequested && isCapacitanceCapable()){
					setState(DeviceEvent.WAITING_DD);
				} else {
					setState(DeviceEvent.TEST_FINISHED);
				}
			}
			break;
		case 8: // PI result
			if(currentTest != null){
				this.currentTest.getWindSummary().setValue(protocol.parser.parsePiResult(data));
				setState(DeviceEvent.PI_READY);
			}
			break;
		case 9: // SVT result
			if(currentTest != null){
				this.currentTest.setMinimum(protocol.parser.parseSvtResult(data));
				setState(DeviceEvent.SVT_READY);
			}
			break;
		case 10: // DAI result
			if(currentTest != null){
				this.currentTest.getPressureSummary().setValue(protocol.parser.parseDaiResult(data));
				setState(DeviceEvent.DAI_READY);
			}
			break;
		case 11: // DD result
			// The DD result is accepted only on a capacitance-capable device, and its arrival
			// finishes the test.
			if(currentTest != null && isCapacitanceCapable()) {
				waitingForDd = false;
				this.currentTest.setMaximum(protocol.parser.parseDdResult(data));
				setState(DeviceEvent.DD_READY);
				setState(DeviceEvent.TEST_FINISHED);
			}
			break;
		case 12: // test date; index settings are copied from the active mode
			// The date is set only when it parses. Manual and timer modes copy their index
			// settings into the test, while other modes leave them unchanged.
			if(currentTest != null) {
				Date d2 = protocol.parser.parseTestDate(data);
				if(d2 != null) this.currentTest.setTimestamp(d2);

				switch (mode) {
				case MODE_MANUAL:
					this.currentTest.copyPressureSummary(getManualParam().getOptions());
					this.currentTest.copyWindSummary(getManualParam().getSettings());
					break;
				case MODE_TIMER:
					this.currentTest.copyPressureSummary(getTimerParam().getOptions());
					this.currentTest.copyWindSummary(getTimerParam().getSettings());
					break;
				default:
					break;
				}
			}
			break;
		}

	}

	@Override
	protected final void applyLimits(int limit) {
		switch (limit) {
		case 5000:
			this.limitB = 5000;
			this.pollC = 5000;
			this.pollE = 5000;
			this.delayA = 5000;
			// limitB is an int, but the long literal makes the product long. 5000 × 1,000,000,000
			// = 5e12, which would not fit in an int.
			this.timeLimit = limitB * 1000000000L;
			this.timeoutA = 0;
			this.minModeLevel = 0;
			this.ddLevel = 0;
			break;
		case 10000:
			this.limitB = 10000;
			this.pollC = 10000;
			this.pollE = 10000;
			this.delayA = 10000;
			this.timeLimit = limitB * 1000000000L;
			break;
		case 15000:
			this.limitB = 15000;
			this.pollC = 15000;
			this.pollE = 15000;
			this.delayA = 15000;
			this.timeLimit = limitB * 1000000000L;
			break;
		}
	}

	public void setDate(Date d) {
		this.date = d;
		setState(DeviceEvent.DATE);
	}

	/**
	 * These setters only store the flag. It takes effect at the next test-end transition or
	 * result.
	 */
	public void setDdRequested(boolean ddRequested) {
		this.ddRequested = ddRequested;
	}

	public void setCapRequested(boolean capRequested) {
		this.capRequested = capRequested;
	}

	public boolean isStatusFlag(int i) {
		// Returns false before the first status reply or for an index past the array.
		if(statusFlags != null && statusFlags.length > i) return statusFlags[i];
		else return false;
	}

	public void setMode(int m) {
		// No check is made here. A value outside 0 to 3 sends the mode getters to their default
		// branches.
		this.mode = m;
	}

	public void setVoltage(int v) {
		this.voltage = v;
	}

	public boolean isCapacitanceCapable() {
		// For example, level 0 against the default minModeLevel of 1 is false, while
		// applyLimits(5000) makes it true.
		return identity.getLevel() >= minModeLevel;
	}
	
	public boolean isDdCapable() {
		return identity.getLevel() >= ddLevel;
	}
	
	public Command getDeviceSnapshot() {
		// Returns the poll command without sending it.
		return protocol.requests.poll();
	}
	
	public void requestResults() {
		if(view != null){
			view.send(protocol.requests.buildDataRequest());
			view.send(protocol.requests.buildBlockRequest());
			setState(DeviceEvent.BUSY);
		}
	}
	
	/**
	 * With parameters, all settings are read and the state becomes BUSY. Otherwise only the header
	 * request is sent, and the state is not changed.
	 */
	public void requestAll() {
		if(view != null){
			if( identity.hasParameters()){
				view.send(protocol.requests.readSetup());
				view.send(protocol.requests.readManualParam());
				view.send(protocol.requests.buildDataRequest());
				view.send(protocol.requests.readTimerParam());
				view.send(protocol.requests.readSvtParam());
				view.send(protocol.requests.readRampParam());
				view.send(protocol.requests.readVoltage());
				setState(DeviceEvent.BUSY);
			} else {
				view.send(protocol.requests.buildHeaderRequest());
			}
		}
	}

	public double getResistanceLimit() {
		switch (mode) {
		case MODE_MANUAL:
			return getManualParam().getResistanceLimit();
		case MODE_TIMER:
			return getTimerParam().getResistanceLimit();
		case MODE_SVT:
			return getSvtParam().getResistanceLimit();
		case MODE_RAMP:
			return getRampParam().getResistanceLimit();
		default:
			// Any mode other than 0 to 3 yields 0.
			return 0d;
		}
	}

	public SecondsValue getMeasureValue() {
		switch (mode) {
		case MODE_MANUAL:
			return getManualParam().getOptions();
		case MODE_TIMER:
			return getTimerParam().getOptions();
		default:
			// SVT, ramp and unknown modes have no measure settings, so this getter and the next
			// return null.
			return null;
		}
	}

	public MinutesValue getMeasureRef() {
		switch (mode) {
		case MODE_MANUAL:
			return getManualParam().getSettings();
		case MODE_TIMER:
			return getTimerParam().getSettings();
		default:
			return null;
		}	
 	}

	public Observation getCurrentTest() {
		return currentTest;
	}

	public Measurement getMeasure() {
		return measure;
	}

	public CurrentReading getDdValue() {
		return ddValue;
	}

	public boolean isPrinterOn() {
		return printerOn;
	}

	public boolean isFilterOn() {
		return filterOn;
	}

	public boolean isAutoPilot() {
		return autoPilot;
	}


}
