/*
 * Pairs a status string with an IGUser object.
 */
package com.pelvonix.android.jottmessenger.model.response;

import com.pelvonix.android.jottmessenger.model.IGUser;

public class IGAuthSignUpResponse {
    public String status;
    public IGUser igUser;
}
