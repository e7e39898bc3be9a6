/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * chosen by the intent action, and reports each outcome as a local broadcast. Every step records a
 * PlaylistStatus both in the status field and in shared preferences, so other components can read
 * it through readStatus and the is... helpers without binding to the service. A cancel intent is
 * caught in onStartCommand on the main thread, which sets the cancelled flag and cancels the
 * current PlaylistFile or PlaylistBuilder while the worker is still busy. The static
 * currentPlaylist is set when a load or expansion is broadcast, and it is both the template for
 * the next expansion and the playlist a plain save writes.
 */
package com.mivorio.dev413647.app993834;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import com.mivorio.dev413647.app993834.Playlist.PlaylistBuilder;
import com.mivorio.dev413647.app993834.Playlist.PlaylistFile;
import com.mivorio.dev413647.app993834.Playlist.PlaylistFile.State;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Helper class to load, expand and save the playlists used in the application.
 * 
 */
public class Audio551450_PlaylistManager extends IntentService
{
  
  //---- Required methods for extending IntentService
  //
  public Audio551450_PlaylistManager()
  {
    // The name given to super is used for the worker thread that runs onHandleIntent.
    super("Audio551450_PlaylistManager");
  }
  
  @Override
  public void onCreate()
  {
    super.onCreate();
    // Every broadcast method uses broadcastManager, so it must be set here before any intent
    // reaches onHandleIntent.
    broadcastManager = LocalBroadcastManager.getInstance(this);
  }
  
  /**
   * Stops any playlist load or expansion that is still running.
   */
  @Override
  public void onDestroy()
  {
    // Stop a running playlist load unless we are saving.
    if (status != PlaylistStatus.SAVING && playlistStore != null && 
        (playlistStore.isRunning() || playlistStore.isPending()))
    {
      // Setting the store's state is how a load is cancelled; while the status is SAVING the store
      // is left untouched so the save can finish.
      playlistStore.state = State.CANCELLED;
    }
    if (expander != null && (expander.isPending() || expander.isRunning()))
    {
      expander.cancel();
    }
    super.onDestroy();
  }


  @Override
  protected void onHandleIntent(Intent intent)
  {
    if (intent != null)
    {
      final String action = intent.getAction();
      if (ACTION_LOAD.equals(action))
      {
        setStatus(PlaylistStatus.LOADING);
        final String playlistFileName = intent.getStringExtra(EXTRA_FILENAME);
        // With no extra the limit is one day; createLoadIntent passes 0, which loadPlaylist treats
        // as no age limit at all.
        final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, ONE_DAY);
        if (playlistFileName != null && !"".equals(playlistFileName))
        {
          Playlist pl = loadPlaylist(playlistFileName, maxAgeMillis);
          // Any cancel source wins over the result, so even a playlist that did load is reported
          // as an error with status CANCELLED_LOADING.
          if (cancelled || (playlistStore != null && playlistStore.isCancelled()) || 
              (expander != null && expander.isCancelled()))
          {
            setStatus(PlaylistStatus.CANCELLED_LOADING);
            broadcastError(playlistFileName, null);
          }
          else if (pl != null)
          {
            broadcastPlaylistLoaded(playlistFileName, pl);
          }
          else
          {
            // Here pl is null and nothing was cancelled, so the status loadPlaylist left (STALE,
            // NOT_FOUND or ERROR_LOADING) travels in the broadcast.
            broadcastPlaylistNotLoaded(playlistFileName);
          }
        }
        else 
        {
          // A missing or empty file name is reported as a load error carrying no file name.
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(playlistFileName, null);
        }
      }
      else if (ACTION_EXPAND.equals(action))
      {
        setStatus(PlaylistStatus.EXPANDING);
        boolean saveAfterExpanding = false;
        String playlistId = null;
        String playlistFileName = null;
        Playlist expandedPlaylist = null;
        // The template is whatever setCurrentPlaylist last stored in the static field, so
        // expansion needs an earlier load or expansion in this process.
        Playlist templatePlaylist = getCurrentPlaylist();
        if (templatePlaylist != null)
        {
          playlistId = templatePlaylist.id;
          final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
          final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
          final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
          final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
          
          playlistFileName = intent.getStringExtra(EXTRA_FILENAME);
          // A null file name passes this check; savePlaylist then rejects it with ERROR_SAVING.
          saveAfterExpanding = !"".equals(playlistFileName) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
          
          // A cancel that arrived before building starts stops here with CANCELLED_EXPANDING and
          // no playlist built.
          if (cancelled)
          {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, templatePlaylist.id);
            return;
          }
          else if (templatePlaylist != null)
          {
            final Resources resources = this.getResources();
            if (resources != null)
            {
              // The builder goes into the shared field before addTracks runs, so onStartCommand or
              // onDestroy can cancel it mid-build.
              expander = new PlaylistBuilder(templatePlaylist.id, templatePlaylist.title);
              if (expander != null)
              {
                String[] trackFiles = resources.getStringArray(filesResId);
                String[] trackTitles = resources.getStringArray(titlesResId);
                String[] trackDescriptions = resources.getStringArray(descriptionsResId);
                String[] trackTypes = resources.getStringArray(trackTypesResId);
              
         
                // The template's metadata is copied so the expanded playlist keeps it; only the
                // tracks come from the resource arrays.
                expander.creator = templatePlaylist.creator;
                expander.info = templatePlaylist.info;
                expander.annotation = templatePlaylist.annotation;
                expander.image = templatePlaylist.image;
                
                expandedPlaylist = expander.addTracks(trackFiles, trackTitles, trackDescriptions, trackTypes).build();
              }
            }
          }
          // A cancel during addTracks or build is detected here and takes precedence over any
          // playlist the builder returned.
          if (expander != null && expander.isCancelled())
          {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlistId);
          }
          else if (expandedPlaylist != null)
          {
            setStatus(PlaylistStatus.EXPANDED);
            // AudioService is given the expanded playlist. The broadcast carries it too and also
            // makes it the current one.
            AudioService.onPlaylistExpanded(expandedPlaylist);
            // broadcastPlaylistExpanded stores the playlist as current before sending, so a
            // receiver calling getCurrentPlaylist sees the expanded one.
            broadcastPlaylistExpanded(expandedPlaylist);
            if (saveAfterExpanding)
            {
              // Saving comes after the broadcast, so the status then moves on to SAVING and then
              // SAVED or ERROR_SAVING.
              savePlaylist(expandedPlaylist, playlistFileName);
            }
          }
          else if (!cancelled)
          {
            // Reached only when nothing was built and the cancel flag is clear; when the flag is
            // set and the builder was not cancelled, no status or broadcast is sent.
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, playlistId);
          }
        } // templatePlaylist is null so there is nothing to expand.
        else 
        {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, null);
        }
        
      } // End action is "expand"
      else if (ACTION_SAVE.equals(action))
      {
        setStatus(PlaylistStatus.SAVING);
        String playlistFileName = intent.getStringExtra(EXTRA_FILENAME);
        // The static current playlist is written; if there is none, savePlaylist reports
        // ERROR_SAVING.
        savePlaylist(currentPlaylist, playlistFileName);
      }
      else if (ACTION_CANCEL.equals(action))
      {
        // Handled by onStartCommand()
      }
    }
  }

  
  @Override
  public int onStartCommand(Intent intent, int flags, int startId)
  {
    String action = null;
    if (intent != null)
    {
      action = intent.getAction();
    }
    // onStartCommand runs on the main thread as soon as the intent arrives, so the cancel reaches
    // the loader or builder while the worker is still inside onHandleIntent.
    if (intent != null && ACTION_CANCEL.equals(action))
    {
      cancelled = true;
      if (playlistStore != null)
      {
        playlistStore.state = State.CANCELLED;
      }
      if (expander != null)
      {
        expander.cancel();
      }
      // After stopSelf, onDestroy again cancels any store or builder still pending or running.
      stopSelf();
    }
    // The cancel intent is still queued by super and later reaches onHandleIntent, which does
    // nothing with it.
    return super.onStartCommand(intent, flags, startId);
  }
  //
  //---- End required methods for extending IntentService

  private Playlist loadPlaylist(final String playlistFileName, final long maxAgeMillis)
  {
    
    Playlist playlist = null;
    // Replacing the shared field lets a cancel from onStartCommand or onDestroy reach this
    // particular load.
    playlistStore = new PlaylistFile();
    if (playlistStore != null)
    {
      try
      {
        // The time is taken before loading, so the load's own duration does not count toward the
        // age.
        long now = System.currentTimeMillis();
        playlistStore.load(this, playlistFileName);
        if (!playlistStore.isCancelled() && !playlistStore.hasFailed())
        {
          long age = now - playlistStore.lastModified;
          // Example: with a one-day limit of 86,400,000 ms, a file saved two hours earlier has age
          // 7,200,000 and is fresh; a lastModified later than now gives a negative age and counts
          // as stale; a limit of 0 or less accepts any age.
          if (maxAgeMillis <= 0 || (age >= 0 && age <= maxAgeMillis))
          {
            playlist = playlistStore.getPlaylist(this);
            setStatus(PlaylistStatus.FRESH);
            // AudioService gets the playlist here; making it current happens later, when
            // onHandleIntent broadcasts the load.
            AudioService.onPlaylistLoaded(playlist);
          }
          else
          {
            // A stale file yields null, which onHandleIntent reports through the not-loaded
            // broadcast with status STALE.
            setStatus(PlaylistStatus.STALE);
          }
        }
        else if (playlistStore.hasFailed())
        {
          // A cancelled load sets no status here; onHandleIntent then sees the cancel and sets
          // CANCELLED_LOADING.
          setStatus(PlaylistStatus.ERROR_LOADING);
        }
      }
      catch (final FileNotFoundException e)
      {
        // NOTE: this is not considered an error.  
        setStatus(PlaylistStatus.NOT_FOUND);
      }
      catch (final IOException e)
      {
        e.printStackTrace();
        setStatus(PlaylistStatus.ERROR_LOADING);
      }

    }
    return playlist;
  }
  
  private void savePlaylist(final Playlist playlist, final String playlistFileName)
  {
    if (playlist != null && playlistFileName != null && !"".equals(playlistFileName))
    {
      setStatus(PlaylistStatus.SAVING);
      // A new store wraps the playlist; because the status is now SAVING, onDestroy will not
      // cancel it.
      playlistStore = new PlaylistFile(playlist);
      if (playlistStore != null)
      {
        try
        {
          playlistStore.save(this, playlistFileName);
          setStatus(PlaylistStatus.SAVED);
          broadcastPlaylistSaved(playlistFileName);
        }
        catch (IOException e)
        {
          e.printStackTrace();
          setStatus(PlaylistStatus.ERROR_SAVING);
          broadcastError(playlistFileName, null);
        }
      }
    }
    else 
    {
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(playlistFileName, null);
    }
  }

  
  private void setStatus(PlaylistStatus status)
  {
    this.status = status;
    // commit writes synchronously on this worker thread, so the stored status is on disk by the
    // time setStatus returns.
    SharedPreferences prefs = getSharedPreferences(PREFS_FILE_NAME, MODE_PRIVATE);
    if (prefs != null)
    {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null)
      {
        editor.putString(PREF_STATUS, status.name());
        editor.commit();
      }
    }
  }

  static PlaylistStatus readStatus(final ContextWrapper context)
  {
    // A status that was never stored is read as UNKNOWN.
    PlaylistStatus status = PlaylistStatus.UNKNOWN;
    SharedPreferences prefs = context.getSharedPreferences(PREFS_FILE_NAME, MODE_PRIVATE);
    if (prefs != null && prefs.contains(PREF_STATUS))
    {
      String knownStatus = prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name());
      status = PlaylistStatus.valueOf(knownStatus);
    }
    return status;
  }
  
  static boolean isExpanding(final ContextWrapper context)
  {
    return readStatus(context) == PlaylistStatus.EXPANDING;
  }
  
  static boolean isLoadingOrExpanding(final ContextWrapper context)
  {
    PlaylistStatus status = readStatus(context);
    return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
  }
  
  static boolean isSavingOrExpanding(final ContextWrapper context)
  {
    PlaylistStatus status = readStatus(context);
    return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
  }
  
  private void broadcastError(final String playlistFileName, final String playlistId)
  {
    Intent intent = new Intent();
    intent.setAction(ACTION_BROADCAST_ERROR);
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    // The status sent is whichever was last set, such as CANCELLED_EXPANDING or ERROR_SAVING,
    // telling receivers which step failed.
    intent.putExtra(EXTRA_STATUS, status.name());
    if (playlistFileName != null) intent.putExtra(EXTRA_FILENAME, playlistFileName);
    if (playlistId != null) intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
    broadcastManager.sendBroadcast(intent);
  }
  
  private void broadcastPlaylistLoaded(final String playlistFileName, final Playlist playlist)
  {
    if (playlist != null)
    {
      Intent intent = new Intent();
      intent.setAction(ACTION_BROADCAST_PLAYLIST_LOADED);
      intent.addCategory(Intent.CATEGORY_DEFAULT);
      // The playlist becomes current before the broadcast goes out, so receivers can fetch it
      // through getCurrentPlaylist.
      Audio551450_PlaylistManager.setCurrentPlaylist(playlist);
      intent.putExtra(EXTRA_FILENAME, playlistFileName);
      intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
      broadcastManager.sendBroadcast(intent);
    }
  }

  private void broadcastPlaylistSaved(final String fileName)
  {
    Intent intent = new Intent();
    intent.setAction(ACTION_BROADCAST_PLAYLIST_SAVED);
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra(EXTRA_FILENAME, fileName);
    broadcastManager.sendBroadcast(intent);
  }

  private void broadcastPlaylistNotLoaded(final String playlistNotFoundFileName)
  {
    Intent intent = new Intent();
    intent.setAction(ACTION_BROADCAST_PLAYLIST_NOTLOADED);
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra(EXTRA_STATUS, status.name());
    intent.putExtra(EXTRA_FILENAME, playlistNotFoundFileName);
    broadcastManager.sendBroadcast(intent);
  }

  private void broadcastPlaylistExpanded(final Playlist playlist)
  {
    if (playlist != null)
    {
      Intent intent = new Intent();
      intent.setAction(ACTION_BROADCAST_PLAYLIST_EXPANDED);
      intent.addCategory(Intent.CATEGORY_DEFAULT);
      Audio551450_PlaylistManager.setCurrentPlaylist(playlist);
      intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
      broadcastManager.sendBroadcast(intent);
    }
  }

  static public String getPrefsName()
  {
    // This is the prefix ending in a dot, not the file name that setStatus and readStatus use.
    return PREF_NAME;
  }
  
  static void setCurrentPlaylist(final Playlist currentPlaylist)
  {
    Audio551450_PlaylistManager.currentPlaylist = currentPlaylist;
  }

  static Playlist getCurrentPlaylist()
  {
    return currentPlaylist;
  }
  
  static Intent createLoadIntent(final Context context, final String uri)
  {
    Intent intent = new Intent(ACTION_LOAD, null, context, Audio551450_PlaylistManager.class);
    intent.putExtra(EXTRA_FILENAME, uri);
    // A max age of 0 makes loadPlaylist accept the saved file whatever its age.
    intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
    return intent;
  }

  /*
   * This property holds the most recently loaded/expanded playlist. It is used by the playlist 
   * expander to modify a playlist and then replace the current playlist.
   */
  private static Playlist currentPlaylist;

  /**
   * These volatile fields are written by the worker thread and read or cancelled from the main
   * thread in onStartCommand and onDestroy.
   */
  private volatile PlaylistFile playlistStore;
  private volatile PlaylistBuilder expander;
  // Allows us to stop playlist loading and expansion.
  private volatile boolean cancelled;
  /**
   * Starts as UNKNOWN so the broadcast methods always have a name to send.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

  private LocalBroadcastManager broadcastManager;

  private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev413647.app993834.PlaylistManager.extra.MAX_AGE_MILLISECS";
  private static final String EXTRA_FILENAME = 
      "com.mivorio.dev413647.app993834.PlaylistManager.extra.FILENAME";
  private static final String EXTRA_PLAYLIST_ID = 
      "com.mivorio.dev413647.app993834.PlaylistManager.extra.PLAYLIST_ID";
  private static final String EXTRA_TITLES_RES_ID = 
      "com.mivorio.dev413647.app993834.PlaylistManager.extra.TITLES_RES_ID";
  private static final String EXTRA_DESCRIPTIONS_RES_ID = 
      "com.mivorio.dev413647.app993834.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
  private static final String EXTRA_TRACK_TYPES_RES_ID = 
      "com.mivorio.dev413647.app993834.PlaylistManager.extra.TRACK_TYPES_RES_ID";
  private static final String EXTRA_FILES_RES_ID = 
      "com.mivorio.dev413647.app993834.PlaylistManager.extra.FILES_RES_ID";
  private static final String EXTRA_SAVE_AFTER_EXPANDING = 
      "com.mivorio.dev413647.app993834.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
  private static final String PREF_NAME = 
      "com.mivorio.dev413647.app993834.Audio551450.PlaylistManager.";
  private static final String PREFS_FILE_NAME = 
      "com.mivorio.dev413647.app993834.Audio551450.PlaylistManager";
  private static final String PREF_STATUS = "STATUS";
  /** Load a playlist. Extras are a file name and the max age of the saved playlist allowed */
  private static final String ACTION_LOAD = 
      "com.mivorio.dev413647.app993834.Audio551450.PlaylistManager.action.LOAD";
  /** 
   * Expand the current playlist. Extras are the res ids of the files, titles, descriptions, types, and a filename
   */
  private static final String ACTION_EXPAND = 
      "com.mivorio.dev413647.app993834.Audio551450.PlaylistManager.action.EXPAND";
  /** Cancel loading or expanding of a playlist. */
  private static final String ACTION_CANCEL = 
      "com.mivorio.dev413647.app993834.Audio551450.PlaylistManager.action.CANCEL";
  private static final String ACTION_SAVE = 
      "com.mivorio.dev413647.app993834.Audio551450.PlaylistManager.action.SAVE";

  private static final String ACTION_BROADCAST_PLAYLIST_LOADED = 
      "com.mivorio.dev413647.app993834.Audio551450.PlaylistManager.broadcast.PLAYLIST_LOADED";
  private static final String ACTION_BROADCAST_PLAYLIST_EXPANDED = 
      "com.mivorio.dev413647.app993834.Audio551450.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
  private static final String ACTION_BROADCAST_PLAYLIST_SAVED = 
      "com.mivorio.dev413647.app993834.Audio551450.PlaylistManager.broadcast.PLAYLIST_SAVED";
  private static final String ACTION_BROADCAST_PLAYLIST_NOTLOADED = 
      "com.mivorio.dev413647.app993834.Audio551450.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
  private static final String ACTION_BROADCAST_ERROR = 
      "com.mivorio.dev413647.app993834.Audio551450.PlaylistManager.broadcast.ERROR";
  private static final String EXTRA_STATUS = 
      "com.mivorio.dev413647.app993834.PlaylistManager.extra.STATUS";
  /**
   * 24 hours in milliseconds: 86,400,000.
   */
  private static final long ONE_DAY = 
      24 * 60 * 60 * 1000L;
}
