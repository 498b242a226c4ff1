/*
 * Drives the now-playing screen of a music streaming player: it shows the current artist, song,
 * album line and artwork, and turns button presses into broadcasts to the playback service and
 * calls on StreamCache. Playback and song state live in static fields of PlayerState, StreamCache,
 * ExoPlayerService and SleepTimerService, and the screen redraws when broadcasts for metadata,
 * art, play start and stop, the sleep timer and favorites arrive. Receivers are registered in
 * onResume and removed in onPause, so onResume rebuilds the display from that shared state.
 * Playback starts through startStream, which chooses a path by account type.
 */
package com.calribex.whisperings;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.os.SystemClock;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.res.ResourcesCompat;
import androidx.core.text.HtmlCompat;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import common.PlaybackFlags;
import common.SongInfo;

public class NowPlayingFragment extends Fragment {
    static private String TAG = "NowPlayingFragment";
    private PopupMenu artistMenu = null;
    private PopupMenu songMenu = null;
    private TextView favoriteIcon = null;
    private TextView artistView = null;
    private TextView songView = null;
    private ImageView albumArtView = null;
    private TextView albumView = null;
    private ImageButton webButton = null;
    private ImageButton favoriteButton = null;
    private ImageButton favoritesMenuButton = null;
    private ImageButton nextButton = null;
    private ImageButton previousButton = null;
    private ImageButton wishlistButton = null;
    private ImageButton stopButton = null;
    private ImageButton playButton = null;
    private ImageButton volumeButton = null;
    private SeekBar volumeBar = null;
    private ImageView speakerIcon = null;
    private TextView headerText = null;
    private TextView sleepTimerText = null;
    private TextView statusText = null;
    private TextView promoText = null;
    private TextView loginPromptText = null;
    /**
     * The dialogs are static, so one reference is shared by every instance of this fragment and
     * outlives a recreated view; the dismiss helpers and onPause close them.
     */
    private static AlertDialog downloadDialog = null;
    private static AlertDialog errorDialog = null;
    private static AlertDialog audioDownloadDialog = null;
    /**
     * Assigned and started by waitForServiceThenPlay each time it runs; this class never joins or
     * interrupts it.
     */
    private static Thread waitThread = null;
    private Activity activity = null;
    /**
     * Rebuilt by startPlayback and stopStream before each broadcast, so it only holds the last
     * intent sent.
     */
    private Intent serviceIntent = null;

    private MetadataReceiver metadataReceiver = null;
    private AlbumArtReceiver albumArtReceiver = null;

    private CheckLoginReceiver checkLoginReceiver = null;
    private PlayStartReceiver playStartReceiver = null;
    private PlayCompletedReceiver playCompletedReceiver = null;
    private PlayStoppedReceiver playStoppedReceiver = null;
    private AppStationNotPlayableReceiver notPlayableReceiver = null;

    private ShowDownloadingReceiver showDownloadingReceiver = null;
    private FetchPlaylistErrorReceiver fetchErrorReceiver = null;
    private DismissFetchPlaylistReceiver dismissReceiver = null;
    private AddSongReceiver addSongReceiver = null;
    private AddArtistReceiver addArtistReceiver = null;
    private RemoveFavoriteReceiver removeFavoriteReceiver = null;
    private SleepTimerUpdateReceiver sleepUpdateReceiver = null;
    private SleepTimerFinishReceiver sleepFinishReceiver = null;
    private VolumeChangeReceiver volumeReceiver = null;

    /**
     * 1 while the play button should show pause (playback requested or running) and 0 otherwise.
     * stateHandler reads it only when a message is handled, so each change is followed by sending
     * an empty message to redraw the button.
     */
    private int playState = 0;

    /**
     * Called for each SLEEP_TIMER_UPDATE_INTENT; it shows the time left before the fade and
     * mirrors the fading volume on the bar. Example: 3,725,000 ms left gives 3725 s, minus the
     * 60-second fade 3665 s, which is 1 hour, 1 minute and 5 seconds, shown as 01:01:05.
     */
    private void updateSleepTimer() {
        long millis = SleepTimerService.remainingMillis;
        // Brings the label back after resetDisplay or resetSleepTimer hid it.
        if (sleepTimerText.getVisibility() != TextView.VISIBLE) {
            sleepTimerText.setVisibility(View.VISIBLE);
        }
        long seconds = millis / 1000;
        // The last 60 seconds of the timer are the fade phase. PlayerState.sleepTimerFading is true
        // only for this phase, and the next/previous handlers read it together with
        // PlaybackFlags.sleepTimerActive to tell that a fade is under way.
        if (seconds <= 60) {
            PlayerState.sleepTimerFading = true;
            sleepTimerText.setText("fading...");
            // Once the fade has brought the volume to zero the label is hidden, and the fade check
            // in the volume bar's listener no longer sees a visible fading label.
            if (PlayerState.volume <= 0) {
                sleepTimerText.setVisibility(View.GONE);
            }
        } else {
            PlayerState.sleepTimerFading = false;
            // Subtracting the fade makes the countdown reach 00:00:00 just as the fade begins
            // instead of showing one extra minute.
            seconds = seconds - 60;
            int hours = (int) (seconds / 3600);
            int mins = (int) (seconds - hours * 3600) / 60;
            int secs = (int) (seconds - hours * 3600 - mins * 60);
            sleepTimerText.setText(HtmlCompat.fromHtml(String.format("Sleep timer: <i>%02d:%02d:%02d</i>", hours, mins, secs), HtmlCompat.FROM_HTML_MODE_LEGACY));
        }
        Log.d(TAG, "updateSleepTimer mVolBar = " + PlayerState.volume);
        // Zero is skipped so the bar keeps its last position. setProgress also fires the bar's
        // listener, which pushes the same value to the audio stream and the player service.
        if (PlayerState.volume != 0) {
            volumeBar.setProgress(PlayerState.volume);
        }
    }

    /**
     * Maps the bar one-to-one onto the music stream's volume steps: its maximum is the stream
     * maximum from AudioManager, so PlayerState.audioManager must already exist, which onCreate
     * ensures before the view is built.
     */
    private void initVolumeBar(View v) {
        volumeBar = (SeekBar) v.findViewById(R.id.volumeBar);
        Log.i(TAG, "Max volume = " + PlayerState.audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC));

        volumeBar.setMax(PlayerState.audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC));
        volumeBar.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
        volumeBar.setScrollContainer(false);
        volumeBar.setMinimumHeight(10);
        volumeBar.setMinimumWidth(350);
        volumeBar.setProgress(PlayerState.volume);

        volumeBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                Log.i(TAG, "onProgressChanged: volume bar change = " + progress);
                Log.i(TAG, "onProgressChanged: curProgressVol = " + PlayerState.volume);

                PlayerState.volume = progress;
                PlayerState.audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, PlayerState.volume, 0);

                Log.i(TAG, "onProgressChanged 1");
                // do not store the volume while the sleep timer is fading out
                if (sleepTimerText.getText().toString().contentEquals("fading...")
                        && sleepTimerText.getVisibility() == TextView.VISIBLE) {
                    return;
                }

                // Zero is never saved, so dragging to the far left does not become the level that
                // startStream and onCreate load back.
                if (PlayerState.volume != 0) {
                    Log.i(TAG, "onProgressChanged 2");
                    PlayerState.saveVolume(activity, PlayerState.volume);
                }

                Log.i(TAG, "onProgressChanged 3");
                // The same level is passed to the player service as well as set on the system
                // stream.
                ExoPlayerService.setVolume(PlayerState.volume);
            }
        });
    }

    /**
     * The menu is rebuilt on every click. Items 1 and 2 hand the current song id or artist name to
     * StreamCache; this listener changes no views itself, and the heart icon only changes when
     * AddSongReceiver or AddArtistReceiver gets a successful result. Item 3 asks the hosting
     * screen to switch to the favorites tab.
     */
    private void setupFavoritesMenu(View v) {
        favoritesMenuButton = (ImageButton) v.findViewById(R.id.favorites_menu_button);
        favoritesMenuButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                songMenu = new PopupMenu(activity, view);
                songMenu.getMenu().add(Menu.NONE, 1, Menu.NONE, "Add Song To Favorites");
                songMenu.getMenu().add(Menu.NONE, 2, Menu.NONE, "Add Artist To Favorites");
                songMenu.getMenu().add(Menu.NONE, 3, Menu.NONE, "View Favorites");
                songMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        boolean result = false;
                        Intent intent = null;
                        switch (item.getItemId()) {
                            case 1:
                                SongInfo songInfo = StreamCache.currentSong;
                                // With no current song or a null key nothing is sent to
                                // StreamCache.
                                if (songInfo != null) {
                                    String songKey = songInfo.songId;
                                    if (songKey != null) {
                                        StreamCache.addFavoriteSong(songKey);
                                    }
                                }
                                break;
                            case 2:
                                songInfo = StreamCache.currentSong;
                                if (songInfo != null) {
                                    String artistKey = songInfo.artistName;
                                    if (artistKey != null) {
                                        StreamCache.addFavoriteArtist(artistKey);
                                    }
                                }
                                break;
                            case 3:
                                intent = new Intent("com.calribex.whisperings.GO_FAVS_TAB_INTENT");
                                // setPackage keeps the broadcast inside this application's
                                // package.
                                intent.setPackage("com.calribex.whisperings");
                                activity.sendBroadcast(intent);
                                break;
                        }
                        // result is never set, so every click is reported to the menu as
                        // unhandled.
                        return result;
                    }
                });
                songMenu.show();
            }
        });
    }

    /**
     * Premium accounts open a settings screen from this button; updateLayoutForPlaying also gives
     * them a user icon in place of the wishlist icon. Other accounts store the shown artist and
     * song, a store search link and PlayerState.albumArtUrl in WishListStore, and a toast reports
     * whether the entry was new.
     */
    private void setupWishlistButton(View v) {
        wishlistButton = (ImageButton) v.findViewById(R.id.wishlist_button);
        wishlistButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (PlayerState.isPremium(activity)) {
                    Intent tempIntent = new Intent(activity.getApplicationContext(),
                            CustomSettingsActivity.class);
                    startActivity(tempIntent);
                } else {
                    String kArtistName = "";
                    String kSongTitle = "";
                    String kArtistUrl = "";
                    if (PlayerState.isPremium(activity)) {
                        SongInfo currentSongInfo = StreamCache.currentSong;
                        if (currentSongInfo != null) {
                            kArtistName = currentSongInfo.artistName;
                            kSongTitle = currentSongInfo.songTitle;
                            kArtistUrl = currentSongInfo.buyLink;
                        }
                    } else if (artistView.getText().length() > 0) {
                        kArtistName = artistView.getText().toString();
                        kSongTitle = songView.getText().toString();
                        if ((kArtistName != null) && (kSongTitle != null)) {
                            kArtistUrl = "http://www.amazon.com/s?_encoding=" +
                                    "UTF8&search-alias=digital-music&field-keywords=" +
                                    Uri.encode(kArtistName + " " + kSongTitle);
                        }
                    }

                    // add to wishlist...
                    int res = WishListStore.getInstance(activity).addWish(kArtistName, kSongTitle, kArtistUrl, PlayerState.albumArtUrl);
                    // addWish returning -1 means the song is already stored; any other value is
                    // reported as added.
                    if (res == -1) {
                        Toast toast = Toast.makeText(activity.getApplicationContext(),
                                "Song is already in WishList!", Toast.LENGTH_SHORT);
                        toast.show();
                    } else {
                        Toast toast = Toast.makeText(activity.getApplicationContext(),
                                "Song added to WishList!", Toast.LENGTH_SHORT);
                        toast.show();
                    }
                }
            }
        });
    }

    /**
     * Both items need a non-empty artist on screen, otherwise the click does nothing. Item 1 opens
     * a redirect lookup keyed by the encoded artist name and item 2 a store search for artist plus
     * song, each through a chooser so the user picks the browser.
     */
    private void setupArtistMenu(View v) {
        webButton = (ImageButton) v.findViewById(R.id.artist_button);
        webButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                artistMenu = new PopupMenu(activity, view);
                artistMenu.getMenu().add(Menu.NONE, 1, Menu.NONE, "Artist Website");
                artistMenu.getMenu().add(Menu.NONE, 2, Menu.NONE, "Artist Amazon.com");
                artistMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        switch (item.getItemId()) {
                            case 1:
                                if (artistView.getText().length() > 0) {
                                    String queryString = "";
                                    queryString =
                                            "https://www.music-portal.example/redirect/redirect_getArtistURL.asp?artist=" +
                                                    Uri.encode(artistView.getText().toString());
                                    PlayerState.getInstance(activity).setStationName(queryString);
                                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(queryString));
                                    startActivity(Intent.createChooser(intent, "Choose browser"));
                                }
                                break;
                            case 2:
                                if (artistView.getText().length() > 0) {
                                    String kArtistUrl = "";
                                    String kArtistName = artistView.getText().toString();
                                    String kSongTitle = songView.getText().toString();
                                    if ((kArtistName != null) && (kSongTitle != null)) {
                                        kArtistUrl = "http://www.amazon.com/s?_encoding=" +
                                                "UTF8&search-alias=digital-music&field-keywords=" +
                                                Uri.encode(kArtistName + " " + kSongTitle);
                                    }
                                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(kArtistUrl));
                                    startActivity(Intent.createChooser(intent, "Choose browser"));
                                }
                                break;
                        }
                        return false;
                    }
                });
                artistMenu.show();
            }
        });
    }

    /**
     * Returns the factor by which to shrink a decoded image, using the bounds that a bounds-only
     * decode left in options. Each side's ratio is rounded and the smaller one wins. Example:
     * 1000x600 against 450x300 gives width 2.22, rounded to 2, and height 2, so 2; 800x400 against
     * 150x100 gives 5 and 4, so 4. When neither side exceeds its target the factor stays 1.
     */
    public static int calculateInSampleSize(
            BitmapFactory.Options options, int reqWidth, int reqHeight) {
        // Raw height and width of image
        int inSampleSize = 1;
        final int height = options.outHeight;
        final int width = options.outWidth;
        if (height > reqHeight || width > reqWidth) {
            // Calculate ratios of height and width to requested height and width
            final int heightRatio = Math.round((float) height / (float) reqHeight);
            final int widthRatio = Math.round((float) width / (float) reqWidth);
            // Choose the smallest ratio as inSampleSize value, this will guarantee
            // a final image with both dimensions larger than or equal to the
            // requested height and width.
            inSampleSize = heightRatio < widthRatio ? heightRatio : widthRatio;
        }
        return inSampleSize;
    }

    /**
     * Acts only during the fade phase, recognised by the label text, and only while the timer
     * service reports it is running; at any other time the sleep timer keeps going. It stops the
     * timer, hides the label and stores KEY_SLEEP_TIMER_ON as false with commit, which writes
     * synchronously before returning.
     */
    private void cancelSleepTimer() {
        if (sleepTimerText.getText().toString().contentEquals("fading...")
                && SleepTimerService.running) {

            SleepTimerService.cancelTimer();
            sleepTimerText.setVisibility(View.GONE);

            SharedPreferences prefs = activity.getSharedPreferences("com.calribex.whisperings.preferences",
                    Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = prefs.edit();
            editor.putBoolean("KEY_SLEEP_TIMER_ON", false);
            editor.commit();

        }
    }

    /**
     * Decodes a drawable resource in two passes: the first, with inJustDecodeBounds, only fills
     * outWidth and outHeight without allocating pixels, and the second decodes with the sample
     * size from calculateInSampleSize. The same options object carries the bounds into that
     * calculation, and inJustDecodeBounds has to be reset because a bounds-only decode returns no
     * bitmap.
     */
    public static Bitmap decodeScaledBitmap(Resources res,
                                            int resId,
                                            int reqWidth,
                                            int reqHeight) {
        // First decode with inJustDecodeBounds=true to check dimensions
        final BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeResource(res, resId, options);
        // Calculate inSampleSize based on calculated resized ratio from parameters
        options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);
        // Decode bitmap with inSampleSize set
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeResource(res, resId, options);
    }

    /**
     * One button serves three cases, chosen from StreamCache.currentSong at click time: a favorite
     * artist, a favorite song, or neither. The question shown matches the case, and a negative
     * answer does nothing.
     */
    private void setupRemoveButton(View v) {
        favoriteButton = (ImageButton) v.findViewById(R.id.favorite_button);
        favoriteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                DialogInterface.OnClickListener dialogClickListener =
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        SongInfo songInfo = StreamCache.currentSong;
                                        // On Yes an artist favorite is removed in preference to a
                                        // song favorite; RemoveFavoriteReceiver clears the flags
                                        // in the same order when the result comes back.
                                        if (songInfo != null && (songInfo.favoriteArtist || songInfo.favoriteSong)) {
                                            if (!songInfo.favoriteArtist) {
                                                // delete song
                                                StreamCache.getInstance(getActivity().getApplicationContext()).removeFavoriteSong(StreamCache.currentSong.songId);
                                            } else {
                                                // delete artist
                                                StreamCache.getInstance(getActivity().getApplicationContext()).removeFavoriteArtist(
                                                        StreamCache.currentSong.artistName);
                                            }
                                        } else if (songInfo != null) {
                                            // For a song that is not a favorite, Yes rejects it by
                                            // id, moves StreamCache on with nextSong and restarts
                                            // the stream so playback continues with that song; a
                                            // null id leaves everything as it was.
                                            String songKey = songInfo.songId;
                                            if (songKey != null) {
                                                StreamCache.rejectSong(songKey);
                                                StreamCache.currentSong = StreamCache.getInstance(activity.getApplicationContext()).nextSong();
                                                stopStream();
                                                startStream();
                                            }
                                        }

                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        break;
                                }
                            }
                        };

                // The question is chosen here, but the Yes handler rereads currentSong when
                // pressed, so a song change while the dialog is open acts on the new song.
                SongInfo songInfo = StreamCache.currentSong;
                if (songInfo.favoriteArtist) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(getView().getContext());
                    builder.setMessage("Remove this artist from your favorites?").setPositiveButton("Yes", dialogClickListener)
                            .setNegativeButton("No", dialogClickListener).show();
                } else if (songInfo.favoriteSong) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(getView().getContext());
                    builder.setMessage("Remove this song from your favorites?").setPositiveButton("Yes", dialogClickListener)
                            .setNegativeButton("No", dialogClickListener).show();
                } else {
                    AlertDialog.Builder builder = new AlertDialog.Builder(getView().getContext());
                    builder.setMessage("Are you sure you never want to hear this song again?").setPositiveButton("Yes", dialogClickListener)
                            .setNegativeButton("No", dialogClickListener).show();
                }
            }
        });
    }

    /**
     * Only closes the dialog; the static reference is kept, unlike the audio dialog helper below
     * which also clears its reference.
     */
    private void dismissDownloadDialog() {
        if (downloadDialog != null) {
            downloadDialog.dismiss();
        }
    }

    /**
     * Checks isShowing before dismissing and then drops the static reference, so a repeat call
     * does nothing until showStartingDownloadDialog creates a new dialog.
     */
    private void dismissAudioDialog() {
        if (audioDownloadDialog != null) {
            if (audioDownloadDialog.isShowing()) {
                audioDownloadDialog.dismiss();
            }
            audioDownloadDialog = null;
        }
    }

    private void dismissErrorDialog() {
        if (errorDialog != null) {
            if (errorDialog.isShowing()) {
                errorDialog.dismiss();
            }
            errorDialog = null;
        }
    }

    /**
     * Switches the screen to its playing layout. It first calls updateFavoriteState(false), which
     * hides the heart and the next, previous, remove and favorites buttons, then shows the
     * favorites menu again; callers that want the song controls call updateFavoriteState(true)
     * afterwards, as the premium paths do. With albumArt true the web and wishlist buttons appear
     * and the wishlist button is sized; with false only the web button is hidden.
     */
    private void updateLayoutForPlaying(boolean albumArt) {
        favoriteIcon.setVisibility(View.INVISIBLE);
        updateFavoriteState(false);
        favoritesMenuButton.setVisibility(View.VISIBLE);
        if (albumArt) {
            int nHeight = getResources().getDisplayMetrics().heightPixels; // height is ALREADY DENSITY DEPENDENT
            int nWidth = getResources().getDisplayMetrics().widthPixels;

            webButton.setVisibility(View.VISIBLE);
            wishlistButton.setVisibility(View.VISIBLE);
            if (PlayerState.isPremium(activity)) {
                wishlistButton.setImageResource(R.drawable.ic_user);
                Log.i(TAG, Integer.toString(wishlistButton.getLayoutParams().height));
                // Screens at most 900 pixels tall get a small button with a 20-pixel bottom
                // margin, taller ones a larger fixed size. The values are raw pixels, because
                // setButtonSize writes them straight into the layout parameters.
                if (nHeight <= 900) {
                    setButtonSize(wishlistButton, 30);
                    ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) wishlistButton.getLayoutParams();
                    lp.bottomMargin = 20;
                    wishlistButton.setLayoutParams(lp);
                } else {
                    setButtonSize(wishlistButton, 100);
                }
            } else {
                wishlistButton.setImageResource(R.drawable.ic_wishlist);
                if (nHeight <= 900) {
                    setButtonSize(wishlistButton, 35);
                    ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) wishlistButton.getLayoutParams();
                    lp.bottomMargin = 20;
                    wishlistButton.setLayoutParams(lp);
                } else {
                    setButtonSize(wishlistButton, 120);
                }
            }
        } else {
            webButton.setVisibility(View.INVISIBLE);
        }

        // Whichever branch ran, the status line ends showing the quality label for the current
        // account.
        statusText.setText(PlayerState.getQualityLabel(activity.getApplicationContext()));
    }

    /**
     * With true it shows the controls for a playlist song: the heart and highlighted border when
     * the song or its artist is a favorite, the previous, remove and favorites buttons, and the
     * next button only while StreamCache's current index is not 0. With a null current song the
     * heart and border keep their last state while the buttons still appear. With false all five
     * controls are hidden.
     */
    private void updateFavoriteState(boolean state) {
        if (state) {
            SongInfo currentSongInfo = StreamCache.currentSong;
            if (currentSongInfo != null) {
                if (currentSongInfo.favoriteArtist || currentSongInfo.favoriteSong) {
                    favoriteIcon.setVisibility(View.VISIBLE);
                    albumArtView.setBackgroundResource(R.drawable.album_art_border_small_favs);
                } else {
                    favoriteIcon.setVisibility(View.INVISIBLE);
                    albumArtView.setBackgroundResource(R.drawable.album_art_border_small);
                }
            }
            if (StreamCache.getInstance(activity.getApplicationContext()).getCurrentIndex() == 0) {
                nextButton.setVisibility(View.INVISIBLE);
            } else {
                nextButton.setVisibility(View.VISIBLE);
            }
            previousButton.setVisibility(View.VISIBLE);

            favoriteButton.setVisibility(View.VISIBLE);
            favoritesMenuButton.setVisibility(View.VISIBLE);
        } else {
            favoriteIcon.setVisibility(View.INVISIBLE);
            nextButton.setVisibility(View.INVISIBLE);
            previousButton.setVisibility(View.INVISIBLE);
            favoriteButton.setVisibility(View.INVISIBLE);
            favoritesMenuButton.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Downloads the now-playing feed, checks that the song it names is the one on screen, and only
     * then posts the album name to albumView. It blocks on the network and may sleep, so it has to
     * run off the UI thread, as fetchAlbumNameAsync arranges; premium accounts return at once
     * because their album line comes from StreamCache.
     */
    private void fetchAlbumName(String inUrl, int retriesLeft) {
        if (PlayerState.isPremium(activity)) return;

        Log.i(TAG, "fetchAlbumName()!!!!!!");
        URL url = null;
        HttpURLConnection urlConnection = null;
        StringBuffer buffer = new StringBuffer();
        try {
            url = new URL(inUrl);
            urlConnection = (HttpURLConnection) url.openConnection();
            // Connecting and reading may each wait up to 60 seconds; a timeout raises an
            // IOException that is only logged, leaving the album line as it was.
            urlConnection.setConnectTimeout(60 * 1000);
            urlConnection.setReadTimeout(60 * 1000);
            InputStream is = urlConnection.getInputStream();
            InputStreamReader isr = new InputStreamReader(is);
            // read the whole file
            int character = isr.read();
            while (character != -1) {
                buffer.append((char) character);
                character = isr.read();
            }
            String xmlString = buffer.toString();

            // A body of exactly [] means there is no entry, and the display is left unchanged.
            if (!xmlString.contentEquals("[]")) {
                // The first name CDATA block holds "artist - title". Only the part up to the first
                // " - " is taken as the artist and, as ExoPlayerService does for the shown title,
                // the third " - "-separated part, or else the second, as the title.
                String[] splits = xmlString.split("\\<name\\>\\<\\!\\[CDATA\\[");
                // Splitting on the opening name marker must give at least three parts, so the feed
                // needs two or more name blocks; the text after the first marker is then cut at
                // closing CDATA markers, which must occur at least twice, and the first piece is
                // the name. Any count below these ends the attempt silently without a retry.
                if (splits.length > 2) {
                    splits = splits[1].split("\\]\\]\\>");
                    if (splits.length > 2) {
                        splits = splits[0].split(" - ");
                        if (splits.length > 1) {
                            String artist = splits[0].trim();
                            String title = splits[splits.length > 2 ? 2 : 1].trim();

                            Log.i(TAG, "Album name fetch: song title = " + title);
                            Log.i(TAG, "Album name fetch: current song title = " + songView.getText().toString());

                            // The feed can run ahead of or behind the stream. When the titles
                            // differ, this retries every 7 seconds, at most retriesLeft more
                            // times, until the shown title matches.
                            // It runs on the thread from fetchAlbumNameAsync, so the sleep never
                            // blocks the UI.
                            if (!title.equals(songView.getText().toString())) {
                                Log.i(TAG, "Album name fetch: need to wait until updated with current song!");
                                // With retriesLeft at 10 from fetchAlbumNameAsync there are at
                                // most 11 requests about 7 seconds apart, roughly 70 seconds of
                                // sleeping; when the retries run out the album line is left as it
                                // was.
                                if (retriesLeft > 0) {
                                    SystemClock.sleep(7000);
                                    fetchAlbumName(inUrl, retriesLeft - 1);
                                }
                                return;
                            }
                            Log.i(TAG, "Setting album name = ");
                            // The album block is found with the same counts as the name block: at
                            // least two opening markers, then at least two closing markers after
                            // the first; the first album block is the one used.
                            splits = xmlString.split("\\<album\\>\\<\\!\\[CDATA\\[");
                            if (splits.length > 2) {
                                splits = splits[1].split("\\]\\]\\>");
                                if (splits.length > 2) {
                                    Log.i(TAG, splits[0]);
                                    // we have the album name, so set the am text
                                    final String albumName = splits[0];

                                    // Views may only be changed on the UI thread, so the text is
                                    // posted there; albumName is final so the Runnable can capture
                                    // it.
                                    activity.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            String s = "From the Album:  " + albumName;
                                            SpannableString ss = new SpannableString(s);
                                            ss.setSpan(new StyleSpan(Typeface.ITALIC), 0, 0, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                                            albumView.setText(ss);
                                            albumView.setVisibility(View.VISIBLE);
                                        }
                                    });
                                }
                            }
                        }
                    }
                }
            }
        } catch (IOException exception) {
            Log.i(TAG, " " + exception.getLocalizedMessage());
        } finally {
            // The connection is closed whether the read succeeded or failed.
            if (urlConnection != null) {
                urlConnection.disconnect();
            }
        }
    }


    /**
     * Starts a playlist request in StreamCache and shows a wait message. If the network check
     * fails nothing is requested and no dialog is built. STOP only sets PlayerState.stopped and
     * closes the dialog; the request itself is not cancelled here. Otherwise the dialog is closed
     * by DismissFetchPlaylistReceiver, FetchPlaylistErrorReceiver, PlayStartReceiver's premium
     * path, AppStationNotPlayableReceiver or onPause.
     */
    private void showPlaylistDownloadDialog() {
        if (!PlayerState.checkNetworkWithDialog(activity, downloadDialog)) return;

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setPositiveButton("STOP", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                PlayerState.stopped = true;
                dialog.dismiss();
            }
        });
        builder.setTitle("");
        builder.setMessage("Downloading playlist.  Please wait...");

        // start the download
        StreamCache.getInstance(activity.getApplicationContext()).requestPlaylist();

        downloadDialog = builder.create();
        if (!downloadDialog.isShowing()) {
            downloadDialog.show();
        }
    }

    /**
     * Runs when the timer finishes: hides the label, clears PlaybackFlags.sleepTimerActive, sets
     * playState to 0 and posts to stateHandler so the button shows play, then stores the timer as
     * off with a synchronous commit.
     */
    private void resetSleepTimer() {
        sleepTimerText.setVisibility(View.GONE);
        PlaybackFlags.sleepTimerActive = false;
        playState = 0;
        final Message message = stateHandler.obtainMessage();
        stateHandler.sendMessage(message);

        SharedPreferences prefs = activity.getSharedPreferences("com.calribex.whisperings.preferences",
                Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("KEY_SLEEP_TIMER_ON", false);
        editor.commit();
    }

    private class ShowDownloadingReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Receivers registered without a handler run on the main thread, so runOnUiThread runs
            // the dialog code immediately rather than queueing it.
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    showStartingDownloadDialog();
                }
            });
        }
    }

    private class FetchPlaylistErrorReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Maps the error code from the extras to a message: -99, -999 and 401 all give the
            // login failure text, and any other code leaves it empty, so an empty toast is shown.
            // In every case both wait dialogs close, the display is reset and the button returns
            // to play; here playState is set and the icon drawn directly instead of through
            // stateHandler.
            String errMsg = "";
            Bundle extras = intent.getExtras();
            int error = extras.getInt("error");
            switch (error) {
                case -99:
                case -999:
                    String errorCode = extras.getString("errorCode");
                    errMsg = "Login failed. Incorrect username, password, or account expired.";
                    break;
                case 401:
                    errMsg = "Login failed. Incorrect username, password, or account expired.";
                    break;
            }
            dismissDownloadDialog();
            dismissAudioDialog();

            resetDisplay();
            playState = 0;
            // show the play Button
            playButton.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.ic_play,
                    activity.getApplicationContext().getTheme()));
            Toast.makeText(activity.getApplicationContext(), errMsg, Toast.LENGTH_LONG).show();
        }
    }

    private class DismissFetchPlaylistReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // isAdded skips broadcasts that arrive after the fragment has left its activity; the
            // dialog reference is static, so the dialog is closed even if another instance showed
            // it.
            if (!isAdded()) return;
            dismissDownloadDialog();
        }
    }

    private class AddSongReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.i(TAG, "");
            Bundle extras = intent.getExtras();
            boolean success = extras.getBoolean("successful");
            String msg = "There was a problem adding the song.  Please try again later.";
            if (success) {
                msg = "Song successfully added.";
                favoriteIcon.setVisibility(View.VISIBLE);
                albumArtView.setBackgroundResource(R.drawable.album_art_border_small_favs);
                if (StreamCache.currentSong != null) {
                    StreamCache.currentSong.favoriteSong = true;
                }
            }
            Toast.makeText(activity.getApplicationContext(), msg, Toast.LENGTH_LONG).show();
        }
    }

    private class AddArtistReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.i(TAG, "");
            Bundle extras = intent.getExtras();
            boolean success = extras.getBoolean("successful");
            String msg = "There was a problem adding the artist.  Please try again later.";
            if (success) {
                msg = "Artist successfully added.";
                favoriteIcon.setVisibility(View.VISIBLE);
                albumArtView.setBackgroundResource(R.drawable.album_art_border_small_favs);
                if (StreamCache.currentSong != null) {
                    StreamCache.currentSong.favoriteArtist = true;
                }
            }
            Toast.makeText(activity.getApplicationContext(), msg, Toast.LENGTH_LONG).show();
        }
    }

    private class RemoveFavoriteReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.i(TAG, "");
            Bundle extras = intent.getExtras();
            boolean success = extras.getBoolean("successful");
            String msg = "There was a problem adding the artist.  Please try again later.";
            if (success) {
                msg = "Successfully removed from favorites.";
                favoriteIcon.setVisibility(View.INVISIBLE);
                albumArtView.setBackgroundResource(R.drawable.album_art_border_small);
                // The favourite button removes the artist when it is a favourite, otherwise the song.
                if (StreamCache.currentSong != null) {
                    if (StreamCache.currentSong.favoriteArtist) {
                        StreamCache.currentSong.favoriteArtist = false;
                    } else {
                        StreamCache.currentSong.favoriteSong = false;
                    }
                }
            }
            Toast.makeText(activity.getApplicationContext(), msg, Toast.LENGTH_LONG).show();
        }
    }

    private class CheckLoginReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.i(TAG, "received com.calribex.whisperings.CHECKLOGIN_INTENT");
            Bundle extras = intent.getExtras();
            boolean success = extras.getBoolean("successful");
            if (success) {
                String streamUrl = extras.getString("streamUrl");
                Log.i(TAG, streamUrl);
                if (!extras.getBoolean("auth_only")) {
                    startPlayback(streamUrl);
                }
            }
        }
    }

    /**
     * Redraws text and art from PlayerState.artist and PlayerState.track. It does nothing while
     * the screen is off, so the first broadcast after the screen turns on brings the display up to
     * date. Three cases follow: the shown text already matches, the metadata differs and has an
     * artist, or the artist is empty, which leaves the screen alone.
     */
    private class MetadataReceiver extends BroadcastReceiver {
        /**
         * Set from PlayerState at the start of each call, so they only hold the metadata of the
         * broadcast being handled.
         */
        String lastArtistName = null;
        String lastSongTitle = null;

        @Override
        public void onReceive(Context context, Intent intent) {
            Log.i(TAG, "UpdateDisplayWithMetadata");

            // reset the marquee repeat limit
            songView.setMarqueeRepeatLimit(1);
            albumView.setMarqueeRepeatLimit(1);

            PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            boolean isScreenOn = powerManager.isInteractive();
            if (!isScreenOn) return;

            try {
                lastArtistName = PlayerState.artist;
                lastSongTitle = PlayerState.track;

                // contentEquals throws on a null artist or track; the catch below logs it and the
                // display stays as it was.
                if (artistView.getText().toString().contentEquals(lastArtistName)
                        && (songView.getText().toString().contentEquals(lastSongTitle))) {
                    // resetDisplay and onResume's premium path send UpdateAlbumArt as true while
                    // playing, so a matching title still gets fresh art and a new album lookup
                    // instead of only a layout redraw.
                    boolean albumArt = intent.getBooleanExtra("UpdateAlbumArt", false);
                    if (albumArt) {
                        updateAlbumArt();
                        updateLayoutForPlaying(true);
                        if (PlayerState.isPremium(activity)) {
                            updateFavoriteState(true);
                        }
                        fetchAlbumNameAsync();
                    } else {
                        // this else covers the case where we have album art for the previous metadata so we don't need to
                        // request it again.
                        Log.i(TAG, "Doing nothing since meta-data has not changed");
                        updateLayoutForPlaying(true);
                        if (PlayerState.isPremium(activity)) {
                            updateFavoriteState(true);
                        }
                        albumView.setVisibility(View.VISIBLE);
                    }
                } else if (lastArtistName.length() > 0) {
                    // at this point, the artist/song shown differs from the current metadata
                    Log.i(TAG, "metadataArtstName = " + lastArtistName);
                    Log.i(TAG, "metadataSongTitle = " + lastSongTitle);
                    Log.i(TAG, "mArtistName = " + artistView.getText());
                    Log.i(TAG, "mSongTitle = " + songView.getText().toString());

                    // The trimmed text is written back to PlayerState so later broadcasts carrying
                    // the same metadata take the matching branch above.
                    artistView.setText(lastArtistName.trim());
                    String s = lastSongTitle.trim();
                    SpannableString ss = new SpannableString(s);
                    ss.setSpan(new StyleSpan(Typeface.ITALIC), 0, 0, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    songView.setText(ss);
                    PlayerState.artist = artistView.getText().toString();
                    PlayerState.track = songView.getText().toString();

                    // For these three fixed names, one of which resetDisplay shows while stopped,
                    // the layout is drawn without the web button and without favorite controls,
                    // and the live-stream album lookup still runs.
                    if (artistView.getText().toString().equals("Whisperings")
                            || artistView.getText().toString().equals("Welcome to Whisperings")
                            || artistView.getText().toString().equals("Various Artists")) {
                        Log.i(TAG, "Whisperings!!!!!");
                        updateAlbumArt();
                        updateLayoutForPlaying(false);
                        if (artistView.getText().toString().equals("Whisperings")
                                || artistView.getText().toString().equals("Welcome to Whisperings")
                                || artistView.getText().toString().equals("Various Artists")) {
                            fetchAlbumNameAsync();
                        }
                    } else {
                        updateAlbumArt();
                        // Premium accounts only refresh the favorite controls here, because
                        // PlayStartReceiver already filled in the album line from StreamCache;
                        // other accounts get the full playing layout and a feed lookup for the
                        // album.
                        if (PlayerState.isPremium(activity)) {
                            updateFavoriteState(true);
                        } else {
                            updateLayoutForPlaying(true);
                            fetchAlbumNameAsync();
                        }
                    }
                }
            } catch (Exception e) {
                Log.e(TAG, " " + e.getMessage());
            }
        }
    }

    private class AlbumArtReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.i(TAG, "UpdateDisplayWithAlbumArt");

            // Ignored when the player is stopped and either nothing is playing or the player
            // reports an error, so a late art broadcast after stopping does not replace the
            // placeholder.
            if (PlayerState.stopped
                    && (!PlayerState.playing || ExoPlayerService.playerError)) {
                return;
            }
            updateAlbumArt();
        }
    }

    private class PlayStartReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // playState is set before posting so stateHandler draws the pause icon; the
            // starting-audio dialog is closed because playback has begun.
            playState = 1;
            final Message message = stateHandler.obtainMessage();
            stateHandler.sendMessage(message);
            dismissAudioDialog();

            statusText.setText(PlayerState.getQualityLabel(activity.getApplicationContext()));

            // For premium accounts the song text, album line, favorite marks and controls come
            // straight from StreamCache.currentSong and the playlist dialog closes; with no
            // current song none of this runs and the screen waits for metadata broadcasts.
            if (PlayerState.isPremium(activity)) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (!(StreamCache.currentSong == null)) {
                            // fill in the starting metadata so it can be shown right away
                            artistView.setText(StreamCache.currentSong.artistName);
                            String s = StreamCache.currentSong.songTitle;
                            SpannableString ss = new SpannableString(s);
                            ss.setSpan(new StyleSpan(Typeface.NORMAL), 0, 0, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                            songView.setText(ss);
                            songView.setVisibility(View.VISIBLE);

                            // update the album View
                            {
                                String text = "From the Album:  " + StreamCache.currentSong.albumName;
                                SpannableString ss2 = new SpannableString(text);
                                ss2.setSpan(new StyleSpan(Typeface.ITALIC), 0, 0, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                                albumView.setText(ss2);
                                albumView.setVisibility(View.VISIBLE);
                            }

                            PlayerState.artist = artistView.getText().toString();
                            PlayerState.track = songView.getText().toString();

                            if (!(StreamCache.currentSong.favoriteArtist || StreamCache.currentSong.favoriteSong)) {
                                favoriteIcon.setVisibility(View.INVISIBLE);
                                albumArtView.setBackgroundResource(R.drawable.album_art_border_small);
                            } else {
                                favoriteIcon.setVisibility(View.VISIBLE);
                                albumArtView.setBackgroundResource(R.drawable.album_art_border_small_favs);
                            }
                            dismissDownloadDialog();
                            updateLayoutForPlaying(true);
                            updateFavoriteState(true);
                        }
                    }
                });
            }
        }
    }

    private class PlayCompletedReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.i(TAG, "CompletedPlayingReceiver onReceive");
            // Restarts only for premium accounts and only once PlayerState.playing is false:
            // stopStream then startStream, which plays StreamCache.currentSong or requests a new
            // playlist when it is null.
            if (!PlayerState.playing && PlayerState.isPremium(activity)) {
                // download next song from playlist
                stopStream();
                startStream();
            }
        }
    }

    private class PlayStoppedReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Only redraws the button as play; text and art stay until the next metadata broadcast
            // or resetDisplay.
            playState = 0;
            final Message message = stateHandler.obtainMessage();
            stateHandler.sendMessage(message);
        }
    }

    private class AppStationNotPlayableReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Treats the station as unusable: toast, pause broadcast, button back to play, both
            // wait dialogs closed, the sleep timer cancelled if it is in its fade, and the display
            // returned to its idle state.
            String msg = "Login failed. Incorrect username, password, or account expired.";
            Toast toast = Toast.makeText(activity.getApplicationContext(), msg, Toast.LENGTH_LONG);
            toast.show();
            Log.i(TAG, "!!!!!!calling cancelMetaDataThread... ErrorPlayingReceiver");
            stopStream();
            playState = 0;
            final Message message = stateHandler.obtainMessage();
            stateHandler.sendMessage(message);

            dismissAudioDialog();
            dismissDownloadDialog();
            cancelSleepTimer();
            resetDisplay();
        }
    }

    private class SleepTimerUpdateReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            updateSleepTimer();
        }
    }

    private class SleepTimerFinishReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            resetSleepTimer();
        }
    }

    /**
     * Null checks let this run when nothing is registered, since unregistering an unknown receiver
     * throws; clearing the fields lets registerSleepReceivers start over.
     */
    private void unregisterSleepReceivers() {
        if (sleepUpdateReceiver != null) {
            activity.unregisterReceiver(sleepUpdateReceiver);
            sleepUpdateReceiver = null;
        }
        if (sleepFinishReceiver != null) {
            activity.unregisterReceiver(sleepFinishReceiver);
            sleepFinishReceiver = null;
        }
    }

    /**
     * Target width in pixels for sampling the placeholder art: 450 for medium and high density,
     * 350 for extra-extra-high and above, and 150 for every other density. Example: a 320 dpi
     * screen is in neither list and gets 150.
     */
    private int getAlbumArtMaxWidth() {
        int nDensityDpi = getResources().getDisplayMetrics().densityDpi;

        if (nDensityDpi == DisplayMetrics.DENSITY_MEDIUM
                || nDensityDpi == DisplayMetrics.DENSITY_HIGH) {
            return 450;
        }
        if (nDensityDpi == DisplayMetrics.DENSITY_XXHIGH
                || nDensityDpi == DisplayMetrics.DENSITY_XXXHIGH) {
            return 350;
        }
        return 150;
    }

    /**
     * Target heights for the same density groups as getAlbumArtMaxWidth: 300, 200, and 100 for all
     * others.
     */
    private int getAlbumArtMaxHeight() {
        int nDensityDpi = getResources().getDisplayMetrics().densityDpi;

        if (nDensityDpi == DisplayMetrics.DENSITY_MEDIUM
                || nDensityDpi == DisplayMetrics.DENSITY_HIGH) {
            return 300;
        }
        if (nDensityDpi == DisplayMetrics.DENSITY_XXHIGH
                || nDensityDpi == DisplayMetrics.DENSITY_XXXHIGH) {
            return 200;
        }
        return 100;
    }

    /**
     * A marquee only scrolls while its view is selected, so clearing and setting the selection
     * starts it again; with a repeat limit of 1 it otherwise scrolls once and stops.
     */
    private void restartAlbumMarquee(View view) {
        // restart the marquee effect
        albumView.setSelected(false);
        albumView.setSelected(true);
    }

    /**
     * Resets the art to the placeholder, moves StreamCache with nextSong and pauses. If the sleep
     * timer is active and already fading, the timer is cancelled and playback stays stopped;
     * otherwise the stream restarts with the new current song.
     */
    private void setupPreviousButton(View v) {
        previousButton = (ImageButton) v.findViewById(R.id.previous_button);
        previousButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                PlayerState.albumArt = null;
                updateAlbumArt();
                StreamCache.currentSong = StreamCache.getInstance(activity.getApplicationContext()).nextSong();
                stopStream();
                // Both flags are checked because sleepTimerFading is only set and cleared by
                // updateSleepTimer and resetDisplay and can stay true after resetSleepTimer has
                // cleared sleepTimerActive.
                if (PlaybackFlags.sleepTimerActive && PlayerState.sleepTimerFading) {
                    cancelSleepTimer();
                    return;
                }
                startStream();
            }
        });
    }

    /**
     * Same sequence as the previous button but moving StreamCache with previousSong;
     * updateFavoriteState hides this button while StreamCache's index is 0.
     */
    private void setupNextButton(View v) {
        nextButton = (ImageButton) v.findViewById(R.id.next_button);
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                PlayerState.albumArt = null;
                updateAlbumArt();
                StreamCache.currentSong = StreamCache.getInstance(activity.getApplicationContext()).previousSong();
                stopStream();
                if (PlaybackFlags.sleepTimerActive && PlayerState.sleepTimerFading) {
                    cancelSleepTimer();
                    return;
                }
                startStream();
            }
        });
    }

    private void registerPlayReceivers() {
        Log.i(TAG, "registerPlayReceivers");
        // Unregistering first keeps a repeated call from leaving duplicate receivers. It also
        // drops the volume receiver, which onResume registers again afterwards, so
        // registerVolumeReceiver must come after this call.
        unregisterPlayReceivers();

        IntentFilter changedFilter = new IntentFilter();
        changedFilter.addAction("com.calribex.whisperings.UPDATE_METADATA_INTENT");
        metadataReceiver = new MetadataReceiver();
        // From API 33 the export flag is passed; RECEIVER_NOT_EXPORTED limits delivery to
        // broadcasts from this application. Older versions use the two-argument form, and every
        // registration below follows the same pattern.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            activity.registerReceiver(metadataReceiver, changedFilter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            activity.registerReceiver(metadataReceiver, changedFilter);
        }

        IntentFilter albumartFilter = new IntentFilter();
        albumartFilter.addAction("com.calribex.whisperings.UPDATE_ALBUMART_INTENT");
        albumArtReceiver = new AlbumArtReceiver();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            activity.registerReceiver(albumArtReceiver, albumartFilter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            activity.registerReceiver(albumArtReceiver, albumartFilter);
        }

        IntentFilter playStartFilter = new IntentFilter();
        playStartFilter.addAction("com.calribex.whisperings.play.start");
        playStartReceiver = new PlayStartReceiver();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            activity.registerReceiver(playStartReceiver, playStartFilter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            activity.registerReceiver(playStartReceiver, playStartFilter);
        }

        IntentFilter playCompletedFilter = new IntentFilter();
        playCompletedFilter.addAction("com.calribex.whisperings.PlayCompleted");
        playCompletedReceiver = new PlayCompletedReceiver();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            activity.registerReceiver(playCompletedReceiver, playCompletedFilter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            activity.registerReceiver(playCompletedReceiver, playCompletedFilter);
        }

        IntentFilter playStoppedFilter = new IntentFilter();
        playStoppedFilter.addAction("com.calribex.whisperings.PlayStopped");
        playStoppedReceiver = new PlayStoppedReceiver();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            activity.registerReceiver(playStoppedReceiver, playStoppedFilter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            activity.registerReceiver(playStoppedReceiver, playStoppedFilter);
        }

        IntentFilter appStationNotPlayableFilter = new IntentFilter();
        appStationNotPlayableFilter.addAction("com.calribex.whisperings.AppStationNotPlayable");
        notPlayableReceiver = new AppStationNotPlayableReceiver();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            activity.registerReceiver(notPlayableReceiver, appStationNotPlayableFilter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            activity.registerReceiver(notPlayableReceiver, appStationNotPlayableFilter);
        }

    }

    /**
     * Each receiver is unregistered only if set and then nulled, so a second call finds nothing to
     * remove instead of throwing.
     */
    private void unregisterPlayReceivers() {
        Log.i(TAG, "registerPlayReceivers");
        if (metadataReceiver != null) {
            activity.unregisterReceiver(metadataReceiver);
            metadataReceiver = null;
        }
        if (albumArtReceiver != null) {
            activity.unregisterReceiver(albumArtReceiver);
            albumArtReceiver = null;
        }
        if (playStartReceiver != null) {
            activity.unregisterReceiver(playStartReceiver);
            playStartReceiver = null;
        }
        if (playCompletedReceiver != null) {
            activity.unregisterReceiver(playCompletedReceiver);
            playCompletedReceiver = null;
        }
        if (playStoppedReceiver != null) {
            activity.unregisterReceiver(playStoppedReceiver);
            playStoppedReceiver = null;
        }
        if (notPlayableReceiver != null) {
            activity.unregisterReceiver(notPlayableReceiver);
            notPlayableReceiver = null;
        }
        if (volumeReceiver != null) {
            activity.unregisterReceiver(volumeReceiver);
            volumeReceiver = null;
        }
    }

    /**
     * Unlike the play and dialog groups this does not unregister first, so each call must be
     * paired with unregisterCheckLoginReceiver, as onResume and onPause do.
     */
    private void registerCheckLoginReceiver() {
        IntentFilter loginFilter = new IntentFilter();
        loginFilter.addAction("com.calribex.whisperings.CHECKLOGIN_INTENT");
        checkLoginReceiver = new CheckLoginReceiver();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            activity.registerReceiver(checkLoginReceiver, loginFilter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            activity.registerReceiver(checkLoginReceiver, loginFilter);
        }
    }

    private void unregisterCheckLoginReceiver() {
        if (checkLoginReceiver != null) {
            activity.unregisterReceiver(checkLoginReceiver);
            checkLoginReceiver = null;
        }
    }

    private void registerDialogReceivers() {
        // Same replace-then-register pattern as registerPlayReceivers, here for the dialog,
        // playlist error and favorites results.
        unregisterDialogReceivers();

        IntentFilter showDownloadingFilter = new IntentFilter();
        showDownloadingFilter.addAction("com.calribex.whisperings.SHOW_DOWNLOADING_DIALOG_INTENT");
        showDownloadingReceiver = new ShowDownloadingReceiver();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            activity.registerReceiver(showDownloadingReceiver, showDownloadingFilter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            activity.registerReceiver(showDownloadingReceiver, showDownloadingFilter);
        }

        IntentFilter fetchErrorFilter = new IntentFilter();
        fetchErrorFilter.addAction("com.calribex.whisperings.SHOW_FETCHPLAYLIST_ERROR_DIALOG_INTENT");
        fetchErrorReceiver = new FetchPlaylistErrorReceiver();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            activity.registerReceiver(fetchErrorReceiver, fetchErrorFilter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            activity.registerReceiver(fetchErrorReceiver, fetchErrorFilter);
        }

        IntentFilter dismissFilter = new IntentFilter();
        dismissFilter.addAction("com.calribex.whisperings.DISMISS_FETCHPLAYLIST_DIALOG_INTENT");
        dismissReceiver = new DismissFetchPlaylistReceiver();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            activity.registerReceiver(dismissReceiver, dismissFilter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            activity.registerReceiver(dismissReceiver, dismissFilter);
        }

        IntentFilter addSongFilter = new IntentFilter();
        addSongFilter.addAction("com.calribex.whisperings.ADD_FAVORITE_SONG_INTENT");
        addSongReceiver = new AddSongReceiver();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            activity.registerReceiver(addSongReceiver, addSongFilter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            activity.registerReceiver(addSongReceiver, addSongFilter);
        }

        IntentFilter addArtistFilter = new IntentFilter();
        addArtistFilter.addAction("com.calribex.whisperings.ADD_FAVORITE_ARTIST_INTENT");
        addArtistReceiver = new AddArtistReceiver();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            activity.registerReceiver(addArtistReceiver, addArtistFilter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            activity.registerReceiver(addArtistReceiver, addArtistFilter);
        }

        IntentFilter removeFavoriteFilter = new IntentFilter();
        removeFavoriteFilter.addAction("com.calribex.whisperings.FAVORITES_REMOVE_INTENT");
        removeFavoriteReceiver = new RemoveFavoriteReceiver();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            activity.registerReceiver(removeFavoriteReceiver, removeFavoriteFilter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            activity.registerReceiver(removeFavoriteReceiver, removeFavoriteFilter);
        }
    }

    /**
     * Not preceded by an unregister either; onPause's unregisterSleepReceivers is its pair.
     */
    private void registerSleepReceivers() {
        IntentFilter sleepFilter = new IntentFilter();
        sleepFilter.addAction("com.calribex.whisperings.SLEEP_TIMER_UPDATE_INTENT");
        sleepUpdateReceiver = new SleepTimerUpdateReceiver();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            activity.registerReceiver(sleepUpdateReceiver, sleepFilter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            activity.registerReceiver(sleepUpdateReceiver, sleepFilter);
        }

        sleepFilter = new IntentFilter();
        sleepFilter.addAction("com.calribex.whisperings.SLEEP_TIMER_FINISH_INTENT");
        sleepFinishReceiver = new SleepTimerFinishReceiver();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            activity.registerReceiver(sleepFinishReceiver, sleepFilter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            activity.registerReceiver(sleepFinishReceiver, sleepFilter);
        }
    }

    private void unregisterDialogReceivers() {
        if (showDownloadingReceiver != null) {
            activity.unregisterReceiver(showDownloadingReceiver);
            showDownloadingReceiver = null;
        }
        if (fetchErrorReceiver != null) {
            activity.unregisterReceiver(fetchErrorReceiver);
            fetchErrorReceiver = null;
        }
        if (dismissReceiver != null) {
            activity.unregisterReceiver(dismissReceiver);
            dismissReceiver = null;
        }
        if (addSongReceiver != null) {
            activity.unregisterReceiver(addSongReceiver);
            addSongReceiver = null;
        }
        if (addArtistReceiver != null) {
            activity.unregisterReceiver(addArtistReceiver);
            addArtistReceiver = null;
        }
        if (removeFavoriteReceiver != null) {
            activity.unregisterReceiver(removeFavoriteReceiver);
            removeFavoriteReceiver = null;
        }
    }

    /**
     * Width and height both become nValue in raw pixels, not density-independent units, and
     * setLayoutParams requests a new layout pass.
     */
    private void setButtonSize(ImageButton button, int nValue) {
        ViewGroup.LayoutParams params = button.getLayoutParams();
        params.width = nValue;
        params.height = nValue;
        Log.i(TAG, String.valueOf(nValue));
        Log.i(TAG, String.valueOf(params.height));
        button.setLayoutParams(params);
    }

    /**
     * Returns the screen to its base state: the promo line matches the account, the host is told
     * whether to show the favorites tab, and all song controls, the album line and the sleep label
     * are hidden. When playing, a metadata broadcast with UpdateAlbumArt makes MetadataReceiver
     * redraw the current song; otherwise the welcome text is shown and written into
     * ExoPlayerService and PlayerState so the shown text and the stored metadata agree.
     */
    private void resetDisplay() {
        // Trial and premium accounts both get the highlighted line and no login prompt; only other
        // accounts see the prompt.
        if (PlayerState.isTrialAccount(activity) || PlayerState.isPremium(activity)) {
            promoText.setText("You're currently tuned into PURESTREAM!");
            promoText.setTextColor(Color.parseColor("#FCD20F"));
            loginPromptText.setVisibility(View.INVISIBLE);
        } else {
            promoText.setText("You're tuned into the FREE stream with ads.");
            loginPromptText.setVisibility(View.VISIBLE);
            promoText.setTextColor(Color.WHITE);
        }
        if (PlayerState.isPremium(activity)) {
            Intent intent = new Intent("com.calribex.whisperings.ADD_FAVORITES_TAB_INTENT");
            intent.setPackage("com.calribex.whisperings");
            intent.putExtra("AddFavorites", true);
            activity.sendBroadcast(intent);
        } else {
            Intent intent = new Intent("com.calribex.whisperings.ADD_FAVORITES_TAB_INTENT");
            intent.setPackage("com.calribex.whisperings");
            intent.putExtra("AddFavorites", false);
            activity.sendBroadcast(intent);
        }
        favoriteIcon.setVisibility(View.INVISIBLE);
        favoritesMenuButton.setVisibility(View.INVISIBLE);
        favoriteButton.setVisibility(View.INVISIBLE);
        nextButton.setVisibility(View.INVISIBLE);
        previousButton.setVisibility(View.INVISIBLE);
        wishlistButton.setVisibility(View.INVISIBLE);
        webButton.setVisibility(View.INVISIBLE);
        albumView.setVisibility(View.INVISIBLE);
        sleepTimerText.setVisibility(View.GONE);

        if (PlayerState.playing) {
            Intent metaIntent = new Intent("com.calribex.whisperings.UPDATE_METADATA_INTENT");
            metaIntent.setPackage("com.calribex.whisperings");
            metaIntent.putExtra("UpdateAlbumArt", true);
            activity.sendBroadcast(metaIntent);
        } else {
            // The fading flag is cleared whenever the idle screen is shown.
            PlayerState.sleepTimerFading = false;
            artistView.setText("Welcome to Whisperings");
            songView.setText("Music to quiet your world");
            ExoPlayerService.currentArtistName = artistView.getText().toString();
            ExoPlayerService.currentSongTitle = songView.getText().toString();
            PlayerState.artist = artistView.getText().toString();
            PlayerState.track = songView.getText().toString();
            updateAlbumArt();
            PlayerState.broadcastMetadataUpdate(activity);
        }
    }


    /**
     * Only screens at most 900 pixels tall change: smaller text and fixed pixel sizes and margins
     * for the buttons, speaker icon and volume bar. Taller screens keep the layout file's sizes.
     * It runs once from onCreateView, after every view it touches has been found.
     */
    private void adjustLayoutForSmallScreen() {
        int nHeight = getResources().getDisplayMetrics().heightPixels; // height is ALREADY DENSITY DEPENDENT

        if (nHeight <= 900) {
            promoText.setTextSize(12);
            loginPromptText.setTextSize(12);
            setButtonSize(playButton, 30);
            setButtonSize(webButton, 35);
            setButtonSize(favoritesMenuButton, 50);
            setButtonSize(favoriteButton, 50);
            setButtonSize(nextButton, 60);
            setButtonSize(previousButton, 60);

            speakerIcon.getLayoutParams().height = 15;
            speakerIcon.getLayoutParams().width = 15;

            ViewGroup.LayoutParams lp1;

            lp1 = volumeBar.getLayoutParams();
            lp1.height = 35;
            volumeBar.setLayoutParams(lp1);

            ViewGroup.MarginLayoutParams lp2;

            lp2 = (ViewGroup.MarginLayoutParams) webButton.getLayoutParams();
            lp2.bottomMargin = 20;
            webButton.setLayoutParams(lp2);

            lp2 = (ViewGroup.MarginLayoutParams) favoritesMenuButton.getLayoutParams();
            lp2.bottomMargin = 10;
            favoritesMenuButton.setLayoutParams(lp2);

            lp2 = (ViewGroup.MarginLayoutParams) favoriteButton.getLayoutParams();
            lp2.bottomMargin = 10;
            favoriteButton.setLayoutParams(lp2);
        }
    }

    /**
     * Sends the stream URL to the player service as a broadcast on the playservice action, limited
     * to this package. playState becomes 1 at once, before the service confirms, so the button
     * shows pause while the stream starts; PlayStartReceiver sets it again when playback begins.
     */
    private void startPlayback(String url) {
        serviceIntent = new Intent("com.calribex.whisperings.playservice");
        serviceIntent.setPackage("com.calribex.whisperings");
        serviceIntent.setAction("com.calribex.whisperings.playservice");
        serviceIntent.putExtra("MediaUrl", url);
        activity.sendBroadcast(serviceIntent);
        Log.i(TAG, "Start Player");
        playState = 1;
        final Message message = stateHandler.obtainMessage();
        stateHandler.sendMessage(message);
    }

    /**
     * Has no unregister helper of its own; unregisterPlayReceivers removes it.
     */
    private void registerVolumeReceiver() {
        IntentFilter volumeFilter = new IntentFilter();
        volumeFilter.addAction("com.calribex.whisperings.VOLUME_CHANGE_INTENT");
        volumeReceiver = new VolumeChangeReceiver();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            activity.registerReceiver(volumeReceiver, volumeFilter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            activity.registerReceiver(volumeReceiver, volumeFilter);
        }
    }

    /**
     * Both values of the VOLUME_UP extra lead to the same update: the bar is set from the music
     * stream's current volume, and nothing happens while the fragment is not visible. setProgress
     * then fires the bar's listener, which writes the same level back and saves it outside the
     * fade.
     */
    private class VolumeChangeReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            boolean up = intent.getBooleanExtra("com.calribex.whisperings.VOLUME_UP", false);
            if (up) {
                if (NowPlayingFragment.this.isVisible()) {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            PlayerState.volume = PlayerState.audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
                            volumeBar.setProgress(PlayerState.volume);
                            Log.i(TAG, "curProgressVol = " + PlayerState.volume);
                        }
                    });
                }
            } else {
                if (NowPlayingFragment.this.isVisible()) {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            PlayerState.volume = PlayerState.audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
                            volumeBar.setProgress(PlayerState.volume);
                            Log.i(TAG, "curProgressVol = " + PlayerState.volume);
                        }
                    });
                }
            }
        }
    }

    /**
     * The background is cleared so only the icon shows; playState starts at 0 to match the play
     * icon, and onResume corrects both when something is already playing.
     */
    private void setupPlayButton(View v) {
        playButton = (ImageButton) v.findViewById(R.id.play_button);
        playButton.setBackgroundResource(0);
        playState = 0;
        playButton.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.ic_play,
                activity.getApplicationContext().getTheme()));
        playButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                togglePlayStop();
            }
        });
    }

    /**
     * Created without a looper argument, so it binds to the looper of the thread that constructs
     * the fragment. Messages carry no data: the icon follows playState as read when the message is
     * handled, so a later change before handling wins. The isAdded check skips redraws after the
     * fragment has left its activity, when getResources would throw.
     */
    private Handler stateHandler = new Handler() {
        @Override
        public void handleMessage(final Message message) {
            if (!isAdded()) return;

            if (playState == 1) {
                playButton.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.ic_pause,
                        activity.getApplicationContext().getTheme()));
                Log.i(TAG, "stopPlayButtonHandler STOP BUTTON!!!!");
            } else {
                playButton.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.ic_play,
                        activity.getApplicationContext().getTheme()));
                Log.i(TAG, "stopPlayButtonHandler PLAY BUTTON!!!!");
            }
        }
    };

    /**
     * Any earlier audio dialog is closed and replaced, so only one is referenced at a time. STOP
     * pauses the stream, resets the display and sets the button to play; otherwise
     * PlayStartReceiver, FetchPlaylistErrorReceiver, AppStationNotPlayableReceiver or onPause
     * closes it.
     */
    private void showStartingDownloadDialog() {
        if (audioDownloadDialog != null) {
            dismissAudioDialog();
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setPositiveButton("STOP",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        stopStream();
                        resetDisplay();
                        Log.i(TAG, "DialogInterface stop");
                        playState = 0;
                        final Message message = stateHandler.obtainMessage();
                        stateHandler.sendMessage(message);
                        dialog.dismiss();
                    }
                });


        builder.setTitle("");
        builder.setMessage("Starting audio download.  Please wait...");
        audioDownloadDialog = builder.create();
        audioDownloadDialog.show();
    }

    private void fetchAlbumNameAsync() {
        // Trial accounts read the pro now-playing feed and other accounts the free one. Premium
        // accounts return early inside fetchAlbumName.
        if (PlayerState.isTrialAccount(activity)) {
            // fetch the album XML for the LiveStream!
            Thread thread = new Thread() {
                @Override
                public void run() {
                    String bXmlUrl = "https://player.stream-host.example/pro/now_playing_pro_xml.html";
                    // Ten retries give the feed about 70 seconds to catch up with the displayed
                    // song.
                    fetchAlbumName(bXmlUrl, 10);
                }
            };
            // A new thread starts on every call, so overlapping metadata broadcasts can run
            // several lookups at once; each compares the title before writing the album line.
            thread.start();
        } else {
            // fetch the album XML for the LiveStream!
            Thread thread1 = new Thread() {
                @Override
                public void run() {
                    String aXmlUrl = "https://player.stream-host.example/free/now_playing_free_xml.html";
                    fetchAlbumName(aXmlUrl, 10);
                }
            };
            thread1.start();
        }
    }

    /**
     * Clears PlayerState.stopped first, because the waiting thread and the stop paths read it,
     * then shows the starting dialog and reloads the saved volume. With the service running,
     * premium accounts play StreamCache.currentSong or fetch a playlist when there is none, trial
     * accounts go through the login check, and other accounts play the stream URL directly.
     */
    private void startStream() {
        PlayerState.stopped = false;
        showStartingDownloadDialog();
        PlayerState.volume = PlayerState.getVolume(activity);
        if (ExoPlayerService.serviceRunning) {
            if (PlayerState.isPremium(activity)) {
                if (StreamCache.currentSong != null) {
                    startPlayback(PlayerState.getStreamUrl(activity.getApplicationContext()));
                } else {
                    showPlaylistDownloadDialog();
                }
            } else if (PlayerState.isTrialAccount(activity)) {
                Log.i(TAG, "Need to authenticate and get key...");
                PlayerState.checkLoginAsync(false);
            } else {
                startPlayback(PlayerState.getStreamUrl(activity.getApplicationContext()));
            }
        } else {
            // the player service is not running yet - wait for it to be ready to play
            waitForServiceThenPlay();
        }
    }

    /**
     * The thread has no time limit: it checks once a second until ExoPlayerService.serviceRunning
     * is true and then exits. When it starts playback it sets PlayerState.playing first, and for
     * every non-premium account, trial included, it calls startPlayback directly without the login
     * check that startStream uses.
     */
    private void waitForServiceThenPlay() {
        // start a thread that waits for the player service to finish starting up so it can receive
        // the play intent.
        waitThread = new Thread() {
            @Override
            public void run() {
                // Polls until the player service reports it is running, then ends. Playback is
                // started only if no stop was requested in the meantime, and only if nothing is
                // playing or the player is in error.
                while (true) {
                    if (ExoPlayerService.serviceRunning) {
                        if (!PlayerState.stopped &&
                                (!PlayerState.playing || ExoPlayerService.playerError)) {
                            Runnable runnable = new Runnable() {
                                @Override
                                public void run() {
                                    PlayerState.playing = true;
                                    if (PlayerState.isPremium(activity)) {
                                        if (StreamCache.currentSong != null) {
                                            startPlayback(PlayerState.getStreamUrl(activity.getApplicationContext()));
                                        } else {
                                            showPlaylistDownloadDialog();
                                        }
                                    } else {
                                        startPlayback(PlayerState.getStreamUrl(activity.getApplicationContext()));
                                    }
                                }
                            };
                            // Playback starts on the UI thread because startPlayback and the
                            // playlist dialog touch the fragment and its views.
                            activity.runOnUiThread(runnable);
                        }
                        break;
                    } else {
                        try {
                            Log.i(TAG, "waiting for playService to start...");
                            sleep(1000);
                        } catch (InterruptedException e) {
                            // An interrupt is only printed and the loop keeps polling.
                            e.printStackTrace();
                        }
                    }
                }
            }
        };
        waitThread.start();
    }

    /**
     * Marks the player stopped before the pause broadcast so the waiting thread and the album-art
     * receiver see the stop. The lock is the fragment itself, so it only excludes other code
     * synchronizing on the same instance.
     */
    private void stopStream() {
        synchronized (this) {
            PlayerState.stopped = true;
            serviceIntent = new Intent("com.calribex.whisperings.playservice");
            serviceIntent.setAction("com.calribex.whisperings.playservice");
            serviceIntent.putExtra("MediaPause", true);
            activity.sendBroadcast(serviceIntent);
            Log.i(TAG, "stopStream PLAY BUTTON!!!!");
        }
    }

    /**
     * Chooses by playState, not by what the service reports. Stopping sends a pause only while the
     * service runs and cancels the sleep timer only in its fade, and the icon and playState change
     * here directly. Starting resets the art to the placeholder, pauses any running stream and
     * clears the stored artist and track before startStream.
     */
    private void togglePlayStop() {
        PlayerState.muted = false;
        if (playState == 1) { // stop the stream
            if (ExoPlayerService.serviceRunning) {
                Log.i(TAG, "togglePlayStop STOP");
                stopStream();
                cancelSleepTimer();
            }
            // toggle the button state
            playButton.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.ic_play,
                    activity.getApplicationContext().getTheme()));
            playState = 0;
        } else { // play the stream
            PlayerState.albumArt = null;
            updateAlbumArt();

            if (ExoPlayerService.serviceRunning) {
                Log.i(TAG, "togglePlayStop PLAY");
                stopStream();
            }
            // With both empty, MetadataReceiver leaves the screen alone until a non-empty artist
            // is stored, unless the shown artist and song are empty as well.
            PlayerState.artist = "";
            PlayerState.track = "";
            startStream();
        }
    }

    /**
     * Sizes the art view and, on shorter screens, the text, then shows PlayerState.albumArt. When
     * that is null the logo is decoded, sampled to the density's target size and stored in
     * PlayerState.albumArt, so the placeholder stays until a caller clears it again, as the
     * previous, next and play paths do. The work is posted to the UI thread, so any thread may
     * call this, and nothing happens once the fragment has left its activity.
     */
    public void updateAlbumArt() {
        if (!isAdded()) return;
        final Runnable setIt = new Runnable() {
            @Override
            public void run() {
                int nHeight = getResources().getDisplayMetrics().heightPixels; // height is ALREADY DENSITY DEPENDENT
                // Below 500 pixels the art is 100 pixels square, below 900 it is 200, otherwise
                // 650. Only the two smaller cases change text sizes, and the smallest leaves the
                // status text as it was.
                if (nHeight < 500) {
                    albumArtView.getLayoutParams().height = 100;
                    albumArtView.getLayoutParams().width = 100;
                    artistView.setTextSize(10);
                    songView.setTextSize(10);
                    albumView.setTextSize(10);
                    favoriteIcon.setTextSize(10);
                } else if (nHeight < 900) {
                    albumArtView.getLayoutParams().height = 200;
                    albumArtView.getLayoutParams().width = 200;
                    artistView.setTextSize(10);
                    songView.setTextSize(10);
                    albumView.setTextSize(10);
                    favoriteIcon.setTextSize(10);
                    statusText.setTextSize(10);
                } else {
                    Log.i(TAG, "height = " + String.valueOf(albumArtView.getLayoutParams().height));
                    albumArtView.getLayoutParams().height = 650;
                    albumArtView.getLayoutParams().width = 650;
                }
                if (PlayerState.albumArt == null) {
                    Log.i(TAG, "setAlbumArt currentBimage = null");
                    PlayerState.albumArt = decodeScaledBitmap
                            (getResources(), R.drawable.logo_splash, getAlbumArtMaxWidth(), getAlbumArtMaxHeight());
                    albumArtView.setImageBitmap(PlayerState.albumArt);
                } else {
                    Log.i(TAG, "setAlbumArt currentBimage = good image");
                    albumArtView.setImageBitmap(PlayerState.albumArt);
                }
            }
        };
        activity.runOnUiThread(setIt);
    }

    /**
     * Marker that the host activity must implement, otherwise onAttach throws; it declares no
     * methods.
     */
    public interface FragmentListener {

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Rejects a host that does not implement FragmentListener with a RuntimeException. activity is
     * stored here and used throughout, so it is set before onCreate and before any view or
     * receiver code runs.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (!(context instanceof FragmentListener)) {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
        if (context instanceof Activity) {
            activity = (Activity) context;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Runs before super.onCreate and relies on activity from onAttach. It routes the hardware
        // volume keys to the music stream, creates the AudioManager that initVolumeBar needs,
        // loads the saved volume, records MusicIntentReceiver as PlayerState's receiver component
        // and calls updateFocus.
        activity.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        PlayerState.audioManager = (AudioManager) activity.getApplicationContext().getSystemService(Context.AUDIO_SERVICE);
        PlayerState.volume = PlayerState.getVolume(activity);
        Log.i(TAG, "WhisperingsFactory.curProgressVol " + PlayerState.volume);
        PlayerState.receiverComponent = new ComponentName(activity, MusicIntentReceiver.class);
        PlayerState.updateFocus();
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Finds every view, sets up the marquees and the login link, wires the buttons and the
        // volume bar, then draws the placeholder art and applies small-screen sizes;
        // adjustLayoutForSmallScreen has to come after all the buttons are found.
        View v = inflater.inflate(R.layout.fragment_now_playing, container, false);

        favoriteIcon = (TextView) v.findViewById(R.id.favorite_icon);
        artistView = (TextView) v.findViewById(R.id.artist_text_view);
        songView = (TextView) v.findViewById(R.id.song_text_view);
        songView.setEllipsize(TextUtils.TruncateAt.MARQUEE);
        songView.setSingleLine(true);
        songView.setSelected(true);
        songView.setMarqueeRepeatLimit(1);
        Log.i(TAG, "limit = " + songView.getMarqueeRepeatLimit());
        songView.setOnClickListener(new View.OnClickListener() {
            // Tapping the song line restarts its one-time marquee.
            @Override
            public void onClick(View view) {
                // restart the marquee effect
                songView.setSelected(false);
                songView.setSelected(true);
            }
        });
        albumArtView = (ImageView) v.findViewById(R.id.album_art_view);
        albumView = (TextView) v.findViewById(R.id.album_text_view);
        albumView.setEllipsize(TextUtils.TruncateAt.MARQUEE);
        albumView.setSingleLine(true);
        albumView.setSelected(true);
        albumView.setMarqueeRepeatLimit(1);
        albumView.setOnClickListener(view1 -> restartAlbumMarquee(view1));
        sleepTimerText = (TextView) v.findViewById(R.id.sleepTimerText);
        statusText = (TextView) v.findViewById(R.id.status_text);
        statusText.setText("");
        speakerIcon = (ImageView) v.findViewById(R.id.speaker_icon);
        promoText = (TextView) v.findViewById(R.id.promo_text);
        loginPromptText = (TextView) v.findViewById(R.id.login_prompt_text);

        // The span covers characters 27 to 37 of the prompt text from the layout, so that text
        // must be at least 38 characters long or setSpan throws. A tap there asks the host to open
        // the settings tab; LinkMovementMethod is what lets the span receive the tap.
        SpannableString loginText = new SpannableString(loginPromptText.getText());
        loginText.setSpan(new ClickableSpan() {
            @Override
            public void onClick(View view) {
                Log.i(TAG, "LOGIN HERE CLICK!!!!!!!!!");
                Intent intent = new Intent("com.calribex.whisperings.GO_SETTINGS_TAB_INTENT");
                intent.setPackage("com.calribex.whisperings");
                activity.sendBroadcast(intent);
            }

            @Override
            public void updateDrawState(TextPaint ds) {
                super.updateDrawState(ds);
                // The link is drawn in the highlight color without an underline.
                ds.setUnderlineText(false);
            }
        }, 27, 38, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        loginText.setSpan(new ForegroundColorSpan(Color.parseColor("#FCD20F")), 27, 38, 0);
        loginPromptText.setText(loginText);
        loginPromptText.setMovementMethod(LinkMovementMethod.getInstance());

        setupArtistMenu(v);
        setupRemoveButton(v);
        setupFavoritesMenu(v);
        setupNextButton(v);
        setupPreviousButton(v);
        setupWishlistButton(v);

        setupPlayButton(v);
        initVolumeBar(v);

        updateAlbumArt();
        adjustLayoutForSmallScreen();

        return v;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onPause() {
        // Closes all dialogs, sends one metadata update and unregisters every receiver group, the
        // volume receiver included through unregisterPlayReceivers. Broadcasts sent while paused
        // are lost, and onResume rebuilds the screen from the shared state instead.
        dismissDownloadDialog();
        dismissAudioDialog();
        dismissErrorDialog();

        Log.i(TAG, "!!!!!!calling ... onPause");
        PlayerState.broadcastMetadataUpdate(activity);
        unregisterDialogReceivers();
        unregisterPlayReceivers();
        unregisterCheckLoginReceiver();
        unregisterSleepReceivers();
        super.onPause();
    }

    @Override
    public void onResume() {
        // Rebuilds the screen in a fixed order: reset the display, start the sleep timer service
        // if it is not running, register receivers, restore the button and text from PlayerState
        // and StreamCache, apply a pending reload, and register the volume receiver last.
        resetDisplay();
        if (!SleepTimerService.running) {
            // start the sleep timer service if it is not running
            Intent sleepIntent = new Intent(activity, SleepTimerService.class);
            activity.startService(sleepIntent);
        }

        Log.e(TAG, "onResume of NowPlayingFragment");
        registerDialogReceivers();
        // Receivers are registered before the metadata broadcasts sent further down so those
        // updates reach MetadataReceiver.
        registerPlayReceivers();
        registerCheckLoginReceiver();
        registerSleepReceivers();
        PlayerState.getInstance(activity);

        volumeBar.setProgress(PlayerState.volume);

        // The icon and playState follow PlayerState.playing, since the service may have kept
        // playing while this screen was away.
        if (PlayerState.playing) { // update the play button to pause so we know it is playing
            playButton.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.ic_pause,
                    activity.getApplicationContext().getTheme()));
            playState = 1;

            if (PlayerState.isPremium(activity)) {
                updateAlbumArt();

                if (!(StreamCache.currentSong == null)) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // fill in the starting metadata so it can be shown right away
                            artistView.setText(StreamCache.currentSong.artistName);
                            String s = StreamCache.currentSong.songTitle;
                            SpannableString ss = new SpannableString(s);
                            ss.setSpan(new StyleSpan(Typeface.NORMAL), 0, 0, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                            songView.setText(ss);
                            songView.setVisibility(View.VISIBLE);

                            // update the album View
                            s = "From the Album:  " + StreamCache.currentSong.albumName;
                            ss = new SpannableString(s);
                            ss.setSpan(new StyleSpan(Typeface.ITALIC), 0, 0, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                            albumView.setText(ss);
                            albumView.setVisibility(View.VISIBLE);

                            PlayerState.artist = artistView.getText().toString();
                            PlayerState.track = songView.getText().toString();

                            updateLayoutForPlaying(true);
                            updateFavoriteState(true);

                            if (PlayerState.playing) {
                                Intent intent = new Intent("com.calribex.whisperings.UPDATE_METADATA_INTENT");
                                intent.setPackage("com.calribex.whisperings");
                                intent.putExtra("UpdateAlbumArt", true);
                                activity.sendBroadcast(intent);
                            }
                        }
                    });
                }
            } else {
                // Without UpdateAlbumArt, a match in MetadataReceiver only redraws the layout
                // instead of reloading art.
                Intent metadataIntent = new Intent("com.calribex.whisperings.UPDATE_METADATA_INTENT");
                metadataIntent.setPackage("com.calribex.whisperings");
                activity.sendBroadcast(metadataIntent);
            }
        } else {
            playButton.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.ic_play,
                    activity.getApplicationContext().getTheme()));
            playState = 0;
            resetDisplay();
        }

        // A pending reload empties the playlist; if something is playing, the stream restarts with
        // a null current song, so for premium accounts with the service running startStream shows
        // the playlist download dialog and requests a new playlist.
        if (PlayerState.reloadRequired) {
            StreamCache.getInstance(activity.getApplicationContext()).clearPlaylist();
        }

        if (PlayerState.reloadRequired && !PlayerState.playing) {
            StreamCache.currentSong = null;
        }
        if (PlayerState.playing && PlayerState.reloadRequired) {
            Log.i(TAG, "NowPlayingFragment onResume");
            stopStream();
            StreamCache.currentSong = null;
            startStream();
        } else if (PlayerState.wasPlaying) {
            PlayerState.wasPlaying = false;
            if (!PlayerState.isTrial) {
                stopStream();
                startStream();
            }
        }

        registerVolumeReceiver();

        // A playing premium account repeats the request to show the favorites tab that
        // resetDisplay already sent.
        if (PlayerState.playing && PlayerState.isPremium(activity.getApplicationContext())) {
            Intent intent = new Intent("com.calribex.whisperings.ADD_FAVORITES_TAB_INTENT");
            intent.setPackage("com.calribex.whisperings");
            intent.putExtra("AddFavorites", true);
            activity.sendBroadcast(intent);
        }

        // Cleared last so every check above sees the same value.
        PlayerState.reloadRequired = false;

        super.onResume();
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

}
