/*
 * Drives MeterController the way replies arrive. Each test hands a framed reply with its request
 * code to handleResponse. It then checks the controller's fields, the states reported to its
 * observer and the commands queued through the send callback. The sent and states lists record
 * those outputs in order, so assertions can index them. Coverage spans the setup block and its
 * write-back, the serial and device code, a running test with autosave and follow-up reads, saved
 * result blocks and DisplayFormat labels.
 */
package com.soldarix.meter.display;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.soldarix.meter.Command;
import com.soldarix.meter.HexCodec;

import org.junit.Before;
import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

/** The MPKxx5R rules: replies decoded by SurveyProtocol as MeterController receives them. */
public class SurveyProtocolRulesTest {

	/**
	 * Holds every Command the controller sends, in order, because setUp hands it sent::add as the
	 * sender.
	 */
	private final List<Command> sent = new ArrayList<>();
	/**
	 * Holds every argument the controller passes to its observers, so tests can check which states
	 * occurred.
	 */
	private final List<Object> states = new ArrayList<>();
	private MeterController meter;

	@Before
	public void setUp() {
		meter = new MeterController(sent::add);
		meter.addObserver((o, state) -> states.add(state));
	}

	/** A read reply as Main hands it on: "0103", byte count, data, LRC. */
	private static String reply(String data) {
		return HexCodec.finishFrame("0103" + HexCodec.toHex(data.length() / 2, 2) + data);
	}

	/**
	 * Each int becomes four hex digits, one 16-bit register.
	 */
	private static String words(int... values) {
		StringBuilder hex = new StringBuilder();
		for (int value : values) {
			hex.append(HexCodec.toHex(value, 4));
		}
		return hex.toString();
	}

	/**
	 * Pads the encoded text with '0' up to hexLength digits; 40 digits make a 20-byte field.
	 */
	private static String text(String value, int hexLength) {
		StringBuilder hex = new StringBuilder(HexCodec.encodeText(value));
		while (hex.length() < hexLength) {
			hex.append('0');
		}
		return hex.toString();
	}

	@Test
	public void setupHeaderSetsLanguageTimeFormatAndMaximumAndIsWrittenBackAlike() {
		// autosave, language 0 (bit2), 12 h (bit3), fan, timer on (bit5 clear), BSG, manual (bit15)
		String setup = words(0x805D, 200, 0, 150, 60) + text("MOTOR A", 40);
		// Request code 8 tells the controller that the reply answers the setup read. The words
		// give flags 805D, maximum 200, a zero word, target current 150 and timer 60.
		meter.handleResponse(8, reply(setup));
		assertEquals(0, meter.getLanguage());
		assertEquals(3, meter.getTimeFormat());
		assertEquals(200, meter.maxTarget);
		assertEquals(150, meter.getTargetCurrent());
		assertEquals(60, meter.getTargetTimer());
		assertTrue(meter.isAutoSave() && meter.isCooler() && meter.isTimerEnabled() && meter.isBsgEnabled());
		assertEquals(1, meter.getMode());
		assertEquals("MOTOR A", meter.getRecordData());
		assertTrue(states.contains(MeterController.State.SETUP));

		meter.sendConfig();
		// The written config is the first queued command, and its check byte is cut off before
		// comparing.
		String frame = sent.get(0).getMessage().trim();
		assertEquals(9, sent.get(0).getCode());
		// Only two registers are written from 2000, with four data bytes: the flags word 805D and
		// the maximum 00C8 = 200.
		assertEquals(":01102000000204805D00C8", frame.substring(0, frame.length() - 2));

		meter.setLanguage(1);
		meter.setTimeFormat(4);
		meter.sendConfig();
		frame = sent.get(1).getMessage().trim();
		// Language 1 and time format 4 turn 805D into 8053, which clears bits 2 and 3 and sets bit
		// 1.
		assertEquals("805300C8", frame.substring(15, 23));
		// a target above the maximum is refused, the clamp holds the timer in 15..120 s
		assertTrue(!meter.setTargetCurrent(201) && meter.setTargetCurrent(20));
		meter.setTargetTimer(500);
		// A timer of 500 is clamped to the 120 s ceiling.
		assertEquals(120, meter.getTargetTimer());
	}

	@Test
	public void serialReachesTheDeviceIdentityAndCodeSetsTheMaximum() {
		// A serial reply answering code -9 is expected to queue five commands, the first with code
		// -10 to read the device code.
		meter.handleResponse(-9, reply(words(1234)));
		assertEquals(5, sent.size());
		assertEquals(-10, sent.get(0).getCode());
		// Device code 215 is expected to give maximum 200, and the later 105 lowers it to 100.
		meter.handleResponse(-10, reply(words(215)));
		assertEquals("1234", meter.getDeviceSerial());
		assertEquals(215, meter.getDeviceId());
		assertEquals(200, meter.maxTarget);
		meter.handleResponse(-10, reply(words(105)));
		assertEquals(100, meter.maxTarget);
	}

	@Test
	public void runningStatusGivesShotMeasurementStepsAndAutoSave() {
		meter.setAutoSave(true);
		int flags = 0x0001 | 0x0002 | 0x0008;
		String date = HexCodec.toHex((int) HexCodec.nowSeconds(), 8);
		// The status carries flags 0x000B, elapsed 65 s, words 100 and 0, floats 0.0015, 100 and
		// 2.5, a zero pair, the current time and test number 7.
		String status = words(flags, 65, 100, 0) + HexCodec.floatToHex(0.0015f, 8)
				+ HexCodec.floatToHex(100f, 8) + HexCodec.floatToHex(2.5f, 8) + "00000000" + date + words(7);
		// One coarse and two fine steps are taken before the reply. The first queued command, with
		// code 17, is then expected to write register 0401 with a value beginning 0098.
		meter.incrementCoarse();
		meter.incrementFine();
		meter.incrementFine();
		meter.handleResponse(1, reply(status));
		assertTrue(states.contains(MeterController.State.TEST_RUNNING));
		assertTrue(states.contains(MeterController.State.TEST_STARTING));
		assertTrue(states.contains(MeterController.State.RT_TEST_NUM));
		assertEquals(7, meter.getTestNumber());
		Measurement m = meter.getLatestMeasurement();
		// 65 elapsed seconds print as 01:05.
		assertEquals("01:05", m.formatTime());
		assertEquals("OVER", m.formatValue());
		assertEquals("100 A", m.formatCurrentValue());
		assertEquals("2.5 A", m.formatCurrentOrDash(true));
		assertEquals(2, sent.size());
		assertEquals(17, sent.get(0).getCode());
		assertTrue(sent.get(0).getMessage().startsWith(":010604010098"));
		// The second queued command reads fifteen registers from 0350.
		assertEquals(":01030350000F9A\r\n", sent.get(1).getMessage());

		// A status word of 0 ends the test and queues a code-16 read. The reply 10 to that read
		// then leads to a read of twelve registers at 801C.
		meter.handleResponse(1, reply(words(0)));
		assertTrue(states.contains(MeterController.State.TEST_FINISHED));
		assertEquals(16, sent.get(2).getCode());
		meter.handleResponse(16, reply(words(10)));
		assertEquals(":0103801C000C54\r\n", sent.get(3).getMessage());
	}

	@Test
	public void savedResultBlocksFillOneMeasurement() {
		// CC carries the flags word 0040 (bit 6 set), resistance 0.25 and status 02. CD carries
		// 00, elapsed 0x0041 = 65 and current 150. CE carries the loop current 3.5.
		String cc = "CC" + "0040" + HexCodec.floatToHex(0.25f, 8) + "02";
		String cd = "CD" + "00" + "0041" + HexCodec.floatToHex(150f, 8);
		String ce = "CE" + HexCodec.floatToHex(3.5f, 8) + "000000";
		meter.handleResponse(-20, reply(cc + cd + ce));
		Measurement m = meter.getBlockResult();
		assertEquals(0.25, m.getResistance(), 1e-6);
		assertEquals(2, m.getStatus());
		assertEquals(65, m.getElapsedSeconds());
		assertEquals(150.0, m.getCurrent(), 1e-6);
		assertEquals(3.5, m.getLoopCurrent(), 1e-6);
		assertTrue(states.contains(MeterController.State.SAVED_MEASUREMENT));
		// After the saved measurement, the last state reported is standby.
		assertEquals(MeterController.State.STANDY_BY, states.get(states.size() - 1));

		// BSG off (bit6 clear): the loop current is marked missing
		meter.handleResponse(-20, reply("CC" + "0000" + HexCodec.floatToHex(0.25f, 8) + "00"));
		assertEquals(-1.0, meter.getBlockResult().getLoopCurrent(), 0);
		// A resistance of -1 prints as the placeholder.
		assertEquals("- - -", new Measurement(0, -1, 0, 0, 0).formatValue());
	}

	@Test
	public void displayFormatLanguageAndUnitEdges() {
		// "PT-br", "pt" and "es" have their own texts, while "de" gets the English one. Label 3 is
		// empty in English.
		assertEquals("Aguarde", DisplayFormat.getLocalizedLabel(1, "PT-br"));
		assertEquals("Aguardar", DisplayFormat.getLocalizedLabel(1, "es"));
		assertEquals("Wait", DisplayFormat.getLocalizedLabel(1, "de"));
		assertEquals("LOW", DisplayFormat.getLocalizedLabel(4, "pt"));
		assertEquals("", DisplayFormat.getLocalizedLabel(3, "en"));
		// 0.002 Ω still shows as 2000.0 µΩ and 0.3 as 300.00 mΩ. Only above 0.3 does the value
		// move to Ω with three decimals.
		assertEquals("2000.0 \u00b5\u03a9", DisplayFormat.formatResistance(0.002));
		assertEquals("300.00 m\u03a9", DisplayFormat.formatResistance(0.3));
		assertEquals("0.300 \u03a9", DisplayFormat.formatResistance(0.3001));
		// 20 keeps one decimal, 20.7 drops to whole amps by truncation, and a negative current
		// clamps to 0.0 A.
		assertEquals("20.0 A", DisplayFormat.formatCurrent(20));
		assertEquals("20 A", DisplayFormat.formatCurrent(20.7));
		assertEquals("0.0 A", DisplayFormat.formatCurrent(-2));
		// Only the length is compared because the date is the current one; style 2 must give ten
		// characters.
		assertEquals("dd/MM/yyyy".length(), DisplayFormat.formatDateStyle(2, new java.util.Date()).length());
	}
}
