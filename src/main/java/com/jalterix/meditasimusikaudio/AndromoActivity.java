/*
 * Gives every screen the same start-up and menu behaviour. onCreate calls the subclass's
 * setContentView, then makes R.id.toolbar the support action bar and shows the Up arrow only when
 * isParentReachable is true. A subclass answers that through a static ParentChecker, which asks
 * findParent once and keeps the yes or no; pressing Up calls findParent again to get the class to
 * open. The options menu always gains an About entry, and registerReceiver is overridden so every
 * receiver a screen registers is limited in who may send to it.
 */
package com.jalterix.meditasimusikaudio;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * AppCompat base of every screen: the subclass sets its content, the base sets up the toolbar,
 * Up to the parent screen and the About item of the options menu.
 */
public abstract class AndromoActivity extends AppCompatActivity {

	/**
	 * Tells whether an activity's parent screen can be opened. The answer is worked out once and
	 * kept, so each screen keeps one static checker.
	 */
	public static class ParentChecker {

		/**
		 * A boxed Boolean, so null can mean "not asked yet". After the first isReachable call it
		 * holds the answer for as long as the checker exists.
		 */
		private Boolean reachable;

		public ParentChecker() {
		}

		/** flavor is always "material" and is ignored. */
		public boolean isReachable(AndromoActivity activity, String flavor) {
			if (reachable == null) {
				// The first activity passed decides the answer. Later calls, with any activity,
				// get the cached value without another manifest lookup.
				reachable = findParent(activity) != null;
			}
			return reachable;
		}
	}

	/** The first of the activity's parent class names that this app's manifest declares, or null. */
	private static String findParent(AndromoActivity activity) {
		// Names are tried in array order and the first declared one wins. With the base class's
		// empty array nothing is tried and the result is null.
		for (String name : activity.getParentClassNamesArray()) {
			try {
				// The component is this app's package plus the name. getActivityInfo throws
				// NameNotFoundException when the manifest declares no such activity, and that
				// moves the loop to the next name.
				activity.getPackageManager().getActivityInfo(new ComponentName(activity, name), 0);
				return name;
			} catch (PackageManager.NameNotFoundException e) {
				// not an activity of this app: try the next name
			}
		}
		return null;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The layout must exist before the toolbar lookup just below; without it findViewById
		// returns null and no action bar is set.
		setContentView();
		if (isToolbarEnabled()) {
			Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
			if (toolbar != null) {
				setSupportActionBar(toolbar);
				// Right after setSupportActionBar with a toolbar, getSupportActionBar returns that
				// toolbar's action bar, so the chained call has an object to act on.
				getSupportActionBar().setDisplayHomeAsUpEnabled(isParentReachable());
			}
		}
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		// Runs after the subclass onCreate has inflated its views; -1 means "no colour".
		onToolbarSwatchReady(-1, -1);
	}

	/**
	 * The screens' receivers hear only this app's own broadcasts: not exported from Android 13,
	 * and before that open only to senders that hold this app's signature permission.
	 */
	@Override
	public Intent registerReceiver(BroadcastReceiver receiver, IntentFilter filter) {
		if (Build.VERSION.SDK_INT >= 33) {
			return super.registerReceiver(receiver, filter, RECEIVER_NOT_EXPORTED);
		}
		return super.registerReceiver(receiver, filter, getPackageName() + ".permission.OWN_BROADCAST", null);
	}

	/** Sets the layout of the screen. */
	protected abstract void setContentView();

	public String[] getParentClassNamesArray() {
		return new String[0];
	}

	protected boolean isParentReachable() {
		return false;
	}

	protected boolean isToolbarEnabled() {
		return true;
	}

	/** When true the base would colour the status bar itself; no screen asks for it. */
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	protected boolean isDetailActivity() {
		return false;
	}

	protected String getActivityTypeForAnalytics() {
		return "";
	}

	/** Called once the toolbar colours are known; -1 means "no colour". */
	protected void onToolbarSwatchReady(int backgroundColor, int foregroundColor) {
	}

	protected void setToolbarTitle(int stringResId) {
		setTitle(stringResId);
	}

	/** Adds the About item. reserved is always false and is ignored. */
	protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean reserved) {
		// The label is about_dialog_title formatted with the app_name string. The item id is what
		// onOptionsItemSelected matches to open the About screen.
		menu.add(Menu.NONE, R.id.menu_about, Menu.NONE, getString(R.string.about_dialog_title, getString(R.string.app_name)));
		return true;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return onCreateOptionsMenu(getMenuInflater(), menu, false);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case android.R.id.home:
				// Up opens the parent screen on top of its task, or just closes this one.
				String parent = isParentReachable() ? findParent(this) : null;
				if (parent != null) {
					// CLEAR_TOP together with SINGLE_TOP brings an existing parent instance
					// forward and removes the screens above it, instead of adding another copy.
					startActivity(new Intent().setClassName(this, parent)
							.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP));
				}
				// finish runs whether or not a parent was started, so Up always leaves this
				// screen.
				finish();
				return true;
			case R.id.menu_about:
				startActivity(new Intent(this, AndromoAboutActivity.class));
				return true;
			default:
				return super.onOptionsItemSelected(item);
		}
	}

	@Override
	protected void onUserLeaveHint() {
	}
}
