/*
 * Stores wish-list entries (artist, song, buy link, icon URL) in a local SQLite table keyed by
 * artist + " - " + song. getInstance records the activity and builds a new store. The constructor
 * creates the table directly and then sets up a version-1 SQLiteOpenHelper. Every method opens the
 * database through that helper and closes it after its single operation.
 */
package com.calribex.whisperings;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import util.WishItem;

public class WishListStore {
	private static WishListStore instance;

	/**
	 * Static and set by getInstance before the constructor runs, because the constructor needs it
	 * to open the database.
	 */
	private static Activity activity;

	private final String tableName = "tblWishList";

	private final String createTableSql = "CREATE TABLE IF NOT EXISTS "
			+ tableName
			+ "(Artist VARCHAR(256), " + "Song VARCHAR(256), "
			+ "BuyLink VARCHAR(256), " + "IconURL VARCHAR(256), "
			+ "ArtistDashSong VARCHAR(256) PRIMARY KEY)";
	
	private final String databaseName = "WishList_2";
	
	private SQLiteOpenHelper openHelper;
	
	private SQLiteDatabase database = null;
	
	/**
	 * The raw open leaves the schema version at 0, so the helper's onCreate still runs on its
	 * first open; IF NOT EXISTS keeps that second create from failing.
	 */
	private WishListStore() {
		this.database = activity.openOrCreateDatabase(databaseName, Context.MODE_PRIVATE,
				null);
		this.database.execSQL(createTableSql);
		this.database.close();

		openHelper = new SQLiteOpenHelper(activity, databaseName, null, 1) {

			@Override
			public void onCreate(SQLiteDatabase db) {
				db.execSQL(createTableSql);
			}

			@Override
			public void onUpgrade(SQLiteDatabase db, int oldVersion,
					int newVersion) {
			}

		};

	}
	
	/**
	 * Each call replaces the static activity and instance with a newly built store; nothing is
	 * reused between calls.
	 */
	static WishListStore getInstance(Activity state)
	{
	   activity = state;
	   instance = new WishListStore();
	   
	   return instance;
	}
	
	/**
	 * songId must be the ArtistDashSong key, for example "Artist - Song". It is bound as a
	 * parameter, and a key with no matching row deletes nothing.
	 */
	void removeWish(String songId) {

		openHelper.getWritableDatabase().execSQL(
				"Delete from " + tableName + " where " + " ArtistDashSong=?",
				new Object[] { songId });

		openHelper.getWritableDatabase().close();

	}

	public WishItem[] getAllWishes() {

		Cursor c = openHelper.getReadableDatabase().query(tableName, null, null, null,
				null, null, null);

		// Returns null rather than an empty array when there are no rows. Only Artist, Song and
		// IconURL are copied into each WishItem; BuyLink is not read.
		if (c == null || c.getCount() == 0) {
			if (c != null) {
				c.close();

				openHelper.getReadableDatabase().close();
			}
			
			return null;
		}

		// Create an array with the same entries as the table

		WishItem entryList[] = new WishItem[c.getCount()];

		int counter = 0;

		// Move to the first entry

		c.moveToFirst();

		// loop through the cursor adding each entry to the array

		do {

			WishItem entry = new WishItem();

			// get the column indexes

			int artistIndex = c.getColumnIndex("Artist");

			int songIndex = c.getColumnIndex("Song");

			int iconIndex = c.getColumnIndex("IconURL");

			// Get the data
			entry.artist = c.getString(artistIndex);

			entry.song = c.getString(songIndex);

			entry.iconUrl = c.getString(iconIndex);

			entryList[counter] = entry;

			counter++;

		} while (c.moveToNext());

		// Close the cursor

		c.close();

		openHelper.getReadableDatabase().close();
		
		return entryList;

	}

	/**
	 * insert returns the new row id, or -1 on failure, such as adding the same artist and song
	 * twice, which repeats the primary key; the long is cast to int.
	 */
	int addWish(String artist, String song, String buyLink, String iconURL) {

		ContentValues values = new ContentValues();

		values.put("Artist", artist);

		values.put("Song", song);

		values.put("BuyLink", buyLink);

		values.put("IconURL", iconURL);

		// Put the artist + " - " + song as the key
		values.put("ArtistDashSong", artist + " - " + song);

		// Insert the values and get the id of the values

		int id = (int) openHelper.getWritableDatabase().insert(tableName, null, values);

		openHelper.getWritableDatabase().close();
		
		// return the id

		return id;

	}

}
