/*
 * Robolectric tests that start the app the way the launcher does and check the home screen. They
 * check the application class, the toolbar title, the ten list rows and their order, and the
 * activities started by a row tap and by the About menu item. They also check that the preferences
 * fragment can be hosted by a plain AppCompatActivity. launch resolves the launcher intent through
 * the package manager, so the manifest must name HomeActivity as the launcher.
 */
package com.jalterix.meditasimusikaudio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

	/**
	 * Screen suffixes in home-list order. Each one names a string resource
	 * Audio<suffix>_activity_title and an activity class Audio<suffix>.
	 */
	private static final String[] SCREENS = {
			"186874", "186876", "186877", "186878", "186879", "186897", "186899", "186900", "186902", "186903"
	};

	/** Starts the manifest's launcher activity, as the launcher does. */
	private static HomeActivity launch() {
		Application app = RuntimeEnvironment.getApplication();
		Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		assertEquals(HomeActivity.class.getName(), intent.getComponent().getClassName());
		// setup runs create, start, postCreate, resume and visible, so the toolbar menu and the
		// list adapter exist when the tests read them.
		return Robolectric.buildActivity(HomeActivity.class, intent).setup().get();
	}

	@Test
	public void appStartsAndHomeListsTheTenScreensInOrder() {
		assertTrue(RuntimeEnvironment.getApplication() instanceof AndromoApplication);
		HomeActivity home = launch();
		assertEquals(home.getString(R.string.app_name), home.getSupportActionBar().getTitle());
		ListView list = (ListView) home.findViewById(R.id.home_list);
		assertEquals(SCREENS.length, list.getAdapter().getCount());
		for (int i = 0; i < SCREENS.length; i++) {
			// Looked up by name, so the check follows the SCREENS order. A missing resource gives
			// id 0, and getString then throws.
			int titleId = home.getResources().getIdentifier("Audio" + SCREENS[i] + "_activity_title", "string", home.getPackageName());
			assertEquals(home.getString(titleId), list.getAdapter().getItem(i));
		}
	}

	@Test
	public void tappingARowStartsThatScreen() {
		HomeActivity home = launch();
		ListView list = (ListView) home.findViewById(R.id.home_list);
		for (int i = 0; i < SCREENS.length; i++) {
			// getNextStartedActivity removes each intent it returns, so every iteration checks
			// only the activity started by its own click.
			list.performItemClick(null, i, i);
			assertEquals("com.jalterix.meditasimusikaudio.Audio" + SCREENS[i],
					shadowOf(home).getNextStartedActivity().getComponent().getClassName());
		}
	}

	@Test
	public void aboutOpensFromTheMenuAndUpClosesIt() {
		HomeActivity home = launch();
		Toolbar toolbar = (Toolbar) home.findViewById(R.id.toolbar);
		assertTrue(toolbar.getMenu().performIdentifierAction(R.id.menu_about, 0));
		Intent started = shadowOf(home).getNextStartedActivity();
		assertEquals(AndromoAboutActivity.class.getName(), started.getComponent().getClassName());

		AndromoAboutActivity about = Robolectric.buildActivity(AndromoAboutActivity.class, started).setup().get();
		assertEquals(home.getString(R.string.about_dialog_title, home.getString(R.string.app_name)), about.getSupportActionBar().getTitle());
		// The up button arrives as a menu item with the id android.R.id.home.
		shadowOf(about).clickMenuItem(android.R.id.home);
		assertTrue(about.isFinishing());
	}

	@Test
	public void preferencesFragmentCanBeHosted() {
		AppCompatActivity host = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
		AndromoPreferencesFragment fragment = new AndromoPreferencesFragment();
		// commitNow attaches the fragment synchronously, so its list view exists on the next line.
		host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
		assertNotNull(fragment.getListView());
	}
}
