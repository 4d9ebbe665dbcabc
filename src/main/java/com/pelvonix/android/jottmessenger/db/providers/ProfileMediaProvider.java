/*
 * Routes content-resolver calls to data managers by the path of the URI. Paths under one authority
 * map to three managers: profile_media goes to ProfileMediaManager, user goes to
 * UserDatabaseManager, and shared_preference goes to the shared preference manager obtained
 * through ManagerFactory. The user path is served only by query; insert, delete and update do
 * nothing for it. Unrecognised URIs throw IllegalArgumentException in query, insert, delete and
 * update, but not in bulkInsert.
 */
package com.pelvonix.android.jottmessenger.db.providers;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;

import com.pelvonix.android.jottmessenger.controllers.ManagerFactory;
import com.pelvonix.android.jottmessenger.db.ProfileMediaManager;
import com.pelvonix.android.jottmessenger.db.providers.contracts.ProviderContract;

public class ProfileMediaProvider extends ContentProvider {

    private static final String USER_MANAGER_TABLE_NAME = "user";
    private static final String PROFILE_MEDIA_TABLE_NAME = "profile_media";
    private static final String SHARED_PREFERENCE_NAME = "shared_preference";


    /**
     * Match codes that uriMatcher returns and that every switch below branches on. They must stay
     * distinct from each other and from NO_MATCH.
     */
    private static final int PROFILE_MEDIA = 0;
    private static final int USER_DATA = 1;
    private static final int SHARED_PREFERENCE = 2;

    private static final UriMatcher uriMatcher;

    /**
     * Registers each table path under a single authority. Any other authority or path matches
     * NO_MATCH and reaches the default branches.
     */
    static
    {
        //constructor argument NO_MATCH
        uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
        uriMatcher.addURI("com.pelvonix.android.jottmessenger.profile.media.provider", PROFILE_MEDIA_TABLE_NAME, PROFILE_MEDIA);
        uriMatcher.addURI("com.pelvonix.android.jottmessenger.profile.media.provider", USER_MANAGER_TABLE_NAME, USER_DATA);
        uriMatcher.addURI("com.pelvonix.android.jottmessenger.profile.media.provider", SHARED_PREFERENCE_NAME, SHARED_PREFERENCE);
    }

    @Override
    public boolean onCreate() {
        // Does no setup here; each method reaches its manager at call time.
        return false;
    }

    @Nullable
    @Override
    public Cursor query(@NonNull Uri uri, @Nullable String[] projection, @Nullable String selection, @Nullable String[] selectionArgs, @Nullable String sortOrder) {
        Cursor cursor;
        final int type = uriMatcher.match(uri);
        Log.d("ProfileActivity", "coming from provider....type:" + type);
        switch (type) {
            case PROFILE_MEDIA:
                // The sender must be the first selection argument, because selectionArgs is read
                // here without a null check.
                String sender = selectionArgs[0];
                cursor = ProfileMediaManager.getInstance().getProfileMediasCursor(sender);
                break;
            case USER_DATA:
                String userName = selectionArgs[0];
                cursor = UserDatabaseManager.getInstance().getUserCursor(userName);
                break;
            case SHARED_PREFERENCE:
                // key stays null when no selection args are given; only the final branch below
                // uses it.
                String key = null;
                if(selectionArgs != null)
                    key = selectionArgs[0];
                //get value
                if(projection != null && projection.length == 4) {
                    int modeId = Integer.parseInt(projection[0]);
                    String keyId = projection[1];
                    String subKeyId = projection[2];
                    int valueCount = Integer.parseInt(projection[3]);
                    cursor = ManagerFactory.getSharedContext().getSharedPreferenceManager().queryAndUpdateFromSharedPref(modeId, keyId, subKeyId, valueCount);
                }
                else if(projection != null && projection.length == 1) {
                    int modeId = Integer.parseInt(projection[0]);
                    cursor = ManagerFactory.getSharedContext().getSharedPreferenceManager().queryAndMigrateBaseOnMode(modeId);
                }
                else {
                    cursor = ManagerFactory.getSharedContext().getSharedPreferenceManager().providerGetCursorFromName(key);
                }
                break;
            default:
                throw new IllegalArgumentException("Unknown URI: " + uri);
        }
        return cursor;
    }

    @Nullable
    @Override
    public String getType(@NonNull Uri uri) {
        // Returns null for every URI, so no MIME type is reported.
        return null;
    }

    @Nullable
    @Override
    public Uri insert(@NonNull Uri uri, @Nullable ContentValues values) {
        Uri insertUri = null;
        int type = uriMatcher.match(uri);
        Log.d("ProfileActivity", "coming from provider....providerInsert type:" + type);
        switch (type) {
            case PROFILE_MEDIA:
                long rowID = ProfileMediaManager.getInstance().insert(values);
                // A returned URI and a change notification happen only for a positive row id;
                // otherwise insert returns null. For example, rowID 7 gives
                // PROFILE_MEDIA_CONTENT_URI with 7 appended.
                if (rowID > 0) {
                    insertUri = ContentUris.withAppendedId(ProviderContract.PROFILE_MEDIA_CONTENT_URI, rowID);
                    getContext().getContentResolver().notifyChange(insertUri, null);
                }
                break;
            // Nothing is written for the user path, and null is returned.
            case USER_DATA:
                break;
            case SHARED_PREFERENCE:
                // The manager's result is not used, so this path returns null and sends no
                // notification.
                ManagerFactory.getSharedContext().getSharedPreferenceManager().providerInsert(values);
                break;
            default:
                throw new IllegalArgumentException("Unknown URI: " + uri);
        }
        return insertUri;
    }

    @Override
    public int bulkInsert(Uri uri, ContentValues[] values) {
        final int type = uriMatcher.match(uri);
        // rowIds starts as a one-element array that holds values.length. Any path that does not
        // replace it therefore returns 1.
        long[] rowIds={values.length};
        Log.d("ProfileActivity", "coming from provider....providerInsert type:" + type);
        switch (type) {
            case PROFILE_MEDIA:
                // Falls back to ContentProvider's default, which calls insert once per value and
                // so gets that method's per-row notifications.
                return super.bulkInsert(uri, values);
            case SHARED_PREFERENCE:
                // The returned count is the length of the manager's array. The notification goes
                // to the given uri whatever was written.
                rowIds = ManagerFactory.getSharedContext().getSharedPreferenceManager().insertOrUpdate(values);
                getContext().getContentResolver().notifyChange(uri, null);
                break;
            // Unmatched URIs do not throw here, unlike in the other methods, and fall through to
            // return the initial array's length.
            default:
        }
        return rowIds.length;
    }

    @Override
    public int delete(@NonNull Uri uri, @Nullable String selection, @Nullable String[] selectionArgs) {
        int rowsDeleted=0;
        final int type = uriMatcher.match(uri);
        Log.d("ProfileActivity", "coming from provider....providerDelete type:" + type);
        switch (type) {
            case PROFILE_MEDIA:
                // No change notification is sent for profile media deletes.
                rowsDeleted = ProfileMediaManager.getInstance().delete(selection, selectionArgs);
                break;
            case USER_DATA:
                break;
            case SHARED_PREFERENCE:
                rowsDeleted = ManagerFactory.getSharedContext().getSharedPreferenceManager().providerDelete(selection, selectionArgs);
                // Notifies the fixed shared preference URI rather than the passed uri, and only
                // when rows were removed.
                if (rowsDeleted > 0)
                    getContext().getContentResolver().notifyChange(ProviderContract.SHARED_PREFERENCE_CONTENT_URI, null);
                break;
            default:
                throw new IllegalArgumentException("Unknown URI: " + uri);
        }
        return rowsDeleted;
    }

    @Override
    public int update(@NonNull Uri uri, @Nullable ContentValues values, @Nullable String selection, @Nullable String[] selectionArgs) {
        int rowsUpdated = 0;
        final int type = uriMatcher.match(uri);
        Log.d("ProfileActivity", "coming from provider....providerUpdate type:" + type);
        // No update path notifies observers, so watchers of these URIs miss updates.
        switch (type) {
            case PROFILE_MEDIA:
                rowsUpdated = ProfileMediaManager.getInstance().update(values, selection, selectionArgs);
                break;
            case USER_DATA:
                break;
            case SHARED_PREFERENCE:
                rowsUpdated = ManagerFactory.getSharedContext().getSharedPreferenceManager().providerUpdate(values, selection, selectionArgs);
                break;
            default:
                throw new IllegalArgumentException("Unknown URI: " + uri);
        }
        Log.d("ProfileActivity", "coming from provider....number of records being updated:" + rowsUpdated);
        return rowsUpdated;
    }
}
