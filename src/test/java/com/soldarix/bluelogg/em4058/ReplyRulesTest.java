package com.soldarix.bluelogg.em4058;

import static com.soldarix.bluelogg.ScreenHost.text;
import static com.soldarix.bluelogg.em4058.Em4058Host.idle;
import static com.soldarix.bluelogg.em4058.Em4058Host.until;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.soldarix.host.MeterStandIn;
import com.sourcetronic.remote.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** How the screen reads the meter's replies: stored records, and replies it must not take. */
@RunWith(RobolectricTestRunner.class)
public class ReplyRulesTest {
	private MeterStandIn meter;
	private EM4058 em;

	@Before
	public void setUp() {
		Em4058Host.preparePhone(true);
		meter = MeterStandIn.pair("EM4058-1234", Em4058Host.MAC);
		meter.setText(2, 5, "EM4058");
		meter.registers[0x2003] = 2;
		meter.registers[0x0344] = 80;
		meter.registers[0x0345] = 240;
		em = Em4058Host.start("1234").get();
		until(() -> text(em, R.id.lb_user_message).equals(em.getString(R.string.ready)), 5000);
	}

	@After
	public void tearDown() {
		Em4058Host.close(em);
	}

	/**
	 * Copies each four-register pack to 0x8000 + 4 × index, so a third pack would start at 0x8008,
	 * and writes the pack count to 0x0200. It must run before the test that reads them.
	 */
	private void store(int[]... packs) {
		for (int p = 0; p < packs.length; p++) {
			System.arraycopy(packs[p], 0, meter.registers, 0x8000 + 4 * p, 4);
		}
		meter.registers[0x0200] = packs.length;
	}

	private void runTest(int number) {
		Em4058Host.runTest(em, meter, number);
	}

	private ListView results() {
		return (ListView) ((ViewGroup) em.findViewById(R.id.container_results)).getChildAt(0);
	}

	private String unitOfRow(int row) {
		ListView list = results();
		// populateItems makes the list build its row views; without it getChildAt has no row to
		// read the unit label from.
		shadowOf(list).populateItems();
		return ((TextView) list.getChildAt(row).findViewById(R.id.em4058_table_item_measure_unity)).getText().toString();
	}

	@Test
	public void resistivityRecordGivesOhmMetresAndItsRodDistance() {
		store(new int[] {0xCA00, 0x011E, 0x0E0D, 0x0C1A}, new int[] {0xCC05, 0x0064, 0x447A, 0x0000});
		runTest(1);
		assertEquals("1000 Ω.m", text(em, R.id.lb_resistance));
		TestFileManager.Reading row = (TestFileManager.Reading) results().getItemAtPosition(0);
		assertEquals("5 m", row.getDistance());
		assertEquals(em.getString(R.string.soil_resistivity), row.getType());
		assertEquals("ρ=", unitOfRow(0));

		// The second pair differs from the first only in the second word of the first pack and the
		// first word of the second. That change turns ohm-metres into ohms and the distance into
		// "Rx".
		store(new int[] {0xCA00, 0x021E, 0x0E0D, 0x0C1A}, new int[] {0xCC00, 0x0064, 0x447A, 0x0000});
		runTest(2);
		assertEquals("1000 Ω", text(em, R.id.lb_resistance));
		assertEquals("Rx", ((TestFileManager.Reading) results().getItemAtPosition(1)).getDistance());
		assertEquals("R=", unitOfRow(1));
	}

	@Test
	public void walkWithoutHeaderStopsAfterNinePacksAndAddsNoRow() {
		// Twelve packs of one kind are stored, and the screen must read only nine of them and add
		// no row.
		int[][] packs = new int[12][];
		for (int p = 0; p < packs.length; p++) {
			packs[p] = new int[] {0xCD05, 0x0064, 0x4170, 0x0000};
		}
		store(packs);
		runTest(3);
		// Pack reads are told apart from other polls by their request prefix.
		long packReads = meter.requests.stream().filter(r -> r.startsWith("01038")).count();
		assertEquals(9, packReads);
		assertEquals(0, results().getCount());
	}

	@Test
	public void replyWithWrongChecksumIsNotTaken() throws Exception {
		until(() -> text(em, R.id.lb_voltage).equals("24.0 V"), 3000);
		// With automatic answers off, the test waits for a new request so that the injected reply
		// answers it.
		meter.answering = false;
		int asked = meter.requests.size();
		until(() -> meter.requests.size() > asked, 3000);
		meter.inject(":0103060000000A00F0FF\r\n"); // battery 10 %, checksum wrong
		idle(300);
		// The battery icon keeps its earlier 80 % picture, so the bad reply was dropped. The next
		// reply differs only in its last byte, and it is taken.
		ImageView battery = em.findViewById(R.id.ic_battery);
		assertEquals(R.drawable.bat_80, shadowOf(battery.getDrawable()).getCreatedFromResId());
		int again = meter.requests.size();
		until(() -> meter.requests.size() > again, 3000);
		meter.inject(":0103060000000A00F0FC\r\n");
		idle(300);
		assertEquals(R.drawable.bat_10, shadowOf(battery.getDrawable()).getCreatedFromResId());
	}
}
