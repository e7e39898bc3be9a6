/*
 * Shows a playlist of audio tracks described by resource arrays in a RecyclerView, with a control
 * bar, and drives playback through a bound AudioService. On creation the playlist is either built
 * directly from the arrays or requested from the Audio551493_PlaylistManager service; that
 * service's load, expand and error broadcasts reach PlaylistManagerReceiver, which installs the
 * master playlist, reconciles it with the player and redraws the list. onStart binds AudioService
 * and AudioCacheService and registers three local receivers, and onStop undoes each of these.
 * Player broadcasts update the seek bar, title, play/pause buttons and a blinking paused time,
 * while CacheSyncTask reconciles cache records against files on disk and the player's state.
 * Per-row context menus lead to track-info dialogs, share intents, cache downloads and a
 * ringtone-setting flow that first asks for the required permissions.
 */
package com.mivorio.dev413647.app993834;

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
 * Acts as the click listener for the control bar and as the adapter's row-click and context-menu
 * callback, so all row actions arrive here with a playlist position. The playlist field is the
 * state these callbacks share, and it is replaced whenever the manager service or the player
 * supplies a matching playlist.
 */
public class Audio551493 extends MivorioActivity implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuCreator
{
    /**
     * Managed-dialog ids for showDialog and onCreateDialog. Showing DIALOG_GETTING_TRACK_INFO is
     * what starts the track-info query, because onPrepareDialog launches the loader for
     * pendingItem.
     */
    static final int DIALOG_TRACK_INFO = 2;
    static final int DIALOG_GETTING_TRACK_INFO = 3;
    /**
     * Request code for the system write-settings screen opened with startActivityForResult. It is
     * kept apart from the runtime-permission request codes 1 to 3, which are the context-menu
     * group numbers.
     */
    private static final int REQUEST_CODE_PERMISSION = 50;

    private static boolean enabled = true;
    /**
     * Static, so every instance of this activity shares one checker; isParentReachable asks it
     * with the "material" key.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private View trackInfoView;
    /**
     * Vertical scroll offset of the track-info dialog. onSaveInstanceState captures it while the
     * dialog is shown, onPrepareDialog re-applies it after layout, and showTrackInfo resets it to
     * 0 for each new track.
     */
    int trackInfoScrollY;
    /**
     * The six trackInfo strings are written by setTrackInfo and read by onPrepareDialog, and they
     * go through the saved-state bundle so a recreated activity can show the same dialog again
     * without another query.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Track whose info is being fetched. It is set before DIALOG_GETTING_TRACK_INFO is shown and
     * cleared when results arrive or the query is cancelled, and a non-null value saved in the
     * bundle makes onCreate treat the restart as restoring track info.
     */
    AudioItem pendingItem;
    /**
     * A live-stream URI equal to this value is not queried again; isDifferentFromLastBad compares
     * against it. It is volatile so writes from another thread become visible here, and it is
     * persisted under the "LastBad7Html" key.
     */
    volatile String lastBadHtml;
    /**
     * Running info loader. It is cancelled from the progress dialog's cancel listener and from
     * onDestroy, and it is nulled by showTrackInfo once results are in.
     */
    TrackInfoLoader trackInfoTask;
    private Playlist playlist;
    private boolean autoPlayPending;
    /**
     * True when the resource arrays describe a playlist that must be loaded or expanded by the
     * manager service. It gates saving in onStop and reloading in onRestart, and it survives
     * recreation through the bundle.
     */
    private boolean playlistExpandable;
    /**
     * True while the track-info dialog is meant to be visible. It is cleared by the dialog's OK
     * and cancel handlers and saved so the dialog can be restored after recreation.
     */
    boolean showingTrackInfo;
    private boolean configChanging;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * playerBound turns true only in onServiceConnected. playerBindRequested is set as soon as
     * bindService is called, so onStart does not bind a second time while a connection is still
     * pending. onStop resets both after unbinding.
     */
    private boolean playerBound = false;
    private boolean playerBindRequested = false;
    private LocalBroadcastManager localBroadcastManager;
    private MenuItem refreshItem;
    /**
     * Records that a refresh spinner was requested before the refresh menu item existed;
     * onCreateOptionsMenu starts the animation when it finds this set.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the options menu keeps its refresh item. It is set only for expandable playlists and
     * is saved across recreation.
     */
    private boolean needRefreshAction;
    /**
     * These flags gate the context-menu entries and the toolbar share action.
     * onContextItemSelected checks them again, so an entry hidden here is also refused if it is
     * selected anyway.
     */
    private boolean showRingtoneItem = true;
    private boolean showNotificationItem = true;
    private boolean showAlarmItem = true;
    private boolean showShareItem = true;
    private boolean showShareOption = true;
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra, or -1 for none. It is played
     * once, either when the service connects or when refreshList runs, and then reset to -1 so a
     * later rebind does not replay it.
     */
    private int autoPlayTrack = -1;
    /**
     * Resource id of the app name, resolved lazily with -1 meaning not yet looked up. It feeds the
     * share fallback text.
     */
    int appNameId = -1;
    /**
     * pendingRequest holds the context-menu group (1 ringtone, 2 notification, 3 alarm) and
     * pendingTrack the row position while a permission dialog or settings screen is open. Both
     * read -1 when nothing is pending, and each completion, denial or cancel path resets them.
     */
    private int pendingRequest = -1;
    private int pendingTrack = -1;
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * A single Toast is reused so that quick successive mode changes replace the message text
     * instead of queuing several toasts.
     */
    private Toast toast = null;
    /**
     * iconColor tints the main controls and texts, and accentColor tints the shuffle and repeat
     * indicators when their mode is off. applyToolbarTheme recomputes both from the theme or from
     * a key color.
     */
    private int iconColor = 0xDFFFFFFF;
    private int accentColor = 0xDFFFFFFF;
    /**
     * Background color for the control bar, taken from the toolbar swatch when one arrives.
     */
    private int toolbarColor;
    private boolean cacheBound;
    private AudioCacheService audioCacheService;
    private AudioCacheController audioCacheController;
    private AudioService audioService;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private SeekBar seekBar;
    private CacheSyncTask cacheSyncTask;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    /**
     * Phase of the paused-time blink; the ticker flips it on every tick.
     */
    private boolean blinkVisible = false;
    /**
     * Last text written to the title view. It is kept even when the view is missing, saved across
     * recreation, and compared with the no_track string to decide whether the title may be
     * overwritten or cleared.
     */
    private String statusText;
    /**
     * Created with the no-argument constructor on the thread that builds the activity, so posted
     * runnables run on the main thread; it is used to change dialogs from loader callbacks.
     */
    private final Handler handler = new Handler();
    private int displayRotation = -1;

    // Blinks the current time while playback is paused
    private AnimatedTicker ticker = new AnimatedTicker(new Runnable()
    {
        @Override
        public void run()
        {
            // The time view is looked up lazily by setCurrentTimeText, so a tick can arrive before
            // it exists and then does nothing.
            if (currentTimeView != null) {
                // The current flag is applied first and flipped afterwards, so consecutive ticks
                // alternate visible, hidden, visible.
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Every receiver in this activity is registered with this process-local manager, so only
        // broadcasts sent through LocalBroadcastManager inside the app reach them.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio551493_activity_title);
        // Setup the music controls
        ViewStub musicControlsStub = (ViewStub)findViewById(R.id.music_controls);
        if (musicControlsStub != null) {
            musicControlsStub.setLayoutResource(R.layout.music_controls);
            // NO_ID leaves the inflated root with the id declared in its own layout instead of
            // renaming it.
            musicControlsStub.setInflatedId(View.NO_ID);
            View controlsView = musicControlsStub.inflate();
            if (controlsView == null) {
                // Control view was not shown, hide it
                musicControlsStub.setVisibility(View.GONE);
            }
        }

        // The buttons may already be cached from an earlier lookup; updatePlayPauseButtons uses
        // the same lazy pattern.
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

        ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }

        ImageButton nextButton = (ImageButton)findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }

        ImageButton repeatButton = (ImageButton)findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        // Setup playlist recycler
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        // Tells RecyclerView that its own size does not depend on the adapter's contents, so item
        // changes do not trigger a relayout of the whole view.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        // -1 marks the name id as not looked up yet.
        if (appNameId == -1) {
            appNameId = AppInfo.getAppNameId(this);
        }

        // Set when the bundle shows that the info dialog was open or an info query was in flight;
        // it later picks a maximum playlist age of 0 instead of 24 hours.
        boolean restoringTrackInfo = false;
        if (savedInstanceState != null) {
            restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = restoringTrackInfo;
            // The keys read here must match the ones written in onSaveInstanceState; a missing key
            // gives null, false or the default shown.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                restoringTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // Re-applies the saved title to the view right away, before any service is connected.
            if (statusText != null) {
                setTrackTitleText(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        if (intent != null) {
            // -1 means no track is to start automatically.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;

        // Load the playlist
        if (!Audio551493_PlaylistManager.isLoadingOrExpanding(this)) {
            // Set up the initial playlist
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio551493_track_types,
                    R.array.Audio551493_track_files);
            if (playlistExpandable) {
                // Expandable playlists keep the refresh item in the options menu.
                needRefreshAction = true;
                // A saved playlist up to 24 hours old is reused unless track info is being restored
                startPlaylistLoad(!showingTrackInfo && !restoringTrackInfo ? 86400000L : 0L);
            } else {
                // Builds the playlist synchronously from the four resource arrays, with the same
                // key expandPlaylist uses, stored playback order and repeat mode, and this class
                // as owner. refreshList then installs it, so no manager broadcast is needed on
                // this path.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.key = "Audio551493/playlist_993834_413647_551493";
                Playlist.PlaylistBuilder filledBuilder = builder.fromResources(this, R.array.Audio551493_track_files,
                        R.array.Audio551493_track_titles, R.array.Audio551493_track_descriptions,
                        R.array.Audio551493_track_types);
                filledBuilder.loadMode = Playlist.LoadMode.AUTOMATIC;
                filledBuilder.playbackOrder = getPlaybackOrder();
                filledBuilder.repeatMode = getRepeatMode();
                filledBuilder.ownerClassName = getClass().getName();
                playlist = filledBuilder.build();
                refreshList();
            }
        } else {
            // Without saved state the flags are computed here; with saved state they were already
            // restored from the bundle above.
            if (savedInstanceState == null) {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio551493_track_types, R.array.Audio551493_track_files);
            }
            // Only an expansion shows the refresh spinner; a plain load does not.
            if (Audio551493_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }
        // Hardware volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Initialize the ad block
        AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        // Get initial rotation
        WindowManager windowManager = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
        // -1 asks applyToolbarTheme to take the icon color from the toolbar theme, which gives the
        // controls a color before any swatch arrives.
        applyToolbarTheme(-1);
    }

    /**
     * A color of -1 selects the theme path; because -1 is also the int value of opaque white, that
     * key color is treated as no color. The computed colors stay in the fields, where the
     * mode-icon methods read them.
     */
    private void applyToolbarTheme(int color)
    {
        // If no icon color was given, take it from the toolbar theme.
        if (color == -1) {
            int themeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                iconColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeId));
            }
        } else {
            // Set icon color from key color
            iconColor = color;
        }

        // The accent starts as the icon color and becomes the theme's secondary text color when
        // the toolbar theme attribute resolves; otherwise both colors stay equal.
        accentColor = iconColor;
        int themeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            accentColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, themeId), iconColor);
        }

        // Playback controls and time texts get the icon color; each view is optional in the layout
        // and is skipped when missing.
        ImageView play = (ImageView)findViewById(R.id.play);
        if (play != null) {
            play.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pause = (ImageView)findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
        TextView title = (TextView)findViewById(R.id.track_title);
        if (title != null) {
            title.setTextColor(iconColor);
        }
        TextView time = (TextView)findViewById(R.id.time_current);
        if (time != null) {
            time.setTextColor(iconColor);
        }
        ImageView prev = (ImageView)findViewById(R.id.prev);
        if (prev != null) {
            prev.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView next = (ImageView)findViewById(R.id.next);
        if (next != null) {
            next.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }

        // The indicators get the accent color here; updateShuffleIcon and updateRepeatIcon replace
        // these filters according to the mode when updateModeIcons next runs.
        ImageView shuffle = (ImageView)findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            shuffle.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeat = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            repeat.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalTime = (TextView)findViewById(R.id.time_total);
        if (totalTime != null) {
            totalTime.setTextColor(iconColor);
        }
    }

    /**
     * Player connection. On connect it wires up the service reference, settles which playlist
     * object the activity and service share, and consumes any pending auto-play request.
     */
    private ServiceConnection playerConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName className, IBinder rawBinder)
        {
            // The service instance is read through the binder's serviceRef; the later steps
            // null-check the result.
            audioService = (AudioService)((ServiceBinder)rawBinder).serviceRef.get();
            playerBound = true;
            // The control bar is refreshed first so it reflects whatever the service was already
            // doing.
            refreshPlaybackUi();

            // A service paused on this playlist restarts the time blink that a new activity would
            // otherwise not show.
            if (audioService != null && isPlayingCurrentPlaylist()
                    && audioService.getState() == AudioService.PlayerState.Paused) {
                startBlink();
            }

            // Check if our playlist has changed in the service
            if (playlist != null && audioService != null) {
                // A non-empty service playlist that matches ours replaces our instance, so the
                // list and the player share one object with one current index. An empty or missing
                // one receives our playlist. A non-empty one that does not match leaves both sides
                // unchanged.
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.matches(servicePlaylist)) {
                        playlist = servicePlaylist;
                        // Each handover resets the start position to 0 and turns auto-resume off,
                        // as playTrack and the menu actions also do.
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);
                        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    // Tell the service the current playlist
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                }
                // An intent-supplied track takes priority and is consumed once; the index is reset
                // so a later reconnect does not play it again.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
            // The icons follow the stored modes, which may differ from the service's modes.
            updateModeIcons();
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0)
        {
            // Only the bound flag is cleared; audioService and playerBindRequested are left as
            // they are.
            playerBound = false;
        }
    };

    /**
     * Cache connection. On connect it selects the cache file and starts a CacheSyncTask to
     * reconcile records with files and the player.
     */
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName className, IBinder rawBinder)
        {
            audioCacheService = (AudioCacheService)((ServiceBinder)rawBinder).serviceRef.get();
            cacheBound = true;

            // Point the cache service at our cache.
            audioCacheService.setCurrentCache("audio_cache.dat");
            audioCacheService.mergeAndDelete("Audio551493_cache.dat");
            // Match the list's cache records with the files and the player.
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = Audio551493.this;
            cacheSyncTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0)
        {
            // The controller is dropped, but audioCacheService keeps its old reference, so code
            // that checks it for null still sees it as set.
            cacheBound = false;
            audioCacheController = null;
        }
    };

    /**
     * Builds the share text. For example, title "Song", artist "Band" and year "1999" give "Song
     * (Band, 1999)", followed by a space and the URI when it is shareable. Without a title only
     * the URI is used. A non-empty text passes through R.string.listening_to; an empty one comes
     * back empty, so the caller shares the app name.
     */
    private String getListeningText(AudioItem item)
    {
        String text = "";
        if (item != null) {
            String title = item.title;
            // Only a non-empty title leads to the title-based text with its optional details and
            // URI.
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;

                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);

                // The parenthesis is added only when at least one of artist, album or year is
                // present.
                if (hasArtist || hasAlbum || hasYear) {
                    title += " (";

                    if (hasArtist) {
                        title += artist;
                        if (hasAlbum) {
                            title += ", " + album;
                        }
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasAlbum) {
                        title += album;
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasYear) {
                        title += year;
                    }

                    title += ")";
                }

                if (item.hasShareableUri()) {
                    // On this branch the title is never empty, so a space always separates it from
                    // the appended URI.
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += item.uri;
                }
                text = title;
            } else {
                // Use the URI
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    text = item.uri;
                }
            }
        }
        // The combined text is formatted into the listening_to string; an empty result stays empty
        // so the caller can pick its own fallback.
        return text.length() > 0 ? getString(R.string.listening_to, text) : "";
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        // The item is written only when present; a missing key reads back as null in onCreate.
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is captured only while the dialog is shown and its view exists;
        // otherwise the key is omitted and onCreate falls back to 0.
        if (showingTrackInfo && trackInfoView != null) {
            View sv = trackInfoView.findViewById(R.id.scrollview);
            if (sv != null) {
                trackInfoScrollY = sv.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        // The title text is saved so onCreate can restore it before the player reconnects.
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    @Override
    protected void onPause()
    {
        // The list position and current track are written to preferences each time the activity
        // leaves the foreground, so refreshList can scroll back to the same row.
        super.onPause();
        savePlaylistState();
        configChanging = false;
    }

    @Override
    protected void onDestroy()
    {
        // Cancels a running info query and clears pendingItem and the service reference before the
        // activity goes away.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // Marks that the activity is being recreated for a configuration change; onPause clears
        // the mark.
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    @Override
    protected void onStart()
    {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        // Connect to the service
        if (!playerBound && !playerBindRequested) {
            playerBindRequested = true;
            // BIND_AUTO_CREATE creates the service if it is not running; the intent carries the
            // START action and player type 0.
            Intent startIntent = new Intent("com.mivorio.dev413647.app993834.audio.action.START", null, this,
                    AudioService.class);
            startIntent.putExtra("com.mivorio.dev413647.app993834.extra.PLAYER_TYPE", 0);
            bindService(startIntent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache service is bound on each start when not already bound; its connection starts
        // the cache sync.
        if (!cacheBound) {
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }
        if (audioServiceReceiver == null) {
            // The player receiver listens for state, now-playing text, position, track and error
            // broadcasts; each receiver is created only when its field is null, so repeated starts
            // do not register twice.
            IntentFilter intentFilter = new IntentFilter(
                    "com.mivorio.dev413647.app993834.broadcast.STATE_CHANGED");
            intentFilter
                    .addAction("com.mivorio.dev413647.app993834.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.mivorio.dev413647.app993834.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.mivorio.dev413647.app993834.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.mivorio.dev413647.app993834.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }
        if (setRingtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(
                    "com.mivorio.dev413647.app993834.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.mivorio.dev413647.app993834.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
            }
        }
        // The playlist receiver is registered here, so manager broadcasts sent while the activity
        // is stopped are not received.
        if (playlistManagerReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(
                    "com.mivorio.dev413647.app993834.Audio551493.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.mivorio.dev413647.app993834.Audio551493.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.mivorio.dev413647.app993834.Audio551493.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.mivorio.dev413647.app993834.Audio551493.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.mivorio.dev413647.app993834.Audio551493.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
            }
        }

        // Before the service connects this shows the idle state: a disabled seek bar, 0:00 times
        // and the no_track title.
        refreshPlaybackUi();
    }

    @Override
    protected void onStop()
    {
        super.onStop();

        // The master playlist is saved to its file only for expandable lists, and not while the
        // manager reports that it is saving or expanding.
        if (playlistExpandable && !Audio551493_PlaylistManager.isSavingOrExpanding(this)) {
            // Save the master playlist
            savePlaylistToFile();
        }

        // Cancelling makes the background loop stop at its next isCancelled check and keeps
        // onPostExecute from touching the list.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // Unbinding happens only after a completed connection; a bind still pending at this point
        // is not undone here.
        if (playerBound) {
            unbindService(playerConnection);
            playerBound = false;
            playerBindRequested = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }
        // Each receiver is unregistered and nulled so the next onStart registers a fresh one.
        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        // Dropping these view references forces fresh lookups, and a null trackTitleView makes
        // refreshPlaybackUi rewrite the title from the service.
        trackTitleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    @Override
    protected void onToolbarSwatchReady(int color, int keyColor)
    {
        // -1 means the swatch has no color, in which case the control bar keeps its background;
        // the key color is still passed on, where -1 means use the theme.
        if (color != -1) {
            toolbarColor = color;
            LinearLayout controls = (LinearLayout)findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarTheme(keyColor);
    }

    @Override
    protected Dialog onCreateDialog(int id)
    {
        // Managed dialogs are created once per id and reused until removeDialog; onPrepareDialog
        // runs on every showDialog and fills in or starts the content.
        switch (id) {
            case DIALOG_TRACK_INFO:
                // The view is kept so onPrepareDialog can fill it and onSaveInstanceState can read
                // its scroll offset.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                // Both closing paths clear the flag so the dialog is not shown
                                // again after the activity is recreated.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public void onCancel(DialogInterface dialog)
                            {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
            case DIALOG_GETTING_TRACK_INFO: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog stops the query and forgets the item;
                // removeDialog discards the managed instance so it is not restored later. When
                // showTrackInfo has already cleared the task, nothing happens here.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                return progressDialog;
            }
            default:
                return super.onCreateDialog(id);
        }
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);
        if (id == DIALOG_TRACK_INFO) {
            // The dialog is filled only while showingTrackInfo is set and its view exists.
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    // An empty or missing title falls back to the track_has_no_title string.
                    titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle
                            : getString(R.string.track_has_no_title));
                }

                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
                // Each section's heading, divider and text are shown together for non-empty text
                // and hidden together otherwise. setTrackInfo sets artist, album and year to
                // empty, so after a fresh query these three sections are hidden.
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
                TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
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
                TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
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
                TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                // The listener statistics block appears only when setTrackInfo produced shoutcast
                // text, which happens for non-empty stats.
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
                TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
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
                        // Restore the previous scroll position
                        final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                        return;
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
        } else if (id == DIALOG_GETTING_TRACK_INFO) {
            // Preparing this dialog starts the query for pendingItem; whichever loader runs
            // reports back through showTrackInfo or the no-info runnable.
            final AudioItem item = pendingItem;
            if (item != null) {
                // Live streams are queried with BadHtmlLoader unless the URI equals
                // lastBadHtml. In that case the dialog shows without stream data.
                if (item.trackType.isLiveStream()) {
                    // isDifferentFromLastBad returns false for a null URI too, so a live stream
                    // without a URI goes straight to the title-only dialog.
                    if (isDifferentFromLastBad(item.uri)) {
                        pendingItem = item;
                        BadHtmlLoader.LoadCallback shoutcastListener = new Audio551493LoadCallback(this, item);
                        BadHtmlLoader shoutcastTask = new BadHtmlLoader(shoutcastListener);
                        trackInfoTask = shoutcastTask;
                        shoutcastTask.execute(item.uri);
                        return;
                    }
                    // setTrackInfo compares ListenerStats.empty() by identity, so this result selects
                    // the plain title-only branch.
                    showTrackInfo(item, ListenerStats.empty());
                    return;
                }
                pendingItem = item;
                LoadListener infoListener = new Audio551493TrackInfoListener(this, item);
                // Bundled assets are read through a file descriptor from the asset manager instead
                // of by URI.
                if (item.isAsset()) {
                    AssetInfoTask assetTask = new AssetInfoTask(infoListener);
                    trackInfoTask = assetTask;
                    try {
                        String uri = item.uri;
                        String folder = playlist.folder;
                        // The playlist folder prefixes the asset name: folder "audio" and uri
                        // "a.mp3" open "audio/a.mp3", while a null or empty folder opens "a.mp3".
                        String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                        assetTask.execute(getAssets().openFd(path));
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        trackInfoTask = null;
                        pendingItem = null;
                        if (handler != null) {
                            handler.post(new Audio551493NoInfoRunnable(this, item));
                        }
                        return;
                    }
                }
                // Any other item is passed to LocalInfoTask by its URI.
                LocalInfoTask urlTask = new LocalInfoTask(infoListener);
                trackInfoTask = urlTask;
                urlTask.execute(item.uri);
                return;
            }
            // With no pending item there is nothing to fetch; removal of the dialog is posted so
            // it runs after the current show finishes.
            if (handler != null) {
                handler.post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                });
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        // Shuffle mode
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu submenu = item.getSubMenu();
            if (submenu != null) {
                int itemId = R.id.shuffle_mode_off;
                Playlist.PlaybackOrder playbackOrder = getPlaybackOrder();
                if (playbackOrder != Playlist.PlaybackOrder.SEQUENTIAL) {
                    itemId = R.id.shuffle_mode_on;
                }
                item = submenu.findItem(itemId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        // Repeat mode
        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu submenu = item.getSubMenu();
            if (submenu != null) {
                int itemId = R.id.repeat_mode_off;
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case ONE_TRACK:
                        itemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        itemId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                item = submenu.findItem(itemId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // Share option
        if (this.showShareOption) {
            MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
                shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // Refresh option
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshAnimation();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // handled false passes the item on to the superclass, and the method returns false only if
        // the superclass does not handle it either. The shuffle cases change the order and are
        // still passed on.
        boolean handled = true;
        switch (item.getItemId()) {
            case R.id.shuffle_mode_on:
                setPlaybackOrder(Playlist.PlaybackOrder.SHUFFLE, null);
                handled = false;
                break;
            case R.id.shuffle_mode_off:
                setPlaybackOrder(Playlist.PlaybackOrder.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.repeat_mode_off:
                // Repeat changes need a playlist; without one the item goes to the superclass.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                } else {
                    handled = false;
                }
                break;
            case R.id.goto_current_track:
                Toast.makeText(Audio551493.this, R.string.no_current_track, Toast.LENGTH_LONG)
                        .show();
                break;
            case R.id.share:
                // Build the share text for this activity
                String listeningTo = "";

                // Check player state
                if (audioService != null && audioService.isPrepared()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 &&
                            !title.equals(getString(R.string.no_track))) {
                        listeningTo = getString(R.string.listening_to, title);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.hasShareableUri()) {
                        if (listeningTo.length() > 0) {
                            listeningTo += " ";
                        }
                        listeningTo += currentItem.uri;
                    }
                } else {
                    // Check the current playlist
                    if (playlist != null && playlist.getCurrentIndex() != -1) {
                        listeningTo = getListeningText(playlist.getCurrentItem());
                    }
                }
                // An empty text falls back to listening_to with the app name, so the share intent
                // never carries an empty string.
                if (listeningTo.length() == 0) {
                    listeningTo = getString(R.string.listening_to,
                            AppInfo.getAppName(this, appNameId));
                }

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, listeningTo);
                startActivity(intent);
                break;
            case R.id.refresh:
                // The list position is saved before expandPlaylist replaces the playlist and
                // starts the spinner.
                savePlaylistState();
                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                break;
            case R.id.stop:
                if (audioService != null) {
                    // The stop intent uses the service's own stop action and class, so it reaches
                    // the running service instance.
                    Intent stop = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stop);
                }
                break;
            default:
                handled = false;
                break;
        }
        if (!handled) {
            boolean parentHandled = super.onOptionsItemSelected(item);
            if (!parentHandled) {
                return false;
            }
        }
        return true;
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();

        // Initialize the ad block
        AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onClick(View v)
    {
        if (v != null) {
            int id = v.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    // Play hands this playlist to the service even if the service was playing
                    // another one, then asks it to play the playlist's current index; a current
                    // index of -1 is passed as is, and a null playlist gives index 0.
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this,
                            audioService.getClass());
                    int trackNum = playlist != null ? playlist.getCurrentIndex() : 0;
                    intent.putExtra("com.mivorio.dev413647.app993834.extra.TRACK_INDEX", trackNum);
                    intent.putExtra("com.mivorio.dev413647.app993834.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent pause = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(pause);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent stop = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stop);
                }
            } else if (id == R.id.prev) {
                // When the player is on this playlist, prev and next go to the service; otherwise
                // only the playlist cursor moves and the rows are redrawn, with no playback
                // started.
                if (isPlayingCurrentPlaylist()) {
                    Intent prev = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(prev);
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
                if (isPlayingCurrentPlaylist()) {
                    Intent next = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(next);
                } else if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // Any order other than SEQUENTIAL toggles back to SEQUENTIAL, and each change
                // shows a toast.
                final Playlist.PlaybackOrder playbackOrder = getPlaybackOrder();
                if (playbackOrder == Playlist.PlaybackOrder.SEQUENTIAL) {
                    setPlaybackOrder(Playlist.PlaybackOrder.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                } else {
                    setPlaybackOrder(Playlist.PlaybackOrder.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Each click cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast
                // naming the new mode.
                final Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                getString(R.string.repeating_all_songs));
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

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // The settings screen's result code is not used; the permission is checked again with
        // canWriteSettings. When granted, the flow continues to the storage-permission step, and
        // otherwise the pending request is dropped.
        if (requestCode == REQUEST_CODE_PERMISSION) {
            if (canWriteSettings()) {
                // Continue on
                if (pendingRequest != -1 && pendingTrack != -1) {
                    setAsSoundWithPermission(pendingRequest, pendingTrack);
                }
            } else {
                pendingRequest = -1;
                pendingTrack = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onRestart()
    {
        super.onRestart();
        // Only expandable playlists reload on restart: an EXPANDED status triggers a new expansion
        // and returns, SAVED reloads the file with the 24-hour limit, and other statuses do
        // nothing.
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio551493_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                startPlaylistLoad(86400000L);
            }
        }
    }

    @Override
    public void onItemClick(int position)
    {
        // Negative positions, such as -1, are ignored.
        if (position < 0) {
            return;
        }

        playTrack(position);
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position)
    {
        // Without a playlist or with an invalid index no entries are added, so no menu appears for
        // that row.
        if (playlist == null || !playlist.isValidIndex(position)) {
            return;
        }
        AudioItem item = playlist.getItem(position);
        if (item != null) {
            menu.setHeaderTitle(item.title);
            // Each entry's group id selects the action and its item id carries the row position,
            // which onContextItemSelected decodes. A null item gets the generic header and no
            // track-info entry.
            menu.add(6, position, 0, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        // The ringtone entry is offered only on devices with a phone radio, as judged by
        // isPhoneCapable.
        if (showRingtoneItem && isPhoneCapable()) {
            menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
        }
        if (showNotificationItem) {
            menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
        }
        if (showAlarmItem) {
            menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
        }
        if (showShareItem) {
            menu.add(4, position, 0, R.string.audio_context_menu_share);
        }
    }

    /**
     * The item id carries the track position and the group id the action, as set up in
     * onCreateItemContextMenu and by PlaylistAdapter. A break out of the switch still returns true, so the event counts as
     * consumed even when nothing was done.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        int position = item.getItemId();
        // An item id of -1 carries no row position, so the event goes to the superclass.
        if (position == -1) {
            return super.onContextItemSelected(item);
        }
        int group = item.getGroupId();
        switch (group) {
            case 6: {
                // Track info
                if (playlist != null) {
                    AudioItem ai = playlist.getItem(position);
                    if (ai != null) {
                        ai.trackType.isLiveStream();
                        // pendingItem must be set before showDialog because onPrepareDialog reads
                        // it to start the query.
                        pendingItem = ai;
                        // Show the dialog and start the query for it (see onPrepareDialog)
                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
                return true;
            }

            case 1:
                // Ringtone
                if (showRingtoneItem) {
                    // When the app can write system settings, the flow moves on to the
                    // storage-permission step; otherwise the write-settings screen is requested
                    // first and onActivityResult continues. The group number doubles as the
                    // pending request type.
                    if (canWriteSettings()) {
                        setAsSoundWithPermission(1, position);
                        return true;
                    }
                    requestWriteSettingsWithPermission(1, position);
                    return true;
                }
                break;
            case 2:
                // Notification sound
                if (showNotificationItem) {
                    if (canWriteSettings()) {
                        setAsSoundWithPermission(2, position);
                        return true;
                    }
                    requestWriteSettingsWithPermission(2, position);
                    return true;
                }
                break;
            case 3:
                // Alarm sound
                if (showAlarmItem) {
                    if (canWriteSettings()) {
                        setAsSoundWithPermission(3, position);
                        return true;
                    }
                    requestWriteSettingsWithPermission(3, position);
                    return true;
                }
                break;

            case 4: {
                // Share
                if (!showShareItem) break;
                Intent shareIntent = null;
                if (playlist != null) {
                    AudioItem item1 = playlist.getItem(position);
                    if (item1 != null) {
                        String listeningTo = getListeningText(item1);
                        if (listeningTo.length() == 0) {
                            listeningTo = getString(R.string.listening_to, AppInfo.getAppName(this, appNameId));
                        }
                        shareIntent = new Intent(Intent.ACTION_SEND);
                        shareIntent.setType("text/plain");
                        shareIntent.putExtra(Intent.EXTRA_TEXT, listeningTo);
                    } else {
                        Toast.makeText(Audio551493.this,
                                R.string.error_could_not_get_selected_item,
                                Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(Audio551493.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                if (shareIntent != null) {
                    startActivity(shareIntent);
                    return true;
                }
                break;
            }

            case 11: {
                // Download, then play when done
                if (playlist != null) {
                    AudioItem item1 = playlist.getItem(position);
                    // Only downloadable tracks that are not live streams can be downloaded.
                    if (item1 != null && item1.isDownloadable() && !item1.trackType.isLiveStream()) {
                        // Each request code comes from NotificationIds.next; PendingIntents with
                        // equal intents and equal request codes would be the same object, so
                        // distinct codes keep separate autoplay requests apart.
                        final int requestCode = NotificationIds.next();
                        Playlist pl = playlist;
                        String title1 = item1.title;
                        Intent intent = new Intent("com.mivorio.dev413647.app993834.audio.action.PLAY", null, this,
                                AudioService.class);
                        intent.putExtra("com.mivorio.dev413647.app993834.extra.TRACK_INDEX",
                                position);
                        intent.putExtra("com.mivorio.dev413647.app993834.extra.PLAYER_TYPE", 0);
                        if (pl != null) {
                            intent.putExtra("com.mivorio.dev413647.app993834.extra.PLAYLIST_ID", pl.id);
                        }
                        intent.putExtra("com.mivorio.dev413647.app993834.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio551493_PlaylistManager.getActionPrefix());
                        if (title1 != null && !title1.isEmpty()) {
                            intent.putExtra("com.mivorio.dev413647.app993834.extra.TITLE", title1);
                        }
                        // The nested PendingIntent lets the receiving service ask the manager to
                        // load the playlist file before the play request is carried out.
                        Intent loadPlaylistIntent = Audio551493_PlaylistManager.createLoadIntent(this,
                                "Audio551493_playlist.json");
                        intent.putExtra("com.mivorio.dev413647.app993834.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, NotificationIds.next(), loadPlaylistIntent, 0));
                        final PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, intent, 0);
                        if (autoplayIntent != null) {
                            // A bound cache service is called directly; otherwise the same
                            // download with autoplay is sent as a DOWNLOAD intent carrying the URI
                            // and the autoplay PendingIntent.
                            if (audioCacheService != null) {
                                audioCacheService.download(item1.uri, false, true, autoplayIntent);
                            } else {
                                Intent cacheIntent = new Intent("com.mivorio.dev413647.app993834.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.mivorio.dev413647.app993834.extra.FROM_URI", item1.uri);
                                cacheIntent.putExtra("com.mivorio.dev413647.app993834.extra.AUTOPLAY", true);
                                cacheIntent.putExtra("com.mivorio.dev413647.app993834.extra.AUTOPLAY_INTENT",
                                        autoplayIntent);
                                startService(cacheIntent);
                            }
                            getAnalyticsEventName();
                            getActivityTitleForAnalytics();
                            return true;
                        }
                        Toast.makeText(Audio551493.this, R.string.error_unable_to_start_audio_service,
                                Toast.LENGTH_LONG).show();
                        return true;
                    }
                }
                break;
            }
            case 12: {
                // Download
                if (playlist != null) {
                    AudioItem item1 = playlist.getItem(position);
                    // A plain download applies the same downloadable and non-live checks, then
                    // uses the bound service or a DOWNLOAD intent with autoplay set to false.
                    if (item1 != null && item1.isDownloadable() && !item1.trackType.isLiveStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.downloadFile(item1.uri);
                            return true;
                        }
                        Intent cacheIntent = new Intent("com.mivorio.dev413647.app993834.AudioCache.action.DOWNLOAD",
                                null, getApplicationContext(), AudioCacheService.class);
                        cacheIntent.putExtra("com.mivorio.dev413647.app993834.extra.FROM_URI", item1.uri);
                        cacheIntent.putExtra("com.mivorio.dev413647.app993834.extra.AUTOPLAY", false);
                        startService(cacheIntent);
                        return true;
                    }
                }
                break;
            }
            case 13: {
                // Cancel download
                if (playlist != null && audioCacheService != null) {
                    AudioItem item1 = playlist.getItem(position);
                    if (item1 != null) {
                        audioCacheService.cancelDownload(item1.uri);
                        return true;
                    }
                }
                break;
            }
            case 14:
            case 15:
                playTrack(position);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                return true;
            case 16:
                // Pause
                if (audioService != null && playlist != null
                        && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                    Intent pause = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(pause);
                    return true;
                }
                break;
            case 17:
                // Stop
                if (audioService != null && playlist != null
                        && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                    Intent stop = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stop);
                    return true;
                }
                break;
            case 18: {
                // Start from the beginning
                boolean refresh = false;
                // For the player's current row, restarting seeks the player to 0 and resets the
                // stored progress. For any other row only the stored progress is reset, which
                // needs a bound cache service. The rows are then redrawn.
                if (audioService != null && playlist != null) {
                    if (playlist.matches(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(position)) {
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.updateProgress(playlist.getUri(position), 0);
                        }
                        refresh = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.updateProgress(playlist.getUri(position), 0);
                        refresh = true;
                    }
                    if (refresh) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                            return true;
                        }
                    }
                }
                break;
            }
            case 19: {
                // Delete the downloaded file
                if (playlist != null) {
                    AudioItem item1 = playlist.getItem(position);
                    if (item1 != null) {
                        if (audioCacheService != null) {
                            // A bound cache service deletes the file directly; otherwise a DELETE
                            // intent carries the URI to the cache service.
                            audioCacheService.deleteCachedFile(item1.uri);
                            return true;
                        }
                        Intent cacheIntent = new Intent("com.mivorio.dev413647.app993834.AudioCache.action.DELETE",
                                null, getApplicationContext(), AudioCacheService.class);
                        cacheIntent.putExtra("com.mivorio.dev413647.app993834.extra.FROM_URI", item1.uri);
                        startService(cacheIntent);
                        return true;
                    }
                }
                break;
            }
            default:
                return super.onContextItemSelected(item);
        }

        return true;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        // Request codes here are the context-menu groups passed on by setAsSoundWithPermission: 1
        // ringtone, 2 notification, 3 alarm. Group 3 maps to RingtoneManager.TYPE_ALARM, the value
        // getSoundTypeName and SetRingtoneService take for alarms.
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Continue on as ringtone
                    setAsSound(pendingTrack, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Continue on as notification sound
                    setAsSound(pendingTrack, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Continue on as alarm sound
                    setAsSound(pendingTrack, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // The pending fields are cleared only after setAsSound has read pendingTrack, and this
        // happens for every request code, including ones passed to the superclass.
        pendingRequest = -1;
        pendingTrack = -1;
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable()
    {
        return parentChecker.isReachable(this, "material");
    }

    private static String getAnalyticsEventName()
    {
        // Gives "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio551493_activity_title);
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    /**
     * Asks the manager service to load the saved playlist JSON if it is no older than
     * maxAgeMillis. PlaylistManagerReceiver handles the LOADED and NOT_LOADED broadcasts, the
     * latter by starting an expansion.
     */
    private void startPlaylistLoad(long maxAgeMillis)
    {
        Intent i = new Intent("com.mivorio.dev413647.app993834.Audio551493.PlaylistManager.action.LOAD", null,
                this, Audio551493_PlaylistManager.class);
        i.putExtra("com.mivorio.dev413647.app993834.PlaylistManager.extra.FILENAME", "Audio551493_playlist.json");
        i.putExtra("com.mivorio.dev413647.app993834.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(i);
    }

    private void savePlaylistState()
    {
        if (layoutManager != null) {
            // -1, meaning no row is fully visible, is stored as 0 so refreshList always scrolls to
            // a valid start.
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == -1) {
                index = 0;
            }
            // getPreferences is private to this activity class, separate from the mode file
            // returned by getPrefs. commit writes synchronously before onPause returns.
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    private void refreshList()
    {
        if (recyclerView == null) {
            return;
        }
        // The adapter is created once; later calls swap the playlist into it so the existing
        // adapter is kept.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this,
                    playlist, R.layout.audio_list_row_audio551493));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        // Scroll to the saved position
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            // Scrolls back to the row saved by savePlaylistState, or to 0 when none was saved.
            int index = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
        if (playlist != null && audioService != null) {
            // An auto-play request starts only if the service is stopped, or paused on a different
            // playlist, and the request is consumed either way. For example, autoPlayTrack 3 with
            // a stopped service plays track 3, while a service playing another list leaves it
            // alone and still resets the request.
            if (autoPlayTrack >= 0) {
                final boolean currentlyPlaying = playlist.matches(audioService.getPlaylist());
                final boolean idle = audioService.isStopped();
                if (idle || (audioService.isPaused() &&
                        !currentlyPlaying)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
                autoPlayPending = false;
            } else if (autoPlayPending) {
                final boolean currentlyPlaying = playlist.matches(audioService.getPlaylist());
                final boolean idle = audioService.isStopped();
                if (idle || (audioService.isPaused() &&
                        !currentlyPlaying)) {
                    playTrack(0);
                }
                autoPlayPending = false;
            }
        }
    }

    private void playTrack(int index)
    {
        if (playlist != null) {
            // The playlist's current index is set before the adapter lookup, so it changes even
            // when the lookup finds no item and the method returns.
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem ai = (adapter != null) ? adapter.getItem(index) : null;
        if (ai == null) {
            return;
        }
        if (audioService != null) {
            // The service receives this playlist and a play intent for the index; nulling
            // trackTitleView makes the next refresh rewrite the title.
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoResume(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this,
                    audioService.getClass());
            intent.putExtra("com.mivorio.dev413647.app993834.extra.TRACK_INDEX", index);
            startService(intent);
            trackTitleView = null;
            // If the connection was lost, binding with the same play intent reconnects, and
            // onServiceConnected then refreshes the UI.
            if (!playerBound) {
                playerBindRequested = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                refreshPlaybackUi();
            }
        }
    }

    private void refreshPlaybackUi()
    {
        // The seek bar is looked up again on every call, since onStop nulls it.
        if ((seekBar = (SeekBar)findViewById(R.id.seekbar)) != null) {
            // The bar is live only when the service is on this playlist; otherwise the else branch
            // resets it to the idle state.
            if (audioService != null && isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.isPrepared()) {
                    // The seek range is the track duration in the units getDuration returns, and
                    // progress uses the same units.
                    seekBar.setMax(audioService.getDuration());
                    // The service title replaces the current one only when no title view is
                    // cached, no status is stored, or the status is still no_track.
                    if (trackTitleView == null || statusText == null ||
                            statusText.equals(getString(R.string.no_track))) {
                        setTrackTitleText(audioService.getNowPlayingText());
                    }
                    int position = audioService.getCurrentPosition();
                    // -1 from the service means no position or duration, and it shows as 0:00.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        setTotalTimeText(TimeFormatter.format(duration));
                    } else {
                        setTotalTimeText("0:00");
                    }
                    // Start progress monitor
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // A new listener is set on each refresh. User drags seek the player only while it
                // is on this playlist, but the time text follows the drag in either case.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
                {
                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar)
                    {
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar)
                    {
                    }

                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress,
                                                  boolean fromUser)
                    {
                        if (fromUser && audioService != null) {
                            if (isPlayingCurrentPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }
                });
                final boolean isPlaying = audioService.isPlaying();
                updatePlayPauseButtons(isPlaying);
            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitleText(getString(R.string.no_track));
                stopBlink();
                // Rows are redrawn so per-track play markers clear when the player is not on this
                // playlist.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    private void updatePlayPauseButtons(boolean isPlaying)
    {
        // The pause button shows only if the service is playing this playlist; otherwise play
        // shows, and exactly one of the two is visible.
        isPlaying = isPlaying && isPlayingCurrentPlaylist();
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setVisibility(isPlaying ? View.GONE : View.VISIBLE);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setVisibility(isPlaying ? View.VISIBLE : View.GONE);
        }
    }

    // Updates the seek bar once a second while playing.
    private Runnable progressRunnable = new Runnable()
    {
        @Override
        public void run()
        {
            // The loop reposts itself every 1000 ms while the service reports playing and ends at
            // the first tick after a pause or stop.
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getCurrentPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        // A position of -1 is clamped to 0 by the seek bar, and the text shows
                        // 0:00.
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                }
            }
        }
    };

    private void resetProgress()
    {
        if (seekBar == null) {
            seekBar = (SeekBar)findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    private void setCurrentTimeText(String text)
    {
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    private void setTotalTimeText(String text)
    {
        if (totalTimeView == null) {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    private void setTrackTitleText(String text)
    {
        // Store the new title
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    private void startBlink()
    {
        if (ticker != null) {
            ticker.start();
        }
    }

    private void stopBlink()
    {
        if (ticker != null && currentTimeView != null) {
            // The time is made visible again, so a blink that stopped in its hidden phase does not
            // leave it hidden; if the time view has not been looked up, this step is skipped.
            ticker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void savePlaylistToFile()
    {
        Intent i = new Intent("com.mivorio.dev413647.app993834.Audio551493.PlaylistManager.action.SAVE", null,
                this, Audio551493_PlaylistManager.class);
        i.putExtra("com.mivorio.dev413647.app993834.PlaylistManager.extra.FILENAME", "Audio551493_playlist.json");
        // The playlist is handed over through the manager's static setter before the SAVE intent
        // starts, so the service has it when it handles the request.
        Audio551493_PlaylistManager.setCurrentPlaylist(playlist);
        startService(i);
    }

    private SharedPreferences getPrefs()
    {
        // Shared preference file that holds the playback order and repeat mode across launches.
        return getSharedPreferences("com.mivorio.dev413647.app993834.AudioActivity", Context.MODE_PRIVATE);
    }

    private Playlist.PlaybackOrder getPlaybackOrder()
    {
        Playlist.PlaybackOrder order = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            // valueOf throws IllegalArgumentException for an unknown stored name and never returns
            // null, so the fallbacks below run only if prefs itself is null.
            String s = prefs.getString("PLAYLIST_MODE", Playlist.PlaybackOrder.SEQUENTIAL.name());
            order = Playlist.PlaybackOrder.valueOf(s);
        }
        if (order == null) {
            if (playlist != null) {
                order = playlist.playbackOrder;
            } else if (audioService != null) {
                order = audioService.getPlaybackOrder();
            } else {
                order = Playlist.PlaybackOrder.SEQUENTIAL;
            }
        }
        return order;
    }

    private void setPlaybackOrder(Playlist.PlaybackOrder order, String message)
    {
        // The activity's playlist is reshuffled every time SHUFFLE is chosen. The service's
        // playlist is reshuffled only when it does not share a shuffle with ours, or when we have
        // no playlist.
        if (playlist != null) {
            playlist.playbackOrder = order;
            if (order == Playlist.PlaybackOrder.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.playbackOrder = order;
            if (order == Playlist.PlaybackOrder.SHUFFLE) {
                boolean isDifferent = playlist != null ? !servicePlaylist.sharesShuffleWith(playlist) : true;
                if (isDifferent) {
                    servicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIcon(order);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor ed = prefs.edit();
            if (ed != null) {
                // Save for next time
                ed.putString("PLAYLIST_MODE", order.name());
                ed.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    private void updateShuffleIcon(Playlist.PlaybackOrder order)
    {
        int color;
        ImageButton ib = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (ib != null) {
            // SEQUENTIAL shows the shuffle drawable in the accent color, while SHUFFLE keeps the
            // current drawable and tints it with the icon color.
            switch (order) {
                case SEQUENTIAL:
                    ib.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = accentColor;
                    break;
                case SHUFFLE:
                    color = iconColor;
                    break;
                default:
                    ib.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    ib.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            ib.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    private Playlist.RepeatMode getRepeatMode()
    {
        Playlist.RepeatMode mode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            // The repeat mode reads like the playback order: default OFF, and valueOf throws on
            // unknown names.
            String s = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            mode = Playlist.RepeatMode.valueOf(s);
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

    private void setRepeatMode(Playlist.RepeatMode mode, String message)
    {
        // The service gets the mode directly, and our playlist's field is set as well, so both
        // agree even when they are different objects.
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIcon(mode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor ed = prefs.edit();
            if (ed != null) {
                // Save for next time
                ed.putString("REPEAT_MODE", mode.name());
                ed.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    private void updateRepeatIcon(Playlist.RepeatMode repeatMode)
    {
        int color;
        ImageView rep = (ImageView)findViewById(R.id.indicator_repeat);
        if (rep != null) {
            // OFF uses the plain repeat drawable in the accent color, ONE_TRACK the repeat-one
            // drawable in the icon color, and ALL_TRACKS the plain drawable in the icon color.
            switch (repeatMode) {
                case OFF:
                    rep.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = accentColor;
                    break;
                case ONE_TRACK:
                    rep.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = iconColor;
                    break;
                case ALL_TRACKS:
                    rep.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    rep.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    color = iconColor;
                    break;
                default:
                    rep.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    rep.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            rep.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    private void updateModeIcons()
    {
        // Both indicators are drawn from the stored preferences, not from the service's current
        // modes.
        updateShuffleIcon(getPlaybackOrder());
        updateRepeatIcon(getRepeatMode());
    }

    private boolean isPlayingCurrentPlaylist()
    {
        // True only when both objects exist and the service's playlist matches ours by
        // Playlist.matches; it gates player broadcasts, seeking and the prev and next routing.
        boolean isPlayingCurrentPlaylist = (audioService != null && playlist != null &&
                playlist.matches(audioService.getPlaylist()));
        return isPlayingCurrentPlaylist;
    }

    private boolean isDifferentFromLastBad(String url)
    {
        // A null URL counts as not different, so no live-stream query is started for it.
        return url != null && !url.equals(lastBadHtml);
    }

    private boolean isCachedFileAvailable(String fileName)
    {
        // Checks the cached file on disk; CacheSyncTask calls it from its worker thread.
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getFilePath(fileName)).exists();
    }

    // Keeps the service's current track and state when the playlist is replaced
    private void syncPlayer(Playlist newPlaylist)
    {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                // prepareCompare runs before the comparisons below.
                Playlist.prepareCompare();
                // If the service already holds a playlist identical to the activity's current one,
                // the index search is skipped and only the state and the handover below run.
                if (!servicePlaylist.isIdentical(playlist)) {
                    // A service playlist that does not match the new one is left untouched, with
                    // no handover.
                    if (!servicePlaylist.matches(newPlaylist)) {
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    // The service's index is kept only if it still points at the service's current
                    // item. Otherwise the current item is searched in the new playlist, first by
                    // equality and then by URI. For example, if index 4 holds X but the player is
                    // on Y, found at 2 in the new list, the new index becomes 2.
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index),
                            audioService.getCurrentItem())) {
                        AudioItem current = audioService.getCurrentItem();
                        if (current != null) {
                            index = newPlaylist.indexOf(current);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(current.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The player's state is copied so rows show the right play or pause marker.
                newPlaylist.playerState = audioService.getState();
            }
            // The service receives the new playlist even when it had none before.
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    private void setTrackInfo(AudioItem ai, ListenerStats info)
    {
        String shoutcast;
        // Only real stats, not the ListenerStats.empty() instance, produce the listener block.
        if (info != null && info != ListenerStats.empty()) {
            String eol = System.getProperty("line.separator");
            // A non-empty song title is appended after two platform line separators: item "Radio"
            // with song "Tune" gives "Radio", a blank line, then "Tune".
            trackInfoTitle = info.getSongTitle().length() > 0 ? ai.title + eol + eol + info.getSongTitle() : ai.title;
            // The block lists online or offline status, then current and unique listeners, peak
            // listeners, maximum listeners and bitrate, one per line.
            shoutcast = getString(info.status != 0 ?
                    R.string.metadata_status_online : R.string.metadata_status_offline)
                    + eol + getString(R.string.metadata_current_listeners,
                    info.currentListeners, info.uniqueListeners) + eol
                    + getString(R.string.metadata_peak_listeners, info.peakListeners) + eol
                    + getString(R.string.metadata_max_listeners, info.maxListeners) + eol
                    + getString(R.string.metadata_bitrate, info.bitrate);
        } else {
            trackInfoTitle = ai.title;
            shoutcast = "";
        }
        trackInfoShoutcast = shoutcast;
        // Artist, album and year are always blanked, which hides those sections in the dialog; the
        // description comes from the item.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = ai.description;
    }

    void showTrackInfo(final AudioItem ai, final ListenerStats info)
    {
        // Clearing the task first means a late cancel of the progress dialog finds nothing to
        // cancel.
        trackInfoTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    // On the main thread the progress dialog is removed before the info dialog is
                    // filled and shown, with the scroll offset reset to the top.
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    setTrackInfo(ai, info);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isDifferentFromLastBad(ai.uri);
                }
            });
        }
    }

    private void setAsSoundWithPermission(int ringtoneType, int position)
    {
        // The pending fields are set first because the rationale dialog and
        // onRequestPermissionsResult read them later.
        pendingRequest = ringtoneType;
        pendingTrack = position;
        String permission = android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
        // If the user has already granted us permission, set the sound.
        // Otherwise, ask for permission.
        if (ContextCompat.checkSelfPermission(this,
                permission) != PackageManager.PERMISSION_GRANTED) {
            // When the rationale is due, a confirm dialog explains the request, and only its OK
            // button asks for the permission.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) {
                // Show an explanation to the user with the option to cancel
                String message = getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener okListener = new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // The request code is read from pendingRequest when OK is pressed,
                                // and it routes the result to the matching case in
                                // onRequestPermissionsResult.
                                ActivityCompat.requestPermissions(Audio551493.this,
                                        new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingRequest);
                                // Continue on in onRequestPermissionsResult()
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequest = -1;
                                pendingTrack = -1;
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        pendingRequest = -1;
                        pendingTrack = -1;
                    }
                };
                showConfirmDialog(message, okListener, cancelListener);
            } else {
                // No need for explanation
                ActivityCompat.requestPermissions(this,
                        new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, ringtoneType);
                // Continue on in onRequestPermissionsResult()
            }
        } else {
            // Permission already granted; request types 1, 2, 3 map to the RingtoneManager types
            switch (ringtoneType) {
                case 1:
                    setAsSound(position, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsSound(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsSound(position, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            pendingRequest = -1;
            pendingTrack = -1;
        }
    }

    private void setAsSound(int position, int soundType)
    {
        // External storage must be mounted; otherwise a toast names the sound type that could not
        // be set.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                // Get the track we're setting
                AudioItem ai = null;
                if (playlist.isValidIndex(position)) {
                    ai = playlist.getItem(position);
                }

                if (ai == null) {
                    Toast.makeText(Audio551493.this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                    return;
                }

                // Live streams cannot become a sound; the message again names the requested type.
                if (ai.trackType.isLiveStream()) {
                    CharSequence message = getString(R.string.unable_to_set_live_stream,
                            getSoundTypeName(soundType));
                    Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                    return;
                }

                // A ringtone needs a phone radio, while notification and alarm sounds are allowed
                // on any device.
                if (!isPhoneCapable() && soundType == RingtoneManager.TYPE_RINGTONE) {
                    // Can't set ringtone on a device without phone
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    return;
                }

                // SetRingtoneService receives the item, the playlist folder and the
                // RingtoneManager type; its result broadcasts go to SetRingtoneReceiver.
                Intent intent = new Intent(this, SetRingtoneService.class);
                intent.putExtra("com.mivorio.dev413647.app993834.SetRingtoneService.AUDIO_ITEM", ai);
                intent.putExtra("com.mivorio.dev413647.app993834.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                intent.putExtra("com.mivorio.dev413647.app993834.SetRingtoneService.RINGTONE_TYPE", soundType);
                startService(intent);
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            // No external storage mounted so we can't set the sound
            CharSequence message = getString(R.string.unable_to_set_no_external_storage,
                    getSoundTypeName(soundType));
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Accepts only RingtoneManager's ringtone, notification and alarm types. Passing a menu group
     * such as 3 throws IllegalArgumentException, so callers must map groups to sound types first.
     */
    private String getSoundTypeName(int soundType)
    {
        int res;
        switch (soundType) {
            case RingtoneManager.TYPE_RINGTONE: res = R.string.ringtone; break;
            case RingtoneManager.TYPE_NOTIFICATION: res = R.string.notification_sound; break;
            case RingtoneManager.TYPE_ALARM: res = R.string.alarm_sound; break;
            default: throw new IllegalArgumentException("Invalid type: " + soundType);
        }
        return getString(res);
    }

    private boolean canWriteSettings()
    {
        // From API 23 writing system settings is a special permission granted on a settings
        // screen; earlier versions grant it with the manifest, so true is returned.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        } else {
            return true;
        }
    }

    private boolean isPhoneCapable()
    {
        TelephonyManager tm = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as phone-capable; only PHONE_TYPE_NONE, as on a
        // Wi-Fi-only tablet, counts as not capable.
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private void requestWriteSettingsWithPermission(int ringtoneType, int position)
    {
        // The pending fields survive the trip to the settings screen, where onActivityResult picks
        // them up.
        pendingRequest = ringtoneType;
        pendingTrack = position;
        String message = getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener okListener = new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        // Opens the system screen where the user grants write-settings access for
                        // this package; the result returns with REQUEST_CODE_PERMISSION.
                        Intent gotoSettings = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        gotoSettings.setData(Uri.parse("package:com.mivorio.dev413647.app993834"));
                        startActivityForResult(gotoSettings, REQUEST_CODE_PERMISSION);
                        // Continue on in onActivityResult()
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingRequest = -1;
                        pendingTrack = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
        {
            @Override
            public void onCancel(DialogInterface dialog)
            {
                pendingRequest = -1;
                pendingTrack = -1;
            }
        };
        showConfirmDialog(message, okListener, cancelListener);
    }

    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener)
    {
        // One click listener serves both buttons and tells them apart by the which argument;
        // dismissing with back goes to the cancel listener.
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    private void showToast(String text)
    {
        // Null or empty text shows nothing.
        if (text == null || text.length() <= 0) {
            return;
        }
        if (toast == null) {
            toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
        }
        if (toast != null) {
            toast.setText(text);
            toast.show();
        }
    }

    private void startRefreshAnimation()
    {
        boolean needSpinner = true;
        // With the refresh item present its action view is expanded; otherwise the request is
        // remembered in startProgressWhenReady for onCreateOptionsMenu.
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            needSpinner = false;
        }
        startProgressWhenReady = needSpinner;
    }

    private void stopRefreshAnimation()
    {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        // Clearing the flag keeps a menu rebuilt later from starting the spinner again.
        startProgressWhenReady = false;
    }

    private void expandPlaylist()
    {
        Intent i = new Intent("com.mivorio.dev413647.app993834.Audio551493.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio551493_PlaylistManager.class);
        // The manager is seeded with an empty playlist carrying the same key, load mode, stored
        // modes and owner as the directly built one; the four resource ids tell it what to expand.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.key = "Audio551493/playlist_993834_413647_551493";
        builder.loadMode = Playlist.LoadMode.AUTOMATIC;
        builder.playbackOrder = getPlaybackOrder();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = getClass().getName();
        // The seed playlist is handed over before startService so the manager has it when the
        // EXPAND request runs.
        Audio551493_PlaylistManager.setCurrentPlaylist(builder.build());
        i.putExtra("com.mivorio.dev413647.app993834.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio551493_track_files);
        i.putExtra("com.mivorio.dev413647.app993834.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio551493_track_titles);
        i.putExtra("com.mivorio.dev413647.app993834.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio551493_track_descriptions);
        i.putExtra("com.mivorio.dev413647.app993834.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio551493_track_types);
        i.putExtra("com.mivorio.dev413647.app993834.PlaylistManager.extra.FILENAME", "Audio551493_playlist.json");
        // The manager is asked to save after expanding, which is why the EXPANDED branch of the
        // receiver does not save again.
        i.putExtra("com.mivorio.dev413647.app993834.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(i);
        startRefreshAnimation();
    }

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.mivorio.dev413647.app993834.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.mivorio.dev413647.app993834.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.mivorio.dev413647.app993834.Audio551493.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Update the service only if it has no playlist or the same one
                final boolean updateService = audioService != null && (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().matches(playlist));
                // Capture initial playback modes
                final Playlist.RepeatMode repeatMode = getRepeatMode();
                final Playlist.PlaybackOrder playbackOrder = getPlaybackOrder();
                Playlist master = Audio551493_PlaylistManager.getCurrentPlaylist();
                if (master != null) {
                    playlist = master;
                    playlist.repeatMode = repeatMode;
                    playlist.playbackOrder = playbackOrder;
                    // Make sure the current track and state is correct
                    syncPlayer(playlist);

                    refreshList();

                    updateModeIcons();

                    // Save the playlist state
                    savePlaylistToFile();

                    if (updateService) {
                        // Make sure service is updated with the new playlist
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }

                    refreshPlaybackUi();
                    // After the refresh, a service paused on this list restarts the blink.
                    if (audioService != null && isPlayingCurrentPlaylist()
                            && audioService.getState() == AudioService.PlayerState.Paused) {
                        startBlink();
                    }
                }
            } else if ("com.mivorio.dev413647.app993834.Audio551493.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Master playlist not loaded so expand it
                expandPlaylist();
            } else if ("com.mivorio.dev413647.app993834.Audio551493.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Update the service only if it has no playlist or the same one
                final boolean updateService = audioService != null && (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().matches(playlist));
                // Capture initial playback modes
                final Playlist.RepeatMode repeatMode = getRepeatMode();
                final Playlist.PlaybackOrder playbackOrder = getPlaybackOrder();
                Playlist master = Audio551493_PlaylistManager.getCurrentPlaylist();
                if (master != null) {
                    playlist = master;
                    playlist.repeatMode = repeatMode;
                    playlist.playbackOrder = playbackOrder;

                    // Make sure the current track and state is correct
                    syncPlayer(playlist);

                    refreshList();

                    updateModeIcons();

                    if (updateService) {
                        // Make sure service is updated with the new playlist
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                // The spinner stops whether or not a master playlist was available.
                stopRefreshAnimation();
            } else if ("com.mivorio.dev413647.app993834.Audio551493.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.mivorio.dev413647.app993834.Audio551493.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.mivorio.dev413647.app993834.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // valueOf throws for an unknown status name; only ERROR_EXPANDING affects the
                    // UI, by stopping the spinner.
                    PlaylistStatus statusEnum = PlaylistStatus.valueOf(status);
                    switch (statusEnum) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;

                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;

                        default:
                            break;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            // Every player broadcast is ignored while the service is on another playlist,
            // including errors.
            if (!isPlayingCurrentPlaylist()) {
                // Not playing this playlist
                return;
            }

            if ("com.mivorio.dev413647.app993834.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.mivorio.dev413647.app993834.extra.STATE");
                intent.getIntExtra("com.mivorio.dev413647.app993834.extra.PLAYER_TYPE", 0);
                // valueOf turns the state extra into the enum; a missing or unknown extra makes it
                // throw.
                AudioService.PlayerState playerState = AudioService.PlayerState.valueOf(state);
                switch (playerState) {
                    // Preparing shows the pause button and the service's title, stops the blink
                    // and zeroes the progress display.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitleText(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        // Stop the blinking
                        stopBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;

                    case Stopped:
                        resetProgress();
                        updatePlayPauseButtons(false);
                        stopBlink();
                        // If the current title isn't "No Track", clear it
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitleText("");
                        }
                        break;

                    case Playing:
                        // A full refresh sets the duration and restarts the one-second progress
                        // loop.
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        // Stop the blinking
                        stopBlink();
                        break;

                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlink();
                        break;

                    default:
                        break;
                }
                // Update list icons
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev413647.app993834.broadcast.POSITION_CHANGED".equals(action)) {
                // Update seekbar progress
                if (seekBar != null) {
                    // A missing position extra reads as 0.
                    int position = intent.getIntExtra("com.mivorio.dev413647.app993834.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            } else if ("com.mivorio.dev413647.app993834.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Show the current track title
                String text = intent.getStringExtra("com.mivorio.dev413647.app993834.extra.NOW_PLAYING_TEXT");
                // Empty text shows no_track. While the service is stopped and the title is
                // something other than no_track, the new text is replaced by blank, so a stopped
                // player shows a blank title.
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else if (audioService != null && audioService.getState() == AudioService.PlayerState.Stopped &&
                        statusText != null && !statusText.equals(getString(R.string.no_track))) {
                    text = "";
                }
                setTrackTitleText(text);
            } else if ("com.mivorio.dev413647.app993834.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.mivorio.dev413647.app993834.broadcast.ERROR".equals(action)) {
                // Error messages replace the title; a missing message leaves it as it was.
                String message = intent.getStringExtra("com.mivorio.dev413647.app993834.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitleText(message);
                }
            }
        }
    }

    /**
     * Reconciles the cache records for every playlist track, on a worker thread. It reads the
     * activity's playlist and services directly, which is why onStop cancels it.
     */
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean>
    {
        Audio551493 activity;

        @Override
        protected Boolean doInBackground(Void... params)
        {
            boolean changed = false;
            if (activity.playlist != null && activity.audioCacheService != null) {
                // Both cache policies are read once per run: caching off makes every downloaded
                // record count as missing, and offline downloads off leaves queued items alone.
                boolean storageOk = CachePolicy.isCachingEnabled();
                boolean allowDownloads = CachePolicy.isOfflineDownloadEnabled();
                if (activity.audioService != null) {
                    boolean playerActive = activity.playlist.matches(activity.audioService.getPlaylist());
                    // When the player is on another playlist, current is computed against
                    // AudioItem.empty(), and the playing-state block below is skipped anyway
                    // because playerActive is false.
                    AudioItem serviceItem = playerActive ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int size = activity.playlist.size();
                    for (int i = 0; i < size; i++) {
                        // Checking isCancelled on each track lets a cancel from onStop end the
                        // loop early.
                        if (isCancelled()) {
                            break;
                        }

                        AudioItem ai = activity.playlist.getItem(i);
                        if (ai == null) {
                            continue;
                        }

                        String key = ai.uri;
                        boolean current = ai.sameAs(serviceItem);
                        if (activity.audioCacheService.isTracked(key)) {
                            CacheItem item = activity.audioCacheService.getItem(key);
                            // Check if cache file was deleted
                            if (item.downloaded) {
                                boolean ok = storageOk && activity.isCachedFileAvailable(key);
                                if (!ok) {
                                    activity.audioCacheService.setItemCached(key, false);
                                    changed = true;
                                }
                            } else if (item.state == CacheItem.CacheState.DOWNLOADED) {
                                boolean ok = storageOk && activity.isCachedFileAvailable(key);
                                if (ok) {
                                    activity.audioCacheService.setItemCached(key, true);
                                } else {
                                    activity.audioCacheService.updateStatus(key, CacheItem.CacheState.NONE);
                                }
                                changed = true;
                            }

                            // Check if download is still active
                            CacheItem.CacheState state = item.state;
                            // Queued items restart their download when downloads are allowed and
                            // the track is downloadable and not live.
                            if (allowDownloads && state == CacheItem.CacheState.QUEUED) {
                                if (ai.isDownloadable() && !ai.trackType.isLiveStream()) {
                                    activity.audioCacheService.downloadFile(ai.uri);
                                }
                            } else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
                                if (!playerActive || !current) {
                                    activity.audioCacheService.updateStatus(key, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                        }

                        // Check if this track is playing or paused
                        if (playerActive && current) {
                            CacheItem.CacheState state;
                            if (activity.audioService.isPlaying()) {
                                state = activity.audioService.isStreaming() ?
                                        CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING;
                            } else if (activity.audioService.isPaused()) {
                                state = CacheItem.CacheState.PAUSED;
                            } else {
                                // No state update
                                continue;
                            }
                            activity.audioCacheService.updateStatus(key, state);
                            changed = true;
                        }
                    }
                } else {
                    // Without a player only the file checks run; no playing state is changed.
                    int size = activity.playlist.size();
                    for (int i = 0; i < size; i++) {
                        if (isCancelled()) {
                            break;
                        }

                        AudioItem ai = activity.playlist.getItem(i);
                        if (ai == null) {
                            continue;
                        }

                        String key = ai.uri;
                        if (activity.audioCacheService.isTracked(key)) {
                            CacheItem item = activity.audioCacheService.getItem(key);
                            // Check if cache file was deleted
                            if (item.downloaded) {
                                boolean ok = storageOk && activity.isCachedFileAvailable(key);
                                if (!ok) {
                                    activity.audioCacheService.setItemCached(key, false);
                                    changed = true;
                                }
                            } else if (item.state == CacheItem.CacheState.DOWNLOADED) {
                                boolean ok = storageOk && activity.isCachedFileAvailable(key);
                                if (ok) {
                                    activity.audioCacheService.setItemCached(key, true);
                                } else {
                                    activity.audioCacheService.updateStatus(key, CacheItem.CacheState.NONE);
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }
            // True when any record was changed, which decides whether the rows are redrawn.
            return changed;
        }

        @Override
        protected void onCancelled()
        {
        }

        @Override
        protected void onPostExecute(Boolean changed)
        {
            // Runs on the main thread; rows are redrawn only for an uncancelled run that changed
            // something.
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
