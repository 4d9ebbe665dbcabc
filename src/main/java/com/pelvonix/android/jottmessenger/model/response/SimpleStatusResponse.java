/*
 * Single status string; CountryCodeResponse and GroupUpdateResponse inherit it.
 */
package com.pelvonix.android.jottmessenger.model.response;

public class SimpleStatusResponse {

    public String status;

}
