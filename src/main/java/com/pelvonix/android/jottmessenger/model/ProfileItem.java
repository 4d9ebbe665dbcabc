/*
 * Describes one entry of a profile screen: title, body, hint or social id, an item type and an
 * edit or view mode, with an optional Intent.
 */
package com.pelvonix.android.jottmessenger.model;

import android.content.Intent;

public class ProfileItem {

    public Intent actionIntent;
    public String title;
    public String body;
    public String hint;
    public String socialId;
    public ITEM_TYPE type;
    public ITEM_MODE mode;

    /**
     * Each constructor sets only its own arguments and leaves the other fields null, so readers
     * must handle a null title, body, hint, socialId or actionIntent.
     */
    public ProfileItem(String title, String body, ITEM_TYPE type, ITEM_MODE mode) {
        this.title = title;
        this.body = body;
        this.type = type;
        this.mode = mode;
    }

    /**
     * Social-id form: title, body and hint stay null.
     */
    public ProfileItem(String socialId, ITEM_TYPE type, ITEM_MODE mode) {
        this.type = type;
        this.mode = mode;
        this.socialId = socialId;
    }

    public ProfileItem(String title, String body, Intent action, ITEM_TYPE type, ITEM_MODE mode) {
        this.title = title;
        this.body = body;
        this.type = type;
        this.mode = mode;
        this.actionIntent = action;
    }

    public ProfileItem(String title, String body, String hint, ITEM_TYPE type, ITEM_MODE mode) {
        this.title = title;
        this.body = body;
        this.type = type;
        this.hint = hint;
        this.mode = mode;
    }

    /**
     * Prints title, body, socialId and hint on separate lines, with unset fields shown as null;
     * type, mode and the intent are left out.
     */
    @Override
    public String toString() {
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append("title:").append(this.title).append("\n");
        stringBuilder.append("body:").append(this.body).append("\n");
        stringBuilder.append("socialId:").append(this.socialId).append("\n");
        stringBuilder.append("hint:").append(this.hint);
        return stringBuilder.toString();
    }

    public enum ITEM_MODE {
        EDIT,
        VIEW
    }

    public enum ITEM_TYPE {
        MEDIA,
        PHOTO_NAME,
        REGULAR_ITEM,
        HOBBIES,
        REGULAR_ITEM_WITH_ACTION
    }

}
