package com.pelvonix.android.jottmessenger.util;

import android.content.Context;

import com.pelvonix.android.jottmessenger.view.DividerItemDecoration;

/** The line under each user of a story's details, starting after the user's picture. */
public class MediaDetailDividerDecoration extends DividerItemDecoration {

    public MediaDetailDividerDecoration(Context context) {
        super(context, 64, 0, false);
    }
}
