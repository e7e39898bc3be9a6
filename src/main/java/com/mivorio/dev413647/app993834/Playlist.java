/*
 * Holds an ordered track list with a current index, and moves through it in sequential or shuffled
 * play order under a repeat mode. PlaylistBuilder gathers tracks from parallel string arrays,
 * reading each PLAYLIST entry over HTTP as an .m3u-style list of addresses. build() then copies
 * the builder's settings into a new Playlist, and cancel(), which can come from another thread, is
 * checked between entries and lines. PlaylistFile loads and saves one Playlist as JSON in the
 * app's files directory, writing a .tmp file and renaming it onto the target. The navigation
 * methods share currentIndex and shuffleOrder: trackAt() maps a play-order position to a track
 * index and draws a new shuffle whenever the stored one no longer covers the list.
 */
package com.mivorio.dev413647.app993834;

import android.content.Context;
import android.content.res.Resources;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * An ordered list of tracks with a current track, a playback order and a repeat mode. A playlist
 * is identified by its id (the builder's key, "folder/name"); its folder holds its asset tracks.
 */
public class Playlist {

    public enum PlaybackOrder { SEQUENTIAL, SHUFFLE }

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    /** Why the playlist moves on: a user's request, or the end of the current track. */
    public enum AdvanceReason { MANUAL, TRACK_COMPLETED }

    /** How a list is built: AUTOMATIC lists come from the app's resources (a saved copy keeps its mode). */
    public enum LoadMode { AUTOMATIC }

    /**
     * Matched against the lower-cased address with any query cut off; a match makes a playlist
     * entry DOWNLOAD, and anything else becomes STREAM.
     */
    private static final String[] DOWNLOADABLE_EXTENSIONS = {".mp3", ".ogg", ".wav", ".m4a", ".aac", ".flac", ".opus"};

    /**
     * Also the key that matches() compares. The folder is derived from it once, in the
     * constructor, so assigning a new id later leaves folder unchanged.
     */
    public String id;
    public String title;
    public String folder;
    public String creator;
    public String info;
    public String annotation;
    public String image;
    public String ownerClassName;
    public LoadMode loadMode = LoadMode.AUTOMATIC;
    public PlaybackOrder playbackOrder = PlaybackOrder.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public AudioService.PlayerState playerState = AudioService.PlayerState.Stopped;

    /**
     * Both builders in this file pass a list of their own, so a builder that keeps adding tracks
     * does not change a playlist it has already built.
     */
    private final List<AudioItem> items;
    /**
     * Either -1 (no current track) or a valid index: setCurrentIndex maps anything out of range to
     * -1, and next/previous store only indexes returned by trackAt.
     */
    private int currentIndex = -1;
    /** Indexes in shuffled play order, or null until shuffle() runs. */
    private int[] shuffleOrder;

    Playlist(String id, String title, List<AudioItem> items) {
        this.id = id;
        this.title = title;
        this.items = items;
        // The folder is the part of the id before the first slash. A null id, an id without a
        // slash, or one starting with a slash gives an empty folder; for example, "rain/Night"
        // gives "rain" and "/x" gives "".
        int slash = id == null ? -1 : id.indexOf('/');
        this.folder = slash > 0 ? id.substring(0, slash) : "";
    }

    public int size() {
        return items.size();
    }

    public AudioItem getItem(int index) {
        // Out-of-range indexes, -1 included, return null instead of throwing.
        return isValidIndex(index) ? items.get(index) : null;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public String getUri(int index) {
        AudioItem item = getItem(index);
        return item == null ? null : item.uri;
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int index) {
        // An index outside the list clears the current track rather than being kept.
        currentIndex = isValidIndex(index) ? index : -1;
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    public boolean isCurrentIndex(int index) {
        // The -1 check keeps "no current track" from matching, even when asked about -1 while
        // currentIndex is -1.
        return index != -1 && index == currentIndex;
    }

    public int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            // Tracks are compared with AudioItem.sameAs, and the first match wins when a track
            // appears twice.
            if (items.get(i).sameAs(item)) {
                return i;
            }
        }
        return -1;
    }

    public int indexOfUri(String uri) {
        for (int i = 0; i < items.size(); i++) {
            // Addresses are compared exactly, and the first of duplicate addresses wins.
            if (items.get(i).uri.equals(uri)) {
                return i;
            }
        }
        return -1;
    }

    /** The same logical list: the same id, whatever its tracks and position. */
    public boolean matches(Playlist other) {
        return other != null && id != null && id.equals(other.id);
    }

    /** The same list with the same tracks in the same order, on the same current track. */
    public boolean isIdentical(Playlist other) {
        if (other == this) {
            return true;
        }
        // The cheap checks on id, length and current index run first, before the tracks are
        // compared pair by pair.
        if (!matches(other) || other.size() != size() || other.currentIndex != currentIndex) {
            return false;
        }
        for (int i = 0; i < items.size(); i++) {
            if (!items.get(i).sameAs(other.items.get(i))) {
                return false;
            }
        }
        return true;
    }

    /** True when the other list plays in this list's shuffled order already. */
    public boolean sharesShuffleWith(Playlist other) {
        // A list that has never shuffled shares an order with nothing, because a null shuffleOrder
        // answers false.
        return other != null && shuffleOrder != null && Arrays.equals(shuffleOrder, other.shuffleOrder);
    }

    /**
     * Called before playlists are compared. Comparisons read only ids and track addresses, which
     * never change once a list is built, so there is nothing to settle first.
     */
    public static void prepareCompare() {
    }

    /** Draws a new shuffled order that starts with the current track, so it keeps playing. */
    public void shuffle() {
        // Every index except the current one is shuffled, and the current one is then put in front
        // so that play position 0 is the playing track. For example, with 4 tracks and current 2,
        // [0,1,3] might shuffle to [3,0,1], giving [2,3,0,1]. With no current track, all indexes
        // are shuffled.
        List<Integer> order = new ArrayList<>();
        for (int i = 0; i < items.size(); i++) {
            if (i != currentIndex) {
                order.add(i);
            }
        }
        Collections.shuffle(order);
        if (isValidIndex(currentIndex)) {
            order.add(0, currentIndex);
        }
        // Kept as an int array so sharesShuffleWith can compare orders with Arrays.equals.
        shuffleOrder = new int[order.size()];
        for (int i = 0; i < shuffleOrder.length; i++) {
            shuffleOrder[i] = order.get(i);
        }
    }

    /** The index of the track at a position in play order. */
    private int trackAt(int position) {
        if (playbackOrder == PlaybackOrder.SHUFFLE) {
            // A missing order, or one drawn for a different number of tracks, is redrawn here
            // around the current track, so positions worked out before this call may now point
            // elsewhere.
            if (shuffleOrder == null || shuffleOrder.length != items.size()) {
                shuffle();
            }
            // The position must lie in 0..size-1, and next, previous and currentPosition stay
            // within that range.
            return shuffleOrder[position];
        }
        return position;
    }

    /** The position of the current track in play order, -1 when there is none. */
    private int currentPosition() {
        // Scans play order for the current track; in the order [2,3,0,1] with current 2 this gives
        // 0. With no valid current track the result is -1, which makes next() start at position 0.
        for (int position = 0; isValidIndex(currentIndex) && position < items.size(); position++) {
            if (trackAt(position) == currentIndex) {
                return position;
            }
        }
        return -1;
    }

    /**
     * Moves to the next track in play order. At the end of a track, ONE_TRACK repeats it; at the
     * end of the list, ALL_TRACKS starts again. Returns false when there is no next track.
     */
    public boolean next(AdvanceReason reason) {
        if (items.isEmpty()) {
            return false;
        }
        // Under ONE_TRACK, the end of a track leaves currentIndex unchanged but still returns
        // true, so the caller replays it. A MANUAL skip ignores ONE_TRACK.
        if (reason == AdvanceReason.TRACK_COMPLETED && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex)) {
            return true;
        }
        // With no current track this gives -1 + 1 = 0, the first track in play order. For example,
        // with 3 tracks played in sequence and current 2, the position is 3, which is not below 3,
        // so ALL_TRACKS wraps to 0 and the other modes return false.
        int position = currentPosition() + 1;
        if (position >= items.size()) {
            if (repeatMode != RepeatMode.ALL_TRACKS) {
                return false;
            }
            position = 0;
        }
        currentIndex = trackAt(position);
        return true;
    }

    /** Moves to the previous track in play order; ALL_TRACKS goes from the first to the last. */
    public boolean previous() {
        if (items.isEmpty()) {
            return false;
        }
        // With no current track this gives -2: it wraps to the last position under ALL_TRACKS, and
        // otherwise returns false.
        int position = currentPosition() - 1;
        if (position < 0) {
            if (repeatMode != RepeatMode.ALL_TRACKS) {
                return false;
            }
            position = items.size() - 1;
        }
        currentIndex = trackAt(position);
        return true;
    }

    /** True when a list names a playlist entry, which must be expanded into its tracks. */
    public static boolean isExpandable(Context context, int typesResId, int filesResId) {
        Resources resources = context.getResources();
        String[] types = resources.getStringArray(typesResId);
        String[] files = resources.getStringArray(filesResId);
        // Stops at the shorter array, so a type with no file beside it is not counted.
        for (int i = 0; i < types.length && i < files.length; i++) {
            if (AudioItem.TrackType.fromName(types[i]) == AudioItem.TrackType.PLAYLIST) {
                return true;
            }
        }
        return false;
    }

    /**
     * Builds a playlist: the screens fill it from their resources, the playlist managers expand it,
     * reading each playlist entry (an .m3u file at an address) into its tracks.
     */
    public static class PlaylistBuilder {
        /**
         * PENDING until addTracks starts, RUNNING while it expands, then DONE, FAILED or
         * CANCELLED. The field is volatile so that a cancel() from another thread is seen by the
         * loops.
         */
        private enum State { PENDING, RUNNING, DONE, FAILED, CANCELLED }

        public String key;
        public LoadMode loadMode = LoadMode.AUTOMATIC;
        public PlaybackOrder playbackOrder = PlaybackOrder.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public String ownerClassName;
        public String creator;
        public String info;
        public String annotation;
        public String image;

        private String title;
        /**
         * Filled by fromResources and addTracks; build() copies it, so the builder can be built
         * again.
         */
        private final List<AudioItem> tracks = new ArrayList<>();
        private volatile State state = State.PENDING;

        public PlaylistBuilder(Context context) {
            // The title defaults to the app name. key stays null until the caller sets it, which
            // leaves the playlist's folder empty.
            this.title = context.getString(R.string.app_name);
        }

        public PlaylistBuilder(String id, String title) {
            this.key = id;
            this.title = title;
        }

        /** Adds the tracks named by four parallel string-arrays as they stand, unexpanded. */
        public PlaylistBuilder fromResources(Context context, int filesResId, int titlesResId, int descriptionsResId, int typesResId) {
            Resources resources = context.getResources();
            String[] files = resources.getStringArray(filesResId);
            String[] titles = resources.getStringArray(titlesResId);
            String[] descriptions = resources.getStringArray(descriptionsResId);
            String[] types = resources.getStringArray(typesResId);
            // The files array sets the count, and entry() turns missing titles, descriptions or
            // types into empty strings.
            for (int i = 0; i < files.length; i++) {
                tracks.add(new AudioItem(files[i], entry(titles, i), entry(descriptions, i),
                        AudioItem.TrackType.fromName(entry(types, i))));
            }
            return this;
        }

        /**
         * Adds the tracks, reading each playlist entry into the tracks it lists. A playlist that
         * cannot be read fails the whole expansion; cancel() stops it between entries and lines.
         */
        public PlaylistBuilder addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            // A cancelled builder does nothing. Calling this again after DONE or FAILED sets
            // RUNNING again and appends more tracks.
            if (state == State.CANCELLED) {
                return this;
            }
            state = State.RUNNING;
            try {
                // The state is read again for each entry, so a cancel() stops the loop between
                // entries.
                for (int i = 0; i < files.length && state == State.RUNNING; i++) {
                    AudioItem.TrackType type = AudioItem.TrackType.fromName(entry(types, i));
                    if (type == AudioItem.TrackType.PLAYLIST) {
                        // For a playlist entry, the file is the list's address. Its description is
                        // given to every track the list names, and its title is not used.
                        readPlaylist(files[i], entry(descriptions, i));
                    } else {
                        tracks.add(new AudioItem(files[i], entry(titles, i), entry(descriptions, i), type));
                    }
                }
                // Only a state that is still RUNNING becomes DONE, so a cancel during the loop
                // stays CANCELLED.
                if (state == State.RUNNING) {
                    state = State.DONE;
                }
            } catch (IOException e) {
                e.printStackTrace();
                // A read failure marks FAILED (unless cancelled) so that build() returns null;
                // tracks already added stay in the builder.
                if (state == State.RUNNING) {
                    state = State.FAILED;
                }
            }
            return this;
        }

        private void readPlaylist(String address, String description) throws IOException {
            // A malformed address throws MalformedURLException, an IOException, which fails the
            // whole expansion.
            URL base = new URL(address);
            HttpURLConnection connection = (HttpURLConnection) base.openConnection();
            // 15-second connect and read timeouts bound how long a single entry can block.
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8))) {
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    throw new IOException("HTTP " + connection.getResponseCode() + " for " + address);
                }
                String line;
                String entryTitle = null;
                // Reads until the end of the list or a cancel; a cancel returns normally with the
                // tracks read so far.
                while (state == State.RUNNING && (line = reader.readLine()) != null) {
                    line = line.trim();
                    // An #EXTINF line gives the title for the next address line, taken as the text
                    // after its first comma: "#EXTINF:123,Morning Show" gives "Morning Show".
                    if (line.startsWith("#EXTINF:")) {
                        int comma = line.indexOf(',');
                        entryTitle = comma >= 0 ? line.substring(comma + 1).trim() : null;
                    } else if (line.length() > 0 && !line.startsWith("#")) {
                        // Relative lines resolve against the list's own address, so a line "a.mp3"
                        // in a list stored in some folder points to a.mp3 in that same folder.
                        String uri = new URL(base, line).toString();
                        // Without a usable title, the last path segment of the address is used.
                        // The title is reset afterwards so that it applies to one entry only.
                        if (entryTitle == null || entryTitle.length() == 0) {
                            entryTitle = uri.substring(uri.lastIndexOf('/') + 1);
                        }
                        tracks.add(new AudioItem(uri, entryTitle, description, typeOfEntry(uri)));
                        entryTitle = null;
                    }
                }
            } finally {
                connection.disconnect();
            }
        }

        /** An entry that names an audio file can be downloaded; anything else is a live stream. */
        private static AudioItem.TrackType typeOfEntry(String uri) {
            // Lower-cased with Locale.ROOT so that matching does not depend on the device
            // language. The query is cut off so that "x.mp3?token=1" still counts as .mp3.
            String path = uri.toLowerCase(Locale.ROOT);
            int query = path.indexOf('?');
            if (query >= 0) {
                path = path.substring(0, query);
            }
            for (String extension : DOWNLOADABLE_EXTENSIONS) {
                if (path.endsWith(extension)) {
                    return AudioItem.TrackType.DOWNLOAD;
                }
            }
            return AudioItem.TrackType.STREAM;
        }

        private static String entry(String[] values, int index) {
            // A missing or short array yields an empty string instead of throwing.
            return values != null && index < values.length ? values[index] : "";
        }

        /** The playlist, or null when the expansion failed or was cancelled. */
        public Playlist build() {
            // A builder that is still PENDING or RUNNING builds with the tracks gathered so far.
            if (state == State.CANCELLED || state == State.FAILED) {
                return null;
            }
            // The tracks are copied so that later additions to the builder do not reach this
            // playlist.
            Playlist playlist = new Playlist(key, title, new ArrayList<>(tracks));
            playlist.loadMode = loadMode;
            playlist.playbackOrder = playbackOrder;
            playlist.repeatMode = repeatMode;
            playlist.ownerClassName = ownerClassName;
            playlist.creator = creator;
            playlist.info = info;
            playlist.annotation = annotation;
            playlist.image = image;
            return playlist;
        }

        /**
         * Only sets the flag: a running addTracks stops at its next entry or line, and build()
         * then returns null.
         */
        public void cancel() {
            state = State.CANCELLED;
        }

        public boolean isPending() {
            return state == State.PENDING;
        }

        public boolean isRunning() {
            return state == State.RUNNING;
        }

        public boolean isCancelled() {
            return state == State.CANCELLED;
        }
    }

    /** A playlist kept as a JSON file in the app's files; lastModified is the file's time. */
    public static class PlaylistFile {
        public enum State { PENDING, LOADING, SAVING, DONE, FAILED, CANCELLED }

        /**
         * Volatile so that the read loop in load() sees a cancel set from another thread. start()
         * and finish() leave CANCELLED in place.
         */
        public volatile State state = State.PENDING;
        public long lastModified;
        private Playlist playlist;

        public PlaylistFile() {
        }

        public PlaylistFile(Playlist playlist) {
            this.playlist = playlist;
        }

        public void load(Context context, String name) throws IOException {
            File file = new File(context.getFilesDir(), name);
            // A missing file throws before the state changes, so the state stays as it was, for
            // example PENDING.
            if (!file.isFile()) {
                throw new FileNotFoundException(file.getPath());
            }
            start(State.LOADING);
            StringBuilder text = new StringBuilder();
            try (Reader reader = new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8)) {
                char[] buffer = new char[4096];
                // Reads in 4096-character chunks and checks for a cancel before each one.
                for (int count; state == State.LOADING && (count = reader.read(buffer)) != -1; ) {
                    text.append(buffer, 0, count);
                }
                // A cancelled load parses nothing, leaves playlist as it was, and returns
                // normally.
                if (state == State.LOADING) {
                    playlist = fromJson(new JSONObject(text.toString()));
                    lastModified = file.lastModified();
                    finish(State.DONE);
                }
            } catch (IOException | JSONException | RuntimeException e) {
                finish(State.FAILED);
                throw e instanceof IOException ? (IOException) e : new IOException("Unreadable playlist " + name, e);
            }
        }

        public void save(Context context, String name) throws IOException {
            start(State.SAVING);
            File file = new File(context.getFilesDir(), name);
            // Writing name.tmp first means the target file is replaced only by the rename, after
            // the whole text has been written.
            File temporary = new File(context.getFilesDir(), name + ".tmp");
            try (Writer writer = new OutputStreamWriter(new FileOutputStream(temporary), StandardCharsets.UTF_8)) {
                writer.write(toJson(playlist).toString());
            } catch (IOException | JSONException | RuntimeException e) {
                temporary.delete();
                finish(State.FAILED);
                throw e instanceof IOException ? (IOException) e : new IOException("Unable to write playlist " + name, e);
            }
            // A failed rename deletes the temporary file and reports failure.
            if (!temporary.renameTo(file)) {
                temporary.delete();
                finish(State.FAILED);
                throw new IOException("Unable to write playlist " + name);
            }
            // Records the time of the file just written, as load() does.
            lastModified = file.lastModified();
            finish(State.DONE);
        }

        public Playlist getPlaylist(Context context) {
            return playlist;
        }

        private void start(State running) {
            if (state != State.CANCELLED) {
                state = running;
            }
        }

        private void finish(State result) {
            if (state != State.CANCELLED) {
                state = result;
            }
        }

        public boolean isCancelled() {
            return state == State.CANCELLED;
        }

        public boolean hasFailed() {
            return state == State.FAILED;
        }

        public boolean isRunning() {
            return state == State.LOADING || state == State.SAVING;
        }

        public boolean isPending() {
            return state == State.PENDING;
        }

        /**
         * Enums are stored by name() so that fromJson can restore them with valueOf. org.json's
         * put drops a key whose value is null, and text() reads a missing key back as null, so
         * null fields round-trip.
         */
        private static JSONObject toJson(Playlist playlist) throws JSONException {
            JSONObject json = new JSONObject();
            json.put("id", playlist.id);
            json.put("title", playlist.title);
            json.put("creator", playlist.creator);
            json.put("info", playlist.info);
            json.put("annotation", playlist.annotation);
            json.put("image", playlist.image);
            json.put("owner", playlist.ownerClassName);
            json.put("loadMode", playlist.loadMode.name());
            json.put("playbackOrder", playlist.playbackOrder.name());
            json.put("repeatMode", playlist.repeatMode.name());
            // The shuffle order is not saved, so a loaded list draws a new one when shuffled play
            // first needs it.
            json.put("currentIndex", playlist.currentIndex);
            JSONArray tracks = new JSONArray();
            for (AudioItem item : playlist.items) {
                JSONObject track = new JSONObject();
                track.put("uri", item.uri);
                track.put("title", item.title);
                track.put("artist", item.artist);
                track.put("album", item.album);
                track.put("year", item.year);
                track.put("description", item.description);
                track.put("type", item.trackType.name());
                tracks.put(track);
            }
            json.put("tracks", tracks);
            return json;
        }

        private static Playlist fromJson(JSONObject json) throws JSONException {
            // tracks, uri, type, id, loadMode, playbackOrder and repeatMode are required, because
            // getString and getJSONArray throw when they are absent. The other text fields may be
            // missing.
            JSONArray tracks = json.getJSONArray("tracks");
            List<AudioItem> items = new ArrayList<>();
            for (int i = 0; i < tracks.length(); i++) {
                JSONObject track = tracks.getJSONObject(i);
                AudioItem item = new AudioItem(track.getString("uri"), text(track, "title"), text(track, "description"),
                        AudioItem.TrackType.valueOf(track.getString("type")));
                item.artist = text(track, "artist");
                item.album = text(track, "album");
                item.year = text(track, "year");
                items.add(item);
            }
            Playlist playlist = new Playlist(json.getString("id"), text(json, "title"), items);
            playlist.creator = text(json, "creator");
            playlist.info = text(json, "info");
            playlist.annotation = text(json, "annotation");
            playlist.image = text(json, "image");
            playlist.ownerClassName = text(json, "owner");
            playlist.loadMode = LoadMode.valueOf(json.getString("loadMode"));
            playlist.playbackOrder = PlaybackOrder.valueOf(json.getString("playbackOrder"));
            playlist.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
            // Goes through setCurrentIndex, so a saved index beyond the loaded tracks becomes -1,
            // and a missing one defaults to -1.
            playlist.setCurrentIndex(json.optInt("currentIndex", -1));
            return playlist;
        }

        private static String text(JSONObject json, String name) {
            // A missing key and a JSON null both read as Java null, where optString alone would
            // give an empty string.
            return json.isNull(name) ? null : json.optString(name);
        }
    }
}
