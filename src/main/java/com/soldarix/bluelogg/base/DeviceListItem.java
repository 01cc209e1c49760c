/*
 * Specializes Hp60kvController only by resetting the inherited minValue and maxValue once the
 * parent constructor has run.
 */
package com.soldarix.bluelogg.base;

import android.annotation.SuppressLint;

import androidx.fragment.app.FragmentActivity;

import com.soldarix.bluelogg.chart2.Hp60kvController;
import com.soldarix.bluelogg.extended.ButtonEnabler;

public class DeviceListItem extends Hp60kvController {


    @SuppressLint("CommitPrefEdits")
    public DeviceListItem(FragmentActivity ca, ButtonEnabler buttonEnabler, String de, String ver) {
        super(ca, buttonEnabler, de, ver);
            // These resets run after super, so they replace whatever the parent constructor stored
            // in these fields.
            this.minValue = Integer.MAX_VALUE;
            this.maxValue = 0;

    }

}
