/*
 * Holds a single name string.
 */
package com.pelvonix.android.jottmessenger.model.response;

public class SchoolNameResponse {

    public String name;
}
