/*
 * Declares an empty adapter class with no fields, methods or base type.
 */
package com.pelvonix.android.jottmessenger.adapter;

public class MuteGroupAdapter {
}
