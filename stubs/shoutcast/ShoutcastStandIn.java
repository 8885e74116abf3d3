// A stand-in for a Shoutcast server, for this machine: it serves the app's stations on localhost
// in place of the real radio servers. Plain Java 17 and the JDK.
package shoutcast;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * A small Shoutcast v1 server. Every path but /7.html is a listener's stream of silence-like
 * bytes paced at the bitrate; /7.html is the statistics page, one line
 * {@code current,status,peak,max,unique,bitrate,song} from the live counts and the settings.
 */
public final class ShoutcastStandIn {
    // The servers this JVM runs, by port
    private static final Map<Integer, ShoutcastStandIn> RUNNING = new HashMap<>();

    private final int port;
    private final int bitrate;
    private final String song;
    private final int maxListeners;
    private final HttpServer server;
    private final ExecutorService executor = Executors.newCachedThreadPool();
    private final AtomicInteger currentListeners = new AtomicInteger();
    private final AtomicInteger peakListeners = new AtomicInteger();
    private final Set<String> listenerAddresses = ConcurrentHashMap.newKeySet();

    private ShoutcastStandIn(int port, int bitrate, String song, int maxListeners) throws IOException {
        this.port = port;
        this.bitrate = bitrate;
        this.song = song;
        this.maxListeners = maxListeners;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        // One thread per listener: streams last until the listener goes away
        server.setExecutor(executor);
        server.start();
    }

    /**
     * Starts a server on the port with the bitrate (kbps), song title and max listeners, or returns
     * the one this JVM already runs on that port.
     */
    public static synchronized ShoutcastStandIn start(int port, int bitrate, String song, int maxListeners) {
        ShoutcastStandIn standIn = RUNNING.get(port);
        if (standIn == null) {
            try {
                standIn = new ShoutcastStandIn(port, bitrate, song, maxListeners);
            }
            catch (IOException e) {
                throw new UncheckedIOException("Cannot serve on port " + port, e);
            }
            RUNNING.put(port, standIn);
        }
        return standIn;
    }

    /** Stops the server and ends its listeners' streams. */
    public void stop() {
        synchronized (ShoutcastStandIn.class) {
            RUNNING.remove(port, this);
        }
        server.stop(0);
        executor.shutdownNow();
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            if ("/7.html".equals(exchange.getRequestURI().getPath())) {
                sendStats(exchange);
            }
            else {
                stream(exchange);
            }
        }
        finally {
            exchange.close();
        }
    }

    private void sendStats(HttpExchange exchange) throws IOException {
        String line = currentListeners.get() + ",1," + peakListeners.get() + "," + maxListeners + ","
                + listenerAddresses.size() + "," + bitrate + "," + song;
        byte[] body = ("<html><body>" + line + "</body></html>").getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/html");
        exchange.sendResponseHeaders(200, body.length);
        exchange.getResponseBody().write(body);
    }

    private void stream(HttpExchange exchange) {
        listenerAddresses.add(exchange.getRemoteAddress().getAddress().getHostAddress());
        peakListeners.accumulateAndGet(currentListeners.incrementAndGet(), Math::max);
        try {
            exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
            exchange.getResponseHeaders().set("icy-br", String.valueOf(bitrate));
            exchange.sendResponseHeaders(200, 0);
            OutputStream body = exchange.getResponseBody();
            // A tenth of a second of zero bytes at a time: bitrate kbps is bitrate * 125 bytes a second
            byte[] silence = new byte[Math.max(1, bitrate * 125 / 10)];
            while (true) {
                body.write(silence);
                body.flush();
                Thread.sleep(100);
            }
        }
        catch (IOException | InterruptedException e) {
            // The listener went away, or stop() ended the stream
        }
        finally {
            currentListeners.decrementAndGet();
        }
    }

    /** Runs one server per argument {@code port:bitrate:maxListeners:song} until killed. */
    public static void main(String[] args) {
        if (args.length == 0) {
            System.err.println("usage: java shoutcast.ShoutcastStandIn port:bitrate:maxListeners:song ...");
            System.exit(2);
        }
        for (String arg : args) {
            String[] parts = arg.split(":", 4);
            start(Integer.parseInt(parts[0]), Integer.parseInt(parts[1]), parts.length > 3 ? parts[3] : "", Integer.parseInt(parts[2]));
            System.out.println("Shoutcast stand-in on http://localhost:" + parts[0] + "/ (" + arg + ")");
        }
        // The server threads keep the JVM running
    }
}
