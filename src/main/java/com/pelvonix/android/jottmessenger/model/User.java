/*
 * Maps one user to the DroidParts "user" table through @Column fields and to JSON through Gson
 * @SerializedName keys; fields without @Column have no table column. Instances can also be built
 * from a group member, a suggestion, a device contact or a group-add event, each filling only a
 * few fields. Identity rests on userId: equals compares it, isValidUser requires it, and
 * isJottUser infers account kind from its length. Display helpers derive a name from userNickName
 * or name, and a dashed phone string from userName.
 */
package com.pelvonix.android.jottmessenger.model;

import android.text.TextUtils;

import com.google.gson.annotations.SerializedName;
import com.pelvonix.android.jottmessenger.util.TextUtil;
import com.pelvonix.android.jottmessenger.util.ViewUtil;

import java.util.ArrayList;
import java.util.List;

import org.droidparts.annotation.sql.Column;
import org.droidparts.annotation.sql.Table;
import org.droidparts.model.Entity;

/**
 * Hold user information.
 */
@Table(name = "user")
public class User extends Entity implements Comparable<User> {
	private static final long serialVersionUID = 1L;

	public enum SuggestionAction {
		NONE, ADD, IGNORE
	}

	@SerializedName("profile")
	@Column(name = "profile_image_url", nullable = true)
	public String profileImageUrl;

	@SerializedName("cover")
	@Column(name = "cover_image_url", nullable = true)
	public String coverImageUrl;

	@SerializedName("coverCount")
	public int coverImageCount;

	@SerializedName("profileCount")
	public int profileImageCount;

	public int accountStatus;

	@SerializedName("username")
	@Column(name = "user_name", nullable = true)
	public String userName;
	
	@Column(name = "user_nick_name", nullable = true)
	public String userNickName;

	@Column(name = "update_name_time")
	public long updateNameTime = 0;

	@Column(name = "update_birth_time")
	public long updateBirthdayTime = 0;

	@Column(name = "updated_time")
	public long updatedTime = 0;

	@Column(name = "update_school_time")
	public long updateSchoolTime = 0;

	@Column(name = "name")
	public String name;

	/**
	 * Declared unique; equals, isValidUser and isJottUser all depend on this value, so it must be
	 * set before any of them is relied on.
	 */
	@Column(name = "user_id", unique = true)
	public String userId;

	@Column(name = "group_id", nullable = true)
	public String groupId;
	
	@Column(name = "status", nullable = true)
	public String status;
	
	@Column(name = "push_token", nullable = true)
	public String pushToken;
	
	@Column(name = "gender", nullable = true)
	public String gender;

	@Column(name = "isDeviceContact")
	public boolean isDeviceContact ;

	@Column(name = "is_user_contact")
	public boolean isUserContact ;
	
	@Column(name = "isSuggestion")
	public boolean isSuggestion;
	/**
	 * Held as a plain int rather than as the SuggestionAction enum.
	 */
	@Column(name = "suggestion_action")
	public int suggestionAction;
	
	@Column(name="blocked")
	public boolean blocked;
	
	@Column(name="blockedBy")
	public boolean blockedBy;

	@SerializedName("dcId")
	@Column(name = "user_device_contact_id", nullable = true)
	public String deviceContactId;

	@Column(name = "birth_date", nullable = true)
	public String birthday;

	@SerializedName("class")
	public String classGrade;

	@Column(eager = true, name = "school_id", nullable = true)
	public String schoolId;

	@Column(name = "confirmed")
	public int confirmed;

	@SerializedName("contactData")
	public String contactData;

	@SerializedName("recordIds")
	public List<String> recordIds;

	@SerializedName("media")
	public List<ProfileMediaData> medias;

	@SerializedName("info")
	public List<UserContactSocialInfo> socialInfos;

	//non db variables
	public ArrayList<Phone> phones ;
	public ArrayList<String> emails ;
	public String recordId;
	public String createdTime;
	public String lastUpdatedTime;
	public String oldUserId = null;
	public boolean notAJottUser;
	public boolean selected;
	public String typeText;
	public boolean alreadyInGroup;
	public boolean escapeVerification ;
 	public boolean searchedByUserId;
	/**
	 * Starts true, so isJottUser reports false until a non-empty userId has been seen.
	 */
	private boolean mIsPseudoUser = true;
	/**
	 * Set once the length test has run; after that, later changes to userId no longer affect
	 * isJottUser.
	 */
	private boolean mUpdatePseudoUser = false;

	public User() {
	}

	/**
	 * Copies only the non-null name, id and profile URL; every other field keeps its default.
	 */
	public User(GroupUser groupUser) {
		if (groupUser.name != null) {
			this.name = groupUser.name;
		}

		if (groupUser.userId != null) {
			this.userId = groupUser.userId;
		}

		if (groupUser.profile != null) {
			this.profileImageUrl = groupUser.profile;
		}
	}

	public User(Suggestion suggestion) {
		userId = suggestion.userId;
		name = suggestion.name;
		profileImageUrl = suggestion.profile;
		schoolId = suggestion.schoolId;
		confirmed = suggestion.confirmed;
		isSuggestion = true;
	}

	/**
	 * A device contact gets no userId, so equals never matches it and isValidUser rejects it; the
	 * phone and email lists are shared by reference, not copied.
	 */
	public User(DeviceContact contact) {
		name = contact.name;
		notAJottUser = true;
		this.phones = contact.phones;
		this.emails = contact.emails;
		this.recordId= contact.recordId;

		// typeText is the first phone number, else the first email, else an empty string.
		if (phones != null && phones.size() > 0) {
			typeText = phones.get(0).number;
		} else if (emails != null && emails.size() > 0) {
			typeText = emails.get(0);
		} else {
			typeText = "" ;
		}
	}

	public User(UserAddedToAGroup userAddedToAGroup) {
		this.name = userAddedToAGroup.name ;
		this.userId = userAddedToAGroup.userId ;
	}
	
	@Override
	public int compareTo(User another) {
		// Sorts by display name ignoring case, treating null as "", so nameless users sort first;
		// "bob" against "Alice" gives a positive result.
		String mine = getProperName();
		String theirs = another.getProperName();
		return (mine == null ? "" : mine).compareToIgnoreCase(theirs == null ? "" : theirs);
	}
	
	public String getProperName() {
		// A non-empty nickname wins over the real name.
		return TextUtils.isEmpty(userNickName) ? name : userNickName;
	}

	public String filterPhone() {
		String str = "";
		if (this.userName != null) {
			// When userName contains '+', its first character is dropped before formatting:
			// "+5551234567" becomes "555-123-4567".
			if (this.userName.contains("+")) {
				str = formatPhone(this.userName.substring(1));
			} else {
				str = this.userName;
			}
		}
		return str;
	}

	/**
	 * Exactly 10 characters split 3-3-rest; any other length splits 4-3-rest, so "15551234567"
	 * gives "1555-123-4567". The input needs at least 7 characters, or substring throws.
	 */
	private String formatPhone(String phone) {

		if (phone.length() == 10) {
			return phone.substring(0, 3) + "-" + phone.substring(3, 6) + "-"
					+ phone.substring(6);
		} else {
			return phone.substring(0, 4) + "-" + phone.substring(4, 7) + "-"
					+ phone.substring(7);
		}
	}

	public boolean isPartial() {
		return ViewUtil.isEmpty(name);
	}
	
	public boolean isBlocked() {
		return blocked;
	}
	
	public boolean doesUserBlockMe() {
		return blockedBy;
	}
	
	public boolean isJottUser() {
		// Result is computed once from the user id length and cached
		if (!mUpdatePseudoUser && !TextUtils.isEmpty(userId)) {
			// A 12-character id counts as pseudo (not a Jott user); any other non-empty length
			// counts as a Jott user.
			mIsPseudoUser = userId.length() != 12;
			mUpdatePseudoUser = true;
		}
		return !mIsPseudoUser;
	}

	public String getFirstName() {

		String firstName = "";

		if (!ViewUtil.isEmpty(name)) {
			int spaceIndex = name.indexOf(" ");

			// Upper-cases the first character and keeps the text up to the first space: "ann lee"
			// gives "Ann", and "ann" gives "Ann".
			firstName = name.substring(0, 1).toUpperCase() + name.substring(1, spaceIndex == -1 ? name.length() : spaceIndex);
		}

		return firstName;
	}

	public String getLastNameInitial() {

		String lastNameInitial = "";

		if (!ViewUtil.isEmpty(name)) {
			int spaceIndex = name.indexOf(" ");

			if (spaceIndex != -1) {
				// Guards a trailing space: "ann " yields "", while "ann lee" yields "L".
				if (name.length() > spaceIndex + 1) {
					lastNameInitial = name.substring(spaceIndex + 1, spaceIndex + 2).toUpperCase();
				}
			}
		}

		return lastNameInitial;
	}

	@Override
	public boolean equals(Object o) {
		if (o == null) {
			return false;
		}

		if (o == this){
			return true;
		}

		if (!(o instanceof User)){
			return false;
		}

		// Equality needs a non-empty userId on the other object that matches this one, so two
		// different objects without ids are never equal.
		boolean equal = false;

		if (!ViewUtil.isEmpty(((User)o).userId)){
			equal = ((User)o).userId.equals(this.userId);
		}

		return equal;
	}

	public boolean hasSchool() {
		// A schoolId of "0" counts as no school, the same as null or empty.
		return !ViewUtil.isEmpty(schoolId) && !schoolId.equals("0") ? true : false;
	}

	/**
	 * Overwrites profile, status and relationship fields from user, but leaves userId, nickname,
	 * school, birthday and the update timestamps as they are.
	 */
	public void addData(User user) {
		name = user.name;
		userName = user.userName;
		coverImageUrl = user.coverImageUrl;
		profileImageUrl = user.profileImageUrl;
		status = user.status;
		pushToken = user.pushToken;
		gender = user.gender;
		isSuggestion = user.isSuggestion;
		isDeviceContact = user.isDeviceContact;
		isUserContact = user.isUserContact;
		blocked = user.blocked;
		blockedBy = user.blockedBy;
	}
	
	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append("id:").append(userId).append("\n");
		sb.append("groupId:").append(groupId).append("\n");
		sb.append("name:").append(name).append("\n");
		sb.append("userName:").append(userName).append("\n");
		sb.append("birthday:").append(birthday).append("\n");
		sb.append("nickName:").append(userNickName).append("\n");
		sb.append("school:").append(schoolId).append("\n");
		sb.append("class:").append(classGrade).append("\n");
		sb.append("coverImageUrl:").append(coverImageUrl).append("\n");
		sb.append("profileImageUrl:").append(profileImageUrl).append("\n");
		sb.append("status:").append(status).append("\n");
		sb.append("pushToken:").append(pushToken).append("\n");
		sb.append("gender:").append(gender).append("\n");
		sb.append("isSuggestion:").append(isSuggestion).append("\n");
		sb.append("isDeviceContact:").append(isDeviceContact).append("\n");
		sb.append("isUserContact:").append(isUserContact).append("\n");
		sb.append("blocked:").append(blocked).append("\n");
		sb.append("blockedBy:").append(blockedBy).append("\n");
		sb.append("email:").append(emails).append("\n");
		sb.append("confirmed:").append(confirmed).append("\n");
		sb.append("dcid:").append(deviceContactId);
		sb.append("contactData:").append(contactData);
		sb.append("recordIds:").append(recordIds).append("\n");
		sb.append("searchedByUserId:").append(searchedByUserId).append("\n");
        sb.append("updateTime:").append(updatedTime).append("\n");
		if (socialInfos == null) {
			sb.append("no socialInfos");
		}else {
			sb.append("socialInfos size").append(socialInfos.size());
		}
		return sb.toString();
	}

	public static boolean isValidUser(User user) {
		return (user != null && !TextUtil.isEmptyOrNull(user.userId));
	}

}
