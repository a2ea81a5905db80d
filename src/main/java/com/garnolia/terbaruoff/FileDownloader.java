/*
 * Runs on the IntentService worker thread, one intent at a time: it opens FROM_URI, checks the
 * status code and content type, then copies the body into TO_PATH. Results are broadcast locally
 * under the FileDownloader.broadcast prefix. DOWNLOADING comes before the body, PROGRESS comes at
 * most every 250 ms and once more at the end, and the transfer ends with DOWNLOADED, CANCELLED or
 * ERROR. Each broadcast carries the start intent's extras; PROGRESS adds PROGRESS_BYTES and
 * TOTAL_BYTES, and ERROR adds ERROR_MESSAGE. A cancelled or failed transfer deletes the target
 * file.
 */
package com.garnolia.terbaruoff;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

/**
 * Fetches FROM_URI over HTTP into TO_PATH, one download at a time. Every result is broadcast
 * locally with the extras of the start intent, so the receiver knows which download it concerns.
 */
public class FileDownloader extends IntentService {

	private static final String BROADCAST_PREFIX = "com.garnolia.terbaruoff.FileDownloader.broadcast.";

	/**
	 * Set when the service is stopped; the transfer under way then ends with CANCELLED.
	 */
	private volatile boolean cancelled;

	public FileDownloader() {
		super("FileDownloader");
	}

	@Override
	public void onDestroy() {
		cancelled = true;
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String uri = intent.getStringExtra("com.garnolia.terbaruoff.extra.FROM_URI");
		String path = intent.getStringExtra("com.garnolia.terbaruoff.extra.TO_PATH");
		String accept = intent.getStringExtra("com.garnolia.terbaruoff.extra.ACCEPT_HEADER");
		// Mime types to refuse, compared against the lower-cased content type without its
		// parameters, so entries must be lower case.
		ArrayList<String> unacceptableTypes = intent.getStringArrayListExtra("com.garnolia.terbaruoff.extra.UNACCEPTABLE_MIME_TYPES");

		File file = new File(path);
		HttpURLConnection connection = null;
		try {
			connection = (HttpURLConnection) new URL(uri).openConnection();
			if(accept != null) {
				connection.setRequestProperty("Accept", accept);
			}
			// Any status other than 200 is an error, with a message such as "HTTP 404 Not Found";
			// the file is not opened.
			int code = connection.getResponseCode();
			if(code != HttpURLConnection.HTTP_OK) {
				broadcastError(intent, "HTTP " + code + " " + connection.getResponseMessage());
				return;
			}
			String type = connection.getContentType();
			if(type != null && unacceptableTypes != null
					&& unacceptableTypes.contains(type.split(";")[0].trim().toLowerCase())) {
				broadcastError(intent, "Unacceptable content type " + type);
				return;
			}
			// Sent only after both checks pass, before any byte is written.
			broadcast(intent, "DOWNLOADING");

			// HttpURLConnection gives -1 when the length is unknown, and TOTAL_BYTES then carries
			// -1.
			long total = connection.getContentLength();
			long progress = 0;
			// Starts at 0, so the first chunk always sends a progress broadcast.
			long lastProgressTime = 0;
			InputStream in = connection.getInputStream();
			OutputStream out = new FileOutputStream(file);
			try {
				byte[] buffer = new byte[8192];
				int read;
				while((read = in.read(buffer)) != -1) {
					// Checked after each read, so the chunk just read is dropped without being
					// written.
					if(cancelled) {
						break;
					}
					out.write(buffer, 0, read);
					progress += read;
					// Progress is told at most four times a second, and once more at the end.
					long now = System.currentTimeMillis();
					if(now - lastProgressTime >= 250) {
						lastProgressTime = now;
						broadcastProgress(intent, progress, total);
					}
				}
			} finally {
				out.close();
				in.close();
			}
			if(cancelled) {
				// A cancelled transfer removes the partial file before CANCELLED is sent.
				file.delete();
				broadcast(intent, "CANCELLED");
				return;
			}
			// Sends the final count even when the last periodic update was under 250 ms ago.
			broadcastProgress(intent, progress, total);
			broadcast(intent, "DOWNLOADED");
		} catch(IOException e) {
			// Deletes the target on any I/O failure, including a failure to open the connection,
			// before anything is written.
			file.delete();
			broadcastError(intent, e.toString());
		} finally {
			if(connection != null) {
				connection.disconnect();
			}
		}
	}

	private void broadcastProgress(Intent start, long progress, long total) {
		// A copy, so the progress extras are not added to the caller's start intent.
		Intent intent = new Intent(start);
		intent.putExtra("com.garnolia.terbaruoff.extra.PROGRESS_BYTES", progress);
		intent.putExtra("com.garnolia.terbaruoff.extra.TOTAL_BYTES", total);
		broadcast(intent, "PROGRESS");
	}

	private void broadcastError(Intent start, String message) {
		Intent intent = new Intent(start);
		intent.putExtra("com.garnolia.terbaruoff.extra.ERROR_MESSAGE", message);
		broadcast(intent, "ERROR");
	}

	/**
	 * Sends the start intent's extras under the given result.
	 */
	private void broadcast(Intent start, String result) {
		Intent intent = new Intent(BROADCAST_PREFIX + result);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtras(start);
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
	}
}
