package com.soldarix.bluelogg.extended;

import android.content.Context;
import android.hardware.Camera;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.io.IOException;

/**
 * A basic Camera preview class
 */

public class CameraPreview extends SurfaceView implements SurfaceHolder.Callback {
    private SurfaceHolder holder;
    private Camera camera;

    /**
     * The camera must already be open. This view releases it when the surface is destroyed, so the
     * same Camera cannot be used afterwards.
     */
    public CameraPreview(Context context, Camera camera) {
        super(context);
        this.camera = camera;

        // Install a SurfaceHolder.Callback so we get notified when the
        // underlying surface is created and destroyed.
        holder = getHolder();
        holder.addCallback(this);
        // deprecated setting
        holder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        // The Surface has been created, now tell the camera where to draw the preview.
        try {
            // If this fails, the error is only logged and the preview stays blank.
            camera.setPreviewDisplay(holder);
            camera.startPreview();
        } catch (IOException e) {
            Log.d("DEBBUG", "Error setting camera preview: " + e.getMessage());
        }
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // After release(), a recreated surface cannot restart the preview with this camera object.
        camera.stopPreview();
        camera.release();
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int w, int h) {
        if (this.holder.getSurface() == null){
            // preview surface does not exist
            return;
        }

        // stop preview before restarting it
        try {
            // Stopping a preview that is not running may throw. The error is logged so the restart
            // below is still attempted.
            camera.stopPreview();
        } catch (Exception e){
            Log.d("DEBBUG", "Error stoping camera preview: " + e.getMessage());
        }

        // restart preview
        try {
            // this.holder comes from getHolder() and is the same holder passed in.
            camera.setPreviewDisplay(this.holder);
            camera.startPreview();

        } catch (Exception e){
            Log.d("DEBBUG", "Error starting camera preview: " + e.getMessage());
        }
    }

}
