/*
 * Row in the group_participants table linking a user to a group, with optional user name, nickname
 * and group name, and an inactive flag. searchName does a case-insensitive substring match against
 * the nickname, then the user name, then the group name.
 */
package com.pelvonix.android.jottmessenger.model;

import android.text.TextUtils;

import org.droidparts.annotation.sql.Column;
import org.droidparts.annotation.sql.Table;
import org.droidparts.model.Entity;

@Table(name = "group_participants")
public class GroupParticipant extends Entity {
	
	@Column(name="group_id")
	public String groupId;
	
	@Column(name="user_id")
	public String userId;
	
	@Column(name="user_name", nullable=true)
	public String userName;
	
	@Column(name="user_nick_name", nullable=true)
	public String userNickName;
	
	@Column(name="group_name", nullable=true)
	public String groupName;
	
	@Column(name="inactive")
	public boolean inactive;
	
	public GroupParticipant(){
		super();
	}
	
	public GroupParticipant(String groupId, String userId, 
			String userName, String userNickName){
		this.groupId = groupId;
		this.userId = userId;
		this.userName = userName;
		this.userNickName = userNickName;
	}
	
	public boolean searchName(String name){
		
		// An empty or null query matches nothing. Null fields are skipped rather than compared,
		// and the first matching field returns true.
		if(!TextUtils.isEmpty(name)){
			name = name.toLowerCase();
			if(this.userNickName != null && this.userNickName.toLowerCase().contains(name)){
				return true;
			}else if(this.userName != null && this.userName.toLowerCase().contains(name)){
				return true;
			}else if(this.groupName != null && this.groupName.toLowerCase().contains(name)){
				return true;
			}
		}
		
		return false;
	}
}
