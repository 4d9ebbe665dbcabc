/*
 * Request body carrying a single username to search for.
 */
package com.pelvonix.android.jottmessenger.model.request;

public class UsernameSearchRequest {
    public String username;
}
