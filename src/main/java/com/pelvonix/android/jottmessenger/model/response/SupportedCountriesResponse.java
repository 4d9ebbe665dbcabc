/*
 * Holds a list of Country objects.
 */
package com.pelvonix.android.jottmessenger.model.response;

import com.pelvonix.android.jottmessenger.model.Country;

import java.util.List;

public class SupportedCountriesResponse {

  public List<Country> countries;
}
