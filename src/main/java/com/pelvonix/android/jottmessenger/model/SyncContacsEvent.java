/*
 * Wraps a list of device contacts, holding the given list reference itself rather than a copy.
 */
package com.pelvonix.android.jottmessenger.model;

import java.util.ArrayList;

public class SyncContacsEvent {

    public ArrayList<SingleDeviceContact> contacts;

    public SyncContacsEvent(ArrayList<SingleDeviceContact> list) {
        this.contacts = list;
    }
}
