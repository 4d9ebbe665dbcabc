/*
 * Request callbacks: parseResponse turns raw JSON text into E for onResponse, and onErrorResponse
 * receives Volley failures.
 */
package com.ixsatro.android.commonlibrary.networks.listeners;

import com.android.volley.VolleyError;

public interface JLResponseManagerListener<E> {

    E parseResponse(String response);
    void onResponse(E response);
    void onErrorResponse(VolleyError error);

}
