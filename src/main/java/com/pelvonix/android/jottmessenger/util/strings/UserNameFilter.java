/*
 * Accepts an inserted chunk only when every character is a letter, whitespace, '|', apostrophe or
 * hyphen. Otherwise it rejects the whole chunk by returning "".
 */
package com.pelvonix.android.jottmessenger.util.strings;

import android.text.InputFilter;
import android.text.Spanned;

public class UserNameFilter implements InputFilter {

    @Override
    public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
        if (!source.toString().matches("[\\p{Alpha}|\\s|'-]*")) {
            return "";
        } else {
            return source;
        }
    }
}
