/*
 * Robolectric tests of PictureCapture, using camera shadows and native graphics. A capture is
 * created and attached to an activity with a listener that logs state codes, then asked to show
 * the camera dialog for a target file. One test makes every camera open fail. The other takes a
 * picture, decodes the saved file, previews it and retakes it.
 */
package com.soldarix.bluelogg.extended;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Camera;
import android.os.Looper;
import android.widget.ImageView;

import androidx.fragment.app.FragmentActivity;

import com.soldarix.host.ShadowCameraDevice;
import com.sourcetronic.remote.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/** Photo job: the camera dialog takes a picture, saves it as a portrait JPEG, then previews it. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = ShadowCameraDevice.class)
public class PictureCaptureTest {

    @After
    public void tearDown() {
        // ShadowCamera keeps camera info in static state, so it is cleared after each test.
        ShadowCamera.clearCameraInfo();
    }

    /** A camera that another app holds: every open fails. */
    @Implements(Camera.class)
    public static class BusyCamera extends ShadowCamera {
        @Implementation
        protected static Camera open(int cameraId) {
            throw new RuntimeException("Fail to connect to camera service");
        }
    }

    @Test
    @Config(shadows = BusyCamera.class)
    public void aBusyCameraGivesThePictureButtonBack() {
        // The media player shadow is given a 300 ms clip for any source, so the shutter sound can
        // play.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(300, 0));
        FragmentActivity activity = Robolectric.setupActivity(FragmentActivity.class);
        List<Integer> states = new ArrayList<>();
        PictureCapture capture = PictureCapture.create();
        capture.attach(activity, states::add);
        capture.showCaptureDialog(new File(activity.getFilesDir(), "object_A_test-1_picture.jpg"), null);
        // A failed open still reports 0 and then 1, the pair that gives the screen its picture
        // button back.
        assertEquals(List.of(0, 1), states);
    }

    @Test
    public void pictureIsTakenSavedAndPreviewed() {
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        ShadowCamera.addCameraInfo(0, back);
        // The shutter sound asset is known to the media player shadow.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(300, 0));
        FragmentActivity activity = Robolectric.setupActivity(FragmentActivity.class);
        List<Integer> states = new ArrayList<>();
        PictureCapture capture = PictureCapture.create();
        capture.attach(activity, states::add);
        File file = new File(activity.getFilesDir(), "object_A_test-1_picture.jpg");

        capture.showCaptureDialog(file, null);
        // Idling lets the camera dialog come up before it is read.
        shadowOf(Looper.getMainLooper()).idle();
        Dialog camera = ShadowDialog.getLatestDialog();
        assertTrue(camera.isShowing());
        camera.findViewById(R.id.button_capture).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        // The picture is decoded from the file itself, and a height greater than the width shows
        // it was saved as portrait.
        Bitmap saved = BitmapFactory.decodeFile(file.getAbsolutePath());
        assertNotNull(saved);
        assertTrue(saved.getHeight() > saved.getWidth());
        // The first state is 0, and a 1 follows later.
        assertEquals(0, (int) states.get(0));
        assertTrue(states.contains(1));

        // With the file there, the screen's next photo tap shows it with "retake".
        capture.showPreviewDialog("TEST", file, null);
        shadowOf(Looper.getMainLooper()).idle();
        Dialog preview = ShadowDialog.getLatestDialog();
        ImageView image = preview.findViewById(R.id.img_preview);
        // The preview's bitmap has the same width as the saved picture.
        assertEquals(saved.getWidth(), ((BitmapDrawable) image.getDrawable()).getBitmap().getWidth());
        // Retake deletes the file and opens the camera dialog again, which is recognised by its
        // camera_preview view.
        preview.findViewById(R.id.btn_new_picture).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(!file.exists());
        assertTrue(ShadowDialog.getLatestDialog().findViewById(R.id.camera_preview) != null);
        capture.release();
    }
}
