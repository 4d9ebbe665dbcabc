/*
 * Holds one User object.
 */
package com.pelvonix.android.jottmessenger.model.response;

import com.google.gson.annotations.SerializedName;
import com.pelvonix.android.jottmessenger.model.User;

public class UserDataResponse {

    /**
     * Gson fills this from the JSON key "contact", not "user".
     */
    @SerializedName(value = "contact")
    public User user;
}
