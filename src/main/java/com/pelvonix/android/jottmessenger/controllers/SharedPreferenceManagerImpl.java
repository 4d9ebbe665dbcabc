/*
 * Stores app preferences as name/value text rows in the shared_preference SQLite table, and reads
 * them back with a fallback to the older UserPrefs store. Public writes mostly go through the
 * ContentResolver at ProviderContract.SHARED_PREFERENCE_CONTENT_URI, while the provider-prefixed
 * methods, insertOrUpdate and the query helpers work on mDatabase directly. Typed getters send
 * their type code, name, default and mode as the query projection, then convert the returned rows
 * with getValueFromMap, which uses the stored text when present and otherwise asks UserPrefs.
 * Grouped models such as User and School are flattened to one row per key and rebuilt key by key.
 * Most operations first check checkOpen, so they do nothing until onAndroidContextChange has
 * opened the database.
 */
package com.pelvonix.android.jottmessenger.controllers;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.pelvonix.android.jottmessenger.db.JottDBOpenHelper;
import com.pelvonix.android.jottmessenger.db.providers.contracts.ProviderContract;
import com.pelvonix.android.jottmessenger.model.LockManifest;
import com.pelvonix.android.jottmessenger.model.School;
import com.pelvonix.android.jottmessenger.model.SharedPreference;
import com.pelvonix.android.jottmessenger.model.Token;
import com.pelvonix.android.jottmessenger.model.User;
import com.pelvonix.android.jottmessenger.util.TextUtil;
import com.pelvonix.android.jottmessenger.util.UserPrefs;

import java.util.Arrays;
import java.util.HashMap;

public class SharedPreferenceManagerImpl extends JottContextWrapper implements SharedPreferenceManager {
    /**
     * Writable handle from JottDBOpenHelper; it stays null until open() runs, which keeps
     * checkOpen false and turns every guarded call into a no-op or a default.
     */
    private SQLiteDatabase mDatabase;
    private JottDBOpenHelper mDbHelper;
    /**
     * Soft-close flag: close() sets it instead of closing mDatabase, and checkOpen treats true as
     * closed, so open() can re-enable the same manager by clearing it.
     */
    private boolean mCloseDataBase = false;
    /**
     * Older preference store that getValueFromMap and the migration methods read from when a name
     * has no row in the table; it is set in onAndroidContextChange.
     */
    private UserPrefs mUserPrefs;

    /**
     * The key strings below are stored verbatim in the name column and are also the names looked
     * up in UserPrefs, so changing one orphans rows already written under the old string.
     */
    private static final String KEY_LOGIN = "keyLoggedIn";

    private static final String KEY_PUSH_TOKEN = "keyPushToken";
    private static final String KEY_TOKEN_VALUE = "keyTokenValue";
    private static final String KEY_TOKEN_EXPIRES = "keyTokenExpires";
    private static final String KEY_CREATED_TIME = "keyCreatedTime";

    //User Preference
    private static final String KEY_USER_ID = "keyUserId";
    private static final String KEY_USER_NAME = "keyUserName";
    private static final String KEY_COVER_IMAGE_URL = "keyCoverImageUrl";
    private static final String KEY_PROFILE_IMAGE_URL = "keyProfileImageUrl";
    private static final String KEY_NAME = "keyName";
    private static final String KEY_UPDATE_NAME_TIME = "keyUpdateNameTime";
    private static final String KEY_BIRTHDAY = "keyBirthday";
    private static final String KEY_UPDATE_BIRTHDAY_TIME = "keyUpdateBirthdayTime";
    private static final String KEY_GENDER = "keyGender";
    private static final String KEY_CONFIRMED = "keyConfirmed";
    private static final String KEY_ACCOUNT_STATUS = "keyAccountStatus";
    private static final String KEY_USER_SCHOOL_ID = "keyUserSchoolId";
    private static final String KEY_PREVIOUS_SCHOOL_ID = "keyPreviousSchoolId";
    private static final String KEY_UPDATE_SCHOOL_TIME = "keyUpdateSchoolTime";
    private static final String KEY_GROUP_ID = "keyGroupId";
    private static final String KEY_STATUS = "keyStatus";
    private static final String KEY_LAST_UPDATED_TIME = "keyLastUpdatedTime";
    private static final String KEY_PROFILE_IMAGE_COUNT = "keyProfileImageCount";
    private static final String KEY_COVER_IMAGE_COUNT = "keyCoverImageCount";

    //School Preference
    private static final String KEY_SCHOOL_ID = "keySchoolId";
    private static final String KEY_SCHOOL_LEVELS = "userSchoolLevels";
    private static final String KEY_SCHOOL_NAME = "userSchoolName";
    private static final String KEY_SCHOOL_NICK_NAME = "userSchoolNickName";
    private static final String KEY_SCHOOL_CITY = "userSchoolCity";
    private static final String KEY_SCHOOL_STATE = "userSchoolState";
    private static final String KEY_SCHOOL_LOCKED = "userSchoolLocked";
    private static final String KEY_SCHOOL_ACTIVE = "userSchoolActive";
    private static final String KEY_SCHOOL_CONFIRMED_USER_COUNT = "userSchoolConfirmedUserCount";
    private static final String KEY_SCHOOL_TOPIC = "userSchoolTopic";
    private static final String KEY_SCHOOL_IMAGE = "keySchoolImage";

    /**
     * Current and previous school use disjoint key sets, so both can sit in the table at once;
     * clearUserSchool and clearPreviousSchool each delete only their own set.
     */
    private static final String KEY_SCHOOL_LIMIT = "userSchoolLimit";
    private static final String KEY_SCHOOL_USER_COUNT = "userSchoolUserCount";
    private static final String KEY_PREVIOUS_SCHOOL_LOCKED = "userPreviousSchoolLocked";
    private static final String KEY_PREVIOUS_SCHOOL_ACTIVE = "userPreviousSchoolActive";
    private static final String KEY_PREVIOUS_SCHOOL_USER_COUNT = "userPreviousSchoolUserCount";
    private static final String KEY_PREVIOUS_SCHOOL_CONFIRMED_USER_COUNT = "userPreviousSchoolConfirmedUserCount";
    private static final String KEY_PREVIOUS_SCHOOL_NICK_NAME = "userPreviousSchoolNickName";

    private static final String KEY_PREVIOUS_SCHOOL_TOPIC = "userPreviousSchoolTopic";
    private static final String KEY_PREVIOUS_SCHOOL_NAME = "userPreviousSchoolName";
    private static final String KEY_PREVIOUS_SCHOOL_STATE = "userPreviousSchoolState";
    private static final String KEY_PREVIOUS_SCHOOL_CITY = "userPreviousSchoolCity";
    private static final String KEY_PREVIOUS_SCHOOL_LIMIT = "userPreviousSchoolLimit";
    private static final String KEY_PREVIOUS_SCHOOL_LEVELS = "userPreviousSchoolLevels";


    //Lock Manifest Preference
    private static final String KEY_TITLE_1 = "title1";
    private static final String KEY_TITLE_2 = "title2";
    private static final String KEY_SUBTITLE_1 = "subtitle1";
    private static final String KEY_SUBTITLE_2 = "subtitle2";
    private static final String KEY_SQUAD_BTN = "squadBtn";
    private static final String KEY_PROFILES_REQUIRED_COUNT = "profilesRequiredCount";
    private static final String KEY_USERS_REQUIRED_COUNT = "usersRequiredCount";
    private static final String KEY_VOTES_REQUIRED_COUNT = "votesRequiredCount";
    private static final String KEY_USER_COUNT = "userCount";
    private static final String KEY_VOTE_COUNT = "voteCount";

    //Other preference
    private static final String KEY_DEVICE_LAST_SUGGEST_TIME = "keyDeviceLastSuggestTime";
    private static final String KEY_FTUE_TIMED_TEXT = "keyFTUETimedText";
    private static final String KEY_FTUE_TIMED_VIDEO = "keyFTUETimedVideo";
    private static final String KEY_FTUE_TIMED_PHOTO = "keyFTUETimedPhoto";
    private static final String KEY_FTUE_TIMER_SET = "keyFTUETimerSet";

    /**
     * Construction does not touch the database; onAndroidContextChange does the setup.
     */
    public SharedPreferenceManagerImpl(JottContext jottContext) {
        super(jottContext);
    }

    @Override
    public Context getAndroidContext() {
        return super.getAndroidContext();
    }

    @Override
    public void setAndroidContext(Context androidContext) {
        super.setAndroidContext(androidContext);
    }

    /**
     * The order matters: super first so getAndroidContext returns the new context, then UserPrefs
     * and the helper, and open() last because it needs mDbHelper to be set.
     */
    @Override
    public void onAndroidContextChange() {
        super.onAndroidContextChange();
        mUserPrefs = UserPrefs.getInstance();
        mDbHelper = JottDBOpenHelper.getInstance(getAndroidContext());
        open();
    }

    /**
     * Precondition: mDbHelper must already be set by onAndroidContextChange. Clearing the flag
     * after getting the handle re-enables operations after a close().
     */
    @Override
    public void open() throws SQLException {
        mDatabase = mDbHelper.getWritableDatabase();
        mCloseDataBase = false;
    }

    /**
     * Only marks the manager closed; the database handle is left to the helper. Every method
     * guarded by checkOpen returns its default from now until open() is called again.
     */
    @Override
    public void close() {
        mCloseDataBase = true;
    }

    /**
     * Writes only the value column for the row with this name, passing the name as a bound
     * argument; returns the number of rows changed, which is 0 when no row matched.
     */
    private long updateContentValues(String value, String name) {
        ContentValues newValues = new ContentValues();
        newValues.put("value", value);
        return mDatabase.update("shared_preference", newValues,
                "name = ?", new String[]{name});
    }

    /**
     * Upsert used for provider inserts. It returns the number of updated rows when the name
     * already exists, otherwise the new row id from insert. It returns -1 when closed, when the
     * name is null or empty, or when insert fails.
     */
    @Override
    public long providerInsert(ContentValues values) {
        long result = -1;

        if (!checkOpen()) { return result; }

        String name = values.getAsString("name");
        // A name is the row key, so values without one are rejected before any query.
        if (TextUtil.isEmptyOrNull(name)) { return result; }
        String value = values.getAsString("value");

        String selectQuery= "SELECT * FROM shared_preference WHERE name = ?";
        Cursor cursor = mDatabase.rawQuery(selectQuery, new String[]{name});
        // This existence check decides between update and insert, so a name keeps a single row as
        // long as writes go through this path.
        boolean exists = cursor != null && cursor.getCount() > 0;
        if (cursor != null) { cursor.close(); }

        if (exists) {  //name exists already
            result = updateContentValues(value, name);
        } else {
            result = mDatabase.insert("shared_preference", null, values);
            // Insert returns -1 on failure; the value is then written by update as a second try,
            // but the -1 from insert is still what the caller receives.
            if(result == -1){
                updateContentValues(value, name);
            }
        }
        return result;
    }

    /**
     * Deletes with the caller's selection as given, where null means every row. The -1 signals a
     * closed manager, which is distinct from 0 rows deleted.
     */
    @Override
    public int providerDelete(@Nullable String selection, @Nullable String[] selectionArgs) {
        int deleted = -1;
        if (checkOpen()) {
            deleted = mDatabase.delete("shared_preference", selection, selectionArgs);
        }
        return deleted;
    }

    /**
     * Updates with the caller's values and selection unchanged; returns the affected row count, or
     * -1 when closed.
     */
    @Override
    public int providerUpdate(ContentValues values, @Nullable String selection,
                              @Nullable String[] selectionArgs) {
        int updated = -1;
        if (checkOpen()) {
            updated = mDatabase.update("shared_preference", values, selection, selectionArgs);
        }
        return updated;
    }

    /**
     * Reads through getBooleanValue, so it uses the same provider query and UserPrefs fallback as
     * any boolean read. It returns false when closed or when nothing is stored.
     */
    @Override
    public boolean isLoggedIn() {
        boolean isLoggedIn = false;
        if (checkOpen()) {
            isLoggedIn = getBooleanValue(KEY_LOGIN, false);
        }
        return isLoggedIn;
    }

    @Override
    public void login() {
        // Stores the text "true" under KEY_LOGIN, which isLoggedIn parses back with
        // Boolean.parseBoolean.
        if (checkOpen())
            insertOrUpdateSharedPreference(KEY_LOGIN, Boolean.toString(true));
    }

    @Override
    public int clearAll() {
        int deleted = -1;
        if (checkOpen()) {
            // Each kept key is wrapped in single quotes so the joined list forms SQL string
            // literals. The result is a selection like name NOT IN
            // ('keyUserName','keyDeviceLastSuggestTime',...).
            String[] notDeleteKeyValList = new String[] {
                    "'" + KEY_USER_NAME + "'",
                    "'" + KEY_DEVICE_LAST_SUGGEST_TIME + "'",
                    "'" + KEY_FTUE_TIMED_TEXT + "'",
                    "'" + KEY_FTUE_TIMED_VIDEO + "'",
                    "'" + KEY_FTUE_TIMED_PHOTO + "'",
                    "'" + KEY_FTUE_TIMER_SET + "'"};
            String notDeleteKeyVal = TextUtils.join(",", Arrays.asList(notDeleteKeyValList));
            ContentResolver cr = getAndroidContext().getContentResolver();
            // The delete goes through the ContentResolver rather than mDatabase. The result is the
            // count the provider returns, or -1 when closed.
            deleted = cr.delete(ProviderContract.SHARED_PREFERENCE_CONTENT_URI,
                    "name NOT IN (" + notDeleteKeyVal + ")",
                    null);
        }
        return deleted;
    }

    /**
     * Writes the 19 rows built by userToContentValues as one bulkInsert; KEY_USER_ID is not among
     * them. Nothing is written when closed.
     */
    @Override
    public void saveUserInfo(User user) {
        if (checkOpen()) {
            ContentResolver cr = getAndroidContext().getContentResolver();
            cr.bulkInsert(ProviderContract.SHARED_PREFERENCE_CONTENT_URI, userToContentValues(user));
        }
    }

    /**
     * Fills the passed User in place rather than returning a new one. One provider query with mode
     * 0 loads the table into a map. Each field is then read by getValueFromMap with mode 0, so a
     * missing row falls back to UserPrefs and then to "" or 0.
     */
    @Override
    public void initUser(User user) {
        if (checkOpen()) {
            HashMap<String, SharedPreference> preferenceHashMap = getAllSharedPreference(0);
            user.userId = (String) getValueFromMap(0,
                    KEY_USER_ID, preferenceHashMap, "", 0);
            user.pushToken = (String) getValueFromMap(0,
                    KEY_PUSH_TOKEN, preferenceHashMap, "", 0);
            user.userName = (String) getValueFromMap(0,
                    KEY_USER_NAME, preferenceHashMap, "", 0);
            user.name = (String) getValueFromMap(0,
                    KEY_NAME, preferenceHashMap, "", 0);
            // Long and integer fields use type codes 2 and 1. Their defaults must be Long and
            // Integer objects to match the casts in getValueFromMap.
            user.updateNameTime = (Long) getValueFromMap(2,
                    KEY_UPDATE_NAME_TIME, preferenceHashMap, (long)0, 0);
            user.updateBirthdayTime = (Long) getValueFromMap(2,
                    KEY_UPDATE_BIRTHDAY_TIME, preferenceHashMap, (long)0, 0);
            user.birthday = (String) getValueFromMap(0,
                    KEY_BIRTHDAY, preferenceHashMap, "", 0);
            user.gender = (String) getValueFromMap(0,
                    KEY_GENDER, preferenceHashMap, "", 0);
            user.schoolId = (String) getValueFromMap(0,
                    KEY_USER_SCHOOL_ID, preferenceHashMap, "", 0);
            user.updateSchoolTime = (Long) getValueFromMap(2,
                    KEY_UPDATE_SCHOOL_TIME, preferenceHashMap, (long)0, 0);
            user.groupId = (String) getValueFromMap(0,
                    KEY_GROUP_ID, preferenceHashMap, "", 0);
            user.status = (String) getValueFromMap(0,
                    KEY_STATUS, preferenceHashMap, "", 0);
            user.profileImageUrl = (String) getValueFromMap(0,
                    KEY_PROFILE_IMAGE_URL, preferenceHashMap, "", 0);
            user.coverImageUrl = (String) getValueFromMap(0,
                    KEY_COVER_IMAGE_URL, preferenceHashMap, "", 0);
            user.confirmed = (Integer) getValueFromMap(1,
                    KEY_CONFIRMED, preferenceHashMap, 0, 0);
            user.accountStatus = (Integer) getValueFromMap(1,
                    KEY_ACCOUNT_STATUS, preferenceHashMap, 0, 0);
            user.lastUpdatedTime = (String) getValueFromMap(0,
                    KEY_LAST_UPDATED_TIME, preferenceHashMap, "", 0);
            user.createdTime = (String) getValueFromMap(0,
                    KEY_CREATED_TIME, preferenceHashMap, "", 0);
            user.profileImageCount = (Integer) getValueFromMap(1,
                    KEY_PROFILE_IMAGE_COUNT, preferenceHashMap, 0, 0);
            user.coverImageCount = (Integer) getValueFromMap(1,
                    KEY_COVER_IMAGE_COUNT, preferenceHashMap, 0, 0);
        }else {
            // When closed, each field gets the same default the open path passes in, so callers
            // see fully set fields either way.
            user.userId = "";
            user.pushToken = "";
            user.userName = "";
            user.name = "";
            user.updateNameTime = (long) 0;
            user.updateBirthdayTime = (long) 0;
            user.birthday = "";
            user.gender = "";
            user.schoolId = "";
            user.updateSchoolTime = (long) 0;
            user.groupId = "";
            user.status = "";
            user.profileImageUrl = "";
            user.coverImageUrl = "";
            user.confirmed = 0;
            user.accountStatus = 0;
            user.lastUpdatedTime = "";
            user.createdTime = "";
            user.profileImageCount = 0;
            user.coverImageCount = 0;
        }
    }

    /**
     * Single-row write of one name/value pair through the provider's insert at
     * SHARED_PREFERENCE_CONTENT_URI; it silently does nothing when closed.
     */
    @Override
    public void insertOrUpdateSharedPreference(String name, String value) {
        if (checkOpen()) {
            ContentResolver cr = getAndroidContext().getContentResolver();
            cr.insert(ProviderContract.SHARED_PREFERENCE_CONTENT_URI, fieldToContentValues(name, value));
        }
    }

    /**
     * Two-step read. First a provider query whose projection carries the type code, name, default
     * and mode. Then getValueFromMap over the returned rows, which still falls back to UserPrefs
     * if the name is absent. Returns defaultValue when closed.
     */
    @Override
    public String getStringValue(String name, String defaultValue) {
        String value = defaultValue;
        if (checkOpen()) {
            // getSharedPreferencesFromCursor closes this cursor, so it must not be used after the
            // next line.
            Cursor migrationCursor = getMigrationProviderCursor(0, name, defaultValue, 0);
            HashMap<String, SharedPreference> preferenceHashMap = getSharedPreferencesFromCursor(migrationCursor);
            value = (String) getValueFromMap(0, name, preferenceHashMap, defaultValue, 0);
        }
        return value;
    }

    @Override
    public Integer getIntegerValue(String name, int defaultValue) {
        // value starts as defaultValue so the closed path returns it unchanged; the long and
        // boolean getters follow the same pattern.
        int value = defaultValue;
        if (checkOpen()) {
            Cursor migrationCursor = getMigrationProviderCursor(1, name, value, 0);
            HashMap<String, SharedPreference> preferenceHashMap = getSharedPreferencesFromCursor(migrationCursor);
            value = (Integer) getValueFromMap(1, name, preferenceHashMap, defaultValue, 0);
        }
        return value;
    }

    @Override
    public Long getLongValue(String name, long defaultValue) {
        long value = defaultValue;
        if (checkOpen()) {
            Cursor migrationCursor = getMigrationProviderCursor(2, name, value, 0);
            HashMap<String, SharedPreference> preferenceHashMap = getSharedPreferencesFromCursor(migrationCursor);
            value = (Long) getValueFromMap(2, name, preferenceHashMap, defaultValue, 0);
        }
        return value;
    }

    @Override
    public Boolean getBooleanValue(String name, boolean defaultValue) {
        boolean value = defaultValue;
        if (checkOpen()) {
            Cursor migrationCursor = getMigrationProviderCursor(3, name, value, 0);
            HashMap<String, SharedPreference> preferenceHashMap = getSharedPreferencesFromCursor(migrationCursor);
            value = (Boolean) getValueFromMap(3, name, preferenceHashMap, defaultValue, 0);
        }
        return value;
    }

    /**
     * Flattens the manifest into 10 rows via LockManifestToContentValues and writes them in one
     * bulkInsert.
     */
    @Override
    public void saveLockManifest(LockManifest lockManifest) {
        if (checkOpen()) {
            ContentResolver cr = getAndroidContext().getContentResolver();
            cr.bulkInsert(ProviderContract.SHARED_PREFERENCE_CONTENT_URI, LockManifestToContentValues(lockManifest));
        }
    }

    /**
     * expires is stored as decimal text, e.g. 3600 becomes "3600", so reading it back needs
     * getLongValue or type code 2.
     */
    @Override
    public void saveToken(Token token) {
        if (checkOpen()) {
            ContentResolver cr = getAndroidContext().getContentResolver();
            ContentValues[] contentValuesArr = new ContentValues[] {fieldToContentValues(KEY_TOKEN_EXPIRES, Long.toString(token.expires)),
                    fieldToContentValues(KEY_TOKEN_VALUE, token.value)};
            cr.bulkInsert(ProviderContract.SHARED_PREFERENCE_CONTENT_URI, contentValuesArr);
        }
    }

    /**
     * Writes 13 rows keyed by the current-school keys, including KEY_SCHOOL_IMAGE.
     */
    @Override
    public void saveUserSchool(School school) {
        if (checkOpen()) {
            ContentResolver cr = getAndroidContext().getContentResolver();
            cr.bulkInsert(ProviderContract.SHARED_PREFERENCE_CONTENT_URI, schoolToContentValues(school));
        }
    }

    @Override
    public  void clearUserSchool() {
        if (checkOpen()) {
            // Uses the same quoting as clearAll, giving a selection like name IN
            // ('keySchoolId','userSchoolLevels',...).
            String[] userSchoolArr = new String[] {
                    "'" + KEY_SCHOOL_ID + "'",
                    "'" + KEY_SCHOOL_LEVELS + "'",
                    "'" + KEY_SCHOOL_NAME + "'",
                    "'" + KEY_SCHOOL_NICK_NAME + "'",
                    "'" + KEY_SCHOOL_CITY + "'",
                    "'" + KEY_SCHOOL_STATE + "'",
                    "'" + KEY_SCHOOL_LIMIT + "'",
                    "'" + KEY_SCHOOL_LOCKED + "'",
                    "'" + KEY_SCHOOL_ACTIVE + "'",
                    "'" + KEY_SCHOOL_CONFIRMED_USER_COUNT + "'",
                    "'" + KEY_SCHOOL_USER_COUNT + "'",
                    "'" + KEY_SCHOOL_TOPIC + "'",
                    "'" + KEY_SCHOOL_IMAGE + "'"
            };
            String schoolVals = TextUtils.join(",", Arrays.asList(userSchoolArr));
            ContentResolver cr = getAndroidContext().getContentResolver();
            cr.delete(ProviderContract.SHARED_PREFERENCE_CONTENT_URI, "name IN (" + schoolVals + ")", null);
            // The UserPrefs copy is cleared too, because once these rows are gone getValueFromMap
            // reads the same keys from UserPrefs.
            mUserPrefs.clearPrefUserSchool();
        }
    }

    /**
     * Loads the table with mode 1 and reads each current-school key with mode 1, so UserPrefs
     * fallbacks are asked for the school group. Returns a blank School when closed.
     */
    @Override
    public School getUserSchool() {
        School school = new School();
        if (checkOpen()) {
            HashMap<String, SharedPreference> preferenceHashMap = getAllSharedPreference(1);
            school.schoolId = (String) getValueFromMap(0, KEY_SCHOOL_ID, preferenceHashMap, "", 1);
            school.levels = (String) getValueFromMap(0, KEY_SCHOOL_LEVELS, preferenceHashMap, "", 1);
            school.name = (String) getValueFromMap(0, KEY_SCHOOL_NAME, preferenceHashMap, "", 1);
            school.nickname = (String) getValueFromMap(0, KEY_SCHOOL_NICK_NAME, preferenceHashMap, "", 1);
            school.city = (String) getValueFromMap(0, KEY_SCHOOL_CITY, preferenceHashMap, "", 1);
            school.state = (String) getValueFromMap(0, KEY_SCHOOL_STATE, preferenceHashMap, "", 1);
            school.limit = (Integer) getValueFromMap(1, KEY_SCHOOL_LIMIT, preferenceHashMap, 0, 1);
            school.locked = (Integer) getValueFromMap(1, KEY_SCHOOL_LOCKED, preferenceHashMap, 0, 1);
            school.active = (Integer) getValueFromMap(1, KEY_SCHOOL_ACTIVE, preferenceHashMap, 0, 1);
            school.confirmedUserCount = (Integer) getValueFromMap(1, KEY_SCHOOL_CONFIRMED_USER_COUNT, preferenceHashMap, 0, 1);
            school.userCount = (Integer) getValueFromMap(1, KEY_SCHOOL_USER_COUNT, preferenceHashMap, 0, 1);
            school.topic = (String) getValueFromMap(0, KEY_SCHOOL_TOPIC, preferenceHashMap, "", 1);
            school.profile = (String) getValueFromMap(0, KEY_SCHOOL_IMAGE, preferenceHashMap, "", 1);
        } else {
            school.schoolId = "";
            school.levels = "";
            school.name = "";
            school.nickname = "";
            school.city = "";
            school.state = "";
            school.limit = 0;
            school.locked = 0;
            school.active = 0;
            school.confirmedUserCount = 0;
            school.userCount = 0;
            school.topic = "";
            school.profile = "";
        }
        return school;
    }

    /**
     * Writes the 12 previous-school rows; the previous-school set has no image key.
     */
    @Override
    public void savePreviousUserSchool(School school) {
        if (checkOpen()) {
            ContentResolver cr = getAndroidContext().getContentResolver();
            cr.bulkInsert(ProviderContract.SHARED_PREFERENCE_CONTENT_URI, previousSchoolToContentValues(school));
        }
    }

    /**
     * Deletes exactly the 12 keys that previousSchoolToContentValues writes. It then clears the
     * UserPrefs previous-school copy, for the same fallback reason as clearUserSchool.
     */
    @Override
    public void clearPreviousSchool() {
        if (checkOpen()) {
            String[] userSchoolArr = new String[] {
                    "'" + KEY_PREVIOUS_SCHOOL_ID + "'",
                    "'" + KEY_PREVIOUS_SCHOOL_LEVELS + "'",
                    "'" + KEY_PREVIOUS_SCHOOL_NAME + "'",
                    "'" + KEY_PREVIOUS_SCHOOL_NICK_NAME + "'",
                    "'" + KEY_PREVIOUS_SCHOOL_CITY + "'",
                    "'" + KEY_PREVIOUS_SCHOOL_STATE + "'",
                    "'" + KEY_PREVIOUS_SCHOOL_LIMIT + "'",
                    "'" + KEY_PREVIOUS_SCHOOL_LOCKED + "'",
                    "'" + KEY_PREVIOUS_SCHOOL_ACTIVE + "'",
                    "'" + KEY_PREVIOUS_SCHOOL_CONFIRMED_USER_COUNT + "'",
                    "'" + KEY_PREVIOUS_SCHOOL_USER_COUNT + "'",
                    "'" + KEY_PREVIOUS_SCHOOL_TOPIC + "'"
            };
            String schoolVals = TextUtils.join(",", Arrays.asList(userSchoolArr));
            ContentResolver cr = getAndroidContext().getContentResolver();
            cr.delete(ProviderContract.SHARED_PREFERENCE_CONTENT_URI, "name IN (" + schoolVals + ")", null);
            mUserPrefs.clearPrefPreviousSchool();
        }
    }

    /**
     * Mirror of getUserSchool with mode 2 and the previous-school keys. school.profile is not set
     * here because this key set has no image entry.
     */
    @Override
    public School getPreviousUserSchool() {
        School school = new School();
        if (checkOpen()) {
            HashMap<String, SharedPreference> preferenceHashMap = getAllSharedPreference(2);
            school.schoolId = (String) getValueFromMap(0, KEY_PREVIOUS_SCHOOL_ID, preferenceHashMap, "", 2);
            school.levels = (String) getValueFromMap(0, KEY_PREVIOUS_SCHOOL_LEVELS, preferenceHashMap, "", 2);
            school.name = (String) getValueFromMap(0, KEY_PREVIOUS_SCHOOL_NAME, preferenceHashMap, "", 2);
            school.nickname = (String) getValueFromMap(0, KEY_PREVIOUS_SCHOOL_NICK_NAME, preferenceHashMap, "", 2);
            school.city = (String) getValueFromMap(0, KEY_PREVIOUS_SCHOOL_CITY, preferenceHashMap, "", 2);
            school.state = (String) getValueFromMap(0, KEY_PREVIOUS_SCHOOL_STATE, preferenceHashMap, "", 2);
            school.limit = (Integer) getValueFromMap(1, KEY_PREVIOUS_SCHOOL_LIMIT, preferenceHashMap, 0, 2);
            school.locked = (Integer) getValueFromMap(1, KEY_PREVIOUS_SCHOOL_LOCKED, preferenceHashMap, 0, 2);
            school.active = (Integer) getValueFromMap(1, KEY_PREVIOUS_SCHOOL_ACTIVE, preferenceHashMap, 0, 2);
            school.confirmedUserCount = (Integer) getValueFromMap(1, KEY_PREVIOUS_SCHOOL_CONFIRMED_USER_COUNT, preferenceHashMap, 0, 2);
            school.userCount = (Integer) getValueFromMap(1, KEY_PREVIOUS_SCHOOL_USER_COUNT, preferenceHashMap, 0, 2);
            school.topic = (String) getValueFromMap(0, KEY_PREVIOUS_SCHOOL_TOPIC, preferenceHashMap, "", 2);
        } else {
            school.schoolId = "";
            school.levels = "";
            school.name = "";
            school.nickname = "";
            school.city = "";
            school.state = "";
            school.limit = 0;
            school.locked = 0;
            school.active = 0;
            school.confirmedUserCount = 0;
            school.userCount = 0;
            school.topic = "";
        }
        return school;
    }

    // type: 0 string, 1 integer, 2 long, 3 boolean
    private Object getValueFromMap(int type, String name, HashMap<String, SharedPreference> preferenceHashMap, Object defaultValue, int mode) {
        Object value = null;
        switch (type) {
            case 0:
                // if value's been set to db(in preferenceHashMap), return it
                if (preferenceHashMap != null && preferenceHashMap.get(name) != null && preferenceHashMap.get(name).value != null) {
                    value = preferenceHashMap.get(name).value;
                } else { // otherwise fall back to the shared preference value
                     value = (String) mUserPrefs.getSharedObject(name, type, defaultValue, mode);
                }
                break;
            case 1:
                if (preferenceHashMap != null && preferenceHashMap.get(name) != null && preferenceHashMap.get(name).value != null) {
                    // Stored text is parsed on each read, e.g. "12" gives 12. Text that is not a
                    // valid int makes parseInt throw NumberFormatException to the caller.
                    value = Integer.parseInt(preferenceHashMap.get(name).value);
                } else {
                    value = (int) mUserPrefs.getSharedObject(name, type, defaultValue, mode);
                }
                break;
            case 2:
                if (preferenceHashMap != null && preferenceHashMap.get(name) != null && preferenceHashMap.get(name).value != null) {
                    // Long values come back the same way: "1500000000000" parses to that long, and
                    // non-numeric text throws NumberFormatException.
                    value = Long.parseLong(preferenceHashMap.get(name).value);
                } else {
                    value = (long) mUserPrefs.getSharedObject(name, type, defaultValue, mode);
                }
                break;
            case 3:
                if (preferenceHashMap != null && preferenceHashMap.get(name) != null && preferenceHashMap.get(name).value != null) {
                    // parseBoolean yields true only for "true" in any letter case, so any other
                    // stored text reads as false rather than throwing.
                    value = Boolean.parseBoolean(preferenceHashMap.get(name).value);
                } else {
                    value = (boolean) mUserPrefs.getSharedObject(name, type, defaultValue, mode);
                }
                break;
        }

        return value;
    }

    /**
     * Expects name and value columns in the cursor's current row. Values stay as stored text;
     * typing happens later in getValueFromMap.
     */
    private SharedPreference cursorToSharedPreference(Cursor cursor) {
        SharedPreference sp = new SharedPreference();
        sp.name = cursor.getString(cursor.getColumnIndex("name"));
        sp.value = cursor.getString(cursor.getColumnIndex("value"));
        return sp;
    }

    /**
     * Reads all rows the provider returns for a projection holding just the mode, which matches
     * the single parameter of queryAndMigrateBaseOnMode. This method is not guarded by checkOpen.
     * Any exception while reading, including from a null cursor, is printed and the map built so
     * far is returned. A name seen twice keeps its last row.
     */
    @Override
    public HashMap<String, SharedPreference> getAllSharedPreference(int preferenceMode) {
        ContentResolver cr = getAndroidContext().getContentResolver();
        Cursor cursor = cr.query(ProviderContract.SHARED_PREFERENCE_CONTENT_URI, new String[]{Integer.toString(preferenceMode)}, null, null, null);
        HashMap<String, SharedPreference> preferenceHashMap = new HashMap<String, SharedPreference>();
        try {
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                SharedPreference sp = cursorToSharedPreference(cursor);
                preferenceHashMap.put(sp.name, sp);
                cursor.moveToNext();
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return preferenceHashMap;
    }

    @Override
    public HashMap<String, SharedPreference> getSharedPreferencesFromCursor(Cursor cursor) {
        HashMap<String, SharedPreference> preferenceHashMap = new HashMap<String, SharedPreference>();
        try {
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                SharedPreference sp = cursorToSharedPreference(cursor);
                preferenceHashMap.put(sp.name, sp);
                cursor.moveToNext();
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return preferenceHashMap;
    }

    /**
     * A null name selects every row; otherwise the name is a bound argument. The caller owns and
     * must close the returned cursor, which is null when closed.
     */
    @Override
    public Cursor providerGetCursorFromName(String name) {
        Cursor cursor = null;
        if (checkOpen()) {
            String selectQuery = "SELECT * FROM shared_preference" +
                    ((name == null) ? "" : " WHERE name = ?");
            cursor = mDatabase.rawQuery(selectQuery, (name == null) ? null : new String[]{name});
        }
        return cursor;
    }

    /**
     * Returns every row as an open cursor for the caller, after possibly copying one group of
     * values from UserPrefs into the table. Mode picks the group: 0 for user, 1 for current
     * school, 2 for previous school; any other mode skips migration.
     */
    @Override
    public Cursor queryAndMigrateBaseOnMode(int mode) {
        Cursor cursor = null;
        if (checkOpen()) {
            String selectQuery = "SELECT * FROM shared_preference";
            cursor = mDatabase.rawQuery(selectQuery, null);
            // The map is built without closing because this cursor is returned. The loop leaves it
            // positioned past the last row, so callers must move it to the first row before
            // reading.
            HashMap<String, SharedPreference> preferenceHashMap = getSharedPreferencesFromCursorWithOutClosing(cursor);

            switch (mode) {
                case 0:
                    // Migration happens only when the group's marker key has no row and UserPrefs
                    // holds a non-empty value for it. The whole group is then written at once with
                    // insertOrUpdate, which upserts row by row.
                    if (!preferenceHashMap.containsKey(KEY_PUSH_TOKEN)) { // this means the preference hasn't been set to db
                        if (!"".equals(mUserPrefs.getSharedObject(KEY_PUSH_TOKEN, 0, "", mode))) { // if push token isn't blank, set it up to db
                            insertOrUpdate(userToContentValues(mUserPrefs.getPrevUser()));
                        }
                    }
                    break;

                case 1:
                    if (!preferenceHashMap.containsKey(KEY_SCHOOL_LEVELS)) {
                        if (!"".equals(mUserPrefs.getSharedObject(KEY_SCHOOL_LEVELS, 0, "", mode))) {
                            insertOrUpdate(schoolToContentValues(mUserPrefs.getPrevSchool()));
                        }
                    }
                    break;

                case 2:
                    if (!preferenceHashMap.containsKey(KEY_PREVIOUS_SCHOOL_LEVELS)) {
                        if (!"".equals(mUserPrefs.getSharedObject(KEY_PREVIOUS_SCHOOL_LEVELS, 0, "", mode))) {
                            insertOrUpdate(previousSchoolToContentValues(mUserPrefs.getPrevPreSchool()));
                        }
                    }
                    break;

            }


        }
        return cursor;
    }

    /**
     * Same loop as getSharedPreferencesFromCursor minus the finally, for callers that still need
     * the cursor. Exceptions are printed and the partial map is returned.
     */
    private HashMap<String, SharedPreference> getSharedPreferencesFromCursorWithOutClosing(Cursor cursor) {
        HashMap<String, SharedPreference> preferenceHashMap = new HashMap<String, SharedPreference>();
        try {
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                SharedPreference sp = cursorToSharedPreference(cursor);
                preferenceHashMap.put(sp.name, sp);
                cursor.moveToNext();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return preferenceHashMap;
    }

    /**
     * Builds the provider projection {type, name, default as text, mode}, in the same order as the
     * parameters of queryAndUpdateFromSharedPref. Example: getIntegerValue("x", 5) sends {"1",
     * "x", "5", "0"}. defaultValue must be the boxed type matching the type code, or the cast
     * throws ClassCastException.
     */
    private Cursor getMigrationProviderCursor(int type, String name, Object defaultValue, int mode) {
        String defaultValueString;
        Cursor cursor = null;
        if (checkOpen()) {
            switch (type) {
                case 0:
                    defaultValueString = (String) defaultValue;
                    break;
                case 1:
                    defaultValueString = Integer.toString((int) defaultValue);
                    break;
                case 2:
                    defaultValueString = Long.toString((long) defaultValue);
                    break;
                case 3:
                    defaultValueString = Boolean.toString((boolean) defaultValue);
                    break;
                default:
                    // An unknown type code sends an empty default string.
                    defaultValueString = new String();
            }



            ContentResolver cr = getAndroidContext().getContentResolver();
            cursor = cr.query(ProviderContract.SHARED_PREFERENCE_CONTENT_URI, new String[]{Integer.toString(type), name, defaultValueString, Integer.toString(mode)}, null, null, null);
        }
        return cursor;
    }

    /**
     * Open means a handle exists, SQLite reports it open, and close() has not been called since
     * the last open().
     */
    private boolean checkOpen() {
        return mDatabase != null && mDatabase.isOpen() && !mCloseDataBase;
    }

    /**
     * Keys and values are paired by position, so a new field needs an entry here and a matching
     * index assignment below. An unassigned slot would stay null in the array handed to bulkInsert
     * or insertOrUpdate.
     */
    private ContentValues[] userToContentValues(User user) {
        String[] userArr = new String[] {
                KEY_PUSH_TOKEN,
                KEY_NAME,
                KEY_USER_NAME,
                KEY_UPDATE_NAME_TIME,
                KEY_BIRTHDAY,
                KEY_GENDER,
                KEY_USER_SCHOOL_ID,
                KEY_UPDATE_SCHOOL_TIME,
                KEY_UPDATE_BIRTHDAY_TIME,
                KEY_GROUP_ID,
                KEY_STATUS,
                KEY_PROFILE_IMAGE_URL,
                KEY_COVER_IMAGE_URL,
                KEY_CONFIRMED,
                KEY_ACCOUNT_STATUS,
                KEY_LAST_UPDATED_TIME,
                KEY_CREATED_TIME,
                KEY_PROFILE_IMAGE_COUNT,
                KEY_COVER_IMAGE_COUNT};

        ContentValues[] contentValuesArr = new ContentValues[userArr.length];
        contentValuesArr[0] = fieldToContentValues(userArr[0], user.pushToken);
        contentValuesArr[1] = fieldToContentValues(userArr[1], user.name);
        contentValuesArr[2] = fieldToContentValues(userArr[2], user.userName);
        // Numbers are stored as decimal text, e.g. an updateNameTime of 0 becomes "0";
        // getValueFromMap parses them back by type code.
        contentValuesArr[3] = fieldToContentValues(userArr[3], Long.toString(user.updateNameTime));
        contentValuesArr[4] = fieldToContentValues(userArr[4], user.birthday);
        contentValuesArr[5] = fieldToContentValues(userArr[5], user.gender);
        contentValuesArr[6] = fieldToContentValues(userArr[6], user.schoolId);
        contentValuesArr[7] = fieldToContentValues(userArr[7], Long.toString(user.updateSchoolTime));
        contentValuesArr[8] = fieldToContentValues(userArr[8], Long.toString(user.updateBirthdayTime));
        contentValuesArr[9] = fieldToContentValues(userArr[9], user.groupId);
        contentValuesArr[10] = fieldToContentValues(userArr[10], user.status);
        contentValuesArr[11] = fieldToContentValues(userArr[11], user.profileImageUrl);
        contentValuesArr[12] = fieldToContentValues(userArr[12], user.coverImageUrl);
        contentValuesArr[13] = fieldToContentValues(userArr[13], Integer.toString(user.confirmed));
        contentValuesArr[14] = fieldToContentValues(userArr[14], Integer.toString(user.accountStatus));
        contentValuesArr[15] = fieldToContentValues(userArr[15], user.lastUpdatedTime);
        contentValuesArr[16] = fieldToContentValues(userArr[16], user.createdTime);
        contentValuesArr[17] = fieldToContentValues(userArr[17], Integer.toString(user.profileImageCount));
        contentValuesArr[18] = fieldToContentValues(userArr[18], Integer.toString(user.coverImageCount));

        return contentValuesArr;
    }

    /**
     * Same positional pairing for the 13 current-school keys. Its KEY_SCHOOL_LEVELS row is the
     * marker that queryAndMigrateBaseOnMode checks in mode 1.
     */
    private ContentValues[] schoolToContentValues(School school) {
        String[] schoolArr = new String[] {
                KEY_SCHOOL_ID,
                KEY_SCHOOL_LEVELS,
                KEY_SCHOOL_NAME,
                KEY_SCHOOL_NICK_NAME,
                KEY_SCHOOL_CITY,
                KEY_SCHOOL_STATE,
                KEY_SCHOOL_LIMIT,
                KEY_SCHOOL_LOCKED,
                KEY_SCHOOL_ACTIVE,
                KEY_SCHOOL_CONFIRMED_USER_COUNT,
                KEY_SCHOOL_USER_COUNT,
                KEY_SCHOOL_TOPIC,
                KEY_SCHOOL_IMAGE
        };

        ContentValues[] contentValuesArr = new ContentValues[schoolArr.length];
        contentValuesArr[0] = fieldToContentValues(schoolArr[0], school.schoolId);
        contentValuesArr[1] = fieldToContentValues(schoolArr[1], school.levels);
        contentValuesArr[2] = fieldToContentValues(schoolArr[2], school.name);
        contentValuesArr[3] = fieldToContentValues(schoolArr[3], school.nickname);
        contentValuesArr[4] = fieldToContentValues(schoolArr[4], school.city);
        contentValuesArr[5] = fieldToContentValues(schoolArr[5], school.state);
        contentValuesArr[6] = fieldToContentValues(schoolArr[6], Integer.toString(school.limit));
        contentValuesArr[7] = fieldToContentValues(schoolArr[7], Integer.toString(school.locked));
        contentValuesArr[8] = fieldToContentValues(schoolArr[8], Integer.toString(school.active));
        contentValuesArr[9] = fieldToContentValues(schoolArr[9], Integer.toString(school.confirmedUserCount));
        contentValuesArr[10] = fieldToContentValues(schoolArr[10], Integer.toString(school.userCount));
        contentValuesArr[11] = fieldToContentValues(schoolArr[11], school.topic);
        contentValuesArr[12] = fieldToContentValues(schoolArr[12], school.profile);
        return contentValuesArr;
    }

    /**
     * Like schoolToContentValues, but with the previous-school keys and no image entry, 12 rows in
     * all. KEY_PREVIOUS_SCHOOL_LEVELS is the mode 2 marker.
     */
    private ContentValues[] previousSchoolToContentValues(School school) {
        String[] previousSchoolArr = new String[] {
                KEY_PREVIOUS_SCHOOL_ID,
                KEY_PREVIOUS_SCHOOL_LEVELS,
                KEY_PREVIOUS_SCHOOL_NAME,
                KEY_PREVIOUS_SCHOOL_NICK_NAME,
                KEY_PREVIOUS_SCHOOL_CITY,
                KEY_PREVIOUS_SCHOOL_STATE,
                KEY_PREVIOUS_SCHOOL_LIMIT,
                KEY_PREVIOUS_SCHOOL_LOCKED,
                KEY_PREVIOUS_SCHOOL_ACTIVE,
                KEY_PREVIOUS_SCHOOL_CONFIRMED_USER_COUNT,
                KEY_PREVIOUS_SCHOOL_USER_COUNT,
                KEY_PREVIOUS_SCHOOL_TOPIC
        };

        ContentValues[] contentValuesArr = new ContentValues[previousSchoolArr.length];
        contentValuesArr[0] = fieldToContentValues(previousSchoolArr[0], school.schoolId);
        contentValuesArr[1] = fieldToContentValues(previousSchoolArr[1], school.levels);
        contentValuesArr[2] = fieldToContentValues(previousSchoolArr[2], school.name);
        contentValuesArr[3] = fieldToContentValues(previousSchoolArr[3], school.nickname);
        contentValuesArr[4] = fieldToContentValues(previousSchoolArr[4], school.city);
        contentValuesArr[5] = fieldToContentValues(previousSchoolArr[5], school.state);
        contentValuesArr[6] = fieldToContentValues(previousSchoolArr[6], Integer.toString(school.limit));
        contentValuesArr[7] = fieldToContentValues(previousSchoolArr[7], Integer.toString(school.locked));
        contentValuesArr[8] = fieldToContentValues(previousSchoolArr[8], Integer.toString(school.active));
        contentValuesArr[9] = fieldToContentValues(previousSchoolArr[9], Integer.toString(school.confirmedUserCount));
        contentValuesArr[10] = fieldToContentValues(previousSchoolArr[10], Integer.toString(school.userCount));
        contentValuesArr[11] = fieldToContentValues(previousSchoolArr[11], school.topic);
        return contentValuesArr;
    }

    /**
     * Positional pairing of the 10 lock manifest keys; the five counts are stored as decimal text.
     */
    private ContentValues[] LockManifestToContentValues(LockManifest lockManifest) {
        String[] lockArr = new String[] {
                KEY_TITLE_1,
                KEY_TITLE_2,
                KEY_SUBTITLE_1,
                KEY_SUBTITLE_2,
                KEY_SQUAD_BTN,
                KEY_PROFILES_REQUIRED_COUNT,
                KEY_USERS_REQUIRED_COUNT,
                KEY_VOTES_REQUIRED_COUNT,
                KEY_USER_COUNT,
                KEY_VOTE_COUNT
        };

        ContentValues[] contentValuesArr = new ContentValues[lockArr.length];
        contentValuesArr[0] = fieldToContentValues(lockArr[0], lockManifest.title1);
        contentValuesArr[1] = fieldToContentValues(lockArr[1], lockManifest.title2);
        contentValuesArr[2] = fieldToContentValues(lockArr[2], lockManifest.subtitle1);
        contentValuesArr[3] = fieldToContentValues(lockArr[3], lockManifest.subtitle2);
        contentValuesArr[4] = fieldToContentValues(lockArr[4], lockManifest.squadBtn);
        contentValuesArr[5] = fieldToContentValues(lockArr[5], Integer.toString(lockManifest.profilesRequiredCount));
        contentValuesArr[6] = fieldToContentValues(lockArr[6], Integer.toString(lockManifest.usersRequiredCount));
        contentValuesArr[7] = fieldToContentValues(lockArr[7], Integer.toString(lockManifest.votesRequiredCount));
        contentValuesArr[8] = fieldToContentValues(lockArr[8], Integer.toString(lockManifest.userCount));
        contentValuesArr[9] = fieldToContentValues(lockArr[9], Integer.toString(lockManifest.voteCount));

        return contentValuesArr;
    }

    /**
     * Builds one row in the table's two-column shape. A null value is put as null, and
     * getValueFromMap treats a null value like a missing row.
     */
    private ContentValues fieldToContentValues(String name, String value) {
        ContentValues values = new ContentValues();
        values.put("name", name);
        values.put("value", value);

        return values;
    }

    /**
     * Array-filling variant used by insertOrUpdate. It stores the rows-updated count in
     * longResArr[resIndex], overwriting any -1 left there by a failed insert.
     */
    private void updateContentValues(ContentValues updateContentValues, long[] longResArr, int resIndex, String name) {
        ContentValues newValues = new ContentValues();
        newValues.put("value", updateContentValues.getAsString("value"));
        longResArr[resIndex] = mDatabase.update("shared_preference", newValues,
                "name = '" + name + "'", null);
    }

    /**
     * Upserts each entry in order and returns one result per entry. Each result is the new row id
     * for an insert, or the number of rows updated when the name already existed or the insert
     * failed. It does not call checkOpen, so callers must use it only while mDatabase is open.
     */
    @Override
    public long[] insertOrUpdate(ContentValues[] contentValues) {
        // An empty input array yields an empty result array and runs no queries.
        long[] longResArr = new long[contentValues.length];
        for (int i = 0; i < contentValues.length; i++) {
            String name = contentValues[i].getAsString("name");
            String selectQuery= "SELECT * FROM shared_preference WHERE name = '" + name + "'";
            Cursor cursor = mDatabase.rawQuery(selectQuery, null);
            boolean exists = cursor != null && cursor.getCount() > 0;
            if (cursor != null) { cursor.close(); }

            if (exists) {  //name exists already
                updateContentValues(contentValues[i], longResArr, i, name);
            } else {
                longResArr[i] = mDatabase.insert("shared_preference", null, contentValues[i]);
                if(longResArr[i] == -1) {
                    updateContentValues(contentValues[i], longResArr, i, name);
                }
            }
        }
        return longResArr;
    }

    /**
     * Moves one value lazily from UserPrefs into the table. A row is inserted only when no row
     * with this name exists and UserPrefs gives a value different from the default. Returns the
     * lookup cursor, whose count was read before any insert, so it shows no rows for a
     * just-migrated name. The caller must close it; it is null when closed or when the name is
     * empty.
     */
    @Override
    public Cursor queryAndUpdateFromSharedPref(int type, String name, String defaultValueString, int mode) {
        Cursor cursor = null;
        if (checkOpen() && !TextUtil.isEmptyOrNull(name)) {
            String selectQuery = "SELECT * FROM shared_preference WHERE name = ?";
            cursor = mDatabase.rawQuery(selectQuery, new String[]{name});

            if (cursor != null && cursor.getCount() == 0) {
                switch (type) {
                    case 0:
                        String valueString = (String) mUserPrefs.getSharedObject(name, type, defaultValueString, mode);
                        // Strings must also pass TextUtil.isEmptyOrNull, not only differ from the
                        // default.
                        if (!TextUtil.isEmptyOrNull(valueString) && !valueString.equals(defaultValueString)) {
                            ContentValues values = new ContentValues();
                            values.put("name", name);
                            values.put("value", valueString);
                            mDatabase.insert("shared_preference", null, values);
                        }
                        break;
                    case 1:
                        // The default text is parsed back to an int for UserPrefs, so it must be
                        // numeric here. Example: with default "0" and a stored preference of 5,
                        // "5" differs from "0" and a row with value "5" is inserted; a preference
                        // of 0 inserts nothing.
                        int valueInt = (int) mUserPrefs.getSharedObject(name, type, Integer.parseInt(defaultValueString), mode);
                        if (!Integer.toString(valueInt).equals(defaultValueString)) {
                            ContentValues values = new ContentValues();
                            values.put("name", name);
                            values.put("value", Integer.toString(valueInt));
                            mDatabase.insert("shared_preference", null, values);
                        }
                        break;
                    case 2:
                        long valueLong = (long) mUserPrefs.getSharedObject(name, type, Long.parseLong(defaultValueString), mode);
                        if (!Long.toString(valueLong).equals(defaultValueString)) {
                            ContentValues values = new ContentValues();
                            values.put("name", name);
                            values.put("value", Long.toString(valueLong));
                            mDatabase.insert("shared_preference", null, values);
                        }
                        break;
                    case 3:
                        // The boolean result is checked for null before use. With default "false",
                        // only a UserPrefs value of true gets written.
                        Boolean valueBool = (Boolean) mUserPrefs.getSharedObject(name, type, Boolean.parseBoolean(defaultValueString), mode);
                        if (valueBool != null && !Boolean.toString(valueBool).equals(defaultValueString)) {
                            ContentValues values = new ContentValues();
                            values.put("name", name);
                            values.put("value", Boolean.toString(valueBool));
                            mDatabase.insert("shared_preference", null, values);
                        }
                        break;
                }
            }
        }
        return cursor;
    }
}
