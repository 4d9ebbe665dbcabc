/*
 * Holds a single Group object and nothing else.
 */
package com.pelvonix.android.jottmessenger.model.response;

import com.pelvonix.android.jottmessenger.model.Group;

public class GroupResponse {

    public Group group;
}
