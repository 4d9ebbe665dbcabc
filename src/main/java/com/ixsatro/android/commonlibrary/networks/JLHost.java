package com.ixsatro.android.commonlibrary.networks;

import android.preference.PreferenceManager;

import com.ixsatro.android.commonlibrary.base.JLApplication;

/**
 * The one setting that points the app's servers at another machine: "host:port" under the default preferences key
 * {@link #PREF_SERVER_HOST}. Unset, the production hosts are used. When set, the REST, upload, sticker-pack, sticker and
 * geo-IP hosts are reached over http://host:port and the MQTT broker over tcp://host:(port + 1).
 */
public class JLHost {

    public static final String PREF_SERVER_HOST = "server_host";

    private static final String[] HTTP_HOSTS = {"https://api.messenger.example", "https://api.chatapp.example",
            "https://api.chatservice.example", "http://ip-api.com", "https://media.example",
            "https://stickers.example"};
    private static final String BROKER = "ssl://broker.example:443";

    public static String url(String url) {
        String host = PreferenceManager.getDefaultSharedPreferences(JLApplication.getAppContext()).getString(PREF_SERVER_HOST, null);
        if (host == null || host.isEmpty()) {
            return url;
        }
        for (String production : HTTP_HOSTS) {
            if (url.startsWith(production)) {
                return "http://" + host + url.substring(production.length());
            }
        }
        if (url.startsWith(BROKER)) {
            int colon = host.lastIndexOf(':');
            return "tcp://" + host.substring(0, colon) + ":" + (Integer.parseInt(host.substring(colon + 1)) + 1);
        }
        return url;
    }
}
