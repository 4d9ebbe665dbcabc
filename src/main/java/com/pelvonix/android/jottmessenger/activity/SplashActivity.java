/*
 * Splash screen that decides where the app opens. On create it starts two independent network
 * requests. The first fetches the supported-countries list, and is skipped when prefs already mark
 * the country as supported. The second looks up the country code and stores it in DefaultPrefs,
 * falling back to the device locale. Routing happens in start(), which the countries branch
 * reaches either at once or from either of its callbacks. The country code request is never
 * awaited, so the next screen can open before the code is stored. Logged-in users go to the chat
 * screen, with any id carried by a notification intent; everyone else goes to the login screen at
 * a page chosen by the server.
 */
package com.pelvonix.android.jottmessenger.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.android.volley.VolleyError;
import com.pelvonix.android.jottmessenger.R;
import com.pelvonix.android.jottmessenger.application.Application;
import com.pelvonix.android.jottmessenger.controllers.JottContextWrapper;
import com.pelvonix.android.jottmessenger.controllers.ManagerFactory;
import com.pelvonix.android.jottmessenger.model.response.CountryCodeResponse;
import com.pelvonix.android.jottmessenger.model.response.SupportedCountriesResponse;
import com.pelvonix.android.jottmessenger.util.DefaultPrefs;
import com.pelvonix.android.jottmessenger.util.UserPrefs;
import com.ixsatro.android.commonlibrary.networks.listeners.JLResponseManagerListener;

import org.droidparts.util.L;
import org.json.JSONException;
import org.json.JSONObject;

public class SplashActivity extends JottActivity {

    private static final String EXTRA_ID = "extraId";
    private static final String EXTRA_IS_USER = "extraIsUser";

    /**
     * Builds the intent a notification uses to open this screen. The id and isUser extras are read
     * back in start() and passed to the chat screen. NEW_TASK lets it be started from a context
     * that is not an activity.
     */
    public static Intent getNotificationIntent(Context ctx, String id, boolean isUser) {
        Intent intent = new Intent(ctx, SplashActivity.class);
        intent.putExtra(EXTRA_ID, id);
        intent.putExtra(EXTRA_IS_USER, isUser);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return intent;
    }

    @Override
    protected void doLogout() {
        // empty
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);
        Log.d("NotificationTest", "SplashActivity oncreate called");
        // getSupportedCountries may call start() straight away, and start() calls finish(), but
        // the country code request below is still sent because finish() does not stop onCreate.
        getSupportedCountries();
        final DefaultPrefs prefs = DefaultPrefs.getInstance();

        ManagerFactory.getSharedContext().getNetworkCallManager().getCountryCode(new JLResponseManagerListener<CountryCodeResponse>() {
            @Override
            public void onResponse(CountryCodeResponse responseObj) {
                Log.d("newNetworkCall", "CountryCodeResponse:" + (responseObj != null ? responseObj.countryCode : null));

                // Only a non-null response with status "success" is used. Any other outcome stores
                // the device locale's country, uppercased, so an en_US locale stores "US".
                if (responseObj != null && "success".equals(responseObj.status)) {
                    prefs.setCountryCode(responseObj.countryCode);
                } else {
                    prefs.setCountryCode(Application.getAppContext().getResources().getConfiguration().locale.getCountry().toUpperCase());
                }
            }

            @Override
            public void onErrorResponse(VolleyError volleyError) {
                // A network failure uses the same locale fallback as a response that is not a
                // success.
                prefs.setCountryCode(Application.getAppContext().getResources().getConfiguration().locale.getCountry().toUpperCase());
            }

            @Override
            public CountryCodeResponse parseResponse(String response) {
                return JottContextWrapper.readValue(response, CountryCodeResponse.class);
            }
        });
    }

    private void getSupportedCountries() {
        final DefaultPrefs prefs = DefaultPrefs.getInstance();

        // When prefs already report the country as supported, the list is not fetched again and
        // routing begins at once.
        if (prefs.isCountrySupported()) {
            start();
        } else {

            ManagerFactory.getSharedContext().getNetworkCallManager().getSupportedCountries(null, new JLResponseManagerListener<SupportedCountriesResponse>() {
                @Override
                public void onResponse(SupportedCountriesResponse response) {
                    Log.d("newNetworkCall", "SupportedCountriesResponse:" + response.countries.toString());
                    // Stores the fetched list before routing, so the next screen can read it from
                    // prefs.
                    prefs.setSupportedCountries(response.countries);
                    L.i(prefs.getAllSupportedCountries());
                    start();
                }

                @Override
                public void onErrorResponse(VolleyError volleyError) {
                    // A failed fetch still proceeds to routing and leaves the stored countries
                    // unchanged.
                    Log.d("newNetworkCall", "SupportedCountriesResponse onErrorResponse:" + volleyError.toString());
                    //error is ignored and start.
                    start();
                }

                @Override
                public SupportedCountriesResponse parseResponse(String response) {
                    return JottContextWrapper.readValue(response, SupportedCountriesResponse.class);
                }
            });
        }
    }

    private void start() {
        if (UserPrefs.getInstance().isLoggedIn()) {
            String userId = null;
            boolean isUser = true;
            // Extras are read only when an id is present. Otherwise the chat screen gets a null id
            // and isUser true, and isUser also defaults to true when an id arrives without the
            // flag.
            if (getIntent() != null && getIntent().getStringExtra(EXTRA_ID) != null) {
                userId = getIntent().getStringExtra(EXTRA_ID);
                isUser = getIntent().getBooleanExtra(EXTRA_IS_USER, true);
            }

            Intent intent = NewChatActivity.getIntent(this, userId, isUser);
            // setFlags replaces every flag the intent already had with REORDER_TO_FRONT, so an
            // existing chat activity in the task is brought forward instead of being stacked
            // again.
            intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            startActivity(intent);
            finish();
        } else {

            ManagerFactory.getSharedContext().getNetworkCallManager().getHomePage(new JLResponseManagerListener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {
                    Log.d("newNetworkCall", "getHomePage Response:" + response.toString());
                    int position;
                    try {
                        // The "page" field picks the login screen's starting position. A missing
                        // or non-integer field falls back to 1.
                        position = response.getInt("page");
                    } catch (JSONException e) {
                        e.printStackTrace();
                        position = 1;
                    }
                    Intent intent = LoginActivity.getIntent(SplashActivity.this, position);
                    startActivity(intent);
                    finish();
                }

                @Override
                public void onErrorResponse(VolleyError volleyError) {
                    Log.d("newNetworkCall", "getHomePage Error Response:" + volleyError.toString());
                    // On errors, login opens at position 1, the same default used when the page
                    // field is missing.
                    Intent intent = LoginActivity.getIntent(SplashActivity.this, 1);
                    startActivity(intent);
                    finish();
                }

                @Override
                public JSONObject parseResponse(String response) {
                    JSONObject responseObj;
                    try {
                        // A body that does not parse becomes an empty JSONObject, so
                        // getInt("page") in onResponse throws and the position falls back to 1.
                        responseObj = new JSONObject(response);
                    } catch (JSONException e) {
                        e.printStackTrace();
                        responseObj = new JSONObject();
                    }
                    return responseObj;
                }
            });
        }
    }

}
