/*
 * Name-field input filter that keeps letters and allows at most one space, one hyphen and one
 * apostrophe across the field. Each call first derives those allowances from the text already in
 * the EditText, then walks the inserted characters. It returns only the accepted ones, which
 * replace the inserted text; all other characters are dropped.
 */
package com.pelvonix.android.jottmessenger.util.strings;

import android.text.InputFilter;
import android.text.Spanned;
import android.widget.EditText;

public class FullNameFilter implements InputFilter {

    private EditText fullNameET;
    private boolean canEnterSpace;
    private boolean canEnterHyphen;
    private boolean canEnterApostrophe;

    public FullNameFilter(EditText editText) {
        fullNameET = editText;
    }

    public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
        String text = fullNameET.getText().toString();

        // A space is allowed only once the field has text and still has no space, so a name cannot
        // start with one.
        if (!text.equals("") && !text.contains(Character.toString(' '))) {
            canEnterSpace = true;
        } else {
            canEnterSpace = false;
        }

        if (text.contains(Character.toString('-'))) {
            canEnterHyphen = false;
        } else {
            canEnterHyphen = true;
        }

        if (text.contains(Character.toString('\''))) {
            canEnterApostrophe = false;
        } else {
            canEnterApostrophe = true;
        }

        Character c = null;
        int i = 0;
        StringBuilder accepted = new StringBuilder();
        // Each accepted special character clears its flag, so a pasted batch cannot add a second
        // space, hyphen or apostrophe.
        for (int index = start; index < end; index++) {
            c = source.charAt(index);

            if (Character.isLetter(c)) {
                accepted.append(c);
                // A letter re-enables the space when neither the field nor this batch has one:
                // pasting "Ann Lee" into an empty field keeps the space, while " Ann" loses its
                // leading space.
                if (!text.contains(Character.toString(' ')) && accepted.indexOf(" ") < 0) {
                    canEnterSpace = true;
                }
            } else if (Character.isWhitespace(c) && canEnterSpace) {
                // Any whitespace, such as a tab, is stored as a plain space.
                accepted.append(' ');
                canEnterSpace = false;
            } else if (c == '-' && canEnterHyphen) {
                accepted.append(c);
                canEnterHyphen = false;
            } else if (c == '\'' && canEnterApostrophe) {
                accepted.append(c);
                canEnterApostrophe = false;
            } else{
                continue;
            }
        }
        return accepted.toString();
    }
}
