/*
 * Holds an int count and two string lists named for confirmed and confirmed-by entries.
 */
package com.pelvonix.android.jottmessenger.model.response;

import java.util.List;

public class CheckConfirmedResponse {

    public int confirmed;
    public List<String> confirmedList;
    public List<String> confirmedByList;
}
