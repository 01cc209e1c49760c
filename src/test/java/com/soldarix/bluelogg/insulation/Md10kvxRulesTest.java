/*
 * Checks the rules the insulation-tester activity applies. These cover how it shows live readings,
 * PI, DAI and SVT results in each mode, how it formats values, and how TestSession saves, lists,
 * loads and deletes a test table. The live-reading tests write the status and setup registers
 * before starting the activity, so followMeterTest can wait first for the ready message and then
 * for the running message. The formatting and table tests only create the activity, never start
 * it, so no connection is made.
 */
package com.soldarix.bluelogg.insulation;

import static com.soldarix.bluelogg.ScreenHost.text;
import static com.soldarix.bluelogg.insulation.Md10kvxHost.FLAGS;
import static com.soldarix.bluelogg.insulation.Md10kvxHost.idle;
import static com.soldarix.bluelogg.insulation.Md10kvxHost.status;
import static com.soldarix.bluelogg.insulation.Md10kvxHost.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.soldarix.bluelogg.ScreenHost;
import com.soldarix.bluelogg.extended.ExtendedRecord;
import com.soldarix.host.MeterStandIn;
import com.sourcetronic.remote.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/** The rules the MD10KVx jobs rest on: status decoding, PI/DAI/SVT, value units, saved tables. */
@RunWith(RobolectricTestRunner.class)
public class Md10kvxRulesTest {
    private MeterStandIn meter;
    private MD10KVx md;

    @Before
    public void setUp() {
        meter = Md10kvxHost.pairMeter();
    }

    @After
    public void tearDown() {
        Md10kvxHost.close(md);
    }

    /** The screen, connected, following a test that the meter runs. */
    private void followMeterTest() {
        // The registers must already describe a running test before this is called. Otherwise the
        // wait for the running message times out.
        md = Md10kvxHost.start().get();
        until(() -> text(md, R.id.lb_user_message).equals(md.getString(R.string.md_equipment_ready)), 6000);
        until(() -> text(md, R.id.lb_user_message).equals(md.getString(R.string.md_test_running)), 4000);
    }

    @Test
    public void svtModeShowsSvtInsteadOfPiAndAZeroDaiAsUnknown() {
        // Mode 1 with limit 0 makes the screen's mode label read SVT1.
        Md10kvxHost.setup(meter, 40, 1, 0); // SVT1
        ScreenHost.putFloat(meter.registers, FLAGS + 12, 2.5f); // PI
        ScreenHost.putFloat(meter.registers, FLAGS + 14, 3.75f); // SVT
        ScreenHost.putFloat(meter.registers, FLAGS + 16, 0f); // DAI
        // In SVT mode the SVT value is shown and PI is blanked even though a PI of 2.5 is present.
        // A DAI of 0 is shown as ???.
        status(meter, 0x61, 30, 2.5e9f, 1000f, 4e-7f);
        followMeterTest();
        until(() -> text(md, R.id.lb_result_svt).equals("3.75"), 3000);
        assertEquals("???", text(md, R.id.lb_result_dai));
        assertEquals("- - -", text(md, R.id.lb_result_pi));
        assertEquals("SVT1", text(md, R.id.lb_svt));
    }

    @Test
    public void readingWithNoCurrentIsSaturatedAndLowVoltageKeepsTheLastValue() {
        status(meter, 1, 2, 3e9f, 1500f, 5e-7f);
        followMeterTest();
        until(() -> text(md, R.id.lb_voltage).equals("1.50 kV"), 3000);
        // A reading with 0 A shows the saturated resistance with no space before TΩ, unlike
        // formatResistance. At 5 V the voltage label keeps the previous 1.50 kV.
        status(meter, 1, 3, 5e12f, 5f, 0f);
        until(() -> text(md, R.id.lb_time_elapsed).equals("00:03"), 3000);
        idle(300);
        assertEquals(">10TΩ", text(md, R.id.lb_resistance));
        assertEquals("0 nA", text(md, R.id.lb_current));
        assertEquals("1.50 kV", text(md, R.id.lb_voltage));
    }

    @Test
    public void valuesAreShownInTheirUnitsTruncated() {
        // Creating the activity without starting it is enough for the formatters and opens no
        // connection.
        md = Robolectric.buildActivity(MD10KVx.class, Md10kvxHost.launchIntent()).create().get();
        assertEquals("1.50 TΩ", md.formatResistance(1.5e12f));
        assertEquals(">10 TΩ", md.formatResistance(2e13f));
        assertEquals("2.50 GΩ", md.formatResistance(2.5e9f));
        // The values are truncated, not rounded. So 12.39e9 becomes 12.3 GΩ, 9.879e6 becomes 9.87
        // MΩ and 2.345e-6 becomes 2.34 µA.
        assertEquals("12.3 GΩ", md.formatResistance(12.39e9f));
        assertEquals("500 MΩ", md.formatResistance(5e8f));
        assertEquals("9.87 MΩ", md.formatResistance(9.879e6f));
        assertEquals("2.34 µA", md.formatCurrent(2.345e-6f));
        assertEquals("400 nA", md.formatCurrent(4e-7f));
        // Currents far below a nanoamp show as 0 nA.
        assertEquals("0 nA", md.formatCurrent(5e-13f));
        // The voltage is cut down to tens, so 1234.5 becomes 1230.
        assertEquals(1230f, md.normalizeVoltage(1234.5f), 0f);
    }

    @Test
    public void savedTestTableRoundTrip() {
        md = Robolectric.buildActivity(MD10KVx.class, Md10kvxHost.launchIntent()).create().get();
        // The table name joins the model, serial, test number and date with underscores. Listing
        // splits the date part back into a day/month/year date and an hours:minutes time.
        TestSession session = new TestSession(md);
        session.setModel("MD10KVX");
        session.setSerial("1234");
        session.setTestNumber("42");
        session.setDate("2026_12_13_0930");
        session.setPi("2.5");
        session.setDai("1.25");
        session.setCapacitance("47 nF");
        session.addResult("5000", "2.5E9", "1000.0", "4.0E-7");
        session.addResult("10000", "2.6E9", "1000.0", "3.8E-7");
        session.saveRecord();

        List<ExtendedRecord> records = session.listRecords();
        assertEquals(1, records.size());
        ExtendedRecord record = records.get(0);
        assertEquals("MD10KVX_1234_42_2026_12_13_0930", record.tableName);
        assertEquals("42", record.testNumber);
        assertEquals("13/12/2026", record.date);
        assertEquals("09:30", record.time);

        TestSession loaded = new TestSession(md);
        loaded.loadRecord(record.tableName);
        assertEquals("1234", loaded.getSerial());
        assertEquals("2.5", loaded.getPi());
        assertEquals("1.25", loaded.getDai());
        assertEquals("47 nF", loaded.getCapacitance());
        assertEquals("13/12/2026 09:30", loaded.getDisplayDateTime());
        List<String> rows = new ArrayList<>();
        for (TestSession.TestResult r : loaded.getResults()) {
            rows.add(r.getFirst() + " " + r.getSecond() + " " + r.getThird() + " " + r.getFourth());
        }
        // Result rows come back in the order they were added, with each value unchanged as the
        // same string.
        assertEquals(List.of("5000 2.5E9 1000.0 4.0E-7", "10000 2.6E9 1000.0 3.8E-7"), rows);

        loaded.deleteRecord(record.tableName);
        // The delete is checked through the first session, which shows that it removes the table
        // itself and not only the loaded copy.
        assertFalse(session.listRecords().stream().anyMatch(r -> r.tableName.equals(record.tableName)));
    }
}
