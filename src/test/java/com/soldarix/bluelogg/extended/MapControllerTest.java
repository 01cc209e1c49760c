/*
 * Robolectric test of MapController on a host without Google Play services. Opening the map for a
 * point must stop at the services check. The main looper is idled so the check runs, and the only
 * shown dialog must be its alert, not the map dialog with the snapshot button.
 */
package com.soldarix.bluelogg.extended;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Looper;

import androidx.fragment.app.FragmentActivity;

import com.sourcetronic.remote.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;

/** Map job on a host without Google Play services: the availability check shows its error. */
@RunWith(RobolectricTestRunner.class)
public class MapControllerTest {

    @Test
    public void missingPlayServicesShowsTheErrorDialogInsteadOfTheMap() {
        FragmentActivity activity = Robolectric.setupActivity(FragmentActivity.class);
        MapController map = new MapController(activity);

        map.openWithMarker(new File(activity.getFilesDir(), "object_A_map.jpg"),
                new GpsPoint("A", -46.63, -23.55, "812", "4.0"));
        // Idling lets any work posted to the main looper run before the dialogs are read.
        shadowOf(Looper.getMainLooper()).idle();

        Dialog shown = ShadowDialog.getLatestDialog();
        assertTrue(shown.isShowing());
        assertTrue(shown instanceof AlertDialog);
        assertNull(shown.findViewById(R.id.btn_snapshot));
        // A single shown dialog means the map dialog never opened beside the error.
        assertEquals(1, ShadowDialog.getShownDialogs().size());
    }
}
