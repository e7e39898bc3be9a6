/*
 * Runs playlist jobs one at a time on an IntentService worker thread: it loads a playlist file,
 * expands the last loaded playlist with tracks from string-array resources, and saves it. Each job
 * records its progress as a PlaylistStatus in private SharedPreferences, so static queries such as
 * getStatus and isLoading can read it from any context. Each job reports its outcome through local
 * broadcasts. The loaded or expanded playlist is kept in a static field, which expand and save
 * jobs take as their input, so a load must succeed before either has anything to work on. A cancel
 * intent is handled on the main thread in onStartCommand, which flags the service and cancels the
 * running loader or expander.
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

public class Audio551492_PlaylistManager extends IntentService {

	/**
	 * Name of the SharedPreferences file; STATUS is the only key written to it, and it holds a
	 * PlaylistStatus constant name.
	 */
	private static final String PREFS = "com.mivorio.dev413647.app993834.Audio551492.PlaylistManager";
	private static final String STATUS = "STATUS";

	private static final String PREFIX = "com.mivorio.dev413647.app993834.Audio551492.PlaylistManager.";
	// extras use a prefix without the Audio551492 part
	private static final String EXTRA_PREFIX = "com.mivorio.dev413647.app993834.PlaylistManager.";

	/**
	 * onHandleIntent matches these actions; onStartCommand checks only ACTION_CANCEL.
	 */
	private static final String ACTION_LOAD = PREFIX + "action.LOAD";
	private static final String ACTION_EXPAND = PREFIX + "action.EXPAND";
	private static final String ACTION_SAVE = PREFIX + "action.SAVE";
	private static final String ACTION_CANCEL = PREFIX + "action.CANCEL";

	/**
	 * These broadcasts go through LocalBroadcastManager, so only receivers registered in this
	 * process get them.
	 */
	private static final String BROADCAST_PLAYLIST_LOADED = PREFIX + "broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = PREFIX + "broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = PREFIX + "broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR = PREFIX + "broadcast.ERROR";

	private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
	private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";

	/**
	 * Sets the max age to 0, which turns off the staleness check in loadPlaylist, so an existing
	 * file of any age is accepted.
	 */
	static Intent createLoadIntent(Context context, final String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio551492_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Returns UNKNOWN when no status has been stored yet; valueOf throws if the stored string is
	 * not the name of a PlaylistStatus constant.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences sp = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
		if (sp != null) {
			if (sp.contains(STATUS))
				status = PlaylistStatus.valueOf(sp.getString(STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	/**
	 * Static, so it outlives each service instance and is shared by expand and save jobs and by
	 * callers in the same process.
	 */
	private static Playlist lastPlaylist;

	static Playlist getLastPlaylist() {
		return lastPlaylist;
	}

	static void setLastPlaylist(final Playlist playlist) {
		lastPlaylist = playlist;
	}

	/**
	 * These are volatile because onStartCommand and onDestroy run on the main thread while
	 * onHandleIntent runs on the worker thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistFile loader;
	private volatile Playlist.PlaylistBuilder expander;
	private volatile boolean cancelled;
	private LocalBroadcastManager broadcastManager;

	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	public Audio551492_PlaylistManager() {
		super("Audio551492_PlaylistManager");
	}

	/**
	 * Returns null when the file is stale, missing, unreadable, failed or cancelled. Only the
	 * first four set a status here.
	 */
	private Playlist loadPlaylist(final String filename, long maxAgeMillisecs) {
		Playlist list = null;
		loader = new Playlist.PlaylistFile();
		if (loader != null) {
			try {
				// The time is taken before the load starts, so the age is measured from then.
				// Example: with a max age of 86400000 ms and a file modified 25 hours earlier, the
				// age is 90000000 ms, so the status is STALE and null is returned. A negative age,
				// meaning a modification time in the future, also counts as stale.
				long time = System.currentTimeMillis();
				loader.load(this, filename);
				if (!loader.hasFailed() && !loader.isCancelled()) {
					long age = time - loader.lastModified;
					if (maxAgeMillisecs > 0 && (age < 0 || age > maxAgeMillisecs)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						// FRESH is set and AudioService is told about the list before
						// onHandleIntent sends the loaded broadcast.
						list = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(list);
					}
				} else if (loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException ex) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException ex) {
				ex.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return list;
	}


	public static String getPrefix() {
		return PREFIX;
	}

	/**
	 * Updates the in-memory field, which is read for broadcast extras, and the persisted value.
	 * Because commit writes synchronously, a status query made after this call sees the new value.
	 */
	private void setStatus(final PlaylistStatus newStatus) {
		status = newStatus;

		SharedPreferences sp = getSharedPreferences(PREFS, Context.MODE_PRIVATE);
		if (sp != null) {
			SharedPreferences.Editor editor = sp.edit();
			if (editor != null) {
				editor.putString(STATUS, newStatus.name());
				editor.commit();
			}
		}
	}

	/**
	 * EXTRA_STATUS carries the current status field, so callers set the status before they call
	 * this.
	 */
	private void broadcastError(final String filename, final String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
			intent.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null)
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * A null playlist, a null or empty filename, or an IOException during the save all fall
	 * through to ERROR_SAVING and an error broadcast. A successful save returns early after
	 * sending the saved broadcast.
	 */
	private void savePlaylist(final Playlist playlist, final String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistFile(playlist);
			if (loader == null)
				return;
			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				Intent intent = new Intent();
				intent.setAction(BROADCAST_PLAYLIST_SAVED);
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.putExtra(EXTRA_FILENAME, filename);
				broadcastManager.sendBroadcast(intent);
				return;
			} catch (IOException ex) {
				ex.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * EXPANDING also counts as saving, because an expand job can go on to save.
	 */
	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isExpanding(ContextWrapper context) {
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A loader that is saving is not cancelled, so a file write in progress is left to finish
		// when the service is destroyed.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null && (loader.isRunning() || loader.isPending()))
				loader.state = Playlist.PlaylistFile.State.CANCELLED;
		}

		if (expander != null) {
			if (expander.isRunning() || expander.isPending())
				expander.cancel();
		}

		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			// Cancel is handled here because IntentService runs queued intents one at a time, so a
			// cancel queued behind a long job would only be reached after that job ends. The
			// cancelled flag stays true for the rest of this instance's life, so later jobs queued
			// on the same instance also see it.
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (loader != null)
					loader.state = Playlist.PlaylistFile.State.CANCELLED;
				if (expander != null)
					expander.cancel();
				stopSelf();
			}
		}
		// The cancel intent is still passed on and queued; its branch in onHandleIntent does
		// nothing.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);

				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// The one-day default applies only when the extra is absent; createLoadIntent
				// always sets it to 0.
				long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000);// 1 day

				// An empty or missing filename gives ERROR_LOADING without any load attempt.
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);

				} else {
					Playlist list = loadPlaylist(filename, maxAge);

					// A loader or expander cancelled while the load ran makes the load count as
					// cancelled.
					if (cancelled || (loader != null && loader.isCancelled()) ||
							(expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);

					} else {
						if (list != null) {
							Intent done = new Intent();
							done.setAction(BROADCAST_PLAYLIST_LOADED);
							done.addCategory(Intent.CATEGORY_DEFAULT);
							setLastPlaylist(list);
							done.putExtra(EXTRA_FILENAME, filename);
							done.putExtra(EXTRA_PLAYLIST_ID, list.id);
							broadcastManager.sendBroadcast(done);

						} else {
							// With no cancellation, a null list means loadPlaylist set STALE,
							// NOT_FOUND or ERROR_LOADING, and that status is sent in EXTRA_STATUS.
							Intent intResponse = new Intent();
							intResponse.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							intResponse.addCategory(Intent.CATEGORY_DEFAULT);
							intResponse.putExtra(EXTRA_STATUS, status.name());
							intResponse.putExtra(EXTRA_FILENAME, filename);
							broadcastManager.sendBroadcast(intResponse);
						}
					}
				}

			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);

				// The input is the playlist from the last load or expansion; when there is none,
				// the outer else branch reports ERROR_EXPANDING.
				Playlist inputList = lastPlaylist;

				if (inputList != null) {
					String playlistId = inputList.id;

					// Each id defaults to 0 when its extra is missing, and all four must name
					// existing string-array resources for getStringArray to succeed.
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descrResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes this check, but savePlaylist then rejects it and
					// reports ERROR_SAVING.
					boolean continueWithSave = (!"".equals(filename) &&
							intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

					Playlist outputList;

					// Checked before building, so a cancel that has already arrived skips the
					// work; the early return leaves the status at CANCELLED_EXPANDING.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, inputList.id);
						outputList = null;
						return;

					} else if (inputList != null) {
						Resources res = getResources();
						if (res != null) {
							expander = new Playlist.PlaylistBuilder(inputList.id, inputList.title);
							if (expander != null) {
								String[] files = res.getStringArray(filesResId);
								String[] titles = res.getStringArray(titlesResId);
								String[] descriptions = res.getStringArray(descrResId);
								String[] trackTypes = res.getStringArray(trackTypesResId);

								// The input list's id, title and metadata are copied, so the
								// output is the same playlist with the resource tracks added.
								Playlist.PlaylistBuilder builder = expander;
								builder.creator = inputList.creator;
								builder.info = inputList.info;
								builder.annotation = inputList.annotation;
								builder.image = inputList.image;
								outputList = builder.addTracks(files, titles, descriptions, trackTypes).build();

							} else
								outputList = null;
						} else
							outputList = null;
					} else
						outputList = null;

					// A cancellation during the build takes precedence over a non-null result.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);

					} else if (outputList != null) {
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(outputList);

						Intent intResponse = new Intent();
						intResponse.setAction(BROADCAST_PLAYLIST_EXPANDED);
						intResponse.addCategory(Intent.CATEGORY_DEFAULT);
						// The static playlist is replaced before the broadcast is sent, so
						// receivers that call getLastPlaylist get the expanded list.
						setLastPlaylist(outputList);
						intResponse.putExtra(EXTRA_PLAYLIST_ID, outputList.id);
						broadcastManager.sendBroadcast(intResponse);

						// The save runs inside the same job, so the status goes from EXPANDED to
						// SAVING and then to SAVED or ERROR_SAVING.
						if (continueWithSave) {
							savePlaylist(outputList, filename);
						}
					} else if (!cancelled) {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}

				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}

			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);

				// The static last playlist is saved, so it is null and the save reports
				// ERROR_SAVING unless a load or expansion has already succeeded.
				Playlist list = getLastPlaylist();
				String filename = intent.getStringExtra(EXTRA_FILENAME);

				savePlaylist(list, filename);

			} else if (ACTION_CANCEL.equals(action)) 
				{}
		}
	}
}
