package com.jalterix.meditasimusikaudio;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/** Launcher: lists the ten playlist screens and opens the tapped one. */
public class HomeActivity extends ActionBarListDashboardActivity {

	/** Fully qualified class names of the screens, in ascending number order. */
	static final String[] PLAYLIST_ACTIVITIES = {
			"com.jalterix.meditasimusikaudio.Audio186874",
			"com.jalterix.meditasimusikaudio.Audio186876",
			"com.jalterix.meditasimusikaudio.Audio186877",
			"com.jalterix.meditasimusikaudio.Audio186878",
			"com.jalterix.meditasimusikaudio.Audio186879",
			"com.jalterix.meditasimusikaudio.Audio186897",
			"com.jalterix.meditasimusikaudio.Audio186899",
			"com.jalterix.meditasimusikaudio.Audio186900",
			"com.jalterix.meditasimusikaudio.Audio186902",
			"com.jalterix.meditasimusikaudio.Audio186903"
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
		String[] titles = new String[PLAYLIST_TITLES.length];
		for (int i = 0; i < titles.length; i++) {
			titles[i] = getString(PLAYLIST_TITLES[i]);
		}
		ListView list = (ListView) findViewById(R.id.home_list);
		list.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, titles));
		list.setOnItemClickListener(this);
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.home);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		startActivity(new Intent().setClassName(this, PLAYLIST_ACTIVITIES[position]));
	}
}
