/*
 * Holds a compile-time debug switch set to false.
 */
package com.pelvonix.bluetooth.utils;

public class Constants {
    public static final boolean DEBUG = false;
}
