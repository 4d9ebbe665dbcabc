/*
 * Keeps the signed-in user's profile, auth token, school records and many small UI and sync flags,
 * counters and timestamps in key-value storage, behind a lazily created singleton. Most accessors
 * branch on mUsingSharedPreference. When the flag is set they use the inherited read and write
 * helpers over the "jottUser" file, plus separate files for the current and previous school.
 * Otherwise they forward to the shared preference manager from ManagerFactory. The flag starts
 * false and nothing in this class assigns it, so the manager path is the one that runs. A few
 * methods (getPrevUser, getPrevSchool, getPrevPreSchool, getSharedObject, the clearPref methods,
 * the Instagram-skip flag and the air chat dialog counter) always use the local files. The
 * instance caches a User and a Token loaded on first use, and logout wipes both stores, carries a
 * few device-level values across the wipe and drops the singleton.
 */
package com.pelvonix.android.jottmessenger.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import com.pelvonix.android.jottmessenger.application.Application;
import com.pelvonix.android.jottmessenger.application.DependencyProvider;
import com.pelvonix.android.jottmessenger.controllers.ManagerFactory;
import com.pelvonix.android.jottmessenger.db.GroupParticipantsManager;
import com.pelvonix.android.jottmessenger.model.LockManifest;
import com.pelvonix.android.jottmessenger.model.School;
import com.pelvonix.android.jottmessenger.model.Token;
import com.pelvonix.android.jottmessenger.model.User;
import com.pelvonix.android.jottmessenger.model.mqtt.AbstractBasicMessage;
import com.pelvonix.android.jottmessenger.thirdparty.instagram.InstagramSession;

import org.droidparts.util.L;

/**
 * User Preferences
 */

public class UserPrefs extends AbstractPrefsManager {

	/**
	 * Name of the main preferences file, passed to the superclass constructor with the application
	 * context; the inherited helpers such as readString and writeInt work against it.
	 */
	private static final String PREFS_NAME = "jottUser";

	/**
	 * Both suggestion timestamps are stored as strings rather than longs and read back with a
	 * default of "0"; the canUpdate...Suggestions checks convert them with TimeUtil.getLongTime.
	 */
	private static final String KEY_LAST_SUGGEST_TIME = "keyLastSuggestTime";
    private static final String KEY_DEVICE_LAST_SUGGEST_TIME = "keyDeviceLastSuggestTime";

	/**
	 * Read back with a default of 5 * 60 = 300 when nothing is stored; saveMqttServiceTimeout only
	 * ever writes positive values under this key.
	 */
	private static final String KEY_MQTT_SERVICE_TIMEOUT = "keyMqttServiceTimeout";

	/**
	 * Only one of the three conditions checked by isLoggedIn; that method also needs a cached user
	 * with a non-empty id.
	 */
	private static final String KEY_LOGGED_IN = "keyLoggedIn";

	private static final String KEY_USER_ID = "keyUserId";
	private static final String KEY_USER_NAME = "keyUserName";
	private static final String KEY_NAME = "keyName";
	private static final String KEY_PUSH_TOKEN = "keyPushToken";
	private static final String KEY_SCHOOL_ID = "keySchoolId";
	/**
	 * In the local branch the user's school id lives under KEY_SCHOOL_ID, but the manager branches
	 * of saveUserSchoolId and clearUserSchoolId write this key instead.
	 */
	private static final String KEY_USER_SCHOOL_ID = "keyUserSchoolId";
	private static final String KEY_GROUP_ID = "keyGroupId";
	private static final String KEY_PROFILE_IMAGE_URL = "keyProfileImageUrl";
    private static final String KEY_COVER_IMAGE_URL = "keyCoverImageUrl";
	private static final String KEY_GROUP_COVER_IMAGE_URL = "keyGroupCoverImageUrl";
    private static final String KEY_STATUS = "keyStatus";
    private static final String KEY_CONFIRMED = "keyConfirmed";
    private static final String KEY_ACCOUNT_STATUS = "keyAccountStatus";
    private static final String KEY_LAST_UPDATED_TIME = "keyLastUpdatedTime";
    private static final String KEY_CREATED_TIME = "keyCreatedTime";
    private static final String KEY_BIRTHDAY = "keyBirthday";
    private static final String KEY_GENDER = "keyGender";
    private static final String KEY_UPDATE_BIRTHDAY_TIME = "keyUpdateBirthdayTime";
    private static final String KEY_UPDATE_NAME_TIME = "keyUpdateNameTime";
    private static final String KEY_UPDATE_SCHOOL_TIME = "keyUpdateSchoolTime";
    /**
     * Global count of pending UI updates, kept separately from the per-group counts that live
     * under "UI" + groupId keys.
     */
    private static final String KEY_UI_UPDATE_COUNT = "UIUpdateCount";

    /**
     * Used as a prefix, with the user id appended, so each user id gets its own verification flag.
     */
    private static final String KEY_HAS_SENT_VERIFICATION = "keyHasSentVerification";
    private static final String KEY_SHOULD_UPDATE_UNMUTE = "keyShouldUpdateUnMute";
    /**
     * Counter that deductUpdateUnMuteNumber never lets go below zero.
     */
    private static final String KEY_UNMUTED_GROUP_COUNT = "unMutedGroupCount";
    private static final String KEY_UPDATE_UNMUTE_GROUP_ID = "keyUpdateUnMuteGroupId";

    //Device Contacts
    private static final String KEY_DID_SYNC_CONTACTS = "keyDidSyncContacts";

	/**
	 * Only the current-school file stores the school image; savePreviousUserSchool writes no image
	 * and getPreviousUserSchool leaves profile unset.
	 */
	private static final String KEY_SCHOOL_IMAGE = "keySchoolImage";
	private static final String KEY_PROFILE_IMAGE_COUNT = "keyProfileImageCount";
    private static final String KEY_COVER_IMAGE_COUNT = "keyCoverImageCount";

	private static final String KEY_LAST_SYNC_CONTACTS_TIME = "keyLastSyncContactsTime";

	private static final String KEY_LAST_SYNC_DEVICE_CONTACTS_TIME = "keyLastSyncDeviceContactsTime";
	private static final String KEY_LAST_INVITE_SUGGEST_TIME = "keyLastInviteSuggestTime";

	private static final String KEY_SHOW_INSTRUCTIONS = "keyShowInstructions";

	private static final String KEY_LAST_SYNC_SCHOOLS_TIME = "keyLastSyncSchoolsTime";
	private static final String KEY_LAST_REFRESH_BLUETOOTH_TIME = "keyLastRefreshBlueToothTime";

	private static final String KEY_TOKEN_VALUE = "keyTokenValue";
	private static final String KEY_TOKEN_EXPIRES = "keyTokenExpires";

	/**
	 * Names of two preference files separate from the main one. A school record is written as a
	 * whole file, so clearing a school clears the file. The KEY_SCHOOL_* keys below are used
	 * inside these files; KEY_SCHOOL_ID also appears in the main file.
	 */
	private static final String PREVIOUS_SCHOOL_PREFS_NAME = "previousUserSchool";
	private static final String SCHOOL_PREFS_NAME = "userSchool";
	private static final String KEY_SCHOOL_NAME = "userSchoolName";
	private static final String KEY_SCHOOL_NICK_NAME = "userSchoolNickName";
	private static final String KEY_SCHOOL_CITY = "userSchoolCity";
	private static final String KEY_SCHOOL_STATE = "userSchoolState";
	private static final String KEY_SCHOOL_LEVELS = "userSchoolLevels";
	private static final String KEY_SCHOOL_LIMIT = "userSchoolLimit";
	private static final String KEY_SCHOOL_LOCKED = "userSchoolLocked";
	private static final String KEY_SCHOOL_ACTIVE = "userSchoolActive";
	private static final String KEY_SCHOOL_CONFIRMED_USER_COUNT = "userSchoolConfirmedUserCount";
	private static final String KEY_SCHOOL_USER_COUNT = "userSchoolUserCount";
	private static final String KEY_SCHOOL_TOPIC = "userSchoolTopic";
	/**
	 * First-time flags read with a default of true, so a user with nothing stored is treated as
	 * first-time.
	 */
	private static final String KEY_FIRST_TIME_AIR_CHAT_USER = "keyFirstTimeAirchatUser";
	private static final String KEY_FIRST_TIME_SWIP_NO = "keyFirstTimeSwipNo";
	private static final String KEY_DID_SHOW_CHANGE_HEADER = "keyDidShowChangeHeader";
    private static final String KEY_DID_SKIP_SYNC_CONTACTS = "keyDidSkipSyncContacts";
    private static final String KEY_DID_SKIP_LINK_IG = "keyDidSkipLinkIG";

    private static final String KEY_CHAT_UPDATE = "keyChatUpdate";
    private static final String KEY_UPDATE_CHAT = "keyUpdateChat";
    /**
     * The chat id is appended to this prefix to form one key per chat; see writeUpdateChats.
     */
    private static final String KEY_UPDATE_CHAT_PREFIX = "updateChat";

    private static final String KEY_AIR_CHAT_DIALOG_SHOWN_TIME = "keyAirChatDialogShownTime";
    private static final String KEY_AIR_CHAT_DIALOG = "keyAirChatDialog";
    private static final String KEY_CONNECTION_LOSS_SHOW_TIME = "keyConnectionLostShownTime";

    private static final String KEY_DID_SHOW_FIRST_IGNORE_CONTACT_CONFIRMATION = "keyDidShowFirstIgnoreContactConfirmation";

    /**
     * Key prefix for pseudo-to-real user id mappings: "pesudo-" followed by the pseudo id holds
     * the real user id.
     */
    private static final String KEY_PESUDO_PREFIX = "pesudo-";

    /**
     * Stored as an int, where 0 means hidden; a missing value reads as 1, which is not hidden.
     */
    private static final String KEY_AIRCHAT_HIDDEN_STATUS = "keyIsAirChatHidden";

    private static final String KEY_MUTE_TIME_STAMP = "keyMuteTimeStamp";

	/**
	 * Lock manifest fields, all written together by the local branch of saveLockManifest; three
	 * are strings and five are counts.
	 */
	private static final String KEY_USERS_REQUIRED_COUNT = "usersRequiredCount";
	private static final String KEY_PROFILES_REQUIRED_COUNT = "profilesRequiredCount";
	private static final String KEY_VOTES_REQUIRED_COUNT = "votesRequiredCount";
	private static final String KEY_TITLE_1 = "title1";
	private static final String KEY_TITLE_2 = "title2";
	private static final String KEY_SUBTITLE_1 = "subtitle1";
	private static final String KEY_SUBTITLE_2 = "subtitle2";
	private static final String KEY_VOTE_COUNT = "voteCount";
	private static final String KEY_USER_COUNT = "userCount";
	private static final String KEY_SQUAD_BTN = "squadBtn";
	private static final String KEY_PROFILE_BTN = "profileBtn";

    /**
     * These four FTUE flags are read before the wipe in logout and written back afterwards, so
     * they survive signing out.
     */
    private static final String KEY_FTUE_TIMER_SET = "keyFTUETimerSet";
	private static final String KEY_FTUE_TIMED_TEXT = "keyFTUETimedText";
	private static final String KEY_FTUE_TIMED_VIDEO = "keyFTUETimedVideo";
	private static final String KEY_FTUE_TIMED_PHOTO = "keyFTUETimedPhoto";

	/**
	 * Compared against 2 in shouldShowSwiperSwitch.
	 */
	private static final String KEY_SWIPER_SWITCH_COUNT = "keySwiperSwitchCount";

	/**
	 * Timestamp of the last sticker pack sync; shouldUpdateStickerPacks treats anything older than
	 * an hour as due.
	 */
	private static final String KEY_LAST_SYNC_STICKER_PACKS_TIME = "keyUpdateStickerPacksTime";
    private static final String KEY_UPDATE_MASCOT = "keyUpdateMascot";

	private static final String KEY_FRIENDS_SUGGEST_LAST_NETFETCH_TIME = "keyFriendSuggestLastNetFetchTime";
	private static final String KEY_UPLOAD_STORY_PREFIX = "uploadStory";
    private static final String KEY_INVITE_TIME = "keyInviteTime";

    /**
     * 24 * 60 * 60 * 1000 = 86,400,000 ms, computed in int arithmetic, well under
     * Integer.MAX_VALUE (2,147,483,647), and then widened to long.
     */
    private static final long UPDATE_INTERVAL_ONE_DAY = 24 * 60 * 60 * 1000;

	/**
	 * Captured once at class initialisation. Whatever Application.getAppContext returns at that
	 * moment is used by every preference file lookup and Instagram session for the life of the
	 * process.
	 */
	private static Context context = Application.getAppContext();

	/**
	 * Chooses between the inherited local files (true) and the shared preference manager (false)
	 * in nearly every accessor. It is private, starts false and is never assigned here.
	 */
	private static boolean mUsingSharedPreference = false;

	/**
	 * Cached profile: null until getUser loads it, reset to null by the constructor when not
	 * logged in and by logout, and replaced by saveUserInfo.
	 */
	private User user;
	/**
	 * Cached token, loaded lazily by getToken, replaced by saveToken and dropped by logout.
	 */
	private Token token;

	/**
	 * volatile so that the double-checked locking in getInstance hands other threads a fully
	 * constructed instance.
	 */
	private static volatile UserPrefs _instance;
	/**
	 * Double-checked locking: an unsynchronised fast path, then a recheck under the class lock so
	 * racing threads build only one instance. Because logout sets _instance back to null, the next
	 * call constructs a fresh instance that reloads the user from storage.
	 */
	public static UserPrefs getInstance() {
		if(null == _instance) {
			synchronized(UserPrefs.class) {
				if(null == _instance) {
					_instance = new UserPrefs();
				}
			}
		}
		return _instance;
	}

	/**
	 * Constructor
	 */
	private UserPrefs() {
		// The superclass must be set up first, because getUser on the next line reads through it
		// in the local branch.
		super(context, PREFS_NAME);
		// Fills the cache from storage so that isLoggedIn, which inspects the cached user's id,
		// has something to check.
		getUser();
		// When not logged in, the default-filled user just built is discarded and the cache is
		// null again; a later getUser builds another on demand.
		if (!isLoggedIn()) {
			user = null;
		}
	}

	/**
	 * Sets the logged-in flag. It is called only from saveUserInfo, after the profile fields are
	 * written.
	 */
	private void login() {
        if (mUsingSharedPreference) {
            writeBoolean(KEY_LOGGED_IN, true);
        } else {
            ManagerFactory.getSharedContext().getSharedPreferenceManager().login();
        }
	}

    public void saveUser(User user) {
        // Users rejected by User.isValidUser are ignored entirely: no id, no profile and no login
        // flag is written.
        if (!User.isValidUser(user)) {
            return;
        }
        if (mUsingSharedPreference) {
            // The user id is stored here because saveUserInfo does not write it, so a caller that
            // goes straight to saveUserInfo keeps whatever id was stored before.
            writeString(KEY_USER_ID, user.userId);
        } else {
            ManagerFactory.getSharedContext().getSharedPreferenceManager().insertOrUpdateSharedPreference(KEY_USER_ID, user.userId);
        }

        // Writing the profile also marks the session logged in and caches the object, so after a
        // valid saveUser, isLoggedIn can be true as long as the id is non-empty.
        saveUserInfo(user);
    }

	public void saveLockManifest(LockManifest lockManifest) {
		// A null manifest is ignored and the previously stored values stay.
		if (lockManifest == null) {
			return;
		}

		if (mUsingSharedPreference) {
			writeString(KEY_TITLE_1, lockManifest.title1);
			writeString(KEY_TITLE_2, lockManifest.title2);
			writeString(KEY_SUBTITLE_1, lockManifest.subtitle1);
			writeString(KEY_SUBTITLE_2, lockManifest.subtitle2);
			writeString(KEY_SQUAD_BTN, lockManifest.squadBtn);
			writeString(KEY_PROFILE_BTN, lockManifest.profileBtn);
			writeInt(KEY_USERS_REQUIRED_COUNT, lockManifest.usersRequiredCount);
			writeInt(KEY_PROFILES_REQUIRED_COUNT, lockManifest.profilesRequiredCount);
			writeInt(KEY_VOTES_REQUIRED_COUNT, lockManifest.votesRequiredCount);
			writeInt(KEY_USER_COUNT, lockManifest.userCount);
			writeInt(KEY_VOTE_COUNT, lockManifest.voteCount);
		} else {
			ManagerFactory.getSharedContext().getSharedPreferenceManager().saveLockManifest(lockManifest);
		}
	}

	/**
	 * Returns "" when nothing is stored under the title key.
	 */
	public String getLockManifestTitle2() {
		return mUsingSharedPreference
				? readString(KEY_TITLE_2, "")
				: ManagerFactory.getSharedContext().getSharedPreferenceManager().getStringValue(KEY_TITLE_2, "");
	}
	
	public String getLockManifestSubTitle2() {
		return mUsingSharedPreference
				? readString(KEY_SUBTITLE_2, "")
				: ManagerFactory.getSharedContext().getSharedPreferenceManager().getStringValue(KEY_SUBTITLE_2, "");
	}

    public String getLockManifestSquadBtn() {
        return mUsingSharedPreference
                ? readString(KEY_SQUAD_BTN, "")
                : ManagerFactory.getSharedContext().getSharedPreferenceManager().getStringValue(KEY_SQUAD_BTN, "");
    }

	/**
	 * Save User Information to preferences
	 */
	public void saveUserInfo(User user) {
        // Writes every profile field except userId. The user must be non-null: the local branch
        // dereferences it, and the login flag and cache are set from it afterwards.
        if (mUsingSharedPreference) {
            writeString(KEY_PUSH_TOKEN, user.pushToken);
            writeString(KEY_NAME, user.name);
            writeString(KEY_USER_NAME, user.userName);
            writeLong(KEY_UPDATE_NAME_TIME, user.updateNameTime);
            writeString(KEY_BIRTHDAY, user.birthday);
            writeString(KEY_GENDER, user.gender);
            writeString(KEY_SCHOOL_ID, user.schoolId);
            writeLong(KEY_UPDATE_SCHOOL_TIME, user.updateSchoolTime);
            writeLong(KEY_UPDATE_BIRTHDAY_TIME, user.updateBirthdayTime);
            writeString(KEY_GROUP_ID, user.groupId);
            writeString(KEY_STATUS, user.status);
            writeString(KEY_PROFILE_IMAGE_URL, user.profileImageUrl);
            writeString(KEY_COVER_IMAGE_URL, user.coverImageUrl);
            writeInt(KEY_CONFIRMED, user.confirmed);
            writeInt(KEY_ACCOUNT_STATUS, user.accountStatus);
            writeString(KEY_LAST_UPDATED_TIME, user.lastUpdatedTime);
            writeString(KEY_CREATED_TIME, user.createdTime);
            writeInt(KEY_PROFILE_IMAGE_COUNT, user.profileImageCount);
            writeInt(KEY_COVER_IMAGE_COUNT, user.coverImageCount);
        } else {
            ManagerFactory.getSharedContext().getSharedPreferenceManager().saveUserInfo(user);
        }

		// The login flag is set only after the profile is written. The cache then holds the very
		// object passed in, so later changes the caller makes to it show through getUser.
		login();
		this.user = user;
	}

	/**
	 * Save Token to preferences
	 */
	public void saveToken(Token token) {
		// The cache is updated before storage, so getToken returns the new value at once. In the
		// local branch the token must be non-null.
		this.token = token;
        if (mUsingSharedPreference) {
            writeString(KEY_TOKEN_VALUE, token.value);
            writeLong(KEY_TOKEN_EXPIRES, token.expires);
        } else {
            ManagerFactory.getSharedContext().getSharedPreferenceManager().saveToken(token);
        }

	}

	/**
	 * Save Show instructions
	 */
	public void setNotToShowInstructions(boolean notToShowInstructions) {
		// The argument is stored unchanged under the key that getShowInstructions reads. Passing
		// true makes getShowInstructions return true, and passing false makes it return false.
		if (mUsingSharedPreference) {
			writeBoolean(KEY_SHOW_INSTRUCTIONS, notToShowInstructions);
		} else {
			// The manager branch stores booleans as the strings "true" and "false" via
			// Boolean.toString and reads them back with getBooleanValue; the same pattern is used
			// by every boolean setter below.
			ManagerFactory.getSharedContext().getSharedPreferenceManager().insertOrUpdateSharedPreference(KEY_SHOW_INSTRUCTIONS, Boolean.toString(notToShowInstructions));
		}
	}

	/**
	 * Get Show instructions
	 *
	 * @return
	 */
	public boolean getShowInstructions() {
		// Returns true until a value has been stored.
		return mUsingSharedPreference
				? readBoolean(KEY_SHOW_INSTRUCTIONS, true)
				: ManagerFactory.getSharedContext().getSharedPreferenceManager().getBooleanValue(KEY_SHOW_INSTRUCTIONS, true);
	}

	/**
	 * Set user is first time to use airchat.
	 */
	public void setFirstTimeUseAirChat(boolean firstTime){
		if (mUsingSharedPreference) {
			writeBoolean(KEY_FIRST_TIME_AIR_CHAT_USER, firstTime);
		} else {
			ManagerFactory.getSharedContext().getSharedPreferenceManager().insertOrUpdateSharedPreference(KEY_FIRST_TIME_AIR_CHAT_USER, Boolean.toString(firstTime));
		}
	}

	/**
	 * Get First time to use airchat, user should see schoolmate header,
	 * or anyone header
	 * @return
	 */
	public boolean getFirstTimeUseAirChat() {
		// Returns true until setFirstTimeUseAirChat stores a value.
		return mUsingSharedPreference
				? readBoolean(KEY_FIRST_TIME_AIR_CHAT_USER, true)
				: ManagerFactory.getSharedContext().getSharedPreferenceManager().getBooleanValue(KEY_FIRST_TIME_AIR_CHAT_USER, true);
	}

	public void setFirstTimeSwipSchoolMateNo(boolean firstTime) {
		if (mUsingSharedPreference) {
			writeBoolean(KEY_FIRST_TIME_SWIP_NO, firstTime);
		} else {
			ManagerFactory.getSharedContext().getSharedPreferenceManager().insertOrUpdateSharedPreference(KEY_FIRST_TIME_SWIP_NO, Boolean.toString(firstTime));
		}
	}

	/**
	 * Returns true until setFirstTimeSwipSchoolMateNo stores a value.
	 */
	public boolean getFirstTimeSwipSchoolMateNo() {
		return mUsingSharedPreference
				? readBoolean(KEY_FIRST_TIME_SWIP_NO, true)
				: ManagerFactory.getSharedContext().getSharedPreferenceManager().getBooleanValue(KEY_FIRST_TIME_SWIP_NO, true);
	}

	/**
	 * Airchat hidden status: 0 = hide. 1 = show
	 */
	public void saveAirChatHiddenStatus(int status) {
		// 0 hides air chat; isAirChatHidden also hides it on older Android versions whatever is
		// stored here.
		if (mUsingSharedPreference) {
			writeInt(KEY_AIRCHAT_HIDDEN_STATUS, status);
		} else {
			ManagerFactory.getSharedContext().getSharedPreferenceManager().insertOrUpdateSharedPreference(KEY_AIRCHAT_HIDDEN_STATUS, Integer.toString(status));
		}
	}

	/**
	 * Save Profile Image Url
	 *
	 * @param profileImageUrl
	 */
	public void saveProfileImageUrl(String profileImageUrl) {
		if (mUsingSharedPreference) {
			writeString(KEY_PROFILE_IMAGE_URL, profileImageUrl);
		} else {
			ManagerFactory.getSharedContext().getSharedPreferenceManager().insertOrUpdateSharedPreference(KEY_PROFILE_IMAGE_URL, profileImageUrl);
		}

		// The cache is updated only if a user is already loaded; otherwise the next getUser reads
		// the new URL from storage.
		if (user != null) {
			user.profileImageUrl = profileImageUrl;
		}
	}

    /**
     * Save Cover Image Url
     *
     * @param coverImageUrl
     */
	public void saveCoverImageUrl(String coverImageUrl) {
        if (mUsingSharedPreference) {
            writeString(KEY_COVER_IMAGE_URL, coverImageUrl);
        } else {
            ManagerFactory.getSharedContext().getSharedPreferenceManager().insertOrUpdateSharedPreference(KEY_COVER_IMAGE_URL, coverImageUrl);
        }
		// Same rule as the profile image: storage always, cache only when loaded.
		if (user != null) {
			user.coverImageUrl = coverImageUrl;
		}
	}

	/**
	 * Update User Name
	 *
	 * @param userName
	 */
	public void saveUserName(String userName) {
		// Only storage is written; the cached User object keeps its previous userName.
		if (mUsingSharedPreference) {
			writeString(KEY_USER_NAME, userName);
		} else {
			ManagerFactory.getSharedContext().getSharedPreferenceManager().insertOrUpdateSharedPreference(KEY_USER_NAME, userName);
		}
	}

    /**
     * Update userSchoolId
     *
     * @param schoolId
     */
	public void saveUserSchoolId(String schoolId) {
        if (mUsingSharedPreference) {
            writeString(KEY_SCHOOL_ID, schoolId);
        } else {
            ManagerFactory.getSharedContext().getSharedPreferenceManager().insertOrUpdateSharedPreference(KEY_USER_SCHOOL_ID, schoolId);
        }
        // The cache follows the new id whichever branch wrote it.
        if (user != null) {
            user.schoolId = schoolId;
        }
	}

	/**
	 * Clear UserSchoolId
	 */
	public void clearUserSchoolId() {
        if (mUsingSharedPreference) {
            // "0" is the no-school value; canChangeSchool treats a user whose school id is "0" as
            // free to change school.
            writeString(KEY_SCHOOL_ID, "0");
        } else {
            ManagerFactory.getSharedContext().getSharedPreferenceManager().insertOrUpdateSharedPreference(KEY_USER_SCHOOL_ID, "0");
        }
        if(user != null) {
            user.schoolId = "0";
        }
        // Leaving a school also resets the confirmation to 0, in storage and in the cached user.
        saveUserConfirmed(0);
	}

    /**
     * Save User's School
     *
     * @param school
     */
    public void saveUserSchool(School school) {
        // The local branch writes the whole school record into the separate userSchool file
        // through one editor. The school must be non-null, since its fields are read in both
        // branches.
        if (mUsingSharedPreference) {
            SharedPreferences pref = context.getSharedPreferences(SCHOOL_PREFS_NAME, Context.MODE_PRIVATE);
            SharedPreferences.Editor e = pref.edit();
            e.putString(KEY_SCHOOL_ID, school.schoolId);
            e.putString(KEY_SCHOOL_LEVELS, school.levels);
            e.putString(KEY_SCHOOL_NAME, school.name);
            e.putString(KEY_SCHOOL_NICK_NAME, school.nickname);
            e.putString(KEY_SCHOOL_CITY, school.city);
            e.putString(KEY_SCHOOL_STATE, school.state);
            e.putInt(KEY_SCHOOL_LIMIT, school.limit);
            e.putInt(KEY_SCHOOL_LOCKED, school.locked);
            e.putInt(KEY_SCHOOL_ACTIVE, school.active);
            e.putInt(KEY_SCHOOL_CONFIRMED_USER_COUNT, school.confirmedUserCount);
            e.putInt(KEY_SCHOOL_USER_COUNT, school.userCount);
            e.putString(KEY_SCHOOL_TOPIC, school.topic);
            e.putString(KEY_SCHOOL_IMAGE, school.profile);
            // Called before commit, but it writes the id into the main file through the inherited
            // helper and updates the cache, so it does not depend on this editor's pending
            // changes.
            saveUserSchoolId(school.schoolId);
            // commit writes synchronously, so the school record is on disk when this method
            // returns.
            e.commit();
        } else {
            ManagerFactory.getSharedContext().getSharedPreferenceManager().saveUserSchool(school);
            // The manager branch updates the cache here because saveUserSchoolId is not called on
            // this path.
            if (user != null) {
                user.schoolId = school.schoolId;
            }
        }
    }

    /**
     * Clear User's School
     */
    public void clearUserSchool() {
        // The local branch empties the school file and then resets the school id to "0" and the
        // confirmation to 0. The manager branch only calls the manager and leaves the cached user
        // unchanged.
        if (mUsingSharedPreference) {
            SharedPreferences pref = context.getSharedPreferences(SCHOOL_PREFS_NAME, Context.MODE_PRIVATE);
            pref.edit().clear().commit();
            clearUserSchoolId();
        } else {
            ManagerFactory.getSharedContext().getSharedPreferenceManager().clearUserSchool();
        }
    }

    public void savePreviousUserSchool(School school) {
        // A null school is ignored. The record has the same layout as the current school but
        // without the school image.
        if(school != null) {
            if (mUsingSharedPreference) {
                SharedPreferences pref = context.getSharedPreferences(PREVIOUS_SCHOOL_PREFS_NAME, Context.MODE_PRIVATE);
                SharedPreferences.Editor e = pref.edit();
                e.putString(KEY_SCHOOL_ID, school.schoolId);
                e.putString(KEY_SCHOOL_LEVELS, school.levels);
                e.putString(KEY_SCHOOL_NAME, school.name);
                e.putString(KEY_SCHOOL_NICK_NAME, school.nickname);
                e.putString(KEY_SCHOOL_CITY, school.city);
                e.putString(KEY_SCHOOL_STATE, school.state);
                e.putInt(KEY_SCHOOL_LIMIT, school.limit);
                e.putInt(KEY_SCHOOL_LOCKED, school.locked);
                e.putInt(KEY_SCHOOL_ACTIVE, school.active);
                e.putInt(KEY_SCHOOL_CONFIRMED_USER_COUNT, school.confirmedUserCount);
                e.putInt(KEY_SCHOOL_USER_COUNT, school.userCount);
                e.putString(KEY_SCHOOL_TOPIC, school.topic);
                e.commit();
            } else {
                ManagerFactory.getSharedContext().getSharedPreferenceManager().savePreviousUserSchool(school);
            }
        }
    }

    public void clearPreviousUserSchool() {
        // Empties the previous-school file in the local branch; the manager branch delegates
        // entirely.
        if (mUsingSharedPreference) {
            SharedPreferences pref = context.getSharedPreferences(PREVIOUS_SCHOOL_PREFS_NAME, Context.MODE_PRIVATE);
            pref.edit().clear().commit();
        } else {
            ManagerFactory.getSharedContext().getSharedPreferenceManager().clearPreviousSchool();
        }
    }

	public School getUserSchool() {
        School school;
        // The local branch always returns a new School, filled with "" and 0 for anything missing,
        // never null; the manager branch returns whatever the manager gives back.
        if (mUsingSharedPreference) {
            school = new School();
            SharedPreferences pref = context.getSharedPreferences(SCHOOL_PREFS_NAME, Context.MODE_PRIVATE);
            school.schoolId = pref.getString(KEY_SCHOOL_ID, "");
            school.levels = pref.getString(KEY_SCHOOL_LEVELS, "");
            school.name = pref.getString(KEY_SCHOOL_NAME, "");
            school.nickname = pref.getString(KEY_SCHOOL_NICK_NAME, "");
            school.city = pref.getString(KEY_SCHOOL_CITY, "");
            school.state = pref.getString(KEY_SCHOOL_STATE, "");
            school.limit = pref.getInt(KEY_SCHOOL_LIMIT, 0);
            school.locked = pref.getInt(KEY_SCHOOL_LOCKED, 0);
            school.active = pref.getInt(KEY_SCHOOL_ACTIVE, 0);
            school.confirmedUserCount = pref.getInt(KEY_SCHOOL_CONFIRMED_USER_COUNT, 0);
            school.userCount = pref.getInt(KEY_SCHOOL_USER_COUNT, 0);
            school.topic = pref.getString(KEY_SCHOOL_TOPIC, "");
            school.profile = pref.getString(KEY_SCHOOL_IMAGE, "");
        } else {
            school = ManagerFactory.getSharedContext().getSharedPreferenceManager().getUserSchool();
        }
        return school;
	}

	public School getPreviousUserSchool() {
        School school;
        // Same as getUserSchool but read from the previous-school file, and without the school
        // image.
        if (mUsingSharedPreference) {
            school = new School();
            SharedPreferences pref = context.getSharedPreferences(PREVIOUS_SCHOOL_PREFS_NAME, Context.MODE_PRIVATE);
            school.schoolId = pref.getString(KEY_SCHOOL_ID, "");
            school.levels = pref.getString(KEY_SCHOOL_LEVELS, "");
            school.name = pref.getString(KEY_SCHOOL_NAME, "");
            school.nickname = pref.getString(KEY_SCHOOL_NICK_NAME, "");
            school.city = pref.getString(KEY_SCHOOL_CITY, "");
            school.state = pref.getString(KEY_SCHOOL_STATE, "");
            school.limit = pref.getInt(KEY_SCHOOL_LIMIT, 0);
            school.locked = pref.getInt(KEY_SCHOOL_LOCKED, 0);
            school.active = pref.getInt(KEY_SCHOOL_ACTIVE, 0);
            school.confirmedUserCount = pref.getInt(KEY_SCHOOL_CONFIRMED_USER_COUNT, 0);
            school.userCount = pref.getInt(KEY_SCHOOL_USER_COUNT, 0);
            school.topic = pref.getString(KEY_SCHOOL_TOPIC, "");
        } else {
            school = ManagerFactory.getSharedContext().getSharedPreferenceManager().getPreviousUserSchool();
        }
        return school;
    }

	/**
	 * Get User Name
	 *
	 * @return
	 */
	public String getUserName() {
		// Reads storage rather than the cache, returning "" when nothing is stored.
		return mUsingSharedPreference
				? readString(KEY_USER_NAME, "")
				: ManagerFactory.getSharedContext().getSharedPreferenceManager().getStringValue(KEY_USER_NAME, "");
	}

	/**
	 * Get Name
	 *
	 * @return
	 */
	public String getName() {
		return mUsingSharedPreference
				? readString(KEY_NAME, "")
				: ManagerFactory.getSharedContext().getSharedPreferenceManager().getStringValue(KEY_NAME, "");
	}
	
	/**
	 * Get User Id
	 *
	 * @return
	 */
	public String getUserId() {
		// Returns "" when no user id has been stored.
		return mUsingSharedPreference
				? readString(KEY_USER_ID, "")
				: ManagerFactory.getSharedContext().getSharedPreferenceManager().getStringValue(KEY_USER_ID, "");
	}

    public String getLastSuggestTime() {
        // Returns the string "0" when nothing is stored, which canUpdateUserSuggestions converts
        // with TimeUtil.getLongTime.
        return mUsingSharedPreference
                ? readString(KEY_LAST_SUGGEST_TIME, "0")
                : ManagerFactory.getSharedContext().getSharedPreferenceManager().getStringValue(KEY_LAST_SUGGEST_TIME, "0");
    }

    public String getDeviceLastSuggestTime() {
        return mUsingSharedPreference
                ? readString(KEY_DEVICE_LAST_SUGGEST_TIME, "0")
                : ManagerFactory.getSharedContext().getSharedPreferenceManager().getStringValue(KEY_DEVICE_LAST_SUGGEST_TIME, "0");
    }

    public int getMqttServiceTimeout() {
        // Returns 300 when no positive timeout has been saved.
        return mUsingSharedPreference
                ? readInt(KEY_MQTT_SERVICE_TIMEOUT, 5 * 60)
                : ManagerFactory.getSharedContext().getSharedPreferenceManager().getIntegerValue(KEY_MQTT_SERVICE_TIMEOUT, 5 * 60);
    }

	/**
	 * Get stored User Details
	 *
	 * @return
	 */
	public User getUser() {
        // Lazily builds a User filled from storage. After logout, or after a not-logged-in
        // construction, it returns a default-filled user rather than null. This makes the cache
        // non-null, but isLoggedIn still needs the stored flag and a non-empty id.
        if(user == null) {
            user = new User();
            initUser(user);
        }
		return user;
	}

    public String getUserStatus() {
        // Reads the stored status directly, not the cached user's status.
        return mUsingSharedPreference
                ? readString(KEY_STATUS, "")
                : ManagerFactory.getSharedContext().getSharedPreferenceManager().getStringValue(KEY_STATUS, "");
    }

	/**
	 * Get stored Token
	 *
	 * @return
	 */
	public String getToken() {
        // Loaded once from storage and cached. Only the value string is returned: "" when nothing
        // is stored, or the saved token's value after saveToken.
        if(token == null) {
            token = new Token();
            initToken(token);
        }
		return token.value;
	}

	public boolean isAirChatHidden() {
		// A missing value reads as 1, so air chat counts as shown until a 0 is saved.
		int hidePref = mUsingSharedPreference
				? readInt(KEY_AIRCHAT_HIDDEN_STATUS, 1)
				: ManagerFactory.getSharedContext().getSharedPreferenceManager().getIntegerValue(KEY_AIRCHAT_HIDDEN_STATUS, 1);
		// Also hidden on any device below KitKat (API 19), whatever is stored. For example, stored
		// 1 on API 18 gives true, and stored 1 on API 21 gives false.
		return hidePref == 0 || Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.KITKAT;
	}

    private void initUser(User user) {
        // Missing strings become "" and missing numbers become 0, so the returned user always has
        // non-null string fields in this branch.
        if (mUsingSharedPreference) {
            user.userId = readString(KEY_USER_ID, "");
            user.pushToken = readString(KEY_PUSH_TOKEN, "");
            user.userName = readString(KEY_USER_NAME, "");
            user.name = readString(KEY_NAME, "");
            user.updateNameTime = readLong(KEY_UPDATE_NAME_TIME, 0);
            user.updateBirthdayTime = readLong(KEY_UPDATE_BIRTHDAY_TIME, 0);
            user.birthday = readString(KEY_BIRTHDAY, "");
            user.gender = readString(KEY_GENDER, "");
            user.schoolId = readString(KEY_SCHOOL_ID, "");
            user.updateSchoolTime = readLong(KEY_UPDATE_SCHOOL_TIME, 0);
            user.groupId = readString(KEY_GROUP_ID, "");
            user.status = readString(KEY_STATUS, "");
            user.profileImageUrl = readString(KEY_PROFILE_IMAGE_URL, "");
            user.coverImageUrl = readString(KEY_COVER_IMAGE_URL, "");
            user.confirmed = readInt(KEY_CONFIRMED, 0);
            user.accountStatus = readInt(KEY_ACCOUNT_STATUS, 0);
            user.lastUpdatedTime = readString(KEY_LAST_UPDATED_TIME, "");
            user.createdTime = readString(KEY_CREATED_TIME, "");
            user.profileImageCount = readInt(KEY_PROFILE_IMAGE_COUNT, 0);
            user.coverImageCount = readInt(KEY_COVER_IMAGE_COUNT, 0);
        } else {
            ManagerFactory.getSharedContext().getSharedPreferenceManager().initUser(user);
        }

    }

    private void initToken(Token token) {
        // Missing values become "" for the token and 0 for the expiry, so getToken returns ""
        // before any token is saved.
        if (mUsingSharedPreference) {
            token.value = readString(KEY_TOKEN_VALUE, "");
            token.expires = readLong(KEY_TOKEN_EXPIRES, 0);
        } else {
            token.value = ManagerFactory.getSharedContext().getSharedPreferenceManager().getStringValue(KEY_TOKEN_VALUE, "");
            token.expires = ManagerFactory.getSharedContext().getSharedPreferenceManager().getLongValue(KEY_TOKEN_EXPIRES, 0);
        }
    }
	public boolean isLoggedIn() {
        // It reads this.user directly rather than calling getUser. While the cache is null it
        // returns false, even if storage still holds a logged-in flag and id.
        return mUsingSharedPreference
                ? readBoolean(KEY_LOGGED_IN, false) && this.user != null && !TextUtil.isEmptyOrNull(this.user.userId)
                : ManagerFactory.getSharedContext().getSharedPreferenceManager().isLoggedIn() && this.user != null && !TextUtil.isEmptyOrNull(this.user.userId);
	}

	public boolean isIGLinked() {
		// A new InstagramSession is built on every call. The account counts as linked when its
		// access token is non-empty according to ViewUtil.isEmpty.
		InstagramSession iGSession = new InstagramSession(context);
		return !ViewUtil.isEmpty(iGSession.getAccessToken());
	}

	public void logout() {
		// These values are read before the wipe so they can be written back afterwards; the user
		// name and device suggestion time outlive the session.
		String userName = getUserName();
        String lastInvitationSuggestTIme = getDeviceLastSuggestTime();

        //FTUE timer
        boolean timedTextFTUE = getFTUETimerText();
        boolean timedVideoFTUE = getFTUETimerVideo();
        boolean timedPhotoFTUE = getFTUETimerPhoto();
        boolean timerSetFTUE = getFTUETimerSet();

		// Order of the wipe: school records first, then the inherited main file with clearAll,
		// then everything held by the shared preference manager.
		clearUserSchool();
		clearPreviousUserSchool();
		clearAll();
		ManagerFactory.getSharedContext().getSharedPreferenceManager().clearAll();
		// The launcher badge count is reset to 0.
		NotificationUtil.setBadge(context, 0);
		// Both caches are dropped, so any later getUser or getToken reloads from the now-empty
		// storage.
		user = null;
		token = null;
		// The saved values are restored after the stores are cleared and before the manager is
		// closed below, since in the manager branch these writes go through it.
		saveUserName(userName);
        saveDeviceLastSuggestTime(lastInvitationSuggestTIme);
        saveTimerFTUE(timedTextFTUE, timedVideoFTUE, timedPhotoFTUE, timerSetFTUE);
		// The stored Instagram access token is reset, so isIGLinked returns false afterwards.
		InstagramSession iGSession = new InstagramSession(context);
		iGSession.resetAccessToken();
		// The messaging connection is disconnected and group participants are deleted before the
		// database helper is cleared and storage is closed.
		ManagerFactory.getSharedContext().getHydraManager().disconnect();
        GroupParticipantsManager.getInstance().delete();
		
		//close database instance
		DependencyProvider.clearDBOpenHelper();
		// The manager is closed only after every read and write above that needs it has run.
		ManagerFactory.getSharedContext().getSharedPreferenceManager().close();
		// The singleton is dropped, so the next getInstance builds a new instance that loads the
		// user state from storage again.
		_instance = null;

        // The in-memory chat cache is cleared last, so nothing from the previous session stays in
        // memory.
        ChatMemoryCache.getInstance().clear();
	}

    /**
     * Writes all four FTUE flags in one call. logout uses it to restore the values read before the
     * wipe, and each key is independent, so write order does not matter.
     */
    private void saveTimerFTUE(boolean text, boolean video, boolean photo, boolean set) {
        if (mUsingSharedPreference) {
            writeBoolean(KEY_FTUE_TIMED_TEXT, text);
            writeBoolean(KEY_FTUE_TIMED_VIDEO, video);
            writeBoolean(KEY_FTUE_TIMED_PHOTO, photo);
            writeBoolean(KEY_FTUE_TIMER_SET, set);
        } else {
            ManagerFactory.getSharedContext().getSharedPreferenceManager().insertOrUpdateSharedPreference(KEY_FTUE_TIMED_TEXT, Boolean.toString(text));
            ManagerFactory.getSharedContext().getSharedPreferenceManager().insertOrUpdateSharedPreference(KEY_FTUE_TIMED_PHOTO, Boolean.toString(photo));
            ManagerFactory.getSharedContext().getSharedPreferenceManager().insertOrUpdateSharedPreference(KEY_FTUE_TIMED_VIDEO, Boolean.toString(video));
            ManagerFactory.getSharedContext().getSharedPreferenceManager().insertOrUpdateSharedPreference(KEY_FTUE_TIMER_SET, Boolean.toString(set));
        }
    }

    public void setDidShowFirstIgnoreContactConfirmation() {
		// One-shot flag: false until this is called, and nothing in this class sets it back to
		// false apart from the wipe in logout.
		if (mUsingSharedPreference) {
			writeBoolean(KEY_DID_SHOW_FIRST_IGNORE_CONTACT_CONFIRMATION, true);
		} else {
			ManagerFactory.getSharedContext().getSharedPreferenceManager().insertOrUpdateSharedPreference(KEY_DID_SHOW_FIRST_IGNORE_CONTACT_CONFIRMATION, Boolean.toString(true));
		}
	}

	public boolean getDidShowFirstIgnoreContactConfirmation() {
		return mUsingSharedPreference
				? readBoolean(KEY_DID_SHOW_FIRST_IGNORE_CONTACT_CONFIRMATION, false)
				: ManagerFactory.getSharedContext().getSharedPreferenceManager().getBooleanValue(KEY_DID_SHOW_FIRST_IGNORE_CONTACT_CONFIRMATION, false);
	}

	/**
	 * Set to show change header animation once.
	 */
	public void setDidShowChangeHeader() {
		if (mUsingSharedPreference) {
			writeBoolean(KEY_DID_SHOW_CHANGE_HEADER, true);
		} else {
			ManagerFactory.getSharedContext().getSharedPreferenceManager().insertOrUpdateSharedPreference(KEY_DID_SHOW_CHANGE_HEADER, Boolean.toString(true));
		}
	}

	/**
	 * Read-increment-write: a missing value counts as 0, so the first call stores 1, and stored 2
	 * becomes 3.
	 */
	public void addUpdateUnMuteNumbers() {
		if (mUsingSharedPreference) {
			int existingGroupCount = readInt(KEY_UNMUTED_GROUP_COUNT, 0);
			writeInt(KEY_UNMUTED_GROUP_COUNT, existingGroupCount + 1);
		} else {
			int existingGroupCount = ManagerFactory.getSharedContext().getSharedPreferenceManager().getIntegerValue(KEY_UNMUTED_GROUP_COUNT, 0);
			ManagerFactory.getSharedContext().getSharedPreferenceManager().insertOrUpdateSharedPreference(KEY_UNMUTED_GROUP_COUNT, Integer.toString(existingGroupCount + 1));
		}
	}

	public int getUpdateUnMuteNumbers() {
		return mUsingSharedPreference
				? readInt(KEY_UNMUTED_GROUP_COUNT, 0)
				: ManagerFactory.getSharedContext().getSharedPreferenceManager().getIntegerValue(KEY_UNMUTED_GROUP_COUNT, 0);
	}

	/**
	 * Never goes below zero: at 0 nothing is written, and stored 3 becomes 2.
	 */
	public void deductUpdateUnMuteNumber() {
		if (mUsingSharedPreference) {
			int existingGroupCount = readInt(KEY_UNMUTED_GROUP_COUNT, 0);
			if (existingGroupCount > 0) {
				writeInt(KEY_UNMUTED_GROUP_COUNT, existingGroupCount - 1);
			}
		} else {
			int existingGroupCount = ManagerFactory.getSharedContext().getSharedPreferenceManager().getIntegerValue(KEY_UNMUTED_GROUP_COUNT, 0);
			if (existingGroupCount > 0) {
				ManagerFactory.getSharedContext().getSharedPreferenceManager().insertOrUpdateSharedPreference(KEY_UNMUTED_GROUP_COUNT, Integer.toString(existingGroupCount - 1));
			}
		}
	}

    /**
     * The raw group id is used as the key with the value "true", so these entries share the key
     * space with every other key in the store.
     */
    public void setUnMuteGroup(String groupId) {
        if (mUsingSharedPreference) {
            writeString(groupId, "true");
        } else {
            ManagerFactory.getSharedContext().getSharedPreferenceManager().insertOrUpdateSharedPreference(groupId, "true");
        }
    }

	/**
	 * Per-group count under "UI" + groupId; for group id "42" the key is "UI42", and each call
	 * adds one.
	 */
	public void setUIUpdateGroup(String groupId) {
		if (mUsingSharedPreference) {
			int existingNumber = readInt("UI" + groupId, 0);
			writeInt("UI" + groupId, existingNumber + 1);
		} else {
			int existingNumber = ManagerFactory.getSharedContext().getSharedPreferenceManager().getIntegerValue("UI" + groupId, 0);
			ManagerFactory.getSharedContext().getSharedPreferenceManager().insertOrUpdateSharedPreference("UI" + groupId, Integer.toString(existingNumber + 1));
		}
	}

	/**
	 * Global counter, separate from the per-group "UI" counts; each is changed only by its own
	 * methods.
	 */
	public void addUIUpdateNumbers() {
		if (mUsingSharedPreference) {
			int existingGroupCount = readInt(KEY_UI_UPDATE_COUNT, 0);
			writeInt(KEY_UI_UPDATE_COUNT, existingGroupCount + 1);
		} else {
			int existingGroupCount = ManagerFactory.getSharedContext().getSharedPreferenceManager().getIntegerValue(KEY_UI_UPDATE_COUNT, 0);
			ManagerFactory.getSharedContext().getSharedPreferenceManager().insertOrUpdateSharedPreference(KEY_UI_UPDATE_COUNT, Integer.toString(existingGroupCount + 1));
		}
	}

	public void clearUIUpdateNumbers() {
		if (mUsingSharedPreference) {
			// Resets the global count to 0; per-group counts are left as they are.
			writeInt(KEY_UI_UPDATE_COUNT, 0);
		} else {
			ManagerFactory.getSharedContext().getSharedPreferenceManager().insertOrUpdateSharedPreference(KEY_UI_UPDATE_COUNT, Integer.toString(0));
		}
	}

    /**
     * Subtracts only when the stored count is at least updateNumber; otherwise the value is left
     * unchanged rather than clamped. For example, 5 minus 3 stores 2, but 2 minus 3 keeps 2.
     */
    public void deductUIUpdateNumbers(int updateNumber) {
        if (mUsingSharedPreference) {
            int existingUpdateCount = readInt(KEY_UI_UPDATE_COUNT, 0);
            if (existingUpdateCount >= updateNumber) {
                writeInt(KEY_UI_UPDATE_COUNT, existingUpdateCount - updateNumber);
            }
        } else {
            int existingUpdateCount = ManagerFactory.getSharedContext().getSharedPreferenceManager().getIntegerValue(KEY_UI_UPDATE_COUNT, 0);
            if (existingUpdateCount >= updateNumber) {
                ManagerFactory.getSharedContext().getSharedPreferenceManager().insertOrUpdateSharedPreference(KEY_UI_UPDATE_COUNT, Integer.toString(existingUpdateCount - updateNumber));
            }
        }
    }

	public int getUIUpdateNumbers() {
		return mUsingSharedPreference
				? readInt(KEY_UI_UPDATE_COUNT, 0)
				: ManagerFactory.getSharedContext().getSharedPreferenceManager().getIntegerValue(KEY_UI_UPDATE_COUNT, 0);
	}

	public void deleteUnMuteGroup(String groupId) {
		// Writes "" rather than removing the key; getUnMuteGroup returns "" in both cases.
		if (mUsingSharedPreference) {
			writeString(groupId, "");
		} else {
			ManagerFactory.getSharedContext().getSharedPreferenceManager().insertOrUpdateSharedPreference(groupId, "");
		}
	}

	/**
	 * Resets the group's count to 0 and returns the count it had before. For example, stored 4
	 * returns 4 and leaves 0. The global count is not touched, so a caller can pass the returned
	 * value to deductUIUpdateNumbers.
	 */
	public int deleteUIUpdateGroup(String groupId) {
		if (mUsingSharedPreference) {
            int existingGroupCount = readInt("UI" + groupId, 0);
            if (existingGroupCount > 0) {
                writeInt("UI" + groupId, 0);
            }
            return existingGroupCount;
		} else {
            int existingGroupCount = ManagerFactory.getSharedContext().getSharedPreferenceManager().getIntegerValue("UI" + groupId, 0);
            if (existingGroupCount > 0) {
                ManagerFactory.getSharedContext().getSharedPreferenceManager().insertOrUpdateSharedPreference("UI" + groupId, Integer.toString(0));
            }
			return existingGroupCount;
		}
	}

	public String getUnMuteGroup(String groupId) {
		// Returns "true" for a group marked by setUnMuteGroup, and "" when the group was never set
		// or has been deleted.
		return mUsingSharedPreference
				? readString(groupId, "")
				: ManagerFactory.getSharedContext().getSharedPreferenceManager().getStringValue(groupId, "");
	}

	public int getUIUpdateGroup(String groupId) {
		// Returns 0 for a group with no stored count.
		return mUsingSharedPreference
				? readInt("UI" + groupId, 0)
				: ManagerFactory.getSharedContext().getSharedPreferenceManager().getIntegerValue("UI" + groupId, 0);
	}

	/**
	 * Checks whether to show change header animation once.
	 *
	 * @return
	 */
	public boolean getDidShowChangeHeader() {
		return mUsingSharedPreference
				? readBoolean(KEY_DID_SHOW_CHANGE_HEADER, false)
				: ManagerFactory.getSharedContext().getSharedPreferenceManager().getBooleanValue(KEY_DID_SHOW_CHANGE_HEADER, false);
	}

	public void setDidSkipSyncContacts() {
		// The manager branch stores the flag as the string "true".
		if (mUsingSharedPreference) {
			writeBoolean(KEY_DID_SKIP_SYNC_CONTACTS, true);
		} else {
			ManagerFactory.getSharedContext().getSharedPreferenceManager().insertOrUpdateSharedPreference(KEY_DID_SKIP_SYNC_CONTACTS, Boolean.toString(true));
		}
	}

	public boolean getDidSkipSyncContacts() {
		return mUsingSharedPreference
				? readBoolean(KEY_DID_SKIP_SYNC_CONTACTS, false)
				: ManagerFactory.getSharedContext().getSharedPreferenceManager().getBooleanValue(KEY_DID_SKIP_SYNC_CONTACTS, false);
	}

    public void setDidSkipLinkIG() {
        // Always writes to the inherited main file, whatever the flag says.
        writeBoolean(KEY_DID_SKIP_LINK_IG, true);
    }

    public boolean getDidSkipLinkIG() {
        // Reads only the inherited main file, so it pairs with setDidSkipLinkIG above.
        return readBoolean(KEY_DID_SKIP_LINK_IG, false);
    }

    public boolean canChangeSchool() {
        // 91 days × 86,400,000 ms = 7,862,400,000 ms.
        final long THREE_MONTHS = 7862400000L; //milliseconds, 91 days.
        // Requires a cached user, then any one of: school id "0", an update time of 0, or more
        // than 91 days between now and that time in either direction. The update time is
        // multiplied by 1000, so it is held in seconds. Example: 1,000,000 s becomes 1,000,000,000
        // ms; with now at 9,000,000,000 ms the gap is 8,000,000,000, which exceeds 7,862,400,000,
        // so the result is true.
        return user != null && ("0".equals(user.schoolId) || user.updateSchoolTime == 0 || Math.abs(user.updateSchoolTime * 1000 - System.currentTimeMillis()) > THREE_MONTHS);
    }

	/**
	 * Set did sync contacts.
	 */
	public void setDidSyncContacts() {
		if (mUsingSharedPreference) {
			// Flag set once and read back by getDidSyncContacts, which defaults to false.
			writeBoolean(KEY_DID_SYNC_CONTACTS, true);
		} else {
			ManagerFactory.getSharedContext().getSharedPreferenceManager().insertOrUpdateSharedPreference(KEY_DID_SYNC_CONTACTS, Boolean.toString(true));
		}
	}

	/**
	 * Check did sync contacts.
	 */
	public boolean getDidSyncContacts() {
		return mUsingSharedPreference
				? readBoolean(KEY_DID_SYNC_CONTACTS, false)
				: ManagerFactory.getSharedContext().getSharedPreferenceManager().getBooleanValue(KEY_DID_SYNC_CONTACTS, false);
	}

	/**
	 * Update time of last sync device contacts.
	 */
	public void setLastSyncDeviceContactsTime() {
		if (mUsingSharedPreference) {
			// Stores the current time from TimeUtil.getCurrentGMTTime as a long; the manager
			// branch stores its decimal string.
			writeLong(KEY_LAST_SYNC_DEVICE_CONTACTS_TIME, TimeUtil.getCurrentGMTTime());
		} else {
			ManagerFactory.getSharedContext().getSharedPreferenceManager().insertOrUpdateSharedPreference(KEY_LAST_SYNC_DEVICE_CONTACTS_TIME, Long.toString(TimeUtil.getCurrentGMTTime()));
		}
	}

	/**
	 * @return Time of last sync device contacts.
	 */
	public long getLastSyncDeviceContactsTime() {
		return mUsingSharedPreference
				? readLong(KEY_LAST_SYNC_DEVICE_CONTACTS_TIME, 0)
				: ManagerFactory.getSharedContext().getSharedPreferenceManager().getLongValue(KEY_LAST_SYNC_DEVICE_CONTACTS_TIME, 0);
	}

	/**
	 * Check whether to sync device contacts again.
	 *
	 * @return Returns true if (current time - last sync device contacts time) longer than a day.
	 */
	public boolean canSyncDeviceContacts() {
		long lastSyncContactsTime = getLastSyncDeviceContactsTime();

		// True when never synced (0) or when the last sync is more than a day old. For example, a
		// last sync 90,000,000 below now is under now − 86,400,000, so the result is true; a last
		// sync 3,600,000 below now gives false.
		return lastSyncContactsTime == 0 || lastSyncContactsTime < TimeUtil.getCurrentGMTTime() - UPDATE_INTERVAL_ONE_DAY;
	}

	/**
	 * Check if the sticker packs needs to be updated
	 * @return
     */
	public boolean shouldUpdateStickerPacks() {
		// 60 * 60 * 1000 = 3,600,000 ms, fitting in int before widening.
		long HOUR = 60 * 60 * 1000;
		long lastSyncContactsTime = getLastSyncStickerPacksTime();

		// Due when never synced or when more than an hour has passed. For example, a last sync
		// 4,000,000 ms ago is due, and 1,000,000 ms ago is not.
		return lastSyncContactsTime == 0 || lastSyncContactsTime < TimeUtil.getCurrentGMTTime() - HOUR;
	}

	public long getLastSyncStickerPacksTime() {
		return mUsingSharedPreference
				? readLong(KEY_LAST_SYNC_STICKER_PACKS_TIME, 0)
				: ManagerFactory.getSharedContext().getSharedPreferenceManager().getLongValue(KEY_LAST_SYNC_STICKER_PACKS_TIME, 0);
	}

	public void updateLastSyncStickerPacksTime() {
		if (mUsingSharedPreference) {
			// Records the current time as the new sticker pack sync time, resetting the hourly
			// window.
			writeLong(KEY_LAST_SYNC_STICKER_PACKS_TIME, TimeUtil.getCurrentGMTTime());
		} else {
			ManagerFactory.getSharedContext().getSharedPreferenceManager().insertOrUpdateSharedPreference(KEY_LAST_SYNC_STICKER_PACKS_TIME, Long.toString(TimeUtil.getCurrentGMTTime()));
		}
	}

	/**
	 * Update time of last sync contacts.
	 */
	public void setLastSyncContactsTime() {
		if (mUsingSharedPreference) {
			// Stores the time read back by getLastSyncContactsTime and checked by canSyncContacts.
			writeLong(KEY_LAST_SYNC_CONTACTS_TIME, TimeUtil.getCurrentGMTTime());
		} else {
			ManagerFactory.getSharedContext().getSharedPreferenceManager().insertOrUpdateSharedPreference(KEY_LAST_SYNC_CONTACTS_TIME, Long.toString(TimeUtil.getCurrentGMTTime()));
		}
	}

	/**
	 *  Number of air chat dialog been shown
	 */
	public void addAirChatDialogShownCount() {
		// Always uses the inherited main file, whatever the flag says. A missing count reads as 0,
		// so the first call stores 1.
		int existingDialogCount = readInt(KEY_AIR_CHAT_DIALOG, 0);
		writeInt(KEY_AIR_CHAT_DIALOG, existingDialogCount + 1);
	}

	/**
	 * Get air chat dialog shown count
	 * @return
     */
	public int getAirChatDialogShownCount() {
		// Reads the same local key that addAirChatDialogShownCount increments.
		return readInt(KEY_AIR_CHAT_DIALOG, 0);
	}

	/**
	 * Set Air chat dialog shown time
	 */
	public void setAirChatDialogShownTime() {
		if (mUsingSharedPreference) {
			writeLong(KEY_AIR_CHAT_DIALOG_SHOWN_TIME, TimeUtil.getCurrentGMTTime());
		} else {
			ManagerFactory.getSharedContext().getSharedPreferenceManager().insertOrUpdateSharedPreference(KEY_AIR_CHAT_DIALOG_SHOWN_TIME, Long.toString(TimeUtil.getCurrentGMTTime()));
		}
	}

    public long getConnectionLostShowTime() {
        return mUsingSharedPreference
                ? readLong(KEY_CONNECTION_LOSS_SHOW_TIME, 0)
                : ManagerFactory.getSharedContext().getSharedPreferenceManager().getLongValue(KEY_CONNECTION_LOSS_SHOW_TIME, 0);
    }

    public void setConnectionLostShowTime() {
        if (mUsingSharedPreference) {
            // Stores the current time, which getConnectionLostShowTime returns, or 0 if never set.
            writeLong(KEY_CONNECTION_LOSS_SHOW_TIME, TimeUtil.getCurrentGMTTime());
        } else {
            ManagerFactory.getSharedContext().getSharedPreferenceManager().insertOrUpdateSharedPreference(KEY_CONNECTION_LOSS_SHOW_TIME, Long.toString(TimeUtil.getCurrentGMTTime()));
        }
    }

	/**
	 * @return time when air chat dialog shown
	 */
	public long getAirChatDialogShownTime() {
		return mUsingSharedPreference
				? readLong(KEY_AIR_CHAT_DIALOG_SHOWN_TIME, 0)
				: ManagerFactory.getSharedContext().getSharedPreferenceManager().getLongValue(KEY_AIR_CHAT_DIALOG_SHOWN_TIME, 0);
	}

	/**
	 * @return Time of last sync contacts.
	 */
	public long getLastSyncContactsTime() {
		return mUsingSharedPreference
				? readLong(KEY_LAST_SYNC_CONTACTS_TIME, 0)
				: ManagerFactory.getSharedContext().getSharedPreferenceManager().getLongValue(KEY_LAST_SYNC_CONTACTS_TIME, 0);
	}

	/**
	 * Check whether to sync contacts again.
	 *
	 * @return Returns true if (current time - last sync contacts time) more than a day.
	 */
	public boolean canSyncContacts() {
		long lastSyncContactsTime = getLastSyncContactsTime();

		// Same daily rule as canSyncDeviceContacts, but applied to the separate contacts sync
		// timestamp.
		return lastSyncContactsTime == 0 || lastSyncContactsTime < TimeUtil.getCurrentGMTTime() - UPDATE_INTERVAL_ONE_DAY;
	}

	/**
	 * Save pesudo user id, once we realize message server can send new user id before user table gets updated.
	 *
	 * @param pesudoUserId
	 * @param userId
	 */
	public void savePseudoUserId(String pesudoUserId, String userId) {
		if (mUsingSharedPreference) {
			// Stores the real id under "pesudo-" + the pseudo id, for example "pesudo-abc" → the
			// real id, for updateUserId to look up.
			writeString(KEY_PESUDO_PREFIX + pesudoUserId, userId);
		} else {
			ManagerFactory.getSharedContext().getSharedPreferenceManager().insertOrUpdateSharedPreference(KEY_PESUDO_PREFIX + pesudoUserId, userId);
		}
	}

	/**
	 * Get pesudo user id, once we realize message server can send new user id before user table gets updated.
	 *
	 * @param pesudoUserId
	 */
	public String getPseudoUserId(String pesudoUserId) {
		// Returns null, not "", when no mapping is stored.
		return mUsingSharedPreference
				? readString(KEY_PESUDO_PREFIX + pesudoUserId, null)
				: ManagerFactory.getSharedContext().getSharedPreferenceManager().getStringValue(KEY_PESUDO_PREFIX + pesudoUserId, null);
	}

    public void removePesudoUserId(String userId) {
        if (mUsingSharedPreference) {
            // The local branch removes the key, while the manager branch writes "". Both then read
            // as empty under the TextUtils.isEmpty check in updateUserId.
            clear(KEY_PESUDO_PREFIX + userId);
        } else {
            ManagerFactory.getSharedContext().getSharedPreferenceManager().insertOrUpdateSharedPreference(KEY_PESUDO_PREFIX + userId, "");
        }
    }

    public void updateUserId(AbstractBasicMessage message) {
        // The sender id is treated as a possible pseudo id; the message must be non-null.
        String realUserId = getPseudoUserId(message.senderUserId);
        // The message is rewritten in place only when a non-empty mapping exists; otherwise
        // senderUserId stays as received.
        if (!TextUtils.isEmpty(realUserId)) {
            Log.d("UserPrefs", "Race condition happens. Change the old peudo user id to new user id");
            message.senderUserId = realUserId;
        }
    }

	/**
	 * Update time of last sync schools.
	 */
	public void setLastSyncSchoolsTime() {
		if (mUsingSharedPreference) {
			// Stores the time read back by getLastSyncSchoolsTime and checked by canSyncSchools.
			writeLong(KEY_LAST_SYNC_SCHOOLS_TIME, TimeUtil.getCurrentGMTTime());
		} else {
			ManagerFactory.getSharedContext().getSharedPreferenceManager().insertOrUpdateSharedPreference(KEY_LAST_SYNC_SCHOOLS_TIME, Long.toString(TimeUtil.getCurrentGMTTime()));
		}
	}

	/**
	 * @return Time of last sync schools.
	 */
	public long getLastSyncSchoolsTime() {
		return mUsingSharedPreference
				? readLong(KEY_LAST_SYNC_SCHOOLS_TIME, 0)
				: ManagerFactory.getSharedContext().getSharedPreferenceManager().getLongValue(KEY_LAST_SYNC_SCHOOLS_TIME, 0);
	}

    /**
     * Set the time of refresh blue tooth
     */
    public void setLastRefreshBlueToothTime() {
        if (mUsingSharedPreference) {
            // Stores the time read back by getLastRefreshBlueToothTime.
            writeLong(KEY_LAST_REFRESH_BLUETOOTH_TIME, TimeUtil.getCurrentGMTTime());
        } else {
            ManagerFactory.getSharedContext().getSharedPreferenceManager().insertOrUpdateSharedPreference(KEY_LAST_REFRESH_BLUETOOTH_TIME, Long.toString(TimeUtil.getCurrentGMTTime()));
        }
    }

    /**
     * Get the last refresh time of blue tooth
     * @return time
     */
    public long getLastRefreshBlueToothTime() {
        return mUsingSharedPreference
				? readLong(KEY_LAST_REFRESH_BLUETOOTH_TIME, 0)
				: ManagerFactory.getSharedContext().getSharedPreferenceManager().getLongValue(KEY_LAST_REFRESH_BLUETOOTH_TIME, 0);
    }

    /**
     * Check if bluetooth should be refresh
     * @return
     */
    public boolean canRefreshBlueToothTime() {
        return false;
    }

	/**
	 * Check whether to sync schools again.
	 *
	 * @return Returns true if (current time - last sync schools time) larger than a day.
	 */
	public boolean canSyncSchools() {
		long lastSyncSchoolsTime = getLastSyncSchoolsTime();

        // Same daily rule as the contact syncs: due when never synced or when the last sync is
        // more than 86,400,000 ms old.
        return lastSyncSchoolsTime == 0 || lastSyncSchoolsTime < TimeUtil.getCurrentGMTTime() - UPDATE_INTERVAL_ONE_DAY;
	}

	/**
	 * Check whether to update from Suggestion
	 */
    public boolean canUpdateDeviceSuggestions() {
        // Uses the default interval of one day, 86,400,000 ms.
        return canUpdateDeviceSuggestions(UPDATE_INTERVAL_ONE_DAY);
    }
    
	/*
	 * Not all called need to fetch it from server.
	 */
	public boolean canUpdateDeviceSuggestions(long intervalMillis) {
		// The stored string, "0" when unset, is converted with TimeUtil.getLongTime before
		// comparing.
		final long lastDeviceSuggestTime = TimeUtil.getLongTime(getDeviceLastSuggestTime());

		long currTime = TimeUtil.getCurrentGMTTime();

        // Strictly greater: with an interval of 86,400,000 and a last time exactly that far back,
        // the result is false; one more millisecond makes it true.
        return (currTime - lastDeviceSuggestTime) > intervalMillis;
	}

    /**
     * Check whether to update from Network Suggestion
     */
    public boolean canUpdateUserSuggestions() {
        return canUpdateUserSuggestions(UPDATE_INTERVAL_ONE_DAY);
    }

    public boolean canUpdateUserSuggestions(long intervalMillis) {
        // Same rule as canUpdateDeviceSuggestions, but applied to the network suggestion timestamp
        // under KEY_LAST_SUGGEST_TIME.
        final long lastSuggestTime = TimeUtil.getLongTime(getLastSuggestTime());

        long currTime = TimeUtil.getCurrentGMTTime();

        return (currTime - lastSuggestTime) > intervalMillis;
    }

    /**
     * force-update user confirmed flag
     */
    public void updateUserConfirmed() {
        if (mUsingSharedPreference) {
            // Same effect as saveUserConfirmed(1): storage is set to 1 and the cached user follows
            // if loaded.
            writeInt(KEY_CONFIRMED, 1);
        } else {
            ManagerFactory.getSharedContext().getSharedPreferenceManager().insertOrUpdateSharedPreference(KEY_CONFIRMED, Integer.toString(1));
        }
        if (user != null) {
            user.confirmed = 1;
        }
    }

    /**
     * Update the user confirmed flag
     *
     * @param confirmed
     */
	public void saveUserConfirmed(int confirmed) {
        if (mUsingSharedPreference) {
            // Writes the confirmation to storage, and to the cache when a user is loaded.
            writeInt(KEY_CONFIRMED, confirmed);
        } else {
            ManagerFactory.getSharedContext().getSharedPreferenceManager().insertOrUpdateSharedPreference(KEY_CONFIRMED, Integer.toString(confirmed));
        }
        if (user != null) {
            user.confirmed = confirmed;
        }
	}

    public boolean canChangeFullName(){
        // 182.5 days × 86,400,000 ms = 15,768,000,000 ms.
        final long SIX_MONTHS = 15768000000L; //milliseconds, half a year.
        // Reads the cached user directly. Allowed when the name was never changed (0) or the
        // stored time, in seconds × 1000, is more than 182.5 days from now in either direction.
        return user.updateNameTime == 0 || Math.abs(user.updateNameTime * 1000 - System.currentTimeMillis()) > SIX_MONTHS;
    }

	public boolean canUpdateBirthday(){
        // The birthday may be set only once: allowed while its update time is still 0. This uses
        // the cache when loaded, otherwise the value stored through the manager.
        if(user != null) {
            return user.updateBirthdayTime == 0;
        } else {
            return ManagerFactory.getSharedContext().getSharedPreferenceManager().getLongValue(KEY_UPDATE_BIRTHDAY_TIME, 0) == 0;
        }
	}

	/**
	 * Save Last Suggest Time
	 */
	public void saveLastSuggestTime() {
		// Stamps the current time as a decimal string.
		saveLastSuggestTime(String.valueOf(TimeUtil.getCurrentGMTTime()));
	}

    /**
     * Save Last Suggest Time
     *
     * @param lastSuggestTIme
     */
	public void saveLastSuggestTime(String lastSuggestTIme) {
        if (mUsingSharedPreference) {
            writeString(KEY_LAST_SUGGEST_TIME, lastSuggestTIme);
        } else {
            ManagerFactory.getSharedContext().getSharedPreferenceManager().insertOrUpdateSharedPreference(KEY_LAST_SUGGEST_TIME, lastSuggestTIme);
        }
	}

	public void saveFriendsSuggestionLastNetFetchTime(String lastSuggestTIme) {
		// Kept under its own key, separate from the last-suggest time that
		// canUpdateUserSuggestions reads.
		if (mUsingSharedPreference) {
			writeString(KEY_FRIENDS_SUGGEST_LAST_NETFETCH_TIME, lastSuggestTIme);
		} else {
			ManagerFactory.getSharedContext().getSharedPreferenceManager().insertOrUpdateSharedPreference(KEY_FRIENDS_SUGGEST_LAST_NETFETCH_TIME, lastSuggestTIme);
		}
	}

    /**
     * Save Device Last Suggest Time
     */
    public void saveDeviceLastSuggestTime() {
        // Stamps the current time as a decimal string; logout restores this value after the wipe.
        saveDeviceLastSuggestTime(String.valueOf(TimeUtil.getCurrentGMTTime()));
    }

    /**
     * Save Device Last Suggest Time
     *
     * @param deviceLastSuggestTime
     */
	public void saveDeviceLastSuggestTime(String deviceLastSuggestTime) {
        if (mUsingSharedPreference) {
            writeString(KEY_DEVICE_LAST_SUGGEST_TIME, deviceLastSuggestTime);
        } else {
            ManagerFactory.getSharedContext().getSharedPreferenceManager().insertOrUpdateSharedPreference(KEY_DEVICE_LAST_SUGGEST_TIME, deviceLastSuggestTime);
        }
	}

    public void saveMqttServiceTimeout(Integer timeout) {
        // Null, zero and negative timeouts are ignored and the previous value is kept. For
        // example, 0 is ignored and 120 is stored.
        if(timeout != null && timeout > 0) {
            if (mUsingSharedPreference) {
                writeInt(KEY_MQTT_SERVICE_TIMEOUT, timeout);
            } else {
                ManagerFactory.getSharedContext().getSharedPreferenceManager().insertOrUpdateSharedPreference(KEY_MQTT_SERVICE_TIMEOUT, Integer.toString(timeout));
            }
        }
    }


    /**
     * Write chat update flag to shared preference
     */
    public void writeChatUpdate(boolean isUpdate) {
        if (mUsingSharedPreference) {
            // The flag is stored as a boolean; readChatUpdate converts an older int value found
            // under this key.
            writeBoolean(KEY_CHAT_UPDATE, isUpdate);
        } else {
            ManagerFactory.getSharedContext().getSharedPreferenceManager().insertOrUpdateSharedPreference(KEY_CHAT_UPDATE, Boolean.toString(isUpdate));
        }
    }

    /**
     * Write the update entry of a chat to shared preference
     */
    public void writeUpdateChats(String chatId) {
        // Debug log of the chat id being marked.
        L.d("onEvent: writeUpdateChats:" + chatId);
        if (mUsingSharedPreference) {
            // The key is the prefix plus the chat id and the value is the chat id itself, so a
            // non-empty value means the chat is marked.
            writeString(KEY_UPDATE_CHAT_PREFIX + chatId, chatId);
        } else {
            ManagerFactory.getSharedContext().getSharedPreferenceManager().insertOrUpdateSharedPreference(KEY_UPDATE_CHAT_PREFIX + chatId, chatId);
        }
    }

    /**
     * Get the update entry of a chat from shared preference
     */
    public String getUpdateChats(String chatId) {
        L.d("onEvent: getUpdateChats:" + chatId);
        // Returns the chat id for a marked chat, and "" when it was never marked or has been
        // cleared.
        return mUsingSharedPreference
                ? readString(KEY_UPDATE_CHAT_PREFIX + chatId, "")
                : ManagerFactory.getSharedContext().getSharedPreferenceManager().getStringValue(KEY_UPDATE_CHAT_PREFIX + chatId, "");
    }

    /**
     * Clear the update entry of a chat in shared preference
     */
    public void clearUpdateChats(String chatId) {
        if (mUsingSharedPreference) {
            // Writes "" rather than removing the key, which getUpdateChats returns the same as a
            // missing entry.
            writeString(KEY_UPDATE_CHAT_PREFIX + chatId, "");
        } else {
            ManagerFactory.getSharedContext().getSharedPreferenceManager().insertOrUpdateSharedPreference(KEY_UPDATE_CHAT_PREFIX + chatId, "");
        }
    }
    /**
     * Get chat update flag from shared preference
     */
    public boolean readChatUpdate() {
        boolean chatUpdate;
        if (mUsingSharedPreference) {
            try {
                // Older data may hold this key as an int. If readBoolean throws
                // ClassCastException, the fallback below handles it.
                chatUpdate = readBoolean(KEY_CHAT_UPDATE, false);
            } catch (ClassCastException ce) {
                //make it backward compatible
                int existing = readInt(KEY_CHAT_UPDATE, 0);
                // Converts the int: 1 becomes true and anything else false; for example, stored 1
                // gives true.
                boolean chatUp = existing == 1 ? true : false;
                // Rewrites the key as a boolean, so the next call takes the normal path, then
                // reads it back.
                writeChatUpdate(chatUp);
                chatUpdate = readBoolean(KEY_CHAT_UPDATE, false);
            }
        } else {
            chatUpdate = ManagerFactory.getSharedContext().getSharedPreferenceManager().getBooleanValue(KEY_CHAT_UPDATE, false);
        }

        return chatUpdate;
    }

	public int getUserConfirmStatusToSchool() {
		// The default is -1, not 0, so a value that was never stored can be told apart from an
		// explicit 0 written by saveUserConfirmed.
		return mUsingSharedPreference
				? readInt(KEY_CONFIRMED, -1)
				: ManagerFactory.getSharedContext().getSharedPreferenceManager().getIntegerValue(KEY_CONFIRMED, -1);
	}

    /**
     * Write that the user has sent a verification
     */
    public void writeHasSentVerification(String userId) {
        if (mUsingSharedPreference) {
            // The flag is kept per user id, under KEY_HAS_SENT_VERIFICATION + userId.
            writeBoolean(KEY_HAS_SENT_VERIFICATION + userId, true);
        } else {
            ManagerFactory.getSharedContext().getSharedPreferenceManager().insertOrUpdateSharedPreference(KEY_HAS_SENT_VERIFICATION + userId, Boolean.toString(true));
        }
    }

    /**
     * Clear the flag that the user has sent a verification
     */
    public void clearHasSentVerification(String userId) {
        if (mUsingSharedPreference) {
            // Writes false rather than removing the key; hasSentVerification returns false either
            // way.
            writeBoolean(KEY_HAS_SENT_VERIFICATION + userId, false);
        } else {
            ManagerFactory.getSharedContext().getSharedPreferenceManager().insertOrUpdateSharedPreference(KEY_HAS_SENT_VERIFICATION + userId, Boolean.toString(false));
        }
    }

    /**
     * Check whether the user sent a verification
     */
    public boolean hasSentVerification(String userId) {
        // Returns false for a user id that was never flagged.
        return mUsingSharedPreference
				? readBoolean(KEY_HAS_SENT_VERIFICATION + userId, false)
				: ManagerFactory.getSharedContext().getSharedPreferenceManager().getBooleanValue(KEY_HAS_SENT_VERIFICATION + userId, false);
    }

    /**
     * Write mascot update flag to shared preference
     */
    public void writeUpdateMascot() {
        if (mUsingSharedPreference) {
            // Sets the mascot flag; clearUpdateMascot sets it back to false.
            writeBoolean(KEY_UPDATE_MASCOT, true);
        } else {
            ManagerFactory.getSharedContext().getSharedPreferenceManager().insertOrUpdateSharedPreference(KEY_UPDATE_MASCOT, Boolean.toString(true));
        }
    }

    /**
     * Get mascot update flag from shared preference
     */
    public boolean getUpdateMascot() {
        return mUsingSharedPreference
				? readBoolean(KEY_UPDATE_MASCOT, false)
				: ManagerFactory.getSharedContext().getSharedPreferenceManager().getBooleanValue(KEY_UPDATE_MASCOT, false);
    }

    /**
     * Clear mascot update flag from shared preference
     */
    public void clearUpdateMascot() {
        if (mUsingSharedPreference) {
            writeBoolean(KEY_UPDATE_MASCOT, false);
        } else {
            ManagerFactory.getSharedContext().getSharedPreferenceManager().insertOrUpdateSharedPreference(KEY_UPDATE_MASCOT, Boolean.toString(false));
        }
    }

	public void writeFTUETimerText() {
		// Sets the flag true. logout keeps its value across the wipe through saveTimerFTUE.
		if (mUsingSharedPreference) {
			writeBoolean(KEY_FTUE_TIMED_TEXT, true);
		} else {
			ManagerFactory.getSharedContext().getSharedPreferenceManager().insertOrUpdateSharedPreference(KEY_FTUE_TIMED_TEXT, Boolean.toString(true));
		}
	}

	public boolean getFTUETimerText() {
		// Returns false until writeFTUETimerText is called.
		return mUsingSharedPreference
				? readBoolean(KEY_FTUE_TIMED_TEXT, false)
				: ManagerFactory.getSharedContext().getSharedPreferenceManager().getBooleanValue(KEY_FTUE_TIMED_TEXT, false);
	}

	public void writeFTUETimerPhoto() {
		// Sets the flag true; like the other FTUE flags, it survives logout.
		if (mUsingSharedPreference) {
			writeBoolean(KEY_FTUE_TIMED_PHOTO, true);
		} else {
			ManagerFactory.getSharedContext().getSharedPreferenceManager().insertOrUpdateSharedPreference(KEY_FTUE_TIMED_PHOTO, Boolean.toString(true));
		}
	}

	public boolean getFTUETimerPhoto() {
		return mUsingSharedPreference
				? readBoolean(KEY_FTUE_TIMED_PHOTO, false)
				: ManagerFactory.getSharedContext().getSharedPreferenceManager().getBooleanValue(KEY_FTUE_TIMED_PHOTO, false);
	}

	public void writeFTUETimerVideo() {
		// Sets the flag true; like the other FTUE flags, it survives logout.
		if (mUsingSharedPreference) {
			writeBoolean(KEY_FTUE_TIMED_VIDEO, true);
		} else {
			ManagerFactory.getSharedContext().getSharedPreferenceManager().insertOrUpdateSharedPreference(KEY_FTUE_TIMED_VIDEO, Boolean.toString(true));
		}
	}

	public boolean getFTUETimerVideo() {
		return mUsingSharedPreference
				? readBoolean(KEY_FTUE_TIMED_VIDEO, false)
				: ManagerFactory.getSharedContext().getSharedPreferenceManager().getBooleanValue(KEY_FTUE_TIMED_VIDEO, false);
	}

	public void writeFTUETimerSet() {
		// Sets the flag true; like the other FTUE flags, it survives logout.
		if (mUsingSharedPreference) {
			writeBoolean(KEY_FTUE_TIMER_SET, true);
		} else {
			ManagerFactory.getSharedContext().getSharedPreferenceManager().insertOrUpdateSharedPreference(KEY_FTUE_TIMER_SET, Boolean.toString(true));
		}
	}

	public boolean getFTUETimerSet() {
		return mUsingSharedPreference
				? readBoolean(KEY_FTUE_TIMER_SET, false)
				: ManagerFactory.getSharedContext().getSharedPreferenceManager().getBooleanValue(KEY_FTUE_TIMER_SET, false);
	}

	public void addSwiperSwitchCount() {
		if (mUsingSharedPreference) {
			// Read-increment-write; a missing count is treated as 0.
			int existingCount = readInt(KEY_SWIPER_SWITCH_COUNT, 0);
			writeInt(KEY_SWIPER_SWITCH_COUNT, existingCount + 1);
		} else {
			int existingCount = ManagerFactory.getSharedContext().getSharedPreferenceManager().getIntegerValue(KEY_SWIPER_SWITCH_COUNT, 0);
			ManagerFactory.getSharedContext().getSharedPreferenceManager().insertOrUpdateSharedPreference(KEY_SWIPER_SWITCH_COUNT, Integer.toString(existingCount + 1));
		}
	}

	public void resetSwiperSwitchCount() {
		if (mUsingSharedPreference) {
			// Resets the count to 0, so shouldShowSwiperSwitch returns true again.
			writeInt(KEY_SWIPER_SWITCH_COUNT, 0);
		} else {
			ManagerFactory.getSharedContext().getSharedPreferenceManager().insertOrUpdateSharedPreference(KEY_SWIPER_SWITCH_COUNT, Integer.toString(0));
		}
	}

    public boolean shouldShowSwiperSwitch() {
        final int MAX_STEP_2_SWITCH_COUNT = 2;
        // True while fewer than 2 switches are counted. After two addSwiperSwitchCount calls it
        // returns false, until resetSwiperSwitchCount sets it back to 0.
        return mUsingSharedPreference
			? readInt(KEY_SWIPER_SWITCH_COUNT, 0) < MAX_STEP_2_SWITCH_COUNT
			: ManagerFactory.getSharedContext().getSharedPreferenceManager().getIntegerValue(KEY_SWIPER_SWITCH_COUNT, 0) < MAX_STEP_2_SWITCH_COUNT;
	}

	public void saveSharedLocation(String msgId, String locationData) {
		if (mUsingSharedPreference) {
			// The key is the message id followed by "location"; the value is stored as given.
			writeString(msgId + "location", locationData);
		} else {
			ManagerFactory.getSharedContext().getSharedPreferenceManager().insertOrUpdateSharedPreference(msgId + "location", locationData);
		}
	}

	public String getSharedLocation(String msgId) {
		// Returns "" for a message with no stored location.
		return mUsingSharedPreference
				? readString(msgId + "location", "")
				: ManagerFactory.getSharedContext().getSharedPreferenceManager().getStringValue(msgId + "location", "");
	}

    /** The file path of the scaled image for timed message */
    public void saveScaledTimedImage(String guid, String filepath) {
        // Always goes through the manager, whatever the flag says, under the key guid + "Timed".
        ManagerFactory.getSharedContext().getSharedPreferenceManager().insertOrUpdateSharedPreference(guid + "Timed", filepath);
    }

    public String getScaledTimedImage(String guid){
        // Reads the same manager key and returns "" when no path is stored.
        return ManagerFactory.getSharedContext().getSharedPreferenceManager().getStringValue(guid + "Timed", "");
    }

    /**
     * Get the invitation time
     *
     * @param recipient user id
     * @return invitation time
     */
    public long getInviteTime(String recipient) {
        // Keyed by recipient + "inviteTime"; 0 means no invitation has been recorded for that
        // recipient.
        return  mUsingSharedPreference
                ?readLong(recipient + "inviteTime", 0)
                : ManagerFactory.getSharedContext().getSharedPreferenceManager().getLongValue(recipient + "inviteTime", 0);
    }

    /**
     * Set the invitation time.
     *
     * @param recipient user id
     */
    public void setInviteTime(String recipient) {
        if (mUsingSharedPreference) {
            // Stores the current time under the recipient's key, replacing any earlier invitation
            // time.
            writeLong(recipient + "inviteTime", TimeUtil.getCurrentGMTTime());
        } else {
            ManagerFactory.getSharedContext().getSharedPreferenceManager()
					.insertOrUpdateSharedPreference(recipient + "inviteTime", Long.toString(TimeUtil.getCurrentGMTTime()));
        }
    }

    /**
     * get the value of the key
     * @param key
     * @param type 0 = String / 1 = int / 2 = long / 3 = boolean
     * @param defValue
     * @param source 0 = User / 1 = UserSchool / 2 = UserPreviousSchool
     * @return value
     */
    public Object getSharedObject(String key, int type, Object defValue, int source) {
        // Starts as the default, so an unknown source or type code returns defValue unchanged.
        Object v = defValue;

        // All three sources read local files, whatever the flag says: source 0 is the inherited
        // main file, 1 the current-school file and 2 the previous-school file.
        switch(source) {
            case 0:
                switch(type) {
                    case 0:
                        v = readString(key, (String)defValue);
                        break;
                    case 1:
                        // defValue must be the boxed type that matches the type code. For example,
                        // type 2 needs a Long such as 0L; an Integer 0 throws ClassCastException,
                        // and a null default for types 1 to 3 fails on unboxing.
                        v = readInt(key, (Integer)defValue);
                        break;
                    case 2:
                        v = readLong(key, (Long)defValue);
                        break;
                    case 3:
                        v = readBoolean(key, (Boolean)defValue);
                        break;
                }
                break;

            case 1:
                // The file is looked up by name on each call; missing keys fall back to the given
                // default.
                SharedPreferences schoolPref = context.getSharedPreferences(SCHOOL_PREFS_NAME, Context.MODE_PRIVATE);
                switch(type) {
                    case 0:
                        v = schoolPref.getString(key, (String)defValue);
                        break;
                    case 1:
                        v = schoolPref.getInt(key, (Integer)defValue);
                        break;
                    case 2:
                        v = schoolPref.getLong(key, (Long)defValue);
                        break;
                    case 3:
                        v = schoolPref.getBoolean(key, (Boolean)defValue);
                        break;
                }
                break;

            case 2:
                SharedPreferences preSchoolPref = context.getSharedPreferences(PREVIOUS_SCHOOL_PREFS_NAME, Context.MODE_PRIVATE);
                switch(type) {
                    case 0:
                        v = preSchoolPref.getString(key, (String)defValue);
                        break;
                    case 1:
                        v = preSchoolPref.getInt(key, (Integer)defValue);
                        break;
                    case 2:
                        v = preSchoolPref.getLong(key, (Long)defValue);
                        break;
                    case 3:
                        v = preSchoolPref.getBoolean(key, (Boolean) defValue);
                        break;
                }
                break;

            default:
                break;
        }

        return v;
    }

    public void clearPrefUserSchool() {
        // Clears the local current-school file whatever the flag says. clearUserSchoolId then
        // resets the id to "0" and the confirmation to 0, and that call does follow the flag.
        SharedPreferences pref = context.getSharedPreferences(SCHOOL_PREFS_NAME, Context.MODE_PRIVATE);
        pref.edit().clear().commit();
        clearUserSchoolId();
    }

    public void clearPrefPreviousSchool() {
        // Clears the local previous-school file whatever the flag says.
        SharedPreferences pref = context.getSharedPreferences(PREVIOUS_SCHOOL_PREFS_NAME, Context.MODE_PRIVATE);
        pref.edit().clear().commit();
    }

    /**
     * Builds a new User from the inherited main file on every call, whatever the flag says; the
     * cache is neither read nor changed, and missing values come back as "" or 0.
     */
    public User getPrevUser() {
        User user = new User();

        user.userId = readString(KEY_USER_ID, "");
        user.pushToken = readString(KEY_PUSH_TOKEN, "");
        user.userName = readString(KEY_USER_NAME, "");
        user.name = readString(KEY_NAME, "");
        user.updateNameTime = readLong(KEY_UPDATE_NAME_TIME, 0);
        user.updateBirthdayTime = readLong(KEY_UPDATE_BIRTHDAY_TIME, 0);
        user.birthday = readString(KEY_BIRTHDAY, "");
        user.gender = readString(KEY_GENDER, "");
        user.schoolId = readString(KEY_SCHOOL_ID, "");
        user.updateSchoolTime = readLong(KEY_UPDATE_SCHOOL_TIME, 0);
        user.groupId = readString(KEY_GROUP_ID, "");
        user.status = readString(KEY_STATUS, "");
        user.profileImageUrl = readString(KEY_PROFILE_IMAGE_URL, "");
        user.coverImageUrl = readString(KEY_COVER_IMAGE_URL, "");
        user.confirmed = readInt(KEY_CONFIRMED, 0);
        user.accountStatus = readInt(KEY_ACCOUNT_STATUS, 0);
        user.lastUpdatedTime = readString(KEY_LAST_UPDATED_TIME, "");
        user.createdTime = readString(KEY_CREATED_TIME, "");
        user.profileImageCount = readInt(KEY_PROFILE_IMAGE_COUNT, 0);
        user.coverImageCount = readInt(KEY_COVER_IMAGE_COUNT, 0);

        return user;
    }
    /**
     * Reads the current-school file (SCHOOL_PREFS_NAME) directly, including the school image, and
     * returns a new School with "" or 0 for anything missing.
     */
    public School getPrevSchool() {
        School school = new School();
        SharedPreferences pref = context.getSharedPreferences(SCHOOL_PREFS_NAME, Context.MODE_PRIVATE);
        school.schoolId = pref.getString(KEY_SCHOOL_ID, "");
        school.levels = pref.getString(KEY_SCHOOL_LEVELS, "");
        school.name = pref.getString(KEY_SCHOOL_NAME, "");
        school.nickname = pref.getString(KEY_SCHOOL_NICK_NAME, "");
        school.city = pref.getString(KEY_SCHOOL_CITY, "");
        school.state = pref.getString(KEY_SCHOOL_STATE, "");
        school.limit = pref.getInt(KEY_SCHOOL_LIMIT, 0);
        school.locked = pref.getInt(KEY_SCHOOL_LOCKED, 0);
        school.active = pref.getInt(KEY_SCHOOL_ACTIVE, 0);
        school.confirmedUserCount = pref.getInt(KEY_SCHOOL_CONFIRMED_USER_COUNT, 0);
        school.userCount =pref.getInt(KEY_SCHOOL_USER_COUNT, 0);
        school.topic =pref.getString(KEY_SCHOOL_TOPIC, "");
        school.profile =pref.getString(KEY_SCHOOL_IMAGE, "");
        return school;
    }

    /**
     * Reads the previous-school file directly; like getPreviousUserSchool, it does not set the
     * school image.
     */
    public School getPrevPreSchool() {
        School school = new School();
        SharedPreferences pref = context.getSharedPreferences(PREVIOUS_SCHOOL_PREFS_NAME, Context.MODE_PRIVATE);
        school.schoolId = pref.getString(KEY_SCHOOL_ID, "");
        school.levels = pref.getString(KEY_SCHOOL_LEVELS, "");
        school.name = pref.getString(KEY_SCHOOL_NAME, "");
        school.nickname = pref.getString(KEY_SCHOOL_NICK_NAME, "");
        school.city = pref.getString(KEY_SCHOOL_CITY, "");
        school.state = pref.getString(KEY_SCHOOL_STATE, "");
        school.limit = pref.getInt(KEY_SCHOOL_LIMIT, 0);
        school.locked =pref.getInt(KEY_SCHOOL_LOCKED, 0);
        school.active = pref.getInt(KEY_SCHOOL_ACTIVE, 0);
        school.confirmedUserCount =pref.getInt(KEY_SCHOOL_CONFIRMED_USER_COUNT, 0);
        school.userCount = pref.getInt(KEY_SCHOOL_USER_COUNT, 0);
        school.topic =pref.getString(KEY_SCHOOL_TOPIC, "");
        return school;
    }
}
