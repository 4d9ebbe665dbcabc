/*
 * Handles a successful Volley JSON response: it dismisses the optional dialog, has the manager
 * listener parse the JSON text into its type T, then hands that result to the same listener's
 * onResponse.
 */
package com.ixsatro.android.commonlibrary.networks.listeners;

import android.app.Dialog;

import com.android.volley.Response;

import org.json.JSONObject;

public class JLResponseListener<T> implements Response.Listener<JSONObject> {

    private Dialog mDialog;
    private JLResponseManagerListener<T> mListener;

    public JLResponseListener(JLResponseManagerListener<T> _listener) {
        mListener = _listener;
    }

    public JLResponseListener(Dialog _dialog, JLResponseManagerListener<T> _listener) {

        mListener = _listener;
        mDialog = _dialog;
    }

    @Override
    public void onResponse(JSONObject response) {

        //dismiss dialog first
        if (mDialog != null) {
            mDialog.dismiss();
        }

        if (mListener != null) {
            mListener.onResponse(mListener.parseResponse(response.toString()));
        }

        cleanUp();
    }

    /**
     * Only the dialog is released; the listener stays referenced.
     */
    private void cleanUp() {

        mDialog = null;
    }
}
