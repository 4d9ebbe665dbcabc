/*
 * Plain request body of sign-up fields, all strings, including hasIg and kh, which callers assign
 * directly.
 */
package com.pelvonix.android.jottmessenger.model.request;

public class UserCreateRequest {
    public String phone;
    public String email;
    public String birthday;
    public String name;
    public String password;
    public String accessToken;
    public String hasIg;
    public String status;
    public String kh;
    public String schoolId;
}
