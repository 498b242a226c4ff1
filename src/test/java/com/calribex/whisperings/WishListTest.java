/*
 * Checks that the wishlist button stores the song on air only once. A second tap only reports that
 * the song is already there, and after playback stops WishListStore holds exactly one entry, with
 * the artist and song shown at the tap.
 */
package com.calribex.whisperings;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import util.WishItem;

public class WishListTest extends AppTestBase {

	@Test
	public void theWishlistButtonStoresTheSongOnAirOnce() {
		launchApp();
		main.findViewById(R.id.play_button).performClick();
		View wish = main.findViewById(R.id.wishlist_button);
		// Waits for both the playing flag and the visible button, so the taps below hit a song
		// that is on air.
		waitFor(() -> PlayerState.playing && wish.getVisibility() == View.VISIBLE, 20000);
		String artist = ((TextView) main.findViewById(R.id.artist_text_view)).getText().toString();
		String song = ((TextView) main.findViewById(R.id.song_text_view)).getText().toString();
		wish.performClick();
		assertEquals("Song added to WishList!", ShadowToast.getTextOfLatestToast());
		wish.performClick();
		assertEquals("Song is already in WishList!", ShadowToast.getTextOfLatestToast());
		main.findViewById(R.id.play_button).performClick();
		idle(100);

		WishItem[] wishes = WishListStore.getInstance(main).getAllWishes();
		assertEquals(1, wishes.length);
		assertEquals(artist + " - " + song, wishes[0].artist + " - " + wishes[0].song);
	}
}
