/*
 * Reads a track description off the main thread. doInBackground opens the first asset descriptor,
 * hands the stream to FileHtmlInfoTask.readDescription and closes it. onPostExecute then gives the
 * listener the result, which is null after an I/O failure.
 */
package com.mivorio.dev603083.app646781;

import android.content.res.AssetFileDescriptor;

import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the description from the ID3v2 tag of an audio file in the app's assets, as
 * {@link FileHtmlInfoTask} does for a uri.
 */
public class AssetInfoTask extends TrackInfoTask<AssetFileDescriptor, String> {
	private final FileHtmlInfoTask.OnFileInfoListener listener;

	public AssetInfoTask(FileHtmlInfoTask.OnFileInfoListener listener) {
		this.listener = listener;
	}

	@Override
	protected String doInBackground(AssetFileDescriptor... files) {
		try {
			InputStream in = files[0].createInputStream();
			try {
				return FileHtmlInfoTask.readDescription(in);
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
}
