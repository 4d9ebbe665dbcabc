/*
 * Stores and reads profile media rows in the "profile_media" table through a lazily created
 * singleton built on a droidparts EntityManager, with the database supplied by DependencyProvider.
 * Incoming media, either ProfileMedia objects or MQTTMediaData, go through addProfileMedia, which
 * looks up the media_id and either creates a row or rewrites the existing row's columns. Narrower
 * updaters touch a few columns each (local path, stats, heart and view flags). Readers filter by
 * owner and by comparing expiry with the current GMT time divided by 1000. A second set of methods
 * (query, insert, update, delete) works on the table by name with selections from the caller, and
 * the static cursor helpers turn result rows back into ProfileMedia objects.
 */
package com.pelvonix.android.jottmessenger.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.Log;

import com.pelvonix.android.jottmessenger.application.Application;
import com.pelvonix.android.jottmessenger.application.DependencyProvider;
import com.pelvonix.android.jottmessenger.model.MQTTMediaData;
import com.pelvonix.android.jottmessenger.model.ProfileMedia;
import com.pelvonix.android.jottmessenger.util.TimeUtil;

import java.util.ArrayList;

import org.droidparts.persist.sql.EntityManager;
import org.droidparts.persist.sql.stmt.Is;
import org.droidparts.persist.sql.stmt.Where;
import org.json.JSONException;
import org.json.JSONObject;

public class ProfileMediaManager extends EntityManager<ProfileMedia> {

    /**
     * Holds the single manager; the constructor assigns it as well as getInstance.
     */
    private static ProfileMediaManager instance;

    private ProfileMediaManager(Context ctx){
        super(ProfileMedia.class, ctx);
        instance = this;
    }

    /**
     * The first call builds the manager from the application context, and every later call returns
     * that same object.
     */
    public static ProfileMediaManager getInstance() {
        if (instance == null) {
            instance = new ProfileMediaManager(Application.getAppContext());
        }
        return instance;
    }

    /**
     * Every EntityManager operation and raw query in this class uses the database from
     * DependencyProvider.
     */
    @Override
    protected SQLiteDatabase getDB() {
        return DependencyProvider.getInstance().getDB();
    }

    /**
     * Upserts keyed on media_id, and a null argument is ignored. For an existing row only the
     * columns written by updateProfileMedia change, so local_path and the did_i_* flags keep their
     * stored values.
     */
    public void addProfileMedia(ProfileMedia media) {
        Log.d("DataManager"," addProfileMedia(ProfileMedia media) from ProfileMediaMananger:" + media);
        if (media != null) {
            ProfileMedia pM = readFirst(select().where(new Where("media_id", Is.EQUAL, media.mediaId)));
            if (pM == null) {
                Log.d("DataManager"," create(ProfileMedia) from addProfileMedia(ProfileMedia media) from ProfileMediaMananger:" + media);
                create(media);
            }
            else {
                Log.d("DataManager", " updateProfileMedia(group) old:" + pM);
                Log.d("DataManager", " updateProfileMedia(group) from addProfileMedia(ProfileMedia media) from ProfileMediaMananger:" + media);
                updateProfileMedia(media);
            }
        }
    }

    /**
     * Rewrites the listed columns on the row whose media_id matches media.mediaId.
     */
    public void updateProfileMedia(ProfileMedia media) {
        ContentValues cv = new ContentValues();
        cv.put("media_id",media.mediaId);
        cv.put("owner_id",media.ownerId);
        cv.put("content_type",media.contentType);
        cv.put("expiry",media.expiration);
        cv.put("order_by",media.orderIndex);
        cv.put("no_hearts",media.numOfHearts);
        cv.put("no_screenshots",media.numOfScreenshots);
        cv.put("no_views",media.numOfViews);
        cv.put("screenshotted_users",media.screenshottedUsers);
        cv.put("hearted_users",media.heartedUsers);
        // An empty status or media type is skipped so that the stored value is kept rather than
        // blanked.
        if(!TextUtils.isEmpty(media.mediaStatus))
            cv.put("status",media.mediaStatus);
        cv.put("permanent",media.permanent);
        if(!TextUtils.isEmpty(media.mediaType))
            cv.put("media_type",media.mediaType);

        update().where("media_id", Is.EQUAL,media.mediaId).setValues(cv).execute();
    }

    public ProfileMedia getProfileMediaByMediaId(String mediaId) {
        return  readFirst(select().where(new Where("media_id", Is.EQUAL, mediaId)));
    }

    public ProfileMedia getProfileMediaByLocalPath(String localPath) {
        return  readFirst(select().where(new Where("local_path", Is.EQUAL, localPath)));
    }

    /**
     * Matches on the given mediaId but writes media.mediaId into media_id, so it can re-key a row:
     * a row "tmp1" updated with media.mediaId "abc" ends up as "abc". Unlike the one-argument
     * version, it writes status even when empty and never writes media_type.
     */
    public void updateProfileMedia(ProfileMedia media,String mediaId) {
        ContentValues cv = new ContentValues();
        cv.put("media_id",media.mediaId);
        cv.put("owner_id",media.ownerId);
        cv.put("content_type",media.contentType);
        cv.put("expiry",media.expiration);
        cv.put("order_by",media.orderIndex);
        cv.put("no_hearts",media.numOfHearts);
        cv.put("no_screenshots",media.numOfScreenshots);
        cv.put("no_views",media.numOfViews);
        cv.put("screenshotted_users",media.screenshottedUsers);
        cv.put("hearted_users",media.heartedUsers);
        cv.put("status",media.mediaStatus);
        cv.put("permanent",media.permanent);

        update().where("media_id", Is.EQUAL,mediaId).setValues(cv).execute();
    }

    public void updateProfileMediaLocalPath(String localPath, String mediaId) {
        ContentValues cv = new ContentValues();
        cv.put("local_path",localPath);
        update().where("media_id", Is.EQUAL,mediaId).setValues(cv).execute();
    }

    /**
     * Reads the keys "ex", "ct" and "o" from the JSON. If one is missing, the exception is printed
     * and only the values read before it are written.
     */
    public void updateProfileMediaStat(String mediaId,JSONObject media) {
        ContentValues cv = new ContentValues();

        try {
            cv.put("expiry",media.getString("ex"));
            cv.put("content_type",media.getString("ct"));
            cv.put("order_by",media.getInt("o"));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        update().where("media_id", Is.EQUAL,mediaId).setValues(cv).execute();
    }

    /**
     * For a media_id not yet stored, it builds a full record, mapping content type "i" (any case)
     * to "image" and any other value to "video". For a stored one, it keeps the stored fields and
     * overwrites order, local path (from stillImage), permanent and created. Either way
     * addProfileMedia repeats the lookup and creates or updates.
     */
    public void addProfileMedia(MQTTMediaData mediaData,String ownerId) {
        ProfileMedia pM = readFirst(select().where(new Where("media_id", Is.EQUAL, mediaData.mediaId)));
        ProfileMedia media = new ProfileMedia();
        if (pM == null) {
            media.mediaId = mediaData.mediaId;
            media.ownerId = ownerId;
            media.expiration = mediaData.expiration;

            media.orderIndex = mediaData.order;
            media.localPath = mediaData.stillImage;
            media.permanent = mediaData.permanent;
            media.mediaType = mediaData.mediaType;
            media.created = mediaData.created;
            if("i".equalsIgnoreCase(mediaData.contentType))
                media.contentType = "image";
            else
                media.contentType = "video";

        }
        else {
            media = pM;
            media.orderIndex = mediaData.order;
            media.localPath = mediaData.stillImage;
            media.permanent = mediaData.permanent;
            media.created = mediaData.created;
        }
        addProfileMedia(media);
    }

    /**
     * Writes only the counters and the user lists, leaving every other column as stored.
     */
    public void updateProfileMediaStat(ProfileMedia media) {
        ContentValues cv = new ContentValues();

        cv.put("no_hearts",media.numOfHearts);
        cv.put("no_screenshots",media.numOfScreenshots);
        cv.put("no_views",media.numOfViews);
        cv.put("screenshotted_users",media.screenshottedUsers);
        cv.put("hearted_users",media.heartedUsers);

        update().where("media_id", Is.EQUAL,media.mediaId).setValues(cv).execute();
    }

    /**
     * Sets did_i_heart to the given flag, so the same call can also clear it.
     */
    public void heartProfileMedia(ProfileMedia media,boolean heart) {
        ContentValues cv = new ContentValues();
        cv.put("did_i_heart",heart);
        update().where("media_id", Is.EQUAL,media.mediaId).setValues(cv).execute();

    }

    /**
     * A null argument is ignored. This only ever sets did_i_view to true and never clears it.
     */
    public void viewProfileMedia(ProfileMedia media) {
        Log.d("ProfileActivity","coming from ProfileMediaManager....viewProfileMedia"+media);
        if(media != null) {
            ContentValues cv = new ContentValues();
            cv.put("did_i_view",true);
            update().where("media_id", Is.EQUAL,media.mediaId).setValues(cv).execute();

        }
    }

    /**
     * Returns the owner's rows whose expiry is strictly after now. With desc true, the latest
     * expiry comes first; otherwise the earliest comes first.
     */
    public ArrayList<ProfileMedia> getProfileMediaByUserId(String ownerId,boolean desc) {
        long currentTime = TimeUtil.getCurrentGMTTime()/1000;
        if(desc) {
            return readAll(
                    select().where("owner_id", Is.EQUAL, ownerId).where("expiry", Is.GREATER, currentTime).orderBy("expiry", false)
            );
        }
        else {
            return readAll(
                    select().where("owner_id", Is.EQUAL, ownerId).where("expiry", Is.GREATER, currentTime).orderBy("expiry", true)
            );
        }

    }

    /**
     * Returns every row of every owner, expired ones included, with the latest expiry first.
     */
    public ArrayList<ProfileMedia> getProfileMediasAll() {
        long currentTime = TimeUtil.getCurrentGMTTime()/1000;
        return readAll(select().orderBy("expiry", false));
    }
    /**
     * Returns unexpired rows of all owners, with the latest expiry first.
     */
    public ArrayList<ProfileMedia> getProfileMedias() {
        long currentTime = TimeUtil.getCurrentGMTTime()/1000;
        return readAll(select().where("expiry",Is.GREATER,currentTime).orderBy("expiry", false));
    }

    public void removeProfileMedia(String mediaId) {
        delete().where("media_id", Is.EQUAL,mediaId).execute();
    }

    /**
     * Deletes every row of the owner, expired or not.
     */
    public void removeUserProfileMedia(String ownerId) {
        delete().where("owner_id", Is.EQUAL,ownerId).execute();
    }

    /**
     * Returns the owner's unexpired rows in no set order.
     */
    public ArrayList<ProfileMedia> getProfileMedias(String ownerId) {
        long currentTime = TimeUtil.getCurrentGMTTime()/1000;
        return readAll(
                select().where("owner_id", Is.EQUAL, ownerId).where("expiry", Is.GREATER, currentTime)
        );

    }
    /**
     * Returns the owner's rows, expired ones included.
     */
    public ArrayList<ProfileMedia> getAllProfileMedias(String ownerId) {
        long currentTime = TimeUtil.getCurrentGMTTime()/1000;
        return readAll(
                select().where("owner_id", Is.EQUAL, ownerId)
        );

    }


    /**
     * Passes straight to SQLiteDatabase.query on the table with no grouping or having clause.
     */
    public Cursor query(@Nullable String[] projection, @Nullable String selection,
                                   @Nullable String[] selectionArgs, @Nullable String sortOrder) {
        return getDB().query("profile_media", projection, selection, selectionArgs, null, null, sortOrder);
    }

    /**
     * Returns the new row id, or -1 if SQLiteDatabase could not insert.
     */
    public long insert(ContentValues values) {
        return getDB().insert("profile_media", null, values);
    }

    /**
     * The caller must pass at least one selection argument, because selectionArgs[0] is read even
     * when logging. The array is changed in place, and the first argument is treated as a media
     * id.
     */
    public int update(ContentValues values, @Nullable String selection,
                                 @Nullable String[] selectionArgs) {
        Log.d("ProfileActivity","coming from ProfileMediaManager....update"+ values.toString());
        Log.d("ProfileActivity","coming from ProfileMediaManager....update select"+ selection);
        Log.d("ProfileActivity","coming from ProfileMediaManager....update select"+ selectionArgs[0]);
        // If a row with the given media id already exists, the row being updated is removed and the id is used as selection argument
        String mediaId = values.getAsString("media_id");
        // For example, values {media_id:"abc", local_path:"/x"} with args ["tmp1"], where "abc"
        // already exists: the "tmp1" row is deleted, args become ["abc"], and local_path is
        // written to the "abc" row. If "abc" does not exist, media_id stays in values and the
        // matched row is re-keyed.
        if(!TextUtils.isEmpty(mediaId)) {
            ProfileMedia media = getProfileMediaByMediaId(mediaId);
            if(media != null) {
                removeProfileMedia(selectionArgs[0]);
                selectionArgs[0] = mediaId;
                values.remove("media_id");

            }

            Log.d("ProfileActivity","coming from ProfileMediaManager....updated values:"+ values.toString());
            Log.d("ProfileActivity","coming from ProfileMediaManager....updated select value"+ selectionArgs[0]);
        }

        return getDB().update("profile_media", values, selection, selectionArgs);
    }

    public int delete(@Nullable String selection, @Nullable String[] selectionArgs) {
        return getDB().delete("profile_media", selection, selectionArgs);
    }

    /**
     * Selects the owner's rows that are not of media type 'profile' and are either unexpired or
     * permanent = 1, earliest expiry first. In SQL a NULL media_type fails the != test, so those
     * rows are also left out. The caller owns the returned cursor and must close it.
     */
    public Cursor getProfileMediasCursor(String ownerId) {
        SQLiteDatabase db = getDB();
        long currentTime = TimeUtil.getCurrentGMTTime()/1000;
        String query = "SELECT * FROM profile_media WHERE owner_id = ? AND media_type != 'profile' AND (expiry > "+currentTime+" OR permanent == 1) ORDER BY expiry ASC";
        Cursor cursor = db.rawQuery(query, new String[]{String.valueOf(ownerId)});
        return cursor;
    }

    /**
     * An empty cursor yields an empty list, since isAfterLast is already true after moveToFirst.
     * If an exception occurs partway, the rows converted so far are returned. The cursor is closed
     * in every case, so it cannot be reused afterwards.
     */
    public static ArrayList<ProfileMedia> getUserObjectsFromCursor(Cursor cursor) {
        ArrayList<ProfileMedia> medias = new ArrayList<>();

        try {
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                ProfileMedia media = cursorToProfileMedia(cursor);
                medias.add(media);
                cursor.moveToNext();
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        finally {
            cursor.close();
        }

        return medias;
    }

    /**
     * Maps the cursor's current row, which must be positioned on a row and hold every listed
     * column. The heart and view flags become true for any stored value above 0.
     */
    public static ProfileMedia cursorToProfileMedia(Cursor cursor){
        ProfileMedia media = new ProfileMedia();
        media.ownerId = cursor.getString(cursor.getColumnIndex("owner_id"));
        media.mediaId = cursor.getString(cursor.getColumnIndex("media_id"));
        media.contentType = cursor.getString(cursor.getColumnIndex("content_type"));
        media.mediaType = cursor.getString(cursor.getColumnIndex("media_type"));
        media.localPath = cursor.getString(cursor.getColumnIndex("local_path"));

        media.expiration = cursor.getLong(cursor.getColumnIndex("expiry"));
        media.numOfHearts = cursor.getInt(cursor.getColumnIndex("no_hearts"));
        media.numOfScreenshots = cursor.getInt(cursor.getColumnIndex("no_screenshots"));
        media.numOfViews = cursor.getInt(cursor.getColumnIndex("no_views"));
        media.orderIndex = cursor.getInt(cursor.getColumnIndex("order_by"));

        media.heartedUsers = cursor.getString(cursor.getColumnIndex("hearted_users"));
        media.screenshottedUsers = cursor.getString(cursor.getColumnIndex("screenshotted_users"));
        media.mediaStatus = cursor.getString(cursor.getColumnIndex("status"));
        media.mediaType = cursor.getString(cursor.getColumnIndex("media_type"));

        media.didIHeartIt = cursor.getInt(cursor.getColumnIndex("did_i_heart")) > 0;
        media.didIViewIt = cursor.getInt(cursor.getColumnIndex("did_i_view")) > 0;

        media.permanent = cursor.getInt(cursor.getColumnIndex("permanent"));

        return media;
    }
}
