/*
 * Stand-in for the host: the microphone. Robolectric's ShadowMediaRecorder records nothing; this
 * shadow writes, when the recording stops, a silent AMR-NB file (one second) to the output path,
 * so that a voice note exists after recording as on a phone. Tests that record enable it with
 * @Config(shadows = ShadowMicrophone.class).
 */
package com.soldarix.host;

import android.media.MediaRecorder;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaRecorder;

import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

@Implements(MediaRecorder.class)
public class ShadowMicrophone extends ShadowMediaRecorder {

    /** AMR-NB 4.75 kbit/s: a one-byte frame header and 12 bytes of audio per 20 ms. */
    private static final int FRAMES_PER_SECOND = 50;

    @Implementation
    @Override
    protected void stop() {
        super.stop();
        // The file is written only at stop and is always AMR-NB, unlike on a phone's recorder.
        if (getOutputPath() == null) return;
        try (FileOutputStream out = new FileOutputStream(getOutputPath())) {
            out.write("#!AMR\n".getBytes(StandardCharsets.US_ASCII));
            for (int i = 0; i < FRAMES_PER_SECOND; i++) {
                out.write(0x04);
                out.write(new byte[12]);
            }
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }
}
