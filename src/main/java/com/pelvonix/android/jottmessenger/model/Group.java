/*
 * Group chat record stored by DroidParts in the chat_group table and read from JSON through Gson
 * names. The users list, mute and the two counters carry no column annotation. It also builds
 * display text: a creation notice naming members, and a default name taken from the participants
 * stored for groupId.
 */
package com.pelvonix.android.jottmessenger.model;

import android.content.Context;

import com.google.gson.annotations.SerializedName;
import com.pelvonix.android.jottmessenger.R;
import com.pelvonix.android.jottmessenger.db.GroupParticipantsManager;
import com.pelvonix.android.jottmessenger.util.TextUtil;

import java.io.Serializable;
import java.util.ArrayList;

import org.droidparts.annotation.sql.Column;
import org.droidparts.annotation.sql.Table;
import org.droidparts.model.Entity;

@Table(name = "chat_group")
public class Group extends Entity implements Serializable {
    private static final long serialVersionUID = 1L;
    @Column(name = "group_id", unique = true)
	public String groupId;

	@Column(name = "name")
	public String name;

	@Column(name = "owner_user_id", nullable = true)
	public String ownerUserId;

	@SerializedName("users")
	public ArrayList<User> users;

	@SerializedName("cover")
	@Column(name = "cover_url")
	public String cover;

	@Column(name = "background_url")
	public String background = "123";

	@Column(name = "relay_id")
	public String relayId;

	@Column(name = "status", nullable = true)
	public String status;

	public long mute;

	@Column(name = "group_recent_time")
	public long recentTime;

	public int userCount;

	public int unReadCount;

	/**
	 * Returns the size of the in-memory users list, not the userCount field.
	 */
	public int getUserCount(){
		return users.size();
	}

	/**
	 * A non-empty userName selects the you_created_group text with this group's name. Otherwise
	 * the generic created_group_format string is used.
	 */
	public String getGroupCreatedText(String userName, Context mContext){
		StringBuilder userNames = new StringBuilder();
		if(!TextUtil.isEmptyOrNull(userName)){
			//user is yourself
			userNames.append(mContext.getString(R.string.you_created_group, this.name));
		}else{
			userNames.append(mContext.getString(R.string.created_group_format));
		}
		userNames.append(" ");
		// With more than two users, first names of all but the last two are joined with commas,
		// then the second-to-last is added after "and". The last user is never named. For example,
		// Ann Lee, Bob Ray, Cal Fox and Dee Orr give "Ann, Bob and Cal".
		if(this.users.size()>2)
		{
			for(int i = 0; i < this.users.size()-2; i++){
				if(!TextUtil.isEmptyOrNull(this.users.get(i).name)){
					userNames.append(this.users.get(i).name.split(" ")[0]);
					userNames.append(", ");
				}
			}
			// Deletes the comma of the final ", " and keeps its space, so the text reads "Bob
			// and".
			userNames.deleteCharAt(userNames.length() - 2);
			if(!TextUtil.isEmptyOrNull(this.users.get(this.users.size() - 2).name)){
				userNames.append("and ");
				userNames.append(this.users.get(this.users.size() - 2).name.split(" ")[0]);
			}

		}else{
			// With two or fewer users, only the first user's first name is shown.
			userNames.append(this.users.get(0).name.split(" ")[0]);
		}
		
		return userNames.toString();
	}
	
	/**
	 * Reads participants from GroupParticipantsManager rather than from the users field. More than
	 * two users gives "A, B + N others", so five users gives "+ 3 others". Otherwise all first
	 * names are joined with ", ".
	 */
	public String getDefaultName(){
		ArrayList<User> users = GroupParticipantsManager.getInstance().getUsersOfAGroup(groupId);
		StringBuilder stringBuilder = new StringBuilder();
		if(users.size() > 2){
			stringBuilder.append(users.get(0).getFirstName()).append(", ")
		    .append(users.get(1).getFirstName()).append(" + "+Integer.toString(users.size()-2)+" others");
		}else{
			for(int i=0; i<users.size(); i++){
				String firstName = users.get(i).getFirstName();
				stringBuilder.append(firstName).append(", ");
			}
			// Dropping the last two characters removes the trailing ", ". The length check skips
			// this when no names were appended.
			if(stringBuilder.length()>2){
				stringBuilder.deleteCharAt(stringBuilder.length()-1);
				stringBuilder.deleteCharAt(stringBuilder.length()-1);
			}
		}
		return stringBuilder.toString();
	}
}
