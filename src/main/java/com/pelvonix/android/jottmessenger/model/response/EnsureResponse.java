/*
 * Holds a status string together with a list of Country objects.
 */
package com.pelvonix.android.jottmessenger.model.response;

import com.pelvonix.android.jottmessenger.model.Country;

import java.util.List;

public class EnsureResponse {

    public String status;
    public List<Country> countries;
}
