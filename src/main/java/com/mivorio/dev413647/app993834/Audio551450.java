/*
 * Drives a screen that lists a fixed set of audio tracks and controls their playback through a
 * bound AudioService, while a bound AudioCacheService keeps track of downloads. The track list
 * comes either straight from string-array resources or, when those resources can be expanded, from
 * Audio551450_PlaylistManager. That manager's load, expand and save results arrive as local
 * broadcasts, which replace the activity's playlist and hand it to the playback service when the
 * two lists match. onStart binds both services and registers the receivers, and onStop saves the
 * list, cancels the cache sync task, unbinds and unregisters, so the bound state is rebuilt on
 * every start. Shuffle and repeat choices are stored by enum name in shared preferences and read
 * back whenever a mode is needed, while row context menus lead to ringtone setting behind
 * permission checks, sharing, track info dialogs and cache actions.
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
import android.content.res.AssetFileDescriptor;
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
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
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

/**
 * Serves as the click listener for the player buttons and as the row-click and context-menu
 * callback of PlaylistAdapter, which refreshList constructs with this activity passed for those
 * roles.
 */
public class Audio551450 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuCreator {
    private static boolean sEnabled = true;
    /**
     * Static, so shared by instances; isParentReachable asks it whether the parent screen can be
     * reached, passing the "material" argument.
     */
    private static MivorioActivity.ParentChecker helper = new MivorioActivity.ParentChecker();
    /**
     * -1 means not yet set; onCreate replaces it with AppInfo.getAppNameId, and the share paths
     * pass it to AppInfo.getAppName when building the fallback share text.
     */
    int accentColor = -1;
    private int toolbarColor;
    /**
     * Remembers the context-menu group (1 ringtone, 2 notification, 3 alarm) and the playlist
     * index across a permission dialog or the system write-settings screen; -1 in either field
     * means nothing is pending, and the result and cancel paths reset both.
     */
    private int pendingRequestCode = -1;
    private int pendingRequestArg = -1;
    /**
     * Last text given to setTrackTitle, recorded even when the title view is missing; it is saved
     * in the instance state and compared with the no_track string to decide whether the service's
     * now-playing text should replace it.
     */
    private String statusText;
    private PlaylistManagerReceiver playlistReceiver;
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private AudioService audioService;
    /**
     * Read from PodcastPreferences in onStart; STREAM is the value before the first start.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Created once and reused, so a new message replaces the one on screen instead of queueing a
     * second toast.
     */
    private Toast toast = null;
    /**
     * Tint for the play, pause, skip buttons and the text views; both colors start as white with
     * alpha 0xDF and are recomputed by applyColorTheme, which blends the toolbar background into
     * activeColor for the shuffle and repeat indicators.
     */
    private int inactiveColor = 0xDFFFFFFF;
    private int activeColor = 0xDFFFFFFF;
    private boolean serviceBound = false;
    private boolean cacheBound = false;
    /**
     * Set before bindService in onStart and playTrack so a second bind is not issued while a
     * connection is pending; onStop clears it together with serviceBound after unbinding.
     */
    private boolean serviceBindRequested = false;
    /**
     * Each of the first four flags gates both adding its row context-menu item and acting on it in
     * onContextItemSelected; shareOptionEnabled controls the toolbar share item instead.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareOptionEnabled = true;
    /**
     * Inflated by onCreateDialog for dialog 2; onPrepareDialog fills its sections and
     * onSaveInstanceState reads its scroll offset.
     */
    private View trackInfoView;
    private boolean blinkVisible = false;
    private final Handler handler = new Handler();
    /**
     * Each tick flips the current-time view between visible and invisible, so the time blinks
     * while playback is paused; stopBlinking halts it and forces the view visible, since the
     * ticker may stop on its hidden phase.
     */
    private AnimatedTicker blinker = new AnimatedTicker(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });
    /*
        Fields for track info dialog...
    */
    boolean showingTrackInfo;
    /**
     * Text for the track info dialog sections; onPrepareDialog hides any section whose string is
     * null or empty, and each value round-trips through the instance state bundle.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose details dialog 3 is fetching; it is parcelled on save so a recreated activity
     * knows a fetch was running, and showTrackInfo clears it once results arrive.
     */
    AudioItem pendingItem;
    /**
     * Compared by isNewHtml with a live stream's uri to choose between starting a BadHtmlLoader
     * and posting TrackInfoRunnable; saved under the "LastBad7Html" key.
     */
    volatile String lastHtml;
    /**
     * The running info loader, kept so the progress dialog's cancel and onDestroy can cancel it.
     */
    TrackInfoLoader loadingTask;
    /**
     * Vertical scroll of the description in dialog 2, captured on save and reapplied after the
     * dialog lays out; showTrackInfo resets it to 0 for new info.
     */
    int trackInfoScrollY;
    /**
     * CacheSyncTask
     * Runs in the background to match the cache statuses of the browse list (and now playing queue)
     * with the state of the cache.
     */
    private CacheSyncTask asyncTask;
    /*
        Fields used by playlist manager...
     */
    private boolean playlistExpandable;
    /**
     * Auto-play requests: autoPlayTrack comes from the "AutoPlayTrack" intent extra with -1 for
     * none. Whichever of refreshList and onServiceConnected first sees both a playlist and the
     * service consumes and resets them, so the request is not replayed.
     */
    private boolean autoPlayFirst;
    private int autoPlayTrack = -1;
    /**
     * Rotation of the default display captured in onCreate.
     */
    private int displayRotation = -1;
    /**
     * Set by onRetainCustomNonConfigurationInstance and cleared by onPause.
     */
    private boolean changingConfig;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The activity's list; it is swapped for the service's instance when the two match, so the
     * current index and player state are shared, and replaced by the manager's list on load or
     * expand broadcasts.
     */
    private Playlist playlist;
    private AudioCacheService cacheService;
    /**
     * Cleared when the cache service disconnects.
     */
    private AudioCacheController pendingAction;
    private LocalBroadcastManager broadcastManager;
    /*
        Progress action support...
     */
    private MenuItem refreshMenuItem;
    /**
     * refreshPending records that showRefreshing ran before the refresh menu item existed, so
     * onCreateOptionsMenu can replay it; needRefresh decides whether the refresh item stays in the
     * menu at all. Both survive recreation through the instance state.
     */
    private boolean refreshPending;
    private boolean needRefresh;
    /*
        Fields used for showing playing progress...
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Polls the service once a second while it plays; a position of -1 means none is available yet
     * and shows 0:00. It reposts itself only while isPlaying is true, so pausing or stopping ends
     * the loop, and updatePlaybackUi posts it again when playback is running.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getCurrentPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };
    /**
     * Connection for AudioService; the binder exposes the service through serviceRef.
     */
    private ServiceConnection playbackConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.serviceRef.get();
            serviceBound = true;

            // Refresh the controls first so they show the service's state before the list handoff
            // below.
            updatePlaybackUi();

            // Blink the time display while paused
            if (audioService != null && isPlayingPlaylist()) {
                // A service found paused, for example after the screen was recreated, resumes the
                // blinking time display.
                if (audioService.getState() == AudioService.PlayerState.Paused) {
                    if (blinker != null) {
                        blinker.start();
                    }
                }
            }

            // Take over the service's playlist if it matches ours, or hand ours to the service if it has none
            if (playlist != null && audioService != null) {
                Playlist update = audioService.getPlaylist();
                // A service with no list, or an empty one, receives the activity's list, to start
                // from position 0 without auto-resume.
                if (update == null || update.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                } else if (playlist.matches(update)) {
                    playlist = update;
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(playlist);
                    }
                }
                // Pending auto-play runs after the handoff so playTrack works on the list the
                // service now holds. Example: an intent with AutoPlayTrack 2 plays index 2 here
                // and resets both fields, so refreshList does not start it again.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayFirst = false;
                } else if (autoPlayFirst) {
                    playTrack(0);
                    autoPlayFirst = false;
                }
            }

            // Update the repeat/shuffle icons
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Only the flag is cleared; audioService keeps its last reference until onDestroy
            // nulls it.
            serviceBound = false;
        }
    };
    /**
     * Connection for AudioCacheService; each connect starts a new CacheSyncTask.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            cacheService = (AudioCacheService) binder.serviceRef.get();
            cacheBound = true;

            // The shared cache file is selected before mergeAndDelete is handed the
            // activity-specific cache file name.
            cacheService.setCurrentCache("audio_cache.dat");
            cacheService.mergeAndDelete("Audio551450_cache.dat");
            // Match the list's cache records with the files and the player.
            asyncTask = new CacheSyncTask();
            asyncTask.owner = Audio551450.this;
            asyncTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            cacheBound = false;
            // A disconnect drops any pending cache action.
            pendingAction = null;
        }
    };

    /**
     * Builds share text of the form title (album, artist, year), skipping missing parts and
     * appending the uri when the item reports it as shareable; with no title the uri alone is
     * used. The result is wrapped in the listening_to string, and an empty string comes back for a
     * null item or one with neither title nor uri, which callers replace with an app-name message.
     */
    private String describeItem(AudioItem item) {
        String describe = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // Example: title "Song", no album, artist "Band", year "1999" gives "Song (Band,
                // 1999)"; with only a title the parentheses are left out.
                if (hasAlbum || hasArtist || hasYear) {
                    String ending = ")";
                    String start = title + " (";
                    if (hasAlbum) {
                        start = start + album;
                        if (hasArtist) {
                            start = start + ", " + artist;
                        }
                        if (hasYear) {
                            start = start + ", " + year;
                        }
                    } else if (hasArtist) {
                        start = start + artist;
                        if (hasYear) {
                            start = start + ", " + year;
                        }
                    } else if (hasYear) {
                        start = start + year;
                    }
                    title = start + ending;
                }
                // A space separates the description from the appended uri.
                if (item.hasShareableUri()) {
                    if (title.length() > 0) {
                        title = title + " ";
                    }
                    title = title + item.uri;
                }
                describe = title;
            } else if (item.uri != null && item.uri.length() > 0) {
                describe = item.uri;
            }
        }
        return describe.length() > 0 ? getString(R.string.listening_to, describe) : "";
    }

    /**
     * Entry point for ringtone, notification and alarm requests: id is the menu group (1, 2 or 3)
     * and track the playlist index. Both are stored first so the dialog callbacks and
     * onRequestPermissionsResult can finish the request, and id doubles as the permission request
     * code so those callbacks can map it back to a ringtone type.
     */
    private void requestRingtonePermission(final int id, final int track) {
        pendingRequestCode = id;
        pendingRequestArg = track;
        int permissionCheck = android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            // Explain first when the system says a rationale should be shown; OK then requests the
            // permission, while the other button or a cancel drops the pending request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Show an educational UI to help the user decide if they want to grant permission
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio551450.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingRequestCode);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingRequestArg = -1;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingRequestArg = -1;
                    }
                };
                showConfirmDialog(getString(R.string.file_save_permission_request), listener, cancelListener);
            } else {
                // Request the permission directly.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        id);
            }
        } else {
            // The permission is granted, so we can just act on the request.
            int type = RingtoneManager.TYPE_RINGTONE;
            // Map the group to the RingtoneManager type; an id outside 1 to 3 sets nothing but
            // still clears the pending request.
            switch (id) {
                case 1:
                    type = RingtoneManager.TYPE_RINGTONE;
                    setRingtoneOfType(track, type);
                    break;
                case 2:
                    type = RingtoneManager.TYPE_NOTIFICATION;
                    setRingtoneOfType(track, type);
                    break;
                case 3:
                    type = RingtoneManager.TYPE_ALARM;
                    setRingtoneOfType(track, type);
                    break;
            }
            pendingRequestCode = -1;
            pendingRequestArg = -1;
        }
    }

    /**
     * Asks the playlist manager service to load the saved JSON copy, sending interval as the
     * maximum-age extra; onCreate passes 0 when track info was showing or being fetched and one
     * day otherwise, and onRestart passes 86,400,000 ms.
     */
    private void startPlaylistLoad(long interval) {
        Intent intent = new Intent("com.mivorio.dev413647.app993834.Audio551450.PlaylistManager.action.LOAD", null, this, Audio551450_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev413647.app993834.PlaylistManager.extra.FILENAME", "Audio551450_playlist.json");
        intent.putExtra("com.mivorio.dev413647.app993834.PlaylistManager.extra.MAX_AGE_MILLISECS", interval);
        startService(intent);
    }

    /**
     * Delivers fetched track details. The pending fetch is cleared at once so a cancel or save no
     * longer refers to it, and the dialog work is posted to the handler created with the activity,
     * so it runs on that thread's looper. Progress dialog 3 is removed before dialog 2 is shown,
     * and onPrepareDialog then fills dialog 2 from the fields set here.
     */
    void showTrackInfo(final AudioItem item, final ListenerStats stats) {
        // Clear pending info
        loadingTask = null;
        pendingItem = null;
        // Display track info
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    String status = "";
                    // Stream stats are used when present and not the empty instance: the title
                    // becomes the item title, two line separators and the stream's song title, and
                    // the status block lists online state, listeners, peak, maximum and bitrate on
                    // separate lines.
                    if (stats != null && stats != ListenerStats.empty()) {
                        final String line = System.getProperty("line.separator");
                        trackInfoTitle = stats.getSongTitle().length() > 0 ? item.title + line + line + stats.getSongTitle() : item.title;
                        status = getString(stats.status != 0
                                ? R.string.metadata_status_online
                                : R.string.metadata_status_offline) + line;
                        status += getString(R.string.metadata_current_listeners, stats.currentListeners, stats.uniqueListeners) + line;
                        status += getString(R.string.metadata_peak_listeners, stats.peakListeners) + line;
                        status += getString(R.string.metadata_max_listeners, stats.maxListeners) + line;
                        status += getString(R.string.metadata_bitrate, stats.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                    }
                    trackInfoShoutcast = status;
                    // Artist, album and year are blanked so values from an earlier item do not
                    // reappear in this dialog.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * SEQUENTIAL and unlisted modes show the shuffle drawable tinted activeColor; SHUFFLE keeps
     * the current drawable and switches to inactiveColor.
     */
    private void updateShuffleIcon(Playlist.PlaybackOrder mode) {
        ImageButton shuffle = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            switch (mode) {
                case SEQUENTIAL:
                    shuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffle.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    shuffle.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    shuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffle.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies a playback order to both the activity's list and the service's list. The service
     * list is reshuffled only when it does not already share its shuffle with the activity's list,
     * so two copies of one list keep the same order. The mode is stored by enum name under
     * PLAYLIST_MODE, which getShuffleMode reads back with valueOf, so constants must keep their
     * names for stored values to parse. A toast appears only for non-empty text; the options menu
     * passes null.
     */
    private void setPlaylistMode(Playlist.PlaybackOrder mode, String modeText) {
        if (playlist != null) {
            playlist.playbackOrder = mode;
            if (mode == Playlist.PlaybackOrder.SHUFFLE) {
                // Generate the shuffle order
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.playbackOrder = mode;
            if (mode == Playlist.PlaybackOrder.SHUFFLE) {
                if (playlist == null || !servicePlaylist.sharesShuffleWith(playlist)) {
                    // Generate the shuffle order
                    servicePlaylist.shuffle();
                }
            }
        }
        // Update the icon
        updateShuffleIcon(mode);
        // Save the shuffle state in the preferences
        SharedPreferences preferences = getPrefs();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if (modeText != null && modeText.length() > 0) {
            showToast(modeText);
        }
    }

    /**
     * OFF uses the plain repeat drawable in activeColor, ONE_TRACK the repeat-one drawable in
     * inactiveColor, and ALL_TRACKS the plain drawable in inactiveColor, so the tint shows whether
     * repeat is on.
     */
    private void updateRepeatIcon(Playlist.RepeatMode mode) {
        ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            switch (mode) {
                case OFF:
                    repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeat.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeat.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    final int colorPrimary = ThemeUtils.getAttrColor(this, R.attr.colorPrimary);
                    repeat.setColorFilter(colorPrimary);
                    repeat.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeat.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Sets the repeat mode on the service and on the activity's list, stores it by enum name under
     * REPEAT_MODE for getRepeatMode, and shows the toast when text is given.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String modeText) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        // Update the icon
        updateRepeatIcon(mode);
        // Save the repeat state in the preferences
        SharedPreferences preferences = getPrefs();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (modeText != null && modeText.length() > 0) {
            showToast(modeText);
        }
    }

    /**
     * The same click listener serves OK and Cancel, so it has to branch on the button constant;
     * Back or an outside touch goes to cancelListener instead.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create().show();
    }

    /**
     * visible means playing: the pause button shows and play hides, but only while the service is
     * playing this activity's list; otherwise play shows. Both button views are looked up lazily
     * and cached.
     */
    private void updatePlayPauseButtons(boolean visible) {
        boolean isVisible = visible && isPlayingPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isVisible) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isVisible) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * True only for a non-null html that differs from lastHtml. Example: with lastHtml null, any
     * non-null uri gives true, and a null uri gives false.
     */
    private boolean isNewHtml(String html) {
        boolean wasNested = false;
        if (html != null) {
            if (!html.equals(lastHtml)) {
                wasNested = true;
            }
        }
        return wasNested;
    }

    /**
     * From API 23, writing system sound settings needs the write-settings grant, which the user
     * gives on a system settings screen. OK opens that screen for this package with request code
     * 50, and onActivityResult resumes through requestRingtonePermission; the other button or a
     * cancel drops the pending request.
     */
    private void requestWriteSettingsPermission(final int id, final int track) {
        pendingRequestCode = id;
        pendingRequestArg = track;
        // Show an educational UI to help the user decide if they want to grant permission
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.mivorio.dev413647.app993834"));
                        startActivityForResult(intent, 50);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingRequestCode = -1;
                        pendingRequestArg = -1;
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingRequestArg = -1;
            }
        };
        showConfirmDialog(getString(R.string.write_settings_permission_request), listener, cancelListener);
    }

    /**
     * Hands a newly loaded list to the playback service while carrying over where playback is.
     * Callers assign playlist before calling, so playlist and newPlaylist are the same object
     * here. prepareCompare runs before isIdentical; if the service list is not identical and does
     * not match the new list, the method returns and the service keeps its own list. Otherwise the
     * new list inherits the service's current index and player state before replacing the
     * service's copy.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            // If the service holds another copy of the same list, carry over its position and state.
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepareCompare();
                if (!servicePlaylist.isIdentical(playlist)) {
                    if (!servicePlaylist.matches(newPlaylist)) {
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    // Keep the service's index if it still points at the service's current item;
                    // otherwise look that item up in the new list, first by item and then by uri.
                    // Example: service index 3 holds a different item and the playing item sits at
                    // 5 in the new list, so 5 is used; with no current item the index becomes -1
                    // and is not applied.
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            index = newPlaylist.indexOf(item);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(item.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // Invalid indexes such as -1 leave the new list's current index as it was.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // Player state is copied whenever the service had a list, including when the index
                // search was skipped.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    /**
     * Ignores null or empty text; the single Toast is created on first use.
     */
    private void showToast(String text) {
        if (text != null && text.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * Looks up the total-time view on first use and caches it.
     */
    private void setTotalTimeText(String timeText) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(timeText);
        }
    }

    /**
     * defaultColor -1 means derive the controls' color from the toolbar theme's background via
     * getContrastColor; if the theme defines no toolbar theme, inactiveColor keeps its value.
     * activeColor is then a blend of that background and inactiveColor, or equals inactiveColor
     * without a toolbar theme. onCreate passes -1 and onToolbarSwatchReady passes the swatch text
     * color.
     */
    private void applyColorTheme(int defaultColor) {
        if (defaultColor == -1) {
            int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                final int backgroundColor = ThemeUtils.getBackgroundColor(this, toolbarTheme);
                // Choose a color that works well with the toolbar background color
                defaultColor = ThemeUtils.getContrastColor(backgroundColor);
                inactiveColor = defaultColor;
            }
        } else {
            inactiveColor = defaultColor;
        }
        activeColor = inactiveColor;
        final int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            final int backgroundColor = ThemeUtils.getBackgroundColor(this, toolbarTheme);
            activeColor = ThemeUtils.blendColor(backgroundColor, inactiveColor);
        }
        // Update the icons...
        ImageView play = (ImageView) findViewById(R.id.play);
        if (play != null) {
            play.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pause = (ImageView) findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        TextView title = (TextView) findViewById(R.id.track_title);
        if (title != null) {
            title.setTextColor(inactiveColor);
        }
        TextView curTime = (TextView) findViewById(R.id.time_current);
        if (curTime != null) {
            curTime.setTextColor(inactiveColor);
        }
        ImageView prev = (ImageView) findViewById(R.id.prev);
        if (prev != null) {
            prev.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView next = (ImageView) findViewById(R.id.next);
        if (next != null) {
            next.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffle = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            shuffle.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            repeat.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalTime = (TextView) findViewById(R.id.time_total);
        if (totalTime != null) {
            totalTime.setTextColor(inactiveColor);
        }
    }

    /**
     * Checks, in order, that external storage is mounted, that a list exists, that track is a
     * valid index with an item, that the item is not a live stream, and that a ringtone is set
     * only on devices with telephony; each failure shows a long toast and returns.
     * SetRingtoneService then receives the item, the list's folder and the type. type must be one
     * of the three RingtoneManager types, since getRingtoneTypeName throws for other values in the
     * error paths.
     */
    private void setRingtoneOfType(int track, int type) {
        final String extDir = Environment.getExternalStorageState();
        boolean extExists = Environment.MEDIA_MOUNTED.equals(extDir);
        if (!extExists) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
            return;
        }
        if (playlist == null) {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        AudioItem item = null;
        if (playlist.isValidIndex(track)) {
            item = playlist.getItem(track);
        }
        if (item == null) {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            return;
        }
        if (item.trackType.isLiveStream()) {
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
            return;
        }

        if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            return;
        }

        Intent intent = new Intent(Audio551450.this, SetRingtoneService.class);
        intent.putExtra("com.mivorio.dev413647.app993834.SetRingtoneService.AUDIO_ITEM", item);
        intent.putExtra("com.mivorio.dev413647.app993834.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
        intent.putExtra("com.mivorio.dev413647.app993834.SetRingtoneService.RINGTONE_TYPE", type);
        startService(intent);
    }

    /**
     * Looks up the current-time view on first use; the blinker toggles this same cached view.
     */
    private void setCurrentTimeText(String timeText) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(timeText);
        }
    }

    /**
     * Plays index track: the list's current index is set first, then the item is read from the
     * adapter, so nothing is sent while recyclerView has no adapter. The whole list goes to the
     * service before the play intent carries TRACK_INDEX, and titleView is reset so the next
     * setTrackTitle looks the view up again. When the service is not bound, binding is requested
     * and onServiceConnected refreshes the UI; otherwise it is refreshed here.
     */
    private void playTrack(int track) {
        if (playlist != null) {
            playlist.setCurrentIndex(track);
        }
        AudioItem item = null;
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter != null) {
            item = adapter.getItem(track);
        }
        if (item != null) {
            if (audioService != null) {
                // Hand the playlist to the service.
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;
                audioService.setAutoResume(false);
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.mivorio.dev413647.app993834.extra.TRACK_INDEX", track);
                startService(intent);
                titleView = null;
                if (!serviceBound) {
                    serviceBindRequested = true;
                    // Binding to the service will start it as well.
                    bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
                } else {
                    updatePlaybackUi();
                }
            }
        }
    }

    /**
     * Produces "audio_event".
     */
    private static String buildEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Maps a RingtoneManager type to its display name; any other value throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeName(int type) {
        int resId = R.string.ringtone;
        switch (type) {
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
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(resId);
    }

    /**
     * statusText is updated even if the title view is not found, so the text still reaches the
     * saved state.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(title);
        }
    }

    /**
     * Asks the playlist manager to rebuild the list from the four track resource arrays and save
     * the result. An empty playlist with the same key, load mode, current modes and owner class is
     * registered as the manager's current playlist before the service starts, and refresh progress
     * is shown until PLAYLIST_EXPANDED or an expand error arrives.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev413647.app993834.Audio551450.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio551450_PlaylistManager.class);
        final Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.key = "Audio551450/playlist_993834_413647_551450";
        builder.loadMode = Playlist.LoadMode.AUTOMATIC;
        builder.playbackOrder = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = getClass().getName();
        Playlist loading = builder.build();
        Audio551450_PlaylistManager.setCurrentPlaylist(loading);

        intent.putExtra("com.mivorio.dev413647.app993834.PlaylistManager.extra.FILES_RES_ID", R.array.Audio551450_track_files);
        intent.putExtra("com.mivorio.dev413647.app993834.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio551450_track_titles);
        intent.putExtra("com.mivorio.dev413647.app993834.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio551450_track_descriptions);
        intent.putExtra("com.mivorio.dev413647.app993834.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio551450_track_types);
        intent.putExtra("com.mivorio.dev413647.app993834.PlaylistManager.extra.FILENAME", "Audio551450_playlist.json");
        intent.putExtra("com.mivorio.dev413647.app993834.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        // Update the UI to show that the list is refreshing.
        showRefreshing();
    }

    /**
     * Creates the adapter on the first call and rebinds it to playlist afterwards, then scrolls to
     * the saved "listIndex" (0 by default). That value lives in the activity's own preferences
     * from getPreferences, a different file from getPrefs. Returns early while recyclerView is not
     * yet set.
     */
    private void refreshList() {
        if (recyclerView == null) {
            return;
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter == null) {
            adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio551450);
            recyclerView.setAdapter(adapter);
        } else {
            adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        // See if there's a saved position to restore
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        // If there's a new list and a new track to play, do it now...
        if (playlist != null && audioService != null) {
            // A pending auto-play starts only when the service is stopped, or paused on a
            // different list, so a track already playing or paused on this list is left alone; the
            // request is consumed in either case.
            if (autoPlayTrack >= 0) {
                // Are we already playing the requested track?
                boolean sameList = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !sameList)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
                autoPlayFirst = false;
            } else if (autoPlayFirst) {
                // Are we already playing the requested track?
                boolean sameList = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !sameList)) {
                    playTrack(0);
                }
                autoPlayFirst = false;
            }
        }
    }

    /**
     * Named preferences file holding PLAYLIST_MODE and REPEAT_MODE.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.mivorio.dev413647.app993834.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Reads REPEAT_MODE with OFF as default, so while preferences are available the fallbacks to
     * the list, the service and OFF are not reached. A stored name that is not a current constant
     * makes valueOf throw IllegalArgumentException.
     */
    private Playlist.RepeatMode getRepeatMode() {
        // Fetch the repeat state from the preferences
        Playlist.RepeatMode mode = null;
        SharedPreferences preferences = getPrefs();
        if (preferences != null) {
            String modeName = preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            mode = Playlist.RepeatMode.valueOf(modeName);
        }
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else if (audioService != null) {
                mode = audioService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }
        return mode;
    }

    /**
     * Same scheme as getRepeatMode for PLAYLIST_MODE, with SEQUENTIAL as the default and final
     * fallback.
     */
    private Playlist.PlaybackOrder getShuffleMode() {
        // Fetch the shuffle mode from the preferences
        Playlist.PlaybackOrder mode = null;
        SharedPreferences preferences = getPrefs();
        if (preferences != null) {
            String modeName = preferences.getString("PLAYLIST_MODE", Playlist.PlaybackOrder.SEQUENTIAL.name());
            mode = Playlist.PlaybackOrder.valueOf(modeName);
        }
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.playbackOrder;
            } else if (audioService != null) {
                mode = audioService.getPlaybackOrder();
            } else {
                mode = Playlist.PlaybackOrder.SEQUENTIAL;
            }
        }
        return mode;
    }

    /**
     * Stores the first fully visible row, or 0 when no row is fully visible and the layout manager
     * reports -1, plus the list's player state name and current index; nothing is stored before
     * onCreate creates layoutManager.
     */
    private void savePlaylistState() {
        // Save the list position
        if (layoutManager != null) {
            int position = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (position == -1) {
                position = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", position);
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
     * True when a service and a list both exist and matches reports them as the same list; the
     * controls and the service broadcast receiver use it to ignore playback of other lists.
     */
    private boolean isPlayingPlaylist() {
        boolean playing = audioService != null && playlist != null;
        if (playing) {
            Playlist servicePlaylist = audioService.getPlaylist();
            playing = playlist.matches(servicePlaylist);
        }
        return playing;
    }

    /**
     * Before API 23 writing system settings needs no runtime grant, so true is returned.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        } else {
            return true;
        }
    }

    /**
     * A missing TelephonyManager counts as telephony present; PHONE_TYPE_NONE hides the ringtone
     * menu item and makes setRingtoneOfType refuse ringtones.
     */
    private boolean hasTelephony() {
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Expands the refresh item's action view to show progress; if the options menu has not been
     * created yet the request is remembered in refreshPending for onCreateOptionsMenu.
     */
    private void showRefreshing() {
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            refreshPending = false;
        } else {
            // Schedule the progress
            refreshPending = true;
        }
    }

    /**
     * Collapses the progress view if the item exists and cancels any deferred request.
     */
    private void hideRefreshing() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        refreshPending = false;
    }

    /**
     * Refreshes seek bar, times, title and play/pause buttons from the service; seekBar is looked
     * up on every call since onStop clears it. While the service plays this activity's list, a
     * prepared player fills the maximum, position and both times and posts the progress poll if
     * playing. Otherwise everything resets to 0:00 with the no_track title, blinking stops and
     * rows redraw.
     */
    private void updatePlaybackUi() {
        // Show the current playing time (and progress in the SeekBar)
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());

                    // The service's now-playing text replaces the title only when no title view is
                    // cached, no title is recorded, or the title is the no_track placeholder, so
                    // text already set from a broadcast is kept.
                    if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int currentPosition = audioService.getCurrentPosition();
                    String currentTimeText = "0:00";
                    // -1 means no position is available yet: progress goes to 0 and the text stays
                    // 0:00.
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        currentTimeText = TimeFormatter.format(currentPosition);
                    } else {
                        seekBar.setProgress(0);
                    }
                    setCurrentTimeText(currentTimeText);
                    int total = audioService.getDuration();
                    String totalTimeText = "0:00";
                    if (total != -1) {
                        totalTimeText = TimeFormatter.format(total);
                    }
                    setTotalTimeText(totalTimeText);
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only user drags seek, so setProgress calls made by this class do not
                        // feed back into the player; seeking also requires the service to be on
                        // this list.
                        if (fromUser && audioService != null) {
                            if (isPlayingPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });

                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);

                updatePlayPauseButtons(false);

                setCurrentTimeText("0:00");

                setTotalTimeText("0:00");

                setTrackTitle(getString(R.string.no_track));

                stopBlinking();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Registers the activity's list as the manager's current playlist before starting SAVE with
     * the same JSON file name that loading uses.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev413647.app993834.Audio551450.PlaylistManager.action.SAVE", null, this, Audio551450_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev413647.app993834.PlaylistManager.extra.FILENAME", "Audio551450_playlist.json");
        Audio551450_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Needs both ticker and view; the view is forced visible because the ticker may have stopped
     * on its hidden phase.
     */
    private void stopBlinking() {
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Rows report their playlist index; negative ids are ignored.
     */
    @Override
    public void onItemClick(int id) {
        if (id >= 0) {
            playTrack(id);
            final String event = buildEventName();
            final String label = getActivityTitleForAnalytics();
        }
    }

    /**
     * Builds a row's context menu: the group id names the action (6 track info, 1 ringtone, 2
     * notification, 3 alarm, 4 share) and the item id carries the playlist index, so
     * onContextItemSelected recovers both. The ringtone item also requires telephony, and indexes
     * outside the list get no items.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int playlistIndex) {
        if (playlist != null && playlist.isValidIndex(playlistIndex)) {
            AudioItem item = playlist.getItem(playlistIndex);
            if (item != null) {
                menu.setHeaderTitle(item.title);

                menu.add(6, playlistIndex, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneMenuEnabled && hasTelephony()) {
                menu.add(1, playlistIndex, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationMenuEnabled) {
                menu.add(2, playlistIndex, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmMenuEnabled) {
                menu.add(3, playlistIndex, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareMenuEnabled) {
                menu.add(4, playlistIndex, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio551450_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return helper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Request code 50 is the write-settings screen. Its result code is not used; the grant is
     * checked again, and if present a stored request resumes through requestRingtonePermission,
     * which may still ask for storage permission. Without the grant the pending request is
     * dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingRequestArg != -1) {
                    requestRingtonePermission(pendingRequestCode, pendingRequestArg);
                }
            } else {
                pendingRequestCode = -1;
                pendingRequestArg = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Dispatches the player buttons by view id. Play hands the list to the service and starts the
     * list's current index with player type 0, and pause and stop forward intents when a service
     * exists. Previous and next drive the service when it plays this list, otherwise they only
     * move the list's current index and redraw rows. Shuffle toggles the stored mode, and repeat
     * cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, each with a toast.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    // 0 is used when no list exists.
                    int trackIndex = 0;
                    if (playlist != null) {
                        trackIndex = playlist.getCurrentIndex();
                    }
                    intent.putExtra("com.mivorio.dev413647.app993834.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("com.mivorio.dev413647.app993834.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    final String event = buildEventName();
                    final String label = getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.prev) {
                if (isPlayingPlaylist()) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    // No playlist...
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlayingPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    // No playlist...
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                Playlist.PlaybackOrder sequence = getShuffleMode();
                if (sequence == Playlist.PlaybackOrder.SEQUENTIAL) {
                    setPlaylistMode(Playlist.PlaybackOrder.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setPlaylistMode(Playlist.PlaybackOrder.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                }
            }
        }
    }

    /**
     * Items with id -1 go straight to the base class. Otherwise the group id picks the action and
     * the item id is the playlist index set when the menu was built.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id != -1) {
            id = item.getGroupId();
            // Track info: the item is stored as pending and progress dialog 3 is shown;
            // onPrepareDialog for that dialog starts the loader.
            if (id == 6) {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(item.getItemId());
                    if (audioItem != null) {
                        boolean isStream = audioItem.trackType.isLiveStream();
                        pendingItem = audioItem;
                        showDialog(3);
                    }
                }
                return true;
            } else {
                Intent intent = null;
                switch (id) {
                    // Ringtone, notification and alarm share one path: with the write-settings
                    // grant, go straight to the storage-permission step; otherwise ask for the
                    // grant first. The item counts as handled even when its flag is off.
                    case 1:
                        if (ringtoneMenuEnabled) {
                            if (canWriteSettings()) {
                                requestRingtonePermission(1, item.getItemId());
                            } else {
                                requestWriteSettingsPermission(1, item.getItemId());
                            }
                        }
                        return true;
                    case 2:
                        if (notificationMenuEnabled) {
                            if (canWriteSettings()) {
                                requestRingtonePermission(2, item.getItemId());
                            } else {
                                requestWriteSettingsPermission(2, item.getItemId());
                            }
                        }
                        return true;
                    case 3:
                        if (alarmMenuEnabled) {
                            if (canWriteSettings()) {
                                requestRingtonePermission(3, item.getItemId());
                            } else {
                                requestWriteSettingsPermission(3, item.getItemId());
                            }
                        }
                        return true;
                    // Share sends describeItem's text as text/plain, falling back to a
                    // listening-to message with the app name when the description is empty.
                    case 4:
                        if (shareMenuEnabled) {
                            if (playlist != null) {
                                AudioItem audioItem = playlist.getItem(item.getItemId());
                                if (audioItem != null) {
                                    String label = describeItem(audioItem);
                                    String mime;
                                    if (label.length() == 0) {
                                        label = getString(R.string.listening_to, AppInfo.getAppName(this, accentColor));
                                    }
                                    mime = "text/plain";
                                    intent = new Intent(Intent.ACTION_SEND);
                                    intent.setType(mime);
                                    intent.putExtra(android.content.Intent.EXTRA_TEXT, label);
                                } else {
                                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                                }
                            } else {
                                // No playlist...
                                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                            }
                            if (intent != null) {
                                startActivity(intent);
                            }
                        }
                        return true;
                    default:
                        // Groups 11 to 19 are row cache and playback actions; unknown groups go to
                        // the base class.
                        switch (id) {
                            // Download then play: an AudioService play intent carrying the index,
                            // player type 0, the list id, the manager's prefs name, the title and
                            // a pending load intent is wrapped in a PendingIntent and handed to
                            // the cache download, either directly on the bound service or through
                            // a DOWNLOAD intent with autoplay on. Each PendingIntent takes its
                            // request code from NotificationIds.next; live streams and items that
                            // are not downloadable are skipped.
                            case 11:
                                if (playlist != null) {
                                    AudioItem track = playlist.getItem(item.getItemId());
                                    if (track != null && track.isDownloadable() && !track.trackType.isLiveStream()) {
                                        int notificationId = NotificationIds.next();
                                        Playlist currentPlaylist = playlist;
                                        String title = track.title;
                                        Intent playIntent = new Intent("com.mivorio.dev413647.app993834.audio.action.PLAY", null, this, AudioService.class);
                                        playIntent.putExtra("com.mivorio.dev413647.app993834.extra.TRACK_INDEX", item.getItemId());
                                        playIntent.putExtra("com.mivorio.dev413647.app993834.extra.PLAYER_TYPE", 0);
                                        if (currentPlaylist != null) {
                                            playIntent.putExtra("com.mivorio.dev413647.app993834.extra.PLAYLIST_ID", currentPlaylist.id);
                                        }
                                        playIntent.putExtra("com.mivorio.dev413647.app993834.extra.PLAYLIST_MANAGER_PREFIX", Audio551450_PlaylistManager.getPrefsName());
                                        if (title != null && !title.isEmpty()) {
                                            playIntent.putExtra("com.mivorio.dev413647.app993834.extra.TITLE", title);
                                        }
                                        Intent playlistManagerIntent = Audio551450_PlaylistManager.createLoadIntent(this, "Audio551450_playlist.json");
                                        playIntent.putExtra("com.mivorio.dev413647.app993834.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, NotificationIds.next(), playlistManagerIntent, 0));
                                        PendingIntent pendingIntent = PendingIntent.getService(this, notificationId, playIntent, 0);
                                        if (pendingIntent == null) {
                                            // Unable to create pending intent for the audio service
                                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                            return true;
                                        }
                                        if (cacheService != null) {
                                            cacheService.download(track.uri, false, true, pendingIntent);
                                        } else {
                                            Intent downloadIntent = new Intent("com.mivorio.dev413647.app993834.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                            downloadIntent.putExtra("com.mivorio.dev413647.app993834.extra.FROM_URI", track.uri);
                                            downloadIntent.putExtra("com.mivorio.dev413647.app993834.extra.AUTOPLAY", true);
                                            downloadIntent.putExtra("com.mivorio.dev413647.app993834.extra.AUTOPLAY_INTENT", pendingIntent);
                                            startService(downloadIntent);
                                        }
                                        break;
                                    }
                                }
                                return true;
                            // Download only, without autoplay; live streams and items that are not
                            // downloadable are skipped.
                            case 12:
                                if (playlist != null) {
                                    AudioItem track = playlist.getItem(item.getItemId());
                                    if (track != null && track.isDownloadable() && !track.trackType.isLiveStream()) {
                                        if (cacheService != null) {
                                            cacheService.downloadFile(track.uri);
                                        } else {
                                            Intent downloadIntent = new Intent("com.mivorio.dev413647.app993834.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                            downloadIntent.putExtra("com.mivorio.dev413647.app993834.extra.FROM_URI", track.uri);
                                            downloadIntent.putExtra("com.mivorio.dev413647.app993834.extra.AUTOPLAY", false);
                                            startService(downloadIntent);
                                        }
                                    }
                                }
                                return true;
                            // Cancelling needs the bound cache service; there is no intent
                            // fallback.
                            case 13:
                                if (playlist != null && cacheService != null) {
                                    AudioItem track = playlist.getItem(item.getItemId());
                                    if (track != null) {
                                        cacheService.cancelDownload(track.uri);
                                    }
                                }
                                return true;
                            // Both groups start the row's track.
                            case 14:
                            case 15:
                                playTrack(item.getItemId());
                                break;
                            // Pause and stop act only when the row is the current track of the
                            // list the service holds; startPosition and auto-resume are reset
                            // first.
                            case 16:
                                if (audioService != null && playlist != null
                                        && playlist.matches(audioService.getPlaylist())
                                        && playlist.isCurrentIndex(item.getItemId())) {
                                    audioService.startPosition = 0;
                                    audioService.setAutoResume(false);
                                    Intent intent3 = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                                    startService(intent3);
                                }
                                return true;
                            case 17:
                                if (audioService != null && playlist != null
                                        && playlist.matches(audioService.getPlaylist())
                                        && playlist.isCurrentIndex(item.getItemId())) {
                                    audioService.startPosition = 0;
                                    audioService.setAutoResume(false);
                                    Intent intent4 = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                                    startService(intent4);
                                }
                                return true;
                            // Rewind: for the row playing in the service's list, seek to 0 and
                            // zero the cached progress; for other rows only the stored progress is
                            // reset, which needs the cache service. Rows redraw when either
                            // happened.
                            case 18:
                                if (audioService != null && playlist != null) {
                                    boolean found = false;
                                    if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(item.getItemId())) {
                                        audioService.startPosition = 0;
                                        audioService.setAutoResume(false);
                                        audioService.seekTo(0);
                                        if (cacheService != null) {
                                            String fileName = playlist.getUri(item.getItemId());
                                            cacheService.updateProgress(fileName, 0);
                                        }
                                        found = true;
                                    } else if (cacheService != null) {
                                        String fileName = playlist.getUri(item.getItemId());
                                        cacheService.updateProgress(fileName, 0);
                                        found = true;
                                    }
                                    if (found) {
                                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                                        if (adapter != null) {
                                            adapter.notifyDataSetChanged();
                                        }
                                    }
                                }
                                return true;
                            // Deletes the cached file through the bound service, or through a
                            // DELETE intent when it is not bound.
                            case 19:
                                if (playlist != null) {
                                    AudioItem track = playlist.getItem(item.getItemId());
                                    if (track != null) {
                                        if (cacheService != null) {
                                            cacheService.deleteCachedFile(track.uri);
                                        } else {
                                            Intent deleteIntent = new Intent("com.mivorio.dev413647.app993834.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                            deleteIntent.putExtra("com.mivorio.dev413647.app993834.extra.FROM_URI", track.uri);
                                            startService(deleteIntent);
                                        }
                                    }
                                }
                                return true;
                            default:
                                return super.onContextItemSelected(item);
                        }
                        // Groups that break out of the inner switch end here and report the item
                        // as handled.
                        final String event = buildEventName();
                        final String label = getActivityTitleForAnalytics();
                        return true;
                }
            }
        }
        return super.onContextItemSelected(item);
    }

    /**
     * Sets up the screen: the controls are inflated from the stub before their buttons are looked
     * up, the recycler view, which the layout must contain, gets a linear layout, saved state is
     * restored, and the playlist source is chosen. When the manager is busy, its broadcasts
     * deliver the list later.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio551450_activity_title);

        /* Inflate the music controls container */
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            // If inflation yields no view the stub is hidden.
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }
        /* Set handlers for player controls */
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton prev = (ImageButton) findViewById(R.id.prev);
        if (prev != null) {
            prev.setOnClickListener(this);
        }
        ImageButton next = (ImageButton) findViewById(R.id.next);
        if (next != null) {
            next.setOnClickListener(this);
        }
        ImageButton shuffle = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            shuffle.setOnClickListener(this);
        }
        ImageButton repeat = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            repeat.setOnClickListener(this);
        }

        /* Set up the list of tracks */
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (accentColor == -1) {
            accentColor = AppInfo.getAppNameId(this);
        }

        boolean refreshRequested = false;
        /* Restore the state saved in onSaveInstanceState() */
        if (savedInstanceState != null) {
            // Get any current state variables that were saved.
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            // A fetch in progress sets refreshRequested, which makes the playlist load below use a
            // maximum age of 0.
            if (pendingItem != null) {
                refreshRequested = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            refreshPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");

            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");

            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        if (intent != null) {
            // -1 means the intent asks for no auto-play.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayFirst = false;

        // With the manager idle, an expandable list loads its saved copy and the refresh item is
        // shown; otherwise the list is built synchronously from the four string arrays with the
        // stored modes and shown at once.
        if (!Audio551450_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio551450_track_types, R.array.Audio551450_track_files);
            if (playlistExpandable) {
                // The playlist can be expanded, so load the saved copy
                needRefresh = true;
                long startInterval = 0;
                if (!showingTrackInfo && !refreshRequested) {
                    // 24 * 60 * 60 * 1000 = 86,400,000 ms, one day; the value stays 0 when track
                    // info was showing or being fetched.
                    startInterval = (long) 24 * 60 * 60 * 1000;
                }
                startPlaylistLoad(startInterval);
            } else {
                // Build a playlist from the track info in the string resources...
                final Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.key = "Audio551450/playlist_993834_413647_551450";
                final Playlist.PlaylistBuilder loadedBuilder = builder.fromResources(this, R.array.Audio551450_track_files, R.array.Audio551450_track_titles, R.array.Audio551450_track_descriptions, R.array.Audio551450_track_types);
                loadedBuilder.loadMode = Playlist.LoadMode.AUTOMATIC;
                loadedBuilder.playbackOrder = getShuffleMode();
                loadedBuilder.repeatMode = getRepeatMode();
                loadedBuilder.ownerClassName = getClass().getName();
                playlist = loadedBuilder.build();
                refreshList();
            }
        } else {
            // While the manager is loading or expanding, expandability is recomputed only on a
            // fresh start, since a recreated activity restored it from the bundle; progress is
            // shown if an expand is under way.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio551450_track_types, R.array.Audio551450_track_files);
                needRefresh = playlistExpandable;
            }
            if (Audio551450_PlaylistManager.isExpanding(this)) {
                showRefreshing();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        View contentLayout = findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, (LinearLayout) contentLayout);

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // Tint the controls from the toolbar theme until onToolbarSwatchReady supplies a swatch
        // color.
        applyColorTheme(-1);
    }

    /**
     * Managed dialogs: 2 shows track info and 3 shows progress while it is fetched. Closing dialog
     * 2 by OK or cancel clears showingTrackInfo, which onSaveInstanceState stores. Cancelling
     * dialog 3 cancels the loader, drops the pending item and removes the dialog; that cancel does
     * nothing when no loader is set.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case 2:
                // Track info dialog
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

                return new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();

            case 3:
                // Progress dialog while the track info is fetched in a separate thread
                final ProgressDialog dialog = new ProgressDialog(this);
                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (loadingTask != null) {
                            loadingTask.cancel(true);
                            loadingTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                });
                return dialog;
        }

        return super.onCreateDialog(id);
    }

    /**
     * Inflates the list menu. The share item is promoted to an action with an icon, or removed
     * when sharing is off. The refresh item is kept and remembered only while needRefresh is set,
     * and a deferred progress request is replayed now that the item exists; otherwise the item is
     * removed and refreshMenuItem cleared so showRefreshing defers.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareOptionEnabled) {
            // Show the share menu item
            MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
                shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // Control display of the "Refresh" options menu item that we display until a refresh completes...
        if (needRefresh) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshPending) {
                showRefreshing();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Loads the content ad again once the base class reports a delayed ad load.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        View contentLayout = findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, (LinearLayout) contentLayout);
    }

    /**
     * Cancels a running info fetch and drops the pending item and the service reference before the
     * base teardown.
     */
    @Override
    protected void onDestroy() {
        if (loadingTask != null) {
            loadingTask.cancel(true);
            loadingTask = null;
        }
        pendingItem = null;
        audioService = null;

        super.onDestroy();
    }

    /**
     * Shuffle items leave handled false, so the base class also sees them; repeat items count as
     * handled only when a list exists, and stop counts as handled even with no service.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.PlaybackOrder.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.PlaybackOrder.SEQUENTIAL, null);
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
            // Share text comes from the service's now-playing text when its player is prepared,
            // skipping the no_track placeholder and appending a shareable uri; otherwise from the
            // list's current item via describeItem; and finally from the app name.
            case R.id.share:
                // Explicit share button press in list options....share the "Now playing" string
                String label = "";
                if (audioService != null && audioService.isPrepared()) {
                    final String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0) {
                        if (!title.equals(getString(R.string.no_track))) {
                            label = getString(R.string.listening_to, title);
                        }
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null) {
                        if (audioItem.hasShareableUri()) {
                            if (label.length() > 0) {
                                label = label + " ";
                            }
                            label = label + audioItem.uri;
                        }
                    }
                } else if (playlist != null) {
                    int track = playlist.getCurrentIndex();
                    if (track != -1) {
                        AudioItem audioItem = playlist.getCurrentItem();
                        label = describeItem(audioItem);
                    }
                }
                if (label.length() == 0) {
                    label = getString(R.string.listening_to, AppInfo.getAppName(this, accentColor));
                }
                String mime = "text/plain";
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType(mime);
                intent.putExtra(android.content.Intent.EXTRA_TEXT, label);
                startActivity(intent);
                handled = true;
                break;
            // Saving the scroll position first lets refreshList restore it once the expanded list
            // arrives.
            case R.id.refresh:
                savePlaylistState();
                expandPlaylist();
                final String eventRefresh = buildEventName();
                final String labelFresh = getActivityTitleForAnalytics();
                handled = true;
                break;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Saves the list position on every pause, so it is kept whether the user leaves or the screen
     * is recreated.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePlaylistState();
        changingConfig = false;
    }

    /**
     * Fills dialogs before each display: dialog 2 gets its text, and dialog 3 starts the fetch for
     * pendingItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case 2:
                // Each section (artist, album, year, stream status, description) has a heading, a
                // divider and a text view that show together when its string is non-empty and hide
                // otherwise; an empty title falls back to track_has_no_title.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (titleText != null) {
                        String localizedTitle = trackInfoTitle != null && trackInfoTitle.length() > 0
                                ? trackInfoTitle
                                : getString(R.string.track_has_no_title);
                        titleText.setText(localizedTitle);
                    }
                    View artistHead = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (artistHead != null) {
                            artistHead.setVisibility(View.VISIBLE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.VISIBLE);
                        }
                        if (artistText != null) {
                            artistText.setText(trackInfoArtist);
                            artistText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHead != null) {
                            artistHead.setVisibility(View.GONE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.GONE);
                        }
                        if (artistText != null) {
                            artistText.setVisibility(View.GONE);
                        }
                    }
                    View albumHead = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (albumHead != null) {
                            albumHead.setVisibility(View.VISIBLE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.VISIBLE);
                        }
                        if (albumText != null) {
                            albumText.setText(trackInfoAlbum);
                            albumText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHead != null) {
                            albumHead.setVisibility(View.GONE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.GONE);
                        }
                        if (albumText != null) {
                            albumText.setVisibility(View.GONE);
                        }
                    }
                    View yearHead = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (yearHead != null) {
                            yearHead.setVisibility(View.VISIBLE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.VISIBLE);
                        }
                        if (yearText != null) {
                            yearText.setText(trackInfoYear);
                            yearText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearHead != null) {
                            yearHead.setVisibility(View.GONE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.GONE);
                        }
                        if (yearText != null) {
                            yearText.setVisibility(View.GONE);
                        }
                    }
                    View shoutcastHead = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (shoutcastHead != null) {
                            shoutcastHead.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastText != null) {
                            shoutcastText.setText(trackInfoShoutcast);
                            shoutcastText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastHead != null) {
                            shoutcastHead.setVisibility(View.GONE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.GONE);
                        }
                        if (shoutcastText != null) {
                            shoutcastText.setVisibility(View.GONE);
                        }
                    }
                    View descHead = trackInfoView.findViewById(R.id.description_heading);
                    View descLine = trackInfoView.findViewById(R.id.description_line);
                    TextView descText = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (descHead != null) {
                            descHead.setVisibility(View.VISIBLE);
                        }
                        if (descLine != null) {
                            descLine.setVisibility(View.VISIBLE);
                        }
                        if (descText != null) {
                            descText.setText(trackInfoDescription);
                            descText.setVisibility(View.VISIBLE);
                            final ScrollView scroll = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scroll != null) {
                                // Scrolling is posted so it runs after the new text has been laid
                                // out; trackInfoScrollY is 0 for new info and the saved offset
                                // after recreation.
                                scroll.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scroll.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (descHead != null) {
                            descHead.setVisibility(View.GONE);
                        }
                        if (descLine != null) {
                            descLine.setVisibility(View.GONE);
                        }
                        if (descText != null) {
                            descText.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            case 3:
                // Live streams fetch station info through BadHtmlLoader unless isNewHtml reports
                // the uri matches lastHtml, in which case TrackInfoRunnable is posted with the
                // item; other items read their details from APK assets or from the uri.
                if (pendingItem != null) {
                    boolean isStream = pendingItem.trackType.isLiveStream();
                    if (isStream) {
                        if (isNewHtml(pendingItem.uri)) {
                            final AudioItem item = pendingItem;
                            pendingItem = item;
                            BadHtmlLoader badHtmlLoader = new BadHtmlLoader(new TrackInfoCallback(this, item));
                            loadingTask = badHtmlLoader;
                            badHtmlLoader.execute(pendingItem.uri);
                        } else {
                            // We have already retrieved info for this item
                            handler.post(new TrackInfoRunnable(this, pendingItem));
                        }
                    } else {
                        final AudioItem item = pendingItem;
                        LoadListener listener = new TrackInfoListener(this, item);
                        pendingItem = item;
                        if (pendingItem.isAsset()) {
                            // This is a local file in the APK assets
                            AssetInfoTask assetInfoTask = new AssetInfoTask(listener);
                            loadingTask = assetInfoTask;
                            try {
                                String itemFilename = pendingItem.uri;
                                // The asset path is the list folder plus the file name. Example:
                                // folder "audio" and uri "a.mp3" open "audio/a.mp3"; a null or
                                // empty folder opens "a.mp3". playlist must be set here.
                                String assetFolder = playlist.folder;
                                if (assetFolder == null || "".equals(assetFolder)) {
                                    assetFolder = itemFilename;
                                } else {
                                    assetFolder = assetFolder + "/" + itemFilename;
                                }
                                AssetFileDescriptor title = getAssets().openFd(assetFolder);
                                assetInfoTask.execute(title);
                            } catch (IOException excp) {
                                excp.printStackTrace();
                                loadingTask = null;
                                pendingItem = null;
                                if (handler != null) {
                                    handler.post(new UnableToLoadRunnable(this));
                                }
                            }

                        } else {
                            LocalInfoTask localInfoTask = new LocalInfoTask(listener);
                            loadingTask = localInfoTask;
                            localInfoTask.execute(pendingItem.uri);
                        }
                    }
                } else {
                    // With nothing to fetch the progress dialog is removed, posted so it runs
                    // after the current dialog call returns.
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(3);
                            }
                        });
                    }
                }
                break;
        }
    }

    /**
     * Checks the submenu entries matching the stored shuffle and repeat modes each time the menu
     * is about to show.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Control state of shuffle mode options menu item
        MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
        if (menuItem != null) {
            SubMenu submenu = menuItem.getSubMenu();
            if (submenu != null) {
                menuItem = submenu.findItem(getShuffleMode() == Playlist.PlaybackOrder.SEQUENTIAL
                        ? R.id.shuffle_mode_off
                        : R.id.shuffle_mode_on);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }

        // Control state of repeat mode options menu item
        menuItem = menu.findItem(R.id.repeat_mode);
        if (menuItem != null) {
            SubMenu submenu = menuItem.getSubMenu();
            if (submenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int menuItemId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case OFF:
                        menuItemId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        menuItemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        menuItemId = R.id.repeat_mode_all;
                        break;
                }
                menuItem = submenu.findItem(menuItemId);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Request codes 1 to 3 come from requestRingtonePermission and map to ringtone, notification
     * and alarm; grantResults is empty when the request was cancelled. The track comes from
     * pendingRequestArg, and the pending pair is cleared after every code, including those passed
     * to the base class.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1: {
                int type;
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // permission was granted
                    type = RingtoneManager.TYPE_RINGTONE;
                    setRingtoneOfType(pendingRequestArg, type);
                }
                break;
            }
            case 2: {
                int type;
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // permission was granted
                    type = RingtoneManager.TYPE_NOTIFICATION;
                    setRingtoneOfType(pendingRequestArg, type);
                }
            }
            break;
            case 3: {
                int type;
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // permission was granted
                    type = RingtoneManager.TYPE_ALARM;
                    setRingtoneOfType(pendingRequestArg, type);
                }
            }
            break;
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
        pendingRequestCode = -1;
        pendingRequestArg = -1;
    }

    /**
     * When the list is expandable, refreshes ads and re-syncs with the manager's stored status:
     * EXPANDED triggers a new expand, SAVED a load with a one-day maximum age, and other statuses
     * do nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio551450_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                startPlaylistLoad(86400000L);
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
     * Marks that the activity is being kept across a configuration change.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        changingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Keys here must match the reads in onCreate. The pending item is written only when set, and
     * the scroll offset only while dialog 2 is showing, so onCreate falls back to 0 otherwise.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady", refreshPending);

        outState.putBoolean("NeedRefreshAction", needRefresh);

        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }

    /**
     * Binds AudioService with a START intent, binds the cache service, registers three local
     * receivers, then refreshes the controls; onStop undoes each step. The null checks keep each
     * receiver to one registration per start.
     */
    @Override
    protected void onStart() {
        super.onStart();

        // Load the player type from preferences
        playerType = PodcastPreferences.getPlayerType(this);

        // Bind to AudioService
        if (!serviceBound && !serviceBindRequested) {
            serviceBindRequested = true;
            // Start the service for playback.
            Intent intent = new Intent("com.mivorio.dev413647.app993834.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev413647.app993834.extra.PLAYER_TYPE", 0);
            // Binding to the service will start it as well.
            bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache connection's callback starts the sync task each time this bind succeeds.
        if (!cacheBound) {
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }
        // Listen for broadcasts from the services and the playlist manager
        if (audioReceiver == null) {
            // Receivers go through LocalBroadcastManager, so they get broadcasts sent within this
            // app's process.
            IntentFilter filter = new IntentFilter("com.mivorio.dev413647.app993834.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev413647.app993834.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev413647.app993834.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev413647.app993834.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev413647.app993834.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, filter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev413647.app993834.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev413647.app993834.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev413647.app993834.Audio551450.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev413647.app993834.Audio551450.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev413647.app993834.Audio551450.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev413647.app993834.Audio551450.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev413647.app993834.Audio551450.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        /* Update the playback controls */
        updatePlaybackUi();
    }

    /**
     * Undoes onStart. The list is saved first when expandable and the manager is not already
     * saving or expanding; the cache sync is cancelled; both services are unbound and the bind
     * flags reset so the next onStart binds again; the receivers are unregistered; the cached
     * title and seek bar views are dropped so they are looked up afresh; and refresh progress is
     * hidden.
     */
    @Override
    protected void onStop() {
        super.onStop();

        // Save the playlist unless the playlist manager is already saving or expanding it.
        if (playlistExpandable && !Audio551450_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (asyncTask != null) {
            asyncTask.cancel(true);
            asyncTask = null;
        }

        if (serviceBound) {
            // Unbind from the service
            unbindService(playbackConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }
        if (audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        titleView = null;
        seekBar = null;

        hideRefreshing();
    }

    /**
     * A background of -1 means no swatch color, so the controls bar keeps its background. The text
     * color goes to applyColorTheme, where -1 again means derive from the toolbar theme.
     */
    @Override
    protected void onToolbarSwatchReady(int bgColor, int textColor) {
        if (bgColor != -1) {
            toolbarColor = bgColor;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(toolbarColor);
            }
        }
        applyColorTheme(textColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Supplies the layout; the music_controls stub and the recycler view that onCreate looks up
     * must be part of it.
     */
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Mirrors service broadcasts into the controls, but drops them while the service plays a list
     * that does not match this activity's.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String errorMessage;

            if (!isPlayingPlaylist()) {
                return;
            }
            if ("com.mivorio.dev413647.app993834.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.mivorio.dev413647.app993834.extra.STATE");
                int playerType = intent.getIntExtra("com.mivorio.dev413647.app993834.extra.PLAYER_TYPE", 0);
                // The STATE extra is parsed with valueOf, so a missing or unknown name makes it
                // throw.
                AudioService.PlayerState state = AudioService.PlayerState.valueOf(stateName);
                switch (state) {
                    // Stopped resets progress and buttons, stops blinking and clears the title
                    // unless it already reads no_track.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);

                        stopBlinking();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    // Preparing shows the stream title and the pause button, with progress at
                    // zero.
                    case Preparing:
                        // Display the stream title if available
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);

                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    // Paused shows play and starts the blinking time.
                    case Paused:
                        updatePlayPauseButtons(false);

                        if (blinker != null) {
                            blinker.start();
                        }
                        break;
                    case Playing:
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);

                        stopBlinking();
                        break;
                }

                // Rows redraw after each state change so they reflect the new state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

            } else if ("com.mivorio.dev413647.app993834.broadcast.POSITION_CHANGED".equals(action)) {
                // Uses the cached seek bar; after onStop clears it, position updates are skipped.
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.mivorio.dev413647.app993834.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            } else if ("com.mivorio.dev413647.app993834.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Empty now-playing text becomes the no_track placeholder. Non-empty text that
                // arrives while the service is stopped becomes an empty title, unless the title
                // already reads no_track.
                errorMessage = intent.getStringExtra("com.mivorio.dev413647.app993834.extra.NOW_PLAYING_TEXT");
                if (errorMessage == null || errorMessage.length() == 0) {
                    errorMessage = getString(R.string.no_track);
                } else if (audioService != null && audioService.getState() == AudioService.PlayerState.Stopped) {
                    // Ignore metadata that arrives after the stream was stopped.
                    if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        errorMessage = "";
                    }
                }
                setTrackTitle(errorMessage);
            } else if ("com.mivorio.dev413647.app993834.broadcast.TRACK_CHANGED".equals(action)) {
                // Nothing to do when the track changes.
            } else if ("com.mivorio.dev413647.app993834.broadcast.ERROR".equals(action)) {
                errorMessage = intent.getStringExtra("com.mivorio.dev413647.app993834.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev413647.app993834.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.mivorio.dev413647.app993834.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Applies playlist manager results. For loads and expands, sameList is computed against the
     * old list before it is replaced; the new list gets the stored repeat and shuffle modes, is
     * synced to the service, shown, and handed to the service again when it had no list or a
     * matching one. A failed load falls back to expanding from resources.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev413647.app993834.Audio551450.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Playlist loading completed successfully. Refresh the list.
                boolean sameList = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));
                final Playlist.RepeatMode currentRepeat = getRepeatMode();
                final Playlist.PlaybackOrder currentShuffle = getShuffleMode();
                Playlist newPlaylist = Audio551450_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = currentRepeat;
                    playlist.playbackOrder = currentShuffle;
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    // The loaded list is saved again after the stored modes are applied.
                    savePlaylist();
                    if (sameList) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    updatePlaybackUi();

                    // Restart blinking the time while paused
                    if (audioService != null && isPlayingPlaylist()) {
                        if (audioService.getState() == AudioService.PlayerState.Paused) {
                            if (blinker != null) {
                                blinker.start();
                            }
                        }
                    }
                }
            } else if ("com.mivorio.dev413647.app993834.Audio551450.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Playlist loading was not successful.
                expandPlaylist();
            } else if ("com.mivorio.dev413647.app993834.Audio551450.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Playlist expanding completed successfully. Refresh the list.
                boolean sameList = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));
                final Playlist.RepeatMode currentRepeat = getRepeatMode();
                final Playlist.PlaybackOrder currentShuffle = getShuffleMode();
                Playlist newPlaylist = Audio551450_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = currentRepeat;
                    playlist.playbackOrder = currentShuffle;
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    if (sameList) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }

                // Progress is hidden even when the manager returned no list.
                hideRefreshing();
            } else if ("com.mivorio.dev413647.app993834.Audio551450.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Success, do nothing
            } else if ("com.mivorio.dev413647.app993834.Audio551450.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The STATUS extra is parsed with valueOf; only an expanding error changes the UI,
                // by hiding the refresh progress.
                String error = intent.getStringExtra("com.mivorio.dev413647.app993834.PlaylistManager.extra.STATUS");
                if (error != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(error);
                    switch (status) {
                        case ERROR_LOADING:
                            break;
                        case ERROR_SAVING: // No special processing
                            break;
                        case ERROR_EXPANDING: // Stop showing the refresh progress
                            hideRefreshing();
                            break;
                    }
                }
            }
        }
    }
    /**
     * Reconciles cache records with the files on disk and with the player on a background thread,
     * reading the activity through owner. doInBackground returns a Boolean that is true when a
     * record changed, and onPostExecute then redraws the rows unless the task was cancelled.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio551450 owner;

        @Override
        protected void onPostExecute(Object result) {
            Boolean modified = (Boolean) result;
            if (!isCancelled() && modified.booleanValue()) {
                if (owner.recyclerView != null) {
                    RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

        @Override
        protected void onCancelled() {
        }

        @Override
        protected Object doInBackground(Object[] params) {
            Boolean modified = false;
            if (owner.playlist != null && owner.cacheService != null) {
                // Policy flags are read once per run.
                final boolean canCache = CachePolicy.isCachingEnabled();
                final boolean downloadForOffline = CachePolicy.isOfflineDownloadEnabled();
                // Does the cache state match the downloaded files for all items that have been cached?
                if (owner.audioService != null) {
                    // When the lists differ, the current-item checks below are skipped because
                    // each also requires samePlaylist.
                    boolean samePlaylist = owner.playlist.matches(owner.audioService.getPlaylist());
                    AudioItem playing = samePlaylist ? owner.audioService.getCurrentItem() : AudioItem.empty();
                    int limit = owner.playlist.size();
                    // The loop also stops as soon as the task is cancelled.
                    for (int i = 0; i < limit && !isCancelled(); i++) {
                        AudioItem item = owner.playlist.getItem(i);
                        if (item != null) {
                            String fileName = item.uri;
                            boolean isCurrentItem = item.sameAs(playing);
                            if (owner.cacheService.isTracked(fileName)) {
                                CacheItem cacheItem = owner.cacheService.getItem(fileName);
                                // A record flagged downloaded keeps the flag only if caching is
                                // on, it names a file and that file exists; otherwise the flag is
                                // cleared.
                                if (cacheItem.downloaded) {
                                    boolean downloaded = canCache
                                            && owner.cacheService != null
                                            && cacheItem.fileName != null
                                            && cacheItem.fileName.length() > 0
                                            && new File(owner.cacheService.getFilePath(fileName)).exists();
                                    if (!downloaded) {
                                        // Turn off the download flag because there is no cache file to support it.
                                        owner.cacheService.setItemCached(fileName, false);
                                        modified = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean downloaded = canCache
                                            && owner.cacheService != null
                                            && cacheItem.fileName != null
                                            && cacheItem.fileName.length() > 0
                                            && new File(owner.cacheService.getFilePath(fileName)).exists();
                                    if (downloaded) {
                                        // Turn the download flag on because there is a cache file to support it.
                                        owner.cacheService.setItemCached(fileName, true);
                                    } else {
                                        owner.cacheService.updateStatus(fileName, CacheItem.CacheState.NONE);
                                    }
                                    modified = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // With offline downloads enabled, a QUEUED record restarts its
                                // download; a PLAYING or STREAMING record that is not the current
                                // item of the shared list becomes STOPPED.
                                if (downloadForOffline && state == CacheItem.CacheState.QUEUED) {
                                    // Restart a queued download.
                                    if (item.isDownloadable() && !item.trackType.isLiveStream()) {
                                        owner.cacheService.downloadFile(item.uri);
                                    }
                                } else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
                                    // Only the current item in the current playlist can be playing.
                                    boolean matches = samePlaylist && isCurrentItem;
                                    if (!matches) {
                                        owner.cacheService.updateStatus(fileName, CacheItem.CacheState.STOPPED);
                                        modified = true;
                                    }
                                }
                            }
                            // The current item of the shared list gets STREAMING or PLAYING while
                            // playing and PAUSED while paused; other player states leave it
                            // unchanged.
                            if (samePlaylist && isCurrentItem) {
                                if (owner.audioService.isPlaying()) {
                                    // If the player is playing the item, use the Streaming state if necessary.
                                    owner.cacheService.updateStatus(fileName, owner.audioService.isStreaming() ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING);
                                    modified = true;
                                } else if (owner.audioService.isPaused()) {
                                    owner.cacheService.updateStatus(fileName, CacheItem.CacheState.PAUSED);
                                    modified = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a service only the file checks run, since there is no player state
                    // to compare.
                    int limit = owner.playlist.size();
                    for (int i = 0; i < limit && !isCancelled(); i++) {
                        AudioItem item = owner.playlist.getItem(i);
                        if (item != null) {
                            String fileName = item.uri;
                            if (owner.cacheService.isTracked(fileName)) {
                                CacheItem cacheItem = owner.cacheService.getItem(fileName);
                                if (cacheItem.downloaded) {
                                    boolean downloaded = canCache
                                            && owner.cacheService != null
                                            && cacheItem.fileName != null
                                            && cacheItem.fileName.length() > 0
                                            && new File(owner.cacheService.getFilePath(fileName)).exists();
                                    if (!downloaded) {
                                        // Turn off the download flag because there is no cache file to support it.
                                        owner.cacheService.setItemCached(fileName, false);
                                        modified = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean downloaded = canCache
                                            && owner.cacheService != null
                                            && cacheItem.fileName != null
                                            && cacheItem.fileName.length() > 0
                                            && new File(owner.cacheService.getFilePath(fileName)).exists();
                                    if (downloaded) {
                                        // Turn the download flag on because there is a cache file to support it.
                                        owner.cacheService.setItemCached(fileName, true);
                                    } else {
                                        owner.cacheService.updateStatus(fileName, CacheItem.CacheState.NONE);
                                    }
                                    modified = true;
                                }
                            }
                        }
                    }
                }
            } else if (owner.playlist != null) {
                AudioCacheService cacheService = owner.cacheService;
            }
            return modified;
        }
    }
}
