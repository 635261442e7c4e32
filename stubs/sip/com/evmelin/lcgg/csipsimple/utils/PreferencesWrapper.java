// Stand-in for the SIP engine: a plain replacement written from this app's callers (no audio, no network).
package com.evmelin.lcgg.csipsimple.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/** SIP settings in the default SharedPreferences; between startEditing and endEditing writes are batched. */
public class PreferencesWrapper {

	private final SharedPreferences mPrefs;
	private SharedPreferences.Editor mEditor;

	public PreferencesWrapper(Context context) {
		mPrefs = PreferenceManager.getDefaultSharedPreferences(context);
	}

	public void startEditing() {
		mEditor = mPrefs.edit();
	}

	public void endEditing() {
		if (mEditor != null)
			mEditor.commit();
		mEditor = null;
	}

	private SharedPreferences.Editor editor() {
		return mEditor != null ? mEditor : mPrefs.edit();
	}

	private void done(SharedPreferences.Editor e) {
		if (e != mEditor)
			e.commit();
	}

	public void setPreferenceBooleanValue(String key, boolean value) {
		SharedPreferences.Editor e = editor();
		e.putBoolean(key, value);
		done(e);
	}

	/** band is "nb" (narrow band) or "wb" (wide band). */
	public void setCodecPriority(String codec, String band, String priority) {
		SharedPreferences.Editor e = editor();
		e.putString("codec_" + band + "_" + codec, priority);
		done(e);
	}
}
