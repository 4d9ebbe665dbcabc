/*
 * Holds group data read by Gson, and composes the announcement text for a newly created group from
 * the creator's name and the member list.
 */
package com.pelvonix.android.jottmessenger.model;

import android.content.Context;

import com.google.gson.annotations.SerializedName;
import com.pelvonix.android.jottmessenger.R;
import com.pelvonix.android.jottmessenger.util.TextUtil;

import java.io.Serializable;
import java.util.ArrayList;

public class NewGroup implements Serializable {
    private static final long serialVersionUID = 1L;

    public String relayId;
    public String groupId;
    public String ownerUserId;
    public int userCount;
    public String name;
    /**
     * Gson fills disbandedTime from the JSON key mute, and coverImageUrl from cover.
     */
    @SerializedName("mute")
    public long disbandedTime;
    @SerializedName("cover")
    public String coverImageUrl;

    public ArrayList<GroupUser> users;

    /**
     * Counts the users list, not the userCount field.
     */
    public int getUserCount() {
        return users.size();
    }

    /**
     * Needs a non-empty users list, because the last entry is always read. It joins the non-empty
     * names of all but the last user with ", " and removes the comma after the final one. It then
     * appends "and" plus the last user's first word. With no creator and users Ann and Bob Lee,
     * the result is the you_created_group text followed by " Ann and Bob".
     */
    public String getGroupCreatedText(String creatorName, Context mContext) {
        StringBuilder sb = new StringBuilder();
        if (TextUtil.isEmptyOrNull(creatorName)) {
            sb.append(mContext.getString(R.string.you_created_group));
        } else {
            sb.append(mContext.getString(R.string.created_group_format, creatorName));
        }
        sb.append(" ");
        for (int i = 0; i < users.size() - 1; i++) {
            if (!TextUtil.isEmptyOrNull(users.get(i).name)) {
                sb.append(users.get(i).name);
                sb.append(", ");
            }
        }
        sb.deleteCharAt(sb.length() - 2);
        if (!TextUtil.isEmptyOrNull(users.get(users.size() - 1).name)) {
            sb.append("and ");
            sb.append(users.get(users.size() - 1).name.split(" ")[0]);
        }
        return sb.toString();
    }
}
