/*
 * Serializable pair of a social id and a value, read from the JSON keys "id" and "value".
 */
package com.pelvonix.android.jottmessenger.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class UserContactSocialInfo implements Serializable {

    @SerializedName("id")
    public String socialId;

    @SerializedName("value")
    public String socialValue;
}
