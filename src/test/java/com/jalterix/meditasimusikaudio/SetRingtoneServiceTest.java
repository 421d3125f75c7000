/*
 * Runs SetRingtoneService on intents that carry an asset track, its folder and a sound type. Each
 * test then checks the broadcast sent, the default sound chosen, the bytes copied and the
 * MediaStore row inserted. Each setSound call builds a fresh service and handles one intent on the
 * test thread. Broadcasts pile up on the application, so lastBroadcast reads only the newest one.
 */
package com.jalterix.meditasimusikaudio;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentUris;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowContentResolver;

/** No media provider runs under Robolectric: its resolver numbers inserted rows 1, 2, … and the copies are caught per row. */
@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {

	/**
	 * Every extra key and every broadcast action is this prefix plus a name.
	 */
	private static final String PREFIX = "com.jalterix.meditasimusikaudio.SetRingtoneService.";

	private final Application context = RuntimeEnvironment.getApplication();

	/**
	 * create() runs onCreate, and handleIntent then calls onHandleIntent directly on this thread,
	 * so the service's effects can be checked right after the call.
	 */
	private void setSound(String file, int type) {
		Intent intent = new Intent(context, SetRingtoneService.class);
		intent.putExtra(PREFIX + "AUDIO_ITEM", new AudioItem(file, "Meditasi Pagi", "", AudioItem.TrackType.ASSET));
		intent.putExtra(PREFIX + "AUDIO_FOLDER", "Audio186874");
		intent.putExtra(PREFIX + "RINGTONE_TYPE", type);
		Robolectric.buildIntentService(SetRingtoneService.class, intent).create().handleIntent();
	}

	/**
	 * Throws IndexOutOfBoundsException if nothing has been broadcast yet.
	 */
	private String lastBroadcast() {
		List<Intent> sent = shadowOf(context).getBroadcastIntents();
		return sent.get(sent.size() - 1).getAction();
	}

	/**
	 * Reads the whole asset in 8192-byte chunks until read returns -1, giving the exact bytes the
	 * service should copy.
	 */
	private static byte[] asset(Application context) throws IOException {
		InputStream in = context.getAssets().open("Audio186874/track01.wav");
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		for (int n; (n = in.read(buffer)) != -1; ) {
			out.write(buffer, 0, n);
		}
		in.close();
		return out.toByteArray();
	}

	@Test
	public void copiesTheTrackAndSetsRingtoneThenAlarm() throws IOException {
		ShadowContentResolver resolver = shadowOf(context.getContentResolver());
		Uri ringtoneRow = ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, 1);
		Uri alarmRow = ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, 2);
		ByteArrayOutputStream copy = new ByteArrayOutputStream();
		resolver.registerOutputStream(ringtoneRow, copy);
		// The alarm row also gets a stream so the second copy has a target; its bytes are not
		// checked.
		resolver.registerOutputStream(alarmRow, new ByteArrayOutputStream());

		setSound("track01.wav", RingtoneManager.TYPE_RINGTONE);
		assertEquals(PREFIX + "RINGTONE_SET", lastBroadcast());
		// The first insert becomes row 1, and the default ringtone now points at it.
		assertEquals(ringtoneRow, RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_RINGTONE));
		assertArrayEquals(asset(context), copy.toByteArray());
		// The ringtone row goes under Ringtones/ and is named after the item's title plus the
		// file's extension: "Meditasi Pagi" plus ".wav".
		assertEquals("Ringtones/", resolver.getInsertStatements().get(0).getContentValues().getAsString(MediaStore.MediaColumns.RELATIVE_PATH));
		assertEquals("Meditasi Pagi.wav", resolver.getInsertStatements().get(0).getContentValues().getAsString(MediaStore.MediaColumns.DISPLAY_NAME));

		setSound("track01.wav", RingtoneManager.TYPE_ALARM);
		assertEquals(alarmRow, RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_ALARM));
		// The second insert, row 2, is flagged as an alarm.
		assertTrue(resolver.getInsertStatements().get(1).getContentValues().getAsBoolean(MediaStore.Audio.AudioColumns.IS_ALARM));
		// Setting the alarm leaves the default ringtone on row 1.
		assertEquals(ringtoneRow, RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_RINGTONE));
	}

	@Test
	public void missingTrackIsReportedAndChangesNothing() {
		// No stream is registered here, and the missing asset ends in an ERROR broadcast with the
		// notification default left unset.
		setSound("missing.wav", RingtoneManager.TYPE_NOTIFICATION);
		assertEquals(PREFIX + "ERROR", lastBroadcast());
		assertNull(RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_NOTIFICATION));
	}
}
