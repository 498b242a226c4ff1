/*
 * Tests the sleep-timer tab and its service. The chosen hours and minutes, plus one extra minute,
 * are counted down in SleepTimerService.remainingMillis. A zero time is refused, a new time on the
 * picker reschedules, switching off freezes the count, and reaching the end turns the switch off.
 * Another test follows the countdown on Now Playing through the fade to a pause. run moves the
 * main looper's clock on one second at a time.
 */
package com.calribex.whisperings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.view.View;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.TimePicker;


import java.time.Duration;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

public class SleepTimerTest extends AppTestBase {

	@Test
	public void switchingTheTimerOnCountsDownTheChosenTimePlusAMinute() {
		// switched on before the OS has created the timer service
		openApp();
		selectTab(R.id.nav_sleep_timer);
		// 1 h 30 min plus the extra minute gives the 91 minutes expected below.
		setTime(1, 30);
		timerSwitch().performClick();
		startServices();
		idle(100);
		assertTrue(timerSwitch().isChecked());
		assertNear(91 * 60_000, SleepTimerService.remainingMillis);
	}

	@Test
	public void zeroTimeIsRefusedANewTimeReschedulesOffCancelsAndTheFinishTurnsTheSwitchOff() {
		launchApp();
		selectTab(R.id.nav_sleep_timer);
		// With the picker at 0:00, the switch is refused with a dialog and stays off.
		timerSwitch().performClick();
		idle(100);
		AlertDialog refusal = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Invalid Time!", shadowOf(refusal).getMessage().toString());
		assertFalse(timerSwitch().isChecked());
		assertEquals(0, SleepTimerService.remainingMillis);

		setTime(0, 30);
		timerSwitch().performClick();
		idle(100);
		((TimePicker) main.findViewById(R.id.time_picker)).setMinute(1);
		idle(100);
		assertTrue(timerSwitch().isChecked());
		assertNear(2 * 60_000, SleepTimerService.remainingMillis);

		timerSwitch().performClick();
		// The timer is now off, so the value must not change over three seconds.
		long left = SleepTimerService.remainingMillis;
		idle(3000);
		assertEquals(left, SleepTimerService.remainingMillis);

		timerSwitch().performClick();
		// On again with 2 minutes left, 121 s runs past the end, and the switch turns itself off.
		run(121_000);
		assertFalse(timerSwitch().isChecked());
	}

	@Test
	public void nowPlayingCountsDownThenFadesAndPausesAtTheEnd() {
		launchApp();
		((SeekBar) main.findViewById(R.id.volumeBar)).setProgress(10);
		main.findViewById(R.id.play_button).performClick();
		TextView album = main.findViewById(R.id.album_text_view);
		waitFor(() -> album.getText().toString().startsWith("From the Album:"), 20000);
		selectTab(R.id.nav_sleep_timer);
		// A one-minute timer. The text counts down the chosen minute (00:00:58 after 2 s) and
		// shows fading after 64 s. By 127 s, inside the extra minute, playback has paused.
		setTime(0, 1);
		timerSwitch().performClick();
		selectTab(R.id.nav_now_playing);
		TextView timerText = main.findViewById(R.id.sleepTimerText);
		run(2000);
		assertTrue(timerText.getText().toString().startsWith("Sleep timer: 00:00:5"));
		// The volume is read before the fade starts, to compare later readings against.
		float full = player().getVolume();
		run(62_000);
		assertEquals("fading...", timerText.getText().toString());
		float fading = player().getVolume();
		assertTrue(fading < full);
		run(3000);
		assertTrue(player().getVolume() < fading);
		run(60_000);
		assertFalse(PlayerState.playing);
		assertEquals(View.GONE, timerText.getVisibility());
	}

	private Switch timerSwitch() {
		return main.findViewById(R.id.timer_switch);
	}

	private void setTime(int hour, int minute) {
		TimePicker picker = main.findViewById(R.id.time_picker);
		picker.setHour(hour);
		picker.setMinute(minute);
	}

	/** Moves the fake clock on in one-second steps, letting the player's threads keep up. */
	private static void run(long ms) {
		for (long t = 0; t < ms; t += 1000) {
			// idleFor runs the main-looper tasks due within that second, and idle(20) gives other
			// threads time to catch up. For example, run(121_000) makes 121 steps.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
			idle(20);
		}
	}

	private static void assertNear(long expected, long actual) {
		// The accepted window is (expected - 2000, expected]. For 91 minutes that is above
		// 5,458,000 and up to 5,460,000 ms.
		assertTrue(actual + " vs " + expected, actual <= expected && actual > expected - 2000);
	}
}
