package com.bramemex.rhomairamamp3;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Shows a playlist's tracks, one row each from the screen's row layout: title and description,
 * the current track in bold on a highlighted background. A click on a row goes to the click
 * listener; a long press opens the row's context menu, which the context-menu listener fills.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.RowHolder> {

  public interface TrackClickListener {
    void onTrackClick(int position);
  }

  public interface TrackContextMenuListener {
    void onCreateTrackContextMenu(ContextMenu menu, int position);
  }

  private final TrackClickListener clickListener;
  private final TrackContextMenuListener contextMenuListener;
  private final int rowLayout;
  private final int currentColor;
  private Playlist playlist;

  public PlaylistAdapter(Context context, TrackClickListener clickListener,
      TrackContextMenuListener contextMenuListener, Playlist playlist, int rowLayout) {
    this.clickListener = clickListener;
    this.contextMenuListener = contextMenuListener;
    this.playlist = playlist;
    this.rowLayout = rowLayout;
    currentColor = ThemeUtils.resolveColor(context, R.attr.colorControlHighlight);
  }

  public void setPlaylist(Playlist playlist) {
    this.playlist = playlist;
    notifyDataSetChanged();
  }

  /** The AudioItem of a row, or null when there is no such row. */
  public Object getItem(int position) {
    return playlist != null ? playlist.getItem(position) : null;
  }

  @Override
  public int getItemCount() {
    return playlist != null ? playlist.size() : 0;
  }

  @Override
  public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
    return new RowHolder(LayoutInflater.from(parent.getContext()).inflate(rowLayout, parent, false));
  }

  @Override
  public void onBindViewHolder(RowHolder holder, int position) {
    AudioItem item = playlist.getItem(position);
    boolean current = playlist.isCurrentIndex(position);
    holder.title.setText(item.title);
    holder.title.setTypeface(null, current ? Typeface.BOLD : Typeface.NORMAL);
    holder.description.setText(item.description);
    holder.itemView.setBackgroundColor(current ? currentColor : Color.TRANSPARENT);
  }

  class RowHolder extends RecyclerView.ViewHolder
      implements View.OnClickListener, View.OnCreateContextMenuListener {
    final TextView title;
    final TextView description;

    RowHolder(View row) {
      super(row);
      title = (TextView) row.findViewById(R.id.row_title);
      description = (TextView) row.findViewById(R.id.row_description);
      row.setOnClickListener(this);
      row.setOnCreateContextMenuListener(this);
    }

    @Override
    public void onClick(View view) {
      clickListener.onTrackClick(getAdapterPosition());
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View view,
        ContextMenu.ContextMenuInfo menuInfo) {
      contextMenuListener.onCreateTrackContextMenu(menu, getAdapterPosition());
    }
  }
}
