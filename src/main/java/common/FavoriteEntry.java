/*
 * Plain holder for one favourite; all fields are public, mutable and null until a parser sets
 * them.
 */
package common;

/**
 * One favourite artist or song, as parsed from the favourites XML.
 */
public class FavoriteEntry {
	public String artistName;
	public String songTitle;
	public String songId;
	public String album;
	public String buyLink;
}
