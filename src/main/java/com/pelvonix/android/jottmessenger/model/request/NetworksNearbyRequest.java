/*
 * Nearby search body by coordinates that uses NetworkSearchRequest's age-to-levels rule.
 */
package com.pelvonix.android.jottmessenger.model.request;

import java.util.List;

public class NetworksNearbyRequest {
    public double latitude;
    public double longitude;
    public List<Integer> levels;

    public void setLevels(int age) {
        levels = NetworkSearchRequest.getLevels(age);
    }
}
