/*
 * Country code and name pair that can be written as one "code:name" string and rebuilt from it.
 */
package com.pelvonix.android.jottmessenger.model;

import com.pelvonix.android.jottmessenger.util.ViewUtil;

import java.io.Serializable;

import org.droidparts.util.L;

public class Country implements Serializable
{
	private static final long serialVersionUID = 1L;

	public String name;
    public String countryCode;
    
    public Country(){}
    
    public Country(String joinString)
    {
    	super();
    	// Splits on every colon and uses only the first two parts; for example, "US:United States"
    	// gives code "US" and name "United States". With fewer than two parts or an empty part,
    	// both fields stay null.
    	String[] values = joinString.split(":");
    	if(values.length < 2 || ViewUtil.isEmpty(values[0]) || ViewUtil.isEmpty(values[1]))
    	{
    		L.i("country is empty");
    	}
    	else
    	{
    		countryCode = values[0];
            name = values[1];
    	}
    }
    
    public Country (String countryCode, String name)
    {
    	super();
    	this.countryCode = countryCode;
    	this.name = name;
    }
    
    public String getJoinString()
    {
    	// Returns null unless both fields are set, so a country parsed from bad input turns back
    	// into null.
    	return countryCode != null && name != null ? countryCode + ":" + name : null;
    }
    
    @Override
    public String toString()
    {
    	// Only the code is shown when the object is turned into text.
    	return countryCode;
    }
    
}
