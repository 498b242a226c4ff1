/*
 * Drives the app shell through Robolectric: the splash timing and tap-to-skip, tab switching by
 * tap and by broadcast, the notification channel, the quit dialog, and the info screen. Each test
 * launches through AppTestBase, pumps the main looper with idle or waitFor, and then checks the
 * visible fragment together with the checked bottom-navigation item.
 */
package com.calribex.whisperings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

import com.google.android.material.bottomnavigation.BottomNavigationView;

public class AppShellTest extends AppTestBase {

	@Test
	public void theSplashShowsAboutTwoSecondsThenOpensMainActivityUnlessTapped() {
		// The clock starts before the splash is built, so the at-least-2000 ms check covers setup
		// as well as the delay.
		long start = System.currentTimeMillis();
		LaunchScreenActivity splash = Robolectric.buildActivity(LaunchScreenActivity.class).setup().get();
		Intent next = waitFor(() -> shadowOf(app).getNextStartedActivity(), 5000);
		assertTrue(System.currentTimeMillis() - start >= 2000);
		assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
		assertTrue(splash.isFinishing());

		LaunchScreenActivity tapped = Robolectric.buildActivity(LaunchScreenActivity.class).setup().get();
		long down = SystemClock.uptimeMillis();
		// A single ACTION_DOWN is enough; the next activity must then start within 1000 ms instead
		// of after the full delay.
		tapped.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 10, 10, 0));
		start = System.currentTimeMillis();
		next = waitFor(() -> shadowOf(app).getNextStartedActivity(), 5000);
		assertTrue(System.currentTimeMillis() - start < 1000);
		assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
	}

	@Test
	public void theTabsAndTheTabBroadcastsShowTheirFragments() {
		launchApp();
		assertTab(NowPlayingFragment.class, R.id.nav_now_playing);
		selectTab(R.id.nav_sleep_timer);
		assertTab(SleepTimerFragment.class, R.id.nav_sleep_timer);
		selectTab(R.id.nav_add_favorites);
		assertTab(FavoritesFragment.class, R.id.nav_add_favorites);

		// These broadcasts switch tabs without a tap, and each is checked the same way as a tapped
		// tab.
		send(new Intent("com.calribex.whisperings.GO_SETTINGS_TAB_INTENT"));
		assertTab(SettingsFragment.class, R.id.nav_settings);
		send(new Intent("com.calribex.whisperings.GO_NP_TAB_INTENT"));
		assertTab(NowPlayingFragment.class, R.id.nav_now_playing);
		send(new Intent("com.calribex.whisperings.GO_FAVS_TAB_INTENT"));
		assertTab(FavoritesFragment.class, R.id.nav_add_favorites);

		View add = main.findViewById(R.id.nav_add_favorites), remove = main.findViewById(R.id.nav_remove_favorites);
		// An extra of false swaps the visible navigation item from add to remove, and true swaps
		// it back.
		send(new Intent("com.calribex.whisperings.ADD_FAVORITES_TAB_INTENT").putExtra("AddFavorites", false));
		assertEquals(View.GONE, add.getVisibility());
		assertEquals(View.VISIBLE, remove.getVisibility());
		send(new Intent("com.calribex.whisperings.ADD_FAVORITES_TAB_INTENT").putExtra("AddFavorites", true));
		assertEquals(View.VISIBLE, add.getVisibility());
		assertEquals(View.GONE, remove.getVisibility());
	}

	/** The app registers its notification channel itself, and a tab asked for while it is stopped shows on return. */
	@Test
	public void theChannelIsRegisteredAtStartAndATabAskedForWhileStoppedShowsOnReturn() {
		openApp();
		assertNotNull(app.getSystemService(NotificationManager.class).getNotificationChannel("WhisperingsNotificationChannel"));
		// The activity is taken through pause, save and stop so that it is stopped when the tab
		// broadcast arrives; the tab is checked only after start and resume.
		mainController.pause().saveInstanceState(new Bundle()).stop();
		send(new Intent("com.calribex.whisperings.GO_SETTINGS_TAB_INTENT"));
		mainController.start().resume();
		idle(100);
		assertTab(SettingsFragment.class, R.id.nav_settings);
	}

	@Test
	public void quitAsksThenPausesTheStreamAndMovesTheAppBack() {
		launchApp();
		main.findViewById(R.id.play_button).performClick();
		// The long timeout allows for the player service reaching the stub servers before playback
		// begins.
		waitFor(() -> player() != null && PlayerState.playing, 20000);

		shadowOf(main).clickMenuItem(R.id.menu_quit);
		AlertDialog ask = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		assertEquals("Are you sure you want to quit?", shadowOf(ask).getMessage().toString());
		// Declining the dialog must leave the stream playing and the task in front.
		ask.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		idle(100);
		assertTrue(PlayerState.playing);
		assertFalse(shadowOf(main).isTaskMovedToBack());

		shadowOf(main).clickMenuItem(R.id.menu_quit);
		((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle(100);
		assertFalse(PlayerState.playing);
		assertNull(player());
		assertTrue(shadowOf(main).isTaskMovedToBack());
	}

	@Test
	public void infoInSettingsShowsTheAppNameAndVersion() {
		launchApp();
		selectTab(R.id.nav_settings);
		AlertDialog warning = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		// Opening Settings may raise a warning dialog, which must be dismissed before the info
		// button can be clicked.
		if (warning != null && warning.isShowing()) {
			warning.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		}
		main.findViewById(R.id.info_button).performClick();
		Intent started = shadowOf(app).getNextStartedActivity();
		assertEquals(InfoActivity.class.getName(), started.getComponent().getClassName());
		// Robolectric only records the start request, so the activity is built by hand from that
		// recorded intent.
		InfoActivity info = Robolectric.buildActivity(InfoActivity.class, started).setup().get();
		assertEquals("Whisperings 1.0", ((TextView) info.findViewById(R.id.info_text)).getText().toString());
	}

	private void send(Intent intent) {
		// setPackage limits delivery to this app's own receivers, the same way the app addresses
		// its own broadcasts.
		app.sendBroadcast(intent.setPackage(app.getPackageName()));
		// The looper must run before receivers have handled the broadcast.
		idle(100);
	}

	private void assertTab(Class<?> fragment, int itemId) {
		// Both the fragment in the container and the checked navigation item must match, because
		// either could change without the other.
		assertEquals(fragment, main.getFragmentManager().findFragmentById(R.id.fragment_container).getClass());
		assertTrue(((BottomNavigationView) main.findViewById(R.id.navigation)).getMenu().findItem(itemId).isChecked());
	}
}
