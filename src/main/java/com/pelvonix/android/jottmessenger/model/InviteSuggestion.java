/*
 * Gson model of an invite target, given by a type string and a value. It also keeps a count stored
 * as a string and a local lastSuggestedTime with no JSON mapping. The invite type decides how
 * getValue reads the value.
 */
package com.pelvonix.android.jottmessenger.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.regex.Pattern;

public class InviteSuggestion {

    @Expose
    @SerializedName("type")
    public String type = "";
    @Expose
    @SerializedName("value")
    public String value = "";
    @Expose
    @SerializedName("count")
    private String count = "0";
    
    public long lastSuggestedTime;

    public InviteType getInviteType(){
        // Any type containing "email" is EMAIL. Everything else, including the default empty type,
        // is PHONE.
        return type.contains("email") ? InviteType.EMAIL : InviteType.PHONE; 
    }

    public String getValue(){
        String val = null;
        if(getInviteType() == InviteType.EMAIL){
            val =  value;
        }else if(getInviteType() == InviteType.PHONE){
            // Phone values may be separated by a pipe. The part after the first pipe is returned
            // when present, so "x|555" yields "555". Otherwise the whole value is returned.
            String[] vals = value.split(Pattern.quote("|"));
            val = vals.length > 1 ? vals[1] : vals[0];
        }
        return val;
    }
    
    public int getIntCount(){
    	// Parses the stored string, so a non-numeric count throws NumberFormatException.
    	return Integer.valueOf(count);
    }
    
    public void setCount(String count){
    	this.count = count;
    }
    
    public void setCount(int count){
    	this.count = String.valueOf(count);
    }

    public enum InviteType{
        PHONE,
        EMAIL
    }
}
