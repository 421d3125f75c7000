/*
 * Builds a real playlist from the Audio186874 resource arrays and binds it through PlaylistAdapter
 * into a RecyclerView laid out at 480 by 800. It then checks what each row shows and what its
 * listeners report. Row 0 is the current track in the paused state. Row 1 has its title blanked,
 * so the test covers the current-row marking, the pause icon, the fallback text for a missing
 * title and the hidden empty description.
 */
package com.jalterix.meditasimusikaudio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PlaylistAdapterTest {

	/**
	 * -2 matches no adapter position and is not -1 either, so a listener that never fires fails
	 * the position checks.
	 */
	private int clicked = -2;
	private ContextMenu menuSeen;
	private int menuPosition = -2;

	@Test
	public void rowsShowTheTracksAndReportTapsAndContextMenusWithTheirPosition() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		Playlist playlist = new Playlist.PlaylistBuilder(activity).fromResources(activity, R.array.Audio186874_track_files,
				R.array.Audio186874_track_titles, R.array.Audio186874_track_descriptions, R.array.Audio186874_track_types).build();
		// An empty title makes the adapter show the track_has_no_title string instead.
		playlist.getItem(1).title = "";
		playlist.setCurrentIndex(0);
		playlist.playbackState = AudioService.PlaybackState.Paused;
		RecyclerView list = new RecyclerView(activity);
		list.setLayoutManager(new LinearLayoutManager(activity));
		list.setAdapter(new PlaylistAdapter(activity, position -> clicked = position,
				(menu, position) -> { menuSeen = menu; menuPosition = position; }, playlist, R.layout.audio_list_row_audio186874));
		activity.setContentView(list);
		// An explicit measure and layout make the RecyclerView create and bind its rows; without
		// it findViewHolderForAdapterPosition returns null.
		list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 480, 800);

		View first = list.findViewHolderForAdapterPosition(0).itemView;
		View second = list.findViewHolderForAdapterPosition(1).itemView;
		assertEquals("Meditasi Pagi 186874", ((TextView) first.findViewById(R.id.row_title)).getText().toString());
		assertEquals("Nada tenang untuk pagi hari", ((TextView) first.findViewById(R.id.row_description)).getText().toString());
		assertTrue(first.isActivated());
		// getCreatedFromResId identifies the drawable by the resource it was loaded from, showing
		// that a paused current track shows the pause icon.
		assertEquals(android.R.drawable.ic_media_pause,
				shadowOf(((ImageView) first.findViewById(R.id.row_state)).getDrawable()).getCreatedFromResId());
		assertEquals(activity.getString(R.string.track_has_no_title), ((TextView) second.findViewById(R.id.row_title)).getText().toString());
		assertEquals(View.GONE, second.findViewById(R.id.row_description).getVisibility());
		assertFalse(second.isActivated());
		// Rows that are not current show no state icon at all.
		assertNull(((ImageView) second.findViewById(R.id.row_state)).getDrawable());

		second.performClick();
		assertEquals(1, clicked);
		// A concrete ContextMenuBuilder gives a menu object whose identity can be compared with
		// what the listener received.
		ContextMenu menu = new ContextMenuBuilder(activity);
		second.createContextMenu(menu);
		assertSame(menu, menuSeen);
		assertEquals(1, menuPosition);
	}
}
