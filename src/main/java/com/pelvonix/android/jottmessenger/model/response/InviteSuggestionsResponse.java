/*
 * Holds a list of InviteSuggestion objects plus a long timestamp field, with accessors for the
 * list only.
 */
package com.pelvonix.android.jottmessenger.model.response;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.pelvonix.android.jottmessenger.model.InviteSuggestion;

import java.util.List;

public class InviteSuggestionsResponse {

    @Expose
    @SerializedName("suggestions")
    public List<InviteSuggestion> suggestions = null;
    public long lastSuggestedTime;

    public List<InviteSuggestion> getSuggestions() {
        return suggestions;
    }

    public void setSuggestions(List<InviteSuggestion> suggestions) {
        this.suggestions = suggestions;
    }

}
