/*
 * Handles download intents one at a time on the IntentService worker thread. Each download
 * broadcasts DOWNLOADING, then exactly one of DOWNLOADED, CANCELLED or ERROR, all carrying
 * FROM_URI so receivers can match the entry. Cancellation is shared state: onStartCommand adds the
 * URI to cancelledUris as the intent arrives, the copy loop polls that set after every buffer, and
 * onHandleIntent removes the URI when that download ends. A CANCEL sent before its download has
 * started still stops it at the first buffer, because the URI stays in the set until that download
 * finishes.
 */
package com.jalterix.meditasimusikaudio;

import android.app.IntentService;
import android.content.Intent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * Downloads one file per intent, FROM_URI to TO_PATH, through TO_PATH.part, so TO_PATH only ever
 * holds a whole download. A CANCEL intent for the same URI stops it at the next buffer.
 */
public class FileDownloader extends IntentService {

	/**
	 * URIs whose download is to stop. Written on the main thread by onStartCommand, read on the
	 * worker thread.
	 */
	private final Set<String> cancelledUris = Collections.synchronizedSet(new HashSet<String>());

	public FileDownloader() {
		super("FileDownloader");
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// CANCEL has to act at once, not after the download it cancels, so it is read here
		// before the intent is queued.
		if (intent != null && "com.jalterix.meditasimusikaudio.FileDownloader.action.CANCEL".equals(intent.getAction())) {
			cancelledUris.add(intent.getStringExtra("com.jalterix.meditasimusikaudio.extra.FROM_URI"));
		}
		// super queues every intent, CANCEL included, for the worker thread in arrival order.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// By the time a CANCEL reaches the worker, onStartCommand has already flagged its URI, so
		// nothing is left to do here.
		if ("com.jalterix.meditasimusikaudio.FileDownloader.action.CANCEL".equals(intent.getAction()))
			return;

		String fromUri = intent.getStringExtra("com.jalterix.meditasimusikaudio.extra.FROM_URI");
		String toPath = intent.getStringExtra("com.jalterix.meditasimusikaudio.extra.TO_PATH");
		String acceptHeader = intent.getStringExtra("com.jalterix.meditasimusikaudio.extra.ACCEPT_HEADER");
		// AUTOPLAY is not used here; it is only passed through to the DOWNLOADED broadcast.
		boolean autoplay = intent.getBooleanExtra("com.jalterix.meditasimusikaudio.extra.AUTOPLAY", false);
		ArrayList<String> unacceptable = intent.getStringArrayListExtra("com.jalterix.meditasimusikaudio.extra.UNACCEPTABLE_MIME_TYPES");
		// OVERWRITE is not read: the service decides about overwriting before it starts a download.

		Intent downloadingIntent = newBroadcast("com.jalterix.meditasimusikaudio.FileDownloader.broadcast.DOWNLOADING", fromUri);
		downloadingIntent.putExtra("com.jalterix.meditasimusikaudio.extra.TO_PATH", toPath);
		sendBroadcast(downloadingIntent);

		// Writing to a sibling part file leaves any earlier file at toPath untouched until the
		// final rename.
		File partFile = new File(toPath + ".part");
		try {
			boolean finished = download(fromUri, acceptHeader, unacceptable, partFile);
			// download returns false only when the URI was cancelled; the partial file is dropped.
			if (!finished) {
				partFile.delete();
				sendBroadcast(newBroadcast("com.jalterix.meditasimusikaudio.FileDownloader.broadcast.CANCELLED", fromUri));
			} else if (!partFile.renameTo(new File(toPath))) {
				partFile.delete();
				broadcastError(fromUri, "Unable to rename " + partFile.getPath());
			} else {
				Intent downloadedIntent = newBroadcast("com.jalterix.meditasimusikaudio.FileDownloader.broadcast.DOWNLOADED", fromUri);
				downloadedIntent.putExtra("com.jalterix.meditasimusikaudio.extra.TO_PATH", toPath);
				downloadedIntent.putExtra("com.jalterix.meditasimusikaudio.extra.AUTOPLAY", autoplay);
				sendBroadcast(downloadedIntent);
			}
		} catch (IOException e) {
			// This catch covers non-200 responses, rejected content types and transfer failures
			// alike; getMessage may be null and is sent as it is.
			partFile.delete();
			broadcastError(fromUri, e.getMessage());
		} finally {
			// Clearing the flag in finally lets a later request for the same URI run instead of
			// being cancelled at once.
			cancelledUris.remove(fromUri);
		}
	}

	/**
	 * Copies the response into partFile. Returns false when cancelled; throws for a failed
	 * request, an unacceptable Content-Type or a failed transfer.
	 */
	private boolean download(String fromUri, String acceptHeader, ArrayList<String> unacceptable, File partFile) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) new URL(fromUri).openConnection();
		try {
			connection.setInstanceFollowRedirects(true);
			if (acceptHeader != null)
				connection.setRequestProperty("Accept", acceptHeader);

			// getResponseCode sends the request; any status but 200, such as 206 or 404, becomes
			// an IOException.
			int code = connection.getResponseCode();
			if (code != HttpURLConnection.HTTP_OK)
				throw new IOException("HTTP " + code + " for " + fromUri);

			// The type is compared without parameters such as "; charset=utf-8".
			String contentType = connection.getContentType();
			if (contentType != null && unacceptable != null) {
				// Example: "text/html; charset=utf-8" splits to "text/html", which is then
				// compared case-insensitively against each listed type.
				String mimeType = contentType.split(";")[0].trim();
				for (String type : unacceptable) {
					if (type.equalsIgnoreCase(mimeType))
						throw new IOException("Unacceptable content type " + mimeType + " for " + fromUri);
				}
			}

			InputStream in = connection.getInputStream();
			// FileOutputStream truncates any part file left over from an earlier attempt.
			OutputStream out = new FileOutputStream(partFile);
			try {
				byte[] buffer = new byte[8192];
				int count;
				while ((count = in.read(buffer)) != -1) {
					// The flag is checked only after a read returns, so a stalled read delays
					// cancellation until data arrives or the read fails.
					if (cancelledUris.contains(fromUri))
						return false;
					out.write(buffer, 0, count);
				}
			} finally {
				// Both streams are closed on every exit, including the early return on cancel.
				out.close();
				in.close();
			}
			return true;
		} finally {
			connection.disconnect();
		}
	}

	private Intent newBroadcast(String action, String fromUri) {
		Intent intent = new Intent();
		intent.setAction(action);
		// Every broadcast carries the default category and FROM_URI; the action alone tells which
		// outcome it reports.
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.jalterix.meditasimusikaudio.extra.FROM_URI", fromUri);
		return intent;
	}

	private void broadcastError(String fromUri, String message) {
		Intent errorIntent = newBroadcast("com.jalterix.meditasimusikaudio.FileDownloader.broadcast.ERROR", fromUri);
		errorIntent.putExtra("com.jalterix.meditasimusikaudio.extra.ERROR_MESSAGE", message);
		sendBroadcast(errorIntent);
	}
}
