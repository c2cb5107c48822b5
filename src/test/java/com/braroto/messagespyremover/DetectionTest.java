/*
 * Drives detection end to end through Host with monitoring already on. Each test feeds in system
 * broadcasts, installed packages or Wi-Fi byte counts, lets Host run the receiver, the service
 * starts and the scan threads, and then checks the event log file, the toasts, the stored warning
 * state and the MainActivity screen that an alert opens. broadcast is used where a service start
 * must follow, tick advances one check period so the timer scans, and log rereads the whole file,
 * so an assertion sees every line written so far in the test.
 */
package com.braroto.messagespyremover;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AppOpsManager;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Process;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.provider.Telephony;
import android.telephony.TelephonyManager;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class DetectionTest {

	private final Host host = new Host();

	/**
	 * Launching creates and binds the service, which schedules the timer that tick relies on.
	 * Clearing the started activities afterwards lets openedByAlert and the null checks see only
	 * what a detection opens.
	 */
	@Before
	public void monitor() {
		shadowOf(host.app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
		Prefs.setServiceEnabled(host.app, true);
		Prefs.setShowExplanation(host.app, false);
		host.launch();
		shadowOf(host.app).clearNextStartedActivities();
	}

	private String log() throws Exception {
		File file = host.app.getFileStreamPath(EventLog.FILE_NAME);
		// A file that was never written means nothing was logged, and is read as the empty string.
		return file.exists() ? new String(Files.readAllBytes(file.toPath()), "UTF-8") : "";
	}

	private void tick() {
		// One check period of simulated time, 60 seconds unless check_period was changed.
		host.idle(Duration.ofSeconds(Prefs.getCheckPeriod(host.app)));
	}

	/** Opens MainActivity as the service asked for, and returns what its screen shows. */
	private MainActivity openedByAlert() {
		Intent intent = shadowOf(host.app).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), intent.getComponent().getClassName());
		return host.launch(intent).get();
	}

	/** Sends a system broadcast, and runs the service starts that it gives. */
	private void broadcast(Intent intent) {
		host.app.sendBroadcast(intent);
		host.serve();
	}

	private static Intent outgoingCall(String number) {
		return new Intent(Intent.ACTION_NEW_OUTGOING_CALL).putExtra(Intent.EXTRA_PHONE_NUMBER, number);
	}

	private void phoneState(String state, String number) {
		broadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
				.putExtra(TelephonyManager.EXTRA_STATE, state).putExtra(TelephonyManager.EXTRA_INCOMING_NUMBER, number));
	}

	/** An SMS from +12345678901 with the given protocol identifier, in a 3GPP deliver PDU. */
	private void sms(String protocolIdentifier) {
		// The protocol identifier is the only part of this fixed hex that varies. Each pair of hex
		// digits is parsed into one byte, so "40" becomes 0x40, the value the receiver treats as
		// stealth.
		String hex = "00" + "04" + "0B91" + "214365870921" + protocolIdentifier + "00" + "62211251000000" + "00";
		byte[] pdu = new byte[hex.length() / 2];
		for (int i = 0; i < pdu.length; i++) {
			pdu[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
		}
		broadcast(new Intent(Telephony.Sms.Intents.SMS_RECEIVED_ACTION)
				.putExtra("pdus", new Object[] { pdu }).putExtra("format", "3gpp"));
	}

	/**
	 * One app sends 200 bytes between two checks, on top of what it sent in the foreground before;
	 * others that are not to be reported send more.
	 */
	private MainActivity detectSpy() {
		// Each other app differs from com.spy in one way: com.quiet asks for
		// RECEIVE_BOOT_COMPLETED in place of RECEIVE_SMS and sends only 160 bytes, com.denied's
		// READ_SMS has no '+' so it is not granted, and com.listed is whitelisted.
		host.install("com.spy", "Spy", 10101, "+READ_SMS", "+INTERNET", "+RECEIVE_SMS");
		host.install("com.quiet", "Quiet", 10102, "+READ_SMS", "+INTERNET", "+RECEIVE_BOOT_COMPLETED");
		host.install("com.denied", "Denied", 10103, "READ_SMS", "+INTERNET", "+RECEIVE_SMS");
		host.install("com.listed", "Listed", 10104, "+READ_SMS", "+INTERNET", "+RECEIVE_SMS");
		Prefs.setWhiteList(host.app, "Listed (com.listed),");
		host.sentBytes.put(10101, 1000L);
		host.sentInForeground.put(10101, 300L);
		host.sentBytes.put(10102, 5000L);
		host.sentBytes.put(10103, 9000L);
		host.sentBytes.put(10104, 9000L);
		// The first reading sets each record's baseline to the same value, so every difference is
		// zero and no alert may open yet.
		tick();
		assertNull(shadowOf(host.app).getNextStartedActivity());
		// com.spy's count rises by 200, from 1000 to 1200, while its 300 foreground bytes stay the
		// same and so add nothing to the difference.
		host.sentBytes.put(10101, 1200L);
		host.sentBytes.put(10102, 5160L);
		host.sentBytes.put(10103, 10000L);
		host.sentBytes.put(10104, 10000L);
		tick();
		return openedByAlert();
	}

	@Test
	public void periodicScanReportsTheAppThatSentMessagesOut() throws Exception {
		MainActivity activity = detectSpy();
		assertTrue(log().contains("A Message Spying Attempt was Detected.\nDone by App\nSpy (com.spy)\n"));
		// Splitting on "Detected" gives one more piece than there are matches, so this asserts
		// exactly one report in the log.
		assertEquals(1, log().split("Detected").length - 1);
		assertTrue(Prefs.isWarningActive(host.app));
		assertEquals("WARNING!\nYour Messages have just been Read.\n\nThe App Responsible seems to be:\n\nSpy (com.spy)\n"
				+ "IGNORE\nWHITELIST\nUNINSTALL\n", Host.screen(activity));
		assertEquals(R.drawable.redlinesbackground,
				shadowOf(activity.findViewById(R.id.mainInnerFrame).getBackground()).getCreatedFromResId());
	}

	@Test
	public void threatScreenButtons() {
		MainActivity activity = detectSpy();
		activity.findViewById(R.id.right_button).performClick();
		Intent uninstall = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_DELETE, uninstall.getAction());
		assertEquals("package:com.spy", uninstall.getDataString());
		assertFalse(Prefs.isWarningActive(host.app));

		// Each button clears the warning, so the test sets it again and relaunches to try the next
		// button on a fresh threat screen.
		Prefs.setWarningActive(host.app, true);
		activity = host.launch().get();
		activity.findViewById(R.id.middle_button).performClick();
		assertEquals("Listed (com.listed),Spy (com.spy),", Prefs.getWhiteList(host.app));
		assertFalse(Prefs.isWarningActive(host.app));

		Prefs.setWarningActive(host.app, true);
		activity = host.launch().get();
		activity.findViewById(R.id.left_button).performClick();
		assertEquals("Warning IGNORED", ShadowToast.getTextOfLatestToast());
		assertFalse(Prefs.isWarningActive(host.app));
		host.idle(Duration.ofMillis(1500));
		assertTrue(activity.isFinishing());
	}

	@Test
	public void hiddenOutgoingCallIsReportedOnlyWhileTheScreenIsOff() throws Exception {
		broadcast(outgoingCall("5551234"));
		assertEquals("", log());
		host.app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
		host.idle();
		// With monitoring off, the receiver returns before starting anything, so no service start
		// is queued.
		Prefs.setServiceEnabled(host.app, false);
		host.app.sendBroadcast(outgoingCall("5551234"));
		host.idle();
		assertNull(shadowOf(host.app).getNextStartedService());
		Prefs.setServiceEnabled(host.app, true);
		broadcast(outgoingCall("5551234"));
		assertTrue(log().contains("A possibly Hidden Call to 5551234 was Detected.\n"));
		MainActivity activity = openedByAlert();
		assertTrue(Host.screen(activity).contains("A Hidden Outgoing Call has been Detected.\n\nThe App responsible cannot be found."));
		// With no app behind the call, the whitelist button only toasts and the warning stays
		// active.
		activity.findViewById(R.id.middle_button).performClick();
		assertTrue(ShadowToast.getTextOfLatestToast().contains("There is No App to Whitelist."));
		assertTrue(Prefs.isWarningActive(host.app));
	}

	@Test
	public void hiddenIncomingCallIsReportedWhenTheSilentRingerIsRestored() throws Exception {
		AudioManager audioManager = (AudioManager) host.app.getSystemService(Context.AUDIO_SERVICE);
		// The ringer is silent while the call rings and is answered, and back to normal before the
		// call goes idle: the sequence this test expects to be reported.
		audioManager.setRingerMode(AudioManager.RINGER_MODE_SILENT);
		host.app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
		phoneState(TelephonyManager.EXTRA_STATE_RINGING, "5559876");
		phoneState(TelephonyManager.EXTRA_STATE_OFFHOOK, null);
		audioManager.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
		phoneState(TelephonyManager.EXTRA_STATE_IDLE, null);
		assertTrue(log().contains("A possibly Hidden Call from 5559876 was Detected.\n"));
		assertTrue(Host.screen(openedByAlert()).contains("A Hidden Incoming Call has been Detected."));
	}

	@Test
	public void stealthSmsIsReportedOnlyWithDetectionOn() throws Exception {
		sms("40");
		assertEquals("", log());
		// Written directly because Prefs offers no setter for stealth_sms.
		PreferenceManager.getDefaultSharedPreferences(host.app).edit().putBoolean("stealth_sms", true).apply();
		// Identifier 00 marks an ordinary SMS, which must log nothing even with detection on.
		sms("00");
		assertEquals("", log());
		sms("40");
		assertTrue(ShadowToast.getTextOfLatestToast().contains("A Stealth SMS (type 0) was Detected."));
		assertTrue(log().contains("A Stealth SMS (type 0) from +12345678901 was Detected.\n"));
	}

	@Test
	public void withoutUsageAccessTheScanOpensItsSettingsAndReportsNothing() throws Exception {
		// MODE_IGNORED denies usage access to this app's uid, so the scan opens the usage access
		// settings instead of reporting the 4000-byte jump.
		shadowOf((AppOpsManager) host.app.getSystemService(Context.APP_OPS_SERVICE)).setMode(
				AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(), host.app.getPackageName(), AppOpsManager.MODE_IGNORED);
		host.install("com.spy", "Spy", 10101, "+READ_SMS", "+INTERNET", "+RECEIVE_SMS");
		host.sentBytes.put(10101, 1000L);
		tick();
		host.sentBytes.put(10101, 5000L);
		tick();
		assertEquals(Settings.ACTION_USAGE_ACCESS_SETTINGS, shadowOf(host.app).getNextStartedActivity().getAction());
		assertEquals("", log());
		assertFalse(Prefs.isWarningActive(host.app));
	}
}
