/*
 * Declares the app's server calls. Every method returns void and passes its outcome to a
 * JLResponseManagerListener, so callers must act on results inside that listener. Many calls also
 * take an Android Dialog, some take none, and a few come in overloads that differ only in whether
 * a Dialog or extra ids are passed. Inputs range from typed request models to raw id strings, JSON
 * values and device-contact lists. Like the notification, event-bus and preference managers, it
 * extends JottContext.
 */
package com.pelvonix.android.jottmessenger.controllers;

import android.app.Dialog;

import com.pelvonix.android.jottmessenger.fragment.NetworksNearByFragment;
import com.pelvonix.android.jottmessenger.model.DeviceContact;
import com.pelvonix.android.jottmessenger.model.User;
import com.pelvonix.android.jottmessenger.model.request.AirChatTrackingRequest;
import com.pelvonix.android.jottmessenger.model.request.FeedbackRequest;
import com.pelvonix.android.jottmessenger.model.request.LoginRequest;
import com.pelvonix.android.jottmessenger.model.request.NetworkSearchRequest;
import com.pelvonix.android.jottmessenger.model.request.NetworksNearbyRequest;
import com.pelvonix.android.jottmessenger.model.request.NotificationSettingsRequest;
import com.pelvonix.android.jottmessenger.model.request.SyncContactsRequest;
import com.pelvonix.android.jottmessenger.model.request.UpdateSchoolDirectoryRequest;
import com.pelvonix.android.jottmessenger.model.request.UserCreateRequest;
import com.pelvonix.android.jottmessenger.model.request.UserEnsureRequest;
import com.pelvonix.android.jottmessenger.model.request.UserUpdateRequest;
import com.pelvonix.android.jottmessenger.model.request.UsernameSearchRequest;
import com.ixsatro.android.commonlibrary.networks.listeners.JLResponseManagerListener;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public interface NetworkCallManager extends JottContext {

    /**
     * Login takes one request model and no Dialog, unlike most account calls that follow.
     */
    public void login(LoginRequest loginRequest, JLResponseManagerListener listener);

    /**
     * Besides the listener, logout takes no arguments.
     */
    public void logout( JLResponseManagerListener listener);

    /**
     * Neither school lookup takes query arguments, only a Dialog and the listener.
     */
    public void getNearbySchools(Dialog dialog, JLResponseManagerListener listener);

    public void getSchools(Dialog dialog, JLResponseManagerListener listener);

    /**
     * The school is given as a raw id string rather than a School model.
     */
    public void getSchoolName( String school_id , JLResponseManagerListener listener);






    public void userConfirm(Dialog dialog, String userId, JLResponseManagerListener jlResponseManagerListener);

    /**
     * Ensuring, creating and updating a user each take their own request model.
     */
    public void userEnsure(Dialog dialog, UserEnsureRequest userEnsureRequest, JLResponseManagerListener jlResponseManagerListener);

    public void userCreate(Dialog dialog,UserCreateRequest userCreateRequest, JLResponseManagerListener obj);

    public void userUpdate(Dialog dialog, UserUpdateRequest userUpdateRequest, JLResponseManagerListener jlResponseManagerListener);

    /**
     * The email, username and phone checks each take one raw string.
     */
    public void emailCheck(Dialog dialog, String email, JLResponseManagerListener jlResponseManagerListener);

    public void userNameCheck(Dialog dialog, String username, JLResponseManagerListener jlResponseManagerListener);

    public void recoverPassword(Dialog dialog, String email, JLResponseManagerListener jlResponseManagerListener);

    public void searchByUsername(Dialog dialog, UsernameSearchRequest usernameSearchRequest, JLResponseManagerListener jlResponseManagerListener);

    /**
     * No Dialog is taken here, and the level comes as the SCHOOL_LEVELS enum nested in
     * NetworksNearByFragment, so this interface depends on that fragment type.
     */
    public void getNearbyNetworks(NetworksNearbyRequest networksNearbyRequest, NetworksNearByFragment.SCHOOL_LEVELS schoolLevle, JLResponseManagerListener jlResponseManagerListener);

    /**
     * The two getGroupData overloads differ only in whether a Dialog is supplied.
     */
    public void getGroupData(Dialog dialog, String groupId, JLResponseManagerListener jlResponseManagerListener);

    public void getGroupData(String groupId, JLResponseManagerListener jlResponseManagerListener);

    /**
     * This overload takes a group name and no Dialog, while the next takes a Dialog and no name;
     * both take users and device contacts as ArrayLists and the creating user's id.
     */
    public void createGroupNew(String userId, ArrayList<User> users, String groupName, ArrayList<DeviceContact> deviceContacts, JLResponseManagerListener jlResponseManagerListener);

    public void createGroupNew(Dialog dialog, String userId, ArrayList<User> users, ArrayList<DeviceContact> deviceContacts, JLResponseManagerListener jlResponseManagerListener);


    /**
     * This older group call takes only the user list, with no device contacts or owner id.
     */
    public void createGroup(Dialog dialog, ArrayList<User> users, JLResponseManagerListener jlResponseManagerListener);

    public void groupUpdate(Dialog dialog, String groupId, String groupName, String groupImage, JLResponseManagerListener jlResponseManagerListener);

    public void leaveGroup(String groupId, JLResponseManagerListener jlResponseManagerListener);

    public void trackAirChatMessages( AirChatTrackingRequest airChatTrackingRequest , JLResponseManagerListener jlResponseManagerListener);

    /**
     * Unlike leaveGroup, this variant also names the user who leaves.
     */
    public void leaveGroupNew(String userId, String groupId, JLResponseManagerListener jlResponseManagerListener);

    public void disbandGroup(String groupId, JLResponseManagerListener jlResponseManagerListener);

    public void muteGroup(String groupId, JLResponseManagerListener jlResponseManagerListener);

    public void unmuteGroup(String groupId, JLResponseManagerListener jlResponseManagerListener);

    /**
     * This takes an end time as a long, which muteGroup lacks; the signature fixes no unit.
     */
    public void muteGroupNew(String groupId, long muteToTimestamp, JLResponseManagerListener jlResponseManagerListener);

    /**
     * The reason is free text, as it is for reportGroup.
     */
    public void reportUser(Dialog dialog, String userId, String reason, JLResponseManagerListener jlResponseManagerListener);

    public void validatePin(Dialog dialog, String userId, String pin, JLResponseManagerListener jlResponseManagerListener);

    public void getHomePage(JLResponseManagerListener jlResponseManagerListener);

    public void getCountryCode(JLResponseManagerListener jlResponseManagerListener);

    public void getUserData(Dialog dialog, String userId, JLResponseManagerListener jlResponseManagerListener);

    /**
     * The Dialog comes after the user id here, unlike the usual Dialog-first order.
     */
    public void preDirectory(String userId, Dialog dialog, JLResponseManagerListener jlResponseManagerListener);

    public void directoryVerifyMe(String userId,  JLResponseManagerListener jlResponseManagerListener);

    public void getSupportedCountries(Dialog dialog, JLResponseManagerListener jlResponseManagerListener);

    public void getSupportedRegions(Dialog dialog, String countryCode, JLResponseManagerListener jlResponseManagerListener);

    /**
     * The country is an int here, while getSupportedRegions takes a String code, so the same value
     * cannot be passed to both unchanged.
     */
    public void directorySelfConfirm(Dialog dialog, String userId, int country, JLResponseManagerListener jlResponseManagerListener);

    public void updateNotificationSettings(NotificationSettingsRequest notificationSettingsRequest, JLResponseManagerListener jlResponseManagerListener);

    public void shareFeedback(Dialog dialog, FeedbackRequest feedbackRequest, JLResponseManagerListener jlResponseManagerListener);

    public void reportGroup(Dialog dialog, String groupId, String reason, JLResponseManagerListener jlResponseManagerListener);

    public void leaveSchool(JLResponseManagerListener jlResponseManagerListener);

    public void getInviteSuggestions(Dialog dialog, JLResponseManagerListener jlResponseManagerListener);

    public void getDefaultSuggestions( JLResponseManagerListener jlResponseManagerListener);


    public void ignoreSuggestion(String userId, JLResponseManagerListener jlResponseManagerListener);

    public void updateSchoolDirectory(Dialog dialog, UpdateSchoolDirectoryRequest updateSchoolDirectoryRequest, JLResponseManagerListener jlResponseManagerListener);

    public void ignoreInviteSuggestion(String deviceContactId, JLResponseManagerListener jlResponseManagerListener);

    public void profileManifest(Dialog dialog, JLResponseManagerListener jlResponseManagerListener);

    /**
     * Whether the media is trashed is given as an int, not a boolean, and the signature does not
     * limit its values.
     */
    public void profileMediaDelete(Dialog dialog, String mediaId, int trashed, JLResponseManagerListener jlResponseManagerListener);




    /**
     * Sync Contacts API
     */



    public void addDeviceContacts(Dialog dialog, SyncContactsRequest syncContactsRequest, JLResponseManagerListener jlResponseManagerListener);

    /**
     * This overload takes the user id and verification token as separate arguments, in addition to
     * the request model.
     */
    public void addDeviceContacts(Dialog dialog, String user_id, String verification_token, SyncContactsRequest syncContactsRequest, JLResponseManagerListener jlResponseManagerListener);


    public void getUserContacts( JLResponseManagerListener jlResponseManagerListener);

    /**
     * The two addContact overloads differ in whether a Dialog is passed; both take a single id
     * string.
     */
    public void addContact( Dialog dialog, String contactId, JLResponseManagerListener obj);

    public void addContact( String newUserId , JLResponseManagerListener jlResponseManagerListener);

    public void removeContact( String userId , JLResponseManagerListener jlResponseManagerListener);

    /**
     * Users are given as id strings and device contacts as JSONObjects, unlike inviteContacts,
     * which takes DeviceContact models.
     */
    public void addUsers(Dialog dialog, String groupId, ArrayList<String> userIds, ArrayList<JSONObject> deviceContactIds, JLResponseManagerListener listener);

    /**
     * The contacts are a List rather than an ArrayList, so any List implementation fits.
     */
    public void inviteContacts(Dialog dialog, List<DeviceContact> deviceContacts, String groupId, JLResponseManagerListener jlResponseManagerListener);

    public void stickerPacks( JLResponseManagerListener jlResponseManagerListener);

    public void checkStatus(Dialog dialog, JLResponseManagerListener jlResponseManagerListener);

    public void checkConfirmed(String userId, JLResponseManagerListener jlResponseManagerListener);

    /**
     * This is a server call declared here, not an override of an Android lifecycle method.
     */
    public void onResume( String userId, JLResponseManagerListener jlResponseManagerListener);

    public void searchNetworks(NetworkSearchRequest networkSearchRequest, JLResponseManagerListener jlResponseManagerListener);

    public void phoneCheck(Dialog dialog, String number, JLResponseManagerListener jlResponseManagerListener);

    public void rejoinSchool(Dialog dialog, JLResponseManagerListener jlResponseManagerListener);






    public void igAuth(Dialog dialog, String code, JLResponseManagerListener jlResponseManagerListener);

    public void networkProfiles(Dialog dialog, JLResponseManagerListener jlResponseManagerListener);

    /**
     * Votes are passed as a raw JSONArray, and the Dialog comes after the data arguments.
     */
    public void networkVotes(String networkId, JSONArray votes, Dialog dialog, JLResponseManagerListener jlResponseManagerListener);

    /**
     * The force flag is a primitive boolean, so it always has a value.
     */
    public void deleteChatMedia(String chatId, boolean force, JLResponseManagerListener jlResponseManagerListener);


    public void profileMediaDetail(Dialog dialog, String mediaId, JLResponseManagerListener jlResponseManagerListener);

    /**
     * The report flag is a boxed Boolean, so null can be passed, and an implementation must handle
     * it or avoid unboxing it.
     */
    public void blockUser(String userId, Boolean reportUser, JLResponseManagerListener jlResponseManagerListener);

    public void unblockGroup(String groupId, JLResponseManagerListener jlResponseManagerListener);

    /**
     * Blocking, unblocking and rejoining a group each take only the group id.
     */
    public void blockGroup(String groupId, JLResponseManagerListener jlResponseManagerListener);

    public void rejoinGroup(String groupId, JLResponseManagerListener jlResponseManagerListener);

    /**
     * Only a Dialog and the listener are taken.
     */
    public void deactivateAccount(Dialog dialog, JLResponseManagerListener jlResponseManagerListener);
}
