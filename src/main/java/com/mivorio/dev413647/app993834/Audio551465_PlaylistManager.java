/*
 * Runs playlist work on the IntentService worker thread, one intent at a time: LOAD reads a
 * playlist file, EXPAND rebuilds the current playlist with tracks from string-array resources, and
 * SAVE writes the current playlist to a file. Each step records its progress through setStatus,
 * which keeps it in a field and in shared preferences so the static isLoading, isExpanding and
 * isSaving checks can read it from any context. Results reach other components as local broadcasts
 * and through the static currentPlaylist. CANCEL is caught in onStartCommand on the main thread
 * while a worker-thread request may still be running.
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
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio551465_PlaylistManager extends IntentService {
    /**
     * Written on the worker thread and read by onStartCommand and onDestroy on the main thread,
     * hence volatile; it holds the file object of the most recent load or save.
     */
    private volatile Playlist.PlaylistFile playlistStore;
    /**
     * The builder of the most recent EXPAND, kept so a cancel from the main thread can reach it.
     */
    private volatile Playlist.PlaylistBuilder playlistExpander;

    /**
     * Static, so the playlist outlives this service instance and is readable through
     * getCurrentPlaylist; LOAD and EXPAND replace it only on success, and SAVE and EXPAND read it.
     */
    private static Playlist currentPlaylist;
    /**
     * In-memory copy of the last value passed to setStatus; broadcastError and the
     * PLAYLIST_NOT_LOADED broadcast send its name.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set by a CANCEL in onStartCommand and never cleared in this class, so every later request
     * handled by the same instance sees it.
     */
    private volatile boolean cancelled;
    /**
     * an object used to send broadcast messages to any activity which needs to know when a playlist has loaded
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * IntentService uses this name for its worker thread.
     */
    public Audio551465_PlaylistManager() {
        super("Audio551465_PlaylistManager");
    }

    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent("com.mivorio.dev413647.app993834.Audio551465.PlaylistManager.action.LOAD", null, context, Audio551465_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev413647.app993834.PlaylistManager.extra.FILENAME", filename);
        // A maximum age of 0 turns off the staleness test in loadPlaylist, so a file of any age is
        // accepted; an intent without this extra gets one day instead.
        intent.putExtra("com.mivorio.dev413647.app993834.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;

    }

    /**
     * Returns null when the file is stale, missing, unreadable, cancelled or failed. The status is
     * already set for each case except cancelled, which leaves the caller's LOADING in place.
     */
    private Playlist loadPlaylist(String filename, long extra_max_age_millisecs) {
        Playlist playlist = null;

        // Create a new PlaylistStore
        playlistStore = new Playlist.PlaylistFile();

        // Make sure it isn't null
        if (playlistStore != null) {
            try {

                // Taken before the load so the age is measured from when the request started.
                long timestamp = System.currentTimeMillis();
                playlistStore.load(this, filename);
                if (!playlistStore.isCancelled() && !playlistStore.hasFailed()) {

                    long fileTimestamp = playlistStore.lastModified;
                    // Example: with the default 86,400,000 ms and a file modified 90,000,000 ms
                    // before timestamp, elapsed_time exceeds the limit and the result is STALE; a
                    // file dated after timestamp gives a negative value and is stale too.
                    long elapsed_time = timestamp - fileTimestamp;

                    if (extra_max_age_millisecs > 0) {
                        if ((elapsed_time < 0) || (elapsed_time > extra_max_age_millisecs)) {
                            // Cached file exists but is more than the specified maximum age. Should get newer version first
                            setStatus(PlaylistStatus.STALE);
                            return null;
                        }
                    }

                    // The playlist is built only after the age check passes, and AudioService is
                    // told before onHandleIntent decides whether a cancel overrides the result.
                    playlist = playlistStore.getPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    AudioService.onPlaylistLoaded(playlist);
                } else if (playlistStore.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException fnfe) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ioe) {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * Reads the status that setStatus committed; with no stored value it returns UNKNOWN.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;

        SharedPreferences prefs = context.getSharedPreferences("com.mivorio.dev413647.app993834.Audio551465.PlaylistManager", MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains("STATUS")) {
                result = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
            }
        }

        return result;
    }

    /**
     * Action and broadcast strings in this class start with this prefix; the extra keys use a
     * different one.
     */
    public static String getActionPrefix() {
        return "com.mivorio.dev413647.app993834.Audio551465.PlaylistManager.";
    }

    /**
     * Lets other classes set the playlist that a later EXPAND or SAVE works on.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }


    private void savePlaylist(Playlist playlist, String filename) {
        // A null playlist, a null filename or an empty filename skips straight to ERROR_SAVING and
        // the error broadcast.
        if ((playlist != null) && (filename != null) && (!"".equals(filename))) {
            setStatus(PlaylistStatus.SAVING);

            // Replaces any store left from an earlier load, so a later onDestroy or cancel acts on
            // this save's store.
            playlistStore = new Playlist.PlaylistFile(playlist);

            if (playlistStore == null) {
                return;
            }
            // an Exception with an appropriate description should be thrown in case of error
            try {
                playlistStore.save(this, filename);

                // SAVED is committed before PLAYLIST_SAVED is sent, so a receiver that calls
                // isSaving already sees the save as finished.
                setStatus(PlaylistStatus.SAVED);

                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction("com.mivorio.dev413647.app993834.Audio551465.PlaylistManager.broadcast.PLAYLIST_SAVED");
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                broadcastIntent.putExtra("com.mivorio.dev413647.app993834.PlaylistManager.extra.FILENAME", filename);
                broadcastManager.sendBroadcast(broadcastIntent);

                return;
            } catch (IOException ioex) {
                ioex.printStackTrace();
            }

        }

        // Reached on invalid input and on an IOException from save; the error broadcast then
        // carries ERROR_SAVING as its status.
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * commit writes synchronously on the calling thread, so the stored value is in place before
     * any broadcast that follows a setStatus call.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;

        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev413647.app993834.Audio551465.PlaylistManager", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }

    /**
     * Sends the current status name; filename and playlist id extras are added only when non-null,
     * so receivers must allow either to be absent.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.mivorio.dev413647.app993834.Audio551465.PlaylistManager.broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.mivorio.dev413647.app993834.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) {
            broadcastIntent.putExtra("com.mivorio.dev413647.app993834.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra("com.mivorio.dev413647.app993834.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        broadcastManager.sendBroadcast(broadcastIntent);
    }


    /**
     * Gets the currently loaded Playlist
     *
     * @return the Playlist or null if no playlist has been loaded
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }


    static boolean isExpanding(ContextWrapper context) {
        return (readStatus(context) == PlaylistStatus.EXPANDING);
    }

    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return ((status == PlaylistStatus.LOADING)
                || (status == PlaylistStatus.EXPANDING));
    }

    /**
     * Also returns true while EXPANDING, not only while SAVING.
     */
    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return ((status == PlaylistStatus.SAVING)
                || (status == PlaylistStatus.EXPANDING));
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // IntentService calls onHandleIntent only after onCreate, so this is set before any
        // broadcast in this class is sent.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        if (status != PlaylistStatus.SAVING) {                                // Cannot Cancel Saving
            if (playlistStore != null) {
                if (playlistStore.isRunning() || playlistStore.isPending()) {
                    playlistStore.state = Playlist.PlaylistFile.State.CANCELLED;
                }
            }
        }

        // The builder is cancelled whatever the status is, unlike the store above.
        if (playlistExpander != null) {
            if ((playlistExpander.isRunning())||(playlistExpander.isPending())) {
                playlistExpander.cancel();
            }
        }

        super.onDestroy();
    }

    /**
     * Runs on the worker thread; a CANCEL may arrive on the main thread at any point, so
     * cancellation is checked again after the long steps.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.mivorio.dev413647.app993834.Audio551465.PlaylistManager.action.LOAD".equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra("com.mivorio.dev413647.app993834.PlaylistManager.extra.FILENAME");
                // Falls back to one day (1000 × 60 × 60 × 24 = 86,400,000 ms) when the extra is
                // missing; createLoadIntent sets 0 instead.
                final long extra_max_age_millisecs = intent.getLongExtra("com.mivorio.dev413647.app993834.PlaylistManager.extra.MAX_AGE_MILLISECS", 1000 * 60 * 60 * 24);

                if ((filename != null) && (!"".equals(filename))) {
                    Playlist playlist = loadPlaylist(filename, extra_max_age_millisecs);
                    // Any of three cancel signals wins over the load result, even if loadPlaylist
                    // already set FRESH; currentPlaylist is then left unchanged.
                    if ((!cancelled)
                            && ((playlistStore == null) || (!playlistStore.isCancelled()))
                            && ((playlistExpander == null) || (!playlistExpander.isCancelled()))) {
                        if (playlist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction("com.mivorio.dev413647.app993834.Audio551465.PlaylistManager.broadcast.PLAYLIST_LOADED");
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                            // Set before the broadcast, so receivers of PLAYLIST_LOADED can fetch
                            // the playlist through getCurrentPlaylist and match it by the id
                            // extra.
                            currentPlaylist = playlist;
                            broadcastIntent.putExtra("com.mivorio.dev413647.app993834.PlaylistManager.extra.FILENAME", filename);
                            broadcastIntent.putExtra("com.mivorio.dev413647.app993834.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        } else {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction("com.mivorio.dev413647.app993834.Audio551465.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                            // Carries whatever loadPlaylist left: STALE, NOT_FOUND or ERROR_LOADING.
                            broadcastIntent.putExtra("com.mivorio.dev413647.app993834.PlaylistManager.extra.STATUS", status.name());
                            broadcastIntent.putExtra("com.mivorio.dev413647.app993834.PlaylistManager.extra.FILENAME", filename);
                            broadcastManager.sendBroadcast(broadcastIntent);

                        }
                    } else {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                } else {
                    // A null or empty filename never reaches loadPlaylist.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if ("com.mivorio.dev413647.app993834.Audio551465.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                // EXPAND works on the playlist from the last successful LOAD or EXPAND, or one set
                // through setCurrentPlaylist; without one it ends in ERROR_EXPANDING with no
                // playlist id.
                Playlist oldPlaylist = currentPlaylist;

                String playlist_id = null;
                if (oldPlaylist != null) {

                    playlist_id = oldPlaylist.id;

                    int files_res = intent.getIntExtra("com.mivorio.dev413647.app993834.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titles_res = intent.getIntExtra("com.mivorio.dev413647.app993834.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descs_res = intent.getIntExtra("com.mivorio.dev413647.app993834.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int types_res = intent.getIntExtra("com.mivorio.dev413647.app993834.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    String filename = intent.getStringExtra("com.mivorio.dev413647.app993834.PlaylistManager.extra.FILENAME");
                    // A null filename passes this test, because "".equals(null) is false;
                    // savePlaylist then rejects the null and reports ERROR_SAVING.
                    boolean save_after_expanding = (!"".equals(filename)) && intent.getBooleanExtra("com.mivorio.dev413647.app993834.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

                    Playlist playlist = null;

                    // A cancel that arrived before this point ends the request without touching
                    // resources.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, oldPlaylist.id);
                        return;
                    } else {
                        if (oldPlaylist != null) {
                            Resources resources = getResources();
                            if (resources != null) {
                                // The new builder takes the old playlist's id and title, and the
                                // lines below copy its creator, info, annotation and image, so the
                                // expanded playlist keeps the same identity.
                                playlistExpander = new Playlist.PlaylistBuilder(oldPlaylist.id, oldPlaylist.title);
                                if (playlistExpander != null) {
                                    String[] files = resources.getStringArray(files_res);
                                    String[] titles = resources.getStringArray(titles_res);
                                    String[] descriptions = resources.getStringArray(descs_res);
                                    String[] track_types = resources.getStringArray(types_res);

                                    playlistExpander.creator = oldPlaylist.creator;
                                    playlistExpander.info = oldPlaylist.info;
                                    playlistExpander.annotation = oldPlaylist.annotation;
                                    playlistExpander.image = oldPlaylist.image;

                                    playlist = playlistExpander.addTracks(files, titles, descriptions, track_types).build();

                                }
                            }
                        }
                    }

                    // Checked after build so a cancel received on the main thread during addTracks
                    // is reported as CANCELLED_EXPANDING instead of as a result.
                    if ((playlistExpander != null) && (playlistExpander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist_id);
                        return;
                    }

                    if (playlist != null) {
                        // Status, AudioService callback, then currentPlaylist before the
                        // broadcast, so receivers of PLAYLIST_EXPANDED find the new playlist
                        // through getCurrentPlaylist.
                        setStatus(PlaylistStatus.EXPANDED);

                        AudioService.onPlaylistExpanded(playlist);

                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction("com.mivorio.dev413647.app993834.Audio551465.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                        currentPlaylist = playlist;
                        broadcastIntent.putExtra("com.mivorio.dev413647.app993834.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                        broadcastManager.sendBroadcast(broadcastIntent);

                        // Should we Save?
                        if (save_after_expanding) {
                            // The save then moves the stored status on to SAVING and then SAVED or
                            // ERROR_SAVING, so EXPANDED does not stay stored.
                            savePlaylist(playlist, filename);
                            return;
                        }
                    } else if (!cancelled) {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlist_id);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlist_id);
                }


            } else if ("com.mivorio.dev413647.app993834.Audio551465.PlaylistManager.action.SAVE".equals(action)) {
                // Saves whatever currentPlaylist holds; with none set, savePlaylist reports
                // ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);

                Playlist playlist = currentPlaylist;
                String filename = intent.getStringExtra("com.mivorio.dev413647.app993834.PlaylistManager.extra.FILENAME");
                savePlaylist(playlist, filename);

            } else if ("com.mivorio.dev413647.app993834.Audio551465.PlaylistManager.action.CANCEL".equals(action)) {
                // Cancelling is handled in onStartCommand
            }
        }
    }

    /**
     * Called on the main thread for each start request before the intent is queued, so a CANCEL
     * takes effect while an earlier request is still in onHandleIntent.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.mivorio.dev413647.app993834.Audio551465.PlaylistManager.action.CANCEL".equals(action)) {
                cancelled = true;
                if (playlistStore != null) {
                    playlistStore.state = Playlist.PlaylistFile.State.CANCELLED;
                }
                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }

                // stopSelf ends the service, so onDestroy runs and intents still waiting in the
                // queue are not handled.
                stopSelf();
            }
        }

        // The CANCEL intent is still passed on and queued here, and onHandleIntent ignores it.
        return super.onStartCommand(intent, flags, startId);
    }


}
