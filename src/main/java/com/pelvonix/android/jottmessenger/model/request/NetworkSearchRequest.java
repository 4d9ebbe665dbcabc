/*
 * Search body by name and state, with the level list derived from an age.
 */
package com.pelvonix.android.jottmessenger.model.request;

import java.util.Arrays;
import java.util.List;

public class NetworkSearchRequest {
    public String name;
    public String state;
    public List<Integer> levels;

    public void setLevels(int age) {
        levels = getLevels(age);
    }

    static List<Integer> getLevels(int age) {
        // Ages under 16 give levels [1, 2], e.g. 15; ages 16 and up give [3].
        return age < 16 ? Arrays.asList(1, 2) : Arrays.asList(3);
    }
}
