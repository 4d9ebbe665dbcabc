/*
 * Request body listing device contacts; the constructor turns the returnSuggestions flag into 1 or
 * 0, and type stays null until a caller sets it.
 */
package com.pelvonix.android.jottmessenger.model.request;

import com.pelvonix.android.jottmessenger.model.DeviceContact;

import java.util.List;

public class InviteContactRequest {
    public int returnSuggestions;
    public List<DeviceContact> deviceContacts;
    public String type;

    public InviteContactRequest(boolean returnSuggestions, List<DeviceContact> deviceContacts) {
        this.returnSuggestions = returnSuggestions ? 1 : 0;
        this.deviceContacts = deviceContacts;
    }
}
