package com.mivorio.dev603083.app646781;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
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
 * kind of sound in, added to the media store as that kind of sound and set as the default. The
 * outcome is broadcast as RINGTONE_SET or ERROR.
 */
public class SetRingtoneService extends IntentService {
	private static final String EXTRA_AUDIO_ITEM = "com.mivorio.dev603083.app646781.SetRingtoneService.AUDIO_ITEM";
	private static final String EXTRA_AUDIO_FOLDER = "com.mivorio.dev603083.app646781.SetRingtoneService.AUDIO_FOLDER";
	private static final String EXTRA_RINGTONE_TYPE = "com.mivorio.dev603083.app646781.SetRingtoneService.RINGTONE_TYPE";
	private static final String BROADCAST_RINGTONE_SET = "com.mivorio.dev603083.app646781.SetRingtoneService.RINGTONE_SET";
	private static final String BROADCAST_ERROR = "com.mivorio.dev603083.app646781.SetRingtoneService.ERROR";

	public SetRingtoneService() {
		super("SetRingtoneService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
		String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
		int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
		String result = BROADCAST_ERROR;
		try {
			InputStream in;
			if (item.isAsset()) {
				in = getAssets().open(folder != null && folder.length() > 0 ? folder + "/" + item.uri : item.uri);
			} else {
				in = item.uri.startsWith("/") ? new FileInputStream(item.uri) : new URL(item.uri).openStream();
			}
			File dir = Environment.getExternalStoragePublicDirectory(type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS
					: type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS : Environment.DIRECTORY_RINGTONES);
			dir.mkdirs();
			String name = Uri.parse(item.uri).getLastPathSegment();
			File file = new File(dir, name);
			OutputStream out = new FileOutputStream(file);
			try {
				byte[] buffer = new byte[8192];
				for (int n = in.read(buffer); n != -1; n = in.read(buffer)) {
					out.write(buffer, 0, n);
				}
			} finally {
				out.close();
				in.close();
			}

			String path = file.getAbsolutePath();
			ContentValues values = new ContentValues();
			values.put(MediaStore.MediaColumns.DATA, path);
			values.put(MediaStore.MediaColumns.TITLE, item.title);
			values.put(MediaStore.MediaColumns.MIME_TYPE, MimeTypeMap.getSingleton().getMimeTypeFromExtension(name.substring(name.lastIndexOf('.') + 1).toLowerCase()));
			values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
			values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
			values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
			values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
			Uri table = MediaStore.Audio.Media.getContentUriForPath(path);
			// A file set before is already in the media store; its old row is replaced.
			getContentResolver().delete(table, MediaStore.MediaColumns.DATA + "=?", new String[]{path});
			Uri sound = getContentResolver().insert(table, values);
			if (sound != null) {
				RingtoneManager.setActualDefaultRingtoneUri(this, type, sound);
				result = BROADCAST_RINGTONE_SET;
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		sendBroadcast(new Intent(result));
	}
}
