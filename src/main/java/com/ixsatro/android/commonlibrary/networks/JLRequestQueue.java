package com.ixsatro.android.commonlibrary.networks;

import android.content.Context;

import com.android.volley.Network;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.BasicNetwork;
import com.android.volley.toolbox.HttpStack;

import java.io.File;

public class JLRequestQueue {

	private Context mContext;
	private Network mNetwork;
	private JLCache mCache;
	private RequestQueue mRequestQueue;

	/**
	 * @param context
	 */
	public JLRequestQueue(Context context) {

		this.mContext = context;
		// Subfolder of the app cache dir. JLCache never stores anything there.
		File cacheLocation = new File(mContext.getCacheDir(), "IxsaTro");
		initNetworkStack(cacheLocation);
		// Started in the constructor, so requests added through getRequestQueue are dispatched at
		// once. Each instance starts its own dispatcher threads.
		startNetworkRequest();

	}

	/**
	 * @param cachelocation
	 * Builds the stack, the network, the cache (which stores nothing) and the request queue.
	 */
	private void initNetworkStack(File cachelocation){
		HttpStack stack = new JLOkHttpStack();
		mNetwork = new BasicNetwork(stack);
		mCache = new JLCache(cachelocation);
		mRequestQueue = new RequestQueue(mCache, mNetwork);
	}

	/**
	 * To start the que to send the request to network
	 */
	private void startNetworkRequest(){
		if (mRequestQueue != null) {
			mRequestQueue.start();
		}
	}

	/**
	 * Get request queue object
	 * @return RequestQueue - Return request queue if not null.
	 */
	public RequestQueue getRequestQueue() {
		if (mRequestQueue != null) {
			return mRequestQueue;
		}
		return null;
	}

}
