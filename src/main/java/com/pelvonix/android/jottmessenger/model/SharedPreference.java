/*
 * A pair of string fields, name and value.
 */
package com.pelvonix.android.jottmessenger.model;

public class SharedPreference {
    public String name;
    public String value;
}
