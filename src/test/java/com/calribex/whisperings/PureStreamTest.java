package com.calribex.whisperings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import org.junit.Test;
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

	@Test
	public void aRefusedLoginShowsTheToastAndResetsTheDisplay() {
		launchApp();
		signIn("bob@example.com", "wrong", R.id.second_radio);
		main.findViewById(R.id.play_button).performClick();
		waitFor(() -> ShadowToast.getTextOfLatestToast(), 10000);
		assertEquals("Login failed. Incorrect username, password, or account expired.", ShadowToast.getTextOfLatestToast());
		assertEquals("Welcome to Whisperings", ((TextView) main.findViewById(R.id.artist_text_view)).getText().toString());
	}
}
