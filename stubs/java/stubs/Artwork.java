// Stands in for the artwork search itunes.apple.com/search: finds the catalog songs whose artist and title hold every
// word of the term and answers their artistName and artworkUrl100; the artwork URLs (any WxHbb.png size) give a
// plain PNG in a colour drawn from the artist's name, made here.
package stubs;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import java.awt.image.BufferedImage;
import java.awt.image.DataBufferInt;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.imageio.ImageIO;
import stubs.Catalog.Song;

final class Artwork {
    static final String HOST = "itunes.apple.com";
    private static final Pattern ART = Pattern.compile("/art/(\\w+)/([1-9]\\d{0,3})x([1-9]\\d{0,3})bb\\.png");

    static String art(Song s, int size) {
        return "https://" + HOST + "/art/" + s.id + "/" + size + "x" + size + "bb.png";
    }

    static String link(String artist) { return "https://" + HOST + "/search?term=" + artist.replace(" ", "%20"); }

    static void handle(Stubs.Exchange x) throws IOException {
        Matcher m = ART.matcher(x.path);
        Song s = m.matches() ? Catalog.byId(m.group(1)) : null;
        if (x.path.equals("/search")) x.send(200, "text/javascript; charset=utf-8", search(x.query));
        else if (s != null) x.send(200, "image/png", png(s.artist, m));
        else x.send(404, "text/plain", "not found");
    }

    private static String search(Map<String, String> q) {
        String term = q.getOrDefault("term", "").toLowerCase(Locale.ROOT).trim();
        int limit = Integer.parseInt(q.getOrDefault("limit", "50"));
        JsonArray results = new JsonArray();
        for (Song s : Catalog.SONGS) {
            String text = (" " + s.artist + " " + s.title + " ").toLowerCase(Locale.ROOT);
            boolean all = !term.isEmpty() && results.size() < limit;
            for (String w : term.split("\\s+")) all &= text.contains(" " + w + " ");
            if (!all) continue;
            // Each result carries only artistName, trackName and artworkUrl100, where the public
            // iTunes search answers many more fields per result, such as ids, collection names,
            // prices and preview URLs.
            JsonObject r = new JsonObject();
            r.addProperty("artistName", s.artist);
            r.addProperty("trackName", s.title);
            r.addProperty("artworkUrl100", art(s, 100));
            results.add(r);
        }
        JsonObject o = new JsonObject();
        o.addProperty("resultCount", results.size());
        o.add("results", results);
        return o.toString();
    }

    /** Width and height from the URL's WxH. */
    private static byte[] png(String artist, Matcher size) throws IOException {
        BufferedImage img = new BufferedImage(Integer.parseInt(size.group(2)), Integer.parseInt(size.group(3)),
                BufferedImage.TYPE_INT_RGB);
        Arrays.fill(((DataBufferInt) img.getRaster().getDataBuffer()).getData(), artist.hashCode() & 0xFFFFFF);
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        ImageIO.write(img, "png", b);
        return b.toByteArray();
    }
}
