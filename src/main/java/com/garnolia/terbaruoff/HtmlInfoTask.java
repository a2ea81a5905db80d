/*
 * Fetches a status page on the AsyncTask background thread and parses it on the main thread.
 * doInBackground returns the page as text, or null on an I/O error. onPostExecute cuts out the
 * body, splits it into fields and calls the listener exactly once, with either the song or an
 * error code.
 */
package com.garnolia.terbaruoff;

import android.os.AsyncTask;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads a stream's Shoutcast status page (7.html), whose body is
 * listeners,status,peak,max,unique,bitrate,song, and tells the listener the song now playing.
 * Error codes: -2 no page could be fetched, -1 the page has no such body, -3 the stream is down or
 * names no song.
 */
public class HtmlInfoTask extends AsyncTask<String, Void, String> {

	interface TrackLoadListener {
		void onTrackLoaded(TrackInfo trackInfo);

		void onError(String html, int errorCode);
	}

	private final TrackLoadListener listener;

	HtmlInfoTask(TrackLoadListener listener) {
		this.listener = listener;
	}

	@Override
	protected String doInBackground(String... urls) {
		HttpURLConnection connection = null;
		try {
			connection = (HttpURLConnection) new URL(urls[0]).openConnection();
			// Shoutcast answers the status page only to a browser.
			connection.setRequestProperty("User-Agent", "Mozilla/5.0");
			InputStream in = connection.getInputStream();
			ByteArrayOutputStream html = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			int read;
			while((read = in.read(buffer)) != -1) {
				html.write(buffer, 0, read);
			}
			in.close();
			// ISO-8859-1 maps every byte to one char, so no byte of the page can make the decoding
			// fail.
			return html.toString("ISO-8859-1");
		} catch(IOException e) {
			return null;
		} finally {
			if(connection != null) {
				connection.disconnect();
			}
		}
	}

	@Override
	protected void onPostExecute(String html) {
		if(html == null) {
			listener.onError(null, -2);
			return;
		}
		// The lower-cased copy is used only to find the tags; the fields are cut from the page as
		// received.
		String lower = html.toLowerCase();
		int start = lower.indexOf("<body>");
		int end = lower.indexOf("</body>");
		String[] fields = start < 0 || end < start ? new String[0]
				: html.substring(start + "<body>".length(), end).split(",", 7);
		if(fields.length < 7) {
			listener.onError(html, -1);
		} else if(!"1".equals(fields[1].trim()) || fields[6].trim().length() <= 0) {
			listener.onError(html, -3);
		} else {
			listener.onTrackLoaded(new TrackInfo(fields[6].trim()));
		}
	}
}
