/*
 * Gathers many fields under one type: the user, groups, contacts, several string-id lists, a
 * token, school lists and profile stories. It has no behavior, so every field stays at its default
 * until set.
 */
package com.pelvonix.android.jottmessenger.model.response;

import com.google.gson.annotations.SerializedName;
import com.pelvonix.android.jottmessenger.model.Group;
import com.pelvonix.android.jottmessenger.model.School;
import com.pelvonix.android.jottmessenger.model.Token;
import com.pelvonix.android.jottmessenger.model.User;

import java.util.List;

public class LoginResponse {

    public boolean igIsLinked;
    /**
     * Boxed Integer, so it can stay null when no value is present, unlike the primitive boolean
     * above it.
     */
    public Integer mqttServiceTimeout;
    public List<String> blockedByList;
    public String status;
    public User user;
    public List<Group> groups;
    public List<User> contacts;
    public List<String> confirmedList;
    public List<String> confirmedByList;
    public List<String> hiddenList;
    /**
     * Gson fills this from the lowercase JSON key "blocklist", not from the camel-case field name.
     */
    @SerializedName("blocklist")
    public List<String> blockList;

    public Token token;

    /**
     * Kept as a String rather than a number, so any parsing is left to callers.
     */
    public String lastSuggestTime;
    public List<ProfileFriendsAndClassMatesStories> profiles;
    public List<School> nearbySchools;
    public List<School> schools;

}
