/*
 * Plays the premium custom playlist end to end against the stub servers. An account is registered,
 * the test signs in with the third radio, presses play or sends media keys, and waits until the
 * server's play list grows before it compares the song ids and the Now Playing text. The failure
 * test checks that a refused or empty playlist shows the expected toast, closes the progress
 * dialog and restores the welcome display.
 */
package com.calribex.whisperings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import stubs.Stubs;

public class CustomPlaylistTest extends AppTestBase {
	private static final String EMAIL = "cara@example.com";

	/** media3 keeps every unreleased session process-wide; the app's own pause releases this test's one. */
	private String shown() {
		// Builds the displayed text as "artist - song / album" so that one string can be compared
		// against the expected track.
		return ((TextView) main.findViewById(R.id.artist_text_view)).getText() + " - "
				+ ((TextView) main.findViewById(R.id.song_text_view)).getText() + " / "
				+ ((TextView) main.findViewById(R.id.album_text_view)).getText();
	}

	/** Presses (or has the OS deliver) a control and waits until the server has recorded one more play. */
	private List<String> playsAfter(Runnable action) {
		// The count is taken before the action, and waitFor returns the whole list once it has
		// grown by at least one play.
		int before = Stubs.plays(EMAIL).size();
		action.run();
		return waitFor(() -> Stubs.plays(EMAIL).size() > before ? Stubs.plays(EMAIL) : null, 20000);
	}

	private void mediaKey(int keyCode) {
		// Calls the receiver directly with an ACTION_DOWN media key event, in the form the system
		// delivers.
		new MusicIntentReceiver().onReceive(app, new Intent(Intent.ACTION_MEDIA_BUTTON)
				.putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_DOWN, keyCode)));
	}

	private void startPremium() {
		// Registers the account with the custom plan so that the server returns a song list for
		// it.
		Stubs.registerAccount(EMAIL, "pw", "custom");
		launchApp();
		signIn(EMAIL, "pw", R.id.third_radio);
	}

	@Test
	public void playDownloadsThePlaylistAndPlaysItsSongsOneAfterAnother() {
		startPremium();
		assertEquals(List.of("2101"), playsAfter(() -> main.findViewById(R.id.play_button).performClick()));
		assertEquals("Harbor Lights - Quiet Tide / From the Album:  Night Water", shown());
		assertEquals("PureStream Custom", ((TextView) main.findViewById(R.id.status_text)).getText().toString());

		// An empty action waits for the next song to start by itself once the first one ends.
		assertEquals(List.of("2101", "2102"), playsAfter(() -> { }));
		waitFor(() -> shown().startsWith("Marlowe Quartet"), 5000);
		assertEquals("Marlowe Quartet - Amber Room / From the Album:  Low Lamps", shown());
	}

	@Test
	public void skipButtonsAndRemoteKeysStepThroughThePlaylist() {
		startPremium();
		View next = main.findViewById(R.id.next_button);
		View previous = main.findViewById(R.id.previous_button);
		playsAfter(() -> main.findViewById(R.id.play_button).performClick());
		// at the first song only the (forward-stepping) previous button shows
		assertEquals(View.INVISIBLE, next.getVisibility());
		assertEquals(View.VISIBLE, previous.getVisibility());

		playsAfter(previous::performClick);
		waitFor(() -> shown().startsWith("Marlowe Quartet - Amber Room"), 5000);
		assertEquals(View.VISIBLE, next.getVisibility());
		playsAfter(next::performClick);
		playsAfter(() -> mediaKey(KeyEvent.KEYCODE_MEDIA_NEXT));
		// Tracing from 2101: previous gives 2102, next gives 2101, the media next key gives 2102,
		// and the media previous key gives 2101.
		assertEquals(List.of("2101", "2102", "2101", "2102", "2101"),
				playsAfter(() -> mediaKey(KeyEvent.KEYCODE_MEDIA_PREVIOUS)));
		waitFor(() -> shown().startsWith("Harbor Lights - Quiet Tide"), 5000);
	}

	@Test
	public void aFailedPlaylistDownloadShowsTheErrorAndResetsTheDisplay() {
		// login refused (-999): the login message
		launchApp();
		signIn("dan@example.com", "nope", R.id.third_radio);
		assertFailure("Login failed. Incorrect username, password, or account expired.");

		// a signed-in account without a song list (-2): no message, still reset
		Stubs.registerAccount("eve@example.com", "pw", "purestream");
		signIn("eve@example.com", "pw", R.id.third_radio);
		assertFailure("");
		assertEquals(List.of(), Stubs.plays("eve@example.com"));
	}

	private void assertFailure(String message) {
		// The toast count is taken before play is pressed, so only a new toast satisfies the wait.
		int toasts = ShadowToast.shownToastCount();
		main.findViewById(R.id.play_button).performClick();
		waitFor(() -> ShadowToast.shownToastCount() > toasts, 20000);
		assertEquals(message, ShadowToast.getTextOfLatestToast());
		// The progress dialog must be closed again after the failure.
		assertFalse(((AlertDialog) ShadowAlertDialog.getLatestDialog()).isShowing());
		// The artist line returning to the welcome text shows that the display was reset.
		assertEquals("Welcome to Whisperings", ((TextView) main.findViewById(R.id.artist_text_view)).getText().toString());
		assertFalse(PlayerState.playing);
	}
}
