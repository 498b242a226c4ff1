/*
 * Mutable holder for one playlist song; PlayerState.getStreamUrl appends mp3File to the API base,
 * and the duration is kept as text.
 */
package common;

/**
 * One song of the PureStream Custom playlist, as parsed from the song list XML.
 */
public class SongInfo {
	public String songId;
	public String mp3File;
	public String artistName;
	public String songTitle;
	public String albumName;
	public String duration;
	public String category;
	public boolean favoriteSong;
	public boolean favoriteArtist;
	public String artworkUrl;
	public String buyLink;
}
