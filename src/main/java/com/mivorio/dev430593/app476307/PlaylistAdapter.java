/*
 * Adapts a Playlist to a RecyclerView with one inflated row per item, and forwards row clicks and
 * context-menu requests to the two listener interfaces as adapter positions. The playlist and the
 * cache source can be swapped at any time through their setters, and each swap redraws every row.
 * A null playlist yields zero rows. Binding reads the current index and, when a cache source is
 * set, the item's cache status.
 */
package com.mivorio.dev430593.app476307;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Shows a playlist's episodes in rows of the given layout, which holds the TextViews title and
 * status. The current track's row is activated; the status shows the episode's cache status. A
 * click opens the episode, a long press builds its context menu, with the track info entry last.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

	public interface ItemClickListener {
		void onItemClick(int position);
	}

	public interface ContextMenuListener {
		void onCreateItemContextMenu(ContextMenu menu, int position);
	}

	private final Activity activity;
	private final ItemClickListener clickListener;
	private final ContextMenuListener contextMenuListener;
	private final int layoutId;
	private Playlist playlist;
	private CacheSource cacheSource;

	public PlaylistAdapter(Activity activity, ItemClickListener clickListener,
			ContextMenuListener contextMenuListener, Playlist playlist, CacheSource cacheSource, int layoutId) {
		this.activity = activity;
		this.clickListener = clickListener;
		this.contextMenuListener = contextMenuListener;
		this.playlist = playlist;
		this.cacheSource = cacheSource;
		this.layoutId = layoutId;
	}

	/**
	 * notifyDataSetChanged redraws every row, because item count, positions and the current index
	 * may all differ in the new playlist.
	 */
	public void setPlaylist(Playlist playlist) {
		this.playlist = playlist;
		notifyDataSetChanged();
	}

	/**
	 * A new cache source can change every row's status label, so all rows are rebound.
	 */
	public void setCacheSource(CacheSource cacheSource) {
		this.cacheSource = cacheSource;
		notifyDataSetChanged();
	}

	/**
	 * Returns null instead of throwing when there is no playlist or the index fails isValidIndex,
	 * so callers can pass stale positions.
	 */
	public Object getItem(int position) {
		return playlist != null && playlist.isValidIndex(position) ? playlist.getItem(position) : null;
	}

	@Override
	public int getItemCount() {
		return playlist != null ? playlist.size() : 0;
	}

	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		final View row = LayoutInflater.from(activity).inflate(layoutId, parent, false);
		// RecyclerView.ViewHolder is abstract, so an empty anonymous subclass is used.
		final RecyclerView.ViewHolder holder = new RecyclerView.ViewHolder(row) {
		};
		// Negative positions (NO_POSITION, a row being removed) are ignored.
		row.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The position is read at click time rather than captured at creation, so a
				// recycled or shifted row reports where it is now.
				int position = holder.getAdapterPosition();
				if (position >= 0) {
					clickListener.onItemClick(position);
				}
			}
		});
		row.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
			@Override
			public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
				int position = holder.getAdapterPosition();
				if (position >= 0) {
					// The listener adds its entries first, so the details entry lands after them.
					// Its item id is the position, which lets the selection handler find the row.
					contextMenuListener.onCreateItemContextMenu(menu, position);
					// Every screen shows the episode's track info for this group (6).
					menu.add(6, position, 0, R.string.audio_context_menu_details);
				}
			}
		});
		return holder;
	}

	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
		// playlist is not null-checked here; with a null playlist getItemCount returns 0, so
		// RecyclerView asks for no bindings.
		AudioItem item = playlist.getItem(position);
		View row = holder.itemView;
		row.setActivated(playlist.isCurrentIndex(position));
		((TextView) row.findViewById(R.id.title)).setText(item.title);
		// Without a cache source, the status label is the one for NONE.
		CacheItem.CacheStatus status = cacheSource != null ? cacheSource.getStatus(item.uri) : CacheItem.CacheStatus.NONE;
		TextView statusView = (TextView) row.findViewById(R.id.status);
		statusView.setText(status.getLabel(activity));
	}
}
