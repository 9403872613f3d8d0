/*
 * Tests the main screen: the five tabs and their bars, and search by typed or spoken words. It
 * also covers the favourites and user-food lists with their remove modes, and the form that adds a
 * food with a photo. The diary tests cover its sum and erasing, and the start-up offer to erase a
 * diary left from a previous meal. Rows are written through IFDBHelper before a screen opens.
 * Writes the screen makes are awaited by polling the database, because they finish after the
 * click.
 */
package it.alretec.insulinfood.ui;

import static android.content.DialogInterface.BUTTON_NEUTRAL;
import static android.content.DialogInterface.BUTTON_POSITIVE;
import static java.util.Arrays.asList;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.speech.RecognizerIntent;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import it.alretec.insulinfood.R;
import it.alretec.insulinfood.db.IFDBDiario;
import it.alretec.insulinfood.db.IFDBHelper;
import it.alretec.insulinfood.hyperhuranium.DiarioDatiEntry;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Calendar;

public class MainScreenTest extends UiTestBase {

	/**
	 * TABS and SELECTED are parallel: index t pairs a tab button with the drawable it shows when
	 * selected.
	 */
	private static final int[] TABS = { R.id.search_btn, R.id.bookmarks_btn, R.id.added_btn, R.id.add_btn, R.id.log_btn };
	private static final int[] SELECTED = { R.drawable.cerca_selected, R.drawable.preferiti_selected, R.drawable.aggiunti_selected,
			R.drawable.aggiungi_selected, R.drawable.diario_selected };

	@Test
	public void eachTabSetsItsBarAndSettingsOpensPreferences() throws Exception {
		MainActivity a = main();
		String[] titles = { "Cerca", "Preferiti", "Miei alimenti", "Aggiungi", "Diario" };
		// shown: left icon, left text, right icon, right text
		String[] bars = { "--S-", "S--Modifica", "S--Modifica", "---Salva", "-Cancella-Modifica" };
		for (int t = 0; t < 5; t++) {
			click(a, TABS[t]);
			snap(a, "main_" + t);
			assertEquals(titles[t], text(a, R.id.title_tv));
			// Builds the four-part string described above: "S" for a shown icon, the label's text
			// when it is shown, and "-" for anything hidden.
			String bar = (shown(a, R.id.left_btn) ? "S" : "-") + (shown(a, R.id.left_tv) ? text(a, R.id.left_tv) : "-")
					+ (shown(a, R.id.right_btn) ? "S" : "-") + (shown(a, R.id.right_tv) ? text(a, R.id.right_tv) : "-");
			assertEquals(bars[t], bar);
			// Index 1 of the compound drawables is the top one, the tab's icon.
			assertEquals(SELECTED[t], shadowOf(((Button) a.findViewById(TABS[t])).getCompoundDrawables()[1]).getCreatedFromResId());
			for (int o = 0; o < 5; o++) {
				assertEquals(a.getResources().getColor(o == t ? R.color.default_text_color_selected : R.color.default_text_color),
						((Button) a.findViewById(TABS[o])).getCurrentTextColor());
			}
		}
		// Tapping the tab already shown must keep the same diary fragment rather than build a new
		// one.
		Object diary = a.getSupportFragmentManager().findFragmentById(R.id.container);
		click(a, R.id.log_btn);
		assertSame(diary, a.getSupportFragmentManager().findFragmentById(R.id.container));

		click(a, R.id.bookmarks_btn);
		// The settings icon sits on the left in Preferiti and on the right in Cerca, and both open
		// PrefsActivity.
		click(a, R.id.left_btn);
		assertEquals(PrefsActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
		click(a, R.id.search_btn);
		click(a, R.id.right_btn);
		assertEquals(PrefsActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void searchFiltersByWordsInAnyOrderAndTakesAVoiceResult() throws Exception {
		MainActivity a = main();
		EditText search = a.findViewById(R.id.et);
		search.setText("pane");
		waitFor(() -> true);
		assertEquals(asList("Pane comune", "Pane integrale"), rows(a, R.id.text));
		// Words match in any order, and only names holding all of them are listed.
		search.setText("integrale pane");
		waitFor(() -> true);
		assertEquals(asList("Pane integrale"), rows(a, R.id.text));
		search.setText("panettone");
		waitFor(() -> true);
		assertEquals(asList(), rows(a, R.id.text));

		click(a, R.id.cancel_btn);
		assertEquals("", search.getText().toString());
		assertFalse(shown(a, R.id.cancel_btn));
		// Clearing brings back the whole list.
		assertEquals(24 + 12, ((ListView) a.findViewById(R.id.listview)).getAdapter().getCount());

		a.onFoodSearchVoiceRecogRequest();
		Intent voice = shadowOf(a).getNextStartedActivityForResult().intent;
		assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, voice.getAction());
		// A cancelled recognition leaves the search empty. A successful one types the first result
		// heard, "latte" rather than "latta".
		shadowOf(a).receiveResult(voice, Activity.RESULT_CANCELED, null);
		assertEquals("", search.getText().toString());
		a.onFoodSearchVoiceRecogRequest();
		voice = shadowOf(a).getNextStartedActivityForResult().intent;
		ArrayList<String> heard = new ArrayList<String>(asList("latte", "latta"));
		shadowOf(a).receiveResult(voice, Activity.RESULT_OK, new Intent().putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS, heard));
		waitFor(() -> true);
		assertEquals("latte", search.getText().toString());
		assertEquals(asList("Latte intero", "Latte scremato"), rows(a, R.id.text));

		ListView list = a.findViewById(R.id.listview);
		// Opening a row starts FoodActivity with the food's database id in the "id" extra.
		list.performItemClick(row(a, R.id.text, "Latte scremato"), 2, list.getItemIdAtPosition(2));
		Intent open = shadowOf(a).getNextStartedActivity();
		assertEquals(FoodActivity.class.getName(), open.getComponent().getClassName());
		assertEquals(16, open.getLongExtra("id", 0));
	}

	@Test
	public void favouritesRemoveModeAsksBeforeRemoving() throws Exception {
		for (long id : new long[] { 11, 12, 13 }) {
			IFDBHelper.insertPreferito(app, id);
		}
		MainActivity a = main();
		click(a, R.id.bookmarks_btn);
		assertEquals(asList("Arancia", "Banana", "Mela"), rows(a, R.id.text));
		assertFalse(shown(a, R.id.remove_btn));

		click(a, R.id.right_tv);
		waitFor(() -> shown(a, R.id.remove_btn));
		row(a, R.id.text, "Banana").findViewById(R.id.remove_btn).performClick();
		assertEquals("Vuoi rimuovere Banana dai preferiti?", dialogMessage());
		// Neutral keeps the favourite. Positive removes it from the list at once and from the
		// database later, hence the wait.
		answer(BUTTON_NEUTRAL);
		assertEquals(asList("Arancia", "Banana", "Mela"), rows(a, R.id.text));

		row(a, R.id.text, "Banana").findViewById(R.id.remove_btn).performClick();
		answer(BUTTON_POSITIVE);
		assertEquals(asList("Arancia", "Mela"), rows(a, R.id.text));
		waitFor(() -> IFDBHelper.getPreferiti(app).size() == 2);
		assertEquals(2, IFDBHelper.getPreferiti(app).size());
	}

	@Test
	public void addFoodRefusesMistakesThenSavesToUserFoodsWhichCanBeRemoved() throws Exception {
		MainActivity a = main();
		click(a, R.id.add_btn);
		// Each refused save leaves the form open and shows a toast. The refusals are no name, no
		// insulin, insulin of 80 or more, and a weight of 0 or a bare ".".
		save(a, "", "", "");
		assertEquals("Inserisci il nome dell'alimento", toast());
		save(a, "pizza di casa", "150", "");
		assertEquals("Inserisci il peso e l'insulina per i carboidrati", toast());
		save(a, "pizza di casa", "150", "80");
		assertEquals("Valore di insulina non valido: deve essere almeno 0 e minore di 80 UI", toast());
		for (String weight : new String[] { "0", "." }) {
			save(a, "pizza di casa", weight, "3");
			assertEquals("Inserisci il peso e l'insulina per i carboidrati", toast());
		}
		save(a, "pizza di casa", "150", "3");
		assertEquals("Miei alimenti", text(a, R.id.title_tv));
		// The saved food gets a capital first letter and its weight is shown with one decimal. The
		// screen then moves to the user-foods tab.
		assertEquals(asList("Pizza di casa 150.0g"), rows(a, R.id.text));
		assertEquals(asList("3.0 UI CHO"), rows(a, R.id.ins_cho_tv));

		click(a, R.id.add_btn);
		save(a, "torta", "80", "2");
		snap(a, "main_user_foods");
		assertEquals(asList("Pizza di casa 150.0g", "Torta 80.0g"), rows(a, R.id.text));
		assertEquals(asList("3.0 UI CHO", "2.0 UI CHO"), rows(a, R.id.ins_cho_tv));

		click(a, R.id.right_tv);
		waitFor(() -> shown(a, R.id.remove_btn));
		row(a, R.id.text, "Torta").findViewById(R.id.remove_btn).performClick();
		// Removing a user food deletes it for good. The database count is polled because the
		// delete finishes after the list changes.
		assertEquals("Vuoi eliminare definitivamente questo alimento?", dialogMessage());
		answer(BUTTON_POSITIVE);
		assertEquals(asList("Pizza di casa 150.0g"), rows(a, R.id.text));
		waitFor(() -> IFDBHelper.getFoodsList(app, "", true).size() == 1);
		assertEquals("Pizza di casa", IFDBHelper.getFoodsList(app, "", true).get(0).getDescrizione());
	}

	/**
	 * Fills the name, weight and insulin fields, then taps the right-hand text, which is Salva on
	 * the add tab.
	 */
	private static void save(Activity a, String name, String weight, String ins) throws Exception {
		((EditText) a.findViewById(R.id.food_name_et)).setText(name);
		((EditText) a.findViewById(R.id.weight_et)).setText(weight);
		((EditText) a.findViewById(R.id.ins_cho_et)).setText(ins);
		click(a, R.id.right_tv);
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.LEGACY)
	public void photoFromCameraOrGalleryReachesTheForm() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		MainActivity a = controller.get();
		listLoaded(a);
		click(a, R.id.add_btn);
		// Source 1 is the camera and 0 the gallery. The camera's photo is 1200 × 900 and the
		// gallery's 600 × 900.
		for (int source : new int[] { 1, 0 }) {
			Intent pick = takePhoto(a, source, source == 1 ? 1200 : 600).intent;
			assertEquals(source == 1 ? MediaStore.ACTION_IMAGE_CAPTURE : Intent.ACTION_PICK, pick.getAction());
			File photo = new File(((Uri) pick.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
			// decodeFile returns half the width: 600 from 1200 and 300 from 600.
			assertEquals(source == 1 ? 600 : 300, a.decodeFile(photo.getPath()).getWidth());
			shadowOf(a).receiveResult(pick, Activity.RESULT_OK, null);
			waitFor(() -> true);
			Bitmap shown = ((BitmapDrawable) ((ImageView) a.findViewById(R.id.photo_iv)).getDrawable()).getBitmap();
			// The form keeps each photo's proportions. 1200 × 900 is 4:3 and is shown at 660 ×
			// 495; 600 × 900 is 2:3 and is shown at 440 × 660.
			assertEquals(source == 1 ? 660 : 440, shown.getWidth());
			assertEquals(source == 1 ? 495 : 660, shown.getHeight());
			// The file the camera or gallery wrote is deleted once it has been taken.
			assertFalse(photo.exists());
		}
		ShadowActivity.IntentForResult camera = takePhoto(a, 1, 1200);
		a = controller.recreate().get(); // the system ends the app while the camera is open
		// The result reaches the recreated screen. That screen must still find the file it asked
		// for before recreation, show it at 660 wide and delete it.
		shadowOf(a).callOnActivityResult(camera.requestCode, Activity.RESULT_OK, null);
		waitFor(() -> true);
		assertEquals(660, ((BitmapDrawable) ((ImageView) a.findViewById(R.id.photo_iv)).getDrawable()).getBitmap().getWidth());
		assertFalse(new File(((Uri) camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath()).exists());
	}

	/** Taps the photo, picks the source and lets the camera or gallery write a photo where asked. */
	private static ShadowActivity.IntentForResult takePhoto(Activity a, int source, int width) throws Exception {
		click(a, R.id.photo_iv);
		shadowOf(dialog()).clickOnItem(source);
		ShadowActivity.IntentForResult pick = shadowOf(a).getNextStartedActivityForResult();
		try (FileOutputStream out = new FileOutputStream(((Uri) pick.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath())) {
			// A blank ARGB bitmap, as wide as given and 900 high, compressed to JPEG at quality
			// 90.
			Bitmap.createBitmap(width, 900, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
		return pick;
	}

	/**
	 * Inserts a diary entry timed the food id in seconds from now. Entries for foods 2, 6 and 11
	 * therefore get increasing times and are listed in that order.
	 */
	private void entry(long food, int grams, float ins, boolean custom) {
		DiarioDatiEntry e = new DiarioDatiEntry();
		e.setAlimentoId(food);
		Calendar at = Calendar.getInstance();
		at.add(Calendar.SECOND, (int) food);
		e.setDataOra(at);
		e.setQt(grams);
		e.setInsCho(ins);
		e.setInsLip(-1);
		e.setIsCustom(custom);
		IFDBHelper.insertDiarioDatiEntry(app, e);
	}

	@Test
	public void diarySumsRemovesOneEntryAndErasesAll() throws Exception {
		entry(2, 30, 1.5f, false);
		entry(6, 150, 6f, true);
		entry(11, 150, 1.7f, false);
		MainActivity a = main();
		answer(BUTTON_NEUTRAL);
		click(a, R.id.log_btn);
		waitFor(() -> rows(a, R.id.desc_tv).size() == 3);
		snap(a, "main_diary");
		assertEquals(asList("Pane integrale 30g", "Pizza margherita 150g", "Mela 150g"), rows(a, R.id.desc_tv));
		assertEquals(asList("1.5 UI", "6.0 UI", "1.7 UI"), rows(a, R.id.cho_ui_tv));
		click(a, R.id.sum_btn);
		// 1.5 + 6.0 + 1.7 = 9.2 units. The carbohydrate total is refused while a custom entry, the
		// pizza, is in the diary.
		assertEquals("Insulina per i carboidrati: 9.2 UI", ((TextView) dialog().findViewById(R.id.ins_cho_tv)).getText().toString());
		assertEquals("Carboidrati totali: non calcolabili (nel diario ci sono alimenti personalizzati)",
				((TextView) dialog().findViewById(R.id.weight_tv)).getText().toString());
		answer(BUTTON_POSITIVE);

		click(a, R.id.right_tv);
		waitFor(() -> shown(a, R.id.remove_btn));
		row(a, R.id.desc_tv, "Pizza").findViewById(R.id.remove_btn).performClick();
		assertEquals("Vuoi eliminare questo alimento dal diario?", dialogMessage());
		answer(BUTTON_POSITIVE);
		assertEquals(asList("Pane integrale 30g", "Mela 150g"), rows(a, R.id.desc_tv));
		TextView mela = row(a, R.id.desc_tv, "Mela").findViewById(R.id.cho_ui_tv);
		// The apple entry, which is not custom, keeps the default insulin text colour.
		assertEquals(a.getResources().getColor(R.color.default_text_color), mela.getCurrentTextColor());
		waitFor(() -> IFDBHelper.getDiarioEntries(app).size() == 2);
		click(a, R.id.sum_btn);
		// With the custom pizza gone, the carbohydrate total can be computed.
		assertEquals("Carboidrati totali: 31.1 g", ((TextView) dialog().findViewById(R.id.weight_tv)).getText().toString());
		answer(BUTTON_POSITIVE);

		click(a, R.id.left_tv);
		assertEquals("Vuoi cancellare tutto il diario?", dialogMessage());
		answer(BUTTON_POSITIVE);
		// Erasing everything hides the list container.
		assertFalse(shown(a, R.id.main_container));
		waitFor(() -> IFDBHelper.isDiarioEmpty(app));
		assertTrue(IFDBHelper.isDiarioEmpty(app));
	}

	@Test
	public void leavingTheDiaryWhileItLoadsLeavesNoCrash() throws Exception {
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		listLoaded(controller.get());
		// Any uncaught exception on any thread is stored here in place of the default handler. The
		// default handler is restored before the assertion.
		final Throwable[] crash = new Throwable[1];
		Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
		Thread.setDefaultUncaughtExceptionHandler((t, e) -> crash[0] = e);
		// Taken before the tap and closed only after the screen is destroyed, while the diary load
		// that the tap started may still be running.
		IFDBDiario busy = IFDBDiario.getDiarioInstance(app);
		click(controller.get(), R.id.log_btn);
		controller.pause().stop().destroy();
		busy.close();
		// Half a second for the background work to end and for any crash to reach the handler.
		Thread.sleep(500);
		waitFor(() -> true);
		Thread.setDefaultUncaughtExceptionHandler(handler);
		assertNull(crash[0]);
	}

	@Test
	public void startOffersToEraseANonEmptyDiary() throws Exception {
		MainActivity a = main();
		// An empty diary raises no offer at start, and asking to erase an empty diary shows no
		// question.
		assertNull(dialog());
		click(a, R.id.log_btn);
		click(a, R.id.left_tv);
		assertNull(dialog());

		entry(2, 30, 1.5f, false);
		main();
		assertEquals("Il diario contiene ancora gli alimenti di un pasto precedente. Vuoi cancellarlo e iniziare un nuovo pasto?", dialogMessage());
		// Neutral keeps the entry. The next start asks again, and positive erases the diary.
		answer(BUTTON_NEUTRAL);
		assertFalse(IFDBHelper.isDiarioEmpty(app));
		main();
		answer(BUTTON_POSITIVE);
		assertTrue(IFDBHelper.isDiarioEmpty(app));
	}
}
