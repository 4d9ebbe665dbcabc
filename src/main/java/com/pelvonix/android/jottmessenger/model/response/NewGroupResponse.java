/*
 * Holds a single NewGroup object in a field named group.
 */
package com.pelvonix.android.jottmessenger.model.response;

import com.pelvonix.android.jottmessenger.model.NewGroup;

public class NewGroupResponse {

    public NewGroup group;
}
