package com.melvonix.exchange;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ProviderInfo;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.IBinder;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.melvonix.exchange.db.ImDao;
import com.melvonix.exchange.db.MessageDao;
import com.melvonix.exchange.db.PlaceDao;
import com.melvonix.exchange.db.SessionDao;
import com.melvonix.exchange.service.ConnectionManager;
import com.melvonix.exchange.service.MessageService;
import com.melvonix.exchange.ui.MainActivity;
import com.melvonix.exchange.utils.AsyncLoadImage;

import java.io.File;
import java.lang.reflect.Field;
import java.net.Socket;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.ConcurrentModificationException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.function.BooleanSupplier;

import org.jivesoftware.smack.Connection;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowService;
import org.robolectric.util.ReflectionHelpers;

/**
 * The host's part of the program under Robolectric: it binds, starts and stops the app's
 * services, brings each started screen to the front, destroys finished screens and hands results
 * back to the screen below, tells ActivityManager which screen is in front, and lets the main
 * looper run in real time. HostContext (binds) and HostRecorder (microphone and camera) are its
 * shadows.
 */
public class Device {
	/** The device that the app runs on now, which serves its binds. */
	static Device current;
	public final Application app = RuntimeEnvironment.getApplication();
	private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
	/** Services started and not stopped since, by class name. */
	private final Set<String> started = new HashSet<>();
	/** The service that each bound connection reaches, by class name. */
	private final Map<ServiceConnection, String> binds = new HashMap<>();
	private final Map<String, IBinder> binders = new HashMap<>();
	/** Bind intents, which Robolectric also lists among the started services. */
	private final Set<Intent> bindIntents = Collections.newSetFromMap(new IdentityHashMap<>());
	private final List<ActivityController<? extends Activity>> screens = new ArrayList<>();
	private final List<Integer> requestCodes = new ArrayList<>();
	private final List<Intent> startIntents = new ArrayList<>();
	/** Intents for other apps (camera, gallery, browser, share), answered by the test. */
	public final List<Intent> outside = new ArrayList<>();
	/** Every startService intent, in order. */
	public final List<Intent> startedServices = new ArrayList<>();
	public boolean verbose;

	public Device() {
		// the device's storage card is mounted
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// its screen is a touch screen (else Robolectric moves list selections to their ends)
		ShadowInstrumentation.getInstrumentation().setInTouchMode(true);
		forgetDatabase();
		forgetConnectionManagers();
		current = this;
		// the app's start of MessageService as its process starts (App.onCreate)
		service(MessageService.class);
		started.add(MessageService.class.getName());
	}

	/** Every XMPP connection made in this process (the app's and the peers'), for wakeWriters. */
	private static final Set<Connection> connections = Collections.synchronizedSet(Collections.newSetFromMap(new WeakHashMap<>()));

	static {
		Connection.addConnectionCreationListener(connections::add);
		Thread waker = new Thread(Device::wakeWriters, "host: Smack packet writers");
		waker.setDaemon(true);
		waker.start();
	}

	/**
	 * Smack 3.2.1's packet writer polls its queue and then waits on it, so a packet or a shutdown
	 * that comes between the two wakes nothing: the packet waits for the next one, and a disconnect
	 * waits for ever on a stream that the writer never ends. The host wakes every writer each 100 ms.
	 */
	private static void wakeWriters() {
		while (true) {
			Connection[] all;
			synchronized (connections) {
				all = connections.toArray(new Connection[0]);
			}
			for (Connection c : all) {
				// a closed connection (or one not yet connected) has no writer
				Object writer = ReflectionHelpers.getField(c, "packetWriter");
				if (writer == null) {
					continue;
				}
				Object queue = ReflectionHelpers.getField(writer, "queue");
				synchronized (queue) {
					queue.notifyAll();
				}
			}
			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
				return;
			}
		}
	}

	/**
	 * A new process has no connection managers of an earlier one: drops those that an earlier
	 * test's MessageService left in Smack's static list of connection creation listeners, so that
	 * none of them takes this device's connection.
	 */
	private static void forgetConnectionManagers() {
		creationListeners().removeIf(listener -> listener instanceof ConnectionManager);
	}

	/** Smack's static list of connection creation listeners, the app's ConnectionManagers among them. */
	static Set<?> creationListeners() {
		try {
			Field field = Connection.class.getDeclaredField("connectionEstablishedListeners");
			field.setAccessible(true);
			return (Set<?>) field.get(null);
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}

	/** Waits until the backend stand-in answers on its XMPP and HTTP ports. */
	public static void awaitBackend() throws Exception {
		long end = System.currentTimeMillis() + 60000;
		for (int port : new int[] { 5222, 9090 }) {
			while (true) {
				try (Socket s = new Socket("chat.example", port)) {
					break;
				} catch (Exception e) {
					if (System.currentTimeMillis() > end) {
						throw e;
					}
					Thread.sleep(200);
				}
			}
		}
	}

	@SuppressWarnings("unchecked")
	public <T extends Service> T service(Class<T> cls) {
		ServiceController<T> c = (ServiceController<T>) services.get(cls.getName());
		if (c == null) {
			c = Robolectric.buildService(cls).create();
			services.put(cls.getName(), c);
		}
		return c.get();
	}

	/** A bind (HostContext): reaches the service that the intent names, made if it is not running. */
	boolean bind(Intent intent, ServiceConnection connection) {
		ComponentName name = intent.getComponent();
		if (name == null) {
			ResolveInfo found = app.getPackageManager().resolveService(intent, 0);
			if (found == null) {
				return false;
			}
			name = new ComponentName(found.serviceInfo.packageName, found.serviceInfo.name);
		}
		Service s = service(serviceClass(name.getClassName()));
		IBinder binder = binders.computeIfAbsent(name.getClassName(), n -> s.onBind(intent));
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, name, binder);
		binds.put(connection, name.getClassName());
		bindIntents.add(intent);
		return true;
	}

	/** An unbind (HostContext): a service that was not started ends with its last bind. */
	void unbind(ServiceConnection connection) {
		String name = binds.remove(connection);
		if (name != null && !started.contains(name) && !binds.containsValue(name)) {
			destroy(name);
		}
	}

	/** A stopped service (stopService, stopSelf) is destroyed once nothing is bound to it. */
	private void stop(String name) {
		started.remove(name);
		if (!binds.containsValue(name)) {
			destroy(name);
		}
	}

	private void destroy(String name) {
		ServiceController<? extends Service> c = services.remove(name);
		binders.remove(name);
		if (c != null) {
			c.destroy();
		}
	}

	private static Class<? extends Service> serviceClass(String name) {
		try {
			return Class.forName(name).asSubclass(Service.class);
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * A new device, identified by its IMEI, runs the first start: the launcher, the gender picker
	 * (R.id.sex1 female, R.id.sex2 male), registration and login, up to MainActivity.
	 */
	public Activity signUp(String imei, int sexButton) {
		TelephonyManager tm = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
		shadowOf(tm).setDeviceId(imei);
		launch();
		await(() -> front().findViewById(sexButton) != null && front().findViewById(sexButton).isShown(), 30000);
		front().findViewById(sexButton).performClick();
		await(() -> front() instanceof MainActivity, 30000);
		return front();
	}

	/** Opens the launcher screen that the manifest names. */
	public Activity launch() {
		Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		open(intent, -1);
		return front();
	}

	public Activity front() {
		return screens.isEmpty() ? null : screens.get(screens.size() - 1).get();
	}

	@SuppressWarnings("unchecked")
	private void open(Intent intent, int requestCode) {
		try {
			Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
			if (!screens.isEmpty()) {
				screens.get(screens.size() - 1).pause().stop();
			}
			ActivityController<? extends Activity> c = Robolectric.buildActivity(cls, intent);
			screens.add(c);
			requestCodes.add(requestCode);
			startIntents.add(intent);
			c.setup();
			show();
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
	}

	private String shown;
	private Activity top;

	/**
	 * Whenever the front screen changes, ActivityManager's running task names it as its top
	 * activity, as a phone's does; with verbose, prints the front screen, its class and texts,
	 * whenever either changes.
	 */
	private void show() {
		if (front() != top) {
			top = front();
			List<ActivityManager.RunningTaskInfo> tasks = new ArrayList<>();
			if (top != null) {
				ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
				task.baseActivity = screens.get(0).get().getComponentName();
				task.topActivity = top.getComponentName();
				task.numActivities = screens.size();
				tasks.add(task);
			}
			shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(tasks);
		}
		if (verbose && front() != null) {
			String line = front().getClass().getName() + " " + texts(front());
			if (!line.equals(shown)) {
				shown = line;
				System.out.println("== " + line);
			}
		}
	}

	/** The texts of the visible text views of a screen, in layout order. */
	public static List<String> texts(Activity activity) {
		List<String> out = new ArrayList<>();
		collect(activity.getWindow().getDecorView(), out);
		return out;
	}

	private static void collect(View v, List<String> out) {
		if (v.getVisibility() != View.VISIBLE) {
			return;
		}
		if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
			out.add(((TextView) v).getText().toString());
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				collect(((ViewGroup) v).getChildAt(i), out);
			}
		}
	}

	/** Runs the main looper in real time for the given milliseconds, serving starts and finishes. */
	public void run(long millis) {
		runUntil(() -> false, millis);
	}

	/** Runs until the condition holds; fails after the timeout. */
	public void await(BooleanSupplier condition, long timeout) {
		if (!runUntil(condition, timeout)) {
			throw new AssertionError("timed out; front: " + (front() == null ? null : front().getClass().getSimpleName()));
		}
	}

	private boolean runUntil(BooleanSupplier condition, long millis) {
		long end = System.currentTimeMillis() + millis;
		while (true) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
			serve();
			show();
			if (holds(condition)) {
				return true;
			}
			if (System.currentTimeMillis() > end) {
				return false;
			}
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				return false;
			}
		}
	}

	/** A condition that meets a list which the app's threads change meanwhile does not hold yet. */
	private static boolean holds(BooleanSupplier condition) {
		try {
			return condition.getAsBoolean();
		} catch (ConcurrentModificationException e) {
			return false;
		}
	}

	private void serve() {
		if (closed) {
			return;
		}
		Intent service;
		while ((service = shadowOf(app).getNextStartedService()) != null) {
			if (bindIntents.remove(service)) {
				continue;
			}
			startedServices.add(service);
			started.add(service.getComponent().getClassName());
			service(serviceClass(service.getComponent().getClassName())).onStartCommand(service, 0, 1);
		}
		while ((service = shadowOf(app).getNextStoppedService()) != null) {
			stop(service.getComponent().getClassName());
		}
		for (String name : new ArrayList<>(services.keySet())) {
			ShadowService shadow = shadowOf(services.get(name).get());
			if (shadow.isStoppedBySelf()) {
				// served once: Robolectric keeps the mark of a stopSelf
				ReflectionHelpers.setField(shadow, "selfStopped", false);
				stop(name);
			}
		}
		ShadowActivity.IntentForResult next;
		while (front() != null && (next = shadowOf(front()).getNextStartedActivityForResult()) != null) {
			if (next.intent.getComponent() == null) {
				outside.add(next.intent);
			} else {
				open(next.intent, next.requestCode);
			}
		}
		// finished screens, in front or below it, are destroyed; the caller gets the result
		boolean frontGone = false;
		for (int i = screens.size() - 1; i >= 0; i--) {
			if (!screens.get(i).get().isFinishing()) {
				continue;
			}
			boolean resumed = i == screens.size() - 1 && !frontGone;
			ActivityController<? extends Activity> done = screens.remove(i);
			int requestCode = requestCodes.remove(i);
			Intent intent = startIntents.remove(i);
			ShadowActivity shadow = shadowOf(done.get());
			if (resumed) {
				done.pause().stop();
				frontGone = true;
			}
			done.destroy();
			if (i > 0 && requestCode >= 0) {
				shadowOf(screens.get(i - 1).get()).receiveResult(intent, shadow.getResultCode(), shadow.getResultIntent());
			}
		}
		if (frontGone && !screens.isEmpty()) {
			screens.get(screens.size() - 1).restart().start().resume();
		}
		show();
	}

	/** Answers the newest outside intent (camera, gallery) with a result for the front screen. */
	public void answer(int resultCode, Intent data) {
		Intent asked = outside.remove(outside.size() - 1);
		shadowOf(front()).receiveResult(asked, resultCode, data);
	}

	/** Set once the device is closed: nothing is started on it any more. */
	private boolean closed;

	/** Stops every screen and service, as a process that ends. */
	public void close() {
		closed = true;
		for (int i = screens.size() - 1; i >= 0; i--) {
			try {
				screens.get(i).get().finish();
				screens.get(i).pause().stop().destroy();
			} catch (RuntimeException e) {
				// a screen already gone
			}
		}
		screens.clear();
		show();
		for (ServiceController<? extends Service> c : services.values()) {
			c.destroy();
		}
		services.clear();
		current = null;
	}

	/**
	 * The media scanner of the device's media provider: an app with targetSdk < 30 that starts the
	 * camera with a file:// output has that file scanned first (MediaStore.scanFile, from
	 * Intent.migrateExtraStreamToClipData), which fails without a provider once the folder exists.
	 * The answer is the file's own Uri, as the file stays where the app asked for it.
	 */
	public void mediaScanner() {
		ContentProvider scanner = new ContentProvider() {
			@Override
			public Bundle call(String method, String arg, Bundle extras) {
				Bundle out = new Bundle();
				out.putParcelable(Intent.EXTRA_STREAM, Uri.fromFile(new File(arg)));
				return out;
			}

			@Override
			public boolean onCreate() {
				return true;
			}

			@Override
			public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
				return null;
			}

			@Override
			public String getType(Uri uri) {
				return null;
			}

			@Override
			public Uri insert(Uri uri, ContentValues values) {
				return null;
			}

			@Override
			public int delete(Uri uri, String selection, String[] args) {
				return 0;
			}

			@Override
			public int update(Uri uri, ContentValues values, String selection, String[] args) {
				return 0;
			}
		};
		ProviderInfo info = new ProviderInfo();
		info.authority = MediaStore.AUTHORITY;
		scanner.attachInfo(app, info);
		ShadowContentResolver.registerProviderInternal(MediaStore.AUTHORITY, scanner);
	}

	/**
	 * Switches the network location provider on and hands a fix at that place to its listeners, stamped
	 * with the elapsed realtime of its moment, as a phone's is (the LocationManager drops a fix that comes
	 * sooner after the last than the request's fastest interval).
	 */
	public void locate(double lat, double lon) {
		locate(lat, lon, 30);
	}

	/** The same, with the fix's accuracy in metres (a cell fix is coarse). */
	public void locate(double lat, double lon, float accuracy) {
		LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
		shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
		Location fix = new Location(LocationManager.NETWORK_PROVIDER);
		fix.setLatitude(lat);
		fix.setLongitude(lon);
		fix.setAccuracy(accuracy);
		fix.setTime(System.currentTimeMillis());
		fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
		shadowOf(lm).simulateLocation(fix);
	}

	/**
	 * A new process starts without the app's database helpers and image loader: forgets those that
	 * an earlier test's Application left in static fields, so that this device opens its own.
	 */
	private static void forgetDatabase() {
		try {
			for (Class<?> dao : new Class<?>[] { ImDao.class, PlaceDao.class, SessionDao.class, MessageDao.class, AsyncLoadImage.class }) {
				Field instance = dao.getDeclaredField("instance");
				instance.setAccessible(true);
				instance.set(null, null);
			}
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}
}
