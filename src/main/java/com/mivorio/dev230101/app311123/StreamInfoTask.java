package com.mivorio.dev230101.app311123;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads a live stream's listener figures from its SHOUTCAST server's status line, /7.html:
 * current listeners, stream status, peak, max, unique listeners, bitrate, song title.
 */
public class StreamInfoTask extends TrackInfoTask<String> {
    private static final int TIMEOUT_MILLIS = 10000;
    private static final int MAX_STATUS_BYTES = 16384;

    StreamInfoTask(TrackInfoListener listener) {
        super(listener);
    }

    @Override
    protected TrackInfo doInBackground(String... urls) {
        if (urls == null || urls.length == 0 || urls[0] == null) {
            return StreamMetadata.empty();
        }
        HttpURLConnection connection = null;
        try {
            URL stream = new URL(urls[0]);
            URL status = new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html");
            connection = (HttpURLConnection) status.openConnection();
            connection.setConnectTimeout(TIMEOUT_MILLIS);
            connection.setReadTimeout(TIMEOUT_MILLIS);
            // SHOUTCAST serves the status line only to browsers.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return StreamMetadata.empty();
            }
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            try (InputStream in = connection.getInputStream()) {
                byte[] buffer = new byte[4096];
                int count;
                while (!isCancelled() && body.size() < MAX_STATUS_BYTES && (count = in.read(buffer)) != -1) {
                    body.write(buffer, 0, count);
                }
            }
            return parseStatus(body.toString("UTF-8"));
        }
        catch (IOException | RuntimeException e) {
            return StreamMetadata.empty();
        }
        finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * The figures of a status page such as "<html><body>12,1,40,100,35,128,Artist - Song</body></html>";
     * empty() when it has fewer than seven fields or a figure is not a number. The song title may
     * itself hold commas.
     */
    static StreamMetadata parseStatus(String page) {
        String text = page.replaceAll("<[^>]*>", "").trim();
        String[] fields = text.split(",", 7);
        if (fields.length < 7) {
            return StreamMetadata.empty();
        }
        StreamMetadata metadata = new StreamMetadata();
        try {
            metadata.currentListeners = Integer.parseInt(fields[0].trim());
            metadata.online = Integer.parseInt(fields[1].trim());
            metadata.peakListeners = Integer.parseInt(fields[2].trim());
            metadata.maxListeners = Integer.parseInt(fields[3].trim());
            metadata.totalListeners = Integer.parseInt(fields[4].trim());
            metadata.bitrate = Integer.parseInt(fields[5].trim());
        }
        catch (NumberFormatException e) {
            return StreamMetadata.empty();
        }
        metadata.description = fields[6].trim();
        return metadata;
    }
}
