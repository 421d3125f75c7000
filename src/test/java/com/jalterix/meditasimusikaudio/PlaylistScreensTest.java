/*
 * Runs the same screen checks on ten playlist activities, one per parameter number. Each screen is
 * opened by clicking its row on HomeActivity and then launching the activity that click requested.
 * One AudioService per test is registered as the bind target. runHost then plays the host's part:
 * it drains the main looper and feeds each started-service intent either to that AudioService or,
 * for SetRingtoneService, into a list the test inspects. The tests act on rows, context menus,
 * indicators and the options menu, then assert on service state, dialogs, shared preferences and
 * outgoing intents.
 */
package com.jalterix.meditasimusikaudio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.content.pm.PackageManager;
import android.media.MediaMetadataRetriever;
import android.os.Environment;
import android.os.Looper;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;

/** Every playlist screen, opened from the home screen as a person would, with AudioService bound as the host binds it. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlaylistScreensTest {

	@ParameterizedRobolectricTestRunner.Parameters(name = "Audio{0}")
	public static Collection<Object[]> screens() {
		List<Object[]> screens = new ArrayList<>();
		// Each number must name an Audio<number> activity in HomeActivity.PLAYLIST_ACTIVITIES,
		// plus resource arrays and an asset folder with the same prefix.
		for (String number : Arrays.asList("186874", "186876", "186877", "186878", "186879", "186897", "186899", "186900", "186902", "186903")) {
			screens.add(new Object[] {number});
		}
		return screens;
	}

	private final String number;
	private Application app;
	private AudioService service;
	private final List<Intent> ringtoneRequests = new ArrayList<>();

	public PlaylistScreensTest(String number) {
		this.number = number;
	}

	@Before
	public void bindAudioService() {
		app = RuntimeEnvironment.getApplication();
		// The host's decoder: every data source is a playable five-second track.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(5000, 0));
		service = Robolectric.buildService(AudioService.class).create().get();
		// Any bindService to AudioService gets this instance's binder, so the screen and the test
		// observe the same service.
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class), service.onBind(null));
	}

	private String[] titles() {
		// The title array is looked up by name because its resource id differs for each screen.
		return app.getResources().getStringArray(app.getResources().getIdentifier("Audio" + number + "_track_titles", "array", app.getPackageName()));
	}

	/** Hands the services the screen started to them, as the host would, and lets the main thread run. */
	private void runHost() {
		// Each delivered start may post more main-thread work or start another service, so the
		// loop repeats until none are queued; 50 rounds bounds it.
		for (int round = 0; round < 50; round++) {
			shadowOf(Looper.getMainLooper()).idle();
			Intent intent = shadowOf(app).getNextStartedService();
			if (intent == null) {
				return;
			}
			String target = intent.getComponent().getClassName();
			if (target.equals(AudioService.class.getName())) {
				// The round number serves as the start id.
				service.onStartCommand(intent, 0, round);
			}
			else if (target.equals(SetRingtoneService.class.getName())) {
				ringtoneRequests.add(intent);
			}
		}
	}

	private Activity open() {
		return openController().get();
	}

	private ActivityController<? extends Activity> openController() {
		HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
		ListView list = (ListView) home.findViewById(R.id.home_list);
		// The row index equals the class's index in PLAYLIST_ACTIVITIES, so the list order must
		// match that array.
		int row = Arrays.asList(HomeActivity.PLAYLIST_ACTIVITIES).indexOf(activityClass(app.getPackageName() + ".Audio" + number));
		list.performItemClick(null, row, row);
		Intent intent = shadowOf(home).getNextStartedActivity();
		// Building the screen with the intent the home screen sent reproduces a real launch,
		// extras included.
		ActivityController<? extends Activity> screen = Robolectric.buildActivity(activityClass(intent.getComponent().getClassName()), intent).setup();
		runHost();
		return screen;
	}

	@SuppressWarnings("unchecked")
	private static Class<? extends Activity> activityClass(String name) {
		try {
			return (Class<? extends Activity>) Class.forName(name);
		}
		catch (ClassNotFoundException e) {
			// A missing class becomes an assertion failure, so it fails the test instead of
			// erroring it.
			throw new AssertionError(e);
		}
	}

	private static View row(Activity screen, int position) {
		RecyclerView recycler = (RecyclerView) screen.findViewById(R.id.recycler);
		// Only rows already laid out have a holder; a position off screen would give null here.
		return recycler.findViewHolderForAdapterPosition(position).itemView;
	}

	/** Long-presses a row and picks the context-menu entry of that group. */
	private void chooseFromRowMenu(Activity screen, int position, int group) {
		ContextMenuBuilder menu = new ContextMenuBuilder(screen);
		row(screen, position).createContextMenu(menu);
		for (int i = 0; i < menu.size(); i++) {
			MenuItem item = menu.getItem(i);
			// The group id picks the entry: group 6 opens the track info and group 3 sets the
			// track as an alarm in the tests below.
			if (item.getGroupId() == group) {
				screen.onContextItemSelected(item);
				runHost();
				return;
			}
		}
		throw new AssertionError("no context-menu entry of group " + group);
	}

	@Test
	public void opensFromTheHomeAndShowsBothTracks() {
		Activity screen = open();
		String[] titles = titles();
		assertEquals(titles.length, ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter().getItemCount());
		for (int i = 0; i < titles.length; i++) {
			assertEquals(titles[i], ((TextView) row(screen, i).findViewById(R.id.row_title)).getText().toString());
		}
	}

	@Test
	public void tappingARowPlaysThatTrack() {
		Activity screen = open();
		row(screen, 1).performClick();
		runHost();
		// Tapping row 1 must reach the service through runHost and start playing that track, not
		// the first.
		assertEquals(AudioService.PlaybackState.Playing, service.getPlaybackState());
		assertEquals(titles()[1], service.getNowPlayingText());
		assertEquals(titles()[1], ((TextView) screen.findViewById(R.id.track_title)).getText().toString());
	}

	@Test
	public void reopeningTheScreenLeavesThePlayingTrackAlone() {
		row(open(), 1).performClick();
		runHost();
		// Opening the screen again must not restart or change the track that is already playing.
		open();
		assertEquals(AudioService.PlaybackState.Playing, service.getPlaybackState());
		assertEquals(titles()[1], service.getNowPlayingText());
	}

	@Test
	public void shuffleAndRepeatArePersistedAndRedrawn() {
		Activity screen = open();
		ImageView shuffle = (ImageView) screen.findViewById(R.id.indicator_shuffle);
		ImageView repeat = (ImageView) screen.findViewById(R.id.indicator_repeat);
		Object shuffleOff = shuffle.getColorFilter();
		// The drawable's constant state is compared because clicking repeat swaps the drawable
		// rather than tinting it.
		Object repeatIcon = repeat.getDrawable().getConstantState();

		shuffle.performClick();
		repeat.performClick();

		// Shuffle and repeat live in one preferences file shared by every screen, not a per-screen
		// file.
		android.content.SharedPreferences prefs = app.getSharedPreferences("com.jalterix.meditasimusikaudio.AudioActivity", Context.MODE_PRIVATE);
		assertEquals("SHUFFLE", prefs.getString("PLAYLIST_MODE", null));
		assertEquals("ONE_TRACK", prefs.getString("REPEAT_MODE", null));
		assertNotEquals(shuffleOff, shuffle.getColorFilter());
		assertNotEquals(repeatIcon, repeat.getDrawable().getConstantState());
	}

	@Test
	public void trackInfoDialogShowsTheTrackTitleAndTags() throws Exception {
		// The host's decoder finds an artist tag in the second track's asset.
		DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
		// The asset is opened the same way the screen will, so its descriptor's data source key
		// matches the one the retriever is queried with.
		AssetFileDescriptor afd = app.getAssets().openFd("Audio" + number + "/track02.wav");
		ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength()),
				MediaMetadataRetriever.METADATA_KEY_ARTIST, "Artist");
		Activity screen = open();
		chooseFromRowMenu(screen, 1, 6);
		Dialog dialog = ShadowDialog.getLatestDialog();
		// The tags are read off the main thread; the result comes back through the main looper.
		for (int i = 0; i < 100 && !(dialog instanceof android.support.v7.app.AlertDialog); i++) {
			// Sleeping gives the background reader time to finish before the main looper is
			// drained again.
			Thread.sleep(20);
			runHost();
			dialog = ShadowDialog.getLatestDialog();
		}
		assertTrue(dialog.isShowing());
		// The dialog shows the chosen row's title from the playlist together with the artist tag
		// from the asset.
		assertEquals(titles()[1], ((TextView) dialog.findViewById(R.id.title_text)).getText().toString());
		assertEquals("Artist", ((TextView) dialog.findViewById(R.id.artist_text)).getText().toString());
	}

	@Test
	@SuppressWarnings("deprecation")
	public void rotatingWhileTrackInfoLoadsAndThePlaylistExpandsStillShowsTheTrack() {
		// The tag reader waits, so the progress dialog is still up when the screen turns.
		ShadowPausedAsyncTask.overrideExecutor(new PausedExecutorService());
		// The controller is kept so the same screen can be recreated below.
		ActivityController<? extends Activity> screen = openController();
		chooseFromRowMenu(screen.get(), 1, 6);
		// Setting the stored status to EXPANDING makes the recreated screen see a playlist
		// expansion still in progress.
		app.getSharedPreferences("com.jalterix.meditasimusikaudio.Audio" + number + ".PlaylistManager", Context.MODE_PRIVATE)
				.edit().putString("STATUS", "EXPANDING").commit();
		screen.recreate();
		// Robolectric keeps no managed dialogs across a recreate; Android's restore creates and
		// prepares the progress dialog 3 again, as showDialog does.
		screen.get().showDialog(3);
		runHost();
		Dialog dialog = ShadowDialog.getLatestDialog();
		// After recreation the dialog must still show the track chosen before the turn.
		assertTrue(dialog.isShowing());
		assertEquals(titles()[1], ((TextView) dialog.findViewById(R.id.title_text)).getText().toString());
	}

	@Test
	public void setAsAlarmReachesSetRingtoneServiceWithTheTrack() {
		// Mounted external storage lets the screen go on to ask for the write permission.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		Activity screen = open();
		chooseFromRowMenu(screen, 1, 3);
		// The screen asks for storage first; the person allows it.
		ShadowActivity.PermissionsRequest asked = shadowOf(screen).getLastRequestedPermission();
		assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, asked.requestedPermissions[0]);
		shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		// Delivering the grant by hand mimics the system's answer to the request.
		screen.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[] {PackageManager.PERMISSION_GRANTED});
		runHost();
		assertEquals(1, ringtoneRequests.size());
		Intent request = ringtoneRequests.get(0);
		AudioItem item = request.getParcelableExtra("com.jalterix.meditasimusikaudio.SetRingtoneService.AUDIO_ITEM");
		assertEquals(titles()[1], item.title);
		// 4 is RingtoneManager.TYPE_ALARM, the type the alarm entry sends.
		assertEquals(4, request.getIntExtra("com.jalterix.meditasimusikaudio.SetRingtoneService.RINGTONE_TYPE", 0));
		// The folder extra names the screen's asset folder, so the service can find the track
		// file.
		assertEquals("Audio" + number, request.getStringExtra("com.jalterix.meditasimusikaudio.SetRingtoneService.AUDIO_FOLDER"));
	}

	@Test
	public void shareSendsTheListeningToText() {
		Activity screen = open();
		assertTrue(shadowOf(screen).clickMenuItem(R.id.share));
		Intent share = shadowOf(app).getNextStartedActivity();
		assertNotNull(share);
		assertEquals(Intent.ACTION_SEND, share.getAction());
		// The share text names the first track, the current one when a screen opens.
		assertEquals(app.getString(R.string.listening_to, titles()[0]), share.getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void upReturnsToTheHome() {
		Activity screen = open();
		ActionBar bar = ((AppCompatActivity) screen).getSupportActionBar();
		assertTrue((bar.getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0);
		assertTrue(shadowOf(screen).clickMenuItem(android.R.id.home));
		Intent up = shadowOf(app).getNextStartedActivity();
		assertEquals(HomeActivity.class.getName(), up.getComponent().getClassName());
		// The flags must be exactly these two, so the existing home screen is reused rather than
		// stacked.
		assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP, up.getFlags());
		// Going up also finishes the playlist screen.
		assertTrue(screen.isFinishing());
	}
}
