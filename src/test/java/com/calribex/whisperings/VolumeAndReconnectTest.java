/*
 * Checks under Robolectric that volume keys and the volume bar keep the music stream volume in
 * step, that the artist menu opens links built from the song on air, and that a connectivity
 * broadcast restarts a stopped stream only when the live option was ticked. The two reconnect
 * tests share failTheStreamAndPickTheFreeOne, which leaves the app playing nothing after the keyed
 * stream fails and the free stream is picked.
 */
package com.calribex.whisperings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.KeyEvent;
import android.widget.PopupMenu;
import android.widget.SeekBar;
import android.widget.TextView;


import androidx.media3.common.Player;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import stubs.Stubs;

public class VolumeAndReconnectTest extends AppTestBase {

	@Test
	public void volumeKeysChangeTheMusicVolumeAndTheBarFollows() {
		AudioManager audio = app.getSystemService(AudioManager.class);
		audio.setStreamVolume(AudioManager.STREAM_MUSIC, 5, 0);
		launchApp();
		SeekBar bar = main.findViewById(R.id.volumeBar);
		assertEquals(5, bar.getProgress());

		// Each press moves the stream one step, and the bar must follow the system volume: 5 goes
		// to 6, then two down presses give 4.
		press(KeyEvent.KEYCODE_VOLUME_UP);
		assertEquals(6, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
		assertEquals(6, bar.getProgress());
		press(KeyEvent.KEYCODE_VOLUME_DOWN);
		press(KeyEvent.KEYCODE_VOLUME_DOWN);
		assertEquals(4, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
		assertEquals(4, bar.getProgress());
	}

	@Test
	public void theArtistMenuOpensTheArtistsWebsiteOrAmazonSearch() {
		launchApp();
		main.findViewById(R.id.play_button).performClick();
		TextView album = main.findViewById(R.id.album_text_view);
		// The album line takes this prefix once song data is shown, so after this wait the artist
		// and song views hold the song the links are built from.
		waitFor(() -> album.getText().toString().startsWith("From the Album:"), 20000);
		String artist = ((TextView) main.findViewById(R.id.artist_text_view)).getText().toString();
		String song = ((TextView) main.findViewById(R.id.song_text_view)).getText().toString();

		// Only spaces are turned into %20 here. An artist A B gives artist=A%20B, and the store
		// search joins artist and song with a space, so A B and C give A%20B%20C.
		assertEquals("https://www.music-portal.example/redirect/redirect_getArtistURL.asp?artist=" + artist.replace(" ", "%20"),
				chooseFromArtistMenu(0, "Artist Website"));
		assertEquals("http://www.amazon.com/s?_encoding=UTF8&search-alias=digital-music&field-keywords="
				+ (artist + " " + song).replace(" ", "%20"), chooseFromArtistMenu(1, "Artist Amazon.com"));
	}

	@Test
	public void theVolumeBarSetsSavesAndAppliesTheVolumeButNeverSavesZero() {
		launchApp();
		main.findViewById(R.id.play_button).performClick();
		waitFor(() -> player() != null && player().getPlaybackState() == Player.STATE_READY, 20000);
		AudioManager audio = app.getSystemService(AudioManager.class);
		SeekBar bar = main.findViewById(R.id.volumeBar);

		// Both volumes follow the bar: progress 4 gives stream volume 4 and player volume 4/15,
		// and progress 0 gives 0 for both.
		bar.setProgress(4);
		assertEquals(4, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
		assertEquals(4f / 15, player().getVolume(), 1e-6);
		bar.setProgress(0);
		assertEquals(0, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
		assertEquals(0f, player().getVolume(), 1e-6);

		// After a stop and a new play, the new player and the stream come back at 4, not 0, so the
		// zero set last was not kept as the saved volume.
		main.findViewById(R.id.play_button).performClick();
		idle(200);
		main.findViewById(R.id.play_button).performClick();
		waitFor(() -> player() != null && player().getPlaybackState() == Player.STATE_READY, 20000);
		assertEquals(4, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
		assertEquals(4f / 15, player().getVolume(), 1e-6);
	}

	@Test
	public void whenTheNetworkReturnsAfterAFailedStreamTheLiveOptionRestartsIt() {
		failTheStreamAndPickTheFreeOne(true);
		TextView album = main.findViewById(R.id.album_text_view);
		assertFalse(album.getText().toString().startsWith("From the Album:"));
		ConnectivityManager cm = app.getSystemService(ConnectivityManager.class);
		NetworkInfo connected = cm.getActiveNetworkInfo();
		// The connected info is kept so it can be restored later; with no active network, the
		// broadcast must leave the app without a player.
		shadowOf(cm).setActiveNetworkInfo(null);
		app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		idle(500);
		assertNull(player());

		// Only the returning network restarts play: the album prefix shows that song data arrived,
		// and the playing flag is set.
		shadowOf(cm).setActiveNetworkInfo(connected);
		app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		waitFor(() -> album.getText().toString().startsWith("From the Album:"), 20000);
		assertTrue(PlayerState.playing);
	}

	@Test
	public void withoutTheLiveOptionTheReturningNetworkRestartsNothing() {
		failTheStreamAndPickTheFreeOne(false);
		app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		idle(2000);
		assertNull(player());
		assertFalse(PlayerState.playing);
	}

	/**
	 * A PureStream listener (live option as given) plays, stops, the server forgets the stream key, a headset
	 * tap plays the stale keyed stream, which fails; the listener then picks the free stream in Settings.
	 */
	private void failTheStreamAndPickTheFreeOne(boolean live) {
		Stubs.registerAccount("ann@example.com", "pw", "purestream");
		launchApp();
		signIn("ann@example.com", "pw", R.id.second_radio);
		if (live) {
			selectTab(R.id.nav_settings);
			main.findViewById(R.id.option_checkbox).performClick();
			selectTab(R.id.nav_now_playing);
		}
		main.findViewById(R.id.play_button).performClick();
		waitFor(() -> player() != null && player().getPlaybackState() == Player.STATE_READY, 20000);
		main.findViewById(R.id.play_button).performClick();
		idle(200);
		// Stubs.reset forgets the account and its key, so generate.php now answers 404 unknown key
		// for the stream URL the app still holds.
		Stubs.reset();
		// The headset tap is a down event then an up event, handed straight to
		// MusicIntentReceiver, which plays that stale keyed stream.
		for (int action : new int[] {KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP}) {
			new MusicIntentReceiver().onReceive(app, new Intent(Intent.ACTION_MEDIA_BUTTON)
					.putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(action, KeyEvent.KEYCODE_HEADSETHOOK)));
		}
		waitFor(() -> ShadowToast.getTextOfLatestToast(), 10000);
		assertEquals("Login failed. Incorrect username, password, or account expired.", ShadowToast.getTextOfLatestToast());
		selectTab(R.id.nav_settings);
		main.findViewById(R.id.default_radio).performClick();
		selectTab(R.id.nav_now_playing);
		idle(500);
		assertNull(player());
	}

	private void press(int keyCode) {
		main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
		main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, keyCode));
		idle(100);
	}

	/**
	 * Opens the artist popup, checks the item's title and clicks it through the shadow's listener.
	 * Returns the data URL of the VIEW intent wrapped in the chooser the app started.
	 */
	private String chooseFromArtistMenu(int index, String title) {
		main.findViewById(R.id.artist_button).performClick();
		PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
		assertEquals(title, menu.getMenu().getItem(index).getTitle().toString());
		shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().getItem(index));
		Intent chooser = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent view = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		return view.getDataString();
	}
}
