/*
 * Holds a token, timeout and suggest time plus a school id and four int flags; toString prints
 * only the first three fields.
 */
package com.pelvonix.android.jottmessenger.model.response;

import com.pelvonix.android.jottmessenger.model.Token;

public class OnResumeResponse {

    public Token token;
    public Integer mqttServiceTimeout;
    public String lastSuggestTime;

    /**
     * Four primitive ints that default to 0 when never set.
     */
    public int confirmed, ac, locked, th;
    public String  schoolId;

    /**
     * Prints "token:", "lastSuggestTime:" and "mqttServiceTimeout:" on three lines with no
     * trailing newline; StringBuilder writes "null" for unset values, and the ints and schoolId
     * are left out.
     */
    @Override
    public String toString() {

        final StringBuilder sb = new StringBuilder();

        sb.append("token:").append(token).append("\n")
                .append("lastSuggestTime:").append(lastSuggestTime).append("\n")
                .append("mqttServiceTimeout:").append(mqttServiceTimeout);

        return sb.toString();
    }
}
