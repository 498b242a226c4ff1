/*
 * Plays the free stream without signing in. It checks the Now Playing text and status, that the
 * play button toggles playback, and two player-service edge cases. In one, STOP is pressed before
 * the player service exists: openApp is used, and startServices then runs the services after the
 * click. In the other, the service is destroyed mid-play and the wake lock must be let go.
 */
package com.calribex.whisperings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.util.ReflectionHelpers;

import stubs.Stubs;

public class FreeStreamTest extends AppTestBase {

	@Test
	public void playShowsTheFreeStreamsTitleAlbumAndArtThenStopPauses() {
		launchApp();
		main.findViewById(R.id.play_button).performClick();
		TextView artist = main.findViewById(R.id.artist_text_view);
		TextView song = main.findViewById(R.id.song_text_view);
		TextView album = main.findViewById(R.id.album_text_view);
		waitFor(() -> album.getText().toString().startsWith("From the Album:"), 20000);
		String onAir = Stubs.nowPlaying(false);
		// Stubs.nowPlaying(false) gives the free stream's "artist - title" text, which is compared
		// with the two views joined the same way.
		assertEquals(onAir, artist.getText() + " - " + song.getText());
		assertEquals("Free stream", ((TextView) main.findViewById(R.id.status_text)).getText().toString());
		waitFor(() -> PlayerState.albumArtUrl, 10000);
		assertTrue(PlayerState.playing);

		main.findViewById(R.id.play_button).performClick();
		idle(200);
		assertFalse(PlayerState.playing);
	}

	/** Play, then STOP before the OS has created the player service: once it runs, the wait for it ends. */
	@Test
	public void stoppingBeforeThePlayerServiceRunsEndsTheWaitOnceItRuns() {
		openApp();
		main.findViewById(R.id.play_button).performClick();
		((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		startServices();
		// waitThread is read by reflection, and the test passes once that thread is no longer
		// alive.
		Thread wait = ReflectionHelpers.getStaticField(NowPlayingFragment.class, "waitThread");
		waitFor(() -> !wait.isAlive(), 3000);
	}

	/** The OS ending the player service while it plays lets go of the wake lock. */
	@Test
	public void thePlayerServiceEndedWhilePlayingReleasesTheWakeLock() {
		launchApp();
		main.findViewById(R.id.play_button).performClick();
		waitFor(() -> player() != null && PlayerState.playing, 20000);
		// Playback must hold the wake lock before the service is destroyed, or the final assertion
		// would prove nothing.
		assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
		playerService.destroy();
		assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
	}
}
