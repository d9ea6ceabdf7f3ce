package com.cyvinia.gururandhawa;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * Plays the system's part for the app under Robolectric, which only records startService and
 * bindService: it builds each service the app starts and hands it its intent, binds the real
 * AudioCacheService, and idles the loopers until nothing more is started.
 */
final class AppHost {

	final Application app = RuntimeEnvironment.getApplication();
	final Map<String, Service> services = new HashMap<>();
	final AudioCacheService cache;
	private int startId;

	AppHost() {
		// The app's static state outlives a test; each test starts from none.
		ReflectionHelpers.setStaticField(AudioCacheService.class, "cacheMaps", null);
		ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
		Audio270281_PlaylistManager.setCurrentPlaylist(null);
		cache = Robolectric.buildService(AudioCacheService.class).create().get();
		services.put(AudioCacheService.class.getName(), cache);
		shadowOf(app).setComponentNameAndServiceForBindService(
				new ComponentName(app, AudioCacheService.class), cache.onBind(null));
	}

	Audio270281 launch() {
		Audio270281 activity = Robolectric.buildActivity(Audio270281.class).setup().get();
		settle();
		return activity;
	}

	/** Hands each started intent to its service and idles the loopers, until nothing is started. */
	void settle() {
		do {
			shadowOf(Looper.getMainLooper()).idle();
			Intent intent;
			while ((intent = shadowOf(app).getNextStartedService()) != null) {
				deliver(intent);
			}
			shadowOf(Looper.getMainLooper()).idle();
		} while (shadowOf(app).peekNextStartedService() != null);
	}

	@SuppressWarnings("unchecked")
	<S extends Service> S service(Class<S> type) {
		return (S) services.get(type.getName());
	}

	void deliver(Intent intent) {
		deliver(intent, true);
	}

	/**
	 * Starts the intent's service with it; with wait, an IntentService's work is waited for and a
	 * service that stopped itself is destroyed, as the system does.
	 */
	Service deliver(Intent intent, boolean wait) {
		String name = intent.getComponent().getClassName();
		Service service = services.get(name);
		if (service == null) {
			try {
				service = Robolectric.buildService(
						Class.forName(name).asSubclass(Service.class), intent).create().get();
			} catch (ClassNotFoundException e) {
				throw new AssertionError(e);
			}
			services.put(name, service);
		}
		service.onStartCommand(intent, 0, ++startId);
		if (wait && service instanceof IntentService) {
			Looper worker = ReflectionHelpers.getField(service, "mServiceLooper");
			shadowOf(worker).idle();
		}
		if (wait && shadowOf(service).isStoppedBySelf()) {
			service.onDestroy();
			services.remove(name);
		}
		return service;
	}

	/** Settles until the condition holds, for work on the app's own threads. */
	void runUntil(BooleanSupplier done) {
		long end = System.currentTimeMillis() + 10000;
		settle();
		while (!done.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out");
			}
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
			settle();
		}
	}
}
