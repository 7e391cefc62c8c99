package net.calsazo.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the podcast's host, which is not reachable here: an HTTP server on loopback that
 * serves the podcast's RSS feed at /feed.xml and each episode's audio at /episodes/N.mp3. The
 * app's feed address (res/values/podcast.xml) points at PORT on this machine.
 */
public class PodcastServer implements AutoCloseable {

    public static final int PORT = 18235;

    private static final class Response {
        final int status;
        final String contentType;
        final byte[] body;
        final int partDelayMillis;

        Response(int status, String contentType, byte[] body, int partDelayMillis) {
            this.status = status;
            this.contentType = contentType;
            this.body = body;
            this.partDelayMillis = partDelayMillis;
        }
    }

    private final HttpServer server;
    private final Map<String, Response> responses = new ConcurrentHashMap<>();
    private final List<String> episodes = new ArrayList<>();
    private String podcastTitle = "Podcast";

    public PodcastServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    /**
     * The address of path on this server.
     */
    public String url(String path) {
        return "http://localhost:" + server.getAddress().getPort() + path;
    }

    public void setTitle(String title) {
        podcastTitle = title;
        publishFeed();
    }

    /**
     * Adds an episode to the feed and serves its audio; returns the audio's address.
     */
    public synchronized String addEpisode(String title, String description, String pubDate, int durationSeconds, byte[] audio) {
        String path = "/episodes/" + (episodes.size() + 1) + ".mp3";
        serve(path, 200, "audio/mpeg", audio);
        episodes.add("<item><title>" + escape(title) + "</title>"
                + "<description>" + escape(description) + "</description>"
                + "<pubDate>" + escape(pubDate) + "</pubDate>"
                + "<itunes:duration>" + durationSeconds + "</itunes:duration>"
                + "<itunes:author>" + escape(podcastTitle) + "</itunes:author>"
                + "<enclosure url=\"" + url(path) + "\" length=\"" + audio.length + "\" type=\"audio/mpeg\"/>"
                + "</item>");
        publishFeed();
        return url(path);
    }

    /**
     * Answers requests for path with this status, type and body from now on.
     */
    public void serve(String path, int status, String contentType, byte[] body) {
        responses.put(path, new Response(status, contentType, body, 0));
    }

    /**
     * Like serve with status 200, but sends the body in 1 KiB parts partDelayMillis apart: a
     * download that stays running for a while.
     */
    public void serveSlowly(String path, String contentType, byte[] body, int partDelayMillis) {
        responses.put(path, new Response(200, contentType, body, partDelayMillis));
    }

    public void serve(String path, int status, String contentType, String body) {
        serve(path, status, contentType, body.getBytes(StandardCharsets.UTF_8));
    }

    private synchronized void publishFeed() {
        StringBuilder feed = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
                + "<rss version=\"2.0\" xmlns:itunes=\"http://www.itunes.com/dtds/podcast-1.0.dtd\"><channel>"
                + "<title>" + escape(podcastTitle) + "</title><description>" + escape(podcastTitle) + "</description>");
        for (String episode : episodes) {
            feed.append(episode);
        }
        feed.append("</channel></rss>");
        serve("/feed.xml", 200, "application/rss+xml", feed.toString());
    }

    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    private void handle(HttpExchange exchange) throws IOException {
        Response response = responses.get(exchange.getRequestURI().getPath());
        if (response == null) {
            response = new Response(404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8), 0);
        }
        exchange.getResponseHeaders().set("Content-Type", response.contentType);
        exchange.sendResponseHeaders(response.status, response.body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            for (int i = 0; i < response.body.length; i += 1024) {
                out.write(response.body, i, Math.min(1024, response.body.length - i));
                out.flush();
                try {
                    Thread.sleep(response.partDelayMillis);
                } catch (InterruptedException e) {
                    return;
                }
            }
        }
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
