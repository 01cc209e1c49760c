/*
 * Runs Main under Robolectric against a paired MeterStandIn and checks its link handling through
 * LinkMain, which swaps the screen controller for RecordingScreen. RecordingScreen writes each
 * call Main makes into a list, so tests assert on call order, link-state numbers, and replies with
 * their codes. The meter answers on its own thread, so runUntil alternates short real sleeps with
 * simulated main-looper time until the wanted entry appears. The cases cover auto-connect, queued
 * requests, idle polling, a reply with wrong check digits, a silent meter, permissions, the
 * options menu and closing by Back.
 */
package com.soldarix.bluelogg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.Menu;
import android.widget.LinearLayout;

import com.soldarix.host.MeterStandIn;
import com.soldarix.meter.Command;
import com.sourcetronic.remote.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

/**
 * Main's link to the stand-in meter, driven through a test-only screen that records what Main
 * hands it.
 */
@RunWith(RobolectricTestRunner.class)
public class MainTest {
    /**
     * Matches the MAC paired in setUp and sent in start()'s intent, so Main opens the link to that
     * meter.
     */
    private static final String MAC = "00:11:22:33:44:70";
    /**
     * The status poll the screen hands Main; the polling and silent-meter tests look for its
     * frame, without the colon and line end, in meter.requests.
     */
    private static final Command POLL = new Command(7, ":010303400002B7\r\n");
    private MeterStandIn meter;
    private Main main;

    /** Main with the recording screen in place of a family's controller. */
    public static class LinkMain extends Main {
        /**
         * Created with the activity, so each test reaches the screen Main talks to through this
         * field.
         */
        final RecordingScreen screen = new RecordingScreen();

        @Override
        protected TestScreen createController() {
            return screen;
        }
    }

    static class RecordingScreen extends TestScreen {
        /**
         * Copy-on-write, so the checks in runUntil can read the list while entries are being added
         * without a concurrent-modification failure.
         */
        final List<String> calls = new CopyOnWriteArrayList<>();
        boolean autoConnect;

        public void clearResults() { calls.add("clearResults"); }
        public void showPage(int page) { calls.add("showPage"); }
        /**
         * setDisplayFormats and prepareMenu record nothing, so they never appear in calls or shift
         * the order asserted in the start test.
         */
        public void setDisplayFormats(int seconds, int total) { }
        public void handleResponse(int code, String frame) { calls.add("handleResponse " + code + " " + frame); }
        public void prepareMenu(Menu menu, int stage) { }
        public void addPanel(LinearLayout panel) { calls.add("addPanel"); }
        public void setAutoConnect(boolean auto) { autoConnect = auto; }
        public Command getStatusPoll() { return POLL; }
        public void onLinkStateChanged(int state) { calls.add("onLinkStateChanged " + state); }
        public void onOptionsSelected() { calls.add("onOptionsSelected"); }
        public void onPermissionGranted(int code) { calls.add("onPermissionGranted " + code); }
        public boolean isAutoConnect() { return autoConnect; }
        public void stop() { calls.add("stop"); }
    }

    @Before
    public void setUp() {
        // Unpairs every meter left by earlier tests before this one is paired.
        MeterStandIn.reset();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT,
                Manifest.permission.BLUETOOTH_SCAN);
        meter = MeterStandIn.pair("DT70KV-0070", MAC);
        // Register 0 answers the -9 read in the queue and LRC tests (0001 in the reply data);
        // register 0x340 answers the status poll (0102 in the reply data).
        meter.registers[0] = 1;
        meter.registers[0x340] = 0x0102;
    }

    private RecordingScreen start() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), LinkMain.class)
                .putExtra("MAC", MAC).putExtra("SERIAL", "0070").putExtra("MODEL", "DT70KV").putExtra("ID", 70);
        // setup() takes the activity through create, start and resume, so Main has built the
        // screen and may have begun connecting before this returns.
        main = Robolectric.buildActivity(LinkMain.class, intent).setup().get();
        return ((LinkMain) main).screen;
    }

    /** Runs the main looper in 10 ms steps, the meter's thread in real time, until done. */
    private static void runUntil(BooleanSupplier done, int maxMillis) {
        // t counts looper time. Each pass checks the condition, sleeps 2 ms of real time for the
        // meter's thread, then moves the main looper on 10 ms. A maxMillis of 3000 allows at most
        // 300 passes.
        for (int t = 0; t < maxMillis && !done.getAsBoolean(); t += 10) {
            try {
                Thread.sleep(2);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        }
    }

    private RecordingScreen connected() {
        RecordingScreen screen = start();
        // State 2 is what every linked test starts from; the assertion's message lists all
        // recorded calls when it is missing.
        runUntil(() -> screen.calls.contains("onLinkStateChanged 2"), 3000);
        assertTrue(screen.calls.toString(), screen.calls.contains("onLinkStateChanged 2"));
        return screen;
    }

    @Test
    public void startBuildsTheScreenAndConnectsWhenAutoConnectIsSaved() {
        RecordingScreen screen = connected();
        // The first five calls: the screen is cleared, paged and given its panel before the link
        // reports states 1 and 2.
        assertEquals(List.of("clearResults", "showPage", "addPanel", "onLinkStateChanged 1", "onLinkStateChanged 2"),
                screen.calls.subList(0, 5));
        // The model label joins the MODEL and SERIAL extras with a space.
        assertEquals("DT70KV 0070", ((android.widget.TextView) main.findViewById(R.id.lb_model)).getText().toString());
    }

    @Test
    public void savedAutoConnectOffLeavesTheLinkClosed() {
        // Written before start() so Main reads autoConn as false while it is created.
        RuntimeEnvironment.getApplication().getSharedPreferences("BLUELOGG", 0).edit()
                .putBoolean("autoConn", false).commit();
        RecordingScreen screen = start();
        // A condition that never holds simply runs 300 ms of looper time, within which state 1
        // must not appear.
        runUntil(() -> false, 300);
        assertFalse(screen.calls.contains("onLinkStateChanged 1"));
    }

    @Test
    public void queuedRequestsGoOutInTurnAndEachReplyComesBackWithItsCode() {
        RecordingScreen screen = connected();
        // Gives the meter text at register 2 for the -3 read to return.
        meter.setText(2, 5, "DT70KV");
        // Both requests are queued at once; the replies must come back in queue order, each paired
        // with the negative code it was sent with.
        main.writeRequest(new Command(-9, ":010300000001FB\r\n"));
        main.writeRequest(new Command(-3, ":010300020005F5\r\n"));
        runUntil(() -> screen.calls.stream().anyMatch(c -> c.startsWith("handleResponse -3")), 2000);
        List<String> replies = screen.calls.stream().filter(c -> c.startsWith("handleResponse -")).toList();
        assertEquals("handleResponse -9 0103020001F9", replies.get(0));
        assertEquals("handleResponse -3 01030A445437304B56FFFFFFFF56", replies.get(1));
    }

    @Test
    public void anIdleLinkPollsWithTheScreensTestData() {
        RecordingScreen screen = connected();
        // No request is queued, so after connecting Main sends the screen's POLL on its own and
        // passes the reply on under code 7.
        runUntil(() -> screen.calls.stream().anyMatch(c -> c.startsWith("handleResponse 7")), 1000);
        assertTrue(meter.requests.contains("010303400002B7"));
        assertTrue(screen.calls.contains("handleResponse 7 01030401020000F5"));
    }

    @Test
    public void aReplyWithABadLrcIsNotHandedOnAndTheRequestIsSentAgain() throws Exception {
        RecordingScreen screen = connected();
        // With answering off the meter still records requests but sends nothing, so the injected
        // frame below is the only reply Main sees.
        meter.answering = false;
        main.writeCommand(new Command(-9, ":010300000001FB\r\n"));
        runUntil(() -> meter.requests.contains("010300000001FB"), 1000);
        // The same reply as the good one in the queue test but ending F8 instead of F9; it must
        // not reach the screen.
        meter.inject(":0103020001F8\r\n");
        runUntil(() -> false, 200);
        assertFalse(screen.calls.stream().anyMatch(c -> c.startsWith("handleResponse")));
        meter.answering = true;
        // Once the meter answers again, the unanswered request goes out again and its good reply
        // reaches the screen under code -9.
        runUntil(() -> screen.calls.stream().anyMatch(c -> c.startsWith("handleResponse")), 1500);
        assertTrue(screen.calls.contains("handleResponse -9 0103020001F9"));
    }

    @Test
    public void aSilentMeterIsDroppedAfterAboutTwoSeconds() {
        RecordingScreen screen = connected();
        meter.answering = false;
        // After the meter falls silent, states 4 and then 5 follow, and at least two polls go out
        // before the drop.
        runUntil(() -> screen.calls.contains("onLinkStateChanged 5"), 3000);
        List<String> states = screen.calls.stream().filter(c -> c.startsWith("onLinkStateChanged")).toList();
        assertEquals(List.of("onLinkStateChanged 1", "onLinkStateChanged 2", "onLinkStateChanged 4", "onLinkStateChanged 5"), states);
        assertTrue(meter.requests.stream().filter("010303400002B7"::equals).count() >= 2);
        int sent = meter.requests.size();
        // Nothing more is sent in the 500 ms after the drop, so polling has stopped with the link.
        runUntil(() -> false, 500);
        assertEquals(sent, meter.requests.size());
    }

    @Test
    public void grantedPermissionGoesOnThroughSetMode() {
        RecordingScreen screen = start();
        // Code 202 asks for coarse location first; the simulated result then grants both location
        // rights.
        main.requestPermissions(202);
        assertEquals(Manifest.permission.ACCESS_COARSE_LOCATION, shadowOf(main).getLastRequestedPermission().requestedPermissions[0]);
        main.onRequestPermissionsResult(202, new String[] {Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.ACCESS_FINE_LOCATION}, new int[] {PackageManager.PERMISSION_GRANTED,
                PackageManager.PERMISSION_GRANTED});
        // A grant sets the static flag and passes the request code on to the screen.
        assertTrue(Main.locationPermission);
        assertTrue(screen.calls.contains("onPermissionGranted 202"));
    }

    @Test
    public void optionsMenuAsksTheScreenForItsSetup() {
        RecordingScreen screen = start();
        // Selecting the options item hands over to the screen, which receives no arguments.
        shadowOf(main).clickMenuItem(R.id.options);
        assertTrue(screen.calls.contains("onOptionsSelected"));
    }

    @Test
    public void backAsksAndYesClosesTheLinkAndTheScreen() {
        RecordingScreen screen = connected();
        // Back shows a confirmation dialog; its yes button closes the link (state 0), stops the
        // screen and finishes Main.
        main.onBackPressed();
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.btn_yes).performClick();
        assertTrue(screen.calls.contains("onLinkStateChanged 0"));
        assertTrue(screen.calls.contains("stop"));
        assertTrue(main.isFinishing());
    }
}
