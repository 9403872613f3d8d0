package it.alretec.insulinfood;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import com.parse.ParseTestHelper;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.concurrent.Callable;

/**
 * Runs each test on a fresh install: the app's singletons, kept in static fields that outlive a
 * Robolectric test, are cleared, and Parse is undone after the test.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

	protected Application app;

	@Before
	public void freshInstall() throws Exception {
		app = RuntimeEnvironment.getApplication();
		// These singletons live in static fields, so a test would otherwise get the last test's
		// instance, bound to an old Application.
		for (String[] f : new String[][] {
				{ "db.IFDBManager", "mInstance" }, { "db.IFDBAlimenti", "mInstance" },
				{ "db.IFDBDiario", "mInstance" }, { "db.IFDBSetup", "mInstance" },
				{ "hyperhuranium.Login", "instance" }, { "hyperhuranium.Authenticator", "instance" },
				{ "services.UpdateService", "mInstance" }, { "services.UpdateService", "mListener" } }) {
			setStatic(f[0], f[1], null);
		}
		// The remaining statics are set to the values each test starts from.
		setStatic("db.IFDBManager", "lock", 0);
		setStatic("helpers.IFHelper", "isAppInited", false);
		setStatic("helpers.IFHelper", "checkParseSync", true);
		setStatic("helpers.IFHelper", "updateState", 0);
	}

	@After
	public void undoParse() {
		// Without this the next test's IFApplication.onCreate would call Parse.initialize a second
		// time.
		ParseTestHelper.destroy();
	}

	private static void setStatic(String cls, String field, Object value) throws Exception {
		// Names are relative to it.alretec.insulinfood; a rename there fails here with
		// ClassNotFoundException or NoSuchFieldException.
		Field f = Class.forName("it.alretec.insulinfood." + cls).getDeclaredField(field);
		f.setAccessible(true);
		f.set(null, value);
	}

	/** Runs the main looper until the condition holds, for up to ten seconds. */
	protected static void waitFor(Callable<Boolean> condition) throws Exception {
		// 200 rounds of 50 ms. The condition is checked before each idle, so one already true runs
		// the looper only once, below.
		for (int i = 0; i < 200 && !condition.call(); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(50);
		}
		// One more idle, so work posted just as the condition came true runs before the caller
		// asserts.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Runs the main looper until the food list on the screen, if it shows one, has loaded. */
	protected static void listLoaded(final Activity a) throws Exception {
		// A fragment change still pending would leave the old screen, with no list, to be checked.
		shadowOf(Looper.getMainLooper()).idle();
		// No progress bar means the screen shows no list.
		waitFor(() -> a.findViewById(R.id.progressBar) == null || a.findViewById(R.id.progressBar).getVisibility() != View.VISIBLE);
	}

	/** The next activity the given one starts, waiting for it. */
	protected static Intent nextStarted(final Activity a) throws Exception {
		final Intent[] next = new Intent[1];
		// The array carries the intent out of the lambda, which can only capture effectively final
		// variables.
		waitFor(() -> (next[0] = shadowOf(a).getNextStartedActivity()) != null);
		return next[0];
	}
}
