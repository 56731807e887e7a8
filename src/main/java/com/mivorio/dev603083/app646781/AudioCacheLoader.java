/*
 * Runs on IntentService's worker thread, one intent at a time. It reads the named private file
 * whole into memory, unmarshalls the bytes into a Parcel, rebuilds an AudioCacheMap through its
 * CREATOR, and reports the outcome by broadcast. It reads the format that AudioCacheSaver writes,
 * so both depend on the same AudioCacheMap parcel layout.
 */
package com.mivorio.dev603083.app646781;

import android.app.IntentService;
import android.content.Intent;
import android.os.Parcel;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the map that AudioCacheSaver wrote to the app's private file named by FILENAME, and
 * broadcasts LOADED with it as AUDIO_CACHE, or CANCELLED when there is no such file (nothing was
 * saved yet), or ERROR when reading fails.
 */
public class AudioCacheLoader extends IntentService {

	public AudioCacheLoader() {
		super("AudioCacheLoader");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String fileName = intent.getStringExtra("com.mivorio.dev603083.app646781.extra.FILENAME");
		Parcel parcel = Parcel.obtain();
		try {
			ByteArrayOutputStream data = new ByteArrayOutputStream();
			FileInputStream in = openFileInput(fileName);
			try {
				byte[] buffer = new byte[8192];
				int count;
				while ((count = in.read(buffer)) != -1) {
					data.write(buffer, 0, count);
				}
			} finally {
				in.close();
			}
			byte[] bytes = data.toByteArray();
			parcel.unmarshall(bytes, 0, bytes.length);
			// Reading must start at the first byte written, so the position is set back to 0 after
			// unmarshall.
			parcel.setDataPosition(0);
			AudioCacheMap cache = AudioCacheMap.CREATOR.createFromParcel(parcel);
			Intent loaded = broadcastIntent("com.mivorio.dev603083.app646781.AudioCacheLoader.broadcast.LOADED", fileName);
			loaded.putExtra("com.mivorio.dev603083.app646781.extra.AUDIO_CACHE", cache);
			sendBroadcast(loaded);
		} catch (FileNotFoundException e) {
			sendBroadcast(broadcastIntent("com.mivorio.dev603083.app646781.AudioCacheLoader.broadcast.CANCELLED", fileName));
		} catch (IOException e) {
			e.printStackTrace();
			sendBroadcast(broadcastIntent("com.mivorio.dev603083.app646781.AudioCacheLoader.broadcast.ERROR", fileName));
		} finally {
			// The pooled Parcel is returned on every path, failures included.
			parcel.recycle();
		}
	}

	private Intent broadcastIntent(String action, String fileName) {
		Intent intent = new Intent(action);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Every outcome carries the file name, so a receiver can tell which cache file it
		// concerns.
		intent.putExtra("com.mivorio.dev603083.app646781.extra.FILENAME", fileName);
		return intent;
	}
}
