/*
 * Gives every app test a common lifecycle: before each test the stub servers are started and reset
 * and the application is captured; after it the app is paused and every static field the app keeps
 * is set back by reflection. Helpers open the splash, follow it into MainActivity, create the
 * services it asked for, and pump the main looper in small steps with real sleeps so that
 * background threads can progress. idle and waitFor are the only ways tests advance time, and they
 * must be used after any action whose effect is posted or threaded.
 */
package com.calribex.whisperings;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.widget.EditText;

import java.time.Duration;
import java.util.function.Supplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedSystemClock;
import org.robolectric.util.ReflectionHelpers;

import stubs.Stubs;

/**
 * Starts the app as Android would (splash, then MainActivity, then the services it started) against the
 * in-process stand-in servers, and clears the app's static state between tests.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AppTestBase.ThreadSleep.class)
public abstract class AppTestBase {
	/**
	 * On a device SystemClock.sleep pauses only its own thread; Robolectric's moves everyone's clock at once, so
	 * Now Playing's album-name retry (7 s sleeps on its fetch thread) would use up its tries at once and make the
	 * sleep timer's countdown leap.
	 */
	@Implements(SystemClock.class)
	public static class ThreadSleep extends ShadowPausedSystemClock {
		@Implementation
		protected static void sleep(long ms) {
			try {
				// Blocks only the calling thread; an interrupt ends the sleep early and restores
				// the thread's interrupt flag.
				Thread.sleep(ms);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		}
	}

	protected Application app;
	protected MainActivity main;
	protected ActivityController<MainActivity> mainController;
	protected ServiceController<ExoPlayerService> playerService;

	@Before
	public void startStubs() {
		Stubs.start();
		Stubs.reset();
		app = RuntimeEnvironment.getApplication();
	}

	@After
	public void clearStatics() {
		// the app's own pause releases the player and its media session, whose id media3 keeps process-wide
		app.sendBroadcast(new Intent("com.calribex.whisperings.playservice").putExtra("MediaPause", true));
		idle(200);
		// The release is repeated here in case the pause broadcast did not already free the
		// player.
		if (player() != null) {
			player().release();
		}
		set(ExoPlayerService.class, "player", null);
		set(ExoPlayerService.class, "serviceRunning", false);
		set(ExoPlayerService.class, "playerError", false);
		set(ExoPlayerService.class, "artworkFetching", false);
		set(ExoPlayerService.class, "wifiLock", null);
		set(ExoPlayerService.class, "currentArtistName", " ");
		set(ExoPlayerService.class, "currentSongTitle", " ");
		for (String f : new String[] {"instance", "context", "playlist", "currentSong", "searchArtists", "searchSongs"}) {
			set(StreamCache.class, f, null);
		}
		set(StreamCache.class, "userId", "");
		for (String f : new String[] {"instance", "context", "albumArt", "albumArtUrl", "audioManager", "focusGate",
				"receiverComponent", "sessionState", "pureStreamUrl"}) {
			set(PlayerState.class, f, null);
		}
		for (String f : new String[] {"playing", "stopped", "wasPlaying", "muted", "isTrial", "isLive", "reloadRequired",
				"metadataChanged", "sleepTimerFading", "mainActivityCreated"}) {
			set(PlayerState.class, f, false);
		}
		set(PlayerState.class, "artist", "");
		set(PlayerState.class, "track", "");
		set(PlayerState.class, "volume", 0);
		set(SleepTimerService.class, "countDownTimer", null);
		set(SleepTimerService.class, "running", false);
		set(SleepTimerService.class, "remainingMillis", 0L);
		set(common.PlaybackFlags.class, "hour", 0);
		set(common.PlaybackFlags.class, "minute", 0);
		set(common.PlaybackFlags.class, "sleepTimerActive", false);
		for (String f : new String[] {"downloadDialog", "errorDialog", "audioDownloadDialog"}) {
			set(NowPlayingFragment.class, f, null);
		}
		set(FavoritesFragment.class, "loadingDialog", null);
		set(SettingsFragment.class, "loginDialog", null);
		set(MusicIntentReceiver.class, "lastDownTime", 0L);
		set(MusicIntentReceiver.class, "lastTapTime", 0L);
	}

	/** The service's player, to read what it was told. */
	protected static androidx.media3.exoplayer.ExoPlayer player() {
		// Reads the private static directly, and returns null once the player has been released
		// and cleared.
		return ReflectionHelpers.getStaticField(ExoPlayerService.class, "player");
	}

	private static void set(Class<?> c, String field, Object value) {
		ReflectionHelpers.setStaticField(c, field, value);
	}

	/** Opens the app from its launcher activity, waits for the splash to hand over, and creates the started services. */
	protected MainActivity launchApp() {
		openApp();
		startServices();
		return main;
	}

	/** Opens the app as launchApp does, before the OS has created the services it started. */
	protected void openApp() {
		// The splash is set up only to obtain the intent it fires, so MainActivity is built from
		// exactly that intent.
		Robolectric.buildActivity(LaunchScreenActivity.class).setup();
		Intent next = waitFor(() -> shadowOf(app).getNextStartedActivity(), 5000);
		// setup runs MainActivity through create, start and resume, and the controller is kept so
		// tests can drive later lifecycle steps.
		mainController = Robolectric.buildActivity(MainActivity.class, next).setup();
		main = mainController.get();
	}

	/** Taps a bottom-navigation tab. */
	protected void selectTab(int itemId) {
		// The click goes to the item view inside the navigation bar, the same as a user tap.
		main.findViewById(R.id.navigation).findViewById(itemId).performClick();
		idle(100);
	}

	/** Types an account into the Settings tab, picks its radio (second or third), and goes back to Now Playing. */
	protected void signIn(String email, String password, int radioId) {
		selectTab(R.id.nav_settings);
		// Opening Settings may show a warning dialog that would otherwise cover the fields, so it
		// is dismissed only if it is showing.
		AlertDialog warning = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		if (warning != null && warning.isShowing()) {
			warning.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		}
		((EditText) main.findViewById(R.id.username_field)).setText(email);
		((EditText) main.findViewById(R.id.password_field)).setText(password);
		main.findViewById(radioId).performClick();
		selectTab(R.id.nav_now_playing);
	}

	/** Does the OS's part for each service the app asked to start. */
	protected void startServices() {
		Intent intent;
		// Drains the queue of recorded start requests; a service that is already running is not
		// built again, so repeated start calls create only one instance.
		while ((intent = shadowOf(app).getNextStartedService()) != null) {
			String name = intent.getComponent().getClassName();
			if (name.equals(ExoPlayerService.class.getName()) && !ExoPlayerService.serviceRunning) {
				// startCommand is given flags 0 and start id 1, and the controller is kept for
				// later lifecycle calls.
				playerService = Robolectric.buildService(ExoPlayerService.class, intent).create().startCommand(0, 1);
			} else if (name.equals(SleepTimerService.class.getName()) && !SleepTimerService.running) {
				Robolectric.buildService(SleepTimerService.class, intent).create().startCommand(0, 1);
			}
		}
		idle(50);
	}

	/** Runs the main looper (and its clock) for about the given time while the app's threads work. */
	protected static void idle(long ms) {
		// Each 20 ms step advances the looper clock and then sleeps 5 ms of real time; for
		// example, idle(100) runs 5 steps, 100 ms of looper time and about 25 ms of wall time.
		for (long t = 0; t < ms; t += 20) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
			sleep(5);
		}
	}

	/** Idles until the supplier gives a non-null value other than false. */
	protected static <T> T waitFor(Supplier<T> condition, long timeoutMs) {
		// The deadline is measured in wall-clock time, while each round also moves the looper
		// clock 20 ms.
		long end = System.currentTimeMillis() + timeoutMs;
		while (true) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
			T value = condition.get();
			// Boolean.FALSE counts as not ready, so a supplier can return either a value or a
			// boolean condition.
			if (value != null && !Boolean.FALSE.equals(value)) {
				return value;
			}
			// The timeout is checked after the condition, so a value that appears right at the
			// deadline is still returned; fail throws, which ends the loop.
			if (System.currentTimeMillis() > end) {
				fail("timed out waiting");
			}
			sleep(10);
		}
	}

	private static void sleep(long ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}
}
