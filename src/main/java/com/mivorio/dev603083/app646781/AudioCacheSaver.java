/*
 * Handles each save request on IntentService's worker thread, in arrival order. It flattens the
 * map with writeToParcel and writes the marshalled bytes in one go, replacing the file's earlier
 * contents in private mode. AudioCacheLoader can then rebuild the map from the same file name.
 */
package com.mivorio.dev603083.app646781;

import android.app.IntentService;
import android.content.Intent;
import android.os.Parcel;

import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Writes the AUDIO_CACHE map of each intent to the app's private file named by FILENAME, and
 * broadcasts SAVED, or CANCELLED when the intent holds no map, or ERROR when writing fails.
 */
public class AudioCacheSaver extends IntentService {

	public AudioCacheSaver() {
		super("AudioCacheSaver");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String fileName = intent.getStringExtra("com.mivorio.dev603083.app646781.extra.FILENAME");
		// The map arrives already rebuilt from the intent's extras. A missing extra means there is
		// nothing to write.
		AudioCacheMap cache = intent.getParcelableExtra("com.mivorio.dev603083.app646781.extra.AUDIO_CACHE");
		if (cache == null) {
			broadcast("com.mivorio.dev603083.app646781.AudioCacheSaver.broadcast.CANCELLED", fileName);
			return;
		}
		Parcel parcel = Parcel.obtain();
		try {
			cache.writeToParcel(parcel, 0);
			FileOutputStream out = openFileOutput(fileName, MODE_PRIVATE);
			try {
				out.write(parcel.marshall());
			} finally {
				out.close();
			}
			broadcast("com.mivorio.dev603083.app646781.AudioCacheSaver.broadcast.SAVED", fileName);
		} catch (IOException e) {
			e.printStackTrace();
			broadcast("com.mivorio.dev603083.app646781.AudioCacheSaver.broadcast.ERROR", fileName);
		} finally {
			// The pooled Parcel is returned whether or not the write succeeded.
			parcel.recycle();
		}
	}

	private void broadcast(String action, String fileName) {
		Intent intent = new Intent(action);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev603083.app646781.extra.FILENAME", fileName);
		sendBroadcast(intent);
	}
}
