package com.dormelio;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * STAND-IN: a small media server on this machine's loopback, JDK only, in place of the servers the
 * shipped track list points at. It serves the files of a folder under /media/NAME, a live stream
 * of one WAV file of that folder at /stream, paced at the file's own byte rate, and the stream's
 * status page /7.html: "current listeners,status,peak,max,unique,bitrate,song title", counted
 * from the listeners it really has. Run alone: java stubs/com/dormelio/MediaServer.java [port].
 */
public class MediaServer {
    public static final int PORT = 18765;
    static final int MAX_LISTENERS = 32;
    /**
     * A listener is served for this long at most, so that no stream runs on forever.
     */
    static final long MAX_STREAM_MILLIS = 10 * 60 * 1000;

    private final HttpServer server;
    private final File folder;
    private final File streamFile;
    private final byte[] wav;
    private final int byteRate;
    private final AtomicInteger listeners = new AtomicInteger();
    private final AtomicInteger peak = new AtomicInteger();
    private final Set<String> uniqueListeners = ConcurrentHashMap.newKeySet();

    public MediaServer(int port, File folder, String streamFileName) throws IOException {
        this.folder = folder;
        this.streamFile = new File(folder, streamFileName);
        wav = Files.readAllBytes(streamFile.toPath());
        byteRate = ByteBuffer.wrap(wav, 28, 4).order(ByteOrder.LITTLE_ENDIAN).getInt();
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 16);
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/media/", this::serveFile);
        server.createContext("/stream", this::serveStream);
        server.createContext("/7.html", this::serveStatus);
    }

    public MediaServer start() {
        server.start();
        return this;
    }

    public void stop() {
        server.stop(0);
    }

    /**
     * The song title the stream plays: its file name without the extension.
     */
    public String getSongTitle() {
        String name = streamFile.getName();
        return name.contains(".") ? name.substring(0, name.lastIndexOf('.')) : name;
    }

    private void serveFile(HttpExchange exchange) throws IOException {
        File file = new File(folder, exchange.getRequestURI().getPath().substring("/media/".length()));
        if (!file.isFile() || !file.getParentFile().equals(folder)) {
            send(exchange, 404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8));
            return;
        }
        send(exchange, 200, typeOf(file.getName()), Files.readAllBytes(file.toPath()));
    }

    private void serveStatus(HttpExchange exchange) throws IOException {
        String body = "<html><body>" + listeners.get() + ",1," + peak.get() + "," + MAX_LISTENERS + ","
                + uniqueListeners.size() + "," + byteRate * 8 / 1000 + "," + getSongTitle() + "</body></html>";
        send(exchange, 200, "text/html", body.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Sends the WAV file's header once, then its samples again and again at their own pace.
     */
    private void serveStream(HttpExchange exchange) throws IOException {
        int current = listeners.incrementAndGet();
        peak.accumulateAndGet(current, Math::max);
        uniqueListeners.add(exchange.getRemoteAddress().getAddress().getHostAddress());
        long start = System.currentTimeMillis();
        try (OutputStream out = exchange.getResponseBody()) {
            exchange.getResponseHeaders().set("Content-Type", "audio/wav");
            exchange.sendResponseHeaders(200, 0);
            out.write(wav, 0, 44);
            long sent = 0;
            while (System.currentTimeMillis() - start < MAX_STREAM_MILLIS) {
                for (int offset = 44; offset < wav.length; offset += byteRate / 10) {
                    int length = Math.min(byteRate / 10, wav.length - offset);
                    out.write(wav, offset, length);
                    out.flush();
                    sent += length;
                    long due = start + sent * 1000 / byteRate;
                    Thread.sleep(Math.max(0, due - System.currentTimeMillis()));
                }
            }
        } catch (IOException | InterruptedException e) {
            // the listener left
        } finally {
            listeners.decrementAndGet();
            exchange.close();
        }
    }

    private static String typeOf(String name) {
        if (name.endsWith(".wav")) {
            return "audio/wav";
        } else if (name.endsWith(".mp3")) {
            return "audio/mpeg";
        } else if (name.endsWith(".html")) {
            return "text/html";
        }
        return "application/octet-stream";
    }

    private static void send(HttpExchange exchange, int code, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : PORT;
        File folder = new File("stubs/media");
        new MediaServer(port, folder, "radio.wav").start();
        System.out.println("Media server on http://localhost:" + port + "/ serving " + folder.getAbsolutePath());
    }
}
