/*
 * Holds the profile fields a user may change and builds the JSON object sent for them.
 */
package com.pelvonix.android.jottmessenger.model.request;

import org.json.JSONException;
import org.json.JSONObject;

public class UserUpdateRequest {
    public String name;
    public String gender;
    public String status;
    public String schoolId;
    public String username;
    public String oldPassword;
    public String password;
    public String birthday;

    /**
     * @return only the fields that were set
     */
    public JSONObject getData() {
        JSONObject data = new JSONObject();
        try {
            // putOpt skips a null value, so an unset field is left out rather than sent as null;
            // with only name set the object has just the name key.
            data.putOpt("name", name);
            data.putOpt("gender", gender);
            data.putOpt("status", status);
            data.putOpt("schoolId", schoolId);
            data.putOpt("username", username);
            data.putOpt("oldPassword", oldPassword);
            data.putOpt("password", password);
            data.putOpt("birthday", birthday);
        } catch (JSONException e) {
            // On failure the trace is printed and the partly built object is still returned.
            e.printStackTrace();
        }
        return data;
    }
}
