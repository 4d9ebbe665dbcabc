/*
 * Pairs a user id with that user's list of ProfileMediaData items.
 */
package com.pelvonix.android.jottmessenger.model.response;

import com.pelvonix.android.jottmessenger.model.ProfileMediaData;

import java.util.List;

public class ProfileFriendsAndClassMatesStories {

    public String userId;
    public List<ProfileMediaData> media;
}
