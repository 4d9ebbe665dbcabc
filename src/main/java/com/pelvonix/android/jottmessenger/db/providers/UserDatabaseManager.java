/*
 * Stores and queries user rows in the app's SQLite "user" table through a single shared manager
 * built on the droidparts EntityManager. The write methods fold incoming User objects into
 * existing rows by their user_id, carrying stored block flags, nickname and row id forward so that
 * a server update does not wipe local state. The contact path can also turn a row keyed by an old
 * user id into one keyed by a new id, and tells the other managers to move their references. The
 * read methods return raw Cursors for contact lists, searches, school directories and suggestions,
 * mostly built from SQL strings with bound placeholders. Bulk writes run inside one transaction
 * each.
 */
package com.pelvonix.android.jottmessenger.db.providers;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;
import android.util.Log;

import com.pelvonix.android.jottmessenger.application.Application;
import com.pelvonix.android.jottmessenger.application.DependencyProvider;
import com.pelvonix.android.jottmessenger.db.ChatManager;
import com.pelvonix.android.jottmessenger.db.GroupManager;
import com.pelvonix.android.jottmessenger.db.GroupParticipantsManager;
import com.pelvonix.android.jottmessenger.db.MessageManager;
import com.pelvonix.android.jottmessenger.db.PendingMessageManager;
import com.pelvonix.android.jottmessenger.db.UserTouchManager;
import com.pelvonix.android.jottmessenger.eventbus.event.AirChatEvent;
import com.pelvonix.android.jottmessenger.model.Suggestion;
import com.pelvonix.android.jottmessenger.model.User;
import com.pelvonix.android.jottmessenger.model.mqtt.ConvertToJott;
import com.pelvonix.android.jottmessenger.util.UserPrefs;
import com.pelvonix.android.jottmessenger.util.ViewUtil;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.droidparts.persist.sql.EntityManager;
import org.droidparts.persist.sql.stmt.Is;
import org.droidparts.persist.sql.stmt.Where;
import org.droidparts.util.L;

public class UserDatabaseManager extends EntityManager<User> {

    /**
     * Volatile so that the double-checked locking in getInstance never hands out a partly
     * constructed manager to another thread.
     */
    private static volatile UserDatabaseManager instance;
    /**
     * Compared against user_id so that the row with this id is left out of contact lists; some
     * queries splice it into SQL as a quoted literal.
     */
    private static final String JOTT_USER_ID = "1";

    private UserDatabaseManager(Context ctx) {
        super(User.class, ctx);
        // Subscribes to the default greenrobot EventBus with priority 2, so onEvent below receives
        // posted AirChatEvent objects.
        EventBus.getDefault().register(this, 2);
    }

    /**
     * Lazily builds the one shared manager from the application context; the second null check
     * inside the lock stops two threads that both saw null from creating two managers.
     */
    public static UserDatabaseManager getInstance() {
        if (instance == null) {
            synchronized (UserDatabaseManager.class) {
                if (instance == null) {
                    instance = new UserDatabaseManager(Application.getAppContext());
                }
            }
        }
        return instance;
    }

    @Override
    protected SQLiteDatabase getDB() {
        // Overrides the inherited accessor so that the manager works on the database held by
        // DependencyProvider.
        return DependencyProvider.getInstance().getDB();
    }

    // contacts, names starting with a letter first
    Cursor getAllContacts() {
        // The CASE gives 0 when the trimmed, lower-cased first character of name or of
        // user_nick_name is between a and z, else 1. For example, name " bob" sorts in group 0,
        // and "#1" with no letter nickname sorts in group 1. Rows are then ordered by name.
        String query = "SELECT * FROM user WHERE(is_user_contact == 1) ORDER BY CASE WHEN ((SUBSTR(LOWER(LTRIM(name)), 1, 1) BETWEEN 'a' AND 'z') OR (SUBSTR(LOWER(LTRIM(user_nick_name)), 1, 1) BETWEEN 'a' AND 'z'))THEN 0 ELSE 1 END,name ASC";
        ArrayList<String> selArgs = new ArrayList<>();
        return getDB().rawQuery(query, null);
    }

    long[] insertOrUpdate(final List<User> users) {
        Log.d("DataManager", "insert or update user:" + users.size());
        Callable<long[]> task = new Callable<long[]>() {
            @Override
            public long[] call() throws Exception {
                // The returned ids line up index by index with the input list.
                long[] ids = new long[users.size()];
                for (int i = 0; i < ids.length; i++) {
                    User user = users.get(i);
                    // The stored contact flag is read before preserveUserData and replaces
                    // whatever flag the incoming object carried, so this path never changes
                    // contact status.
                    boolean isUserContact = UserDatabaseManager.this.isUserAContact(user.userId);
                    // Replaces the incoming block flags, row id and nickname with the stored ones,
                    // keyed by the current user id.
                    preserveUserData(user, user.userId);
                    user.isUserContact = isUserContact;
                    // A non-suggestion object takes the stored suggestion flag and action, so a
                    // normal user update does not drop a pending suggestion.
                    if (!user.isSuggestion) {
                        populateSuggestion(user);
                    }
                    // A positive id means preserveUserData found an existing row, so it is
                    // overwritten in full. Otherwise a new row is created.
                    if (user.id > 0) {
                        ContentValues cv = toContentValues(user);
                        Log.d("DataManager", "updated user:" + cv.toString());
                        update().whereId(user.id).setValues(cv).execute();
                        Log.d("DataManager", "updated user:" + user);
                    } else {
                        create(user);
                        L.i("created user: " + user);
                    }
                    ids[i] = user.id;
                }
                return ids;
            }
        };
        // All rows are written in one transaction rather than one per user.
        return executeInTransaction(task);
    }

    long[] insertOrUpdateContacts(final List<User> users) {
        Callable<long[]> task = new Callable<long[]>() {
            @Override
            public long[] call() throws Exception {
                long[] ids = new long[users.size()];
                for (int i = 0; i < ids.length; i++) {
                    User user = users.get(i);
                    // insertOrUpdateContact marks every listed user as a contact.
                    ids[i] = insertOrUpdateContact(user);
                }

                //users missing from the given list are no longer marked as contacts
                ArrayList<User> currentContacts = readAll(select());
                for (User contact : currentContacts) {
                    if (!users.contains(contact)) {
                        ContentValues cv = new ContentValues();
                        cv.put("is_user_contact", false);
                        update().whereId(contact.id)
                                .setValues(cv)
                                .execute();
                    }
                }
                return ids;
            }
        };
        return executeInTransaction(task);
    }

    /**
     * Returns the row id of the saved contact, or -1 for a null user.
     */
    long insertOrUpdateContact(User user) {
        Log.d("GifHeaderParser", "insert or update user");
        long result;
        if (user == null) {
            result = -1;
        } else {
            user.isUserContact = true;
            // A non-empty oldUserId means the user is known locally under a different id; stored
            // data is looked up under that old id instead of the new one.
            if (!TextUtils.isEmpty(user.oldUserId)) {
                Log.d("GifHeaderParser", "updating pesudo user");
                preserveUserData(user, user.oldUserId);
                // A row was found under the old id: every other store that refers to the old id is
                // switched to the new one, and a ConvertToJott event is posted. The update below
                // then writes the new user_id into that same row.
                if (user.id > 0) {
                    Log.d("GifHeaderParser", "found pesudo user");
                    UserPrefs.getInstance().savePseudoUserId(user.oldUserId, user.userId);
                    MessageManager.getInstance().updateUserId(user.oldUserId, user.userId);
                    GroupParticipantsManager.getInstance().updateGroupParticipantUserId(user.oldUserId, user.userId);
                    GroupManager.getInstance().updateGroupOwnerId(user.oldUserId, user.userId);
                    UserTouchManager.getInstance().updateUserId(user.oldUserId, user.userId);
                    PendingMessageManager.getInstance().updateUserId(user.oldUserId, user.userId);
                    ChatManager.getInstance().updateUserId(user.oldUserId, user.userId);

                    EventBus.getDefault().post(new ConvertToJott());
                } else {
                    // No row exists under the old id, so the row id is looked up under the new id
                    // instead; -1 leads to a create.
                    user.id = getIdForUserId(user.userId);
                }
            } else {
                preserveUserData(user, user.userId);
            }


            if (user.id > 0) {
                //we are updating rather than creating
                if (getUserByIdWithAll(user.userId) != null) {
                    user.userNickName = getUserByIdWithAll(user.userId).userNickName;
                    Log.d("onSwipeComplete", "update user:" + user);

                }
                // toContentValues writes every mapped field, so values taken from the server
                // replace the stored ones, except those restored above.
                ContentValues cv = toContentValues(user);
                Log.d("onSwipeComplete", "update user contentValues:" + cv);
                update().whereId(user.id).setValues(cv).execute();
            } else {
                Log.d("onSwipeComplete", "create user:" + user);
                create(user);
            }
            result = user.id;
        }
        return result;
    }

    /**
     * When no row exists for userId, both block flags become false, id becomes -1 and the given
     * nickname is kept.
     */
    private void preserveUserData(User user, String userId) {
        user.blocked = isUserBlocked(userId);
        user.blockedBy = isMeBlockedByUser(userId);
        user.id = getIdForUserId(userId);
        //make sure old nickname (or new if not changed) is carried forward
        User oldUser = getUserByIdWithAll(userId);
        if (oldUser != null) {
            user.userNickName = oldUser.userNickName;
        }
    }

    /**
     * Sets the blockedBy flag for each id inside one transaction, creating rows as needed.
     */
    void addBlockedByUsersWithIds(final List<String> userIds, final boolean blockedBy) {
        Callable<Void> task = new Callable<Void>() {
            @Override
            public Void call() throws Exception {
                for (int i = 0; i < userIds.size(); i++) {
                    addBlockedByUserWithId(userIds.get(i), blockedBy);
                }
                return null;
            }
        };
        executeInTransaction(task);
    }

    /**
     * With no row for the id, a placeholder user with an empty name is created to hold the flag,
     * so later inserts that go through preserveUserData find the flag and keep it. An existing row
     * has only the blockedBy column changed.
     */
    void addBlockedByUserWithId(String userId, boolean blockedBy) {
        long id = getIdForUserId(userId);
        if (id <= 0) {
            User user = new User();
            user.userId = userId;
            user.name = "";
            user.blockedBy = blockedBy;
            create(user);
        } else {
            ContentValues cv = new ContentValues();
            cv.put("blockedBy", blockedBy);
            update().whereId(id).setValues(cv).execute();
        }
    }

    /**
     * Same transactional batch as addBlockedByUsersWithIds, for the blocked flag.
     */
    void blockUsersWithIds(final List<String> userIds, final boolean block) {
        Callable<Void> task = new Callable<Void>() {
            @Override
            public Void call() throws Exception {
                for (int i = 0; i < userIds.size(); i++) {
                    blockUserWithId(userIds.get(i), block);
                }
                return null;
            }
        };
        executeInTransaction(task);
    }

    /**
     * Mirrors addBlockedByUserWithId: a placeholder row is created for an unknown id, otherwise
     * only the blocked column is updated.
     */
    void blockUserWithId(String userId, boolean block) {
        long id = getIdForUserId(userId);
        if (id <= 0) {

            User user = new User();
            user.userId = userId;
            user.name = "";
            user.blocked = block;
            create(user);
        } else {
            ContentValues cv = new ContentValues();
            cv.put("blocked", block);
            update().whereId(id).setValues(cv).execute();
        }
    }

    /**
     * Returns the _id of the first row whose user_id matches, or -1 when none does. Callers test
     * for a positive value to decide between update and create.
     */
    long getIdForUserId(String userId) {
        long[] ids = readIds(select().columns("_id")
                .where("user_id", Is.EQUAL, userId));
        return ids.length > 0 ? ids[0] : -1;
    }

    /**
     * Only the is_user_contact column is read, so only that field of the returned User holds
     * stored data. A missing row yields false.
     */
    boolean isUserAContact(String userId) {
        User user = readFirst(select().columns("is_user_contact")
                .where("user_id", Is.EQUAL, userId));
        return user != null && user.isUserContact;
    }

    /**
     * Reads just the blocked column; no matching row yields false.
     */
    boolean isUserBlocked(String userId) {
        User user = readFirst(select().columns("blocked")
                .where("user_id", Is.EQUAL, userId));
        return user != null && user.blocked;
    }

    /**
     * Looks only at rows already flagged as suggestions for this user id. If one exists, its flag
     * and action are copied onto the given object. The same object is returned, unchanged when
     * none is found.
     */
    User populateSuggestion(User user) {
        User _user = readFirst(
                select()
                        .where("isSuggestion", Is.EQUAL, true)
                        .where("user_id", Is.EQUAL, user.userId)
        );
        if (_user != null) {
            user.isSuggestion = _user.isSuggestion;
            user.suggestionAction = _user.suggestionAction;
        }
        return user;
    }

    /**
     * Reads just the blockedBy column; no matching row yields false.
     */
    boolean isMeBlockedByUser(String userId) {
        User user = readFirst(select().columns("blockedBy")
                .where("user_id", Is.EQUAL, userId));
        return user != null && user.blockedBy;
    }

    /**
     * Reads the whole first row for the user id, or returns null.
     */
    User getUserByIdWithAll(String userId) {
        User user = readFirst(select().where("user_id", Is.EQUAL, userId));
        return user;
    }

    public Cursor getUserCursor(String userId){
        String query = "SELECT * FROM user WHERE (user_id = ?)";
        // The id is bound as an argument; String.valueOf turns a null id into the text "null".
        Cursor cursor = getDB().rawQuery(query, new String[]{String.valueOf(userId)});
        return cursor;
    }

    /*
    main search user cursor
     */
    Cursor searchUser(String name, String schoolId, String currentUserId) {
        String query = null;


        String rqQuery = "";
        ArrayList<String> selArgs = new ArrayList<>();

        // The school clause is added only for a non-empty school id other than "0". Its argument
        // then comes first in selArgs, matching the order of the placeholders.
        if (!ViewUtil.isEmpty(schoolId) && !"0".equals(schoolId)) {
            rqQuery += "school_id = ? OR ";
            selArgs.add(schoolId);
        }

        // users of nearby schools and contacts
        rqQuery += "school_id IN (SELECT school_id FROM school WHERE is_nearby_school = 1) OR is_user_contact = 1";


        // The search text goes into a LIKE substring pattern escaped by sqlEscapeString. For
        // example, "an" becomes '%an%', which matches name "Dana". Suggestion rows and the current
        // user are excluded.
        query = "SELECT * FROM user"
                + " WHERE (" + rqQuery + ") AND isSuggestion = 0 AND user_id != ? AND (" + "name LIKE " + DatabaseUtils.sqlEscapeString("%" + name + "%") + "OR user_nick_name LIKE " + DatabaseUtils.sqlEscapeString("%" + name + "%") + ")";
        selArgs.add(String.valueOf(currentUserId));


        return getDB().rawQuery(query, selArgs.toArray(new String[selArgs.size()]));
    }

    /**
     * Returns null when no usable school id is given, so callers must handle a null cursor.
     * Otherwise only users with confirmed not equal to 0 from that school are listed, sorted by
     * name.
     */
    Cursor searchUserForDirectory(String name, String schoolId, String currUserId, boolean addSelf) {


        String query = "";


        String schoolIdCondition = "";
        ArrayList<String> selArgs = new ArrayList<>();

        if (!ViewUtil.isEmpty(schoolId) && !"0".equals(schoolId)) {
            schoolIdCondition += "school_id = ?";
            selArgs.add(schoolId);
        }
        if (!TextUtils.isEmpty(schoolIdCondition)) {
            query = "SELECT * FROM user WHERE (" + schoolIdCondition + " ) ";
            query += "AND confirmed != 0 ";

            // When addSelf is false, the current user's id is bound after the school id, in
            // placeholder order.
            if (!addSelf) {
                query += "AND user_id != ? ";
                selArgs.add(String.valueOf(currUserId));
            }
            // An empty name adds no filter, so the whole school is listed. The match checks name
            // only, not the nickname.
            if (!TextUtils.isEmpty(name)) {
                query += "AND name LIKE " + DatabaseUtils.sqlEscapeString("%" + name + "%");
            }
            query += "ORDER BY name ASC";

            Log.d("newNetworkCall", "search school query:" + query);
            return getDB().rawQuery(query, selArgs.toArray(new String[selArgs.size()]));
        }
        return null;
    }

    // search by name among school users (when confirmed) and contacts
    Cursor searchUsersFromMySchoolAndContacts(String name) {
        ArrayList<String> selArgs = new ArrayList<>();
        String query = "SELECT * FROM user WHERE (";
        // The own school is searched only when the current user's confirmed flag is 1. Because
        // SQL's AND binds tighter than OR, the clause reads as (same school, not '0', confirmed)
        // OR contact.
        if (UserPrefs.getInstance().getUser().confirmed == 1) {
            query += ("school_id = ? AND school_id != '0' AND confirmed != '0' OR ");
            selArgs.add(String.valueOf(UserPrefs.getInstance().getUser().schoolId));
        }
        // name is always matched; nickname and user_name are matched only for user ids whose
        // length is not 12.
        query += "is_user_contact = 1 ) AND user_id != ? AND " + "(name LIKE " + DatabaseUtils.sqlEscapeString("%" + name + "%") + " OR ((user_nick_name LIKE " + DatabaseUtils.sqlEscapeString("%" + name + "%") + " OR user_name LIKE " + DatabaseUtils.sqlEscapeString("%" + name + "%") + ") AND LENGTH(user_id) != 12))";
        selArgs.add(String.valueOf(UserPrefs.getInstance().getUser().userId));

        return getDB().rawQuery(query, selArgs.toArray(new String[selArgs.size()]));
    }


    //for group chat: also flags users already in the group
    Cursor searchUsersFromMySchoolAndContacts(String name, String groupId) {

        ArrayList<String> selArgs = new ArrayList<>();
        // The extra alreadyInGroup column is 1 for users listed in group_participants for the
        // group, else 0. Its placeholder comes first, so groupId is bound first.
        String query = "SELECT *, " + "CASE WHEN user_id IN (SELECT user_id FROM " + "group_participants" + " WHERE " + "group_id" + " = ?) " + "Then 1 else 0 END " + "AS " + "alreadyInGroup " + "FROM user WHERE (";
        selArgs.add(String.valueOf(groupId));
        if (UserPrefs.getInstance().getUser().confirmed == 1) {
            query += ("school_id = ? AND school_id != '0' AND confirmed != '0' OR ");
            selArgs.add(String.valueOf(UserPrefs.getInstance().getUser().schoolId));
        }
        query += "is_user_contact = 1)  AND user_id != ? AND " + "(name LIKE " + DatabaseUtils.sqlEscapeString("%" + name + "%") + " OR ((user_nick_name LIKE " + DatabaseUtils.sqlEscapeString("%" + name + "%") + " OR user_name LIKE " + DatabaseUtils.sqlEscapeString("%" + name + "%") + ") AND LENGTH(user_id) != 12))";
        selArgs.add(String.valueOf(UserPrefs.getInstance().getUser().userId));

        return getDB().rawQuery(query, selArgs.toArray(new String[selArgs.size()]));
    }

    /*
    main contact cursor
     */
    Cursor getUsersFromContacts() {
        // Own-school users are added only when the current user is confirmed and the school's
        // locked flag is 1.
        boolean hasRealSchool = UserPrefs.getInstance().getUser().confirmed != 0 && UserPrefs.getInstance().getUserSchool().locked == 1;
        if (hasRealSchool) {
            return getUsersFromContactsAndSchool();
        } else {
            //contacts only; users of the own school are not included until it is verified
            return select()
                    .where(new Where("is_user_contact", Is.EQUAL, true)
                            .and("user_id", Is.NOT_EQUAL, UserPrefs.getInstance().getUser().userId)
                            .and("user_id", Is.NOT_EQUAL, JOTT_USER_ID))
                    .orderBy("name", true)
                    .execute();
        }
    }

    /**
     * Combines contacts with confirmed users of the current user's school, excluding the current
     * user; the grouping of the and/or conditions follows droidparts Where composition. Rows are
     * sorted by name ascending.
     */
    Cursor getUsersFromContactsAndSchool() {
        return select()
                .where(new Where("is_user_contact", Is.EQUAL, true)
                        .and("user_id", Is.NOT_EQUAL, UserPrefs.getInstance().getUser().userId)
                        .and("user_id", Is.NOT_EQUAL, JOTT_USER_ID)
                        .or(new Where("school_id", Is.EQUAL, UserPrefs.getInstance().getUserSchool().schoolId))
                        .and("confirmed", Is.NOT_EQUAL, 0)
                        .and("user_id", Is.NOT_EQUAL, UserPrefs.getInstance().getUserId())
                )
                .orderBy("name", true)
                .execute();
    }


    /**
     * Lists contacts not yet in the given group, excluding the current user. Arguments are bound
     * in placeholder order: user id, then group id.
     */
    Cursor getUsersFromContactsAndGroupId(String groupId) {
        String query = "SELECT * FROM user"
                + " WHERE ( is_user_contact = 1) "
                + " AND user_id != ? "
                + " AND user_id != '" + JOTT_USER_ID + "' " // the Jott account is left out
                + " AND user_id NOT IN (SELECT user_id FROM group_participants WHERE group_id = ?) "
                + " ORDER BY name ASC";

        return getDB().rawQuery(query, new String[]{
                String.valueOf(UserPrefs.getInstance().getUser().userId),
                String.valueOf(groupId)});
    }

    /**
     * Contacts whose user_id is exactly 12 characters long, excluding the current user and user
     * "1".
     */
    Cursor getAllJottUsers() {
        String query = "SELECT * FROM user WHERE (user_id != ?) AND user_id != '" + JOTT_USER_ID + "' " + " AND LENGTH(user_id) == 12 AND is_user_contact == 1" + " ORDER BY name ASC";
        ArrayList<String> selArgs = new ArrayList<>();
        selArgs.add(String.valueOf(UserPrefs.getInstance().getUser().userId));

        return getDB().rawQuery(query, selArgs.toArray(new String[selArgs.size()]));
    }

    /**
     * The complement of getAllJottUsers by id length: users whose user_id is not 12 characters
     * long, contacts or not.
     */
    Cursor getAllPseudoUsers() {
        String query = "SELECT * FROM user WHERE (user_id != ? ) AND user_id != '" + JOTT_USER_ID + "' " + " AND LENGTH(user_id) != 12 ORDER BY name ASC";
        Log.d("test", "query is:" + query);

        return getDB().rawQuery(query, new String[]{String.valueOf(UserPrefs.getInstance().getUser().userId)});
    }

    long[] insertOrUpdateGroupUsers(final List<User> users) {
        Callable<long[]> task = new Callable<long[]>() {
            @Override
            public long[] call() throws Exception {
                long[] ids = new long[users.size()];
                for (int i = 0; i < ids.length; i++) {
                    User user = users.get(i);
                    Log.d("search", "GroupParticipant addUsers:" + user.toString());
                    // An existing row only gets its name and profile image refreshed, so the
                    // stored contact flag, block flags and nickname are left unchanged.
                    user.id = getIdForUserId(user.userId);
                    if (user.id > 0) {
                        ContentValues cv = new ContentValues();
                        cv.put("name", user.name);
                        cv.put("profile_image_url", user.profileImageUrl);
                        update().whereId(user.id).setValues(cv).execute();
                    } else {
                        // New rows take their contact and block flags from the stored lookups
                        // before being created.
                        user.isUserContact = UserDatabaseManager.this.isUserAContact(user.userId);
                        user.blocked = UserDatabaseManager.this.isUserBlocked(user.userId);
                        user.blockedBy = UserDatabaseManager.this.isMeBlockedByUser(user.userId);

                        create(user);
                    }
                    ids[i] = user.id;
                }
                return ids;
            }
        };
        return executeInTransaction(task);
    }

    long[] insertOrUpdateSyncedContacts(final ArrayList<Suggestion> suggestions) {
        Callable<long[]> task = new Callable<long[]>() {
            @Override
            public long[] call() throws Exception {
                long[] ids = new long[suggestions.size()];
                for (int i = 0; i < ids.length; i++) {
                    // Each suggestion is turned into a User and marked as both a device contact
                    // and a suggestion. Only the stored contact and blocked flags are read back;
                    // the other fields come from the suggestion.
                    final User user = new User(suggestions.get(i));
                    final boolean isUserContact = UserDatabaseManager.this.isUserAContact(user.userId);
                    final boolean isUserBlocked = UserDatabaseManager.this.isUserBlocked(user.userId);
                    user.isUserContact = isUserContact;
                    user.blocked = isUserBlocked;
                    user.isDeviceContact = true;
                    user.isSuggestion = true;
                    user.id = getIdForUserId(user.userId);
                    if (user.id > 0) {
                        ContentValues cv = toContentValues(user);
                        update().whereId(user.id).setValues(cv).execute();
                    } else {
                        create(user);
                    }
                    ids[i] = user.id;
                }
                return ids;
            }
        };
        return executeInTransaction(task);
    }

    Cursor getDeviceContacts() {
        // All rows flagged as device contacts, except the current user's.
        return select().where(new Where("isDeviceContact", Is.EQUAL, true).and("user_id", Is.NOT_EQUAL, UserPrefs.getInstance().getUser().userId)).execute();
    }

    Cursor getUsersFromSchool(String schoolId, String currUserId) {
        // Uses the same letter-first ordering as getAllContacts, limited to one school and
        // excluding the given user.
        String query = "SELECT * FROM user WHERE" + "(" +
                "school_id = ? AND user_id != ?" +
                ")" + " ORDER BY CASE WHEN ((SUBSTR(LOWER(LTRIM(name)), 1, 1) BETWEEN 'a' AND 'z') OR (SUBSTR(LOWER(LTRIM(user_nick_name)), 1, 1) BETWEEN 'a' AND 'z'))THEN 0 ELSE 1 END,name ASC";
        ArrayList<String> selArgs = new ArrayList<>();
        selArgs.add(String.valueOf(schoolId));
        selArgs.add(String.valueOf(currUserId));

        return getDB().rawQuery(query, selArgs.toArray(new String[selArgs.size()]));
    }

    Cursor getUsersFromMySchoolWhoAreDeviceContacts(String schoolId, String currUserId) {
        // Rows of the given school that are flagged as device contacts.
        return select().where("school_id", Is.EQUAL, schoolId).where("isDeviceContact", Is.EQUAL, true).execute();
    }

    Cursor getUsersFromMySchoolWhoAreNotDeviceContacts(String schoolId, String currUserId) {
        // Same school, not device contacts, and not the given user.
        return select().where("school_id", Is.EQUAL, schoolId).where("isDeviceContact", Is.EQUAL, false).where("user_id", Is.NOT_EQUAL, currUserId).execute();
    }

    Cursor getSuggestions() {
        // Suggestions are stored as ordinals of User.SuggestionAction, so only rows whose action
        // still equals NONE's ordinal are listed, and contacts are left out. Reordering that enum
        // would change what stored values mean.
        return select()
                .where("isSuggestion", Is.EQUAL, true)
                .where("is_user_contact", Is.EQUAL, false)
                .where("suggestion_action", Is.EQUAL, User.SuggestionAction.NONE.ordinal())
                .execute();
    }

    /**
     * Updates every row with this user id and also sets its suggestion flag. An unknown id updates
     * nothing, and no row is created.
     */
    void setSuggestionAction(String userId, int action) {
        ContentValues cv = new ContentValues();
        cv.put("isSuggestion", true);
        cv.put("suggestion_action", action);
        update().where("user_id", Is.EQUAL, userId).setValues(cv).execute();
    }

    void clearSuggestions() {
        // Deletes whole rows, not just the flag, for every row whose isSuggestion is set, whether
        // or not it is also a contact.
        delete().where("isSuggestion", Is.EQUAL, true).execute();
    }

    /**
     * Receives AirChatEvent posts from the registration in the constructor and does nothing with
     * them.
     */
    public void onEvent(AirChatEvent event) {
    }

    /**
     * Reads full rows for the school and collects their user ids in read order; an unknown school
     * gives an empty list.
     */
    ArrayList<String> getUserIdsFromASchool(String schoolId) {
        ArrayList<String> idList = new ArrayList<>();
        ArrayList<User> users = readAll(select().where("school_id", Is.EQUAL, schoolId));
        for (User user : users) {
            idList.add(user.userId);
        }
        return idList;
    }

    /**
     * Column names of the user table, the same names used by the queries and ContentValues above.
     */
    private static final String[] USER_COLUMNS = {
            "_id",
            "user_id",
            "user_name",
            "name",
            "birth_date",
            "confirmed",
            "gender",
            "group_id",
            "school_id",
            "push_token",
            "status",
            "update_name_time",
            "update_school_time",
            "updated_time",
            "profile_image_url",
            "cover_image_url",
            "is_user_contact",
            "blocked",
            "blockedBy",
            "user_nick_name"
    };
}
