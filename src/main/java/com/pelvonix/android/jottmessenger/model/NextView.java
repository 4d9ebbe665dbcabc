/*
 * Declares an empty class with no fields or methods.
 */
package com.pelvonix.android.jottmessenger.model;

public class NextView {
}
