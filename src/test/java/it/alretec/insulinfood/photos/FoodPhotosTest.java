/*
 * Tests how food photos reach the screens: packs unzipped into the download folder, portions shown
 * in the pager, the download offer for a missing portion, the eraser that sets the weight from the
 * share of photo left, a camera photo saved with a user food, and an encoded image read in small
 * pieces. Native graphics on a fixed 360x640dp xhdpi screen make layout sizes and pixel colours
 * real. Helpers find a food's row, read the centre pixel of bitmaps and drain the main looper
 * after each action.
 */
package it.alretec.insulinfood.photos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import it.alretec.insulinfood.AppTestBase;
import it.alretec.insulinfood.R;
import it.alretec.insulinfood.helpers.AZip;
import it.alretec.insulinfood.helpers.IFBitmapsHelper;
import it.alretec.insulinfood.ui.FoodActivity;
import it.alretec.insulinfood.ui.MainActivity;
import it.alretec.insulinfood.ui.UpdatesActivity;
import it.alretec.insulinfood.ui.food.MealsViewPager;
import it.alretec.insulinfood.ui.widgets.PaintView;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.time.Duration;

@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class FoodPhotosTest extends AppTestBase {

	@Before
	public void trialUser() {
		// Sets the trial to end 30 days from now, as 30 times 86400000 ms.
		PreferenceManager.getDefaultSharedPreferences(app).edit()
				.putLong("key_activation_trial", System.currentTimeMillis() + 30L * 86400000L).commit();
	}

	/** Unzips a pack with the food's portion photos and preview where the downloads go. */
	private void unpack(int id, int... quantities) throws Exception {
		File zip = Packs.pack(app.getCacheDir(), 1, 0, id, quantities);
		// unzip must return true, so a failed extraction stops the test here.
		assertTrue(AZip.unzip(zip.getPath(), Environment.getExternalStorageDirectory() + "/InsAndFood/"));
	}

	private FoodActivity food(Intent intent) {
		FoodActivity food = Robolectric.buildActivity(FoodActivity.class, intent).setup().get();
		// Draining the main looper lets posted work finish before the test reads the screen.
		idle();
		return food;
	}

	private FoodActivity food(long id) {
		return food(new Intent(app, FoodActivity.class).putExtra("id", id));
	}

	/** Position in the shown list of the food's row. */
	private static int position(ListView lv, long id) {
		for (int i = 0; i < lv.getAdapter().getCount(); i++) {
			if (lv.getAdapter().getItemId(i) == id) {
				return i;
			}
		}
		// A missing row fails the test with the food's id rather than returning a bad position.
		throw new AssertionError("no row for food " + id);
	}

	/** The row of the shown list for the food, as its adapter draws it. */
	private static View row(ListView lv, long id) {
		// Asks the adapter for a new view rather than a child of the list, so this works even when
		// the row is not laid out.
		return lv.getAdapter().getView(position(lv, id), null, lv);
	}

	/** Taps the food in the shown list and opens the screen this starts. */
	private FoodActivity open(Activity main, ListView lv, long id) throws Exception {
		int pos = position(lv, id);
		// The click makes the list screen start the food screen, and nextStarted returns that
		// intent to build the real activity.
		lv.performItemClick(row(lv, id), pos, id);
		return food(nextStarted(main));
	}

	private static int centre(Bitmap bm) {
		return bm.getPixel(bm.getWidth() / 2, bm.getHeight() / 2);
	}

	private static int centre(View v, int imageId) {
		return centre(((BitmapDrawable) ((ImageView) v.findViewById(imageId)).getDrawable()).getBitmap());
	}

	/** The camera's green, give or take what JPEG makes of it. */
	private static boolean isShot(int color) {
		return Color.red(color) < 60 && Color.green(color) > 150;
	}

	private static String weight(Activity a) {
		return ((TextView) a.findViewById(R.id.weight_val_tv)).getText().toString();
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void packPhotosShowInTheListAndAsTheThreePortionsOfTheFood() throws Exception {
		unpack(1, 30, 50, 80);
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		listLoaded(main);
		ListView lv = main.findViewById(R.id.listview);

		// Food 1's row is expected to show the pack's blue preview, and food 3, which has no pack,
		// the plate drawable.
		assertEquals(Color.BLUE, centre(row(lv, 1), R.id.image));
		Bitmap plate = BitmapFactory.decodeResource(app.getResources(), R.drawable.piatto);
		assertEquals(centre(plate), centre(row(lv, 3), R.id.image));

		FoodActivity food = open(main, lv, 1);
		MealsViewPager pager = food.findViewById(R.id.viewpager);
		String[] grams = { "30", "50", "80" };
		for (int i = 0; i < 3; i++) {
			// Each page must show the portion photo in rgb(200, 40, 30) and set the weight to that
			// portion's grams: 30, 50, then 80.
			pager.setCurrentItem(i);
			idle();
			assertEquals(View.VISIBLE, pager.getCurrentImageView().getVisibility());
			assertEquals(Color.rgb(200, 40, 30), centre(pager.getCurrentBitmap()));
			assertEquals(grams[i], weight(food));
		}
	}

	@Test
	public void aPortionWithoutItsPhotoOffersTheDownload() throws Exception {
		unpack(11, 100, 150);
		FoodActivity food = food(11);
		MealsViewPager pager = food.findViewById(R.id.viewpager);
		// Food 11 has photos for only two portions, so the third page offers the download button,
		// which opens the updates screen.
		pager.setCurrentItem(2);
		idle();

		View download = ((View) pager.getCurrentImageView().getParent()).findViewById(R.id.image_btn);
		assertEquals(View.VISIBLE, download.getVisibility());
		download.performClick();
		assertEquals(UpdatesActivity.class.getName(), nextStarted(food).getComponent().getClassName());

		// After a 200 g photo is unpacked, confirming the weight reloads the page, so the photo
		// shows and the download button hides.
		unpack(11, 200);
		food.findViewById(R.id.weight_btn).performClick();
		food.findViewById(R.id.qt_confirmation_btn).performClick();
		idle();
		assertEquals(View.VISIBLE, pager.getCurrentImageView().getVisibility());
		assertEquals(View.GONE, download.getVisibility());
	}

	@Test
	public void theEraserSetsTheQuantityFromTheShareLeftAndCanBeLeft() throws Exception {
		unpack(1, 30, 50, 80);
		FoodActivity food = food(1);
		View eraser = food.findViewById(R.id.right_btn);
		assertTrue(eraser.isEnabled());
		eraser.performClick();
		idle();

		View paint = food.findViewById(R.id.paint_view);
		assertEquals(View.VISIBLE, paint.getVisibility());
		long t = SystemClock.uptimeMillis();
		// A horizontal stroke across the middle, in 20 px steps from the left edge to the full
		// width, erases a band of the photo.
		float y = paint.getHeight() / 2f;
		paint.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 0, y, 0));
		for (int x = 0; x <= paint.getWidth(); x += 20) {
			paint.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, x, y, 0));
		}
		View root = food.getWindow().getDecorView();
		// Renders the whole window once before the finger lifts, so the stroke is drawn when the
		// gesture ends.
		root.draw(new Canvas(Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888)));
		paint.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, paint.getWidth(), y, 0));
		// Lets 300 ms of delayed work run so the new remaining share reaches the weight field.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
		int left = Integer.parseInt(weight(food));
		// Erasing part of the 30 g portion must leave a weight strictly between 0 and 30.
		assertTrue(left > 0 && left < 30);

		// Leaving the eraser hides the paint view, shows the pager again and restores the original
		// 30 g.
		food.findViewById(R.id.left_btn).performClick();
		idle();
		assertNotEquals(View.VISIBLE, paint.getVisibility());
		assertEquals(View.VISIBLE, food.findViewById(R.id.viewpager).getVisibility());
		assertEquals("30", weight(food));
	}

	@Test
	public void theEraserTakesAGrayPhotoAndItsProgressStopsWithTheGesture() throws Exception {
		File dir = new File(Environment.getExternalStorageDirectory(), "InsAndFood");
		dir.mkdirs();
		// Puts a gray PNG straight into the photo folder instead of unpacking a pack.
		try (FileOutputStream out = new FileOutputStream(new File(dir, "0000130.png"))) {
			out.write(Packs.png(Color.GRAY));
		}
		FoodActivity food = food(1);
		food.findViewById(R.id.right_btn).performClick();
		idle();
		PaintView paint = food.findViewById(R.id.paint_view);
		final int[] reports = new int[1];
		paint.setListener(percent -> reports[0]++);
		long t = SystemClock.uptimeMillis();
		paint.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
		paint.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_CANCEL, 10, 10, 0));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		// Reports may still arrive during the first second after the cancel, but the next second
		// must add none, so progress has stopped.
		int afterCancel = reports[0];
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertEquals(afterCancel, reports[0]);

		// Leaving the eraser while a finger is still down must still bring back the pager.
		paint.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
		food.findViewById(R.id.left_btn).performClick();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertEquals(View.VISIBLE, food.findViewById(R.id.viewpager).getVisibility());
	}

	@Test
	public void aUserFoodSavedWithACameraPhotoShowsItInItsListAndDetail() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		main.findViewById(R.id.add_btn).performClick();
		idle();
		main.findViewById(R.id.photo_iv).performClick();
		// Item 1 of the photo source dialog starts the camera capture, as the next assertion
		// checks.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);

		Intent camera = shadowOf(main).getNextStartedActivityForResult().intent;
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
		Bitmap shot = Bitmap.createBitmap(800, 600, Bitmap.Config.ARGB_8888);
		shot.eraseColor(Color.rgb(20, 180, 40));
		// Writes the test's shot as a JPEG to the path the app passed in EXTRA_OUTPUT, then
		// delivers RESULT_OK as the camera would.
		FileOutputStream out = new FileOutputStream(((Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
		shot.compress(Bitmap.CompressFormat.JPEG, 90, out);
		out.close();
		shadowOf(main).receiveResult(camera, Activity.RESULT_OK, null);

		((TextView) main.findViewById(R.id.food_name_et)).setText("torta di mele");
		((TextView) main.findViewById(R.id.weight_et)).setText("150");
		((TextView) main.findViewById(R.id.ins_cho_et)).setText("3");
		main.findViewById(R.id.right_tv).performClick();
		// Saving reloads the list, where the first user food gets id 4000001 and is shown
		// capitalised with its weight.
		listLoaded(main);

		ListView lv = main.findViewById(R.id.listview);
		View row = row(lv, 4000001);
		assertEquals("Torta di mele 150.0g", ((TextView) row.findViewById(R.id.text)).getText().toString());
		assertTrue(isShot(centre(row, R.id.image)));
		FoodActivity food = open(main, lv, 4000001);
		assertTrue(isShot(centre(((MealsViewPager) food.findViewById(R.id.viewpager)).getCurrentBitmap())));
	}

	@Test
	public void anEncodedImageReadInShortPiecesDecodesWhole() throws Exception {
		byte[] img = Packs.png(Color.BLUE);
		// Working back from the end, each byte becomes its XOR with the still-unchanged byte
		// before it, so a, b, c become a, a^b, b^c.
		for (int j = img.length - 1; j > 0; j--) img[j] ^= img[j - 1];
		FilterInputStream is = new FilterInputStream(new ByteArrayInputStream(img)) {
			@Override
			public int read(byte[] b, int off, int len) throws IOException {
				// Caps every read at 64 bytes, so the decoder must cope with short reads.
				return super.read(b, off, Math.min(len, 64));
			}
		};
		assertEquals(Color.BLUE, centre(IFBitmapsHelper.decryptImgIS(is)));
	}
}
