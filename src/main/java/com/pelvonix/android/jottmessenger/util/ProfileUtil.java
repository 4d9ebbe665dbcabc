/*
 * Builds ProfileMedia objects for the profile image: a "live_cam" placeholder for an owner, or one
 * whose id and local path both come from the user's profile image URL.
 */
package com.pelvonix.android.jottmessenger.util;

import com.pelvonix.android.jottmessenger.model.ProfileMedia;
import com.pelvonix.android.jottmessenger.model.User;

public class ProfileUtil {
	
	public static ProfileMedia generateLiveCamProfileMedia(String ownerId) {
		ProfileMedia media = new ProfileMedia();
		media.mediaId = "live_cam";
		media.ownerId = ownerId;
		media.mediaType = "profile";
		media.contentType = "image";
		return media;
	}

	/**
	 * Using the image URL as the media id ties the media to that URL, so a new URL gives a
	 * different id.
	 */
	public static ProfileMedia generateProfileMedia(User user) {
		ProfileMedia media = new ProfileMedia();
		media.mediaId = user.profileImageUrl;
		media.localPath = user.profileImageUrl;
		media.contentType = "image";
		media.mediaType = "profile";
		media.ownerId = user.userId;
		return media;
	}
}
