/*
 * Runs audio playback as a foreground Media3 service driven by package-scoped broadcasts: play,
 * pause, stop, next, previous, playlist results, metadata updates, artwork requests and
 * sleep-timer ticks. Each play request reaches PlaybackControlReceiver as a "playservice"
 * broadcast carrying a MediaUrl. That receiver parses the URL, updates PlayerState, builds a fresh
 * ExoPlayer and MediaSession, and takes Wi-Fi and CPU wake locks. State is shared through static
 * fields here, in PlayerState and in StreamCache, and a broadcast's effects land only after the
 * receiving handler runs. Artwork is looked up over HTTP on worker threads, parsed on a Handler,
 * then downloaded and published through PlayerState and a broadcast. In the sleep timer's last
 * minute, each tick lowers the player volume until it reaches zero, and a finish broadcast then
 * stops playback.
 */
package com.calribex.whisperings;

import androidx.media3.common.MediaItem;
import androidx.media3.common.MediaMetadata;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.exoplayer.ExoPlayer;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.PowerManager;
import android.telephony.TelephonyManager;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.media3.session.MediaSession;
import androidx.media3.session.MediaSessionService;

import com.google.gson.Gson;

import common.AccountPrefs;
import common.FocusListener;
import common.PlaybackFlags;
import common.SessionFlags;
import common.SessionRegistrar;
import common.SessionState;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Runs as a foreground service from onCreate onward and hands controllers its current MediaSession
 * through onGetSession. The FocusListener callbacks do nothing in this class.
 */
public class ExoPlayerService extends MediaSessionService implements FocusListener {
    /**
     * Static so the static setVolume can reach it. It is null before the first play and again
     * after each releasePlayer, and setVolume and updateSleepTimer check for that.
     */
    private static ExoPlayer player;
    /**
     * Assigned from the system telephony service in onCreate.
     */
    public static TelephonyManager telephonyManager;
    private NotificationManager notificationManager;
    /**
     * Holds the last "playservice" command this service broadcast. Every sender overwrites it
     * before calling sendBroadcast.
     */
    private Intent broadcastIntent;
    /**
     * Set from the MediaUrl extra before preparePlayer runs. broadcastPlaybackState calls toString
     * on it whenever PlayerState.playing is true, so it must be non-null by then.
     */
    private Uri mediaUrl;
    /**
     * The last artist and title MetadataReceiver acted on. They are compared with PlayerState to
     * detect a change, and cleared to empty on stop, pause and non-premium play.
     */
    public static String currentArtistName = " ";
    public static String currentSongTitle = " ";
    private PlaybackControlReceiver playControlReceiver;
    private MetadataReceiver metadataReceiver;
    private LockScreenArtworkReceiver lockScreenReceiver;
    private PlaylistResultReceiver playlistReceiver;
    private SleepTimerUpdateReceiver sleepUpdateReceiver;
    private SleepTimerFinishReceiver sleepFinishReceiver;
    /**
     * Null until preparePlayer first runs and again after releasePlayer, so onGetSession can hand
     * out null.
     */
    private MediaSession mediaSession = null;
    /**
     * True from the end of onCreate until onDestroy.
     */
    public static boolean serviceRunning;
    /**
     * Set by onPlayerError. Combined with PlayerState.metadataChanged, it makes playNextSong and
     * playPreviousSong return early when the player is not playing.
     */
    public static boolean playerError;
    /**
     * Set by screenOnReceiver and reset by MetadataReceiver the next time it sees unchanged
     * metadata.
     */
    boolean screenOn = false;
    /**
     * The player volume, on ExoPlayer's 0 to 1 scale, as last read or lowered during the sleep
     * fade.
     */
    private float sleepVolume = 0;
    /**
     * Both locks are created together on the first setWakeLockHeld call and shared across
     * instances because they are static.
     */
    private static WifiManager.WifiLock wifiLock;
    private static PowerManager.WakeLock wakeLock;

    /**
     * Callers set PlayerState.playing before calling this. It first pushes metadata through
     * PlayerState, then sends either a play.start broadcast carrying the stream URL or a
     * PlayStopped broadcast, so listeners learn the new state.
     */
    private void broadcastPlaybackState() {
        PlayerState.broadcastMetadataUpdate(ExoPlayerService.this);
        if (PlayerState.playing) {
            Intent playIntent = new Intent("com.calribex.whisperings.play.start");
            playIntent.setPackage("com.calribex.whisperings");

            playIntent.setAction("com.calribex.whisperings.play.start");
            Log.d("ExoPlayerService", "mStartedURL = " + mediaUrl.toString());
            // Receivers read the started stream's URL string from the StartedPlaying extra.
            playIntent.putExtra("com.calribex.whisperings.StartedPlaying", mediaUrl.toString());
            sendBroadcast(playIntent);
        }
        else {
            Intent playIntent = new Intent("com.calribex.whisperings.PlayStopped");
            playIntent.setPackage("com.calribex.whisperings");
            sendBroadcast(playIntent);

        }
    }

    @Override
    public void onFocusLost(boolean isTransient) {
    }

    @Override
    public void onFocusGained() {
    }

    /**
     * Toggles playback from the remote play/pause action. It does not touch the player itself; it
     * sends a "playservice" command, and PlaybackControlReceiver does the work when that broadcast
     * arrives.
     */
    private final BroadcastReceiver playPauseReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            if (PlayerState.playing) {
                Log.i("ExoPlayerService", "isPlaying = true so sending MEDIA_PAUSE");
                broadcastIntent = new Intent("com.calribex.whisperings.playservice");
                broadcastIntent.setPackage("com.calribex.whisperings");

                broadcastIntent.setAction("com.calribex.whisperings.playservice");


                broadcastIntent.putExtra("MediaPause", true);
                sendBroadcast(broadcastIntent);

                // update play/pause button
                broadcastPlaybackState();
            } else {
                Log.i("ExoPlayerService", "isPlaying = false so sending MEDIA_PLAY");
                broadcastIntent = new Intent("com.calribex.whisperings.playservice");
                broadcastIntent.setPackage("com.calribex.whisperings");
                broadcastIntent.setAction("com.calribex.whisperings.playservice");
                // The play branch needs PlayerState.getStreamUrl to yield a parseable URL, because
                // PlaybackControlReceiver returns without playing when the URL cannot be parsed.
                broadcastIntent.putExtra("MediaUrl", PlayerState.getStreamUrl(getApplicationContext()));
                broadcastIntent.putExtra("MediaPlay", true);
                sendBroadcast(broadcastIntent);
            }
        }
    };

    /**
     * Handles the remote next action. If audio is playing it first sends a pause command, then
     * asks playNextSong to queue the following song.
     */
    private final BroadcastReceiver nextReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            Log.i("ExoPlayerService", "mRemoteNext PlayNextSong()");
            // With metadataChanged false, the first guard in playNextSong cannot fire. A user skip
            // therefore proceeds even after a player error.
            PlayerState.metadataChanged = false;
            if (PlayerState.playing) {
                // first pause the player
                Log.i("ExoPlayerService", "isPlaying = true so sending MEDIA_PAUSE");
                broadcastIntent = new Intent("com.calribex.whisperings.playservice");
                broadcastIntent.setPackage("com.calribex.whisperings");
                broadcastIntent.setAction("com.calribex.whisperings.playservice");
                broadcastIntent.putExtra("MediaPause", true);
                sendBroadcast(broadcastIntent);
                broadcastPlaybackState();
            }
            // playNextSong ends by broadcasting its own play command, so the pause above and this
            // play are processed in the order they were sent.
            playNextSong();
            broadcastPlaybackState();
        }
    };


    /**
     * Only premium accounts can go back. Unlike nextReceiver, this does not clear metadataChanged,
     * so the error guard in playPreviousSong can still stop the request.
     */
    private final BroadcastReceiver prevReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            if (PlayerState.isPremium(ExoPlayerService.this)) {
                if (PlayerState.playing) {
                    // first pause the player
                    Log.i("ExoPlayerService", "isPlaying = true so sending MEDIA_PAUSE");
                    broadcastIntent = new Intent("com.calribex.whisperings.playservice");
                    broadcastIntent.setPackage("com.calribex.whisperings");
                    broadcastIntent.setAction("com.calribex.whisperings.playservice");
                    broadcastIntent.putExtra("MediaPause", true);
                    sendBroadcast(broadcastIntent);
                    broadcastPlaybackState();
                }
                playPreviousSong();
                broadcastPlaybackState();
            }
        }
    };


    /**
     * Called on the thread started by startArtworkFetch, and spawns one more thread for the
     * network call. That thread reads the whole search response into one string and posts it to
     * artworkHandler under the key "RESPONSE". artworkFetching is cleared on every path, including
     * failures, so a later request can start a new lookup.
     */
    private void fetchArtwork(String artist, String song) {
        Log.i("ExoPlayerService", "Looking for Artwork!!!!");
        // Three placeholder artist names, one of them "Various Artists", skip the lookup entirely
        // and only clear the busy flag.
        if (!artist.equals("Whisperings") && !artist.equals("Welcome to Whisperings") && !artist.equals("Various Artists")) {
            Thread albumArtThread = new Thread() {
                public void run() {
                    try {
                        // Other reserved characters are encoded first; spaces become %20 here, and
                        // backticks become apostrophes afterwards.
                        // limit=1 means at most one result comes back.
                        String albumInfoUrl = String.format(
                                "https://itunes.apple.com/search?term=%s %s&entity=musicTrack&limit=1",
                                Uri.encode(artist, " `"), Uri.encode(song, " `")).replaceAll(" ", "%20");
                        Log.d("NowPlayingFragment", "albumInfoUrl = " + albumInfoUrl);
                        // For artist "Rock Band" and song "Hello", the query term becomes
                        // Rock%20Band%20Hello.
                        URL url = new URL(albumInfoUrl.replace("`", "\'"));

                        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                        conn.setRequestMethod("GET");

                        // read the output from the server
                        BufferedReader reader;
                        StringBuilder stringBuilder = new StringBuilder();
                        try {
                            // HttpURLConnection throws from getInputStream on an error status. The
                            // outer catch only logs it, so no message reaches the handler and the
                            // previous artwork stays.
                            BufferedInputStream bufferedInputStream = new BufferedInputStream(conn.getInputStream());
                            reader = new BufferedReader(new InputStreamReader(bufferedInputStream));
                            String line;

                            // readLine drops line breaks, so the JSON is joined into one line.
                            // JSON parsing does not depend on those breaks.
                            while ((line = reader.readLine()) != null) {
                                stringBuilder.append(line);
                            }
                        } finally {
                            // Disconnecting in finally frees the connection even if reading
                            // throws.
                            conn.disconnect();
                        }
                        Log.i("ExoPlayerService", "metadata = " + stringBuilder.toString());
                        // artworkHandler is bound to the looper of the thread that constructed the
                        // service, so parsing moves off this worker thread.
                        Message playerArt = artworkHandler.obtainMessage();
                        Bundle bundle = new Bundle();
                        bundle.putString("RESPONSE", stringBuilder.toString());
                        playerArt.setData(bundle);
                        artworkHandler.sendMessage(playerArt);
                    } catch (Exception e) {
                        Log.e("ExoPlayerService", " " + e.getMessage());
                    }
                    // The flag drops as soon as the response is handed off. The handler's parse
                    // and image download may still be running when the next lookup begins.
                    artworkFetching = false;
                }
            };
            albumArtThread.start();
        } else {
            artworkFetching = false;
        }
    }

    /**
     * A request that arrives while a lookup is in flight is dropped, not queued. startArtworkFetch
     * sets the flag and fetchArtwork clears it.
     */
    static boolean artworkFetching;

    /**
     * Starts an artwork lookup unless one is already running. The new thread first rebroadcasts
     * the current metadata, then runs fetchArtwork, which does the network work on a further
     * thread.
     */
    private void startArtworkFetch(String artist, String song) {
        Log.i("ExoPlayerService", "Getting Artwork!!!");

        if (artworkFetching) {
            Log.w("ExoPlayerService", "getArtworkThread already running!!!!");
            return;
        }
        artworkFetching = true;
        Thread getArtworkThread = new Thread() {
            public void run() {
                // The text metadata goes out before the artwork lookup, so displays can update
                // their titles while the image is still being fetched.
                PlayerState.broadcastMetadataUpdate(ExoPlayerService.this);
                fetchArtwork(artist, song);
            }
        };
        getArtworkThread.start();
    }

    /**
     * Parses the search response and launches the image download. The service is held only weakly,
     * so a queued message does not keep a destroyed service alive; such a message is ignored.
     */
    private static class ArtworkHandler extends Handler {
        private final WeakReference<ExoPlayerService> serviceRef;

        public ArtworkHandler(ExoPlayerService service) {
            this.serviceRef = new WeakReference<>(service);
        }

        public void handleMessage(Message msg) {
            final ExoPlayerService context = serviceRef.get();
            if (context != null) {
                TrackInfo[] tracks = null;
                try
                {
                    Bundle data = msg.getData();
                    // The response must be a JSON object with a "results" array. An empty array
                    // makes getString(0) throw, and the catch below logs it, leaving
                    // PlayerState.albumArt and albumArtUrl as they were.
                    JSONObject json = new JSONObject(data.getString("RESPONSE"));
                    JSONArray jsonArray = json.getJSONArray("results");
                    JSONObject firstElement = new JSONObject(jsonArray.getString(0));
                    String artworkArtist = firstElement.getString("artistName");

                    // The query uses limit=1, so the array usually holds one entry. Any entry
                    // missing "artistName" or "artworkUrl100" throws and abandons the whole
                    // update.
                    tracks = new TrackInfo[jsonArray.length()];
                    for (int i = 0; i < jsonArray.length(); i++) {
                        JSONObject element = new JSONObject(jsonArray.getString(i));
                        tracks[i] = new TrackInfo();
                        tracks[i].artistName = element.getString("artistName");
                        tracks[i].artworkUrl = element.getString("artworkUrl100");
                    }
                    final TrackInfo[] finalTracks = tracks;
                    // downloadBitmap does network I/O, which Android rejects on the main thread,
                    // so the download and the publishing of the result run on their own thread.
                    new Thread() {
                        public void run() {
                            synchronized (this) {
                                Bitmap albumArt = null;
                                if (finalTracks.length > 0) {
                                    Log.i("ExoPlayerService", "Found Artwork!!!!");
                                    Gson gson = new Gson();
                                    Log.e("ExoPlayerService", gson.toJson(finalTracks));

                                    // check to see if artist match
                                    String trackArtist = finalTracks[0].artistName;
                                    // Artwork is used only if the result's artist exactly matches
                                    // the current artist. Otherwise albumArtUrl is cleared.
                                    if (!PlayerState.artist.equals(trackArtist)) {
                                        Log.i("ExoPlayerService", "Artwork does NOT match artist!");
                                        Log.i("ExoPlayerService", trackArtist + " not equal to  " + PlayerState.artist);

                                        PlayerState.albumArtUrl = null;
                                    } else {
                                        // Asks for a larger rendition by editing the URL: a URL
                                        // ending "100x100bb.jpg" becomes "600x600bb.jpg".
                                        String albumArtString = finalTracks[0].artworkUrl.replace("100x100", "600x600");
                                        // downloadBitmap may return null. albumArtUrl still
                                        // records the larger URL even if the bitmap is missing.
                                        albumArt = downloadBitmap(albumArtString);
                                        PlayerState.albumArtUrl = albumArtString;
                                    }
                                } else {
                                    PlayerState.albumArtUrl = null;
                                    Log.i("ExoPlayerService", "No Artwork!!!!");
                                }
                                // This stays null when artists differ or there are no results,
                                // which clears any earlier artwork.
                                PlayerState.albumArt = albumArt;
                                Log.w("ExoPlayerService", "received artwork!!!");
                                // Metadata consumers get the new art through PlayerState first.
                                // The UPDATE_ALBUMART_INTENT broadcast then tells the app's
                                // screens to redraw.
                                PlayerState.broadcastMetadataUpdate(context);
                                // Update the app's GUI
                                Intent playIntent = new Intent("com.calribex.whisperings.UPDATE_ALBUMART_INTENT");
                                playIntent.setPackage("com.calribex.whisperings");
                                context.sendBroadcast(playIntent);
                            }
                        }
                    }
                            .start();
                } catch (Exception e) {
                    Log.e("ExoPlayerService", "Unable to load the album photo! error = " + e.getMessage());
                }
            }
        }

    };

    /**
     * Built during construction, so its looper is that of the thread creating the service.
     */
    private final ArtworkHandler artworkHandler = new ArtworkHandler(this);

    /**
     * Returns the decoded image, or null if opening, reading or decoding fails. decodeStream also
     * returns null for data it cannot decode.
     */
    private static Bitmap downloadBitmap(String url) {
        try {
            URL download_url = new URL(url);

            HttpURLConnection connection = (HttpURLConnection) download_url.openConnection();
            connection.setDoInput(true);
            connection.connect();

            InputStream input = connection.getInputStream();
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inSampleSize = 4;
            options.inBitmap = reusableBitmap;
            options.inJustDecodeBounds = true;

            try {
                // The finally block closes the stream and disconnects whether or not decoding
                // succeeds.
                return BitmapFactory.decodeStream(input);
            } finally {
                input.close();
                connection.disconnect();
            }
        } catch (IOException e) {
            e.printStackTrace();
            Log.e("ExoPlayerService", " " + e.getMessage());
        } catch (Exception e) {
            Log.e("ExoPlayerService", " " + e.getMessage());
        }
        return null;
    }

    /**
     * Looks up artwork for currentArtistName and currentSongTitle, the pair MetadataReceiver last
     * recorded, not the live PlayerState values.
     */
    private BroadcastReceiver artworkReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            Log.i("ExoPlayerService", "mGetCustomPlayerArtwork...");
            startArtworkFetch(currentArtistName, currentSongTitle);
        }
    };

    /**
     * Registered in onCreate for the lock-screen artwork action. It looks up artwork for the live
     * PlayerState artist and track.
     */
    private class LockScreenArtworkReceiver extends BroadcastReceiver {
        public void onReceive(Context context, Intent intent) {
            Log.e("ExoPlayerService", "GetArtworkForLockScreen ");
            startArtworkFetch(PlayerState.artist, PlayerState.track);
        }
    }

    private static Bitmap reusableBitmap;

    /**
     * ACTION_SCREEN_ON is only delivered to receivers registered at run time. This one just raises
     * a flag that MetadataReceiver consumes.
     */
    private BroadcastReceiver screenOnReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            screenOn = true;
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        super.onBind(intent);
        // TODO: Return the communication channel to the service.
        throw new UnsupportedOperationException("Not yet implemented");
    }

    /**
     * Sets up the foreground notification first, then registers every broadcast receiver, audio
     * focus and media-button routing. serviceRunning is raised last.
     */
    @Override
    public void onCreate() {
        super.onCreate();


        android.app.NotificationChannel channel = new android.app.NotificationChannel("WhisperingsNotificationChannel",
                "Whisperings",
                NotificationManager.IMPORTANCE_MIN);
        channel.setSound(null, null);
        notificationManager =
                (NotificationManager) getSystemService(
                        Context.NOTIFICATION_SERVICE
                );
        // Creating a channel that already exists is harmless, so this can run on every onCreate.
        notificationManager.createNotificationChannel(channel);

        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, "WhisperingsNotificationChannel")
                .setContentTitle("").setContentText("");
        Notification notification = notificationBuilder
                .build();
        // Notification id 1 is also the id PlaybackControlReceiver cancels on stop.
        this.startForeground(1, notification);


        registerPlayReceivers();
        registerRemoteReceivers();
        registerSleepReceivers();
        // The service passes itself as the focus listener, but its callbacks are empty, so focus
        // changes do not alter playback here.
        PlayerState.focusGate = new AudioFocusHandler(getApplicationContext(), this);

        PlayerState.receiverComponent =
                new ComponentName(this, MusicIntentReceiver.class);
        // Routes hardware media buttons to MusicIntentReceiver through the shared PlayerState
        // audio manager.
        MediaButtonRegistrar.register(PlayerState.audioManager, PlayerState.receiverComponent);
        // sessionState is static, so the media-button PendingIntent is built and registered only
        // while it is still null. A recreated service in the same process reuses the existing one.
        if (PlayerState.sessionState == null) {
            Intent mediaButtonIntent = new Intent(Intent.ACTION_MEDIA_BUTTON);
            mediaButtonIntent.setPackage("com.calribex.whisperings");
            mediaButtonIntent.setComponent(PlayerState.receiverComponent);
            PlayerState.sessionState = new SessionState(
                    PendingIntent.getBroadcast(
                            this,
                            0,
                            mediaButtonIntent,
                            PlaybackFlags.pendingFlags())
            );
            SessionRegistrar.register(PlayerState.audioManager, PlayerState.sessionState);
        }


        IntentFilter lockScreenfilter = new IntentFilter();
        lockScreenfilter.addAction("com.calribex.whisperings.GET_ARTWORK_LOCK_SCREEN");
        // From API 33 registerReceiver takes an export flag. RECEIVER_NOT_EXPORTED limits delivery
        // to broadcasts sent by this app.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // some code run for  SDK 33 or later
            lockScreenReceiver = new LockScreenArtworkReceiver();
            registerReceiver(lockScreenReceiver, lockScreenfilter, RECEIVER_NOT_EXPORTED);
        } else {
            lockScreenReceiver = new LockScreenArtworkReceiver();
            registerReceiver(lockScreenReceiver, lockScreenfilter);
        }


        telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

        // Set only after all registrations succeed.
        serviceRunning = true;
    }

    /**
     * Unregisters every receiver registered in onCreate, releases the player and session, and
     * drops both locks. unregisterReceiver throws for a receiver that is not registered, so this
     * must stay paired with onCreate's registrations.
     */
    @Override
    public void onDestroy() {
        Log.e("ExoPlayerService", "ExoPlayerService: onDestroy()!!!!");
        unregisterPlayReceivers();
        unregisterSleepReceivers();
        unregisterReceiver(metadataReceiver);
        unregisterReceiver(artworkReceiver);
        unregisterReceiver(screenOnReceiver);
        unregisterReceiver(playPauseReceiver);
        unregisterReceiver(nextReceiver);
        unregisterReceiver(prevReceiver);

        if (lockScreenReceiver != null) {
            unregisterReceiver(lockScreenReceiver);
            lockScreenReceiver = null;
        }

        serviceRunning = false;

        releasePlayer();
        // Passing false releases both locks if they are held.
        setWakeLockHeld(this, false);

        if (telephonyManager != null) {
            int events = SessionFlags.value;

        }
        super.onDestroy();
    }

    /**
     * START_STICKY asks the system to recreate the service after it is killed. The restart can
     * call this method with a null intent.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);
        return START_STICKY;
    }

    /**
     * Returns whatever session preparePlayer last built. Media3 rejects a controller's connection
     * when this returns null, which is the case before the first play.
     */
    @Override
    public MediaSession onGetSession(MediaSession.ControllerInfo controllerInfo) {
        return mediaSession;
    }

    /**
     * Reacts to the playlist fetch result. On success it starts the first song and enables
     * favorites; on failure it shows the error dialog with its code. The dialog intent is sent
     * last in both cases.
     */
    private class PlaylistResultReceiver extends BroadcastReceiver {
        public void onReceive(Context context, Intent intent) {
            Log.i("ExoPlayerService", "received com.calribex.whisperings.GETPLAYLIST_INTENT");
            Bundle bundle = intent.getExtras();
            Intent playIntent = null;
            // The intent must carry extras. A missing "successful" key reads as false and takes
            // the error path.
            if (bundle.getBoolean("successful")) {
                // dismiss the fetching results dialog
                playIntent = new Intent("com.calribex.whisperings.DISMISS_FETCHPLAYLIST_DIALOG_INTENT");
                playIntent.setPackage("com.calribex.whisperings");
                Log.i("ExoPlayerService", "onReceive PlayNextSong()");
                // playNextSong pulls the first song from the newly filled StreamCache and sends
                // the play command.
                playNextSong();     // grab 1st song and play it
                // add favorites tab
                Intent addFavoritesIntent = new Intent("com.calribex.whisperings.ADD_FAVORITES_TAB_INTENT");
                addFavoritesIntent.setPackage("com.calribex.whisperings");
                addFavoritesIntent.putExtra("AddFavorites", true);
                Log.i("ExoPlayerService", "sending com.calribex.whisperings.DISMISS_FETCHPLAYLIST_DIALOG_INTENT");
                sendBroadcast(addFavoritesIntent);
            } else {
                // A missing "error" key reads as 0.
                int error = bundle.getInt("error");
                // Error occured - display error dialog
                playIntent = new Intent("com.calribex.whisperings.SHOW_FETCHPLAYLIST_ERROR_DIALOG_INTENT");
                playIntent.setPackage("com.calribex.whisperings");
                playIntent.putExtra("error", error);
                // Only codes -99 and -999 carry an errorCode string, sent with a leading space:
                // "E12" becomes " E12", and a missing code becomes " null".
                if (error == -99 || error == -999) {
                    // pass in error code

                    String errorCode = " " + bundle.getString("errorCode");
                    playIntent.putExtra("errorCode", errorCode);
                }
                // add favorites tab
                Intent addFavoritesIntent = new Intent("com.calribex.whisperings.ADD_FAVORITES_TAB_INTENT");
                addFavoritesIntent.setPackage("com.calribex.whisperings");
                addFavoritesIntent.putExtra("AddFavorites", false);
                sendBroadcast(addFavoritesIntent);
            }
            sendBroadcast(playIntent);
        }
    }

    /**
     * The one handler for "playservice" commands. It checks MediaStop, then MediaPause, then
     * MediaPlay or MediaUrl, so an intent carrying several of them is treated as the first match.
     * An intent with none of them does nothing.
     */
    private class PlaybackControlReceiver extends BroadcastReceiver {
        public void onReceive(Context context, Intent intent) {
            if (intent.getBooleanExtra("MediaStop", false)) {
                Log.d("ExoPlayerService", "Music stopped in service");

                // Stop marks playback off, removes the foreground notification, frees the player
                // and session, clears all titles and drops the locks.
                PlayerState.playing = false;
                broadcastPlaybackState();
                notificationManager.cancel(1);
                // release the player service
                releasePlayer();
                currentArtistName = "";
                currentSongTitle = "";
                PlayerState.artist = "";
                PlayerState.track = "";
                setWakeLockHeld(ExoPlayerService.this, false);
            } else if (intent.getBooleanExtra("MediaPause", false)) {
                Log.d("ExoPlayerService", "Music Paused in service");

                // Pause releases the player rather than pausing it. Resuming goes through the play
                // path, which rebuilds the player from the URL.
                PlayerState.playing = false;
                broadcastPlaybackState();
                releasePlayer();
                currentArtistName = "";
                currentSongTitle = "";
                PlayerState.artist = "";
                PlayerState.track = "";
                // This second broadcast sends the now-empty titles, after the first reported the
                // stopped state.
                broadcastPlaybackState();
                setWakeLockHeld(ExoPlayerService.this, false);
            } else if (intent.hasExtra("MediaPlay") || intent.hasExtra("MediaUrl")) {
                try {
                    mediaUrl = Uri.parse(intent.getStringExtra("MediaUrl"));
                } catch (Exception e) {
                    Log.e("ExoPlayerService", "Uri.parse error! " + e.toString());
                    return;
                }
                Log.d("ExoPlayerService", "Music started playing in service");
                // Premium titles come from StreamCache.currentSong. Non-premium titles arrive
                // later from the stream's own metadata in onMediaMetadataChanged.
                if (PlayerState.isPremium(ExoPlayerService.this.getApplicationContext())) {
                    // Premium play needs StreamCache.currentSong to be set before the command
                    // arrives, because its fields are read here.
                    PlayerState.artist = StreamCache.currentSong.artistName;
                    PlayerState.track = StreamCache.currentSong.songTitle;
                    PlayerState.broadcastMetadataUpdate(ExoPlayerService.this);
                    // Update the app's GUI
                    Intent playIntent = new Intent("com.calribex.whisperings.UPDATE_METADATA_INTENT");
                    playIntent.setPackage("com.calribex.whisperings");
                    playIntent.putExtra("UpdateAlbumArt", true);
                    sendBroadcast(playIntent);
                } else {
                    currentArtistName = "";
                    currentSongTitle = "";
                    PlayerState.artist = "";
                    PlayerState.track = "";
                }
                // Playing is marked and broadcast before preparePlayer runs. mediaUrl is already
                // set above, so the broadcast can include it.
                PlayerState.playing = true;
                broadcastPlaybackState();
                preparePlayer();
                // The locks keep Wi-Fi and the CPU awake while streaming with the screen off.
                // Stop, pause and onDestroy release them.
                setWakeLockHeld(ExoPlayerService.this, true);
            }
        }
    }


    /**
     * Takes or frees both locks together, creating them lazily on the first call. The parameter is
     * the wanted state, and the Wi-Fi lock's held state decides whether anything changes. Any
     * exception or Error is only logged.
     */
    public static void setWakeLockHeld(Context context, boolean wifiLockHeld) {
        try {

            if (wifiLock == null) {
                final WifiManager manager =
                        (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
                if (manager != null) {
                    wifiLock = manager.createWifiLock(WifiManager.WIFI_MODE_FULL_HIGH_PERF, "ExoPlayerService");
                    // The lock is reference-counted, but the isHeld checks below acquire it only
                    // when free and release it only when held. Its count therefore stays at one or
                    // below, and a single release frees it.
                    wifiLock.setReferenceCounted(true);
                }
                PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
                if (powerManager != null) {
                    // A partial wake lock keeps the CPU running while the screen is off.
                    wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "Whisperings:" + "ExoPlayerService");
                }
            }


            if (wifiLock != null) {
                if (wifiLockHeld) {
                    // Acquired with no timeout, so both locks stay held until a call with false.
                    if (!wifiLock.isHeld()) {
                        wifiLock.acquire();
                        wakeLock.acquire();
                        Log.d("ExoPlayerService", "Adquired WiFi lock");
                    }
                } else if (wifiLock.isHeld()) {
                    wifiLock.release();
                    wakeLock.release();
                    Log.d("ExoPlayerService", "Released WiFi lock");
                }
            }
        } catch (UnsupportedOperationException err) {
            Log.e("ExoPlayerService", err.toString());
        } catch (Exception | Error err) {
            Log.e("ExoPlayerService", err.toString());
        }
    }

    /**
     * Advances to the next song. If StreamCache has no next song, it requests a playlist instead;
     * PlaylistResultReceiver calls this method again when that result succeeds.
     */
    private void playNextSong() {
        // The guard returns only when metadataChanged is true and the player is either not playing
        // or has failed. With metadataChanged true, playing true and no error, it continues.
        if (PlayerState.metadataChanged && (!PlayerState.playing || playerError)) {
            return;     // dont keep trying to play if player doesn't work!!!!
        }
        // While the sleep timer is fading out, no next song starts. A running timer is cancelled
        // instead.
        if (PlaybackFlags.sleepTimerActive && PlayerState.sleepTimerFading) {
            if (SleepTimerService.running) {
                SleepTimerService.cancelTimer();
            }
            return;
        }
        // currentSong is overwritten before the null check. An empty cache leaves it null, which
        // the STATE_ENDED handler tests.
        StreamCache.currentSong = StreamCache.getInstance(getApplicationContext()).nextSong();
        if (StreamCache.currentSong == null) {
            StreamCache.getInstance(getApplicationContext()).requestPlaylist();
        } else {
            Intent playIntent = new Intent("com.calribex.whisperings.SHOW_DOWNLOADING_DIALOG_INTENT");
            playIntent.setPackage("com.calribex.whisperings");
            sendBroadcast(playIntent);     // show the downloading dialog
            broadcastIntent = new Intent("com.calribex.whisperings.playservice");

            broadcastIntent.setPackage("com.calribex.whisperings");
            broadcastIntent.setAction("com.calribex.whisperings.playservice");
            // Titles are not set here. For premium accounts the play handler copies them from
            // StreamCache.currentSong.
            broadcastIntent.putExtra("MediaUrl", PlayerState.getStreamUrl(getApplicationContext()));
            sendBroadcast(broadcastIntent);
        }
    }

    /**
     * Mirrors playNextSong with previousSong, but also sets PlayerState titles and starts the
     * artwork lookup before the play command is sent.
     */
    private void playPreviousSong() {
        if (PlayerState.metadataChanged && (!PlayerState.playing || playerError)) {
            return;     // dont keep trying to play if player doesn't work!!!!
        }
        if (PlaybackFlags.sleepTimerActive && PlayerState.sleepTimerFading) {
            if (SleepTimerService.running) {
                SleepTimerService.cancelTimer();
            }
            return;
        }
        StreamCache.currentSong = StreamCache.getInstance(getApplicationContext()).previousSong();
        if (StreamCache.currentSong == null) {
            StreamCache.getInstance(getApplicationContext()).requestPlaylist();
        } else {
            PlayerState.artist = StreamCache.currentSong.artistName;
            PlayerState.track = StreamCache.currentSong.songTitle;
            PlayerState.broadcastMetadataUpdate(ExoPlayerService.this);
            Log.i("ExoPlayerService", "########HERE3");
            startArtworkFetch(PlayerState.artist, PlayerState.track);

            Intent playIntent = new Intent("com.calribex.whisperings.SHOW_DOWNLOADING_DIALOG_INTENT");
            playIntent.setPackage("com.calribex.whisperings");

            playIntent.setAction("com.calribex.whisperings.SHOW_DOWNLOADING_DIALOG_INTENT");

            sendBroadcast(playIntent);     // show the downloading dialog
            broadcastIntent = new Intent("com.calribex.whisperings.playservice");

            broadcastIntent.setPackage("com.calribex.whisperings");
            broadcastIntent.setAction("com.calribex.whisperings.playservice");
            broadcastIntent.putExtra("MediaUrl", PlayerState.getStreamUrl(getApplicationContext()));
            sendBroadcast(broadcastIntent);
        }
    }

    /**
     * Every call releases any earlier player and media session, then builds new ones. mediaUrl
     * must already be set.
     */
    private void preparePlayer() {
        releasePlayer();
        player = new ExoPlayer.Builder(getApplicationContext()).build();
        // The session wraps the new player, and onGetSession hands it to controllers.
        mediaSession = new MediaSession.Builder(getApplicationContext(), player).build();

        // This is the MediaSource representing the media to be played.
        MediaItem mediaItem = MediaItem.fromUri(mediaUrl);

        player.setMediaItem(mediaItem);
        player.prepare();
        Log.i("ExoPlayerService", "getStreamMaxVolume(AudioManager.STREAM_MUSIC) = " + PlayerState.audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC));
        Log.i("ExoPlayerService", "(preparePlayer) player.setVolume = " + (float) PlayerState.volume / PlayerState.audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC));
        // PlayerState.volume is a music-stream index from 0 up to getStreamMaxVolume, applied to
        // the system stream, not to the player.
        PlayerState.audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, PlayerState.volume, 0);
        player.play();

        // The listener is attached to this player instance only and goes away with it when
        // releasePlayer runs.
        player.addListener(new Player.Listener() {
            @Override
            public void onPlaybackStateChanged(int playbackState) {
                Log.i("ExoPlayerService", "onPlayerStateChanged()...");
                String text = "playbackState=" + playbackState +
                        ", playbackState=";
                switch (playbackState) {
                    case Player.STATE_IDLE:
                        Log.i("ExoPlayerService", "STATE_IDLE");
                        // On idle, the saved volume is re-read and applied to both the stream and
                        // the player.
                        PlayerState.volume = PlayerState.getVolume(ExoPlayerService.this.getApplicationContext());
                        setVolume(PlayerState.volume);
                        break;
                    case Player.STATE_BUFFERING:
                        Log.i("ExoPlayerService", "STATE_BUFFERING");
                        // Buffering counts as playing, so controls show the playing state while
                        // the stream loads.
                        PlayerState.playing = true;
                        broadcastPlaybackState();

                        break;
                    case Player.STATE_READY:
                        Log.i("ExoPlayerService", "STATE_READY");
                        setVolume(PlayerState.volume);
                        PlayerState.playing = true;
                        broadcastPlaybackState();

                        // A premium song counts as played once it is ready. This needs
                        // StreamCache.currentSong to be non-null.
                        if (PlayerState.isPremium(ExoPlayerService.this.getApplicationContext())) {
                            StreamCache.recordSongPlayed(StreamCache.currentSong.songId);
                        }
                        break;
                    case Player.STATE_ENDED:
                        Log.i("ExoPlayerService", "STATE_ENDED");
                        text += "ended";
                        // With STATE_ENDED equal to 4, text is "playbackState=4,
                        // playbackState=ended". It contains no "buffering", so the player is
                        // released and the stopped state is broadcast.
                        if (!text.contains("buffering")) {
                            releasePlayer();
                            PlayerState.playing = false;
                            broadcastPlaybackState();
                        }
                        // A finished song moves on automatically. With no current song, a fresh
                        // playlist is requested.
                        if (StreamCache.currentSong != null) {
                            Log.i("ExoPlayerService", "setOnCompletionListener PlayNextSong()");
                            playNextSong();
                        } else {
                            StreamCache.getInstance(getApplicationContext()).requestPlaylist();
                        }
                        break;
                }
            }

            @Override
            public void onPlayerError(PlaybackException error) {
                Log.i("ExoPlayerService", "onPlayerError()..." + error);
                // playerError feeds the early-return guard in playNextSong and
                // playPreviousSong.
                playerError = true;

                Log.e("ExoPlayerService", "onPlayerError Mediaplayer on error listener");
                Intent playIntent = new Intent("com.calribex.whisperings.AppStationNotPlayable");
                playIntent.setPackage("com.calribex.whisperings");
                ExoPlayerService.this.sendBroadcast(playIntent);

                PlayerState.playing = false;
                PlayerState.isLive = false;
                // After an error, isLive ends up true only when the account preference enables
                // live mode.
                if (AccountPrefs.isLiveEnabled(ExoPlayerService.this.getApplicationContext())) {
                    PlayerState.isLive = true;
                }
                broadcastPlaybackState();
            }

            @Override
            public void onMediaMetadataChanged(MediaMetadata mediaMetadata) {
                // Only non-premium streams take their titles from in-stream metadata. The parse
                // runs on a separate thread.
                if (!PlayerState.isPremium(ExoPlayerService.this.getApplicationContext())) {
                    // update Player Art on lock screen
                    Thread metaDataThread = new Thread() {
                        @Override
                        public void run() {
                            // String.valueOf turns a missing title into "null". That text has no "
                            // - ", so updateStreamTitle returns without changes.
                            updateStreamTitle(String.valueOf(mediaMetadata.title));
                        }
                    };
                    metaDataThread.start();
                }
            }
        });
    }


    /**
     * Applies a stream volume index both to the system music stream and to the player, as index
     * divided by the maximum. For example, index 6 with a maximum of 15 gives a player volume of
     * 0.4. Errors are logged.
     */
    public static void setVolume(int volumeIndex) {
        try {
            Log.i("ExoPlayerService", "setVolume = " + volumeIndex);
            Log.i("ExoPlayerService", "stream volume = " + PlayerState.audioManager.getStreamVolume(AudioManager.STREAM_MUSIC));
            PlayerState.audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, volumeIndex, 0);
            if (player != null) {
                Log.i("ExoPlayerService", "(setVolume) player.setVolume = " + volumeIndex / (float) PlayerState.audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC));
                player.setVolume(volumeIndex / (float) PlayerState.audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC));
            }

        } catch (Exception e) {
            Log.e("ExoPlayerService", "Set Volume Error: " + e.toString());
        }
    }

    /**
     * Safe to call repeatedly. Nulling both fields lets other code tell there is no active player
     * or session.
     */
    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
        if (mediaSession != null) {
            mediaSession.release();
            mediaSession = null;
        }

    }

    private void updateStreamTitle(String streamTitle) {
        if (streamTitle == null) {
            return;
        }
        // This check guarantees split(" - ", -1) below gives at least two parts, so index 1
        // always exists.
        if (!streamTitle.contains(" - ")) {
            return;
        }
        Log.i("ExoPlayerService", "streamTitle = " + streamTitle);
        boolean artworkChanged;
        // the artist is the text before the first " - "; the track is the third
        // " - "-separated part if there is one, otherwise the second
        String[] parts = streamTitle.split(" - ", -1);
        String streamArtist;
        String streamTrack;

        // "Band - Album - Song" gives artist "Band" and track "Song", while "Band - Song" gives
        // track "Song".
        if (parts.length > 2) {
            streamTrack = parts[2];
        } else {
            streamTrack = parts[1];
        }

        streamArtist = streamTitle.substring(0, streamTitle.indexOf(" - "));

        streamArtist = streamArtist.trim();
        streamTrack = streamTrack.trim();

        // " - Song" yields an empty artist, so the title is ignored.
        if (streamArtist.isEmpty() || streamTrack.isEmpty()) {
            return;
        }
        Log.i("ExoPlayerService", "currentArtist = " + streamArtist);
        Log.i("ExoPlayerService", "currentTrack = " + streamTrack);

        // The flag is raised only when both artist and track differ. A new track by the same
        // artist keeps the current artwork flag false.
        artworkChanged = false;
        if (!PlayerState.artist.equals(streamArtist)) {
            if (!PlayerState.track.equals(streamTrack)) {
                artworkChanged = true;
            }
        }

        // Written from the metadata thread started in onMediaMetadataChanged.
        PlayerState.artist = streamArtist;
        PlayerState.track = streamTrack;

        // Update the app's GUI
        Intent playIntent = new Intent("com.calribex.whisperings.UPDATE_METADATA_INTENT");
        playIntent.setPackage("com.calribex.whisperings");
        playIntent.putExtra("UpdateAlbumArt", artworkChanged);
        ExoPlayerService.this.sendBroadcast(playIntent);

    }

    /**
     * On each UPDATE_METADATA_INTENT, it snapshots PlayerState's artist and track. Both branches
     * rebroadcast metadata and request artwork; only a change updates the remembered pair, and
     * only an unchanged pair consumes the screenOn flag.
     */
    private class MetadataReceiver extends BroadcastReceiver {
        String artistName = null;
        String songTitle = null;

        public void onReceive(Context context, Intent intent) {
            Log.i("ExoPlayerService", "UpdateDisplayWithMetadata");
            try {
                artistName = PlayerState.artist;
                songTitle = PlayerState.track;
                // After stop or pause the artist is empty, so no broadcast or lookup happens. A
                // null artist throws here and the catch logs it.
                if (artistName.length() <= 0) {
                    return;
                }

                Log.i("ExoPlayerService", "metadataArtstName = " + artistName);
                Log.i("ExoPlayerService", "metadataSongTilte = " + songTitle);

                if (artistName.contentEquals(currentArtistName) && songTitle.contentEquals(currentSongTitle)) {
                    if (screenOn) {
                        Log.i("ExoPlayerService", "Screen Lock MetaData Fetch!!!!");
                        screenOn = false;
                        currentArtistName = artistName;
                        currentSongTitle = songTitle;
                        PlayerState.broadcastMetadataUpdate(ExoPlayerService.this);
                    }
                    Log.i("ExoPlayerService", "Doing nothing since meta-data has not changed");
                    PlayerState.broadcastMetadataUpdate(ExoPlayerService.this);
                    startArtworkFetch(currentArtistName, currentSongTitle);
                } else {
                    currentArtistName = artistName;
                    currentSongTitle = songTitle;
                    PlayerState.broadcastMetadataUpdate(ExoPlayerService.this);
                    startArtworkFetch(currentArtistName, currentSongTitle);
                }
            } catch (Exception e) {
                Log.e("ExoPlayerService", " " + e.getMessage());
            }
        }
    }


    /**
     * Registers the sleep-timer tick and finish receivers, which onDestroy removes through
     * unregisterSleepReceivers.
     */
    private void registerSleepReceivers()
    {
        IntentFilter sleepTimerUpdateFilter = new IntentFilter();
        sleepTimerUpdateFilter.addAction("com.calribex.whisperings.SLEEP_TIMER_UPDATE_INTENT");
        sleepUpdateReceiver = new SleepTimerUpdateReceiver();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(sleepUpdateReceiver, sleepTimerUpdateFilter, RECEIVER_NOT_EXPORTED);
        }
        else {
            registerReceiver(sleepUpdateReceiver, sleepTimerUpdateFilter);
        }

        IntentFilter sleepTimerFinishFilter = new IntentFilter();
        sleepTimerFinishFilter.addAction("com.calribex.whisperings.SLEEP_TIMER_FINISH_INTENT");

        sleepFinishReceiver = new SleepTimerFinishReceiver();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(sleepFinishReceiver, sleepTimerFinishFilter, RECEIVER_NOT_EXPORTED);
        }
        else {
            registerReceiver(sleepFinishReceiver, sleepTimerFinishFilter);
        }

    }

    /**
     * Registers the metadata, artwork, screen-on and remote play/pause, next and previous
     * receivers. onDestroy unregisters each of them directly.
     */
    private void registerRemoteReceivers()
    {
        Log.i("ExoPlayerService", "registerRemoteReceiver");
        IntentFilter remoteFilter = new IntentFilter();
        remoteFilter.addAction("com.calribex.whisperings.UPDATE_METADATA_INTENT");
        metadataReceiver = new MetadataReceiver();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(metadataReceiver,  remoteFilter, RECEIVER_NOT_EXPORTED);
        }
        else {
            registerReceiver(metadataReceiver, remoteFilter);
        }

        IntentFilter artworkFilter = new IntentFilter();
        artworkFilter.addAction("com.calribex.whisperings.GET_CUSTOM_PLAYER_ARTWORK");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // some code run for  SDK 33 or later
            registerReceiver(artworkReceiver, artworkFilter, RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(artworkReceiver, artworkFilter);
        }

        IntentFilter screenOnfilter = new IntentFilter();
        screenOnfilter.addAction(Intent.ACTION_SCREEN_ON);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // some code run for  SDK 33 or later
            registerReceiver(screenOnReceiver, screenOnfilter, RECEIVER_EXPORTED);
        } else {
            registerReceiver(screenOnReceiver, screenOnfilter);
        }

        // register play / pause button intent
        IntentFilter playPauseFilter = new IntentFilter();
        playPauseFilter.addAction("com.calribex.whisperings.REMOTE_CONTROL_PLAYPAUSE_INTENT");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // some code run for  SDK 33 or later
            registerReceiver(playPauseReceiver, playPauseFilter, RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(playPauseReceiver, playPauseFilter);
        }

        // register next
        IntentFilter nextFilter = new IntentFilter();
        nextFilter.addAction("com.calribex.whisperings.REMOTE_CONTROL_NEXT_INTENT");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // some code run for  SDK 33 or later
            registerReceiver(nextReceiver, nextFilter, RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(nextReceiver, nextFilter);
        }

        // register prev
        IntentFilter prevFilter = new IntentFilter();
        prevFilter.addAction("com.calribex.whisperings.REMOTE_CONTROL_PREV_INTENT");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // some code run for  SDK 33 or later
            registerReceiver(prevReceiver, prevFilter, RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(prevReceiver, prevFilter);
        }

    }

    /**
     * Registers the playlist-result and "playservice" command receivers. PlaybackControlReceiver
     * must be registered before any play command is sent.
     */
    private void registerPlayReceivers() {
        Log.i("ExoPlayerService", "PlayService registerPlayReceiver");

        IntentFilter playlistFilter = new IntentFilter();
        playlistFilter.addAction("com.calribex.whisperings.GETPLAYLIST_INTENT");
        playlistReceiver = new PlaylistResultReceiver();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(playlistReceiver, playlistFilter, RECEIVER_NOT_EXPORTED);
        }
        else {
            registerReceiver(playlistReceiver, playlistFilter);
        }

        IntentFilter serviceFilter = new IntentFilter();
        serviceFilter.addAction("com.calribex.whisperings.playservice");
        playControlReceiver = new PlaybackControlReceiver();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(playControlReceiver, serviceFilter, RECEIVER_NOT_EXPORTED);
        }
        else {
            registerReceiver(playControlReceiver, serviceFilter);
        }
    }

    /**
     * The null checks cover receivers that were never created, for example when registration did
     * not finish.
     */
    private void unregisterPlayReceivers() {
        if (playlistReceiver != null) {
            unregisterReceiver(playlistReceiver);
        }
        if (playControlReceiver != null) {
            unregisterReceiver(playControlReceiver);
        }
    }

    /**
     * Fields are nulled after unregistering, so a second call does nothing.
     */
    private void unregisterSleepReceivers() {
        if (sleepUpdateReceiver != null) {
            unregisterReceiver(sleepUpdateReceiver);
            sleepUpdateReceiver = null;
        }

        if (sleepFinishReceiver != null) {
            unregisterReceiver(sleepFinishReceiver);
            sleepFinishReceiver = null;
        }
    }


    /**
     * Ends a sleep timer. It persists KEY_SLEEP_TIMER_ON as false with commit, which writes
     * synchronously, and then stops playback if audio is playing.
     */
    private class SleepTimerFinishReceiver extends BroadcastReceiver {
        public void onReceive(Context context, Intent intent) {
            Log.i("ExoPlayerService", "MainActivity: SleepTimerFinishIntentReceiver");
            sleepVolume = 0;
            SharedPreferences prefs = getSharedPreferences("com.calribex.whisperings.preferences", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = prefs.edit();
            editor.putBoolean("KEY_SLEEP_TIMER_ON", false);
            editor.commit();
            if (PlayerState.playing) {
                broadcastIntent = new Intent("com.calribex.whisperings.playservice");
                broadcastIntent.setPackage("com.calribex.whisperings");
                broadcastIntent.setAction("com.calribex.whisperings.playservice");
                broadcastIntent.putExtra("MediaPause", true);
                sendBroadcast(broadcastIntent);

                Log.d("ExoPlayerService", "inside media url + inside is playing + stop");
                // stop silences the player at once. The pause command sent above releases it when
                // PlaybackControlReceiver handles it.
                player.stop();
                PlayerState.playing = false;
                broadcastPlaybackState();
            }
        }
    }

    /**
     * Each tick from the sleep timer runs one fade step.
     */
    private class SleepTimerUpdateReceiver extends BroadcastReceiver {
        public void onReceive(Context context, Intent intent) {
            Log.i("ExoPlayerService", "SleepTimerUpdateIntentReceiver");
            updateSleepTimer();
        }
    }

    /**
     * Fades the player volume, not the stream volume, during the last 60 seconds. Each tick
     * removes 0.025, or 0.006 once the volume is at or below 0.03. From 1.0 that takes about 39
     * large steps down to 0.025 and then about 5 small ones. At zero it cancels the timer,
     * restores the saved volume and sends the finish broadcast.
     */
    private void updateSleepTimer() {
        if (player == null) {
            return;
        }
        float volStepDown;
        double timeLeft;
        timeLeft = SleepTimerService.remainingMillis / 1000;
        Log.i("ExoPlayerService", "updateSleepTimer player.volume = " + player.getVolume() );
        volStepDown = 0.025f;
        Log.i("ExoPlayerService", "volStepDown = " + volStepDown);
        sleepVolume = player.getVolume();
        Log.i("ExoPlayerService", "currentSleepVol = " + sleepVolume );
        Log.i("ExoPlayerService", "updateSleepTimer WhisperingsFactory.curProgressVol = " + PlayerState.volume);
        // A player already at zero volume is left alone.
        if (sleepVolume == 0) {
            Log.i("ExoPlayerService", "currentSleepVol == 0!");
            return;
        }
        if (timeLeft <= 60) {
            if (sleepVolume <= 0.03f) {
                // fade out in smaller steps near the end
                volStepDown = 0.006f;
                Log.i("ExoPlayerService", "volStepDown = " + volStepDown);
            }
            sleepVolume -= volStepDown;
            player.setVolume(sleepVolume);
            if (sleepVolume <= 0) {
                // done
                if (SleepTimerService.running) {
                    SleepTimerService.cancelTimer();
                }
                // update to previous volume
                PlayerState.volume = PlayerState.getVolume(this);
                if (PlayerState.playing) {
                    Log.d("PlaySerivce", "Sending SLEEP_TIMER_FINISH_INTENT");
                    // Send the sleep stream finished intent
                    Intent playIntent = new Intent("com.calribex.whisperings.SLEEP_TIMER_FINISH_INTENT");
                    playIntent.setPackage("com.calribex.whisperings");
                    sendBroadcast(playIntent);
                }
            }
        }
    }
}
