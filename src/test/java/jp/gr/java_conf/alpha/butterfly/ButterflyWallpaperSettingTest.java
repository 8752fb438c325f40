/*
 * Opens the settings screen under Robolectric and checks its lists, their stored defaults and the
 * butterfly type check boxes. Boxes are found by their butterfly_type key and clicked through
 * their row in the screen's list, the way a user does. The tests read the same shared preferences
 * the wallpaper uses to see what each click stores.
 */
package jp.gr.java_conf.alpha.butterfly;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.SharedPreferences;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.widget.ListAdapter;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
@SuppressWarnings("deprecation")
public class ButterflyWallpaperSettingTest {

	private final SharedPreferences prefs = RuntimeEnvironment.getApplication()
			.getSharedPreferences(ButterflyWallpaperService.SHARED_PREFS_NAME, 0);
	/**
	 * Set by open(); box and click both need it.
	 */
	private ButterflyWallpaperSetting activity;

	private void open() {
		// setup() takes the activity through creation to resumed, so its preferences are shown and
		// their defaults stored.
		activity = Robolectric.buildActivity(ButterflyWallpaperSetting.class).setup().get();
	}

	private CheckBoxPreference box(int type) {
		return (CheckBoxPreference) activity.findPreference("butterfly_type" + type);
	}

	/** Clicks the box's row in the list, as a user does. */
	private void click(int type) {
		ListView list = activity.getListView();
		ListAdapter adapter = list.getAdapter();
		for (int i = 0; i < adapter.getCount(); i++) {
			// Matches the row by identity with the preference object; if no row matches, the test
			// fails.
			if (adapter.getItem(i) == box(type)) {
				list.performItemClick(null, i, adapter.getItemId(i));
				return;
			}
		}
		fail("no row for type " + type);
	}

	@Test
	public void showsTheListsAndTypeBoxesAndStoresTheDefaultTypes() {
		open();
		ListPreference background = (ListPreference) activity.findPreference("background_type");
		assertEquals("6", background.getValue());
		assertEquals(10, background.getEntryValues().length);
		ListPreference speed = (ListPreference) activity.findPreference("flying_speed");
		assertEquals("120", speed.getValue());
		assertTrue(speed.findIndexOfValue("120") >= 0);
		ListPreference scale = (ListPreference) activity.findPreference("butterfly_scale");
		assertArrayEquals(new CharSequence[] {"1", "2", "3", "4", "5", "6", "7"}, scale.getEntryValues());
		assertEquals("3", scale.getValue());
		ListPreference flying = (ListPreference) activity.findPreference("max_flying");
		// max_flying has one entry per butterfly slot and defaults to five.
		assertEquals(ButterflyWallpaperService.MAX_FLYING_NUM, flying.getEntryValues().length);
		assertEquals("5", flying.getValue());

		for (int type = 1; type <= ButterflyWallpaperSetting.BUTTERFLY_TYPES; type++) {
			// Only types 1, 9, 10 and 19 start checked, and opening the screen writes each box's
			// state to the preferences.
			boolean chosen = type == 1 || type == 9 || type == 10 || type == 19;
			assertEquals("type " + type, chosen, box(type).isChecked());
			assertEquals("type " + type, chosen, prefs.getBoolean("butterfly_type" + type, false));
		}
	}

	@Test
	public void keepsTwoToFiveTypesChosen() {
		open();
		// The four defaults plus type 2 make five, the most allowed. Unchosen boxes such as 3 are
		// disabled and clicking one leaves it unchecked, while chosen boxes stay enabled.
		click(2);
		assertFalse(box(3).isEnabled());
		assertTrue(box(2).isEnabled());
		click(3);
		assertFalse(box(3).isChecked());

		// Unchecking 2 drops back to four, stores false and enables the rest again.
		click(2);
		assertFalse(prefs.getBoolean("butterfly_type2", true));
		assertTrue(box(3).isEnabled());

		// Unchecking 1 and 9 leaves 10 and 19, the fewest allowed. The click on 10 therefore keeps
		// it checked, and both stay true in the preferences.
		click(1);
		click(9);
		click(10);
		assertTrue(box(10).isChecked());
		assertTrue(prefs.getBoolean("butterfly_type10", false));
		assertTrue(prefs.getBoolean("butterfly_type19", false));
	}

	@Test
	public void aScreenOpenedWithFiveTypesStartsWithTheRestDisabled() {
		// Only type 2 is stored beforehand; with the four defaults that makes five on opening.
		// Unchosen boxes such as 3 and 20 start disabled, while chosen ones like 2 and 19 stay
		// enabled.
		prefs.edit().putBoolean("butterfly_type2", true).commit();
		open();
		assertTrue(box(2).isEnabled());
		assertTrue(box(19).isEnabled());
		assertFalse(box(3).isEnabled());
		assertFalse(box(20).isEnabled());
	}
}
