/*
 * Base class wrapping one SharedPreferences file, either a named private file or the default one,
 * with typed read and write helpers for subclasses. Writes use apply, which returns before the
 * data reaches disk, while the clear methods use commit, which writes synchronously.
 */
package com.pelvonix.android.jottmessenger.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public abstract class AbstractPrefsManager {
	protected Context ctx;
	private SharedPreferences prefs;

	public AbstractPrefsManager(Context ctx) {
		this(ctx, null);
	}

	public AbstractPrefsManager(Context ctx, String name) {
		// The application context is kept rather than the caller's context; a null or empty name
		// selects the default preferences.
		this.ctx = ctx.getApplicationContext();
		if (name != null && name.length() > 0) {
			prefs = this.ctx.getSharedPreferences(name,
					Context.MODE_PRIVATE);
		} else {
			prefs = PreferenceManager.getDefaultSharedPreferences(this.ctx);
		}
	}

	protected SharedPreferences getPreferences() {
		return prefs;
	}

	private SharedPreferences.Editor getEditor() {
		return prefs.edit();
	}

	/**
	 * A key stored as an int makes getBoolean throw ClassCastException. The int is then mapped, 1
	 * to true and anything else to false, and written back as a boolean so later reads take the
	 * normal path; for example, a stored 0 returns false and becomes a boolean false.
	 */
	protected boolean readBoolean(String key, boolean defValue) {
		boolean defVal = defValue;
		try {
			defVal = getPreferences().getBoolean(key, defValue);
		} catch (ClassCastException e) {
			// ClassCastException thrown if value of preference is stored as int,
			//so converting int into boolean value here.
			int intValue = getPreferences().getInt(key, 0);
			if (intValue == 1) {
				defVal = true;
				writeBoolean(key, true);
			} else {
				defVal = false;
				writeBoolean(key, false);
			}
		}
		return defVal;
	}

	protected void writeBoolean(String key, boolean value) {
		// Each write opens its own editor, so several writes are separate apply calls, not one
		// batch.
		getEditor().putBoolean(key, value).apply();
	}

	protected int readInt(String key, int defValue) {
		return getPreferences().getInt(key, defValue);
	}

	protected void writeInt(String key, int value) {
		getEditor().putInt(key, value).apply();
	}

	protected String readString(String key, String defValue) {
		return getPreferences().getString(key, defValue);
	}

	protected void writeString(String key, String value) {
		getEditor().putString(key, value).apply();
	}
    protected long readLong(String key, long defValue) {
        return getPreferences().getLong(key, defValue);
    }
    protected void writeLong(String key, long value) {
        getEditor().putLong(key, value).apply();
    }
	protected float readFloat(String key, float defValue) {
		return getPreferences().getFloat(key, defValue);
	}

	protected void writeFloat(String key, float value) {
		getEditor().putFloat(key, value).apply();
	}

	protected void clearAll() {
		getEditor().clear().commit();	
	}	
	
	protected void clear(String key) {
		getEditor().remove(key).commit();	
	}
}
