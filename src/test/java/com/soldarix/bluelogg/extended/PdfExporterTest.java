/*
 * Robolectric test of PdfExporter's voice-note dialog, with the microphone shadow in place. The
 * dialog records into the file set beforehand, plays it back through the media player shadow, and
 * on close hands the file to the listener. Along the way its buttons switch between record, stop
 * and play states.
 */
package com.soldarix.bluelogg.extended;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.soldarix.host.ShadowMicrophone;
import com.sourcetronic.remote.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** Voice note of the Main screens: record into the screen's file, play it back, hand it over. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowMicrophone.class)
public class PdfExporterTest {

    @Test
    public void voiceNoteIsRecordedPlayedAndHandedToTheScreen() {
        FragmentActivity activity = Robolectric.setupActivity(FragmentActivity.class);
        File file = new File(activity.getFilesDir(), "object_A_test-3_annotation.3gp");
        // The file's media info is registered as 1000 ms long; the dialog shows this as "1 s", and
        // playback ends after it.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file.getAbsolutePath()),
                new ShadowMediaPlayer.MediaInfo(1000, 0));
        List<File> saved = new ArrayList<>();
        PdfExporter exporter = new PdfExporter(activity);
        exporter.setListener(saved::add);
        exporter.setFile(file);

        exporter.show("A");
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Play starts disabled because no recording exists yet.
        assertFalse(dialog.findViewById(R.id.btn_play).isEnabled());
        dialog.findViewById(R.id.btn_record).performClick();
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.btn_stop_recording).getVisibility());
        // Closing is blocked while recording.
        assertFalse(dialog.findViewById(R.id.btn_close_dlg).isEnabled());
        dialog.findViewById(R.id.btn_stop_recording).performClick();
        assertTrue(file.exists());
        assertEquals("1 s", ((TextView) dialog.findViewById(R.id.txt_duration)).getText().toString());

        dialog.findViewById(R.id.btn_play).performClick();
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.btn_stop).getVisibility());
        // Recording is blocked during playback. Two idle seconds outlast the 1000 ms clip, after
        // which play and record return.
        assertFalse(dialog.findViewById(R.id.btn_record).isEnabled());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.btn_play).getVisibility());
        assertTrue(dialog.findViewById(R.id.btn_record).isEnabled());

        dialog.findViewById(R.id.btn_close_dlg).performClick();
        // Closing hands the recorded file over once.
        assertEquals(1, saved.size());
        assertEquals(file, saved.get(0));
        exporter.show("A");
        // With the file present, showing again enables play at once; the check reads the dialog
        // fetched at the first show.
        assertTrue(dialog.findViewById(R.id.btn_play).isEnabled());
    }
}
