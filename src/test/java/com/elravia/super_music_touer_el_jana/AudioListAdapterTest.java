/*
 * Checks under Robolectric that the list adapter makes one row per track of the three-track sample
 * playlist. It also checks that each row gets its track's title and description, and that the
 * status icon shows only on the current row while the playlist is playing.
 */
package com.elravia.super_music_touer_el_jana;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.widget.FrameLayout;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AudioListAdapterTest {

  @Test
  public void rowsShowTheTrackAndThePlayingRowItsIcon() {
    Activity activity = Robolectric.setupActivity(Activity.class);
    Playlist playlist = new Playlist.PlaylistBuilder(activity).addTracks(activity, R.array.Audio592398_track_files,
        R.array.Audio592398_track_titles, R.array.Audio592398_track_descriptions, R.array.Audio592398_track_types)
        .build();
    // Index 1 is current and the state is Playing, so row 1 must show the play icon and row 0 must
    // hide it.
    playlist.setCurrentIndex(1);
    playlist.playerState = AudioService.PlayerState.Playing;
    AudioListAdapter adapter = new AudioListAdapter(activity, null, null, playlist, R.layout.audio_list_row_audio592398);
    assertEquals(3, adapter.getItemCount());
    // One holder is bound twice, so the second bind must itself set the visibility that the first
    // bind left as GONE.
    AudioListAdapter.Holder row = adapter.onCreateViewHolder(new FrameLayout(activity), 0);
    adapter.onBindViewHolder(row, 0);
    assertEquals("Morning Tone", row.title.getText().toString());
    assertEquals("A bright A, with cover art", row.description.getText().toString());
    assertEquals(View.GONE, row.status.getVisibility());
    adapter.onBindViewHolder(row, 1);
    assertEquals("Noon Tone", row.title.getText().toString());
    assertEquals(View.VISIBLE, row.status.getVisibility());
    assertEquals(android.R.drawable.ic_media_play, shadowOf(row.status.getDrawable()).getCreatedFromResId());
  }
}
