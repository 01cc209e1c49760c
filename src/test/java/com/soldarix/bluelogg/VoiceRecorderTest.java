/*
 * Drives a VoiceRecorder through one record-and-play cycle. The output file is named from the
 * folder, an object name and a test number. Recording runs under ShadowMicrophone, and playback
 * runs on the main looper. A listener writes down each state change, so the test checks the full
 * order of recording and playback events.
 */
package com.soldarix.bluelogg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.soldarix.host.ShadowMicrophone;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** Voice note of EM4058 and MD10KVx: recorded to the object's annotation file and played. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowMicrophone.class)
public class VoiceRecorderTest {

    /**
     * Each test gets a fresh folder, which JUnit deletes afterwards.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void voiceNoteIsRecordedToTheObjectFileAndPlayedBack() {
        List<String> events = new ArrayList<>();
        VoiceRecorder recorder = new VoiceRecorder();
        recorder.setListener(new RecordingListener() {
            @Override
            public void onRecordingChanged(boolean recording) {
                events.add("rec " + recording);
            }

            @Override
            public void onPlaybackChanged(boolean playing) {
                events.add("play " + playing);
            }
        });
        // Only the ends of the file name are asserted: it starts with object_ and ends with the
        // test number 12 inside _test-12_annotation.3gp.
        recorder.setOutputFor(folder.getRoot(), "Pole 7", "12");
        File expected = new File(recorder.getOutputPath());
        assertTrue(expected.getName().startsWith("object_"));
        assertTrue(expected.getName().endsWith("_test-12_annotation.3gp"));

        recorder.startRecording();
        recorder.stopRecording();
        assertTrue(recorder.hasRecording());
        // The shadow player needs media info for a source before it can prepare it; this gives the
        // recording a length of 1000 ms, which getDuration then reports.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(recorder.getOutputPath()),
                new ShadowMediaPlayer.MediaInfo(1000, 0));
        assertEquals(1000, recorder.getDuration());
        recorder.startPlayback();
        // Two seconds of looper time outlasts the one-second clip, so playback completes and the
        // listener hears play false.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));

        assertEquals(List.of("rec true", "rec false", "play true", "play false"), events);
    }
}
