/*
 * Declares storage for named preference values, exposed through database Cursors and
 * ContentValues, together with session, token and school state for the signed-in user. Typed
 * getters read a value by name and take a caller-supplied default. Writes go through the
 * insertOrUpdate methods or the provider-style insert, update and delete calls. open is declared
 * to throw SQLException.
 */
package com.pelvonix.android.jottmessenger.controllers;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;
import android.support.annotation.Nullable;

import com.pelvonix.android.jottmessenger.model.LockManifest;
import com.pelvonix.android.jottmessenger.model.School;
import com.pelvonix.android.jottmessenger.model.SharedPreference;
import com.pelvonix.android.jottmessenger.model.Token;
import com.pelvonix.android.jottmessenger.model.User;

import java.util.HashMap;

public interface SharedPreferenceManager extends JottContext {

    /**
     * Results are keyed by name, and the time filter is an int.
     */
    public HashMap<String, SharedPreference> getAllSharedPreference(int lastTimeStamp);

    public HashMap<String, SharedPreference> getSharedPreferencesFromCursor(Cursor cursor);

    public String getStringValue(String name, String defValue);

    /**
     * The getters return boxed types although their defaults are primitives, so null can be
     * returned and callers that unbox must allow for it.
     */
    public Integer getIntegerValue(String name, int defValue);

    public Long getLongValue(String name, long defValue);

    public Boolean getBooleanValue(String name, boolean defValue);

    public void insertOrUpdateSharedPreference(String key, String value);

    public Cursor queryAndUpdateFromSharedPref(int defaultInt, String defaultString, String cursorRequestName, int type);

    public Cursor queryAndMigrateBaseOnMode(int key);

    /**
     * This takes a batch of rows and returns a long array rather than a single id.
     */
    public long[] insertOrUpdate(ContentValues[] contentValues);

    public void close();

    public void open() throws SQLException;

    public void login();

    public boolean isLoggedIn();

    public void initUser(User user);

    public void saveUserInfo(User user);

    public void saveToken(Token token);

    public void clearUserSchool();

    public void saveUserSchool(School currentSchool);

    /**
     * The current and previous school are stored and cleared separately.
     */
    public School getUserSchool();

    public void clearPreviousSchool();

    public School getPreviousUserSchool();

    public void savePreviousUserSchool(School school);

    public void saveLockManifest(LockManifest lockManifest);

    public int clearAll();

    public long providerInsert(ContentValues contentValues);

    /**
     * Both the where clause and its arguments may be null, as they may for providerDelete.
     */
    public int providerUpdate(ContentValues contentValues, @Nullable String whereClause, @Nullable String[] whereArgs);

    public int providerDelete(@Nullable String whereClause, @Nullable String[] whereArgs);

    public Cursor providerGetCursorFromName(String cursorName);
}
