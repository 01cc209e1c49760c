package com.soldarix.bluelogg.extended;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.sourcetronic.remote.R;

/**
 * Helper class for enabling or disabling buttons and updating status icons.
 */
public class ButtonEnabler {
    private Activity activity;

    public ButtonEnabler(Activity activity) {
        this.activity = activity;
    }

    /**
     * Resets the status bar icons
     *
     * @param layerListId an icon id
     */
    public void resetIcons(int layerListId) {
        // Hides layers 1 to 3. Layer 0 is left as it is.
        setLayerAlpha(layerListId, 1, false);
        setLayerAlpha(layerListId, 2, false);
        setLayerAlpha(layerListId, 3, false);
    }

    /**
     * Shows the battery icon
     *
     * @param layerListId an icon id
     * @param level       0..100
     */
    public void setBatteryLevel(int layerListId, int level) {
        // findViewById returns null when the id is not in the current layout. The call then does
        // nothing.
        ImageView img = activity.findViewById(layerListId);
        if (img == null) return;

        // The thresholds are strict: 100 shows bat_100, 99 and 85 show bat_90, 6 shows bat_10, and
        // 5 or lower (including negatives) shows bat_0.
        img.setImageResource(level > 99 ? R.drawable.bat_100
                : level > 80 ? R.drawable.bat_90
                : level > 70 ? R.drawable.bat_80
                : level > 60 ? R.drawable.bat_70
                : level > 50 ? R.drawable.bat_60
                : level > 40 ? R.drawable.bat_50
                : level > 30 ? R.drawable.bat_40
                : level > 20 ? R.drawable.bat_30
                : level > 10 ? R.drawable.bat_20
                : level > 5  ? R.drawable.bat_10 : R.drawable.bat_0);
    }

    /**
     * Shows an icon
     *
     * @param layerListId an icon id
     */
    public void showIcon(int layerListId) {
        setLayerAlpha(layerListId, 3, true);
    }

    /**
     * Shows the charging icon
     *
     * @param layerListId an icon id
     */
    public void showChargingIcon(int layerListId) {
        // The layer-3 icon is hidden before the charging layer 2 is shown, so the two are never
        // visible together.
        setLayerAlpha(layerListId, 3, false);
        setLayerAlpha(layerListId, 2, true);
    }

    /**
     * Shows or hides one layer of an icon's layer list
     *
     * @param id    the icon's view id
     * @param layer index of the layer in the layer list
     * @param value true to show, false to hide
     */
    public void setLayerAlpha(int id, int layer, boolean value) {
        ImageView img = activity.findViewById(id);
        if (img == null) return;
        // The cast requires the drawable to be a LayerDrawable. The callers in this class use
        // layer indices up to 3, so icons need at least four layers.
        LayerDrawable ld = (LayerDrawable) img.getDrawable();
        if (ld == null) return;

        (value ? ld.getDrawable(layer) : ld.getDrawable(layer)).setAlpha(value ? 0xFF : 0x00);
    }

    public void hideIcon(int layerListId) {
        setLayerAlpha(layerListId, 3, false);
    }

    /**
     * Enables or disables a Button
     **/
    public void setButtonEnabled2(Button button, boolean enabled) {
        // A null button is ignored.
        if (button == null) return;
        button.setEnabled(enabled);
    }

    public void setImageButtonEnabled2(ImageButton button, boolean enabled) {
        if (button == null) return;
        button.setEnabled(enabled);
    }

    /**
     * Sets the button icon and its enabled state
     **/
    public void setButtonImage(int id, int imageId, boolean enabled) {
        ImageButton button = activity.findViewById(id);
        if (button == null) return;

        button.setImageResource(imageId);
        // The button is looked up again by id for the enabled state.
        setButtonEnabled(id, enabled);
    }

    /**
     * Enables or disables the button with the given id
     */
    public void setButtonEnabled(int id, boolean enabled) {
        // An unknown id is ignored silently.
        ImageButton button = activity.findViewById(id);
        if (button != null) button.setEnabled(enabled);
    }

    public void setButtonEnabled(Button button, boolean enabled) {
        if (button != null) button.setEnabled(enabled);
    }

    public void setImageButtonImage(ImageButton button, int imageId, boolean enabled) {
        if (button == null) return;
        button.setImageResource(imageId);
        setImageButtonEnabled2(button, enabled);
    }

    public void setImageButtonEnabled(ImageButton button, boolean enabled) {
        if (button != null) button.setEnabled(enabled);
    }

    public void showUserMessage(String message, int drawableId, boolean showBar) {
        FrameLayout ct_user_message = activity.findViewById(R.id.ct_user_message);
        TextView lb_user_message = activity.findViewById(R.id.lb_user_message);
        ProgressBar pBar = activity.findViewById(R.id.pBar);
        // All three views must exist. Otherwise nothing on screen changes.
        if (ct_user_message == null || lb_user_message == null || pBar == null) return;

        ct_user_message.setBackground(activity.getResources().getDrawable(drawableId));
        lb_user_message.setText(message);
        pBar.setVisibility(showBar ? View.VISIBLE : View.GONE);
    }

    /**
     * Keeps the screen on or lets it turn off again
     *
     * @param enabled true to keep the screen on
     */
    public void setScreenOn(boolean enabled) {
        // Without an activity or window there is nothing to flag, so the call does nothing.
        if (activity == null || activity.getWindow() == null) return;

        if (enabled) {
            activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        } else {
            activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
    }

}
