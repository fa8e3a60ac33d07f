// Stand-in for the iTunes library program a remote controls, on this machine: it advertises itself
// over zeroconf as _touch-able, pairs with each remote that advertises _touch-remote (asking the
// remote's pairing server, as iTunes does once the user has typed the PIN), and serves the DACP
// requests of a paired remote (login, databases, containers, items, groups, play status with
// revision numbers, control commands, speakers, artwork) as DMAP, computed from the small library
// below. It logs each request it receives.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.Executors;
import java.util.function.Predicate;

import javax.imageio.ImageIO;
import javax.jmdns.JmDNS;
import javax.jmdns.ServiceEvent;
import javax.jmdns.ServiceInfo;
import javax.jmdns.ServiceListener;

public class ITunesLibrary {
    public static final int PORT = 3689;
    public static final String ID = "5A3B1C2D4E6F7081";
    public static final String NAME = "Stand-in Library";

    /** Each request, "path?query", and "paired <remote>" for each pairing. */
    public final List<String> log = new CopyOnWriteArrayList<>();
    /** The pairing GUIDs of the remotes paired, in hex; kept when the library restarts, as iTunes keeps them. */
    public static final Set<String> paired = new CopyOnWriteArraySet<>();
    private HttpServer server;
    private JmDNS zeroConf;

    static class Item {
        final long id, albumId, artistId;
        final String name, artist, album, genre;
        final int kind, time;
        int playCount;

        Item(long id, String name, String artist, String album, long albumId, long artistId, String genre, int kind, int time, int playCount) {
            this.id = id;
            this.name = name;
            this.artist = artist;
            this.album = album;
            this.albumId = albumId;
            this.artistId = artistId;
            this.genre = genre;
            this.kind = kind;
            this.time = time;
            this.playCount = playCount;
        }
    }

    // Media kinds: 1 music, 2 movie, 4 podcast, 8 audiobook, 64 TV show.
    final List<Item> items = Arrays.asList(
            new Item(101, "Blue Morning", "The Harbour Lights", "Coastline", 0x1A00000000000001L, 0x2B00000000000001L, "Smooth Jazz", 1, 200000, 3),
            new Item(102, "Salt Air", "The Harbour Lights", "Coastline", 0x1A00000000000001L, 0x2B00000000000001L, "Smooth Jazz", 1, 180000, 1),
            new Item(103, "Northern Road", "Anna Vale", "Open Country", 0x1A00000000000002L, 0x2B00000000000002L, "Rock", 1, 240000, 0),
            new Item(104, "Long Way Home", "Anna Vale", "Open Country", 0x1A00000000000002L, 0x2B00000000000002L, "Rock", 1, 210000, 2),
            new Item(105, "The Quiet Valley", "Studio Nine", "The Quiet Valley", 0x1A00000000000003L, 0x2B00000000000003L, "Drama", 2, 5400000, 0),
            new Item(106, "Pilot", "Harbor Street", "Harbor Street, Season 1", 0x1A00000000000004L, 0x2B00000000000004L, "Drama", 64, 2700000, 1),
            new Item(107, "Second Tide", "Harbor Street", "Harbor Street, Season 1", 0x1A00000000000004L, 0x2B00000000000004L, "Drama", 64, 2650000, 0),
            new Item(108, "Episode 1: Tides", "Sea Talk", "Sea Talk", 0x1A00000000000005L, 0x2B00000000000005L, "Podcast", 4, 1800000, 1),
            new Item(109, "Episode 2: Winds", "Sea Talk", "Sea Talk", 0x1A00000000000005L, 0x2B00000000000005L, "Podcast", 4, 1900000, 0),
            new Item(110, "Chapter 1", "M. Grey", "The Lighthouse Keeper", 0x9E00000000000006L, 0x2B00000000000006L, "Audiobook", 8, 3600000, 0),
            new Item(111, "Chapter 2", "M. Grey", "The Lighthouse Keeper", 0x9E00000000000006L, 0x2B00000000000006L, "Audiobook", 8, 3500000, 0));
    // Containers: the library (base playlist), the TV shows (special playlist 5) and one playlist.
    final Map<Long, long[]> containers = new LinkedHashMap<>();
    final Map<Long, String> containerNames = Map.of(1L, NAME, 2L, "TV Shows", 3L, "Road Trip");

    // Play state
    private final Object lock = new Object();
    private int revision = 1;
    private List<Item> queue = new ArrayList<>();
    private int playing = -1, state = 2, shuffle, repeat, fullscreen, volume = 50;
    private long position, since;
    private final long[] speakerIds = { 0, 0x1A2B3C4D5EL };
    private final String[] speakerNames = { "Computer", "Kitchen" };
    private final boolean[] speakerActive = { true, false };
    private final int[] speakerVolume = { 100, 100 };

    public ITunesLibrary() throws IOException {
        containers.put(1L, items.stream().mapToLong(i -> i.id).toArray());
        containers.put(2L, new long[] { 106, 107 });
        containers.put(3L, new long[] { 103, 101 });
        serve();
    }

    /** Answers DACP requests (again, after stopServing). */
    public void serve() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), PORT), 0);
        server.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r);
            t.setDaemon(true);
            return t;
        }));
        server.createContext("/", this::handle);
        server.start();
    }

    /** Advertises the library and pairs with the remotes that appear. */
    public void advertise() throws IOException {
        zeroConf = JmDNS.create(InetAddress.getLoopbackAddress(), "standin-library");
        zeroConf.addServiceListener("_touch-remote._tcp.local.", new ServiceListener() {
            public void serviceAdded(ServiceEvent event) {
                zeroConf.requestServiceInfo(event.getType(), event.getName(), 1000);
            }

            public void serviceRemoved(ServiceEvent event) {
            }

            public void serviceResolved(ServiceEvent event) {
                pair(event.getInfo());
            }
        });
        // announcements do not always arrive over loopback: the remotes are also asked for
        Thread poll = new Thread(() -> {
            while (zeroConf != null) {
                for (ServiceInfo remote : zeroConf.list("_touch-remote._tcp.local.", 500)) {
                    pair(remote);
                }
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    return;
                }
            }
        });
        poll.setDaemon(true);
        poll.start();
        Map<String, String> properties = new HashMap<>();
        properties.put("CtlN", NAME);
        properties.put("DbId", ID);
        properties.put("txtvers", "1");
        properties.put("Ver", "131073");
        zeroConf.registerService(ServiceInfo.create("_touch-able._tcp.local.", ID, PORT, 0, 0, properties));
    }

    void pair(ServiceInfo remote) {
        try {
            String address = remote.getInetAddresses().length > 0 ? remote.getInetAddresses()[0].getHostAddress() : "127.0.0.1";
            HttpURLConnection c = (HttpURLConnection) new URL("http://" + address + ":" + remote.getPort()
                    + "/pair?pairingcode=0000&servicename=" + ID).openConnection();
            c.setConnectTimeout(1000);
            byte[] answer;
            try (InputStream in = c.getInputStream()) {
                answer = in.readAllBytes();
            }
            int at = indexOf(answer, "cmpg".getBytes(StandardCharsets.US_ASCII));
            StringBuilder guid = new StringBuilder();
            for (int i = at + 8; i < at + 16; i++) {
                guid.append(String.format("%02X", answer[i]));
            }
            paired.add(guid.toString());
            log.add("paired " + remote.getPropertyString("DvNm"));
            System.out.println("itunes library: paired with " + remote.getPropertyString("DvNm") + " (" + guid + ")");
        } catch (IOException e) {
            // the remote is not pairing now
        }
    }

    static int indexOf(byte[] data, byte[] part) {
        for (int i = 0; i + part.length <= data.length; i++) {
            if (Arrays.equals(Arrays.copyOfRange(data, i, i + part.length), part)) {
                return i;
            }
        }
        return -1;
    }

    /** Stops answering, as a library program that has quit, while zeroconf still lists it. */
    public void stopServing() {
        server.stop(0);
    }

    public void stop() {
        server.stop(0);
        if (zeroConf != null) {
            JmDNS closing = zeroConf;
            zeroConf = null;
            closing.unregisterAllServices();
            try {
                closing.close();
            } catch (IOException e) {
                // closing anyway
            }
        }
    }

    // DMAP: a four-letter tag, the length of its value in four bytes, then the value.
    static byte[] tag(String name, byte[]... values) {
        ByteArrayOutputStream value = new ByteArrayOutputStream();
        for (byte[] v : values) {
            value.writeBytes(v);
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.writeBytes(name.getBytes(StandardCharsets.US_ASCII));
        int n = value.size();
        out.writeBytes(new byte[] { (byte) (n >>> 24), (byte) (n >>> 16), (byte) (n >>> 8), (byte) n });
        out.writeBytes(value.toByteArray());
        return out.toByteArray();
    }

    static byte[] str(String name, String value) {
        return tag(name, value.getBytes(StandardCharsets.UTF_8));
    }

    static byte[] num(String name, long value, int bytes) {
        byte[] b = new byte[bytes];
        for (int i = 0; i < bytes; i++) {
            b[i] = (byte) (value >>> (8 * (bytes - 1 - i)));
        }
        return tag(name, b);
    }

    static byte[] list(String name, List<byte[]> entries) {
        return tag(name, num("mstt", 200, 4), num("muty", 0, 1), num("mtco", entries.size(), 4), num("mrco", entries.size(), 4),
                tag("mlcl", entries.toArray(new byte[0][])));
    }

    static Map<String, String> params(String rawQuery) {
        Map<String, String> p = new HashMap<>();
        if (rawQuery != null) {
            for (String pair : rawQuery.split("&")) {
                int eq = pair.indexOf('=');
                String value = eq < 0 ? "" : pair.substring(eq + 1).replace("+", "%2B");
                p.put(eq < 0 ? pair : pair.substring(0, eq), URLDecoder.decode(value, StandardCharsets.UTF_8));
            }
        }
        return p;
    }

    /**
     * A DACP query: 'key:value' terms, joined by + (all of them) and , (any of them), in
     * parentheses; key!:value excludes.
     */
    Predicate<Item> query(String q) {
        if (q == null || q.isEmpty()) {
            return i -> true;
        }
        // Parentheses are dropped, so nested queries flatten to one choice of all-terms groups,
        // and unknown keys match every item; iTunes keeps the nesting.
        String body = q.replace("(", "").replace(")", "");
        List<Predicate<Item>> any = new ArrayList<>();
        for (String group : body.split(",")) {
            Predicate<Item> all = i -> true;
            for (String term : group.split("\\+")) {
                term = term.replace("'", "");
                int colon = term.indexOf(':');
                if (colon < 0) {
                    continue;
                }
                boolean not = term.charAt(colon - 1) == '!';
                String key = term.substring(0, not ? colon - 1 : colon), value = term.substring(colon + 1);
                Predicate<Item> t = i -> matches(i, key, value);
                all = all.and(not ? t.negate() : t);
            }
            any.add(all);
        }
        return i -> any.stream().anyMatch(p -> p.test(i));
    }

    static long number(String value) {
        // decimal ids come unsigned, or signed as a Java long prints them
        return value.startsWith("0x") ? Long.parseUnsignedLong(value.substring(2), 16) : new BigInteger(value).longValue();
    }

    static boolean matches(Item i, String key, String value) {
        switch (key) {
            case "dmap.itemid":
                return i.id == number(value);
            case "daap.songalbumid":
                return i.albumId == number(value);
            case "daap.songartistid":
                return i.artistId == number(value);
            case "daap.songgenre":
                return i.genre.equals(value);
            case "daap.songartist":
                return i.artist.equals(value);
            case "daap.songalbum":
                return i.album.equals(value);
            case "com.apple.itunes.mediakind":
            case "com.apple.itunes.extended-media-kind":
                return i.kind == number(value);
            case "daap.songuserplaycount":
                return i.playCount == number(value);
            default:
                return true;
        }
    }

    List<Item> in(long container, Predicate<Item> filter) {
        List<Item> found = new ArrayList<>();
        for (long id : containers.getOrDefault(container, new long[0])) {
            Item item = item(id);
            if (filter.test(item)) {
                found.add(item);
            }
        }
        return found;
    }

    Item item(long id) {
        return items.stream().filter(i -> i.id == id).findFirst().orElse(null);
    }

    byte[] itemEntry(Item i, long container) {
        long[] ids = containers.get(container);
        int at = 0;
        while (ids[at] != i.id) {
            at++;
        }
        return tag("mlit", num("mikd", 2, 1), str("minm", i.name), num("miid", i.id, 4), num("mper", 0xC000000000000000L + i.id, 8),
                str("asar", i.artist), str("asaa", i.artist), str("asal", i.album), num("asai", i.albumId, 8), str("asgn", i.genre),
                num("astm", i.time, 4), num("mcti", container * 1000 + at + 1, 4), num("aeMK", i.kind, 1));
    }

    /** The albums or artists of the items found, in the order they first appear. */
    byte[] groups(boolean albums, List<Item> found) {
        Map<Long, List<Item>> groups = new LinkedHashMap<>();
        for (Item i : found) {
            groups.computeIfAbsent(albums ? i.albumId : i.artistId, k -> new ArrayList<>()).add(i);
        }
        List<byte[]> entries = new ArrayList<>();
        for (Map.Entry<Long, List<Item>> g : groups.entrySet()) {
            Item first = g.getValue().get(0);
            long albumsOf = g.getValue().stream().mapToLong(i -> i.albumId).distinct().count();
            entries.add(tag("mlit", num("miid", g.getKey() & 0xFFFF, 4), num("mper", g.getKey(), 8), str("minm", albums ? first.album : first.artist),
                    str("asaa", first.artist), str("asal", first.album), num("mimc", g.getValue().size(), 4), num("agac", albumsOf, 4),
                    num("mcti", g.getKey() & 0xFFFF, 4), num("astm", g.getValue().stream().mapToInt(i -> i.time).sum(), 4)));
        }
        return list(albums ? "agal" : "agar", entries);
    }

    /** A solid square in a colour of its own for each item or group. */
    static byte[] artwork(long id) throws IOException {
        // Always a 64 by 64 PNG, whatever size is asked for; iTunes scales artwork to the width
        // and height in the request.
        BufferedImage image = new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB);
        java.awt.Graphics g = image.getGraphics();
        g.setColor(Color.getHSBColor((id * 0.13f) % 1, 0.6f, 0.8f));
        g.fillRect(0, 0, 64, 64);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getRawPath();
        String raw = exchange.getRequestURI().getRawQuery();
        log.add(path + (raw == null ? "" : "?" + URLDecoder.decode(raw.replace("+", "%2B"), StandardCharsets.UTF_8)));
        System.out.println("itunes library: " + log.get(log.size() - 1));
        Map<String, String> p = params(raw);
        byte[] answer = null;
        String[] parts = path.split("/");
        try {
            if (path.equals("/login")) {
                String guid = p.getOrDefault("pairing-guid", "").replace("0x", "").toUpperCase();
                // Every login gets session 1234 (0x4D2), the only id later requests are let
                // through with; iTunes gives each login a session of its own.
                answer = paired.contains(guid) ? tag("mlog", num("mstt", 200, 4), num("mlid", 0x4D2, 4)) : null;
                if (answer == null) {
                    reply(exchange, 503, new byte[0]);
                    return;
                }
            } else if (!path.equals("/logout") && !"1234".equals(p.get("session-id"))) {
                reply(exchange, 403, new byte[0]);
                return;
            } else if (path.equals("/databases")) {
                answer = list("avdb", List.of(tag("mlit", num("miid", 1, 4), num("mper", 0x5A3B1C2D4E6F7081L, 8), str("minm", NAME),
                        num("mimc", items.size(), 4), num("mctc", containers.size(), 4))));
            } else if (path.equals("/databases/1/containers")) {
                List<byte[]> entries = new ArrayList<>();
                for (long c : containers.keySet()) {
                    byte[] kind = c == 1 ? num("abpl", 1, 1) : c == 2 ? num("aePS", 5, 1) : new byte[0];
                    entries.add(tag("mlit", num("miid", c, 4), num("mper", 0xD000000000000000L + c, 8), str("minm", containerNames.get(c)),
                            num("mimc", containers.get(c).length, 4), kind));
                }
                answer = list("aply", entries);
            } else if (parts.length == 6 && path.startsWith("/databases/1/containers/") && parts[5].equals("items")) {
                long container = Long.parseLong(parts[4]);
                List<byte[]> entries = new ArrayList<>();
                for (Item i : in(container, query(p.get("query")))) {
                    entries.add(itemEntry(i, container));
                }
                answer = list("apso", entries);
            } else if (path.equals("/databases/1/groups")) {
                answer = groups("albums".equals(p.get("group-type")), in(1, query(p.get("query"))));
            } else if (path.endsWith("/extra_data/artwork")) {
                answer = artwork(Long.parseLong(parts[4]));
            } else if (path.equals("/getspeakers")) {
                answer = speakers();
            } else if (path.startsWith("/ctrl-int/1/")) {
                answer = control(parts[3], p);
            } else if (!path.equals("/logout")) {
                reply(exchange, 404, new byte[0]);
                return;
            }
        } catch (RuntimeException e) {
            reply(exchange, 500, e.toString().getBytes(StandardCharsets.UTF_8));
            return;
        }
        reply(exchange, answer == null ? 204 : 200, answer == null ? new byte[0] : answer);
    }

    private static void reply(HttpExchange exchange, int status, byte[] body) throws IOException {
        exchange.getResponseHeaders().add("Content-Type", "application/x-dmap-tagged");
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    byte[] speakers() {
        synchronized (lock) {
            List<byte[]> entries = new ArrayList<>();
            for (int s = 0; s < speakerIds.length; s++) {
                entries.add(tag("mdcl", str("minm", speakerNames[s]), num("msma", speakerIds[s], 8),
                        speakerActive[s] ? num("caia", 1, 1) : new byte[0], num("cmvo", speakerVolume[s], 4)));
            }
            byte[][] all = entries.toArray(new byte[0][]);
            byte[][] withStatus = new byte[all.length + 1][];
            withStatus[0] = num("mstt", 200, 4);
            System.arraycopy(all, 0, withStatus, 1, all.length);
            return tag("casp", withStatus);
        }
    }

    long elapsed() {
        return position + (state == 4 ? System.currentTimeMillis() - since : 0);
    }

    void changed() {
        revision++;
        lock.notifyAll();
    }

    void play(List<Item> found, int index) {
        queue = found;
        playing = found.isEmpty() ? -1 : Math.max(0, Math.min(index, found.size() - 1));
        position = 0;
        since = System.currentTimeMillis();
        state = playing < 0 ? 2 : 4;
        if (playing >= 0) {
            queue.get(playing).playCount++;
        }
        changed();
    }

    byte[] control(String command, Map<String, String> p) throws IOException {
        synchronized (lock) {
            switch (command) {
                case "playstatusupdate": {
                    long asked = Long.parseLong(p.getOrDefault("revision-number", "1"));
                    // A play-status request is held at most 1.5 s and then answered unchanged;
                    // iTunes holds it until the revision moves past the one asked for.
                    long until = System.currentTimeMillis() + 1500;
                    while (asked >= revision && System.currentTimeMillis() < until) {
                        try {
                            lock.wait(Math.max(1, until - System.currentTimeMillis()));
                        } catch (InterruptedException e) {
                            break;
                        }
                    }
                    return status();
                }
                case "nowplayingartwork":
                    return playing < 0 ? null : artwork(queue.get(playing).id);
                case "getproperty":
                    return tag("cmgt", num("mstt", 200, 4), num("cmvo", volume, 4));
                case "playpause":
                    if (playing >= 0) {
                        position = elapsed();
                        since = System.currentTimeMillis();
                        state = state == 4 ? 3 : 4;
                        changed();
                    }
                    return null;
                case "nextitem":
                case "previtem":
                    if (playing >= 0) {
                        int next = playing + (command.equals("nextitem") ? 1 : -1);
                        // past either end the queue starts again with repeat all, and stops without
                        play(next >= 0 && next < queue.size() || repeat == 2 ? queue : new ArrayList<>(), Math.floorMod(next, queue.size()));
                    }
                    return null;
                case "cue":
                    if ("play".equals(p.get("command"))) {
                        play(in(1, query(p.get("query"))), Integer.parseInt(p.getOrDefault("index", "0")));
                    } else {
                        play(new ArrayList<>(), 0);
                    }
                    return null;
                case "playspec": {
                    long container = number(p.get("container-spec").replaceAll(".*:|'", ""));
                    List<Item> found = in(container, i -> true);
                    int index = 0;
                    if (p.containsKey("container-item-spec")) {
                        index = (int) (number(p.get("container-item-spec").replaceAll(".*:|'", "")) - container * 1000 - 1);
                    } else if (p.containsKey("item-spec")) {
                        long id = number(p.get("item-spec").replaceAll(".*:|'", ""));
                        index = found.indexOf(item(id));
                    }
                    play(found, index);
                    return null;
                }
                case "setproperty":
                    setProperties(p);
                    changed();
                    return null;
                case "setspeakers": {
                    List<String> ids = Arrays.asList(p.getOrDefault("speaker-id", "").split(","));
                    for (int s = 0; s < speakerIds.length; s++) {
                        speakerActive[s] = ids.contains("0x" + Long.toHexString(speakerIds[s]));
                    }
                    changed();
                    return null;
                }
                default:
                    return null;
            }
        }
    }

    void setProperties(Map<String, String> p) {
        if (p.containsKey("dacp.playingtime") && playing >= 0) {
            position = Long.parseLong(p.get("dacp.playingtime"));
            since = System.currentTimeMillis();
        }
        if (p.containsKey("dacp.shufflestate")) {
            // Shuffle is only stored and reported: next and previous keep queue order, where
            // iTunes plays a shuffled order.
            shuffle = Integer.parseInt(p.get("dacp.shufflestate"));
        }
        if (p.containsKey("dacp.repeatstate")) {
            repeat = Integer.parseInt(p.get("dacp.repeatstate"));
        }
        if (p.containsKey("dacp.fullscreen")) {
            fullscreen = Integer.parseInt(p.get("dacp.fullscreen"));
        }
        if (p.containsKey("dmcp.volume")) {
            int v = Integer.parseInt(p.get("dmcp.volume"));
            String speaker = p.containsKey("speaker-id") ? p.get("speaker-id") : p.get("include-speaker-id");
            for (int s = 0; s < speakerIds.length; s++) {
                if (("0x" + Long.toHexString(speakerIds[s])).equals(speaker)) {
                    speakerVolume[s] = p.containsKey("speaker-id") ? v : 100;
                }
            }
            if (!p.containsKey("speaker-id")) {
                volume = v;
            }
        }
    }

    /**
     * No canp field is sent; iTunes includes it, with the ids of the playing item, while something
     * plays.
     */
    byte[] status() {
        List<byte[]> fields = new ArrayList<>(List.of(num("mstt", 200, 4), num("cmsr", revision, 4), num("caps", state, 1),
                num("cash", shuffle, 1), num("carp", repeat, 1), num("cafs", fullscreen, 1), num("cavs", 0, 1)));
        if (playing >= 0) {
            Item i = queue.get(playing);
            fields.addAll(List.of(num("cmmk", i.kind, 4), str("cann", i.name), str("cana", i.artist), str("canl", i.album), str("cang", i.genre),
                    num("asai", i.albumId, 8), num("cant", Math.max(0, i.time - elapsed()), 4), num("cast", i.time, 4)));
        }
        return tag("cmst", fields.toArray(new byte[0][]));
    }

    /** What is playing: "name (state)", state 2 stopped, 3 paused, 4 playing. */
    public String nowPlaying() {
        synchronized (lock) {
            return playing < 0 ? "nothing" : queue.get(playing).name + " (" + state + ")";
        }
    }
}
