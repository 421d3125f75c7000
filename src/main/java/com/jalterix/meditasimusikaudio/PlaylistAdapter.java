/*
 * Turns a Playlist into RecyclerView rows. getItemCount and getItem read the playlist, and
 * onBindViewHolder fills each row's title, description and state icon. Each RowHolder passes taps
 * and context-menu creation to the two listeners, together with the holder's position at that
 * moment. setPlaylist swaps the data and rebinds every row. A null playlist gives zero rows, so
 * onBindViewHolder is then never called.
 */
package com.jalterix.meditasimusikaudio;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * RecyclerView rows of a playlist in display order. The current row is activated and shows the
 * playlist's playback state; taps and long-presses go to the screen with the row's position.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.RowHolder> {

	public interface ItemClickListener {
		void onItemClick(int position);
	}

	public interface ContextMenuListener {
		void onCreateContextMenu(ContextMenu menu, int position);
	}

	private final Context context;
	private final ItemClickListener itemClickListener;
	private final ContextMenuListener contextMenuListener;
	/**
	 * Inflated for every row. The layout must contain views with the ids row_state, row_title and
	 * row_description, which RowHolder looks up.
	 */
	private final int rowLayoutResId;
	/**
	 * Replaced only through setPlaylist and may be null. getItem and getItemCount both check for
	 * null before use.
	 */
	private Playlist playlist;

	public PlaylistAdapter(Context context, ItemClickListener itemClickListener, ContextMenuListener contextMenuListener, Playlist playlist, int rowLayoutResId) {
		this.context = context;
		this.itemClickListener = itemClickListener;
		this.contextMenuListener = contextMenuListener;
		this.playlist = playlist;
		this.rowLayoutResId = rowLayoutResId;
	}

	public AudioItem getItem(int position) {
		return playlist == null ? null : playlist.getItem(position);
	}

	public void setPlaylist(Playlist playlist) {
		this.playlist = playlist;
		// A full rebind is used because the new playlist may differ from the old one in size,
		// order and current index.
		notifyDataSetChanged();
	}

	@Override
	public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		// attachToRoot is false because RecyclerView adds the row view itself. The parent is still
		// passed so the row layout's layout params are applied.
		View view = LayoutInflater.from(context).inflate(rowLayoutResId, parent, false);
		return new RowHolder(view, itemClickListener, contextMenuListener);
	}

	@Override
	public void onBindViewHolder(RowHolder holder, int position) {
		AudioItem item = getItem(position);
		// A title that is null or empty shows the track_has_no_title string instead.
		if (TextUtils.isEmpty(item.title)) {
			holder.title.setText(R.string.track_has_no_title);
		} else {
			holder.title.setText(item.title);
		}
		holder.description.setText(item.description);
		// An empty description hides its view, so the row shrinks to the title alone.
		holder.description.setVisibility(TextUtils.isEmpty(item.description) ? View.GONE : View.VISIBLE);
		boolean current = playlist.isCurrentIndex(position);
		// The activated state lets the row's drawables highlight the current track. It is set on
		// every bind because a recycled row keeps its previous value.
		holder.itemView.setActivated(current);
		// 0 means no icon. Only the current row gets one: the play icon while Playing or
		// Preparing, the pause icon while Paused. For example, the current row while Stopped shows
		// none.
		int icon = 0;
		if (current) {
			switch (playlist.playbackState) {
				case Playing:
				case Preparing:
					icon = android.R.drawable.ic_media_play;
					break;
				case Paused:
					icon = android.R.drawable.ic_media_pause;
					break;
				default:
					break;
			}
		}
		// The image is cleared on every bind because a recycled holder may still show the icon of
		// its previous row.
		if (icon == 0) {
			holder.state.setImageDrawable(null);
		} else {
			holder.state.setImageResource(icon);
		}
	}

	@Override
	public int getItemCount() {
		return playlist == null ? 0 : playlist.size();
	}

	public static class RowHolder extends RecyclerView.ViewHolder {

		final ImageView state;
		final TextView title;
		final TextView description;

		RowHolder(View itemView, final ItemClickListener itemClickListener, final ContextMenuListener contextMenuListener) {
			super(itemView);
			state = (ImageView) itemView.findViewById(R.id.row_state);
			title = (TextView) itemView.findViewById(R.id.row_title);
			description = (TextView) itemView.findViewById(R.id.row_description);
			itemView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The position is read when the click happens, not captured at bind, so it
					// follows rows that moved after binding.
					itemClickListener.onItemClick(getAdapterPosition());
				}
			});
			itemView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
				@Override
				public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
					contextMenuListener.onCreateContextMenu(menu, getAdapterPosition());
				}
			});
		}
	}
}
