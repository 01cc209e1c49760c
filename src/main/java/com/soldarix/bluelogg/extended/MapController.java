/*
 * Shows GPS points on a Google map inside a full-screen dialog, or shows a saved JPEG of that map
 * when the snapshot file already exists. openWithMarker and openWithMarkers store the points, then
 * showSnapshotOrMap checks network and Play services before choosing which dialog to show. The map
 * dialog is built once and reused. The first build asks the map fragment for its map, and
 * onMapReady draws the points. Later opens redraw directly once the map is known. The snapshot
 * button saves the map to snapshotFile and switches to the preview. The marker-type dialog changes
 * markerIcon and redraws on dismiss.
 */
package com.soldarix.bluelogg.extended;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.provider.Settings;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.sourcetronic.remote.R;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;

public class MapController implements OnMapReadyCallback {
    private final String tag = "GoogleMaps";
    private FragmentActivity activity;
    /**
     * Marker style for the next redraw: 0 gives the default pin, a positive drawable id gives that
     * icon, and -1 draws neither pins nor name labels.
     */
    private int markerIcon = 0;
    /**
     * Created on the first showMapDialog call and kept, so later opens reuse the same dialog and
     * map.
     */
    private Dialog mapDialog;
    /**
     * Set by showSnapshotOrMap before either dialog appears; saveSnapshot, showSnapshot and
     * deleteSnapshot all use this path.
     */
    private File snapshotFile;
    /**
     * Points from the latest open call; onMapReady and the show-markers button read this field
     * when they run.
     */
    private ArrayList<GpsPoint> markers;
    /**
     * Null until onMapReady; the map-type and snapshot buttons call into it directly.
     */
    private GoogleMap map;

    public MapController(FragmentActivity activity) {
        this.activity = activity;
    }

    /**
     * Rasterises a drawable at its intrinsic size into an ARGB bitmap so it can serve as a marker
     * icon; it returns null when the resource cannot be loaded.
     */
    private BitmapDescriptor createIcon(int resId) {
        Drawable vector = ContextCompat.getDrawable(activity, resId);
        BitmapDescriptor icon = null;
        if (vector != null) {
            vector.setBounds(0, 0, vector.getIntrinsicWidth(), vector.getIntrinsicHeight());
            Bitmap bitmap = Bitmap.createBitmap(vector.getIntrinsicWidth(), vector.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            vector.draw(canvas);
            icon = BitmapDescriptorFactory.fromBitmap(bitmap);
        }
        return icon;
    }

    /**
     * Snapshot callback: writes the bitmap as a quality-100 JPEG, closes the map dialog and opens
     * the preview. On any exception the stack trace is printed and the map dialog stays open.
     */
    private void saveSnapshot(Bitmap snapshot) {
        FileOutputStream out;
        try {
            out = new FileOutputStream(snapshotFile);
            snapshot.compress(Bitmap.CompressFormat.JPEG, 100, out);
            mapDialog.dismiss();
            showSnapshot();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Redraws all points from scratch. Each point gets a pin plus a second marker carrying its
     * name as an outlined text image. When animateCamera is set, the camera is also moved to the
     * points.
     */
    private void drawMarkers(GoogleMap googlemap, ArrayList<GpsPoint> points, boolean animateCamera) {
        // Clearing first removes the markers of the previous draw, so redrawing after a style
        // change never doubles them.
        googlemap.clear();
        LatLngBounds.Builder build = new LatLngBounds.Builder();
        int nPoints = 0;
        for (GpsPoint markerPosition : points) {
            if (markerPosition.getLongitude() >= -180.0 || markerPosition.getLongitude() <= 180.0) {
                LatLng marker = new LatLng(markerPosition.getLatitude(), markerPosition.getLongitude());
                // Outlined text label rendered into a bitmap and shown as a second marker
                Paint labelPaint = new Paint();
                labelPaint.getFontMetrics(new Paint.FontMetrics());
                // Example: a name measuring 120 px at text size 40, with a 5 px border, gives a
                // 130 x 50 bitmap.
                labelPaint.setTextSize(40);
                float labelWidth = labelPaint.measureText(markerPosition.getName());
                float labelHeight = labelPaint.getTextSize();
                int border = 5;
                Bitmap b = Bitmap.createBitmap( (int) labelWidth + (border * 2), (int) labelHeight + (border * 2), Bitmap.Config.ARGB_8888);
                Canvas canvas = new Canvas(b);
                labelPaint.setTextAlign(Paint.Align.CENTER);
                labelPaint.setAntiAlias(true);
                labelPaint.setFakeBoldText(true);
                // The name is drawn twice at the same position: first as a 5 px white stroke for
                // the outline, then in black fill on top, so it stays readable on any map colour.
                labelPaint.setStyle(Paint.Style.STROKE);
                labelPaint.setStrokeWidth(border);
                labelPaint.setColor(Color.WHITE);
                canvas.drawText(markerPosition.getName(), (labelWidth / 2) + border, labelHeight, labelPaint);
                labelPaint.setStyle(Paint.Style.FILL);
                labelPaint.setStrokeWidth(0.0f);
                labelPaint.setColor(Color.BLACK);
                canvas.drawText(markerPosition.getName(), labelWidth / 2 + border, labelHeight, labelPaint);
                // Returning null from getInfoWindow keeps the standard window frame and fills it
                // with the custom layout from getInfoContents.
                googlemap.setInfoWindowAdapter(new GoogleMap.InfoWindowAdapter() {
                    @Override
                    public View getInfoWindow(Marker marker) {
                        return null;
                    }

                    @Override
                    public View getInfoContents(Marker marker) {
                        String gpsData = marker.getSnippet();
                        // The snippet holds latitude, longitude, altitude and accuracy on four
                        // lines, built below; each line goes into its own text view.
                        String[] data = gpsData.split("\n");
                        View view = activity.getLayoutInflater().inflate(R.layout.infoview, null);
                        TextView textView = view.findViewById(R.id.latitude);
                        textView.setText(data[0]);
                        textView = view.findViewById(R.id.longitude);
                        textView.setText(data[1]);
                        textView = view.findViewById(R.id.altitude);
                        textView.setText(data[2]);
                        textView = view.findViewById(R.id.accuracy);
                        textView.setText(data[3]);
                        return view;
                    }

                });
                // Both markers of a point get the same snippet, so tapping either one shows the
                // same details.
                String info = markerPosition.getLatitude() + "\n" +
                        markerPosition.getLongitude() + "\n" +
                        markerPosition.getAltitude() + "\n" +
                        markerPosition.getAccuracy();
                MarkerOptions gpsIcon = new MarkerOptions();
                gpsIcon.draggable(true);
                gpsIcon.title(markerPosition.getName());
                gpsIcon.position(marker);
                gpsIcon.snippet(info);
                // A positive markerIcon replaces the default pin image; 0 leaves the default.
                if (markerIcon > 0) {
                    gpsIcon.icon(createIcon(markerIcon));
                }
                // With markerIcon -1 the point adds no markers but still counts toward the camera
                // bounds.
                if (markerIcon > -1) {
                    googlemap.addMarker(gpsIcon);
                    // Anchor (0.5, 0) puts the label's top centre on the point, so the name hangs
                    // just below the pin.
                    googlemap.addMarker(new MarkerOptions()
                        .position(marker)
                        .anchor(0.5f, 0.0f)
                        .snippet(info)
                        .icon(BitmapDescriptorFactory.fromBitmap(b)));
                }
                build.include(marker);
                // Each point first gets its own zoom-20 animation; with one point this is the
                // final view.
                if (animateCamera) {
                    googlemap.animateCamera(CameraUpdateFactory.newLatLngZoom(marker, 20));
                }
                nPoints++;
            }
            // Runs inside the loop, so from the second point on, the camera is fitted to all
            // points seen so far with 150 px padding; the last pass covers every point.
            if (nPoints > 1 && animateCamera) {
                try {
                    googlemap.animateCamera(CameraUpdateFactory.newLatLngBounds(build.build(), 150));
                } catch (Exception e) {
                    StackTraceElement[] stackTraceElements = e.getStackTrace();
                    for (StackTraceElement el : stackTraceElements) {
                        Log.e(tag, el.toString());
                    }
                }
            }
        }
    }

    /**
     * First call builds the full-screen dialog, wires its buttons and requests the map
     * asynchronously; later calls only redraw and recentre if the map is already available, then
     * show the dialog again.
     */
    private void showMapDialog(ArrayList<GpsPoint> markers) {
        if (mapDialog != null) {
            if (map != null) drawMarkers(map, markers, true);
        } else {
            mapDialog = new Dialog(activity, R.style.MyThemeCompat);
            mapDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            mapDialog.setCanceledOnTouchOutside(false);
            mapDialog.setContentView(R.layout.dialog_map);
            if (mapDialog.getWindow() != null) {
                mapDialog.getWindow().getAttributes().width = ViewGroup.LayoutParams.MATCH_PARENT;
                mapDialog.getWindow().getAttributes().height = ViewGroup.LayoutParams.MATCH_PARENT;
                // The dim flag is cleared so the area behind the dialog is not darkened.
                mapDialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
            }
            TextView title = mapDialog.findViewById(R.id.dlg_title);
            title.setText(R.string.map);
            ImageView dlgIcon = mapDialog.findViewById(R.id.dlg_icon);
            dlgIcon.setImageResource(R.drawable.ic_map);
            // This "wait" toast is shown once here and shown again by both map-type buttons.
            Toast toast = Toast.makeText(activity.getApplicationContext(),
                    activity.getResources().getString(R.string.wait_map),
                    Toast.LENGTH_SHORT);
            toast.setGravity(Gravity.BOTTOM, 0, 120);
            toast.show();
            Button btnCancel = mapDialog.findViewById(R.id.btn_cancel);
            ImageButton btnNormalMap = mapDialog.findViewById(R.id.btn_map);
            ImageButton btnSatelliteMap = mapDialog.findViewById(R.id.btn_satellite);
            ImageButton btnShowMarkers = mapDialog.findViewById(R.id.btn_show_markers);
            ImageButton btnSnapshot = mapDialog.findViewById(R.id.btn_snapshot);
            SupportMapFragment mapFragment = (SupportMapFragment) activity.getSupportFragmentManager().findFragmentById(R.id.map);
            // Drawing happens in onMapReady once the map is delivered, not here.
            if (mapFragment != null) mapFragment.getMapAsync(this);

            GoogleMap.SnapshotReadyCallback callback = this::saveSnapshot;
            btnSnapshot.setOnClickListener(view -> takeSnapshot(callback, view));
            // The lambda reads the markers field at click time, so it uses the points of the
            // latest open call.
            btnShowMarkers.setOnClickListener(view -> onShowMarkersClicked(this.markers, view));
            btnCancel.setOnClickListener(this::cancelMapDialog);
            mapDialog.findViewById(R.id.btn_close_dlg).setOnClickListener(this::closeMapDialog);
            // The two map-type buttons swap visibility, so only the button for the other map type
            // is visible.
            btnNormalMap.setOnClickListener(view -> showNormalMap(toast, btnNormalMap, btnSatelliteMap, view));
            btnSatelliteMap.setOnClickListener(view -> showSatelliteMap(toast, btnNormalMap, btnSatelliteMap, view));
        }
        mapDialog.show();
    }

    private void cancelMapDialog(View view) {
        mapDialog.dismiss();
    }

    private void closeMapDialog(View view) {
        mapDialog.dismiss();
    }

    private void showNormalMap(Toast toast, ImageButton btnNormalMap, ImageButton btnSatelliteMap, View view) {
        toast.show();
        btnNormalMap.setVisibility(View.GONE);
        btnSatelliteMap.setVisibility(View.VISIBLE);
        map.setMapType(GoogleMap.MAP_TYPE_NORMAL);
    }

    private void showSatelliteMap(Toast toast, ImageButton btnNormalMap, ImageButton btnSatelliteMap, View view) {
        toast.show();
        btnNormalMap.setVisibility(View.VISIBLE);
        btnSatelliteMap.setVisibility(View.GONE);
        map.setMapType(GoogleMap.MAP_TYPE_SATELLITE);
    }

    /**
     * Asks the map for a bitmap; saveSnapshot receives it asynchronously.
     */
    private void takeSnapshot(GoogleMap.SnapshotReadyCallback callback, View view) {
        map.snapshot(callback);
    }

    private void onShowMarkersClicked(ArrayList<GpsPoint> markers, View view) {
        showMarkerTypeDialog(map, markers);
    }

    /**
     * Checks the network first and shows the no-internet dialog if it is down. It then checks Play
     * services and shows their error dialog on failure. Returns true only when both pass.
     */
    private boolean isReadyToShowMap() {
        if (!isNetworkAvailable()) {
            showNoInternetDialog();
            return false;
        } else {
            GoogleApiAvailability api = GoogleApiAvailability.getInstance();
            int status = api.isGooglePlayServicesAvailable(activity);
            if (status != ConnectionResult.SUCCESS) {
                // 9000 is the request code of the resolution activity.
                Dialog dialog = api.getErrorDialog(activity, status, 9000);
                dialog.show();
                return false;
            }
            return true;
        }
    }

    /**
     * Builds a full-screen preview of the stored JPEG with a delete button and two buttons that
     * only dismiss it.
     */
    private void showSnapshot() {
        Dialog snapshotDialog = new Dialog(activity, R.style.MyThemeCompat);
        snapshotDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        snapshotDialog.setCanceledOnTouchOutside(false);
        snapshotDialog.setContentView(R.layout.dialog_snapshot);
        if (snapshotDialog.getWindow() != null) {
            snapshotDialog.getWindow().getAttributes().width = ViewGroup.LayoutParams.MATCH_PARENT;
            snapshotDialog.getWindow().getAttributes().height = ViewGroup.LayoutParams.MATCH_PARENT;
        }
        TextView title = snapshotDialog.findViewById(R.id.dlg_title);
        title.setText(activity.getString(R.string.snapshot));
        ImageView icon = snapshotDialog.findViewById(R.id.dlg_icon);
        icon.setImageResource(R.drawable.ic_picture);
        Button btnDelete = snapshotDialog.findViewById(R.id.btn_new_picture);
        btnDelete.setText(R.string.delete_snapshot);
        btnDelete.setOnClickListener(view -> deleteSnapshot(snapshotDialog, view));
        ImageView img = snapshotDialog.findViewById(R.id.img_preview);
        img.setImageBitmap(BitmapFactory.decodeFile(snapshotFile.getAbsolutePath()));
        snapshotDialog.findViewById(R.id.btn_cancel).setOnClickListener(view -> cancelSnapshotDialog(snapshotDialog, view));
        snapshotDialog.findViewById(R.id.btn_close_dlg).setOnClickListener(view -> closeSnapshotDialog(snapshotDialog, view));
        snapshotDialog.show();
    }

    /**
     * The readiness check runs even when only the stored snapshot would be shown. An existing file
     * takes priority over the live map.
     */
    private void showSnapshotOrMap(File file, ArrayList<GpsPoint> markers) {
        if (!isReadyToShowMap()) return;

        snapshotFile = file;
        if (snapshotFile.exists()) {
            showSnapshot();
        } else {
            showMapDialog(markers);
        }
    }

    private void openSettings(Dialog dialog, View view) {
        Intent intent = new Intent(Settings.ACTION_SETTINGS);
        activity.startActivity(intent);
        dialog.dismiss();
    }

    /**
     * Returns false when there is no connectivity service or no active connected network.
     */
    private boolean isNetworkAvailable() {
        ConnectivityManager cm = (ConnectivityManager)
                activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm == null) return false;
        NetworkInfo networkInfo = cm.getActiveNetworkInfo();
        return networkInfo != null && networkInfo.isConnected();
    }

    /**
     * Offers to open system settings or to close; both buttons and the close icon dismiss the
     * dialog.
     */
    private void showNoInternetDialog() {
        Dialog dialog = new Dialog(activity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCanceledOnTouchOutside(false);
        dialog.setContentView(R.layout.dialog_yes_no);
        if (dialog.getWindow() != null) {
            // A fully transparent background lets the layout draw its own shape.
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));
        }
        TextView title = dialog.findViewById(R.id.dlg_title);
        title.setText(R.string.no_internet);
        ImageView icon = dialog.findViewById(R.id.dlg_icon);
        icon.setImageResource(R.drawable.ic_wifi);
        TextView message = dialog.findViewById(R.id.message);
        message.setText(R.string.no_internet_message);
        Button btnSettings = dialog.findViewById(R.id.btn_yes);
        btnSettings.setText(R.string.open_settings);
        btnSettings.setOnClickListener(view -> openSettings(dialog, view));
        Button btnCancel = dialog.findViewById(R.id.btn_no);
        btnCancel.setText(R.string.close);
        btnCancel.setOnClickListener(view -> cancelDialog(dialog, view));
        dialog.findViewById(R.id.btn_close_dlg).setOnClickListener(view -> closeDialog(dialog, view));
        dialog.show();
    }

    /**
     * Each style button sets markerIcon and dismisses. Any dismissal, including back, triggers a
     * redraw without camera movement, so the current view is kept.
     */
    private void showMarkerTypeDialog(GoogleMap map, ArrayList<GpsPoint> markers) {
        Dialog dialog = new Dialog(activity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_markers);
        if (dialog.getWindow() != null) {
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));
        }
        Button btnTowerBig = dialog.findViewById(R.id.btn_tower_big);
        Button btnTowerMedium = dialog.findViewById(R.id.btn_tower_medium);
        Button btnTowerSmall = dialog.findViewById(R.id.btn_tower_small);
        Button btnMarker = dialog.findViewById(R.id.btn_marker);
        Button btnNoMarkers = dialog.findViewById(R.id.btn_no_markers);
        btnTowerBig.setOnClickListener(view -> selectLargeTowers(dialog, view));
        btnTowerMedium.setOnClickListener(view -> selectMediumTowers(dialog, view));
        btnTowerSmall.setOnClickListener(view -> selectSmallTowers(dialog, view));
        btnMarker.setOnClickListener(view -> selectMarkerIcon(dialog, view));
        btnNoMarkers.setOnClickListener(view -> selectNoMarkers(dialog, view));
        dialog.setOnDismissListener(di -> onMarkerTypeDismissed(map, markers, di));
        dialog.show();
    }

    private void selectLargeTowers(Dialog dialog, View view) {
        markerIcon = R.drawable.ic_tower;
        dialog.dismiss();
    }

    private void selectMediumTowers(Dialog dialog, View view) {
        markerIcon = R.drawable.ic_tower_m;
        dialog.dismiss();
    }

    private void selectSmallTowers(Dialog dialog, View view) {
        markerIcon = R.drawable.ic_tower_s;
        dialog.dismiss();
    }

    private void selectMarkerIcon(Dialog dialog, View view) {
        markerIcon = 0;
        dialog.dismiss();
    }

    /**
     * -1 makes drawMarkers skip adding markers for every point.
     */
    private void selectNoMarkers(Dialog dialog, View view) {
        markerIcon = -1;
        dialog.dismiss();
    }

    private void onMarkerTypeDismissed(GoogleMap map, ArrayList<GpsPoint> markers, DialogInterface di) {
        drawMarkers(map, markers, false);
    }

    private void closeSnapshotDialog(Dialog dialog, View view) {
        dialog.dismiss();
    }

    private void cancelSnapshotDialog(Dialog dialog, View view) {
        dialog.dismiss();
    }

    private void closeDialog(Dialog dialog, View view) {
        dialog.dismiss();
    }

    private void cancelDialog(Dialog dialog, View view) {
        dialog.dismiss();
    }

    /**
     * Removes the stored file if present, then always shows the deleted toast; the next open shows
     * the live map again.
     */
    private void deleteSnapshot(Dialog dialog, View view) {
        Toast t;
        if (snapshotFile.exists()) {
            snapshotFile.delete();
        }
        dialog.dismiss();
        t = Toast.makeText(activity.getApplicationContext(),
                activity.getResources().getString(R.string.snapshot_deleted),
                Toast.LENGTH_SHORT);
        t.setGravity(Gravity.CENTER, 0, 0);
        t.show();
    }

    /**
     * Stores the map delivered by getMapAsync and draws the current points with camera movement.
     */
    @Override
    public void onMapReady(GoogleMap googleMap) {
        map = googleMap;
        drawMarkers(map, markers, true);
    }

    /**
     * Wraps the single point in a new list, which replaces any earlier points.
     */
    public void openWithMarker(File file, GpsPoint marker) {
        markers = new ArrayList<>();
        markers.add(marker);
        showSnapshotOrMap(file, markers);
    }

    /**
     * Stores the caller's list itself, so later redraws read that same list.
     */
    public void openWithMarkers(File file, ArrayList<GpsPoint> markers) {
        this.markers = markers;
        showSnapshotOrMap(file, markers);
    }

}
