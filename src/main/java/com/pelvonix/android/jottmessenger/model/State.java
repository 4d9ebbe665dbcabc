/*
 * Holds a state name and abbreviation read through droidparts @JSON fields, and prints both in one
 * line.
 */
package com.pelvonix.android.jottmessenger.model;

import org.droidparts.annotation.serialize.JSON;
import org.droidparts.model.Model;

public class State extends Model {

    @JSON
    public String name;

    @JSON
    public String abbreviation;

    @Override
    public String toString() {
        return String.format("[State][Name: %s][Abbreviation: %s]", name, abbreviation);
    }
}
