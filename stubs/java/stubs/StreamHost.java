// Stands in for the radio stream host player.stream-host.example: the free stream (free/stream) and the PureStream
// stream (reached through the song server's keyed generate.php) as endless ICY MP3 streams at their bitrate, whose
// StreamTitle follows the catalog by the wall clock, and the two now-playing feeds from the same clock, newest first.
package stubs;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import stubs.Catalog.Song;

final class StreamHost {
    static final String HOST = "player.stream-host.example";
    private static final int METAINT = 8000;

    static void handle(Stubs.Exchange x) throws IOException {
        switch (x.path) {
            case "/free/stream": stream(x, false); break;
            case "/free/now_playing_free_xml.html": x.send(200, "text/html", feed(false)); break;
            case "/pro/now_playing_pro_xml.html": x.send(200, "text/html", feed(true)); break;
            default: x.send(404, "text/plain", "not found");
        }
    }

    /** The song on air now and the four before it. */
    private static String feed(boolean pro) {
        int now = Catalog.playingAt(pro, System.currentTimeMillis()), n = Catalog.SONGS.size();
        StringBuilder b = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<playlist>\n");
        for (int i = 0; i < 5; i++) {
            Song s = Catalog.SONGS.get(Math.floorMod(now - i, n));
            b.append("<song><name><![CDATA[").append(s.streamTitle()).append("]]></name><album><![CDATA[")
                    .append(s.album).append("]]></album></song>\n");
        }
        return b.append("</playlist>\n").toString();
    }

    /**
     * Byte k of the stream airs k / BYTES_PER_SECOND seconds after the request; the first three seconds go out at
     * once (a station's burst on connect), the rest as the clock reaches them. Metadata only for a client that
     * asks for it (Icy-MetaData: 1), carrying the title on air when the bytes before it play.
     */
    static void stream(Stubs.Exchange x, boolean pro) throws IOException {
        boolean icy = "1".equals(x.head.get("icy-metadata"));
        x.out.write(("HTTP/1.1 200 OK\r\nContent-Type: audio/mpeg\r\nicy-name: " + (pro ? "PureStream" : "Whisperings")
                + "\r\n" + (icy ? "icy-metaint: " + METAINT + "\r\n" : "") + "Connection: close\r\n\r\n")
                .getBytes(StandardCharsets.ISO_8859_1));
        byte[] frame = Catalog.frame();
        long start = System.currentTimeMillis(), sent = 0;
        int left = METAINT;
        while (true) {
            long due = (System.currentTimeMillis() - start + 3000) * Catalog.BYTES_PER_SECOND / 1000;
            for (; sent < due; sent += frame.length) {
                for (int off = 0; off < frame.length; ) {
                    int n = icy ? Math.min(left, frame.length - off) : frame.length;
                    x.out.write(frame, off, n);
                    off += n;
                    left -= n;
                    if (icy && left == 0) {
                        long airs = start + (sent + off) * 1000 / Catalog.BYTES_PER_SECOND;
                        x.out.write(meta(Catalog.SONGS.get(Catalog.playingAt(pro, airs)).streamTitle()));
                        left = METAINT;
                    }
                }
            }
            x.out.flush();
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    /** StreamTitle='...'; padded with zeros to 16-byte units, after one byte giving their count. */
    private static byte[] meta(String title) {
        byte[] t = ("StreamTitle='" + title + "';").getBytes(StandardCharsets.UTF_8);
        byte[] b = new byte[1 + (t.length + 15) / 16 * 16];
        b[0] = (byte) ((t.length + 15) / 16);
        System.arraycopy(t, 0, b, 1, t.length);
        return b;
    }
}
