/*
 * Gives every Robolectric test class one running ShopServer, resets shared state before each test,
 * and supplies helpers that drive activities and wait for results. startServer runs once per class
 * and freshState runs before every test, so each test begins from the server's reset state with
 * empty static lists. Background answers reach the UI only when the main looper is pumped, so
 * every wait is built on waitUntil, which idles the looper and polls a condition. toastAfter and
 * tap wait for a new toast, answered counts finished HTTP pool tasks, and nextActivity creates
 * whatever activity the app asked to start.
 */
package com.brabevel;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.brabevel.activity.MainActivity;
import com.brabevel.constant.StaticValues;
import com.brabevel.util.HttpClientUtil;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Scanner;
import java.util.concurrent.Callable;
import java.util.concurrent.ThreadPoolExecutor;

import shopserver.Billing;
import shopserver.ShopServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the shop-server stand-in once, gives every test fresh server state, and launches the app
 * the way Android does: the application class from the manifest, then MainActivity.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

	/**
	 * Runs once before the class's first test, so the server stays up across all tests in the
	 * class and only its state is reset per test.
	 */
	@BeforeClass
	public static void startServer() throws Exception {
		ShopServer.start();
	}

	@Before
	public void freshState() {
		ShopServer.reset();
		// The payment flag is static, so a test that set it would otherwise leak it into the next
		// test.
		Billing.pay = false;
		// a new process starts with empty in-memory lists
		StaticValues.myGoodsList.clear();
		StaticValues.addressList.clear();
	}

	/** Launches MainActivity, after the manifest's application class. */
	protected MainActivity startApp() {
		// setup() takes the activity through create, start and resume and makes it visible; the
		// application object has already been created by the runner.
		return Robolectric.buildActivity(MainActivity.class).setup().get();
	}

	/** Runs the main looper until the condition holds (answers arrive on other threads). */
	protected static void waitUntil(Callable<Boolean> condition) {
		// Polls for at most 15000 ms. Each pass runs the callbacks waiting on the main looper,
		// checks the condition, then sleeps 20 ms so worker threads can progress; a condition that
		// becomes true on the third pass returns after about 40 ms.
		long end = System.currentTimeMillis() + 15000;
		try {
			while (System.currentTimeMillis() < end) {
				shadowOf(Looper.getMainLooper()).idle();
				if (condition.call()) {
					return;
				}
				Thread.sleep(20);
			}
		} catch (Exception e) {
			// The catch is outside the loop, so an exception from the condition fails the wait at
			// once instead of being retried.
			throw new AssertionError(e);
		}
		// Reached only when the deadline passes without the condition holding.
		fail("condition not reached in time");
	}

	/** Runs the action and waits for the toast it brings (often the server's answer); returns its text. */
	protected static String toastAfter(Runnable action) {
		// Compares toast objects by identity, so a new toast with the same text as the last one
		// still ends the wait; if no toast was shown yet, `before` is null and any toast counts.
		final Toast before = ShadowToast.getLatestToast();
		action.run();
		waitUntil(() -> ShadowToast.getLatestToast() != before);
		return ShadowToast.getTextOfLatestToast();
	}

	/** Clicks the view and returns the toast that follows. */
	protected static String tap(final Activity activity, final int id) {
		return toastAfter(() -> click(activity, id));
	}

	/** Runs the action, which sends this many requests, and waits until their answers are handled. */
	protected static void answered(int requests, Runnable action) {
		// The completed-task count only grows, so the baseline taken before the action excludes
		// earlier requests; with a baseline of 5 and requests = 3 the wait ends at 8.
		ThreadPoolExecutor pool = (ThreadPoolExecutor) HttpClientUtil.getInstance(null).getThreadPool();
		long before = pool.getCompletedTaskCount();
		action.run();
		waitUntil(() -> pool.getCompletedTaskCount() >= before + requests);
		// A finished task may have posted its result handling to the main looper, so the looper is
		// idled once more before returning.
		idle();
	}

	protected static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Hands the finished callee's result back to the caller, as Android does. */
	protected static void returnResult(Activity caller, Activity callee) {
		// Precondition: the callee must already have called finish(), otherwise there is no result
		// to deliver.
		assertTrue(callee.isFinishing());
		// Delivers the callee's launch intent, result code and result data to the caller's
		// onActivityResult.
		shadowOf(caller).receiveResult(callee.getIntent(), shadowOf(callee).getResultCode(),
				shadowOf(callee).getResultIntent());
		idle();
	}

	/** A request of user 1 straight to the shop server (test set-up and checks); it must succeed. */
	protected static JSONObject post(String action, String... fields) {
		try {
			HttpURLConnection c = (HttpURLConnection) new URL(
					"http://www.api.example/index.php?controller=app&action=" + action).openConnection();
			c.setDoOutput(true);
			// Every request carries device=android and uid=1; fields are name/value pairs, and
			// only the values are URL-encoded. An odd number of fields throws, which surfaces as
			// an AssertionError.
			StringBuilder body = new StringBuilder("device=android&uid=1");
			for (int i = 0; i < fields.length; i += 2) {
				body.append('&').append(fields[i]).append('=').append(URLEncoder.encode(fields[i + 1], "UTF-8"));
			}
			c.getOutputStream().write(body.toString().getBytes("UTF-8"));
			// The "\A" delimiter makes the whole response body a single token; an empty body
			// throws and fails the call.
			JSONObject answer = new JSONObject(new Scanner(c.getInputStream(), "UTF-8").useDelimiter("\\A").next());
			// Any code other than "0" fails the test, with the server's message as the failure
			// text.
			assertEquals(answer.optString("message"), "0", answer.getString("code"));
			return answer;
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}

	/** The next activity the app started, created as Android would create it. */
	@SuppressWarnings("unchecked")
	protected static <T extends Activity> T nextActivity(Class<T> expected) {
		Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertNotNull("no activity started", intent);
		// A different activity fails the test and names the class that was actually started.
		if (!expected.getName().equals(intent.getComponent().getClassName())) {
			throw new AssertionError("started " + intent.getComponent().getClassName());
		}
		// Builds the activity from the started intent itself, so its extras reach the activity as
		// they would on a device.
		return Robolectric.buildActivity(expected, intent).setup().get();
	}

	/**
	 * Sets the text directly, with no key events.
	 */
	protected static void type(Activity activity, int id, String text) {
		((EditText) activity.findViewById(id)).setText(text);
	}

	protected static void click(Activity activity, int id) {
		// Idles afterwards so work the click posted has run before the caller checks anything.
		activity.findViewById(id).performClick();
		idle();
	}

	protected static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	/**
	 * This overload reads views inside a dialog or a row rather than an activity.
	 */
	protected static String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}
}
