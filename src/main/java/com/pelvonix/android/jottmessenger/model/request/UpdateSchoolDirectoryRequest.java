/*
 * Request body pairing one school id with a list of user ids.
 */
package com.pelvonix.android.jottmessenger.model.request;

import java.util.List;

public class UpdateSchoolDirectoryRequest {
    public String schoolId;
    public List<String> userIds;
}
