/*
 * Shows a playlist's track titles in a RecyclerView, one padded TextView per row, and marks the
 * current track with a play or pause icon based on the hosting activity's player state. Each row
 * reports taps and context menu creation to its listener using the position saved in the row's
 * holder when it was last bound. setPlaylist swaps in new data and redraws every row.
 */
package com.melnolin.hasansadik;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.TypedValue;
import android.view.ContextMenu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

public class TrackAdapter extends RecyclerView.Adapter<TrackAdapter.TrackHolder>
{
  interface OnItemClickListener
  {
    void onItemClicked(int position);
  }

  interface OnTrackContextMenuListener
  {
    void onCreateTrackContextMenu(ContextMenu menu, int position);
  }

  static final class TrackHolder extends RecyclerView.ViewHolder
  {
    final TextView titleView;
    /**
     * Set in onBindViewHolder; the click and menu listeners read it, so a recycled view reports
     * the row it currently shows.
     */
    int position;

    TrackHolder(TextView titleView)
    {
      super(titleView);
      this.titleView = titleView;
    }
  }

  private final Context context;
  private final OnItemClickListener clickListener;
  private final OnTrackContextMenuListener contextMenuListener;
  /**
   * Must not be null, since getItemCount and onBindViewHolder call into it.
   */
  private Playlist playlist;

  TrackAdapter(Context context, OnItemClickListener clickListener,
      OnTrackContextMenuListener contextMenuListener, Playlist playlist)
  {
    this.context = context;
    this.clickListener = clickListener;
    this.contextMenuListener = contextMenuListener;
    this.playlist = playlist;
  }

  void setPlaylist(Playlist playlist)
  {
    this.playlist = playlist;
    // Rebinds every visible row, which also refreshes the current-track icon.
    notifyDataSetChanged();
  }

  AudioItem getItem(int position)
  {
    return playlist.getItem(position);
  }

  @Override
  public int getItemCount()
  {
    return playlist.size();
  }

  @Override
  public TrackHolder onCreateViewHolder(ViewGroup parent, int viewType)
  {
    TextView view = new TextView(context);
    // Converts 16 dp to pixels for the screen density, e.g. 32 px at density 2.
    int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16,
        context.getResources().getDisplayMetrics());
    view.setPadding(padding, padding, padding, padding);
    // Measured in sp, so the text follows the user's font size setting.
    view.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
    view.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
        ViewGroup.LayoutParams.WRAP_CONTENT));

    final TrackHolder holder = new TrackHolder(view);

    view.setOnClickListener(new View.OnClickListener()
    {
      @Override
      public final void onClick(View v)
      {
        clickListener.onItemClicked(holder.position);
      }
    });

    // A long press opens the activity's context menu for this row.
    view.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener()
    {
      @Override
      public final void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
      {
        // Passes the row position saved at bind time rather than asking the view for its position.
        contextMenuListener.onCreateTrackContextMenu(menu, holder.position);
      }
    });

    return holder;
  }

  @Override
  public void onBindViewHolder(TrackHolder holder, int position)
  {
    holder.position = position;
    // The position must be within the playlist, since getItem returns null for an out-of-range
    // position.
    holder.titleView.setText(playlist.getItem(position).title);
    // The context must be an Audio573048 instance; any other context makes this cast throw
    // ClassCastException.
    AudioService.PlayerState state = ((Audio573048) context).getPlayerState();
    // An icon id of 0 means no icon. Only the current row gets one: ic_media_play while Playing,
    // ic_media_pause while Paused, and none in any other state.
    int icon = !playlist.isCurrentIndex(position) ? 0
        : state == AudioService.PlayerState.Playing ? android.R.drawable.ic_media_play
        : state == AudioService.PlayerState.Paused ? android.R.drawable.ic_media_pause : 0;
    holder.titleView.setCompoundDrawablesWithIntrinsicBounds(icon, 0, 0, 0);
  }
}
