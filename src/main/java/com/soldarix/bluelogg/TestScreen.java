/*
 * Declares the contract a test screen fulfils: clearing and paging results, display formats,
 * menus, panels, auto-connect, link-state and permission callbacks, stopping, and handling device
 * replies by code and frame.
 */
package com.soldarix.bluelogg;

import android.app.Activity;
import android.view.Menu;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.soldarix.meter.Command;
import com.sourcetronic.remote.R;

public abstract class TestScreen {
  public abstract void clearResults();

  public abstract void showPage(int page);

  public abstract void setDisplayFormats(int dateFormat, int timeFormat);

  public abstract void handleResponse(int code, String frame);

  /**
   * Empties and hides R.id.overlay, undoing AppUtils.showOverlayView for that id; GONE also frees
   * its layout space.
   */
  public void hideOverlay(Activity activity) {
    FrameLayout frameLayout = activity.findViewById(R.id.overlay);
    frameLayout.removeAllViews();
    frameLayout.setVisibility(View.GONE);
  }

  public abstract void prepareMenu(Menu menu, int stage);

  public abstract void addPanel(LinearLayout panel);

  public abstract void setAutoConnect(boolean autoConnect);

  public abstract Command getStatusPoll();

  public abstract void onLinkStateChanged(int state);

  public abstract void onOptionsSelected();

  public abstract void onPermissionGranted(int requestCode);

  public abstract boolean isAutoConnect();

  public abstract void stop();
}
