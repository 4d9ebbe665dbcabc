/*
 * Turns a Volley failure into a local broadcast that tells the app which server condition
 * occurred, then passes the error on. The optional dialog is dismissed first. The HTTP status of
 * any server response picks the action extra, and the intent is sent through LocalBroadcastManager
 * before the JLResponseManagerListener is called. cleanUp clears the dialog and context
 * afterwards, so each instance serves one failed request.
 */
package com.ixsatro.android.commonlibrary.networks.listeners;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.Log;

import com.android.volley.Response;
import com.android.volley.VolleyError;

public class JLErrorListener implements Response.ErrorListener {

    private Dialog mDialog;
    private JLResponseManagerListener mListener;
    private Context mContext;

    public JLErrorListener(JLResponseManagerListener _listener, Context _context) {
        mListener = _listener;
        mContext = _context;
    }

    public JLErrorListener(Dialog _dialog, JLResponseManagerListener _listener, Context _context) {
        mListener = _listener;
        mDialog = _dialog;
        mContext = _context;
    }

    @Override
    public void onErrorResponse(VolleyError error) {

        Log.d("newNetworkCall", "onErrorResponse called:" + error.getLocalizedMessage());

        //dismiss dialog first
        if (mDialog != null) {
            mDialog.dismiss();
        }

        // Errors with no server response, such as a lost connection, send no broadcast and only
        // reach the listener below.
        if (error != null && error.networkResponse != null) {

            Log.d("newNetworkCall", "onErrorResponse: " + new String(error.networkResponse.data));

            Intent networkErrorIntent = new Intent(JLConstants.NETWORK_ERROR);

            int statusCode = error.networkResponse.statusCode;

            final int MAINTENCE = 427;
            final int SCHOOL_LOCKED = 433;
            final int FORCE_LOGOUT = 401;
            final int FORCE_UPDATE = 426;
            final int GENERIC = 421;
            
            // For example, 503 and 427 both map to the maintenance action, 401 maps to force
            // logout, and 404 falls to the default generic action.
            switch( statusCode ){

                case 500: case 503: case 504:
                case MAINTENCE:
                    Log.d("newNetworkCall", "onErrorResponse: maintence");
                    networkErrorIntent.putExtra(JLConstants.NETWORK_ERROR_ACTION,
                            JLConstants.NETWORK_ERROR_MAINTENCE);
                    break;


                case SCHOOL_LOCKED:
                    Log.d("newNetworkCall", "onErrorResponse: school locked");
                    networkErrorIntent.putExtra(JLConstants.NETWORK_ERROR_ACTION,
                            JLConstants.NETWORK_ERROR_SCHOOL_LOCKED);
                    break;

                case FORCE_LOGOUT:
                    Log.d("newNetworkCall", "onErrorResponse: force logout");
                    networkErrorIntent.putExtra(JLConstants.NETWORK_ERROR_ACTION,
                            JLConstants.NETWORK_ERROR_FORCE_LOGOUT);
                    break;

                case FORCE_UPDATE:
                    Log.d("newNetworkCall", "onErrorResponse: force Update");
                    networkErrorIntent.putExtra(JLConstants.NETWORK_ERROR_ACTION,
                            JLConstants.NETWORK_ERROR_FORCE_UPDATE);
                    break;

                // A 421 whose error message is empty is still broadcast, but with no action extra
                // at all.
                case GENERIC:

                    if (!TextUtils.isEmpty(error.getMessage())) {

                        Log.d("newNetworkCall", "onErrorResponse: error message");
                        networkErrorIntent.putExtra(JLConstants.NETWORK_ERROR_ACTION,
                                JLConstants.NETWORK_ERROR_MESSAGE);
                        networkErrorIntent.putExtra(JLConstants.NETWORK_ERROR_MESSAGE,
                                error.getMessage());
                    }
                    break;

                // Any status not listed, including other 4xx and 5xx codes, is reported as a
                // generic error without message text.
                default:

                    Log.d("newNetworkCall", "onErrorResponse: " +
                        new String( error.networkResponse.data));

                    networkErrorIntent.putExtra(JLConstants.NETWORK_ERROR_ACTION,
                            JLConstants.NETWORK_ERROR_MESSAGE_GENERIC);
                    break;
            }

            Log.d("newNetworkCall", "onErrorResponse: send broadcast");
            // Only receivers registered through LocalBroadcastManager in this app process get the
            // intent.
            LocalBroadcastManager.getInstance(mContext).sendBroadcast(networkErrorIntent);
        }


       // Called whether or not a broadcast was sent.
       if (mListener != null) {
           mListener.onErrorResponse(error);
       }

       cleanUp();
    }

    /**
     * Drops the dialog and context references; the listener is kept.
     */
    private void cleanUp() {

        mDialog = null;
        mContext = null;
    }
}
