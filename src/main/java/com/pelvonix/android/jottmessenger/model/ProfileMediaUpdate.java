/*
 * Wraps a single user id so it can be passed along as one object.
 */
package com.pelvonix.android.jottmessenger.model;

public class ProfileMediaUpdate {

    public String userId;

    public ProfileMediaUpdate(String userId) {
        this.userId = userId;
    }

}
