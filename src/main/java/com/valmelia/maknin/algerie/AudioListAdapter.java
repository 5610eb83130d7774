/*
 * Binds each track of a Playlist to an audio_list_item row, reading the track and the current
 * index from the playlist at bind time, so the rows change only when the adapter is refreshed, as
 * setPlaylist does in full. Taps and long presses are caught by each ViewHolder and passed on to
 * the two listeners as the row's adapter position.
 */
package com.valmelia.maknin.algerie;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Shows the tracks of a playlist, one row each with title and description and a mark on the
 * current track. A tap selects the track, a long press opens the row's context menu.
 */
public class AudioListAdapter extends RecyclerView.Adapter<AudioListAdapter.ViewHolder> {
	
	public interface OnItemSelectedListener {
		void onItemSelected(int position);
	}
	
	public interface OnItemContextMenuListener {
		void onAdapterContextMenu(ContextMenu menu, int position);
	}
	
	private final LayoutInflater inflater;
	private final OnItemSelectedListener selectedListener;
	private final OnItemContextMenuListener contextMenuListener;
	private Playlist playlist;
	
	public AudioListAdapter(Context context, OnItemSelectedListener selectedListener,
		OnItemContextMenuListener contextMenuListener, Playlist playlist) {
		this.inflater = LayoutInflater.from(context);
		this.selectedListener = selectedListener;
		this.contextMenuListener = contextMenuListener;
		this.playlist = playlist;
	}
	
	public void setPlaylist(Playlist playlist) {
		this.playlist = playlist;
		notifyDataSetChanged();
	}
	
	/** The track at position, or null. */
	public AudioItem getItem(int position) {
		return playlist == null ? null : playlist.getItem(position);
	}
	
	@Override
	public int getItemCount() {
		// A null playlist counts as empty, so no row is bound; onBindViewHolder relies on this and
		// reads the playlist without a null check.
		return playlist == null ? 0 : playlist.size();
	}
	
	@Override
	public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		return new ViewHolder(inflater.inflate(R.layout.audio_list_item, parent, false));
	}
	
	@Override
	public void onBindViewHolder(ViewHolder holder, int position) {
		AudioItem item = getItem(position);
		holder.title.setText(item.title);
		// A null or empty description is hidden with GONE so the row closes up, while the
		// current-track mark uses INVISIBLE, which keeps its space.
		boolean hasDescription = item.description != null && item.description.length() > 0;
		holder.description.setText(item.description);
		holder.description.setVisibility(hasDescription ? View.VISIBLE : View.GONE);
		holder.current.setVisibility(playlist.isCurrentIndex(position) ? View.VISIBLE : View.INVISIBLE);
	}
	
	class ViewHolder extends RecyclerView.ViewHolder
		implements View.OnClickListener, View.OnCreateContextMenuListener {
		
		final TextView title;
		final TextView description;
		final TextView current;
		
		ViewHolder(View row) {
			super(row);
			title = (TextView) row.findViewById(R.id.audio_item_title);
			description = (TextView) row.findViewById(R.id.audio_item_description);
			current = (TextView) row.findViewById(R.id.audio_item_current);
			row.setOnClickListener(this);
			row.setOnCreateContextMenuListener(this);
		}
		
		@Override
		public void onClick(View view) {
			// getAdapterPosition returns NO_POSITION (-1) while the row is being removed or before
			// a pending layout, and the listener receives it as is.
			selectedListener.onItemSelected(getAdapterPosition());
		}
		
		@Override
		public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
			contextMenuListener.onAdapterContextMenu(menu, getAdapterPosition());
		}
	}
}
