/*
 * Volley JSON request that sends a JSONObject body, passes the url through JLHost.url before the
 * request is built, and hands parsed responses to the stored listener. Response bodies are decoded
 * into a JSONObject, with a top-level JSON array wrapped under the key arrayData. Error bodies are
 * searched for a message, which the returned VolleyError then reports.
 */
package com.ixsatro.android.commonlibrary.networks;

import android.app.Dialog;
import android.util.Log;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.JsonObjectRequest;

import java.io.UnsupportedEncodingException;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JLRequestWithJsonInput extends JsonObjectRequest {

    private Map<String,String> mAdditionalHeaders ;
    private Response.Listener<JSONObject> mListener;
    private Dialog mProgressDialog;

    public JLRequestWithJsonInput(int method, String url, JSONObject jsonRequest, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener,Map<String,String>additionalHeaders) {
		super(method, JLHost.url(url), jsonRequest, listener, errorListener);
        this.mAdditionalHeaders = additionalHeaders;
        this.mListener = listener;
        mProgressDialog = null;
	}

    public JLRequestWithJsonInput(int method, String url, JSONObject jsonRequest, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener,Map<String,String>additionalHeaders,Dialog dialog) {
        super(method, JLHost.url(url), jsonRequest, listener, errorListener);
        this.mAdditionalHeaders = additionalHeaders;
        this.mListener = listener;
        mProgressDialog = dialog;
    }

	/**
	 * This constructor leaves the header map null, so getHeaders falls back to the superclass
	 * headers.
	 */
	public JLRequestWithJsonInput(String url, JSONObject jsonRequest, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
		super(JLHost.url(url), jsonRequest, listener, errorListener);
		this.mListener = listener;
	}

	@Override
	public Map<String, String> getHeaders() throws AuthFailureError {
		// A non-null map replaces the inherited headers rather than being merged with them.
		if (mAdditionalHeaders == null)
			return super.getHeaders();
		return mAdditionalHeaders;
	}

	/**
	 * Delivers straight to the listener kept in mListener.
	 */
	@Override
	protected void  deliverResponse(JSONObject response)
	{
	//Return the response to the caller
	mListener.onResponse(response);
	}

	@Override
	protected Response<JSONObject> parseNetworkResponse( NetworkResponse response)
	{
		Response<JSONObject> result;
		try
		{
			String   jsonString = new String(response.data, HttpHeaderParser.parseCharset(response.headers));

			Log.d("newNetworkCall","response:");
			// The body is logged in 1000-character slices. For a length of 2500, i runs from 0 to
			// 2 and gives [0,1000), [1000,2000) and [2000,2500); for a length of exactly 2000 the
			// last slice is empty.
			int maxLogSize = 1000;
			for(int i = 0; i <= jsonString.length() / maxLogSize; i++) {
				int start = i * maxLogSize;
				int end = (i+1) * maxLogSize;
				end = end > jsonString.length() ? jsonString.length() : end;
				Log.d("newNetworkCall", jsonString.substring(start, end));
			}

			// The charset comes from the Content-Type header through parseCharset, and cache
			// headers are parsed from the response.
			result = Response.success(new JSONObject(jsonString), HttpHeaderParser.parseCacheHeaders(response));



		}catch (UnsupportedEncodingException e)
		{
			result = Response.error(new ParseError(e));
		}catch (JSONException je)
		{
			// A top-level array fails JSONObject parsing with this message; the body is then
			// decoded again and wrapped, so [1,2] is delivered as {"arrayData":[1,2]}. Any other
			// JSON error becomes a ParseError.
			if(je.getLocalizedMessage().contains("org.json.JSONArray cannot be converted to JSONObject")){
				try
				{
					// To save JSONArray As Object
					JSONObject data = new JSONObject();
					data.put("arrayData", new JSONArray(new String(response.data, HttpHeaderParser.parseCharset(response.headers))));
					Log.d("newNetworkCall","new data response:"+data);
					result = Response.success(data, HttpHeaderParser.parseCacheHeaders(response));

				}catch (UnsupportedEncodingException e)
				{
					result = Response.error(new ParseError(e));
				}catch (JSONException je1)
				{
					result = Response.error(new ParseError(je1));
				}
			}else{
				result = Response.error(new ParseError(je));
			}

		}

		return result;
	}

	@Override
	protected VolleyError parseNetworkError(VolleyError volleyError)
	{
		// Without a response or body, the original error is returned unchanged.
		if (volleyError.networkResponse == null || volleyError.networkResponse.data == null)
			return volleyError;
		try
		{
			JSONObject body = new JSONObject(new String(volleyError.networkResponse.data));
			// The message comes from error.message when an error object exists, otherwise from a
			// top-level message. {"error":{"message":"x"}} gives x, and a body with neither gives
			// a null message. The body is decoded with the platform default charset, and a body
			// that is not JSON returns the original error.
			final String message = (body.optJSONObject("error") != null ? body.optJSONObject("error") : body).optString("message", null);
			return new VolleyError(volleyError.networkResponse) {
				@Override
				public String getMessage() {
					return message;
				}
			};
		}catch (JSONException je)
		{
			return volleyError;
		}
	}
}
