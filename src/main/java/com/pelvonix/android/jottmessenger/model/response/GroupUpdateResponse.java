/*
 * Adds a GroupUpdate, in a field named group, to the inherited status string.
 */
package com.pelvonix.android.jottmessenger.model.response;

import com.pelvonix.android.jottmessenger.model.GroupUpdate;

public class GroupUpdateResponse extends SimpleStatusResponse {

    public GroupUpdate group;
}
