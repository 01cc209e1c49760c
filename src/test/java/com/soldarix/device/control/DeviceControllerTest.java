/*
 * Feeds DeviceController hand-built read replies for an MD10KVR and checks what it sends back and
 * which events it raises. Commands go through the send callback into sent, and events reach the
 * events list through an observer, both rebuilt for every test in setUp. reply() frames a data
 * string as a read answer, and f() turns a float into eight hex digits for it. The tests cover
 * identification, model limits, a manual run with its index summaries, the capacitance and
 * discharge waits, start cancellation, configuration changes, printer and filter flags, and
 * memory.
 */
package com.soldarix.device.control;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.soldarix.ControllerView;
import com.soldarix.DeviceIdentity;
import com.soldarix.bluelogg.AppUtils;
import com.soldarix.meter.Command;
import com.soldarix.meter.HexCodec;

import org.junit.Before;
import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

/**
 * The insulation tester's model driven by meter replies: what it sends back and which events it
 * raises for the screen.
 */
public class DeviceControllerTest {

	/**
	 * Each command the controller sends, in order. codes() reduces it to the command codes.
	 */
	private final List<Command> sent = new ArrayList<>();
	private final List<DeviceController.DeviceEvent> events = new ArrayList<>();
	private DeviceController device;

	@Before
	public void setUp() {
		DeviceIdentity identity = new DeviceIdentity("MD10KVR");
		device = new DeviceController(identity, sent::add);
		// Each observer argument is cast to DeviceEvent, so any other notification type would fail
		// the test.
		device.addObserver((o, arg) -> events.add((DeviceController.DeviceEvent) arg));
	}

	/** A read reply as Main hands it on: unit, function 03, byte count, data, LRC. */
	static String reply(String data) {
		// The byte count is the data's hex length halved, so reply("0001") frames "0103" + "02" +
		// "0001" before the checksum is added.
		return AppUtils.hexChecksumFrame("0103" + HexCodec.toHex(data.length() / 2, 2) + data);
	}

	static String f(float value) {
		return HexCodec.floatToHex(value, 8);
	}

	private List<Integer> codes() {
		List<Integer> codes = new ArrayList<>();
		for (Command c : sent) codes.add(c.getCode());
		return codes;
	}

	private void setupManual(String headerFlags) {
		// flags, language, mode 0 (manual), 1000 V
		device.handleMessage(19, reply(headerFlags + "0000" + "0000" + "03E8" + "0000" + "0000"));
		// 1000 V, no limit, filler, PI 10/1 min, DAI 60/30 s
		device.handleMessage(29, reply("03E8" + f(0f) + "FFFF" + "000A" + "0001" + "003C" + "001E"));
	}

	@Test
	public void identificationAsksTheRestAndFirmwareReadsAllParameters() {
		// One identification reply makes five requests in this order. Firmware "0123" is shown as
		// its decimal value 291 and triggers the seven parameter reads.
		device.handleMessage(-9, reply("0001"));
		assertEquals(List.of(-18, -16, -13, -10, -3), codes());
		sent.clear();
		device.handleMessage(-16, reply("0123"));
		assertEquals("291", device.getDevice().getFirmware());
		assertEquals(List.of(25, 19, -19, 29, 31, 33, 35), codes());
		device.handleMessage(-3, reply(HexCodec.encodeText("MD15KVR") + "FFFFFF"));
		assertEquals("MD15KVR", device.getDevice().getModel());
	}

	@Test
	public void modelSetsTheVoltageLimits() {
		// MD10KVR gives a limit of 10000 and MD5KVR gives 5000, set at construction with no
		// replies needed.
		assertEquals(10000, device.limitB);
		DeviceController small = new DeviceController(new DeviceIdentity("MD5KVR"), sent::add);
		assertEquals(5000, small.limitB);
		assertEquals(5000, small.delayA);
		assertEquals(0, small.ddLevel);
	}

	@Test
	public void manualTestRunsAndFinishesWithItsIndexSettings() {
		setupManual("0004");
		// The second word 0x0050 gives a battery level of 80. The running reply also sends
		// commands with codes 12 and 1.
		device.handleMessage(1, reply("0001" + "0050"));
		assertTrue(events.contains(DeviceController.DeviceEvent.TEST_RUNNING));
		assertEquals(80, device.getBatteryLevel());
		assertTrue(codes().containsAll(List.of(12, 1)));

		// Words for range 0x000F = 15 and station 7, then three floats. Each live reply adds one
		// sample.
		String live = "0001" + "0050" + "000F" + "0007" + f(2.0E9f) + f(1000f) + f(5.0E-7f);
		device.handleMessage(1, reply(live));
		assertEquals(7, device.getCurrentTest().getStationId());
		assertEquals(15, device.getMeasure().getRange());
		assertEquals(1000, device.getMeasure().getVoltage());
		assertEquals(1, device.getCurrentTest().getSamples().size());
		assertTrue(events.contains(DeviceController.DeviceEvent.RT_MEASURE));

		// The summaries take their times from setupManual: 60 s at 30 s intervals, and 10 min at 1
		// min intervals.
		device.handleMessage(12, reply("5F5E1000"));
		assertEquals(60, device.getCurrentTest().getPressureSummary().getSeconds());
		assertEquals(30, device.getCurrentTest().getPressureSummary().getSecondInterval());
		assertEquals(10, device.getCurrentTest().getWindSummary().getMinutes());
		assertEquals(1, device.getCurrentTest().getWindSummary().getSecondInterval());

		// The ratio value 2.5 is formatted with two decimals as "2.50".
		device.handleMessage(8, reply(f(2.5f)));
		assertEquals(2.5, device.getCurrentTest().getWindSummary().getValue(), 1e-6);
		assertEquals("2.50", device.getCurrentTest().getWindSummary().formatRatio());

		device.handleMessage(1, reply("0000" + "0050"));
		assertTrue(events.contains(DeviceController.DeviceEvent.TEST_FINISHED));
	}

	@Test
	public void capacitanceAndDischargeKeepTheTestOpenUntilTheirResults() {
		// Only the option reply ending in 000B makes the capacitance wait hold the finish. The
		// next test sends zeros and its discharge result is dropped.
		device.handleMessage(-13, reply("000000000000000B"));
		setupManual("0034");
		assertTrue(device.isCapRequested());
		assertTrue(device.isDdRequested());
		device.handleMessage(1, reply("0001" + "0050"));
		device.handleMessage(1, reply("0000" + "0050"));
		assertTrue(events.contains(DeviceController.DeviceEvent.WAITING_CAP));
		assertFalse(events.contains(DeviceController.DeviceEvent.TEST_FINISHED));

		sent.clear();
		// A further idle status while waiting reads the discharge curve, sent as code 1.
		device.handleMessage(1, reply("0000" + "0050"));
		// the discharge curve is read while waiting on a DD-capable meter
		assertEquals(1, sent.get(0).getCode());
		assertTrue(sent.get(0).getMessage().startsWith(":01030350001990"));

		// 0x0960 = 2400 becomes the offset and moves the wait on to discharge. The float reply
		// that follows sets the maximum and finishes the test.
		device.handleMessage(7, reply("0960"));
		assertEquals(2400, device.getCurrentTest().getOffset());
		assertEquals(DeviceController.DeviceEvent.WAITING_DD, events.get(events.size() - 1));

		device.handleMessage(11, reply(f(1.25f)));
		assertEquals(1.25, device.getCurrentTest().getMaximum(), 1e-6);
		assertEquals(DeviceController.DeviceEvent.TEST_FINISHED, events.get(events.size() - 1));
	}

	@Test
	public void dischargeResultIsIgnoredWithoutTheCapacitanceOption() {
		device.handleMessage(-13, reply("0000000000000000"));
		setupManual("0034");
		device.handleMessage(1, reply("0001" + "0050"));
		device.handleMessage(11, reply(f(1.25f)));
		// Without the option the maximum stays at its initial -1 and no DD_READY is raised.
		assertEquals(-1, device.getCurrentTest().getMaximum(), 0);
		assertFalse(events.contains(DeviceController.DeviceEvent.DD_READY));
	}

	@Test
	public void startIsCancelledWhenTheMeterNeverRuns() throws InterruptedException {
		// Starting is cancelled by elapsed wall-clock time, not by the number of idle replies. The
		// first idle reply only sends a write, and the test sleeps 4.6 s before the second, which
		// makes it slow.
		device.handleMessage(14, reply("0001"));
		assertEquals(DeviceController.DeviceEvent.TEST_STARTING, events.get(events.size() - 1));
		sent.clear();
		device.handleMessage(1, reply("0000" + "0050"));
		assertTrue(sent.get(0).getMessage().startsWith(":010604000020"));
		assertFalse(events.contains(DeviceController.DeviceEvent.TEST_CANCELLED));
		Thread.sleep(4600);
		device.handleMessage(1, reply("0000" + "0050"));
		assertTrue(events.contains(DeviceController.DeviceEvent.TEST_CANCELLED));
	}

	@Test
	public void changedConfigurationIsAcknowledgedAndReadAgainAndRemoteLockIsReported() {
		// 0x3000 sets bits 12 and 13: configuration changed and auto pilot. The acknowledging
		// write goes first, then the eight reads that fetch the configuration again.
		device.handleMessage(1, reply("3000" + "0050"));
		assertTrue(events.contains(DeviceController.DeviceEvent.CONFIG_CHANGED));
		assertTrue(events.contains(DeviceController.DeviceEvent.AUTO_PILOT));
		assertTrue(device.isAutoPilot());
		assertTrue(sent.get(0).getMessage().startsWith(":010603500000"));
		assertEquals(List.of(18, 25, 19, -19, 29, 31, 33, 35), codes());
	}

	@Test
	public void printerAndFilterStatesFollowTheirFlags() {
		// 0x0006 turns printer and filter on. Each toggle then sends its own write, in call order.
		device.handleMessage(1, reply("0006" + "0050"));
		assertTrue(device.isPrinterOn());
		assertTrue(device.isFilterOn());
		device.togglePrinter();
		device.toggleFilter();
		assertTrue(sent.get(0).getMessage().startsWith(":010604000004"));
		assertTrue(sent.get(1).getMessage().startsWith(":010604000008"));
	}

	@Test
	public void freeMemoryIsThePercentOfRecordsLeft() {
		// A count of 0x03E8 = 1000 stored records is shown as "75 %" free.
		device.handleMessage(-19, reply("03E8"));
		assertEquals("75 %", device.formatFreeMemory());
		device.requestErase();
		assertTrue(sent.get(0).getMessage().startsWith(":010602000000F7"));
		// The echoed erase write comes back under code -12 and triggers a new memory read, code
		// -19.
		device.handleMessage(-12, "010602000000F7");
		assertEquals(-19, sent.get(1).getCode());
	}

	@Test
	public void statusBeforeAnyTestLeavesNoMeasurement() {
		// With no test started, a status reply leaves getMeasure() null and raises STANDY_BY.
		device.handleMessage(1, reply("0000" + "0064"));
		assertNull(device.getMeasure());
		assertEquals(DeviceController.DeviceEvent.STANDY_BY, events.get(events.size() - 1));
	}
}
