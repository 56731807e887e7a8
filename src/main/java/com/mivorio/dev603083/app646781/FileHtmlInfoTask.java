/*
 * A task that opens a local file or a URL in the background and reads its ID3v2 tag with
 * readDescription. It passes the comment text, or null, to the listener in onPostExecute. The
 * stream is always closed after reading.
 */
package com.mivorio.dev603083.app646781;

import java.io.DataInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

/**
 * Reads the description that an audio file carries in its ID3v2 tag (the text of the first
 * comment frame, COMM). The uri is a local path or a URL. The listener gets null when the file
 * has no such tag or can't be read.
 */
public class FileHtmlInfoTask extends TrackInfoTask<String, String> {
	/**
	 * Indexed by the comment frame's encoding byte: values 0 to 3 map to these charsets, and any
	 * other value makes the frame be skipped.
	 */
	private static final String[] CHARSETS = {"ISO-8859-1", "UTF-16", "UTF-16BE", "UTF-8"};

	public interface OnFileInfoListener {
		void onFileInfo(String description);
	}

	private final OnFileInfoListener listener;

	public FileHtmlInfoTask(OnFileInfoListener listener) {
		this.listener = listener;
	}

	@Override
	protected String doInBackground(String... uris) {
		try {
			// A path that starts with "/" is read from disk; anything else is opened as a URL.
			InputStream in = uris[0].startsWith("/") ? new FileInputStream(uris[0]) : new URL(uris[0]).openStream();
			try {
				return readDescription(in);
			} finally {
				in.close();
			}
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
	}

	@Override
	protected void onPostExecute(String description) {
		listener.onFileInfo(description);
	}

	/**
	 * Walks the frames of the ID3v2.3 or v2.4 tag at the start of the stream. A v2.4 frame size is
	 * syncsafe (7 bits a byte), a v2.3 one is a plain 32-bit number. A comment frame holds the
	 * text encoding, a language, a short description ended by a zero (two in UTF-16), then the
	 * text.
	 */
	static String readDescription(InputStream in) throws IOException {
		DataInputStream data = new DataInputStream(in);
		byte[] header = new byte[10];
		data.readFully(header);
		if (header[0] != 'I' || header[1] != 'D' || header[2] != '3') {
			return null;
		}
		// The tag size comes from header bytes 6 to 9 as a syncsafe number and does not include
		// the 10-byte header.
		byte[] tag = new byte[syncsafe(header, 6)];
		data.readFully(tag);
		int pos = 0;
		// The walk stops at padding, where a zero byte stands in place of a frame id, or when
		// fewer than 10 bytes remain for a frame header.
		while (pos + 10 <= tag.length && tag[pos] != 0) {
			// header[3] is the major version. The frame size sits at bytes 4 to 7 of the frame's
			// 10-byte header, after the 4-byte id and before 2 flag bytes.
			int size = header[3] >= 4 ? syncsafe(tag, pos + 4) : (tag[pos + 4] & 0xff) << 24 | (tag[pos + 5] & 0xff) << 16 | (tag[pos + 6] & 0xff) << 8 | (tag[pos + 7] & 0xff);
			int start = pos + 10;
			// Clamped so that a frame size running past the tag cannot read beyond it.
			int end = Math.min(start + size, tag.length);
			if (new String(tag, pos, 4, "ISO-8859-1").equals("COMM") && start < end && tag[start] >= 0 && tag[start] < CHARSETS.length) {
				// Encodings 1 and 2 are UTF-16, whose terminator is two zero bytes; the other
				// encodings end with a single zero.
				int width = tag[start] == 1 || tag[start] == 2 ? 2 : 1;
				// Skips the encoding byte and the 3-byte language code to reach the short
				// description.
				int textStart = start + 4;
				while (textStart + width <= end && (tag[textStart] != 0 || tag[textStart + width - 1] != 0)) {
					textStart += width;
				}
				// Steps over the terminator. If no terminator was found, textStart ends at or past
				// end and the result is an empty string.
				textStart += width;
				return textStart < end ? new String(tag, textStart, end - textStart, CHARSETS[tag[start]]).trim() : "";
			}
			pos = start + size;
		}
		return null;
	}

	/**
	 * Each of the 4 bytes carries 7 bits. For example, bytes 00 00 02 01 give 2*128+1 = 257.
	 */
	private static int syncsafe(byte[] bytes, int offset) {
		return (bytes[offset] & 0x7f) << 21 | (bytes[offset + 1] & 0x7f) << 14 | (bytes[offset + 2] & 0x7f) << 7 | (bytes[offset + 3] & 0x7f);
	}
}
