/*
 * Holds a status, a user id, kh, and a list of SuggestedSchool entries under networks.
 */
package com.pelvonix.android.jottmessenger.model.response;

import java.util.List;

public class ValidatePinResponse {

    public String status;
    public String userId;
    public String kh;
    public List<SuggestedSchool> networks;

}
