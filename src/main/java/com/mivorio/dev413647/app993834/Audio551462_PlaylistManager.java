/*
 * Runs LOAD, EXPAND and SAVE requests one at a time on the IntentService worker thread, reports
 * each outcome with a local broadcast, and persists the current PlaylistStatus name in private
 * shared preferences so other components can read it through getStatus. LOAD reads a file into the
 * static currentPlaylist, EXPAND rebuilds that playlist from string-array resources and may save
 * it, and SAVE writes currentPlaylist to a file. CANCEL is caught in onStartCommand on the main
 * thread, which sets a flag and marks the active reader or builder; the worker checks these after
 * its long step.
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

public class Audio551462_PlaylistManager extends IntentService {
    /* Prefix of this service's actions and broadcasts */
    public static String getActionPrefix() {
        // Actions and broadcasts append a suffix such as action.LOAD to this prefix, but extra
        // keys use a different prefix without Audio551462, so both must be copied exactly when
        // building intents.
        return "com.mivorio.dev413647.app993834.Audio551462.PlaylistManager.";
    }

    /**
     * Reads the file during a LOAD and is replaced by a writer during a save; volatile because the
     * worker assigns it while onStartCommand and onDestroy read it on the main thread.
     */
    private volatile Playlist.PlaylistFile reader;
    /**
     * Builder of the running or last EXPAND; it is never reset, so a cancelled builder stays
     * visible to later requests on this instance.
     */
    private volatile Playlist.PlaylistBuilder expander;
    /**
     * In-memory copy of the last status passed to setStatus; broadcasts and onDestroy read this
     * copy rather than the preferences.
     */
    private volatile PlaylistStatus status=PlaylistStatus.UNKNOWN;
    /**
     * Set in onCreate; every result goes through it, so receivers must register with
     * LocalBroadcastManager to hear them.
     */
    private LocalBroadcastManager broadcastManager;
    // Playlist shared between this service and the activities.
    private static Playlist currentPlaylist;

    /**
     * Set only by a CANCEL and never cleared, so every later LOAD or EXPAND handled by this same
     * instance also ends as cancelled.
     */
    private volatile boolean cancelled;

    public Audio551462_PlaylistManager() {
        super("Audio551462_PlaylistManager");
    }

    static Intent createLoadIntent(final Context context, final String filename) {
        final Intent intent = new Intent("com.mivorio.dev413647.app993834.Audio551462.PlaylistManager.action.LOAD", null,
                context, Audio551462_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev413647.app993834.PlaylistManager.extra.FILENAME", filename);
        // Passing 0 turns off the age check in loadPlaylist, which applies only when maxAge is
        // above 0; an intent without this extra gets one day instead.
        intent.putExtra("com.mivorio.dev413647.app993834.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    static PlaylistStatus getStatus(final ContextWrapper context) {
        PlaylistStatus status=PlaylistStatus.UNKNOWN;
        // The preferences file is named by the action prefix without its trailing dot; setStatus
        // writes the same file.
        final SharedPreferences prefs=context.getSharedPreferences(getActionPrefix()
                .substring(0, getActionPrefix().length() - 1), Context.MODE_PRIVATE);
        if(prefs!=null) {
            // UNKNOWN comes back when nothing was stored; a stored value outlives the service, and
            // valueOf throws IllegalArgumentException if the stored string is no longer a constant
            // name.
            if(prefs.contains("STATUS")) {
                status=PlaylistStatus.valueOf(prefs.
                        getString("STATUS", PlaylistStatus.UNKNOWN.name()));
            }
        }
        return status;
    }

    /**
     * These helpers go through getStatus, so they work from any component with a context;
     * EXPANDING makes both of the next two helpers return true as well.
     */
    static boolean isExpanding(final ContextWrapper context) {
        return getStatus(context)==PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(final ContextWrapper context) {
        final PlaylistStatus status = getStatus(context);
        return (status==PlaylistStatus.LOADING||status==PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(final ContextWrapper context) {
        final PlaylistStatus status = getStatus(context);
        return (status==PlaylistStatus.SAVING||status==PlaylistStatus.EXPANDING);
    }

    /**
     * Updates the field first, which broadcastError and the not-loaded broadcast read, then
     * persists the name for getStatus.
     */
    private void setStatus(final PlaylistStatus status) {
        this.status=status;
        final SharedPreferences prefs = getSharedPreferences(getActionPrefix()
                .substring(0, getActionPrefix().length() - 1), Context.MODE_PRIVATE);
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                // commit() writes the status synchronously.
                editor.commit();
            }
        }
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        if(intent!=null) {
            final String action = intent.getAction();
            // CANCEL is acted on here because onStartCommand runs on the main thread as soon as
            // the intent arrives, while onHandleIntent would only see it after the running request
            // finished.
            if ("com.mivorio.dev413647.app993834.Audio551462.PlaylistManager.action.CANCEL".equals(action)) {
                cancelled=true;
                if(reader!=null) {
                    reader.state = Playlist.PlaylistFile.State.CANCELLED;
                }
                if(expander!=null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }
        // The CANCEL intent is still handed to super, which queues it; onHandleIntent does nothing
        // with it.
        return super.onStartCommand(intent, flags, startId);
    }

    // ===============================================================================================================
    // Boilerplate Service Overrides and Broadcasting Helper Methods
    // ===============================================================================================================
    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Cancel a running load unless a save is in progress.
        if(status!=PlaylistStatus.SAVING&&this.reader!=null) {
            // While SAVING, reader holds the writer set by savePlaylist, which this check leaves
            // untouched; otherwise only a running or pending reader is marked.
            if (reader.isRunning() || reader.isPending()) {
                reader.state = Playlist.PlaylistFile.State.CANCELLED;
            }
        }
        if(expander!=null&&(expander.isRunning()|| expander.isPending())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        if(intent!=null) {
            final String action = intent.getAction();
            if ("com.mivorio.dev413647.app993834.Audio551462.PlaylistManager.action.LOAD".equals(action)) {
                // LOADING is persisted before the filename check, so even a rejected request
                // passes through LOADING to ERROR_LOADING.
                setStatus(PlaylistStatus.LOADING);
                final String filename=intent.getStringExtra("com.mivorio.dev413647.app993834.PlaylistManager.extra.FILENAME");
                // Without the extra the limit is 86,400,000 ms, one day; createLoadIntent always
                // sends 0.
                final long maxAge=intent.getLongExtra("com.mivorio.dev413647.app993834.PlaylistManager.extra.MAX_AGE_MILLISECS",
                        86400000L);
                // A null filename gives an ERROR broadcast with no FILENAME extra, since
                // broadcastError skips null, while an empty one is sent as an empty string.
                if(filename==null||"".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                final Playlist result=loadPlaylist(filename, maxAge);
                // Three checks: the CANCEL flag, a reader marked cancelled (loadPlaylist then
                // returned null leaving LOADING), and a builder left cancelled by an earlier
                // EXPAND; any of them overrides a loaded result.
                if(cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                if(reader!=null&&reader.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                if(expander!=null&&expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                if(result!=null) {
                    if (result != null) {
                        final Intent broadcast = new Intent();
                        broadcast.setAction("com.mivorio.dev413647.app993834.Audio551462.PlaylistManager.broadcast.PLAYLIST_LOADED");
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        // Stored before sending, so a receiver calling getCurrentPlaylist gets
                        // this playlist; the broadcast itself carries only its id and the
                        // filename.
                        currentPlaylist=result;
                        broadcast.putExtra("com.mivorio.dev413647.app993834.PlaylistManager.extra.FILENAME", filename);
                        broadcast.putExtra("com.mivorio.dev413647.app993834.PlaylistManager.extra.PLAYLIST_ID",
                                result.id);
                        broadcastManager.sendBroadcast(broadcast);
                    }
                } else {
                    // The status extra gives the reason loadPlaylist set: STALE, NOT_FOUND or
                    // ERROR_LOADING.
                    final Intent broadcast = new Intent();
                    broadcast.setAction("com.mivorio.dev413647.app993834.Audio551462.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra("com.mivorio.dev413647.app993834.PlaylistManager.extra.STATUS",status.name());
                    broadcast.putExtra("com.mivorio.dev413647.app993834.PlaylistManager.extra.FILENAME", filename);
                    broadcastManager.sendBroadcast(broadcast);
                }
            } else if("com.mivorio.dev413647.app993834.Audio551462.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                final Playlist result;
                final Playlist original=currentPlaylist;
                if(original!=null) {
                    String playlistId=original.id;
                    // Each array id must be given; with the default 0, getStringArray throws
                    // Resources.NotFoundException on the worker thread.
                    int filesArrayResourceId = intent.getIntExtra("com.mivorio.dev413647.app993834.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titlesArrayResourceId = intent.getIntExtra("com.mivorio.dev413647.app993834.PlaylistManager.extra.TITLES_RES_ID",
                            0);
                    int descriptionsArrayResourceId = intent.getIntExtra("com.mivorio.dev413647.app993834.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                            0);
                    int trackTypesArrayResourceId=intent.getIntExtra("com.mivorio.dev413647.app993834.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                                    0);
                    String filenameToSaveTo = intent.getStringExtra("com.mivorio.dev413647.app993834.PlaylistManager.extra.FILENAME");
                    boolean saveAfterExpanding=false;
                    // A missing filename is null, which passes this test, so SAVE_AFTER_EXPANDING
                    // is honoured and savePlaylist later rejects the null name with ERROR_SAVING;
                    // only an empty string forces no save.
                    if(!"".equals(filenameToSaveTo)) {
                        saveAfterExpanding=intent.getBooleanExtra("com.mivorio.dev413647.app993834.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                                saveAfterExpanding);
                    }
                    // The flag is tested before any work; the expander check further down catches
                    // a cancel that arrives while tracks are added.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, original.id);
                        result = null;
                        return;
                    } else if (original != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            // Assigned to the field before building so a CANCEL or onDestroy on
                            // the main thread can reach it.
                            this.expander = new Playlist.PlaylistBuilder(original.id,original.title);
                            if (this.expander != null) {
                                String[] files;
                                files = resources.getStringArray(filesArrayResourceId);
                                String[] titles;
                                titles =resources.getStringArray(titlesArrayResourceId);
                                String[] descriptions;
                                descriptions=resources.getStringArray(descriptionsArrayResourceId);
                                String[] trackTypesStr;
                                trackTypesStr =
                                        resources.getStringArray(trackTypesArrayResourceId);
                                // The expanded playlist keeps the original's creator, info,
                                // annotation and image.
                                expander.creator=original.creator;
                                expander.info=original.info;
                                expander.annotation=original.annotation;
                                expander.image=original.image;
                                final Playlist.PlaylistBuilder manager =
                                        expander.addTracks(files, titles, descriptions,
                                                trackTypesStr);
                                result = manager.build();
                            } else {
                                result = null;
                            }
                        } else {
                            result = null;
                        }
                    } else {
                        result = null;
                    }
                    // A builder cancelled during the build wins over a finished result, which is
                    // then dropped.
                    if(expander!=null&&expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                        return;
                    }
                    if (result != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(result);
                        final Intent broadcast = new Intent();
                        broadcast.setAction("com.mivorio.dev413647.app993834.Audio551462.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist=result;
                        broadcast.putExtra("com.mivorio.dev413647.app993834.PlaylistManager.extra.PLAYLIST_ID",
                                result.id);
                        broadcastManager.sendBroadcast(broadcast);
                        // Saving runs after the broadcast, so receivers of PLAYLIST_EXPANDED may
                        // see the status move on to SAVING and then SAVED or ERROR_SAVING.
                        if(saveAfterExpanding!=false) {
                            savePlaylist(result,filenameToSaveTo);
                        }
                    } else if (!cancelled) {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null,null);
                    return;
                }
            } else if("com.mivorio.dev413647.app993834.Audio551462.PlaylistManager.action.SAVE".
                    equals(action)) {
                // savePlaylist sets SAVING again; a null currentPlaylist or missing filename ends
                // as ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                String filename=intent.getStringExtra("com.mivorio.dev413647.app993834.PlaylistManager.extra.FILENAME");
                savePlaylist(currentPlaylist,filename);
            } else if("com.mivorio.dev413647.app993834.Audio551462.PlaylistManager.action.CANCEL".
                    equals(action)) {
                // Handled in onStartCommand.
            }
        }
    }
    /**
     * Every failure shares the ERROR action; receivers tell cases apart by the STATUS extra, and
     * FILENAME or PLAYLIST_ID appear only when not null.
     */
    private void broadcastError(final String filename, final String playlistId) {
        final Intent error = new Intent();
        error.setAction("com.mivorio.dev413647.app993834.Audio551462.PlaylistManager.broadcast.ERROR");
        error.addCategory(Intent.CATEGORY_DEFAULT);
        error.putExtra("com.mivorio.dev413647.app993834.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) {
            error.putExtra("com.mivorio.dev413647.app993834.PlaylistManager.extra.FILENAME", filename);
        }
        if(playlistId!=null) {
            error.putExtra("com.mivorio.dev413647.app993834.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        broadcastManager.sendBroadcast(error);
    }

    // ===============================================================================================================
    // Service-Specific Methods.
    // ===============================================================================================================
    private Playlist loadPlaylist(final String filename,final long maxAge) {
        // Kept in the field, not a local, so CANCEL and onDestroy on the main thread can mark it
        // while load runs.
        this.reader=new Playlist.PlaylistFile();
        Playlist result=null;
        if(reader!=null) {
            try {
                // Taken before the load, so the age is measured from when the request began.
                long now=System.currentTimeMillis();
                reader.load(this, filename);
                // A cancel returns null without changing the status; a reported error sets
                // ERROR_LOADING.
                if (reader.isCancelled() || reader.hasFailed()) {
                    if (reader.hasFailed()) {
                        this.setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                    result = null;
                } else {
                    // With maxAge 86,400,000 and lastModified two days before now, diff is
                    // 172,800,000 and the result is STALE; a negative diff, a time in the future,
                    // is STALE too.
                    long diff = now - reader.lastModified;
                    if (maxAge > 0 && (diff < 0 || diff > maxAge)) {
                        this.setStatus(PlaylistStatus.STALE);
                        result = null;
                    } else {
                        // Only this branch yields a playlist: status becomes FRESH and
                        // AudioService gets it before it is returned.
                        result = reader.getPlaylist(this);
                        this.setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(result);
                    }
                }
            } catch (final FileNotFoundException e) {
                this.setStatus(PlaylistStatus.NOT_FOUND);
                result = null;
            } catch (final IOException e) {
                e.printStackTrace();
                this.setStatus(PlaylistStatus.ERROR_LOADING);
                result = null;
            }
        } else {
            result=null;
        }
        return result;
    }

    private void savePlaylist(final Playlist playlist,final String filename) {
        if(playlist==null||filename==null||"".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            try {
                setStatus(PlaylistStatus.SAVING);
                // The writer replaces reader after SAVING is set, so onDestroy leaves this save
                // alone instead of cancelling it.
                reader = new Playlist.PlaylistFile(playlist);
                if (reader != null) {
                    reader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    final Intent broadcast = new Intent();
                    broadcast.setAction("com.mivorio.dev413647.app993834.Audio551462.PlaylistManager.broadcast.PLAYLIST_SAVED");
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra("com.mivorio.dev413647.app993834.PlaylistManager.extra.FILENAME", filename);
                    broadcastManager.sendBroadcast(broadcast);
                }
            } catch (final IOException e) {
                // Any IOException from save ends as ERROR_SAVING with an ERROR broadcast naming
                // the file.
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        }
    }

    /**
     * Static, so the playlist is shared with activities in the same process and outlives this
     * service instance.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(final Playlist playlist) {
        currentPlaylist=playlist;
    }
}
