/*
 * Keeps the sleep timer's hour, minute and active flag in statics, and supplies PendingIntent
 * flags for the running API level.
 */
package common;

import android.app.PendingIntent;
import android.os.Build;

/**
 * Sleep-timer state shared by the timer tab, the Now Playing tab and the player service.
 */
public class PlaybackFlags {
	public static int hour;
	public static int minute;
	public static boolean sleepTimerActive;

	/**
	 * From Android 12 a PendingIntent must say whether it is mutable.
	 */
	public static int pendingFlags() {
		// Below API level S this returns 0, which adds no flags.
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_IMMUTABLE : 0;
	}
}
