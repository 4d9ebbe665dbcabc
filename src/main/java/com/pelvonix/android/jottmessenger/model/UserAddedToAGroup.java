/*
 * Plain holder for a member added to a group; User copies only its userId and name.
 */
package com.pelvonix.android.jottmessenger.model;

public class UserAddedToAGroup {
    public String userId;
    public String name;
    public String profile;
    public int active;
    public int mute;
    public boolean addedByYou;
}
