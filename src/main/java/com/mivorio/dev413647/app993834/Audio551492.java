/*
 * Runs a playlist screen for audio tracks: a RecyclerView of items, transport buttons, a seek bar,
 * and shuffle and repeat indicators, all driven by a bound player service and a bound cache
 * service. onStart binds both services and registers three local broadcast receivers, and onStop
 * undoes all of it and cancels the cache sync task, so every field that refers to a service or
 * receiver is only meaningful between those two calls. The playlist is built directly from
 * resource arrays, or it is loaded or expanded by the playlist manager service, whose broadcasts
 * install the result, hand it to the player service and redraw the list. Shuffle and repeat modes
 * live in shared preferences and are copied into both the local and the service playlist whenever
 * they change. Long-press menus route per-track actions such as sharing, cache downloads, track
 * info dialogs and setting a ringtone, which passes through a write-settings step and a
 * storage-permission step.
 */
package com.mivorio.dev413647.app993834;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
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
import android.graphics.Color;
import android.graphics.PorterDuff;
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
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

public class Audio551492 extends MivorioActivity implements View.OnClickListener,
															PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuCreator
{
	/**
	 * Playlist file name that the manager service is told to load from and save to, both in
	 * loadPlaylistWithMaxAge, expandPlaylist and savePlaylist and in the load intent built for
	 * download-and-play.
	 */
	private static final String PLAYLIST_FILENAME = "Audio551492_playlist.json";
	/**
	 * Cache database selected on the cache service as soon as it connects, before any cache record
	 * is read.
	 */
	private static final String CACHE_DATABASE_FILENAME = "audio_cache.dat";
	/**
	 * Passed to mergeAndDelete right after the database above is selected, and before
	 * CacheSyncTask starts.
	 */
	private static final String CACHE_SAVE_FILENAME = "Audio551492_cache.dat";
	private static boolean enabled = true;
    /**
     * Key for the first fully visible row, written by savePlaylistPosition and read by
     * refreshRecyclerAdapter; it lives in getPreferences (activity-private), not in the PREFS_NAME
     * file.
     */
    private static final String M_SAVED_INDEX_KEY = "listIndex";
    /**
     * Name of the shared preferences file, opened through getActivityPreferences, that holds the
     * shuffle and repeat modes.
     */
    public static final String PREFS_NAME = "com.mivorio.dev413647.app993834.AudioActivity";
    /**
     * Written next to the scroll index by savePlaylistPosition, as the enum name of the playlist's
     * player state.
     */
    private static final String PLAYLIST_STATUS = "playerState";
    private static final String CURRENT_TRACK = "currentTrack";
	/**
	 * Holds Playlist.PlaybackOrder.name(); getShuffleMode turns it back with valueOf, so stored
	 * text must stay a valid constant name.
	 */
	private static final String PLAYLIST_MODE = "PLAYLIST_MODE";
    /**
     * Holds Playlist.RepeatMode.name(); read back with valueOf in getRepeatMode.
     */
    private static final String REPEAT_MODE = "REPEAT_MODE";

	/**
	 * Receives the player service's local broadcasts and mirrors state, position, title and errors
	 * into the controls; registered in onStart and removed in onStop.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			// Broadcasts about a playlist other than the one on screen are dropped entirely, so
			// another screen's playback never moves this seek bar or title.
			if (!Audio551492.this.isPlayingCurrentPlaylist()) {
				return;
			}
			// The STATE extra must be the name of a PlayerState constant: Enum.valueOf throws on
			// an unknown name and on null.
			if (Audio551492.AUDIO_SERVICE_BROADCAST_STATE_CHANGED.equals(action)) {
				String stateString = intent.getStringExtra("com.mivorio.dev413647.app993834.extra.STATE");
				intent.getIntExtra("com.mivorio.dev413647.app993834.extra.PLAYER_TYPE", 0);
				AudioService.PlayerState state = AudioService.PlayerState.valueOf(stateString);
				switch (state) {
					// A new track is being prepared: the title is pulled from the service, the
					// pause button is shown (updatePlayPauseVisibility still checks the playlist),
					// any pause blink is stopped and time resets to 0:00.
					case Preparing:
						if (Audio551492.this.audioService != null) {
							Audio551492.this.setTrackTitle(Audio551492.this.audioService.getNowPlayingText());
						}
						Audio551492.this.updatePlayPauseVisibility(true);

						Audio551492.this.stopTimeBlink();
						if (Audio551492.this.seekBar != null) {
							Audio551492.this.seekBar.setProgress(0);
						}
						Audio551492.this.setCurrentTimeText("0:00");
						break;
					case Playing:
						// refreshPlaybackUi sets the seek bar range and, because the service now
						// reports playing, schedules progressUpdater for the once-a-second
						// position updates.
						Audio551492.this.refreshPlaybackUi();
						Audio551492.this.updatePlayPauseVisibility(true);

						Audio551492.this.stopTimeBlink();
						break;
					case Stopped:
						// onStop nulls seekBar, so a Stopped broadcast can arrive with no cached
						// view; it is looked up again before being reset.
						if (Audio551492.this.seekBar == null) {
							Audio551492.this.seekBar = ((SeekBar)Audio551492.this.findViewById(R.id.seekbar));
						}
						if (Audio551492.this.seekBar != null) {
							Audio551492.this.seekBar.setProgress(0);
						}
						Audio551492.this.setCurrentTimeText("0:00");

						Audio551492.this.updatePlayPauseVisibility(false);
						Audio551492.this.stopTimeBlink();
						// statusText holds the last text given to setTrackTitle, so a real track
						// name is blanked while the no_track placeholder is left in place.
						if ((Audio551492.this.statusText != null) &&
								(!Audio551492.this.statusText.equals(Audio551492.this.getString(R.string.no_track)))) {
					      	Audio551492.this.setTrackTitle("");
						}
						break;
					case Paused:
						// Paused shows the play button and starts the ticker that makes the
						// current time blink until stopTimeBlink runs.
						Audio551492.this.updatePlayPauseVisibility(false);
						if (Audio551492.this.blinkTimer != null) {
							Audio551492.this.blinkTimer.start();
						}
						break;
					default:
						break;
				}

		        // After any state change every row is rebound so that rows reflect the new player
		        // state.
		        RecyclerView.Adapter adapter = Audio551492.this.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
				return;
		    }
		    // Position updates arrive in the same units as getCurrentPosition, and the same value
		    // drives both the bar and the formatted time.
		    if (Audio551492.AUDIO_SERVICE_BROADCAST_POSITION_CHANGED.equals(action)) {
				if (Audio551492.this.seekBar != null) {
					int position = intent.getIntExtra("com.mivorio.dev413647.app993834.extra.SEEK_POSITION", 0);
					Audio551492.this.seekBar.setProgress(position);
					Audio551492.this.setCurrentTimeText(TimeFormatter.format(position));
				}
				return;
			}
			if (Audio551492.AUDIO_SERVICE_BROADCAST_NOW_PLAYING_TEXT_CHANGED.equals(action)) {
				String nowPlayingText = intent.getStringExtra("com.mivorio.dev413647.app993834.extra.NOW_PLAYING_TEXT");
				
				// An empty or missing text becomes the no_track string; a real text is replaced by
				// an empty title when the service is Stopped and the title currently shows
				// something other than no_track.
				if ((nowPlayingText == null) || (nowPlayingText.length() == 0)) {
					nowPlayingText = Audio551492.this.getString(R.string.no_track);
				} else {
					if (Audio551492.this.audioService != null) {
						AudioService.PlayerState state = Audio551492.this.audioService.getState();
						if (state == AudioService.PlayerState.Stopped) {
							if ((Audio551492.this.statusText != null) &&
								(!Audio551492.this.statusText.equals(Audio551492.this.getString(R.string.no_track)))) {
								nowPlayingText = "";
							}
						}
					}
				}

				Audio551492.this.setTrackTitle(nowPlayingText);
				return;
			}
			// Track changes need no work here; returning early only skips the error check below.
			if (Audio551492.AUDIO_SERVICE_BROADCAST_TRACK_CHANGED.equals(action)) {
				return;
			}
			if (Audio551492.AUDIO_SERVICE_BROADCAST_ERROR.equals(action)) {
				// An error message takes the title slot and also becomes statusText, so
				// refreshPlaybackUi will not overwrite it while statusText differs from no_track.
				String errorMessage = intent.getStringExtra("com.mivorio.dev413647.app993834.extra.ERROR_MESSAGE");
				if (errorMessage != null) {
					Audio551492.this.setTrackTitle(errorMessage);
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	/**
	 * Background pass that reconciles each playlist item's cache record with the files on disk and
	 * with what the player service is doing; the Boolean result tells onPostExecute whether rows
	 * need rebinding.
	 */
	final class CacheSyncTask extends AsyncTask<Object, Integer, Object>
	{
		/**
		 * Must be assigned before execute(); doInBackground dereferences it with no null check,
		 * and cacheConnection sets it right after construction.
		 */
		Audio551492 activity = null;

		@Override
		protected void onCancelled() {}

		@Override
		protected Object doInBackground(Object[] paramsp) {

			boolean modified = false;
			boolean useFileCache = false;
			boolean queueItems = false;

			// Without a playlist or a bound cache service nothing is checked and the task returns
			// false.
			if ((this.activity.playlist != null) && (this.activity.cacheService != null)) {
				useFileCache = CachePolicy.isCachingEnabled();
				queueItems = CachePolicy.isOfflineDownloadEnabled();

				if (this.activity.audioService != null) {
					AudioItem currentItem;
					int count;
					String fromUri;
					// When the service plays a different list, currentItem becomes
					// AudioItem.empty() so sameAs has a non-null item to compare against and the
					// playing-state updates below are skipped.
					boolean currentPlaylist = this.activity.playlist.matches(this.activity.audioService.getPlaylist());
					if (currentPlaylist) {
						currentItem = this.activity.audioService.getCurrentItem();
					} else {
						currentItem = AudioItem.empty();
					}

					count = this.activity.playlist.size();
					// isCancelled is checked once per item so onStop's cancel(true) ends the scan
					// between items rather than after the whole list.
					for (int i = 0; i < count; i++) {
						if (isCancelled()) {
							break;
						}

						AudioItem item = this.activity.playlist.getItem(i);
						if (item == null) {
							continue;
						}

						fromUri = item.uri;
						boolean currentItemFromUri = item.sameAs(currentItem);

						// Only uris the cache service tracks have a record; untracked items skip
						// straight to the playing-state check.
						if (this.activity.cacheService.isTracked(fromUri)) {
							CacheItem cacheItem = this.activity.cacheService.getItem(fromUri);

							// A record marked downloaded is kept only if caching is enabled, it
							// names a file and that file exists; for example with caching disabled
							// cacheExists stays false and the record is marked not cached even if
							// the file is present.
							if (cacheItem.downloaded) {
								String cacheSpec = cacheItem.fileName;
								boolean cacheExists = false;

								if (useFileCache && (this.activity.cacheService != null) && (cacheSpec != null) && (cacheSpec.length() > 0)) {
									String cacheFilename = this.activity.cacheService.getFilePath(fromUri);
									File statted = new File(cacheFilename);
									if (statted.exists()) {
										cacheExists = true;
									}
								}

								if (!cacheExists) {
									this.activity.cacheService.setItemCached(fromUri, false);
									modified = true;
								}
							} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
								String cacheSpec = cacheItem.fileName;
								boolean cacheExists = false;

								if (useFileCache && (this.activity.cacheService != null) && (cacheSpec != null) && (cacheSpec.length() > 0)) {
									String cacheFilename = this.activity.cacheService.getFilePath(fromUri);
									File statted = new File(cacheFilename);
									if (statted.exists()) {
										cacheExists = true;
									}
								}

								if (cacheExists) {
									this.activity.cacheService.setItemCached(fromUri, true);
								} else {
									this.activity.cacheService.updateStatus(fromUri, CacheItem.CacheState.NONE);
								}
								modified = true;
							}

							CacheItem.CacheState cacheState = cacheItem.state;
							// Items still QUEUED are handed to downloadFile again when offline
							// download is enabled, the item is downloadable and it is not a live
							// stream.
							if (queueItems && (cacheState == CacheItem.CacheState.QUEUED)) {
								if (item.isDownloadable()) {
									if (item.trackType.isLiveStream() == false) {
										this.activity.cacheService.downloadFile(item.uri);
									}
								}
							} else if (cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) {
								if (!currentPlaylist || !currentItemFromUri) {
									this.activity.cacheService.updateStatus(fromUri, CacheItem.CacheState.STOPPED);
									modified = true;
								}
							}
						}

						// The service's current item gets STREAMING or PLAYING while playing, or
						// PAUSED while paused; in any other player state its record is left as is.
						if (currentPlaylist) {
							if (currentItemFromUri) {
								if (this.activity.audioService.isPlaying()) {
									if (this.activity.audioService.isStreaming()) {
										this.activity.cacheService.updateStatus(fromUri, CacheItem.CacheState.STREAMING);
									} else {
										this.activity.cacheService.updateStatus(fromUri, CacheItem.CacheState.PLAYING);
									}
									modified = true;
								} else if (this.activity.audioService.isPaused()) {
									this.activity.cacheService.updateStatus(fromUri, CacheItem.CacheState.PAUSED);
									modified = true;
								}
							}
						}
					}
				} else {
					String fromUri;
					int count = this.activity.playlist.size();
					for (int i = 0; i < count; i++) {
						if (isCancelled()) {
							break;
						}

						AudioItem item = this.activity.playlist.getItem(i);

						if (item == null) {
							continue;
						}

						fromUri = item.uri;
						if (this.activity.cacheService.isTracked(fromUri)) {

							CacheItem cacheItem = this.activity.cacheService.getItem(fromUri);
							if (cacheItem.downloaded) {
								String cacheSpec = cacheItem.fileName;
								boolean cacheExists = false;
								if (useFileCache && (this.activity.cacheService != null) && (cacheSpec != null) && (cacheSpec.length() > 0)) {
									String cacheFilename = this.activity.cacheService.getFilePath(fromUri);
									File statted = new File(cacheFilename);
									if (statted.exists()) {
										cacheExists = true;
									}
								}

								if (!cacheExists) {
									this.activity.cacheService.setItemCached(fromUri, false);
									modified = true;
								}
							} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
								String cacheSpec = cacheItem.fileName;
								boolean cacheExists = false;
								if (useFileCache && (this.activity.cacheService != null) && (cacheSpec != null) && (cacheSpec.length() > 0)) {
									String cacheFilename = this.activity.cacheService.getFilePath(fromUri);
									File statted = new File(cacheFilename);
									if (statted.exists()) {
										cacheExists = true;
									}
								}

								if (cacheExists) {
									this.activity.cacheService.setItemCached(fromUri, true);
								} else {
									this.activity.cacheService.updateStatus(fromUri, CacheItem.CacheState.NONE);
								}
								modified = true;
							}
						}
					}
				}
			}

			return new Boolean(modified);
		}

		@Override
		protected void onPostExecute(Object result) {
			if (isCancelled()) {
				return;
			}

			Boolean changed = (Boolean) result;
			// The Boolean is unboxed by the comparison; doInBackground always returns a non-null
			// value.
			if (changed == true) {
				if (this.activity.recyclerView != null) {
					RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
		}

		CacheSyncTask() {}
	}

	/**
	 * Receives the playlist manager's broadcasts about loading, expanding, saving and errors, and
	 * installs any playlist it produced.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			boolean wasPlayingFromService = true;

		    if (Audio551492.AUDIO_SERVICE_PLAYLIST_LOADED.equals(action)) {
				if ((Audio551492.this.audioService == null) || ((Audio551492.this.audioService.getPlaylist() != null) &&
							(!Audio551492.this.audioService.getPlaylist().matches(Audio551492.this.playlist)))) {
					wasPlayingFromService = false;
				}

				// Modes are read from preferences before the swap and then written onto the loaded
				// list, so the user's choice wins over whatever modes the loaded list carries.
				Playlist.RepeatMode repeatMode = Audio551492.this.getRepeatMode();
				Playlist.PlaybackOrder shuffleMode = Audio551492.this.getShuffleMode();

				Playlist loadedPlaylist = Audio551492_PlaylistManager.getLastPlaylist();
				if (loadedPlaylist != null) {
					Audio551492.this.playlist = loadedPlaylist;
					Audio551492.this.playlist.repeatMode = repeatMode;
					Audio551492.this.playlist.playbackOrder = shuffleMode;

					// Order matters: syncServicePlaylist first moves the service's current track
					// onto the new list, then the rows and icons redraw, then the list is saved
					// back.
					Audio551492.this.syncServicePlaylist(Audio551492.this.playlist);
					Audio551492.this.refreshRecyclerAdapter();
					Audio551492.this.updateModeIcons();
					Audio551492.this.savePlaylist();

			        // Only when the service was already on this playlist (or had none) does it
			        // receive the loaded copy, so playback of another screen's list is not
			        // replaced.
			        if (wasPlayingFromService) {
						Audio551492.this.audioService.setPlaylist(Audio551492.this.playlist);
						Audio551492.this.audioService.startPosition = 0;
					}

					Audio551492.this.refreshPlaybackUi();

					// Reinstalling the playlist resets the controls, so the pause blink is
					// restarted when the service is paused on this list.
					if ((Audio551492.this.audioService != null) && (Audio551492.this.isPlayingCurrentPlaylist()) &&
							(Audio551492.this.audioService.getState() == AudioService.PlayerState.Paused)) {
						if (Audio551492.this.blinkTimer != null) {
							Audio551492.this.blinkTimer.start();
						}
					}
				}
				return;
			}
			if (Audio551492.AUDIO_SERVICE_PLAYLIST_NOT_LOADED.equals(action)) {
				// No usable saved playlist, so it is rebuilt from the resource arrays; the
				// EXPANDED broadcast then returns here.
				Audio551492.this.expandPlaylist();
				return;
			}
			// Same installation as PLAYLIST_LOADED, except that no save is requested here (the
			// expand intent already asks for saving) and the refresh spinner stops even when no
			// playlist arrived.
			if (Audio551492.AUDIO_SERVICE_PLAYLIST_EXPANDED.equals(action)) {
				if ((Audio551492.this.audioService == null) || ((Audio551492.this.audioService.getPlaylist() != null) &&
						(!Audio551492.this.audioService.getPlaylist().matches(Audio551492.this.playlist)))) {
					wasPlayingFromService = false;
				}

				Playlist.RepeatMode repeatMode = Audio551492.this.getRepeatMode();
				Playlist.PlaybackOrder shuffleMode = Audio551492.this.getShuffleMode();

				Playlist loadedPlaylist = Audio551492_PlaylistManager.getLastPlaylist();
				if (loadedPlaylist != null) {
					Audio551492.this.playlist = loadedPlaylist;
					Audio551492.this.playlist.repeatMode = repeatMode;
					Audio551492.this.playlist.playbackOrder = shuffleMode;

					Audio551492.this.syncServicePlaylist(Audio551492.this.playlist);
					Audio551492.this.refreshRecyclerAdapter();
					Audio551492.this.updateModeIcons();

					if (wasPlayingFromService) {
						Audio551492.this.audioService.setPlaylist(Audio551492.this.playlist);
						Audio551492.this.audioService.startPosition = 0;
					}
				}

				Audio551492.this.stopRefreshSpinner();
				return;
			}
			// PLAYLIST_SAVED needs no work; among errors only ERROR_EXPANDING has an effect,
			// stopping the spinner. The STATUS extra must name a PlaylistStatus constant or
			// valueOf throws.
			if (!"com.mivorio.dev413647.app993834.Audio551492.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
				if (Audio551492.AUDIO_SERVICE_ERROR.equals(action)) {
					String statusString = intent.getStringExtra("com.mivorio.dev413647.app993834.PlaylistManager.extra.STATUS");
					if (statusString != null) {
						PlaylistStatus status = PlaylistStatus.valueOf(statusString);
						switch (status) {
						case ERROR_EXPANDING:
							Audio551492.this.stopRefreshSpinner();
							return;
						case ERROR_SAVING:
						case ERROR_LOADING:
						default:
							break;
						}
					}
				}
			}
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver
	{

		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

		    if ("com.mivorio.dev413647.app993834.SetRingtoneService.RINGTONE_SET".equals(action)) {
			}
			else if ("com.mivorio.dev413647.app993834.SetRingtoneService.ERROR".equals(action)) {
				return;
			}
		}
	}
	
	/**
	 * Connection to the player service; on connect it refreshes the controls, reconciles the
	 * service's playlist with the local one and runs any pending autoplay.
	 */
	private ServiceConnection playerConnection = new ServiceConnection()
	{

		@Override
		public void onServiceConnected(ComponentName name, IBinder serviceBinder)
		{
			// The binder must be a ServiceBinder whose serviceRef holds the AudioService; the cast
			// fails for any other binder.
			Audio551492.this.audioService = (AudioService) ((ServiceBinder)serviceBinder).serviceRef.get();
			Audio551492.this.serviceBound = true;
			Audio551492.this.refreshPlaybackUi();
			// A service that is already paused on this list resumes the time blink.
			if ((Audio551492.this.audioService != null) && (Audio551492.this.isPlayingCurrentPlaylist())) {
	    		if (Audio551492.this.audioService.getState() == AudioService.PlayerState.Paused) {
		    		if (Audio551492.this.blinkTimer != null) {
		    			Audio551492.this.blinkTimer.start();
		    		}
	    		}
	    	}
			if (Audio551492.this.playlist != null) {
				if (Audio551492.this.audioService != null) {
					
					Playlist currentPlaylist = Audio551492.this.audioService.getPlaylist();

					// An empty service takes the local playlist with autoplay off; a service
					// already on an equal playlist keeps its own instance, which the screen and
					// adapter then adopt so both share one current index and state.
					if ((currentPlaylist == null) || (currentPlaylist.size() == 0)) {
						Audio551492.this.audioService.setPlaylist(Audio551492.this.playlist);
						Audio551492.this.audioService.startPosition = 0;
						Audio551492.this.audioService.setAutoResume(false);
					} else if (Audio551492.this.playlist.matches(currentPlaylist)){
						Audio551492.this.playlist = currentPlaylist;
						Audio551492.this.audioService.startPosition = 0;
						Audio551492.this.audioService.setAutoResume(false);

				        PlaylistAdapter adapter = (PlaylistAdapter) Audio551492.this.recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(currentPlaylist);
						}
					}

					// autoPlayTrackIndex comes from the launching intent's AutoPlayTrack extra; it
					// is reset to -1 after use so a later rebind does not start the track again.
					if (Audio551492.this.autoPlayTrackIndex >= 0) {
						Audio551492.this.playTrack(Audio551492.this.autoPlayTrackIndex);
						Audio551492.this.autoPlayTrackIndex = -1;
						Audio551492.this.autoPlayFirstTrack = false;
					} else if (Audio551492.this.autoPlayFirstTrack) {
						Audio551492.this.playTrack(0);
						Audio551492.this.autoPlayFirstTrack = false;
					}
				}
			}

			// Icons are redrawn from preferences because they may have changed while no service
			// was bound.
			Playlist.PlaybackOrder playlistMode = Audio551492.this.getShuffleMode();
			Audio551492.this.updateShuffleIcon(playlistMode);
					
			Playlist.RepeatMode repeatMode = Audio551492.this.getRepeatMode();
			Audio551492.this.updateRepeatIcon(repeatMode);
		}

		@Override
		public void onServiceDisconnected(ComponentName name)
		{
			Audio551492.this.serviceBound = false;
		}

	};

	/**
	 * Connection to the cache service; it selects the cache database, merges the saved cache file
	 * into it and then starts a CacheSyncTask.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName name, IBinder serviceBinder) {
			Audio551492.this.cacheService = (AudioCacheService) ((ServiceBinder)serviceBinder).serviceRef.get();
			Audio551492.this.cacheBound = true;

			// Both calls run before the task is created, so the task works against the cache
			// selected here; the task is kept in cacheTask so onStop can cancel it.
			Audio551492.this.cacheService.setCurrentCache(CACHE_DATABASE_FILENAME);
			Audio551492.this.cacheService.mergeAndDelete(CACHE_SAVE_FILENAME);
			// Match the list's cache records with the files and the player.
			Audio551492.this.cacheTask = new CacheSyncTask();
			Audio551492.this.cacheTask.activity = Audio551492.this;
			Audio551492.this.cacheTask.execute();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			Audio551492.this.cacheBound = false;
			Audio551492.this.serviceHandle = null;
		}

	};

	// Blinks the current time while playback is paused
	private AnimatedTicker blinkTimer = new AnimatedTicker(
		new Runnable() {
			@Override
			public void run()
			{
				// Each tick flips the current-time view between visible and invisible, so two
				// ticks make one full blink; with no view found yet the tick does nothing.
				if (Audio551492.this.currentTimeView != null) {
					if (Audio551492.this.timeBlinkVisible) {
						Audio551492.this.currentTimeView.setVisibility(View.VISIBLE);
					} else {
						Audio551492.this.currentTimeView.setVisibility(View.INVISIBLE);
					}
					Audio551492.this.timeBlinkVisible = !Audio551492.this.timeBlinkVisible;
				}
			}
		}
	);
	
	/**
	 * Action names of the player service's broadcasts; they must equal the strings the service
	 * sends or the receiver's filter never matches.
	 */
	private static final String AUDIO_SERVICE_BROADCAST_STATE_CHANGED = "com.mivorio.dev413647.app993834.broadcast.STATE_CHANGED";
	private static final String AUDIO_SERVICE_BROADCAST_NOW_PLAYING_TEXT_CHANGED = "com.mivorio.dev413647.app993834.broadcast.NOW_PLAYING_TEXT_CHANGED";
	private static final String AUDIO_SERVICE_BROADCAST_POSITION_CHANGED = "com.mivorio.dev413647.app993834.broadcast.POSITION_CHANGED";
	private static final String AUDIO_SERVICE_BROADCAST_TRACK_CHANGED = "com.mivorio.dev413647.app993834.broadcast.TRACK_CHANGED";
	private static final String AUDIO_SERVICE_BROADCAST_ERROR = "com.mivorio.dev413647.app993834.broadcast.ERROR";
	/**
	 * Action names of the playlist manager's broadcasts, registered in onStart for
	 * PlaylistManagerReceiver.
	 */
	private static final String AUDIO_SERVICE_PLAYLIST_LOADED = "com.mivorio.dev413647.app993834.Audio551492.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String AUDIO_SERVICE_PLAYLIST_NOT_LOADED = "com.mivorio.dev413647.app993834.Audio551492.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String AUDIO_SERVICE_PLAYLIST_EXPANDED = "com.mivorio.dev413647.app993834.Audio551492.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String AUDIO_SERVICE_ERROR = "com.mivorio.dev413647.app993834.Audio551492.PlaylistManager.broadcast.ERROR";
	/**
	 * Key given to every PlaylistBuilder in this class, both for the resource-built list and the
	 * preview list used for expansion.
	 */
	private static final String playlistID = "Audio551492/playlist_993834_413647_551492";
	/**
	 * Created with the activity on the main thread; dialog work from the track info loaders is
	 * posted through it.
	 */
	private final Handler handler = new Handler();
	/**
	 * serviceBound is set by the connection callback, while serviceBinding is set as soon as
	 * bindService is called; onStart checks both so it does not issue a second bind.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;
	private AudioService audioService;
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	/**
	 * Contents of the track info dialog; they survive recreation through onSaveInstanceState and
	 * are drawn by onPrepareDialog.
	 */
	boolean showingTrackInfo;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	int trackInfoScrollY;
	/**
	 * True when the track resources describe an expandable playlist; it selects the manager load
	 * path in onCreate and enables saving in onStop and reloading in onRestart.
	 */
	private boolean playlistExpandable;
	private boolean autoPlayFirstTrack;
	private boolean retainingInstance;
	protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
	/**
	 * Refresh menu item, or null when the menu has not been created or the refresh action is
	 * removed; the spinner methods check for null.
	 */
	private MenuItem refreshMenuItem;
	/**
	 * Set when the spinner was requested before the menu existed; onCreateOptionsMenu starts the
	 * spinner then.
	 */
	private boolean progressPending;
	/**
	 * Whether the refresh item is kept in the options menu; set only for expandable playlists.
	 */
	private boolean needsRefreshAction;
	/**
	 * Item whose track info is being fetched; non-null while the progress dialog is up and saved
	 * across recreation.
	 */
	AudioItem gettingTrackInfoItem;
	TrackInfoLoader trackInfoLoader;
	private View trackInfoView;
	/**
	 * Uri compared by isDifferentFromLastBad to decide whether a live stream's stats page is
	 * fetched; saved across recreation.
	 */
	volatile String lastBadHtml;
	private LocalBroadcastManager localBroadcastManager;
	private int toolbarColor;
	private String statusText;
	private Playlist playlist;
	/**
	 * -1 until onCreate resolves the app name id used in share texts.
	 */
	int appId = -1;
	private boolean cacheBound;
	/**
	 * Pending ringtone request; -1 means none. The type is also used as the permission request
	 * code, and onRequestPermissionsResult clears both.
	 */
	private int pendingRingtoneType = -1;
	private int pendingTrackIndex = -1;
	private CacheSyncTask cacheTask;
	/**
	 * Read from PodcastPreferences in onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	private Toast toast = null;
	private AudioCacheService cacheService;
	private AudioCacheController serviceHandle;
	/**
	 * Tint for transport controls and text; applyToolbarColor may replace it with the toolbar
	 * theme's text color or the swatch text color.
	 */
	private int controlColor = 0xDFFFFFFF;
	/**
	 * Dimmer tint for the shuffle and repeat indicators when their mode is off.
	 */
	private int indicatorColor = 0xDFFFFFFF;
	private boolean contextRingtoneEnabled = true;
	private boolean contextNotificationEnabled = true;
	private boolean contextAlarmEnabled = true;
	private boolean contextShareEnabled = true;
	private boolean shareMenuEnabled = true;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	/**
	 * Blink phase read and flipped by blinkTimer's runnable.
	 */
	private boolean timeBlinkVisible = false;
	private int displayRotation = -1;
	/**
	 * Track index to play once both the playlist and the service are ready; -1 means none.
	 */
	private int autoPlayTrackIndex = -1;

	/**
	 * Builds the share text for an item. With title "Song", album "Best" and year "1999" the inner
	 * text is "Song (Best, 1999)", and a shareable uri is appended after a space. An item without
	 * a title uses its uri alone. A non-empty text is wrapped in the listening_to string; an empty
	 * one comes back empty, so the caller shares the app name.
	 */
	private String buildNowPlayingText(AudioItem item) {
		String nowPlayingText = "";

		if (item != null) {
			String title = item.title;
			// An item with no title uses its uri, and if that is empty too the text stays empty;
			// the shareable-uri suffix below is only added in the titled branch.
			if ((title == null) || (title.length() <= 0)) {
				title = item.uri;
				if ((title != null) && (title.length() > 0)) {
					nowPlayingText = item.uri;
				}
			} else {
				String album = item.album;
				String artist = item.artist;
				String year = item.year;
				boolean hasAlbum = (album != null) && (album.length() > 0);
				boolean hasArtist = (artist != null) && (artist.length() > 0);
				boolean hasYear = (year != null) && (year.length() > 0);
				// Extras are comma-joined in the order album, artist, year, skipping empty ones;
				// for example no album, artist "A" and year "2001" gives "Song (A, 2001)".
				if (hasAlbum || hasArtist || hasYear) {
					String extrasText = "";
					if (hasAlbum) {
						extrasText = extrasText + album;
						if (hasArtist) {
							extrasText = extrasText + ", " + artist;
						}
						if (hasYear) {
							extrasText = extrasText + ", " + year;
						}
					} else {
						if (hasArtist) {
							extrasText = extrasText + artist;
							if (hasYear) {
								extrasText = extrasText + ", " + year;
							}
						} else {
							if (hasYear) {
								extrasText = extrasText + year;
							}
						}
					}

		    	    title = title + " (" + extrasText + ")";
				}
				
				// Appends the uri after a space when hasShareableUri allows it, so "Song (A,
				// 2001)" becomes "Song (A, 2001) " followed by the uri.
				if (item.hasShareableUri()) {
					if (title.length() > 0) {
						title = title + " ";
					}
					title = title + item.uri;
				}
				nowPlayingText = title;
			}
		}
		
		return nowPlayingText.length() > 0 ? getString(R.string.listening_to, nowPlayingText) : "";
	}

	/**
	 * Updates the bar and current time from the service, then posts itself again one second later
	 * while the service is playing; once playback stops the chain ends.
	 */
	private Runnable progressUpdater
	= new Runnable() {

		@Override
	    public void run() {
			if (audioService == null) {
				return;
			}

	    	if (Audio551492.this.seekBar != null) {
				int position = audioService.getCurrentPosition();
				// A position of -1 is still passed to setProgress, which ProgressBar clamps into
				// its range, while the text is forced to 0:00.
				if (position != -1) {
					Audio551492.this.seekBar.setProgress(position);
					Audio551492.this.setCurrentTimeText(TimeFormatter.format(position));
				} else {
					Audio551492.this.seekBar.setProgress(position);
					Audio551492.this.setCurrentTimeText("0:00");
				}
				if (audioService.isPlaying()) {
					Audio551492.this.seekBar.postDelayed(Audio551492.this.progressUpdater, 1000L);
				}
	    	}
	    }
	};

	/**
	 * Records the pending request, then asks for storage permission if needed; the request code is
	 * the ringtone type (1 to 3) so onRequestPermissionsResult can map it back. With permission
	 * already granted the ringtone service starts at once and the pending fields are cleared.
	 */
	private void applyWithStoragePermission(int ringtoneType, int trackIndex) {
		this.pendingRingtoneType = ringtoneType;
		this.pendingTrackIndex = trackIndex;

		// This branch runs when storage permission is missing.
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			// When the system wants a rationale, a dialog explains first; OK launches the request,
			// while Cancel or dismissal drops the pending request.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				String message = getString(R.string.file_save_permission_request);
				showPermissionDialog(message,
									new DialogInterface.OnClickListener() {

										@Override
										public void onClick(DialogInterface dlg, int which) {
											switch (which) {
											case DialogInterface.BUTTON_POSITIVE:
												ActivityCompat.requestPermissions(Audio551492.this,
																				new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
																				Audio551492.this.pendingRingtoneType);
												break;
											case DialogInterface.BUTTON_NEGATIVE:
											default:
												Audio551492.this.pendingRingtoneType = -1;
												Audio551492.this.pendingTrackIndex = -1;
												break;
											}
										}
									},
									new DialogInterface.OnCancelListener() {

										@Override
										public void onCancel(DialogInterface dialog) {
											Audio551492.this.pendingRingtoneType = -1;
											Audio551492.this.pendingTrackIndex = -1;
										}
									});
				return;
			} else {
				ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, ringtoneType);
				return;
			}
		}

		// Maps the context-menu id to the RingtoneManager type; unknown ids do nothing but still
		// clear the pending fields.
		switch (ringtoneType) {
		case ITEM_ID_SET_RINGTONE:
			startSetRingtoneService(trackIndex, RingtoneManager.TYPE_RINGTONE);
			break;
		case ITEM_ID_SET_NOTIFICATION:
			startSetRingtoneService(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
			break;
		case ITEM_ID_SET_ALARM:
			startSetRingtoneService(trackIndex, RingtoneManager.TYPE_ALARM);
			break;
		default:
			break;
		}
		this.pendingRingtoneType = -1;
		this.pendingTrackIndex = -1;
	}

	/**
	 * Stores the first fully visible row plus the playlist's state and current index, so
	 * refreshRecyclerAdapter can scroll back after a reload or refresh.
	 */
	private void savePlaylistPosition()
	{
		if (this.layoutManager != null) {
	        int playlistIndex = this.layoutManager.findFirstCompletelyVisibleItemPosition();

	        // findFirstCompletelyVisibleItemPosition returns -1 when no row is completely visible,
	        // for example with an empty list, and that is stored as row 0.
	        if (playlistIndex == -1) {
	       		playlistIndex = 0;
	        }

			SharedPreferences settings = getPreferences(MODE_PRIVATE);
			if (settings != null) {
		        SharedPreferences.Editor editor = settings.edit();

				if (editor != null) {
			        editor.putInt(M_SAVED_INDEX_KEY, playlistIndex);

		            if (playlist != null) {
		            	editor.putString(PLAYLIST_STATUS, playlist.playerState.name());
			            editor.putInt(CURRENT_TRACK, playlist.getCurrentIndex());
		            }

		            // commit writes synchronously, so the value is on disk before onPause returns
		            // or a refresh starts.
		            editor.commit();
				}
			}
		}
	}

	/**
	 * Asks the manager service to load the saved playlist file, passing an age limit in
	 * milliseconds; the answer returns as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
	 */
	private void loadPlaylistWithMaxAge(long maxAge) {
		Intent intent = new Intent("com.mivorio.dev413647.app993834.Audio551492.PlaylistManager.action.LOAD", null, this, Audio551492_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev413647.app993834.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		intent.putExtra("com.mivorio.dev413647.app993834.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(intent);		
	}

	/**
	 * Builds an empty preview playlist with this screen's key and current modes, stores it as the
	 * manager's last playlist before starting the service, and asks for the resource arrays to be
	 * expanded and saved. The spinner started here is stopped by the EXPANDED broadcast or an
	 * ERROR_EXPANDING status.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent("com.mivorio.dev413647.app993834.Audio551492.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio551492_PlaylistManager.class);
		
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.key = playlistID;
		builder.loadMode = Playlist.LoadMode.AUTOMATIC;
		builder.playbackOrder = getShuffleMode();
		builder.repeatMode = getRepeatMode();
		builder.ownerClassName = getClass().getName();
		Playlist previewPlaylist = builder.build();

		Audio551492_PlaylistManager.setLastPlaylist(previewPlaylist);
		
		intent.putExtra("com.mivorio.dev413647.app993834.PlaylistManager.extra.FILES_RES_ID", R.array.Audio551492_track_files);
		intent.putExtra("com.mivorio.dev413647.app993834.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio551492_track_titles);
		intent.putExtra("com.mivorio.dev413647.app993834.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio551492_track_descriptions);
		intent.putExtra("com.mivorio.dev413647.app993834.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio551492_track_types);
	    
		intent.putExtra("com.mivorio.dev413647.app993834.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		intent.putExtra("com.mivorio.dev413647.app993834.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		
		startService(intent);		
		
		startRefreshSpinner();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
		
		setToolbarTitle(R.string.Audio551492_activity_title);

		// With inflatedId set to NO_ID the inflated root keeps the id from its own layout, which
		// onToolbarSwatchReady looks up as music_controls.
		ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			stub.setInflatedId(View.NO_ID);
			if (stub.inflate() == null) {
				stub.setVisibility(View.GONE);
			}
		}

		// Play and pause views are cached in fields because updatePlayPauseVisibility toggles them
		// often; the other buttons only need their listener.
		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}

		ImageButton button = (ImageButton)findViewById(R.id.prev);
		if (button != null) {
			button.setOnClickListener(this);
		}
		button = (ImageButton)findViewById(R.id.next);
		if (button != null) {
			button.setOnClickListener(this);
		}

		button = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (button != null) {
			button.setOnClickListener(this);
		}

		button = (ImageButton)findViewById(R.id.indicator_repeat);
		if (button != null) {
			button.setOnClickListener(this);
		}

		recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Rows do not change the RecyclerView's size, so layout passes can skip measuring it again
        // on adapter updates.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

		if (this.appId == -1) {
			this.appId = AppInfo.getAppNameId(this);
		}

		boolean scrollToTrackInfo = false;
		
		// Restores track info state; a saved gettingTrackInfoItem means a lookup was in progress,
		// which also counts as showing track info for the load age below.
		if (savedInstanceState != null) {
			this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			scrollToTrackInfo = this.showingTrackInfo;
	
			this.lastBadHtml = savedInstanceState.getString("LastBad7Html");

			this.gettingTrackInfoItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
			if (this.gettingTrackInfoItem != null) {
				scrollToTrackInfo = true;
			}

			this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			this.statusText = savedInstanceState.getString("StatusText");
			if (this.statusText != null) {
				setTrackTitle(this.statusText);
			}

			this.progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			this.needsRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		Intent intent = getIntent();
		if (intent != null) {
			// The extra defaults to -1, meaning no autoplay; the index is used by the service
			// connection or by refreshRecyclerAdapter, whichever first has both playlist and
			// service.
			this.autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}
		this.autoPlayFirstTrack = false;

		// A manager load already running (for example across a rotation) is not started again;
		// otherwise expandable resources go through the manager and plain ones are built directly.
		if (!Audio551492_PlaylistManager.isLoading(this)) {
			this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio551492_track_types, R.array.Audio551492_track_files);
			if (this.playlistExpandable) {
				this.needsRefreshAction = true;

				// 24 * 60 * 60 * 1000 = 86,400,000 ms, one day, which fits in an int before
				// widening to long; zero is passed instead while track info is showing or pending.
				long maxAge = 24 * 60 * 60 * 1000;
				if (this.showingTrackInfo || scrollToTrackInfo) {
					maxAge = 0;
				}
		
				loadPlaylistWithMaxAge(maxAge);
			} else {
				// Non-expandable path: the playlist is built straight from the four resource
				// arrays and shown at once, with no manager round trip.
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				builder.key = playlistID;
				Playlist.PlaylistBuilder resourceBuilder = builder.fromResources(this,
							R.array.Audio551492_track_files,
							R.array.Audio551492_track_titles,
							R.array.Audio551492_track_descriptions,
							R.array.Audio551492_track_types);
				resourceBuilder.loadMode = Playlist.LoadMode.AUTOMATIC;
				resourceBuilder.playbackOrder = getShuffleMode();
				resourceBuilder.repeatMode = getRepeatMode();
				resourceBuilder.ownerClassName = getClass().getName();

				this.playlist = resourceBuilder.build();

				refreshRecyclerAdapter();
			}
		} else {
			// Flags are only derived again when there is no saved state; with a saved state they
			// were already restored above.
			if (savedInstanceState == null) {
				this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio551492_track_types, R.array.Audio551492_track_files);
				this.needsRefreshAction = this.playlistExpandable;
			}

			if (Audio551492_PlaylistManager.isExpanding(this)) {
				startRefreshSpinner();
			}
		}

		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

		// "window" is the value of Context.WINDOW_SERVICE.
		Display display = ((WindowManager)getSystemService("window")).getDefaultDisplay();
		if (display != null) {
			this.displayRotation = display.getRotation();
		}

		// Color.WHITE tells applyToolbarColor to take the control color from the toolbar theme.
		applyToolbarColor(Color.WHITE);
		
	}

	/**
	 * Sets controlColor and indicatorColor, then tints each control. WHITE means take the toolbar
	 * theme's text color (the default stays if the theme attribute is missing); any other value is
	 * used as is. indicatorColor is the theme's secondary text color derived from controlColor.
	 */
	private void applyToolbarColor(int swatchColor) {
		if (swatchColor == Color.WHITE) {
			int toolbarThemeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
			if (toolbarThemeId != 0) {
				controlColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarThemeId));
			}
		} else {
			controlColor = swatchColor;
		}
		indicatorColor = controlColor;
		int toolbarThemeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
		if (toolbarThemeId != 0) {
			indicatorColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, toolbarThemeId), controlColor);
		}

		ImageView imageView = (ImageView)findViewById(R.id.play);
		if (imageView != null) {
			imageView.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView)findViewById(R.id.pause);
		if (imageView != null) {
			imageView.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
		}

		TextView textView = (TextView)findViewById(R.id.track_title);
		if (textView != null) {
			textView.setTextColor(controlColor);
		}

		textView = (TextView)findViewById(R.id.time_current);
		if (textView != null) {
			textView.setTextColor(controlColor);
		}

		imageView = (ImageView)findViewById(R.id.prev);
		if (imageView != null) {
			imageView.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
		}

		imageView = (ImageView)findViewById(R.id.next);
		if (imageView != null) {
			imageView.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
		}

		imageView = (ImageView)findViewById(R.id.indicator_shuffle);
		if (imageView != null) {
			imageView.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
		}

		imageView = (ImageView)findViewById(R.id.indicator_repeat);
		if (imageView != null) {
			imageView.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
		}

		textView = (TextView)findViewById(R.id.time_total);
		if (textView != null) {
			textView.setTextColor(controlColor);
		}
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	public void onClick(View view) {
		if (view != null)
		{
			int resId = view.getId();
			if (resId == R.id.play)
			{
			    // Play hands the local playlist to the service and starts it at the playlist's
			    // current index, or at 0 when there is no playlist.
			    if (this.audioService != null) {
			    	this.audioService.setPlaylist(this.playlist);
			    	this.audioService.startPosition = 0;

					Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			        if (this.playlist != null) {
			        	intent.putExtra("com.mivorio.dev413647.app993834.extra.TRACK_INDEX", this.playlist.getCurrentIndex());
			        } else {
			        	intent.putExtra("com.mivorio.dev413647.app993834.extra.TRACK_INDEX", 0);
			        }
					intent.putExtra("com.mivorio.dev413647.app993834.extra.PLAYER_TYPE", 0);
					startService(intent);
			        
		            buildAnalyticsEventAction();
		            getActivityTitleForAnalytics();
			    }
			} else if (resId == R.id.pause) {
				if (this.audioService != null) {
					startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
				}
			} else if (resId == R.id.stop) {
				if (this.audioService != null) {
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
			} else if (resId == R.id.prev) {
				// While the service plays this list it moves to the previous track itself;
				// otherwise only the local current index moves and the rows are rebound, so
				// playback elsewhere is untouched.
				if (isPlayingCurrentPlaylist()) {
					startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
				} else {
					if (this.playlist != null) {
						this.playlist.previous();
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			} else if (resId == R.id.next) {
				if (isPlayingCurrentPlaylist()) {
					startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
				} else {
					if (this.playlist != null) {
						this.playlist.next(Playlist.AdvanceReason.MANUAL);
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			} else if (resId == R.id.indicator_shuffle) {
				// Toggles between SEQUENTIAL and SHUFFLE; any order other than SEQUENTIAL goes to
				// SEQUENTIAL.
				Playlist.PlaybackOrder oldOrder = getShuffleMode();
				Playlist.PlaybackOrder newOrder = Playlist.PlaybackOrder.SEQUENTIAL;
				String message = null;
				if (oldOrder == Playlist.PlaybackOrder.SEQUENTIAL) {
					newOrder = Playlist.PlaybackOrder.SHUFFLE;
					message = getString(R.string.audio_shuffle_is_on);
				} else {
					newOrder = Playlist.PlaybackOrder.SEQUENTIAL;
					message = getString(R.string.audio_shuffle_is_off);
				}
				setShuffleMode(newOrder, message);
			} else if (resId == R.id.indicator_repeat) {
				// Cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF, toasting the new
				// mode each time.
				Playlist.RepeatMode mode = getRepeatMode();
				String message = null;
				Playlist.RepeatMode newMode = Playlist.RepeatMode.OFF;
				switch (mode) {
				case OFF:
					newMode = Playlist.RepeatMode.ONE_TRACK;
					message = getString(R.string.repeating_current_song);
					setRepeatMode(newMode, message);
					break;
				case ONE_TRACK:
					newMode = Playlist.RepeatMode.ALL_TRACKS;
					message = getString(R.string.repeating_all_songs);
					setRepeatMode(newMode, message);
					break;
				case ALL_TRACKS:
					newMode = Playlist.RepeatMode.OFF;
					message = getString(R.string.repeat_is_off);
					setRepeatMode(newMode, message);
					break;
				default:
					break;
				}
			}
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		// Share is pinned to the toolbar with an icon when enabled and removed from the menu
		// otherwise.
		if (this.shareMenuEnabled) {
			MenuItem item = menu.findItem(R.id.share);
			if (item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
				item.setIcon(R.drawable.ic_share_black_24dp);
			}
		} else {
			menu.removeItem(R.id.share);
		}

		// The refresh item is kept only for expandable playlists; a spinner requested before the
		// menu existed starts now.
		if (this.needsRefreshAction) {
			this.refreshMenuItem = menu.findItem(R.id.refresh);
			if (this.progressPending) {
				startRefreshSpinner();
			}
		} else {
			this.refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item){
		boolean handled = true;

	   switch (item.getItemId()) {
	   case R.id.refresh:
		   // The scroll position is saved before expanding so refreshRecyclerAdapter scrolls back
		   // to it when the expanded list arrives.
		   savePlaylistPosition();
		   expandPlaylist();
		   buildAnalyticsEventAction();
		   getActivityTitleForAnalytics();
		   break;

	   case R.id.stop:
		   if (this.audioService != null) {
			   startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
		   }
		   break;

	   case R.id.shuffle_mode_off:
	   case R.id.shuffle_mode_on:
		   Playlist.PlaybackOrder order = Playlist.PlaybackOrder.SEQUENTIAL;
		   if (item.getItemId() == R.id.shuffle_mode_on) {
			   order = Playlist.PlaybackOrder.SHUFFLE;
		   }
		   setShuffleMode(order, null);
		   // the selection is also passed on to the base class
		   handled = false;
		   break;

	   case R.id.repeat_mode_off:
	   case R.id.repeat_mode_single:
	   case R.id.repeat_mode_all:
		   // Without a playlist the selection is left for the base class.
		   if (this.playlist != null) {
		        Playlist.RepeatMode mode = Playlist.RepeatMode.OFF;
				switch (item.getItemId()) {
				case R.id.repeat_mode_single:
				   mode = Playlist.RepeatMode.ONE_TRACK;
				   break;
			   case R.id.repeat_mode_all:
				   mode = Playlist.RepeatMode.ALL_TRACKS;
				   break;
				}
		        setRepeatMode(mode, null);
		   } else {
			   handled = false;
		   }
		   break;

	   case R.id.goto_current_track:
		   Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
		   break;

	   case R.id.share:
		    String nowPlayingText = "";
		    // A prepared service supplies the now-playing text plus a shareable uri; otherwise the
		    // local playlist's current item is formatted by buildNowPlayingText; with neither, the
		    // app name is shared.
		    if ((this.audioService != null) && this.audioService.isPrepared()) {
				String whatsPlaying = this.audioService.getNowPlayingText();

				if ((whatsPlaying != null) && (whatsPlaying.length() > 0) && (!whatsPlaying.equals(getString(R.string.no_track)))) {
					nowPlayingText = getString(R.string.listening_to, whatsPlaying);
				}
				
				AudioItem currentItem = this.audioService.getCurrentItem();
				
				if ((currentItem != null) && (currentItem.hasShareableUri())) {
					if (nowPlayingText.length() > 0) {
						nowPlayingText = nowPlayingText + " ";
					}
					nowPlayingText = nowPlayingText + currentItem.uri;
				}
			} else if ((this.playlist != null) && (this.playlist.getCurrentIndex() != -1)) {
				AudioItem currentItem = this.playlist.getCurrentItem();
				nowPlayingText = buildNowPlayingText(currentItem);
			}

			if (nowPlayingText.length() == 0) {
		    	nowPlayingText = getString(R.string.listening_to, AppInfo.getAppName(this, Audio551492.this.appId));
			}
	            
		    Intent shareIntent = new Intent(Intent.ACTION_SEND);
		    shareIntent.setType("text/plain");
		    shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
			startActivity(shareIntent);
		   break;

	   default:
		   handled = false;
		   break;
	   }

	   // Unhandled items go to the base class and its answer is returned.
	   if (!handled) {
		   if (super.onOptionsItemSelected(item)) {
		       return true;
		   } else {
			   return false;
		   }
	   } else {
		   return true;
	   }
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onPause() {
		super.onPause();
		
		// The scroll position is saved each time the screen leaves the foreground.
		savePlaylistPosition();

		// Set true by onRetainCustomNonConfigurationInstance, which runs after onPause during a
		// configuration change.
		this.retainingInstance = false;
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		this.retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * When returning to an expandable playlist, an EXPANDED status expands again and a SAVED
	 * status reloads with the one-day limit; other statuses do nothing.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		if (this.playlistExpandable) {
			AdManager.refresh();
			PlaylistStatus status = Audio551492_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				loadPlaylistWithMaxAge(24 * 60 * 60 * 1000);
			}
		}
	}

	@Override
	protected void onUserLeaveHint()
	{
	}
	
	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Return from the system write-settings screen: if the permission is now granted and a
		// request is pending, it continues to the storage step; otherwise the pending request is
		// dropped.
		if (requestCode == REQUEST_WRITE_SETTINGS) {
			if (canWriteSettings()) {
				if ((this.pendingRingtoneType != -1) && (this.pendingTrackIndex != -1)) {
					applyWithStoragePermission(this.pendingRingtoneType, this.pendingTrackIndex);
				}
			} else {
				this.pendingRingtoneType = -1;
				this.pendingTrackIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public final void onItemClick(int index) {
		// Negative indexes are ignored.
		if (index >= 0) {
			playTrack(index);
			
			buildAnalyticsEventAction();
			getActivityTitleForAnalytics();
		}
	}

	/**
	 * Sets the local current index, then, if the adapter has an item at that index and the service
	 * is bound, gives the service the playlist and starts that track. With no service only the
	 * index changes.
	 */
	private void playTrack(int index)
	{
		if (this.playlist != null)
		{
			this.playlist.setCurrentIndex(index);
		}
	
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem item = null;
		if (adapter != null) {
			item = adapter.getItem(index);
		}
	
		if ((item != null) && (audioService != null)) {
			audioService.setPlaylist(playlist);
			audioService.startPosition = 0;
	    	audioService.setAutoResume(false);

	    	Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
	        intent.putExtra("com.mivorio.dev413647.app993834.extra.TRACK_INDEX", index);
			startService(intent);
			// The cached title view is dropped so the next setTrackTitle looks it up again.
			this.trackTitleView = null;

			// If not yet bound, the play intent is also used to bind, and the connection callback
			// refreshes the controls instead of the call below.
			if (!this.serviceBound) {
				this.serviceBinding = true;
				bindService(intent, playerConnection, BIND_AUTO_CREATE);
				return;
			}
			refreshPlaybackUi();
		}
	}

	/**
	 * Context menu entries use the group id for the action and the item id for the track index,
	 * which onContextItemSelected reads back; for example a long press on row 5 followed by the
	 * notification entry arrives as group 2, item 5.
	 */
	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int index) {
		Playlist playlist = this.playlist;
		if (playlist != null) {
			if (playlist.isValidIndex(index)) {
				AudioItem item = playlist.getItem(index);
				if (item != null) {
					menu.setHeaderTitle(item.title);
					
					menu.add(ITEM_ID_TRACK_INFO, index, 0, R.string.audio_context_menu_track_info);
				} else {
					menu.setHeaderTitle(R.string.audio_context_menu_title);
				}

				// The ringtone entry appears only on devices that hasTelephony counts as phones.
				if (this.contextRingtoneEnabled && hasTelephony()) {
					menu.add(ITEM_ID_SET_RINGTONE, index, 0, R.string.audio_context_menu_ringtone);
				}
				if (this.contextNotificationEnabled) {
					menu.add(ITEM_ID_SET_NOTIFICATION, index, 0, R.string.audio_context_menu_notification_sound);
				}
				if (this.contextAlarmEnabled) {
					menu.add(ITEM_ID_SET_ALARM, index, 0, R.string.audio_context_menu_alarm_sound);
				}
				if (this.contextShareEnabled) {
					menu.add(ITEM_ID_SHARE, index, 0, R.string.audio_context_menu_share);
				}
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// The item id carries the track index and the group id the action, as set up in
		// onCreateItemContextMenu.
		int index = item.getItemId();
		int itemId = item.getGroupId();

		String nowPlayingText = "";

		if (index == -1) {
			return super.onContextItemSelected(item);
		}
		
		Intent i;
		switch (itemId) {
		// Each sound type first needs write-settings permission (M and later), then storage
		// permission; both steps keep the request in the pending fields until it completes or is
		// refused.
		case ITEM_ID_SET_RINGTONE:
			if (this.contextRingtoneEnabled) {
				if (canWriteSettings()) {
					applyWithStoragePermission(ITEM_ID_SET_RINGTONE, index);
				} else {
					requestWriteSettingsPermission(ITEM_ID_SET_RINGTONE, index);
				}
				return true;
			}
			break;
		case ITEM_ID_SET_NOTIFICATION:
			if (this.contextNotificationEnabled) {
				if (canWriteSettings()) {
					applyWithStoragePermission(ITEM_ID_SET_NOTIFICATION, index);
				} else {
					requestWriteSettingsPermission(ITEM_ID_SET_NOTIFICATION, index);
				}
				return true;
			}
			break;
		case ITEM_ID_SET_ALARM:
			if (this.contextAlarmEnabled) {
				if (canWriteSettings()) {
					applyWithStoragePermission(ITEM_ID_SET_ALARM, index);
				} else {
					requestWriteSettingsPermission(ITEM_ID_SET_ALARM, index);
				}
				return true;
			}
			break;
		// Shares the selected item's text, falling back to the app name when the item formats to
		// an empty string.
		case ITEM_ID_SHARE:
			if (this.contextShareEnabled) {
				i = null;
			    if (this.playlist != null) {
					AudioItem audioItem = this.playlist.getItem(index);
					if (audioItem != null) {
						nowPlayingText = buildNowPlayingText(audioItem);
						if (nowPlayingText.length() == 0) {
					    	nowPlayingText = getString(R.string.listening_to, AppInfo.getAppName(this, Audio551492.this.appId));
						}
						i = new Intent(Intent.ACTION_SEND);
						i.setType("text/plain");
						i.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
					} else {
						int messageId = R.string.error_could_not_get_selected_item;
						Toast.makeText(this, messageId, Toast.LENGTH_LONG).show();
					}
			    } else {
			    	int messageId = R.string.error_no_playlist;
					Toast.makeText(this, messageId, Toast.LENGTH_LONG).show();
			    }
			    if (i != null) {
			    	startActivity(i);
			    	return true;
			    }
			}
			break;
		// Wraps a PLAY intent for the player service in a PendingIntent and hands it to the cache
		// download with autoplay, directly when the cache service is bound and through a DOWNLOAD
		// intent when not. Live streams and items that cannot be downloaded are skipped.
		case ITEM_ID_DOWNLOAD_AND_PLAY:
			if (this.playlist != null) {
				AudioItem audioItem = this.playlist.getItem(index);
				if (audioItem == null) {
					break;
				}
				
				if (audioItem.isDownloadable()) {
					if (audioItem.trackType.isLiveStream() == false) {
						// Each PendingIntent gets its own request code from
						// NotificationIds.next(), so pending intents for different downloads are
						// not merged into one.
						int id = NotificationIds.next();
						Playlist playlist2 = this.playlist;
						String title = audioItem.title;
						i = new Intent(ACTION_PLAY, null, this, AudioService.class);
						i.putExtra("com.mivorio.dev413647.app993834.extra.TRACK_INDEX", index);
						i.putExtra("com.mivorio.dev413647.app993834.extra.PLAYER_TYPE", 0);
						if (playlist2 != null) {
							i.putExtra("com.mivorio.dev413647.app993834.extra.PLAYLIST_ID", playlist2.id);
						}
						i.putExtra("com.mivorio.dev413647.app993834.extra.PLAYLIST_MANAGER_PREFIX", Audio551492_PlaylistManager.getPrefix());
						if ((title != null) && (!title.isEmpty())) {
							i.putExtra("com.mivorio.dev413647.app993834.extra.TITLE", title);
						}
						// The load intent lets the player reload this screen's playlist file; it
						// is wrapped with yet another fresh request code.
						Intent loadIntent = Audio551492_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);
						PendingIntent loadPendingIntent = PendingIntent.getService(this, NotificationIds.next(), loadIntent, 0);
						i.putExtra("com.mivorio.dev413647.app993834.extra.PLAYLIST_LOAD_INTENT", loadPendingIntent);
						
						PendingIntent pendingIntent = PendingIntent.getService(this, id, i, 0);
						if (pendingIntent != null) {
							if (this.cacheService != null) {
								this.cacheService.download(audioItem.uri, false, true, pendingIntent);
							} else {
								i = new Intent(ACTION_DOWNLOAD, null, getApplicationContext(), AudioCacheService.class);
								i.putExtra(EXTRA_FROM_URI, audioItem.uri);

								i.putExtra(EXTRA_AUTOPLAY, true);

								i.putExtra(EXTRA_AUTOPLAY_INTENT, pendingIntent);

								startService(i);
							}
							buildAnalyticsEventAction();
							getActivityTitleForAnalytics();
							return true;
						} else {
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
							return true;
						}
					}
				}
			}
			break;
		// Queues the file for download without playing it, through the bound service or a DOWNLOAD
		// intent with autoplay false.
		case ITEM_ID_QUEUE_FOR_DOWNLOAD:
			if (this.playlist != null) {
				AudioItem audioItem = this.playlist.getItem(index);
				if (audioItem == null) {
					break;
				}
				
				if (audioItem.isDownloadable()) {
					if (audioItem.trackType.isLiveStream() == false) {
						if (this.cacheService != null) {
							this.cacheService.downloadFile(audioItem.uri);
						} else {
							i = new Intent(ACTION_DOWNLOAD, null, getApplicationContext(), AudioCacheService.class);
							i.putExtra(EXTRA_FROM_URI, audioItem.uri);

							i.putExtra(EXTRA_AUTOPLAY, false);

							startService(i);
						}
					}
				}
			}
			break;
		// Cancelling a download needs the bound cache service; unbound, the selection just falls
		// through.
		case ITEM_ID_REMOVE_FROM_CACHE:
			if ((this.playlist != null) && (this.cacheService != null)) {
				AudioItem audioItem = this.playlist.getItem(index);
				if (audioItem != null) {
					this.cacheService.cancelDownload(audioItem.uri);
					return true;
				}
			}
			break;
		// Deletes the cached file through the bound service, or through a DELETE intent when the
		// service is not bound.
		case ITEM_ID_DELETE_FROM_CACHE:
			if (this.playlist != null) {
				AudioItem audioItem = this.playlist.getItem(index);
				if (audioItem == null) {
					break;
				}
				
				if (this.cacheService != null) {
					this.cacheService.deleteCachedFile(audioItem.uri);
					return true;
				} else {
					i = new Intent(ACTION_DELETE, null, getApplicationContext(), AudioCacheService.class);
					i.putExtra(EXTRA_FROM_URI, audioItem.uri);

					startService(i);
					return true;
				}
			}
			break;
		// Pause and stop apply only when the row is the current item of the playlist the service
		// is playing; other rows do nothing.
		case ITEM_ID_PAUSE:
			if ((this.audioService != null) && (this.playlist != null)) {
				if (this.playlist.matches(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(index)) {
		  		  	this.audioService.startPosition = 0;
		  		  	this.audioService.setAutoResume(false);
					Intent pauseIntent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
					startService(pauseIntent);
					return true;
				}
			}
			break;
		case ITEM_ID_STOP:
			if ((this.audioService != null) && (this.playlist != null)) {
				if (this.playlist.matches(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(index)) {
		  		  	this.audioService.startPosition = 0;
		  		  	this.audioService.setAutoResume(false);
					Intent stopIntent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
					startService(stopIntent);
					return true;
				}
			}
			break;
		// For the service's current row, playback seeks to 0 and the stored progress resets; for
		// any other row only the stored progress resets, which needs the bound cache service.
		case ITEM_ID_RESTART:
			if ((this.audioService != null) && (this.playlist != null)) {
				boolean changed = false;
				if (this.playlist.matches(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(index)) {
					changed = true;
					this.audioService.startPosition = 0;
					this.audioService.setAutoResume(false);
					this.audioService.seekTo(0);
					
					if (this.cacheService != null) {
						this.cacheService.updateProgress(this.playlist.getUri(index), 0);
					}
				} else if (this.cacheService != null) {
					this.cacheService.updateProgress(this.playlist.getUri(index), 0);
					changed = true;
				}

				if (changed) {
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
						return true;
					}
				}
			}
			break;
		case ITEM_ID_TRACK_INFO:
			if (this.playlist != null) {
				AudioItem audioItem = this.playlist.getItem(index);
				if (audioItem != null) {
					audioItem.trackType.isLiveStream();
					// The progress dialog shown next triggers the actual lookup in
					// onPrepareDialog, which reads this field.
					this.gettingTrackInfoItem = audioItem;
					showDialog(DIALOG_GETTING_TRACK_INFO);
				}
			}
			break;
		case ITEM_ID_PLAY:
		case ITEM_ID_PLAY_ALTERNATE:
			playTrack(index);
			
			buildAnalyticsEventAction();
			getActivityTitleForAnalytics();
			break;
		default:
			return super.onContextItemSelected(item);
		}
		
		// Every case that breaks out of the switch reports the selection as handled, including
		// those whose guard failed.
		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		// Checks the submenu entry that matches the stored shuffle mode.
		MenuItem item = menu.findItem(R.id.shuffle_mode);
		if (item != null) {
			SubMenu submenu = item.getSubMenu();
			MenuItem shuffleOptionItem;
			if (submenu != null) {
				int shuffleOptionItemId = R.id.shuffle_mode_off;
		        Playlist.PlaybackOrder order = getShuffleMode();
				if (order == Playlist.PlaybackOrder.SEQUENTIAL) {
					shuffleOptionItemId = R.id.shuffle_mode_off;
				} else {
					shuffleOptionItemId = R.id.shuffle_mode_on;
				}
				shuffleOptionItem = submenu.findItem(shuffleOptionItemId);
				if (shuffleOptionItem != null) {
					shuffleOptionItem.setChecked(true);
				}
			}
		}

		// Checks the submenu entry matching the stored repeat mode, with OFF for any unlisted
		// value.
		item = menu.findItem(R.id.repeat_mode);
		if (item != null) {
			SubMenu submenu = item.getSubMenu();
			MenuItem repeatOptionItem;
			if (submenu != null) {
				int repeatOptionItemId = R.id.repeat_mode_off;
		        Playlist.RepeatMode mode = getRepeatMode();
				switch (mode) {
				case ONE_TRACK:
					repeatOptionItemId = R.id.repeat_mode_single;
					break;
				case ALL_TRACKS:
					repeatOptionItemId = R.id.repeat_mode_all;
					break;
				case OFF:
				default:
					repeatOptionItemId = R.id.repeat_mode_off;
					break;
				}
				repeatOptionItem = submenu.findItem(repeatOptionItemId);
				if (repeatOptionItem != null) {
					repeatOptionItem.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	protected void onStop() {
		super.onStop();
		
		// An expandable playlist is saved on every stop unless the manager is already saving.
		if (this.playlistExpandable) {
			boolean needSave = true;
			if (Audio551492_PlaylistManager.isSaving(this)) {
				needSave = false;
			}

			if (needSave) {
				savePlaylist();
			}
		}

		// The sync task is cancelled before the cache service is unbound, since the task uses that
		// service.
		if (this.cacheTask != null) {
			this.cacheTask.cancel(true);
			this.cacheTask = null;
		}

		if (this.serviceBound) {
			unbindService(playerConnection);
			this.serviceBound = false;
			this.serviceBinding = false;
		}
		if (this.cacheBound) {
			unbindService(cacheConnection);
			this.cacheBound = false;
		}

		if (this.audioServiceReceiver != null) {
			this.localBroadcastManager.unregisterReceiver(this.audioServiceReceiver);
			this.audioServiceReceiver = null;
		}

		if (this.ringtoneReceiver != null) {
			this.localBroadcastManager.unregisterReceiver(this.ringtoneReceiver);
			this.ringtoneReceiver = null;
		}
		
		if (this.playlistReceiver != null) {
			this.localBroadcastManager.unregisterReceiver(this.playlistReceiver);
			this.playlistReceiver = null;
		}

		// Cached views are dropped so the next start looks them up again.
		this.trackTitleView = null;
		this.seekBar = null;
		
		stopRefreshSpinner();
	}

	/**
	 * Binds the player service once (guarded by both flags), binds the cache service, registers
	 * each receiver once, and refreshes the controls, which stay disabled until the service
	 * connects.
	 */
	@Override
	protected void onStart() {
		super.onStart();

		this.playerType = PodcastPreferences.getPlayerType(this);

		 if ((!this.serviceBound) && (!this.serviceBinding)) {
			this.serviceBinding = true;
			// The START action marks the binding intent for the player service, and player type 0
			// is sent as with the play button.
			Intent intent = new Intent(ACTION_START, null, this, AudioService.class);
			intent.putExtra("com.mivorio.dev413647.app993834.extra.PLAYER_TYPE", 0);
			bindService(intent, playerConnection, BIND_AUTO_CREATE);
		}
		if (!this.cacheBound) {
			bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
		}

	    if (this.audioServiceReceiver == null) {
	    	IntentFilter filter = new IntentFilter(AUDIO_SERVICE_BROADCAST_STATE_CHANGED);
	    	filter.addAction(AUDIO_SERVICE_BROADCAST_NOW_PLAYING_TEXT_CHANGED);
	    	filter.addAction(AUDIO_SERVICE_BROADCAST_POSITION_CHANGED);
	    	filter.addAction(AUDIO_SERVICE_BROADCAST_TRACK_CHANGED);
	    	filter.addAction(AUDIO_SERVICE_BROADCAST_ERROR);
	    	filter.addCategory("android.intent.category.DEFAULT");
	    	
			this.audioServiceReceiver = new AudioServiceReceiver();
			if (this.audioServiceReceiver != null) {
				this.localBroadcastManager.registerReceiver(this.audioServiceReceiver, filter);
			}
	    }

	    if (this.ringtoneReceiver == null) {
	    	IntentFilter filter = new IntentFilter("com.mivorio.dev413647.app993834.SetRingtoneService.RINGTONE_SET");
	    	filter.addAction("com.mivorio.dev413647.app993834.SetRingtoneService.ERROR");
	    	filter.addCategory("android.intent.category.DEFAULT");
	    	
			this.ringtoneReceiver = new SetRingtoneReceiver();
			if (this.ringtoneReceiver != null) {
				this.localBroadcastManager.registerReceiver(this.ringtoneReceiver, filter);
			}
	    }
	    
	    if (this.playlistReceiver == null) {
	    	IntentFilter filter = new IntentFilter(Audio551492.AUDIO_SERVICE_PLAYLIST_LOADED);
	    	filter.addAction(Audio551492.AUDIO_SERVICE_PLAYLIST_NOT_LOADED);
	    	filter.addAction("com.mivorio.dev413647.app993834.Audio551492.PlaylistManager.broadcast.PLAYLIST_SAVED");
	    	filter.addAction(Audio551492.AUDIO_SERVICE_PLAYLIST_EXPANDED);
	    	filter.addAction(Audio551492.AUDIO_SERVICE_ERROR);
	    	filter.addCategory("android.intent.category.DEFAULT");

			this.playlistReceiver = new PlaylistManagerReceiver();
			if (this.playlistReceiver != null) {
				this.localBroadcastManager.registerReceiver(this.playlistReceiver, filter);
			}
	    }

		refreshPlaybackUi();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		
		// Keys written here are the ones onCreate reads back; the scroll offset is captured only
		// while the track info dialog is showing.
		if (this.gettingTrackInfoItem != null) {
			outState.putParcelable("GettingTrackInfo", this.gettingTrackInfoItem);
		}

		outState.putString("LastBad7Html", this.lastBadHtml);

		outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
		
		
		if (this.showingTrackInfo && (this.trackInfoView != null)) {
			View view = this.trackInfoView.findViewById(R.id.scrollview);
			if (view != null) {
				trackInfoScrollY = view.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}

		outState.putString("TrackInfoTitle", this.trackInfoTitle);
		outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
		outState.putString("TrackInfoArtist", this.trackInfoArtist);
		outState.putString("TrackInfoYear", this.trackInfoYear);
		outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
		outState.putString("TrackInfoDescription", this.trackInfoDescription);

		outState.putBoolean("StartProgressWhenActionReady", this.progressPending);
    	outState.putBoolean("NeedRefreshAction", this.needsRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);

		outState.putString("StatusText", this.statusText);
	}

	/**
	 * Creates the adapter on first use and later only swaps its playlist, scrolls to the saved
	 * row, then runs any pending autoplay once both playlist and service exist.
	 */
	private void refreshRecyclerAdapter() {
		if(recyclerView == null) return;
		
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio551492));
	    } else {
	        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(this.playlist);
			}
	    }
		
		SharedPreferences settings = getPreferences(MODE_PRIVATE);
		if (settings != null) {
		      int playlistIndex = settings.getInt(M_SAVED_INDEX_KEY, 0);

		      if (this.layoutManager != null) {
	    		  this.layoutManager.scrollToPosition(playlistIndex);
		      }
		}

		if ((this.playlist != null) && (this.audioService != null)) {
			if (this.autoPlayTrackIndex >= 0) {
				boolean resume = this.playlist.matches(this.audioService.getPlaylist());
				// Autoplay starts only when the service is stopped, or paused on a different
				// playlist, so a paused track on this same list is not restarted; either way the
				// request is consumed.
				if ((this.audioService.isStopped()) || (this.audioService.isPaused() && !resume)) {
					playTrack(this.autoPlayTrackIndex);
				}
				this.autoPlayTrackIndex = -1;
			} else if (this.autoPlayFirstTrack) {
				boolean resume = this.playlist.matches(this.audioService.getPlaylist());
				if ((this.audioService.isStopped()) || (this.audioService.isPaused() && !resume)) {
					playTrack(0);
				}
			} else {
				// With no autoplay pending, the flag reset below is skipped.
				return;
			}
			this.autoPlayFirstTrack = false;
		}
	}

	/**
	 * The playlist is stored as the manager's last playlist before the SAVE request is started.
	 */
	private void savePlaylist() {
		Intent intent = new Intent("com.mivorio.dev413647.app993834.Audio551492.PlaylistManager.action.SAVE", null, this, Audio551492_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev413647.app993834.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		Audio551492_PlaylistManager.setLastPlaylist(this.playlist);
		startService(intent);
	}

	// Hands the playlist to the audio service, keeping the service's current track selected
	private void syncServicePlaylist(Playlist newPlaylist) {
		if ((this.audioService != null) && (newPlaylist != null)) {
			Playlist servicePlaylist = this.audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.prepareCompare();
				// If the service already holds this very playlist, no index work is needed; if it
				// holds an unrelated playlist, the method returns without handing anything over.
				if (!servicePlaylist.isIdentical(this.playlist)) {
					if (!servicePlaylist.matches(newPlaylist)) {
						return;
					}
					int index = servicePlaylist.getCurrentIndex();
					// When the service's index is -1 or points at an item other than the one
					// playing, the playing item is searched in the new list, first as an item and
					// then by uri; for example a track found at row 3 makes 3 the new current
					// index.
					if ((index == -1) || !AudioItem.areSame(servicePlaylist.getItem(index), this.audioService.getCurrentItem())) {
						AudioItem currentItem = this.audioService.getCurrentItem();
						if (currentItem != null) {
							index = newPlaylist.indexOf(currentItem);
							if (index == -1) {
								index = newPlaylist.indexOfUri(currentItem.uri);
							}
						} else {
							index = -1;
						}
					}
					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}
				// The new list takes over the service's player state whenever the service had a
				// playlist.
				newPlaylist.playerState = this.audioService.getState();
			}
			this.audioService.setPlaylist(newPlaylist);
			this.audioService.startPosition = 0;
		}
	}

	/**
	 * Managed dialogs created through showDialog; removeDialog discards one so the next showDialog
	 * creates it afresh.
	 */
	@Override
	protected Dialog onCreateDialog(int id)
	{
		switch (id)
		{
		case DIALOG_TRACK_INFO:
			final LayoutInflater inflater = LayoutInflater.from(this);
			// The inflated view is kept so onPrepareDialog can fill it and onSaveInstanceState can
			// read its scroll offset.
			this.trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
			return new android.support.v7.app.AlertDialog.Builder(this)
					.setTitle(R.string.track_info_dialog_title)
					.setView(this.trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int which)
						{
							Audio551492.this.showingTrackInfo = false;
						}
					})
					.setOnCancelListener(new DialogInterface.OnCancelListener()
					{
						@Override
						public void onCancel(DialogInterface dialog)
						{
							Audio551492.this.showingTrackInfo = false;
						}
					})
					.create();
		case DIALOG_GETTING_TRACK_INFO:
			ProgressDialog dialog = new ProgressDialog(this);
			dialog.setMessage(getString(R.string.getting_track_info));
			dialog.setIndeterminate(true);
			dialog.setOnCancelListener(new DialogInterface.OnCancelListener()
			{
				@Override
				public void onCancel(DialogInterface dialogInterface)
				{
					// Cancelling the progress dialog stops the running loader and discards the
					// dialog, but only while a loader exists.
					if (Audio551492.this.trackInfoLoader != null)
					{
						Audio551492.this.trackInfoLoader.cancel(true);
						Audio551492.this.trackInfoLoader = null;
						Audio551492.this.gettingTrackInfoItem = null;
						Audio551492.this.removeDialog(DIALOG_GETTING_TRACK_INFO);
					}
				}
			});
			return dialog;
		default:
			return super.onCreateDialog(id);
		}
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		
		// Fills the track info view; each optional section hides its heading, line and text when
		// its value is empty, and a missing title shows the track_has_no_title text.
		if (id == DIALOG_TRACK_INFO) {
			if (!this.showingTrackInfo || (this.trackInfoView == null)) {
				return;
			}

			TextView textView = (TextView)this.trackInfoView.findViewById(R.id.title_text);
			if (textView != null) {
				String titleText = this.trackInfoTitle;
				if ((titleText == null) || (titleText.length() <= 0)) {
					titleText = getString(R.string.track_has_no_title);
				}
				textView.setText(titleText);
			}

			// Artist
			View heading = this.trackInfoView.findViewById(R.id.artist_heading);
			View horizontalLine = this.trackInfoView.findViewById(R.id.artist_line);
			TextView artistTextView = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
			if ((this.trackInfoArtist != null) && (this.trackInfoArtist.length() > 0)) {
				if (heading != null) {
					heading.setVisibility(View.VISIBLE);
				}
				if (horizontalLine != null) {
					horizontalLine.setVisibility(View.VISIBLE);
				}
				if (artistTextView != null) {
					artistTextView.setText(this.trackInfoArtist);
					artistTextView.setVisibility(View.VISIBLE);
				}
			} else {
				if (heading != null) {
					heading.setVisibility(View.GONE);
				}
				if (horizontalLine != null) {
					horizontalLine.setVisibility(View.GONE);
				}
				if (artistTextView != null) {
					artistTextView.setVisibility(View.GONE);
				}
			}


			// Album
			heading = this.trackInfoView.findViewById(R.id.album_heading);
			horizontalLine = this.trackInfoView.findViewById(R.id.album_line);
			TextView albumTextView = (TextView) this.trackInfoView.findViewById(R.id.album_text);
			if ((this.trackInfoAlbum != null) && (this.trackInfoAlbum.length() > 0)) {
				if (heading != null) {
					heading.setVisibility(View.VISIBLE);
				}
				if (horizontalLine != null) {
					horizontalLine.setVisibility(View.VISIBLE);
				}
				if (albumTextView != null) {
					albumTextView.setText(this.trackInfoAlbum);
					albumTextView.setVisibility(View.VISIBLE);
				}
			} else {
				if (heading != null) {
					heading.setVisibility(View.GONE);
				}
				if (horizontalLine != null) {
					horizontalLine.setVisibility(View.GONE);
				}
				if (albumTextView != null) {
					albumTextView.setVisibility(View.GONE);
				}
			}


			// Year
			heading = this.trackInfoView.findViewById(R.id.year_heading);
			horizontalLine = this.trackInfoView.findViewById(R.id.year_line);
			TextView yearTextView = (TextView) this.trackInfoView.findViewById(R.id.year_text);
			if ((this.trackInfoYear != null) && (this.trackInfoYear.length() > 0)) {
				if (heading != null) {
					heading.setVisibility(View.VISIBLE);
				}
				if (horizontalLine != null) {
					horizontalLine.setVisibility(View.VISIBLE);
				}
				if (yearTextView != null) {
					yearTextView.setText(this.trackInfoYear);
					yearTextView.setVisibility(View.VISIBLE);
				}
			} else {
				if (heading != null) {
					heading.setVisibility(View.GONE);
				}
				if (horizontalLine != null) {
					horizontalLine.setVisibility(View.GONE);
				}
				if (yearTextView != null) {
					yearTextView.setVisibility(View.GONE);
				}
			}


			// Shoutcast
			heading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
			horizontalLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
			TextView shoutcastTextView = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
			if ((this.trackInfoShoutcast != null) && (this.trackInfoShoutcast.length() > 0)) {
				if (heading != null) {
					heading.setVisibility(View.VISIBLE);
				}
				if (horizontalLine != null) {
					horizontalLine.setVisibility(View.VISIBLE);
				}
				if (shoutcastTextView != null) {
					shoutcastTextView.setText(this.trackInfoShoutcast);
					shoutcastTextView.setVisibility(View.VISIBLE);
				}
			} else {
				if (heading != null) {
					heading.setVisibility(View.GONE);
				}
				if (horizontalLine != null) {
					horizontalLine.setVisibility(View.GONE);
				}
				if (shoutcastTextView != null) {
					shoutcastTextView.setVisibility(View.GONE);
				}
			}


			// Description
			heading = this.trackInfoView.findViewById(R.id.description_heading);
			horizontalLine = this.trackInfoView.findViewById(R.id.description_line);
			final TextView descriptionTextView = (TextView) this.trackInfoView.findViewById(R.id.description_text);
			if ((this.trackInfoDescription != null) && (this.trackInfoDescription.length() > 0)) {
				if (heading != null) {
					heading.setVisibility(View.VISIBLE);
				}
				if (horizontalLine != null) {
					horizontalLine.setVisibility(View.VISIBLE);
				}
				if (descriptionTextView != null) {
					descriptionTextView.setText(this.trackInfoDescription);
					descriptionTextView.setVisibility(View.VISIBLE);

					// The scroll is posted so it runs after the new description has been laid out;
					// scrolling earlier would be limited by the old content height.
					final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
					if (scrollView != null) {
					      scrollView.post(new Runnable() {
					            @Override
					            public void run() {
					              scrollView.scrollTo(0, trackInfoScrollY);
					            }
					        });
					}
				}
			} else {
				if (heading != null) {
					heading.setVisibility(View.GONE);
				}
				if (horizontalLine != null) {
					horizontalLine.setVisibility(View.GONE);
				}
				if (descriptionTextView != null) {
					descriptionTextView.setVisibility(View.GONE);
				}
			}
		} else if (id == DIALOG_GETTING_TRACK_INFO) {
			final AudioItem item = this.gettingTrackInfoItem;
			if (item != null) {
				// Live streams fetch stats through BadHtmlLoader unless their uri equals
				// lastBadHtml, in which case the dialog is shown at once without a fetch.
				if (item.trackType.isLiveStream()) {
					if (isDifferentFromLastBad(item.uri)) {
						this.gettingTrackInfoItem = item;
						BadHtmlLoader.LoadCallback callback = new BadHtmlLoadCallback(this, item);

						BadHtmlLoader badHtmlLoader = new BadHtmlLoader(callback);
						this.trackInfoLoader = badHtmlLoader;
						badHtmlLoader.execute(item.uri);
						return;
					}
					this.handler.post(new ShowTrackInfoRunnable(this, item));
					return;
				}

				this.gettingTrackInfoItem = item;
				LoadListener callback = new TrackInfoLoadListener(this, item);
				// Assets are opened by file descriptor, prefixed with the playlist folder when it
				// is non-empty; for example folder "music" and uri "a.mp3" open "music/a.mp3".
				if (item.isAsset()) {
					AssetInfoTask assetTrackInfoTask = new AssetInfoTask(callback);
					this.trackInfoLoader = assetTrackInfoTask;
					try {
						String filename = item.uri;
						if ((this.playlist.folder != null) && (!"".equals(this.playlist.folder))) {
							filename = this.playlist.folder + "/" + filename;
						}
						assetTrackInfoTask.execute(getAssets().openFd(filename));
						return;
					} catch (IOException e) {
						e.printStackTrace();
						this.trackInfoLoader = null;
						this.gettingTrackInfoItem = null;
						if (this.handler == null) {
							return;
						}
						this.handler.post(new TrackInfoErrorRunnable(this));
						return;
					}
				}
				// Anything neither live nor an asset is read by LocalInfoTask from its uri.
				LocalInfoTask localInfoTask = new LocalInfoTask(callback);
				this.trackInfoLoader = localInfoTask;
				localInfoTask.execute(item.uri);
			} else {
				// With no item to fetch, the progress dialog is removed through a post, after this
				// method returns.
				if (this.handler == null) {
					return;
				}
				this.handler.post(new Runnable()
				{
					@Override
					public void run()
					{
						Audio551492.this.removeDialog(DIALOG_GETTING_TRACK_INFO);
					}
				});
			}
		}
	}

	@Override
	protected void onDestroy() {
		// A running loader is cancelled so it does not report back to a destroyed activity.
		if (this.trackInfoLoader != null) {
			this.trackInfoLoader.cancel(true);
			this.trackInfoLoader = null;
		}
		this.gettingTrackInfoItem = null;

		this.audioService = null;
		
		super.onDestroy();
	}

	/**
	 * Looks up the current-time view on first use; when the layout lacks it the text is dropped.
	 */
	private void setCurrentTimeText(String text) {
		if (currentTimeView == null) {
			currentTimeView = (TextView)findViewById(R.id.time_current);
		}
		
		if (currentTimeView != null) {
    		currentTimeView.setText(text);
		}
	}

	private void setTotalTimeText(String text) {
		if (totalTimeView == null) {
			totalTimeView = (TextView)findViewById(R.id.time_total);
		}

		if (totalTimeView != null) {
			totalTimeView.setText(text);
		}
	}

	/**
	 * statusText is updated even when no title view exists, since it is saved with the instance
	 * state and compared with no_track elsewhere.
	 */
	private void setTrackTitle(String text) {
		statusText = text;
		
		if (trackTitleView == null) {
			trackTitleView = (TextView)findViewById(R.id.track_title);
		}

		if (trackTitleView != null) {
			trackTitleView.setText(text);
		}
	}

	@Override
	protected boolean isParentReachable() {
		return parentChecker.isReachable(this, "material");
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}
	
	/**
	 * The pause button shows only when playing is true and the service plays this list; in every
	 * other case the play button shows, so exactly one of the two is visible when both exist.
	 */
	private void updatePlayPauseVisibility(boolean playing) {
		boolean showPause = playing;
		if (showPause) {
			showPause = isPlayingCurrentPlaylist();
		}

		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null) {
			if (showPause) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (showPause) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	@Override
	protected void onToolbarSwatchReady(int swatchColor, int swatchTextColor) {
	    // A non-white swatch recolors the controls bar; the text color is applied either way, and
	    // a WHITE text color makes applyToolbarColor use the theme instead.
	    if (swatchColor != Color.WHITE) {
	    	toolbarColor = swatchColor;

	    	LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
	    	if (layout != null) {
	    		layout.setBackgroundColor(toolbarColor);
	    	}
		}

	    applyToolbarColor(swatchTextColor);
	}
	
	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}

	/**
	 * True only when a bound service holds a playlist that matches the one on screen; most
	 * playback controls and broadcasts are gated on this.
	 */
	private boolean isPlayingCurrentPlaylist()
	{
		return (this.audioService != null) &&
				(this.playlist != null) &&
				(this.playlist.matches(this.audioService.getPlaylist()));
	}

	private boolean isDifferentFromLastBad(String address)
	{
		// A null address counts as not different, so a live item with no uri goes straight to the
		// dialog without a fetch.
		if (address != null && !address.equals(this.lastBadHtml)) {
			return true;
		}
		return false;
	}
	
	/**
	 * Reads the stored repeat mode, defaulting to OFF; valueOf never returns null, so the
	 * fallbacks below only run when the preferences object is null.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode mode = null;

		SharedPreferences prefs = getActivityPreferences();
		if (prefs != null) {
			String key = REPEAT_MODE;
			String defaultValue = Playlist.RepeatMode.OFF.name();
			String value = prefs.getString(key, defaultValue);
			mode = Playlist.RepeatMode.valueOf(value);
		}
		
		if (mode == null) {
			if (this.playlist != null) {
				mode = this.playlist.repeatMode;
			} else if (this.audioService != null) {
				mode = this.audioService.getRepeatMode();
			} else {
				mode = Playlist.RepeatMode.OFF;
			}
		}
		
		return mode;
	}

	/**
	 * Same scheme for playback order, defaulting to SEQUENTIAL.
	 */
	private Playlist.PlaybackOrder getShuffleMode() {
		Playlist.PlaybackOrder order = null;

		SharedPreferences prefs = getActivityPreferences();
		if (prefs != null) {
			String key = PLAYLIST_MODE;
			String defaultValue = Playlist.PlaybackOrder.SEQUENTIAL.name();
			String value = prefs.getString(key, defaultValue);
			order = Playlist.PlaybackOrder.valueOf(value);
		}
		
		if (order == null) {
			if (this.playlist != null) {
				order = this.playlist.playbackOrder;
			} else if (this.audioService != null) {
				order = this.audioService.getPlaybackOrder();
			} else {
				order = Playlist.PlaybackOrder.SEQUENTIAL;
			}
		}
		
		return order;
	}

	/**
	 * Applies the order to the local and service playlists, reshuffling on SHUFFLE, then updates
	 * the icon, stores the mode and toasts any message.
	 */
	private void setShuffleMode(Playlist.PlaybackOrder order, String message) {
		if (this.playlist != null) {
			this.playlist.playbackOrder = order;
			if (order == Playlist.PlaybackOrder.SHUFFLE) {
				this.playlist.shuffle();
			}
		}

		Playlist servicePlaylist = null;
		if (this.audioService != null) {
			servicePlaylist = this.audioService.getPlaylist();
		}

		if (servicePlaylist != null) {
			servicePlaylist.playbackOrder = order;
			if (order == Playlist.PlaybackOrder.SHUFFLE) {
				// The service list is reshuffled only when there is no local list or
				// sharesShuffleWith reports they do not share an order.
				if ((this.playlist == null) || (!servicePlaylist.sharesShuffleWith(this.playlist))) {
					servicePlaylist.shuffle();
				}
			}
		}
		
		updateShuffleIcon(order);

		SharedPreferences prefs = getActivityPreferences();
		if (prefs != null) {
		    SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				String key = PLAYLIST_MODE;
				editor.putString(key, order.name());
				editor.commit();
			}
		}
		
	    if ((message != null) && (message.length() > 0)) {
	    	showToast(message);
	    }
	}

	/**
	 * SEQUENTIAL resets the drawable with the dim indicator tint; SHUFFLE keeps the drawable and
	 * applies the brighter control tint.
	 */
	private void updateShuffleIcon(Playlist.PlaybackOrder order) {
		ImageButton imageButton = (ImageButton)findViewById(R.id.indicator_shuffle);
		
		if (imageButton != null) {
			int colorId = indicatorColor;
			switch (order) {
			case SEQUENTIAL:
				imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				colorId = indicatorColor;
				break;
			case SHUFFLE:
				colorId = controlColor;
				break;
			default:
				imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				imageButton.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
				return;
			}
			imageButton.setColorFilter(colorId, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * The service gets the new mode first, then the local list; the icon, the stored preference
	 * and the toast follow.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String message) {
		if (this.audioService != null) {
			this.audioService.setRepeatMode(mode);
		}
		if (this.playlist != null) {
			this.playlist.repeatMode = mode;
		}

		updateRepeatIcon(mode);

		SharedPreferences prefs = getActivityPreferences();
		if (prefs != null) {
		    SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				String key = REPEAT_MODE;
				editor.putString(key, mode.name());
				editor.commit();
			}
		}
	
		if ((message != null) && (message.length() > 0)) {
	    	showToast(message);
	    }
	}

	/**
	 * OFF shows the repeat icon in the dim tint, ONE_TRACK the repeat-one icon and ALL_TRACKS the
	 * repeat icon in the control tint.
	 */
	private void updateRepeatIcon(Playlist.RepeatMode mode) {
		ImageView imageView = (ImageView)findViewById(R.id.indicator_repeat);
		
		if (imageView != null) {
			int colorFilter = indicatorColor;
			switch (mode) {
			case OFF:
				imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				colorFilter = indicatorColor;
				break;
			case ONE_TRACK:
				imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
				colorFilter = controlColor;
				break;
			case ALL_TRACKS:
				imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				imageView.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
				colorFilter = controlColor;
				break;
			default:
				imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				imageView.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
				return;
			}
			imageView.setColorFilter(colorFilter, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Redraws both indicators from the stored preferences.
	 */
	private void updateModeIcons() {
		updateShuffleIcon(getShuffleMode());
		updateRepeatIcon(getRepeatMode());
	}

	/**
	 * All stored modes live in the PREFS_NAME file.
	 */
	private SharedPreferences getActivityPreferences() {
		return getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
	}

	/**
	 * Expands the refresh item's action view when the menu exists; otherwise progressPending makes
	 * onCreateOptionsMenu do it later.
	 */
	private void startRefreshSpinner() {
		boolean pending;
		if (this.refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(this.refreshMenuItem);
			pending = false;
		} else {
			// the menu is not ready yet; start once it is created
			pending = true;
		}
		this.progressPending = pending;
	}

	private void stopRefreshSpinner() {
		if (this.refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(this.refreshMenuItem);
		}
		this.progressPending = false;
	}
	
	/**
	 * Looks the seek bar up again, then either fills the controls from a service playing this list
	 * (range, position, total time, seek listener, play/pause state) or disables them and shows
	 * no_track.
	 */
	private void refreshPlaybackUi() {
		this.seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (this.seekBar != null) {
			if ((this.audioService != null) && (isPlayingCurrentPlaylist())) {
				seekBar.setEnabled(true);

				if (this.audioService.isPrepared()) {
					seekBar.setMax(this.audioService.getDuration());

					// The title is only replaced when no title view is cached, no text is set or
					// the text is the no_track placeholder, so an error message shown earlier
					// stays.
					if ((trackTitleView == null) || (statusText == null) ||
									(statusText.equals(Audio551492.this.getString(R.string.no_track)))) {
						setTrackTitle(this.audioService.getNowPlayingText());
					}
					
					String totalTimeText = "0:00";
					int position = this.audioService.getCurrentPosition();
					if (position != -1) {
						String currentTimeText = TimeFormatter.format(position);
						seekBar.setProgress(position);
						setCurrentTimeText(currentTimeText);
					} else {
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}
					
					int duration = this.audioService.getDuration();
					// A duration of -1 leaves the total time at 0:00.
					if (duration != -1) {
						totalTimeText = TimeFormatter.format(duration);
					}
					setTotalTimeText(totalTimeText);
					
					// Starts the progressUpdater chain; it repeats every second while the service
					// keeps playing.
					if (this.audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000L);
					}
				} else {
					seekBar.setProgress(0);
				}
				
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						// Only user drags seek, and only while the service plays this list; the
						// time text follows the drag either way.
						if (fromUser) {
							if (Audio551492.this.audioService != null) {
								if (isPlayingCurrentPlaylist()) {
									Audio551492.this.audioService.seekTo(progress);
								}
								
								setCurrentTimeText(TimeFormatter.format(progress));
							}
						}
					}

					@Override
					public void onStartTrackingTouch(SeekBar bar) {}

					@Override
					public void onStopTrackingTouch(SeekBar bar) {}
					
				});
				
				updatePlayPauseVisibility(this.audioService.isPlaying());
			} else {
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				updatePlayPauseVisibility(false);

				setCurrentTimeText("0:00");
				setTotalTimeText("0:00");
				setTrackTitle(getString(R.string.no_track));
				
				stopTimeBlink();
				
				// Rows are rebound so none keeps a playing indicator once this list is no longer
				// in the service.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * Stops the blink and leaves the time visible; before the time view has been found this does
	 * nothing.
	 */
	private void stopTimeBlink()
	{
		if ((blinkTimer != null) && (currentTimeView != null)) {
			blinkTimer.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}
	
	private static final String ACTION_START = "com.mivorio.dev413647.app993834.audio.action.START";
	private static final String ACTION_PLAY = "com.mivorio.dev413647.app993834.audio.action.PLAY";
	private static final String ACTION_DOWNLOAD = "com.mivorio.dev413647.app993834.AudioCache.action.DOWNLOAD";
	private static final String ACTION_DELETE = "com.mivorio.dev413647.app993834.AudioCache.action.DELETE";
	private static final String EXTRA_FROM_URI = "com.mivorio.dev413647.app993834.extra.FROM_URI";
	private static final String EXTRA_AUTOPLAY = "com.mivorio.dev413647.app993834.extra.AUTOPLAY";
	private static final String EXTRA_AUTOPLAY_INTENT = "com.mivorio.dev413647.app993834.extra.AUTOPLAY_INTENT";

    /**
     * Dialog ids used with showDialog, onCreateDialog and onPrepareDialog.
     */
    static final int DIALOG_TRACK_INFO = 2;
    static final int DIALOG_GETTING_TRACK_INFO = 3;
    /**
     * Request code for the write-settings screen, kept apart from 1 to 3, which serve as
     * storage-permission request codes.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;

	/**
	 * Context menu group ids; 1 to 3 also double as ringtone types and permission request codes.
	 */
	private static final int ITEM_ID_SET_RINGTONE = 1;
	private static final int ITEM_ID_SET_NOTIFICATION = 2;
	private static final int ITEM_ID_SET_ALARM = 3;
	private static final int ITEM_ID_SHARE = 4;
	private static final int ITEM_ID_TRACK_INFO = 6;
	private static final int ITEM_ID_DOWNLOAD_AND_PLAY = 11;
	private static final int ITEM_ID_QUEUE_FOR_DOWNLOAD = 12;
	private static final int ITEM_ID_REMOVE_FROM_CACHE = 13;
	private static final int ITEM_ID_PLAY = 14;
	private static final int ITEM_ID_PLAY_ALTERNATE = 15;
	private static final int ITEM_ID_PAUSE = 16;
	private static final int ITEM_ID_STOP = 17;
	private static final int ITEM_ID_RESTART = 18;
	private static final int ITEM_ID_DELETE_FROM_CACHE = 19;

	private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio551492_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	/**
	 * Records the pending request, explains why the permission is needed, and on OK opens the
	 * system write-settings screen for this package; the answer arrives in onActivityResult.
	 */
	private void requestWriteSettingsPermission(int ringtoneType, int trackIndex) {
		this.pendingRingtoneType = ringtoneType;
		this.pendingTrackIndex = trackIndex;

		String message = getString(R.string.write_settings_permission_request);
		showPermissionDialog(message,
							new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dlg, int which) {
									switch (which) {
									case DialogInterface.BUTTON_POSITIVE:
										Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
								        intent.setData(Uri.parse("package:com.mivorio.dev413647.app993834"));
								        Audio551492.this.startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
								        break;
									case DialogInterface.BUTTON_NEGATIVE:
									default:
										Audio551492.this.pendingRingtoneType = -1;
										Audio551492.this.pendingTrackIndex = -1;
										break;
									}
							}
						},
						new DialogInterface.OnCancelListener() {

							@Override
							public void onCancel(DialogInterface dialog) {
								Audio551492.this.pendingRingtoneType = -1;
								Audio551492.this.pendingTrackIndex = -1;
							}
						});
	}

	private boolean canWriteSettings() {
		 // From Android M (API 23) the permission is checked; older versions always report true.
		 if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			 return Settings.System.canWrite(this);
		 }
		 return true;
	}

	/**
	 * The same click listener serves both buttons and tells them apart by the which argument;
	 * cancelling the dialog calls the cancel listener.
	 */
	private void showPermissionDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
		android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
		builder
			.setMessage(message)
			.setPositiveButton(android.R.string.ok, listener)
			.setNegativeButton(android.R.string.cancel, listener)
			.setOnCancelListener(cancelListener)
			.create().show();
		}

	/**
	 * Checks in order: external storage mounted ("mounted" is Environment.MEDIA_MOUNTED), a
	 * playlist exists, the index is valid, the item is not a live stream, and for the ringtone
	 * type that the device has telephony; any failed check shows a toast instead of starting
	 * SetRingtoneService.
	 */
	private void startSetRingtoneService(int trackIndex, int ringtoneType) {
		String externalStorageState = Environment.getExternalStorageState();
		if ("mounted".equals(externalStorageState)) {
			Playlist playlist = this.playlist;
			if (playlist != null) {
				AudioItem item = null;
				if (playlist.isValidIndex(trackIndex)) {
					item = playlist.getItem(trackIndex);
				}
				
				if (item != null) {
					if (item.trackType.isLiveStream()) {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
						return;
					} else if ((!hasTelephony()) && (ringtoneType == RingtoneManager.TYPE_RINGTONE)) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						return;
					}
					
					Intent intent = new Intent(this, SetRingtoneService.class);
					intent.putExtra("com.mivorio.dev413647.app993834.SetRingtoneService.AUDIO_ITEM", item);
					intent.putExtra("com.mivorio.dev413647.app993834.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
					intent.putExtra("com.mivorio.dev413647.app993834.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
					startService(intent);
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
					return;
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				return;
			}
		} else {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * A missing TelephonyManager counts as telephony present; only PHONE_TYPE_NONE makes this
	 * return false.
	 */
	private boolean hasTelephony() {
		TelephonyManager telephonyManager = (TelephonyManager)getSystemService("phone");
		if ((telephonyManager == null) || (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE)) {
			return true;
		}
		return false;
	}
	
	/**
	 * Accepts only the three RingtoneManager types and throws IllegalArgumentException for
	 * anything else.
	 */
	private String getRingtoneTypeLabel(int ringtoneType) {
		int resId = -1;
		switch (ringtoneType) {
		case RingtoneManager.TYPE_RINGTONE:
			resId = R.string.ringtone;
			break;
		case RingtoneManager.TYPE_NOTIFICATION:
			resId = R.string.notification_sound;
			break;
		case RingtoneManager.TYPE_ALARM:
			resId = R.string.alarm_sound;
			break;
		default:
			throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}
		
		return getString(resId);
	}

	private static String buildAnalyticsEventAction() {
		// Lowercases "Audio" and appends "_event", giving "audio_event".
		return ("Audio".toLowerCase() + "_event");
	}

	/**
	 * Request codes are the ringtone types from applyWithStoragePermission; with permission
	 * granted the stored track index goes to the ringtone service, and the pending fields are
	 * cleared in every case, including the default branch.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
		case ITEM_ID_SET_RINGTONE:
			if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
				startSetRingtoneService(this.pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
			}
			break;
		case ITEM_ID_SET_NOTIFICATION:
			if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
				startSetRingtoneService(this.pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
			}
			break;
		case ITEM_ID_SET_ALARM:
			if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
				startSetRingtoneService(this.pendingTrackIndex, RingtoneManager.TYPE_ALARM);
			}
			break;
		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			break;
		}
		this.pendingRingtoneType = -1;
		this.pendingTrackIndex = -1;
	}

	/**
	 * One Toast is created and reused, so a new mode message replaces the text of the previous one
	 * instead of queueing a second toast.
	 */
	private void showToast(String text) {
		if ((text != null) && (text.length() > 0)) {
			if (this.toast == null) {
				this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (this.toast != null) {
	    		this.toast.setText(text);
	    		this.toast.show();
			}
		}
	}

	@Override
	protected void setContentView() {
		this.setContentView(R.layout.audio_main);
	}
	
	/**
	 * Called with the item and its stats when track info has been fetched; it clears the loader
	 * state, then on the main thread removes the progress dialog, fills the track info fields and
	 * shows the info dialog.
	 */
	void showTrackInfoDialog(final AudioItem item, final ListenerStats stats) {
		Audio551492.this.trackInfoLoader = null;
		Audio551492.this.gettingTrackInfoItem = null;
		
		if (Audio551492.this.handler != null) {
			Audio551492.this.handler.post(new Runnable() {

				@Override
				public void run() {
					Audio551492.this.removeDialog(DIALOG_GETTING_TRACK_INFO);

					StringBuilder shoutcast = null;
					// Stats are compared to ListenerStats.empty() by identity; real stats put the
					// song title under the item title, for example "Radio" and "Tune" give
					// "Radio", a blank line, then "Tune", and build the status, listener, peak,
					// maximum and bitrate lines.
					if ((stats != null) && (stats != ListenerStats.empty())) {
						shoutcast = new StringBuilder();
						String nl = System.getProperty("line.separator");

						String streamInfo = item.title;
						if (stats.getSongTitle().length() > 0) {
							streamInfo = streamInfo + nl + nl + stats.getSongTitle();
						}

						Audio551492.this.trackInfoTitle = streamInfo;
						
						shoutcast.append(Audio551492.this.getString(stats.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline));
						shoutcast.append(nl);
						shoutcast.append(Audio551492.this.getString(R.string.metadata_current_listeners, stats.currentListeners, stats.uniqueListeners));
						shoutcast.append(nl);
						shoutcast.append(Audio551492.this.getString(R.string.metadata_peak_listeners, stats.peakListeners));
						shoutcast.append(nl);
						shoutcast.append(Audio551492.this.getString(R.string.metadata_max_listeners, stats.maxListeners));
						shoutcast.append(nl);
						shoutcast.append(Audio551492.this.getString(R.string.metadata_bitrate, stats.bitrate));
					} else {
						Audio551492.this.trackInfoTitle = item.title;
					}
					
					// Artist, album and year are cleared so onPrepareDialog hides those sections.
					Audio551492.this.trackInfoArtist = "";
					Audio551492.this.trackInfoAlbum = "";
					Audio551492.this.trackInfoYear = "";
					
					String shoutcastString = "";
					if (shoutcast != null) {
						shoutcastString = shoutcast.toString();
					}
					
					Audio551492.this.trackInfoShoutcast = shoutcastString;
					Audio551492.this.trackInfoDescription = item.description;

					// Scroll resets to the top because the dialog shows a newly fetched item.
					Audio551492.this.trackInfoScrollY = 0;

					Audio551492.this.showingTrackInfo = true;
					Audio551492.this.showDialog(DIALOG_TRACK_INFO);

					Audio551492.this.isDifferentFromLastBad(item.uri);
				}
			});
		}
	}

}
