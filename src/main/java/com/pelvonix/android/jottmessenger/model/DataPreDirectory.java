/*
 * Holds a name, a profile and a school-membership flag that starts as NOT_EVALUATE until something
 * sets it.
 */
package com.pelvonix.android.jottmessenger.model;

import java.io.Serializable;

public class DataPreDirectory implements Serializable
{

    public String name;

    public String profile;

    public IS_IN_SCHOOL isInSchool = IS_IN_SCHOOL.NOT_EVALUATE;

    public enum IS_IN_SCHOOL
    {
        YES, NO, DONT_KNOW, NOT_EVALUATE;
    }

}
