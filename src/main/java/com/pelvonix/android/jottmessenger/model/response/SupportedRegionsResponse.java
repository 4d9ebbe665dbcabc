/*
 * Pairs a list of Region objects with a text string.
 */
package com.pelvonix.android.jottmessenger.model.response;

import com.pelvonix.android.jottmessenger.model.Region;

import java.util.List;

public class SupportedRegionsResponse {

    public List<Region> info;
    public String text;

}
