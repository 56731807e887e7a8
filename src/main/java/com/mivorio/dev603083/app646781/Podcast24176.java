/*
 * Shows one podcast's tracks in a RecyclerView list and drives their playback, downloads and
 * per-track actions through two bound services, AudioService and AudioCacheService. The list is
 * built either directly from four parallel string-array resources or, when Playlist.isExpandable
 * says so, by the Podcast24176_PlaylistManager service, which answers with broadcasts that replace
 * the playlist field and call refreshAdapter. onStart binds both services and registers four
 * broadcast receivers, and onStop saves, unbinds and unregisters them; playlist, audioService and
 * cacheService stay null until a broadcast or connection fills them. Context-menu actions carry
 * the track position as the menu item id, and permission steps hold it in pendingRequestCode and
 * pendingItemId until the chain ends. A track-info dialog (id 2) shows the trackInfo fields, which
 * a progress dialog (id 3) fetches through background tasks.
 */
package com.mivorio.dev603083.app646781;

import android.Manifest;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

public class Podcast24176 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    /**
     * Stays -1 until onCreate resolves it through ActivityIdResolver; the share paths pass it to
     * ActivityIdResolver.getName to build fallback text when no track text is available.
     */
    int activityIndex = -1;
    /**
     * Decides whether the list goes through the playlist manager service: when true, onStop saves
     * the list, onRestart reloads or re-expands it, and the refresh menu item is kept. Restored
     * from the saved state when the activity is recreated.
     */
    private boolean playlistExpandable;
    /**
     * Vertical scroll offset of the scroll view in dialog 2. onSaveInstanceState captures it while
     * the dialog shows, onPrepareDialog scrolls back to it, and every new info load resets it to
     * 0.
     */
    int trackInfoScrollY;
    /**
     * The six trackInfo strings are the texts dialog 2 displays. showTrackInfo and the file-info
     * callbacks write them, onSaveInstanceState and onCreate carry them across recreation, and
     * onPrepareDialog hides each section whose string is null or empty.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Which sound a pending permission chain will set: 1 ringtone, 2 notification, 3 alarm, -1
     * none. It survives the trip to the system settings screen and the permission prompt, and each
     * ending path (grant, denial, cancel) puts it back to -1.
     */
    private int pendingRequestCode = -1;
    /**
     * Playlist position of the track the pending chain acts on, paired with pendingRequestCode and
     * reset to -1 together with it.
     */
    private int pendingItemId = -1;
    /**
     * Track whose details dialog 3 is fetching. It is saved as a parcelable, so a recreated
     * activity with it set reopens the fetch; the result paths null it before showing dialog 2.
     */
    AudioItem pendingItem;
    /**
     * URL of the last live stream whose metadata came back null or empty. hasChangedHtml compares
     * against it so the same stream is not queried again; declared volatile so a write from any
     * thread is seen by the others.
     */
    volatile String lastBadHtml;
    /**
     * True only when onCreate ran without saved state. It allows a single auto-play of track 0,
     * done by whichever of refreshAdapter and onServiceConnected first sees both a playlist and a
     * connected service, which then clears it.
     */
    private boolean freshStart;
    /**
     * Content view of dialog 2, inflated in onCreateDialog; null until that dialog is first built,
     * so the fill and save paths check it.
     */
    private View trackInfoView;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Set when showProgress runs before the options menu exists; onCreateOptionsMenu then starts
     * the spinner, and it is saved so a recreated activity does the same.
     */
    private boolean progressPending;
    /**
     * Refresh menu item whose action view becomes the spinner. It is null when the menu is not
     * built yet or the item was removed because refreshNeeded is false.
     */
    private MenuItem refreshItem;
    /**
     * Keeps the refresh item in the options menu; set for expandable playlists and carried across
     * recreation.
     */
    private boolean refreshNeeded;
    /**
     * List currently shown. Manager broadcasts replace it with a new object, onServiceConnected
     * may swap in the service's own object, and it is null until the first build or load
     * completes.
     */
    private Playlist playlist;
    private CacheSource cacheSource;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView titleView;
    private int toolbarColor;
    /**
     * Last text given to setStatusText, saved so onCreate can put it back on the title view after
     * recreation.
     */
    private String statusText;
    /**
     * Default play mode read from PodcastPreferences at each onStart.
     */
    private PlaybackMode playbackMode = PlaybackMode.STREAM;
    /**
     * One toast is reused so quick repeat-mode taps replace its text instead of queueing several
     * toasts.
     */
    private Toast toast = null;
    /**
     * Background task fetching details for dialog 3; cancelled when that dialog is cancelled or
     * the activity is destroyed, and nulled when a result arrives.
     */
    TrackInfoTask infoTask;
    private int fallbackColorA = 0xdfffffff;
    private int fallbackColorB = 0xdfffffff;
    /**
     * True from onServiceConnected until a disconnect or onStop; playTrack binds again only while
     * this is false.
     */
    private boolean serviceBound = false;
    /**
     * True from the bindService call until onStop unbinds. onStop keys the unbind on this flag
     * rather than serviceBound, since the connection may not have arrived yet.
     */
    private boolean serviceBinding = false;
    /**
     * True once the cache connection arrives; onStop saves the cache file only then, because
     * cacheService is still null before it.
     */
    private boolean cacheBound = false;
    /**
     * True from the cache bindService call until onStop unbinds; it guards onStart against binding
     * twice.
     */
    private boolean cacheBinding = false;
    private AudioService audioService;
    private AudioCacheService cacheService;
    private AudioServiceReceiver audioReceiver;
    private AudioCacheServiceReceiver cacheReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Gates for context-menu groups 1 to 3; each is false here, so those groups do nothing, while
     * group 4 sharing is gated by shareAllowed, which starts true.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    /**
     * Most recent cache sync task. Each connection or cache-loaded broadcast creates a new one and
     * overwrites the reference; onStop cancels whichever is held.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * True while dialog 2 should be shown; cleared by its OK button or cancel, and saved so a
     * recreated activity reopens it.
     */
    boolean showingTrackInfo;
    /**
     * Puts the share item in the action bar when true; otherwise onCreateOptionsMenu removes the
     * item.
     */
    private boolean showShareAction = false;
    /**
     * Toggled on each blink so successive runs alternate showing and hiding the time text.
     */
    private boolean blinkOn = false;
    /**
     * Created with no looper argument, so it posts to the looper of the thread that builds the
     * activity, the main thread; the info callbacks use it to touch dialogs from there.
     */
    private final Handler handler = new Handler();
    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause, marking a
     * configuration change in progress.
     */
    private boolean configChanging;
    private int displayRotation = -1;
    /**
     * Static, so it is shared by every instance of this screen; it gates the download items in the
     * context menu.
     */
    private static boolean downloadAllowed = true;
    /**
     * Static checker shared by every instance; isParentReachable asks it about the "material"
     * parent.
     */
    private static MivorioActivity.ReachabilityChecker reachabilityChecker = new MivorioActivity.ReachabilityChecker();

    /**
     * On connect, reconciles the service's list with this screen's: an empty or missing service
     * list is replaced by ours, a service holding the same list has its object adopted here so its
     * current index and state show, and a service on another list is left alone. It then resyncs
     * cache statuses and may auto-play once.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder) {
            // The service comes from the binder's serviceRef and may be null, which the check
            // below covers before any use.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // No list, or a list with no tracks, in the service: hand over ours and mark the
                // service active with player type 2.
                if (servicePlaylist == null || servicePlaylist.getTrackCount() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    audioService.setActive(true);
                } else {
                    // Only when both describe the same list is the service's object taken over, so
                    // its current index and player state replace ours in the field and in the
                    // adapter; a different list is kept playing untouched.
                    boolean playSame = playlist.isSameAs(servicePlaylist);
                    if (playSame) {
                        playlist = servicePlaylist;
                        audioService.playerType = 2;
                        audioService.setActive(true);
                        // The adapter is null when the expandable path is still waiting for its
                        // playlist broadcast, hence the check.
                        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }
                // Cache statuses depend on what the service is playing, so they are reconciled
                // again now that it is known.
                cacheSyncTask = new CacheSyncTask();
                if (cacheSyncTask != null) {
                    cacheSyncTask.execute(new Void[0]);
                }
                // Auto-plays the first track only on a first launch, never after a restore, and
                // only once, as refreshAdapter does: when the service is stopped, or paused on
                // another list.
                if (freshStart) {
                    if (audioService.isStopped() || (audioService.isPaused() && !playlist.isSameAs(servicePlaylist))) {
                        int firstTrack = 0;
                        playTrack(firstTrack);
                    }
                    freshStart = false;
                }
            }
            // Rebuilds the menu so onPrepareOptionsMenu can show or hide the go-to-current-track
            // item with the service now known.
            supportInvalidateOptionsMenu();
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // Only the flag is reset; the audioService reference is kept until onDestroy clears
            // it.
            serviceBound = false;
        }
    };

    /**
     * On connect, points the cache service at this screen's cache file, reactivates the player if
     * it holds our list, gives the adapter the cache store for row statuses, and starts a cache
     * sync.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder) {
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheBound = true;
            // The same file name is saved in onStop and matched in the LOADED broadcast handler,
            // so all three must change together.
            cacheService.setActiveFile("Podcast24176_cache.dat");
            if (audioService != null && playlist != null) {
                if (playlist.isSameAs(audioService.getPlaylist())) {
                    audioService.setActive(true);
                }
            }
            // Connections arrive after onStart, so onCreate has already set recyclerView; the
            // adapter itself may still be missing.
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setCacheStore(cacheService);
            }
            cacheSyncTask = new CacheSyncTask();
            if (cacheSyncTask != null) {
                cacheSyncTask.execute(new Void[0]);
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // Rows stop reading cache state once the store is removed from the adapter;
            // cacheService itself keeps its last value.
            cacheBound = false;
            cacheSource = null;
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setCacheStore(null);
            }
        }
    };

    /**
     * Each run flips the visibility of the current-time text, so a repeating schedule makes it
     * blink; it does nothing until that view has been looked up.
     */
    private BlinkTask statusBlinker = new BlinkTask(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                if (blinkOn) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkOn = !blinkOn;
            }
        }
    });

    /**
     * Reads the playback position from the service and shows it on the seek bar and time text. A
     * position of -1 means none is known, so the text shows 0:00. The runnable reposts itself
     * every 1000 ms while the service reports playing, so the updates stop by themselves once
     * playback stops or the seek bar is dropped.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int pos = audioService.getPosition();
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        // The time view is looked up lazily and cached; onStop does not clear it.
                        if (currentTimeView == null) {
                            currentTimeView = findViewById(R.id.time_current);
                        }
                        if (currentTimeView != null) {
                            currentTimeView.setText(TimeFormatter.formatTime(pos));
                        }
                    } else {
                        seekBar.setProgress(pos);
                        if (currentTimeView == null) {
                            currentTimeView = findViewById(R.id.time_current);
                        }
                        if (currentTimeView != null) {
                            currentTimeView.setText("0:00");
                        }
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Builds the share text for a track as "title (album, artist, year) uri", wrapped in the
     * listening_to string. Example: title "Ep 1", artist "Ann", no album or year gives "Ep 1 (Ann)
     * " followed by the uri. With no title the uri alone is used, and a null item gives the
     * wrapper around an empty string.
     */
    private String getNowPlayingText(AudioItem item) {
        String trackText = "";
        if (item != null) {
            String s = item.title;
            if (s != null && s.length() > 0) {
                trackText = s;
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // Brackets appear only if at least one of album, artist or year is non-empty; the
                // parts are joined with ", ".
                if (hasAlbum || hasArtist || hasYear) {
                    trackText = trackText + " (";
                    if (hasAlbum) {
                        trackText = trackText + album;
                        if (hasArtist) {
                            trackText = trackText + ", " + artist;
                        }
                        if (hasYear) {
                            // The year string goes through DateParser and is shown as a date
                            // without the day of the month, in the device locale.
                            trackText = trackText + ", " + DateUtils.formatDateTime(Podcast24176.this, DateParser.parse(year).getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_NO_MONTH_DAY);
                        }
                    } else if (hasArtist) {
                        trackText = trackText + artist;
                        if (hasYear) {
                            trackText = trackText + ", " + DateUtils.formatDateTime(Podcast24176.this, DateParser.parse(year).getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_NO_MONTH_DAY);
                        }
                    } else if (hasYear) {
                        trackText = trackText + DateUtils.formatDateTime(Podcast24176.this, DateParser.parse(year).getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_NO_MONTH_DAY);
                    }
                    trackText = trackText + ")";
                }
                // A space separates the title part from the uri that follows it.
                if (trackText.length() > 0) {
                    trackText = trackText + " ";
                }
                trackText = trackText + item.uri;
            } else {
                // Without a title only the uri is used, and only when it is non-empty.
                s = item.uri;
                if (s != null && s.length() > 0) {
                    trackText = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, trackText);
    }

    /**
     * First step that needs storage permission: stores the code and position, then either shows a
     * rationale dialog, asks the system directly (the answer arrives in
     * onRequestPermissionsResult), or, if already granted, applies the sound right away and clears
     * the pending pair.
     */
    private void requestStoragePermission(int requestCode, int itemId){
        pendingRequestCode = requestCode;
        pendingItemId = itemId;
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {

            // Explain first if the user has already denied the permission once.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                // OK asks the system with the stored code, which equals requestCode here; any
                // other button drops the pending request so a later answer cannot act on it.
                DialogInterface.OnClickListener dialogListener = new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Podcast24176.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingItemId = -1;
                                break;
                        }
                    }
                };
                // Back or tapping outside the dialog also drops the pending request.
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingItemId = -1;
                    }
                };
                showConfirmDialog(getString(R.string.file_save_permission_request), dialogListener, cancelListener);

            } else {

                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        } else {
            // Codes map to RingtoneManager types: 1 ringtone, 2 notification, 3 alarm. Example:
            // code 2 with position 4 sets track 4 as the notification sound.
            switch (requestCode) {
                case 1:
                    setAsSound(itemId, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsSound(itemId, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsSound(itemId, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            pendingRequestCode = -1;
            pendingItemId = -1;
        }
    }

    /**
     * Asks the playlist manager service to load the saved JSON playlist, passing the age limit in
     * milliseconds. The answer arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast, and
     * the latter makes the receiver rebuild the list from resources.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.mivorio.dev603083.app646781.Podcast24176.PlaylistManager.action.LOAD", null, this, Podcast24176_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev603083.app646781.PlaylistManager.extra.FILENAME", "Podcast24176_playlist.json");
        intent.putExtra("com.mivorio.dev603083.app646781.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Receives a live stream's metadata and shows it in dialog 2. The work is posted to the
     * handler so the dialogs are handled on the main thread: dialog 3 is removed, the title gets
     * the current song appended after two line breaks when there is one, and status lines are
     * built from the metadata counts. Artist, album and year are blanked for streams.
     */
    void showTrackInfo(final AudioItem track, final StreamMetadata metadata) {
        // Cleared before posting, so a state save in the meantime does not store the item and
        // restart the fetch on recreation.
        infoTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(3);
                    // StreamMetadata.empty() is compared by reference, so only that exact object
                    // counts as no metadata.
                    if (metadata != null && metadata != StreamMetadata.empty()) {
                        String newLine = System.getProperty("line.separator");
                        int len = metadata.getSongTitle().length();
                        if (len > 0) {
                            trackInfoTitle = (track.title) + newLine + newLine + metadata.getSongTitle();
                        } else {
                            trackInfoTitle = track.title;
                        }
                        // streamStatus 0 shows the offline string and any other value the online
                        // string, followed by listener counts, peaks, maximum and bitrate, one per
                        // line.
                        trackInfoShoutcast = (metadata.streamStatus != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline)) + newLine + getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) + newLine + getString(R.string.metadata_peak_listeners, metadata.peakListeners) + newLine + getString(R.string.metadata_max_listeners, metadata.maxListeners) + newLine + getString(R.string.metadata_bitrate, metadata.bitrate);
                    } else {
                        trackInfoTitle = track.title;
                        trackInfoShoutcast = "";
                    }
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = track.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    hasChangedHtml(track.uri);
                }
            });
        }
    }

    /**
     * Forgets the running info task and its track without cancelling the task.
     */
    void clearPendingRequest() {
        infoTask = null;
        pendingItem = null;
    }

    void resetTrackInfoScroll() {
        trackInfoScrollY = 0;
    }

    /**
     * Puts the track-info fields into the dialog 2 texts, when that dialog has been built.
     */
    void refreshTrackInfoFields() {
        // Sets only the texts; section visibility is decided in onPrepareDialog.
        if (trackInfoView != null) {
            ((TextView) trackInfoView.findViewById(R.id.title_text)).setText(trackInfoTitle);
            ((TextView) trackInfoView.findViewById(R.id.artist_text)).setText(trackInfoArtist);
            ((TextView) trackInfoView.findViewById(R.id.album_text)).setText(trackInfoAlbum);
            ((TextView) trackInfoView.findViewById(R.id.year_text)).setText(trackInfoYear);
            ((TextView) trackInfoView.findViewById(R.id.shoutcast_text)).setText(trackInfoShoutcast);
            ((TextView) trackInfoView.findViewById(R.id.description_text)).setText(trackInfoDescription);
        }
    }

    /**
     * Applies a repeat mode to the service and to the shown list, then stores its enum name under
     * REPEAT_MODE in a named preferences file; commit writes synchronously. A toast appears only
     * for a non-empty message, so the options-menu paths, which pass null, change the mode
     * silently.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        // This file name differs from the per-activity preferences used by savePosition, so the
        // two sets of keys are stored apart.
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev603083.app646781.SoundBoardActivity", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * OK and Cancel share one click listener, which tells them apart by the button constant; back
     * or tapping outside reaches only the cancel listener.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * True when the URL is non-null and differs from the last stream whose metadata failed.
     * Example: lastBadHtml "a", url "b" gives true; url "a" gives false, so onPrepareDialog skips
     * the fetch.
     */
    private boolean hasChangedHtml(String html) {
        return html != null && !html.equals(lastBadHtml);
    }

    /**
     * Caches the title view lookup; playTrack and onStop drop the cached view so the next call
     * finds it again.
     */
    private void setStatusText(String text) {
        statusText = text;
        if (titleView == null) {
            titleView = findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(text);
        }
    }

    /**
     * Step taken before the storage permission when the app may not write system settings: stores
     * the pending pair and, on OK, opens this package's system write-settings screen with request
     * code 50, which onActivityResult handles.
     */
    private void requestWriteSettingsPermission(final int requestCode, final int itemId){
        pendingRequestCode = requestCode;
        pendingItemId = itemId;
        DialogInterface.OnClickListener dialogListener = new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package URI must name this application's package, or the settings
                        // screen opens for another app.
                        intent.setData(Uri.parse("package:com.mivorio.dev603083.app646781"));
                        Podcast24176.this.startActivityForResult(intent, 50);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingRequestCode = -1;
                        pendingItemId = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingItemId = -1;
            }
        };
        showConfirmDialog(getString(R.string.write_settings_permission_request), dialogListener, cancelListener);
    }

    /**
     * Hands a newly loaded list to the service while keeping playback where it was. If the service
     * holds a different list the method returns without changing it. If it holds another object of
     * the same list, the index of the playing item is carried into the new list before the new
     * list replaces it. At both call sites newPlaylist is the same object as the playlist field.
     */
    private void syncPlaylistWithService(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if(servicePlaylist != null) {
                if(!servicePlaylist.equals(playlist)) {
                    if(!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // The service's own index is trusted only when its track is the item actually
                    // playing; otherwise the item is searched in the new list, first as an object
                    // and then by uri.
                    int playServiceIndex = servicePlaylist.getCurrentIndex();
                    if (playServiceIndex == -1 || !AudioItem.areSame(servicePlaylist.getTrack(playServiceIndex), audioService.getCurrentItem())) {
                        AudioItem serviceItem = audioService.getCurrentItem();
                        if (serviceItem != null) {
                            // Example: the service is playing an item at index 3 of the old list
                            // and the refreshed list has one new episode in front, so the uri
                            // search finds it at index 4.
                            playServiceIndex = newPlaylist.tracks != null && serviceItem != null && newPlaylist.tracks.indexOf(serviceItem) != -1 ? newPlaylist.tracks.indexOf(serviceItem) : -1;
                            if (playServiceIndex == -1) {
                                playServiceIndex = newPlaylist.indexOf(serviceItem.uri);
                            }
                        } else {
                            playServiceIndex = -1;
                        }
                    }
                    // An index that is -1 or out of range leaves the new list's own current index
                    // unchanged.
                    if (newPlaylist.isValidIndex(playServiceIndex)) {
                        newPlaylist.setCurrentIndex(playServiceIndex);
                    }
                }

                // Player state is copied whenever the service had a list of the same identity, so
                // rows show the right playing or paused marks.
                newPlaylist.playerState = audioService.getPlayerState();
            }

            // Also reached when the service had no list at all, which gives it this one.
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 2;
        }

    }

    /**
     * Plays one position: marks it current, reads the track from the adapter's list, hands the
     * playlist to the service and sends a play intent with the index and a saved resume position.
     * Nothing is sent without a connected service or a track at that index, and the service is
     * bound here if it is not already.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        AudioItem item = null;
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        if (adapter != null) {
            item = adapter.playlist != null ? adapter.playlist.getTrack(index) : null;
        }

        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
            audioService.setActive(true);
            Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            playIntent.putExtra("com.mivorio.dev603083.app646781.extra.TRACK_INDEX", index);
            if (cacheService != null) {
                // A negative stored progress means none, so no SEEK_TO extra is added and the
                // service starts from its default position.
                int seekPos = cacheService.getProgress(item.uri);
                if (seekPos >= 0) {
                    playIntent.putExtra("com.mivorio.dev603083.app646781.extra.SEEK_TO", seekPos);
                }
            }
            startService(playIntent);
            // The title text is looked up again on the next status update.
            titleView = null;
            // Binding with the play intent lets the connection callback run once the started
            // service is up.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(playIntent, playerConnection, Context.BIND_AUTO_CREATE);
            }
        }
    }

    /**
     * Sets a track as ringtone, notification or alarm sound by starting SetRingtoneService with
     * the track, its asset folder and the sound type. It refuses with a toast when external
     * storage is not mounted, the position is invalid, the track is a live stream, or a ringtone
     * is requested on a device without telephony. The outcome comes back as SetRingtoneReceiver
     * broadcasts.
     */
    private void setAsSound(int itemIndex, int type) {

        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            // The local copy shadows the field, so the checks below all use one list even if the
            // field is replaced meanwhile.
            Playlist playlist = this.playlist;
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(itemIndex)) {
                    item = playlist.getTrack(itemIndex);
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getTypeLabel(type)), Toast.LENGTH_LONG).show();
                    } else {
                        TelephonyManager phoneMgr = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
                        boolean isPhone = false;
                        // A device whose phone type is PHONE_TYPE_NONE, or that has no telephony
                        // service, is treated as a tablet.
                        if (phoneMgr != null && phoneMgr.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE) {
                            isPhone = true; // phone
                        } else {
                            isPhone = false; // tablet
                        }
                        // Only ringtones are refused on such devices; notification and alarm
                        // sounds still go ahead.
                        if (!isPhone && type == RingtoneManager.TYPE_RINGTONE) {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        } else {
                            Intent ringtoneIntent = new Intent(this, SetRingtoneService.class);
                            ringtoneIntent.putExtra("com.mivorio.dev603083.app646781.SetRingtoneService.AUDIO_ITEM", item);
                            ringtoneIntent.putExtra("com.mivorio.dev603083.app646781.SetRingtoneService.AUDIO_FOLDER", playlist.assetFolder);
                            ringtoneIntent.putExtra("com.mivorio.dev603083.app646781.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(ringtoneIntent);
                        }
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }

            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getTypeLabel(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Gives the display name of a RingtoneManager type for toast messages; any other type throws
     * IllegalArgumentException, and the callers here pass only the three constants.
     */
    private String getTypeLabel(int type) {
        String typeLabel;
        switch (type) {
            case RingtoneManager.TYPE_ALARM:
                typeLabel = getString(R.string.alarm_sound);
                break;
            case RingtoneManager.TYPE_RINGTONE:
                typeLabel = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                typeLabel = getString(R.string.notification_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: "+type);
        }
        return typeLabel;
    }

    /**
     * Opens the episode screen for the tapped position, passed as TRACK_INDEX. CLEAR_TOP reuses an
     * existing episode screen in the task, and the launch goes through
     * AdLoader.runWithInterstitial. Negative positions are ignored.
     */
    @Override
    public void onItemClick(int itemIndex) {
        if (itemIndex >= 0) {
            Intent intent = new Intent(this, Podcast24176_Episode.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.putExtra("TRACK_INDEX", itemIndex);
            // The episode screen gets the list through this static slot on the manager, so it must
            // be set before the launch.
            Podcast24176_PlaylistManager.setCurrentPlaylist(playlist);
            AdLoader.runWithInterstitial(this, new StartActivityAction(this, intent));
        }
    }

    /**
     * Asks the playlist manager to rebuild the list from the resource arrays and save the result.
     * The manager's current list is first replaced by one built without items that carries only
     * the id, modes and detail screen class, and the spinner starts; PLAYLIST_EXPANDED or ERROR
     * ends it in the receiver.
     */
    private void refreshPlaylist() {
        Intent refreshIntent = new Intent("com.mivorio.dev603083.app646781.Podcast24176.PlaylistManager.action.EXPAND", null, getApplicationContext(), Podcast24176_PlaylistManager.class);
        Playlist.PlaylistBuilder plBuilder = new Playlist.PlaylistBuilder(this);
        // The same id is used in onCreate, so lists built either way compare as the same list.
        plBuilder.id = "Podcast24176/podcast_playlist_646781_603083_24176";
        plBuilder.sourceType = Playlist.SourceType.MANUAL;
        plBuilder.shuffleMode = getShuffleMode();
        plBuilder.repeatMode = Playlist.RepeatMode.OFF;
        plBuilder.detailActivityClassName = "com.mivorio.dev603083.app646781.Podcast24176_Episode";
        Podcast24176_PlaylistManager.setCurrentPlaylist(plBuilder.build());
        refreshIntent.putExtra("com.mivorio.dev603083.app646781.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast24176_track_files);
        refreshIntent.putExtra("com.mivorio.dev603083.app646781.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast24176_track_titles);
        refreshIntent.putExtra("com.mivorio.dev603083.app646781.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast24176_track_descriptions);
        refreshIntent.putExtra("com.mivorio.dev603083.app646781.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast24176_track_types);
        refreshIntent.putExtra("com.mivorio.dev603083.app646781.PlaylistManager.extra.FILENAME", "Podcast24176_playlist.json");
        refreshIntent.putExtra("com.mivorio.dev603083.app646781.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(refreshIntent);
        showProgress();
    }

    /**
     * Shows the current list: the first call creates the adapter with this activity as click and
     * context-menu listener, later calls swap in the list and the cache store. It then scrolls to
     * the position savePosition stored and may perform the one-time auto-play.
     */
    private void refreshAdapter() {
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist, cacheService);
                recyclerView.setAdapter(adapter);
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                    // A null cache service is not pushed, so an adapter that already has a store
                    // keeps it.
                    if (cacheService != null) {
                        adapter.setCacheStore(cacheService);
                    }
                }
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            int listposition;
            if (prefs != null) {
                // Defaults to 0, the top of the list, when no position was saved yet.
                listposition = prefs.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(listposition);
                }
            }

            // Needs both a list and a connected service; in onCreate the service is not yet bound,
            // so this case is left to onServiceConnected. Example: a first launch with the service
            // stopped starts track 0 here.
            if (freshStart && playlist != null && audioService != null) {
                boolean isPlaylistLoaded = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isPlaylistLoaded)) {
                    int firstTrack = 0;
                    playTrack(firstTrack);
                }
                freshStart = false;
            }
        }
    }

    /**
     * Gives the shuffle mode that onCreate, refreshPlaylist and the playlist receiver put on each
     * new list.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode retVal = Playlist.ShuffleMode.SEQUENTIAL;
        if (retVal == null) {
            if (playlist != null) {
                retVal = playlist.shuffleMode;
            } else if (audioService != null) {
                retVal = audioService.getShuffleMode();
            } else {
                retVal = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return retVal;
    }

    /**
     * Stores the first fully visible row under listIndex, plus the list's player state name and
     * current index. NO_POSITION, for example an empty list or no fully visible row, is stored as
     * 0. refreshAdapter reads listIndex back to restore the scroll.
     */
    private void savePosition() {
        int firstPosition;
        if (layoutManager != null) {
            firstPosition = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstPosition == RecyclerView.NO_POSITION) {
                firstPosition = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstPosition);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * True when the service holds the same list as this screen, whether or not it is actually
     * playing.
     */
    private boolean isCurrentPlaylistPlaying() {
        boolean retVal = false;
        if (audioService != null && playlist != null) {
            retVal = playlist.isSameAs(audioService.getPlaylist());
        }
        return retVal;
    }

    /**
     * Before Android 6.0 (API 23) writing system settings needs no user grant, so the answer is
     * true there.
     */
    private boolean canWriteSettings() {
        boolean retVal = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            retVal = Settings.System.canWrite(this);
        }
        return retVal;
    }

    /**
     * The spinner replaces the refresh item's action view; when the menu is not built yet the
     * request is deferred through progressPending to onCreateOptionsMenu.
     */
    private void showProgress() {
        if (refreshItem != null) {
            MenuItemCompat.setActionView(refreshItem, R.layout.actionbar_indeterminate_progress);
            progressPending = false;
        } else {
            progressPending = true;
        }
    }

    /**
     * Restores the refresh item's normal look and drops any deferred spinner request.
     */
    private void hideProgress() {
        if (refreshItem != null) {
            MenuItemCompat.setActionView(refreshItem, (View)null);
        }
        progressPending = false;
    }

    /**
     * Places the current list in the manager's static slot and asks the manager to write it to the
     * JSON file; the PLAYLIST_SAVED answer needs no handling here.
     */
    private void savePlaylist() {
        Intent saveIntent = new Intent("com.mivorio.dev603083.app646781.Podcast24176.PlaylistManager.action.SAVE", null, this, Podcast24176_PlaylistManager.class);
        saveIntent.putExtra("com.mivorio.dev603083.app646781.PlaylistManager.extra.FILENAME", "Podcast24176_playlist.json");
        Podcast24176_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    /**
     * Binds the player service with a START action and player type 2 unless a binding is already
     * made or in progress; BIND_AUTO_CREATE creates the service while it is bound.
     */
    private void startPlayerService() {
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent serviceIntent = new Intent("com.mivorio.dev603083.app646781.audio.action.START", null, this, AudioService.class);
            serviceIntent.putExtra("com.mivorio.dev603083.app646781.extra.PLAYER_TYPE", 2);
            bindService(serviceIntent, playerConnection, Context.BIND_AUTO_CREATE);
        }
    }

    /**
     * Builds the long-press menu for one row. Each item uses the row position as its item id and a
     * group id that onContextItemSelected switches on: 11 download and play, 12 download, 13
     * cancel download, 14 stream, 15 play, 16 pause, 17 stop, 18 rewind, 19 delete, 4 share.
     * Without a cache service only the share item can appear.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem track = playlist.getTrack(position);

            if (track != null) {
                menu.setHeaderTitle(track.title);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (cacheService != null) {
                // Remote, not a local file and not cached: offer download, streaming and playback
                // controls based on the cache status.
                if (track != null && track.isRemote() && !track.isLocalFile() && !cacheService.isCached(track.uri)) {
                    // remote track that is not in the cache
                    if (downloadAllowed) {
                        String uri = track.uri;
                        CacheItem.CacheStatus status;
                        // Downloading is offered unless the track is queued, downloading,
                        // downloaded or playing. Example: a STREAMING track can still be
                        // downloaded, but "download and play" is hidden because it is already
                        // playing.
                        boolean canDownload = cacheService != null
                                && (status = cacheService.getStatus(uri)) != CacheItem.CacheStatus.QUEUED
                                && status != CacheItem.CacheStatus.DOWNLOADING
                                && status != CacheItem.CacheStatus.DOWNLOADED
                                && status != CacheItem.CacheStatus.PLAYING;
                        if (canDownload) {
                            if (cacheService.getStatus(track.uri) != CacheItem.CacheStatus.STREAMING) {
                                menu.add(11, position, Menu.NONE, R.string.audio_context_menu_download_and_play);
                            }
                            menu.add(12, position, Menu.NONE, R.string.audio_context_menu_download);
                        }
                    }
                    if (cacheService != null && cacheService.getStatus(track.uri) == CacheItem.CacheStatus.DOWNLOADING) {
                        menu.add(13, position, Menu.NONE, R.string.audio_context_menu_cancel_download);
                    }
                    CacheItem.CacheStatus streamStatus;
                    // Streaming is offered only when the track is neither streaming, downloading,
                    // downloaded nor playing.
                    boolean canStream = cacheService != null
                            && (streamStatus = cacheService.getStatus(track.uri)) != CacheItem.CacheStatus.STREAMING
                            && streamStatus != CacheItem.CacheStatus.DOWNLOADING
                            && streamStatus != CacheItem.CacheStatus.DOWNLOADED
                            && streamStatus != CacheItem.CacheStatus.PLAYING;
                    if (canStream) {
                        menu.add(14, position, Menu.NONE, R.string.audio_context_menu_stream);
                    }
                    // A row counts as current only when the service holds this list and the row is
                    // its current index.
                    boolean isCurrent = audioService != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
                    if (isCurrent && audioService.isPlaying()) {
                        menu.add(16, position, Menu.NONE, R.string.audio_context_menu_pause);
                    }
                    if (isCurrent && (audioService.isPlaying() || audioService.isPaused())) {
                        menu.add(17, position, Menu.NONE, R.string.audio_context_menu_stop);
                        if (audioService != null && audioService.getPosition() > 0) {
                            menu.add(18, position, Menu.NONE, R.string.audio_context_menu_rewind);
                        }
                    } else if (cacheService.getProgress(track.uri) > 0) {
                        menu.add(18, position, Menu.NONE, R.string.audio_context_menu_rewind);
                    }
                } else {
                    // local or cached track
                    boolean isCurrent = audioService != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
                    AudioService.PlaybackState playbackState = playlist.playerState;
                    // Play is offered unless this row is current and already playing.
                    if (!isCurrent || playbackState != AudioService.PlaybackState.Playing) {
                        menu.add(15, position, Menu.NONE, R.string.audio_context_menu_play);
                    }
                    if (isCurrent) {
                        if (playbackState == AudioService.PlaybackState.Playing || playbackState == AudioService.PlaybackState.Preparing) {
                            menu.add(16, position, Menu.NONE, R.string.audio_context_menu_pause);
                        }
                        if (playbackState != AudioService.PlaybackState.Stopped) {
                            menu.add(17, position, Menu.NONE, R.string.audio_context_menu_stop);
                        }
                        if (audioService != null && audioService.getPosition() > 0) {
                            menu.add(18, position, Menu.NONE, R.string.audio_context_menu_rewind);
                        }
                    } else if (cacheService.getProgress(track.uri) > 0) {
                        menu.add(18, position, Menu.NONE, R.string.audio_context_menu_rewind);
                    }
                    // Delete appears only for tracks whose file is in the cache.
                    if (track != null && cacheService.isCached(track.uri)) {
                        menu.add(19, position, Menu.NONE, R.string.audio_context_menu_delete);
                    }
                }
            }

            if (shareAllowed) {
                menu.add(4, position, Menu.NONE, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Request code 50 returns from the write-settings screen. If the grant was given, the stored
     * request goes on to the storage permission step; otherwise it is dropped. All codes, 50
     * included, are also passed to the base class.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingItemId != -1) {
                    requestStoragePermission(pendingRequestCode, pendingItemId);
                }
            } else {
                pendingRequestCode = -1;
                pendingItemId = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Handles the transport and mode buttons. Play, pause and stop send the service's own action
     * intents. Previous and next go to the service when it holds this list, otherwise they move
     * the list's current index locally and redraw the rows. Repeat cycles OFF, ONE_TRACK,
     * ALL_TRACKS and back to OFF.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    // Plays the list's current index, or 0 when there is no list.
                    playIntent.putExtra("com.mivorio.dev603083.app646781.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    playIntent.putExtra("com.mivorio.dev603083.app646781.extra.PLAYER_TYPE", 2);
                    startService(playIntent);
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                // When the service holds another list, moving here changes only which row is
                // marked current and starts no playback.
                if (isCurrentPlaylistPlaying()) {
                    startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isCurrentPlaylistPlaying()) {
                    startService(new Intent(audioService.getSkipAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.next(Playlist.NextTrigger.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                Playlist.ShuffleMode mode = getShuffleMode();
                Playlist.ShuffleMode newMode = null;
                String message = "";
                if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    newMode = Playlist.ShuffleMode.SHUFFLE;
                    message = getString(R.string.audio_shuffle_is_on);
                } else {
                    newMode = Playlist.ShuffleMode.SEQUENTIAL;
                    message = getString(R.string.audio_shuffle_is_off);
                }
            } else if (id == R.id.indicator_repeat) {
                // With no list the mode counts as OFF, so a tap sets ONE_TRACK; setRepeatMode
                // tolerates a null list.
                Playlist.RepeatMode mode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                switch (mode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Runs the action chosen in the row menu. The item id is the row position set by
     * onCreateItemContextMenu and the group id selects the action. Known groups return true even
     * when their checks do nothing; unknown groups and an item id of -1 go to the base class.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean retVal = false;
        Intent shareIntent = null;
        int itemId = item.getItemId();

        if (itemId != -1)     {
            switch (item.getGroupId()) {
                // Groups 1 to 3 set sounds, but onCreateItemContextMenu adds no items for them.
                // The chain needs the write-settings grant first, then storage. Example: group 2
                // without the grant opens settings, onActivityResult(50) then asks for storage,
                // and a granted answer sets the notification sound.
                case 1:
                    if (ringtoneAllowed) {
                        if (canWriteSettings()) {
                            requestStoragePermission(1, itemId);
                            // The break skips the write-settings request when that grant is
                            // already held.
                            break;
                        }
                        requestWriteSettingsPermission(1, itemId);
                    }
                    break;
                case 2:
                    if (notificationAllowed) {
                        if (canWriteSettings()) {
                            requestStoragePermission(2, itemId);
                            break;
                        }
                        requestWriteSettingsPermission(2, itemId);
                    }
                    break;
                case 3:
                    if (alarmAllowed) {
                        if (canWriteSettings()) {
                            requestStoragePermission(3, itemId);
                            break;
                        }
                        requestWriteSettingsPermission(3, itemId);
                    }
                    break;
                // Shares the row's "listening to" text as plain text through the system chooser.
                case 4:
                    if (shareAllowed) {
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getTrack(itemId);
                            if (audioItem != null) {
                                String nowPlayingText = getNowPlayingText(audioItem);
                                if (nowPlayingText.length() == 0) {
                                    nowPlayingText = getString(R.string.listening_to, ActivityIdResolver.getName(this, activityIndex));
                                }
                                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                                sendIntent.setType("text/plain");
                                sendIntent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
                                shareIntent = sendIntent;
                            } else {
                                Toast.makeText(Podcast24176.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(Podcast24176.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (shareIntent != null) {
                            startActivity(shareIntent);
                        }
                    }
                    break;
                // Stores the track and shows dialog 3; its onPrepareDialog starts the fetch and
                // later shows dialog 2.
                case 6:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getTrack(itemId);
                        if (audioItem != null) {
                            if (audioItem.type.isLiveStream()) {
                                pendingItem = audioItem;
                                showDialog(3);
                            } else {
                                pendingItem = audioItem;
                                showDialog(3);
                            }
                        }
                    }
                    break;
                // Downloads and then plays. With a bound cache service the call passes true where
                // group 12 passes false; otherwise an intent with AUTOPLAY true goes to the cache
                // service. The DOWNLOADED or ALREADY_IN_CACHE broadcast with that flag then starts
                // playback in the cache receiver.
                case 11:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getTrack(itemId);
                        if (audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream()) {
                            if (cacheService != null) {
                                cacheService.download(audioItem.uri, false, true);
                            } else {
                                Intent cacheIntent = new Intent("com.mivorio.dev603083.app646781.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.mivorio.dev603083.app646781.extra.FROM_URI", audioItem.uri);
                                cacheIntent.putExtra("com.mivorio.dev603083.app646781.extra.AUTOPLAY", true);
                                startService(cacheIntent);
                            }
                        }
                    }
                    break;
                // Same as group 11 but without playback after the download.
                case 12:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getTrack(itemId);
                        if (audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream()) {
                            if (cacheService != null) {
                                cacheService.download(audioItem.uri, false, false);
                            } else {
                                Intent cacheIntent = new Intent ("com.mivorio.dev603083.app646781.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.mivorio.dev603083.app646781.extra.FROM_URI", audioItem.uri);
                                cacheIntent.putExtra("com.mivorio.dev603083.app646781.extra.AUTOPLAY", false);
                                startService(cacheIntent);
                            }
                        }
                    }
                    break;
                // Cancelling needs the bound cache service; there is no intent path for it.
                case 13:
                    if (playlist != null && cacheService != null) {
                        AudioItem audioItem = playlist.getTrack(itemId);
                        if (audioItem != null) {
                            cacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;
                // Streaming and playing both go through playTrack; the service decides from the
                // cache state how the track is played.
                case 14:
                    playTrack(itemId);
                    break;
                case 15:
                    playTrack(itemId);
                    break;
                // Pause and stop act only on the row that is current in the service's list, so a
                // stale menu for another row does nothing.
                case 16:
                    if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                        audioService.playerType = 2;
                        audioService.setActive(true);
                        Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(pauseIntent);
                    }
                    break;
                case 17:
                    if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                        audioService.playerType = 2;
                        audioService.setActive(true);
                        Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(stopIntent);
                    }
                    break;
                // Rewinds a row to the start. For the current row the service seeks to 0 as well;
                // in either case the cache's stored progress becomes 0, so a later playTrack sends
                // SEEK_TO 0. Rows are redrawn only when something changed.
                case 18:
                    if (audioService != null && playlist != null) {
                        boolean isPlaylistStreamPlaying = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId);
                        boolean isAuto;
                        if (isPlaylistStreamPlaying) {
                            audioService.playerType = 2;
                            audioService.setActive(true);
                            audioService.seekTo(0);
                            if (cacheService != null) {
                                cacheService.setProgress(playlist.getTrackUri(itemId), 0);
                            }
                            isAuto = true;
                        } else if (cacheService != null) {
                            cacheService.setProgress(playlist.getTrackUri(itemId), 0);
                            isAuto = true;
                        } else {
                            isAuto = false;
                        }

                        if (isAuto) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                // Deletes the cached copy directly or through a DELETE intent; the DELETED
                // broadcast then shows a toast.
                case 19:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getTrack(itemId);
                        if (audioItem != null) {
                            if (cacheService != null) {
                                cacheService.deleteCachedFile(audioItem.uri);
                            } else {
                                Intent deleteIntent = new Intent("com.mivorio.dev603083.app646781.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                deleteIntent.putExtra("com.mivorio.dev603083.app646781.extra.FROM_URI", audioItem.uri);
                                startService(deleteIntent);
                            }
                        }
                    }
                    break;
                default:
                    // Unknown groups return at once, so retVal is not set to true for them.
                    return super.onContextItemSelected(item);
            }
            retVal = true;
        } else {
            retVal = super.onContextItemSelected(item);
        }

        return retVal;
    }

    /**
     * Sets up the list view, restores the dialog and spinner state, then gets the playlist either
     * from the manager service (expandable case) or by building it from resources. It ends by
     * starting ad loading and recording the display rotation; services are bound later in onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Podcast24176_activity_title);
        // The layout must contain R.id.recycler once the base onCreate returns, or the next line
        // throws a NullPointerException.
        recyclerView = findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (activityIndex == -1) {
            activityIndex = ActivityIdResolver.resolve(this);
        }

        boolean resumeInfo = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // These key strings must match the ones written in onSaveInstanceState exactly.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            // Either a fetch in progress or an open dialog 2 means the user was looking at track
            // info.
            resumeInfo = pendingItem != null || showingTrackInfo;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setStatusText(statusText);
            }
            progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        freshStart = savedInstanceState == null;

        // While the manager is already loading or expanding, no new request is sent; its broadcast
        // will deliver the list. The spinner is shown only for expanding.
        if (Podcast24176_PlaylistManager.isLoadingOrExpanding(this)) {
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this);
                refreshNeeded = playlistExpandable;
            }
            if (Podcast24176_PlaylistManager.isExpanding(this)) {
                showProgress();
            }
        } else {
            playlistExpandable = Playlist.isExpandable(this);
            if (playlistExpandable) {
                refreshNeeded = true;
                // One day is the maximum age of the saved playlist. When the track-info dialog is
                // showing or being restored, 0 is passed instead.
                long maxAgeMillis = 0L;
                // For example, a fresh start with no dialog passes DAY_IN_MILLIS, 86,400,000 ms.
                if (!showingTrackInfo && !resumeInfo) {
                    maxAgeMillis = DateUtils.DAY_IN_MILLIS;
                }
                loadPlaylist(maxAgeMillis);
            } else {
                // Not expandable: the list is built right here from four parallel resource arrays,
                // one entry per track.
                Playlist.PlaylistBuilder plBuilder = new Playlist.PlaylistBuilder(this);
                plBuilder.id = "Podcast24176/podcast_playlist_646781_603083_24176";

                plBuilder.state = Playlist.PlaylistBuilder.BuildState.STARTED;
                Resources res = getResources();
                String[] files = res.getStringArray(R.array.Podcast24176_track_files);
                String[] titles = res.getStringArray(R.array.Podcast24176_track_titles);
                String[] descriptions = res.getStringArray(R.array.Podcast24176_track_descriptions);
                String[] types = res.getStringArray(R.array.Podcast24176_track_types);

                plBuilder.items = null;
                boolean cancelled = false;
                // The four arrays must be the same length; otherwise items stays null and the list
                // is built without tracks.
                if (files != null && titles != null && descriptions != null && types != null)  {
                    if (files.length == titles.length && files.length == descriptions.length && files.length == types.length) {
                        plBuilder.items = new ArrayList<AudioItem>(files.length);
                        for (int i = 0, l = files.length; i < l; i++) {
                            if (plBuilder.state == Playlist.PlaylistBuilder.BuildState.CANCELLED) {
                                cancelled = true;
                                break;
                            }
                            String file = files[i];
                            // valueOf throws IllegalArgumentException if a types entry is not the
                            // exact name of an AudioType constant.
                            AudioItem.AudioType type = AudioItem.AudioType.valueOf(types[i]);
                            AudioItem.AudioItemBuilder itemBuilder = new AudioItem.AudioItemBuilder();
                            itemBuilder.uri = file;
                            itemBuilder.title = titles[i];
                            itemBuilder.description = descriptions[i];
                            itemBuilder.type = type;

                            AudioItem track = itemBuilder.build();
                            plBuilder.items.add(track);
                        }
                    }
                }

                // Timestamp and FINISHED state are set only for a build that was not cancelled.
                if (!cancelled) {
                    plBuilder.timestamp = System.currentTimeMillis();
                    plBuilder.state = Playlist.PlaylistBuilder.BuildState.FINISHED;
                }
                plBuilder.sourceType = Playlist.SourceType.MANUAL;
                plBuilder.shuffleMode = getShuffleMode();
                plBuilder.repeatMode = Playlist.RepeatMode.OFF;
                plBuilder.detailActivityClassName = "com.mivorio.dev603083.app646781.Podcast24176_Episode";
                playlist = plBuilder.build();
                // The service is not connected yet at this point, so any auto-play waits for
                // onServiceConnected.
                refreshAdapter();
            }
        }

        // Volume keys on this screen adjust the music stream rather than the ringer.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdLoader.load(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display screen = wm.getDefaultDisplay();
        if (screen != null) {
            displayRotation = screen.getRotation();
        }
    }

    /**
     * Creates the managed dialogs: id 2 track info, id 3 an indeterminate progress dialog. Managed
     * dialogs are built once and then refreshed in onPrepareDialog before each show; removeDialog
     * discards one so the next showDialog rebuilds it.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            case 2:
                LayoutInflater factory = LayoutInflater.from(this);
                // Inflated without a parent because the alert dialog supplies the container; the
                // view is kept for filling the fields and for reading its scroll position.
                trackInfoView = factory.inflate(R.layout.audio_track_info, null);
                android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
                builder.setTitle(R.string.track_info_dialog_title);
                builder.setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int whichButton) {
                        // Clearing the flag stops the dialog from reopening after recreation.
                        showingTrackInfo = false;
                    }
                })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        });
                dialog = builder.create();
                break;
            case 3:
                // Cancelling the progress dialog stops the running fetch and discards the dialog,
                // so its next use builds a new one.
                ProgressDialog pd = new ProgressDialog(this);

                dialog = pd;
                pd.setMessage(getString(R.string.getting_track_info));
                pd.setIndeterminate(true);
                pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                });
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * Inflates the menu, then removes or adjusts the share and refresh items by their flags. When
     * a spinner was requested before the menu existed, it is started now that the refresh item is
     * available.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_list_options_menu, menu);

        if (showShareAction) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (refreshNeeded) {
            refreshItem = menu.findItem(R.id.refresh);
            if (progressPending) {
                showProgress();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        // The inflated menu is passed on to the base class's three-argument variant.
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    /**
     * Stops a running info fetch and drops the service reference; the unbinding itself happens in
     * onStop.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingItem = null;
        audioService = null;
    }

    /**
     * Handles options-menu items. Share builds its text from the service when it is active, from
     * the list's current track otherwise, and from the activity name as a last resort. The repeat
     * items apply only with a list loaded, and anything not handled goes to the base class.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        int itemId = item.getItemId();
        switch (itemId) {
            case R.id.share:
                String trackText = "";

                if (audioService != null && audioService.isActive()) {
                    String nowPlaying = audioService.getNowPlayingText();
                    // The service's now-playing text is used unless it is empty or equals the
                    // no_track string; the current item's uri is appended after a space.
                    if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track))) {
                        trackText = getString(R.string.listening_to, nowPlaying);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null) {
                        if (trackText.length() > 0) {
                            trackText = trackText + " ";
                        }
                        trackText = trackText + audioItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    AudioItem currentItem = playlist.getCurrentItem();
                    trackText = getNowPlayingText(currentItem);
                }

                if (trackText.length() == 0) {
                    trackText = getString(R.string.listening_to, ActivityIdResolver.getName(this, activityIndex));
                }

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, trackText);
                startActivity(shareIntent);
                handled = true;
                break;

            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
                break;

            // The scroll position is saved first so refreshAdapter can restore it once the
            // expanded list arrives.
            case R.id.refresh:
                savePosition();
                refreshPlaylist();
                handled = true;
                break;

            case R.id.preferences:
                Intent intent = new Intent(this, PodcastPreferences.class);
                startActivity(intent);
                handled = true;
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;

            case R.id.shuffle_mode_on: {
                Playlist.ShuffleMode mode = Playlist.ShuffleMode.SHUFFLE;
                handled = false;
                break;
            }

            case R.id.shuffle_mode_off: {
                Playlist.ShuffleMode mode = Playlist.ShuffleMode.SEQUENTIAL;
                handled = false;
                break;
            }

            // Opens the episode screen on the playing track, but only when the service holds this
            // list and it has a current index; otherwise a toast says there is none.
            case R.id.goto_current_track:
                if (playlist != null && audioService != null) {
                    boolean isPlaylistPlaying = playlist.isSameAs(audioService.getPlaylist());
                    int currentTrack = playlist.getCurrentIndex();
                    if (isPlaylistPlaying && currentTrack != -1) {
                        Intent episodeIntent = new Intent(this, Podcast24176_Episode.class);
                        episodeIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        episodeIntent.putExtra("TRACK_INDEX", currentTrack);
                        Podcast24176_PlaylistManager.setCurrentPlaylist(playlist);
                        startActivity(episodeIntent);
                    } else {
                        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                }
                handled = true;
                break;

            default:
                handled = false;
                break;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Saving on each pause keeps the stored scroll position current for refreshAdapter; the
     * configuration-change mark is cleared here.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePosition();
        configChanging = false;
    }

    /**
     * Before dialog 2 shows, fills its texts and shows or hides each section. Before dialog 3
     * shows, starts the fetch that will replace it with dialog 2: stream metadata for live
     * streams, or file or asset details for other tracks.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            if (showingTrackInfo) {
                if (trackInfoView != null) {
                    TextView titleText = trackInfoView.findViewById(R.id.title_text);
                    if (titleText != null) {
                        // An empty title falls back to the track_has_no_title string.
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                            titleText.setText(trackInfoTitle);
                        }
                        else {
                            titleText.setText(getString(R.string.track_has_no_title));
                        }
                    }

                    // Each section has a heading, a divider line and a text; all three are shown
                    // together when the value is non-empty and set to GONE together otherwise, so
                    // empty sections take no space.
                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    final TextView artistText = trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.VISIBLE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.VISIBLE);
                        }
                        if (artistText != null) {
                            artistText.setText(trackInfoArtist);
                            artistText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.GONE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.GONE);
                        }
                        if (artistText != null) {
                            artistText.setVisibility(View.GONE);
                        }
                    }

                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    final TextView albumText = trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.VISIBLE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.VISIBLE);
                        }
                        if (albumText != null) {
                            albumText.setText(trackInfoAlbum);
                            albumText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.GONE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.GONE);
                        }
                        if (albumText != null) {
                            albumText.setVisibility(View.GONE);
                        }
                    }

                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    TextView yearText = trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.VISIBLE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.VISIBLE);
                        }
                        if (yearText != null) {
                            yearText.setText(trackInfoYear);
                            yearText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.GONE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.GONE);
                        }
                        if (yearText != null) {
                            yearText.setVisibility(View.GONE);
                        }
                    }

                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    final TextView shoutcastText = trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastText != null) {
                            shoutcastText.setText(trackInfoShoutcast);
                            shoutcastText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.GONE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.GONE);
                        }
                        if (shoutcastText != null) {
                            shoutcastText.setVisibility(View.GONE);
                        }
                    }

                    View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    final TextView descriptionText = trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }
                        if (descriptionText != null) {
                            descriptionText.setText(trackInfoDescription);
                            descriptionText.setVisibility(View.VISIBLE);
                            // Scrolling is posted so it runs after the new text has been laid out;
                            // an immediate scrollTo could be limited by the old content height.
                            final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                scrollView.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.GONE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.GONE);
                        }
                        if (descriptionText != null) {
                            descriptionText.setVisibility(View.GONE);
                        }
                    }
                }
            }
        } else if (id == 3) {
            // Without a pending track, for example after the fetch already finished, dialog 3 is
            // removed through the handler.
            final AudioItem track = pendingItem;
            if (track != null) {
                // A live stream is queried only when its URL is not the last one that failed;
                // otherwise dialog 2 opens at once with empty metadata.
                if (track.type.isLiveStream()) {
                    if (hasChangedHtml(track.uri)) {
                        pendingItem = track;
                        StreamInfoTask.OnStreamInfoListener listener = new StreamInfoTask.OnStreamInfoListener() {
                            @Override
                            public final void onStreamInfo(String url, StreamMetadata metadata) {
                                // remember a stream whose status page could not be read
                                if (metadata == null || metadata == StreamMetadata.empty()) {
                                    lastBadHtml = url;
                                }
                                showTrackInfo(track, metadata);
                            }
                        };
                        StreamInfoTask streamTask = new StreamInfoTask(listener);
                        // Kept so cancelling dialog 3 or destroying the activity can stop the
                        // task.
                        infoTask = streamTask;
                        streamTask.execute(track.uri);
                    } else {
                        showTrackInfo(track, StreamMetadata.empty());
                    }
                } else {
                    // Other tracks get a description from a file or asset task; artist and album
                    // come from the track, and the year is shown as a date without the day of the
                    // month, or left empty.
                    pendingItem = track;
                    FileHtmlInfoTask.OnFileInfoListener listener = new FileHtmlInfoTask.OnFileInfoListener() {
                        @Override
                        public final void onFileInfo(final String description) {
                            // Cleared before posting, so a state save in the meantime does not
                            // restart the fetch.
                            infoTask = null;
                            pendingItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        removeDialog(3);
                                        trackInfoTitle = track.title;
                                        trackInfoShoutcast = "";
                                        trackInfoDescription = description != null ? description : "";
                                        trackInfoArtist = track.artist;
                                        trackInfoAlbum = track.album;
                                        String year = track.year;
                                        if (year != null && year.length() > 0) {
                                            trackInfoYear = DateUtils.formatDateTime(Podcast24176.this, DateParser.parse(year).getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_NO_MONTH_DAY);
                                        } else {
                                            trackInfoYear = "";
                                        }
                                        trackInfoScrollY = 0;
                                        showingTrackInfo = true;
                                        showDialog(2);
                                    }
                                });
                            }
                        }
                    };

                    // Assets are opened under the list's asset folder, or at the top level when
                    // the folder is null or empty. openFd throws an IOException, for example for a
                    // missing asset, and dialog 2 then opens with the track's own description.
                    if (track.isAsset()) {
                        AssetInfoTask assetTask = new AssetInfoTask(listener);
                        infoTask = assetTask;
                        try {
                            String fileName = track.uri;
                            String folder = playlist.assetFolder;
                            String assetPath = folder != null && !"".equals(folder) ? folder + "/" + fileName : fileName;
                            assetTask.execute(getAssets().openFd(assetPath));
                        } catch (IOException e) {
                            e.printStackTrace();
                            infoTask = null;
                            pendingItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        removeDialog(3);
                                        trackInfoTitle = track.title;
                                        trackInfoAlbum = "";
                                        trackInfoArtist = "";
                                        trackInfoYear = "";
                                        trackInfoShoutcast = "";
                                        trackInfoDescription = track.description;
                                        trackInfoScrollY = 0;
                                        showingTrackInfo = true;
                                        showDialog(2);
                                    }
                                });
                            }
                        }
                    } else {
                        // Non-asset files are fetched by their uri.
                        FileHtmlInfoTask fileTask = new FileHtmlInfoTask(listener);
                        infoTask = fileTask;
                        fileTask.execute(track.uri);
                    }
                }
            } else {
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public final void run() {
                            removeDialog(3);
                        }
                    });
                }
            }
        }
    }


    /**
     * Shows go-to-current-track only when the service holds this list and the list has a current
     * index.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem currentTrackItem = menu.findItem(R.id.goto_current_track);
        if (currentTrackItem != null) {
            if (playlist != null && audioService != null){
                boolean isPlaylistPlaying = playlist.isSameAs(audioService.getPlaylist());
                int currentTrack = playlist.getCurrentIndex();
                currentTrackItem.setVisible(isPlaylistPlaying && currentTrack != -1);
            } else {
                currentTrackItem.setVisible(false);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Finishes a storage permission request for codes 1 to 3 by setting the sound for the stored
     * position when the first result is granted. An empty result array, which the system gives
     * when the prompt is interrupted, counts as denied. The pending pair is cleared in every case.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 1: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingItemId, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingItemId, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingItemId, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingItemId = -1;
    }

    /**
     * Coming back to a stopped screen with an expandable list: a list the manager has expanded is
     * expanded again, and a saved one is reloaded if not older than one day.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdLoader.onAppRestart();
            PlaylistStatus status = Podcast24176_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                refreshPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Called during a configuration change after onStop, so the mark stays set until the next
     * onPause.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the dialog and spinner state that onCreate reads back. The scroll offset is taken from
     * the live view only while dialog 2 is showing; otherwise it is not written and onCreate falls
     * back to 0.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        if (pendingItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingItem);
        }
        savedInstanceState.putString("LastBad7Html", lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            final View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
        savedInstanceState.putBoolean("StartProgressWhenActionReady", progressPending);
        savedInstanceState.putBoolean("NeedRefreshAction", refreshNeeded);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    /**
     * Reads the play mode, binds both services and registers four broadcast receivers. Each
     * receiver is registered only while its field is null, and onStop unregisters it and sets the
     * field back to null, so repeated start/stop cycles never register one twice.
     */
    @Override
    protected void onStart() {
        super.onStart();

        playbackMode = PodcastPreferences.getDefaultPlayMode(this);
        startPlayerService();
        // The cache service is bound with its START action; the flag is set before bindService so
        // a second onStart cannot bind again.
        if (!cacheBound && !cacheBinding) {
            cacheBinding = true;
            Intent cacheIntent = new Intent("com.mivorio.dev603083.app646781.AudioCache.action.START", null, this, AudioCacheService.class);
            bindService(cacheIntent, cacheConnection, Context.BIND_AUTO_CREATE);
        }
        if (cacheReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev603083.app646781.AudioCache.broadcast.DOWNLOADED");
            intentFilter.addAction("com.mivorio.dev603083.app646781.AudioCache.broadcast.STATUS_CHANGE");
            intentFilter.addAction("com.mivorio.dev603083.app646781.AudioCache.broadcast.ALREADY_IN_CACHE");
            intentFilter.addAction("com.mivorio.dev603083.app646781.AudioCache.broadcast.DELETED");
            intentFilter.addAction("com.mivorio.dev603083.app646781.AudioCache.broadcast.LOADED");
            intentFilter.addAction("com.mivorio.dev603083.app646781.AudioCache.broadcast.CANCELLED");
            intentFilter.addAction("com.mivorio.dev603083.app646781.AudioCache.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheReceiver = new AudioCacheServiceReceiver();
            if (cacheReceiver != null) {
                registerReceiver(cacheReceiver, intentFilter);
            }
        }
        if (audioReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev603083.app646781.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.mivorio.dev603083.app646781.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.mivorio.dev603083.app646781.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.mivorio.dev603083.app646781.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.mivorio.dev603083.app646781.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                registerReceiver(audioReceiver, intentFilter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev603083.app646781.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.mivorio.dev603083.app646781.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                registerReceiver(ringtoneReceiver, intentFilter);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev603083.app646781.Podcast24176.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.mivorio.dev603083.app646781.Podcast24176.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.mivorio.dev603083.app646781.Podcast24176.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.mivorio.dev603083.app646781.Podcast24176.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.mivorio.dev603083.app646781.Podcast24176.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                registerReceiver(playlistReceiver, intentFilter);
            }
        }
    }

    /**
     * Releases what onStart set up: saves an expandable list unless the manager is already saving
     * or expanding, cancels the cache sync, unbinds both services, unregisters all receivers,
     * drops cached views and hides the spinner.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (playlistExpandable) {
            if (!Podcast24176_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (serviceBinding) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        if (adapter != null) {
            adapter.setCacheStore(null);
        }
        // The cache file is saved only when the connection arrived, since cacheService is null
        // before that; the unbind still happens either way.
        if (cacheBinding) {
            if (cacheBound) {
                cacheService.saveCache("Podcast24176_cache.dat");
            }
            unbindService(cacheConnection);
            cacheBound = false;
            cacheBinding = false;
        }
        if (cacheReceiver != null) {
            unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }
        if (audioReceiver != null) {
            unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (ringtoneReceiver != null) {
            unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        // Views looked up lazily are dropped so they are found again after the next start.
        titleView = null;
        seekBar = null;
        hideProgress();
    }

    /**
     * -1 means no swatch color was found, and the previous color is kept.
     */
    @Override
    protected void onToolbarSwatchReady(int swatch, int tint) {
        if (swatch != -1) {
            toolbarColor = swatch;
        }
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast";
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * The parent screen counts as reachable when the shared checker accepts the "material" key.
     */
    @Override
    protected boolean isParentReachable() {
        return reachabilityChecker.isReachable(this, "material");
    }

    /**
     * Updates the screen from player broadcasts, but only while the service holds this list, so
     * events about another list are ignored. State changes redraw the rows, position changes move
     * the seek bar and time text, and errors go to the status text.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (isCurrentPlaylistPlaying()) {
                if ("com.mivorio.dev603083.app646781.broadcast.STATE_CHANGED".equals(action)) {
                    String stateName = intent.getStringExtra("com.mivorio.dev603083.app646781.extra.STATE");
                    int playerTypeOrdinal = intent.getIntExtra("com.mivorio.dev603083.app646781.extra.PLAYER_TYPE", 0);

                    RecyclerView.Adapter pAdapter = recyclerView.getAdapter();
                    if (pAdapter != null) {
                        pAdapter.notifyDataSetChanged();
                    }
                } else if ("com.mivorio.dev603083.app646781.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
                        // A missing position extra counts as 0.
                        int pos = intent.getIntExtra("com.mivorio.dev603083.app646781.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(pos);
                        if (currentTimeView == null) {
                            currentTimeView = findViewById(R.id.time_current);
                        }
                        if (currentTimeView != null) {
                            currentTimeView.setText(TimeFormatter.formatTime(pos));
                        }
                    }
                } else if ("com.mivorio.dev603083.app646781.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                } else if ("com.mivorio.dev603083.app646781.broadcast.TRACK_CHANGED".equals(action)) {
                } else if ("com.mivorio.dev603083.app646781.broadcast.ERROR".equals(action)) {
                    String text = intent.getStringExtra("com.mivorio.dev603083.app646781.extra.ERROR_MESSAGE");
                    if (text != null) {
                        setStatusText(text);
                    }
                }
            }
        }
    }

    /**
     * Updates the screen from cache broadcasts: status changes redraw rows, finished downloads
     * with AUTOPLAY set start playback, deletions of tracks in this list show a toast, loading of
     * this screen's cache file triggers a resync, and errors show their message.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev603083.app646781.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                RecyclerView.Adapter pAdapter = recyclerView.getAdapter();
                if (pAdapter != null) {
                    pAdapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev603083.app646781.AudioCache.broadcast.DOWNLOADED".equals(action) ||
                    "com.mivorio.dev603083.app646781.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                String audioUri = intent.getStringExtra("com.mivorio.dev603083.app646781.extra.FROM_URI");
                if (audioUri != null && audioUri.length() > 0) {
                    // Only tracks in this list are handled; an unknown uri or no list gives -1 and
                    // nothing happens.
                    int playlistTrackIndex = playlist != null ? playlist.indexOf(audioUri) : -1;
                    if (playlistTrackIndex != -1) {
                        boolean autoPlay = intent.getBooleanExtra("com.mivorio.dev603083.app646781.extra.AUTOPLAY", false);
                        if (autoPlay) {
                            if (audioService != null) {
                                audioService.setPlaylist(playlist);
                                audioService.playerType = 2;
                                audioService.setActive(true);
                            }
                            // The PLAY action is spelled out instead of taken from the service,
                            // because audioService may still be null here.
                            Intent playIntent = new Intent("com.mivorio.dev603083.app646781.audio.action.PLAY", null, Podcast24176.this, AudioService.class);
                            playIntent.putExtra("com.mivorio.dev603083.app646781.extra.TRACK_INDEX", playlistTrackIndex);
                            playIntent.putExtra("com.mivorio.dev603083.app646781.extra.PLAYER_TYPE", 2);
                            startService(playIntent);
                            // Binds the player if needed so this screen hears its later
                            // broadcasts.
                            startPlayerService();
                        }
                    }
                }
            } else if ("com.mivorio.dev603083.app646781.AudioCache.broadcast.DELETED".equals(action)) {
                String audioUri = intent.getStringExtra("com.mivorio.dev603083.app646781.extra.FROM_URI");
                if (audioUri != null && audioUri.length() > 0) {
                    int trackIndex = -1;
                    if (playlist != null) {
                        trackIndex = playlist.indexOf(audioUri);
                    }
                    if (trackIndex != -1) {
                        Toast.makeText(Podcast24176.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
                    }
                }
            } else if ("com.mivorio.dev603083.app646781.AudioCache.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev603083.app646781.extra.FILENAME");
                // Other screens' cache files are ignored; the name matches the one given to
                // setActiveFile.
                if (filename != null && filename.equals("Podcast24176_cache.dat")) {
                    cacheSyncTask = new CacheSyncTask();
                    if (cacheSyncTask != null) {
                        cacheSyncTask.execute(new Void[0]);
                    }
                    RecyclerView.Adapter pAdapter = recyclerView.getAdapter();
                    if (pAdapter != null) {
                        pAdapter.notifyDataSetChanged();
                    }
                }
            } else if ("com.mivorio.dev603083.app646781.AudioCache.broadcast.CANCELLED".equals(action)) {
            } else if ("com.mivorio.dev603083.app646781.AudioCache.broadcast.ERROR".equals(action)) {
                String text = intent.getStringExtra("com.mivorio.dev603083.app646781.extra.ERROR_MESSAGE");
                if (text != null && text.length() > 0) {
                    Toast.makeText(Podcast24176.this, text, Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    /**
     * Applies playlist manager broadcasts. A loaded or expanded list replaces the field with
     * repeat set to OFF and the shuffle mode reapplied, is synced with the service and shown; a
     * load that failed starts an expansion from resources; an expansion error stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev603083.app646781.Podcast24176.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Checked before the field is replaced: the service either has no list or has the
                // one about to be replaced, so it may take the new one.
                boolean playSame = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist refreshedPlaylist = Podcast24176_PlaylistManager.getCurrentPlaylist();
                if (refreshedPlaylist != null) {
                    playlist = refreshedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // Allow service to merge state with any changes in playlist
                    syncPlaylistWithService(playlist);
                    refreshAdapter();
                    // The loaded list is written back to the file, storing the modes just applied.
                    savePlaylist();
                    if (playSame) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                    supportInvalidateOptionsMenu();
                }
            } else if ("com.mivorio.dev603083.app646781.Podcast24176.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Nothing saved to load, so the list is rebuilt from the resource arrays.
                refreshPlaylist();
            } else if ("com.mivorio.dev603083.app646781.Podcast24176.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean playSame = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist refreshedPlaylist = Podcast24176_PlaylistManager.getCurrentPlaylist();
                if (refreshedPlaylist != null) {
                    playlist = refreshedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // Allow service to merge state with any changes in playlist
                    syncPlaylistWithService(playlist);
                    refreshAdapter();
                    if (playSame) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                    supportInvalidateOptionsMenu();
                }
                // The spinner stops even when the manager had no list to give.
                hideProgress();
            } else if ("com.mivorio.dev603083.app646781.Podcast24176.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

            } else if ("com.mivorio.dev603083.app646781.Podcast24176.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusName = intent.getStringExtra("com.mivorio.dev603083.app646781.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    // valueOf throws IllegalArgumentException for a status string that names no
                    // PlaylistStatus constant.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                        case ERROR_EXPANDING:
                            hideProgress();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev603083.app646781.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.mivorio.dev603083.app646781.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Reconciles cache records with the files on storage and with what the player is doing, off
     * the main thread. doInBackground runs on a worker thread and returns whether anything
     * changed; onPostExecute then redraws the rows on the main thread. With no list or cache
     * service it does nothing and reports no change.
     */
    final class CacheSyncTask extends AsyncTask {
        // Taken on the main thread when the task is made, so the background work sees one
        // playlist and service pair however the screen's fields change meanwhile.
        private final Playlist playlist = Podcast24176.this.playlist;
        private final AudioService audioService = Podcast24176.this.audioService;
        private final AudioCacheService cacheService = Podcast24176.this.cacheService;

        public CacheSyncTask() {
        }

        @Override
        protected final Object doInBackground(Object[] unused) {
            boolean notifyChanges = false;
            if (playlist != null && cacheService != null) {
                String state = Environment.getExternalStorageState();
                // A read-only mount counts as available, because the check below only tests
                // whether files exist.
                boolean isExternalStorageReadOnly = Environment.MEDIA_MOUNTED_READ_ONLY.equals(state);
                boolean isExternalStorageAvailable = Environment.MEDIA_MOUNTED.equals(state) || isExternalStorageReadOnly;

                // Queued downloads are resumed only while NetworkChecker reports a network.
                boolean connected = NetworkChecker.isAvailable();
                int trackCount;
                int trackIndex;

                if (audioService != null) {
                    boolean isSameList = playlist.isSameAs(audioService.getPlaylist());
                    // With the service on another list the current track is AudioItem.empty(), and
                    // isCurrentTrack is only used together with isSameList.
                    AudioItem currentTrack = isSameList ? audioService.getCurrentItem() : AudioItem.empty();
                    trackCount = playlist.getTrackCount();
                    for (trackIndex = 0; trackIndex < trackCount && !isCancelled(); trackIndex++) {
                        AudioItem audioItem = playlist.getTrack(trackIndex);
                        if (audioItem != null) {
                            String url = audioItem.uri;
                            boolean isCurrentTrack = audioItem.matches(currentTrack);
                            if (cacheService.isTracked(url)) {
                                CacheItem cacheItem = cacheService.getItem(url);
                                // Clear the downloaded flag when the cached file is missing
                                if (cacheItem.downloaded && !(isExternalStorageAvailable && cacheService != null && url != null && url.length() > 0  && new File(cacheService.getTargetPath(url)).exists())) {
                                    cacheService.setComplete(url, false);
                                    notifyChanges = true;
                                }

                                // Resume queued downloads when the network is available
                                CacheItem.CacheStatus status = cacheItem.status;
                                if (connected && status == CacheItem.CacheStatus.QUEUED) {
                                    if (audioItem.isRemote() && !audioItem.type.isLiveStream()) {
                                        cacheService.download(audioItem.uri, false, false);
                                    }
                                } else if ((status == CacheItem.CacheStatus.PLAYING || status == CacheItem.CacheStatus.STREAMING) && (!isSameList || !isCurrentTrack)) {
                                    cacheService.setStatus(url, CacheItem.CacheStatus.STOPPED);
                                    notifyChanges = true;
                                }
                            }
                            // The current row's status follows the service: STREAMING or PLAYING
                            // while playing, PAUSED while paused, unchanged otherwise.
                            if (isSameList && isCurrentTrack) {
                                if (audioService.isPlaying()) {
                                    if (audioService.isStreaming()) {
                                        cacheService.setStatus(url, CacheItem.CacheStatus.STREAMING);
                                        notifyChanges = true;
                                    } else {
                                        cacheService.setStatus(url, CacheItem.CacheStatus.PLAYING);
                                        notifyChanges = true;
                                    }
                                } else if (audioService.isPaused()) {
                                    cacheService.setStatus(url, CacheItem.CacheStatus.PAUSED);
                                    notifyChanges = true;
                                }
                            }
                        }
                    }

                } else {
                    // Without a service only the missing-file check runs; no statuses are changed.
                    trackCount = playlist.getTrackCount();
                    for (trackIndex = 0; trackIndex < trackCount && !isCancelled(); trackIndex++) {
                        AudioItem audioItem = playlist.getTrack(trackIndex);
                        if (audioItem != null) {
                            String url = audioItem.uri;
                            // Clear the downloaded flag when the cached file is missing
                            if (cacheService.isTracked(url) && cacheService.getItem(url).downloaded
                                    && !(isExternalStorageAvailable && cacheService != null && url != null && url.length() > 0  && new File(cacheService.getTargetPath(url)).exists())) {
                                cacheService.setComplete(url, false);
                                notifyChanges = true;
                            }
                        }
                    }
                }
            }

            // The result travels to onPostExecute as a boxed Boolean, which the cast there
            // unwraps.
            return new Boolean(notifyChanges);
        }

        @Override
        protected final void onCancelled() {

        }

        /**
         * Rows are redrawn only for a finished, uncancelled run that changed something and while
         * the list view exists.
         */
        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean)result;
            if (!isCancelled() && changed && recyclerView != null) {
                RecyclerView.Adapter pAdapter = recyclerView.getAdapter();
                if (pAdapter != null) {
                    pAdapter.notifyDataSetChanged();
                }
            }
        }
    }
}
