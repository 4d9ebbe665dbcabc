/*
 * Carries results sent by WorkerService back to a JLResponseManagerListener. onReceiveResult reads
 * the payload from the bundle and calls onResponse or onErrorResponse, posted through the Handler
 * given to the constructor. setReceiver must be called before the result arrives, or the result is
 * discarded.
 */
package com.pelvonix.android.jottmessenger.services;

import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;
import android.util.Log;

import com.android.volley.NetworkResponse;
import com.android.volley.VolleyError;
import com.ixsatro.android.commonlibrary.networks.listeners.JLResponseManagerListener;

public class JLListenerReceiver extends ResultReceiver {

    private JLResponseManagerListener mListener;

    public JLListenerReceiver(Handler handler) {
        super(handler);
    }

    public void setReceiver(JLResponseManagerListener receiver) {
        mListener = receiver;
    }

    @Override
    protected void onReceiveResult(int resultCode, Bundle resultData) {
        if (mListener != null) {
            Log.d("zzzz", "create new group result:" + resultData.getString(WorkerService.GROUP_RESULT));
            // Code 0 means success and negative codes mean failure; positive codes are ignored.
            if (resultCode == 0) {
                mListener.onResponse(resultData.getString(WorkerService.GROUP_RESULT));
            } else if (resultCode < 0) {
                String response = resultData.getString(WorkerService.GROUP_RESULT);
                int errorCode = resultData.getInt(WorkerService.GROUP_RESULT_CODE);
                // Wraps the error body and HTTP status in a NetworkResponse so the listener gets a
                // VolleyError whose message is the server's text. When no status was put in the
                // bundle, getInt yields 0.
                NetworkResponse netResponse = new NetworkResponse(errorCode, response.getBytes(), null, false);
                VolleyError v  = new VolleyError(netResponse) {
                    @Override
                    public String getMessage() {
                        return response;
                    }
                };
                mListener.onErrorResponse(v);
            }
        }
    }
}
