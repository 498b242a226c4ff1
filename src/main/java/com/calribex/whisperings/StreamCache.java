/*
 * Keeps a process-wide playlist and favorites lists for a streaming client, and fills and updates
 * them through HTTP calls to a remote web service. getInstance must run first, because it stores
 * the Context and creates the shared lists that the static helpers and background threads read.
 * requestPlaylist logs in with the stored email and password, resolves the numeric user id,
 * downloads the song XML and parses it into the playlist. It then broadcasts the result once the
 * player service reports that it is running. refreshFavorites and the add, remove, reject and play
 * helpers each run one request on a new thread, and most report back through broadcasts limited to
 * the app's package. nextSong and previousSong step through the playlist using currentIndex.
 */
package com.calribex.whisperings;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

import common.AccountPrefs;
import common.FavoriteEntry;
import common.SongInfo;
import org.htmlcleaner.CleanerProperties;
import org.htmlcleaner.HtmlCleaner;
import org.htmlcleaner.TagNode;
import org.htmlcleaner.XPatherException;

public class StreamCache {

	private static String logTag = "PureStreamClass";

	/**
	 * Filled by parseFavorites and emptied by refreshFavorites; null until getInstance has created
	 * them.
	 */
	static public ArrayList<FavoriteEntry> searchArtists;
	static public ArrayList<FavoriteEntry> searchSongs;
	/**
	 * rejectSong sets this to null when the rejected song is the one it refers to.
	 */
	static public SongInfo currentSong;

	/**
	 * Set only on the first getInstance call; a Context passed on later calls is ignored. Used for
	 * broadcasts and for reading AccountPrefs.
	 */
	private static Context context;
	private static StreamCache instance;
	/**
	 * parsePlaylist appends to this list and downloadPlaylist never empties it, so a new download
	 * adds to the songs already present unless clearPlaylist ran first.
	 */
	private static ArrayList<SongInfo> playlist;
	/**
	 * Replaced by each downloadPlaylist call with the thread that waits for the player service
	 * before broadcasting.
	 */
	private static Thread waitThread;
	/**
	 * Empty until fetchUserId succeeds. fetchFavorites and the two remove helpers call fetchUserId
	 * when it is empty; the other request helpers send whatever it holds.
	 */
	private static String userId = "";


	/**
	 * Raw body of the last non-empty fetchShowAvailable response; parsePlaylist reads it.
	 */
	private String songsXml = "";

	/**
	 * -1 means no song has been handed out yet; otherwise it is the playlist index of the song
	 * last returned by nextSong or previousSong.
	 */
	int currentIndex = -1;
	/**
	 * Written by removeFavoriteArtist and read by its background thread for both the request and
	 * the local unmarking.
	 */
	private String removedArtist = null;
	private String removedSong = null;

	/**
	 * Resetting the index to -1 makes the next nextSong call start again at the first song.
	 */
	public void clearPlaylist()
	{
		playlist.clear();
		currentIndex = -1;
	}


	/**
	 * Clears the flag on every matching entry, since one artist can have several songs. The match
	 * ignores case, and each entry's artistName must be non-null because equalsIgnoreCase is
	 * called on it.
	 */
	static void unmarkFavoriteArtist(String artist)
	{
		for (SongInfo info: playlist) {

			if (info.artistName.equalsIgnoreCase(artist))
			{
				info.favoriteArtist = false;
			}
		}
	}

	/**
	 * Same as unmarkFavoriteArtist, but matches on songId, which must be non-null in each entry.
	 */
	static void unmarkFavoriteSong(String songId)
	{
		for (SongInfo info: playlist) {

			if (info.songId.equalsIgnoreCase(songId))
			{
				info.favoriteSong = false;
			}
		}
	}


	/**
	 * Runs the request on a new thread and broadcasts ADD_FAVORITE_ARTIST_INTENT, whose successful
	 * extra is true only when the response body contains "ok". The local playlist flags are left
	 * unchanged.
	 */
	static void addFavoriteArtist(final String artist)
	{
		Thread favoriteThread = new Thread() {
			public void run() {

				Intent intent = new Intent("com.calribex.whisperings" + ".ADD_FAVORITE_ARTIST_INTENT");
				intent.setPackage("com.calribex.whisperings");

				StringBuffer chaine = new StringBuffer("");
				HttpURLConnection connection = null;
				boolean success = false;
				try {
					// The artist is URL-encoded and userId is inserted as it is; sor=1 adds the
					// favorite, while removeFavoriteArtist calls the same endpoint with sor=0.
					URL url = new URL("https://api.service.example/mobile/add_favorite_artist.php?userid=" + userId + "&artist="+URLEncoder.encode(artist,"utf-8") + "&sor=1");
					connection = (HttpURLConnection) url.openConnection();
					connection.setConnectTimeout(60000);
					connection.setReadTimeout(60000);
					// The body is read one character at a time until read returns -1 at the end of
					// the stream.
					InputStream inputStream = connection.getInputStream();
					InputStreamReader inputStreamReader = new InputStreamReader(inputStream);
					int inputStreamData = inputStreamReader.read();
					while (inputStreamData != -1) {
						char current = (char) inputStreamData;
						inputStreamData = inputStreamReader.read();
						chaine.append(current);
					}
					String responseString = chaine.toString();
					Log.i(logTag, "response string = " + responseString);
					if (responseString.length() > 0)
					{
						if (responseString.contains("ok"))
						{
							success = true;
						}
					}
				} catch (IOException e) {
					Log.i(logTag, " " + e.getLocalizedMessage());
				} finally {
					if (connection != null) {
						connection.disconnect();
					}
				}

				intent.putExtra("successful", success);
				context.sendBroadcast(intent);
			}
		};
		favoriteThread.start();
	}

	/**
	 * Same flow as addFavoriteArtist, but broadcasts ADD_FAVORITE_SONG_INTENT, and the song id
	 * goes into the URL without encoding.
	 */
	static void addFavoriteSong(final String songId)
	{
		Thread favoriteThread = new Thread() {
			public void run() {

				Intent intent = new Intent("com.calribex.whisperings" + ".ADD_FAVORITE_SONG_INTENT");
				intent.setPackage("com.calribex.whisperings");

				StringBuffer chaine = new StringBuffer("");
				HttpURLConnection connection = null;
				boolean success = false;
				try {
					URL url = new URL("https://api.service.example/mobile/add_favorite_song.php?userid=" + userId + "&songplayed="+songId + "&sor=1");
					connection = (HttpURLConnection) url.openConnection();
					connection.setConnectTimeout(60000);
					connection.setReadTimeout(60000);
					InputStream inputStream = connection.getInputStream();
					InputStreamReader inputStreamReader = new InputStreamReader(inputStream);
					int inputStreamData = inputStreamReader.read();
					while (inputStreamData != -1) {
						char current = (char) inputStreamData;
						inputStreamData = inputStreamReader.read();
						chaine.append(current);
					}
					String responseString = chaine.toString();
					Log.i(logTag, "response string = " + responseString);
					if (responseString.length() > 0)
					{
						if (responseString.contains("ok"))
						{
							success = true;
						}
					}
				} catch (IOException e) {
					Log.i(logTag, " " + e.getLocalizedMessage());
				} finally {
					if (connection != null) {
						connection.disconnect();
					}
				}

				intent.putExtra("successful", success);
				context.sendBroadcast(intent);
			}
		};
		favoriteThread.start();
	}

	/**
	 * Removes the first case-insensitive match from the playlist right away on the caller's
	 * thread, then reports the rejection on a background thread. The server's answer is only
	 * logged. Because it uses instance, getInstance must have been called first.
	 */
	static void rejectSong(final String songId)
	{
		SongInfo foundSong = null;
		boolean presentInList = false;
		for (SongInfo info: playlist) {

			if (info.songId.equalsIgnoreCase(songId))
			{
				foundSong = info;
				presentInList = true;
				break;
			}
		}

		if (presentInList)
		{
			// The identity comparison only clears currentSong when it is the same object as the
			// playlist entry.
			if (currentSong == foundSong)
			{
				currentSong = null;
			}
			// The songs after the removed one move up a place, so the current index moves with them.
			if (playlist.indexOf(foundSong) <= instance.currentIndex)
			{
				// For example, with currentIndex 3, removing index 1 gives 2, and that index still
				// points at the same song. Removing index 3 itself also gives 2, so the next
				// nextSong returns the song that moved up into slot 3. Removing index 0 while at 0
				// gives -1, so nextSong restarts at the first song.
				instance.currentIndex--;
			}
			// Removal happens after indexOf, because the position must be read while the song is
			// still in the list.
			playlist.remove(foundSong);
		}

		Thread favoriteThread = new Thread() {
			public void run() {

				StringBuffer chaine = new StringBuffer("");
				HttpURLConnection connection = null;
				try {
					URL url = new URL("https://api.service.example/mobile/add_song_reject.php?userid=" + userId + "&songplayed="+songId);
					connection = (HttpURLConnection) url.openConnection();
					connection.setConnectTimeout(60000);
					connection.setReadTimeout(60000);
					InputStream inputStream = connection.getInputStream();
					InputStreamReader inputStreamReader = new InputStreamReader(inputStream);
					int inputStreamData = inputStreamReader.read();
					while (inputStreamData != -1) {
						char current = (char) inputStreamData;
						inputStreamData = inputStreamReader.read();
						chaine.append(current);
					}
					String responseString = chaine.toString();
					Log.i(logTag, "response string = " + responseString);
					if (responseString.length() > 0)
					{
					}
				} catch (IOException e) {
					Log.i(logTag, " " + e.getLocalizedMessage());
				} finally {
					if (connection != null) {
						connection.disconnect();
					}
				}

			}
		};
		favoriteThread.start();
	}

	/**
	 * Fire-and-forget report of a play. The response is only logged, and nothing is broadcast.
	 */
	static void recordSongPlayed(final String songId)
	{
		Thread songPlayedThread = new Thread() {
			public void run() {

				StringBuffer chaine = new StringBuffer("");
				HttpURLConnection connection = null;
				try {
					URL url = new URL("https://api.service.example/mobile/add_song_play.php?userid=" + userId + "&songplayed="+songId);
					Log.i(logTag, "sendSongPlayedRecord: song played api call url = " + url.toString());
					connection = (HttpURLConnection) url.openConnection();
					connection.setConnectTimeout(60000);
					connection.setReadTimeout(60000);
					InputStream inputStream = connection.getInputStream();
					InputStreamReader inputStreamReader = new InputStreamReader(inputStream);
					int inputStreamData = inputStreamReader.read();
					while (inputStreamData != -1) {
						char current = (char) inputStreamData;
						inputStreamData = inputStreamReader.read();
						chaine.append(current);
					}
					String responseString = chaine.toString();
					Log.i(logTag, "sendSongPlayedRecord: response string = " + responseString);
					if (responseString.length() > 0)
					{
					}
				} catch (IOException e) {
					Log.i(logTag, " " + e.getLocalizedMessage());
				} finally {
					if (connection != null) {
						connection.disconnect();
					}
				}

			}
		};
		songPlayedThread.start();
	}

	/**
	 * Runs on the thread started by refreshFavorites. It resolves the user id if needed, POSTs it
	 * as a form field, and parses the body unless it is exactly "[]". It then broadcasts
	 * FAVORITES_PARSE_INTENT. If fetchUserId fails, it returns without broadcasting here;
	 * fetchUserId broadcasts a failure itself only when the response lacks "uid=".
	 */
	private void fetchFavorites()
	{
		Intent intent = new Intent("com.calribex.whisperings" + ".FAVORITES_PARSE_INTENT");
		intent.setPackage("com.calribex.whisperings");
		boolean success = false;
		intent.putExtra("successful", false);

		if (userId.length() == 0)
		{
			if (!fetchUserId())
			{
				return;
			}
		}

		StringBuffer chaine = new StringBuffer("");
		HttpURLConnection connection = null;
		try {
			URL url = new URL("https://api.service.example/show_favorites_xml.php");
			connection = (HttpURLConnection) url.openConnection();
			connection.setConnectTimeout(60000);
			connection.setReadTimeout(60000);
			connection.setRequestMethod("POST");

			connection.setDoInput(true);
			connection.setDoOutput(true);

			// Uri.Builder percent-encodes the value, and getEncodedQuery returns "uid=<id>" with
			// no leading '?', which is the form-body format the POST needs.
			Uri.Builder builder = new Uri.Builder()
					.appendQueryParameter("uid", userId);
			String query = builder.build().getEncodedQuery();

			// The body has to be written and the stream closed before getInputStream, which
			// completes the request and reads the reply.
			OutputStream os = connection.getOutputStream();
			BufferedWriter writer = new BufferedWriter(
					new OutputStreamWriter(os, "UTF-8"));
			writer.write(query);
			writer.flush();
			writer.close();
			os.close();

			InputStream inputStream = connection.getInputStream();
			InputStreamReader inputStreamReader = new InputStreamReader(inputStream);
			int inputStreamData = inputStreamReader.read();
			while (inputStreamData != -1) {
				char current = (char) inputStreamData;
				inputStreamData = inputStreamReader.read();
				chaine.append(current);
			}
			String responseString = chaine.toString();
			Log.i(logTag, "response string = " + responseString);
			// "[]" means no favorites: success stays false, so the broadcast reports failure even
			// though the request itself worked.
			if (!responseString.contentEquals("[]"))
			{
				success = parseFavorites(responseString);
			}
		} catch (IOException e) {
			Log.i(logTag, " " + e.getLocalizedMessage());
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}

		intent.putExtra("successful", success);
		context.sendBroadcast(intent);
	}

	/**
	 * Fetches the song list for the given uid, with three flags taken from the account
	 * preferences. It stores the body in songsXml and returns true only when the body is
	 * non-empty.
	 */
	private boolean fetchShowAvailable(String uidToUse)
	{
		boolean success = false;
		StringBuffer chaine = new StringBuffer("");
		HttpURLConnection connection = null;
		try {

			String preUrlToUse = "https://api.service.example/mobile/show_available_16.php?opt1=&opt2=&opt3=&uid="
					+ uidToUse;

			String urlToUse = null;

			// With the primary option on, all three flags are true. Otherwise opt1 is the inverse
			// of the exclusive option, opt2 the inverse of the secondary option, and opt3 is
			// false. For example, only the secondary option on gives
			// opt1=true&opt2=false&opt3=false.
			if (isPrimaryOption()) {
				urlToUse = preUrlToUse.replace("opt1=", "opt1=" + "true")
						.replace("opt2=", "opt2=" + "true")
						.replace("opt3=", "opt3=" + "true");
			} else {
				urlToUse = preUrlToUse.replace("opt1=", "opt1=" + !isExclusiveOption())
						.replace("opt2=", "opt2=" + !isSecondaryOption())
						.replace("opt3=", "opt3=" + "false");
			}

			URL url = new URL(urlToUse);
			connection = (HttpURLConnection) url.openConnection();
			connection.setConnectTimeout(60000);
			connection.setReadTimeout(60000);
			InputStream inputStream = connection.getInputStream();
			InputStreamReader inputStreamReader = new InputStreamReader(inputStream);
			int inputStreamData = inputStreamReader.read();
			while (inputStreamData != -1) {
				char current = (char) inputStreamData;
				inputStreamData = inputStreamReader.read();
				chaine.append(current);
			}
			String responseString = chaine.toString();
			// On an empty body, songsXml keeps its previous value and false is returned.
			if (responseString.length() > 0) {
				songsXml = chaine.toString();
				success = true;
			}
		} catch (IOException e) {
			Log.i(logTag, " " + e.getLocalizedMessage());
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
		return success;
	}

	/**
	 * Looks up the user id for the stored email and stores it in userId. For example, a body
	 * containing uid="42"> is split on "uid=" to give "42">; splitting that on the double quote
	 * gives ["", "42", ">"], so userId becomes 42.
	 */
	private boolean fetchUserId()
	{
		boolean success = false;
		StringBuffer chaine = new StringBuffer("");
		HttpURLConnection connection = null;
		try {
			String userEmail = AccountPrefs.getEmail(context);
			// String.valueOf turns a null email into the text "null" instead of throwing.
			URL url = new URL("https://api.service.example/data/login_user.php?username=" + URLEncoder.encode(String.valueOf(userEmail), "utf-8"));
			connection = (HttpURLConnection) url.openConnection();
			connection.setConnectTimeout(60000);
			connection.setReadTimeout(60000);
			InputStream inputStream = connection.getInputStream();
			InputStreamReader inputStreamReader = new InputStreamReader(inputStream);
			int inputStreamData = inputStreamReader.read();
			while (inputStreamData != -1) {
				char current = (char) inputStreamData;
				inputStreamData = inputStreamReader.read();
				chaine.append(current);
			}
			String responseString = chaine.toString();
			Log.i(logTag, "response string = " + responseString);
			// An exact "[]" returns false with no broadcast. Any other body that has no "uid="
			// broadcasts a failed FAVORITES_PARSE_INTENT.
			if (!responseString.contentEquals("[]"))
			{
				String str[] = responseString.split("uid=");
				if (str.length >= 2)
				{
					str = str[1].split("\"");
					// Without a quote after "uid=", as in uid=42, the split gives one element, so
					// false is returned with no broadcast.
					if (str.length >= 2) {
						success = true;
						userId = str[1];
						Log.i(logTag, "uid = " + userId);
					}
				}
				else
				{
					Intent intent = new Intent("com.calribex.whisperings" + ".FAVORITES_PARSE_INTENT");
					intent.setPackage("com.calribex.whisperings");
					intent.putExtra("successful", false);
					context.sendBroadcast(intent);
				}
			}
		} catch (IOException e) {
			Log.i(logTag, " " + e.getLocalizedMessage());
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
		return success;
	}


	/**
	 * Lazily creates the singleton and the shared lists on the first call; later calls return the
	 * same instance and leave the lists untouched.
	 */
	public static StreamCache getInstance(Context c)
	{
		if (instance == null)
		{
			context = c;
			instance = new StreamCache();
			playlist = new ArrayList<>();
			searchArtists = new ArrayList<>();
			searchSongs = new ArrayList<>();
		}
		return instance;
	}

	/**
	 * Returns null without moving when at index 0 or when the list is empty. From -1 it jumps to
	 * the first song; otherwise it steps back, so index 2 returns playlist[1].
	 */
	public SongInfo previousSong()
	{
		SongInfo retVal = null;

		if (currentIndex == 0)
		{
			return null;
		}

		if (playlist.size() > 0)
		{
			if (currentIndex == -1)
			{
				currentIndex = 0;
			}
			else
			{
				currentIndex--;
			}
			retVal = playlist.get(currentIndex);
		}

		return retVal;
	}

	/**
	 * Returns null without moving at the last index. For an empty list, size() - 1 is -1, which
	 * equals the initial currentIndex, so it returns null at once. From -1 it returns the first
	 * song; otherwise it moves forward one.
	 */
	public SongInfo nextSong()
	{
		SongInfo retVal = null;

		if (currentIndex == playlist.size() - 1)
		{
			return null;
		}

		if (playlist.size() > 0)
		{
			if (currentIndex == -1)
			{
				currentIndex = 0;
			}
			else
			{
				currentIndex++;
			}
			retVal = playlist.get(currentIndex);
		}

		return retVal;
	}

	/**
	 * Clears PlayerState.metadataChanged before the download starts; the result arrives later as
	 * GETPLAYLIST_INTENT.
	 */
	public void requestPlaylist()
	{
		PlayerState.metadataChanged = false;
		Thread playlistThread = new Thread() {
			public void run() {
				downloadPlaylist();
			}
		};
		playlistThread.start();
	}

	/**
	 * Runs the login, then fetchUserId, then fetchShowAvailable, then parsePlaylist, and sets the
	 * error extra along the way. A non-200 login gives the HTTP status, a failed user id gives -1,
	 * a parse with no songs gives -2 and an empty show list gives 0. A rejected login or any
	 * exception leaves -999.
	 */
	private void downloadPlaylist()
	{
		// Each request fills and broadcasts its own intent, so overlapping requests do not share one.
		final Intent playlistIntent = new Intent("com.calribex.whisperings" + ".GETPLAYLIST_INTENT");
		playlistIntent.setPackage("com.calribex.whisperings");
		boolean success = false;
		// error code reported when the playlist could not be loaded
		int responseCode = -999;
		try {

			String username = AccountPrefs.getEmail(context);
			String password = AccountPrefs.getPassword(context);

			URL url = new URL("https://api.service.example/mobile/auth.php");
			Log.i(logTag, "Checking login using URL = https://api.service.example/mobile/auth.php");
			HttpURLConnection httpcon = (HttpURLConnection) url.openConnection();
			httpcon.setAllowUserInteraction(false);
			httpcon.setInstanceFollowRedirects(true);
			httpcon.setRequestMethod("POST");
			httpcon.setRequestProperty("Content-Type", "application/json");
			httpcon.setRequestProperty("Accept", "application/json");
			httpcon.setDoOutput(true);
			// The request body is JSON with auth_only set to true, the email inserted as it is and
			// the password URL-encoded.
			String json = "{" + "\"client_id\":\"YOUR_CLIENT_ID\"" + ","
					+ "\"api_key\":\"YOUR_API_KEY\""
					+ ",\"stream_url\":\"https://api.service.example/mobile/generate.php?key=\"" + ","
					+ "\"stream_key\":\"YOUR_STREAM_KEY\""
					+ ",\"auth_only\":true"
					+ ",\"email\":\"" + username + "\""
					+ ",\"password\":\"" + URLEncoder.encode(
					password,
					"utf-8")
					+ "\"}";

			// The body is written before getResponseCode, which sends the request and waits for
			// the status.
			httpcon.getOutputStream().write(json.getBytes("UTF-8"));

			httpcon.connect();


			int httpCode = httpcon.getResponseCode();
			Log.i(logTag, "Downloading playlist response code = " + httpCode);
			//Checking response
			if (httpCode == 200) {

				//Reading response
				StringBuilder sb = new StringBuilder();
				BufferedReader br = new BufferedReader(new InputStreamReader(
						httpcon.getInputStream()));
				String line;
				while ((line = br.readLine()) != null)
					sb.append(line + "\n");
				br.close();
				Log.i("HTTP Client", "Received String : " + sb.toString());
				String responseStr = sb.toString();
				Log.i(logTag, responseStr);
				JSONObject jObject = new JSONObject(responseStr);
				// getBoolean throws JSONException when "success" is missing or not a boolean,
				// which leaves the error at -999.
				boolean loginSuccess = jObject.getBoolean("success");
				if (loginSuccess) {
					if (fetchUserId()) {
						if (fetchShowAvailable(userId))
						{

							if (parsePlaylist(songsXml))
							{
								success = true;
								responseCode = 0;
							}
							else
							{
								responseCode = -2;
							}
						}
						else
						{
							// Here the intent carries successful=false together with error 0.
							responseCode = 0;
						}
					}
					else
					{
						responseCode = -1;
					}
				}
			}
			else {
				responseCode = httpCode;
			}
		} catch (IOException e) {
			Log.i(logTag, " " + e.getLocalizedMessage());
		} catch (JSONException e) {
			e.printStackTrace();
		}
		playlistIntent.putExtra("successful", success);

		if (!success)
		{
			playlistIntent.putExtra("error", responseCode);
		}

		// Checks ExoPlayerService.serviceRunning every five seconds and broadcasts only once it is
		// true, so the playlist result is not sent before the service is running.
		waitThread = new Thread() {
			public void run() {
				while (!ExoPlayerService.serviceRunning)
				{
					try {
						Log.i(logTag, "waiting for playService to start...");
						Thread.sleep(5000);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}

				Log.i(logTag, "sending com.calribex.whisperings" + ".GETPLAYLIST_INTENT");
				context.sendBroadcast(playlistIntent);
			}
		};
		waitThread.start();
	}

	/**
	 * Appends one SongInfo for each song element and returns true if at least one was found.
	 * Fields whose child tag is missing keep their SongInfo defaults.
	 */
	private boolean parsePlaylist(String songsXml) {

		boolean success = false;
		try {

			String strToChange = songsXml;

			// <title> elements are parsed under the name xxxtitle
			strToChange = strToChange.replace("<title>", "<xxxtitle>");
			strToChange = strToChange.replace("</title>", "</xxxtitle>");


			HtmlCleaner parser = new HtmlCleaner();
			CleanerProperties properties = parser.getProperties();
			final TagNode doc = parser.clean(strToChange);
			properties.setAllowHtmlInsideAttributes(true);
			properties.setAllowMultiWordAttributes(true);
			properties.setRecognizeUnicodeChars(true);
			properties.setOmitComments(true);

			// The XPath "//song" matches song elements at any depth.
			Object[] songNodes = doc.evaluateXPath("//song");

			for (Object node : songNodes) {
				TagNode song = (TagNode) node;
				success = true;
				TagNode[] songAttributes = song.getChildTags();
				SongInfo songInfo = new SongInfo();
				songInfo.songId = song.getAttributeByName("id");
				for (TagNode attribute : songAttributes) {
					if (attribute.getName().contentEquals("mp3file")) {
						// Backslashes become forward slashes, so a\b.mp3 becomes a/b.mp3.
						songInfo.mp3File = attribute.getText().toString().replace("\\", "/");
					}

					if (attribute.getName().contentEquals("artist")) {
						// "&amp;" is replaced first, so "&amp;quot;" ends up as a single quote.
						// For example, "Tom &amp; Jerry" becomes "Tom & Jerry". &quot; maps to an
						// apostrophe, not a double quote.
						songInfo.artistName = attribute.getText().toString().replace("&amp;", "&").replace("&quot;", "'");
					}

					if (attribute.getName().contentEquals("xxxtitle")) {
						songInfo.songTitle = attribute.getText().toString().replace("&amp;", "&").replace("&quot;", "'");
					}

					if (attribute.getName().contentEquals("album")) {
						songInfo.albumName = attribute.getText().toString().replace("&amp;", "&").replace("&quot;", "'");
					}

					if (attribute.getName().contentEquals("duration")) {
						songInfo.duration = attribute.getText().toString();
					}
					if (attribute.getName().contentEquals("category")) {
						songInfo.category = attribute.getText().toString();
					}
					if (attribute.getName().contentEquals("favsong")) {
						// Only the exact text "1" sets the flag; "0", empty text or "true" leave
						// it false.
						songInfo.favoriteSong = attribute.getText().toString().contentEquals("1");
					}
					if (attribute.getName().contentEquals("favartist")) {
						songInfo.favoriteArtist = attribute.getText().toString().contentEquals("1");
					}
					if (attribute.getName().contentEquals("itunesartwork")) {
						songInfo.artworkUrl = attribute.getText().toString();
					}
					if (attribute.getName().contentEquals("itunesbuylink")) {
						songInfo.buyLink = attribute.getText().toString();
					}
				}

				playlist.add(songInfo);
			}
		} catch (XPatherException pe) {
			Log.e(logTag, " " + pe.getMessage());
		}

		return success;
	}

	/**
	 * The lists are emptied right away on the caller's thread, so readers see them empty until
	 * parseFavorites refills them and FAVORITES_PARSE_INTENT arrives.
	 */
	public void refreshFavorites()
	{
		searchArtists.clear();
		searchSongs.clear();

		Thread favoriteThread = new Thread() {
			public void run() {
				fetchFavorites();
			}
		};
		favoriteThread.start();
	}



	/**
	 * Every artist child of an artists element becomes an entry in searchArtists, and every child
	 * of a songs element becomes an entry in searchSongs. It returns true if any artists element
	 * exists, even an empty one, or if any song entry was added.
	 */
	private boolean parseFavorites(String searchXml)
	{
		boolean success = false;
		try {

			// <title> elements are parsed under the name xxxtitle
			searchXml = searchXml.replace("<title>", "<xxxtitle>");
			searchXml = searchXml.replace("</title>", "</xxxtitle>");

			HtmlCleaner parser = new HtmlCleaner();
			CleanerProperties properties = parser.getProperties();
			final TagNode doc = parser.clean(searchXml);
			properties.setAllowHtmlInsideAttributes(true);
			properties.setAllowMultiWordAttributes(true);
			properties.setRecognizeUnicodeChars(true);
			properties.setOmitComments(true);


			Object[] artistNodes = doc.evaluateXPath("//artists");
			for(Object node:artistNodes) {
				TagNode artists = (TagNode) node;

				// Children of artists that are not named artist are skipped.
				for (TagNode attribute : artists.getChildTags())
				{
					if (attribute.getName().contentEquals("artist"))
					{
						TagNode[] attributes = attribute.getChildTags();
						FavoriteEntry fav = new FavoriteEntry();

						for (TagNode subAttribute : attributes)
						{
							if (subAttribute.getName().contentEquals("artistname")) {
								fav.artistName = subAttribute.getText().toString();
								Log.i(logTag, "artistName = " + fav.artistName);
							}

							if (subAttribute.getName().contentEquals("buylink")) {
								fav.buyLink = subAttribute.getText().toString();
								Log.i(logTag, "buyLink = " + fav.buyLink);
							}
						}
						searchArtists.add(fav);
					}
				}
				success = true;
			}

			Object[] songNodes = doc.evaluateXPath("//songs");
			for(Object node:songNodes) {
				TagNode songs = (TagNode) node;
				TagNode[] songsArray = songs.getChildTags();
				// Each child tag of songs counts as a song whatever its name; only its known
				// sub-tags are copied.
				for (TagNode song : songsArray)
				{
					TagNode[] attributes = song.getChildTags();
					FavoriteEntry fav = new FavoriteEntry();

					for (TagNode subAttribute : attributes)
					{
						if (subAttribute.getName().contentEquals("songid")) {
							fav.songId = subAttribute.getText().toString();
							Log.i(logTag, "song_id = " + fav.songId);
						}

						if (subAttribute.getName().contentEquals("xxxtitle")) {
							fav.songTitle = subAttribute.getText().toString();
							Log.i(logTag, "songTitle = " + fav.songTitle);
						}

						if (subAttribute.getName().contentEquals("album")) {
							fav.album = subAttribute.getText().toString();
							Log.i(logTag, "album = " + fav.album);
						}

						if (subAttribute.getName().contentEquals("artist")) {
							fav.artistName = subAttribute.getText().toString();
							Log.i(logTag, "artistName = " + fav.artistName);
						}

						if (subAttribute.getName().contentEquals("buylink")) {
							fav.buyLink = subAttribute.getText().toString();
							Log.i(logTag, "buyLink = " + fav.buyLink);
						}
					}
					searchSongs.add(fav);
					success = true;
				}
			}
		}
		catch (XPatherException pe) {
			Log.e(logTag, " " + pe.getMessage());
			// Entries already added before the XPath failure stay in the lists.
			success = false;
		}
		return success;
	}

	private boolean isPrimaryOption()
	{
		// The preference is read on each call, so a changed setting applies to the next
		// fetchShowAvailable.
		return AccountPrefs.isPrimaryOption(context);
	}

	private boolean isSecondaryOption()
	{
		return AccountPrefs.isSecondaryOption(context);
	}

	private boolean isExclusiveOption()
	{
		return AccountPrefs.isExclusiveOption(context);
	}

	int getCurrentIndex()
	{
		return currentIndex;
	}

	/**
	 * The thread reads the id from its own songId argument, so removals in quick succession each
	 * remove their own song. If the user id cannot be resolved, no broadcast is sent.
	 */
	void removeFavoriteSong(final String songId)
	{
		removedSong = songId;
		Thread removeFavoriteSongThread = new Thread() {
			public void run() {

				Intent intent2 = new Intent("com.calribex.whisperings" + ".FAVORITES_REMOVE_INTENT");
				intent2.setPackage("com.calribex.whisperings");
				boolean success = false;

				if (userId.length() == 0)
				{
					if (!fetchUserId())
					{
						return;
					}
				}

				StringBuffer chaine = new StringBuffer("");
				HttpURLConnection connection = null;
				try {
					// Same endpoint as addFavoriteSong, where sor=0 removes the favorite; here the
					// song id is URL-encoded.
					URL url = new URL("https://api.service.example/mobile/add_favorite_song.php?userid=" + userId + "&songplayed="+URLEncoder.encode(songId,"utf-8") + "&sor=0");
					connection = (HttpURLConnection) url.openConnection();
					connection.setConnectTimeout(60000);
					connection.setReadTimeout(60000);
					InputStream inputStream = connection.getInputStream();
					InputStreamReader inputStreamReader = new InputStreamReader(inputStream);
					int inputStreamData = inputStreamReader.read();
					while (inputStreamData != -1) {
						char current = (char) inputStreamData;
						inputStreamData = inputStreamReader.read();
						chaine.append(current);
					}
					String responseString = chaine.toString();
					Log.i(logTag, "response string = " + responseString);
					// On success, the playlist flags are cleared from this background thread
					// before the broadcast goes out.
					if (responseString.contains("ok"))
					{
						unmarkFavoriteSong(songId);
						success = true;
					}
				} catch (IOException e) {
					Log.i(logTag, " " + e.getLocalizedMessage());
				} finally {
					if (connection != null) {
						connection.disconnect();
					}
				}

				intent2.putExtra("successful", success);
				context.sendBroadcast(intent2);
			}
		};
		removeFavoriteSongThread.start();
	}

	/**
	 * Resolves the user id if needed, asks the server to drop the artist, and on an "ok" reply
	 * clears the artist's flags in the playlist. It broadcasts FAVORITES_REMOVE_INTENT unless
	 * resolving the user id fails.
	 */
	void removeFavoriteArtist(final String artist)
	{
		removedArtist = artist;
		Thread removeFavoriteArtistThread = new Thread() {
			public void run() {

				Intent intent2 = new Intent("com.calribex.whisperings" + ".FAVORITES_REMOVE_INTENT");
				intent2.setPackage("com.calribex.whisperings");
				boolean success = false;

				if ((userId.length() == 0))
				{
					if (!fetchUserId())
					{
						return;
					}
				}

				StringBuffer chaine = new StringBuffer("");
				HttpURLConnection connection = null;
				try {
					// The artist comes from the removedArtist field rather than the parameter.
					URL url = new URL("https://api.service.example/mobile/add_favorite_artist.php?userid=" + userId + "&artist="+URLEncoder.encode(removedArtist,"utf-8") + "&sor=0");
					connection = (HttpURLConnection) url.openConnection();
					connection.setConnectTimeout(60000);
					connection.setReadTimeout(60000);
					InputStream inputStream = connection.getInputStream();
					InputStreamReader inputStreamReader = new InputStreamReader(inputStream);
					int inputStreamData = inputStreamReader.read();
					while (inputStreamData != -1) {
						char current = (char) inputStreamData;
						inputStreamData = inputStreamReader.read();
						chaine.append(current);
					}
					String responseString = chaine.toString();
					Log.i(logTag, "response string = " + responseString);
					if (responseString.contains("ok"))
					{
						unmarkFavoriteArtist(removedArtist);
						success = true;
					}
				} catch (IOException e) {
					Log.i(logTag, " " + e.getLocalizedMessage());
				} finally {
					if (connection != null) {
						connection.disconnect();
					}
				}

				intent2.putExtra("successful", success);
				context.sendBroadcast(intent2);
			}
		};
		removeFavoriteArtistThread.start();
	}
}
