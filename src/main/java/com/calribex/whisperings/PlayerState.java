/*
 * Holds playback state in static fields that the activity, fragments and player service read and
 * write directly, plus helpers that derive the account tier, the stream URL and the saved volume
 * from preferences. getInstance must run once before checkLoginAsync, because the login thread
 * broadcasts its result through the application context captured there. A full login check caches
 * the keyed stream URL, and getStreamUrl later returns that URL for trial accounts. Metadata and
 * focus calls quietly do nothing until the session client or focus handler has been assigned.
 */
package com.calribex.whisperings;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.media.MediaMetadataRetriever;
import android.media.RemoteControlClient;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import org.json.JSONException;
import org.json.JSONObject;

import common.AccountPrefs;
import common.SessionState;

/**
 * Process-wide playback state shared by the activity, the fragments and the player service.
 */
public class PlayerState {
	private static String logTag = "PlayerState";
	private static PlayerState instance;
	/**
	 * Application context, set only on the first getInstance call and used by the login thread for
	 * preferences and broadcasts.
	 */
	private static Context context;

	public static String artist = "";
	public static String track = "";
	public static boolean playing;
	public static boolean stopped;
	public static boolean wasPlaying;
	public static boolean muted;
	public static boolean isTrial;
	/**
	 * Set on a player error when the live option is on; the reconnect handler then resumes.
	 */
	public static boolean isLive;
	public static boolean reloadRequired;
	public static boolean metadataChanged;
	public static boolean sleepTimerFading;
	public static boolean mainActivityCreated;
	public static int volume;
	public static Bitmap albumArt;
	/**
	 * URL of the artwork now shown.
	 */
	public static String albumArtUrl;
	public static AudioManager audioManager;
	public static AudioFocusHandler focusGate;
	public static ComponentName receiverComponent;
	public static SessionState sessionState;

	/**
	 * The keyed PureStream URL returned by the last login check.
	 */
	private static String pureStreamUrl;
	private String stationName;

	/**
	 * Only the first call's context is kept; later calls ignore their argument and return the same
	 * instance.
	 */
	public static PlayerState getInstance(Context c) {
		if (instance == null) {
			context = c.getApplicationContext();
			instance = new PlayerState();
		}
		return instance;
	}

	public void setStationName(String name) {
		stationName = name;
	}

	public static boolean isPremium(Context c) {
		return AccountPrefs.isThirdRadioChecked(c);
	}

	public static boolean isTrialAccount(Context c) {
		return AccountPrefs.isSecondRadioChecked(c);
	}

	/**
	 * The premium tier is checked first, so if both the second and third radio flags are true the
	 * label is "PureStream Custom".
	 */
	public static String getQualityLabel(Context c) {
		if (isPremium(c)) {
			return "PureStream Custom";
		}
		if (isTrialAccount(c)) {
			return "PureStream";
		}
		return "Free stream";
	}

	/**
	 * Returns the saved KEY_VOLUME if present, otherwise the current music-stream volume, so a
	 * fresh install starts at the device level.
	 */
	public static int getVolume(Context c) {
		AudioManager am = (AudioManager) c.getSystemService(Context.AUDIO_SERVICE);
		return c.getSharedPreferences("com.calribex.whisperings.preferences", Context.MODE_PRIVATE)
				.getInt("KEY_VOLUME", am.getStreamVolume(AudioManager.STREAM_MUSIC));
	}

	public static void saveVolume(Context c, int vol) {
		c.getSharedPreferences("com.calribex.whisperings.preferences", Context.MODE_PRIVATE)
				.edit().putInt("KEY_VOLUME", vol).commit();
	}

	/**
	 * Premium builds the URL from the current song's mp3File and returns null with no current
	 * song; trial returns the cached keyed URL, null until a full login has succeeded; everyone
	 * else gets the fixed free stream.
	 */
	public static String getStreamUrl(Context c) {
		if (isPremium(c)) {
			return StreamCache.currentSong == null ? null
					: "https://api.service.example/" + StreamCache.currentSong.mp3File;
		}
		if (isTrialAccount(c)) {
			return pureStreamUrl;
		}
		return "https://player.stream-host.example/free/stream";
	}

	/**
	 * Posts the login to auth.php on a new thread and broadcasts CHECKLOGIN_INTENT with the
	 * result; a full check (not auth-only) also carries the keyed stream URL, or reports a refusal
	 * as login error 401.
	 */
	public static void checkLoginAsync(final boolean authOnly) {
		// Every call starts its own thread, and nothing cancels it; callers learn the result only
		// through the CHECKLOGIN broadcast.
		new Thread() {
			public void run() {
				Intent intent = new Intent("com.calribex.whisperings.CHECKLOGIN_INTENT");
				intent.setPackage("com.calribex.whisperings");
				boolean success = false;
				String streamUrl = null;
				try {
					HttpURLConnection httpcon = (HttpURLConnection) new URL("https://api.service.example/mobile/auth.php").openConnection();
					httpcon.setRequestMethod("POST");
					httpcon.setRequestProperty("Content-Type", "application/json");
					httpcon.setRequestProperty("Accept", "application/json");
					// The body is built by concatenation, with auth_only written as a bare JSON
					// boolean and the password URL-encoded before insertion.
					String json = "{" + "\"client_id\":\"YOUR_CLIENT_ID\"" + ","
							+ "\"api_key\":\"YOUR_API_KEY\""
							+ ",\"stream_url\":\"https://api.service.example/mobile/generate.php?key=\"" + ","
							+ "\"stream_key\":\"YOUR_STREAM_KEY\""
							+ ",\"auth_only\":" + authOnly
							+ ",\"email\":\"" + AccountPrefs.getEmail(context) + "\""
							+ ",\"password\":\"" + URLEncoder.encode(AccountPrefs.getPassword(context), "utf-8")
							+ "\"}";
					httpcon.setDoOutput(true);
					httpcon.getOutputStream().write(json.getBytes("UTF-8"));
					// Any status other than 200 leaves success false without reading a body.
					if (httpcon.getResponseCode() == 200) {
						StringBuilder sb = new StringBuilder();
						BufferedReader br = new BufferedReader(new InputStreamReader(httpcon.getInputStream()));
						String line;
						while ((line = br.readLine()) != null)
							sb.append(line + "\n");
						br.close();
						JSONObject reply = new JSONObject(sb.toString());
						success = reply.getBoolean("success");
						if (success && !authOnly) {
							streamUrl = reply.getString("stream_url");
							// The cache is written only on success, so a failed check leaves any
							// earlier keyed URL in place for getStreamUrl.
							pureStreamUrl = streamUrl;
						}
					}
				} catch (IOException | JSONException e) {
					// Network and JSON failures are only logged and then fall through as an
					// unsuccessful result.
					Log.i(logTag, " " + e.getMessage());
				}
				if (!success && !authOnly) {
					// A refused play login is reported the way Now Playing reports a refused playlist login.
					Intent refused = new Intent("com.calribex.whisperings.SHOW_FETCHPLAYLIST_ERROR_DIALOG_INTENT");
					refused.setPackage("com.calribex.whisperings");
					refused.putExtra("error", 401);
					context.sendBroadcast(refused);
				}
				// This broadcast is sent on every outcome and after any refusal broadcast;
				// streamUrl is null unless a full check succeeded.
				intent.putExtra("successful", success);
				intent.putExtra("auth_only", authOnly);
				intent.putExtra("streamUrl", streamUrl);
				context.sendBroadcast(intent);
			}
		}.start();
	}

	/**
	 * False when no network is connected; the given dialog is then closed and the user told.
	 */
	public static boolean checkNetworkWithDialog(Context c, AlertDialog dialog) {
		ConnectivityManager cm = (ConnectivityManager) c.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		// getActiveNetworkInfo returns null when no network exists, which counts as disconnected.
		if (info != null && info.isConnected()) {
			return true;
		}
		// A null dialog is allowed, and one that is already closed is left alone.
		if (dialog != null && dialog.isShowing()) {
			dialog.dismiss();
		}
		new AlertDialog.Builder(c).setMessage("No network connection. Please check your connection and try again.")
				.setPositiveButton("OK", null).show();
		return false;
	}

	/**
	 * Does nothing until a focus handler has been assigned.
	 */
	public static void updateFocus() {
		if (focusGate != null) {
			focusGate.requestFocus();
		}
	}

	/**
	 * Pushes the artist, track and artwork to the lock-screen controls.
	 */
	public static void broadcastMetadataUpdate(Context c) {
		// Before the lock-screen client is created and assigned there is nothing to update.
		if (sessionState == null) {
			return;
		}
		// Passing true to editMetadata starts from empty metadata, so fields left unset are
		// cleared rather than kept from the previous track.
		sessionState.editMetadata(true)
				.putString(MediaMetadataRetriever.METADATA_KEY_ARTIST, artist)
				.putString(MediaMetadataRetriever.METADATA_KEY_TITLE, track)
				.putBitmap(RemoteControlClient.MetadataEditor.BITMAP_KEY_ARTWORK, albumArt)
				.apply();
	}
}
