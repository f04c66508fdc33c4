/*
 * Binds a Playlist to a RecyclerView, one row per item, inflated from the given layout. Taps and
 * long-press menus are passed to the two listeners with the row's adapter position. A bind shows
 * the title, or the uri when the title is empty, and hides an empty description. It picks the
 * status icon from the playlist's current index and player state, or else from the cache map
 * registered as "audio_cache.dat". Nothing is stored between binds, so rows change only when
 * rebound, for example through setPlaylist or a notify call.
 */
package com.elravia.super_music_touer_el_jana;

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
 * Shows a playlist's tracks, one row each: title, description and a status icon (playing or
 * paused on the current row, else downloaded or downloading). Each bind reads fresh state.
 */
public class AudioListAdapter extends RecyclerView.Adapter<AudioListAdapter.Holder> {

  /** Told of a tap on a row. */
  public interface OnTrackClickListener {
    /**
     * position can be RecyclerView.NO_POSITION (-1) when the row is not bound to an adapter
     * position.
     */
    void onTrackClicked(int position);
  }

  /** Fills the context menu of a long-pressed row. */
  public interface ContextMenuListener {
    /**
     * position can be NO_POSITION, as in onTrackClicked.
     */
    void onCreateTrackContextMenu(ContextMenu menu, int position);
  }

  /** A row's views. */
  public static class Holder extends RecyclerView.ViewHolder {
    final TextView title, description;
    final ImageView status;

    Holder(View itemView) {
      super(itemView);
      // The row layout must contain views with the ids row_title, row_description and row_status.
      title = (TextView) itemView.findViewById(R.id.row_title);
      description = (TextView) itemView.findViewById(R.id.row_description);
      status = (ImageView) itemView.findViewById(R.id.row_status);
    }
  }

  private final LayoutInflater inflater;
  private final OnTrackClickListener click;
  private final ContextMenuListener menu;
  private final int rowLayoutResId;
  /**
   * May be null; getItemCount then returns 0, so onBindViewHolder is never called without a
   * playlist.
   */
  private Playlist playlist;

  /** playlist may be null: the list is then empty. */
  public AudioListAdapter(Context ctx, OnTrackClickListener click, ContextMenuListener menu, Playlist playlist,
      int rowLayoutResId) {
    this.inflater = LayoutInflater.from(ctx);
    this.click = click;
    this.menu = menu;
    this.playlist = playlist;
    this.rowLayoutResId = rowLayoutResId;
  }

  /** Shows another playlist. */
  public void setPlaylist(Playlist playlist) {
    this.playlist = playlist;
    // Every row is rebound, because the item count and contents can differ completely.
    notifyDataSetChanged();
  }

  /** The AudioItem at position, or null. */
  public Object getItem(int position) {
    return playlist == null ? null : playlist.getItem(position);
  }

  @Override
  public int getItemCount() {
    return playlist == null ? 0 : playlist.size();
  }

  @Override
  public Holder onCreateViewHolder(ViewGroup parent, int viewType) {
    final Holder holder = new Holder(inflater.inflate(rowLayoutResId, parent, false));
    holder.itemView.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // The position is read at tap time, not when the holder is created, because holders are
        // reused for other positions.
        click.onTrackClicked(holder.getAdapterPosition());
      }
    });
    holder.itemView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
      @Override
      public void onCreateContextMenu(ContextMenu m, View v, ContextMenu.ContextMenuInfo info) {
        // The position is read when the menu opens, for the same reason as for taps.
        menu.onCreateTrackContextMenu(m, holder.getAdapterPosition());
      }
    });
    return holder;
  }

  @Override
  public void onBindViewHolder(Holder holder, int position) {
    // No null check on playlist is needed here, since getItemCount returns 0 for a null playlist.
    AudioItem item = playlist.getItem(position);
    if (item == null) {
      // A null item leaves the row's views as they were.
      return;
    }
    holder.title.setText(TextUtils.isEmpty(item.title) ? item.uri : item.title);
    holder.description.setText(item.description);
    holder.description.setVisibility(TextUtils.isEmpty(item.description) ? View.GONE : View.VISIBLE);
    int icon = statusIcon(position, item);
    // Without clearing the drawable, a reused row could keep the previous row's icon.
    if (icon == 0) {
      holder.status.setImageDrawable(null);
      holder.status.setVisibility(View.GONE);
    } else {
      holder.status.setImageResource(icon);
      holder.status.setVisibility(View.VISIBLE);
    }
  }

  /** The row's status icon, or 0: the player's state on the current row, else the cache state. */
  private int statusIcon(int position, AudioItem item) {
    // On the current row, Playing or Preparing shows play and Paused shows pause. Stopped falls
    // through to the cache state, like every other row.
    if (position == playlist.getCurrentIndex()) {
      switch (playlist.playerState) {
        case Playing:
        case Preparing:
          return android.R.drawable.ic_media_play;
        case Paused:
          return android.R.drawable.ic_media_pause;
        default:
          break;
      }
    }
    // This is the same cache file name AudioService reads. When no map is registered under it, no
    // row shows a cache icon.
    AudioCacheMap cache = AudioCacheService.getCache("audio_cache.dat");
    if (cache == null) {
      return 0;
    }
    CacheItem cached = cache.getItem(item.uri);
    // The saved flag wins over the status: a saved item shows "done" whatever its status.
    if (cached.saved || cached.status == CacheItem.Status.DOWNLOADED) {
      return android.R.drawable.stat_sys_download_done;
    }
    // Every status other than DOWNLOADED, QUEUED and DOWNLOADING on an unsaved item gives no icon.
    if (cached.status == CacheItem.Status.QUEUED || cached.status == CacheItem.Status.DOWNLOADING) {
      return android.R.drawable.stat_sys_download;
    }
    return 0;
  }
}
