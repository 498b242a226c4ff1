/*
 * Shows the user's favorite artists and songs as one list with two header rows, and lets a row be
 * opened on an artist web page, searched on Amazon, or removed. On resume the fragment registers
 * two broadcast receivers, shows the shared loading dialog and asks StreamCache to reload
 * favorites. The FAVORITES_PARSE_INTENT broadcast then reaches AddFavoritesReceiver, whose refresh
 * rebuilds FavoritesAdapter from StreamCache's searchArtists and searchSongs and dismisses the
 * dialog. A removal goes through StreamCache, and its FAVORITES_REMOVE_INTENT result starts the
 * same reload cycle. favoriteArtistCount, set by the adapter, is the shared value that maps list
 * positions back to indexes in those two lists.
 */
package com.calribex.whisperings;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ListFragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;

import common.FavoriteEntry;

public class FavoritesFragment extends ListFragment {

    /**
     * Set in onCreateView from the runtime class name; static, so every instance logs under the
     * last value assigned.
     */
    static private String logTag;
    /**
     * Static, so it is shared by every instance. showLoadingDialog creates it and refresh
     * dismisses and clears it.
     */
    static private AlertDialog loadingDialog;

    /**
     * Set in onAttach only when the context is an Activity; used for receivers, dialogs and
     * toasts.
     */
    private Activity activity;
    /**
     * Non-null exactly while registered: registerReceivers sets it and unregisterReceivers clears
     * it, which lets unregistering skip receivers that were never registered.
     */
    private RemoveFavoritesReceiver removeReceiver;
    private AddFavoritesReceiver addReceiver;
    private FavoritesAdapter adapter;
    /**
     * Number of artist rows. Position 0 is the artists header, positions 1 to this count are
     * artists, this count plus one is the songs header, and later rows are songs.
     */
    private int favoriteArtistCount = 0;
    /**
     * List position of the row whose popup menu was opened; the menu handlers and the delete
     * confirmation read it later, so it links the click to the action.
     */
    private int selectedPosition;
    private PopupMenu popupMenu;

    private class RemoveFavoritesReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(final Context context, final Intent intent) {
            String responseMessage;
            Log.i(logTag, "");
            // On success the list is not edited in place. The loading dialog is shown and
            // favorites are reloaded; refresh, run from AddFavoritesReceiver, later dismisses the
            // dialog.
            if (intent.getExtras().getBoolean("successful")) {
                // show loading dialog
                showLoadingDialog();

                StreamCache streamCache = StreamCache.getInstance(getActivity().getApplicationContext());
                streamCache.refreshFavorites();

                responseMessage = "Item successfully delete.";
            } else {
                loadingDialog.dismiss();
                loadingDialog = null;
                responseMessage = "There was a problem deleting the record.  Please try again later.";
            }
            // The toast is shown for both outcomes; on failure the list is left as it was.
            Toast toast = Toast.makeText(activity.getApplicationContext(), responseMessage, Toast.LENGTH_LONG);
            toast.show();
        }
    }

    private class AddFavoritesReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(final Context context, final Intent intent) {
            // On failure refresh runs only after OK is pressed, so the loading dialog stays up
            // until the error is acknowledged.
            if (intent.getExtras().getBoolean("successful")) {
                refresh();
            } else {
                // Dialogs are built on the activity rather than the application context because a
                // dialog window needs an activity.
                AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                builder.setPositiveButton("OK", new DialogInterface.OnClickListener(){
                    public void onClick(final DialogInterface dialog, final int id) {
                        dialog.dismiss();
                        refresh();
                    }
                });
                builder.setTitle("");
                builder.setMessage("Error getting favorites.  This function is for PureStream customers.  Please check your username and password in the SETTINGS tab.");
                AlertDialog dialog = builder.create();
                dialog.show();
            }
        }
    }

    /**
     * Flattens the two StreamCache favorites lists into one row list at construction; it never
     * reloads itself, so refresh builds a new adapter for each change.
     */
    private class FavoritesAdapter extends BaseAdapter {

        /**
         * Holds only the text of one row, which getView reads. The two-string constructor makes an
         * artist or song row and leaves headerText null; the one-string constructor makes a
         * header, prefixing a space, and leaves the other two null.
         */
        private class FavoriteRow extends RelativeLayout {
            String artistName;
            String subtitle;
            String headerText;

            public FavoriteRow(final Context context, final String artistName, final String subtitle) {
                super(context);
                this.artistName = artistName;
                this.subtitle = subtitle;
            }

            public FavoriteRow(final Context context, final String headerText) {
                super(context);
                this.headerText = " " + headerText;
            }
        }

        private ArrayList<FavoriteRow> items = new ArrayList<>();
        private TextView titleView;
        private TextView detailView;
        private TextView headerView;

        /**
         * Also resets the fragment's favoriteArtistCount, so the click handlers' position mapping
         * always matches the rows built here. Example: two artists and three songs give seven
         * rows: header at 0, artists at 1 and 2, songs header at 3, songs at 4 to 6.
         */
        private FavoritesAdapter() {
            favoriteArtistCount = 0;
            items.clear();

            StreamCache streamCache = StreamCache.getInstance(getActivity().getApplicationContext());

            favoriteArtistCount = streamCache.searchArtists.size();

            items.add(new FavoriteRow(getActivity().getApplicationContext(), " FAVORITE ARTISTS"));
            for (FavoriteEntry entry : streamCache.searchArtists) {
                // Artist rows get a blank subtitle; the artist layout has no detail view, so it is
                // never shown.
                items.add(new FavoriteRow(getActivity().getApplicationContext(), entry.artistName, " "));
            }

            items.add(new FavoriteRow(getActivity().getApplicationContext(), " FAVORITE SONGS"));
            for (FavoriteEntry entry : streamCache.searchSongs) {
                items.add(new FavoriteRow(getActivity().getApplicationContext(), entry.artistName, entry.songTitle));
            }
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int position) {
            // This returns the position, not a FavoriteRow. Callers index the StreamCache
            // lists themselves.
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            View v;
            // Only the top header gets the larger text size; the songs header keeps the layout's
            // size.
            if (position == 0) {
                v = View.inflate(getActivity().getApplicationContext(), R.layout.favorite_header_row, null);
                headerView = ((TextView) v.findViewById(R.id.header));
                headerView.setTextSize(18);
                headerView.setText(items.get(position).headerText);
            } else if (position == favoriteArtistCount + 1) {
                v = View.inflate(getActivity().getApplicationContext(), R.layout.favorite_header_row, null);
                headerView = ((TextView) v.findViewById(R.id.header));
                headerView.setText(items.get(position).headerText);
            } else if (position > 0 && position < favoriteArtistCount + 1) {
                v = View.inflate(getActivity().getApplicationContext(), R.layout.favorite_artist_row, null);
                titleView = (TextView) v.findViewById(R.id.title);
                titleView.setText("   " + items.get(position).artistName);
                v.setBackgroundColor(Color.BLACK);
            } else {
                v = View.inflate(getActivity().getApplicationContext(), R.layout.favorite_row, null);
                detailView = ((TextView) v.findViewById(R.id.detail));
                titleView = (TextView) v.findViewById(R.id.title);
                titleView.setText("   " + items.get(position).artistName);
                detailView.setText("   " + items.get(position).subtitle);
                v.setBackgroundColor(Color.BLACK);
            }

            return v;
        }
    }

    /**
     * Rebuilds the adapter from what StreamCache now holds, restyles the list and closes the
     * loading dialog. It expects showLoadingDialog to have created that dialog first, as onResume
     * and RemoveFavoritesReceiver do.
     */
    private void refresh() {

        Log.i(logTag, "refresh()");

        // Clears the old selection, since the new adapter may map positions differently.
        selectedPosition = 0;
        ListView listView = getListView();
        listView.setItemsCanFocus(true);
        adapter = new FavoritesAdapter();
        // Gradient from transparent through the dividing line color back to transparent, so the
        // one pixel divider fades out at both edges.
        int [] colors = {0, getResources().getColor(R.color.dividing_line), 0};
        GradientDrawable gd = new GradientDrawable(GradientDrawable.Orientation.RIGHT_LEFT, colors);
        listView.setDivider(gd);
        listView.setDividerHeight(1);

        listView.setAdapter(adapter);

        loadingDialog.dismiss();
        loadingDialog = null;

        if (adapter == null) return;

        Log.i(logTag, "count = " + adapter.getCount());

        // A count of two means only the two header rows exist, so both favorites lists are empty.
        if (adapter.getCount() == 2) {
            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    dialog.dismiss();
                }
            });
            builder.setTitle("");
            builder.setMessage("Favorites is empty.  Just click on the plus icon in the Now Playing screen to add a song or artist to your favorites.");
            AlertDialog dialog = builder.create();
            dialog.show();
        }
    }

    /**
     * Safe to call when nothing is registered, as on the first registerReceivers call or a second
     * onPause.
     */
    private void unregisterReceivers() {
        if (addReceiver != null) {
            activity.unregisterReceiver(addReceiver);
            addReceiver = null;
        }

        if (removeReceiver != null) {
            activity.unregisterReceiver(removeReceiver);
            removeReceiver = null;
        }
    }

    private void registerReceivers() {

        // Clearing first keeps repeated onResume calls from leaving an earlier registration of
        // either receiver active.
        unregisterReceivers();

        IntentFilter filter = new IntentFilter();
        filter.addAction("com.calribex.whisperings.FAVORITES_PARSE_INTENT");
        addReceiver = new AddFavoritesReceiver();
        // The RECEIVER_NOT_EXPORTED flag exists from API 33 and keeps other apps' broadcasts from
        // reaching the receiver; older versions use the two-argument overload.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            activity.registerReceiver(addReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            activity.registerReceiver(addReceiver, filter);
        }

        filter = new IntentFilter();
        filter.addAction("com.calribex.whisperings.FAVORITES_REMOVE_INTENT");
        removeReceiver = new RemoveFavoritesReceiver();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            activity.registerReceiver(removeReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            activity.registerReceiver(removeReceiver, filter);
        }
    }

    /**
     * Creates the static dialog only once and shows it only if hidden. So the delete path, which
     * calls this on Yes and again when RemoveFavoritesReceiver reports success, still shows a
     * single dialog. Its OK button hides the dialog but keeps the instance, so the next call shows
     * the same one again.
     */
    private void showLoadingDialog() {
        if (loadingDialog == null) {

            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle("");
            builder.setMessage("Loading...");

            builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });

            loadingDialog = builder.create();
        }

        if (!loadingDialog.isShowing()) {
            loadingDialog.show();
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // For any other context, activity stays unset.
        if (context instanceof Activity) {
            this.activity = (Activity) context;
        }
    }

    @Override
    public View onCreateView(
            LayoutInflater inflater,
            ViewGroup container,
            Bundle savedInstanceState
    ) {
        logTag = this.getClass().getName();
        return inflater.inflate(R.layout.activity_favorites, container, false);
    }

    @Override
    public void onDestroy() {
        // The dialog is static, so it is closed and cleared here so that it does not outlive this
        // fragment's activity.
        if (loadingDialog != null) {
            loadingDialog.dismiss();
            loadingDialog = null;
        }
        super.onDestroy();
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onListItemClick(ListView listView, View v, int position, long id) {

        // Header rows sit at 0 and favoriteArtistCount plus one and have no menu.
        if (position == 0 || position == favoriteArtistCount + 1) {
            // do nothing for header rows
            return;
        }

        if (!PlayerState.checkNetworkWithDialog(activity, loadingDialog)) {
            // network not available
            return;
        }

        selectedPosition = position;

        Log.i(logTag, "onListItemClick");

        // The gray highlight stays until the popup is dismissed and the list is redrawn.
        v.setBackgroundColor(Color.GRAY);

        popupMenu = new PopupMenu(getActivity(), v);

        // The ids 1, 2 and 4 are the values the switch below matches; there is no item 3.
        popupMenu.getMenu().add(0, 1, 0, "Artist Website");
        popupMenu.getMenu().add(0, 2, 0, "Artist Amazon.com");
        popupMenu.getMenu().add(0, 4, 0, "Remove from favorites");

        // Redrawing runs getView again, which repaints the tapped row black and removes the
        // highlight.
        popupMenu.setOnDismissListener(new PopupMenu.OnDismissListener() {
            public void onDismiss(PopupMenu menu) {
                adapter.notifyDataSetChanged();
            }
        });

        popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {

            @Override
            public boolean onMenuItemClick(MenuItem item) {

                Intent marketIntent;
                Intent chooser;
                Uri marketUri;
                String marketQuery = null;
                String songArtistQuery;

                switch (item.getItemId()) {
                    case 1:
                        // Positions past the songs header map to song indexes. With three artists,
                        // position 5 is the first song: 5 - 3 - 2 = 0. An artist at position 1
                        // maps to index 0.
                        if (selectedPosition > favoriteArtistCount + 1) {
                            if (StreamCache.searchSongs != null) {
                                marketQuery = StreamCache.searchSongs.get(selectedPosition - favoriteArtistCount - 2).artistName;
                            }
                        } else {
                            if (StreamCache.searchArtists != null) {
                                marketQuery = StreamCache.searchArtists.get(selectedPosition - 1).artistName;
                            }
                        }
                        if (marketQuery != null) {
                            // The artist name is URL-encoded into the query string.
                            marketQuery = "https://www.calribex.com/redirect/redirect_getArtistURL.asp?artist=" + Uri.encode(marketQuery);
                            marketUri = Uri.parse(marketQuery);
                            marketIntent = new Intent(Intent.ACTION_VIEW, marketUri);
                            chooser = Intent.createChooser(marketIntent, "Choose browser");
                            startActivity(chooser);
                        }
                        break;
                    case 2:
                        // Artist rows leave songQuery null, so the search below uses the artist
                        // name alone.
                        String artistQuery = null, songQuery = null;
                        if (selectedPosition > favoriteArtistCount + 1) {
                            if (StreamCache.searchSongs != null) {
                                artistQuery = StreamCache.searchSongs.get(selectedPosition - favoriteArtistCount - 2).artistName;
                                songQuery = StreamCache.searchSongs.get(selectedPosition - favoriteArtistCount - 2).songTitle;
                            }
                        } else {
                            if (StreamCache.searchArtists != null) {
                                artistQuery = StreamCache.searchArtists.get(selectedPosition - 1).artistName;
                            }
                        }
                        // Artist and title are joined with a space before encoding, so the search
                        // receives both words in one encoded keyword string.
                        if (songQuery != null) {
                            songArtistQuery = "http://www.amazon.com/s?_encoding=UTF8&" +
                                    "search-alias=digital-music&" +
                                    "field-keywords=" + Uri.encode(artistQuery + " " + songQuery);
                        } else {
                            songArtistQuery = "http://www.amazon.com/s?_encoding=UTF8&" +
                                    "search-alias=digital-music&" +
                                    "field-keywords=" + Uri.encode(artistQuery);
                        }
                        marketUri = Uri.parse(songArtistQuery);
                        marketIntent = new Intent(Intent.ACTION_VIEW, marketUri);
                        chooser = Intent.createChooser(marketIntent, "Choose browser");
                        startActivity(chooser);
                        break;
                    case 4:
                        // The removal starts only on Yes; No just closes the dialog.
                        AlertDialog dialog = new AlertDialog.Builder(getActivity())
                                .setTitle(Html.fromHtml("<font color='#000000'>WARNING!</font>"))
                                .setMessage("Are you sure you want to remove this item?")
                                .setIcon(android.R.drawable.ic_dialog_alert)
                                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {

                                    public void onClick(DialogInterface dialog, int whichButton) {

                                        Log.i(logTag, "Yes on delete");

                                        // show loading dialog
                                        showLoadingDialog();

                                        // Uses the same position mapping as the menu items: songs
                                        // are removed by songId and artists by name. The outcome
                                        // arrives later through RemoveFavoritesReceiver.
                                        if (selectedPosition > favoriteArtistCount + 1) {
                                            if (StreamCache.searchSongs != null) {
                                                String songId = StreamCache.searchSongs.get(selectedPosition - favoriteArtistCount - 2).songId;
                                                StreamCache streamCache = StreamCache.getInstance(getActivity().getApplicationContext());
                                                streamCache.removeFavoriteSong(songId);
                                            }
                                        } else {
                                            if (StreamCache.searchArtists != null) {
                                                final String searchArtistName = StreamCache.searchArtists.get(selectedPosition - 1).artistName;
                                                StreamCache streamCache = StreamCache.getInstance(getActivity().getApplicationContext());
                                                streamCache.removeFavoriteArtist(searchArtistName);
                                            }
                                        }
                                    }
                                })
                                .setNegativeButton(android.R.string.no, null).show();
                        break;
                }
                return false;
            }
        });

        popupMenu.show();
    }

    @Override
    public void onPause() {
        // While paused no results are received; onResume registers again and starts a fresh
        // reload, so missed results do not matter.
        unregisterReceivers();
        super.onPause();
    }

    @Override
    public void onResume() {

        Log.e(logTag, "onResume of FavoritesFragment");
        // Registering before the reload request ensures the parse result broadcast has a receiver
        // when it arrives.
        registerReceivers();

        // Without a network no dialog is shown and no reload starts, so the previous adapter
        // stays. super.onResume is still called because a Fragment must call it on every path.
        if (!PlayerState.checkNetworkWithDialog(activity, loadingDialog)) {
            // network not available
            super.onResume();
            return;
        }

        // reload the favorites list
        showLoadingDialog();

        StreamCache streamCache = StreamCache.getInstance(getActivity().getApplicationContext());
        streamCache.refreshFavorites();

        Intent intent = new Intent("com.calribex.whisperings.ADD_FAVORITES_TAB_INTENT");
        // Setting the package limits delivery of this broadcast to this app.
        intent.setPackage("com.calribex.whisperings");
        intent.putExtra("AddFavorites", true);
        activity.sendBroadcast(intent);

        super.onResume();
    }
}
