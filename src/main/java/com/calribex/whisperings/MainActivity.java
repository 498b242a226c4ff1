/*
 * Hosts the main screen, a bottom navigation bar whose items each swap a new fragment into
 * fragment_container through selectTab and showFragment. Broadcast receivers are re-registered on
 * each onResume and dropped in onDestroy. They let other components switch tabs, toggle between
 * the add-favorites and remove-favorites tabs, and resume a live stream once connectivity returns.
 * onCreate starts ExoPlayerService as a foreground service, creates a silent notification channel
 * and asks for notification permission. Volume keys and the quit menu item reach the player
 * through PlayerState and package-scoped broadcasts.
 */
package com.calribex.whisperings;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.android.material.bottomnavigation.BottomNavigationItemView;
import com.google.android.material.bottomnavigation.BottomNavigationMenuView;
import com.google.android.material.bottomnavigation.BottomNavigationView;

import common.AccountPrefs;

public class MainActivity extends AppCompatActivity implements NowPlayingFragment.FragmentListener, SleepTimerFragment.TimerFragmentListener
{
	private static String TAG = "MainActivity";
	/**
	 * Each receiver field is null whenever that receiver is not registered; unregisterReceivers
	 * relies on this to skip ones already removed.
	 */
	private NpTabReceiver npTabReceiver;
	private FavoritesTabReceiver favoritesTabReceiver;
	private SettingsTabReceiver settingsTabReceiver;
	private NetworkChangeReceiver networkReceiver;
	private AddFavoritesReceiver addFavoritesReceiver;
	
	private BottomNavigationView.OnNavigationItemSelectedListener noOpNavListener = new BottomNavigationView.OnNavigationItemSelectedListener() {
	    public boolean onNavigationItemSelected(MenuItem i) {
	        return false;
	    }
	};

	/**
	 * Builds fresh receiver instances on every call, so any earlier ones must be unregistered
	 * first or they stay registered too; onResume does that. On TIRAMISU and later a visibility
	 * flag is passed. The app's own tab actions are not exported, while the connectivity broadcast
	 * comes from the system and is registered as exported.
	 */
	private void registerReceivers() {

		IntentFilter filter = new IntentFilter();
		filter.addAction("com.calribex.whisperings.GO_NP_TAB_INTENT");
		npTabReceiver = new NpTabReceiver();
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			registerReceiver(npTabReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			registerReceiver(npTabReceiver, filter);
		}

		filter = new IntentFilter();
		filter.addAction("com.calribex.whisperings.GO_FAVS_TAB_INTENT");
		favoritesTabReceiver = new FavoritesTabReceiver();
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			registerReceiver(favoritesTabReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			registerReceiver(favoritesTabReceiver, filter);
		}

		filter = new IntentFilter();
		filter.addAction("com.calribex.whisperings.GO_SETTINGS_TAB_INTENT");
		settingsTabReceiver = new SettingsTabReceiver();
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			registerReceiver(settingsTabReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			registerReceiver(settingsTabReceiver, filter);
		}

		filter = new IntentFilter();
		filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
		networkReceiver = new MainActivity.NetworkChangeReceiver();
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			registerReceiver(networkReceiver, filter, Context.RECEIVER_EXPORTED);
		} else {
			registerReceiver(networkReceiver, filter);
		}

		filter = new IntentFilter();
		filter.addAction("com.calribex.whisperings.ADD_FAVORITES_TAB_INTENT");
		addFavoritesReceiver = new AddFavoritesReceiver();
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			registerReceiver(addFavoritesReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			registerReceiver(addFavoritesReceiver, filter);
		}
	}

	private void setupBottomNavigation() {
		BottomNavigationView navigation = (BottomNavigationView) this.findViewById(R.id.navigation);
		if (navigation != null) {
			// Opens the first menu item's fragment at startup, before any tap.
			selectTab(navigation.getMenu().getItem(0));
			navigation.setOnNavigationItemSelectedListener(new BottomNavigationView.OnNavigationItemSelectedListener() {
				@Override
				public boolean onNavigationItemSelected(MenuItem item) {
					selectTab(item);
					return false;
				}
			});
		}
	}

	private void createNotificationChannel() {

		// IMPORTANCE_MIN with lights, sound and vibration off keeps notifications on this channel
		// silent. onCreate calls this on each creation, and re-creating an existing channel id
		// does not reset the user's settings for it.
		NotificationChannel mChannel = new NotificationChannel("WhisperingsNotificationChannel", "Whisperings", NotificationManager.IMPORTANCE_MIN);
		// Configure the notification channel.
		mChannel.enableLights(false);
		mChannel.setSound(null, null);
		mChannel.enableVibration(false);
		((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).createNotificationChannel(mChannel);

	}

	/**
	 * Null checks let this run before anything is registered, as on the first onResume, and twice
	 * in a row, as when onDestroy follows onResume. Clearing each field makes the second call a
	 * no-op.
	 */
	private void unregisterReceivers() {
		if (npTabReceiver != null) {
			unregisterReceiver(npTabReceiver);
			npTabReceiver = null;
		}

		if (favoritesTabReceiver != null) {
			unregisterReceiver(favoritesTabReceiver);
			favoritesTabReceiver = null;
		}

		if (settingsTabReceiver != null) {
			unregisterReceiver(settingsTabReceiver);
			settingsTabReceiver = null;
		}

		if (addFavoritesReceiver != null) {
			unregisterReceiver(addFavoritesReceiver);
			addFavoritesReceiver = null;
		}

		if (networkReceiver != null) {
			unregisterReceiver(networkReceiver);
			networkReceiver = null;
		}
	}

	/**
	 * Reacts to connectivity broadcasts by restarting a live stream that stopped. It bails out
	 * when no network is active; otherwise it looks through all networks for one that is
	 * connected.
	 */
	private class NetworkChangeReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(final Context context, final Intent intent) {

			Log.d(TAG, "NetworkChangeReceiver onReceive...");
			Log.d(TAG, "getAction() = " + intent.getAction());

			if (intent.getAction().equals(WifiManager.NETWORK_STATE_CHANGED_ACTION) ||
				intent.getAction().equals(ConnectivityManager.CONNECTIVITY_ACTION)) {

				ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
				boolean isConnected = false;
				String networkType = "undefined";
				Network allNets[] = cm.getAllNetworks();

				NetworkInfo nwInfo = cm.getActiveNetworkInfo();

				if (nwInfo != null) {
					Log.d(TAG, "isConnected =  " + nwInfo.getState());
				} else {
					Log.d(TAG, "network NOT connected!");
					return;
				}

				// networkType ends up as the type name of the last connected network in the list,
				// so with both Wi-Fi and mobile connected it depends on their order; it is only
				// logged.
				for (Network net : allNets) {
					nwInfo = cm.getNetworkInfo(net);
					if (nwInfo!= null && nwInfo.isConnected()) {
						isConnected = true;
						networkType = nwInfo.getTypeName();
					}
				}

				if(isConnected) {
					Log.d(TAG, "network connected! Type = " + networkType);

					// Resume the stream once the connection is back
					if (AccountPrefs.isLoggedIn(context) && !PlayerState.playing && PlayerState.isLive) {
						// isLive is cleared before the play broadcast, so further connectivity
						// broadcasts send no more play requests until something sets it again. The
						// broadcast carries the stream URL from PlayerState and stays within this
						// package.
						PlayerState.isLive = false;

						Intent playIntent = new Intent("com.calribex.whisperings.playservice");
						playIntent.setPackage("com.calribex.whisperings");
						playIntent.setAction("com.calribex.whisperings.playservice");
						playIntent.putExtra("MediaUrl", PlayerState.getStreamUrl(context.getApplicationContext()));
						context.sendBroadcast(playIntent);
					}
				} else {
					Log.d(TAG, "network NOT connected!");
				}
			}
		}
	}

	/**
	 * Ignores the intent's contents and opens the Now Playing tab through selectTab, which also
	 * marks the item checked. The favorites and settings receivers below follow the same pattern
	 * with their own menu ids.
	 */
	private class NpTabReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			BottomNavigationView navigation = (BottomNavigationView) MainActivity.this.findViewById(R.id.navigation);
			Menu navMenu = navigation.getMenu();
			MenuItem item = navMenu.findItem(R.id.nav_now_playing);
			MainActivity.this.selectTab(item);
		}
	}

	private class FavoritesTabReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			BottomNavigationView navigation = (BottomNavigationView) MainActivity.this.findViewById(R.id.navigation);
			Menu navMenu = navigation.getMenu();
			MenuItem item = navMenu.findItem(R.id.nav_add_favorites);
			MainActivity.this.selectTab(item);
		}
	}

	private class SettingsTabReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			BottomNavigationView navigation = (BottomNavigationView) MainActivity.this.findViewById(R.id.navigation);
			Menu navMenu = navigation.getMenu();
			MenuItem item = navMenu.findItem(R.id.nav_settings);
			MainActivity.this.selectTab(item);
		}
	}

	/**
	 * Shows one favorites tab and hides the other. A missing extras bundle or a missing
	 * AddFavorites key counts as false, which shows the remove tab and hides the add tab.
	 */
	private class AddFavoritesReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {

			Bundle extras = intent.getExtras();
			boolean addFavorites = extras != null && extras.getBoolean("AddFavorites");
			BottomNavigationView navigation = (BottomNavigationView) MainActivity.this.findViewById(R.id.navigation);

			if(addFavorites)
			{
				showTab(R.id.nav_add_favorites, navigation);
				hideTab(R.id.nav_remove_favorites, navigation);
			}
			else
			{
				showTab(R.id.nav_remove_favorites, navigation);
				hideTab(R.id.nav_add_favorites, navigation);
			}
		}
	}

	//Shows menu item with the respective id.
	public void showTab(int id, BottomNavigationView btmNav) {

		//Get view with click listeners
		BottomNavigationMenuView menu = (BottomNavigationMenuView) btmNav.getChildAt(0);

		BottomNavigationItemView itemView;

		// Walks the item views of the menu view, the bar's first child, matching each view's id
		// against the menu item id. Nothing changes if no view matches or the match is already
		// visible.
		for (int i = 0; i < menu.getChildCount(); i++) {

			//Layout that is located at index "i" in the menu
			itemView = (BottomNavigationItemView) menu.getChildAt(i);

			if ((itemView.getId() == id) && (itemView.getVisibility() == View.GONE)) {
				//If the id matches and is hidden, show that item
				itemView.setVisibility(View.VISIBLE);
			}
		}
	}

	//Remove nav item at specified id
	public void hideTab(int menuId, BottomNavigationView btmNav) {

		BottomNavigationMenuView menu = (BottomNavigationMenuView) btmNav.getChildAt(0);
		BottomNavigationItemView itemView;

		for (int i = 0; i < menu.getChildCount(); i++) {

			itemView = (BottomNavigationItemView) menu.getChildAt(i);

			// GONE rather than INVISIBLE takes the item out of layout, so the remaining items
			// share the bar's width; an already hidden item is left alone.
			if ((itemView.getId() == menuId) && itemView.getVisibility() == View.VISIBLE) {
				itemView.setVisibility(View.GONE);
			}
		}
	}

	protected void selectTab(MenuItem item)
	{
		Fragment newFragment = null;

		item.setChecked(true);

		// Both favorites ids open FavoritesFragment, and an id not listed leaves newFragment null,
		// which showFragment ignores. A new fragment is built on every selection, so picking the
		// current tab again recreates it.
		switch (item.getItemId()) {
			case R.id.nav_add_favorites:
				newFragment = new FavoritesFragment();
				break;
			case R.id.nav_now_playing:
				newFragment = new NowPlayingFragment();
				break;
			case R.id.nav_settings:
				newFragment = new SettingsFragment();
				break;
			case R.id.nav_sleep_timer:
				newFragment = new SleepTimerFragment();
				break;
			case R.id.nav_remove_favorites:
				newFragment = new FavoritesFragment();
				break;
		}

		showFragment( newFragment );
	}

	protected void showFragment(final Fragment fragment){

		if(fragment == null) return;

		// Nothing is committed while the activity is finishing. commitAllowingStateLoss lets a
		// receiver switch tabs even after the state has been saved, at the cost that such a change
		// may be lost if the activity is later restored.
		if(!isFinishing()){
			FragmentManager fragmentManager = getFragmentManager();
			if (fragmentManager != null) {

				FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
				if(fragmentTransaction != null){
					// replace removes whatever fragment is in the container before adding the new
					// one.
					fragmentTransaction.replace(R.id.fragment_container, fragment);
					fragmentTransaction.commitAllowingStateLoss();
				}
			}
		}
	}

    @Override	
    protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// Clears the stored sleep-timer flag on each creation, so no timer counts as running when
		// the main screen starts afresh.
		SharedPreferences settings = getSharedPreferences("com.calribex.whisperings.preferences", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putBoolean("KEY_SLEEP_TIMER_ON", false);
		editor.apply();

		PlayerState.mainActivityCreated = true;

		// The layout must be set before setupBottomNavigation, which looks up the navigation view
		// in it.
		setContentView(R.layout.activity_main);

        final Intent mediaPlayerService = new Intent(getApplicationContext(), ExoPlayerService.class);
		mediaPlayerService.setPackage("com.calribex.whisperings");
		startForegroundService(mediaPlayerService);

		setupBottomNavigation();

		Log.d(TAG, "Starting ExoPlayerService...!!!!!!!!!!!!!!!!!");

		final Intent exoPlayerService = new Intent(this, ExoPlayerService.class);

		exoPlayerService.setPackage("com.calribex.whisperings");

		if( !ExoPlayerService.serviceRunning )
			startForegroundService(exoPlayerService);

		createNotificationChannel();

		// On TIRAMISU and later, posting notifications needs a runtime grant, so it is requested
		// when currently denied; 1 is the request code for this request.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
			ContextCompat.checkSelfPermission(this,
				Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_DENIED) {

				// Permission is not granted
				ActivityCompat.requestPermissions(this,
						new String[]{Manifest.permission.POST_NOTIFICATIONS},
						1);
		}


	}

	@Override
	public void onDestroy()
	{
		// onPause and onStop leave the receivers registered, so they are removed here for good,
		// before the superclass teardown.
		unregisterReceivers();
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
	    // Both volume keys are consumed here and return true so the key is not passed on; the
	    // activity adjusts the music stream itself and shows the system volume UI.
	    if(keyCode == KeyEvent.KEYCODE_VOLUME_DOWN)
	    {
			Log.i(TAG, "onKeyDown: now curProgressVol = " + PlayerState.volume);
			Log.i(TAG, "onKeyDown: ADJUST_LOWER = -1");
			PlayerState.volume = PlayerState.volume - 1;
			Log.i(TAG, "onKeyDown: new curProgressVol = " + PlayerState.volume);

			// AudioManager.ADJUST_LOWER = -1; lower the volume

			PlayerState.audioManager.adjustStreamVolume (AudioManager.STREAM_MUSIC, AudioManager.ADJUST_LOWER, AudioManager.FLAG_SHOW_UI);

			// PlayerState.volume is clamped only at the bottom and only after the decrement: from
			// 0 it goes to -1 and back to 0. Volume up has no upper bound here.
			if(PlayerState.volume < 0)PlayerState.volume = 0;

			Intent volIntent = new Intent("com.calribex.whisperings.VOLUME_CHANGE_INTENT");
			volIntent.setPackage("com.calribex.whisperings");
			// Receivers can tell the two directions apart only by the VOLUME_DOWN extra, which the
			// volume-up broadcast does not carry.
			volIntent.putExtra("com.calribex.whisperings.VOLUME_DOWN", true);
			sendBroadcast(volIntent);

			return true;
	    }

		if(keyCode == KeyEvent.KEYCODE_VOLUME_UP)
		{
			// AudioManager.ADJUST_RAISE = 1; raise the volume
			Log.i(TAG, "onKeyDown: ADJUST_RAISE = 1");

			Log.i(TAG, "onKeyDown: now curProgressVol = " + PlayerState.volume);
			PlayerState.audioManager.adjustStreamVolume (AudioManager.STREAM_MUSIC, AudioManager.ADJUST_RAISE, AudioManager.FLAG_SHOW_UI);

			PlayerState.volume = PlayerState.volume + 1;
			Log.i(TAG, "onKeyDown: new curProgressVol = " + PlayerState.volume);

			Intent volIntent = new Intent("com.calribex.whisperings.VOLUME_CHANGE_INTENT");
			volIntent.setPackage("com.calribex.whisperings");
			volIntent.putExtra("MediaUrl", true);
			sendBroadcast(volIntent);
			return true;
		}

	    return super.onKeyDown(keyCode, event);
	}

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        getMenuInflater().inflate(R.menu.main_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item )
    {
    
        // Quitting asks for confirmation. Yes pauses playback by broadcast only if the service is
        // running, then sends the task to the back instead of finishing, so the activity and its
        // receivers stay alive.
        if(item.getItemId() == R.id.menu_quit)
        {
			new AlertDialog.Builder(this)
					.setMessage("Are you sure you want to quit?")
					.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							if( ExoPlayerService.serviceRunning ) {
								Intent mediaIntent = new Intent("com.calribex.whisperings.playservice");
								mediaIntent.setPackage("com.calribex.whisperings");
								mediaIntent.setAction("com.calribex.whisperings.playservice");
								mediaIntent.putExtra("MediaPause", true);
								sendBroadcast(mediaIntent);
							}
							MainActivity.this.moveTaskToBack(true);
						}
					})
					.setNegativeButton("No", null)
					.show();

        	return true;
        }
    
		// Returning false for other items lets normal menu handling continue.
		return false;
    }    

    @Override	
    protected void onResume()
	{
		// Re-register the receivers every time the activity comes to the front
		unregisterReceivers();

		// Registering here and removing only in onDestroy or before the next registration keeps
		// the receivers listening while the activity is paused or stopped. Tab broadcasts can
		// therefore still replace fragments in the background.
		registerReceivers();

        super.onResume();
	}
}
