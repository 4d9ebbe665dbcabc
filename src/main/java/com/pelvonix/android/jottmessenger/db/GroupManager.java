/*
 * Stores groups keyed by group_id: it inserts a new row, or overwrites selected columns of the
 * existing one. It reads groups back one at a time or as a list ordered by group_recent_time, and
 * passes member lookups to GroupParticipantsManager.
 */
package com.pelvonix.android.jottmessenger.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.pelvonix.android.jottmessenger.application.Application;
import com.pelvonix.android.jottmessenger.application.DependencyProvider;
import com.pelvonix.android.jottmessenger.model.Group;
import com.pelvonix.android.jottmessenger.model.User;

import java.util.ArrayList;
import java.util.List;

import org.droidparts.persist.sql.EntityManager;
import org.droidparts.persist.sql.stmt.Is;
import org.droidparts.persist.sql.stmt.Select;
import org.droidparts.persist.sql.stmt.Where;

public class GroupManager extends EntityManager<Group> {

    private static GroupManager instance = null;

    private GroupManager(Context ctx) {
        super(Group.class, ctx);
        instance = this;
    }

    /**
     * Lazily created on the first call; the constructor also records itself as the instance.
     */
    public static GroupManager getInstance() {
        if (instance == null) {
            instance = new GroupManager(Application.getAppContext());
        }

        return instance;
    }

    /**
     * Upserts by group_id and ignores a null group, so adding the same group twice updates the row
     * instead of duplicating it.
     */
    public void addGroup(Group group) {
        if (group != null) {
            Group g = readFirst(select().where(
                    new Where("group_id", Is.EQUAL, group.groupId)));
            if (g == null) {
                Log.d("zzzz",
                        " create(group) from addGroup(Group group) from GroupMananger");
                create(group);
            } else {
                Log.d("zzzz",
                        " update(group) from addGroup(Group group) from GroupMananger");
                updateGroup(group);
            }
        }
    }

    /**
     * Writes only status, relay_id, name, owner_user_id and cover_url, so columns such as
     * group_recent_time keep their stored values. It matches every row with that group_id.
     */
    public void updateGroup(Group g) {
        ContentValues cv = new ContentValues();
        cv.put("status", g.status);
        cv.put("relay_id", g.relayId);
        cv.put("name", g.name);
        cv.put("owner_user_id", g.ownerUserId);
        cv.put("cover_url", g.cover);
        update().where("group_id", Is.EQUAL, g.groupId).setValues(cv)
                .execute();
    }

    /**
     * Moves ownership of every group owned by oldUserId, not just one group.
     */
    public void updateGroupOwnerId(String oldUserId, String newUserId) {
        Log.d("search", "updateGroupParticipantName");
        ContentValues cv = new ContentValues();
        cv.put("owner_user_id", newUserId);
        update().where("owner_user_id", Is.EQUAL, oldUserId).setValues(cv)
                .execute();
    }

    /**
     * Reads the group first and returns without writing if no row has this id.
     */
    public void updateGroupStatus(String groupId, String status) {
        Group group = getGroup(groupId);
        if (group == null) {
            return;
        }
        group.status = status;

        ContentValues cv = new ContentValues();
        cv.put("status", group.status);
        update().where("group_id", Is.EQUAL, groupId).setValues(cv).execute();
    }

    public String getGroupStatus(String groupId) {
        Group group = getGroup(groupId);

        // An unknown group gives an empty string, never null.
        return group != null ? group.status : "";
    }

    public Group getGroup(String groupId) {
        return readFirst(select().where("group_id", Is.EQUAL, groupId));
    }

    /**
     * Upserts each group in turn; a null list throws NullPointerException in the for-each loop.
     */
    public void addGroup(List<Group> groups) {
        for (Group group : groups) {
            addGroup(group);
        }
    }

    public ArrayList<Group> getGroups() {
        return readAll(getGroupListSelect());
    }

    // return a select method that can select group order by group_recent_time
    public Select<Group> getGroupListSelect() {
        // ascending is false, so the most recent group_recent_time comes first.
        return select().orderBy("group_recent_time", false);
    }

    public void removeGroup(String groupId) {
        // Only the group row is deleted; membership rows are removed through
        // GroupParticipantsManager.deleteGroupParticipant.
        delete().where(new Where("group_id", Is.EQUAL, groupId)).execute();
    }

    // get users in a group
    public ArrayList<User> getGroupUsers(String groupId) {

        return GroupParticipantsManager.getInstance().getUsersOfAGroup(groupId);
    }

    @Override
    protected SQLiteDatabase getDB() {
        return DependencyProvider.getInstance().getDB();
    }
}
