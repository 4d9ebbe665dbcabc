/*
 * Holds an id, a long expires value and an int permanent value.
 */
package com.pelvonix.android.jottmessenger.model.response;

public class UploadProfileMediaResponse {
    public String id;
    public long expires;
    public int permanent;
}
