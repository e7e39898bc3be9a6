/*
 * Binds a Playlist to RecyclerView rows, reading the size and items from it on every bind, so
 * setPlaylist() only swaps the reference and refreshes. Each TrackHolder passes taps to the
 * ItemClickListener with the adapter position and builds the long-press menu: the screen's own
 * items come first through ContextMenuCreator, then the shared actions. Each action is added with
 * its constant as the group id and the track index as the item id, so whatever handles the
 * selected MenuItem can read both back.
 */
package com.mivorio.dev413647.app993834;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Shows a playlist one row per track: title, description and a mark on the current track. A tap
 * plays the track; a long press opens the track's context menu, which holds the screen's items
 * and the cache and playback items every screen handles (group = action, item id = track index).
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.TrackHolder> {

    public interface ItemClickListener {
        void onItemClick(int position);
    }

    public interface ContextMenuCreator {
        void onCreateItemContextMenu(ContextMenu menu, int playlistIndex);
    }

    /**
     * Handlers tell the actions apart by these group ids, so the values must stay distinct from
     * each other.
     */
    static final int DOWNLOAD_AND_PLAY = 11;
    static final int DOWNLOAD = 12;
    static final int CANCEL_DOWNLOAD = 13;
    static final int PLAY = 14;
    static final int PAUSE = 16;
    static final int STOP = 17;
    static final int RESTART = 18;
    static final int DELETE_FROM_CACHE = 19;

    private final Context context;
    private final ItemClickListener clickListener;
    private final ContextMenuCreator menuCreator;
    /**
     * The layout must contain views with the ids title, description and playing, which TrackHolder
     * looks up.
     */
    private final int rowLayout;
    private Playlist playlist;

    public PlaylistAdapter(Context context, ItemClickListener clickListener, ContextMenuCreator menuCreator,
                           Playlist playlist, int rowLayout) {
        this.context = context;
        this.clickListener = clickListener;
        this.menuCreator = menuCreator;
        this.playlist = playlist;
        this.rowLayout = rowLayout;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        notifyDataSetChanged();
    }

    public AudioItem getItem(int position) {
        return playlist == null ? null : playlist.getItem(position);
    }

    @Override
    public int getItemCount() {
        return playlist == null ? 0 : playlist.size();
    }

    @Override
    public TrackHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new TrackHolder(LayoutInflater.from(context).inflate(rowLayout, parent, false));
    }

    @Override
    public void onBindViewHolder(TrackHolder holder, int position) {
        // Relies on position lying within the current playlist, which getItemCount reports.
        AudioItem item = getItem(position);
        holder.title.setText(item.title);
        holder.description.setText(item.description);
        // INVISIBLE rather than GONE keeps the row the same size whether or not its track is
        // current.
        holder.playing.setVisibility(playlist.isCurrentIndex(position) ? View.VISIBLE : View.INVISIBLE);
    }

    class TrackHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnCreateContextMenuListener {
        final TextView title;
        final TextView description;
        final View playing;

        TrackHolder(View row) {
            super(row);
            title = row.findViewById(R.id.title);
            description = row.findViewById(R.id.description);
            playing = row.findViewById(R.id.playing);
            row.setOnClickListener(this);
            row.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View view) {
            // The position is read at tap time, so a row removed since it was bound reports
            // NO_POSITION and the tap is ignored.
            int position = getAdapterPosition();
            if (position != RecyclerView.NO_POSITION) {
                clickListener.onItemClick(position);
            }
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
            int index = getAdapterPosition();
            if (index == RecyclerView.NO_POSITION) {
                return;
            }
            // Screen items come first, cache items follow only for downloadable tracks that are
            // not live, and the playback items are added for every track.
            menuCreator.onCreateItemContextMenu(menu, index);
            AudioItem item = getItem(index);
            if (item != null && item.isDownloadable() && !item.trackType.isLiveStream()) {
                menu.add(DOWNLOAD_AND_PLAY, index, 0, R.string.audio_context_menu_download_and_play);
                menu.add(DOWNLOAD, index, 0, R.string.audio_context_menu_download);
                menu.add(CANCEL_DOWNLOAD, index, 0, R.string.audio_context_menu_cancel_download);
                menu.add(DELETE_FROM_CACHE, index, 0, R.string.audio_context_menu_delete_from_cache);
            }
            menu.add(PLAY, index, 0, R.string.audio_context_menu_play);
            menu.add(PAUSE, index, 0, R.string.audio_context_menu_pause);
            menu.add(STOP, index, 0, R.string.audio_context_menu_stop);
            menu.add(RESTART, index, 0, R.string.audio_context_menu_restart);
        }
    }
}
