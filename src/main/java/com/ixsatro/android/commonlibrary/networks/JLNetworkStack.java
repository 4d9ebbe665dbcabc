package com.ixsatro.android.commonlibrary.networks;

import android.app.Dialog;
import android.content.Context;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.toolbox.RequestFuture;
import com.ixsatro.android.commonlibrary.networks.listeners.JLErrorListener;
import com.ixsatro.android.commonlibrary.networks.listeners.JLResponseListener;
import com.ixsatro.android.commonlibrary.networks.listeners.JLResponseManagerListener;

import java.util.Map;

import org.json.JSONObject;

/**
  This is the Network Base Stack  to manage all the network requests, in this Stack below functionality can be achieved
 *  1. sendPOSTWithJsonInput()
 *  2. getJson()
  */

public class JLNetworkStack {

	private Context mContext;

	private JLRequestQueue mRequestQueue;

	public JLNetworkStack(Context ctx){
		this.mContext = ctx;
		mRequestQueue = new JLRequestQueue(mContext);

	}

	/**
	 * Cancels by tag equality. Requests are tagged with the url exactly as passed in, before
	 * JLHost.url, so the same string must be given here.
	 */
	public void cancelRequest(String taskName){
		mRequestQueue.getRequestQueue().cancelAll(taskName);
	}

	//================================ POST ================================//
	/**
	 * Method to POST JSON values with POST method.
	 * @param url - URL of API to call
	 * @param parameter - Parameters to send to API
	 * @param header - Additional headers
	 * @param manager - Notification manager that will be called after get response.
	 * @return RequestFuture with response.
	 */
	public RequestFuture<JSONObject> sendPOSTWithJsonInput(String url, JSONObject parameter,Map<String,String> header, JLResponseManagerListener manager) {

		// Results reach the manager through JLResponseListener and JLErrorListener. setRequest
		// lets cancel() on the future cancel the queued request.
		RequestFuture<JSONObject> future = RequestFuture.newFuture();
		JLRequestWithJsonInput jsonRequest = new JLRequestWithJsonInput(Request.Method.POST, url, parameter, new JLResponseListener(manager),new JLErrorListener(manager,mContext),header);
		jsonRequest.setTag(url);
		jsonRequest.setShouldCache(false);

		// 30000 ms timeout and 0 retries: one attempt only, so the backoff multiplier has no
		// effect.
		jsonRequest.setRetryPolicy(new DefaultRetryPolicy(30000,0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));


		Request request = mRequestQueue.getRequestQueue().add(jsonRequest);
		future.setRequest(request);

		return future;
	}

	/**
	 * Method to POST JSON values with POST method.
	 * @param progressDialog - Dialog shown while the request runs
	 * @param url - URL of API to call
	 * @param parameter - Parameters to send to API
	 * @param header - Additional headers
	 * @param manager - Notification manager that will be called after get response.
	 * @return RequestFuture with response.
	 */
	public RequestFuture<JSONObject> sendPOSTWithJsonInput(Dialog progressDialog, String url, JSONObject parameter,Map<String,String> header, JLResponseManagerListener manager) {

		RequestFuture<JSONObject> future = RequestFuture.newFuture();
		// The same dialog goes to both listeners and to the request.
		JLRequestWithJsonInput jsonRequest = new JLRequestWithJsonInput(Request.Method.POST, url, parameter, new JLResponseListener(progressDialog,manager),new JLErrorListener(progressDialog,manager,mContext),header,progressDialog);
		jsonRequest.setTag(url);
		jsonRequest.setShouldCache(false);

		jsonRequest.setRetryPolicy(new DefaultRetryPolicy(30000,0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));



		com.android.volley.Request request = mRequestQueue.getRequestQueue().add(jsonRequest);
		future.setRequest(request);

		return future;
	}
	//================================ POST End ================================//

	//================================ GET ================================//
	/**
	 * Method to take response as json with GET method.
	 * @param url - URL of API to call
	 * @param request - Parameter to send to API
	 * @param manager - Notification manager that will be called after get response.
	 * @param header - Additional headers
	 * @return RequestFuture with response.
	 */
	public RequestFuture<JSONObject> getJson(String url, JSONObject request, JLResponseManagerListener manager,Map<String,String> header){
		RequestFuture<JSONObject> future = RequestFuture.newFuture();
		// Same single-attempt, uncached, url-tagged setup as the POST variants.
		JLRequestWithJsonInput jsonObjRequest = new JLRequestWithJsonInput(Request.Method.GET,url,request,new JLResponseListener(manager),new JLErrorListener(manager,mContext),header);
		jsonObjRequest.setTag(url);
		jsonObjRequest.setShouldCache(false);
		jsonObjRequest.setRetryPolicy(new DefaultRetryPolicy(30000,0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
		com.android.volley.Request volleyRequest = mRequestQueue.getRequestQueue().add(jsonObjRequest);
		future.setRequest(volleyRequest);
		return future;
	}
	//================================ GET End ================================//

}
