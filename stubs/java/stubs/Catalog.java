// Stands in for the music library behind the servers: the songs of stubs/catalog.tsv, the wall clock the
// radio streams play them by, and their audio as silent MPEG-1 Layer III frames made here.
package stubs;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

final class Catalog {
    static final class Song {
        String id, category, artist, title, album;
        int seconds;

        String mp3file() { return "songs\\" + id + ".mp3"; }
        String streamTitle() { return artist + " - " + title; }
    }

    static final List<Song> SONGS = load();
    /** 128 kbit/s at 48 kHz: one 384-byte frame per 24 ms, 16000 bytes a second. */
    static final int BYTES_PER_SECOND = 16000;
    static final long EPOCH = System.currentTimeMillis();

    private static List<Song> load() {
        List<Song> songs = new ArrayList<>();
        try (BufferedReader r = new BufferedReader(new InputStreamReader(
                Catalog.class.getResourceAsStream("catalog.tsv"), StandardCharsets.UTF_8))) {
            for (String line; (line = r.readLine()) != null; ) {
                if (line.isBlank() || line.startsWith("#")) continue;
                String[] f = line.split("\t");
                Song s = new Song();
                s.id = f[0]; s.category = f[1]; s.seconds = Integer.parseInt(f[2]);
                s.artist = f[3]; s.title = f[4]; s.album = f[5];
                songs.add(s);
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return songs;
    }

    static Song byId(String id) {
        for (Song s : SONGS) if (s.id.equals(id)) return s;
        return null;
    }

    /** Index of the song a station plays at the given time; the pro station starts half way round. */
    static int playingAt(boolean pro, long millis) {
        long cycle = 0;
        for (Song s : SONGS) cycle += s.seconds * 1000L;
        long t = Math.floorMod(millis - EPOCH + (pro ? cycle / 2 : 0), cycle);
        int i = 0;
        while (t >= SONGS.get(i).seconds * 1000L) t -= SONGS.get(i++).seconds * 1000L;
        return i;
    }

    static byte[] frame() {
        byte[] f = new byte[384];
        f[0] = (byte) 0xFF; f[1] = (byte) 0xFB; f[2] = (byte) 0x94; f[3] = (byte) 0xC0; // MPEG-1 L3, mono
        return f;
    }

    /** A finite file of silent frames as long as the song. */
    static byte[] mp3(Song s) {
        int frames = s.seconds * 1000 / 24;
        byte[] f = frame(), out = new byte[frames * f.length];
        for (int i = 0; i < frames; i++) System.arraycopy(f, 0, out, i * f.length, f.length);
        return out;
    }
}
