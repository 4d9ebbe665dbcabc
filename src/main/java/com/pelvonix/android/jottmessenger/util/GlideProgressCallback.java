package com.pelvonix.android.jottmessenger.util;

import android.app.Dialog;

import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;

/** Shows the progress dialog while Glide loads, and dismisses it once the image is there or has failed. */
public class GlideProgressCallback implements RequestListener {
    private Dialog mProgressDialog;

    public GlideProgressCallback(Dialog progressDialog) {
        mProgressDialog = progressDialog;
        mProgressDialog.show();
    }

    @Override
    public boolean onException(Exception e, Object model, Target target, boolean isFirstResource) {
        mProgressDialog.dismiss();
        return false;
    }

    @Override
    public boolean onResourceReady(Object resource, Object model, Target target, boolean isFromMemoryCache, boolean isFirstResource) {
        mProgressDialog.dismiss();
        return false;
    }
}
