/*
 * Creates and migrates the app's SQLite database through the droidparts helper base class. For a
 * fresh install, onCreateTables builds every entity table at its current schema, plus unique
 * indexes on the remote id columns. An existing file is brought forward by onUpgrade, whose switch
 * cases fall through so that every step after the stored version also runs. The file name is per
 * user, derived from a hash of the username, and is kept in a static field that setDbName must
 * fill before the helper is constructed.
 */
package com.pelvonix.android.jottmessenger.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.pelvonix.android.jottmessenger.application.DependencyProvider;
import com.pelvonix.android.jottmessenger.model.Chat;
import com.pelvonix.android.jottmessenger.model.Group;
import com.pelvonix.android.jottmessenger.model.GroupParticipant;
import com.pelvonix.android.jottmessenger.model.Message;
import com.pelvonix.android.jottmessenger.model.MessageDetail;
import com.pelvonix.android.jottmessenger.model.PendingMessage;
import com.pelvonix.android.jottmessenger.model.ProfileMedia;
import com.pelvonix.android.jottmessenger.model.School;
import com.pelvonix.android.jottmessenger.model.SingleDeviceContact;
import com.pelvonix.android.jottmessenger.model.SocialItem;
import com.pelvonix.android.jottmessenger.model.Sticker;
import com.pelvonix.android.jottmessenger.model.StickerPack;
import com.pelvonix.android.jottmessenger.model.TrackingStat;
import com.pelvonix.android.jottmessenger.model.User;
import com.pelvonix.android.jottmessenger.model.UserTouch;
import com.pelvonix.android.jottmessenger.model.UserVerification;

import java.util.ArrayList;

import org.droidparts.inner.ClassSpecRegistry;
import org.droidparts.inner.PersistUtils;
import org.droidparts.persist.sql.AbstractDBOpenHelper;
import org.droidparts.util.L;

public class DBOpenHelper extends AbstractDBOpenHelper {

    /**
     * Upgrade cases go up to 14, so raising this number needs a new case for the version being
     * left; otherwise that version lands in default and nothing changes.
     */
    private static final int DB_VER = 15;

    /**
     * Stays null until setDbName runs, and the constructor reads it, so the order of those calls
     * matters.
     */
    private static String dbName;

    @SuppressWarnings("unchecked")
    public DBOpenHelper(Context ctx) {
        super(ctx, getDbName(), DB_VER);
    }

    @SuppressWarnings("unchecked")
    @Override
    protected void onCreateTables(SQLiteDatabase db) {
        L.d("Creating Tables");
        // Fresh installs skip onUpgrade, so any table added in an upgrade case must also be listed
        // here.
        createTables(db, User.class, School.class, Message.class, Chat.class, GroupParticipant.class, MessageDetail.class, UserTouch.class, UserVerification.class, SingleDeviceContact.class, Sticker.class, StickerPack.class, PendingMessage.class, TrackingStat.class, Group.class, ProfileMedia.class, SocialItem.class);
        // The true flag makes each index unique on the entity's remote id.
        createIndex(db, DB.Table.USER, true, DB.Column.USER_ID);
        createIndex(db, DB.Table.GROUP, true, DB.Column.GROUP_ID);
        createIndex(db, DB.Table.SCHOOL, true, DB.Column.SCHOOL_ID);
        createIndex(db, DB.Table.CHAT, true, DB.Column.CHAT_ID);
        createIndex(db, DB.Table.STICKER, true, DB.Column.STICKER_ID);
        createIndex(db, DB.Table.STICKER_PACK, true, DB.Column.PACK_ID);
        createIndex(db, DB.Table.PROFILE_MEDIA, true, DB.Column.MEDIA_ID);
        createIndex(db, DB.Table.SOCIAL_TABLE, true, DB.Column.SOCIAL_ID);

    }

    @SuppressWarnings("unchecked")
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        L.d("dbopenhelper upgrading oldv:" + oldVersion + ",newv:" + newVersion);
        // No case breaks before 14. A database at version 9, for example, runs cases 9 through 14
        // in order and only then stops.
        switch (oldVersion) {
            case 1:
                alterMessageTable(db);
            case 2:
                L.i("execute statements for db version 3");
                createTables(db, Sticker.class, StickerPack.class);
                L.i("executed create table sticker, sticker_pack");
                createIndex(db, DB.Table.STICKER, true, DB.Column.STICKER_ID);
                L.i("executed create index sticker");
                createIndex(db, DB.Table.STICKER_PACK, true, DB.Column.PACK_ID);
                L.i("executed create index sticker_pack");
                addMissingColumns(db, Message.class);
                L.i("executed add missing columns in Message table");
            case 3:
                // a database without the sticker_pack table missed the earlier upgrade steps
                ArrayList<String> tableNames = PersistUtils.getTableNames(db);
                // A database coming through cases 1–2 already has sticker_pack, so the flag goes
                // false and nothing repeats. Only a database stored as version 3 without that
                // table redoes those steps.
                boolean isCourruptedDB = true;
                for (String tableName : tableNames) {
                    // Both names are trimmed and lowercased, so differences in case or spacing
                    // still count as a match.
                    if (tableName.trim().toLowerCase().equals(DB.Table.STICKER_PACK.toLowerCase().trim()))
                        isCourruptedDB = false;
                }
                if (isCourruptedDB) {
                    alterMessageTable(db);
                    createTables(db, Sticker.class, StickerPack.class);
                    createIndex(db, DB.Table.STICKER, true, DB.Column.STICKER_ID);
                    createIndex(db, DB.Table.STICKER_PACK, true, DB.Column.PACK_ID);
                    addMissingColumns(db, Message.class);

                }
            case 4:
                createTables(db, PendingMessage.class);
            case 5:
                // Case 6 makes the same call again, so a database starting at 5 runs it twice.
                addMissingColumns(db, Message.class, User.class);
            case 6:
                L.i("Adding missing columns");
                addMissingColumns(db, Message.class, User.class);
            case 7:
                addMissingColumns(db, SingleDeviceContact.class);
            case 8:
                createTables(db, TrackingStat.class);
            case 9:
                createTables(db, Group.class);
                createIndex(db, DB.Table.GROUP, true, DB.Column.GROUP_ID);
                addMissingColumns(db, GroupParticipant.class);
                // Renaming chat moves its index to chat2, and dropping chat2 removes it, so the
                // index is created again on the new table right after.
                alterChatTable(db);
                createIndex(db, DB.Table.CHAT, true, DB.Column.CHAT_ID);
            case 10:
                addMissingColumns(db, GroupParticipant.class, User.class);
                addMissingColumns(db, Chat.class);
            case 11:
                addMissingColumns(db, User.class);
            case 12:
                createTables(db, ProfileMedia.class, SocialItem.class);
                createIndex(db, DB.Table.PROFILE_MEDIA, true, DB.Column.MEDIA_ID);
                createIndex(db, DB.Table.SOCIAL_TABLE, true, DB.Column.SOCIAL_ID);
            case 13:
                addMissingColumns(db, User.class);
            case 14:
                addMissingColumns(db, ProfileMedia.class);
                // Default covers stored versions outside 1–14, such as 0 or anything from 15 up,
                // and leaves them untouched.
                break;
            default:
                break;
        }
    }

    /**
     * Rebuilds chat from the current Chat column specs, keeping the rows. New columns that are not
     * in the copy list get their defaults.
     */
    private void alterChatTable(SQLiteDatabase db) {

        // Every name here must exist in both the old and the rebuilt table, or the INSERT…SELECT
        // fails.
        String oldMessageColumns = "_id,chat_id,type,left_group,recent_time,muted,name,pending_image,pending_text,relay_id,section_name,seen,started,subscribed";

        L.i("execute statements for db version 2");

        ArrayList<String> statements = new ArrayList<String>();

        // rename old table
        statements.add("ALTER TABLE chat RENAME TO chat2;");

        String createTableQuery = PersistUtils.getSQLCreate(ClassSpecRegistry.getTableName(Chat.class), ClassSpecRegistry.getTableColumnSpecs(Chat.class));
        // create table again
        statements.add(createTableQuery);

        // move values from old table to new
        statements.add("INSERT INTO chat (" + oldMessageColumns + ") SELECT " + oldMessageColumns + " FROM chat2;");

        // delete old table
        statements.add("DROP TABLE chat2;");

        // The statements run in list order. The rename must come before the create, because both
        // tables share the name chat.
        executeStatements(db, statements);
    }

    /**
     * Same rename, create, copy and drop sequence as alterChatTable, applied to the message table
     * with the Message specs.
     */
    private void alterMessageTable(SQLiteDatabase db) {

        String oldMessageColumns = "_id,message_guid,message_id,text,image,image_width,image_height,sent_message_time,received_message_time,sender_user_id,group_id,relay_id,receiver_user_id,message_status,is_hearted,message_chat_id,seen,type,is_verified,school_id,user_id,expiry";


        L.i("execute statements for db version 2");

        ArrayList<String> statements = new ArrayList<String>();

        // rename old table
        statements.add("ALTER TABLE message RENAME TO message2;");

        // The INSERT below names the table message literally, so this must resolve to that name.
        String createTableQuery = PersistUtils.getSQLCreate(ClassSpecRegistry.getTableName(Message.class), ClassSpecRegistry.getTableColumnSpecs(Message.class));
        // create table again
        statements.add(createTableQuery);

        // move values from old table to new
        statements.add("INSERT INTO message (" + oldMessageColumns + ") SELECT " + oldMessageColumns + " FROM message2;");

        // delete old table
        statements.add("DROP TABLE message2;");

        executeStatements(db, statements);
    }

    public static String getDbName() {
        return dbName;
    }

    public static void setDbName(String username) {
        // The username must be non-null. A hash of -5 gives u5.db, but Math.abs(Integer.MIN_VALUE)
        // stays negative and yields a name with a minus sign.
        String newDbName = "u" + String.valueOf(Math.abs(username.hashCode())) + ".db";
        // Passing the same user again is a no-op that keeps the current helper. A new name first
        // has DependencyProvider clear its helper, and only then does the field change, so the
        // next helper opens the new file.
        if (!newDbName.equals(dbName)) {
            L.d("OldDbName: %s - NewDbName: %s", dbName, newDbName);
            DependencyProvider.clearDBOpenHelper();
            dbName = newDbName;
        }
    }
}
