package com.alroria.maha;

import android.os.AsyncTask;
import android.text.Html;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads the SHOUTcast statistics page /7.html from a live stream's host. Its body, inside
 * &lt;html&gt;&lt;body&gt;, is
 * CURRENTLISTENERS,STREAMSTATUS,PEAKLISTENERS,MAXLISTENERS,UNIQUELISTENERS,BITRATE,SONGTITLE.
 * The listener gets ListenerStats.empty() when the page cannot be read or parsed.
 */
final class StreamInfoTask extends AsyncTask<String, Void, ListenerStats> implements TrackInfoLoader {
    private final MetadataListener listener;

    StreamInfoTask(MetadataListener listener) {
        this.listener = listener;
    }

    @Override
    protected ListenerStats doInBackground(String... uris) {
        try {
            URL stream = new URL(uris[0]);
            URL statsUrl = new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html");
            HttpURLConnection connection = (HttpURLConnection) statsUrl.openConnection();
            // SHOUTcast servers answer /7.html only to browsers; other clients get the stream.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            String page;
            try {
                InputStream in = connection.getInputStream();
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buffer = new byte[1024];
                int count;
                while ((count = in.read(buffer)) != -1) {
                    bytes.write(buffer, 0, count);
                }
                in.close();
                page = bytes.toString("UTF-8");
            } finally {
                connection.disconnect();
            }

            // Drop the markup; the song title may itself hold commas, so it takes the rest.
            String[] fields = Html.fromHtml(page).toString().trim().split(",", 7);
            if (fields.length < 7) {
                return ListenerStats.empty();
            }
            return new ListenerStats(
                    Integer.parseInt(fields[0].trim()),
                    Integer.parseInt(fields[1].trim()),
                    Integer.parseInt(fields[2].trim()),
                    Integer.parseInt(fields[3].trim()),
                    Integer.parseInt(fields[4].trim()),
                    Integer.parseInt(fields[5].trim()),
                    fields[6].trim());
        } catch (IOException e) {
            return ListenerStats.empty();
        } catch (NumberFormatException e) {
            return ListenerStats.empty();
        }
    }

    @Override
    protected void onPostExecute(ListenerStats stats) {
        listener.onStatsLoaded(stats);
    }
}
