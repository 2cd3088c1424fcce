/*
 * Shows the settings screen built from prefs_main with a toolbar inserted above the preference
 * list, and mirrors two settings into a separate private preferences file. While the activity is
 * resumed it listens on the screen's SharedPreferences. When listPref or checkBoxPref changes, the
 * new value is copied under the same key into the MOTORFM_PRO_PREFS file.
 */
package de.fenvomex.motorfm;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceScreen;
import android.view.LayoutInflater;
import android.widget.LinearLayout;

import androidx.appcompat.widget.Toolbar;

import de.fenvomex.motorfm.scrobbler.NetApp;

public class MotorFMPreferences extends PreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener {

	private final static String KEY_LIST_PREFS = "listPref";
	private final static String KEY_CHECK_PREFS = "checkBoxPref";
	private final static String KEY_EDIT_USER_CREDENTIALS = "edit_user_credentials";
	/**
	 * Matches the literal passed to getSharedPreferences in onSharedPreferenceChanged, so both
	 * must change together or the mirrored values go to a different file.
	 */
	public final static String PREFS_NAME = "MOTORFM_PRO_PREFS";
	public final static String PREFS_MP3_PATH = "MP3TAGGER_MP3_PATH";
	public final static String PREFS_IMG_PATH = "MP3TAGGER_IMG_PATH";
	public static final String KEY_LIST_LOCATION_PREFS = "listPrefLocation";
	public static final String KEY_LIST_LOCATION_PREFS_RADIOSPHERE = "listPrefLocationRadiosphere";


	private ListPreference mListPreference;
	private ListPreference mListLocationPreference;
	private CheckBoxPreference mCheckBoxPreference;
	private EditUserCredentials mEditCreds;

	private String refreshRate, location, activePathMp3, activePathImg;
	private boolean streamFix;

	private NetApp mNetApp;


	@Override
	public void onCreate(Bundle savedInstanceState) {

		// Applied before super.onCreate so the style is in the theme when views are created. With
		// force set to false it only fills attributes the theme does not already set.
		getTheme().applyStyle(R.style.OptOutEdgeToEdgeEnforcement, false);

		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.prefs_main);

		// Climbs three parents from the framework list view and casts the result to LinearLayout,
		// so this depends on that exact layout nesting and throws if it differs. Adding at index 0
		// places the toolbar above the list.
		LinearLayout listViewParent = (LinearLayout) findViewById(android.R.id.list).getParent().getParent().getParent();
		Toolbar mToolbar = (Toolbar) LayoutInflater.from(this).inflate(R.layout.toolbar, listViewParent, false);
		listViewParent.addView(mToolbar, 0);

		mListPreference = (ListPreference) findPreference(KEY_LIST_PREFS);
		mCheckBoxPreference = (CheckBoxPreference) findPreference(KEY_CHECK_PREFS);

		mNetApp = NetApp.fromValue(NetApp.LASTFM.getValue());

		// Must follow addPreferencesFromResource, because findPreference finds nothing before the
		// XML is loaded and setNetApp would then be called on null.
		mEditCreds = (EditUserCredentials) findPreference(KEY_EDIT_USER_CREDENTIALS);
		mEditCreds.setNetApp(mNetApp);

	}

	@Override
	public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen, Preference preference) {
		return super.onPreferenceTreeClick(preferenceScreen, preference);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Listen for preference changes while in the foreground
		getPreferenceScreen().getSharedPreferences()
				.registerOnSharedPreferenceChangeListener(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Stop listening for preference changes while paused
		getPreferenceScreen().getSharedPreferences()
				.unregisterOnSharedPreferenceChangeListener(this);
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
										  String key) {

		if (key.equals(KEY_LIST_PREFS)) {
			refreshRate = sharedPreferences.getString(key, "0");	
			SharedPreferences prefs2 = getSharedPreferences("MOTORFM_PRO_PREFS" , MODE_PRIVATE);
			SharedPreferences.Editor prefsEd = prefs2.edit(); 
			prefsEd.putString(KEY_LIST_PREFS, refreshRate);
			// commit writes synchronously on the UI thread, so the mirrored value is stored before
			// this callback returns.
			prefsEd.commit();
		} 

		if (key.equals(KEY_CHECK_PREFS)) {
			streamFix = sharedPreferences.getBoolean(key, false);
			SharedPreferences prefs = getSharedPreferences("MOTORFM_PRO_PREFS" , MODE_PRIVATE);
			SharedPreferences.Editor prefsEd = prefs.edit(); 
			prefsEd.putBoolean(KEY_CHECK_PREFS, streamFix);
			prefsEd.commit();
		}

	}

}
