/*
 * Opens HTTP connections with optional headers and timeouts, checks the answer's media type, and
 * streams a body into a file in 8 KB chunks. Progress is reported after every chunk, and the
 * listener can stop the download there. A failed or stopped download deletes its partial file, and
 * the connection is disconnected once the download ends.
 */
package com.mivorio.dev603083.app646781;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;

/**
 * HTTP downloads to a file.
 */
public final class FileTransfer {

	/**
	 * Hears a download as it goes: after each chunk is written, onBytesWritten gets the chunk's
	 * size and onProgress the bytes read so far; onProgress returns true to stop the download.
	 */
	public interface ProgressListener {
		void onBytesWritten(long bytesWritten);

		boolean onProgress(long bytesRead);
	}

	private FileTransfer() {
	}

	/**
	 * Opens (does not connect) a connection to uri, asking for acceptHeader and sending userAgent
	 * when either is given.
	 */
	public static HttpURLConnection openConnection(String uri, String acceptHeader, String userAgent, int connectTimeout, int readTimeout) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) new URL(uri).openConnection();
		// A null value leaves the header unset.
		if (acceptHeader != null) {
			connection.setRequestProperty("Accept", acceptHeader);
		}
		if (userAgent != null) {
			connection.setRequestProperty("User-Agent", userAgent);
		}
		// Both timeouts are in milliseconds, and 0 means wait forever, as HttpURLConnection
		// defines.
		connection.setConnectTimeout(connectTimeout);
		connection.setReadTimeout(readTimeout);
		return connection;
	}

	/**
	 * True when the answer's media type (without its parameters) is one of the given types.
	 */
	public static boolean hasUnacceptableContentType(HttpURLConnection connection, Collection<String> unacceptableTypes) {
		String contentType = connection.getContentType();
		// An answer without a Content-Type header counts as acceptable.
		if (contentType == null) {
			return false;
		}
		// Drops the parameters and compares ignoring case. For example, "text/html; charset=UTF-8"
		// becomes "text/html".
		String mimeType = contentType.split(";")[0].trim();
		for (String type : unacceptableTypes) {
			if (type.equalsIgnoreCase(mimeType)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Writes the answer's body to file. An HTTP error status fails with an IOException naming it.
	 * A download that fails or that the listener stops leaves no file behind.
	 */
	public static void downloadToFile(HttpURLConnection connection, File file, ProgressListener listener) throws IOException {
		try {
			// getResponseCode connects and sends the request, so a connect failure is thrown here.
			int responseCode = connection.getResponseCode();
			if (responseCode >= 400) {
				throw new IOException("HTTP " + responseCode + " " + connection.getResponseMessage());
			}
			InputStream in = connection.getInputStream();
			OutputStream out = new FileOutputStream(file);
			boolean complete = false;
			try {
				byte[] buffer = new byte[8192];
				long bytesRead = 0;
				int count;
				boolean stopped = false;
				// onProgress sees the running total. For example, reads of 8192, 8192 and 3616
				// bytes give totals of 8192, 16384 and 20000.
				while (!stopped && (count = in.read(buffer)) != -1) {
					out.write(buffer, 0, count);
					bytesRead += count;
					listener.onBytesWritten(count);
					stopped = listener.onProgress(bytesRead);
				}
				// Only reaching the end of the stream without a stop counts as complete. An
				// exception skips this line and leaves complete false, so the file is deleted.
				complete = !stopped;
			} finally {
				in.close();
				out.close();
				if (!complete) {
					file.delete();
				}
			}
		} finally {
			// Runs on every path, including the HTTP error throw, so the connection is always
			// released.
			connection.disconnect();
		}
	}
}
