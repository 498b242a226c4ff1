/*
 * Checks the keyed PureStream. An account signed in with the second radio plays with its own
 * now-playing text and "PureStream" status, and an unknown account gets a failure toast and a
 * reset display. A stream that fails while another tab is open is built again by the next headset
 * tap. headsetTap sends a down and an up event straight to MusicIntentReceiver, after moving the
 * clock on by one second.
 */
package com.calribex.whisperings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.KeyEvent;
import android.widget.TextView;

import androidx.media3.common.Player;
import androidx.media3.exoplayer.ExoPlayer;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;

import stubs.Stubs;

public class PureStreamTest extends AppTestBase {

	@Test
	public void playChecksTheLoginAndPlaysTheKeyedStream() {
		Stubs.registerAccount("ann@example.com", "pw 1&2", "purestream");
		launchApp();
		signIn("ann@example.com", "pw 1&2", R.id.second_radio);
		main.findViewById(R.id.play_button).performClick();
		TextView album = main.findViewById(R.id.album_text_view);
		waitFor(() -> album.getText().toString().startsWith("From the Album:"), 20000);
		TextView artist = main.findViewById(R.id.artist_text_view);
		TextView song = main.findViewById(R.id.song_text_view);
		assertEquals(Stubs.nowPlaying(true), artist.getText() + " - " + song.getText());
		assertEquals("PureStream", ((TextView) main.findViewById(R.id.status_text)).getText().toString());
		assertTrue(PlayerState.playing);
	}

	/** The keyed stream fails while another tab is open (the server forgot its key); the next headset tap tries again. */
	@Test
	public void aStreamThatFailedOnAnotherTabIsTriedAgainByTheNextHeadsetTap() {
		Stubs.registerAccount("ann@example.com", "pw", "purestream");
		launchApp();
		signIn("ann@example.com", "pw", R.id.second_radio);
		main.findViewById(R.id.play_button).performClick();
		// The test waits for STATE_READY, so the stream has really started before it is stopped.
		waitFor(() -> player() != null && player().getPlaybackState() == Player.STATE_READY, 20000);
		main.findViewById(R.id.play_button).performClick();
		idle(200);
		// Once the stubs are reset, the next stream request fails.
		Stubs.reset();
		selectTab(R.id.nav_sleep_timer);
		headsetTap();
		waitFor(() -> player() != null && player().getPlayerError() != null, 10000);
		// The failed player is kept so that the next wait can tell a new player from this one.
		ExoPlayer failed = player();
		headsetTap();
		// The second tap must build a new player and not reuse the failed one. It fails too,
		// because the stubs stay reset.
		waitFor(() -> player() != failed && player() != null && player().getPlayerError() != null, 10000);
	}

	private void headsetTap() {
		// In the remote-control test, a second hook tap soon after the first sends NEXT instead of
		// PLAYPAUSE. The one-second gap keeps each tap single.
		ShadowSystemClock.advanceBy(Duration.ofSeconds(1));
		for (int action : new int[] {KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP}) {
			new MusicIntentReceiver().onReceive(app, new Intent(Intent.ACTION_MEDIA_BUTTON)
					.putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(action, KeyEvent.KEYCODE_HEADSETHOOK)));
		}
	}

	@Test
	public void aRefusedLoginShowsTheToastAndResetsTheDisplay() {
		launchApp();
		signIn("bob@example.com", "wrong", R.id.second_radio);
		// This account is not registered, so the login check made on play fails.
		main.findViewById(R.id.play_button).performClick();
		waitFor(() -> ShadowToast.getTextOfLatestToast(), 10000);
		assertEquals("Login failed. Incorrect username, password, or account expired.", ShadowToast.getTextOfLatestToast());
		assertEquals("Welcome to Whisperings", ((TextView) main.findViewById(R.id.artist_text_view)).getText().toString());
	}
}
