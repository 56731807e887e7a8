/*
 * Binds a Playlist to RecyclerView rows. getItemCount and onBindViewHolder read tracks from the
 * playlist field, and a CacheSource, when set, supplies each track's cache status by uri. Both
 * setters swap their source and call notifyDataSetChanged, so every visible row is rebound. Each
 * RowHolder registers itself as its row's click and context menu listener and reports
 * getAdapterPosition to the adapter's listeners, either of which may be null.
 */
package com.mivorio.dev603083.app646781;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * One row per track of the playlist: its title (bold for the current track) and its status in
 * the episode cache. A tap reports the row to the ItemClickListener; a long press lets the
 * ContextMenuListener fill the row's context menu.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.RowHolder> {

	public interface ItemClickListener {
		void onItemClick(int itemIndex);
	}

	public interface ContextMenuListener {
		void onCreateItemContextMenu(ContextMenu menu, int position);
	}

	private final Context context;
	private final ItemClickListener itemClickListener;
	private final ContextMenuListener contextMenuListener;
	/**
	 * Public and assignable. Writing it directly skips the notifyDataSetChanged that setPlaylist
	 * does.
	 */
	public Playlist playlist;
	private CacheSource cacheStore;

	public PlaylistAdapter(Context context, ItemClickListener itemClickListener, ContextMenuListener contextMenuListener, Playlist playlist, CacheSource cacheStore) {
		this.context = context;
		this.itemClickListener = itemClickListener;
		this.contextMenuListener = contextMenuListener;
		this.playlist = playlist;
		this.cacheStore = cacheStore;
	}

	public void setPlaylist(Playlist playlist) {
		this.playlist = playlist;
		notifyDataSetChanged();
	}

	public void setCacheStore(CacheSource cacheStore) {
		this.cacheStore = cacheStore;
		notifyDataSetChanged();
	}

	@Override
	public int getItemCount() {
		// A null playlist gives zero rows, so onBindViewHolder, which does not check for null, is
		// not reached then.
		return playlist != null ? playlist.getTrackCount() : 0;
	}

	@Override
	public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		View view = LayoutInflater.from(context).inflate(R.layout.playlist_row, parent, false);
		return new RowHolder(view);
	}

	@Override
	public void onBindViewHolder(RowHolder holder, int position) {
		// position is both the row index and the index into the playlist's tracks.
		AudioItem item = playlist.getTrack(position);
		holder.titleView.setText(item.title);
		// Set on every bind because holders are recycled; without the NORMAL branch, a row that
		// was once bold would stay bold for another track.
		holder.titleView.setTypeface(null, playlist.isCurrentIndex(position) ? Typeface.BOLD : Typeface.NORMAL);
		// Starts empty so that no cacheStore, a null status or a hidden status all leave the
		// status line blank.
		String status = "";
		if (cacheStore != null) {
			// Looked up by the track's uri, so two tracks with the same uri show the same status.
			CacheItem.CacheStatus cacheStatus = cacheStore.getStatus(item.uri);
			// NONE, STOPPED and READY show an empty line, as on the episode screen.
			if (cacheStatus != null && cacheStatus != CacheItem.CacheStatus.NONE
					&& cacheStatus != CacheItem.CacheStatus.STOPPED && cacheStatus != CacheItem.CacheStatus.READY) {
				status = cacheStatus.getLabel(context);
			}
		}
		holder.statusView.setText(status);
		// GONE rather than INVISIBLE, so a row without a status takes no space for that line.
		holder.statusView.setVisibility(status.length() > 0 ? View.VISIBLE : View.GONE);
	}

	class RowHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnCreateContextMenuListener {
		final TextView titleView;
		final TextView statusView;

		RowHolder(View view) {
			super(view);
			titleView = view.findViewById(R.id.row_title);
			statusView = view.findViewById(R.id.row_status);
			view.setOnClickListener(this);
			view.setOnCreateContextMenuListener(this);
		}

		@Override
		public void onClick(View view) {
			if (itemClickListener != null) {
				// getAdapterPosition can be RecyclerView.NO_POSITION (-1) while the row is being
				// removed; the listener gets that value unchanged.
				itemClickListener.onItemClick(getAdapterPosition());
			}
		}

		@Override
		public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
			if (contextMenuListener != null) {
				// Uses the same position rule as onClick, so the menu refers to the row that was
				// long-pressed.
				contextMenuListener.onCreateItemContextMenu(menu, getAdapterPosition());
			}
		}
	}
}
