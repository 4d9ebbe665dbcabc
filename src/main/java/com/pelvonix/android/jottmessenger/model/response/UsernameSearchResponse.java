/*
 * Holds one User object.
 */
package com.pelvonix.android.jottmessenger.model.response;

import com.pelvonix.android.jottmessenger.model.User;

public class UsernameSearchResponse {

    public User user;
}
