/*
 * Pairs a status string with a list of UserAddedToAGroup entries.
 */
package com.pelvonix.android.jottmessenger.model.response;

import com.pelvonix.android.jottmessenger.model.UserAddedToAGroup;

import java.util.ArrayList;

/**
 * Public fields with no logic; both start null until assigned.
 */
public class AddUsersToAGroupResponse {

    public String status;
    public ArrayList<UserAddedToAGroup> added;
}
