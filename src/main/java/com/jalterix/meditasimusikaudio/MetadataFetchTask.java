/*
 * Fetches the stream's 7.html statistics page on a background thread and parses the text between
 * the body tags as seven comma-separated fields into a StreamMetadata. On failure, doInBackground
 * records the kind of failure in error and returns an empty result. onPostExecute then turns that
 * into onError followed by onResult. url and error are written on the worker and read in
 * onPostExecute, which AsyncTask runs after doInBackground returns.
 */
package com.jalterix.meditasimusikaudio;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads the SHOUTcast (v1) statistics page /7.html of a live stream. On failure onError comes first, with the
 * URL given to execute, then onResult(StreamMetadata.empty()); onResult always comes, unless the task is
 * cancelled.
 */
final class MetadataFetchTask extends TrackInfoTask<String, StreamMetadata> {

	/** The body is not seven comma-separated fields, or one of the numbers does not parse. */
	static final int ERROR_BAD_HTML = -1;
	/** Connection failure, read failure or timeout. */
	static final int ERROR_IO = -2;
	/** The server answered, but not with a 7.html page (status other than 200, or no body). */
	static final int ERROR_NOT_SHOUTCAST = -3;

	/**
	 * Used for both connect and read, so a stalled server fails as ERROR_IO once either step
	 * exceeds ten seconds.
	 */
	private static final int TIMEOUT_MILLIS = 10000;
	// v1 servers send the stream itself, not the page, to agents that are not browsers.
	private static final String USER_AGENT = "Mozilla/5.0 (compatible)";

	interface Callback {
		void onResult(StreamMetadata metadata);

		void onError(String url, int code);
	}

	private final Callback callback;
	private String url;
	/**
	 * Zero means success; the error codes are negative so they never collide with it.
	 */
	private int error;

	MetadataFetchTask(Callback callback) {
		this.callback = callback;
	}

	@Override
	protected StreamMetadata doInBackground(String... params) {
		url = params[0];
		String html;
		try {
			URL stream = new URL(url);
			// Only protocol, host and port are kept. For example, a stream at port 8000 with path
			// /stream becomes /7.html on port 8000. A URL without a port gives -1, which the
			// constructor reads as the protocol default.
			URL page = new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html");
			HttpURLConnection connection = (HttpURLConnection) page.openConnection();
			try {
				connection.setConnectTimeout(TIMEOUT_MILLIS);
				connection.setReadTimeout(TIMEOUT_MILLIS);
				connection.setRequestProperty("User-Agent", USER_AGENT);
				if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
					error = ERROR_NOT_SHOUTCAST;
					return StreamMetadata.empty();
				}
				InputStream in = connection.getInputStream();
				try {
					ByteArrayOutputStream out = new ByteArrayOutputStream();
					byte[] buffer = new byte[4096];
					int count;
					while ((count = in.read(buffer)) != -1) {
						out.write(buffer, 0, count);
					}
					// The whole body is buffered and decoded as UTF-8 before parsing.
					html = out.toString("UTF-8");
				} finally {
					in.close();
				}
			} finally {
				connection.disconnect();
			}
		} catch (IOException e) {
			error = ERROR_IO;
			return StreamMetadata.empty();
		}
		int start = html.indexOf("<body>");
		int end = html.indexOf("</body>");
		// end < start also covers a missing closing tag, where indexOf returns -1.
		if (start < 0 || end < start) {
			error = ERROR_NOT_SHOUTCAST;
			return StreamMetadata.empty();
		}
		// The song title is the last field and may itself hold commas.
		String[] fields = html.substring(start + "<body>".length(), end).split(",", 7);
		if (fields.length != 7) {
			error = ERROR_BAD_HTML;
			return StreamMetadata.empty();
		}
		try {
			// parseInt rejects surrounding spaces, so a field such as " 12" ends as
			// ERROR_BAD_HTML.
			return new StreamMetadata(Integer.parseInt(fields[0]), Integer.parseInt(fields[1]),
					Integer.parseInt(fields[2]), Integer.parseInt(fields[3]), Integer.parseInt(fields[4]),
					Integer.parseInt(fields[5]), fields[6]);
		} catch (NumberFormatException e) {
			error = ERROR_BAD_HTML;
			return StreamMetadata.empty();
		}
	}

	@Override
	protected void onPostExecute(StreamMetadata metadata) {
		// onError runs first so the callback knows the empty result that follows comes from a
		// failure.
		if (error != 0) {
			callback.onError(url, error);
		}
		callback.onResult(metadata);
	}
}
