package com.pelvonix.android.jottmessenger.util;

import android.content.Context;

import com.pelvonix.android.jottmessenger.view.DividerItemDecoration;

/** The line under each row of the edit-profile list, inset like its titles. */
public class EditProfileDividerDecoration extends DividerItemDecoration {

    public EditProfileDividerDecoration(Context context) {
        super(context, 16, 0, false);
    }
}
