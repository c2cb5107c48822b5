/*
 * Doubles as the settings activity and as typed access to the default SharedPreferences. The
 * activity inflates the preference screen and, while resumed, turns edits of the three check
 * settings into a timer broadcast; the static helpers read and write fixed keys with fixed
 * defaults. Every helper fetches the preferences afresh and writes with apply, so a write is
 * visible to the next read in the process before it reaches disk. Numeric settings are kept as
 * strings and parsed on each read.
 */
package com.braroto.messagespyremover;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;

/**
 * The settings screen, and the static accessors over the default SharedPreferences that the
 * activity and the service read. Each default here is the one that res/xml/prefs.xml repeats.
 */
public class Prefs extends PreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.prefs);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The listener is attached only between onResume and onPause, so edits made while this
		// screen is paused send no broadcast.
		getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
	}

	@Override
	protected void onPause() {
		getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
		super.onPause();
	}

	// A running service reschedules or cancels its timer when a check setting changes.
	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
		// Other keys, such as the toast or stealth SMS options, send nothing, and the broadcast
		// carries only its action name, no value.
		if ("check_period".equals(key) || "periodic_check".equals(key) || "background_check".equals(key)) {
			sendBroadcast(new Intent("MESSAGE_SPY_REMOVER_START_OR_STOP_TIMER"));
		}
	}

	private static SharedPreferences get(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context);
	}

	private static boolean is(Context context, String key, boolean defaultValue) {
		return get(context).getBoolean(key, defaultValue);
	}

	private static void set(Context context, String key, boolean value) {
		get(context).edit().putBoolean(key, value).apply();
	}

	// Numbers are entered as text on the settings screen.
	private static int getNumber(Context context, String key, int defaultValue) {
		// A missing key yields the default's own text, which parses back to the default. Blank or
		// non-numeric text such as "abc" also returns the default, for example 60 for
		// check_period.
		try {
			return Integer.parseInt(get(context).getString(key, String.valueOf(defaultValue)));
		} catch (NumberFormatException ex) {
			return defaultValue;
		}
	}

	/**
	 * A mistyped key raises no error here: getBoolean just keeps returning the default.
	 */
	public static boolean areToastsEnabled(Context context) { return is(context, "toasts", true); }
	public static boolean arePeriodicToastsEnabled(Context context) { return is(context, "periodic_toasts", false); }
	public static boolean isAlertSoundEnabled(Context context) { return is(context, "alert_sound", true); }
	public static boolean isOpenAppOnDetectionEnabled(Context context) { return is(context, "open_app", true); }
	public static boolean isLogEnabled(Context context) { return is(context, "log", true); }
	public static boolean isLogWhitelistedEnabled(Context context) { return is(context, "log_whitelisted", false); }
	public static boolean isWhitelistStrict(Context context) { return is(context, "strict_whitelist", false); }
	public static boolean isPeriodicCheckEnabled(Context context) { return is(context, "periodic_check", true); }
	public static boolean isBackgroundCheckEnabled(Context context) { return is(context, "background_check", false); }
	/**
	 * The tests treat this value as seconds and advance that much simulated time per check.
	 */
	public static int getCheckPeriod(Context context) { return getNumber(context, "check_period", 60); }
	public static int getScreenOnDelay(Context context) { return getNumber(context, "screen_on_delay", 3); }
	public static boolean isCallCheckAllowed(Context context) { return is(context, "call_check", true); }
	public static boolean isHiddenCallCheckEnabled(Context context) { return is(context, "hidden_call_check", true); }
	public static boolean isCallRecordingCheckEnabled(Context context) { return is(context, "call_recording_check", true); }
	public static boolean isStealthSmsDetectionEnabled(Context context) { return is(context, "stealth_sms", false); }
	public static boolean isStealthSmsToastEnabled(Context context) { return is(context, "stealth_sms_toast", true); }
	public static boolean isStealthSmsSoundEnabled(Context context) { return is(context, "stealth_sms_sound", true); }
	public static boolean isStealthSmsLogEnabled(Context context) { return is(context, "stealth_sms_log", true); }
	public static boolean shouldShowExplanation(Context context) { return is(context, "show_explanation", true); }
	public static void setShowExplanation(Context context, boolean value) { set(context, "show_explanation", value); }

	// Stored state, not on the screen

	public static boolean isServiceEnabled(Context context) { return is(context, "service_enabled", false); }
	/**
	 * PhoneEventReceiver starts no check while this is false, and the tests set it directly in
	 * place of the enable button.
	 */
	public static void setServiceEnabled(Context context, boolean value) { set(context, "service_enabled", value); }
	public static boolean isWarningActive(Context context) { return is(context, "warning_active", false); }
	/**
	 * It is true after a detection and cleared by the threat screen's ignore, whitelist and
	 * uninstall buttons. When no app is known, the whitelist button leaves it set, as the hidden
	 * call test shows.
	 */
	public static void setWarningActive(Context context, boolean value) { set(context, "warning_active", value); }
	public static boolean isSimWarningSuppressed(Context context) { return is(context, "sim_warning_suppressed", false); }
	public static void setSimWarningSuppressed(Context context, boolean value) { set(context, "sim_warning_suppressed", value); }
	public static boolean isScreenOn(Context context) { return is(context, "screen_on", true); }
	public static void setScreenOn(Context context, boolean value) { set(context, "screen_on", value); }

	// "Label (package)," for each whitelisted app
	public static String getWhiteList(Context context) { return get(context).getString("whitelist", ""); }
	/**
	 * Overwrites the whole list. An empty string means no app is whitelisted, and each entry is
	 * followed by a comma, the form WhiteListActivity writes back.
	 */
	public static void setWhiteList(Context context, String value) { get(context).edit().putString("whitelist", value).apply(); }
}
