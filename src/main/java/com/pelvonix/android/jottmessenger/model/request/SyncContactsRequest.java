/*
 * Request body of device contacts plus a returnSuggestions int that callers set directly.
 */
package com.pelvonix.android.jottmessenger.model.request;

import com.pelvonix.android.jottmessenger.model.DeviceContact;

import java.util.ArrayList;

public class SyncContactsRequest {
    public int returnSuggestions;
    public ArrayList<DeviceContact> deviceContacts;
}
