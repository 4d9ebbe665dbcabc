/*
 * A Serializable social profile item in which every field, including numbers and flags, is a
 * string.
 */
package com.pelvonix.android.jottmessenger.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class SocialItemData implements Serializable {

    /**
     * Gson reads and writes this field under the JSON key "id".
     */
    @SerializedName("id")
    public String socialId;

    public String socialItemName;

    public String promptText;

    public String orderIndex;

    public String isDefault;

    public String textLimit;

    public String embeddedlink;

    public String unit;

    public String parentId;

    public String value;
}
