/*
 * Stores, reads and reshapes user records. Most reads, updates and bulk inserts go through the
 * content resolver and the user provider URIs, while single-row creates and the direct suggestion
 * delete go through the droidparts EntityManager on the database from DependencyProvider. Rows
 * become User objects through cursorToUser, and User objects become ContentValues through
 * _toContentValue, so those two mappings must stay in step with the provider's columns. Incoming
 * server or mesh users pass through insertOrUpdate, which syncs profile media and social values
 * before the bulk insert. Block, contact and suggestion flags live as columns on the same rows and
 * are flipped by small targeted updates.
 */
package com.pelvonix.android.jottmessenger.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;
import android.util.Log;

import com.pelvonix.airchat.routing.model.UserData;
import com.pelvonix.android.jottmessenger.application.Application;
import com.pelvonix.android.jottmessenger.application.DependencyProvider;
import com.pelvonix.android.jottmessenger.db.providers.DAOContentProviderTranslator;
import com.pelvonix.android.jottmessenger.db.providers.DAOCursorTranslator;
import com.pelvonix.android.jottmessenger.db.providers.contracts.UserProviderContract;
import com.pelvonix.android.jottmessenger.eventbus.event.AirChatEvent;
import com.pelvonix.android.jottmessenger.model.ProfileMedia;
import com.pelvonix.android.jottmessenger.model.ProfileMediaData;
import com.pelvonix.android.jottmessenger.model.ProfileStoryDataBundle;
import com.pelvonix.android.jottmessenger.model.School;
import com.pelvonix.android.jottmessenger.model.Suggestion;
import com.pelvonix.android.jottmessenger.model.User;
import com.pelvonix.android.jottmessenger.model.mqtt.ConvertToJott;
import com.pelvonix.android.jottmessenger.util.ProfileStoryManager;
import com.pelvonix.android.jottmessenger.util.UserPrefs;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

import org.droidparts.inner.PersistUtils;
import org.droidparts.persist.sql.EntityManager;
import org.droidparts.persist.sql.stmt.Is;
import org.droidparts.util.L;

public class UserManager extends EntityManager<User> implements DAOCursorTranslator<User>, DAOContentProviderTranslator<User>
{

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
    /**
     * user_id that the no-argument provider query leaves out, so listing "all users" skips this
     * row.
     */
    private static final String JOTT_USER_ID = "1";

    /**
     * Lazily built singleton; volatile makes the double-checked locking in getInstance publish a
     * fully constructed object to other threads.
     */
    private static volatile UserManager instance;

    /**
     * Application context from getInstance, used for every ContentResolver call; it is also handed
     * to the EntityManager superclass.
     */
    private Context mContext;
    private ArrayList<User> deviceContacts;

    /**
     * Database that the inherited EntityManager methods such as create and delete run on; provider
     * calls do not use it directly.
     */
    @Override
    protected SQLiteDatabase getDB()
    {

        return DependencyProvider.getInstance().getDB();
    }

    public static UserManager getInstance()
    {
        // The first check skips the lock once the instance exists, and the second check inside the
        // lock stops two racing threads from each building one.
        if (instance == null)
        {
            synchronized (UserManager.class)
            {
                if (instance == null)
                {
                    instance = new UserManager(Application.getAppContext());
                }
            }
        }
        return instance;
    }

    private UserManager(Context context)
    {
        super(User.class, context);
        mContext = context;
        // Registers with priority 2 on the default greenrobot bus so that AirChatEvent posts reach
        // onEvent; this happens once, when the singleton is built.
        EventBus.getDefault().register(this,2);
    }

    /**
     * Reads only the first row. A null cursor gives null, but a cursor with no rows gives a new
     * User with no fields read, so callers that test for null only catch a missing cursor. The
     * cursor is closed only when a row was read.
     */
    @Override
    public User makeInstance(Cursor providerCursor)
    {
        User user = null;
        if (providerCursor != null)
        {
            user = new User();
            if (providerCursor.moveToFirst())
            {
                updateInstance(user, providerCursor);
                providerCursor.close();
            }
        }
        return user;
    }

    @Override
    public User updateInstance(User user, Cursor providerCursor)
    {
        return cursorToUser(user, providerCursor);
    }

    /**
     * Converts every row in order. A null cursor gives null rather than an empty list, and an
     * empty cursor gives an empty list.
     */
    @Override
    public List<User> makeInstanceList(Cursor providerCursor)
    {
        List<User> users = null;
        if (providerCursor != null)
        {
            users = new ArrayList<>();
            if (providerCursor.moveToFirst())
            {
                do
                {
                    users.add(updateInstance(new User(), providerCursor));
                } while (providerCursor.moveToNext());
                providerCursor.close();
            }
        }
        return users;
    }

    @Override
    public List<User> fromContentValues(ContentValues[] cvs)
    {
        return _fromContentValues(cvs);
    }

    @Override
    public User fromContentValue(ContentValues cv)
    {
        return _fromContentValue(cv);
    }

    @Override
    public ContentValues[] toContentValues(List<User> entities)
    {
        return _toContentValues(entities);
    }

    @Override
    public ContentValues toContentValue(User entity)
    {
        return _toContentValue(entity);
    }

    /* Content Provider Query */
    public Cursor getUsersFromProvider(String optionalUserId)
    {
        String[] args = new String[]{""};
        String whereClause = "";
        if (optionalUserId != null && optionalUserId.length() != 0)
        {
            whereClause = "user_id = ?";
            args[0] = optionalUserId;
        }
        else
        {
            whereClause = "user_id != ?";
            args[0] = JOTT_USER_ID;
        }

        return getUsersFromProvider(whereClause, args);
    }

    public Cursor getUsersFromProvider(String selection, String[] selectionArgs)
    {
        return getUsersFromProvider(null, selection, selectionArgs);
    }

    /**
     * A null projection asks the provider for all of its columns, and a null sort order leaves the
     * row order to the provider.
     */
    public Cursor getUsersFromProvider(String[] projection, String selection, String[] selectionArgs)
    {
        return mContext.getContentResolver().query(UserProviderContract.CONTENT_URI_USERS,
                projection,
                selection,
                selectionArgs,
                null);
    }

    /**
     * Targets one row through the single-user URI built from the local _id, so no selection is
     * needed.
     */
    public void updateUserToProviderByRowId(long rowId, ContentValues contentValues)
    {
        mContext.getContentResolver().update(UserProviderContract.CONTENT_URI_SINGLE_USER(rowId),
                contentValues,
                null,
                null);
    }

    public void updateUserToProviderByUserId(String userId, ContentValues contentValues)
    {
        updateUserToProvider(contentValues, "user_id = ?", new String[]{userId});
    }

    /**
     * A null selection updates every row behind CONTENT_URI_USERS; setBlockList and
     * setBlockedByList use this to reset a flag on all users.
     */
    public void updateUserToProvider(ContentValues contentValues, String selection, String[] selectionArgs)
    {
        mContext.getContentResolver().update(UserProviderContract.CONTENT_URI_USERS,
                contentValues,
                selection,
                selectionArgs);
    }

    public void deleteUserInProvider(String selection, String[] selectionArgs)
    {
        mContext.getContentResolver().delete(UserProviderContract.CONTENT_URI_USERS, selection, selectionArgs);
    }

    public User selectUserWithId(String userId)
    {
        return makeInstance(getUsersFromProvider(userId));
    }

    public List<User> getAllUsers()
    {
        return makeInstanceList(getUsersFromProvider(null));
    }

    /**
     * The contacts URI decides which rows count as contacts; the cursor is turned into objects and
     * closed by getUserObjectsFromCursor.
     */
    public List<User> getAllContacts()
    {
        Cursor cursor = mContext.getContentResolver().query(UserProviderContract.CONTENT_URI_USERS_CONTACTS,
                null,
                null,
                null,
                null);
        return getUserObjectsFromCursor(cursor);
    }

    /**
     * Flags are stored as integers, so "1" matches rows whose blocked column is true.
     */
    public List<User> getBlockedUsers()
    {
        String whereClause = "blocked = ?";
        String[] args = new String[]{"1"};
        return makeInstanceList(getUsersFromProvider(whereClause, args));
    }

    public List<User> getBlockedByUsers()
    {
        String whereClause = "blockedBy = ?";
        String[] args = new String[]{"1"};
        return makeInstanceList(getUsersFromProvider(whereClause, args));
    }

    /**
     * Media is synced only for users whose medias list is non-null. A null list leaves stored
     * media untouched, but an empty list removes every stored item for that user because nothing
     * ends up in receivedMediaIds. Social values are written only for the signed-in user.
     */
    private void updateUsersMeidaAndSocialInfo(List<User> users)
    {
        for (User user : users)
        {
            if (user.medias != null)
            {
                Log.d("DataManager","medias:"+user.medias.size());
                // Stored media is read before the new items are added, so the clean-up loop below
                // compares the received ids only with what existed earlier.
                ArrayList<ProfileMedia> oldMedias = ProfileMediaManager.getInstance().getProfileMediaByUserId(user.userId,false);

                HashSet<String> receivedMediaIds = new HashSet<String>();

                for (int i=0;i<user.medias.size();i++)
                {
                    ProfileMediaData mediaMeta = user.medias.get(i);
                    // Stamps the owner on the received metadata before ProfileMedia is built from
                    // it, so each stored item is tied to this user.
                    mediaMeta.ownerId = user.userId;
                    ProfileMedia media = new ProfileMedia(mediaMeta);

                    // A non-empty pre value is kept as the local path of the item.
                    if (!TextUtils.isEmpty(user.medias.get(i).pre))
                    {
                        media.localPath = user.medias.get(i).pre;
                    }
                    Log.d("DataManager","media:"+media);
                    receivedMediaIds.add(mediaMeta.mediaId);

                    ProfileMediaManager.getInstance().addProfileMedia(media);
                }

                // drop local media that the server no longer lists
                for (ProfileMedia oldMedia : oldMedias)
                {
                    if (!receivedMediaIds.contains(oldMedia.mediaId))
                    {
                        ProfileMediaManager.getInstance().removeProfileMedia(oldMedia.mediaId);
                    }
                }
            }

            // Compared case-insensitively with the signed-in user's id; social values from other
            // users are ignored.
            if (user.userId.equalsIgnoreCase(UserPrefs.getInstance().getUserId()))
            {
                                /* social network*/
                if (user.socialInfos != null)
                {
                    for (int i = 0; i < user.socialInfos.size(); i++)
                    {
                        SocialManager.getInstance().createOrupdateSocialValue(user.socialInfos.get(i).socialId, user.socialInfos.get(i).socialValue);
                    }
                }
            }
        }
    }

    /**
     * Media and social values are synced first, then all rows go to the provider in one
     * bulkInsert. The result is a one-element array holding the number of rows the provider
     * reports as inserted, not a per-row id list.
     */
    public  long[] insertOrUpdate(List<User> users)
    {
        Log.d("DataManager", "insert or update user:" + users.size());

        updateUsersMeidaAndSocialInfo(users);

        int usercount = mContext.getContentResolver().bulkInsert(UserProviderContract.CONTENT_URI_USERS, toContentValues(users));

        return new long[]{usercount};
    }

    /**
     * Same flow as insertOrUpdate, but aimed at the contacts URI, so the provider can treat these
     * rows as contacts.
     */
    public long[] insertOrUpdateContacts(List<User> users)
    {
        updateUsersMeidaAndSocialInfo(users);

        int usercount = mContext.getContentResolver().bulkInsert(UserProviderContract.CONTENT_URI_USERS_CONTACTS, toContentValues(users));

        return new long[]{usercount};
    }

    /**
     * Saves one user as a contact and returns its row id, or -1 for a null user. When oldUserId
     * names a stored pseudo user, that row is reused and every reference to the old id is moved to
     * the new one before the row is overwritten. Block flags and the nickname come from the stored
     * row, so incoming data does not reset them.
     */
    public long insertOrUpdateContact(User user)
    {
        Log.d("GifHeaderParser", "insert or update user");
        if (user == null)
        {
            return -1;
        }
        user.isUserContact = true;
        if (!TextUtils.isEmpty(user.oldUserId))
        {
            Log.d("GifHeaderParser", "updating pesudo user");
            // Block state is read from the old id's row because that is the row being kept.
            user.blocked = isUserBlocked(user.oldUserId);
            user.blockedBy = isMeBlockedByUser(user.oldUserId);
            user.id = getIdForUserId(user.oldUserId);
            if (user.id > 0)
            {
                Log.d("GifHeaderParser", "found pesudo user");

                // move everything that references the pseudo user id over to the real id
                UserPrefs.getInstance().savePseudoUserId(user.oldUserId, user.userId);
                // Each of these managers swaps the old id for the real one in its own data.
                // ConvertToJott is posted only after all of them have run.
                MessageManager.getInstance().updateUserId(user.oldUserId, user.userId);
                GroupParticipantsManager.getInstance().updateGroupParticipantUserId(user.oldUserId, user.userId);
                GroupManager.getInstance().updateGroupOwnerId(user.oldUserId, user.userId);
                UserTouchManager.getInstance().updateUserId(user.oldUserId, user.userId);
                PendingMessageManager.getInstance().updateUserId(user.oldUserId, user.userId);
                ChatManager.getInstance().updateUserId(user.oldUserId, user.userId);
                EventBus.getDefault().post(new ConvertToJott());
            }
            else
            {
                    // No row exists for the old id, so the lookup falls back to the new id, as in
                    // the branch that has no oldUserId.
                    user.id = getIdForUserId(user.userId);
            }
        }
        else
        {
            user.blocked = isUserBlocked(user.userId);
            user.blockedBy = isMeBlockedByUser(user.userId);
            user.id = getIdForUserId(user.userId);
        }
        if (user.id > 0)
        {
            // Keeps the nickname already stored for this id, since the incoming object's nickname
            // would otherwise replace it in the full overwrite below.
            if(getUserByIdWithAll(user.userId)!= null) {
                user.userNickName = getUserByIdWithAll(user.userId).userNickName;
                Log.d("onSwipeComplete", "update user:"+user);
            }
            ContentValues contentValues = toContentValues(user);
            Log.d("onSwipeComplete", "update user contentValues:"+contentValues);
            // Writes every mapped column by local row id. For a converted pseudo user this also
            // rewrites user_id on that row to the new id.
            updateUserToProviderByRowId(user.id, contentValues);
        }
        else
        {
            Log.d("onSwipeComplete", "create user:"+user);
            create(user);
        }

        return user.id;
    }

    /**
     * A null id does nothing. A known id only gets is_user_contact set. An unknown id gets a
     * placeholder row with an empty name so that the contact flag has a row to live on.
     */
    public void addContactWithId(String userId)
    {
        if(userId != null) {
            if (getIdForUserId(userId) > 0)
            {
                ContentValues values = new ContentValues();
                values.put("is_user_contact", true);
                updateUserToProviderByUserId(userId, values);
            }
            else
            {
                User user = new User();
                user.userId = userId;
                user.name = "";
                user.isUserContact = true;
                create(user);
            }
        }
    }

    public void removeContactWithId(String userId)
    {
        ContentValues values = new ContentValues();
        values.put("is_user_contact", false);
        updateUserToProviderByUserId(userId, values);
    }

    /**
     * All rows are cleared first and the listed ids are set afterwards. This order lets the list
     * replace the previous one, so anyone missing from the new list loses the flag.
     */
    public void setBlockedByList(List<String> users)
    {
        ContentValues contentValues = new ContentValues();
        contentValues.put("blockedBy", false);
        updateUserToProvider(contentValues, null, null);
        addBlockedByUsersWithIds(users, true);
    }

    public void addBlockedByUsersWithIds(List<String> users, boolean bool)
    {
        for (int i = 0; i < users.size(); i++)
        {
            addBlockedByUserWithId(users.get(i), bool);
        }
    }

    /**
     * An unknown id gets a placeholder row with blockedBy set to true. A known id gets its
     * blockedBy column set to bool.
     */
    public void addBlockedByUserWithId(String userId, boolean bool)
    {
        if (getIdForUserId(userId) <= 0)
        {
            User user = new User();
            user.userId = userId;
            user.name = "";
            user.blockedBy = true;
            create(user);
        }
        else
        {
            ContentValues contentValues = new ContentValues();
            contentValues.put("blockedBy", bool);
            updateUserToProviderByUserId(userId, contentValues);
        }
    }

    /**
     * Same clear-then-set order as setBlockedByList, here for the blocked column.
     */
    public void setBlockList(List<String> users)
    {
        ContentValues contentValues = new ContentValues();
        contentValues.put("blocked", false);
        updateUserToProvider(contentValues, null, null);
        blockUsersWithIds(users, true);
    }

    public void blockUsersWithIds(List<String> users, boolean bool)
    {
        for (int i = 0; i < users.size(); i++)
        {
            blockUserWithId(users.get(i), bool);
        }
    }

    /**
     * An unknown id gets a placeholder row with blocked set to true. A known id gets its blocked
     * column set to bool.
     */
    public void blockUserWithId(String userId, boolean bool)
    {
        if (getIdForUserId(userId) <= 0)
        {
            User user = new User();
            user.userId = userId;
            user.name = "";
            user.blocked = true;
            create(user);
        }
        else
        {
            ContentValues contentValues = new ContentValues();
            contentValues.put("blocked", bool);
            updateUserToProviderByUserId(userId, contentValues);
        }
    }

    /**
     * Works on a full User object. If no row exists, the whole object is created with blocked set
     * to true; otherwise only the blocked column is updated.
     */
    public void blockUser(User user, boolean blocked)
    {

        if (getIdForUserId(user.userId) <= 0)
        {
            user.blocked = true;
            create(user);
        }
        else
        {
            ContentValues contentValues = new ContentValues();
            contentValues.put("blocked", blocked);
            updateUserToProviderByUserId(user.userId, contentValues);
        }
    }

    /**
     * Queries only the _id column for the matching user_id and returns the first id found, or -1
     * when there is none. Callers treat any value of 0 or less as "no row yet".
     */
    public long getIdForUserId(String userId)
    {
        long[] ids = PersistUtils.readIds(getUsersFromProvider(new String[]{"_id"}, "user_id = ?", new String[]{userId}));

        return ids.length > 0 ? ids[0] : -1;
    }

    /**
     * These three helpers use selectUserWithId, so a user with no row still returns whatever value
     * a new User has for the flag, not false from the null branch.
     */
    public boolean isUserAContact(String userId)
    {
        User user = selectUserWithId(userId);
        return user != null ? user.isUserContact : false;
    }

    public boolean isUserBlocked(String userId)
    {
        User user = selectUserWithId(userId);
        return user != null ? user.blocked : false;
    }

    public boolean isMeBlockedByUser(String userId)
    {
        User user = selectUserWithId(userId);
        return user != null ? user.blockedBy : false;
    }

    public User getUserByIdWithAll(String userId)
    {
        return selectUserWithId(userId);
    }

    public String getUserProfileImageUrl(String userId)
    {
        User user = selectUserWithId(userId);
        return user != null ? user.profileImageUrl : null;
    }

    /**
     * Takes every user with a non-zero updatedTime out of the given list, which changes the
     * caller's list, and returns those users newest first. For example, updatedTime values 5, 0
     * and 9 give [9, 5], and the caller keeps only the user with 0.
     */
    private static ArrayList<User> sortUpdateTimeUser(ArrayList<User> users){

        ArrayList<User> updateUsers = new ArrayList<User>();
        for(User user : users)
        {
            Log.d("newNetworkCall", "sortUpdateTimeUser:"+user.updatedTime+" user:"+user.getProperName());
            if(user.updatedTime != 0L)
                updateUsers.add(user);
        }

        for(User u : updateUsers)
            users.remove(u);

        // newest update time first
        Collections.sort(updateUsers, new Comparator<User>() {
            @Override
            public int compare(User o1, User o2) {
                // Descending order: a larger o1.updatedTime gives -1, which puts o1 first.
                return o2.updatedTime < o1.updatedTime ? -1 : o2.updatedTime > o1.updatedTime ? 1 : 0;
            }
        });

        return updateUsers;
    }

    /**
     * Builds the directory order. Story owners come first in story order, then recently updated
     * users newest first, then users where isJottUser is true, then everyone else. For example, A
     * with a story, B updated 5, C updated 9, D a jott user and E plain give [A, C, B, D, E]. On
     * the home screen the signed-in user is added from prefs if the query missed them.
     */
    private static ArrayList<User> sortUser(ArrayList<User> users, boolean isHomeScreen){

        List<ProfileStoryDataBundle> userStories = ProfileStoryManager.getLatestProfileStories();
        HashMap<String,User> userMap = new HashMap<String, User>();
        boolean isFakeUserMe = false;//own user not in the result, added from prefs
        boolean makePrivateSorting = true;
        for(User user : users)
            userMap.put(user.userId,user);
        // Only on the home screen is the signed-in user added when missing. isFakeUserMe records
        // this so that name sorting can be switched on below.
        if(isHomeScreen && !userMap.containsKey(UserPrefs.getInstance().getUserId())) {
            isFakeUserMe = true;
            users.add(UserPrefs.getInstance().getUser());
            userMap.put(UserPrefs.getInstance().getUserId(), UserPrefs.getInstance().getUser());
        }
        ArrayList<User> sortedUser = new ArrayList<User>();
        for(ProfileStoryDataBundle story : userStories){
            if(userMap.containsKey(story.media.ownerId)){
                sortedUser.add(userMap.get(story.media.ownerId));
                // Story owners are removed from users so the later passes do not add them again.
                users.remove(userMap.get(story.media.ownerId));
                // If the signed-in user has a story, the name sort below is skipped.
                if(story.media.ownerId.equals(UserPrefs.getInstance().getUserId()))
                    makePrivateSorting = false;
            }
        }

        // This call also removes the recently updated users from users, so only users with an
        // updatedTime of 0 remain for the passes that follow.
        ArrayList<User> sortedUt = sortUpdateTimeUser(users);
        for(User user : sortedUt)
            sortedUser.add(user);

        // Only the remaining users are sorted, case-insensitively by proper name, with a
        // case-sensitive compare to break ties. In every other case they keep the cursor order.
        if(isFakeUserMe && makePrivateSorting)
        {
            Collections.sort(users, new Comparator<User>() {
                @Override
                public int compare(User o1, User o2) {
                    int res = String.CASE_INSENSITIVE_ORDER.compare(o1.getProperName(), o2.getProperName());
                    if (res == 0) {
                        res = o1.getProperName().compareTo(o2.getProperName());
                    }
                    return res;
                }
            });
        }

        for(User user : users)//add the jott users next
        {
            if(user.isJottUser())
                sortedUser.add(user);
        }
        // Jott users were added from users without being removed, so they are removed here before
        // the rest is appended.
        for(User user : sortedUser)//remove duplication
        {
            if(users.contains(user))
                users.remove(user);
        }
        for(User user : users)//add the rest one
            sortedUser.add(user);
         return sortedUser;
    }


    /**
     * The key, the signed-in user's school id and the user id are passed as selection args with no
     * selection string, so the provider reads them by position for this URI.
     */
    public ArrayList<User> searchUser(String key) {
        Cursor cursor = mContext.getContentResolver().query(UserProviderContract.CONTENT_URI_USERS_SEARCH_USER_BY_NAME,
                null,
                null,
                new String[]{key, UserPrefs.getInstance().getUser().schoolId, UserPrefs.getInstance().getUser().userId},
                null);
        return getUserObjectsFromCursor(cursor);
    }

    /**
     * The fourth arg passes isHomeScreen to the provider as the string "true" or "false". The rows
     * then go through sortUser; if the cursor was null, an empty list is returned.
     */
    public ArrayList<User> searchUserForDirectory(String name, boolean isHomeScreen) {
        Cursor cursor = mContext.getContentResolver().query(UserProviderContract.CONTENT_URI_USERS_SEARCH_USER_FOR_DIRECTORY,
                null,
                null,
                new String[]{name, UserPrefs.getInstance().getUser().schoolId, UserPrefs.getInstance().getUser().userId, isHomeScreen ? "true" : "false"},
                null);

        ArrayList<User> users = getUserObjectsFromCursor(cursor);

        ArrayList<User> sortedUsers = new ArrayList<User>();
        if(users != null){
            sortedUsers = sortUser(users, isHomeScreen);
        }
        return sortedUsers;
    }

    /**
     * Passes a null group id as the second arg. The overload below sends a real group id in that
     * position.
     */
    public ArrayList<User> searchUsersFromMySchoolAndContacts(String key)
    {
        Cursor cursor = mContext.getContentResolver().query(UserProviderContract.CONTENT_URI_USERS_SEARCH_USER_FROM_MY_SCHOOL_AND_CONTACTS,
                null,
                null,
                new String[]{key, null},
                null);
        return getUserObjectsFromCursor(cursor);
    }

    public ArrayList<User> searchUsersFromMySchoolAndContacts(String key, String groupId)
    {
        Cursor cursor = mContext.getContentResolver().query(UserProviderContract.CONTENT_URI_USERS_SEARCH_USER_FROM_MY_SCHOOL_AND_CONTACTS,
                null,
                null,
                new String[]{key, groupId},
                null);
        return getUserObjectsFromCursor(cursor);

    }

    public ArrayList<User> getUsersFromContacts()
    {
        Cursor cursor = mContext.getContentResolver().query(UserProviderContract.CONTENT_URI_USERS_FROM_CONTACTS,
                null,
                null,
                null,
                null);
        return getUserObjectsFromCursor(cursor);
    }

    public ArrayList<User> getUsersFromContactsAndSchool()
    {
        Cursor cursor = mContext.getContentResolver().query(UserProviderContract.CONTENT_URI_USERS_CONTACT_FROM_SCHOOL,
                null,
                null,
                null,
                null);
        return getUserObjectsFromCursor(cursor);
    }

    public ArrayList<User> getUsersFromContacts(String groupId)
    {
        Cursor cursor = mContext.getContentResolver().query(UserProviderContract.CONTENT_URI_USERS_CONTACT_FROM_GROUP_ID,
                null,
                null,
                new String[]{groupId},
                null);
        return getUserObjectsFromCursor(cursor);

    }

    public ArrayList<User> getAllJottUsers()
    {
        Cursor cursor = mContext.getContentResolver().query(UserProviderContract.CONTENT_URI_USERS_ALL_JOTT,
                null,
                null,
                null,
                null);
        return getUserObjectsFromCursor(cursor);

    }
    public ArrayList<User> getAllPseudoUsers()
    {
        Cursor cursor = mContext.getContentResolver().query(UserProviderContract.CONTENT_URI_USERS_ALL_PSUEDO,
                null,
                null,
                null,
                null);
        return getUserObjectsFromCursor(cursor);
    }

    /**
     * Returns one id per input user, in input order. For an existing row only name and
     * profile_image_url are updated, so flags and other columns stay as stored. For a new row the
     * three flags are looked up before create.
     */
    public long[] insertOrUpdateGroupUsers(List<User> users)
    {
        long[] ids = new long[users.size()];
        User user;
        for (int i = 0; i < ids.length; i++)
        {
            user = users.get(i);
            Log.d("search", "GroupParticipant addUsers:" + user.toString());
            user.id = getIdForUserId(user.userId);
            if (user.id > 0)
            {
                ContentValues values = new ContentValues();
                values.put("name", user.name);
                values.put("profile_image_url", user.profileImageUrl);
                updateUserToProviderByUserId(user.userId, values);
            }
            else
            {
                user.isUserContact = isUserAContact(user.userId);
                user.blocked = isUserBlocked(user.userId);
                user.blockedBy = isMeBlockedByUser(user.userId);
                create(user);
            }

            ids[i] = user.id;
        }

        return ids;
    }

    /**
     * A null cursor gives null. Any exception while reading is printed and the rows read so far
     * are returned. The finally block closes the cursor in every case, so callers must not use it
     * afterwards.
     */
    public static ArrayList<User> getUserObjectsFromCursor(Cursor cursor)
    {
        ArrayList<User> users = null;
        if (cursor != null)
        {
            users = new ArrayList<>();
            try
            {
                cursor.moveToFirst();
                while (!cursor.isAfterLast())
                {
                    User user = new User();
                    user = cursorToUser(user, cursor);
                    users.add(user);
                    cursor.moveToNext();
                }
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
            finally
            {
                cursor.close();
            }
        }
        return users;
    }

    /**
     * Keeps only the first row seen for each userId, for example rows for ids 7, 7 and 8 give two
     * users. The cursor is expected to be non-null and is closed in the finally block.
     */
    public static ArrayList<User> getUserObjectsFromCursorNoDup(Cursor cursor)
    {
        HashMap<String, String> userTable = new HashMap<String, String>();
        ArrayList<User> users = new ArrayList<User>();

        try
        {
            cursor.moveToFirst();
            while (!cursor.isAfterLast())
            {
                User user = new User();
                user = cursorToUser(user, cursor);

                if (!userTable.containsKey(user.userId))
                {
                    users.add(user);
                    userTable.put(user.userId, "");
                }
                cursor.moveToNext();
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        finally
        {
            cursor.close();
        }
        return users;
    }


    /**
     * Returns null if either argument is null. Otherwise it fills the same User object that was
     * passed in and returns it. Flag columns count as true when their integer value is greater
     * than 0.
     */
    public static User cursorToUser(User user, Cursor cursor)
    {
        if (cursor == null || user == null)
        {
            return null;
        }
        user.userId = cursor.getString(cursor.getColumnIndex("user_id"));
        user.pushToken = cursor.getString(cursor.getColumnIndex("push_token"));
        user.userName = cursor.getString(cursor.getColumnIndex("user_name"));
        user.userNickName = cursor.getString(cursor.getColumnIndex("user_nick_name"));

        user.name = cursor.getString(cursor.getColumnIndex("name"));
        user.updateNameTime = cursor.getLong(cursor.getColumnIndex("update_name_time"));
        user.birthday = cursor.getString(cursor.getColumnIndex("birth_date"));
        user.gender = cursor.getString(cursor.getColumnIndex("gender"));
        user.schoolId = cursor.getString(cursor.getColumnIndex("school_id"));
        user.updatedTime = cursor.getLong(cursor.getColumnIndex("updated_time"));
        user.updateSchoolTime = cursor.getLong(cursor.getColumnIndex("update_school_time"));
        user.groupId = cursor.getString(cursor.getColumnIndex("group_id"));
        user.status = cursor.getString(cursor.getColumnIndex("status"));
        user.profileImageUrl = cursor.getString(cursor.getColumnIndex("profile_image_url"));
        user.coverImageUrl = cursor.getString(cursor.getColumnIndex("cover_image_url"));
        user.confirmed = cursor.getInt(cursor.getColumnIndex("confirmed"));
        user.isUserContact = cursor.getInt(cursor.getColumnIndex("is_user_contact")) > 0 ? true : false;
        user.blocked = cursor.getInt(cursor.getColumnIndex("blocked")) > 0 ? true : false;
        user.blockedBy = cursor.getInt(cursor.getColumnIndex("blockedBy")) > 0 ? true : false;
        // only present in some provider queries
        int alreadyInGroupIndex = cursor.getColumnIndex("alreadyInGroup");
        if(alreadyInGroupIndex >=0)
            user.alreadyInGroup = cursor.getInt(cursor.getColumnIndex("alreadyInGroup")) > 0 ? true : false;


        return user;
    }

    /**
     * A null array gives null; otherwise the output has one User per ContentValues, in the same
     * order.
     */
    public static List<User> _fromContentValues(ContentValues[] cvs)
    {
        List<User> users = null;
        if (cvs != null)
        {
            users = new ArrayList<>();
            for (ContentValues cv : cvs)
            {
                users.add(_fromContentValue(cv));
            }
        }
        return users;
    }

    /**
     * The inverse of _toContentValue. It also reads alreadyInGroup and isSuggestion, which
     * cursorToUser does not read (cursorToUser reads alreadyInGroup only when that column exists).
     */
    public static User _fromContentValue(ContentValues cv)
    {
        User user = new User();
        user.userId = cv.getAsString("user_id");
        user.pushToken = cv.getAsString("push_token");
        user.userName = cv.getAsString("user_name");
        user.userNickName = cv.getAsString("user_nick_name");
        user.name = cv.getAsString("name");
        user.updateNameTime = cv.getAsLong("update_name_time");
        user.birthday = cv.getAsString("birth_date");
        user.gender = cv.getAsString("gender");
        user.schoolId = cv.getAsString("school_id");
        user.updatedTime = cv.getAsLong("updated_time");
        user.updateSchoolTime = cv.getAsLong("update_school_time");
        user.groupId = cv.getAsString("group_id");
        user.status = cv.getAsString("status");
        user.profileImageUrl = cv.getAsString("profile_image_url");
        user.coverImageUrl = cv.getAsString("cover_image_url");
        user.confirmed = cv.getAsInteger("confirmed");
        user.isUserContact = cv.getAsBoolean("is_user_contact");
        user.blocked = cv.getAsBoolean("blocked");
        user.blockedBy = cv.getAsBoolean("blockedBy");
        user.alreadyInGroup = cv.getAsBoolean("alreadyInGroup");
        user.isSuggestion = cv.getAsBoolean("isSuggestion");
        return user;
    }

    /**
     * A null list gives null; otherwise the array has exactly users.size() entries, in list order.
     */
    public static ContentValues[] _toContentValues(List<User> users)
    {
        ContentValues[] cvs = null;
        if (users != null)
        {
            cvs = new ContentValues[users.size()];
            int i = 0;
            for (User user : users)
            {
                cvs[i++] = _toContentValue(user);
            }
        }
        return cvs;
    }

    /**
     * Puts no _id, so the row key comes from the provider or from the URI used in the update.
     * Every mapped field is written, nulls included, so an update with this overwrites all of
     * these columns.
     */
    public static ContentValues _toContentValue(User user)
    {
        ContentValues cv = new ContentValues();
        cv.put("user_id", user.userId);
        cv.put("push_token", user.pushToken);
        cv.put("user_name", user.userName);
        cv.put("user_nick_name", user.userNickName);
        cv.put("name", user.name);
        cv.put("update_name_time", user.updateNameTime);
        cv.put("birth_date", user.birthday);
        cv.put("gender", user.gender);
        cv.put("school_id", user.schoolId);
        cv.put("updated_time", user.updatedTime);
        cv.put("update_school_time", user.updateSchoolTime);
        cv.put("group_id", user.groupId);
        cv.put("status", user.status);
        cv.put("profile_image_url", user.profileImageUrl);
        cv.put("cover_image_url", user.coverImageUrl);
        cv.put("confirmed", user.confirmed);
        cv.put("is_user_contact", user.isUserContact);
        cv.put("blocked", user.blocked);
        cv.put("blockedBy", user.blockedBy);
        cv.put("alreadyInGroup", user.alreadyInGroup);
        cv.put("isSuggestion", user.isSuggestion);
        return cv;
    }

    public void updateNickName(String userId, String userNickName)
    {
        ContentValues values = new ContentValues();
        values.put("user_nick_name", userNickName);
        updateUserToProviderByUserId(userId, values);
        Log.d("GifHeaderParser", "Save Nick Name:" + userId);
    }

    public void userLeftSchool(String userId)
    {
        ContentValues values = new ContentValues();
        // The byte[] cast picks one put overload for a plain null; without it the call with a bare
        // null would be ambiguous. The column is stored as NULL.
        values.put("school_id", (byte[]) null);
        updateUserToProviderByUserId(userId, values);
    }

    public void updateUserConfirmed(String userId, int confirmed)
    {
        ContentValues values = new ContentValues();
        values.put("confirmed", confirmed);
        updateUserToProviderByUserId(userId, values);
    }

    public void removeUserFromSchool(String userId)
    {
        ContentValues values = new ContentValues();
        values.put("confirmed", 0);
        values.put("school_id", 0);
        updateUserToProviderByUserId(userId, values);
    }

    /**
     * Converts each suggestion to a User, keeps the stored contact and blocked flags, and marks
     * the user as both a device contact and a suggestion. An existing user_id is updated with a
     * full overwrite; otherwise the row is created. The id array follows input order.
     */
    public long[] insertOrUpdateSyncedContacts(ArrayList<Suggestion> suggestions)
    {

        long[] ids = new long[suggestions.size()];
        for (int i = 0; i < ids.length; i++)
        {
            User user = new User(suggestions.get(i));
            boolean isUserContact = isUserAContact(user.userId);
            boolean isUserBlocked = isUserBlocked(user.userId);

            user.isUserContact = isUserContact;
            user.blocked = isUserBlocked;
            user.isDeviceContact = true;

            user.isSuggestion = true;


            user.id = getIdForUserId(user.userId);
            if (user.id > 0)
            {
                ContentValues values = toContentValues(user);
                updateUserToProviderByUserId(user.userId, values);
            }
            else
            {
                create(user);
            }

            ids[i] = user.id;
        }
        return ids;
    }


    public List<User> getDeviceContacts()
    {
        Cursor cursor = mContext.getContentResolver().query(UserProviderContract.CONTENT_URI_USERS_DEVICE_CONTACTS, null, null, null, null);

        return makeInstanceList(cursor);
    }

    public ArrayList<User> getUsersFromSchool(String schoolId)
    {
        Cursor cursor = mContext.getContentResolver().query(UserProviderContract.CONTENT_URI_USERS_FROM_SCHOOL,
                null,
                null,
                new String[]{schoolId, UserPrefs.getInstance().getUser().userId},
                null);

        return getUserObjectsFromCursor(cursor);
    }

    public ArrayList<User> getUsersFromMySchoolWhoAreDeviceContacts()
    {
        Cursor cursor = mContext.getContentResolver().query(UserProviderContract.CONTENT_URI_USERS_FROM_SCHOOL_DEVICE_CONTACTS,
                null,
                null,
                new String[]{UserPrefs.getInstance().getUser().schoolId, UserPrefs.getInstance().getUser().userId, "true"},
                null);

        return getUserObjectsFromCursor(cursor);
    }

    public ArrayList<User> getUsersFromMySchoolWhoAreNotDeviceContacts()
    {
        Cursor cursor = mContext.getContentResolver().query(UserProviderContract.CONTENT_URI_USERS_FROM_SCHOOL_DEVICE_CONTACTS,
                null,
                null,
                new String[]{UserPrefs.getInstance().getUser().schoolId, UserPrefs.getInstance().getUser().userId, "false"},
                null);

        return getUserObjectsFromCursor(cursor);
    }

    /**
     * The six-argument query overload is called with a null cancellation signal. Each returned row
     * is wrapped in a Suggestion, keeping the cursor order.
     */
    public ArrayList<Suggestion> getSuggestions()
    {
        ArrayList<Suggestion> suggestions = new ArrayList<Suggestion>();
        ArrayList<User> users = getUserObjectsFromCursor(mContext.getContentResolver().query(UserProviderContract.CONTENT_URI_USERS_SUGGESTIONS,
                null,
                null,
                null,
                null,
                null));

        for (User user : users)
        {
            Suggestion suggestion = new Suggestion(user);
            suggestions.add(suggestion);
        }

        return suggestions;
    }

    /**
     * Sets isSuggestion again alongside the action, so the row still matches the isSuggestion
     * filter that clearSuggestions uses.
     */
    public void setSuggestionAction(String userId, int action)
    {
        ContentValues contentValues = new ContentValues();
        contentValues.put("isSuggestion", true);
        contentValues.put("suggestion_action", action);
        updateUserToProviderByUserId(userId, contentValues);
    }

    /**
     * Deletes suggestion rows through the provider and then again through the EntityManager on the
     * same entity table, so both routes are covered.
     */
    public void clearSuggestions()
    {
        deleteUserInProvider("isSuggestion = ?", new String[]{"1"});
        delete().where("isSuggestion", Is.EQUAL, true).execute();
    }

    public ArrayList<String> getUserIdsFromASchool(String schoolId)
    {
        ArrayList<String> userIds = new ArrayList<String>();
        List<User> users = makeInstanceList(getUsersFromProvider("school_id = ?", new String[]{schoolId}));
        for (User user : users)
        {
            userIds.add(user.userId);
        }

        return userIds;
    }

    /**
     * Called by greenrobot EventBus for each posted AirChatEvent because of the registration in
     * the constructor; only type 2 is handled. The mesh node id becomes the user id, and flags are
     * reset to false before the user goes through insertOrUpdate.
     */
    public void onEvent (AirChatEvent event){
        L.i("AirChatEvent event");

        // type 2: user data received
        if (event.getType() == 2){
            L.i("user data received");

            UserData userData = event.getUserData();
            L.i("userDate - " + userData);

            User user = new User();
            user.userId = userData.getNodeId();
            L.i(userData.getNodeId());
            user.groupId = userData.getGroupId();
            L.i(userData.getGroupId());
            user.name = userData.getName();
            L.i(userData.getName());
            user.blocked = false;
            user.blockedBy = false;
            user.isUserContact = false;

            //add any new school ID to School DB
            if (userData.getSchoolId() != -1){
                user.schoolId = String.valueOf(userData.getSchoolId());
                School school = new School();
                school.schoolId = user.schoolId;
                school.name = userData.getSchoolName();
                List<School> schools = new ArrayList<School>();
                schools.add(school);
                SchoolManager.getInstance().insertOrUpdate(schools);
            }

            List<User> users = new ArrayList<User>();
            users.add(user);
            //add user to user db
            insertOrUpdate(users);
        }
    }
}
