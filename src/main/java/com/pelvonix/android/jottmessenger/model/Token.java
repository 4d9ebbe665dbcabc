/*
 * Holds a token value and its expiry as a long, with a two-line toString.
 */
package com.pelvonix.android.jottmessenger.model;

public class Token {

    public String value;

    public long expires;

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("\nvalue:").append(value).append("\n");
        sb.append("expires").append(expires);
        return sb.toString();
    }
}
