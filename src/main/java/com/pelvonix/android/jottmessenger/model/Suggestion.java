/*
 * Holds a user suggestion as a ContactSuggestionType of type 0. Both constructors copy id, name,
 * profile image URL, school, confirmed and selected from a User; the second also sets text.
 */
package com.pelvonix.android.jottmessenger.model;

public class Suggestion implements ContactSuggestionType {

    public String userId;

    public String name;

    public String profile;

    public String schoolId;

    public int confirmed;

    public boolean selected;

    public String text;

    public Suggestion() {

    }

    public Suggestion(User user) {
        this.userId = user.userId;
        this.name = user.name;
        this.profile = user.profileImageUrl;
        this.schoolId = user.schoolId;
        this.confirmed = user.confirmed;
        this.selected = user.selected;
    }

    public Suggestion(User user, String text) {
        this.userId = user.userId;
        this.name = user.name;
        this.profile = user.profileImageUrl;
        this.schoolId = user.schoolId;
        this.confirmed = user.confirmed;
        this.selected = user.selected;
        this.text = text;
    }

    /**
     * 0 marks user suggestions, against 1 for SingleDeviceContact.
     */
    @Override
    public int getSuggestionType() {
        return 0;
    }
}
