/*
 * Drives the favourites features of the main screen against the stubbed server. It covers the
 * popup menu that adds the current song or artist, the favourite button that removes a favourite
 * or bans a plain song, and the favourites tab that lists the server's data and acts on a row.
 * Tests sign in a registered custom account, mostly through playPremium, then click views and
 * answer popups and alert dialogs through Robolectric shadows. choose and answerYes act on the
 * latest popup or dialog, so each must follow the click that opened it. Results are read from the
 * screen and from the records that Stubs keeps of favourites, bans and plays.
 */
package com.calribex.whisperings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.Menu;
import android.view.View;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import stubs.Stubs;

public class FavoritesTest extends AppTestBase {
	private static final String EMAIL = "cara@example.com", PW = "pw";

	@Test
	public void theFavouritesMenuAddsTheSongAndArtistOnTheServerAndOpensTheFavoritesTab() {
		playPremium();
		// The song id and artist are captured before any menu action, because later steps compare
		// the server's lists with them.
		String id = StreamCache.currentSong.songId;
		String artist = text(R.id.artist_text_view);
		main.findViewById(R.id.favorites_menu_button).performClick();
		choose("Add Song To Favorites");
		// The toast shows that the server finished the add, so waiting for it keeps Stubs from
		// being read too early.
		waitFor(() -> "Song successfully added.".equals(ShadowToast.getTextOfLatestToast()), 10000);
		assertEquals(List.of(id), Stubs.favoriteSongs(EMAIL));
		assertEquals(View.VISIBLE, main.findViewById(R.id.favorite_icon).getVisibility());

		main.findViewById(R.id.favorites_menu_button).performClick();
		choose("Add Artist To Favorites");
		waitFor(() -> "Artist successfully added.".equals(ShadowToast.getTextOfLatestToast()), 10000);
		assertEquals(List.of(artist), Stubs.favoriteArtists(EMAIL));

		// a favourite song by a favourite artist: the button asks about, and removes, the artist
		main.findViewById(R.id.favorite_button).performClick();
		answerYes("Remove this artist from your favorites?");
		waitFor(() -> Stubs.favoriteArtists(EMAIL).isEmpty(), 10000);
		assertEquals(List.of(id), Stubs.favoriteSongs(EMAIL));

		main.findViewById(R.id.favorites_menu_button).performClick();
		choose("View Favorites");
		// idle lets the fragment transaction run before the container is inspected.
		idle(200);
		assertTrue(main.getFragmentManager().findFragmentById(R.id.fragment_container) instanceof FavoritesFragment);
	}

	/** The favourite button removes a favourite song; on a plain song it bans it and skips to the next. */
	@Test
	public void theFavouriteButtonRemovesAFavouriteOrBansAndSkips() {
		playPremium();
		String id = StreamCache.currentSong.songId;
		String title = text(R.id.song_text_view);
		main.findViewById(R.id.favorites_menu_button).performClick();
		choose("Add Song To Favorites");
		// The song has to be a favourite first, so that the button's first press asks to remove
		// it.
		waitFor(() -> "Song successfully added.".equals(ShadowToast.getTextOfLatestToast()), 10000);

		main.findViewById(R.id.favorite_button).performClick();
		answerYes("Remove this song from your favorites?");
		waitFor(() -> Stubs.favoriteSongs(EMAIL).isEmpty(), 10000);
		waitFor(() -> "Successfully removed from favorites.".equals(ShadowToast.getTextOfLatestToast()), 10000);
		// After the removal the icon is hidden, and the same button now offers a ban instead.
		assertEquals(View.INVISIBLE, main.findViewById(R.id.favorite_icon).getVisibility());

		main.findViewById(R.id.favorite_button).performClick();
		answerYes("Are you sure you never want to hear this song again?");
		waitFor(() -> !Stubs.bans(EMAIL).isEmpty(), 10000);
		assertEquals(List.of(id), Stubs.bans(EMAIL));
		// The ban skips ahead, so the test waits for a different title that is playing.
		waitFor(() -> !title.equals(text(R.id.song_text_view)) && PlayerState.playing, 20000);
		// The play button toggles, so this click stops playback.
		main.findViewById(R.id.play_button).performClick();
		idle(100);
	}

	/** A banned song is followed by the next one; banning the playlist's last song plays a fresh playlist. */
	@Test
	public void banningPlaysTheNextSongAndAtTheEndAFreshPlaylist() {
		Stubs.registerAccount(EMAIL, PW, "custom");
		launchApp();
		signIn(EMAIL, PW, R.id.third_radio);
		main.findViewById(R.id.play_button).performClick();
		// Plays 1 and 6 are banned and plays 2 to 5 use the previous button. The plays run 2101 to
		// 2106, and banning 2106 ends the playlist. The fresh playlist skips the banned 2101, so
		// the seventh play is 2102.
		for (int played = 1; played <= 6; played++) {
			// The loop counter is copied into a final local so that the lambda can use it.
			final int count = played;
			waitFor(() -> Stubs.plays(EMAIL).size() == count && PlayerState.playing, 20000);
			// the first song is banned, the next four skipped past (the previous button steps forward)
			if (played == 1 || played == 6) {
				main.findViewById(R.id.favorite_button).performClick();
				answerYes("Are you sure you never want to hear this song again?");
			} else {
				main.findViewById(R.id.previous_button).performClick();
			}
		}
		waitFor(() -> Stubs.plays(EMAIL).size() == 7, 20000);
		assertEquals(List.of("2101", "2102", "2103", "2104", "2105", "2106", "2102"), Stubs.plays(EMAIL));
		assertEquals(List.of("2101", "2106"), Stubs.bans(EMAIL));
	}

	@Test
	public void theFavoritesTabListsTheServersFavouritesAndARowsMenuActsOnThem() {
		playPremium();
		String artist = text(R.id.artist_text_view), title = text(R.id.song_text_view);
		main.findViewById(R.id.favorites_menu_button).performClick();
		choose("Add Song To Favorites");
		main.findViewById(R.id.favorites_menu_button).performClick();
		choose("Add Artist To Favorites");
		// The two adds do not wait for their toasts, so the test waits until the server holds both
		// before it opens the tab.
		waitFor(() -> Stubs.favoriteSongs(EMAIL).size() + Stubs.favoriteArtists(EMAIL).size() == 2, 10000);

		selectTab(R.id.nav_add_favorites);
		// list(4) gives null until the list is ready, so waitFor keeps polling. The four rows are
		// the artist header, the artist, the song header, and the song shown as "artist / title".
		ListView list = waitFor(() -> list(4), 10000);
		assertEquals(List.of("FAVORITE ARTISTS", artist, "FAVORITE SONGS", artist + " / " + title), rows(list));

		// Row 1 is the artist and row 3 is the song. The link each menu builds has every space in
		// the names replaced with %20.
		clickRow(list, 1);
		choose("Artist Website");
		assertEquals("https://www.calribex.com/redirect/redirect_getArtistURL.asp?artist=" + artist.replace(" ", "%20"), chosenUrl());
		clickRow(list, 3);
		choose("Artist Amazon.com");
		assertTrue(chosenUrl().endsWith("field-keywords=" + (artist + " " + title).replace(" ", "%20")));

		clickRow(list, 3);
		choose("Remove from favorites");
		answerYes("Are you sure you want to remove this item?");
		// After the removal the tab loads again and shows three rows. Only the song is gone; the
		// artist stays on the server.
		ListView reloaded = waitFor(() -> list(3), 10000);
		assertEquals(List.of("FAVORITE ARTISTS", artist, "FAVORITE SONGS"), rows(reloaded));
		assertEquals(List.of(), Stubs.favoriteSongs(EMAIL));
		assertEquals(List.of(artist), Stubs.favoriteArtists(EMAIL));
	}

	/** No favourites: the server's empty answer is reported, then the empty list; no network: the tab says so. */
	@Test
	public void anEmptyOrUnreachableFavoritesListIsExplained() {
		Stubs.registerAccount(EMAIL, PW, "custom");
		launchApp();
		signIn(EMAIL, PW, R.id.third_radio);
		selectTab(R.id.nav_add_favorites);
		// The server answers an empty favourites list with an error dialog. Once it is dismissed,
		// the tab shows its empty message.
		waitFor(() -> message().startsWith("Error getting favorites."), 10000);
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle(100);
		assertTrue(message().startsWith("Favorites is empty."));

		selectTab(R.id.nav_now_playing);
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		// The active network is cleared and the change is broadcast, so the app sees no connection
		// before the tab is opened again.
		shadowOf(cm).setActiveNetworkInfo(null);
		app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		selectTab(R.id.nav_add_favorites);
		assertEquals("No network connection. Please check your connection and try again.", message());
	}

	/** Signs the premium account in, plays until its first song shows, then stops so that song stays on screen. */
	private void playPremium() {
		Stubs.registerAccount(EMAIL, PW, "custom");
		launchApp();
		signIn(EMAIL, PW, R.id.third_radio);
		main.findViewById(R.id.play_button).performClick();
		// The favourite button becoming visible is the sign that the song's details have arrived.
		waitFor(() -> PlayerState.playing && main.findViewById(R.id.favorite_button).getVisibility() == View.VISIBLE, 20000);
		// A second click on the toggle stops playback, so the same song stays current for the
		// test.
		main.findViewById(R.id.play_button).performClick();
		idle(200);
	}

	private String text(int id) {
		return ((TextView) main.findViewById(id)).getText().toString();
	}

	/** The favourites list once the loading dialog is gone and it has the given number of rows. */
	private ListView list(int rows) {
		// Gives null until the adapter has exactly the given number of rows and no dialog is
		// showing, so a loading dialog keeps waitFor polling.
		ListView list = main.findViewById(android.R.id.list);
		Dialog latest = ShadowDialog.getLatestDialog();
		return list != null && list.getAdapter() != null && list.getAdapter().getCount() == rows
				&& !(latest != null && latest.isShowing()) ? list : null;
	}

	private static List<String> rows(ListView list) {
		List<String> rows = new ArrayList<>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			// getView builds each row fresh. Header rows carry R.id.header; other rows carry a
			// title, plus an optional detail joined with " / ".
			View row = list.getAdapter().getView(i, null, list);
			TextView head = row.findViewById(R.id.header), title = row.findViewById(R.id.title), detail = row.findViewById(R.id.detail);
			rows.add(head != null ? head.getText().toString().trim()
					: title.getText().toString().trim() + (detail == null ? "" : " / " + detail.getText().toString().trim()));
		}
		return rows;
	}

	private static void clickRow(ListView list, int position) {
		// The position is passed both as the position and as the row id.
		list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
		idle(50);
	}

	private String chosenUrl() {
		// The link opens through a chooser, and the URL is the data of the intent wrapped in
		// EXTRA_INTENT.
		Intent chooser = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		return ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getDataString();
	}

	private static String message() {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// Gives "" when no dialog is showing, so the startsWith checks inside waitFor keep waiting
		// instead of throwing.
		return dialog == null || !dialog.isShowing() ? "" : shadowOf(dialog).getMessage().toString();
	}

	private static void choose(String title) {
		PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
		Menu menu = popup.getMenu();
		for (int i = 0; i < menu.size(); i++) {
			if (menu.getItem(i).getTitle().toString().equals(title)) {
				// Calls the popup's listener directly, as a tap on that item would. The test fails
				// if no item has this title.
				shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(menu.getItem(i));
				return;
			}
		}
		fail("no menu item " + title);
	}

	private static void answerYes(String question) {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// The question is checked first, so a wrong dialog fails here and does not confirm the
		// wrong action.
		assertEquals(question, shadowOf(dialog).getMessage().toString());
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle(100);
	}
}
