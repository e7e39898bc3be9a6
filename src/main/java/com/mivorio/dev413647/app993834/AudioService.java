/*
 * Keeps one MediaPlayer at a time in player; each new track releases the old one, and callbacks
 * from a released player are ignored by comparing it with the current one. The state moves from
 * Stopped to Preparing to Playing or Paused and back to Stopped, and every change goes through
 * setState, which copies it into the playlist and broadcasts it. A PLAY for a playlist the service
 * does not hold sends the given PendingIntent to a playlist manager and waits for its broadcast.
 * The managers hand lists in through static hooks, which run on the main thread against the
 * running instance.
 */
package com.mivorio.dev413647.app993834;

import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Plays the tracks of one playlist with MediaPlayer: assets from the playlist's folder, local
 * files, downloadable files (from the cache once downloaded) and live streams. The screens start it
 * with the actions below, bind it through ServiceBinder and follow it through local broadcasts.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, AudioManager.OnAudioFocusChangeListener {

    public enum PlayerState { Stopped, Preparing, Paused, Playing }

    static final String ACTION_PLAY = "com.mivorio.dev413647.app993834.audio.action.PLAY";
    static final String ACTION_PAUSE = "com.mivorio.dev413647.app993834.audio.action.PAUSE";
    static final String ACTION_STOP = "com.mivorio.dev413647.app993834.audio.action.STOP";
    static final String ACTION_PREVIOUS = "com.mivorio.dev413647.app993834.audio.action.PREVIOUS";
    static final String ACTION_NEXT = "com.mivorio.dev413647.app993834.audio.action.NEXT";

    static final String BROADCAST_STATE_CHANGED = "com.mivorio.dev413647.app993834.broadcast.STATE_CHANGED";
    static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = "com.mivorio.dev413647.app993834.broadcast.NOW_PLAYING_TEXT_CHANGED";
    static final String BROADCAST_POSITION_CHANGED = "com.mivorio.dev413647.app993834.broadcast.POSITION_CHANGED";
    static final String BROADCAST_TRACK_CHANGED = "com.mivorio.dev413647.app993834.broadcast.TRACK_CHANGED";
    static final String BROADCAST_ERROR = "com.mivorio.dev413647.app993834.broadcast.ERROR";

    static final String EXTRA_TRACK_INDEX = "com.mivorio.dev413647.app993834.extra.TRACK_INDEX";
    static final String EXTRA_PLAYER_TYPE = "com.mivorio.dev413647.app993834.extra.PLAYER_TYPE";
    static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev413647.app993834.extra.PLAYLIST_ID";
    static final String EXTRA_PLAYLIST_MANAGER_PREFIX = "com.mivorio.dev413647.app993834.extra.PLAYLIST_MANAGER_PREFIX";
    static final String EXTRA_TITLE = "com.mivorio.dev413647.app993834.extra.TITLE";
    static final String EXTRA_PLAYLIST_LOAD_INTENT = "com.mivorio.dev413647.app993834.extra.PLAYLIST_LOAD_INTENT";
    static final String EXTRA_STATE = "com.mivorio.dev413647.app993834.extra.STATE";
    static final String EXTRA_NOW_PLAYING_TEXT = "com.mivorio.dev413647.app993834.extra.NOW_PLAYING_TEXT";
    static final String EXTRA_SEEK_POSITION = "com.mivorio.dev413647.app993834.extra.SEEK_POSITION";
    static final String EXTRA_ERROR_MESSAGE = "com.mivorio.dev413647.app993834.extra.ERROR_MESSAGE";

    /** The running service, for the playlist managers' static calls; touched on the main thread. */
    private static AudioService instance;
    /**
     * Moves the static hooks onto the main thread, where instance and playlist are used.
     */
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());

    /** Where the next prepared track starts, in milliseconds; reset once used. */
    public int startPosition;

    private Playlist playlist;
    private AudioItem currentItem;
    private MediaPlayer player;
    private PlayerState state = PlayerState.Stopped;
    /**
     * The last EXTRA_PLAYER_TYPE given with any action; it is sent with every state broadcast.
     */
    private int playerType;
    /**
     * Set when focus is lost for a short time during playback, so getting focus back resumes
     * playing.
     */
    private boolean autoResume;
    private LocalBroadcastManager broadcastManager;
    private AudioManager audioManager;

    /** A PLAY request that waits for its playlist to be loaded by a playlist manager. */
    private String pendingPlaylistId;
    private String pendingTitle;
    /**
     * -1 asks for the current or first track once the list arrives.
     */
    private int pendingIndex = -1;
    private BroadcastReceiver playlistManagerReceiver;

    @Override
    public void onCreate() {
        super.onCreate();
        // Cleared in onDestroy only if it is still this service, so a hook that runs after destroy
        // finds null.
        instance = this;
        broadcastManager = LocalBroadcastManager.getInstance(this);
        audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent, or one with no action, does nothing but return START_NOT_STICKY.
        String action = intent == null ? null : intent.getAction();
        if (action != null) {
            // Updated for any action; kept as it was when the extra is absent.
            playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
        }
        if (ACTION_PLAY.equals(action)) {
            int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
            String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
            PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
            // Loads first only when both an id and a load intent are given and the held list is
            // missing or has another id; otherwise plays from the held list.
            if (playlistId != null && loadIntent != null && (playlist == null || !playlistId.equals(playlist.id))) {
                loadThenPlay(playlistId, index, intent.getStringExtra(EXTRA_PLAYLIST_MANAGER_PREFIX),
                        intent.getStringExtra(EXTRA_TITLE), loadIntent);
            } else {
                play(index);
            }
        } else if (ACTION_PAUSE.equals(action)) {
            pause();
        } else if (ACTION_STOP.equals(action)) {
            stop();
        } else if (ACTION_PREVIOUS.equals(action)) {
            // When previous() or next() returns false, nothing is restarted.
            if (playlist != null && playlist.previous()) {
                startTrack();
            }
        } else if (ACTION_NEXT.equals(action)) {
            if (playlist != null && playlist.next(Playlist.AdvanceReason.MANUAL)) {
                startTrack();
            }
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // The player is released and the waiting receiver removed, so neither outlives the
        // service.
        releasePlayer();
        if (playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
        }
        if (instance == this) {
            instance = null;
        }
        super.onDestroy();
    }

    /** A playlist manager has loaded a list: a reloaded copy of the one played here is adopted. */
    static void onPlaylistLoaded(final Playlist loaded) {
        // The instance is read when the runnable runs, so a service destroyed in between is
        // skipped.
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                AudioService service = instance;
                if (service != null && loaded != null) {
                    service.adopt(loaded);
                }
            }
        });
    }

    /**
     * A playlist manager has expanded a list into the one given here. A stopped service lets go of
     * its old copy of that list, so the screen hands it the expanded one; a playing service keeps
     * its copy.
     */
    static void onPlaylistExpanded(final Playlist expanded) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                AudioService service = instance;
                // Only a stopped service drops its list, and only when the expanded list matches
                // it; a later PLAY with a load intent then loads it again.
                if (service != null && service.state == PlayerState.Stopped && expanded != null
                        && expanded.matches(service.playlist)) {
                    service.playlist = null;
                }
            }
        });
    }

    private void adopt(Playlist loaded) {
        // A list that loadThenPlay is waiting for is taken as it is; the waiting receiver then
        // plays from it.
        if (loaded.id != null && loaded.id.equals(pendingPlaylistId)) {
            playlist = loaded;
        } else if (playlist != null && playlist != loaded && playlist.matches(loaded)) {
            int index = loaded.indexOf(currentItem);
            if (index != -1) {
                loaded.setCurrentIndex(index);
            }
            loaded.playerState = state;
            playlist = loaded;
        }
    }

    private void loadThenPlay(final String playlistId, int index, String prefix, String title, PendingIntent loadIntent) {
        pendingPlaylistId = playlistId;
        pendingIndex = index;
        pendingTitle = title;
        // A newer request replaces an older one: only the newest receiver stays registered, and
        // the pending fields hold the newest request.
        if (playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
        }
        playlistManagerReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // One-shot: unregistered on the first matching broadcast, whether it reports
                // success or failure.
                broadcastManager.unregisterReceiver(this);
                playlistManagerReceiver = null;
                String waitingFor = pendingPlaylistId;
                pendingPlaylistId = null;
                // Plays only when the action is PLAYLIST_LOADED and the held playlist already
                // carries the awaited id. Anything else, including NOT_LOADED and ERROR,
                // broadcasts an error that names the title, or the id when there is no title.
                if (intent.getAction().endsWith("broadcast.PLAYLIST_LOADED") && playlist != null
                        && waitingFor.equals(playlist.id)) {
                    play(pendingIndex);
                } else {
                    broadcastError(pendingTitle == null ? waitingFor : pendingTitle);
                }
            }
        };
        IntentFilter filter = new IntentFilter();
        // The actions are the manager's prefix plus fixed suffixes; for example, prefix "p." gives
        // "p.broadcast.PLAYLIST_LOADED".
        filter.addAction(prefix + "broadcast.PLAYLIST_LOADED");
        filter.addAction(prefix + "broadcast.PLAYLIST_NOT_LOADED");
        filter.addAction(prefix + "broadcast.ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // Registered before the send, so an answer that comes at once is not missed.
        broadcastManager.registerReceiver(playlistManagerReceiver, filter);
        try {
            loadIntent.send();
        } catch (PendingIntent.CanceledException e) {
            // A cancelled intent undoes the wait at once and reports the exception's message.
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
            pendingPlaylistId = null;
            broadcastError(e.getMessage());
        }
    }

    /**
     * Plays a track of the playlist. -1, or the paused track's own index, resumes a paused track;
     * -1 otherwise starts the current or first one.
     */
    private void play(int index) {
        if (playlist == null || playlist.size() == 0) {
            return;
        }
        // Resumes rather than restarts when the request names no track or names the paused one, as
        // long as a player still exists.
        if ((index == -1 || AudioItem.areSame(playlist.getItem(index), currentItem)) && state == PlayerState.Paused && player != null) {
            resume();
            return;
        }
        // Example: -1 with current index 2 plays track 2. An invalid index such as 99 advances as
        // a manual next, and when that fails nothing plays.
        if (index == -1) {
            index = playlist.getCurrentIndex();
        }
        if (playlist.isValidIndex(index)) {
            playlist.setCurrentIndex(index);
        } else if (!playlist.next(Playlist.AdvanceReason.MANUAL)) {
            return;
        }
        startTrack();
    }

    private void startTrack() {
        // The previous player is always released first, so at most one exists and its late
        // callbacks are ignored.
        releasePlayer();
        currentItem = playlist.getCurrentItem();
        // A list with no current item ends in Stopped without any track broadcast.
        if (currentItem == null) {
            setState(PlayerState.Stopped);
            return;
        }
        // The track and text broadcasts go out before preparing, so they are sent even if
        // preparing then fails.
        broadcastManager.sendBroadcast(new Intent(BROADCAST_TRACK_CHANGED));
        Intent text = new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED);
        text.putExtra(EXTRA_NOW_PLAYING_TEXT, getNowPlayingText());
        broadcastManager.sendBroadcast(text);
        player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try {
            if (currentItem.isAsset()) {
                // Asset names are relative to the playlist's folder when it has one: folder
                // "tours" and uri "a.mp3" open "tours/a.mp3".
                String name = playlist.folder == null || playlist.folder.length() == 0
                        ? currentItem.uri : playlist.folder + "/" + currentItem.uri;
                // The descriptor is closed at the end of the block; MediaPlayer allows this once
                // setDataSource has returned.
                try (AssetFileDescriptor descriptor = getAssets().openFd(name)) {
                    player.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(), descriptor.getLength());
                }
            } else {
                player.setDataSource(dataSourceOf(currentItem));
            }
            // Preparing is announced before prepareAsync; onPrepared or onError moves the state on
            // later.
            setState(PlayerState.Preparing);
            player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            // Setup failures release the player, stop, and report the message, or the track's
            // address when the exception has none.
            fail(e.getMessage() == null ? currentItem.uri : e.getMessage());
        }
    }

    /** A downloaded track plays from its file in the screens' cache, others from their address. */
    private static String dataSourceOf(AudioItem item) {
        // Only DOWNLOAD tracks look in the cache; a track with no downloaded file there plays from
        // its address.
        File downloaded = item.isDownloadable() ? AudioCacheMap.downloadedFile(item.uri) : null;
        return downloaded != null ? downloaded.getPath() : item.uri;
    }

    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        // Ignores callbacks from a player that was already replaced.
        if (mediaPlayer != player) {
            return;
        }
        // A position of 0 or less starts at the beginning. The value is cleared after use, so it
        // applies to one track only.
        if (startPosition > 0) {
            player.seekTo(startPosition);
        }
        startPosition = 0;
        resume();
    }

    private void resume() {
        // Focus is asked for each time playback starts or resumes, and given up only in stop().
        audioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
        player.start();
        setState(PlayerState.Playing);
    }

    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        if (mediaPlayer != player) {
            return;
        }
        // A finished track advances with TRACK_COMPLETED; when there is no next track, playback
        // stops and focus is given up.
        if (playlist != null && playlist.next(Playlist.AdvanceReason.TRACK_COMPLETED)) {
            startTrack();
        } else {
            stop();
        }
    }

    @Override
    public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
        if (mediaPlayer == player) {
            // Errors from the current player stop playback and report the track's title with the
            // error code; errors from older players are dropped.
            fail(currentItem == null ? "Playback error " + what : currentItem.title + ": playback error " + what);
        }
        // Returning true tells MediaPlayer the error is handled, so onCompletion is not called
        // after it.
        return true;
    }

    private void fail(String message) {
        // Unlike stop(), keeps audio focus.
        releasePlayer();
        setState(PlayerState.Stopped);
        broadcastError(message);
    }

    private void broadcastError(String message) {
        Intent intent = new Intent(BROADCAST_ERROR);
        intent.putExtra(EXTRA_ERROR_MESSAGE, message);
        broadcastManager.sendBroadcast(intent);
    }

    @Override
    public void onAudioFocusChange(int focusChange) {
        // Getting focus back resumes only a pause that a passing loss caused, and clears the flag
        // either way.
        if (focusChange == AudioManager.AUDIOFOCUS_GAIN) {
            if (autoResume && state == PlayerState.Paused && player != null) {
                resume();
            }
            autoResume = false;
        } else if (state == PlayerState.Playing) {
            pause();
            // Only a passing loss resumes by itself once the focus comes back.
            autoResume = focusChange != AudioManager.AUDIOFOCUS_LOSS;
        }
    }

    private void pause() {
        // Only a playing track pauses; a pause while preparing or stopped is ignored.
        if (state == PlayerState.Playing && player != null) {
            player.pause();
            setState(PlayerState.Paused);
        }
    }

    private void stop() {
        releasePlayer();
        audioManager.abandonAudioFocus(this);
        setState(PlayerState.Stopped);
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
    }

    private void setState(PlayerState newState) {
        state = newState;
        // Copied into the held playlist, when there is one, before the broadcast.
        if (playlist != null) {
            playlist.playerState = newState;
        }
        Intent intent = new Intent(BROADCAST_STATE_CHANGED);
        // The state is sent as its enum name, for example "Paused".
        intent.putExtra(EXTRA_STATE, newState.name());
        intent.putExtra(EXTRA_PLAYER_TYPE, playerType);
        broadcastManager.sendBroadcast(intent);
    }

    public PlayerState getState() {
        return state;
    }

    public boolean isPlaying() {
        return state == PlayerState.Playing;
    }

    public boolean isPaused() {
        return state == PlayerState.Paused;
    }

    public boolean isStopped() {
        return state == PlayerState.Stopped;
    }

    /** A track is loaded in the player: playing or paused. */
    public boolean isPrepared() {
        return state == PlayerState.Playing || state == PlayerState.Paused;
    }

    public boolean isStreaming() {
        // True while preparing as well as playing or paused, whenever the current item is a
        // STREAM.
        return state != PlayerState.Stopped && currentItem != null && currentItem.trackType.isLiveStream();
    }

    /** The position in the current track in milliseconds, -1 when no track is loaded. */
    public int getCurrentPosition() {
        // player is read only while playing or paused; otherwise -1 is returned.
        return isPrepared() ? player.getCurrentPosition() : -1;
    }

    /** The length of the current track in milliseconds, -1 when unknown (and for live streams). */
    public int getDuration() {
        // Live streams report -1 even once prepared.
        return isPrepared() && !currentItem.trackType.isLiveStream() ? player.getDuration() : -1;
    }

    public void seekTo(int position) {
        // Ignored unless playing or paused; the broadcast carries the requested position, not one
        // read back from the player.
        if (isPrepared()) {
            player.seekTo(position);
            Intent intent = new Intent(BROADCAST_POSITION_CHANGED);
            intent.putExtra(EXTRA_SEEK_POSITION, position);
            broadcastManager.sendBroadcast(intent);
        }
    }

    public String getNowPlayingText() {
        if (currentItem == null) {
            return "";
        }
        // Falls back to the address when the title is null or empty.
        return currentItem.title == null || currentItem.title.length() == 0 ? currentItem.uri : currentItem.title;
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    /**
     * Replaces the list without touching the player or the state; a later PLAY whose id matches
     * plays from it without loading.
     */
    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
    }

    /**
     * Arms or clears resuming on the next focus gain.
     */
    public void setAutoResume(boolean autoResume) {
        this.autoResume = autoResume;
    }

    public Playlist.RepeatMode getRepeatMode() {
        // The mode is kept on the playlist, so each list brings its own; OFF when none is held.
        return playlist == null ? Playlist.RepeatMode.OFF : playlist.repeatMode;
    }

    public void setRepeatMode(Playlist.RepeatMode mode) {
        // Ignored while no playlist is held.
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
    }

    public Playlist.PlaybackOrder getPlaybackOrder() {
        return playlist == null ? Playlist.PlaybackOrder.SEQUENTIAL : playlist.playbackOrder;
    }

    /**
     * These getters return the ACTION_ constants above unchanged.
     */
    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getPreviousAction() {
        return ACTION_PREVIOUS;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }
}
