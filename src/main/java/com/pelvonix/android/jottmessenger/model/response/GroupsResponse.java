/*
 * Holds a list of Group objects; the field starts null.
 */
package com.pelvonix.android.jottmessenger.model.response;

import com.pelvonix.android.jottmessenger.model.Group;

import java.util.ArrayList;

public class GroupsResponse {

    public ArrayList<Group> groups;

}
