/*
 * Requests GPS updates from the Android LocationManager, keeps the latest readings as formatted
 * strings, and shows them in dialogs built from shared layouts. startTracking checks permissions,
 * the GPS setting and whether a request is already running, then registers a listener and posts a
 * timeout task on the same Handler. Either the listener or the timeout task ends the request
 * through onLocationFixed, which unregisters, resets the request state, notifies the callback and
 * opens the details dialog. From the timeout dialog the user can keep waiting, which reposts the
 * timeout, or cancel, which ends the request with code 2.
 */
package com.soldarix.bluelogg.extended;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.sourcetronic.remote.R;

import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

/**
 * Obtains a single GPS fix and reports progress through GpsCallback: code 0 when tracking starts,
 * 1 with the data when a fix is delivered, and 2 with null when the user cancels or the request
 * could not be started.
 */
public class GpsTracker {
    /**
     * Codes passed to onGpsResult are 0 when tracking starts, 1 when a fix is delivered and 2 when
     * the request ends without one; data is the four-string fix array for code 1 and null
     * otherwise.
     */
    public interface GpsCallback {
        void onGpsResult(int code, String[] data);
    }

    private final String gpsTag = "GPS";
    /**
     * Holds longitude, latitude, altitude and accuracy as strings at indexes 0 to 3, replaced with
     * a fresh array on each startTracking.
     */
    private String[] gpsData;
    /**
     * Coordinates keep up to six decimals and altitude none, both truncated toward zero rather
     * than rounded.
     */
    private DecimalFormat coordFormat, altitudeFormat;
    private DecimalFormatSymbols formatSymbols;
    private LocationListener locationListener;
    private LocationManager locationManager;
    /**
     * Delay in milliseconds before the timeout task runs; a value of 0 or less means startTracking
     * posts no timeout at all.
     */
    private int timeoutMillis = 30000;
    /**
     * True while a request is active; it blocks a second startTracking and decides whether
     * resuming from the timeout dialog reposts the timer.
     */
    private boolean fixRequested = false;
    /**
     * Float.MAX_VALUE means no location has arrived since the last reset, which the timeout task
     * uses to choose between the timeout dialog and delivering a fix.
     */
    private float bestAccuracy = Float.MAX_VALUE;
    /**
     * A Handler built with no arguments is bound to the Looper of the constructing thread, so both
     * the timeout and the dialogs it opens run there.
     */
    private Handler handler;
    private Activity activity;
    private GpsCallback callback;
    /**
     * The same task is posted by startTracking and resumeTimeoutDialog and removed by
     * onLocationFixed and stopGps.
     */
    private Runnable timeoutTask;

    /**
     * The activity must itself implement GpsCallback, because the cast below throws
     * ClassCastException otherwise.
     */
    public GpsTracker(Activity activity) {
        this.activity = activity;
        this.handler = new Handler();
        this.callback = (GpsCallback) activity;

        this.formatSymbols = new DecimalFormatSymbols(Locale.getDefault());
        // Forcing '.' as the separator keeps coordinates like 40.416775 in the same form whatever
        // the device locale uses.
        this.formatSymbols.setDecimalSeparator('.');

        this.coordFormat = new DecimalFormat("#.######", formatSymbols);
        // Example: with DOWN, 40.4167754 becomes "40.416775" and -3.7037902 becomes "-3.70379",
        // since the optional digits drop the trailing zero.
        this.coordFormat.setRoundingMode(RoundingMode.DOWN);

        this.altitudeFormat = new DecimalFormat("#");
        // Example: an altitude of 657.9 becomes "657" and -12.7 becomes "-12".
        this.altitudeFormat.setRoundingMode(RoundingMode.DOWN);

        timeoutTask = new Runnable() {
            @Override
            public void run() {
                // No reading yet shows the timeout dialog; otherwise the most recent stored
                // reading is delivered as the fix.
                if (bestAccuracy == Float.MAX_VALUE) showTimeoutDialog();
                else onLocationFixed();
            }
        };
    }

    /**
     * Same setup as the other constructor, but with a separate callback, so the activity only
     * serves as the context for dialogs, settings and system services.
     */
    public GpsTracker(GpsCallback cb, Activity activity) {
        this.activity = activity;
        this.handler = new Handler();
        this.callback = cb;

        this.formatSymbols = new DecimalFormatSymbols(Locale.getDefault());
        this.formatSymbols.setDecimalSeparator('.');

        this.coordFormat = new DecimalFormat("#.######", formatSymbols);
        this.coordFormat.setRoundingMode(RoundingMode.DOWN);

        this.altitudeFormat = new DecimalFormat("#");
        this.altitudeFormat.setRoundingMode(RoundingMode.DOWN);

        timeoutTask = new Runnable() {
            @Override
            public void run() {
                if (bestAccuracy == Float.MAX_VALUE) showTimeoutDialog();
                else onLocationFixed();
            }
        };
    }

    private static void dismissOkDialog(Dialog dialog, View v) {
        dialog.dismiss();
    }

    private static void dismissDetailsDialog(Dialog dialog, View v) {
        dialog.dismiss();
    }

    /**
     * Restarts tracking before closing the dialog; a false result from startTracking, such as
     * missing permission, is not reported here.
     */
    private void retryGps(Dialog dialog, View v) {
        startTracking();
        dialog.dismiss();
    }

    private boolean isGpsEnabled() {
        String providers = Settings.Secure.getString(
                activity.getContentResolver(),
                Settings.Secure.LOCATION_PROVIDERS_ALLOWED
        );
        // Checks the comma-separated list of allowed providers held in this secure setting for the
        // GPS provider name.
        return providers.contains("gps");
    }

    private static void dismissCloseDialog(Dialog dialog, View v) {
        dialog.dismiss();
    }

    // -----------UTILIDADES------------
    private boolean ensureGpsEnabled() {
        if (!isGpsEnabled()) {
            Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
            // Opens the system location settings with request code 1; the caller returns false and
            // must call startTracking again once the user comes back.
            activity.startActivityForResult(intent, 1);
            return false;
        }
        return true;
    }

    private void onLocationFixed() {
        // The timer is removed first so the timeout task cannot fire again after this fix has been
        // delivered.
        handler.removeCallbacks(timeoutTask);
        // Updates are removed only when both location permissions are still granted.
        if (ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED &&
                ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED)
            locationManager.removeUpdates(locationListener);

        fixRequested = false;
        // Resetting the request flag and best accuracy lets the next startTracking begin fresh,
        // and lets the timeout task see a new request as having no reading.
        bestAccuracy = Float.MAX_VALUE;
        // The callback receives the same array that the following dialog reads, not a copy.
        callback.onGpsResult(1, gpsData);
        showStoredGpsDetails();
    }

    private static void dismissDialogOnClose(Dialog dialog, View v) {
        dialog.dismiss();
    }

    // -------------DIALOGS-------------
    private void showTimeoutDialog() {
        Dialog dialog = new Dialog(activity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCanceledOnTouchOutside(false);

        if (dialog.getWindow() != null)
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        dialog.setContentView(R.layout.dialog_yes_no);
        ((android.widget.TextView) dialog.findViewById(R.id.dlg_title)).setText(R.string.gps_timeout);
        ((ImageView) dialog.findViewById(R.id.dlg_icon)).setImageResource(R.drawable.ic_warning);

        // Both the close icon and the No button cancel the whole request, not just close the
        // dialog.
        View.OnClickListener btnListener = v -> cancelGps(dialog, v);

        dialog.findViewById(R.id.btn_close_dlg).setOnClickListener(btnListener);
        dialog.findViewById(R.id.btn_no).setOnClickListener(btnListener);

        ((android.widget.TextView) dialog.findViewById(R.id.message)).setText(R.string.gps_timeout_message);
        ((Button) dialog.findViewById(R.id.btn_yes)).setOnClickListener(v -> resumeTimeoutDialog(dialog, v));

        dialog.show();
    }

    /**
     * Dismisses the dialog and, if the request is still active, waits a full further
     * timeoutMillis; the listener stays registered throughout.
     */
    private void resumeTimeoutDialog(Dialog dialog, View v) {
        if (fixRequested) handler.postDelayed(timeoutTask, timeoutMillis);
        dialog.dismiss();
    }

    @SuppressLint("SetTextI18n")
    private void showStoredGpsDetails() {
        final Dialog dialog = new Dialog(activity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCanceledOnTouchOutside(false);

        dialog.setContentView(R.layout.dialog_gps_details);
        if (dialog.getWindow() != null)
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        ((android.widget.TextView) dialog.findViewById(R.id.dlg_title)).setText(R.string.gps_data);
        ((ImageView) dialog.findViewById(R.id.dlg_icon)).setImageResource(R.drawable.ic_about_gray);

        ((android.widget.TextView) dialog.findViewById(R.id.longitude)).setText(gpsData[0]);
        ((android.widget.TextView) dialog.findViewById(R.id.latitude)).setText(gpsData[1]);
        ((android.widget.TextView) dialog.findViewById(R.id.altitude)).setText(gpsData[2] + " m");
        ((android.widget.TextView) dialog.findViewById(R.id.accuracy)).setText("±" + gpsData[3] + " m");

        dialog.findViewById(R.id.btn_close_dlg).setOnClickListener(v -> dismissDetailsDialog(dialog, v));
        // Only the Yes button, relabelled OK, is shown, and it simply closes the dialog.
        dialog.findViewById(R.id.btn_no).setVisibility(View.GONE);

        Button b = dialog.findViewById(R.id.btn_yes);
        b.setText("OK");
        b.setOnClickListener(v -> dismissOkDialog(dialog, v));

        dialog.show();
    }

    private void cancelGps(Dialog dialog, View v) {
        // The callback is told first, then updates are removed when permission allows, and the
        // active flag is cleared so tracking can start again.
        callback.onGpsResult(2, null);
        if (ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED &&
                ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED)
            locationManager.removeUpdates(locationListener);
        fixRequested = false;
        dialog.dismiss();
    }

    /**
     * Shows data passed in by the caller rather than the stored fix, in the same index order of
     * longitude, latitude, altitude and accuracy.
     */
    public void showGpsDetails(final String[] data) {
        final Dialog dialog = new Dialog(activity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCanceledOnTouchOutside(false);

        dialog.setContentView(R.layout.dialog_gps_details);
        if (dialog.getWindow() != null)
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        ((android.widget.TextView) dialog.findViewById(R.id.dlg_title)).setText(R.string.gps_data);
        ((ImageView) dialog.findViewById(R.id.dlg_icon)).setImageResource(R.drawable.ic_about_gray);

        ((android.widget.TextView) dialog.findViewById(R.id.longitude)).setText(data[0]);
        ((android.widget.TextView) dialog.findViewById(R.id.latitude)).setText(data[1]);

        // Adds the unit only when it is missing, so "657" shows as "657 m" while "657 m" is left
        // unchanged.
        String alt = data[2].contains("m") ? data[2] : data[2] + " m";
        ((android.widget.TextView) dialog.findViewById(R.id.altitude)).setText(alt);

        // Example: "4.5" becomes "±4.5 m", while a value already starting with "±", such as "±4.5
        // m", is shown as is.
        String acc = data[3].contains("±") ? data[3] : "±" + data[3] + " m";
        ((TextView) dialog.findViewById(R.id.accuracy)).setText(acc);

        dialog.findViewById(R.id.btn_close_dlg).setOnClickListener(v -> dismissDialogOnClose(dialog, v));

        Button b = dialog.findViewById(R.id.btn_no);
        b.setText(R.string.close);
        b.setOnClickListener(v -> dismissCloseDialog(dialog, v));

        Button b2 = dialog.findViewById(R.id.btn_yes);
        b2.setText(R.string.replace);
        // The Yes button, relabelled Replace, starts a new GPS request before closing this dialog.
        b2.setOnClickListener(v -> retryGps(dialog, v));

        dialog.show();
    }

    // ---------FUNCIÓN GPS-----------
    public boolean startTracking() {
        // Records whether code 0 has been sent, so the catch block knows whether it must also send
        // code 2.
        boolean started = false;
        try {
            // Both fine and coarse permission must be granted; nothing is requested here, and the
            // callback gets no code.
            if (ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED ||
                    ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED)
                return false; // permisos requeridos

            if (!ensureGpsEnabled()) return false;
            // A request already in progress is left running and this call returns false without
            // any callback.
            if (fixRequested) return false; // ya en curso

            callback.onGpsResult(0, null);
            fixRequested = true;
            started = true;
            // The new array starts with null entries; it is filled on the first update because any
            // accuracy is below Float.MAX_VALUE.
            gpsData = new String[4];

            locationListener = new LocationListener() {
                @Override
                public void onLocationChanged(Location loc) {
                    Double lat = loc.getLatitude();
                    Double lon = loc.getLongitude();
                    Float acc = loc.getAccuracy();
                    Double alt = loc.getAltitude();

                    // Stored values are replaced only when this reading's accuracy is smaller than
                    // the last reading's, which is stored whether or not it was better.
                    if (acc < bestAccuracy) {
                        gpsData[0] = coordFormat.format(lon);
                        gpsData[1] = coordFormat.format(lat);
                        gpsData[2] = altitudeFormat.format(alt);
                        // Accuracy keeps Float's own string form, for example "4.5", with no
                        // rounding.
                        gpsData[3] = "" + acc;
                    }

                    bestAccuracy = acc;

                    // Once longitude and latitude hold non-empty strings, the request ends
                    // straight away with this fix.
                    if (!gpsData[0].equals("") && !gpsData[1].equals("")) {
                        onLocationFixed();
                    }
                }

                // ----Comportamiento por defecto----
                @Override
                public void onStatusChanged(String provider, int status, Bundle extras) {
                }

                @Override
                public void onProviderEnabled(String provider) {
                }

                @Override
                public void onProviderDisabled(String provider) {
                }
            };

            locationManager = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
            // Zero minimum time and distance ask for every GPS update the system delivers until
            // removeUpdates is called.
            locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0L, 0.0F, locationListener);
            // The method returns true after registering, even though the fix itself arrives later
            // through the listener or the timeout task.
            if (timeoutMillis > 0) handler.postDelayed(timeoutTask, timeoutMillis);
            return true;
        } catch (Exception ex) {
            // Exceptions here are logged and the call reports that tracking did not start. A
            // request already announced with code 0 is cleared and ended with code 2.
            Log.e(gpsTag, "ERROR GPS DATA: " + ex.getMessage());
            if (started) {
                fixRequested = false;
                callback.onGpsResult(2, null);
            }
            return false;
        }
    }

    /**
     * Unregisters updates and drops any pending timeout without sending a callback code or opening
     * a dialog.
     */
    public void stopGps() {
        if (locationManager != null && ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED &&
                ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED)
            locationManager.removeUpdates(locationListener);

        // The handler is created in each constructor, so this check passes for any constructed
        // instance.
        if (handler != null) handler.removeCallbacks(timeoutTask);
    }
}
