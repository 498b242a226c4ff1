package com.calribex.whisperings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import org.junit.Test;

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
		assertEquals(onAir, artist.getText() + " - " + song.getText());
		assertEquals("Free stream", ((TextView) main.findViewById(R.id.status_text)).getText().toString());
		waitFor(() -> PlayerState.lastStreamUrl, 10000);
		assertTrue(PlayerState.playing);

		main.findViewById(R.id.play_button).performClick();
		idle(200);
		assertFalse(PlayerState.playing);
	}
}
