/*
 * Holds a status string, an int confirmed value and a list of School objects.
 */
package com.pelvonix.android.jottmessenger.model.response;

import com.pelvonix.android.jottmessenger.model.School;

import java.util.ArrayList;

public class RejoinSchoolResponse {

    public String status;
    public int confirmed;
    public ArrayList<School> schools;

}
