package com.soldarix.bluelogg.em4058;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.widget.AdapterView;
import android.widget.TextView;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;

import com.soldarix.bluelogg.ScreenHost;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** Starts EM4058 the way the launcher does, on a phone with storage mounted and rights granted. */
final class Em4058Host {
	/**
	 * Paired under this address by the meter tests and sent in every launch intent; the two must
	 * stay equal.
	 */
	static final String MAC = "00:11:22:33:44:55";

	/** Screens of earlier tests: a link thread that ends late still finds its screen. */
	private static final java.util.List<EM4058> ENDED = new java.util.ArrayList<>();

	private Em4058Host() {
	}

	/**
	 * Entries are only ever added, so every screen stays held until the run ends.
	 */
	static void keep(EM4058 screen) {
		ENDED.add(screen);
	}

	/** Disconnects; the link's threads report their end while the screen still stands; the meter goes. */
	static void close(EM4058 em) {
		em.disconnect();
		idle(300);
		keep(em);
		com.soldarix.host.MeterStandIn.reset();
	}

	static void preparePhone(boolean autoConnect) {
		ScreenHost.usePhoneXmlParser();
		ScreenHost.preparePhone(autoConnect);
	}

	static Intent launchIntent(String serial) {
		return ScreenHost.launchIntent(EM4058.class, MAC, serial, "EM4058", 4058);
	}

	/**
	 * On a phone the options menu is built in the first frames, long before a Bluetooth link is
	 * up; here the stand-in links at once, so the window is shown (and the menu built) before
	 * onStart, to keep the phone's order.
	 */
	static ActivityController<EM4058> start(String serial) {
		ActivityController<EM4058> controller = Robolectric.buildActivity(EM4058.class, launchIntent(serial)).create().visible();
		// Runs what create and visible posted, including the menu, before start lets the link come
		// up.
		shadowOf(Looper.getMainLooper()).idle();
		return controller.start().postCreate(null).resume();
	}

	/** Lets the main looper run the handlers for the given time, the meter answering meanwhile. */
	static void idle(long millis) {
		ScreenHost.idle(millis, 30);
	}

	/** Runs the screen until the condition holds, for at most the given screen time. */
	static void until(java.util.function.BooleanSupplier condition, long millis) {
		ScreenHost.until(condition, millis, 30);
	}

	/** Files manager → New → new site, then the test setup with one object; returns the test XML. */
	static java.io.File newTest(EM4058 em, String site, String object) {
		em.showSavedFiles(null);
		click(dialog(), com.sourcetronic.remote.R.id.btn_new);
		Dialog siteDialog = dialog();
		type(siteDialog, com.sourcetronic.remote.R.id.txt_site, site);
		type(siteDialog, com.sourcetronic.remote.R.id.txt_site_contact, "Ann");
		click(siteDialog, com.sourcetronic.remote.R.id.btn_site_save);
		Dialog setup = dialog();
		((android.widget.Spinner) setup.findViewById(com.sourcetronic.remote.R.id.spinner_sites)).setSelection(1);
		type(setup, com.sourcetronic.remote.R.id.txt_object_name, object);
		click(setup, com.sourcetronic.remote.R.id.btn_save);
		// listFiles gives no set order, so tests[0] is the new test only while data holds a single
		// folder; with no folder it returns null.
		java.io.File[] tests = new java.io.File(Environment.getExternalStorageDirectory(), "Soldarix/EM4058/data").listFiles();
		// The XML carries the name of its test folder.
		return new java.io.File(tests[0], tests[0].getName() + ".xml");
	}

	static Dialog dialog() {
		// Lets the click's handler show its dialog first; if no new dialog opened, the older
		// latest one comes back.
		idle(100);
		return ShadowDialog.getLatestDialog();
	}

	static void type(Dialog dialog, int id, String text) {
		((TextView) dialog.findViewById(id)).setText(text);
	}

	static void click(Dialog dialog, int id) {
		dialog.findViewById(id).performClick();
		idle(100);
	}

	/** Taps the row of a list whose text (or whose object's text) contains the given one. */
	static void pick(Dialog dialog, int listId, String text) {
		AdapterView<?> list = dialog.findViewById(listId);
		// Without this the list has no child views and getChildAt gives null.
		shadowOf(list).populateItems();
		for (int i = 0; i < list.getCount(); i++) {
			// Compares each item's toString, so object rows match on their text; the first match
			// is tapped.
			if (String.valueOf(list.getItemAtPosition(i)).contains(text)) {
				list.performItemClick(list.getChildAt(i), i, i);
				idle(100);
				return;
			}
		}
		throw new AssertionError(text + " not in the list");
	}

	static void pickAt(Dialog dialog, int listId, int position) {
		AdapterView<?> list = dialog.findViewById(listId);
		shadowOf(list).populateItems();
		list.performItemClick(list.getChildAt(position), position, position);
		idle(100);
	}

	/**
	 * A test on the meter: the running flag goes up with the start, stays up while the screen
	 * follows the progress (as a real test lasts seconds), then drops with the records stored.
	 */
	static void runTest(EM4058 em, com.soldarix.host.MeterStandIn meter, int number) {
		meter.registers[0x2001] = number;
		meter.registers[0x0343] = 0x0001;
		// Progress reads so far; two more show the screen followed the running test before the
		// flag drops.
		int before = progressReads(meter);
		em.devStartTest(null);
		until(() -> ScreenHost.text(em, com.sourcetronic.remote.R.id.lb_test_number).equals("" + number)
				&& progressReads(meter) >= before + 2, 5000);
		meter.registers[0x0343] = 0;
		until(() -> ScreenHost.text(em, com.sourcetronic.remote.R.id.lb_user_message).equals(em.getString(com.sourcetronic.remote.R.string.finished)), 5000);
	}

	private static int progressReads(com.soldarix.host.MeterStandIn meter) {
		// Counts every progress read in the meter's log, earlier ones too.
		return (int) meter.requests.stream().filter(r -> r.startsWith("010303400010")).count();
	}
}
