/*
 * Holds a list of School objects in a field named networks.
 */
package com.pelvonix.android.jottmessenger.model.response;

import com.pelvonix.android.jottmessenger.model.School;

import java.util.List;

public class NetworksResponse {
  public List<School> networks;
}
