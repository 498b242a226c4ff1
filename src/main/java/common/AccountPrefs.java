/*
 * Reads and writes the account and option settings as typed accessors over a single private
 * preferences file. Every setter writes synchronously with commit before it returns. The three
 * radio flags are stored independently, so setting one does not clear the others, and callers such
 * as PlayerState decide which flag takes precedence.
 */
package common;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The account and option settings, kept in the app's one preferences file.
 */
public class AccountPrefs {
	/**
	 * This is the same file PlayerState uses for KEY_VOLUME, so both classes share it.
	 */
	private static final String PREFS = "com.calribex.whisperings.preferences";

	private static SharedPreferences prefs(Context context) {
		return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
	}

	private static boolean get(Context context, String key, boolean defaultValue) {
		return prefs(context).getBoolean(key, defaultValue);
	}

	private static void put(Context context, String key, boolean value) {
		// commit writes synchronously on the calling thread, and its boolean result is ignored.
		prefs(context).edit().putBoolean(key, value).commit();
	}

	public static String getUsername(Context context) {
		return prefs(context).getString("KEY_USERNAME", "");
	}

	public static void setUsername(Context context, String username) {
		prefs(context).edit().putString("KEY_USERNAME", username).commit();
	}

	/**
	 * The account's e-mail address is its username.
	 */
	public static String getEmail(Context context) {
		return getUsername(context);
	}

	public static String getPassword(Context context) {
		return prefs(context).getString("KEY_PASSWORD", "");
	}

	public static void setPassword(Context context, String password) {
		prefs(context).edit().putString("KEY_PASSWORD", password).commit();
	}

	public static boolean isLoggedIn(Context context) {
		// Both stored values default to empty strings, so the result stays false until a username
		// and a password have both been saved.
		return getUsername(context).length() > 0 && getPassword(context).length() > 0;
	}

	/**
	 * The free stream is the account used until another radio is chosen.
	 */
	public static boolean isDefaultRadioChecked(Context context) {
		// Defaults to true, while the second and third flags default to false, so a fresh install
		// reads as the free stream.
		return get(context, "KEY_USE_DEFAULT", true);
	}

	public static void setDefaultRadioChecked(Context context, boolean checked) {
		put(context, "KEY_USE_DEFAULT", checked);
	}

	public static boolean isSecondRadioChecked(Context context) {
		// Used by PlayerState as the trial-account flag.
		return get(context, "KEY_USE_PURESTREAM", false);
	}

	public static void setSecondRadioChecked(Context context, boolean checked) {
		put(context, "KEY_USE_PURESTREAM", checked);
	}

	public static boolean isThirdRadioChecked(Context context) {
		// Used by PlayerState as the premium flag, which it checks before the second radio flag.
		return get(context, "KEY_USE_PURESTREAM_CUSTOM", false);
	}

	public static void setThirdRadioChecked(Context context, boolean checked) {
		put(context, "KEY_USE_PURESTREAM_CUSTOM", checked);
	}

	public static boolean isOptionEnabled(Context context) {
		// Read through both this method and isLiveEnabled, so the two always agree.
		return get(context, "KEY_OPTION", false);
	}

	public static void setOptionEnabled(Context context, boolean enabled) {
		put(context, "KEY_OPTION", enabled);
	}

	/**
	 * The Settings tab's option box turns on resuming the live stream after a lost connection.
	 */
	public static boolean isLiveEnabled(Context context) {
		return isOptionEnabled(context);
	}

	public static boolean isSecondOptionEnabled(Context context) {
		return get(context, "KEY_SECOND_OPTION", false);
	}

	public static void setSecondOptionEnabled(Context context, boolean enabled) {
		put(context, "KEY_SECOND_OPTION", enabled);
	}

	public static boolean isPrimaryOption(Context context) {
		// Defaults to false like every option key except KEY_USE_DEFAULT and KEY_SHOW_WARNING.
		return get(context, "KEY_PRIMARY_OPTION", false);
	}

	public static void setPrimaryOption(Context context, boolean enabled) {
		put(context, "KEY_PRIMARY_OPTION", enabled);
	}

	public static boolean isSecondaryOption(Context context) {
		return get(context, "KEY_SECONDARY_OPTION", false);
	}

	public static void setSecondaryOption(Context context, boolean enabled) {
		put(context, "KEY_SECONDARY_OPTION", enabled);
	}

	public static boolean isExclusiveOption(Context context) {
		return get(context, "KEY_EXCLUSIVE_OPTION", false);
	}

	public static void setExclusiveOption(Context context, boolean enabled) {
		put(context, "KEY_EXCLUSIVE_OPTION", enabled);
	}

	/**
	 * True until the user picks "Do not show again".
	 */
	public static boolean getShowWarning(Context context) {
		return get(context, "KEY_SHOW_WARNING", true);
	}

	public static void setShowWarning(Context context, boolean show) {
		put(context, "KEY_SHOW_WARNING", show);
	}
}
