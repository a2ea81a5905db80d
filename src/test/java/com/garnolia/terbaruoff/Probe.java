/*
 * Registers one receiver with the app's LocalBroadcastManager for the given actions and keeps
 * every intent it gets, in arrival order, in a synchronized list that last scans from the end. It
 * also starts an HTTP server on a loopback port picked by the system. The server uses a cached
 * thread pool, so a handler blocked on a gate does not hold up other requests. serve adds a path
 * to that server and returns the path's full URL.
 */
package com.garnolia.terbaruoff;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;

/**
 * What the tests watch the app with: its local broadcasts, and files served on a loopback port.
 */
final class Probe {
	final List<Intent> broadcasts = Collections.synchronizedList(new ArrayList<Intent>());
	final HttpServer server;

	Probe(Context context, String... actions) throws IOException {
		IntentFilter filter = new IntentFilter();
		for(String action : actions) {
			filter.addAction(action);
		}
		// A broadcast that carries the default category matches only a filter that lists that
		// category too.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				broadcasts.add(intent);
			}
		}, filter);
		// Port 0 lets the system pick a free port, which serve later reads back through
		// getAddress.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.setExecutor(Executors.newCachedThreadPool());
		server.start();
	}

	/**
	 * Serves body at path; with a gate, the first half is sent, then the rest once the gate opens.
	 */
	String serve(String path, final int code, final String type, final byte[] body, final CountDownLatch gate) {
		server.createContext(path, new HttpHandler() {
			@Override
			public void handle(HttpExchange exchange) throws IOException {
				exchange.getResponseHeaders().set("Content-Type", type);
				// The full length is sent up front, so the client expects the whole size even
				// while the second half waits on the gate.
				exchange.sendResponseHeaders(code, body.length);
				OutputStream out = exchange.getResponseBody();
				try {
					// For a 40000-byte body, bytes 0 to 19999 go out and are flushed, then bytes
					// 20000 to 39999 follow after the gate. With an odd length the second part
					// gets the extra byte, so 7 bytes split as 3 and 4.
					out.write(body, 0, body.length / 2);
					out.flush();
					if(gate != null) {
						gate.await();
					}
					out.write(body, body.length / 2, body.length - body.length / 2);
				} catch(InterruptedException e) {
					throw new IOException(e);
				} finally {
					out.close();
				}
			}
		});
		return "http://127.0.0.1:" + server.getAddress().getPort() + path;
	}

	/**
	 * The last broadcast of the action, or null.
	 */
	Intent last(String action) {
		// Holding the list's lock keeps the size and index reads consistent while the receiver may
		// be adding.
		synchronized(broadcasts) {
			for(int i = broadcasts.size() - 1; i >= 0; i--) {
				if(action.equals(broadcasts.get(i).getAction())) {
					return broadcasts.get(i);
				}
			}
		}
		return null;
	}
}
