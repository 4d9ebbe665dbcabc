/*
 * Plain request body of school, place, contact and search fields; the constructor fills schoolName
 * and city, and callers assign the other public fields directly.
 */
package com.pelvonix.android.jottmessenger.model.request;

import android.content.Context;

public class FeedbackRequest {
    public String schoolName;
    public String city;
    public String country;
    public String state;
    public String searchString;
    public String text;
    public String phone;
    public String countryCode;
    public String email;
    public String schoolType;

    public FeedbackRequest(Context context, String schoolName, String city) {
        this.schoolName = schoolName;
        this.city = city;
    }
}
