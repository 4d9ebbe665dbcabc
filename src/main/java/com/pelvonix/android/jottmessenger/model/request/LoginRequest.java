/*
 * Plain request body with the username, password and country code.
 */
package com.pelvonix.android.jottmessenger.model.request;

public class LoginRequest {
    public String username;
    public String password;
    public String countryCode;
}
