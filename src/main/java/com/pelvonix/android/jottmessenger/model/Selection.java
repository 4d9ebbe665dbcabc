/*
 * Holds a display name, an optional subtitle and an int address; the two-argument constructor
 * leaves subTitle null.
 */
package com.pelvonix.android.jottmessenger.model;

import java.io.Serializable;

public class Selection implements Serializable {
    public String name;

    public String subTitle;

    public int address;

    public Selection(String name, int address) {
        this.name = name;
        this.address = address;
    }

    public Selection(String name, String subTitle, int address) {
        this.name = name;
        this.subTitle = subTitle;
        this.address = address;
    }
}
