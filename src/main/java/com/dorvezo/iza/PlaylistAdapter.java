/*
 * Binds a Playlist to RecyclerView rows: getItemCount and getItem read the playlist field,
 * onBindViewHolder fills each RowHolder, and each holder forwards taps and context-menu requests
 * to the two listeners with its row's adapter position. setPlaylist swaps the playlist and rebinds
 * every row, and a null playlist shows an empty list.
 */
package com.dorvezo.iza;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Shows a playlist's tracks, one row each: title, description and, on the current row, the
 * player state. A tap reports the row to the TrackClickListener; a long press opens the row's
 * context menu, which the ContextMenuListener fills.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.RowHolder> {
    private final LayoutInflater inflater;
    private final TrackClickListener trackClickListener;
    private final ContextMenuListener contextMenuListener;
    private final int rowLayout;
    /**
     * The only mutable state, replaced through setPlaylist; null means no rows.
     */
    private Playlist playlist;

    public PlaylistAdapter(Context context, TrackClickListener trackClickListener,
                           ContextMenuListener contextMenuListener, Playlist playlist, int rowLayout) {
        this.inflater = LayoutInflater.from(context);
        this.trackClickListener = trackClickListener;
        this.contextMenuListener = contextMenuListener;
        this.playlist = playlist;
        this.rowLayout = rowLayout;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // The whole list is rebound, since the old and new playlists are not compared row by row.
        notifyDataSetChanged();
    }

    /** Null without a playlist or for a position out of range. */
    public AudioItem getItem(int position) {
        return playlist == null ? null : playlist.getItem(position);
    }

    @Override
    public int getItemCount() {
        return playlist == null ? 0 : playlist.size();
    }

    @Override
    public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new RowHolder(inflater.inflate(rowLayout, parent, false));
    }

    @Override
    public void onBindViewHolder(RowHolder holder, int position) {
        AudioItem item = getItem(position);
        // Only reached when getItemCount is above 0, which needs a non-null playlist.
        boolean current = playlist.isCurrentIndex(position);
        holder.title.setText(item == null ? null : item.title);
        holder.description.setText(item == null ? null : item.description);
        // Only the current row shows the state, the player state's enum name such as "Playing";
        // other rows clear the text and hide the view, so a recycled holder keeps no earlier row's
        // state.
        holder.state.setText(current ? playlist.playerState.name() : null);
        holder.state.setVisibility(current ? View.VISIBLE : View.GONE);
        holder.itemView.setActivated(current);
    }

    class RowHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener, View.OnCreateContextMenuListener {
        final TextView title, description, state;

        RowHolder(View view) {
            super(view);
            title = view.findViewById(R.id.row_title);
            description = view.findViewById(R.id.row_description);
            state = view.findViewById(R.id.row_state);
            view.setOnClickListener(this);
            view.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View view) {
            // getAdapterPosition gives the row's position at the time of the tap, which is
            // NO_POSITION (-1) while the list is being updated; the listener receives it
            // unchanged.
            trackClickListener.onTrackSelected(getAdapterPosition());
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
            // Same position rule as onClick; the listener adds the menu items itself.
            contextMenuListener.onCreateTrackContextMenu(menu, getAdapterPosition());
        }
    }

    public interface TrackClickListener {
        void onTrackSelected(int position);
    }

    public interface ContextMenuListener {
        void onCreateTrackContextMenu(ContextMenu menu, int position);
    }
}
