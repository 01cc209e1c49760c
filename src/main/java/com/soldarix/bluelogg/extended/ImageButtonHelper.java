package com.soldarix.bluelogg.extended;

import android.view.View;
import android.widget.ImageButton;

/**
 * Enables or disables an image button and dims it (alpha 0.2) while disabled, optionally also
 * showing or hiding it.
 */
public class ImageButtonHelper {

    public static void setEnabledWithAlpha(ImageButton button, boolean enabled) {
        button.setEnabled(enabled);
        // A disabled button stays visible, dimmed, unless applyState hides it.
        button.setAlpha(enabled ? 1.0F : 0.2F);
    }

    public static void applyState(ImageButton button, boolean enabled, boolean visible) {
        // Visibility is set first; a hidden button still gets its enabled state and alpha.
        button.setVisibility(visible ? View.VISIBLE : View.GONE);
        setEnabledWithAlpha(button, enabled);
    }
}
