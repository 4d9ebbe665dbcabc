package com.pelvonix.android.jottmessenger.db.providers.contracts;

import android.net.Uri;

public class ProviderContract {

    /**
     * This one authority is shared by the three URIs below, so a single provider registration
     * under it serves all of them.
     */
    public static final String AUTHORITY = "com.pelvonix.android.jottmessenger.profile.media.provider";
    public static final Uri PROFILE_MEDIA_CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/profile_media");
    public static final Uri USER_MANAGER_CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/user");
    public static final Uri SHARED_PREFERENCE_CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/shared_preference");



    private ProviderContract() {}
}
