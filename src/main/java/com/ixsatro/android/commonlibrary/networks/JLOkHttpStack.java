package com.ixsatro.android.commonlibrary.networks;

import com.android.volley.toolbox.HurlStack;
import com.squareup.okhttp.OkHttpClient;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * An HttpStack based on HurlStack. It keeps an OkHttpClient, but connections are
 * still created by HurlStack.
 */
public class JLOkHttpStack extends HurlStack {

    private OkHttpClient mClient;

    /**
     * Create an HttpStack with a internal provided OkHttpClient
     */
    public JLOkHttpStack() {
        this(new OkHttpClient());
    }

    /**
     * Create an HttpStack with a provided OkHttpClient
     *
     * @param okHttpClient OkHttpClient to back this stack
     */
    public JLOkHttpStack(OkHttpClient okHttpClient) {
        // A null client is rejected at construction with NullPointerException.
        if (okHttpClient == null) {
            throw new NullPointerException("Client is not valid.");
        }

        mClient = okHttpClient;
    }

    @Override
    protected HttpURLConnection createConnection(URL url) throws IOException {
        // Returns HurlStack's connection unchanged.
        HttpURLConnection connection = super.createConnection(url);

        return connection;
    }
}
