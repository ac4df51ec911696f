/*
 * Shows a Playlist in a RecyclerView with one row per track. It reads the size, the tracks and the
 * current index straight from the playlist object it holds. Rows use the platform's simple
 * activated list layout, and binding fills each row's text and marks the current track's row as
 * activated. RowHolder is an inner class, so it can reach the adapter's two listeners and passes
 * them its own adapter position on a tap or a long-press.
 */
package com.mivorio.dev230101.app311123;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Shows a playlist one row a track, the current track marked as activated. A tap on a row and a
 * long-press (its context menu) are handed to the listeners with the row's position.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.RowHolder> {

    public interface OnItemClickListener {
        void onItemClick(int position);
    }

    public interface OnItemContextMenuListener {
        void onCreateItemContextMenu(ContextMenu menu, int position);
    }

    private final LayoutInflater inflater;
    private final OnItemClickListener clickListener;
    private final OnItemContextMenuListener contextMenuListener;
    /**
     * Null shows an empty list; changes to the playlist's tracks or current index appear only when
     * rows are rebound, as setPlaylist does through notifyDataSetChanged.
     */
    private Playlist playlist;

    public PlaylistAdapter(Context context, OnItemClickListener clickListener,
                           OnItemContextMenuListener contextMenuListener, Playlist playlist) {
        this.inflater = LayoutInflater.from(context);
        this.clickListener = clickListener;
        this.contextMenuListener = contextMenuListener;
        this.playlist = playlist;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        notifyDataSetChanged();
    }

    /**
     * The track at that position, or null when there is none.
     */
    public AudioItem getItem(int position) {
        return (playlist != null ? playlist.getItem(position) : null);
    }

    @Override
    public int getItemCount() {
        return (playlist != null ? playlist.size() : 0);
    }

    @Override
    public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View row = inflater.inflate(android.R.layout.simple_list_item_activated_1, parent, false);
        return new RowHolder(row);
    }

    @Override
    public void onBindViewHolder(RowHolder holder, int position) {
        AudioItem item = getItem(position);
        String text = "";
        if (item != null) {
            // A null or empty title falls back to the uri, so a track with title "" still shows a
            // non-blank row.
            text = (item.title != null && item.title.length() > 0 ? item.title : item.uri);
        }
        holder.titleView.setText(text);
        // Activated is set both ways on every bind because rows are recycled, and a reused row
        // would otherwise keep the mark of the track it showed before.
        holder.itemView.setActivated(playlist != null && position == playlist.getCurrentIndex());
    }

    class RowHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener, View.OnCreateContextMenuListener {
        final TextView titleView;

        RowHolder(View row) {
            super(row);
            this.titleView = row.findViewById(android.R.id.text1);
            row.setOnClickListener(this);
            // Makes the row long-clickable; the menu's choices reach the activity's
            // onContextItemSelected.
            row.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View view) {
            if (clickListener != null) {
                // getAdapterPosition can be RecyclerView.NO_POSITION (-1) while the row is being
                // removed, so listeners must check it; getItem returns null for it.
                clickListener.onItemClick(getAdapterPosition());
            }
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
            if (contextMenuListener != null) {
                contextMenuListener.onCreateItemContextMenu(menu, getAdapterPosition());
            }
        }
    }
}
