/*
 * Exercises the database helper against the bundled food data under Robolectric: first-start
 * copying, word search, favourites, user foods, diary rows and dumping. Small helpers build diary
 * rows and flatten food lists to pipe-joined names, so each check compares a single string in the
 * expected order.
 */
package it.alretec.insulinfood.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.SharedPreferences;
import android.os.Environment;
import android.preference.PreferenceManager;

import it.alretec.insulinfood.AppTestBase;
import it.alretec.insulinfood.hyperhuranium.Alimento;
import it.alretec.insulinfood.hyperhuranium.DiarioDatiEntry;
import it.alretec.insulinfood.ui.SplashActivityNew;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

public class DatabaseTest extends AppTestBase {

	private SharedPreferences prefs() {
		return PreferenceManager.getDefaultSharedPreferences(app);
	}

	private static String names(List<Alimento> foods) {
		StringBuilder s = new StringBuilder();
		// Puts a pipe before every name but the first, so Banana then Mela gives Banana|Mela, and
		// an empty list gives an empty string.
		for (Alimento a : foods) s.append(s.length() > 0 ? "|" : "").append(a.getDescrizione());
		return s.toString();
	}

	private String search(String filter, boolean userFood) {
		return names(IFDBHelper.getFoodsList(app, filter, userFood));
	}

	private long diary(long foodId, float grams, long time, float insCho) {
		DiarioDatiEntry dde = new DiarioDatiEntry();
		Calendar c = Calendar.getInstance();
		c.setTimeInMillis(time);
		dde.setDataOra(c);
		dde.setAlimentoId(foodId);
		dde.setQt(grams);
		dde.setInsCho(insCho);
		// A non-negative insulin ratio marks the row as custom, so the tests pass -1 for plain
		// rows.
		dde.setIsCustom(insCho >= 0);
		return IFDBHelper.insertDiarioDatiEntry(app, dde);
	}

	@Test
	public void firstStartCopiesDatabaseOnceAndLoadsAlarmThresholds() throws Exception {
		// Creating the splash screen does the first-start work, after which the database exists,
		// no zip is left and all eight alarm thresholds are in preferences.
		Robolectric.buildActivity(SplashActivityNew.class).create();

		assertTrue(app.getDatabasePath("it_if.sqlite").exists());
		assertFalse(app.getDatabasePath("it_if.zip").exists());
		String[] keys = { "colesterolo_giallo", "colesterolo_rosso", "sodio_giallo", "sodio_rosso",
				"potassio", "glicemia_giallo", "glicemia_rosso", "fibre" };
		float[] values = { 60, 120, 400, 1000, 300, 56, 70, 6 };
		for (int i = 0; i < keys.length; i++)
			assertEquals(keys[i], values[i], prefs().getFloat("key_allarme_" + keys[i], -1), 0);

		// The row written here must still be there after freshInstall() and a second splash start,
		// showing the database is not copied over existing data.
		diary(11, 150, 1000, -1);
		freshInstall();
		Robolectric.buildActivity(SplashActivityNew.class).create();
		assertFalse(IFDBHelper.isDiarioEmpty(app));
	}

	@Test
	public void searchMatchesEveryWordInAnyOrder() {
		assertEquals("Latte intero", search("intero latte", false));
		// The double space must not produce an empty term that breaks the match.
		assertEquals("Latte intero", search("latte  intero", false));
		assertEquals("Succo d'arancia", search("d'arancia", false));
		assertEquals("", search("latte pane", false));
		// An empty filter lists all 24 bundled foods, from Arancia first to Yogurt intero last,
		// and a null filter gives the same count.
		List<Alimento> all = IFDBHelper.getFoodsList(app, "", false);
		assertEquals(24, all.size());
		assertEquals("Arancia", all.get(0).getDescrizione());
		assertEquals("Yogurt intero", all.get(23).getDescrizione());
		assertEquals(24, IFDBHelper.getFoodsList(app, null, false).size());
	}

	@Test
	public void openedFoodsBecomeFavouritesOrderedAndLimited() {
		// Open counts are 3 for 11, 2 for 6 and 1 each for 24 and 12. The list is shown by name, a
		// limit of 3 drops Birra, and removing 11 (Mela) lets Birra back in.
		for (long id : new long[] { 11, 11, 11, 24, 6, 6, 12 })
			IFDBHelper.insertPreferito(app, id);
		assertEquals("Banana|Birra|Mela|Pizza margherita", names(IFDBHelper.getPreferiti(app)));

		prefs().edit().putInt("key_prefs_max_bookmarks", 3).commit();
		assertEquals("Banana|Mela|Pizza margherita", names(IFDBHelper.getPreferiti(app)));

		IFDBHelper.removePreferito(app, 11);
		assertEquals("Banana|Birra|Pizza margherita", names(IFDBHelper.getPreferiti(app)));
	}

	@Test
	public void userFoodIsListedUpdatedAndRemovedWithItsDiaryRows() {
		Alimento food = new Alimento();
		food.setDescrizione("Torta di mele");
		food.setQTValues(new float[] { 150, -1, -1 });
		food.setInsCHO(2);
		food.setInsLip(-1);
		long id = IFDBHelper.insertAlimento(app, food);
		long next = IFDBHelper.insertAlimento(app, food);
		// Inserting the same object twice yields two rows, and user food ids are expected to start
		// at 4000001 and grow.
		assertEquals(4000001, id);
		assertTrue(next > id);

		ArrayList<Alimento> mine = IFDBHelper.getFoodsList(app, "torta", true);
		assertEquals(2, mine.size());
		assertTrue(mine.get(0).isUtente());
		assertEquals(2, mine.get(0).getInsCHO(), 0);
		// With the user flag set, only user foods are searched, so the bundled Mela is not found.
		assertEquals("", search("mela", true));

		// updateIns takes the fat ratio before the carbohydrate ratio, as the asserts below show,
		// and loadData is called before the portion weights are read back.
		IFDBHelper.updateIns(app, id, 0.5f, 3);
		Alimento stored = IFDBHelper.getFood(app, id);
		stored.loadData(app);
		assertEquals(150, stored.getQTValues()[0], 0);
		assertEquals(0.5, stored.getInsLip(), 0);
		assertEquals(3, stored.getInsCHO(), 0);

		diary(id, 150, 1000, 4.5f);
		diary(11, 150, 2000, -1);
		// Removing the user food also deletes its diary row, leaving only the row for food 11
		// (Mela).
		IFDBHelper.removeAlimento(app, id);
		assertNull(IFDBHelper.getFood(app, id));
		assertEquals(1, IFDBHelper.getFoodsList(app, null, true).size());
		ArrayList<DiarioDatiEntry> left = IFDBHelper.getDiarioEntries(app);
		assertEquals(1, left.size());
		assertEquals("Mela", left.get(0).getDescrizione());
	}

	@Test
	public void diaryEntriesAreListedWithTheirFoodRemovedAndErased() {
		assertTrue(IFDBHelper.isDiarioEmpty(app));
		// Rows are inserted out of time order but come back by time, with the apple at 1000 first,
		// and id 999 has no food.
		long pizza = diary(6, 250.4f, 2000, 4.2f);
		long apple = diary(11, 150, 1000, -1);
		diary(999, 80, 3000, -1);

		ArrayList<DiarioDatiEntry> entries = IFDBHelper.getDiarioEntries(app);
		assertEquals(3, entries.size());
		assertEquals(apple, entries.get(0).getId());
		DiarioDatiEntry p = entries.get(1);
		assertEquals("Pizza margherita", p.getDescrizione());
		// 250.4 g reads back as 250, with 38.7 g of carbohydrate expected for it.
		assertEquals(250, p.getQt(), 0);
		assertEquals(38.7, p.getGlicidi(), 0.001);
		assertEquals(4.2, p.getInsCho(), 0.001);
		assertEquals(-1, p.getInsLip(), 0);
		assertTrue(p.isCustom());
		assertFalse(entries.get(0).isCustom());
		// A row whose food does not exist is still listed, with a null name and zero carbohydrate.
		assertNull(entries.get(2).getDescrizione());
		assertEquals(0, entries.get(2).getGlicidi(), 0);

		IFDBHelper.removeDiarioEntry(app, pizza);
		assertEquals(2, IFDBHelper.getDiarioEntries(app).size());
		IFDBHelper.eraseDiario(app);
		assertTrue(IFDBHelper.isDiarioEmpty(app));
		assertTrue(IFDBHelper.getDiarioEntries(app).isEmpty());
	}

	@Test
	public void dumpCopiesDatabaseToExternalStorageAndLaterCallsAnswer() throws Exception {
		shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		Robolectric.buildActivity(SplashActivityNew.class).create();

		IFDBHelper.dumpDB(app);
		File dump = new File(Environment.getExternalStorageDirectory(), "if.sqlite");
		assertEquals(app.getDatabasePath("it_if.sqlite").length(), dump.length());
		// The search runs on another thread to check the database still answers after the dump,
		// and the ten-second limit turns a hang into a failure.
		assertEquals("Mela", Executors.newSingleThreadExecutor()
				.submit(() -> search("mela", false)).get(10, TimeUnit.SECONDS));
	}
}
