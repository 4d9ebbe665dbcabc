/*
 * Pairs a User with one ProfileMedia; hasNewStory starts false and the constructor sets only the
 * pair.
 */
package com.pelvonix.android.jottmessenger.model;

import java.io.Serializable;

public class ProfileStoryDataBundle implements Serializable {

    public User user;

    public ProfileMedia media;

    public boolean hasNewStory = false;

    public ProfileStoryDataBundle(User user, ProfileMedia media) {
        this.user = user;
        this.media = media;
    }

}
