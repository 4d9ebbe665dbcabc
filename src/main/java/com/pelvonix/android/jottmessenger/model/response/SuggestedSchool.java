/*
 * Flat record of school fields: ids, names, location, levels, a country code, a locked int and the
 * short fields d and m.
 */
package com.pelvonix.android.jottmessenger.model.response;

public class SuggestedSchool {

    public int d;
    public String networkId;
    public String nickname;
    public String schoolId;
    public String levels;
    public String countryCode;
    public String name;
    public String city;
    public String state;
    public String m;
    /**
     * Int rather than boolean, so any nonzero value is left for callers to interpret.
     */
    public int locked;

}
