/*
 * Keeps the screenshots, views and hearts arrays as raw Gson JsonArray values, so callers read
 * each element themselves.
 */
package com.pelvonix.android.jottmessenger.model.response;

import com.google.gson.JsonArray;

public class ProfileMediaDetailResponse {
    public JsonArray screenshots;
    public JsonArray views;
    public JsonArray hearts;
}
