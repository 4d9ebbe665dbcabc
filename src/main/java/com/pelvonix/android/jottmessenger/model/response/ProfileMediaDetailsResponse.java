/*
 * Holds view, heart and screenshot id lists plus user records, all Serializable so the object can
 * be passed as Java-serialized data.
 */
package com.pelvonix.android.jottmessenger.model.response;

import java.io.Serializable;
import java.util.List;

public class ProfileMediaDetailsResponse implements Serializable {
    public List<String> views;
    public List<String> hearts;
    public List<String> screenshots;
    public List<ProfileMediaDetailUser> users;

    /**
     * Non-static inner class, so each instance carries a reference to an enclosing
     * ProfileMediaDetailsResponse, which is serialized along with it.
     */
    public class ProfileMediaDetailUser implements Serializable {
        public String userId;
        public String name;
        public String profile;
    }
}
