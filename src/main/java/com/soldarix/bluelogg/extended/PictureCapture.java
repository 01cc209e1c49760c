package com.soldarix.bluelogg.extended;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.DialogInterface.OnDismissListener;
import android.content.res.AssetFileDescriptor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Point;
import android.hardware.Camera;
import android.hardware.Camera.Parameters;
import android.hardware.Camera.PictureCallback;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Looper;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.sourcetronic.remote.R;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;

/**
 * Class to encapsulate the commonly used mechanisms for capturing pictures
 * and displaying pictures
 *
 * The shutter sound is played from the MediaPlayer class
 */

public class PictureCapture {
	private final String tag = "Picture";

	private Activity activity;
	private MediaPlayer mediaPlayer;
	private StateListener listener;
	private File file;

	private double aspectRatio;

	/**
	 * Saves the captured JPEG to the current file. If no file has been set, the picture is
	 * dropped.
	 */
	private PictureCallback pictureCallback = new PictureCallback() {
		@Override
		public void onPictureTaken(byte[] data, Camera cam) {
			if (file == null) {
				return;
			}

			try {
				FileOutputStream fos = new FileOutputStream(file);
				// decodeByteArray returns null for undecodable data. The NPE that follows on the
				// next line is swallowed by the generic catch below, and the stream is left open.
				Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);

				// Landscape bitmaps are rotated 90° so the saved image is always portrait or
				// square.
				if (bitmap.getWidth() > bitmap.getHeight()) {
					bitmap = rotateBitmap(bitmap, 90);
				}

				// Re-encodes at JPEG quality 100, so the file is the rotated bitmap rather than
				// the raw camera bytes.
				bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);

				fos.close();
			} catch (FileNotFoundException e) {
				Log.e("PictureCallback", "File not found: " + e.getMessage());
			} catch (IOException e) {
				Log.e("PictureCallback", "Error accessing file: " + e.getMessage());
			} catch (Exception e) {
				Log.e("PictureCallback", "Error accessing file: " + e.getMessage());
			}
		}
	};

	/**
	 * On API 21 and above the PictureCapture2 subclass is returned. Older devices get this class.
	 */
	public static PictureCapture create() {
		if( Build.VERSION.SDK_INT >= 21 ){
			return new PictureCapture2();
		} else {
			return new PictureCapture();
		}
	}

	Bitmap rotateBitmap(Bitmap bitmap, int gra) {
		int width = bitmap.getWidth();
		int height = bitmap.getHeight();
		Matrix matrix = new Matrix();
		matrix.postRotate(gra);
		// The filter flag is true, so the pixels are bilinear-filtered while rotating.
		Bitmap rotatedBitmap = Bitmap.createBitmap(bitmap, 0, 0, width, height,matrix, true);
		return rotatedBitmap;
	}

	public interface StateListener {
		void onStateChanged(int state);
	}

	/**
	 * Attaches the context and the StateListener. Also prepares the shutter sound
	 * @param activity current activity
	 * @param listenerIn listener notified of state changes
	 */
	public void attach(Activity activity, StateListener listenerIn) {
		this.activity = activity;
		this.listener = listenerIn;

		// On IOException the media player may be left unprepared or null, and capturePicture then
		// calls start on it anyway.
		try {
			// Prepare the shutter sound
			AssetFileDescriptor afd = activity.getAssets().openFd("shutter.mp3");
			mediaPlayer = new MediaPlayer();
			mediaPlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
			mediaPlayer.prepare();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Asynchronously shows the picture in the file passed
	 */
	public void showPictureAsync(File file) {
		// Runs on a new thread that gets its own Looper, so the dialogs there are created off the
		// main thread.
		new Thread(()-> {
			showPictureOnLooper(file);
		}).start();
	}

	public void showPictureWithListenerAsync(File file, OnDismissListener listenerIn) {
		new Thread(()-> {
			showPictureWithListenerOnLooper(file, listenerIn);
		}).start();
	}


	/**
	 * Shows a dialog with the picture or the possibility to take a new picture
	 */
	private void showPictureOnLooper(File file){
		// A Looper must be prepared before creating a Dialog on this thread. Looper.loop then
		// blocks the thread for its whole lifetime.
		Looper.prepare();
		listener.onStateChanged(0);

		// If the file already exists it is previewed; otherwise the camera is opened to create it.
		if (file.exists()) {
			showPreviewDialog("TEST", file, null);
		} else {
			showCaptureDialog(file, null);
		}
		Looper.loop();
	}

	private void showPictureWithListenerOnLooper(File file, OnDismissListener listenerIn){
		Looper.prepare();

		if (file.exists()) {
			showPreviewDialog("TEST", file, listenerIn);
		} else {
			showCaptureDialog(file, listenerIn);
		}
		Looper.loop();
	}

	/**
	 * Shows a preview modal to allow the user to see the end result of the picture.
	 *
	 * Includes a button to allow the user to retake the picture
	 */
	@SuppressLint("SetTextI18n")
	public void showPreviewDialog(String tag, File imageFile, final OnDismissListener dismissListenerIn) {
		this.listener.onStateChanged(0);
		// Stores the file in the shared field, which the retake and picture callbacks both read.
		file = imageFile;

		Dialog dlg = new Dialog(activity, R.style.MyThemeCompat);
		dlg.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dlg.setCanceledOnTouchOutside(false);
		dlg.setContentView(R.layout.dialog_picture_preview);

		if (dlg.getWindow() != null) {
			WindowManager.LayoutParams params = dlg.getWindow().getAttributes();
			params.width = LinearLayout.LayoutParams.MATCH_PARENT;
			params.height = LinearLayout.LayoutParams.MATCH_PARENT;
		}

		// State 1 is reported only once the dialog is visible. State 0 was sent above.
		dlg.setOnShowListener((d) -> onPreviewShown(d));

		Button btnRetake = dlg.findViewById(R.id.btn_new_picture);
		btnRetake.setOnClickListener((v) -> retake(dismissListenerIn, dlg, v));

		ImageView imagePreview = dlg.findViewById(R.id.img_preview);
		// decodeFile returns null for unreadable files, so the preview would be left empty.
		Bitmap bitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
		imagePreview.setImageBitmap(bitmap);

		View btnClose = dlg.findViewById(R.id.btn_close);
		btnClose.setOnClickListener((v)-> dismissWithListener(dismissListenerIn, dlg, v));

		dlg.show();
	}

	public void release(){
		try{
			if( mediaPlayer!= null ) {
				mediaPlayer.release();
			}
		}catch(Exception ex){
			Log.e("Picture Close",ex.toString());
		}
	}



	private static void dismissWithListener(OnDismissListener dismissListener, Dialog dlg, View v) {
		if (dismissListener != null) {
			dlg.setOnDismissListener(dismissListener);
		}
		dlg.dismiss();
	}

	private void onPreviewShown(DialogInterface d) {
		listener.onStateChanged(1);
	}

	/**
	 * Deletes the old picture and opens the capture dialog before dismissing the preview. The
	 * dismiss listener is passed on to the capture dialog, not fired here.
	 */
	private void retake(OnDismissListener dismissListenerIn, Dialog dlg, View v) {
		// Delete previous file
		if (file.exists()) {
			file.delete();
		}
		showCaptureDialog(file, dismissListenerIn);
		dlg.dismiss();
	}

	/**
	 * Shows the dialog with the preview of the camera based on the width of the device
	 *
	 * Includes the button to take the picture and the button to restart the camera preview
	 *
	 * @param file The file to save the picture
	 * @param dismissListenerIn Listener for when the dialog is closed manually
	 */
	@SuppressLint("SetTextI18n")
	public void showCaptureDialog(File file, final OnDismissListener dismissListenerIn) {
		listener.onStateChanged(0);
		this.file = file;

		Dialog dlg = new Dialog(activity, R.style.MyThemeCompat);
		dlg.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dlg.setCanceledOnTouchOutside(false);
		dlg.setContentView(R.layout.dialog_picture);

		if (dlg.getWindow() != null) {
			WindowManager.LayoutParams params = dlg.getWindow().getAttributes();
			params.width = LinearLayout.LayoutParams.MATCH_PARENT;
			params.height = LinearLayout.LayoutParams.MATCH_PARENT;
		}

		// openCamera returns null on failure; then no dialog is shown and the picture button is
		// given back (state 1).
		Camera camera = openCamera();
		if (camera == null) {
			listener.onStateChanged(1);
			return;
		}

		Parameters parameters = camera.getParameters();

		// Picture rotation depends on the number of cameras of the device
		if (Camera.getNumberOfCameras() > 1) {
			parameters.setRotation(90);
		} else {
			parameters.setRotation(270);
		}

		// Get device width
		Display display = activity.getWindowManager().getDefaultDisplay();
		Point size = new Point();
		display.getSize(size);


		List<Camera.Size> pictureSizes = parameters.getSupportedPictureSizes();
		// Try to set the resolution default to 640x480
		Camera.Size pictureSize = camera.new Size(640, 480);
		// 640x480 is kept if supported. Otherwise the end of the list with the smaller width is
		// chosen, for example [4000..320] gives 320.
		if (!pictureSizes.contains(pictureSize)) {
			// This assumes the list is sorted by width, ascending or descending, and not empty.
			pictureSize = pictureSizes.get(pictureSizes.get(0).width >= pictureSizes.get(pictureSizes.size() - 1).width ? pictureSizes.size() - 1 : 0);
		}
		parameters.setPictureSize(pictureSize.width, pictureSize.height);

		// Get the preview size
		// The last available preview wider than the device is used
		List<Camera.Size> previewSizes = parameters.getSupportedPreviewSizes();
		// No break, so the last size wider than the screen wins. If none is wider, the preview
		// size and aspectRatio are left unchanged.
		for (Camera.Size previewSize : previewSizes) {
			if (previewSize.width > size.x) {
				parameters.setPreviewSize(previewSize.width, previewSize.height);
				// Calculate aspect ratio
				aspectRatio = (double)previewSize.height/(double)previewSize.width;
				if (aspectRatio < 1.0) {
					aspectRatio = 1/aspectRatio;
				}
			}
		}
		parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);

		// If the parameters are rejected, the camera keeps its previous settings and only a log
		// line is written.
		try {
			camera.setParameters(parameters);
		} catch (Exception e) {
			Log.e(tag, "Set params error");
		}
		// Rotates the on-screen preview to portrait. This is independent of the saved-picture
		// rotation set above.
		camera.setDisplayOrientation(90);

		CameraPreview cameraPreview = new CameraPreview(activity, camera);
		FrameLayout previewFrame = dlg.findViewById(R.id.camera_preview);
		previewFrame.addView(cameraPreview);

		// The frame's width is only known after layout, so the height is fixed once the dialog is
		// shown.
		dlg.setOnShowListener((d) -> adjustPreviewSize(previewFrame, d));

		Button capture = dlg.findViewById(R.id.button_capture);
		Button preview = dlg.findViewById(R.id.btn_preview);
		Button close = dlg.findViewById(R.id.btn_close);

		capture.setOnClickListener((v) -> capturePicture(camera, capture, preview, v));
		preview.setOnClickListener((v) -> resumePreview(camera, capture, preview, v));
		close.setOnClickListener((v) -> closeDialog(dismissListenerIn, dlg, v));

		preview.setVisibility(View.GONE);

		dlg.show();
	}

	private void adjustPreviewSize(FrameLayout previewFrame, DialogInterface dialog) {
		ViewGroup.LayoutParams params = previewFrame.getLayoutParams();
		double widthDouble = previewFrame.getWidth();
		// Height is width times the ratio, for example 720 px × 1.777 ≈ 1280.
		params.height = (int) (widthDouble * aspectRatio);
		previewFrame.setLayoutParams(params);

		listener.onStateChanged(1);
	}

	private Camera openCamera() {
		int numberOfCameras = Camera.getNumberOfCameras();
		Camera camera = null;

		try {
			// With more than one camera, Camera.open() is used, which opens the first back-facing
			// camera. With one camera, id 0 is opened.
			camera = (numberOfCameras > 1 ? Camera.open() : Camera.open(0));
		} catch (Exception e) {
			Log.e("PICTURE", "getCameraInstance " + e.getMessage());
		}

		return camera;
	}

	private static void closeDialog(OnDismissListener dismissListenerIn, Dialog dlg, View v) {
		if (dismissListenerIn != null) {
			dlg.setOnDismissListener(dismissListenerIn);
		}

		dlg.dismiss();
	}

	private static void resumePreview(Camera cam, Button capture, Button preview, View v) {
		cam.startPreview();
		capture.setVisibility(View.VISIBLE);
		preview.setVisibility(View.GONE);
	}

	private void capturePicture(Camera cam, Button capture, Button preview, View v) {
		// takePicture stops the preview, so the preview button is shown to restart it.
		cam.takePicture(null, null, pictureCallback);
		mediaPlayer.start();

		capture.setVisibility(View.GONE);
		preview.setVisibility(View.VISIBLE);
	}

}
