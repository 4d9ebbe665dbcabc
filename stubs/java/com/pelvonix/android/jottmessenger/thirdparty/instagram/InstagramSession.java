// Stand-in for the app's Instagram sign-in session (thirdparty.instagram, not in the sources): nothing is ever linked.
package com.pelvonix.android.jottmessenger.thirdparty.instagram;

import android.content.Context;

public class InstagramSession {
    public InstagramSession(Context context) {
    }

    public String getAccessToken() {
        return null;
    }

    public String getName() {
        return null;
    }

    public String getProfilePicture() {
        return null;
    }

    public void resetAccessToken() {
    }
}
