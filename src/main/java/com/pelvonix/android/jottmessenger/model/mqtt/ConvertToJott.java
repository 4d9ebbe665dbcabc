/*
 * Empty class with no fields or methods.
 */
package com.pelvonix.android.jottmessenger.model.mqtt;

public class ConvertToJott {
}
