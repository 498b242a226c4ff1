// Stands in for the account and song server api.service.example: sign-in (mobile/auth.php, data/login_user.php)
// for the accounts a test registers, and nobody else; the keyed PureStream stream (mobile/generate.php); the song list
// (mobile/show_available_16.php) and the song files; favourites (show_favorites_xml.php, mobile/add_favorite_*.php),
// bans (mobile/add_song_reject.php) and plays (mobile/add_song_play.php), kept per account.
package stubs;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Function;
import stubs.Catalog.Song;

final class Api {
    static final String HOST = "api.service.example";

    static final class Account {
        String password, plan, uid, key;
        final List<String> plays = new ArrayList<>(), bans = new ArrayList<>();
        final List<String> songs = new ArrayList<>(), artists = new ArrayList<>();
    }

    private static final Map<String, Account> accounts = new LinkedHashMap<>();
    private static int lastUid = 6;

    static synchronized void reset() { accounts.clear(); }

    static synchronized void register(String email, String password, String plan) {
        if (!plan.equals("purestream") && !plan.equals("custom")) throw new IllegalArgumentException(plan);
        Account a = new Account();
        a.password = password;
        a.plan = plan;
        a.uid = String.valueOf(++lastUid);
        accounts.put(email, a);
    }

    static synchronized List<String> recorded(String email, Function<Account, List<String>> which) {
        Account a = accounts.get(email);
        return a == null ? List.of() : List.copyOf(which.apply(a));
    }

    static void handle(Stubs.Exchange x) throws IOException {
        if (x.path.equals("/mobile/generate.php")) {
            boolean known;
            synchronized (Api.class) {
                known = accounts.values().stream().anyMatch(a -> a.key != null && a.key.equals(x.query.get("key")));
            }
            if (known) StreamHost.stream(x, true); else x.send(404, "text/plain", "unknown key");
            return;
        }
        for (Song s : Catalog.SONGS) {
            if (x.path.equals("/" + s.mp3file().replace('\\', '/'))) {
                x.send(200, "audio/mpeg", Catalog.mp3(s));
                return;
            }
        }
        String answer;
        synchronized (Api.class) {
            answer = answer(x);
        }
        if (answer == null) x.send(404, "text/plain", "not found");
        else x.send(200, answer.startsWith("{") ? "application/json" : "text/html; charset=UTF-8", answer);
    }

    private static String answer(Stubs.Exchange x) {
        Map<String, String> q = x.query;
        Account a = byUid(q.get("userid"));
        Song song = Catalog.byId(q.get("songplayed"));
        switch (x.path) {
            case "/mobile/auth.php": return auth(new String(x.body, StandardCharsets.UTF_8));
            case "/data/login_user.php":
                a = accounts.get(q.get("username"));
                return a == null ? "[]" : "<user uid=\"" + a.uid + "\"/>";
            case "/mobile/show_available_16.php": return available(byUid(q.get("uid")), q);
            case "/show_favorites_xml.php": return favorites(byUid(x.form().get("uid")));
            case "/mobile/add_favorite_song.php":
                return a == null || song == null ? "error" : mark(a.songs, song.id, q.get("sor"));
            case "/mobile/add_favorite_artist.php":
                return a == null || q.get("artist") == null ? "error" : mark(a.artists, q.get("artist"), q.get("sor"));
            case "/mobile/add_song_reject.php": return a == null || song == null ? "error" : mark(a.bans, song.id, "1");
            case "/mobile/add_song_play.php":
                if (a == null || song == null) return "error";
                a.plays.add(song.id);
                return "ok";
            default: return null;
        }
    }

    /** The JSON the app posts: email as typed, password URL-encoded, auth_only false asks for a stream key. */
    private static String auth(String body) {
        JsonObject in, out = new JsonObject();
        try {
            in = JsonParser.parseString(body).getAsJsonObject();
        } catch (RuntimeException e) {
            in = new JsonObject();
        }
        Account a = accounts.get(text(in.get("email")));
        boolean ok = a != null && a.password.equals(URLDecoder.decode(text(in.get("password")), StandardCharsets.UTF_8));
        out.addProperty("success", ok);
        if (ok && in.has("auth_only") && !in.get("auth_only").getAsBoolean()) {
            if (a.key == null) a.key = UUID.randomUUID().toString().replace("-", "");
            out.addProperty("stream_url", "https://" + HOST + "/mobile/generate.php?key=" + a.key);
        }
        return out.toString();
    }

    private static String text(JsonElement e) { return e != null && e.isJsonPrimitive() ? e.getAsString() : ""; }

    /** Songs of the categories whose optN is true, less the account's bans; only the custom plan has a song list. */
    private static String available(Account a, Map<String, String> q) {
        if (a == null || !a.plan.equals("custom")) return "[]";
        StringBuilder b = new StringBuilder("<songs>");
        for (Song s : Catalog.SONGS) {
            if (!"true".equals(q.get("opt" + s.category)) || a.bans.contains(s.id)) continue;
            b.append("<song id=\"").append(s.id).append("\">").append(el("mp3file", s.mp3file()))
                    .append(el("artist", s.artist)).append(el("title", s.title)).append(el("album", s.album))
                    .append(el("duration", String.valueOf(s.seconds))).append(el("category", s.category))
                    .append(el("favsong", a.songs.contains(s.id) ? "1" : "0"))
                    .append(el("favartist", a.artists.stream().anyMatch(s.artist::equalsIgnoreCase) ? "1" : "0"))
                    .append(el("itunesartwork", Artwork.art(s, 100))).append(el("itunesbuylink", Artwork.link(s.artist)))
                    .append("</song>");
        }
        return b.append("</songs>").toString();
    }

    private static String favorites(Account a) {
        if (a == null || a.songs.isEmpty() && a.artists.isEmpty()) return "[]";
        StringBuilder b = new StringBuilder("<favorites><artists>");
        for (String n : a.artists) {
            b.append("<artist>").append(el("artistname", n)).append(el("buylink", Artwork.link(n))).append("</artist>");
        }
        b.append("</artists><songs>");
        for (String id : a.songs) {
            Song s = Catalog.byId(id);
            b.append("<song>").append(el("songid", id)).append(el("title", s.title)).append(el("album", s.album))
                    .append(el("artist", s.artist)).append(el("buylink", Artwork.link(s.artist))).append("</song>");
        }
        return b.append("</songs></favorites>").toString();
    }

    /** sor=1 adds (once), sor=0 removes. */
    private static String mark(List<String> list, String item, String sor) {
        if (!"1".equals(sor) && !"0".equals(sor)) return "error";
        list.removeIf(item::equalsIgnoreCase);
        if (sor.equals("1")) list.add(item);
        return "ok";
    }

    private static Account byUid(String uid) {
        for (Account a : accounts.values()) if (a.uid.equals(uid)) return a;
        return null;
    }

    private static String el(String name, String value) {
        return "<" + name + ">" + value.replace("&", "&amp;").replace("<", "&lt;") + "</" + name + ">";
    }
}
