/*
 * Records directed touch relations between the signed-in user and other users, one row per pair of
 * touching_user_id and touched_user_id. The did methods only check whether such a row exists, and
 * the set methods create the row when it is missing. updateUserId rewrites an old user id to a new
 * one in both columns. The current user's id is read from UserPrefs on every call, so a user must
 * be stored there first.
 */
package com.pelvonix.android.jottmessenger.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.pelvonix.android.jottmessenger.application.Application;
import com.pelvonix.android.jottmessenger.application.DependencyProvider;
import com.pelvonix.android.jottmessenger.model.UserTouch;
import com.pelvonix.android.jottmessenger.util.UserPrefs;

import org.droidparts.persist.sql.EntityManager;
import org.droidparts.persist.sql.stmt.Is;

/**
 * Handles database actions on {@link UserTouch}.
 */
public class UserTouchManager extends EntityManager<UserTouch> {

    private static UserTouchManager instance = null;
    private static final String[] USER_COLUMNS = new String[]{
            "touching_user_id",
            "touched_user_id",
    };

    private UserTouchManager(Context ctx) {
        super(UserTouch.class, ctx);
    }

    /**
     * Lazily creates the single instance with the application context; the constructor is private,
     * so this is the only way to get one.
     */
    public static UserTouchManager getInstance() {
        if (instance == null) {
            instance = new UserTouchManager(Application.getAppContext());
        }
        return instance;
    }

    /**
     * True when a row names the other user as toucher and the current user as touched, matching on
     * both columns.
     */
    public boolean didUserTouchMe(String touchingUserId) {
        // Check if user has been touched
        UserTouch userTouch = readFirst(select().where("touching_user_id", Is.EQUAL, touchingUserId)
                .where("touched_user_id", Is.EQUAL, UserPrefs.getInstance().getUser().userId));
        return userTouch != null;
    }

    /**
     * Mirror of didUserTouchMe with the roles swapped: here the current user is the toucher.
     */
    public boolean didITouchUser(String touchedUserId) {
        UserTouch userTouch = readFirst(select().where("touching_user_id", Is.EQUAL, UserPrefs.getInstance().getUser().userId)
                .where("touched_user_id", Is.EQUAL, touchedUserId));
        return userTouch != null;
    }

    /**
     * Returns true only when this call created the row; an existing row leaves the table unchanged
     * and yields false, so repeat calls add no duplicates.
     */
    public boolean setUserTouchedMe(String touchingUserId) {
        boolean userStateUpdated = false;

        // Check if user has been touched
        UserTouch userTouch = readFirst(select().where("touching_user_id", Is.EQUAL, touchingUserId)
                .where("touched_user_id", Is.EQUAL, UserPrefs.getInstance().getUser().userId));


        // Create a record for the touched user if one does not exist
        if (userTouch == null) {
            userTouch = new UserTouch();
            userTouch.touchingUserId = touchingUserId;
            userTouch.touchedUserId = UserPrefs.getInstance().getUser().userId;
            create(userTouch);
            userStateUpdated = true;
        }
        return userStateUpdated;
    }

    /**
     * Same create-if-missing rule as setUserTouchedMe, with the current user as toucher and the
     * given user as touched.
     */
    public boolean setITouchedUser(String touchedUserId) {
        boolean userStateUpdated = false;

        // Check if user has been touched
        UserTouch userTouch = readFirst(select().where("touching_user_id", Is.EQUAL, UserPrefs.getInstance().getUser().userId)
                .where("touched_user_id", Is.EQUAL, touchedUserId));

        // Create a record for the touched user if one does not exist
        if (userTouch == null) {
            userTouch = new UserTouch();
            userTouch.touchingUserId = UserPrefs.getInstance().getUser().userId;
            userTouch.touchedUserId = touchedUserId;
            create(userTouch);
            userStateUpdated = true;
        }
        return userStateUpdated;
    }

    /**
     * Example: rows (old, X) and (Y, old), written as (touching, touched), become (new, X) and (Y,
     * new). The two updates are separate statements and open no transaction of their own.
     */
    public void updateUserId(String oldUserId, String newUserId) {
        // Update the other user's I touched list
        ContentValues cv = new ContentValues();
        cv.put("touched_user_id", newUserId);
        // Each update matches only its own column, so a row holding the old id in both columns
        // ends up with the new id in both.
        update().where("touched_user_id", Is.EQUAL, oldUserId)
                .setValues(cv)
                .execute();
        // Update the other user's who touched me list
        ContentValues cvVerifyingUser = new ContentValues();
        cvVerifyingUser.put("touching_user_id", newUserId);
        update().where("touching_user_id", Is.EQUAL, oldUserId)
                .setValues(cvVerifyingUser)
                .execute();
    }

    @Override
    protected SQLiteDatabase getDB() {
        return DependencyProvider.getInstance().getDB();
    }
}
