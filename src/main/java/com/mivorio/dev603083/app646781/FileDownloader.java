/*
 * Downloads one URI per queued intent on the IntentService worker thread, saving it to a path or
 * into a directory under a guessed name, and reports each stage as a broadcast: DOWNLOADING,
 * PROGRESS, ERROR, CANCELLED or DOWNLOADED. onHandleIntent reads the extras, downloadFile holds a
 * wifi lock while FileTransfer opens the connection and writes the file, and ProgressReporter
 * turns FileTransfer callbacks into PROGRESS broadcasts. Cancellation arrives on the main thread
 * through onStartCommand or onDestroy, which set the volatile cancelled flags that the worker
 * reads. currentUri is shared so a cancel request can be matched against the download in progress.
 */
package com.mivorio.dev603083.app646781;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Collection;

public class FileDownloader extends IntentService {
	/**
	 * Written on the main thread by onStartCommand and onDestroy and read on the worker thread
	 * after the download, so it must stay volatile for the change to be seen.
	 */
	private volatile boolean cancelled;
	/**
	 * Replaced for every download; the cancel paths flag the current instance so the transfer that
	 * is running sees the request.
	 */
	volatile ProgressReporter progressReporter;
	/**
	 * URI of the latest handled intent; cancel requests that name a URI are compared against it.
	 */
	private volatile String currentUri;

	public FileDownloader() {
		super("FileDownloader");
	}

	private final class ProgressReporter implements FileTransfer.ProgressListener {
		private long totalBytes;
		private String fromUri;
		volatile boolean cancelled;

		ProgressReporter(String fromUri) {
			this.fromUri = fromUri;
		}

		@Override
		public final void onBytesWritten(long bytesWritten) {
			// TOTAL_BYTES is the download's full length, taken from the connection (0 or less when
			// the server gives none), so the chunk sizes are not needed here.
		}

		@Override
		public final boolean onProgress(long bytesRead) {
			// Once cancelled, PROGRESS broadcasts stop, and the flag itself is returned to
			// FileTransfer; a broadcast carries, for example, 512 bytes read of a 2048-byte total.
			if (!cancelled)
				broadcastProgress(fromUri, bytesRead, totalBytes);
			return cancelled;
		}
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// A cancel is handled in onStartCommand; it is no download of its own.
		if ("com.mivorio.dev603083.app646781.FileDownloader.action.CANCEL".equals(intent.getAction()))
			return;
		// Stored before the validity check so that both the cancel matching and the error
		// broadcast below can use it, even when it is null.
		currentUri = intent.getStringExtra("com.mivorio.dev603083.app646781.extra.FROM_URI");
		String toPath = intent.getStringExtra("com.mivorio.dev603083.app646781.extra.TO_PATH");
		String acceptHeader = intent.getStringExtra("com.mivorio.dev603083.app646781.extra.ACCEPT_HEADER");
		ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra("com.mivorio.dev603083.app646781.extra.UNACCEPTABLE_MIME_TYPES");
		// When the extra is absent, an existing file is overwritten.
		boolean downloadOverwrite = intent.getBooleanExtra("com.mivorio.dev603083.app646781.extra.OVERWRITE", true);

		if (currentUri != null && toPath != null) {
			File downloadedFile = downloadFile(currentUri, toPath, acceptHeader, unacceptableMimeTypes, downloadOverwrite);
			// The cancelled check comes first, so a cancelled download reports CANCELLED even
			// though a file object may have come back.
			if (cancelled)
				broadcastCancelled(currentUri);
			else if (downloadedFile != null) {
				boolean autoplay = intent.getBooleanExtra("com.mivorio.dev603083.app646781.extra.AUTOPLAY", false);
				broadcastDownloaded(currentUri, downloadedFile.getAbsolutePath(), autoplay);
			}
		} else
			broadcastError(currentUri, getString(R.string.error_invalid_parameters));
	}

	/**
	 * Returns the destination file, or null after an IOException; if the file exists and overwrite
	 * is false, the existing file is returned without any network access.
	 */
	private File downloadFile(String fromUri, String toPath, String acceptHeader, Collection<String> unacceptableTypes, boolean overwrite) {
		File result = null;
		if (fromUri != null && toPath != null) {
			File saveDest = new File(toPath);
			// For example, toPath "/sdcard/Music" with a URI ending in "song.mp3" becomes
			// "/sdcard/Music/song.mp3".
			if (saveDest.isDirectory()) { // destination is a directory; we need to guess at the filename
				String fileName = URLUtil.guessFileName(fromUri, null, null);
				if (fileName != null)
					saveDest = new File(saveDest, fileName);
				else
					throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
			}

			// Download unless the file already exists and overwriting is off
			if (overwrite || !saveDest.exists()) {
				// Keep the wifi connection alive during the download, so we use a wifi lock.
				WifiManager.WifiLock wifiLock = ((WifiManager)getSystemService(Context.WIFI_SERVICE)).createWifiLock(WifiManager.WIFI_MODE_FULL, "Mivorio-FileDownloader");
				try {
					if (wifiLock != null) {
						// Without reference counting, a single release frees the lock however many
						// times it was acquired.
						wifiLock.setReferenceCounted(false);
						try {
							wifiLock.acquire();
						} catch (UnsupportedOperationException e) {
							e.printStackTrace();
						}
					}

					// send broadcast so caller will know we started
					broadcastDownloading(fromUri, saveDest.getAbsolutePath());

					// A fresh reporter starts uncancelled, so a cancel flag from an earlier
					// download does not carry over.
					progressReporter = new ProgressReporter(fromUri);
					if (fromUri == null)
						throw new IllegalArgumentException("spec cannot be null");
					HttpURLConnection connection = FileTransfer.openConnection(fromUri, acceptHeader, null, 30000, 60000);
					if (connection != null) {
						// The content type is checked before any bytes are written;
						// FileNotFoundException is an IOException, so it reaches the catch below
						// and becomes an ERROR broadcast.
						if (unacceptableTypes != null && FileTransfer.hasUnacceptableContentType(connection, unacceptableTypes))
							throw new FileNotFoundException("Unacceptable content-type.");
						// HttpURLConnection reports -1 when the length is unknown, and that value
						// is passed through as totalBytes.
						progressReporter.totalBytes = connection.getContentLength();
						FileTransfer.downloadToFile(connection, saveDest, progressReporter);
					}

					result = saveDest;
				} catch (IOException e) {
					e.printStackTrace();
					result = null;
					broadcastError(fromUri, e.getMessage());
				} finally {
					// release the lock
					if (wifiLock != null && wifiLock.isHeld())
						wifiLock.release();
				}
			} else
				result = saveDest;
		}
		return result;
	}

	@Override
	public void onDestroy() {
		cancelled = true;
		if (progressReporter != null)
			progressReporter.cancelled = true;
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			// in case anyone sends us a command to stop ...
			String action = intent.getAction();
			if (action != null && action.equals("com.mivorio.dev603083.app646781.FileDownloader.action.CANCEL")) {
				// only if no URI is given or it matches the current download
				String cancelUri = intent.getStringExtra("com.mivorio.dev603083.app646781.extra.FROM_URI");
				// A request without FROM_URI cancels whatever is running; a non-empty URI must
				// equal currentUri, and an empty string matches nothing.
				if (cancelUri == null || (cancelUri.length() > 0 && cancelUri.equals(currentUri))) {
					cancelled = true;
					if (progressReporter != null)
						progressReporter.cancelled = true;
					// CANCELLED goes out at once, while the worker notices the flags at its next
					// progress callback.
					broadcastCancelled(currentUri);
					stopSelf();
				}
			}
		}

		// The cancel intent is still queued by the superclass, and onHandleIntent returns early
		// for it.
		return super.onStartCommand(intent, flags, startId);
	}

	// Broadcast when a download has begun.
	private void broadcastDownloading(String fromUri, String toPath) {
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev603083.app646781.FileDownloader.broadcast.DOWNLOADING");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev603083.app646781.extra.FROM_URI", fromUri);
		intent.putExtra("com.mivorio.dev603083.app646781.extra.TO_PATH", toPath);
		sendBroadcast(intent);
	}

	// Broadcast each time more data has been downloaded.
	private void broadcastProgress(String fromUri, long bytesDownloaded, long totalBytes) {
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev603083.app646781.FileDownloader.broadcast.PROGRESS");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev603083.app646781.extra.FROM_URI", fromUri);
		intent.putExtra("com.mivorio.dev603083.app646781.extra.PROGRESS_BYTES", bytesDownloaded);
		intent.putExtra("com.mivorio.dev603083.app646781.extra.TOTAL_BYTES", totalBytes);
		sendBroadcast(intent);
	}

	// Broadcast if there's an error downloading.
	private void broadcastError(String fromUri, String message) {
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev603083.app646781.FileDownloader.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev603083.app646781.extra.FROM_URI", fromUri);
		intent.putExtra("com.mivorio.dev603083.app646781.extra.ERROR_MESSAGE", message);
		sendBroadcast(intent);
	}

	// Broadcast if download has been cancelled.
	private void broadcastCancelled(String uri) {
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev603083.app646781.FileDownloader.broadcast.CANCELLED");
		intent.putExtra("com.mivorio.dev603083.app646781.extra.FROM_URI", uri);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		sendBroadcast(intent);
	}

	// Broadcast once a file has been downloaded.
	private void broadcastDownloaded(String fromUri, String toPath, boolean autoplay) {
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev603083.app646781.FileDownloader.broadcast.DOWNLOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev603083.app646781.extra.FROM_URI", fromUri);
		intent.putExtra("com.mivorio.dev603083.app646781.extra.TO_PATH", toPath);
		intent.putExtra("com.mivorio.dev603083.app646781.extra.AUTOPLAY", autoplay);
		sendBroadcast(intent);
	}
}
