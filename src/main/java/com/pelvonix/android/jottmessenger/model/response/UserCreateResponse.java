/*
 * Groups a user, groups, contacts, profile manifest, token, school lists, suggest time, timeout
 * and a boolean flag; only mqttServiceTimeout is boxed and can stay null.
 */
package com.pelvonix.android.jottmessenger.model.response;

import com.pelvonix.android.jottmessenger.model.Group;
import com.pelvonix.android.jottmessenger.model.School;
import com.pelvonix.android.jottmessenger.model.SocialItemData;
import com.pelvonix.android.jottmessenger.model.Token;
import com.pelvonix.android.jottmessenger.model.User;

import java.util.List;

public class UserCreateResponse {

    public User user;
    public List<Group> groups;
    public List<SocialItemData> profileManifest;
    public List<User> contacts;
    public Token token;
    public String lastSuggestTime;
    public List<School> nearbySchools;
    public Integer mqttServiceTimeout;
    public List<School> schools;
    public boolean igIsLinked;

}
