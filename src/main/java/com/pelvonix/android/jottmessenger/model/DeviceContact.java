/*
 * Serializable holder for one address-book contact, with its record id, display name, lists of
 * phones and emails, and a selection flag. The copy constructor lifts a single-entry
 * SingleDeviceContact into list form. The comparator gives a null-tolerant name order, and
 * toString gives a one-line summary.
 */
package com.pelvonix.android.jottmessenger.model;

import com.pelvonix.android.jottmessenger.util.ViewUtil;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Comparator;

public class DeviceContact implements Serializable {

    public String recordId;
    public String name;
    public ArrayList<Phone> phones;
    public ArrayList<String> emails;
    public boolean selected;

    public DeviceContact(){}

    /**
     * Each list stays null when the source has no email or no phone. A null phone type is set to
     * "phone" on the source object itself before the Phone is built.
     */
    public DeviceContact(SingleDeviceContact dc){
        recordId = dc.recordId;
        name = dc.name;
        if(dc.email != null){
            emails = new ArrayList<>();
            emails.add(dc.email);
        }
        if(dc.phone != null){
            phones = new ArrayList<>();
            if(dc.type == null){
                dc.type = "phone";
            }
            Phone p = new Phone(dc.type, dc.phone);
            phones.add(p);
        }
    }

    /**
     * Null names compare as empty strings, so unnamed contacts sort before named ones, and case is
     * ignored.
     */
    public static Comparator<DeviceContact> getNameComparator() {
        return new Comparator<DeviceContact>() {
            @Override
            public int compare(DeviceContact lhs, DeviceContact rhs) {
                return (lhs.name == null ? "" : lhs.name).compareToIgnoreCase(rhs.name == null ? "" : rhs.name);
            }
        };
    }

    @Override
    public String toString(){
        // Only the first phone number and the first email appear. A name that ViewUtil.isEmpty
        // reports as empty prints as No Name.
        String contact = String.format("[DeviceContact][Name: %s][Phone: %s][Email: %s]",
                ViewUtil.isEmpty(name)? "No Name" : name,
                (phones != null && phones.size()>0) ? phones.get(0).number : "",
                (emails != null && emails.size()>0) ? emails.get(0) : "");
        return contact;
    }
}
