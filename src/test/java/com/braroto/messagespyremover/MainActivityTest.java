/*
 * Exercises the main screen, the whitelist screen and the settings screen against a fresh Host per
 * test, so the service exists only once a launch or serve finds a start or a bind for it. Screens
 * are compared as the text Host.screen collects, and the state is told apart by the background
 * drawable: yellow lines when disabled, green when enabled. The system side, meaning permissions,
 * SIM state, connectivity and usage access, is set up through Robolectric shadows before the
 * launch it should affect.
 */
package com.braroto.messagespyremover;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.os.Process;
import android.preference.EditTextPreference;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	private final Host host = new Host();

	private int background(MainActivity activity) {
		// getCreatedFromResId gives the drawable resource that the background was inflated from.
		return shadowOf(activity.findViewById(R.id.mainInnerFrame).getBackground()).getCreatedFromResId();
	}

	private MainActivity launchEnabled() {
		// Granted before launch because enabling needs READ_PHONE_STATE; without it, the enable
		// button requests the permission instead.
		shadowOf(host.app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
		Prefs.setServiceEnabled(host.app, true);
		return host.launch().get();
	}

	@Test
	public void launchWithMonitoringOffShowsDisabledScreenAndSimWarningUntilDnsta() {
		TelephonyManager telephonyManager = (TelephonyManager) host.app.getSystemService(Context.TELEPHONY_SERVICE);
		// An absent SIM makes even a launch with monitoring off show the SORRY dialog.
		shadowOf(telephonyManager).setSimState(TelephonyManager.SIM_STATE_ABSENT);
		MainActivity activity = host.launch().get();
		assertEquals(R.drawable.yellowlinesbackground, background(activity));
		assertTrue(Host.screen(activity).startsWith("Message Spy Remover is DISABLED\n"));
		assertTrue(Host.screen(activity).contains("ENABLE\nWHITELIST\nSETTINGS\n[SORRY!] As your Device does NOT seem to have a SIM card"));
		// With monitoring off, the launch queues no service start.
		assertNull(shadowOf(host.app).getNextStartedService());

		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		host.idle();
		assertFalse(Host.screen(host.launch().get()).contains("SORRY"));
	}

	@Test
	public void launchWithMonitoringOnShowsEnabledScreenAndNotes() {
		// With no active network and usage access denied, the launch shows an INTERNET ? dialog
		// and then two PLEASE NOTE dialogs, while show_explanation is still at its default of
		// true.
		shadowOf((ConnectivityManager) host.app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		shadowOf((AppOpsManager) host.app.getSystemService(Context.APP_OPS_SERVICE)).setMode(
				AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(), host.app.getPackageName(), AppOpsManager.MODE_IGNORED);
		MainActivity activity = launchEnabled();
		assertEquals(R.drawable.greenlinesbackground, background(activity));
		assertTrue(Host.screen(activity).startsWith("Message Spy Remover is ENABLED\n"));
		assertTrue(Host.screen(activity).contains("DISABLE\nWHITELIST\nSETTINGS\n[PLEASE NOTE:] Even if this App"));
		StringBuilder titles = new StringBuilder();
		for (Dialog dialog : ShadowDialog.getShownDialogs()) {
			titles.append(shadowOf((AlertDialog) dialog).getTitle()).append(';');
		}
		assertEquals("INTERNET ?;PLEASE NOTE:;PLEASE NOTE:;", titles.toString());
		assertTrue(host.service.isAlarmScheduled());

		// Only the latest dialog's negative button is pressed, and that alone clears
		// show_explanation.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		host.idle();
		assertFalse(Prefs.shouldShowExplanation(host.app));
	}

	@Test
	public void enableWithPermissionStartsMonitoring() {
		shadowOf(host.app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
		MainActivity activity = host.launch().get();
		activity.findViewById(R.id.left_button).performClick();
		// The click only requests a service start; serve runs it, after which the foreground
		// notification and the alarm exist.
		host.serve();
		assertTrue(Prefs.isServiceEnabled(host.app));
		assertTrue(Host.screen(activity).startsWith("Message Spy Remover is ENABLED\n"));
		assertEquals("Message Spy Remover Enabled",
				shadowOf(host.service).getLastForegroundNotification().extras.getString("android.title"));
		assertTrue(host.service.isAlarmScheduled());
	}

	@Test
	public void enableWithPermissionRefusedOnlyToasts() {
		MainActivity activity = host.launch().get();
		activity.findViewById(R.id.left_button).performClick();
		// The permission is requested with code 66, and the test answers with a denial, as the
		// system would.
		assertEquals(66, shadowOf(activity).getLastRequestedPermission().requestCode);
		activity.onRequestPermissionsResult(66, new String[] {Manifest.permission.READ_PHONE_STATE},
				new int[] {PackageManager.PERMISSION_DENIED});
		assertEquals("You need to grant this Permission for the App to be able to Run.", ShadowToast.getTextOfLatestToast());
		assertFalse(Prefs.isServiceEnabled(host.app));
		assertNull(shadowOf(host.app).getNextStartedService());
	}

	@Test
	public void disableStopsTheService() {
		MainActivity activity = launchEnabled();
		assertTrue(host.service.isAlarmScheduled());
		// With the service bound, the same left button disables monitoring: it clears
		// service_enabled, the service stops itself and its alarm is cancelled.
		activity.findViewById(R.id.left_button).performClick();
		assertFalse(Prefs.isServiceEnabled(host.app));
		assertTrue(shadowOf(host.service).isStoppedBySelf());
		assertFalse(host.service.isAlarmScheduled());
		assertTrue(Host.screen(activity).startsWith("Message Spy Remover is DISABLED\n"));

		// The same tap before the service could be bound stops the service all the same.
		shadowOf(host.app).declareComponentUnbindable(new ComponentName(host.app, MessageSpyRemoverService.class));
		activity = launchEnabled();
		activity.findViewById(R.id.left_button).performClick();
		assertFalse(Prefs.isServiceEnabled(host.app));
		assertEquals(MessageSpyRemoverService.class.getName(),
				shadowOf(host.app).getNextStoppedService().getComponent().getClassName());
	}

	@Test
	public void whitelistScreenListsEntriesAndRemovesTheTappedOne() {
		Prefs.setWhiteList(host.app, "Spy (com.spy),Notes (com.notes),");
		MainActivity activity = host.launch().get();
		activity.findViewById(R.id.middle_button).performClick();
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(WhiteListActivity.class.getName(), intent.getComponent().getClassName());

		WhiteListActivity whiteList = Robolectric.buildActivity(WhiteListActivity.class, intent).setup().get();
		ListView list = whiteList.getListView();
		assertEquals(2, list.getAdapter().getCount());
		assertEquals("Notes (com.notes)", list.getAdapter().getItem(1));
		// Tapping position 0 removes Spy (com.spy), and the remaining entry is stored with its
		// trailing comma.
		shadowOf(list).performItemClick(0);
		assertEquals("Notes (com.notes),", Prefs.getWhiteList(host.app));
		assertEquals(1, list.getAdapter().getCount());
	}

	@Test
	public void settingsOpenFromButtonAndMenuAndReachTheRunningTimer() {
		MainActivity activity = launchEnabled();
		activity.findViewById(R.id.right_button).performClick();
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(Prefs.class.getName(), intent.getComponent().getClassName());
		// clickMenuItem returns true once the activity handled the item, so both routes open
		// Prefs.
		assertTrue(shadowOf(activity).clickMenuItem(R.id.action_settings));
		assertEquals(Prefs.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

		// Setting up Prefs registers its change listener, so each setText below saves the value
		// and sends the timer broadcast.
		Prefs prefs = Robolectric.buildActivity(Prefs.class, intent).setup().get();
		assertTrue(host.service.isAlarmScheduled());
		((EditTextPreference) prefs.findPreference("check_period")).setText("0");
		// Idling delivers the broadcast to the service: with a period of 0 no alarm remains, and
		// 30 schedules one again.
		host.idle();
		assertFalse(host.service.isAlarmScheduled());
		((EditTextPreference) prefs.findPreference("check_period")).setText("30");
		host.idle();
		assertTrue(host.service.isAlarmScheduled());
	}
}
