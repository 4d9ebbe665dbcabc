/*
 * Serializable request parameters; the three update times default to -1 when not set.
 */
package com.pelvonix.android.jottmessenger.model.mqtt;

import java.io.Serializable;

public class Parameter implements Serializable {
	public String userId;
	public String username;
	public String name;
	public String birthday;
	public String gender;
	public String password;
	public String schoolId;
	public String confirmed;
	public String dId;
	public String blockedBy;
	public String unblockedBy;
	public long updateSchoolTime = -1;
	public long updateNameTime = -1;
	public long updateBirthdayTime = -1;
}
