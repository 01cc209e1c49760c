package com.soldarix.bluelogg.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.soldarix.bluelogg.Main;
import com.soldarix.bluelogg.ScreenHost;
import com.soldarix.host.MeterStandIn;
import com.sourcetronic.remote.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.Locale;

/** The MD10KVR screen's jobs, run from Main as the launcher starts it, with a stand-in meter. */
@RunWith(RobolectricTestRunner.class)
public class MdxxkvrScreenTest {

	private MeterStandIn meter;
	private Main main;

	@After
	public void tearDown() {
		ScreenHost.close(main);
	}

	private void connect() {
		// Set before Main starts so the labels are formatted with US conventions for the string
		// asserts.
		Locale.setDefault(Locale.US);
		meter = MdxxkvrHost.pairMeter();
		main = MdxxkvrHost.start();
		// The start button alone can be on before the setup has been read; waiting for Ready too
		// ensures the labels are filled.
		assertTrue(ScreenHost.waitFor(() -> enabled(R.id.bt_start) && status().equals("Ready"), 10000));
	}

	private String text(int id) {
		return ((TextView) main.findViewById(id)).getText().toString();
	}

	private boolean enabled(int id) {
		return main.findViewById(id).isEnabled();
	}

	private String status() {
		return text(R.id.lb_user_message);
	}

	private static String dialogText(Dialog dialog, int id) {
		return ((TextView) dialog.findViewById(id)).getText().toString();
	}

	private ResultPagerAdapter pages() {
		return (ResultPagerAdapter) ((ViewPager) main.findViewById(R.id.pager)).getAdapter();
	}

	/** Confirms the start, and the meter runs test 7: 15 s at 1000 V, 2 GΩ, 476 nA. */
	private void runTest() {
		main.findViewById(R.id.bt_start).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.btn_yes).performClick();
		// Start is written to 0x0400 as 0x20; the live block is only fed after that command lands.
		assertTrue(ScreenHost.waitFor(() -> meter.registers[0x0400] == 0x20, 3000));
		MdxxkvrHost.measure(meter, 0x0001, 15, 7, 2e9f, 1000f, 0x1p-21f);
		// 2e9 Ω is shown as 2.00 GΩ, so this label turning up proves the live block was read.
		assertTrue(ScreenHost.waitFor(() -> text(R.id.lb_resistance).equals("2.00 G\u03a9"), 5000));
	}

	@Test
	public void connectIdentifiesTheMeterAndReadsItsSetup() {
		connect();
		// The meter's request log must contain this exact hex frame.
		assertTrue(meter.requests.contains("010300000001FB"));
		assertEquals("Manual", text(R.id.lb_mode));
		assertEquals("1000 V", text(R.id.lb_defined_voltage));
		// The 1e8 float MdxxkvrHost writes at 0x2011 is shown as 100 MΩ.
		assertEquals("100 M\u03a9", text(R.id.lb_lim));
		assertTrue(enabled(R.id.bt_setup));
		assertTrue(enabled(R.id.bt_voltage));
	}

	@Test
	public void statusPollShowsIconsAcknowledgesChangesAndLocksRemoteControl() {
		connect();
		ImageButton printer = main.findViewById(R.id.bt_printer);
		android.graphics.drawable.Drawable before = printer.getDrawable();
		meter.registers[0x0350] = 0x0002;
		// Flag 0x0002 alone, with no button press, must change the printer icon.
		assertTrue(ScreenHost.waitFor(() -> printer.getDrawable() != before, 3000));

		meter.registers[0x2003] = 1500;
		meter.registers[0x0350] = 0x1000;
		// With 0x1000 set, the screen rereads the setup and clears 0x0350 to 0; the changed 0x2003
		// then shows as 1500 V.
		assertTrue(ScreenHost.waitFor(() -> meter.registers[0x0350] == 0, 3000));
		assertTrue(ScreenHost.waitFor(() -> text(R.id.lb_defined_voltage).equals("1500 V"), 3000));

		// The earlier change must settle with start on again, or the later false could not show
		// the lock.
		assertTrue(ScreenHost.waitFor(() -> enabled(R.id.bt_start), 3000));
		meter.registers[0x0350] = 0x2000;
		assertTrue(ScreenHost.waitFor(() -> ShadowDialog.getLatestDialog() != null, 3000));
		assertEquals(main.getString(R.string.md_remote_control_locked),
				dialogText(ShadowDialog.getLatestDialog(), R.id.dlg_title));
		// Flag 0x2000 locks remote control, so the start and setup buttons go off along with the
		// dialog.
		assertFalse(enabled(R.id.bt_start));
		assertFalse(enabled(R.id.bt_setup));
	}

	@Test
	public void startShowsLiveValuesChartsTableAndFinishes() {
		connect();
		runTest();
		assertEquals("1.00 kV", text(R.id.lb_voltage));
		// 0x1p-21 A is about 476.8 nA, and the label reads 476 nA.
		assertEquals("476 nA", text(R.id.lb_current));
		assertEquals("Test running", status());
		assertEquals(View.VISIBLE, main.findViewById(R.id.result_pass).getVisibility());
		// The blank page's device adapter gains rows from the live values while the test runs.
		assertTrue(ScreenHost.waitFor(() -> pages().getBlankPage().getDeviceAdapter().getCount() > 0, 3000));

		// Clearing the flags ends the test; the changed current shows the block is read again.
		MdxxkvrHost.measure(meter, 0x0000, 15, 7, 2e9f, 1000f, 5e-7f);
		assertTrue(ScreenHost.waitFor(() -> ShadowDialog.getLatestDialog() != null
				&& dialogText(ShadowDialog.getLatestDialog(), R.id.message).equals("Test finished"), 3000));
		assertTrue(enabled(R.id.bt_save));
	}

	@Test
	public void stopWritesTheStopCommandAndEndsTheTest() {
		connect();
		runTest();
		main.findViewById(R.id.bt_stop).performClick();
		// 2 in 0x0400 is the stop command; the screen then ends the test as if the meter had
		// finished it.
		assertTrue(ScreenHost.waitFor(() -> meter.registers[0x0400] == 2, 3000));
		assertTrue(ScreenHost.waitFor(() -> dialogText(ShadowDialog.getLatestDialog(), R.id.message)
				.equals("Test finished"), 3000));
	}

	@Test
	public void voltageDialogWritesTheTestVoltage() {
		connect();
		main.findViewById(R.id.bt_voltage).performClick();
		Dialog dialog = ShadowDialog.getLatestDialog();
		((EditText) dialog.findViewById(R.id.et_number)).setText("2500");
		dialog.findViewById(R.id.bt_save).performClick();
		// The voltage is written to 0x2003, the register the status poll also rereads for the
		// defined voltage.
		assertTrue(ScreenHost.waitFor(() -> meter.registers[0x2003] == 2500, 3000));
		assertTrue(ScreenHost.waitFor(() -> text(R.id.lb_defined_voltage).equals("2500 V"), 3000));
	}

	@Test
	public void printerAndFilterButtonsToggleOnTheMeter() {
		connect();
		main.findViewById(R.id.bt_printer).performClick();
		// The printer writes 4 and the filter 8 to 0x0400; the filter button may be off while the
		// printer command is sent.
		assertTrue(ScreenHost.waitFor(() -> meter.registers[0x0400] == 4, 3000));
		ScreenHost.waitFor(() -> enabled(R.id.bt_filter), 1000);
		main.findViewById(R.id.bt_filter).performClick();
		assertTrue(ScreenHost.waitFor(() -> meter.registers[0x0400] == 8, 3000));
	}

	@Test
	public void testSetupIsWrittenAndReadBack() {
		connect();
		main.findViewById(R.id.bt_setup).performClick();
		assertTrue(main.findViewById(R.id.ui_spn_mode).isShown());
		((Spinner) main.findViewById(R.id.ui_spn_mode)).setSelection(1);
		ScreenHost.waitFor(() -> false, 200);
		// Selecting index 1 switches to Timer, whose time 10:00 matches the 600 that MdxxkvrHost
		// seeds at 0x2023.
		assertEquals("10:00", text(R.id.ui_txw_timer_time));
		main.findViewById(R.id.ui_ibtn_timer_dai_a).performClick();
		Dialog dai = ShadowDialog.getLatestDialog();
		((EditText) dai.findViewById(R.id.et_number)).setText("90");
		dai.findViewById(R.id.bt_save).performClick();
		// The DAI dialog only updates the form; nothing reaches the meter until the form is saved.
		assertEquals("90 s", text(R.id.ui_txw_timer_dai_a));
		main.findViewById(R.id.ui_swt_cap).performClick();
		main.findViewById(R.id.ui_btn_save).performClick();
		// Mode index 1 lands in 0x2002, the DAI value in 0x2026, and the capacitance switch adds
		// bit 0x20 to 0x2000, which MdxxkvrHost seeded as 0x0004.
		assertTrue(ScreenHost.waitFor(() -> meter.registers[0x2002] == 1 && meter.registers[0x2026] == 90
				&& (meter.registers[0x2000] & 0x20) != 0, 3000));
		assertTrue(ScreenHost.waitFor(() -> text(R.id.lb_mode).equals("Timer")
				&& text(R.id.lb_timer).equals("10:00"), 3000));
	}

	@Test
	public void generalSetupSavesToMeterAndPreferencesAndErasesMemory() {
		connect();
		shadowOf(main).clickMenuItem(R.id.options);
		assertTrue(ScreenHost.waitFor(() -> main.findViewById(R.id.spinnerAutoConnection) != null
				&& main.findViewById(R.id.spinnerAutoConnection).isShown(), 3000));
		// With 1000 stored tests the memory gauge reads 75 %.
		assertEquals("75 %", text(R.id.device_memory));
		main.findViewById(R.id.button_memory).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.btn_yes).performClick();
		// Erasing after confirmation zeroes the stored count at 0x0200, and the gauge goes to 100
		// %.
		assertTrue(ScreenHost.waitFor(() -> meter.registers[0x0200] == 0 && text(R.id.device_memory).equals("100 %"), 3000));

		// Zeroed so that a non-zero value after saving proves the save wrote the meter clock.
		meter.registers[0x000C] = 0;
		((Spinner) main.findViewById(R.id.spinnerAutoConnection)).setSelection(1);
		((Spinner) main.findViewById(R.id.spinnerDateFormat)).setSelection(1);
		((Spinner) main.findViewById(R.id.spinnerTimeFormat)).setSelection(1);
		((Spinner) main.findViewById(R.id.spinnerLanguage)).setSelection(2);
		main.findViewById(R.id.buttonSave).performClick();
		assertTrue(ScreenHost.waitFor(() -> meter.registers[0x2000] == 0x000A && meter.registers[0x2001] == 2
				&& meter.registers[0x000C] != 0, 3000));
		// The same save also lands in the BLUELOGG preferences: auto-connect off from selection 1,
		// date format 1 and time format 3.
		assertFalse(main.getSharedPreferences("BLUELOGG", 0).getBoolean("autoConn", true));
		assertEquals(1, main.getSharedPreferences("BLUELOGG", 0).getInt("dateFormat", -1));
		assertEquals(3, main.getSharedPreferences("BLUELOGG", 0).getInt("timeFormat", -1));

		// a date picked on the 12-hour clock keeps the meter's hour: 2020-09-13 15:20 becomes 09-20 15:20
		meter.registers[0x000C] = 0x5F5E;
		// 0x5F5E38A0 is 1,600,010,400 s, 10,400 s past the 12:26:40 start, giving 15:20.
		meter.registers[0x000D] = 0x38A0;
		shadowOf(main).clickMenuItem(R.id.options);
		assertTrue(ScreenHost.waitFor(() -> main.findViewById(R.id.device_time) != null
				&& text(R.id.device_time).equals("03:20"), 3000));
		main.findViewById(R.id.button_date).performClick();
		DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
		// Month 8 is September in DatePicker's zero-based months, so this picks the 20th, seven
		// days later.
		picker.updateDate(2020, 8, 20);
		picker.getButton(DatePickerDialog.BUTTON_POSITIVE).performClick();
		assertTrue(ScreenHost.waitFor(() -> text(R.id.device_date).equals("09/20/2020"), 3000));
		main.findViewById(R.id.buttonSave).performClick();
		// 0x5F5E38A0 plus 604,800 s is 0x5F677320, so 0x000C must hold 0x5F67 and 0x000D 0x7320,
		// with the hour unchanged.
		long week = 0x5F5E38A0L + 7 * 86400;
		assertTrue(ScreenHost.waitFor(() -> meter.registers[0x000C] == (int) (week >> 16)
				&& meter.registers[0x000D] == (int) (week & 0xFFFF), 3000));
	}
}
