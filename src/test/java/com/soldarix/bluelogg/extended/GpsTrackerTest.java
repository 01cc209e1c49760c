/*
 * Robolectric tests of GpsTracker's callbacks and dialogs. setUp grants fine and coarse location,
 * allows and enables GPS, and builds a tracker whose callback logs each code and data array. The
 * tests start tracking, then feed a fix or let time pass on the main looper. They check the logged
 * codes and the latest dialog.
 */
package com.soldarix.bluelogg.extended;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.Context;
import android.location.LocationManager;
import android.os.Looper;
import android.provider.Settings;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.soldarix.bluelogg.ScreenHost;
import com.sourcetronic.remote.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** GPS job: a fix from the location manager reaches the screen's callback and the details. */
@RunWith(RobolectricTestRunner.class)
public class GpsTrackerTest {

    private FragmentActivity activity;
    /**
     * Codes and data arrays, in the order the tracker delivered them.
     */
    private final List<Integer> codes = new ArrayList<>();
    private final List<String[]> results = new ArrayList<>();
    private GpsTracker tracker;

    @Before
    public void setUp() {
        activity = Robolectric.setupActivity(FragmentActivity.class);
        shadowOf(activity.getApplication()).grantPermissions(
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        Settings.Secure.putString(activity.getContentResolver(),
                Settings.Secure.LOCATION_PROVIDERS_ALLOWED, "gps,network");
        shadowOf((LocationManager) activity.getSystemService(Context.LOCATION_SERVICE))
                .setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        tracker = new GpsTracker((code, data) -> {
            codes.add(code);
            results.add(data);
        }, activity);
    }

    @Test
    public void fixReachesTheCallbackAndTheDetailsDialog() {
        assertTrue(tracker.startTracking());
        ScreenHost.simulateFix((LocationManager) activity.getSystemService(Context.LOCATION_SERVICE), -23.5505199, -46.6333099, 812.9, 4.0f);
        // Idling the main looper delivers the fix to the tracker.
        shadowOf(Looper.getMainLooper()).idle();

        // Code 0 comes when tracking starts and 1 comes with the fix. The data are longitude,
        // latitude, altitude in whole metres and accuracy, with coordinates cut to six decimals:
        // -23.5505199 becomes -23.550519 and 812.9 becomes 812.
        assertEquals(List.of(0, 1), codes);
        assertArrayEquals(new String[] {"-46.633309", "-23.550519", "812", "4.0"}, results.get(1));
        Dialog details = ShadowDialog.getLatestDialog();
        assertEquals("-23.550519", ((TextView) details.findViewById(R.id.latitude)).getText().toString());
        // No second delivery once the fix was handed over.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));
        // After 31 idle seconds, long enough for the timeout in noFixShowsTheTimeoutDialog, the
        // log still holds only the two codes.
        assertEquals(2, codes.size());
    }

    @Test
    public void approximateLocationAloneDoesNotStartTracking() {
        // With only coarse location granted, startTracking refuses and no code is sent.
        shadowOf(activity.getApplication()).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        assertFalse(tracker.startTracking());
        assertEquals(List.of(), codes);
    }

    @Test
    public void noFixShowsTheTimeoutDialog() {
        assertTrue(tracker.startTracking());
        // With no fix, 31 idle seconds bring the timeout dialog, and only the start code has been
        // sent.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));

        Dialog timeout = ShadowDialog.getLatestDialog();
        assertTrue(timeout.isShowing());
        assertEquals(activity.getString(R.string.gps_timeout),
                ((TextView) timeout.findViewById(R.id.dlg_title)).getText().toString());
        assertEquals(List.of(0), codes);
    }

    @Test
    public void storedFixIsShownWithUnitsOnceAndReplaceStartsANewFix() {
        // Stored values are shown as given, so the altitude keeps its "812 m", while the accuracy
        // gets "±" before it and " m" after it.
        tracker.showGpsDetails(new String[] {"-46.633309", "-23.550519", "812 m", "4.0"});
        Dialog stored = ShadowDialog.getLatestDialog();
        assertEquals("812 m", ((TextView) stored.findViewById(R.id.altitude)).getText().toString());
        assertEquals("\u00B14.0 m", ((TextView) stored.findViewById(R.id.accuracy)).getText().toString());

        // Confirming closes the dialog and starts tracking again, which logs code 0.
        stored.findViewById(R.id.btn_yes).performClick();
        assertTrue(!stored.isShowing());
        assertEquals(List.of(0), codes);
    }
}
