/*
 * Runs on the IntentService worker thread, one intent at a time. onHandleIntent reads the item,
 * asset folder and type from extras and opens the audio source. On Android 10 and later it inserts
 * a media store row and writes through that row's uri; earlier versions write a file to external
 * storage and then insert a row that points at it. copy owns both streams and closes them. result
 * starts as the error broadcast and becomes the success one only after a uri is set as default, so
 * an IOException or a null insert ends in ERROR.
 */
package com.mivorio.dev603083.app646781;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Makes a track the default sound of one RingtoneManager type. The track's audio (an asset in
 * the AUDIO_FOLDER, a local file or a URL) is copied into the public folder the system keeps that
 * kind of sound in (Ringtones, Notifications or Alarms), added to the media store as that kind of
 * sound and set as the default. The outcome is broadcast as RINGTONE_SET or ERROR.
 */
public class SetRingtoneService extends IntentService {
	/**
	 * Extra keys read by onHandleIntent: the item is a Parcelable, the folder a string and the
	 * type an int.
	 */
	private static final String EXTRA_AUDIO_ITEM = "com.mivorio.dev603083.app646781.SetRingtoneService.AUDIO_ITEM";
	private static final String EXTRA_AUDIO_FOLDER = "com.mivorio.dev603083.app646781.SetRingtoneService.AUDIO_FOLDER";
	private static final String EXTRA_RINGTONE_TYPE = "com.mivorio.dev603083.app646781.SetRingtoneService.RINGTONE_TYPE";
	/**
	 * These two strings are used as the action of the outcome broadcast, which carries no extras.
	 */
	private static final String BROADCAST_RINGTONE_SET = "com.mivorio.dev603083.app646781.SetRingtoneService.RINGTONE_SET";
	private static final String BROADCAST_ERROR = "com.mivorio.dev603083.app646781.SetRingtoneService.ERROR";

	public SetRingtoneService() {
		super("SetRingtoneService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
		String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
		// A missing type falls back to TYPE_RINGTONE, which also selects the Ringtones folder
		// below.
		int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
		String result = BROADCAST_ERROR;
		try {
			InputStream in;
			// With a folder, an asset is looked up under it: folder "audio" and uri "a.mp3" open
			// "audio/a.mp3". Otherwise, a uri starting with "/" is a local file path and anything
			// else is opened as a URL.
			if (item.isAsset()) {
				in = getAssets().open(folder != null && folder.length() > 0 ? folder + "/" + item.uri : item.uri);
			} else {
				in = item.uri.startsWith("/") ? new FileInputStream(item.uri) : new URL(item.uri).openStream();
			}
			// The stored file is named after the uri's last path segment, e.g. "a.mp3" for
			// "audio/a.mp3".
			String name = Uri.parse(item.uri).getLastPathSegment();
			String soundFolder = type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS
					: type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS : Environment.DIRECTORY_RINGTONES;
			ContentValues values = new ContentValues();
			values.put(MediaStore.MediaColumns.TITLE, item.title);
			// The extension is the text after the last dot, lower-cased: "Song.MP3" gives "mp3".
			// For a name with no dot, lastIndexOf gives -1, so the whole name is used as the
			// extension.
			values.put(MediaStore.MediaColumns.MIME_TYPE, MimeTypeMap.getSingleton().getMimeTypeFromExtension(name.substring(name.lastIndexOf('.') + 1).toLowerCase()));
			// Exactly one kind flag matches type. If type is none of the three, all flags are
			// false, while the folder still falls back to Ringtones.
			values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
			values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
			values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
			values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
			Uri sound;
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
				// The media store makes the file in the folder it is given, and the audio is
				// written into it.
				values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
				values.put(MediaStore.MediaColumns.RELATIVE_PATH, soundFolder);
				// insert returns null on failure. In that case nothing is written, the source is
				// closed and result stays ERROR.
				sound = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
				if (sound != null) {
					copy(in, getContentResolver().openOutputStream(sound));
				} else {
					in.close();
				}
			} else {
				// Before Android 10 the file is written straight into the public folder. The copy
				// must therefore come before the insert that records its path in DATA.
				File dir = Environment.getExternalStoragePublicDirectory(soundFolder);
				dir.mkdirs();
				File file = new File(dir, name);
				copy(in, new FileOutputStream(file));
				values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
				sound = getContentResolver().insert(MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath()), values);
			}
			if (sound != null) {
				// Only a non-null uri reaches here, so a RINGTONE_SET broadcast always means a
				// default was set.
				RingtoneManager.setActualDefaultRingtoneUri(this, type, sound);
				result = BROADCAST_RINGTONE_SET;
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		// Sent once per intent whose handling finishes normally or through the caught IOException.
		sendBroadcast(new Intent(result));
	}

	/**
	 * Copies in 8 KB blocks until read returns -1. The finally block closes out, then in, on
	 * success or failure, so callers must not reuse either stream.
	 */
	private static void copy(InputStream in, OutputStream out) throws IOException {
		try {
			byte[] buffer = new byte[8192];
			for (int n = in.read(buffer); n != -1; n = in.read(buffer)) {
				out.write(buffer, 0, n);
			}
		} finally {
			out.close();
			in.close();
		}
	}
}
