/*
 * Request body of email, phone and birthday strings that callers assign directly.
 */
package com.pelvonix.android.jottmessenger.model.request;

public class UserEnsureRequest {
    public String email;
    public String phone;
    public String birthday;
}
