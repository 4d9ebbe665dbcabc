/*
 * Holds a list of User objects.
 */
package com.pelvonix.android.jottmessenger.model.response;

import com.google.gson.annotations.SerializedName;
import com.pelvonix.android.jottmessenger.model.User;

import java.util.List;

public class UserContactsResponse {

    /**
     * Gson reads this list from the JSON key "contacts", even though the field is named users.
     */
    @SerializedName(value = "contacts")
    public List<User> users;
}
