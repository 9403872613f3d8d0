/*
 * Tests the food detail screen on foods chosen by database id. It covers the portion's nutrition
 * values, how the quantity is chosen, insulin from the ratio preferences or the food's own value,
 * the alarm banners, adding to the diary and swiping between portions. Preferences are written
 * before each screen opens, because the expected texts depend on them. Insulin expectations follow
 * carbohydrate grams divided by the ratio, shown to one decimal.
 */
package it.alretec.insulinfood.ui;

import static android.content.DialogInterface.BUTTON_NEUTRAL;
import static android.content.DialogInterface.BUTTON_POSITIVE;
import static java.util.Arrays.asList;
import static org.junit.Assert.*;

import android.graphics.drawable.ColorDrawable;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;

import it.alretec.insulinfood.R;
import it.alretec.insulinfood.db.IFDBHelper;
import it.alretec.insulinfood.hyperhuranium.Alimento;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;

public class FoodScreenTest extends UiTestBase {

	/**
	 * Stores one carbohydrate ratio for every time of day. With 10, a portion holding about 14.6 g
	 * of carbohydrate shows 1.5 units.
	 */
	private void ratio(float gramsPer1U) {
		prefs().putFloat("key_prefs_any_period", gramsPer1U).commit();
	}

	private static List<String> values(FoodActivity a, int... ids) {
		List<String> texts = new ArrayList<String>();
		for (int id : ids) {
			texts.add(text(a, id));
		}
		return texts;
	}

	@Test
	public void showsNutritionPercentagesAndInsulinOfThePortion() throws Exception {
		ratio(10);
		FoodActivity a = food(2);
		snap(a, "food_detail");
		assertEquals("Pane integrale", text(a, R.id.title_tv));
		int[] shown = { R.id.weight_val_tv, R.id.cho_ui_val_tv, R.id.calories_val_tv, R.id.glycidol_val_tv, R.id.glycidol_perc_val_tv,
				R.id.proteins_val_tv, R.id.proteins_perc_val_tv, R.id.lipids_val_tv, R.id.lipids_perc_val_tv, R.id.fibers_val_tv };
		// Food 2 at its 30 g portion: 14.6 g of carbohydrate over ratio 10 gives 1.46, shown as
		// 1.5.
		assertEquals(asList("30", "1.5", "67", "14.6g", "81.4%", "2.3g", "13.4%", "0.4g", "5.2%", "1.95g"), values(a, shown));
		a = food(12);
		// Food 12 at 100 g: 15.4 g of carbohydrate gives 1.54, also shown as 1.5.
		assertEquals(asList("100", "1.5", "65", "15.4g", "88.4%", "1.2g", "7.4%", "0.3g", "4.2%", "1.8g"), values(a, shown));
	}

	private static void select(Spinner sp, int pos) throws Exception {
		sp.setSelection(pos);
		// The condition is already true; the call gives the new selection one pass of waitFor to
		// reach the screen before the assertions read it.
		waitFor(() -> true);
	}

	private static List<String> items(FoodActivity a, int spinner) {
		Spinner sp = a.findViewById(spinner);
		List<String> items = new ArrayList<String>();
		for (int i = 0; i < sp.getCount(); i++) {
			items.add(sp.getItemAtPosition(i).toString());
		}
		return items;
	}

	@Test
	public void quantityFromGramsPortionsFractionsOrTyped() throws Exception {
		ratio(10);
		FoodActivity a = food(2);
		Spinner portions = a.findViewById(R.id.portions_sp), qt = a.findViewById(R.id.qt_sp), fraction = a.findViewById(R.id.fraction_sp);
		click(a, R.id.weight_btn);
		assertTrue(shown(a, R.id.qt_ll));
		assertEquals(asList("Grammi (g)", "1 fetta", "Da tastiera"), items(a, R.id.portions_sp));
		// The gram list has 100 entries, and position p means (p + 1) × 5 g. The 30 g portion
		// preselects position 5, position 9 is 50 g and position 19 is 100 g.
		assertEquals(100, qt.getCount());
		assertEquals(5, qt.getSelectedItemPosition());
		select(qt, 9);
		assertEquals(asList("50", "2.4"), values(a, R.id.weight_val_tv, R.id.cho_ui_val_tv));

		// In slices, the quantity spinner counts whole slices from position 0. Below, 2 slices
		// plus the 1/2 fraction make 2.5 × 35 g = 87.5 g, shown as 88.
		select(portions, 1);
		assertEquals(asList("-", "1/4", "1/2", "3/4"), items(a, R.id.fraction_sp));
		assertEquals("35", text(a, R.id.weight_val_tv));
		select(qt, 2);
		select(fraction, 2);
		assertEquals(asList("88", "4.2"), values(a, R.id.weight_val_tv, R.id.cho_ui_val_tv));
		select(portions, 0);
		select(qt, 19);
		assertEquals("100", text(a, R.id.weight_val_tv));

		select(portions, 2);
		EditText typed = a.findViewById(R.id.weight_et);
		// Typed grams must lie between 5 and 500. Both 501 and 4 are refused and the field is
		// cleared, and the panel stays open after a refusal. Enter accepts just as the confirm
		// button does, and a valid confirm closes the panel.
		assertEquals("Grammi min. 5g - 500g", typed.getHint().toString());
		typed.setText("501");
		click(a, R.id.qt_confirmation_btn);
		assertEquals("Quantità non valida", toast());
		assertEquals("", typed.getText().toString());
		assertTrue(shown(a, R.id.qt_ll));
		typed.setText("4");
		typed.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
		assertEquals("", typed.getText().toString());
		typed.setText("5");
		typed.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
		assertEquals("5", text(a, R.id.weight_val_tv));
		typed.setText("500");
		click(a, R.id.qt_confirmation_btn);
		assertFalse(shown(a, R.id.qt_ll));
		assertEquals(asList("500", "24.3"), values(a, R.id.weight_val_tv, R.id.cho_ui_val_tv));
	}

	@Test
	public void glycaemicLoadRowComesBackWithAPositiveLoad() throws Exception {
		FoodActivity a = food(10);
		click(a, R.id.weight_btn);
		// With zero slices the load is zero and the row hides; 100 g brings it back.
		select(a.findViewById(R.id.portions_sp), 1);
		select(a.findViewById(R.id.qt_sp), 0);
		assertFalse(shown(a, R.id.glycemic_grade_rl));
		select(a.findViewById(R.id.portions_sp), 0);
		select(a.findViewById(R.id.qt_sp), 19);
		assertTrue(shown(a, R.id.glycemic_grade_rl));
		assertEquals("30.1g", text(a, R.id.glycemic_grade_val_tv));
	}

	/** Moves the local time to about HOUR:30 (within eight minutes) by choosing the time zone. */
	private static void localTime(int hour) {
		// UTC minute of the day, 0 to 1439.
		long utcMinutes = System.currentTimeMillis() / 60000 % 1440;
		// The offset is the target minus UTC, wrapped into -720 to 719 and rounded to a quarter
		// hour, so local time lands within 7.5 minutes of HOUR:30. Example: UTC 10:05 is 605 and
		// hour 2 wants 150; 150 - 605 + 720 = 265, minus 720 is -455, rounded to -450, giving
		// GMT-07:30 and local 02:35.
		long offset = Math.round((Math.floorMod(hour * 60 + 30 - utcMinutes + 720, 1440) - 720) / 15.0) * 15;
		TimeZone.setDefault(TimeZone.getTimeZone(String.format("GMT%s%02d:%02d", offset < 0 ? "-" : "+", Math.abs(offset) / 60, Math.abs(offset) % 60)));
	}

	@Test
	public void insulinFromTheRatioOfTheTimeOfDayOrTheFoodsOwnValue() throws Exception {
		assertEquals("-", text(food(2), R.id.cho_ui_val_tv));
		ratio(10);
		assertEquals("1.5", text(food(2), R.id.cho_ui_val_tv));

		// A value of -1 switches off the single ratio, so the five period ratios apply. Ratios of
		// 20, 10, 15, 30 and 5 turn 14.6 g into 0.7, 1.5, 1.0, 0.5 and 2.9 at the hours below.
		prefs().putFloat("key_prefs_any_period", -1).putFloat("key_prefs_first_period", 20).putFloat("key_prefs_second_period", 10)
				.putFloat("key_prefs_third_period", 15).putFloat("key_prefs_fourth_period", 30).putFloat("key_prefs_fifth_period", 5).commit();
		// The default zone is process-wide, so it is put back in finally for the tests that
		// follow.
		TimeZone zone = TimeZone.getDefault();
		try {
			String[] expected = { "0.7", "1.5", "1.0", "0.5", "2.9" };
			int[] hours = { 2, 8, 14, 19, 23 };
			for (int p = 0; p < 5; p++) {
				localTime(hours[p]);
				assertEquals("hour " + hours[p], expected[p], text(food(2), R.id.cho_ui_val_tv));
			}
		} finally {
			TimeZone.setDefault(zone);
		}

		// With insert_values on, food 6 shows its own insulin, 6.0 for carbohydrate and 2.3 for
		// lipids, along with the button for it. Food 2 does not show that button.
		prefs().putBoolean("key_prefs_insert_values", true).commit();
		FoodActivity pizza = food(6);
		assertEquals(asList("150", "6.0", "2.3"), values(pizza, R.id.weight_val_tv, R.id.cho_ui_val_tv, R.id.lip_ui_val_tv));
		assertTrue(shown(pizza, R.id.alert_custom_cho_btn) && shown(pizza, R.id.lip_ui_rl));
		assertFalse(shown(food(2), R.id.alert_custom_cho_btn));
	}

	private static int colour(View v) {
		return ((ColorDrawable) v.getBackground()).getColor();
	}

	/** The bad alarm's colour name and text, or "-" when none is shown. */
	private String badAlarm(long id) throws Exception {
		FoodActivity a = food(id);
		if (!shown(a, R.id.bad_alarm_ll)) {
			return "-";
		}
		int c = colour(a.findViewById(R.id.bad_alarm_ll));
		// Colours are matched against the resources, so any colour other than red or yellow reads
		// "? " and fails the expected text.
		return (c == a.getResources().getColor(R.color.alarm_red) ? "red " : c == a.getResources().getColor(R.color.alarm_yellow) ? "yellow " : "? ")
				+ text(a, R.id.bad_alarm_tv).replace("Attenzione: valori elevati di ", "");
	}

	@Test
	public void alarmLevelsFollowTheThresholdsAndTheToggles() throws Exception {
		// With the default toggles, the bad alarm lists the nutrients over threshold, in red or
		// yellow by level. Foods 13 and 12 show none.
		assertEquals("red indice glicemico", badAlarm(2));
		assertEquals("yellow indice glicemico", badAlarm(9));
		assertEquals("red sodio, colesterolo e indice glicemico", badAlarm(10));
		assertEquals("red sodio e colesterolo", badAlarm(19));
		assertEquals("red sodio e indice glicemico", badAlarm(7));
		assertEquals("-", badAlarm(13));
		assertEquals("-", badAlarm(12));

		FoodActivity bread = food(2);
		assertTrue(shown(bread, R.id.good_alarm_ll));
		assertEquals("Alimento ricco di fibre", text(bread, R.id.good_alarm_tv));
		assertEquals(bread.getResources().getColor(R.color.alarm_green), colour(bread.findViewById(R.id.alarm_ll)));
		assertFalse(shown(food(13), R.id.good_alarm_ll));

		// This turns potassium on and sodium and fibre off. Food 12 now warns of potassium, food 7
		// loses its sodium warning and bread loses its fibre banner.
		prefs().putBoolean("key_prefs_food_potassium", true).putBoolean("key_prefs_food_sodium", false)
				.putBoolean("key_prefs_food_fibers", false).commit();
		assertEquals("yellow potassio", badAlarm(12));
		assertEquals("yellow indice glicemico", badAlarm(7));
		assertFalse(shown(food(2), R.id.good_alarm_ll));
	}

	@Test
	public void customInsulinIsSetAndDeleted() throws Exception {
		ratio(10);
		prefs().putBoolean("key_prefs_insert_values", true).commit();
		FoodActivity a = food(2);
		click(a, R.id.custom_cho_btn);
		assertEquals(a.getString(R.string.alert_custom_cho), dialogMessage());
		// Neutral cancels without opening the panel.
		answer(BUTTON_NEUTRAL);
		assertFalse(shown(a, R.id.custom_cho_ll));

		click(a, R.id.custom_cho_btn);
		answer(BUTTON_POSITIVE);
		assertTrue(shown(a, R.id.custom_cho_ll));
		Spinner units = a.findViewById(R.id.custom_cho_ins_sp);
		// The unit spinner starts on the current 1.5 and steps by 0.1 from 0. Position 30 is
		// therefore 3.0, and position 10 on the lipid spinner is 1.0.
		assertEquals("1.5 UI", units.getSelectedItem().toString());
		units.setSelection(30);
		((Spinner) a.findViewById(R.id.custom_lip_ins_sp)).setSelection(10);
		click(a, R.id.custom_cho_confirmation_btn);
		assertEquals(a.getString(R.string.alert_custom_cho_confirmation), dialogMessage());
		answer(BUTTON_POSITIVE);
		assertEquals(asList("3.0", "1.0"), values(a, R.id.cho_ui_val_tv, R.id.lip_ui_val_tv));
		assertTrue(shown(a, R.id.alert_custom_cho_btn));
		Alimento stored = IFDBHelper.getFood(app, 2);
		stored.loadData(app);
		// Stored per 100 g: 3.0 units on a 30 g portion is 3.0 × 100 / 30 = 10, and 1.0 unit
		// becomes 3.333.
		assertEquals(10f, stored.getInsCHO(), 0.001f);
		assertEquals(3.333f, stored.getInsLip(), 0.001f);
		// A new screen reads the stored value, not the one just shown.
		assertEquals("3.0", text(food(2), R.id.cho_ui_val_tv));

		click(a, R.id.custom_cho_btn);
		// With a value stored, the same button offers to delete it. Afterwards insulin comes from
		// the ratio again and the stored value is -1.
		assertEquals(a.getString(R.string.alert_custom_cho_delete), dialogMessage());
		answer(BUTTON_POSITIVE);
		assertEquals(asList("1.5", "-"), values(a, R.id.cho_ui_val_tv, R.id.lip_ui_val_tv));
		assertFalse(shown(a, R.id.alert_custom_cho_btn));
		stored.loadData(app);
		assertEquals(-1f, stored.getInsCHO(), 0f);
	}

	@Test
	public void addToDiaryShowsTheEntryInTheDiaryTab() throws Exception {
		ratio(10);
		FoodActivity bread = food(2);
		click(bread, R.id.add_btn);
		// Adding closes the screen and the entry is written afterwards, hence the wait on the
		// diary count.
		assertTrue(bread.isFinishing());
		waitFor(() -> IFDBHelper.getDiarioEntries(app).size() == 1);
		FoodActivity pizza = food(6);
		click(pizza, R.id.add_btn);
		waitFor(() -> IFDBHelper.getDiarioEntries(app).size() == 2);

		MainActivity main = main();
		// Closes the start dialog that offers to erase a diary that is not empty.
		answer(BUTTON_NEUTRAL);
		click(main, R.id.log_btn);
		waitFor(() -> rows(main, R.id.desc_tv).size() == 2);
		assertEquals(asList("Pane integrale 30g", "Pizza margherita 150g"), rows(main, R.id.desc_tv));
		assertEquals(asList("1.5 UI", "6.0 UI"), rows(main, R.id.cho_ui_tv));
		// The pizza row's insulin text is drawn in the selected colour.
		assertEquals(main.getResources().getColor(R.color.default_text_color_selected),
				row(main, R.id.desc_tv, "Pizza").<android.widget.TextView>findViewById(R.id.cho_ui_tv).getCurrentTextColor());
	}

	private static void swipe(View v, float fromX, float toX) {
		// Three touch events 20 ms apart at height 300: down at fromX, a move midway and up at
		// toX.
		long t = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, fromX, 300, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, (fromX + toX) / 2, 300, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_UP, toX, 300, 0));
	}

	@Test
	public void swipeOnTheDataChangesThePortionOfFoodsWithoutPhotos() throws Exception {
		FoodActivity a = food(2);
		View data = a.findViewById(R.id.data_sv);
		// Right to left moves to the next larger portion, 30 to 50 to 80, and stops at the last
		// one; left to right goes back.
		swipe(data, 600, 100);
		assertEquals("50", text(a, R.id.weight_val_tv));
		swipe(data, 600, 100);
		assertEquals("80", text(a, R.id.weight_val_tv));
		swipe(data, 600, 100);
		assertEquals("80", text(a, R.id.weight_val_tv));
		swipe(data, 100, 600);
		assertEquals("50", text(a, R.id.weight_val_tv));

		FoodActivity photos = food(1);
		swipe(photos.findViewById(R.id.data_sv), 600, 100);
		// Food 1 keeps its 30 g portion under the same swipe.
		assertEquals("30", text(photos, R.id.weight_val_tv));
	}
}
