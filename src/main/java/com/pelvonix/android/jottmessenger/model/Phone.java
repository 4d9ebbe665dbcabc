/*
 * Pairs a phone number string with a type string, both passed to the constructor.
 */
package com.pelvonix.android.jottmessenger.model;

import java.io.Serializable;

public class Phone implements Serializable {

    public String type;

    public String number;

    public Phone(String type, String number) {
        this.type = type;
        this.number = number;
    }
}
