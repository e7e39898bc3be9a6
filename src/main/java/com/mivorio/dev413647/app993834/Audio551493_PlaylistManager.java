/*
 * Runs playlist work on the IntentService worker thread. A LOAD intent reads a playlist file and
 * checks its age, an EXPAND intent builds a larger playlist from four string-array resources on
 * top of the current one, and a SAVE intent writes the current playlist to a file. Each step
 * records a PlaylistStatus both in a volatile field and in private shared preferences, so other
 * components can poll it through readStatus and the is... helpers. Results and failures go out as
 * local broadcasts carrying the status name, filename or playlist id. The static currentPlaylist
 * links the steps, so EXPAND and SAVE need a successful LOAD or a setCurrentPlaylist call first,
 * while CANCEL is acted on in onStartCommand on the main thread as work runs on the worker.
 */
package com.mivorio.dev413647.app993834;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * IntentService queues intents and handles them one at a time, so load, expand and save never
 * overlap each other; only the cancel handling in onStartCommand runs alongside them.
 */
public class Audio551493_PlaylistManager extends IntentService {
    private static final String ACTION_PREFIX = "com.mivorio.dev413647.app993834.Audio551493.PlaylistManager.";
    private static final String EXTRA_PREFIX = "com.mivorio.dev413647.app993834.PlaylistManager.";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    /**
     * The status lives under one key in its own preferences file, written by setStatus and read by
     * readStatus, so it survives this service instance being destroyed.
     */
    private static final String SHARED_PREFS_NAME = "com.mivorio.dev413647.app993834.Audio551493.PlaylistManager";
    private static final String SHARED_PREFS_STATUS = "STATUS";
    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLIS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
    /**
     * Broadcast actions reuse ACTION_PREFIX, which getActionPrefix exposes to other classes, while
     * extras use the separate EXTRA_PREFIX.
     */
    private static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";
    /*
     * Data private to this class
     */
    private LocalBroadcastManager broadcaster;
    /**
     * Starts as UNKNOWN for each new service instance, while the stored copy in preferences still
     * holds the last value written.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * The following fields are volatile because onStartCommand and onDestroy touch them on the
     * main thread while onHandleIntent uses them on the worker thread.
     */
    private volatile Playlist.PlaylistFile playlistFile;
    private volatile Playlist.PlaylistBuilder playlistExpander;
    private volatile boolean cancelled;
    /**
     * Static, so the playlist outlives each service instance, which IntentService stops once its
     * queue is empty, and is shared with getCurrentPlaylist and setCurrentPlaylist.
     */
    private static Playlist currentPlaylist;

    public Audio551493_PlaylistManager() {
        super("Audio551493_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() { // the service is being killed, so clean up everything we need to
        // During SAVING the file object is not marked cancelled, so this step never interrupts a
        // save; a pending or running load is marked cancelled.
        if (status != PlaylistStatus.SAVING && playlistFile != null && (playlistFile.isPending() || playlistFile.isRunning())) {
            playlistFile.state = Playlist.PlaylistFile.State.CANCELLED;
        }
        if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning())) {
            playlistExpander.cancel();
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // onStartCommand runs before the intent is queued, so a cancel takes effect while
        // onHandleIntent is still busy with earlier work rather than waiting behind it.
        if ((intent != null) && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (playlistFile != null) {
                playlistFile.state = Playlist.PlaylistFile.State.CANCELLED;
            }
            if (playlistExpander != null) {
                playlistExpander.cancel();
            }
            // Stopping the service leads to onDestroy, which cancels anything created after this
            // point that is still pending or running.
            stopSelf();
        }
        // The cancel intent is still passed on and queued; onHandleIntent does nothing with it.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                // file to load from passed in as the string EXTRA_FILENAME
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // The default of 86400000 ms is 24 hours. A value of 0 or less turns the age check
                // off, which is what createLoadIntent sends.
                final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLIS, 86400000L);
                // A null name reaches broadcastError as null, so the error broadcast then carries
                // no filename extra.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                Playlist playlist = loadPlaylist(filename, maxAgeMillis);
                // Checked after loading because a cancel can arrive during the read;
                // CANCELLED_LOADING then overwrites whatever status loadPlaylist set, and a
                // playlist that was read is discarded.
                if (cancelled || (playlistFile != null && playlistFile.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                if (playlist != null) {
                    // Intent to broadcast that the playlist has been loaded
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // currentPlaylist changes only on success, so a failed load leaves the
                    // previous playlist in place for EXPAND and SAVE.
                    currentPlaylist = playlist;
                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                    broadcaster.sendBroadcast(broadcastIntent);
                } else {
                    // broadcast that the playlist has not been loaded
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // loadPlaylist returns null for several reasons, so the status name tells
                    // receivers which one applied: NOT_FOUND, STALE or ERROR_LOADING.
                    broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcaster.sendBroadcast(broadcastIntent);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = currentPlaylist;
                String playlistId;
                if (playlist != null) {
                    playlistId = playlist.id;
                } else {
                    // there is no current playlist to expand
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                // Each id defaults to 0, which is not a valid resource id, so all four extras must
                // be supplied for getStringArray to succeed.
                int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                String saveFileName = intent.getStringExtra(EXTRA_FILENAME);
                // Needs the flag and a filename other than the empty string; for example a missing
                // (null) filename makes "".equals false, so this can still be true, and
                // savePlaylist then reports ERROR_SAVING.
                boolean savePlaylistAfterExpanding = (!("".equals(saveFileName)) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
                Playlist expandedPlaylist = null;
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlist.id);
                    return;
                } else if (playlist != null) {
                    Resources r = getResources();
                    if (r != null) { // expand the playlist itself
                        // The builder takes the loaded playlist's id and title, so the expanded
                        // playlist keeps the same id in broadcasts.
                        playlistExpander = new Playlist.PlaylistBuilder(playlist.id, playlist.title);
                        if (playlistExpander != null) {
                            String[] files = r.getStringArray(filesResId);
                            String[] titles = r.getStringArray(titlesResId);
                            String[] descriptions = r.getStringArray(descriptionsResId);
                            String[] trackTypes = r.getStringArray(trackTypesResId);
                            // The loaded playlist's creator, info, annotation and image are
                            // copied to the expansion.
                            playlistExpander.creator = playlist.creator;
                            playlistExpander.info = playlist.info;
                            playlistExpander.annotation = playlist.annotation;
                            playlistExpander.image = playlist.image;
                            expandedPlaylist = playlistExpander.addTracks(files, titles, descriptions, trackTypes).build();
                        }
                    }
                }
                // The builder's cancel state is checked first, so a cancel that arrived during
                // build wins even when build returned a playlist.
                if (playlistExpander != null && playlistExpander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                } else if (expandedPlaylist != null) {
                    setStatus(PlaylistStatus.EXPANDED);

                    // AudioService is told of the expansion before any broadcast receiver.
                    AudioService.onPlaylistExpanded(expandedPlaylist);
                    // let anything else know that the playlist has been expanded
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    playlist = expandedPlaylist;
                    // From here a SAVE intent writes the expanded playlist rather than the loaded
                    // one.
                    currentPlaylist = playlist;
                    broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                    broadcaster.sendBroadcast(broadcastIntent);
                    if (savePlaylistAfterExpanding) {
                        savePlaylist(expandedPlaylist, saveFileName);
                    }
                } else if (!cancelled) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            } else if (ACTION_CANCEL.equals(action)) {
                // cancelling is handled in onStartCommand
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // currentPlaylist may be null here, in which case savePlaylist sets ERROR_SAVING
                // and broadcasts an error.
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            }
        }
    }

    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        // Stored in the field before loading so onStartCommand and onDestroy can mark it cancelled
        // while load runs.
        playlistFile = new Playlist.PlaylistFile();
        if (playlistFile == null) {
            return null;
        }
        Playlist playlist = null;
        try {
            // The time is taken before the read, so the time spent loading does not count toward
            // the file's age.
            long age, currentTime = System.currentTimeMillis();
            playlistFile.load(this, filename);
            if (playlistFile.isCancelled() || playlistFile.hasFailed()) {
                // we either encountered an error or cancelled the loading
                if (playlistFile.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
                return playlist;
            } // if we get this far then playlistFile has been read successfully, so create the playlist
            age = currentTime - playlistFile.lastModified;
            // For example, with maxAgeMillis 86400000 and a file modified 25 hours ago, age is
            // 90000000 and the file is STALE; a timestamp in the future gives a negative age and
            // is also STALE; maxAgeMillis 0 skips both.
            if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) { // the playlistFile is stale (i.e., maxAgeMillis > 0 [so this check has not been disabled]
                // and either the date stamp is in the future or the file is too old)
                setStatus(PlaylistStatus.STALE);
                return playlist;
            } // the playlistFile is not stale or the age check has been disabled
            // Status becomes FRESH only after getPlaylist has returned.
            playlist = playlistFile.getPlaylist(this);
            setStatus(PlaylistStatus.FRESH);
            AudioService.onPlaylistLoaded(playlist);
        } catch (FileNotFoundException e) {
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        // Null on every failure path, with the status field telling the caller which failure
        // applied.
        return playlist;
    }

    private void savePlaylist(Playlist playlist_to_save, String filename) {
        if ((playlist_to_save == null) || (filename == null) || ("".equals(filename))) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        // Replacing the field lets onDestroy's SAVING check apply to this save object.
        playlistFile = new Playlist.PlaylistFile(playlist_to_save);
        if (playlistFile == null) {
            return;
        }
        try {
            playlistFile.save(this, filename);
            // broadcast that the playlistFile has been saved
            setStatus(PlaylistStatus.SAVED);
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
            broadcaster.sendBroadcast(broadcastIntent);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Updates the field and preferences together; commit returns after the value is stored, so a
     * later readStatus from another component sees it.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences sharedPrefs = getSharedPreferences(SHARED_PREFS_NAME,
                Context.MODE_PRIVATE);
        if (sharedPrefs != null) {
            SharedPreferences.Editor editor = sharedPrefs.edit();
            if (editor != null) {
                editor.putString(SHARED_PREFS_STATUS, status.name());
                editor.commit();
            }
        }
    }

    private void broadcastError(String filename, String playlistUid) {
        Intent broadcastIntent = new Intent(); // filename is optional (it's only included in error messages related to loading or saving)
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // The current status field is sent, so callers must call setStatus before broadcastError
        // for receivers to see the right reason.
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistUid != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistUid);
        }
        broadcaster.sendBroadcast(broadcastIntent);
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    /**
     * Builds a LOAD intent with the age check turned off, so a stored playlist loads however old
     * its file is.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD,
                // there are 4 parameters:
                // 1) the action to send
                null, // no data URI; the filename is passed as an extra
                context, // a context to use to deliver the intent
                Audio551493_PlaylistManager.class); // the class of the service that will receive the intent
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLIS, 0L);
        return intent;
    }

    /**
     * Falls back to UNKNOWN when no status was ever stored; valueOf throws
     * IllegalArgumentException if the stored string is not a PlaylistStatus constant name.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPrefs = context.getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE);
        if (sharedPrefs != null && sharedPrefs.contains(SHARED_PREFS_STATUS)) {
            // return the status of the playlist manager
            result = PlaylistStatus.valueOf(sharedPrefs.getString(SHARED_PREFS_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return result;
    }

    /**
     * Reads the stored status rather than the field, so it works from other components without a
     * reference to a service instance.
     */
    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }
    /**
     * True while a load or an expansion is the last recorded step.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }
    /**
     * True only while EXPANDING is the last recorded status.
     */
    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.EXPANDING;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Lets other code supply the playlist that a later EXPAND or SAVE intent works on without
     * going through LOAD.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

}
