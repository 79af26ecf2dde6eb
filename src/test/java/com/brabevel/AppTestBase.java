package com.brabevel;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.brabevel.activity.MainActivity;
import com.brabevel.constant.StaticValues;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.Callable;

import shopserver.Billing;
import shopserver.ShopServer;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the shop-server stand-in once, gives every test fresh server state, and launches the app
 * the way Android does: the application class from the manifest, then MainActivity.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

	@BeforeClass
	public static void startServer() throws Exception {
		ShopServer.start();
	}

	@Before
	public void freshState() {
		ShopServer.reset();
		Billing.pay = false;
		// a new process starts with empty in-memory lists
		StaticValues.myGoodsList.clear();
		StaticValues.addressList.clear();
	}

	/** Launches MainActivity, after the manifest's application class. */
	protected MainActivity startApp() {
		return Robolectric.buildActivity(MainActivity.class).setup().get();
	}

	/** Runs the main looper until the condition holds (answers arrive on other threads). */
	protected static void waitUntil(Callable<Boolean> condition) {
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
			throw new AssertionError(e);
		}
		fail("condition not reached in time");
	}

	/** Waits for the server's answer to show as the latest toast text. */
	protected static String waitForToast() {
		final Object before = ShadowToast.getLatestToast();
		waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				return ShadowToast.getLatestToast() != null && ShadowToast.getLatestToast() != before;
			}
		});
		return ShadowToast.getTextOfLatestToast();
	}

	/** The next activity the app started, created as Android would create it. */
	@SuppressWarnings("unchecked")
	protected static <T extends Activity> T nextActivity(Class<T> expected) {
		Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertNotNull("no activity started", intent);
		if (!expected.getName().equals(intent.getComponent().getClassName())) {
			throw new AssertionError("started " + intent.getComponent().getClassName());
		}
		return Robolectric.buildActivity(expected, intent).setup().get();
	}

	protected static void type(Activity activity, int id, String text) {
		((EditText) activity.findViewById(id)).setText(text);
	}

	protected static void click(Activity activity, int id) {
		View view = activity.findViewById(id);
		view.performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	protected static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}
}
