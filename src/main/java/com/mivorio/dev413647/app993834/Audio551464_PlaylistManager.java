/*
 * Runs playlist work on the IntentService worker thread, one intent at a time. LOAD reads a
 * playlist file and checks its age, EXPAND builds a new playlist from the current one plus tracks
 * taken from string-array resources, and SAVE writes the current playlist to a file. Results go
 * out as local broadcasts, and the current playlist sits in a static field that other code reads
 * and replaces through the static accessors. Each status change is kept in a volatile field and in
 * shared preferences, so static helpers can read it from any context. CANCEL is caught in
 * onStartCommand on the main thread and sets flags that the worker checks after loading or
 * expanding.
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

public class Audio551464_PlaylistManager extends IntentService {
	/**
	 * Static, so it outlives each service instance; a successful LOAD or EXPAND replaces it, and
	 * SAVE writes it.
	 */
	private static Playlist currentPlaylist;
	private LocalBroadcastManager localBroadcastManager;
	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
	 * runs on the worker thread; broadcastError reads it, so callers set it before broadcasting.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set only by CANCEL and never reset within this instance, so every later LOAD or EXPAND
	 * handled by it ends as cancelled.
	 */
	private volatile boolean cancelled;
	/**
	 * Holds the file object for loading and, after savePlaylist, for saving, so onDestroy checks
	 * status to tell the two apart.
	 */
	private volatile Playlist.PlaylistFile playlistLoader;
	private volatile Playlist.PlaylistBuilder playlistExpander;

	public Audio551464_PlaylistManager() {
		super("Audio551464_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// CANCEL has to be caught here, because onHandleIntent would only see it after the running
		// load or expand had returned; the intent still goes to super and is queued, where
		// onHandleIntent ignores it.
		if ((intent != null) && "com.mivorio.dev413647.app993834.Audio551464.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
			cancelled = true;
			if (playlistLoader != null) {
				playlistLoader.state = Playlist.PlaylistFile.State.CANCELLED;
			}
			if (playlistExpander != null) {
				playlistExpander.cancel();
			}
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}
	
	@Override
	public void onDestroy() {
		// While status is SAVING the loader is left alone, so destroying the service interrupts a
		// load but not a save.
		if ((status != PlaylistStatus.SAVING) && (playlistLoader != null) && (playlistLoader.isPending() || playlistLoader.isRunning())) {
			playlistLoader.state = Playlist.PlaylistFile.State.CANCELLED;
		}
		if ((playlistExpander != null) && (playlistExpander.isPending() || playlistExpander.isRunning())) {
			playlistExpander.cancel();
		}
		super.onDestroy();
	}

	public static String getPreferencesName() {
		return "com.mivorio.dev413647.app993834.Audio551464.PlaylistManager.";
	}

	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);
		return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
	}

	/**
	 * Reads the value written by setStatus, so a caller needs only a context, not the service
	 * instance; UNKNOWN is returned while nothing has been stored.
	 */
	static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences preferences = contextWrapper.getSharedPreferences("com.mivorio.dev413647.app993834.Audio551464.PlaylistManager", MODE_PRIVATE);
		if ((preferences != null) && preferences.contains("STATUS")) {
			status = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	static boolean isExpanding(ContextWrapper contextWrapper) {
		return (getStatus(contextWrapper) == PlaylistStatus.EXPANDING);
	}
	
	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);
		return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			String action = intent.getAction();
			if ("com.mivorio.dev413647.app993834.Audio551464.PlaylistManager.action.LOAD".equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra("com.mivorio.dev413647.app993834.PlaylistManager.extra.FILENAME");
				// Without the extra the limit is 86400000 ms, 24 hours; createLoadIntent sends 0,
				// which turns the age check off.
				long maxAge = intent.getLongExtra("com.mivorio.dev413647.app993834.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
				// A null filename fails here too, and the error broadcast then carries no FILENAME
				// extra.
				if ((filename == null) || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					Playlist playlist = loadPlaylist(filename, maxAge);
					// Checked after loadPlaylist returns, so a playlist that loaded in full is
					// still dropped as CANCELLED_LOADING if CANCEL came in meanwhile.
					if (cancelled || ((playlistLoader != null) && playlistLoader.isCancelled()) || ((playlistExpander != null) && playlistExpander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (playlist != null) {
						Intent localBroadcastIntent = new Intent();
						localBroadcastIntent.setAction("com.mivorio.dev413647.app993834.Audio551464.PlaylistManager.broadcast.PLAYLIST_LOADED");
						localBroadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Set before the broadcast is sent, so receivers that call
						// getCurrentPlaylist already get the new playlist.
						currentPlaylist = playlist;
						localBroadcastIntent.putExtra("com.mivorio.dev413647.app993834.PlaylistManager.extra.FILENAME", filename);
						localBroadcastIntent.putExtra("com.mivorio.dev413647.app993834.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
						localBroadcastManager.sendBroadcast(localBroadcastIntent);
					} else {
						Intent localBroadcastIntent = new Intent();
						localBroadcastIntent.setAction("com.mivorio.dev413647.app993834.Audio551464.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						localBroadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// This is STALE, NOT_FOUND or ERROR_LOADING as set by loadPlaylist.
						localBroadcastIntent.putExtra("com.mivorio.dev413647.app993834.PlaylistManager.extra.STATUS", status.name());
						localBroadcastIntent.putExtra("com.mivorio.dev413647.app993834.PlaylistManager.extra.FILENAME", filename);
						localBroadcastManager.sendBroadcast(localBroadcastIntent);
					}
				}
			} else if ("com.mivorio.dev413647.app993834.Audio551464.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Read once into a local so a concurrent setCurrentPlaylist cannot swap the base
				// halfway through.
				Playlist basePlaylist = currentPlaylist;
				if (basePlaylist != null) {
					String basePlaylistId = basePlaylist.id;
					int filesResId = intent.getIntExtra("com.mivorio.dev413647.app993834.PlaylistManager.extra.FILES_RES_ID", 0);
					int titlesResId = intent.getIntExtra("com.mivorio.dev413647.app993834.PlaylistManager.extra.TITLES_RES_ID", 0);
					int descriptionsResId = intent.getIntExtra("com.mivorio.dev413647.app993834.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					int trackTypesResId = intent.getIntExtra("com.mivorio.dev413647.app993834.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					String filename = intent.getStringExtra("com.mivorio.dev413647.app993834.PlaylistManager.extra.FILENAME");
					// An empty filename forces save to false; a null one still reads the extra,
					// and savePlaylist then rejects it with ERROR_SAVING.
					boolean save = ("".equals(filename)) ? false : intent.getBooleanExtra("com.mivorio.dev413647.app993834.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
					Playlist newPlaylist = null;
					// A CANCEL that came before the expand began returns here without reading any
					// resources.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, basePlaylist.id);
						return;
					} else if (basePlaylist != null) {
						Resources resources = getResources();
						if (resources != null) {
							playlistExpander = new Playlist.PlaylistBuilder(basePlaylist.id, basePlaylist.title);
							if (playlistExpander != null) {
								String[] files = resources.getStringArray(filesResId);
								String[] titles = resources.getStringArray(titlesResId);
								String[] descriptions = resources.getStringArray(descriptionsResId);
								String[] trackTypes = resources.getStringArray(trackTypesResId);
								Playlist.PlaylistBuilder builder = playlistExpander;
								// The expanded playlist keeps the base playlist's id, title,
								// creator, info, annotation and image.
								builder.creator = basePlaylist.creator;
								builder.info = basePlaylist.info;
								builder.annotation = basePlaylist.annotation;
								builder.image = basePlaylist.image;
								newPlaylist = builder.addTracks(files, titles, descriptions, trackTypes).build();
							}
						}
					}
					// Checked after build, so a cancel that lands during addTracks or build throws
					// away the built playlist and reports CANCELLED_EXPANDING.
					if ((playlistExpander != null) && playlistExpander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, basePlaylistId);
					}
					else if (newPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService learns of the new playlist before currentPlaylist changes
						// and before receivers are told.
						AudioService.onPlaylistExpanded(newPlaylist);
						Intent localBroadcastIntent = new Intent();
						localBroadcastIntent.setAction("com.mivorio.dev413647.app993834.Audio551464.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
						localBroadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						currentPlaylist = newPlaylist;
						localBroadcastIntent.putExtra("com.mivorio.dev413647.app993834.PlaylistManager.extra.PLAYLIST_ID", newPlaylist.id);
						localBroadcastManager.sendBroadcast(localBroadcastIntent);
						// The save runs on the same worker thread after the EXPANDED broadcast, so
						// status moves on to SAVING and then SAVED or ERROR_SAVING.
						if (save) {
							savePlaylist(newPlaylist, filename);
						}
					}
					else if (!cancelled) {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, basePlaylistId);
					}
				}
				else {
					// No current playlist to expand; the error broadcast carries neither a
					// filename nor a playlist id.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if ("com.mivorio.dev413647.app993834.Audio551464.PlaylistManager.action.SAVE".equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				String filename = intent.getStringExtra("com.mivorio.dev413647.app993834.PlaylistManager.extra.FILENAME");
				// With no current playlist, savePlaylist ends in ERROR_SAVING.
				savePlaylist(currentPlaylist, filename);
			}
			else if ("com.mivorio.dev413647.app993834.Audio551464.PlaylistManager.action.CANCEL".equals(action)) {
				// cancelling is handled in onStartCommand
			}
		}
	}

	/**
	 * A max age of 0 skips the staleness check, so any readable file loads as FRESH.
	 */
	static Intent createLoadIntent(Context context, String mediaListFilename) {
		Intent intent = new Intent("com.mivorio.dev413647.app993834.Audio551464.PlaylistManager.action.LOAD", null, context, Audio551464_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev413647.app993834.PlaylistManager.extra.FILENAME", mediaListFilename);
		intent.putExtra("com.mivorio.dev413647.app993834.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return intent;
	}

	/**
	 * Returns the playlist only when the file loads, is not cancelled and is young enough;
	 * otherwise it returns null with status set to STALE, NOT_FOUND or ERROR_LOADING, or left at
	 * LOADING after a cancel.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		Playlist playlist = null;
		playlistLoader = new Playlist.PlaylistFile();
		if (playlistLoader != null) {
			PlaylistStatus newStatus = PlaylistStatus.UNKNOWN;
			try {
				// Taken before the load, so the time spent reading is not counted in the file's
				// age.
				long now = System.currentTimeMillis();
				playlistLoader.load(this, filename);
				// A cancelled load returns null without touching status; a failed one sets
				// ERROR_LOADING below.
				if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed()) {
					// Example: with maxAge 86400000 and a file last modified 90000000 ms before
					// now, age is 90000000, above the limit, so the result is STALE; a negative
					// age, a modification time in the future, is stale as well.
					long age = now - playlistLoader.lastModified;
					
					if ((maxAge > 0) && ((age < 0) || (age > maxAge))) {
						setStatus(PlaylistStatus.STALE);
						return null;
					}
					playlist = playlistLoader.getPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					AudioService.onPlaylistLoaded(playlist);
				} else if (playlistLoader.hasFailed()) {
					newStatus = PlaylistStatus.ERROR_LOADING;
				}
			} catch (FileNotFoundException e) {
				newStatus = PlaylistStatus.NOT_FOUND;
			} catch (IOException e) {
				e.printStackTrace();
				newStatus = PlaylistStatus.ERROR_LOADING;
			}
			// UNKNOWN marks "no exception and no failure", so STALE or FRESH set inside the try is
			// kept.
			if (newStatus != PlaylistStatus.UNKNOWN) {
				setStatus(newStatus);
			}
		}
		return playlist;
	}
	
	/**
	 * A successful write broadcasts PLAYLIST_SAVED and returns early, so the error tail runs only
	 * for a null playlist, a null or empty filename, or an IOException.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if ((playlist != null) && (filename != null) && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// Replaces the load object; with status SAVING, onDestroy leaves this one running.
			playlistLoader = new Playlist.PlaylistFile(playlist);
			if (playlistLoader != null) {
				try {
					playlistLoader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					Intent localBroadcastIntent = new Intent();
					localBroadcastIntent.setAction("com.mivorio.dev413647.app993834.Audio551464.PlaylistManager.broadcast.PLAYLIST_SAVED");
					localBroadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					localBroadcastIntent.putExtra("com.mivorio.dev413647.app993834.PlaylistManager.extra.FILENAME", filename);
					localBroadcastManager.sendBroadcast(localBroadcastIntent);
					return;
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * commit writes synchronously on the worker thread, so a getStatus call made after this
	 * returns sees the new value.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences preferences = getSharedPreferences("com.mivorio.dev413647.app993834.Audio551464.PlaylistManager", MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}
	
	/**
	 * The broadcast carries the current status, so every caller sets status first. The playlist id
	 * goes out as the PLAYLIST_ID extra.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent localBroadcastIntent = new Intent();
		localBroadcastIntent.setAction("com.mivorio.dev413647.app993834.Audio551464.PlaylistManager.broadcast.ERROR");
		localBroadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		localBroadcastIntent.putExtra("com.mivorio.dev413647.app993834.PlaylistManager.extra.STATUS", status.name());
		if (filename != null) {
			localBroadcastIntent.putExtra("com.mivorio.dev413647.app993834.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlistId != null) {
			localBroadcastIntent.putExtra("com.mivorio.dev413647.app993834.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		localBroadcastManager.sendBroadcast(localBroadcastIntent);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Lets other code replace the playlist that EXPAND builds on and SAVE writes.
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
}
