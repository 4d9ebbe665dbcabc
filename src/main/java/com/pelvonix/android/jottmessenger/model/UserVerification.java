/*
 * Row in the "user_verification" table linking two user ids, with a flag for whether verification
 * is done and a pending action stored as an int; PendingAction lists NONE and ADD_CONTACT.
 */
package com.pelvonix.android.jottmessenger.model;

import java.io.Serializable;

import org.droidparts.annotation.sql.Column;
import org.droidparts.annotation.sql.Table;
import org.droidparts.model.Entity;

@Table(name="user_verification")
public class UserVerification extends Entity implements Serializable	{

	public enum PendingAction {
		NONE, ADD_CONTACT
	}

	@Column(name="verified_user_id")
	public String verifiedByUserId;
	
	@Column(name="verified_by_user_id")
	public String verifiedUserId;

	@Column(name="pending_action")
	public int pendingAction;

	@Column(name="is_verified")
	public boolean isVerified;
}
