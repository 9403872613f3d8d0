/*
 * Drives the app from its launcher intent through every screen it opens by itself, for at most 20
 * screens, and saves a 360×640 dp image of each. The launch loop builds each activity and runs the
 * main looper. It grants any permission request, once, through answerPermissionRequest. It then
 * takes the next explicit intent from nextAppActivity, and save draws the window into a PNG. The
 * mAnswered field carries state between polls, so a request that is still reported as the last one
 * is not answered again.
 */
package it.alretec.insulinfood;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.Arrays;

/**
 * Starts the app on its host, Robolectric, as the system would: the launcher activity first,
 * then each activity that a screen starts, answering a permission request as a user who allows
 * it. Each screen reached is printed and saved as a PNG under target/screens/.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AppLauncher {

	@Test
	public void launch() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		// Gives the telephony service a device id, so that screens reading it after the
		// phone-state permission get a value back.
		shadowOf(app.getSystemService(android.telephony.TelephonyManager.class)).setDeviceId("356938035643809");
		// Null when the package has no launcher activity; the loop then does not run at all.
		Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		File dir = new File("target/screens");
		dir.mkdirs();
		// The cap of 20 stops a pair of screens that start each other from looping forever.
		for (int step = 1; intent != null && step <= 20; step++) {
			// Only explicit intents reach this line, because nextAppActivity skips intents with no
			// component.
			Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
			Activity activity = Robolectric.buildActivity(cls, intent).setup().get();
			intent = null;
			// Polls up to 60 times at 50 ms, so about 3 s per screen, and stops at the first
			// explicit intent the activity starts.
			for (int i = 0; i < 60 && intent == null; i++) {
				shadowOf(Looper.getMainLooper()).idle();
				Thread.sleep(50);
				// Answered before the started-activity check, so that a screen waiting for the
				// permission result can start its successor in the same poll.
				answerPermissionRequest(app, activity);
				intent = nextAppActivity(activity);
			}
			// The step number is zero-padded so the files sort in visiting order, e.g.
			// "03_SetupActivity".
			String name = String.format("%02d_%s", step, cls.getSimpleName());
			save(activity.getWindow().getDecorView(), new File(dir, name + ".png"));
			System.out.println("Screen " + name);
		}
	}

	/** The permission request's own screen is the system's, answered above: it is passed over. */
	private static Intent nextAppActivity(Activity activity) {
		Intent next;
		// Drains the queue of intents with no component, such as the system permission screen, and
		// stops at the first explicit intent or at an empty queue.
		while ((next = shadowOf(activity).getNextStartedActivity()) != null && next.getComponent() == null) {
		}
		return next;
	}

	/**
	 * The last request answered; getLastRequestedPermission keeps returning the same object until
	 * a new request is made.
	 */
	private ShadowActivity.PermissionsRequest mAnswered;

	private void answerPermissionRequest(Application app, Activity activity) {
		ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
		if (request != null && request != mAnswered) {
			mAnswered = request;
			// Grants the permissions on the application before the callback runs, so checks made
			// inside onRequestPermissionsResult already see them as held.
			shadowOf(app).grantPermissions(request.requestedPermissions);
			int[] granted = new int[request.requestedPermissions.length];
			Arrays.fill(granted, PackageManager.PERMISSION_GRANTED);
			// Reports every requested permission as granted, in the order requested, as the system
			// would after the user allows them.
			activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, granted);
		}
	}

	private static void save(View root, File file) throws Exception {
		// Uses the decor view's laid-out size, which comes from the configured qualifiers, 360×640
		// dp at xhdpi.
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		OutputStream out = new FileOutputStream(file);
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
	}
}
