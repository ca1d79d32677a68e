/*
 * Binds a Playlist to RecyclerView rows and passes row gestures back out as track indexes. Each
 * row is inflated from the layout id given to the constructor, and its holder looks up the title,
 * description and state views once. Binding reads the track, the playlist's current index and its
 * player state, so the state icons change only when rows are rebound. Clicks and context menus go
 * to two listeners, either of which may be null.
 */
package com.telsaria.ayanakamura.ladot.musicfrench.ayanakamura.mp3.newsong.ayanakamura;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * Shows a playlist's tracks in the screen's row layout: title and description, with the current
 * track marked by the playlist's player state. A tap selects a track; a long press opens the
 * screen's context menu for it.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.TrackViewHolder> {
    /**
     * Called with the row's adapter position, which is also the track's index in the playlist.
     */
    public interface PlaylistItemListener {
        void onTrackSelected(int trackIndex);
    }

    /**
     * Lets the owner fill the context menu built for the row at trackIndex.
     */
    public interface PlaylistContextListener {
        void onCreateTrackContextMenu(ContextMenu menu, int trackIndex);
    }

    private final LayoutInflater inflater;
    private final PlaylistItemListener itemListener;
    private final PlaylistContextListener contextListener;
    private final int rowLayout;
    /**
     * Not final, because setPlaylist swaps it; null means the list shows no rows.
     */
    private Playlist playlist;

    public PlaylistAdapter(Context context, PlaylistItemListener itemListener, PlaylistContextListener contextListener, Playlist playlist, int rowLayout) {
        this.inflater = LayoutInflater.from(context);
        this.itemListener = itemListener;
        this.contextListener = contextListener;
        this.playlist = playlist;
        this.rowLayout = rowLayout;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // Every row is rebound, since the new playlist may differ in both length and content.
        notifyDataSetChanged();
    }

    public AudioItem getItem(int position) {
        return (playlist != null) ? playlist.getItem(position) : null;
    }

    @Override
    public int getItemCount() {
        // With no playlist the count is 0, so onBindViewHolder, which reads playlist without a
        // check, is never reached.
        return (playlist != null) ? playlist.getCount() : 0;
    }

    @Override
    public TrackViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because the RecyclerView adds the row itself; the parent is passed
        // so the row's layout params are resolved against it.
        return new TrackViewHolder(inflater.inflate(rowLayout, parent, false));
    }

    @Override
    public void onBindViewHolder(TrackViewHolder holder, int position) {
        AudioItem item = playlist.getItem(position);
        holder.title.setText(item.title);
        holder.description.setText(item.description);
        // A null or empty description is hidden with GONE, so it takes no space in the row.
        holder.description.setVisibility(((item.description != null) && (item.description.length() > 0)) ? View.VISIBLE : View.GONE);
        if (playlist.isCurrentIndex(position)) {
            holder.state.setVisibility(View.VISIBLE);
            // Preparing shares the playing icon, and any other state falls to the stopped icon.
            switch (playlist.playerState) {
                case Playing:
                case Preparing:
                    holder.state.setImageResource(R.drawable.ic_state_playing);
                    break;
                case Paused:
                    holder.state.setImageResource(R.drawable.ic_state_paused);
                    break;
                default:
                    holder.state.setImageResource(R.drawable.ic_state_stopped);
                    break;
            }
        } else {
            // INVISIBLE rather than GONE keeps the icon's space, so titles line up in every row.
            holder.state.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * An inner class, so its handlers read the adapter's listeners directly.
     */
    class TrackViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnCreateContextMenuListener {
        final TextView title;
        final TextView description;
        final ImageView state;

        TrackViewHolder(View row) {
            super(row);
            title = (TextView) row.findViewById(R.id.row_title);
            description = (TextView) row.findViewById(R.id.row_description);
            state = (ImageView) row.findViewById(R.id.row_state);
            row.setOnClickListener(this);
            row.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View view) {
            if (itemListener != null) {
                // The position is read when the tap happens, so it reflects changes made since the
                // row was bound.
                itemListener.onTrackSelected(getAdapterPosition());
            }
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
            if (contextListener != null) {
                contextListener.onCreateTrackContextMenu(menu, getAdapterPosition());
            }
        }
    }
}
