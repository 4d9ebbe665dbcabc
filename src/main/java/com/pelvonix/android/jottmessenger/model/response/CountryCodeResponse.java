/*
 * Adds a countryCode string to the status field inherited from SimpleStatusResponse.
 */
package com.pelvonix.android.jottmessenger.model.response;

public class CountryCodeResponse extends SimpleStatusResponse {

    public String countryCode;
}
