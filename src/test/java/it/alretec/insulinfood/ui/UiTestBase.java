/*
 * Base for screen tests that begin past the app's entry steps. Before each test, a committed set
 * of preferences gives a trial ending a day later, an accepted disclaimer, a seen tutorial and
 * insulin mode 0. The class fixes a 360x640 dp xhdpi screen and native graphics, so snapshots come
 * out at 720x1280 pixels. Its helpers open the main and food screens, click views, read texts,
 * list rows, dialogs and toasts, and save a snapshot of the window.
 */
package it.alretec.insulinfood.ui;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import it.alretec.insulinfood.AppTestBase;
import it.alretec.insulinfood.R;

import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

/** A user with a running trial who has passed disclaimer, tutorial and insulin-mode setup. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public abstract class UiTestBase extends AppTestBase {

	@Before
	public void userPastTheGate() {
		// 86400000 ms is 24 hours; commit writes synchronously so the first activity built in the
		// test already reads these values.
		prefs().putLong("key_activation_trial", System.currentTimeMillis() + 86400000L)
				.putBoolean("key_disclaimer_accepted", true).putBoolean("key_tutorial_viewed", true)
				.putBoolean("key_ins_mode_choice_viewed", true).putInt("key_prefs_ins_mode", 0).commit();
	}

	/**
	 * Each call gives a new editor, so nothing is written until the caller commits or applies it.
	 */
	protected android.content.SharedPreferences.Editor prefs() {
		return PreferenceManager.getDefaultSharedPreferences(app).edit();
	}

	protected MainActivity main() throws Exception {
		MainActivity a = Robolectric.buildActivity(MainActivity.class, new Intent(app, MainActivity.class)).setup().get();
		listLoaded(a);
		return a;
	}

	protected FoodActivity food(long id) throws Exception {
		FoodActivity a = Robolectric.buildActivity(FoodActivity.class,
				new Intent(app, FoodActivity.class).putExtra("id", id)).setup().get();
		waitFor(() -> true);
		return a;
	}

	protected static void click(Activity a, int id) throws Exception {
		a.findViewById(id).performClick();
		listLoaded(a);
	}

	protected static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	protected static boolean shown(Activity a, int id) {
		return a.findViewById(id).getVisibility() == View.VISIBLE;
	}

	/** The texts of the list rows on screen that hold the given view. */
	protected static List<String> rows(Activity a, int textId) {
		ViewGroup lv = a.findViewById(R.id.listview);
		List<String> texts = new ArrayList<String>();
		for (int i = 0; i < lv.getChildCount(); i++) {
			TextView tv = lv.getChildAt(i).findViewById(textId);
			if (tv != null) {
				texts.add(tv.getText().toString());
			}
		}
		return texts;
	}

	/** The list row on screen whose text starts with the given one. */
	protected static View row(Activity a, int textId, String start) {
		ViewGroup lv = a.findViewById(R.id.listview);
		for (int i = 0; i < lv.getChildCount(); i++) {
			TextView tv = lv.getChildAt(i).findViewById(textId);
			if (tv != null && tv.getText().toString().startsWith(start)) {
				return lv.getChildAt(i);
			}
		}
		return null;
	}

	/**
	 * The latest dialog of any type is returned; the cast throws ClassCastException if that dialog
	 * is not an AlertDialog.
	 */
	protected static AlertDialog dialog() {
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}

	protected static String dialogMessage() {
		return shadowOf(dialog()).getMessage().toString();
	}

	protected static void answer(int button) throws Exception {
		dialog().getButton(button).performClick();
		waitFor(() -> true);
	}

	protected static String toast() {
		return ShadowToast.getTextOfLatestToast();
	}

	/** Robolectric draws no frames, so tab animations are ended as a screen would after 300 ms. */
	private static void endAnimations(View v) {
		v.clearAnimation();
		if (v instanceof ViewGroup) {
			((ViewGroup) v).clearDisappearingChildren();
			// Recursion clears animations and disappearing children through the whole tree, so no
			// view is drawn mid-transition.
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				endAnimations(((ViewGroup) v).getChildAt(i));
			}
		}
	}

	/** Saves the screen as target/screens/NAME.png. */
	protected static void snap(Activity a, String name) throws Exception {
		View root = a.getWindow().getDecorView();
		// The bitmap takes the decor view's size; createBitmap throws if either side is 0, so the
		// activity must be laid out first.
		Bitmap bm = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		// Animations are ended before drawing so the image shows each view's final state.
		endAnimations(root);
		root.draw(new Canvas(bm));
		// The path is relative to the working directory, and mkdirs only reports false when the
		// folder already exists.
		new File("target/screens").mkdirs();
		try (FileOutputStream out = new FileOutputStream("target/screens/" + name + ".png")) {
			// PNG is lossless, so the quality argument of 100 has no effect.
			bm.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}
}
