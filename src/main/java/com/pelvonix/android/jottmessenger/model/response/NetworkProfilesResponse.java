/*
 * Holds a list of NetworkProfile entries, one per user id.
 */
package com.pelvonix.android.jottmessenger.model.response;

import java.util.List;

public class NetworkProfilesResponse {
    public List<NetworkProfile> profiles;
}
