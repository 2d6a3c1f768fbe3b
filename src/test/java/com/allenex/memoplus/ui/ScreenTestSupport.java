package com.allenex.memoplus.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import com.allenex.memoplus.R;
import com.allenex.memoplus.entity.task.TaskEntity;
import com.allenex.memoplus.http.TaskCreateUploader;
import com.allenex.memoplus.service.TaskManager;
import com.allenex.memoplus.ui.custom.WheelView;

import java.io.IOException;
import java.lang.reflect.Field;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import backend.BackendServer;

/**
 * Shared by the screen tests: the stub backend on the port of R.string.ip, waiting for the
 * worker threads that do the HTTP, and following the app from one screen to the next.
 */
public class ScreenTestSupport {
	public static final int PORT = 18080;
	public static final String BACKEND = "http://127.0.0.1:" + PORT;

	/** The stub backend of the test class that extends this one, started for its tests. */
	protected static BackendServer backend;

	public static BackendServer startBackend() throws IOException {
		return BackendServer.start(PORT);
	}

	@BeforeClass
	public static void startClassBackend() throws IOException {
		backend = startBackend();
	}

	@AfterClass
	public static void stopClassBackend() {
		backend.stop();
	}

	@Before
	public void forgetLastTestBeforeEach() throws Exception {
		forgetLastTest();
	}

	/**
	 * Call before each test: Robolectric makes a new application per test but statics live on, and
	 * the TaskManager singleton would keep the previous test's context, database and task cache.
	 */
	public static void forgetLastTest() throws Exception {
		Field manager = TaskManager.class.getDeclaredField("TASK_MANAGER");
		manager.setAccessible(true);
		manager.set(null, null);
	}

	/** Runs what is due on the main looper. */
	public static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Idles the main looper until done holds; fails after 10 s. */
	public static void waitUntil(String what, BooleanSupplier done) {
		waitUntil(what, 10000, done);
	}

	/** Idles the main looper until done holds; fails after timeoutMs. */
	public static void waitUntil(String what, long timeoutMs, BooleanSupplier done) {
		long end = System.currentTimeMillis() + timeoutMs;
		idle();
		while (!done.getAsBoolean()) {
			assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
			idle();
		}
	}

	/** Runs what is due on the main looper in the next ms milliseconds. */
	public static void later(long ms) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	/** Drags the wheel of the latest dialog until it shows index. */
	public static void wheelTo(int id, int index) {
		later(300);
		WheelView wheel = (WheelView) ShadowDialog.getLatestDialog().findViewById(id);
		float row = wheel.getHeight() / 5f;
		assertTrue(row > 0);
		float y = wheel.getHeight() / 2f, to = y - (index - wheel.getCurrentItem()) * row;
		wheel.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, y, 0));
		wheel.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 10, to, 0));
		wheel.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 10, to, 0));
		assertEquals(index, wheel.getCurrentItem());
	}

	/** Sends the task to the backend as the wizard's last step does; sets and returns its id. */
	public static int createOnBackend(TaskEntity task) {
		final AtomicReference<String> reply = new AtomicReference<String>();
		Context app = RuntimeEnvironment.getApplication();
		new TaskCreateUploader(null, task, app.getString(R.string.ip) + app.getString(R.string.task_create)) {
			@Override
			public void processMsg(String msg) {
				reply.set(msg);
			}
		}.upload(app);
		waitUntil("the task_create reply", () -> reply.get() != null);
		try {
			task.taskId = new JSONObject(reply.get()).getJSONObject("data").getInt("task_id");
		} catch (JSONException e) {
			throw new AssertionError("task_create answered " + reply.get(), e);
		}
		assertTrue(task.taskId > 0);
		return task.taskId;
	}

	/** Waits for the app to start an activity and returns its intent. */
	public static Intent nextStarted(Activity from) {
		final Intent[] next = new Intent[1];
		waitUntil("an activity started from " + from.getLocalClassName(),
				() -> (next[0] = shadowOf(from).getNextStartedActivity()) != null);
		return next[0];
	}

	/**
	 * The activity the app started for a result. Robolectric logs every start on its plain list too,
	 * so it is taken off there as well, and a later nextStarted sees only what came after.
	 */
	public static ShadowActivity.IntentForResult startedForResult(Activity from) {
		ShadowActivity.IntentForResult started = shadowOf(from).getNextStartedActivityForResult();
		assertSame(started.intent, shadowOf(from).getNextStartedActivity());
		return started;
	}

	/** Waits for the app to start the given activity, then creates it from that intent. */
	public static <T extends Activity> T follow(Activity from, Class<T> to) {
		Intent intent = nextStarted(from);
		assertEquals(to.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(to, intent).setup().get();
	}

	public static void click(View v) {
		assertTrue(v.performClick());
		idle();
	}

	public static SharedPreferences prefs() {
		return RuntimeEnvironment.getApplication().getSharedPreferences("memoplus", Context.MODE_PRIVATE);
	}

	/** A request made straight to the backend, as another device would; returns its JSON. */
	public static String call(String pathAndQuery) throws IOException {
		try (InputStream in = new URL(BACKEND + pathAndQuery).openStream()) {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}
}
