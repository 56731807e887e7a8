/*
 * Runs as an AsyncTask. doInBackground builds the status page URL from the stream URL, fetches the
 * page, takes the text between the body tags and parses it into a StreamMetadata. onPostExecute,
 * on the main thread, hands that result and the stream URL to the listener. The url field carries
 * the stream URL from the background step to onPostExecute.
 */
package com.mivorio.dev603083.app646781;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads the status page (/7.html) of the SHOUTcast server that sends a live stream. The page body
 * is one line: current listeners, stream status, peak listeners, max listeners, unique listeners,
 * bitrate and song title, separated by commas (the song title may hold commas itself). The
 * listener gets the stream uri with the status, or with {@link StreamMetadata#empty()} when the
 * page can't be read.
 */
public class StreamInfoTask extends TrackInfoTask<String, StreamMetadata> {
	/**
	 * DOTALL lets the body span lines, although the lines are joined without separators before
	 * matching.
	 */
	private static final Pattern BODY = Pattern.compile("<body>(.*)</body>", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

	public interface OnStreamInfoListener {
		void onStreamInfo(String url, StreamMetadata metadata);
	}

	private final OnStreamInfoListener listener;
	private String url;

	public StreamInfoTask(OnStreamInfoListener listener) {
		this.listener = listener;
	}

	@Override
	protected StreamMetadata doInBackground(String... urls) {
		url = urls[0];
		try {
			URL stream = new URL(url);
			// Keeps the stream's protocol, host and port and replaces the path: a stream on port
			// 8000 under /stream gives /7.html on port 8000. A URL without a port has port -1,
			// which means the protocol's default.
			HttpURLConnection connection = (HttpURLConnection) new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html").openConnection();
			// The server sends its pages to browsers only; any other client gets the stream.
			connection.setRequestProperty("User-Agent", "Mozilla/5.0");
			try {
				BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"));
				StringBuilder page = new StringBuilder();
				// readLine drops line breaks, so a body split over several lines is joined with
				// nothing between the parts.
				for (String line = reader.readLine(); line != null; line = reader.readLine()) {
					page.append(line);
				}
				Matcher body = BODY.matcher(page);
				if (body.find()) {
					// The limit of 7 keeps commas inside the song title: "5,1,9,100,7,128,A, B"
					// gives the title "A, B".
					String[] values = body.group(1).split(",", 7);
					if (values.length == 7) {
						// The title in values[6] is not trimmed, unlike the numbers. A non-number
						// in any of the first six fields throws NumberFormatException, which is
						// caught below and yields the empty value.
						return new StreamMetadata(Integer.parseInt(values[0].trim()), Integer.parseInt(values[1].trim()),
								Integer.parseInt(values[2].trim()), Integer.parseInt(values[3].trim()),
								Integer.parseInt(values[4].trim()), Integer.parseInt(values[5].trim()), values[6]);
					}
				}
			} finally {
				// Runs whether parsing returned early or threw.
				connection.disconnect();
			}
		} catch (IOException | NumberFormatException e) {
			e.printStackTrace();
		}
		// Every other path, including a missing body or fewer than seven fields, returns the
		// shared empty value, which callers detect by reference.
		return StreamMetadata.empty();
	}

	@Override
	protected void onPostExecute(StreamMetadata metadata) {
		listener.onStreamInfo(url, metadata);
	}
}
