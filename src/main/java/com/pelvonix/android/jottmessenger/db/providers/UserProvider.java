/*
 * Serves the app's user records to content-resolver clients by matching each request URI against a
 * fixed table of paths and delegating the work to UserDatabaseManager. Queries return cursors
 * registered for change notification on the request URI, while inserts, updates and deletes call
 * notifyChange on the same URI after writing. Batches of operations run inside one database
 * transaction so that they commit or roll back together. The DAOContentProviderTranslator methods
 * convert between ContentValues and User objects by delegating to UserManager, and insert and
 * bulkInsert use them to build the User objects they pass on.
 */
package com.pelvonix.android.jottmessenger.db.providers;

import android.content.ContentProvider;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.OperationApplicationException;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import com.pelvonix.android.jottmessenger.application.DependencyProvider;
import com.pelvonix.android.jottmessenger.db.UserManager;
import com.pelvonix.android.jottmessenger.model.User;

import java.util.ArrayList;
import java.util.List;

/**
 * Stateless apart from the static URI table, so every request gets its data through the
 * UserDatabaseManager and DependencyProvider singletons rather than through fields of this
 * instance.
 */
public class UserProvider extends ContentProvider implements DAOContentProviderTranslator<User> {

    /**
     * Table name passed directly to SQLiteDatabase for the generic users path; the specialised
     * paths rely on queries built inside UserDatabaseManager instead.
     */
    private static final String TABLE_USER = "user";

    // Use URIs to run the following actions:
    //  1.) Execute commands on *.db file maintained by this App
    private static final UriMatcher MATCHER;

    // USERS
    private static final int USERS_USERS = 0;
    /**
     * The numeric codes are only keys for the switch statements below, so they need to be distinct
     * but not consecutive or ordered.
     */
    private static final int USERS_CONTACTS = 4;
    private static final int USERS_ALL_JOTT_USERS = 2;
    private static final int USERS_ALL_PSUEDO_USERS = 3;
    private static final int USERS_SINGLE_USER = 1;
    private static final int USERS_SEARCH_USER_BY_NAME = 7;
    private static final int USERS_SEARCH_USER_FOR_DIRECTORY = 8;
    private static final int USERS_SEARCH_USER_FROM_MY_SCHOOL_AND_CONTACTS = 9;
    private static final int USERS_DEVICE_CONTACTS = 11;
    private static final int USERS_CONTACTS_FROM_SCHOOL = 15;
    private static final int USERS_CONTACTS_FROM_GROUP_ID = 16;
    private static final int USERS_FROM_SCHOOL = 12;
    private static final int USERS_FROM_CONTACTS = 17;
    private static final int USERS_FROM_SCHOOL_DEVICE_CONTACTS = 13;
    private static final int USERS_ARE_SUGGESTIONS = 14;

    // URI patterns for each uri.  Uri format:
    //  content://provider/path/id
    static {
        // NO_MATCH is returned for any URI not registered below, and every switch in this class
        // sends that to its default branch.
        MATCHER = new UriMatcher(UriMatcher.NO_MATCH);

        // Dir
        MATCHER.addURI("com.pelvonix.android.jottmessenger", "users", USERS_USERS);

        // Data
        MATCHER.addURI("com.pelvonix.android.jottmessenger", "users/#", USERS_SINGLE_USER);

        // All JottUsers
        MATCHER.addURI("com.pelvonix.android.jottmessenger", "users/allJott", USERS_ALL_JOTT_USERS);


        // All PseudoUsers
        MATCHER.addURI("com.pelvonix.android.jottmessenger", "users/allPsuedo", USERS_ALL_PSUEDO_USERS);

        // Search usersDAO by name
        MATCHER.addURI("com.pelvonix.android.jottmessenger", "users/search", USERS_SEARCH_USER_BY_NAME);

        // Search usersDAO by name for Person Directory
        MATCHER.addURI("com.pelvonix.android.jottmessenger", "users/search/forDirectory", USERS_SEARCH_USER_FOR_DIRECTORY);

        // Search usersDAO by name for users in your school and your contacts, optionally limited to a group
        MATCHER.addURI("com.pelvonix.android.jottmessenger", "users/search/fromMySchoolAndContacts", USERS_SEARCH_USER_FROM_MY_SCHOOL_AND_CONTACTS);

        // Get contacts table
        MATCHER.addURI("com.pelvonix.android.jottmessenger", "users/contacts", USERS_CONTACTS);

        // Get Users that are contacts that belong to your school
        MATCHER.addURI("com.pelvonix.android.jottmessenger", "users/contactsFromSchool", USERS_CONTACTS_FROM_SCHOOL);

        // Get Users that are contacts that belong to a specific groupId
        MATCHER.addURI("com.pelvonix.android.jottmessenger", "users/contactsFromGroupId", USERS_CONTACTS_FROM_GROUP_ID);

        // Get Users only from your DeviceContact list
        MATCHER.addURI("com.pelvonix.android.jottmessenger", "users/deviceContacts", USERS_DEVICE_CONTACTS);

        // Fetch all JottUsers from your school
        MATCHER.addURI("com.pelvonix.android.jottmessenger", "users/fromSchool", USERS_FROM_SCHOOL);

        // JottUsers from your school who are (or are not) DeviceContacts
        MATCHER.addURI("com.pelvonix.android.jottmessenger", "users/fromSchool/deviceContacts", USERS_FROM_SCHOOL_DEVICE_CONTACTS);

        // All Users who are in your contact table
        MATCHER.addURI("com.pelvonix.android.jottmessenger", "users/fromContacts", USERS_FROM_CONTACTS);

        // Suggestions
        MATCHER.addURI("com.pelvonix.android.jottmessenger", "users/suggestions", USERS_ARE_SUGGESTIONS);
    }

    /**
     * ContentProvider instances are created by the platform, which requires a public no-argument
     * constructor.
     */
    public UserProvider() {
    }

    /**
     * Nothing is opened here; the database is fetched lazily from the singletons on each call.
     */
    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
                        String sortOrder) {
        final Cursor cursor;
        // Every branch ends by registering the cursor for notifications, so a later notifyChange
        // on the same URI lets loaders know to requery.
        switch (MATCHER.match(uri)) {
            case USERS_USERS:
                // Only this branch honours the caller's projection, selection and sortOrder; the
                // other branches ignore them and use fixed queries.
                cursor = UserDatabaseManager.getInstance().getDB().query(TABLE_USER, projection,
                        selection, selectionArgs, null, null, sortOrder);
                setNotificationUri(cursor, uri);
                break;
            case USERS_CONTACTS:
                cursor = UserDatabaseManager.getInstance().getAllContacts();
                setNotificationUri(cursor, uri);
                break;
            case USERS_ALL_JOTT_USERS:
                cursor = UserDatabaseManager.getInstance().getAllJottUsers();
                setNotificationUri(cursor, uri);
                break;
            case USERS_ALL_PSUEDO_USERS:
                cursor = UserDatabaseManager.getInstance().getAllPseudoUsers();
                setNotificationUri(cursor, uri);
                break;
            case USERS_SEARCH_USER_BY_NAME:
                // The specialised search paths reuse selectionArgs as positional parameters rather
                // than SQL bind arguments, so a short or null array is rejected before indexing.
                if (selectionArgs == null || selectionArgs.length < 3) {
                    throw new IllegalArgumentException("Need 3 selectionArgs: [Name to search for], schoolId, currentUserId");
                }
                // For example, selectionArgs {"Ann", "42", "7"} searches for "Ann" in school 42 on
                // behalf of user 7.
                String name = selectionArgs[0];
                String schoolId = selectionArgs[1];
                String currUserId = selectionArgs[2];
                cursor = UserDatabaseManager.getInstance().searchUser(name, schoolId, currUserId);
                setNotificationUri(cursor, uri);
                break;
            case USERS_SEARCH_USER_FOR_DIRECTORY:
                if (selectionArgs == null || selectionArgs.length < 4) {
                    throw new IllegalArgumentException("Need 4 selectionArgs: [Name to search for], schoolId, currentUserId, [true/false for 'Add to self']");
                }
                 name = selectionArgs[0];
                 schoolId = selectionArgs[1];
                 currUserId = selectionArgs[2];
                // Any casing of "true" turns this on and every other string turns it off; a null
                // element throws NullPointerException here.
                boolean addToSelf = selectionArgs[3].equalsIgnoreCase("true");
                cursor = UserDatabaseManager.getInstance().searchUserForDirectory(name, schoolId, currUserId, addToSelf);
                setNotificationUri(cursor, uri);
                break;
            case USERS_SEARCH_USER_FROM_MY_SCHOOL_AND_CONTACTS:
                if (selectionArgs == null || selectionArgs.length < 2) {
                    throw new IllegalArgumentException("Need 2 selectionArg: Name, [GroupId (can be null string)]");
                }
                name = selectionArgs[0];
                String groupId = selectionArgs[1];
                 // A null second element selects the name-only search, so callers wanting no group
                 // filter must pass null rather than an empty string.
                 if (groupId == null ) {
                    cursor = UserDatabaseManager.getInstance().searchUsersFromMySchoolAndContacts(name);
                } else {
                    cursor = UserDatabaseManager.getInstance().searchUsersFromMySchoolAndContacts(name, groupId);
                }
                setNotificationUri(cursor, uri);
                break;
            case USERS_DEVICE_CONTACTS:
                cursor = UserDatabaseManager.getInstance().getDeviceContacts();
                setNotificationUri(cursor, uri);
                break;
            case USERS_CONTACTS_FROM_SCHOOL:
                cursor = UserDatabaseManager.getInstance().getUsersFromContactsAndSchool();
                setNotificationUri(cursor, uri);
                break;
            case USERS_CONTACTS_FROM_GROUP_ID:
                // Only the first element is read; extra elements are ignored.
                if (selectionArgs == null || selectionArgs.length < 1) {
                    throw new IllegalArgumentException("Need 1 selectionArgs: groupId");
                }
                groupId = selectionArgs[0];
                cursor = UserDatabaseManager.getInstance().getUsersFromContactsAndGroupId(groupId);
                setNotificationUri(cursor, uri);
                break;
            case USERS_FROM_SCHOOL:
                if (selectionArgs == null || selectionArgs.length < 2 ) {
                    throw new IllegalArgumentException("Need 2 selectionArgs: schoolId, currentUserId");
                }
                schoolId = selectionArgs[0];
                currUserId = selectionArgs[1];
                cursor = UserDatabaseManager.getInstance().getUsersFromSchool(schoolId, currUserId);
                setNotificationUri(cursor, uri);
                break;
            case USERS_FROM_CONTACTS:
                cursor = UserDatabaseManager.getInstance().getUsersFromContacts();
                setNotificationUri(cursor, uri);
                break;
            case USERS_FROM_SCHOOL_DEVICE_CONTACTS:
                if (selectionArgs == null || selectionArgs.length < 3) {
                    throw new IllegalArgumentException("Need 3 selectionArgs: schoolId, currentUserId, ['true/false' --> whether should be DeviceContact or not]");
                }
                schoolId = selectionArgs[0];
                currUserId = selectionArgs[1];
                // The flag picks between two complementary queries, so "true" lists school users
                // who are device contacts and anything else lists those who are not.
                boolean isDeviceContact = selectionArgs[2].equalsIgnoreCase("true");
                if (isDeviceContact) {
                    cursor = UserDatabaseManager.getInstance().getUsersFromMySchoolWhoAreDeviceContacts(schoolId, currUserId);
                } else {
                    cursor = UserDatabaseManager.getInstance().getUsersFromMySchoolWhoAreNotDeviceContacts(schoolId, currUserId);
                }
                setNotificationUri(cursor, uri);
                break;
            case USERS_ARE_SUGGESTIONS:
                cursor = UserDatabaseManager.getInstance().getSuggestions();
                setNotificationUri(cursor, uri);
                break;
            default:
                // Paths registered in the matcher but without a case here, such as users/#, also
                // end up in this branch.
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
        return cursor;
    }


    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // Rows for the plain users path go straight into the table through this handle, not
        // through UserDatabaseManager.
        SQLiteDatabase db = DependencyProvider.getInstance().getDB();
        final Uri resultUri;
        switch (MATCHER.match(uri)) {
            case USERS_USERS:
                // insertOrThrow raises SQLException on a failed insert, so no notification is sent
                // and no URI is built in that case.
                long id = db.insertOrThrow(TABLE_USER, null, values);
                getContext().getContentResolver().notifyChange(uri, null);
                // The new row id is appended to the request URI, so id 15 on the users path yields
                // users/15.
                resultUri = ContentUris.withAppendedId(uri, id);
                break;
            case USERS_CONTACTS:
                // The values are first converted to a User, and the contact is inserted or updated
                // depending on whether it already exists, with the returned id used for the result
                // URI.
                id = UserDatabaseManager.getInstance().insertOrUpdateContact(fromContentValue(values));
                getContext().getContentResolver().notifyChange(uri, null);
                resultUri = ContentUris.withAppendedId(uri, id);
                break;
            case USERS_SINGLE_USER:
                // Returns null without touching the database or notifying observers.
                resultUri = null; // Single-user insertion does nothing
                break;
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
        return resultUri;
    }

    @Override
    public int bulkInsert(Uri uri, ContentValues[] values) {
        // Starts empty so that an unmatched URI returns a count of 0 without throwing and without
        // any notification.
        long[] ids = new long[0];
        switch (MATCHER.match(uri)) {
            case USERS_USERS:
                // The whole array is converted to Users and written in one call; the count
                // returned is the number of ids handed back, not a count of new rows.
                ids = UserDatabaseManager.getInstance().insertOrUpdate(fromContentValues(values));
                getContext().getContentResolver().notifyChange(uri, null);
                break;
            case USERS_CONTACTS:
                ids = UserDatabaseManager.getInstance().insertOrUpdateContacts(fromContentValues(values));
                getContext().getContentResolver().notifyChange(uri, null);
                break;
        }
        return ids.length;
    }

    @Override
    public int update(Uri uri, ContentValues values, String where, String[] whereArgs) {
        final int updated;
        switch (MATCHER.match(uri)) {
            case USERS_USERS:
                // A null where clause updates every row in the table.
                if (where != null) {
                    // A null whereArgs is replaced with an empty array so the builder always
                    // receives a non-null argument list.
                    updated = UserDatabaseManager.getInstance().update().where(where, whereArgs == null ? new String[0] : whereArgs)
                            .setValues(values).execute();
                } else {
                    updated = UserDatabaseManager.getInstance().update().setValues(values).execute();
                }
                getContext().getContentResolver().notifyChange(uri, null);
                break;
            case USERS_SINGLE_USER:
                // The users/# pattern admits only digits, so parsing succeeds unless the number is
                // too large for a long, which throws NumberFormatException.
                long userRowid = Long.valueOf(uri.getLastPathSegment());
                // whereId limits the update to the single row named by the URI, and the count
                // returned reflects only that row.
                updated = UserDatabaseManager.getInstance().update().whereId(userRowid)
                        .setValues(values).execute();
                getContext().getContentResolver().notifyChange(uri, null);
                break;
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
        return updated;
    }

    @Override
    public int delete(Uri uri, String where, String[] whereArgs) {
        int deletedRows = 0;
        DependencyProvider.getInstance().getDB();
        switch (MATCHER.match(uri)) {
            case USERS_USERS:
                // Without whereArgs nothing is deleted
                if (whereArgs != null && whereArgs.length != 0) {
                    deletedRows = UserDatabaseManager.getInstance().delete().where(where, whereArgs).execute();
                    getContext().getContentResolver().notifyChange(uri, null);
                }
                break;
            default:
                // Any path other than the plain users path is rejected, so single rows cannot be
                // deleted through users/#.
                throw new IllegalArgumentException("Unknown URI " +uri);
        }
        return deletedRows;
    }

    @Override
    public ContentProviderResult[] applyBatch(ArrayList<ContentProviderOperation> operations) throws OperationApplicationException {
        // Transaction control uses the database handle from DependencyProvider, the same handle
        // that insert uses.
        SQLiteDatabase db = DependencyProvider.getInstance().getDB();
        final ContentProviderResult[] contentProviderResults;
        db.beginTransaction();
        try {
            // The superclass applies each operation by calling this provider's insert, update or
            // delete in order, and results come back in that same order.
            contentProviderResults = super.applyBatch(operations);
            // Marked successful only if every operation returned; an exception skips this line so
            // endTransaction rolls the whole batch back and the exception propagates to the
            // caller.
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        return contentProviderResults;
    }

    @Override
    public String getType(Uri uri) {
        String contentType;
        switch (MATCHER.match(uri)) {
            // Only the directory path has a MIME type; every other path, including users/#,
            // throws.
            case USERS_USERS:
                contentType = "vnd.android.cursor.dir/vnd.jott.user";
                break;
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
        return contentType;
    }

    /**
     * Used by bulkInsert to turn a raw array of row values into Users before they are written.
     */
    @Override
    public List<User> fromContentValues(ContentValues[] values) {
        return UserManager._fromContentValues(values);
    }

    /**
     * Used by insert on the contacts path to turn one row of values into a User.
     */
    @Override
    public User fromContentValue(ContentValues cv) {
        return UserManager._fromContentValue(cv);
    }

    /**
     * Opposite direction of fromContentValues, converting a list of Users into an array of row
     * values through UserManager.
     */
    @Override
    public ContentValues[] toContentValues(List<User> objects) {
        return UserManager._toContentValues(objects);
    }

    /**
     * Converts a single User into its row values through UserManager.
     */
    @Override
    public ContentValues toContentValue(User object) {
        return UserManager._toContentValue(object);
    }


    /**
     * Null cursors pass through unchanged, so callers always return whatever the manager produced.
     */
    private void setNotificationUri(Cursor cursor, Uri uri) {
        if (cursor != null) {
            cursor.setNotificationUri(getContext().getContentResolver(), uri);
        }
    }
}
