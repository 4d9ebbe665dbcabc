/*
 * Reformats an EditText's whole text into the US phone shape after every edit, using
 * ViewUtil.formatUsNumber, then moves the cursor to the end. The field is held through a weak
 * reference, so the watcher does not keep the view alive.
 */
package com.pelvonix.android.jottmessenger.util;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;

import java.lang.ref.WeakReference;

/** Formats a US phone number as it is typed: "(555) 123-4567". */
public class UsPhoneNumberFormatter implements TextWatcher {

    private final WeakReference<EditText> mWeakEditText;
    /**
     * True while this watcher rewrites the text. The replace triggers afterTextChanged again, and
     * this flag makes that nested call return at once.
     */
    private boolean mFormatting;

    public UsPhoneNumberFormatter(WeakReference<EditText> weakEditText) {
        mWeakEditText = weakEditText;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable s) {
        if (mFormatting) {
            return;
        }
        String formatted = ViewUtil.formatUsNumber(s.toString());
        // Text that is already formatted is left alone, so it causes no edit and no cursor move.
        if (!formatted.equals(s.toString())) {
            mFormatting = true;
            s.replace(0, s.length(), formatted);
            mFormatting = false;
            EditText editText = mWeakEditText.get();
            if (editText != null) {
                // The cursor goes after the last character once the whole text has been replaced.
                editText.setSelection(s.length());
            }
        }
    }
}
