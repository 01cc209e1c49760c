/*
 * Stand-in for the host: Robolectric's TabHost shadow finds the tab strip only through an
 * Activity's content, so a TabHost inside a Dialog has none. This shadow looks the strip up inside
 * the TabHost itself, as a phone does. Tests that show tabbed dialogs list it in @Config.
 */
package com.soldarix.host;

import android.widget.TabHost;
import android.widget.TabWidget;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowTabHost;

@Implements(TabHost.class)
public class ShadowDialogTabHost extends ShadowTabHost {
	@RealObject
	private TabHost tabHost;

	@Implementation
	@Override
	protected TabWidget getTabWidget() {
		return tabHost.findViewById(android.R.id.tabs);
	}
}
