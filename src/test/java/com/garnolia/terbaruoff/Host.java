/*
 * Every test builds one Host first. Its constructor clears statics, then creates AudioCacheService
 * and registers its binder, so bindService calls reach that same instance. Services live in a map
 * keyed by class name and are created on first use. step is the only place where intents passed to
 * startService get delivered, so tests poll with waitFor instead of expecting startService itself
 * to run anything.
 */
package com.garnolia.terbaruoff;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;

/**
 * The part of Android that Robolectric leaves out and the app needs: shared storage is mounted,
 * the services that the app starts run (one instance a class, as Android keeps one while it
 * runs), AudioCacheService is bound, and the main looper runs.
 */
final class Host {
	final Application app = RuntimeEnvironment.getApplication();
	private final Map<String, ServiceController<? extends Service>> services =
			new HashMap<String, ServiceController<? extends Service>>();
	/**
	 * Counts up across all services, so each delivered start gets a new id, starting at 1.
	 */
	private int startId;

	Host() throws Exception {
		// A new process has none of the statics an earlier run in this JVM left behind.
		reset(LocalBroadcastManager.class, "mInstance");
		// Reflection sets these private statics to null. The names must match the fields exactly,
		// or getDeclaredField throws.
		reset(AudioCacheService.class, "cacheMaps");
		Audio444466_PlaylistManager.setLoadedPlaylist(null);
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		AudioCacheService cacheService = service(AudioCacheService.class);
		// From here on, Robolectric answers bindService for this component with the instance held
		// in the map.
		shadowOf(app).setComponentNameAndServiceForBindService(
				new ComponentName(app, AudioCacheService.class),
				cacheService.onBind(new Intent(app, AudioCacheService.class)));
	}

	private static void reset(Class<?> owner, String name) throws Exception {
		Field field = owner.getDeclaredField(name);
		field.setAccessible(true);
		field.set(null, null);
	}

	/**
	 * Returns the single instance of the class, creating it and running onCreate on the first
	 * call. After destroy, a class gets a fresh instance on the next call.
	 */
	@SuppressWarnings("unchecked")
	<T extends Service> T service(Class<T> type) {
		ServiceController<? extends Service> controller = services.get(type.getName());
		if(controller == null) {
			controller = Robolectric.buildService(type).create();
			services.put(type.getName(), controller);
		}
		return (T) controller.get();
	}

	void destroy(Class<? extends Service> type) {
		// Throws NullPointerException when no instance of the class exists.
		services.remove(type.getName()).destroy();
	}

	/**
	 * Delivers the intents started since the last step, then runs what the main looper holds.
	 */
	void step() throws Exception {
		Intent intent;
		while((intent = shadowOf(app).getNextStartedService()) != null) {
			if(intent.filterEquals(new Intent(app, AudioCacheService.class))) {
				continue; // Robolectric lists the bind intent too; binding starts no command
			}
			// The class is loaded from the intent's component, so only explicit intents can be
			// delivered here.
			Class<? extends Service> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
			service(type);
			// The controller is given this intent, then onStartCommand runs with flags 0 and the
			// next id.
			services.get(type.getName()).withIntent(intent).startCommand(0, ++startId);
		}
		// Idling the main looper runs posted work, including local broadcasts queued for delivery.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Steps until the condition holds, for ten seconds at most.
	 */
	boolean waitFor(Callable<Boolean> condition) throws Exception {
		// The condition is checked after each step, with a 10 ms sleep between rounds so
		// background threads can progress. A false result reaches the callers' assertTrue and
		// fails the test.
		long end = System.currentTimeMillis() + 10000;
		while(System.currentTimeMillis() < end) {
			step();
			if(condition.call()) {
				return true;
			}
			Thread.sleep(10);
		}
		return false;
	}
}
