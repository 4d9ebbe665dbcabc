/*
 * Holds a status, a suggest-time string, a total count and a suggestion list, and prints all four
 * in toString.
 */
package com.pelvonix.android.jottmessenger.model.response;

import com.pelvonix.android.jottmessenger.model.Suggestion;

import java.util.ArrayList;

public class SuggestionsResponse {

    public String status;
    public String lastSuggestTime;
    /**
     * Starts at -1 rather than 0, so an unset total stays distinct from a real count of zero.
     */
    public int total = -1;
    /**
     * Starts as an empty list, so toString works without this being set; assigning null here would
     * make toString throw.
     */
    public ArrayList<Suggestion> suggestions = new ArrayList<>();

    /**
     * Output begins with a newline; with defaults and null status it reads
     * "\nstatus:null\nlastSuggestTime:null\ntotal:-1\nsuggests:[]".
     */
    @Override
    public String toString() {

        final StringBuilder sb = new StringBuilder();

        sb.append("\nstatus:").append(status).append("\n")
                .append("lastSuggestTime:").append(lastSuggestTime).append("\n")
                .append("total:").append(total).append("\n")
                .append("suggests:").append(suggestions.toString());

        return sb.toString();
    }
}
