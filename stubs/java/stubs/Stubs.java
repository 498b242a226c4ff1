// Stands in for the app's servers, in this JVM: one HTTPS listener on port 443 of the address the hosts file gives
// their names, passing each request by its Host header to the song server (Api), the stream host (StreamHost) or the
// artwork search (Artwork). Tests and the start launcher call start(); tests register accounts and read what the
// servers recorded. HTTP/1.1 is read and written here by hand, so header names go out as written (icy-metaint).
package stubs;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.EOFException;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Function;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class Stubs {
    private Stubs() {}

    /**
     * Robolectric loads test classes again in each sandbox; every call goes to the copy in the system class loader,
     * so one server and one set of accounts serve the whole JVM.
     */
    private static final Class<?> HOME = home();
    private static ServerSocket server;

    /** Starts the servers once per JVM. */
    public static void start() { if (HOME != null) via("start"); else serve(); }

    /** Forgets all accounts and what they did (keys, favourites, bans, plays). */
    public static void reset() { if (HOME != null) via("reset"); else Api.reset(); }

    /** plan: "purestream" (the keyed stream) or "custom" (also the song list). */
    public static void registerAccount(String email, String password, String plan) {
        if (HOME != null) via("registerAccount", email, password, plan); else Api.register(email, password, plan);
    }

    /** Song ids, in the order the app reported them played. */
    public static List<String> plays(String email) { return recorded("plays", email, a -> a.plays); }

    public static List<String> bans(String email) { return recorded("bans", email, a -> a.bans); }

    public static List<String> favoriteSongs(String email) { return recorded("favoriteSongs", email, a -> a.songs); }

    public static List<String> favoriteArtists(String email) { return recorded("favoriteArtists", email, a -> a.artists); }

    /** "Artist - Title" the free (or, with pro, the PureStream) station airs now. */
    public static String nowPlaying(boolean pro) {
        return HOME != null ? via("nowPlaying", pro)
                : Catalog.SONGS.get(Catalog.playingAt(pro, System.currentTimeMillis())).streamTitle();
    }

    private static List<String> recorded(String name, String email, Function<Api.Account, List<String>> which) {
        return HOME != null ? via(name, email) : Api.recorded(email, which);
    }

    private static Class<?> home() {
        try {
            Class<?> c = Class.forName(Stubs.class.getName(), false, ClassLoader.getSystemClassLoader());
            return c == Stubs.class ? null : c;
        } catch (ClassNotFoundException e) {
            return null;
        }
    }

    @SuppressWarnings("unchecked")
    private static <T> T via(String name, Object... args) {
        for (Method m : HOME.getMethods()) {
            if (!m.getName().equals(name)) continue;
            try {
                return (T) m.invoke(null, args);
            } catch (InvocationTargetException e) {
                if (e.getCause() instanceof RuntimeException) throw (RuntimeException) e.getCause();
                throw new IllegalStateException(e);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        }
        throw new IllegalStateException(name);
    }

    private static synchronized void serve() {
        if (server != null) return;
        try {
            char[] pass = "changeit".toCharArray();
            KeyStore keys = KeyStore.getInstance("PKCS12");
            try (InputStream in = new FileInputStream(System.getProperty("stubs.keystore"))) {
                keys.load(in, pass);
            }
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(keys, pass);
            SSLContext tls = SSLContext.getInstance("TLS");
            tls.init(kmf.getKeyManagers(), null, null);
            server = tls.getServerSocketFactory().createServerSocket(443, 50, InetAddress.getByName(Api.HOST));
        } catch (IOException | GeneralSecurityException e) {
            throw new IllegalStateException("stand-ins cannot listen", e);
        }
        daemon(() -> {
            while (!server.isClosed()) {
                try {
                    Socket s = server.accept();
                    daemon(() -> exchange(s));
                } catch (IOException ignored) {
                    // a failed accept leaves the listener as it was
                }
            }
        });
    }

    private static void daemon(Runnable r) {
        Thread t = new Thread(r, "stubs");
        t.setDaemon(true);
        t.start();
    }

    private static void exchange(Socket socket) {
        try (Socket s = socket) {
            s.setSoTimeout(60000);
            InputStream in = new BufferedInputStream(s.getInputStream());
            String request = line(in);
            Map<String, String> head = new HashMap<>();
            for (String h; !(h = line(in)).isEmpty(); ) {
                int c = h.indexOf(':');
                // A header sent twice keeps only its last value here, where HTTP lets repeated
                // fields be combined into one comma-separated list.
                head.put(h.substring(0, c).trim().toLowerCase(Locale.ROOT), h.substring(c + 1).trim());
            }
            byte[] body = in.readNBytes(Integer.parseInt(head.getOrDefault("content-length", "0")));
            // Unlike an HTTP/1.1 server, this never looks at the request method, so GET and POST
            // reach the same handlers. A body is read only by Content-Length, so a chunked request
            // body is left unread. Every answer closes the socket, one request per connection.
            Exchange x = new Exchange(request.split(" ")[1], head, body, new BufferedOutputStream(s.getOutputStream()));
            String host = head.getOrDefault("host", "").replaceFirst(":\\d+$", "").toLowerCase(Locale.ROOT);
            if (host.equals(Api.HOST)) Api.handle(x);
            else if (host.equals(StreamHost.HOST)) StreamHost.handle(x);
            else if (host.equals(Artwork.HOST)) Artwork.handle(x);
            else x.send(404, "text/plain", "unknown host");
            x.out.flush();
        } catch (IOException e) {
            // the client went away
        }
    }

    private static String line(InputStream in) throws IOException {
        StringBuilder b = new StringBuilder();
        for (int c; (c = in.read()) != '\n'; ) {
            if (c < 0) throw new EOFException();
            if (c != '\r') b.append((char) c);
        }
        return b.toString();
    }

    /** One request and the stream its answer goes to. */
    static final class Exchange {
        final String path;
        final Map<String, String> query, head;
        final byte[] body;
        final OutputStream out;

        Exchange(String target, Map<String, String> head, byte[] body, OutputStream out) {
            int q = target.indexOf('?');
            this.path = q < 0 ? target : target.substring(0, q);
            this.query = params(q < 0 ? "" : target.substring(q + 1));
            this.head = head;
            this.body = body;
            this.out = out;
        }

        Map<String, String> form() { return params(new String(body, StandardCharsets.UTF_8)); }

        void send(int code, String type, String text) throws IOException {
            send(code, type, text.getBytes(StandardCharsets.UTF_8));
        }

        void send(int code, String type, byte[] data) throws IOException {
            // Only 200 and 404 get their standard reason phrase; any other code goes out with the
            // phrase Error.
            String reason = code == 200 ? "OK" : code == 404 ? "Not Found" : "Error";
            out.write(("HTTP/1.1 " + code + " " + reason + "\r\nContent-Type: " + type + "\r\nContent-Length: "
                    + data.length + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
            out.write(data);
        }

        private static Map<String, String> params(String s) {
            Map<String, String> m = new HashMap<>();
            for (String p : s.split("&")) {
                int e = p.indexOf('=');
                if (e > 0) m.put(p.substring(0, e), URLDecoder.decode(p.substring(e + 1), StandardCharsets.UTF_8));
            }
            return m;
        }
    }
}
