/*
 * Builds the launcher list by resolving each id in PLAYLIST_TITLES, in order. A tap starts the
 * activity at the same index in PLAYLIST_ACTIVITIES. The two arrays are parallel, so adding a
 * screen means appending to both at the same position.
 */
package com.jalterix.meditasimusikaudio;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/** Launcher: lists the ten playlist screens and opens the tapped one. */
public class HomeActivity extends ActionBarListDashboardActivity {

	/** The screens, in ascending number order. */
	static final Class<?>[] PLAYLIST_ACTIVITIES = {
			Audio186874.class,
			Audio186876.class,
			Audio186877.class,
			Audio186878.class,
			Audio186879.class,
			Audio186897.class,
			Audio186899.class,
			Audio186900.class,
			Audio186902.class,
			Audio186903.class
	};

	/** Titles of the screens, matching PLAYLIST_ACTIVITIES. */
	static final int[] PLAYLIST_TITLES = {
			R.string.Audio186874_activity_title,
			R.string.Audio186876_activity_title,
			R.string.Audio186877_activity_title,
			R.string.Audio186878_activity_title,
			R.string.Audio186879_activity_title,
			R.string.Audio186897_activity_title,
			R.string.Audio186899_activity_title,
			R.string.Audio186900_activity_title,
			R.string.Audio186902_activity_title,
			R.string.Audio186903_activity_title
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setToolbarTitle(R.string.app_name);
		// Titles are resolved to strings up front because the ArrayAdapter displays the String
		// array it is given.
		String[] titles = new String[PLAYLIST_TITLES.length];
		for (int i = 0; i < titles.length; i++) {
			titles[i] = getString(PLAYLIST_TITLES[i]);
		}
		// home_list must exist in R.layout.home, the layout supplied by setContentView below.
		ListView list = (ListView) findViewById(R.id.home_list);
		list.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, titles));
		// The activity itself is the listener, through the onItemClick override below.
		list.setOnItemClickListener(this);
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.home);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// The row position indexes PLAYLIST_ACTIVITIES directly; for example, tapping the third
		// row (position 2) opens Audio186877.
		startActivity(new Intent(this, PLAYLIST_ACTIVITIES[position]));
	}
}
