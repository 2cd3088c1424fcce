/*
 * Stand-in servers for runs and tests on this machine. They stand in for:
 *  - the playlist API of today's lists   https://fluxmusic.api.radiosphere.io/channels/<key>/track-history
 *  - the old playlist API                http://old.fluxfm.de/fluxfm-playlist/api.php (act=list, act=search)
 *  - Last.fm's scrobbling API 2.0        https://ws.audioscrobbler.com/2.0/ (auth.getMobileSession, track.scrobble)
 *  - the maker's backend                 http://backend.example/motorfm/ (register, action)
 *  - a cover image host                  http://covers.example/cover/<name>.png
 *  - control and read-back endpoints     http://stubs.example/ (ping, down/up, recorded scrobbles/customers/actions, reset)
 * All names resolve to 127.0.77.1 through target/stubs/hosts.
 * The playlists are computed from stubs/data/playlists.tsv: 240 s slots from 2020-01-01T00:00Z, slot k of a
 * channel with n songs plays song (k + offset) mod n, offset = line number of the channel's first song.
 *
 * Run: java stubs/server/StandIns.java <datadir> <keystore.jks> [storepass]   (JDK 17, no dependencies)
 * A tiny HTTP/1.1 server on ServerSocket/SSLServerSocket (one thread per connection, Connection: close), so that
 * raw spaces in a query string are taken too: the request target is taken up to the last " HTTP/" of the line.
 */

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class StandIns {

    static final long EPOCH_MS = Instant.parse("2020-01-01T00:00:00Z").toEpochMilli();
    static final long SLOT_MS = 240_000;
    static final ZoneId BERLIN = ZoneId.of("Europe/Berlin");
    static final DateTimeFormatter ISO = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").withZone(ZoneOffset.UTC);
    static final DateTimeFormatter BERLIN_DATE = DateTimeFormatter.ofPattern("yyyy-MM-dd").withZone(BERLIN);
    static final DateTimeFormatter BERLIN_TIME = DateTimeFormatter.ofPattern("HH:mm").withZone(BERLIN);
    static final DateTimeFormatter OLD_API_TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
    static final String COVER_BASE = "http://covers.example/cover/";
    static final List<String> SERVICES = List.of("radiosphere", "old", "lastfm", "backend", "covers");
    static final Pattern TRACK_HISTORY = Pattern.compile("/channels/([^/]+)/track-history");
    static final Pattern COVER = Pattern.compile("/cover/[^/]+\\.png");

    /** One channel of playlists.tsv: its two keys and its songs ({artist, title}). */
    static class Channel {
        String radiosphereKey, oldKey;
        int offset;
        List<String[]> songs = new ArrayList<>();

        int songIndex(long slot) {
            return (int) Math.floorMod(slot + offset, (long) songs.size());
        }

        String cover(int index) {
            return COVER_BASE + radiosphereKey + "-" + index + "._SL75_.png";
        }
    }

    record Request(String method, String host, String path, Map<String, String> params) {}

    record Response(int status, String type, byte[] body) {}

    static final Map<String, Channel> byRadiosphereKey = new LinkedHashMap<>();
    static final Map<String, Channel> byOldKey = new HashMap<>();
    static final Map<String, String> lastfmUsers = new HashMap<>();
    static final Map<String, String> sessions = new ConcurrentHashMap<>(); // session key -> user
    static final List<String> scrobbles = new CopyOnWriteArrayList<>();  // user \t artist \t track \t timestamp
    static final List<String> customers = new CopyOnWriteArrayList<>();
    static final List<String> actions = new CopyOnWriteArrayList<>();    // customerId \t action
    static final Set<String> down = ConcurrentHashMap.newKeySet();
    static final AtomicInteger lastCustomer = new AtomicInteger();
    static final SecureRandom random = new SecureRandom();

    public static void main(String[] args) throws Exception {
        Path data = Path.of(args[0]);
        loadPlaylists(data.resolve("playlists.tsv"));
        for (String[] f : tsv(data.resolve("lastfm-users.tsv"))) {
            lastfmUsers.put(f[0], f[1]);
        }
        char[] pass = (args.length > 2 ? args[2] : "changeit").toCharArray();
        KeyStore keys = KeyStore.getInstance("JKS");
        try (InputStream in = Files.newInputStream(Path.of(args[1]))) {
            keys.load(in, pass);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, pass);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(kmf.getKeyManagers(), null, null);

        InetAddress address = InetAddress.getByName("127.0.77.1");
        ServerSocket http = new ServerSocket(80, 50, address);
        ServerSocket https = tls.getServerSocketFactory().createServerSocket(443, 50, address);
        log("listening on 127.0.77.1:80 and :443, " + byRadiosphereKey.size() + " channels, " + lastfmUsers.size() + " Last.fm users");
        new Thread(() -> acceptLoop(https), "https").start();
        acceptLoop(http);
    }

    static void loadPlaylists(Path file) throws IOException {
        List<String> lines = Files.readAllLines(file, StandardCharsets.UTF_8);
        for (int i = 0; i < lines.size(); i++) {
            String line = lines.get(i);
            if (line.isBlank() || line.startsWith("#")) {
                continue;
            }
            String[] f = line.split("\t");
            Channel c = byRadiosphereKey.get(f[0]);
            if (c == null) {
                c = new Channel();
                c.radiosphereKey = f[0];
                c.oldKey = f[1];
                c.offset = i + 1;
                byRadiosphereKey.put(c.radiosphereKey, c);
                byOldKey.put(c.oldKey, c);
            }
            c.songs.add(new String[] {f[2], f[3]});
        }
    }

    static List<String[]> tsv(Path file) throws IOException {
        List<String[]> rows = new ArrayList<>();
        for (String line : Files.readAllLines(file, StandardCharsets.UTF_8)) {
            if (!line.isBlank() && !line.startsWith("#")) {
                rows.add(line.split("\t"));
            }
        }
        return rows;
    }

    // ---------------------------------------------------------------- HTTP

    static void acceptLoop(ServerSocket server) {
        while (true) {
            try {
                Socket socket = server.accept();
                new Thread(() -> handle(socket)).start();
            } catch (IOException e) {
                log("accept failed: " + e);
            }
        }
    }

    static void handle(Socket socket) {
        try (socket) {
            socket.setSoTimeout(30_000);
            InputStream in = new BufferedInputStream(socket.getInputStream());
            String line = readLine(in);
            if (line == null || line.isEmpty()) {
                return;
            }
            int space = line.indexOf(' ');
            int version = line.lastIndexOf(" HTTP/");
            String method = line.substring(0, space);
            String target = line.substring(space + 1, version > space ? version : line.length());
            Map<String, String> headers = new HashMap<>();
            for (String h = readLine(in); h != null && !h.isEmpty(); h = readLine(in)) {
                int colon = h.indexOf(':');
                if (colon > 0) {
                    headers.put(h.substring(0, colon).trim().toLowerCase(Locale.ROOT), h.substring(colon + 1).trim());
                }
            }
            // Only a Content-Length body is read; a chunked request body, which an HTTP/1.1 server
            // has to accept, is not decoded here.
            byte[] body = in.readNBytes(Integer.parseInt(headers.getOrDefault("content-length", "0")));
            String host = headers.getOrDefault("host", "").replaceFirst(":\\d+$", "").toLowerCase(Locale.ROOT);
            int q = target.indexOf('?');
            Map<String, String> params = new HashMap<>();
            if (q >= 0) {
                parseParams(target.substring(q + 1), params);
            }
            parseParams(new String(body, StandardCharsets.UTF_8), params);
            Request request = new Request(method, host, q < 0 ? target : target.substring(0, q), params);

            Response response;
            try {
                response = dispatch(request);
            } catch (RuntimeException e) {
                response = text(400, "bad request: " + e);
            }
            log(method + " " + host + " " + target + " -> " + response.status());
            OutputStream out = socket.getOutputStream();
            String head = "HTTP/1.1 " + response.status() + " " + reason(response.status()) + "\r\n"
                    + "Content-Type: " + response.type() + "\r\n"
                    + "Content-Length: " + response.body().length + "\r\n"
                    + "Connection: close\r\n\r\n";
            out.write(head.getBytes(StandardCharsets.ISO_8859_1));
            out.write(response.body());
            out.flush();
        } catch (Exception e) {
            log("connection failed: " + e);
        }
    }

    /** One line up to LF (CR dropped), UTF-8; null at the end of the stream. */
    static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        int b;
        while ((b = in.read()) != -1 && b != '\n') {
            line.write(b);
        }
        if (b == -1 && line.size() == 0) {
            return null;
        }
        String s = line.toString(StandardCharsets.UTF_8);
        return s.endsWith("\r") ? s.substring(0, s.length() - 1) : s;
    }

    /** Splits a=b&c=d and decodes names and values as form data ('+' is a space, in query strings too). */
    static void parseParams(String s, Map<String, String> into) {
        for (String pair : s.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            int eq = pair.indexOf('=');
            String name = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            into.put(decode(name), decode(value));
        }
    }

    static String decode(String s) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] raw = s.getBytes(StandardCharsets.UTF_8);
        for (int i = 0; i < raw.length; i++) {
            byte b = raw[i];
            if (b == '%' && i + 2 < raw.length && isHex(raw[i + 1]) && isHex(raw[i + 2])) {
                bytes.write(Integer.parseInt(new String(raw, i + 1, 2, StandardCharsets.US_ASCII), 16));
                i += 2;
            } else {
                bytes.write(b == '+' ? ' ' : b);
            }
        }
        return bytes.toString(StandardCharsets.UTF_8);
    }

    static boolean isHex(byte b) {
        return Character.digit(b, 16) >= 0;
    }

    static String reason(int status) {
        return switch (status) {
            case 200 -> "OK";
            case 400 -> "Bad Request";
            case 403 -> "Forbidden";
            case 404 -> "Not Found";
            default -> "Service Unavailable";
        };
    }

    // ---------------------------------------------------------------- dispatch

    static Response dispatch(Request r) {
        String service = switch (r.host()) {
            case "fluxmusic.api.radiosphere.io" -> "radiosphere";
            case "old.fluxfm.de" -> "old";
            case "ws.audioscrobbler.com" -> "lastfm";
            case "backend.example" -> "backend";
            case "covers.example" -> "covers";
            default -> r.host();
        };
        if (down.contains(service)) {
            return text(503, service + " is down");
        }
        return switch (service) {
            case "stubs.example" -> control(r);
            case "radiosphere" -> radiosphere(r);
            case "old" -> oldApi(r);
            case "lastfm" -> lastfm(r);
            case "backend" -> backend(r);
            case "covers" -> cover(r);
            default -> text(404, "unknown host " + r.host());
        };
    }

    // ---------------------------------------------------------------- schedule

    static long nowSlot() {
        return Math.floorDiv(System.currentTimeMillis() - EPOCH_MS, SLOT_MS);
    }

    /** First slot starting at or after the given time. */
    static long firstSlotFrom(long millis) {
        return -Math.floorDiv(EPOCH_MS - millis, SLOT_MS);
    }

    /** Last slot starting at or before the given time and not after now. */
    static long lastSlotUntil(long millis) {
        return Math.min(Math.floorDiv(millis - EPOCH_MS, SLOT_MS), nowSlot());
    }

    static Instant slotStart(long slot) {
        return Instant.ofEpochMilli(EPOCH_MS + slot * SLOT_MS);
    }

    // ---------------------------------------------------------------- playlist APIs

    static Response radiosphere(Request r) {
        Matcher m = TRACK_HISTORY.matcher(r.path());
        Channel c = m.matches() ? byRadiosphereKey.get(m.group(1)) : null;
        if (c == null) {
            return json(404, "{\"message\":\"Not Found\"}");
        }
        long from = Instant.parse(r.params().get("from")).toEpochMilli();
        long to = Instant.parse(r.params().get("to")).toEpochMilli();
        int limit = Integer.parseInt(r.params().getOrDefault("limit", "500"));
        StringBuilder items = new StringBuilder();
        int count = 0;
        for (long k = lastSlotUntil(to); k >= firstSlotFrom(from) && count < limit; k--, count++) {
            int i = c.songIndex(k);
            String[] song = c.songs.get(i);
            items.append(count > 0 ? "," : "")
                    .append("{\"artist\":").append(quote(song[0]))
                    .append(",\"title\":").append(quote(song[1]))
                    .append(",\"cover\":").append(quote(c.cover(i)))
                    .append(",\"playedAt\":").append(quote(ISO.format(slotStart(k)))).append('}');
        }
        return json(200, "{\"items\":[" + items + "]}");
    }

    static Response oldApi(Request r) {
        if (!r.path().equals("/fluxfm-playlist/api.php")) {
            return json(404, "{\"status\":\"error\",\"message\":\"not found\"}");
        }
        String act = r.params().getOrDefault("act", "");
        Channel c = byOldKey.get(r.params().getOrDefault("loc", ""));
        List<Long> slots = new ArrayList<>(); // newest first
        if (act.equals("list")) {
            if (c != null) {
                long start = berlinMillis(r.params().get("start"));
                long end = berlinMillis(r.params().get("end"));
                for (long k = lastSlotUntil(end); k >= firstSlotFrom(start); k--) {
                    slots.add(k);
                }
            }
        } else if (act.equals("search")) {
            if (c != null) {
                String q = r.params().getOrDefault("q", "").toLowerCase(Locale.ROOT);
                long now = nowSlot();
                long oldest = firstSlotFrom(System.currentTimeMillis() - 14L * 24 * 3600 * 1000);
                for (int i = 0; i < c.songs.size(); i++) {
                    long last = now - Math.floorMod(now + c.offset - i, (long) c.songs.size());
                    String[] song = c.songs.get(i);
                    if (last >= oldest && (song[0].toLowerCase(Locale.ROOT).contains(q)
                            || song[1].toLowerCase(Locale.ROOT).contains(q))) {
                        slots.add(last);
                    }
                }
                slots.sort((a, b) -> Long.compare(b, a));
            }
        } else {
            return json(400, "{\"status\":\"error\",\"message\":\"unknown act\"}");
        }
        StringBuilder tracks = new StringBuilder();
        for (long k : slots) {
            int i = c.songIndex(k);
            String[] song = c.songs.get(i);
            Instant start = slotStart(k);
            tracks.append(tracks.length() > 0 ? "," : "")
                    .append("{\"artist\":").append(quote(song[0]))
                    .append(",\"title\":").append(quote(song[1]))
                    .append(",\"cover\":").append(quote(c.cover(i)))
                    .append(",\"date\":").append(quote(BERLIN_DATE.format(start)))
                    .append(",\"time\":").append(quote(BERLIN_TIME.format(start))).append('}');
        }
        return json(200, "{\"status\":\"ok\",\"tracks\":[" + tracks + "]}");
    }

    static long berlinMillis(String localDateTime) {
        return LocalDateTime.parse(localDateTime, OLD_API_TIME).atZone(BERLIN).toInstant().toEpochMilli();
    }

    // ---------------------------------------------------------------- Last.fm

    static Response lastfm(Request r) {
        // Every answer is JSON whatever the format parameter says, unlike Last.fm, which answers
        // in XML unless format=json is given.
        if (!r.path().startsWith("/2.0")) {
            return json(404, "{\"error\":3,\"message\":\"Invalid Method - No method with that name in this package\"}");
        }
        Map<String, String> p = r.params();
        // Neither api_key nor api_sig is looked at, so unsigned calls pass here, whereas Last.fm
        // rejects a call to these methods without a valid key and signature.
        switch (p.getOrDefault("method", "")) {
            // Any HTTP method and plain http are taken here, whereas Last.fm wants this call as a
            // POST over HTTPS.
            case "auth.getMobileSession": {
                String user = p.get("username");
                String password = p.get("password");
                if (user == null || password == null || !password.equals(lastfmUsers.get(user))) {
                    return json(403, "{\"error\":4,\"message\":\"Authentication Failed - You do not have permissions to access the service\"}");
                }
                byte[] key = new byte[16];
                random.nextBytes(key);
                StringBuilder sk = new StringBuilder();
                for (byte b : key) {
                    sk.append(String.format("%02x", b));
                }
                sessions.put(sk.toString(), user);
                // subscriber is always 0 here, while Last.fm reports the account's own subscriber
                // status.
                return json(200, "{\"session\":{\"name\":" + quote(user) + ",\"key\":" + quote(sk.toString()) + ",\"subscriber\":0}}");
            }
            case "track.scrobble": {
                String user = sessions.get(p.getOrDefault("sk", ""));
                if (user == null) {
                    return json(403, "{\"error\":9,\"message\":\"Invalid session key - Please re-authenticate\"}");
                }
                int accepted = 0;
                for (int i = 0; i < 50; i++) {
                    String artist = p.get("artist[" + i + "]");
                    String track = p.get("track[" + i + "]");
                    // A pair without timestamp[i] is still stored and counted, and no timestamp
                    // age is checked, so ignored is always 0; Last.fm requires a timestamp for
                    // each scrobble and reports the ones it ignores.
                    if (artist != null && track != null) {
                        scrobbles.add(user + "\t" + artist + "\t" + track + "\t" + p.getOrDefault("timestamp[" + i + "]", ""));
                        accepted++;
                    }
                }
                return json(200, "{\"scrobbles\":{\"@attr\":{\"accepted\":" + accepted + ",\"ignored\":0}}}");
            }
            default:
                return json(400, "{\"error\":3,\"message\":\"Invalid Method - No method with that name in this package\"}");
        }
    }

    // ---------------------------------------------------------------- maker's backend

    static Response backend(Request r) {
        switch (r.path()) {
            case "/motorfm/register": {
                String id = "c-" + lastCustomer.incrementAndGet();
                customers.add(id);
                return json(200, "{\"customerId\":" + quote(id) + "}");
            }
            case "/motorfm/action": {
                String id = r.params().getOrDefault("customerId", "");
                if (!customers.contains(id)) {
                    return json(403, "{\"status\":\"error\",\"message\":\"unknown customerId\"}");
                }
                actions.add(id + "\t" + r.params().getOrDefault("action", ""));
                return json(200, "{\"status\":\"ok\"}");
            }
            default:
                return json(404, "{\"status\":\"error\",\"message\":\"not found\"}");
        }
    }

    // ---------------------------------------------------------------- covers

    static Response cover(Request r) {
        if (!COVER.matcher(r.path()).matches()) {
            return text(404, "no such cover");
        }
        String name = r.path().substring("/cover/".length());
        int size = name.contains("SL75") ? 75 : name.contains("SL400") ? 400 : 100;
        BufferedImage image = new BufferedImage(size, size, BufferedImage.TYPE_INT_RGB);
        var g = image.createGraphics();
        g.setColor(new Color(name.hashCode() & 0xFFFFFF));
        g.fillRect(0, 0, size, size);
        g.dispose();
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        try {
            ImageIO.write(image, "png", png);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return new Response(200, "image/png", png.toByteArray());
    }

    // ---------------------------------------------------------------- control

    static Response control(Request r) {
        switch (r.path()) {
            case "/ping":
                return text(200, "ok");
            case "/down":
            case "/up": {
                String service = r.params().getOrDefault("service", "");
                List<String> which = service.equals("all") ? SERVICES : List.of(service);
                if (!SERVICES.containsAll(which)) {
                    return text(400, "unknown service " + service);
                }
                if (r.path().equals("/down")) {
                    down.addAll(which);
                } else {
                    down.removeAll(which);
                }
                return text(200, "ok");
            }
            case "/lastfm/scrobbles":
                return text(200, lines(scrobbles));
            case "/backend/customers":
                return text(200, lines(customers));
            case "/backend/actions":
                return text(200, lines(actions));
            case "/reset":
                scrobbles.clear();
                sessions.clear();
                customers.clear();
                actions.clear();
                down.clear();
                return text(200, "ok");
            default:
                return text(404, "not found");
        }
    }

    static String lines(List<String> list) {
        StringBuilder sb = new StringBuilder();
        for (String s : list) {
            sb.append(s).append('\n');
        }
        return sb.toString();
    }

    // ---------------------------------------------------------------- output helpers

    /** A JSON string literal; everything outside printable ASCII is written as \\uXXXX. */
    static String quote(String s) {
        StringBuilder sb = new StringBuilder("\"");
        for (char ch : s.toCharArray()) {
            switch (ch) {
                case '"' -> sb.append("\\\"");
                case '\\' -> sb.append("\\\\");
                case '\n' -> sb.append("\\n");
                case '\r' -> sb.append("\\r");
                case '\t' -> sb.append("\\t");
                default -> sb.append(ch < 0x20 || ch > 0x7e ? String.format("\\u%04x", (int) ch) : String.valueOf(ch));
            }
        }
        return sb.append('"').toString();
    }

    static Response json(int status, String body) {
        return new Response(status, "application/json; charset=utf-8", body.getBytes(StandardCharsets.UTF_8));
    }

    static Response text(int status, String body) {
        return new Response(status, "text/plain; charset=utf-8", body.getBytes(StandardCharsets.UTF_8));
    }

    static void log(String message) {
        System.out.println(Instant.now() + " " + message);
    }
}
