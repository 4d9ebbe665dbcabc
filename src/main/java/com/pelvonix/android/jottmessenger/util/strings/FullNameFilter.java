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
        for (int index = start; index < end; index++) {
            c = source.charAt(index);

            if (Character.isLetter(c)) {
                return Character.toString(c);
            } else if (Character.isWhitespace(c) && canEnterSpace) {
                return " ";
            } else if (c == '-' && canEnterHyphen) {
                return Character.toString(c);
            } else if (c == '\'' && canEnterApostrophe) {
                return Character.toString(c);
            } else{
                return "";
            }
        }
        return i == 0 ? "" : Character.toString(c);
    }
}
