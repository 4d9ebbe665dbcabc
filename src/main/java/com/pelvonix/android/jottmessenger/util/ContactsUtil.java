/*
 * Reads the device address book through the contacts content provider. getContacts runs one query
 * over phone rows and one over email rows, turns each row into a flat SingleDeviceContact through
 * single, and then groups them by contact id into DeviceContacts. The two lookup methods share
 * find, which returns the id and name of the first matching row.
 */
package com.pelvonix.android.jottmessenger.util;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.util.Pair;

import com.pelvonix.android.jottmessenger.application.Application;
import com.pelvonix.android.jottmessenger.model.ContactsResult;
import com.pelvonix.android.jottmessenger.model.DeviceContact;
import com.pelvonix.android.jottmessenger.model.Phone;
import com.pelvonix.android.jottmessenger.model.SingleDeviceContact;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;

public class ContactsUtil {

    /** Reads the address book: one DeviceContact per contact, one SingleDeviceContact per phone number or email. */
    public static ContactsResult getContacts(Context context, boolean background) {
        // The linked map keeps contacts in the order of their first row, so contacts with a phone
        // come before email-only ones.
        LinkedHashMap<String, DeviceContact> contacts = new LinkedHashMap<>();
        ArrayList<SingleDeviceContact> deviceContacts = new ArrayList<>();
        ContentResolver resolver = context.getContentResolver();
        // The projection order fixes the column indexes read below: 0 id, 1 name, 2 number, 3
        // type, 4 label.
        Cursor c = resolver.query(CommonDataKinds.Phone.CONTENT_URI, new String[]{CommonDataKinds.Phone.CONTACT_ID,
                CommonDataKinds.Phone.DISPLAY_NAME, CommonDataKinds.Phone.NUMBER, CommonDataKinds.Phone.TYPE, CommonDataKinds.Phone.LABEL}, null, null, null);
        if (c != null) {
            while (c.moveToNext()) {
                SingleDeviceContact dc = single(c);
                dc.phone = c.getString(2);
                // getTypeLabel turns the type code into readable text and uses the row's own label
                // when the type is custom.
                dc.type = CommonDataKinds.Phone.getTypeLabel(context.getResources(), c.getInt(3), c.getString(4)).toString();
                deviceContacts.add(dc);
            }
            c.close();
        }
        // The address sits at index 2 so that single can read id and name at 0 and 1, as for phone
        // rows.
        c = resolver.query(Email.CONTENT_URI, new String[]{Email.CONTACT_ID, Email.DISPLAY_NAME, Email.ADDRESS}, null, null, null);
        if (c != null) {
            while (c.moveToNext()) {
                SingleDeviceContact dc = single(c);
                dc.email = c.getString(2);
                deviceContacts.add(dc);
            }
            c.close();
        }
        // Groups the rows by record id: a contact with two numbers and one email becomes one
        // DeviceContact with two phones and one email, while deviceContacts keeps all three rows.
        for (SingleDeviceContact dc : deviceContacts) {
            DeviceContact contact = contacts.get(dc.recordId);
            if (contact == null) {
                contact = new DeviceContact();
                contact.recordId = dc.recordId;
                contact.name = dc.name;
                contact.phones = new ArrayList<>();
                contact.emails = new ArrayList<>();
                contacts.put(dc.recordId, contact);
            }
            // Phone-query rows set phone and email-query rows set email, so a null phone marks an
            // email row.
            if (dc.phone != null) contact.phones.add(new Phone(dc.type, dc.phone));
            else contact.emails.add(dc.email);
        }
        // The flat row list is returned with the grouped list, and background passes through
        // unchanged.
        return new ContactsResult(new ArrayList<>(contacts.values()), deviceContacts, background);
    }

    /** (recordId, name) of the contact with this email, or null. */
    public static Pair<String, String> getContactFromEmail(String email) {
        return find(Email.CONTENT_URI, new String[]{Email.CONTACT_ID, Email.DISPLAY_NAME}, Email.ADDRESS + " = ?", new String[]{email});
    }

    /** (recordId, name) of the contact with this phone number, or null. */
    public static Pair<String, String> getContactFromPhoneNumber(String number) {
        // The number goes into the URI path, encoded so characters such as + or # survive, and the
        // provider does the matching, so no selection is passed.
        return find(Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(number)),
                new String[]{ContactsContract.PhoneLookup._ID, ContactsContract.PhoneLookup.DISPLAY_NAME}, null, null);
    }

    /** The photo of the address-book contact with this record id, or null. */
    public static InputStream getContactPhotoUri(String recordId) {
        // A record id that is not numeric makes parseLong throw NumberFormatException.
        Uri contact = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, Long.parseLong(recordId));
        return ContactsContract.Contacts.openContactPhotoInputStream(Application.getAppContext().getContentResolver(), contact);
    }

    private static SingleDeviceContact single(Cursor c) {
        SingleDeviceContact dc = new SingleDeviceContact();
        dc.recordId = c.getString(0);
        dc.name = c.getString(1);
        return dc;
    }

    private static Pair<String, String> find(Uri uri, String[] projection, String selection, String[] args) {
        Cursor c = Application.getAppContext().getContentResolver().query(uri, projection, selection, args, null);
        Pair<String, String> result = null;
        if (c != null) {
            // Only the first row is used, so any further matches are ignored, and no match leaves
            // the result null.
            if (c.moveToFirst()) result = new Pair<>(c.getString(0), c.getString(1));
            c.close();
        }
        return result;
    }
}
