/*
 * Keeps the membership table that links group ids to user ids, together with each member's name,
 * nickname, group name and inactive flag. MQTT join and leave messages delivered through EventBus
 * add or delete membership rows, and addUsers saves the user records through UserManager before
 * linking them. Member lists come from raw SQL that selects user rows whose user_id appears in
 * group_participants. Missing user and group names in membership rows are filled from UserManager
 * and GroupManager when the participants are read.
 */
package com.pelvonix.android.jottmessenger.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.pelvonix.android.jottmessenger.application.Application;
import com.pelvonix.android.jottmessenger.application.DependencyProvider;
import com.pelvonix.android.jottmessenger.model.Group;
import com.pelvonix.android.jottmessenger.model.GroupParticipant;
import com.pelvonix.android.jottmessenger.model.User;
import com.pelvonix.android.jottmessenger.model.mqtt.JoinedGroupMessage;
import com.pelvonix.android.jottmessenger.model.mqtt.LeftGroupMessage;
import com.pelvonix.android.jottmessenger.util.TextUtil;
import com.pelvonix.android.jottmessenger.util.ViewUtil;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.List;

import org.droidparts.persist.sql.EntityManager;
import org.droidparts.persist.sql.stmt.Is;
import org.droidparts.persist.sql.stmt.Where;

public class GroupParticipantsManager extends EntityManager<GroupParticipant> {

    private static final String[] GROUP_PARTICIPANTS_COLUMNS = new String[]{
            "_id", "group_id", "user_id", "muted"};
    private static GroupParticipantsManager instance = null;

    private GroupParticipantsManager(Context ctx) {
        super(GroupParticipant.class, ctx);
        // Registers on the default EventBus with priority 3 to receive join and leave messages.
        EventBus.getDefault().register(this, 3);
        instance = this;
    }

    public static GroupParticipantsManager getInstance() {
        if (instance == null) {
            instance = new GroupParticipantsManager(
                    Application.getAppContext());
        }

        return instance;
    }

    /**
     * If contactUserId is empty, the sender is the one joining; otherwise contactUserId is added.
     * In both cases the stored name is senderName, and the nickname is empty.
     */
    public void onEvent(final JoinedGroupMessage msgEvent) {
        if (ViewUtil.isEmpty(msgEvent.contactUserId)) {
            addUser(msgEvent.groupId, msgEvent.senderUserId,
                    msgEvent.senderName, "");
        } else {
            addUser(msgEvent.groupId, msgEvent.contactUserId,
                    msgEvent.senderName, "");
        }
    }

    public void onEvent(final LeftGroupMessage msgEvent) {
        // Deletes the sender's membership in that group.
        removeUser(msgEvent.groupId , msgEvent.senderUserId);
    }

    public void updateInactive(String userId, String groupId, boolean status) {
        ContentValues cv = new ContentValues();
        cv.put("inactive", status);
        update().where("user_id", Is.EQUAL, userId).where("group_id", Is.EQUAL, groupId).setValues(cv).execute();
    }

    /**
     * Only whether a matching row exists matters; if no row matches, the result is false.
     */
    public boolean isInactive(String userId) {
        GroupParticipant user = readFirst(select().where("user_id", Is.EQUAL, userId).where("inactive", Is.EQUAL, true));
        return (user != null);
    }

    public void addUser(String groupId, String userId, String name,
                        String nickname) {

        // Checks for an existing membership first, so a repeated join does not create a second
        // row.
        GroupParticipant gp = getGroupParticipant(groupId, userId);
        if (gp == null) {
            create(new GroupParticipant(groupId, userId, name, nickname));
        }

    }

    public void addUsers(String groupId, List<User> users) {
        Log.d("search", "GroupParticipant addUsers");
        if (users != null) {
            // save the details of all users in the list
            UserManager.getInstance().insertOrUpdateGroupUsers(users);
            for (User user : users) {
                if (user != null) {
                    Log.d("search", "GroupParticipant addUsers:" + user.toString());

                    // Null users and users who are already members are skipped; only new
                    // memberships are created.
                    GroupParticipant gp = getGroupParticipant(groupId,
                            user.userId);
                    if (gp == null) {

                        if (TextUtil.isEmptyOrNull(user.name)) {

                            User userWithId = UserManager.getInstance()
                                    .selectUserWithId(user.userId);
                            user.name = userWithId.name;
                        }

                        Log.d("search", "GroupParticipant add New Participants:" +
                                user.userId + " name:" + user.name + " nick name:" +
                                user.userNickName);
                        create(new GroupParticipant(groupId, user.userId,
                                user.name, user.userNickName));
                    }
                }
            }
        }
    }

    public GroupParticipant getGroupParticipant(String groupId,
                                                String userId) {
        // Both conditions are joined with AND; the result is the first match, or null.
        return readFirst(select().where(
                new Where("group_id", Is.EQUAL, groupId).and(
                        new Where("user_id", Is.EQUAL, userId))));
    }

    public void removeUser(String groupId, String userId) {
        // Removes only the given user's rows for the given group.
        delete().where(
                new Where("group_id", Is.EQUAL, groupId).and(new Where(
                        "user_id", Is.EQUAL, userId))).execute();
    }

    // get users of a group
    public ArrayList<User> getUsersOfAGroup(String groupId) {
        ArrayList<User> result = new ArrayList<User>();
        SQLiteDatabase database = getDB();

        // The IN subquery returns each matching user row once. Members with no row in the user
        // table do not appear in the result.
        String sql = "SELECT * FROM user WHERE user_id IN (SELECT user_id FROM group_participants WHERE (group_id = ?))";

        Cursor cursor = database.rawQuery(sql, new String[]{String.valueOf(groupId)});
        if (cursor != null) {
            result = UserManager.getUserObjectsFromCursor(cursor);
        }

        return result;
    }

    // get users of all groups
    public ArrayList<User> getGroupUsers() {
        ArrayList<User> result = new ArrayList<User>();
        SQLiteDatabase database = getDB();

        // Same subquery without the group filter, so users from every group are included.
        String sql = "SELECT * FROM user WHERE user_id IN (SELECT user_id FROM group_participants)";

        Cursor cursor = database.rawQuery(sql, null);
        if (cursor != null) {
            result = UserManager.getUserObjectsFromCursorNoDup(cursor);
        }

        return result;
    }

    public ArrayList<GroupParticipant> getParticipants() {
        return readAll(select());
    }

    /**
     * Fills missing names in the database as a side effect. The user name is also set on the
     * returned object, but the group name is written only to the database, so a returned row can
     * still have an empty groupName.
     */
    public ArrayList<GroupParticipant> getGroupParticipant() {
        ArrayList<GroupParticipant> users = getParticipants();

        for (int i = 0; i < users.size(); i++) {
            GroupParticipant user = users.get(i);
            if (TextUtil.isEmptyOrNull(user.userName)) {
                updateGroupParticipantName(user);
            }
            if (TextUtil.isEmptyOrNull(user.groupName)) {
                updateGroupParticipantGroupName(user);
            }
        }

        return users;
    }

    private GroupParticipant cusorToParticipants(Cursor cursor) {
        GroupParticipant user = new GroupParticipant();
        user.userId = cursor.getString(cursor.getColumnIndex("user_id"));
        user.groupId = cursor.getString(cursor.getColumnIndex("group_id"));
        user.userName = cursor.getString(cursor.getColumnIndex("user_name"));
        return user;
    }

    /**
     * Runs getGroupParticipant first, which may already fill names, then overwrites every row's
     * userName from the user table and saves each entity.
     */
    public void updateGroupParticipantName() {
        ArrayList<GroupParticipant> users = getGroupParticipant();
        for (GroupParticipant user : users) {
            User userWithId = UserManager.getInstance().selectUserWithId(
                    user.userId);
            user.userName = userWithId.name;
            update(user);
        }
    }

    /**
     * Renames the user across all of their memberships at once.
     */
    public void updateGroupParticipantUserId(String oldUserId, String newUserId) {
        Log.d("search", "updateGroupParticipantName");
        ContentValues cv = new ContentValues();
        cv.put("user_id", newUserId);
        update().where("user_id", Is.EQUAL, oldUserId).setValues(cv).execute();
    }

    public GroupParticipant updateGroupParticipantName(GroupParticipant user) {
        Log.d("search", "updateGroupParticipantName");
        User userWithId = UserManager.getInstance().selectUserWithId(
                user.userId);
        user.userName = userWithId.name;
        ContentValues cv = new ContentValues();
        cv.put("user_name", user.userName);
        // The WHERE clause filters only on user_id, so the name is rewritten in that user's rows
        // in every group.
        update().where("user_id", Is.EQUAL, user.userId).setValues(cv)
                .execute();

        return user;
    }

    public GroupParticipant updateGroupParticipantGroupName(
            GroupParticipant user) {
        Group group = GroupManager.getInstance().getGroup(user.groupId);
        Log.d("search", "updateGroupParticipantGroupName:" + group + " user:"
                + user);
        // Nothing is written when the group is unknown or has no name; the passed object is
        // returned unchanged in all cases.
        if (group != null && !TextUtil.isEmptyOrNull(group.name)) {
            ContentValues cv = new ContentValues();
            cv.put("group_name", group.name);
            update().where("group_id", Is.EQUAL, user.groupId).setValues(cv)
                    .execute();
        }

        return user;
    }

    public void deleteGroupParticipant(String groupId) {
        // Deletes every membership row of the group.
        delete().where("group_id", Is.EQUAL, groupId).execute();
    }

    /**
     * Uses the same shared database as the other managers.
     */
    @Override
    protected SQLiteDatabase getDB() {
        return DependencyProvider.getInstance().getDB();
    }
}
