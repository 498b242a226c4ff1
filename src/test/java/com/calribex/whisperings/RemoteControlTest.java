/*
 * Checks how media-button events and audio-focus changes steer playback. press and deliver feed
 * built key events to MusicIntentReceiver while moving Robolectric's clock. sent then reports
 * which REMOTE_CONTROL_ broadcast came out, so the timing rules are checked without a player. The
 * other tests play the free stream, then tap the headset, change audio focus, or read the metadata
 * handed to the lock screen.
 */
package com.calribex.whisperings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaMetadataRetriever;
import android.os.Bundle;
import android.view.KeyEvent;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.util.ReflectionHelpers;

public class RemoteControlTest extends AppTestBase {

	@Test
	public void aHeadsetTapPausesThePlayingStream() {
		playFreeStream();
		press(KeyEvent.KEYCODE_HEADSETHOOK, 100);
		idle(300);
		assertFalse(PlayerState.playing);
	}

	@Test
	public void mediaKeysMapToTheRemoteControlBroadcasts() {
		// The clock is moved well past the start before the first press, because the receiver's
		// choice depends on the time between presses.
		ShadowSystemClock.advanceBy(Duration.ofSeconds(10));
		List<String> got = new ArrayList<>();
		for (int key : new int[] {KeyEvent.KEYCODE_MEDIA_PAUSE, KeyEvent.KEYCODE_MEDIA_STOP, KeyEvent.KEYCODE_MEDIA_NEXT,
				KeyEvent.KEYCODE_MEDIA_PREVIOUS, KeyEvent.KEYCODE_MEDIA_PLAY}) {
			got.add(sent(key, 100));
		}
		// Worked trace: the first quick tap gives PLAYPAUSE, and a second soon after gives NEXT.
		// After a 600 ms gap a tap is PLAYPAUSE again. A 1200 ms hold, which repeats, gives PREV.
		// Volume up held 1000 ms also gives PREV, while a 300 ms press sends nothing.
		got.add(sent(KeyEvent.KEYCODE_HEADSETHOOK, 100));
		got.add(sent(KeyEvent.KEYCODE_HEADSETHOOK, 100));
		ShadowSystemClock.advanceBy(Duration.ofMillis(600));
		got.add(sent(KeyEvent.KEYCODE_HEADSETHOOK, 100));
		got.add(sent(KeyEvent.KEYCODE_HEADSETHOOK, 1200));
		got.add(sent(KeyEvent.KEYCODE_VOLUME_UP, 1000));
		got.add(sent(KeyEvent.KEYCODE_VOLUME_UP, 300));
		assertEquals(List.of("PLAYPAUSE", "PLAYPAUSE", "NEXT", "PREV", "PLAYPAUSE", "PLAYPAUSE", "NEXT", "PLAYPAUSE", "PREV", "PREV", ""),
				got);
	}

	@Test
	public void losingAudioFocusPausesAndRegainingItResumes() {
		playFreeStream();
		AudioManager.OnAudioFocusChangeListener focus = focusListener();
		// A loss of focus pauses playback. Because the pause came from focus and not from the
		// user, regaining focus resumes.
		focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
		idle(300);
		assertFalse(PlayerState.playing);
		focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
		idle(300);
		assertTrue(PlayerState.playing);
	}

	@Test
	public void regainingFocusLostWhileStoppedDoesNotResume() {
		playFreeStream();
		// The user stops playback first, so the later gain of focus must not start it again.
		main.findViewById(R.id.play_button).performClick();
		idle(300);
		AudioManager.OnAudioFocusChangeListener focus = focusListener();
		focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
		idle(300);
		focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
		idle(1000);
		assertFalse(PlayerState.playing);
	}

	@Test
	public void theLockScreenGetsTheStreamsArtistAndTitle() {
		playFreeStream();
		TextView artist = main.findViewById(R.id.artist_text_view);
		TextView song = main.findViewById(R.id.song_text_view);
		waitFor(() -> {
			// What the registered client hands the lock screen; the platform keeps it in a private bundle.
			Bundle client = ReflectionHelpers.getField(PlayerState.sessionState, "mMetadata");
			// The bundle's keys are the numeric METADATA_KEY constants turned into strings.
			return artist.getText().toString().equals(client.getString("" + MediaMetadataRetriever.METADATA_KEY_ARTIST))
					&& song.getText().toString().equals(client.getString("" + MediaMetadataRetriever.METADATA_KEY_TITLE));
		}, 10000);
	}

	private void playFreeStream() {
		launchApp();
		main.findViewById(R.id.play_button).performClick();
		TextView album = main.findViewById(R.id.album_text_view);
		waitFor(() -> album.getText().toString().startsWith("From the Album:"), 20000);
		assertTrue(PlayerState.playing);
	}

	/** The listener the app gave AudioManager; Now Playing asks for focus when the user comes back to it. */
	private AudioManager.OnAudioFocusChangeListener focusListener() {
		selectTab(R.id.nav_settings);
		selectTab(R.id.nav_now_playing);
		AudioManager am = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
		// The last request is the one made on this return to Now Playing, so its listener is the
		// app's current one.
		return shadowOf(am).getLastAudioFocusRequest().listener;
	}

	/**
	 * Presses a key (held 0 ms: its down event alone; held longer than 500 ms: with one auto-repeat) and says which
	 * remote-control broadcast the receiver sent ("" for none).
	 */
	private String sent(int keyCode, long heldMs) {
		// Broadcasts are cleared first, so only this press counts. Several sends are joined
		// together, so a doubled send would read "NEXTNEXT".
		shadowOf(app).clearBroadcastIntents();
		press(keyCode, heldMs);
		String sent = "";
		for (Intent i : shadowOf(app).getBroadcastIntents()) {
			if (i.getAction().startsWith("com.calribex.whisperings.REMOTE_CONTROL_")) {
				// The regex strips the prefix and the "_INTENT" suffix, so an action ending
				// "REMOTE_CONTROL_NEXT_INTENT" becomes "NEXT".
				sent += i.getAction().replaceAll(".*REMOTE_CONTROL_|_INTENT", "");
			}
		}
		return sent;
	}

	private void press(int keyCode, long heldMs) {
		// Example: with heldMs 1200, a down is sent at 0, a repeat-1 down after 500 ms, and an up
		// after 700 ms more. With heldMs 0, only the down is sent.
		deliver(keyCode, KeyEvent.ACTION_DOWN, 0);
		if (heldMs > 500) {
			ShadowSystemClock.advanceBy(Duration.ofMillis(500));
			deliver(keyCode, KeyEvent.ACTION_DOWN, 1);
			heldMs -= 500;
		}
		if (heldMs > 0) {
			ShadowSystemClock.advanceBy(Duration.ofMillis(heldMs));
			deliver(keyCode, KeyEvent.ACTION_UP, 0);
		}
	}

	/** Delivers a media-button event to the app's media-button receiver, as the OS does. */
	private void deliver(int keyCode, int action, int repeat) {
		Intent intent = new Intent(Intent.ACTION_MEDIA_BUTTON);
		// Both event times are zero; only the repeat count and the system clock change between
		// deliveries.
		intent.putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(0, 0, action, keyCode, repeat));
		// A new receiver is made for every event, yet double taps are recognised, so the timing
		// state it uses lives outside the instance.
		new MusicIntentReceiver().onReceive(app, intent);
	}
}
