package com.zensarel.KissFM.Appleton;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads the Shoutcast v1 statistics page of a stream's server, {@code <scheme>://<host>:<port>/7.html},
 * whose body is one line {@code current,status,peak,max,unique,bitrate,song} inside HTML tags.
 * Executed with the stream URL.
 */
class ShoutcastInfoLoader extends TrackInfoLoader<String, TrackStats> {
    /** The page is not a statistics page. */
    static final int STATUS_BAD_PAGE = -1;
    /** The server could not be reached or read. */
    static final int STATUS_IO_ERROR = -2;
    /** The server answered with an HTTP error status. */
    static final int STATUS_HTTP_ERROR = -3;

    private static final int STATUS_OK = 0;
    private static final int TIMEOUT_MS = 10000;
    // A statistics page is one short line; whatever follows this is not read
    private static final int MAX_PAGE_CHARS = 8192;

    /**
     * Receives the stats (TrackStats.empty() on failure), after the failure's status and the stream
     * URL when the page could not be read.
     */
    interface Listener {
        void onStatsLoaded(TrackStats stats);

        void onStatusChanged(String path, int status);
    }

    private final Listener listener;
    private String url;
    private int status = STATUS_OK;

    ShoutcastInfoLoader(Listener listener) {
        this.listener = listener;
    }

    @Override
    protected TrackStats doInBackground(String... urls) {
        url = urls[0];
        HttpURLConnection connection = null;
        try {
            URL stream = new URL(url);
            connection = (HttpURLConnection) new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html").openConnection();
            // Shoutcast servers send the page, not the stream, to browsers
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                status = STATUS_HTTP_ERROR;
                return TrackStats.empty();
            }
            TrackStats stats = parse(readPage(connection));
            if (stats == null) {
                status = STATUS_BAD_PAGE;
                return TrackStats.empty();
            }
            return stats;
        }
        catch (IOException | RuntimeException e) {
            // Unreachable server, or a URL that is not http(s)
            status = STATUS_IO_ERROR;
            return TrackStats.empty();
        }
        finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    @Override
    protected void onPostExecute(TrackStats stats) {
        // Not called once the task is cancelled
        if (status != STATUS_OK) {
            listener.onStatusChanged(url, status);
        }
        listener.onStatsLoaded(stats);
    }

    private static String readPage(HttpURLConnection connection) throws IOException {
        try (Reader reader = new InputStreamReader(connection.getInputStream(), "UTF-8")) {
            char[] page = new char[MAX_PAGE_CHARS];
            int length = 0;
            int count;
            while (length < page.length && (count = reader.read(page, length, page.length - length)) != -1) {
                length += count;
            }
            return new String(page, 0, length);
        }
    }

    /** The stats in the page, or null when its text is not six numbers and the song. */
    private static TrackStats parse(String page) {
        // The song may contain commas, so it takes whatever follows the sixth one
        String[] fields = page.replaceAll("<[^>]*>", "").trim().split(",", 7);
        if (fields.length < 7) {
            return null;
        }
        try {
            int[] numbers = new int[6];
            for (int i = 0; i < numbers.length; i++) {
                numbers[i] = Integer.parseInt(fields[i].trim());
            }
            return new TrackStats(numbers[0], numbers[1], numbers[2], numbers[3], numbers[4], numbers[5], fields[6].trim());
        }
        catch (NumberFormatException e) {
            return null;
        }
    }
}
