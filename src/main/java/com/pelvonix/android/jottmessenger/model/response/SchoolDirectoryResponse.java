/*
 * Holds a user count, a LockManifest and two lists: user ids under removeUserIds and User objects
 * under newUsers.
 */
package com.pelvonix.android.jottmessenger.model.response;

import com.pelvonix.android.jottmessenger.model.LockManifest;
import com.pelvonix.android.jottmessenger.model.User;

import java.util.List;

public class SchoolDirectoryResponse {

    /**
     * Primitive int, so it reads 0 when never set.
     */
    public int userCount;
    public LockManifest lockManifest;
    public List<String> removeUserIds;
    public List<User> newUsers;
}
