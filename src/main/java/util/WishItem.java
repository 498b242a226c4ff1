/*
 * Public-field holder for one wish-list row: artist, song and icon URL.
 */
package util;

/**
 * One row of the SQLite wish list.
 */
public class WishItem {
	public String artist;
	public String song;
	public String iconUrl;
}
