package com.melnolin.hasansadik;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

// Reads the Shoutcast status page /7.html beside a live stream's URL.
final class MetadataFetchTask extends TrackInfoTask<String, TrackMetadata>
{
  interface Listener
  {
    void onMetadataFetched(TrackMetadata metadata);

    // url is the stream's; code is -1 when the page cannot be read, -3 when it is not in the 7.html format.
    void onFetchFailed(String url, int code);
  }

  private static final Pattern BODY = Pattern.compile("(?is)<body[^>]*>(.*?)</body>");

  private final Listener listener;
  private String url;
  /**
   * Stays 0 when the page is read and parsed, which is what onPostExecute tests.
   */
  private int code;

  MetadataFetchTask(Listener listener)
  {
    this.listener = listener;
  }

  @Override
  protected TrackMetadata doInBackground(String... params)
  {
    url = params[0];
    StringBuilder html = new StringBuilder();

    try
    {
      URL streamUrl = new URL(url);
      // Only the protocol, host and port are kept, so the stream's own path and query are dropped.
      // A port of -1 (none in the URL) means the protocol's default port.
      HttpURLConnection connection = (HttpURLConnection) new URL(streamUrl.getProtocol(),
          streamUrl.getHost(), streamUrl.getPort(), "/7.html").openConnection();
      // Shoutcast servers send the page only to browsers; to others they send the stream.
      connection.setRequestProperty("User-Agent", "Mozilla/5.0");

      try
      {
        BufferedReader reader = new BufferedReader(
            new InputStreamReader(connection.getInputStream(), "UTF-8"));

        // readLine strips line breaks, so the lines are joined with nothing between them.
        for (String line = reader.readLine(); line != null; line = reader.readLine())
        {
          html.append(line);
        }
      }
      finally
      {
        connection.disconnect();
      }
    }
    catch (IOException e)
    {
      code = -1;
      return TrackMetadata.empty();
    }

    // A page with no body tag is parsed whole.
    Matcher body = BODY.matcher(html);
    // current listeners, stream status, peak, max, unique listeners, bitrate, song title (may hold commas)
    String[] fields = (body.find() ? body.group(1) : html.toString()).trim().split(",", 7);

    try
    {
      return new TrackMetadata(Integer.parseInt(fields[0].trim()), Integer.parseInt(fields[1].trim()),
          Integer.parseInt(fields[2].trim()), Integer.parseInt(fields[3].trim()),
          Integer.parseInt(fields[4].trim()), Integer.parseInt(fields[5].trim()), fields[6].trim());
    }
    catch (NumberFormatException | ArrayIndexOutOfBoundsException e)
    {
      code = -3;
      return TrackMetadata.empty();
    }
  }

  @Override
  protected void onPostExecute(TrackMetadata metadata)
  {
    // On failure the listener gets onFetchFailed and then still gets onMetadataFetched, with empty
    // metadata.
    if (code != 0)
    {
      listener.onFetchFailed(url, code);
    }

    listener.onMetadataFetched(metadata);
  }
}
