/*
 * Keeps a map of audio download state keyed by source URI, and runs downloads, cache saving and
 * cache loading by starting other services and listening for their result broadcasts. Most
 * CacheSource calls are forwarded to the current map, with neutral defaults when it is null.
 * download hands work to FileDownloader, whose broadcasts update the item's status and are sent
 * out again under this service's own actions. The map itself is written by AudioCacheSaver and
 * replaced wholesale by AudioCacheLoader. The saving, loading and pending file fields put these in
 * order, so a switch to another file saves the old one before the new one loads.
 */
package com.mivorio.dev603083.app646781;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.IBinder;

import com.mivorio.dev603083.app646781.CacheItem.CacheStatus;
import com.mivorio.dev603083.app646781.DeleteFileTask.DeleteCallback;

import java.io.File;
import java.util.ArrayList;

/**
 * Acts as a CacheSource itself by delegating to the cache field, so clients that bind to it can
 * read and update item state directly.
 */
public class AudioCacheService extends Service implements CacheSource {
    /**
     * Used by the SAVE_CACHE and LOAD_CACHE actions when the intent carries no file name.
     */
    private final static String DEFAULT_CACHE_FILE = "com.mivorio.dev603083.app646781_cache.dat";
	private FileDownloaderReceiver downloaderReceiver;
	private AudioCacheSaverReceiver saverReceiver;
	private AudioCacheLoaderReceiver loaderReceiver;
	/**
	 * The map that every delegate reads; it is swapped for the parceled map from a LOADED
	 * broadcast and set to null in onDestroy.
	 */
	private CacheSource cache = new AudioCacheMap();
	/**
	 * Outside observer; each status change reaches it after the matching STATUS_CHANGE broadcast
	 * has been sent.
	 */
	private CacheListener listener;
	private boolean saving;
	private boolean loading;
    /**
     * Path of the save in progress, or empty; a saver reply is acted on only when its file name
     * equals this value.
     */
    private String savingFile;
    /**
     * Path of the load in progress; it also stops the same file from being loaded twice at once.
     */
    private String loadingFile;
	/**
	 * File whose contents the live map stands for; setActiveFile saves to it before switching
	 * away, and onDestroy saves to it.
	 */
	private String loadedFile = "";
	/**
	 * File to load once the running save ends, set by setActiveFile.
	 */
	private String pendingFile = "";
	private final Handler handler = new Handler();
	
	@Override
	public final CacheItem getItem(final String key) {
		// Without a map, lookups fall back to empty values: an empty item, empty paths, false, -1
		// progress or NONE status.
		return (cache != null ? cache.getItem(key) : CacheItem.empty());
	}
	
    @Override
	public final String getCachePath() {
		return (cache != null ? cache.getCachePath() : "");
	}
	
	@Override
	public final void setListener(final CacheListener listener) {
		this.listener = listener;
	}
	
	@Override
	public final void setProgress(final String key, int progress) {
        if (cache != null) {
            cache.setProgress(key, progress);
        }
	}
	
	@Override
	public final void setProgressStatus(final String key, final int progress, final CacheStatus status) {
        if (cache != null) {
            cache.setProgressStatus(key, progress, status);
        }
	}
	
	@Override
	public final void setStatus(final String key, final CacheStatus status) {
        if (cache != null) {
            cache.setStatus(key, status);
        }
	}
	
	@Override
	public final void setFilePath(final String key, final String filePath) {
        if (cache != null) {
            cache.setFilePath(key, filePath);
        }
	}
	
	@Override
	public final void setComplete(final String key, final boolean complete) {
        if (cache != null) {
            cache.setComplete(key, complete);
        }
	}
	
	/**
	 * Returns true when a download was started or the file is already cached, and false for an
	 * empty URI, a missing map or no network.
	 */
	public final boolean download(final String fromUri, final boolean overwrite, final boolean autoPlay) {
		if (cache == null || fromUri == null || fromUri.length() <= 0) {
			return false;
		} 
		// A download is needed when overwrite is asked for, the URI is not yet cached, or its
		// target file is gone from disk. For example, overwrite false, cached true and file
		// present goes to ALREADY_IN_CACHE, but the same item whose file was removed is fetched
		// again.
		if ((overwrite || !cache.isCached(fromUri)) || (!new File(cache.getTargetPath(fromUri)).exists())) {
			if (NetworkChecker.isAvailable()) {
				// Setting QUEUED first makes the map report a status change, which the listener
				// set in onCreate broadcasts; the cache folder is then created so the downloader
				// has somewhere to write.
				cache.setStatus(fromUri, CacheStatus.QUEUED);
				(new File(cache.getCachePath())).mkdirs();
				// The path is created once and stored on the item, so the later getTargetPath
				// calls return that same path.
				final String toPath = cache.createTargetPath(fromUri);
				cache.setFilePath(fromUri, toPath);
				final Intent downloaderIntent = new Intent(AudioCacheService.this, FileDownloader.class);
				downloaderIntent.putExtra("com.mivorio.dev603083.app646781.extra.FROM_URI", fromUri);
				downloaderIntent.putExtra("com.mivorio.dev603083.app646781.extra.TO_PATH", cache.getTargetPath(fromUri));
				downloaderIntent.putExtra("com.mivorio.dev603083.app646781.extra.ACCEPT_HEADER", "audio/*");
				downloaderIntent.putExtra("com.mivorio.dev603083.app646781.extra.AUTOPLAY", autoPlay);
				downloaderIntent.putExtra("com.mivorio.dev603083.app646781.extra.OVERWRITE", overwrite);
				// The downloader is told to reject text/html responses, so an HTML page served at
				// an audio URI is not stored as audio.
				final ArrayList<String> unacceptableMimeTypes = new ArrayList<String>();
				unacceptableMimeTypes.add("text/html");
				downloaderIntent.putStringArrayListExtra("com.mivorio.dev603083.app646781.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);
				this.startService(downloaderIntent);
				return true;
		    }
        } else {
            // Marks the item READY and tells listeners the file exists at its target path, passing
            // autoPlay along as a finished download would.
            cache.setStatus(fromUri, CacheStatus.READY);
            final Intent intent = new Intent();
            intent.setAction("com.mivorio.dev603083.app646781.AudioCache.broadcast.ALREADY_IN_CACHE");
            intent.addCategory("android.intent.category.DEFAULT");
            intent.putExtra("com.mivorio.dev603083.app646781.extra.FROM_URI", fromUri);
            intent.putExtra("com.mivorio.dev603083.app646781.extra.TO_PATH", cache.getTargetPath(fromUri));
            intent.putExtra("com.mivorio.dev603083.app646781.extra.AUTOPLAY", autoPlay);
            sendBroadcast(intent);
            return true;
        }
        // Reached only when a download was needed but no network was found; the item status is
        // left unchanged.
        return false;
	}
	
	/**
	 * Sends a generic ERROR with an empty FILE extra, used when no message is at hand.
	 */
	final void broadcastError() {
		final Intent intent = new Intent();
		intent.setAction("com.mivorio.dev603083.app646781.AudioCache.broadcast.ERROR");
		intent.addCategory("android.intent.category.DEFAULT");
		intent.putExtra("com.mivorio.dev603083.app646781.extra.FILE", "");
		sendBroadcast(intent);
	}
	
	/**
	 * Called for every status change of the map; the status travels as its enum name.
	 */
	final void broadcastStatus(final String key, final CacheStatus status) {
		final Intent intent = new Intent();
		intent.setAction("com.mivorio.dev603083.app646781.AudioCache.broadcast.STATUS_CHANGE");
		intent.addCategory("android.intent.category.DEFAULT");
		intent.putExtra("com.mivorio.dev603083.app646781.extra.STATUS", status.name());
		intent.putExtra("com.mivorio.dev603083.app646781.extra.FILE", key);
		sendBroadcast(intent);
	}
	
	@Override
	public final boolean isTracked(final String key) {
		return (cache != null ? cache.isTracked(key) : false);
	}
	
	@Override
	public final boolean isCached(final String key) {
		return (cache != null ? cache.isCached(key) : false);
	}
	
	@Override
	public final int getProgress(final String key) {
		return (cache != null ? cache.getProgress(key) : -1);
	}
	
	@Override
	public final CacheStatus getStatus(final String key) {
		return (cache != null ? cache.getStatus(key) : CacheStatus.NONE);
	}
	
	@Override	
	public final String getTargetPath(final String fromUri) {
		return (cache != null ? cache.getTargetPath(fromUri) : "");
	}
	
	@Override
	public final String getFileName(final String fromUri) {
		return (cache != null ? cache.getFileName(fromUri) : "");
	}
	
	@Override
	public final String createTargetPath(final String fromUri) {
		return (cache != null ? cache.createTargetPath(fromUri) : "");
	}
	
	/**
	 * Hands the whole map to AudioCacheSaver, which replies with SAVED, CANCELLED or ERROR for the
	 * same file name. A second request for the file already being saved is dropped, but a save to
	 * another path replaces savingFile, so the reply for the first save is then ignored.
	 */
	final void saveCache(final String savePath) {
		if (savePath != null && savePath.length() > 0 && cache != null && (!savePath.equals(savingFile))) {
			final Intent intent = new Intent(this, AudioCacheSaver.class);
			// The cast relies on the map being an AudioCacheMap, the only kind this class assigns.
			intent.putExtra("com.mivorio.dev603083.app646781.extra.AUDIO_CACHE", (AudioCacheMap) cache);
			intent.putExtra("com.mivorio.dev603083.app646781.extra.FILENAME", savePath);
			saving = true;
			savingFile = savePath;
			startService(intent);
		}
	}
	
	/**
	 * Asks AudioCacheLoader to read the file; the new map arrives with the LOADED broadcast. A
	 * request for the file already loading is dropped.
	 */
	final void loadCache(final String loadPath) {
		if (loadPath != null && loadPath.length() > 0 && cache != null && (!loadPath.equals(loadingFile))) {
			final Intent intent = new Intent(this, AudioCacheLoader.class);
			intent.putExtra("com.mivorio.dev603083.app646781.extra.FILENAME", loadPath);
			loading = true;
			loadingFile = loadPath;
			startService(intent);
            // Loading the pending file here means it is not loaded a second time when the save
            // finishes.
            if (loadPath.equals(pendingFile)) {
                pendingFile = "";
            }
		}
	}
	
	// Switching to another cache file saves the current one first; the new one is loaded once saving ends.
	public final void setActiveFile(final String filePath) {
		// An empty path does nothing; the first file is loaded directly because there is nothing
		// yet to save.
		if (filePath.length() > 0) {
			if (loadedFile == null || loadedFile.length() == 0) {
				loadCache(filePath);
			} else {
                if (!filePath.equals(loadedFile)) {
                    pendingFile = filePath;
                    saveCache(loadedFile);
                } else {
                    // Choosing the file already loaded cancels any switch still waiting on a save.
                    pendingFile = "";
                }
			}
		}
	}
    
    /**
     * Only a DOWNLOADING item gets a CANCEL sent to FileDownloader; QUEUED and other states are
     * left alone, and the status becomes CANCELLED only when FileDownloader reports it.
     */
    public final void cancelDownload(final String fromUri) {
        if (cache != null && fromUri != null && fromUri.length() > 0) {
            final CacheStatus status = cache.getStatus(fromUri);
            if (status != CacheStatus.QUEUED) {
                if (status == CacheStatus.DOWNLOADING) {
                    final Intent intent = new Intent("com.mivorio.dev603083.app646781.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
                    intent.putExtra("com.mivorio.dev603083.app646781.extra.FROM_URI", fromUri);
                    startService(intent);
                }
            }
        }
    }
	
	/**
	 * Returns true for any cached URI, even when it has no target path or the file is already
	 * gone, and false otherwise.
	 */
	public final boolean deleteCachedFile(final String fromUri) {
		if (cache != null && fromUri != null && fromUri.length() > 0 && cache.isCached(fromUri)) {
			final String targetPath = cache.getTargetPath(fromUri);
			if (targetPath != null && targetPath.length() > 0) {
				// DeleteFileTask runs the delete and reports back through onResult; on success the
				// item is marked not complete and READY, so a later download fetches it again.
				if (new File(targetPath).exists()) {
					(new DeleteFileTask(new DeleteCallback() {
						@Override
						public final void onResult(final boolean success) {
							if (success) {
								cache.setComplete(fromUri, false);
                                cache.setStatus(fromUri, CacheStatus.READY);
								final Intent deleted = new Intent();
								deleted.setAction("com.mivorio.dev603083.app646781.AudioCache.broadcast.DELETED");
								deleted.addCategory("android.intent.category.DEFAULT");
								deleted.putExtra("com.mivorio.dev603083.app646781.extra.FROM_URI", fromUri);
								deleted.putExtra("com.mivorio.dev603083.app646781.extra.TO_PATH", targetPath);
								sendBroadcast(deleted);
							} else {
								// The error message names the path that could not be deleted.
								final String errorMessage = getString(R.string.unable_to_delete_file, targetPath);
								final Intent error = new Intent();
								error.setAction("com.mivorio.dev603083.app646781.AudioCache.broadcast.ERROR");
								error.addCategory("android.intent.category.DEFAULT");
								error.putExtra("com.mivorio.dev603083.app646781.extra.ERROR_MESSAGE", errorMessage);
								error.putExtra("com.mivorio.dev603083.app646781.extra.FROM_URI", fromUri);
								sendBroadcast(error);
							}
						}
					})).execute(targetPath);
				} else {
					// With no file on disk the item is reset the same way, but no DELETED
					// broadcast is sent.
					cache.setComplete(fromUri, false);
                    cache.setStatus(fromUri, CacheStatus.READY);
				}
			}
			return true;
		}
		return false;
	}
	
	final void broadcastCancelled(final String filePath) {
		final Intent intent = new Intent();
		intent.setAction("com.mivorio.dev603083.app646781.AudioCache.broadcast.CANCELLED");
		intent.addCategory("android.intent.category.DEFAULT");
		intent.putExtra("com.mivorio.dev603083.app646781.extra.FILENAME", filePath);
		sendBroadcast(intent);
	}

	@Override
	public IBinder onBind(final Intent intent) {
		// The binder gives clients the service object itself, so they can call download and the
		// CacheSource methods.
		return new ServiceBinder<AudioCacheService>(this);
	}
	
	@Override
	public void onCreate() {
		// A map equal to AudioCacheMap.EMPTY is replaced with a fresh one so updates have
		// somewhere to go.
		if (cache == null || cache == AudioCacheMap.EMPTY) {
			cache = new AudioCacheMap();
		}
		// Every status change of the map becomes a STATUS_CHANGE broadcast and then a call to the
		// outside listener.
		cache.setListener(new CacheListener() {
			@Override
			public final void onStatusChanged(final String key, final CacheStatus status) {
				broadcastStatus(key, status);
				if (listener != null) {
					listener.onStatusChanged(key, status);
				}
			}
		});
		// The null checks keep each receiver from being registered a second time.
		if (downloaderReceiver == null) {
			final IntentFilter downloaderIntentFilter = new IntentFilter("com.mivorio.dev603083.app646781.FileDownloader.broadcast.DOWNLOADED");
			downloaderIntentFilter.addAction("com.mivorio.dev603083.app646781.FileDownloader.broadcast.DOWNLOADING");
			downloaderIntentFilter.addAction("com.mivorio.dev603083.app646781.FileDownloader.broadcast.CANCELLED");
			downloaderIntentFilter.addAction("com.mivorio.dev603083.app646781.FileDownloader.broadcast.ERROR");
			downloaderIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			downloaderReceiver = new FileDownloaderReceiver();
			if (downloaderReceiver != null) {
				registerReceiver(downloaderReceiver, downloaderIntentFilter);
			}
		}
		if (saverReceiver == null) {
			final IntentFilter saverIntentFilter = new IntentFilter("com.mivorio.dev603083.app646781.AudioCacheSaver.broadcast.SAVED");
            saverIntentFilter.addAction("com.mivorio.dev603083.app646781.AudioCacheSaver.broadcast.CANCELLED");
            saverIntentFilter.addAction("com.mivorio.dev603083.app646781.AudioCacheSaver.broadcast.ERROR");
			saverIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			saverReceiver = new AudioCacheSaverReceiver();
			if (saverReceiver != null) {
				registerReceiver(saverReceiver, saverIntentFilter);
                // Save and load state start clear, so the first saveCache or loadCache is never
                // blocked by an old file name.
                saving = false;
                savingFile = "";
			}
		}
		if (loaderReceiver == null) {
			final IntentFilter loaderIntentFilter = new IntentFilter("com.mivorio.dev603083.app646781.AudioCacheLoader.broadcast.LOADED");
            loaderIntentFilter.addAction("com.mivorio.dev603083.app646781.AudioCacheLoader.broadcast.CANCELLED");
            loaderIntentFilter.addAction("com.mivorio.dev603083.app646781.AudioCacheLoader.broadcast.ERROR");
			loaderIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			loaderReceiver = new AudioCacheLoaderReceiver();
			if (loaderReceiver != null) {
				registerReceiver(loaderReceiver, loaderIntentFilter);
                loading = false;
                loadingFile = "";
			}
		}
	}
	
	@Override
	public void onDestroy() {
		// Receivers are removed first, so replies from the saver or loader after this point are no
		// longer handled here.
		if (downloaderReceiver != null) {
			unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}
		if (saverReceiver != null) {
			unregisterReceiver(saverReceiver);
			saverReceiver = null;
            // Clearing savingFile lets the final saveCache below go ahead even if a save of the
            // same file was running.
            saving = false;
            savingFile = "";
		}
		if (loaderReceiver != null) {
			unregisterReceiver(loaderReceiver);
			loaderReceiver = null;
            loading = false;
            loadingFile = "";
		}
		
		// Writes the live map to the file it came from; with no file loaded the path is empty and
		// nothing is saved.
		saveCache(loadedFile);
		
		if (cache != null) {
			cache.setListener(null);
		}
		// From here on every delegate returns its fallback value.
		cache = null;
	}
	
	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId) {
		// Every start intent is expected to carry an action.
		final String action = intent.getAction();
		// START needs no work beyond the onCreate that starting the service already runs; SET_ITEM
		// below likewise does nothing.
		if (action.equals("com.mivorio.dev603083.app646781.AudioCache.action.START")) {
			
		} else {
			if (action.equals("com.mivorio.dev603083.app646781.AudioCache.action.SAVE_CACHE")) {
				final String savePath = intent.getStringExtra("com.mivorio.dev603083.app646781.extra.FILENAME");
				saveCache((savePath == null || savePath.length() == 0 ? DEFAULT_CACHE_FILE : savePath));
			} else if (action.equals("com.mivorio.dev603083.app646781.AudioCache.action.LOAD_CACHE")) {
				final String loadPath = intent.getStringExtra("com.mivorio.dev603083.app646781.extra.FILENAME");
				loadCache((loadPath == null || loadPath.length() == 0 ? DEFAULT_CACHE_FILE : loadPath));
			} else if (action.equals("com.mivorio.dev603083.app646781.AudioCache.action.SET_ITEM")) {
			} else if (action.equals("com.mivorio.dev603083.app646781.AudioCache.action.DOWNLOAD")) {
				download(intent.getStringExtra("com.mivorio.dev603083.app646781.extra.FROM_URI"), intent.getBooleanExtra("com.mivorio.dev603083.app646781.extra.OVERWRITE", false), intent.getBooleanExtra("com.mivorio.dev603083.app646781.extra.AUTOPLAY", false));
			} else if (action.equals("com.mivorio.dev603083.app646781.AudioCache.action.DELETE")) {
				deleteCachedFile(intent.getStringExtra("com.mivorio.dev603083.app646781.extra.FROM_URI"));
			}
		}
		// START_NOT_STICKY means Android does not restart the service with a null intent after
		// killing it.
		return START_NOT_STICKY;
	}
	
	@Override
	public boolean onUnbind(final Intent intent) {
		// Returning true makes Android call onRebind when a client binds again after all clients
		// have unbound.
		return true;
	}
	
	/**
	 * Turns FileDownloader broadcasts into item status changes and AudioCache broadcasts, but only
	 * for URIs the map tracks.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver {
	    @Override
	    public void onReceive(final Context context, final Intent intent) {
	    	final String action = intent.getAction();
		    if ("com.mivorio.dev603083.app646781.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
		    	final String fromUri = intent.getStringExtra("com.mivorio.dev603083.app646781.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && cache.isTracked(fromUri)) {
					final String toPath = intent.getStringExtra("com.mivorio.dev603083.app646781.extra.TO_PATH");
					cache.setStatus(fromUri, CacheStatus.DOWNLOADING);
					final Intent broadcast = new Intent();
					broadcast.setAction("com.mivorio.dev603083.app646781.AudioCache.broadcast.DOWNLOADING");
					broadcast.addCategory("android.intent.category.DEFAULT");
					broadcast.putExtra("com.mivorio.dev603083.app646781.extra.FROM_URI", fromUri);
					broadcast.putExtra("com.mivorio.dev603083.app646781.extra.TO_PATH", toPath);
					sendBroadcast(broadcast);
				}
			}
		    if ("com.mivorio.dev603083.app646781.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
		    	final String fromUri = intent.getStringExtra("com.mivorio.dev603083.app646781.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && cache.isTracked(fromUri)) {
					final String toPath = intent.getStringExtra("com.mivorio.dev603083.app646781.extra.TO_PATH");
					// Complete is set before the DOWNLOADED status, so by the time the status
					// change is broadcast the item already reads as complete.
					cache.setComplete(fromUri, true);
                    cache.setStatus(fromUri, CacheStatus.DOWNLOADED);
					final boolean autoPlay = intent.getBooleanExtra("com.mivorio.dev603083.app646781.extra.AUTOPLAY", false);
					final Intent broadcast = new Intent();
					broadcast.setAction("com.mivorio.dev603083.app646781.AudioCache.broadcast.DOWNLOADED");
					broadcast.addCategory("android.intent.category.DEFAULT");
					broadcast.putExtra("com.mivorio.dev603083.app646781.extra.FROM_URI", fromUri);
					broadcast.putExtra("com.mivorio.dev603083.app646781.extra.TO_PATH", toPath);
					broadcast.putExtra("com.mivorio.dev603083.app646781.extra.AUTOPLAY", autoPlay);
					sendBroadcast(broadcast);
				}
			} else if ("com.mivorio.dev603083.app646781.FileDownloader.broadcast.CANCELLED".equals(action)) {
                final String fromUri = intent.getStringExtra("com.mivorio.dev603083.app646781.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && cache.isTracked(fromUri)) {
                    // A cancelled download sends no AudioCache broadcast other than the status
                    // change.
                    cache.setStatus(fromUri, CacheStatus.CANCELLED);
                }
            } else if ("com.mivorio.dev603083.app646781.FileDownloader.broadcast.ERROR".equals(action)) {
	    		final String fromUri = intent.getStringExtra("com.mivorio.dev603083.app646781.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && cache.isTracked(fromUri)) {
                    cache.setStatus(fromUri, CacheStatus.ERROR);
					final String errorMessage = intent.getStringExtra("com.mivorio.dev603083.app646781.extra.ERROR_MESSAGE");
					// A missing message falls back to the generic error, which carries no URI.
					if (errorMessage == null || errorMessage.length() <= 0) {
						broadcastError();
					} else {
						final Intent broadcast = new Intent();
						broadcast.setAction("com.mivorio.dev603083.app646781.AudioCache.broadcast.ERROR");
						broadcast.addCategory("android.intent.category.DEFAULT");
						broadcast.putExtra("com.mivorio.dev603083.app646781.extra.ERROR_MESSAGE", errorMessage);
						broadcast.putExtra("com.mivorio.dev603083.app646781.extra.FROM_URI", fromUri);
						sendBroadcast(broadcast);
					}
				}
	    	}
	    }
	}
	
	/**
	 * SAVED, CANCELLED and ERROR all end a save the same way: the save state is cleared and, if
	 * setActiveFile left a file pending, that file is loaded. Replies for any file other than
	 * savingFile are ignored.
	 */
	public class AudioCacheSaverReceiver extends BroadcastReceiver {
	    @Override
	    public void onReceive(final Context context, final Intent intent) {
	    	final String action = intent.getAction();
		    if ("com.mivorio.dev603083.app646781.AudioCacheSaver.broadcast.SAVED".equals(action)) {
		    	final String savedPath = intent.getStringExtra("com.mivorio.dev603083.app646781.extra.FILENAME");
				if (savedPath != null && savedPath.equals(savingFile)) {
					final Intent broadcast = new Intent();
					broadcast.setAction("com.mivorio.dev603083.app646781.AudioCache.broadcast.SAVED");
					broadcast.addCategory("android.intent.category.DEFAULT");
					broadcast.putExtra("com.mivorio.dev603083.app646781.extra.FILENAME", savedPath);
					sendBroadcast(broadcast);
                    saving = false;
                    savingFile = "";
                    // A switch of active file carries on from here once the old file has been
                    // written.
                    if (pendingFile != null && pendingFile.length() > 0) {
                        loadCache(pendingFile);
                        pendingFile = "";
                    }
				}
			} else if ("com.mivorio.dev603083.app646781.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                final String savedPath = intent.getStringExtra("com.mivorio.dev603083.app646781.extra.FILENAME");
                if (savedPath != null && savedPath.equals(savingFile)) {
                    broadcastCancelled(savedPath);
                    saving = false;
                    savingFile = "";
                    if (pendingFile != null && pendingFile.length() > 0) {
                        loadCache(pendingFile);
                        pendingFile = "";
                    }
                }
            } else if ("com.mivorio.dev603083.app646781.AudioCacheSaver.broadcast.ERROR".equals(action)) {
				final String savedPath = intent.getStringExtra("com.mivorio.dev603083.app646781.extra.FILENAME");
				if (savedPath != null && savedPath.equals(savingFile)) {
					// The generic error carries an empty file name, so the ERROR broadcast does
					// not say which save failed.
					broadcastError();
                    saving = false;
                    savingFile = "";
                    if (pendingFile != null && pendingFile.length() > 0) {
                        loadCache(pendingFile);
                        pendingFile = "";
                    }
				}
	    	}
	    }
	}
	
	/**
	 * Handles AudioCacheLoader replies, but only those for the file in loadingFile.
	 */
	public class AudioCacheLoaderReceiver extends BroadcastReceiver {
	    @Override
	    public void onReceive(final Context context, final Intent intent) {
	    	final String action = intent.getAction();
		    if ("com.mivorio.dev603083.app646781.AudioCacheLoader.broadcast.LOADED".equals(action)) {
		    	final String loadPath = intent.getStringExtra("com.mivorio.dev603083.app646781.extra.FILENAME");
				if (loadPath != null && loadPath.equals(loadingFile)) {
					loadedFile = loadPath;
					// The map read from the file replaces the live one, so any changes made to the
					// old map since it was last saved are no longer part of the live state.
					cache = (AudioCacheMap)intent.getParcelableExtra("com.mivorio.dev603083.app646781.extra.AUDIO_CACHE");
                    if (loadPath.equals(pendingFile)) {
                        pendingFile = "";
                    }
					// The listener is attached to the new map so its status changes are broadcast
					// and passed on like those of the old map.
					cache.setListener(new CacheListener() {
						@Override
						public final void onStatusChanged(final String key, final CacheStatus status) {
							broadcastStatus(key, status);
							if (listener != null) {
								listener.onStatusChanged(key, status);
							}
						}
					});
					final Intent broadcast = new Intent();
					broadcast.setAction("com.mivorio.dev603083.app646781.AudioCache.broadcast.LOADED");
					broadcast.addCategory("android.intent.category.DEFAULT");
					broadcast.putExtra("com.mivorio.dev603083.app646781.extra.FILENAME", loadPath);
					sendBroadcast(broadcast);
					loading = false;
					loadingFile = "";
				}
			} else if ("com.mivorio.dev603083.app646781.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                final String loadPath = intent.getStringExtra("com.mivorio.dev603083.app646781.extra.FILENAME");
                if (loadPath != null && loadPath.equals(loadingFile)) {
                    // Nothing was saved to it yet: the live cache is the file's from here on.
                    loadedFile = loadPath;
                    broadcastCancelled(loadPath);
                    loading = false;
                    loadingFile = "";
                }
            } else if ("com.mivorio.dev603083.app646781.AudioCacheLoader.broadcast.ERROR".equals(action)) {
				final String loadPath = intent.getStringExtra("com.mivorio.dev603083.app646781.extra.FILENAME");
				if (loadPath != null && loadPath.equals(loadingFile)) {
					// On error loadedFile keeps its old value, so the live map still counts as the
					// earlier file.
					broadcastError();
					loading = false;
					loadingFile = "";
				}
	    	}
	    }
	}
}
