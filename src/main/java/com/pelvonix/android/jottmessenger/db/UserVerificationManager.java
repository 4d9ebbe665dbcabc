/*
 * Keeps verification and request state between the current user and other users in one table keyed
 * by the pair verified_user_id and verified_by_user_id. The is_verified column holds verification
 * and pending_action holds request state. The did and get methods look a pair up and report
 * whether a row exists or return it, and the set methods update the matched row or create one when
 * none exists. Verification checks require is_verified to be true while request checks ignore it,
 * so one row can serve both. The current user's id comes from UserPrefs on each call, so a user
 * must be set there.
 */
package com.pelvonix.android.jottmessenger.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.pelvonix.android.jottmessenger.application.Application;
import com.pelvonix.android.jottmessenger.application.DependencyProvider;
import com.pelvonix.android.jottmessenger.model.UserVerification;
import com.pelvonix.android.jottmessenger.util.UserPrefs;

import org.droidparts.persist.sql.EntityManager;
import org.droidparts.persist.sql.stmt.Is;

/**
 * Handles database actions on {@link UserVerification}.
 */
public class UserVerificationManager extends EntityManager<UserVerification> {

    private static UserVerificationManager instance = null;
    private static final String[] USER_COLUMNS = new String[]{
            "verified_user_id",
            "verified_by_user_id",
    };

    private UserVerificationManager(Context ctx) {
        super(UserVerification.class, ctx);
    }

    /**
     * Lazily creates the single instance with the application context; the constructor is private,
     * so this is the only way to get one.
     */
    public static UserVerificationManager getInstance() {
        if (instance == null) {
            instance = new UserVerificationManager(Application.getAppContext());
        }
        return instance;
    }

    /**
     * Matches verified_user_id to the given id, verified_by_user_id to the current user and
     * is_verified to true; a row with is_verified false counts as not verified.
     */
    public boolean didUserVerifyMe(String verifyingUserId) {
        // Check if user has been verified
        UserVerification userVerification = readFirst(select().where("verified_user_id", Is.EQUAL, verifyingUserId)
                .where("verified_by_user_id", Is.EQUAL, UserPrefs.getInstance().getUser().userId)
                .where("is_verified", Is.EQUAL, true));
        return userVerification != null;
    }

    /**
     * Matches verified_user_id to the current user and verified_by_user_id to the given id, again
     * requiring is_verified true.
     */
    public boolean didIVerifyUser(String verifiedUserId) {
        UserVerification userVerification = readFirst(select().where("verified_user_id", Is.EQUAL, UserPrefs.getInstance().getUser().userId)
                .where("verified_by_user_id", Is.EQUAL, verifiedUserId)
                .where("is_verified", Is.EQUAL, true));
        return userVerification != null;
    }

    /**
     * Returns true only when a new row was created; when a row already exists it is switched to
     * is_verified true and the method returns false.
     */
    public boolean setUserVerifiedMe(String verifyingUserId) {
        boolean userStateUpdated = false;

        // Check if user has been verified
        UserVerification userVerification = readFirst(select().where("verified_user_id", Is.EQUAL, verifyingUserId)
                .where("verified_by_user_id", Is.EQUAL, UserPrefs.getInstance().getUser().userId));


        // Create a record for the verified user if one does not exist
        // Update the verified field if a record does exist
        if (userVerification != null) {
            ContentValues cvVerifiedUser = new ContentValues();
            cvVerifiedUser.put("is_verified", true);
            // The update repeats the lookup's conditions instead of using the row's id, so it
            // affects every row with that pair.
            update().where("verified_user_id", Is.EQUAL, verifyingUserId)
                    .where("verified_by_user_id", Is.EQUAL, UserPrefs.getInstance().getUser().userId)
                    .setValues(cvVerifiedUser)
                    .execute();
        } else {
            // The new row starts verified, so no separate update is needed after create.
            userVerification = new UserVerification();
            userVerification.verifiedByUserId = verifyingUserId;
            userVerification.verifiedUserId = UserPrefs.getInstance().getUser().userId;
            userVerification.isVerified = true;
            create(userVerification);
            userStateUpdated = true;
        }
        return userStateUpdated;
    }

    /**
     * Same update-or-create rule as setUserVerifiedMe: an existing row gets is_verified true and
     * false is returned, otherwise a verified row is created and true is returned.
     */
    public boolean setIVerifiedUser(String verifiedUserId) {
        boolean userStateUpdated = false;

        // Check if user has been verified
        UserVerification userVerification = readFirst(select().where("verified_user_id", Is.EQUAL, UserPrefs.getInstance().getUser().userId)
                .where("verified_by_user_id", Is.EQUAL, verifiedUserId));


        // Create a record for the verified user if one does not exist
        // Update the verified field if a record does exist
        if (userVerification != null) {
            ContentValues cvVerifiedUser = new ContentValues();
            cvVerifiedUser.put("is_verified", true);
            update().where("verified_user_id", Is.EQUAL, UserPrefs.getInstance().getUser().userId)
                    .where("verified_by_user_id", Is.EQUAL, verifiedUserId)
                    .setValues(cvVerifiedUser)
                    .execute();
        } else {
            userVerification = new UserVerification();
            userVerification.verifiedByUserId = UserPrefs.getInstance().getUser().userId;
            userVerification.verifiedUserId = verifiedUserId;
            userVerification.isVerified = true;
            create(userVerification);
            userStateUpdated = true;
        }
        return userStateUpdated;
    }


    /**
     * Checks only that a row exists with the current user as verified_user_id and the given id as
     * verified_by_user_id; neither pending_action nor is_verified is read.
     */
    public boolean didUserRequestMe(String verifyingUserId) {
        // Check if a request record exists
        UserVerification userVerification = readFirst(select().where("verified_user_id", Is.EQUAL, UserPrefs.getInstance().getUser().userId)
                .where("verified_by_user_id", Is.EQUAL, verifyingUserId));
        return userVerification != null;
    }

    /**
     * Reverse pair of didUserRequestMe, again by existence only.
     */
    public boolean didIRequestUser(String verifiedUserId) {
        UserVerification userVerification = readFirst(select().where("verified_user_id", Is.EQUAL, verifiedUserId)
                .where("verified_by_user_id", Is.EQUAL, UserPrefs.getInstance().getUser().userId));
        return userVerification != null;
    }

    /**
     * Returns true only when a row is created; otherwise only pending_action is overwritten with
     * userState and false is returned, so is_verified on that row is kept.
     */
    public boolean setUserRequestedMe(String verifyingUserId, int userState) {
        boolean userStateUpdated = false;

        // Check if a request record exists
        UserVerification userVerification = readFirst(select().where("verified_user_id", Is.EQUAL, UserPrefs.getInstance().getUser().userId)
                .where("verified_by_user_id", Is.EQUAL, verifyingUserId));


        // Create a record for the verifying user if one does not exist
        // Update the pending action state if record exists
        if (userVerification != null) {
            ContentValues cvVerifiedUser = new ContentValues();
            cvVerifiedUser.put("pending_action", userState);
            update().where("verified_user_id", Is.EQUAL, UserPrefs.getInstance().getUser().userId)
                    .where("verified_by_user_id", Is.EQUAL, verifyingUserId)
                    .setValues(cvVerifiedUser)
                    .execute();
        } else {
            // A created row carries the pair and pending_action; is_verified is not set here.
            userVerification = new UserVerification();
            userVerification.verifiedByUserId = UserPrefs.getInstance().getUser().userId;
            userVerification.verifiedUserId = verifyingUserId;
            userVerification.pendingAction = userState;
            create(userVerification);
            userStateUpdated = true;
        }
        return userStateUpdated;
    }

    /**
     * Same rule as setUserRequestedMe, looked up with the pair used by didIRequestUser: overwrite
     * pending_action on an existing row, or create one and return true.
     */
    public boolean setIRequestedUser(String verifiedUserId, int userState) {
        boolean userStateUpdated = false;

        // Check if a request record exists
        UserVerification userVerification = readFirst(select().where("verified_user_id", Is.EQUAL, verifiedUserId)
                .where("verified_by_user_id", Is.EQUAL, UserPrefs.getInstance().getUser().userId));


        // Create a record for the verified user if one does not exist
        // Update the pending action state if record exists
        if (userVerification != null) {
            ContentValues cvVerifiedUser = new ContentValues();
            cvVerifiedUser.put("pending_action", userState);
            update().where("verified_user_id", Is.EQUAL, verifiedUserId)
                    .where("verified_by_user_id", Is.EQUAL, UserPrefs.getInstance().getUser().userId)
                    .setValues(cvVerifiedUser)
                    .execute();
        } else {
            userVerification = new UserVerification();
            userVerification.verifiedByUserId = verifiedUserId;
            userVerification.verifiedUserId = UserPrefs.getInstance().getUser().userId;
            userVerification.pendingAction = userState;
            create(userVerification);
            userStateUpdated = true;
        }
        return userStateUpdated;
    }


    /**
     * Same lookup as didIRequestUser, but returns the row itself so callers can read its fields,
     * or null when none matches.
     */
    public UserVerification getMyRequestToUser(String requestedUserId) {
        // Find the request record
        UserVerification userVerification = readFirst(select().where("verified_user_id", Is.EQUAL, requestedUserId)
                .where("verified_by_user_id", Is.EQUAL, UserPrefs.getInstance().getUser().userId));
        return userVerification;
    }

    /**
     * Same lookup as didUserRequestMe, returning the row or null.
     */
    public UserVerification getUserRequestToMe(String requestedUserId) {
        // Find the request record
        UserVerification userVerification = readFirst(select().where("verified_user_id", Is.EQUAL, UserPrefs.getInstance().getUser().userId)
                .where("verified_by_user_id", Is.EQUAL, requestedUserId));
        return userVerification;
    }

    @Override
    protected SQLiteDatabase getDB() {
        return DependencyProvider.getInstance().getDB();
    }
}
