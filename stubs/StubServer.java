/*
 * Stand-in for the outside radio and podcast hosts the app talks to (not part of the app).
 *
 * Serves the files of a folder (feeds, episode files) by path, a live stream at /live/<name>
 * that loops the folder's live.mp3 endlessly, and SHOUTcast-style listener stats at /7.html,
 * counted from the live connections it really has (unique = distinct addresses among them).
 *
 *   java stubs/StubServer.java [port] [folder]      (defaults: 8765, stubs/data)
 *
 * Tests: StubServer server = StubServer.start(port, folder); server.port(); server.stop();
 * Settings (system properties): stubs.bitrate (kbps, default 32, the data's MP3 bitrate),
 * stubs.maxListeners (default 32).
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Answers HTTP on the loopback address from its own thread pool, serving plain files, one endless
 * paced loop of live.mp3 per live connection, and a one-line stats page. The live handler and the
 * stats page share the listener counts under the object's lock.
 */
public final class StubServer {
    static final int BITRATE = Integer.getInteger("stubs.bitrate", 32);
    static final int MAX_LISTENERS = Integer.getInteger("stubs.maxListeners", 32);

    private final Path folder;
    private final HttpServer server;
    private final ExecutorService pool = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "stub-server");
        t.setDaemon(true);
        return t;
    });
    private int current, peak;
    private final Map<String, Integer> clients = new HashMap<>(); // address -> open live connections

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8765;
        StubServer s = start(port, Path.of(args.length > 1 ? args[1] : "stubs/data"));
        System.out.println("Stand-in hosts on http://localhost:" + s.port() + "/ serving " + s.folder);
    }

    /** Starts serving {@code folder} on localhost; port 0 takes a free port (see {@link #port()}). */
    public static StubServer start(int port, Path folder) throws IOException {
        return new StubServer(port, folder);
    }

    public StubServer(int port, Path folder) throws IOException {
        this.folder = folder.toAbsolutePath().normalize();
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::file);
        server.createContext("/live/", this::live);
        server.createContext("/7.html", this::stats);
        server.setExecutor(pool);
        server.start();
    }

    public int port() {
        return server.getAddress().getPort();
    }

    /** Closes the port and ends the open live streams. */
    public void stop() {
        server.stop(0);
        pool.shutdownNow();
    }

    private void file(HttpExchange ex) throws IOException {
        Path file = folder.resolve(ex.getRequestURI().getPath().substring(1)).normalize();
        if (!file.startsWith(folder) || !Files.isRegularFile(file)) {
            send(ex, 404, "text/plain", "Not found");
            return;
        }
        String name = file.getFileName().toString();
        String type = name.endsWith(".xml") ? "application/rss+xml"
                : name.endsWith(".mp3") ? "audio/mpeg"
                : name.endsWith(".html") ? "text/html" : "application/octet-stream";
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(200, Files.size(file));
        try (OutputStream out = ex.getResponseBody()) {
            Files.copy(file, out);
        }
    }

    /** Loops live.mp3 (its audio frames, without the tag) at the set bitrate until the client leaves. */
    private void live(HttpExchange ex) throws IOException {
        // Every path under /live/ plays this same file, so the stream name only changes the
        // icy-name header, unlike a real host, which serves one stream per mount.
        Path file = folder.resolve("live.mp3");
        if (!Files.isRegularFile(file)) {
            send(ex, 404, "text/plain", "No live.mp3");
            return;
        }
        String client = ex.getRemoteAddress().getAddress().getHostAddress();
        synchronized (this) {
            if (current >= MAX_LISTENERS) {
                send(ex, 503, "text/plain", "Server full");
                return;
            }
            peak = Math.max(peak, ++current);
            clients.merge(client, 1, Integer::sum);
        }
        try (OutputStream out = ex.getResponseBody()) {
            byte[] mp3 = Files.readAllBytes(file);
            int start = tagLength(mp3), chunk = BITRATE * 1000 / 8 / 10;
            ex.getResponseHeaders().set("Content-Type", "audio/mpeg");
            ex.getResponseHeaders().set("icy-name", "Stand-in " + ex.getRequestURI().getPath());
            ex.getResponseHeaders().set("icy-br", String.valueOf(BITRATE));
            // An Icy-MetaData request header is ignored and no icy-metaint is sent, so there are
            // no in-band titles, unlike SHOUTcast, which interleaves them on request.
            ex.sendResponseHeaders(200, 0);
            for (int at = start; ; at = at + chunk < mp3.length ? at + chunk : start) {
                int n = Math.min(chunk, mp3.length - at);
                out.write(mp3, at, n);
                out.flush();
                Thread.sleep(100L * n / chunk);
            }
        } catch (IOException | InterruptedException left) {
            // the client closed the stream, or the server stops
        } finally {
            synchronized (this) {
                current--;
                clients.computeIfPresent(client, (k, n) -> n > 1 ? n - 1 : null);
            }
            ex.close();
        }
    }

    private void stats(HttpExchange ex) throws IOException {
        String line;
        synchronized (this) {
            // The stream status field is fixed at 1, whereas SHOUTcast reports 0 when no source is
            // connected.
            line = current + ",1," + peak + "," + MAX_LISTENERS + "," + clients.size() + "," + BITRATE + ",";
        }
        Path file = folder.resolve("live.mp3");
        line += Files.isRegularFile(file) ? title(file) : "";
        send(ex, 200, "text/html", "<html><body>" + line + "</body></html>");
    }

    private static void send(HttpExchange ex, int code, String type, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", type + "; charset=utf-8");
        ex.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** Bytes taken by a leading ID3v2 tag (0 without one). */
    static int tagLength(byte[] b) {
        return b.length > 10 && b[0] == 'I' && b[1] == 'D' && b[2] == '3' ? 10 + syncsafe(b, 6) : 0;
    }

    private static int syncsafe(byte[] b, int at) {
        return (b[at] & 0x7F) << 21 | (b[at + 1] & 0x7F) << 14 | (b[at + 2] & 0x7F) << 7 | b[at + 3] & 0x7F;
    }

    /** The TIT2 text of the file's ID3v2.3/2.4 tag, else the file name without its extension. */
    static String title(Path file) throws IOException {
        byte[] b = Files.readAllBytes(file);
        Charset[] charsets = {StandardCharsets.ISO_8859_1, StandardCharsets.UTF_16, StandardCharsets.UTF_16BE, StandardCharsets.UTF_8};
        for (int at = 10, end = tagLength(b); at + 11 < end; ) {
            int size = b[3] == 4 ? syncsafe(b, at + 4) : ByteBuffer.wrap(b, at + 4, 4).getInt();
            if (size <= 0) break;
            if (new String(b, at, 4, StandardCharsets.ISO_8859_1).equals("TIT2") && (b[at + 10] & 0xFF) < 4) {
                return new String(b, at + 11, size - 1, charsets[b[at + 10]]).replace("\0", "");
            }
            at += 10 + size;
        }
        String name = file.getFileName().toString();
        return name.substring(0, name.lastIndexOf('.'));
    }
}
