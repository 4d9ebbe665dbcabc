/*
 * Holds three lists (pre, dcs and candidates) and renders the first two as text for inspection.
 */
package com.pelvonix.android.jottmessenger.model.response;

import com.pelvonix.android.jottmessenger.model.DeviceContactPreDirectory;
import com.pelvonix.android.jottmessenger.model.NetworkCandidate;
import com.pelvonix.android.jottmessenger.model.UserPreDirectory;

import java.util.ArrayList;

public class PreDirectoryResponse {

    public ArrayList<UserPreDirectory> pre;
    public ArrayList<DeviceContactPreDirectory> dcs;
    public ArrayList<NetworkCandidate> candidates;

    /**
     * Writes "pre:" then each element's own toString with no separator, then "dcs:" the same way;
     * a list with two users gives "pre:" followed by the two strings back to back.
     */
    @Override
    public String toString() {

        final StringBuilder sb = new StringBuilder();
        sb.append("pre:");
        // Loops over pre directly, so pre must be non-null before toString is called.
        for (UserPreDirectory user : pre) {

            sb.append(user);
        }
        sb.append("dcs:");
        // dcs must also be non-null; candidates is not part of the output.
        for (DeviceContactPreDirectory user : dcs) {

            sb.append(user);
        }

        return sb.toString();
    }
}
