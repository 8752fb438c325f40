/*
 * A settings screen for the wallpaper that shows checkbox preferences named butterfly_type1 to
 * butterfly_type20 and keeps the number of checked butterfly types between 2 and MAX_FLYING_TYPES.
 * onResume counts the checked boxes from the stored preferences and disables the unchecked ones
 * when the limit is already reached. onSharedPreferenceChanged repeats the count after every
 * change and then re-checks, disables or re-enables boxes. The listener is registered in onCreate
 * and onResume and removed in onPause and onDestroy.
 */
package jp.gr.java_conf.alpha.butterfly;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.PreferenceActivity;
import android.view.View;
import android.widget.ListView;

/**
 * 蝶の種類や動きなどのセッティング
 */
public class ButterflyWallpaperSetting extends PreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener{

	/**
	 * SharedPreferencesにStringとして保存する際のキーの文字列
	 */
	public static final String BUTTERFLY_TYPE_KEY="butterfly_type";

	/**
	 * 蝶の種類を何種類用意するか
	 */
	public static final int BUTTERFLY_TYPES = 20;

	/**
	 * 同時に飛び回る蝶の種類を何種類まで許可するか
	 */
	public static final int MAX_FLYING_TYPES = 5;

	private SharedPreferences mPrefs;
	private CheckBoxPreference mCheckBoxPreference;

	/**
	 * セッティング画面の作成
	 */
	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Names a separate preferences file, and it must be set before the XML is loaded so that
		// the checkboxes read and write that file.
		getPreferenceManager().setSharedPreferencesName("jp.gr.java_conf.alpha.butterfly.ButterflyWallpaperSetting");

		addPreferencesFromResource(R.xml.settings);

		// Kept so that onResume can count the stored checks without asking the manager again.
		mPrefs = getPreferenceManager().getSharedPreferences();

		getPreferenceManager().getSharedPreferences().
			registerOnSharedPreferenceChangeListener(this);
	}

	/**
	 * 画面表示時にチェックを入れていない種類を選択できないようにする
	 */
	@Override
	protected void onResume() {

		int execPtn = 0;

		/* チェックが入っている蝶の種類を調べる */
		for(int i = 0; i < BUTTERFLY_TYPES; i++) {

			// Keys are 1-based, so i = 0 gives butterfly_type1 and i = 19 gives butterfly_type20.
			String key = BUTTERFLY_TYPE_KEY + String.valueOf(i + 1);


			if (mPrefs.getBoolean(key, false))
				execPtn++;
		}

		if (execPtn >= MAX_FLYING_TYPES) {

			/* 飛び回る蝶の種類がMAXに達した場合チェックが入っていない種類を選択不可とする */
			for (int i=0; i<BUTTERFLY_TYPES; i++) {

				String key = BUTTERFLY_TYPE_KEY + String.valueOf(i + 1);

				if (!mPrefs.getBoolean(key, false)){

					// The cast expects every key from 1 to 20 to be a CheckBoxPreference on this
					// screen.
					mCheckBoxPreference = (CheckBoxPreference) getPreferenceScreen().
							findPreference(key);

					mCheckBoxPreference.setEnabled(false);
				}
			}
		}

		super.onResume();

		getPreferenceManager().getSharedPreferences().
			registerOnSharedPreferenceChangeListener(this);
	}

	/**
	 * ポーズした時にListenerを解除
	 */
	@Override
	protected void onPause() {

		super.onPause();

		getPreferenceManager().getSharedPreferences().
			unregisterOnSharedPreferenceChangeListener(this);
	}

	/**
	 * 破棄された時にListenerを解除
	 */
	@Override
	protected void onDestroy() {

		getPreferenceManager().getSharedPreferences().
			unregisterOnSharedPreferenceChangeListener(this);

		super.onDestroy();
	}

	/**
	 * 設定が行われた時に呼び出される
	 */
	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
			String key) {

		// Changes to other keys are ignored, and every butterfly key is recounted from the stored
		// values rather than tracked.
		if (key.startsWith(BUTTERFLY_TYPE_KEY)) {

			int execPtn = 0;

			/* 現在、蝶の種類がいくつ選択されているか調べる */
			for(int i = 0; i < BUTTERFLY_TYPES; i++) {

				String type_key = BUTTERFLY_TYPE_KEY + String.valueOf(i + 1);

				if (sharedPreferences.getBoolean(type_key, false))
					execPtn++;
			}

			/* 選択数が2未満になった場合最後に操作した種別にチェックを入れる */
			if (execPtn < 2){

				// Turning the key that just changed back on restores the minimum, so unchecking
				// down from 2 to 1 leaves 2 checked again.
				mCheckBoxPreference = (CheckBoxPreference) getPreferenceScreen().
						findPreference(key);

				mCheckBoxPreference.setChecked(true);
			}

			/* MAX数の選択された場合まだ選択されていない種別を選択不可とする */
			else if (execPtn >= MAX_FLYING_TYPES) {

				// For example, checking a fifth box gives a count of 5, and the other 15 boxes are
				// greyed out.
				for (int i = 0; i < BUTTERFLY_TYPES; i++) {

					String type_key = BUTTERFLY_TYPE_KEY + String.valueOf(i + 1);

					if (!sharedPreferences.getBoolean(type_key, false)) {

						mCheckBoxPreference = (CheckBoxPreference) getPreferenceScreen().
								findPreference(type_key);

						mCheckBoxPreference.setEnabled(false);
					}
				}
			}

			/* MAX数の場合以下は無効とする */
			else {

				/* MAX数から１減った状態の場合再び選択可能とする */
				if (execPtn == (MAX_FLYING_TYPES - 1) && !sharedPreferences.getBoolean(key, false)) {

					// Runs only when an uncheck drops the count from 5 to 4, and it re-enables the
					// 16 unchecked boxes; checking a box that brings the count up to 4 leaves them
					// as they are.
					for (int i = 0; i < BUTTERFLY_TYPES; i++) {

						String type_key = BUTTERFLY_TYPE_KEY + String.valueOf(i + 1);

						if (!sharedPreferences.getBoolean(type_key, false)) {

							mCheckBoxPreference = (CheckBoxPreference) getPreferenceScreen().
									findPreference(type_key);

							mCheckBoxPreference.setEnabled(true);
						}
					}
				}
			}
		}
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {

		super.onListItemClick(l, v, position, id);
	}
}
