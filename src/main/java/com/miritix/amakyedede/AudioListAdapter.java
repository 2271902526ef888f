/*
 * Binds a Playlist to RecyclerView rows, reading each track from the playlist when its row is
 * bound. A new or changed playlist is shown through setPlaylist, which rebinds every row. Each
 * row's holder forwards taps and context-menu requests to the listeners given to the constructor.
 */
package com.miritix.amakyedede;

import android.content.Context;
import android.support.annotation.LayoutRes;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Shows a playlist, one row per track: the row layout's R.id.row_title and R.id.row_description
 * get the track's title and description, and the current track's row is activated (its
 * background marks it). A tap calls onTrackClicked with the row's index; a long press opens the
 * row's context menu, which onCreateTrackContextMenu fills.
 */
public class AudioListAdapter extends RecyclerView.Adapter<AudioListAdapter.TrackHolder> {

    public interface OnTrackClickListener {
        /**
         * index is the playlist index, or RecyclerView.NO_POSITION for a row being removed.
         */
        void onTrackClicked(int index);
    }

    public interface OnTrackContextMenuListener {
        void onCreateTrackContextMenu(ContextMenu menu, int position);
    }

    private final LayoutInflater inflater;
    /**
     * Both listeners are called without a null check, so both must be given.
     */
    private final OnTrackClickListener clickListener;
    private final OnTrackContextMenuListener menuListener;
    private final int rowLayout;
    private Playlist playlist;

    /**
     * playlist may be null (an empty list).
     */
    public AudioListAdapter(Context context, OnTrackClickListener clickListener,
                            OnTrackContextMenuListener menuListener, Playlist playlist,
                            @LayoutRes int rowLayout) {
        this.inflater = LayoutInflater.from(context);
        this.clickListener = clickListener;
        this.menuListener = menuListener;
        this.playlist = playlist;
        this.rowLayout = rowLayout;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // Redraws every row, which also moves the activated mark to the playlist's current track.
        notifyDataSetChanged();
    }

    /**
     * The track at the index, or null when the list holds none there.
     */
    public AudioItem getItem(int index) {
        return playlist != null ? playlist.getItem(index) : null;
    }

    @Override
    public int getItemCount() {
        return playlist != null ? playlist.getCount() : 0;
    }

    @Override
    public TrackHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new TrackHolder(inflater.inflate(rowLayout, parent, false));
    }

    @Override
    public void onBindViewHolder(TrackHolder holder, int position) {
        AudioItem item = getItem(position);
        // A null item (no track at the index) clears the row's text instead of throwing.
        holder.title.setText(item != null ? item.title : null);
        String description = item != null ? item.description : null;
        holder.description.setText(description);
        // Empty or missing descriptions are hidden with GONE, not INVISIBLE, so such rows take
        // only the title's height.
        holder.description.setVisibility(description != null && description.length() > 0
                ? View.VISIBLE : View.GONE);
        // playlist is not null-checked here: a null playlist makes getItemCount 0, so no row is
        // bound then.
        holder.itemView.setActivated(playlist.isCurrentIndex(position));
    }

    /**
     * Not static, so it reaches the adapter's listeners.
     */
    class TrackHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener, View.OnCreateContextMenuListener {
        final TextView title;
        final TextView description;

        TrackHolder(View row) {
            super(row);
            title = row.findViewById(R.id.row_title);
            description = row.findViewById(R.id.row_description);
            row.setOnClickListener(this);
            row.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View v) {
            // getAdapterPosition gives the row's current index even after insertions or removals
            // that have not been laid out yet.
            clickListener.onTrackClicked(getAdapterPosition());
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View v,
                                        ContextMenu.ContextMenuInfo menuInfo) {
            menuListener.onCreateTrackContextMenu(menu, getAdapterPosition());
        }
    }
}
