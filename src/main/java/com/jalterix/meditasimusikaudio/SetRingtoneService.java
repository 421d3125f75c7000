/*
 * onHandleIntent reads the track, its asset folder and the ringtone type from the intent.
 * copyToMediaStore writes the track's bytes into a new MediaStore audio row, and on success that
 * row's uri becomes the system default for the type. openTrack picks the source stream by track
 * type, getDirectory picks the public folder for the type, and copy moves the bytes. IO and
 * permission failures are caught, and exactly one broadcast, limited to this package, goes out in
 * every case.
 */
package com.jalterix.meditasimusikaudio;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.TextUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Copies one track into the system sounds and makes it the default ringtone, notification sound
 * or alarm. The screens have already checked storage, the write-settings grant, the storage
 * permission and that the track is not a live stream. Reports RINGTONE_SET or ERROR.
 */
public class SetRingtoneService extends IntentService {

	private static final String EXTRA_AUDIO_ITEM = "com.jalterix.meditasimusikaudio.SetRingtoneService.AUDIO_ITEM";
	private static final String EXTRA_AUDIO_FOLDER = "com.jalterix.meditasimusikaudio.SetRingtoneService.AUDIO_FOLDER";
	private static final String EXTRA_RINGTONE_TYPE = "com.jalterix.meditasimusikaudio.SetRingtoneService.RINGTONE_TYPE";
	private static final String BROADCAST_RINGTONE_SET = "com.jalterix.meditasimusikaudio.SetRingtoneService.RINGTONE_SET";
	private static final String BROADCAST_ERROR = "com.jalterix.meditasimusikaudio.SetRingtoneService.ERROR";

	public SetRingtoneService() {
		super("SetRingtoneService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
		String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
		// A missing type means the phone ringtone.
		int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
		boolean set = false;
		try {
			Uri uri = copyToMediaStore(item, folder, type);
			if (uri != null) {
				// A SecurityException thrown here is caught below, so set stays false and ERROR is
				// sent.
				RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
				set = true;
			}
		}
		catch (IOException | SecurityException e) {
			e.printStackTrace();
		}
		Intent result = new Intent(set ? BROADCAST_RINGTONE_SET : BROADCAST_ERROR);
		result.addCategory(Intent.CATEGORY_DEFAULT);
		// setPackage keeps the result broadcast inside this app.
		result.setPackage(getPackageName());
		sendBroadcast(result);
	}

	/** Copies the track's bytes into a new audio row flagged for that type; null when no row was made. */
	private Uri copyToMediaStore(AudioItem item, String folder, int type) throws IOException {
		// The last path segment gives both the extension and the fallback name. With fileName
		// "sound.mp3" and title "Rain", dot is 5 and displayName becomes "Rain.mp3". With no dot
		// it is just "Rain", and with an empty title it is "sound.mp3".
		String fileName = Uri.parse(item.uri).getLastPathSegment();
		int dot = fileName == null ? -1 : fileName.lastIndexOf('.');
		String displayName = TextUtils.isEmpty(item.title) ? fileName : item.title + (dot == -1 ? "" : fileName.substring(dot));
		ContentResolver resolver = getContentResolver();
		ContentValues values = new ContentValues();
		values.put(MediaStore.MediaColumns.DISPLAY_NAME, displayName);
		// For the three known types exactly one of these flags is true. Any other type value sets
		// none of them.
		values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
		values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
		values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);

		// Opened before the version branch so both branches share one stream, which the outer
		// finally closes even when writing fails.
		InputStream in = openTrack(item, folder);
		try {
			// From Android 10 the row is inserted first with a relative path, and the bytes are
			// then written through the resolver. On earlier versions the file is written to public
			// storage first and its absolute path is registered in DATA.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
				values.put(MediaStore.MediaColumns.RELATIVE_PATH, getDirectory(type) + "/");
				// insert can return null. In that case nothing is written and null goes back to
				// onHandleIntent, which reports ERROR.
				Uri uri = resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
				if (uri != null) {
					OutputStream out = resolver.openOutputStream(uri);
					try {
						copy(in, out);
					}
					finally {
						out.close();
					}
				}
				return uri;
			}
			else {
				File directory = Environment.getExternalStoragePublicDirectory(getDirectory(type));
				// The mkdirs result is ignored. If the directory is still missing,
				// FileOutputStream fails with an IOException.
				directory.mkdirs();
				// A file of the same name already in that folder is overwritten.
				File file = new File(directory, displayName);
				OutputStream out = new FileOutputStream(file);
				try {
					copy(in, out);
				}
				finally {
					out.close();
				}
				values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
				return resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
			}
		}
		finally {
			in.close();
		}
	}

	/** ASSET from the screen's asset folder, FILE from storage, URL by HTTP GET. */
	private InputStream openTrack(AudioItem item, String folder) throws IOException {
		if (item.isAsset()) {
			// The asset path depends on the folder passed with the intent, so the same item can
			// resolve under different screens' folders.
			return getAssets().open(item.getAssetPath(folder));
		}
		else if (item.trackType == AudioItem.TrackType.FILE) {
			return new FileInputStream(item.uri.startsWith("file://") ? Uri.parse(item.uri).getPath() : item.uri);
		}
		// Every remaining track type is treated as a URL and read from the network.
		return new URL(item.uri).openStream();
	}

	private static String getDirectory(int type) {
		if (type == RingtoneManager.TYPE_NOTIFICATION) {
			return Environment.DIRECTORY_NOTIFICATIONS;
		}
		else if (type == RingtoneManager.TYPE_ALARM) {
			return Environment.DIRECTORY_ALARMS;
		}
		// TYPE_RINGTONE and any unrecognised type both use the Ringtones folder.
		return Environment.DIRECTORY_RINGTONES;
	}

	private static void copy(InputStream in, OutputStream out) throws IOException {
		// Copies in 8 KB chunks until the end of the stream. Neither stream is closed here;
		// closing stays with the caller.
		byte[] buffer = new byte[8192];
		int count;
		while ((count = in.read(buffer)) != -1) {
			out.write(buffer, 0, count);
		}
	}
}
