/*
 * Stand-in for the host: under Robolectric a window manager asked for its display from a thread
 * other than the main one answers null, where a phone answers the screen. The photo dialogs are
 * built on a thread of their own, so this shadow answers the default display on every thread.
 * Registered for the whole run in robolectric.properties.
 */
package com.soldarix.host;

import android.hardware.display.DisplayManagerGlobal;
import android.view.Display;
import android.view.WindowManagerImpl;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWindowManagerImpl;

@Implements(value = WindowManagerImpl.class, isInAndroidSdk = false)
public class ShadowAnyThreadWindowManager extends ShadowWindowManagerImpl {

	@Implementation
	protected Display getDefaultDisplay() {
		// This is display 0 even for another display's context, unlike on a phone.
		return DisplayManagerGlobal.getInstance().getRealDisplay(Display.DEFAULT_DISPLAY);
	}
}
