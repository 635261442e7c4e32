/*
 * Wraps the app's default SharedPreferences with typed getters, setters and default tables.
 * Setters commit at once unless startEditor has opened a batch; then writes collect in mEditor
 * until endEditor commits them together. Getters fall back to STRING_PREFS, BOOLEAN_PREFS and
 * FLOAT_PREFS when a key has no stored value. Integers are read as strings first and as stored
 * ints second. The default tables are static and shared by every instance.
 */
package com.evmelin.lcgg.tools;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.preference.PreferenceManager;

import java.util.HashMap;
import java.util.Iterator;

public class Preferences {

    public static final String CALL_WAY	         = "call_way";
    public static final String AUTO_RING	     = "auto_ring";
    public static final String CALL_WAIT_RING	 = "call_wait_ring";

    public static final String SIP_ACCOUNT	     = "sip_account";
    public static final String SIP_AGENT	     = "sip_agent";
    public static final String SIP_AGENT_THIRD	 = "sip_agent_third";
    public static final String MY_PASSWORD	     = "my_password";
    public static final String MY_PHONE	         = "my_phone";
    public static final String USER_ID	         = "user_id";
	public static final String SERVICE_CALL	     = "service_call";
    public static final String WEBSITE	         = "web_site";

    public static final String DIAL_KEY_VIBRATE	             = "dial_key_vibrate";
    public static final String DIAL_KEY_TONE	             = "dial_key_tone";

	/**
	 * Always the default shared preferences for the given context.
	 */
	private SharedPreferences mPrefs;

	/**
	 * Non-null only while a batch is open between startEditor and endEditor.
	 */
	private Editor mEditor;

	private Context mContext;



    public Preferences(Context pContext) {
        super();
        mContext = pContext;
        mPrefs = PreferenceManager.getDefaultSharedPreferences(mContext);
    }

    /**
     * Calling this again before endEditor drops the earlier editor, and its uncommitted changes
     * are lost.
     */
    public void startEditor() {
		mEditor = mPrefs.edit();
	}

	public void endEditor() {
		if (mEditor != null) {
			// commit writes synchronously on the calling thread.
			mEditor.commit();
			mEditor = null;
		}
	}

	public void setPreferenceStringValue(String key, String value) {
		// With no open batch, each write gets its own editor and is committed at once.
		if (mEditor == null) {
			Editor edt = mPrefs.edit();
			edt.putString(key, value);
			edt.commit();
		} else {
			mEditor.putString(key, value);
		}
	}

	public void setPreferenceBooleanValue(String key, boolean value) {
		if (mEditor == null) {
			Editor edt = mPrefs.edit();
			edt.putBoolean(key, value);
			edt.commit();
		} else {
			mEditor.putBoolean(key, value);
		}
	}

    public void setPreferenceFloatValue(String key, float value) {
        if (mEditor == null) {
            Editor edt = mPrefs.edit();
            edt.putFloat(key, value);
            edt.commit();
        } else {
            mEditor.putFloat(key, value);
        }
    }

    public void setPreferenceIntValue(String key, int value) {
        if (mEditor == null) {
            Editor edt = mPrefs.edit();
            edt.putInt(key, value);
            edt.commit();
        } else {
            mEditor.putInt(key, value);
        }
    }

    /**
     * If the key has a default, the result is the stored value or that default; for example, an
     * AUTO_RING never stored gives true. A key with no default gives its stored value, or null
     * when nothing is stored. A null prefs object returns the default alone.
     */
    private static Boolean gPrefBooleanValue(SharedPreferences aPrefs, String key) {
        if (aPrefs == null) {
            return BOOLEAN_PREFS.get(key);
        }
        if (BOOLEAN_PREFS.containsKey(key)) { // appropriate reply exists
            return aPrefs.getBoolean(key, BOOLEAN_PREFS.get(key));
        }
        else if (aPrefs.contains(key)) { // no default, but a stored value exists
            return aPrefs.getBoolean(key, false);
        }
        else { // not found, we don't reply
            return null;
        }
    }

    // ======
    // return appropriate String preference value
    // @param aPrefs - Android-typical SharedPreferences object
    // @param key - which preference to return
    // @return value corresponding to this preference
    //

    private static String gPrefStringValue(SharedPreferences aPrefs, String key) {
        // Unlike the Boolean and Float readers, there is no contains check. A key with no default
        // and no stored value gives null.
        if (aPrefs == null) {
            return STRING_PREFS.get(key);
        }
        if (STRING_PREFS.containsKey(key)) { // appropriate reply exists
            return aPrefs.getString(key, STRING_PREFS.get(key));
        }
        else { // no default, stored value or null
            return aPrefs.getString(key, null);
        }
    }

    /**
     * FLOAT_PREFS has no entries, so only the contains branch can return a value.
     */
    private static Float gPrefFloatValue(SharedPreferences aPrefs, String key) {
        if (aPrefs == null) {
            return FLOAT_PREFS.get(key);
        }
        if (FLOAT_PREFS.containsKey(key)) { // appropriate reply exists
            return aPrefs.getFloat(key, FLOAT_PREFS.get(key));
        }
        else if (aPrefs.contains(key)) { // no default, but a stored value exists
            return aPrefs.getFloat(key, 0);
        }
        else { // not found, we don't reply
            return null;
        }
    }

    /**
     * The tables are checked in the order String, Boolean, Float. INTEGER_PREFS is not consulted,
     * so integer keys give null.
     */
    public static Class<?> gPrefClass (String key) {
        if (STRING_PREFS.containsKey(key)) {
            return String.class;
        }
        else if (BOOLEAN_PREFS.containsKey(key)) {
            return Boolean.class;
        }
        else if (FLOAT_PREFS.containsKey(key)) {
            return Float.class;
        }
        return null;
    }

    public String getPreferenceStringValue(String key) {
        return gPrefStringValue(mPrefs, key);
    }

    public Boolean getPreferenceBooleanValue(String key) {
        return gPrefBooleanValue(mPrefs, key);
    }

    public Float getPreferenceFloatValue(String key) {
        return gPrefFloatValue(mPrefs, key);
    }

    /**
     * The stored string "2" gives 2. A missing key makes parseInt(null) throw
     * NumberFormatException, which falls back to the default, so CALL_WAY gives 1. A key with no
     * default gives null. A value stored with setPreferenceIntValue makes getString throw
     * ClassCastException, and it is then read with getInt.
     */
    public Integer getPreferenceIntegerValue(String key) {
        Integer value = null;
        try {
            value = Integer.parseInt(getPreferenceStringValue(key));
        } catch (NumberFormatException e) {
            String val = STRING_PREFS.get(key);
            if (val != null) {
                // A default that is not numeric would throw NumberFormatException out of this
                // method.
                value = Integer.parseInt(val);
            }
        } catch (ClassCastException e) {
            // stored as an int by setPreferenceIntValue
            value = mPrefs.getInt(key, 0);
        }
        return value;
    }

    /**
     * Only keys that have defaults are rewritten; other stored keys stay. Inside an open batch,
     * these writes wait for endEditor.
     */
    public void resetAllDefaultValues() {
        for (Iterator<String> iterator = STRING_PREFS.keySet().iterator(); iterator.hasNext();) {
            String key = iterator.next();
            setPreferenceStringValue(key, STRING_PREFS.get(key));
        }
        for (Iterator<String> iterator = BOOLEAN_PREFS.keySet().iterator(); iterator.hasNext();) {
            String key = iterator.next();
            setPreferenceBooleanValue(key, BOOLEAN_PREFS.get(key));
        }
        for (Iterator<String> iterator = FLOAT_PREFS.keySet().iterator(); iterator.hasNext();) {
            String key = iterator.next();
            setPreferenceFloatValue(key, FLOAT_PREFS.get(key));
        }
    }

    //默认值//
    public static final HashMap<String, String> STRING_PREFS = new HashMap<String, String>() {
        private static final long serialVersionUID = 1L;

        {
            // getPreferenceIntegerValue reads this default as the integer 1.
            put(CALL_WAY, "1");
        }
    };
    public static final HashMap<String, Boolean> BOOLEAN_PREFS = new HashMap<String, Boolean>() {
        private static final long serialVersionUID = 1L;
        {
            // With no stored value, auto ring and call-wait ring default to on, and dial-key tone
            // and vibrate default to off.
            put(AUTO_RING, true);
            put(CALL_WAIT_RING, true);
            put(DIAL_KEY_TONE, false);
            put(DIAL_KEY_VIBRATE, false);
        }
    };
    public static final HashMap<String, Float> FLOAT_PREFS = new HashMap<String, Float>() {
        private static final long serialVersionUID = 1L;
    };
    public static final HashMap<String, Integer> INTEGER_PREFS = new HashMap<String, Integer>() {
        private static final long serialVersionUID = 1L;
    };
}
