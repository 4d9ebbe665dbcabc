/*
 * Builds per-owner story summaries from locally stored profile media and the user list, and
 * refreshes that media store from the network. Every method is static and reads the
 * ProfileMediaManager and UserManager singletons plus the signed-in user from UserPrefs, so the
 * class holds no state of its own. getLatestProfileStories groups media into one bundle per owner,
 * getLatestProfileStoriesWithOrder puts owners with unviewed media first, and the single-owner
 * helpers answer media, expiration, permanence and unviewed questions. queryStories fetches
 * profiles, stores each media item and posts a UserUpdateEvent when anything was added.
 */
package com.pelvonix.android.jottmessenger.util;

import android.util.Log;

import com.android.volley.VolleyError;
import com.pelvonix.android.jottmessenger.controllers.JottContextWrapper;
import com.pelvonix.android.jottmessenger.controllers.ManagerFactory;
import com.pelvonix.android.jottmessenger.db.ProfileMediaManager;
import com.pelvonix.android.jottmessenger.db.UserManager;
import com.pelvonix.android.jottmessenger.model.NetworkProfileMediaData;
import com.pelvonix.android.jottmessenger.model.ProfileMedia;
import com.pelvonix.android.jottmessenger.model.ProfileStoryDataBundle;
import com.pelvonix.android.jottmessenger.model.User;
import com.pelvonix.android.jottmessenger.model.UserUpdateEvent;
import com.pelvonix.android.jottmessenger.model.response.NetworkProfile;
import com.pelvonix.android.jottmessenger.model.response.NetworkProfilesResponse;
import com.ixsatro.android.commonlibrary.networks.listeners.JLResponseManagerListener;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class ProfileStoryManager {

    /**
     * Removes stored media of owners in the given school who are not contacts. A userId map gives
     * each media item a constant-time owner lookup. Media whose owner is missing from the user
     * list is kept, and schoolId must be non-null because equals is called on it.
     */
    public static void removeStories(final String schoolId) {

        List<User> userList = UserManager.getInstance().getAllUsers();
        HashMap<String, User> userTable = new HashMap<>();

        for (int i = 0; i < userList.size(); i++) {
            userTable.put(userList.get(i).userId, userList.get(i));
        }

        final List<ProfileMedia> profileMediaList = ProfileMediaManager.getInstance().getProfileMedias();

        for (int i = 0; i < profileMediaList.size(); i++) {

            User mediaOwner = userTable.get(profileMediaList.get(i).ownerId);

            if (mediaOwner != null && schoolId.equals(mediaOwner.schoolId) && !mediaOwner.isUserContact) {
                // This is called once for each media entry of a matching owner in the list read
                // above, so an owner with three items triggers three calls.
                ProfileMediaManager.getInstance().removeUserProfileMedia(mediaOwner.userId);
            }
        }
    }

    /**
     * Returns one bundle per owner, in the order each owner first appears in the media list, and
     * the first media seen for an owner becomes that bundle's media. Only contacts and the
     * signed-in user get bundles; other owners are logged and skipped.
     */
    public static List<ProfileStoryDataBundle> getLatestProfileStories() {

        List<ProfileMedia> profileMediaList = ProfileMediaManager.getInstance().getProfileMedias();
        List<User> userList = UserManager.getInstance().getAllUsers();
        HashMap<String, User> userTable = new HashMap<>();
        HashMap<String, Integer> foundUserTable = new HashMap<>();
        final List<ProfileStoryDataBundle> profileStories = new ArrayList<>();

        for (int i = 0; i < userList.size(); i++) {
            userTable.put(userList.get(i).userId, userList.get(i));
        }

        // The signed-in user is added here so that their own media is matched even when they are
        // absent from getAllUsers.
        userTable.put(UserPrefs.getInstance().getUser().userId, UserPrefs.getInstance().getUser());

        int index = 0;

        for (int i = 0; i < profileMediaList.size(); i++) {

            if (!foundUserTable.containsKey(profileMediaList.get(i).ownerId)) {
                if (userTable.containsKey(profileMediaList.get(i).ownerId)) {
                    if (userTable.get(profileMediaList.get(i).ownerId).isUserContact || UserPrefs.getInstance().getUserId().equals(userTable.get(profileMediaList.get(i).ownerId).userId)) {
                        ProfileStoryDataBundle bundle = new ProfileStoryDataBundle(userTable.get(profileMediaList.get(i).ownerId), profileMediaList.get(i));
                        if (!profileMediaList.get(i).didIViewIt) {
                            bundle.hasNewStory = true;
                        }
                        // foundUserTable maps ownerId to the bundle's position, and index always
                        // equals profileStories.size() before the add. For example, media owners
                        // A, B, A give A position 0 and B position 1, and the third item updates
                        // profileStories.get(0).
                        foundUserTable.put(profileMediaList.get(i).ownerId, index);
                        profileStories.add(bundle);
                        index++;
                    } else {
                        Log.d("ProfileStoryManager", "Can not find user, or user is not my friend");
                    }
                } else {
                    Log.d("ProfileStoryManager", "Can not find user, or user is not my friend");
                }

            } else {
                // A later media item from an owner already seen can only switch hasNewStory on. It
                // never switches it off and never replaces the bundle's media.
                if (!profileMediaList.get(i).didIViewIt) {
                    profileStories.get(foundUserTable.get(profileMediaList.get(i).ownerId)).hasNewStory = true;
                }
            }
        }

        return profileStories;
    }


    /**
     * Stable partition: bundles with unviewed media come first, then the rest, and each group
     * keeps its original order. For example, [A seen, B new, C new] becomes [B, C, A].
     */
    public static List<ProfileStoryDataBundle> getLatestProfileStoriesWithOrder() {
        final List<ProfileStoryDataBundle> stories = getLatestProfileStories();

        final List<ProfileStoryDataBundle> sortStories = new ArrayList<>();
        for (ProfileStoryDataBundle bundle : stories) {
            if (bundle.hasNewStory) {
                sortStories.add(bundle);
            }
        }

        for (ProfileStoryDataBundle bundle : stories) {
            if (!bundle.hasNewStory) {
                sortStories.add(bundle);
            }
        }

        return sortStories;
    }

    /**
     * Builds one owner's bundle, or returns null when the owner has no media. The first media is
     * kept if it is unviewed; otherwise the first later unviewed item replaces it. For example,
     * [viewed m1, unviewed m2, unviewed m3] gives media m2 with hasNewStory true, and an
     * all-viewed list keeps m1 with hasNewStory false.
     */
    public static ProfileStoryDataBundle getLatestProfileStories(String ownerId) {

        List<ProfileMedia> profileMediaList = ProfileMediaManager.getInstance().getProfileMediaByUserId(ownerId, true);
        Log.d("ProfileStoryManager", "user story size:" + profileMediaList.size());
        User user;
        // The signed-in user is matched case-insensitively here, unlike the exact equals used in
        // getLatestProfileStories.
        if (UserPrefs.getInstance().getUser().userId.equalsIgnoreCase(ownerId)) {
            user = UserPrefs.getInstance().getUser();
        } else {
            user = UserManager.getInstance().getUserByIdWithAll(ownerId);
        }

        ProfileStoryDataBundle bundle = null;
        for (int i = 0; i < profileMediaList.size(); i++) {
            if (bundle == null) {
                bundle = new ProfileStoryDataBundle(user, profileMediaList.get(i));
                if (!profileMediaList.get(i).didIViewIt) {
                    bundle.hasNewStory = true;
                    break;
                }
            } else {
                if (!profileMediaList.get(i).didIViewIt) {
                    bundle.hasNewStory = true;
                    bundle.media = profileMediaList.get(i);
                    break;
                }
            }
        }
        return bundle;
    }

    public static boolean hasMedia(String ownerId) {

        List<ProfileMedia> profileMediaList = ProfileMediaManager.getInstance().getProfileMedias(ownerId);

        return profileMediaList.size() > 0;
    }


    /**
     * True as soon as any of the owner's media is unviewed; false for an owner with no media.
     */
    public static boolean hasNewStory(String ownerId) {

        List<ProfileMedia> profileMediaList = ProfileMediaManager.getInstance().getProfileMedias(ownerId);

        for (ProfileMedia media : profileMediaList) {
            if (!media.didIViewIt) {
                return true;
            }
        }
        return false;
    }

    public static long getExpiration(String ownerID) {

        ProfileStoryDataBundle bundle = getLatestProfileStories(ownerID);
        // Expiration of the media chosen by getLatestProfileStories(ownerID), or 0 when the owner
        // has no media.
        return bundle != null ? bundle.media.expiration : 0;
    }

    /**
     * True only when the chosen media has permanent equal to 1, and false when the owner has no
     * media.
     */
    public static boolean isPermanent(String OwnerID) {
        boolean isPermanent = false;
        if (getLatestProfileStories(OwnerID) != null) {
            isPermanent = getLatestProfileStories(OwnerID).media.permanent == 1;
        }
        return isPermanent;
    }

    public static void queryStories() {

        ManagerFactory.getSharedContext().getNetworkCallManager().networkProfiles(null, new JLResponseManagerListener<NetworkProfilesResponse>() {

            @Override
            public void onResponse(NetworkProfilesResponse data) {

                boolean needUpdate = false;

                if (data != null) {

                    // needUpdate turns true on the first stored item, so the event is posted at
                    // most once per response. It is not posted when data is null or when no
                    // profile carries media.
                    for (NetworkProfile profile : data.profiles) {

                        if (profile.media != null) {

                            for (NetworkProfileMediaData mediaData : profile.media) {
                                ProfileMediaManager.getInstance().addProfileMedia(new ProfileMedia(mediaData, profile.userId));
                                needUpdate = true;
                            }
                        }
                    }
                }

                if (needUpdate) {
                    final UserUpdateEvent updateEvent = new UserUpdateEvent();
                    EventBus.getDefault().post(updateEvent);
                }
            }

            // Errors are ignored, so nothing is stored and no event is posted.
            @Override
            public void onErrorResponse(VolleyError error) {

            }

            // Deserializes the raw response string into NetworkProfilesResponse with
            // JottContextWrapper.readValue.
            @Override
            public NetworkProfilesResponse parseResponse(String response) {
                return JottContextWrapper.readValue(response, NetworkProfilesResponse.class);
            }
        });
    }
}
