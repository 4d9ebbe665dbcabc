/*
 * Plain serializable record of a region code, name and country code, with no logic.
 */
package com.pelvonix.android.jottmessenger.model;

import java.io.Serializable;

public class Region implements Serializable {

    private static final long serialVersionUID = 1L;

    public String code;

    public String name;

    public String countryCode;
}
