/*
 * Holds five string fields of profile media data and only adds a debug string.
 */
package com.pelvonix.android.jottmessenger.model;

public class NetworkProfileMediaData {
    public String id;
    public String contentType;
    public String t;
    public String expires;
    public String pre;

    /**
     * Joins the fields as name:value separated by |, printing null for unset ones, for example
     * id:7|contentType:null|t:null|expires:null|pre:null.
     */
    @Override
    public String toString() {
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append("id:").append(this.id).append("|");
        stringBuilder.append("contentType:").append(this.contentType).append("|");
        stringBuilder.append("t:").append(this.t).append("|");
        stringBuilder.append("expires:").append(this.expires).append("|");
        stringBuilder.append("pre:").append(this.pre).append("");
        return stringBuilder.toString();

    }
}
