/*
 * Pairs two contact lists with a flag; the constructor always sets runningBackground, overriding
 * its default of true.
 */
package com.pelvonix.android.jottmessenger.model;

import java.util.ArrayList;

public class ContactsResult {

    public ArrayList<DeviceContact> contacts;
    public ArrayList<SingleDeviceContact> deviceContacts;
    public boolean runningBackground = true;
    public ContactsResult(ArrayList<DeviceContact> contacts, ArrayList<SingleDeviceContact> dContacts, boolean background) {
        this.deviceContacts = dContacts;
        this.contacts = contacts;
        this.runningBackground = background;
    }
}
