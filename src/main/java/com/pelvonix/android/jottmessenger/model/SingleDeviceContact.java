/*
 * Stores one device contact as a droidparts row and serves as a ContactSuggestionType of type 1.
 * getValue, isPhone, isEmail and asHashMap all give a non-empty phone precedence over email.
 * Static helpers sort lists by recordId or count, search by exact name, and build a lookup table
 * keyed by phone or email.
 */
package com.pelvonix.android.jottmessenger.model;

import com.pelvonix.android.jottmessenger.util.ViewUtil;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;

import org.droidparts.annotation.sql.Column;
import org.droidparts.model.Entity;

public class SingleDeviceContact extends Entity implements ContactSuggestionType {
    public static enum SuggestionAction {
        NONE, INVITE, IGNORE
    };

    /**
     * getRecordIdComparator dereferences this field, so it must be non-null on every contact being
     * sorted that way.
     */
    @Column(name = "record_id")
    public String recordId;

    @Column(name = "phone", nullable = true)
    public String phone;

    @Column(name = "email", nullable = true)
    public String email;

    @Column(name = "type", nullable = true)
    public String type;

    @Column(name = "name")
    public String name;

    @Column(name = "count")
    public int count = 0;

    @Column(name = "isSuggestion")
    public boolean isSuggestion = false;

    public boolean selected;

    /**
     * Saved as the enum ordinal, so reordering SuggestionAction constants changes what stored rows
     * mean.
     */
    @Column(name = "suggestion_action")
    public int suggestionAction = SuggestionAction.NONE.ordinal();

    public String getValue() {
        if (!ViewUtil.isEmpty(phone)) {
            return phone;
        } else if (!ViewUtil.isEmpty(email)) {
            return email;
        } else {
            return "Device contact";
        }
    }

    public boolean isPhone() {
        return !ViewUtil.isEmpty(this.phone);
    }

    public boolean isEmail() {
        return !ViewUtil.isEmpty(this.email);
    }

    public static Comparator<SingleDeviceContact> getRecordIdComparator() {
        return new Comparator<SingleDeviceContact>() {
            @Override
            public int compare(SingleDeviceContact t1, SingleDeviceContact t2) {
                return t1.recordId.compareTo(t2.recordId);
            }
        };
    }

    /**
     * Sorts ascending by count; Integer.compareTo orders the values directly rather than by
     * subtracting them.
     */
    public static Comparator<SingleDeviceContact> getCountComparator() {
        return new Comparator<SingleDeviceContact>() {
            public int compare(SingleDeviceContact t1, SingleDeviceContact t2) {
                return Integer.valueOf(t1.count).compareTo(Integer.valueOf(t2.count));
            }
        };
    }

    /**
     * 1 marks device contacts, against 0 for Suggestion, so callers can tell the two kinds apart.
     */
    public int getSuggestionType() {
        return 1;
    }

    /**
     * Linear, case-sensitive search that returns the first contact whose name matches. It returns
     * null for a null list, a null name or no match.
     */
    public static SingleDeviceContact findByName(ArrayList<SingleDeviceContact> list, String name) {
        if (list != null && name != null) {
            for (SingleDeviceContact contact : list) {
                if (contact.name != null && contact.name.equals(name))
                    return contact;
            }
        }
        return null;
    }

    /**
     * The list must not be null. Contacts with neither phone nor email are skipped. A phone-keyed
     * contact is never also stored by email. When two contacts share a key, the later one in the
     * list replaces the earlier.
     */
    public static HashMap<String, SingleDeviceContact> asHashMap(ArrayList<SingleDeviceContact> singleDeviceContacts) {
        HashMap<String, SingleDeviceContact> contactTable = new HashMap<String, SingleDeviceContact>();
        for (SingleDeviceContact contact : singleDeviceContacts) {
            if (contact.isPhone()) {
                contactTable.put(contact.phone, contact);
            } else if (contact.isEmail()) {
                contactTable.put(contact.email, contact);
            }
        }
        return contactTable;
    }
}
