/*
 * Error body whose code and message are mapped from the JSON keys of the same names by Gson; code
 * defaults to 0, and message stays null unless given.
 */
package com.pelvonix.android.jottmessenger.model;

import com.google.gson.annotations.SerializedName;

public class APIError
{
    @SerializedName("code")
    public int code = 0;
    @SerializedName("message")
    public String message;

    public APIError()
    {
    }

    public APIError(int code)
    {
        this(code, null);
    }

    public APIError(int code, String message)
    {
        super();
        this.code = code;
        this.message = message;
    }
}
