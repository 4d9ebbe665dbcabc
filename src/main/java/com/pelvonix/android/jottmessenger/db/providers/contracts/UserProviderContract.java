package com.pelvonix.android.jottmessenger.db.providers.contracts;

import android.net.Uri;

public class UserProviderContract {
    public static final String AUTHORITY = "com.pelvonix.android.jottmessenger";

    /**
     * Both prefixes end in a dot so a subtype suffix can be appended. Under the Android cursor
     * MIME convention, the dir form is for multi-row results and the item form for a single row.
     */
    public static final String MIME_TYPE_DIR = "vnd.android.cursor.dir/vnd.jott.";
    public static final String MIME_TYPE_ITEM = "vnd.android.cursor.item/vnd.jott.";

    /**
     * These spell the same two prefixes in parts: MIME_MAIN_TYPE_DIR plus MIME_SUBTYPE_PREFIX
     * gives exactly MIME_TYPE_DIR, and the item pair gives MIME_TYPE_ITEM. Changing one set
     * without the other makes them disagree.
     */
    private static final String MIME_MAIN_TYPE_PREFIX = "vnd.android.cursor.";
    private static final String MIME_MAIN_TYPE_DIR = MIME_MAIN_TYPE_PREFIX + "dir";
    private static final String MIME_MAIN_TYPE_ITEM = MIME_MAIN_TYPE_PREFIX + "item";
    private static final String MIME_SUBTYPE_PREFIX = "/vnd.jott.";


    public static final String CONTENT_URI_STRING_USERS = "users";
    public static final Uri CONTENT_URI_USERS = Uri.parse("content://" + AUTHORITY + "/" + CONTENT_URI_STRING_USERS);

    public static final String CONTENT_URI_STRING_USERS_ALL_JOTT = "users/allJott";
    public static final Uri CONTENT_URI_USERS_ALL_JOTT = Uri.parse("content://" + AUTHORITY + "/"
            + CONTENT_URI_STRING_USERS_ALL_JOTT);

    public static final String CONTENT_URI_STRING_USERS_ALL_PSUEDO = "users/allPsuedo";
    public static final Uri CONTENT_URI_USERS_ALL_PSUEDO = Uri.parse("content://" + AUTHORITY + "/"
            + CONTENT_URI_STRING_USERS_ALL_PSUEDO);

    /**
     * The two search paths below extend this one. Code matching these paths must compare whole
     * paths rather than prefixes, or "users/search/forDirectory" would also match this entry.
     */
    public static final String CONTENT_URI_STRING_SEARCH_USER_BY_NAME = "users/search";
    public static final Uri CONTENT_URI_USERS_SEARCH_USER_BY_NAME = Uri.parse("content://" + AUTHORITY + "/"
        + CONTENT_URI_STRING_SEARCH_USER_BY_NAME);

    public static final String CONTENT_URI_STRING_SEARCH_USER_FROM_MY_SCHOOL_AND_CONTACTS = "users/search/fromMySchoolAndContacts";
    public static final Uri CONTENT_URI_USERS_SEARCH_USER_FROM_MY_SCHOOL_AND_CONTACTS = Uri.parse("content://" + AUTHORITY + "/"
            + CONTENT_URI_STRING_SEARCH_USER_FROM_MY_SCHOOL_AND_CONTACTS);

    public static final String CONTENT_URI_STRING_SEARCH_USER_FOR_DIRECTORY = "users/search/forDirectory";
    public static final Uri CONTENT_URI_USERS_SEARCH_USER_FOR_DIRECTORY = Uri.parse("content://" + AUTHORITY + "/"
            + CONTENT_URI_STRING_SEARCH_USER_FOR_DIRECTORY);

    public static final String CONTENT_URI_STRING_USERS_CONTACTS = "users/contacts";
    public static final Uri CONTENT_URI_USERS_CONTACTS = Uri.parse("content://" + AUTHORITY + "/"
            + CONTENT_URI_STRING_USERS_CONTACTS);

    public static final String CONTENT_URI_STRING_USERS_CONTACTS_FROM_SCHOOL = "users/contactsFromSchool";
    public static final Uri CONTENT_URI_USERS_CONTACT_FROM_SCHOOL = Uri.parse("content://" + AUTHORITY + "/"
            + CONTENT_URI_STRING_USERS_CONTACTS_FROM_SCHOOL);

    public static final String CONTENT_URI_STRING_USERS_CONTACTS_FROM_GROUP_ID = "users/contactsFromGroupId";
    public static final Uri CONTENT_URI_USERS_CONTACT_FROM_GROUP_ID = Uri.parse("content://" + AUTHORITY + "/" +
            CONTENT_URI_STRING_USERS_CONTACTS_FROM_GROUP_ID);

    public static final String CONTENT_URI_STRING_USERS_DEVICE_CONTACTS = "users/deviceContacts";
    public static final Uri CONTENT_URI_USERS_DEVICE_CONTACTS = Uri.parse("content://" + AUTHORITY + "/"
            + CONTENT_URI_STRING_USERS_DEVICE_CONTACTS);

    /**
     * "users/fromSchool/deviceContacts" extends this path, so the same whole-path matching applies
     * here.
     */
    public static final String CONTENT_URI_STRING_USERS_FROM_SCHOOL = "users/fromSchool";
    public static final Uri CONTENT_URI_USERS_FROM_SCHOOL = Uri.parse("content://" + AUTHORITY + "/"
            + CONTENT_URI_STRING_USERS_FROM_SCHOOL);

    public static final String CONTENT_URI_STRING_USERS_FROM_SCHOOL_DEVICE_CONTACTS = "users/fromSchool/deviceContacts";
    public static final Uri CONTENT_URI_USERS_FROM_SCHOOL_DEVICE_CONTACTS = Uri.parse("content://" + AUTHORITY + "/"
            + CONTENT_URI_STRING_USERS_FROM_SCHOOL_DEVICE_CONTACTS);

    public static final String CONTENT_URI_STRING_USERS_FROM_CONTACTS = "users/fromContacts";
    public static final Uri CONTENT_URI_USERS_FROM_CONTACTS = Uri.parse("content://" + AUTHORITY + "/"
            + CONTENT_URI_STRING_USERS_FROM_CONTACTS);

    public static final String CONTENT_URI_STRING_USERS_SUGGESTIONS = "users/suggestions";
    public static final Uri CONTENT_URI_USERS_SUGGESTIONS = Uri.parse("content://" + AUTHORITY + "/"
            + CONTENT_URI_STRING_USERS_SUGGESTIONS);

    public static final Uri CONTENT_URI_SINGLE_USER(long userId) {
        return Uri.parse("content://" + AUTHORITY + "/" +
                CONTENT_URI_STRING_USERS + "/" + userId);
    }

    /**
     * Column names are exact, case-sensitive strings. Most are snake_case, but blockedBy,
     * isSuggestion, isDeviceContact and alreadyInGroup are camelCase and must be used as written.
     * _ID is "_id", the row id column name that Android's CursorAdapter requires.
     */
    public interface Columns {
        String _ID = "_id";
        String USER_ID = "user_id";
        String USER_NAME = "user_name";
        String USER_NICK_NAME = "user_nick_name";
        String NAME = "name";
        String BIRTH_DATE = "birth_date";
        String UPDATE_BIRTH_TIME = "update_birth_time";
        String UPDATE_NAME_TIME = "update_name_time";
        String UPDATE_SCHOOL_TIME = "update_school_time";
        String SCHOOL_ID = "school_id";
        String GROUP_ID = "group_id";
        String PROFILE_IMAGE_URL = "profile_image_url";
        String COVER_IMAGE_URL = "cover_image_url";
        String PUSH_TOKEN = "push_token";
        String UPDATED_TIME = "updated_time";
        String GENDER = "gender";
        String STATUS = "status";
        String BLOCKED = "blocked";
        String BLOCKED_BY = "blockedBy";
        String CONFIRMED = "confirmed";
        String SUGGESTION_ACTION = "suggestion_action";
        String USER_DEVICE_CONTACT_ID = "user_device_contact_id";

        String IS_USER_CONTACT = "is_user_contact";
        String IS_SUGGESTION = "isSuggestion";
        String IS_DEVICE_CONTACT = "isDeviceContact";
        String ALREADY_IN_GROUP = "alreadyInGroup";
    }
}
