/*
 * Binds each playlist item to a row from radio_playlist_item, showing its title and description
 * and painting the current item's row with the current_track color. Taps and context-menu requests
 * go to the listeners with the row's adapter position. The highlight follows currentIndex only
 * when rows are rebound, so after the current item changes the adapter must be notified, as
 * setPlaylist does for every row.
 */
package com.zensarel.KissFM.Appleton;

import android.content.Context;
import android.graphics.Color;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * A row per playlist item with its title and description, the current one marked. A tap plays the
 * row; a long press opens its context menu.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.ViewHolder> {

    interface ItemClickListener {
        void onPlaylistItemClick(int position);
    }

    interface ContextMenuListener {
        void onCreatePlaylistContextMenu(ContextMenu menu, int position);
    }

    Playlist playlist;
    private final LayoutInflater inflater;
    private final ItemClickListener itemClickListener;
    private final ContextMenuListener contextMenuListener;
    private final int currentColor;

    PlaylistAdapter(Context context, ItemClickListener itemClickListener, ContextMenuListener contextMenuListener, Playlist playlist) {
        this.inflater = LayoutInflater.from(context);
        this.itemClickListener = itemClickListener;
        this.contextMenuListener = contextMenuListener;
        this.playlist = playlist;
        this.currentColor = ContextCompat.getColor(context, R.color.current_track);
    }

    void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // Rebinds every row, which also moves the highlight to the new playlist's current item.
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        // A null playlist shows no rows.
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(inflater.inflate(R.layout.radio_playlist_item, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        // position is below getItemCount, so itemAt returns an item here.
        AudioItem item = playlist.itemAt(position);
        holder.title.setText(item.title);
        holder.description.setText(item.description);
        // Non-current rows get a transparent background, since a reused holder may still carry the
        // highlight.
        holder.itemView.setBackgroundColor(position == playlist.currentIndex() ? currentColor : Color.TRANSPARENT);
    }

    final class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnCreateContextMenuListener {
        final TextView title;
        final TextView description;

        ViewHolder(View itemView) {
            super(itemView);
            title = (TextView) itemView.findViewById(R.id.item_title);
            description = (TextView) itemView.findViewById(R.id.item_description);
            // Listeners are set once per holder; the position is read at event time because
            // holders are reused for other rows.
            itemView.setOnClickListener(this);
            itemView.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View view) {
            // getAdapterPosition is RecyclerView.NO_POSITION (-1) when the row has no position in
            // the current data, and that value is passed on as is.
            itemClickListener.onPlaylistItemClick(getAdapterPosition());
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
            contextMenuListener.onCreatePlaylistContextMenu(menu, getAdapterPosition());
        }
    }
}
