/*
 * Sends the app's requests to the messenger backend, with one public method per operation. Most
 * methods follow the same steps: check connectivity and any required id, report a synthetic error
 * through the listener if that check fails, build a JSON body from the arguments or from a
 * Gson-serialized request object, merge in the session fields from getDefaultInput, log a copy
 * with the tokens removed, and POST it as JSON through mNetwork. Results reach callers only
 * through the JLResponseManagerListener callbacks, because no method returns data. mNetwork is
 * created in onAndroidContextChange, so that must have run before any request method is used. Two
 * methods work differently: getCountryCode uses a plain GET, and one createGroupNew overload hands
 * the work to WorkerService instead of calling the network stack.
 */
package com.pelvonix.android.jottmessenger.controllers;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;

import com.android.volley.NetworkResponse;
import com.android.volley.VolleyError;
import com.google.gson.Gson;
import com.pelvonix.android.jottmessenger.R;
import com.pelvonix.android.jottmessenger.application.Application;
import com.pelvonix.android.jottmessenger.fragment.NetworksNearByFragment;
import com.pelvonix.android.jottmessenger.model.DeviceContact;
import com.pelvonix.android.jottmessenger.model.User;
import com.pelvonix.android.jottmessenger.model.request.AirChatTrackingRequest;
import com.pelvonix.android.jottmessenger.model.request.FeedbackRequest;
import com.pelvonix.android.jottmessenger.model.request.InviteContactRequest;
import com.pelvonix.android.jottmessenger.model.request.LoginRequest;
import com.pelvonix.android.jottmessenger.model.request.NetworkSearchRequest;
import com.pelvonix.android.jottmessenger.model.request.NetworksNearbyRequest;
import com.pelvonix.android.jottmessenger.model.request.NotificationSettingsRequest;
import com.pelvonix.android.jottmessenger.model.request.SyncContactsRequest;
import com.pelvonix.android.jottmessenger.model.request.UpdateSchoolDirectoryRequest;
import com.pelvonix.android.jottmessenger.model.request.UserCreateRequest;
import com.pelvonix.android.jottmessenger.model.request.UserEnsureRequest;
import com.pelvonix.android.jottmessenger.model.request.UserUpdateRequest;
import com.pelvonix.android.jottmessenger.model.request.UsernameSearchRequest;
import com.pelvonix.android.jottmessenger.services.JLListenerReceiver;
import com.pelvonix.android.jottmessenger.services.WorkerService;
import com.pelvonix.android.jottmessenger.util.DefaultPrefs;
import com.pelvonix.android.jottmessenger.util.FileUtil;
import com.pelvonix.android.jottmessenger.util.MiscUtil;
import com.pelvonix.android.jottmessenger.util.NetworkUtil;
import com.pelvonix.android.jottmessenger.util.TextUtil;
import com.pelvonix.android.jottmessenger.util.UserPrefs;
import com.pelvonix.android.jottmessenger.util.ViewUtil;
import com.ixsatro.android.commonlibrary.networks.JLNetworkStack;
import com.ixsatro.android.commonlibrary.networks.listeners.JLResponseManagerListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NetworkCallManagerImpl extends JottContextWrapper implements NetworkCallManager {
    private Dialog mLeagacyProgressDialog;
    /**
     * Network stack shared by every HTTP call in this class. It is assigned only in
     * onAndroidContextChange, which replaces it each time the Android context changes, so requests
     * made before that first call have no stack to send through.
     */
    private JLNetworkStack mNetwork;
    private ArrayList<String> data;

    /**
     * Instantiates a new network call manager impl.
     *
     * @param context the context
     */
    public NetworkCallManagerImpl(JottContext context) {
        // Only hands the context to the wrapper; mNetwork is not assigned in this constructor, so
        // sending depends on onAndroidContextChange having run.
        super(context);
    }


    /*
        @param url
         stop the request so that newer call can take place
     */

    /**
     * Cancel call.
     *
     * @param url the url
     */
    private void cancelCall(String url) {
        // Asks the network stack to drop any pending request for the same URL before a new one is
        // queued. Only a few methods call this (the country, ensure, username and homepage calls,
        // for example), so for most endpoints an older request can still be in flight and still
        // answer its own listener.
        mNetwork.cancelRequest(url);
    }

    /**
     * Return error.
     *
     * @param pd       the pd
     * @param listener the listener
     */
    private void returnError(Dialog pd, JLResponseManagerListener listener) {
        // Builds a fake response so that callers handle a local failure the same way as a server
        // failure. It uses the fixed status code 4210, the localized network-error text as the
        // body bytes, no headers, notModified false and a network time of 0, so the listener can
        // read the message from error.networkResponse.data.
        NetworkResponse response = new NetworkResponse(4210, Application.getAppContext().getString(R.string.msg_network_error).getBytes(), null,
                false, 0);
        // The dialog is dismissed before the listener is called. Without this, a progress dialog
        // shown by the caller would stay on screen, because no network request will run to dismiss
        // it. A null pd is allowed and simply skipped.
        if (pd != null) {
            pd.dismiss();
        }

        VolleyError error = new VolleyError(response);
        // This is called synchronously on the caller's thread, before any request is queued, so
        // the listener may run inside the call that triggered it. The listener must be non-null
        // here.
        listener.onErrorResponse(error);
    }

    /**
     * Gets the default input.
     *
     * @param objInput the obj input
     * @return the default input
     */
    private JSONObject getDefaultInput(JSONObject objInput) {
        // Adds the four session fields that every backend call carries: userId, deviceId, token
        // and the app version "v". It writes into the object it receives and returns that same
        // object, so keys the caller set earlier under other names survive. A caller's own userId
        // or token put before this call is overwritten, while one put after this call wins.
        try {
            String userId = "", token = "";
            // When no user id is stored, the string "0" is sent. logout relies on that value to
            // tell that nobody is signed in. For example, a stored empty id is sent as
            // "userId":"0".
            userId = ViewUtil.isEmpty(UserPrefs.getInstance().getUser().userId) ? "0" : UserPrefs.getInstance().getUser().userId;
            // Before a session token exists, as during sign-up, the device id is sent as the token
            // instead. For example, with no token stored, token and deviceId carry the same value.
            token = ViewUtil.isEmpty(UserPrefs.getInstance().getToken()) ? MiscUtil.getDeviceId() : UserPrefs.getInstance().getToken();
            objInput.put("userId", userId);
            // deviceId always comes from the device, never from the stored user, so it stays the
            // same across login and logout.
            objInput.put("deviceId", MiscUtil.getDeviceId());
            objInput.put("token", token);
            objInput.put("v", MiscUtil.getAndroidAppVersionName());
        } catch (JSONException e) {
        }
        // A JSONException from any put is swallowed. In that case the object is returned with only
        // the fields set before the failure, and the request is still sent.
        return objInput;
    }

    /**
     * Request parameters as text for the log, without the tokens.
     *
     * @param objInput the request parameters
     * @return the parameters without token fields
     */
    private String toLogString(JSONObject objInput) {
        try {
            // The parameters are copied through a string round trip so that removing keys changes
            // only the logged text and leaves the object that is actually sent untouched.
            JSONObject copy = new JSONObject(objInput.toString());
            // Both token names are removed, so the session token and the igAuth access token never
            // reach logcat. For example, {"userId":"42","token":"t","v":"1.0"} is logged as
            // {"userId":"42","v":"1.0"}.
            copy.remove("token");
            copy.remove("accessToken");
            return copy.toString();
        } catch (JSONException e) {
            // If the copy cannot be parsed, the log shows nothing rather than falling back to the
            // raw parameters.
            return "";
        }
    }

    /**
     * To get the Country code, looked up from the device's IP address
     */
    @Override
    public void getCountryCode(JLResponseManagerListener listener) {
        // check whether internet is on or not, if not return the error
        if (!NetworkUtil.isConnected()) {
            returnError(null, listener);
            return;
        }
        
        // This is the only call that goes to an outside service rather than the messenger backend.
        // It is sent as a GET with an empty parameter object, so no session fields, headers or
        // dialog are involved.
        String url = "http://ip-api.com/json";
        // Any earlier country lookup is cancelled first, so repeated calls end with a single
        // pending request.
        cancelCall(url);

        JSONObject objInput = new JSONObject();
        mNetwork.getJson(url, objInput, listener, null);
    }

    /**
     * Gets the supported countries.
     *
     * @param pd
     * @param listener the listener
     */
    @Override
    public void getSupportedCountries(Dialog pd, JLResponseManagerListener listener) {
        // check whether internet is on or not, if not return the error
        if (!NetworkUtil.isConnected()) {
            returnError(pd, listener);
            return;
        }
        
        // Supported countries are requested with only the session fields. Any earlier request to
        // this URL is cancelled first.
        String url = "https://api.messenger.example/v1/network/countries";
        cancelCall(url);

        // getting the default input fields ( userId, deviceId, token, appversion )
        JSONObject objInput = new JSONObject();
        objInput = getDefaultInput(objInput);

        HashMap<String, String> headers = new HashMap<String, String>();
        headers.put("Content-Type", "application/json");
        Log.d("newNetworkCall", url + " User data:" + toLogString(objInput));
        // The network stack has two overloads. The one taking the dialog gets pd so it can tie the
        // dialog to the request. With no dialog, the plain overload is used, so callers can pass
        // null for a background call.
        if (pd == null)
            mNetwork.sendPOSTWithJsonInput(url, objInput, headers, listener);
        else
            mNetwork.sendPOSTWithJsonInput(pd, url, objInput, headers, listener);

    }

    /**
     * User ensure *
     */
    @Override
    public void userEnsure(Dialog pd, UserEnsureRequest userEnsRequest, JLResponseManagerListener listener) {
        // check whether internet is on or not, if not return the error
        if (!NetworkUtil.isConnected()) {
            returnError(pd, listener);
            return;
        }
        // Registers or refreshes the device's user with the backend. Any earlier ensure request is
        // cancelled so that only the latest one answers.
        String url = "https://api.messenger.example/v1/user/ensure";
        cancelCall(url);

        // getting the default input fields ( userId, deviceId, token, appversion )
        JSONObject objInput = new JSONObject();
        try {
            // The request object is turned into JSON through Gson, and its fields become the body.
            // If that text cannot be parsed, objInput keeps the empty object and only the session
            // fields are sent.
            objInput = new JSONObject(gson.toJson(userEnsRequest));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        objInput = getDefaultInput(objInput);

        HashMap<String, String> headers = new HashMap<String, String>();
        headers.put("Content-Type", "application/json");
        Log.d("newNetworkCall", url + " User data:" + toLogString(objInput));
        if (pd == null)
            mNetwork.sendPOSTWithJsonInput(url, objInput, headers, listener);
        else
            mNetwork.sendPOSTWithJsonInput(pd, url, objInput, headers, listener);
    }

    /*
    *  @param username
    *  check for the unique username.
    * */

    /**
     * Checking the username avaliability *
     */
    @Override
    public void userNameCheck(Dialog pd, String username, JLResponseManagerListener listener) {
        // check whether internet is on or not, if not return the error
        if (!NetworkUtil.isConnected()) {
            returnError(pd, listener);
            return;
        }

        // Username availability is checked before an account exists, so this builds the session
        // fields itself instead of using getDefaultInput.
        String url = "https://api.messenger.example/v1/user/usernameCheck";
        cancelCall(url);

        // setting the default input fields ( userId, deviceId, token, appversion )
        JSONObject objInput = new JSONObject();
        try {
            // userId is fixed at "0" and the token is the device id, whatever is stored in
            // UserPrefs. The check therefore behaves the same for a signed-in user as for a new
            // one.
            objInput.put("userId", "0");
            objInput.put("username", username);
            objInput.put("deviceId", MiscUtil.getDeviceId());
            objInput.put("token", MiscUtil.getDeviceId());
            objInput.put("v", MiscUtil.getAndroidAppVersionName());
        } catch (Exception e) {
            e.printStackTrace();
        }

        HashMap<String, String> headers = new HashMap<String, String>();
        headers.put("Content-Type", "application/json");
        Log.d("newNetworkCall", url + " User data:" + toLogString(objInput));
        if (pd == null)
            mNetwork.sendPOSTWithJsonInput(url, objInput, headers, listener);
        else
            mNetwork.sendPOSTWithJsonInput(pd, url, objInput, headers, listener);
    }

    /**
     * Gets the home page *
     */
    @Override
    public void getHomePage(JLResponseManagerListener listener) {
        // check whether internet is on or not, if not return the error
        if (!NetworkUtil.isConnected()) {
            returnError(null, listener);
            return;
        }

        // Fetches the home page data with only the session fields. The call never takes a dialog,
        // so it runs in the background.
        String url = "https://api.messenger.example/v1/user/homepage";
        cancelCall(url);

        // getting the default input fields ( userId, deviceId, token, appversion )
        JSONObject objInput = new JSONObject();
        objInput = getDefaultInput(objInput);

        HashMap<String, String> headers = new HashMap<String, String>();
        headers.put("Content-Type", "application/json");

        Log.d("newNetworkCall", url + " User data:" + toLogString(objInput));
        mNetwork.sendPOSTWithJsonInput(url, objInput, headers, listener);
    }

    /**
     * Notifies the server that the app resumed.
     *
     * @param userId   the user id
     * @param listener the listener
     */
    @Override
    public void onResume(String userId, JLResponseManagerListener listener) {
        // check whether internet is on or not, if not return the error
        if (!NetworkUtil.isConnected() || TextUtil.isEmptyOrNull(userId)) {
            // An empty or null userId is rejected with the same network error as a lost
            // connection, so the listener cannot tell the two cases apart.
            returnError(null, listener);
            return;
        }

        String url = "https://api.messenger.example/v1/user/onResume";
        cancelCall(url);

        // getting the default input fields ( userId, deviceId, token, appversion )
        JSONObject objInput = new JSONObject();
        objInput = getDefaultInput(objInput);

        try {
            // This put comes after getDefaultInput on purpose, so the caller's userId replaces the
            // one stored in UserPrefs.
            objInput.put("userId", userId);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        HashMap<String, String> headers = new HashMap<String, String>();
        headers.put("Content-Type", "application/json");

        Log.d("newNetworkCall", url + " User data:" + toLogString(objInput));
        mNetwork.sendPOSTWithJsonInput(url, objInput, headers, listener);
    }

    /**
     * To share feedback *
     */
    @Override
    public void shareFeedback(Dialog pd, FeedbackRequest feedbackRequest, JLResponseManagerListener listener) {
        // check whether internet is on or not, if not return the error
        if (!NetworkUtil.isConnected()) {
            returnError(pd, listener);
            return;
        }

        // Unlike the calls above, no earlier feedback request is cancelled, so two submissions in
        // quick succession are both sent.
        String url = "https://api.messenger.example/v1/user/feedback";

        // getting the default input fields ( userId, deviceId, token, appversion )
        JSONObject objInput = new JSONObject();
        try {
            objInput = new JSONObject(gson.toJson(feedbackRequest));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        objInput = getDefaultInput(objInput);

        HashMap<String, String> headers = new HashMap<String, String>();
        headers.put("Content-Type", "application/json");

        Log.d("newNetworkCall", url + " User data:" + toLogString(objInput));
        if (pd == null)
            mNetwork.sendPOSTWithJsonInput(url, objInput, headers, listener);
        else
            mNetwork.sendPOSTWithJsonInput(pd, url, objInput, headers, listener);
    }

    /**
     * To report a user *
     */
    @Override
    public void reportUser(Dialog pd, String userId, String typeId, JLResponseManagerListener listener) {
        // check whether internet is on or not, if not return the error
        if (!NetworkUtil.isConnected()) {
            returnError(pd, listener);
            return;
        }

        // The reported user goes under toReportUserId, so it does not clash with the sender's own
        // userId added by getDefaultInput.
        String url = "https://api.messenger.example/v1/user/report";

        // getting the default input fields ( userId, deviceId, token, appversion )
        JSONObject objInput = new JSONObject();
        try {
            objInput.put("toReportUserId", userId);
            objInput.put("typeId", typeId);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        objInput = getDefaultInput(objInput);

        Log.d("newNetworkCall", url + " User data:" + toLogString(objInput));
        HashMap<String, String> headers = new HashMap<String, String>();
        headers.put("Content-Type", "application/json");
        // pd is passed to the dialog overload as it is, even when null, unlike the methods that
        // choose an overload by checking for null.
        mNetwork.sendPOSTWithJsonInput(pd, url, objInput, headers, listener);

    }

    /**
     * Blocking or unblocking the user
     */
    @Override
    public void blockUser(String userId, Boolean block, JLResponseManagerListener listener) {
        // check whether internet is on or not, if not return the error
        if (!NetworkUtil.isConnected()) {
            returnError(null, listener);
            return;
        }

        String url = "";
        // block is a boxed Boolean and is unboxed here, so it must be non-null. true sends to the
        // block endpoint and false to the unblock endpoint.
        if (block) {
            url = "https://api.messenger.example/v1/user/block";
        } else {
            url = "https://api.messenger.example/v1/user/unblock";
        }

        String key = "";
        if (block) {
            // Each endpoint expects its own key for the target: toBlockUserId when blocking and
            // blockedUserId when unblocking.
            key = "toBlockUserId";
        } else {
            key = "blockedUserId";
        }
        // getting the default input fields ( userId, deviceId, token, appversion )
        JSONObject objInput = new JSONObject();
        try {
            objInput.put(key, userId);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        objInput = getDefaultInput(objInput);


        Log.d("newNetworkCall", url + " block User data:" + toLogString(objInput));
        HashMap<String, String> headers = new HashMap<String, String>();
        headers.put("Content-Type", "application/json");
        mNetwork.sendPOSTWithJsonInput(url, objInput, headers, listener);
    }

    /**
     * Notification settings *
     */
    @Override
    public void updateNotificationSettings(NotificationSettingsRequest notificationSettingsRequest, JLResponseManagerListener listener) {
        // check whether internet is on or not, if not return the error
        if (!NetworkUtil.isConnected()) {
            returnError(null, listener);
            return;
        }

        // The settings request is serialized with Gson, and the session fields are added on top.
        // This call runs without a dialog.
        String url = "https://api.messenger.example/v1/user/updateNotificationSettings";

        // getting the default input fields ( userId, deviceId, token, appversion )
        JSONObject objInput = new JSONObject();
        try {
            objInput = new JSONObject(gson.toJson(notificationSettingsRequest));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        objInput = getDefaultInput(objInput);


        Log.d("newNetworkCall", url + " updateNotificationSettings User data:" + toLogString(objInput));
        HashMap<String, String> headers = new HashMap<String, String>();
        headers.put("Content-Type", "application/json");
        mNetwork.sendPOSTWithJsonInput(url, objInput, headers, listener);
    }

    /*
    * @Param deviceContacts
    * To add contacts to JOTT database.
    * */

    /**
     * Addning device contacts *
     */
    @Override
    public void addDeviceContacts(Dialog pd, SyncContactsRequest deviceContacts, JLResponseManagerListener listener) {
        // Uploads the device contacts under the stored session. pd is passed as it is to the
        // dialog overload.
        if (!NetworkUtil.isConnected()) {
            returnError(pd, listener);
            return;
        }

        String url = "https://api.messenger.example/v1/user/addDeviceContacts";

        // getting the default input fields ( userId, deviceId, token, appversion )
        JSONObject objInput = new JSONObject();
        try {
            objInput = new JSONObject(gson.toJson(deviceContacts));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        objInput = getDefaultInput(objInput);

        Log.d("newNetworkCall", url + " addDeviceContacts User data:" + toLogString(objInput));
        HashMap<String, String> headers = new HashMap<String, String>();
        headers.put("Content-Type", "application/json");
        mNetwork.sendPOSTWithJsonInput(pd, url, objInput, headers, listener);
    }

    @Override
    public void addDeviceContacts(Dialog pd, String userId, String token, SyncContactsRequest deviceContacts, JLResponseManagerListener listener) {
        if (!NetworkUtil.isConnected()) {
            returnError(pd, listener);
            return;
        }
        String url = "https://api.messenger.example/v1/user/addDeviceContacts";

        // getting the default input fields ( userId, deviceId, token, appversion ), then overriding userId and token
        JSONObject objInput = new JSONObject();
        // This overload sends explicit credentials. The session fields are added first, then
        // userId and token are overwritten with the arguments and the stored country code is
        // added. All of this sits inside one try block, so a failure part way leaves the later
        // fields unset.
        try {
            objInput = new JSONObject(gson.toJson(deviceContacts));
            objInput = getDefaultInput(objInput);
            objInput.put("userId", userId);
            objInput.put("token", token);
            objInput.put("countryCode", DefaultPrefs.getInstance().getCountryCode());
        } catch (JSONException e) {
            e.printStackTrace();
        }

        Log.d("newNetworkCall", url + " addDeviceContacts User data:" + toLogString(objInput));
        HashMap<String, String> headers = new HashMap<String, String>();
        headers.put("Content-Type", "application/json");
        mNetwork.sendPOSTWithJsonInput(pd, url, objInput, headers, listener);
    }

    @Override
    public void login(LoginRequest loginRequest, JLResponseManagerListener listener) {
        // check whether internet is on or not, if not return the error
        if (!NetworkUtil.isConnected()) {
            returnError(null, listener);
            return;
        }

        // The login body is the serialized LoginRequest plus the session fields. Before login,
        // token falls back to the device id as getDefaultInput describes.
        String url = "https://api.messenger.example/v1/user/login";

        // getting the default input fields ( userId, deviceId, token, appversion )
        JSONObject objInput = new JSONObject();
        try {
            objInput = new JSONObject(gson.toJson(loginRequest));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        objInput = getDefaultInput(objInput);

        Log.d("newNetworkCall", url + " login User data:" + toLogString(objInput));
        HashMap<String, String> headers = new HashMap<String, String>();
        headers.put("Content-Type", "application/json");

        mNetwork.sendPOSTWithJsonInput(url, objInput, headers, listener);
    }

    @Override
    public void logout(JLResponseManagerListener listener) {
        // check whether internet is on or not, if not return the error
        if (!NetworkUtil.isConnected() || (UserPrefs.getInstance().getUser() != null && UserPrefs.getInstance().getUser().userId.equals("0"))) {
            returnError(null, listener);
            return;
        }

        String url = "https://api.messenger.example/v1/user/logout";
        // getting the default input fields ( userId, deviceId, token, appversion )
        JSONObject objInput = new JSONObject();
        objInput = getDefaultInput(objInput);
        Log.d("newNetworkCall", url + " logout User data:" + toLogString(objInput));
        HashMap<String, String> headers = new HashMap<String, String>();
        headers.put("Content-Type", "application/json");
        mNetwork.sendPOSTWithJsonInput(url, objInput, headers, listener);
    }

    /**
     * Updates the user
     */
    @Override
    public void userUpdate(Dialog pd, UserUpdateRequest userUpdateRequest, JLResponseManagerListener listener) {
        // check whether internet is on or not, if not return the error
        if (!NetworkUtil.isConnected()) {
            returnError(pd, listener);
            return;
        }

        String url = "https://api.messenger.example/v1/user/update";

        // getting the default input fields ( userId, deviceId, token, appversion )
        JSONObject objInput = new JSONObject();
        // The body comes from the request's own getData() rather than Gson, and the session fields
        // are then written into that object.
        objInput = userUpdateRequest.getData();
        objInput = getDefaultInput(objInput);

        Log.d("newNetworkCall", url + " userUpdate User data:" + toLogString(objInput));

        HashMap<String, String> headers = new HashMap<String, String>();
        headers.put("Content-Type", "application/json");
        if (pd != null)
            mNetwork.sendPOSTWithJsonInput(pd, url, objInput, headers, listener);
        else
            mNetwork.sendPOSTWithJsonInput(url, objInput, headers, listener);
    }

    /**
     * Updating School Directory
     *
     * @param pd
     * @param schoolDirectoryRequest
     * @param listener
     */
    @Override
    public void updateSchoolDirectory(Dialog pd, UpdateSchoolDirectoryRequest schoolDirectoryRequest, JLResponseManagerListener listener) {
        // check whether internet is on or not, if not return the error
        if (!NetworkUtil.isConnected()) {
            returnError(pd, listener);
            return;
        }

        // The school directory request is serialized with Gson, then sent with pd passed as it is.
        String url = "https://api.messenger.example/v1/network/directory";

        JSONObject objInput = new JSONObject();
        try {
            objInput = new JSONObject(gson.toJson(schoolDirectoryRequest));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        objInput = getDefaultInput(objInput);

        Log.d("newNetworkCall", url + " updateSchoolDirectory User data:" + toLogString(objInput));

        HashMap<String, String> headers = new HashMap<String, String>();
        headers.put("Content-Type", "application/json");
        mNetwork.sendPOSTWithJsonInput(pd, url, objInput, headers, listener);
    }

    /**
     * For getting the user details
     */
    @Override
    public void getUserData(Dialog pd, String userId, JLResponseManagerListener listener) {
        // check whether internet is on or not, if not return the error
        if (!NetworkUtil.isConnected() || TextUtil.isEmptyOrNull(userId)) {
            returnError(pd, listener);
            return;
        }

        String url = "https://api.messenger.example/v1/user/contact";

        // getting the default input fields ( userId, deviceId, token, appversion )
        JSONObject objInput = new JSONObject();
        try {
            // The looked-up user goes under contactId, together with a profile flag of 1, so it is
            // kept apart from the sender's userId.
            objInput.put("contactId", userId);
            objInput.put("profile", 1);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        objInput = getDefaultInput(objInput);

        Log.d("newNetworkCall", url + " get User contact User data:" + toLogString(objInput));

        HashMap<String, String> headers = new HashMap<String, String>();
        headers.put("Content-Type", "application/json");

        // if pd is not null then show / else no pd and return the response
        if (pd != null)
            mNetwork.sendPOSTWithJsonInput(pd, url, objInput, headers, listener);
        else
            mNetwork.sendPOSTWithJsonInput(url, objInput, headers, listener);
    }

    /**
     * Get nearby schools.
     *
     * @param pd       the pd
     * @param listener the listener
     */
    @Override
    public void getNearbySchools(Dialog pd, JLResponseManagerListener listener) {
        // check whether internet is on or not, if not return the error
        if (!NetworkUtil.isConnected()) {
            returnError(pd, listener);
            return;
        }

        // Requests nearby schools with only the session fields. pd is passed as it is to the
        // dialog overload.
        String url = "https://api.messenger.example/v1/user/nearbySchools";

        // getting the default input fields ( userId, deviceId, token, appversion )
        JSONObject objInput = new JSONObject();

        objInput = getDefaultInput(objInput);

        Log.d("newNetworkCall", url + " get NearBySchool User data:" + toLogString(objInput));

        HashMap<String, String> headers = new HashMap<String, String>();
        headers.put("Content-Type", "application/json");

        mNetwork.sendPOSTWithJsonInput(pd, url, objInput, headers, listener);
    }

    /**
     * Ignore suggestion.
     *
     * @param userId   the user id
     * @param listener the listener
     */
    @Override
    public void ignoreSuggestion(String userId, JLResponseManagerListener listener) {
        // check whether internet is on or not, if not return the error
        if (!NetworkUtil.isConnected() || TextUtil.isEmptyOrNull(userId)) {
            returnError(null, listener);
            return;
        }

        String url = "https://api.messenger.example/v1/suggest/ignore";

        // getting the default input fields ( userId, deviceId, token, appversion )
        JSONObject objInput = new JSONObject();
        try {
            // The suggestion to hide goes under ignoreUserId, next to the session fields.
            objInput.put("ignoreUserId", userId);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        objInput = getDefaultInput(objInput);

        Log.d("newNetworkCall", url + " ignoreSuggestion User datat:" + toLogString(objInput));

        HashMap<String, String> headers = new HashMap<String, String>();
        headers.put("Content-Type", "application/json");

        mNetwork.sendPOSTWithJsonInput(url, objInput, headers, listener);
    }

    /**
     * Add Contact or confirming the contact
     *
     * @param userId   - UserId
     * @param listener
     */
    @Override
    public void addContact(String userId, JLResponseManagerListener listener) {
        // Sends contactUserId for both adding and confirming a contact. This overload has no
        // dialog.
        if (!NetworkUtil.isConnected() || TextUtil.isEmptyOrNull(userId)) {
            returnError(null, listener);
            return;
        }

        String url = "https://api.messenger.example/v1/user/addContact";
        JSONObject objInput = new JSONObject();
        try {
            objInput.put("contactUserId", userId);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        objInput = getDefaultInput(objInput);

        Log.d("newNetworkCall", url + " ignoreSuggestion User datat:" + toLogString(objInput));

        HashMap<String, String> headers = new HashMap<String, String>();
        headers.put("Content-Type", "application/json");
        mNetwork.sendPOSTWithJsonInput(url, objInput, headers, listener);
    }

    @Override
    public void addContact(Dialog pd, String userId, JLResponseManagerListener listener) {
        if (!NetworkUtil.isConnected() || TextUtil.isEmptyOrNull(userId)) {
            returnError(pd, listener);
            return;
        }

        String url = "https://api.messenger.example/v1/user/addContact";
        JSONObject objInput = new JSONObject();
        try {
            objInput.put("contactUserId", userId);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        objInput = getDefaultInput(objInput);

        Log.d("newNetworkCall", url + " ignoreSuggestion User datat:" + toLogString(objInput));

        HashMap<String, String> headers = new HashMap<String, String>();
        headers.put("Content-Type", "application/json");
        if (pd == null)
            mNetwork.sendPOSTWithJsonInput(url, objInput, headers, listener);
        else
            mNetwork.sendPOSTWithJsonInput(pd, url, objInput, headers, listener);
    }

    /**
     * Remove Contact
     *
     * @param userId   - UserId
     * @param listener
     */
    @Override
    public void removeContact(String userId, JLResponseManagerListener listener) {
        // The removal uses the same contactUserId key as adding, but a different endpoint. Empty
        // ids fail early.
        if (!NetworkUtil.isConnected() || TextUtil.isEmptyOrNull(userId)) {
            returnError(null, listener);
            return;
        }

        String url = "https://api.messenger.example/v1/user/removeContact";
        JSONObject objInput = new JSONObject();
        try {
            objInput.put("contactUserId", userId);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        objInput = getDefaultInput(objInput);

        Log.d("newNetworkCall", url + " ignoreSuggestion User datat:" + toLogString(objInput));

        HashMap<String, String> headers = new HashMap<String, String>();
        headers.put("Content-Type", "application/json");
        mNetwork.sendPOSTWithJsonInput(url, objInput, headers, listener);
    }

    /**
     * Search user by username.
     *
     * @param pd              the pd
     * @param usernameRequest the usernameRequest
     * @param listener        the listener
     */
    @Override
    public void searchByUsername(Dialog pd, UsernameSearchRequest usernameRequest, JLResponseManagerListener listener) {
        // The username search request is serialized with Gson, then sent with pd passed as it is.
        if (!NetworkUtil.isConnected()) {
            returnError(pd, listener);
            return;
        }

        String url = "https://api.messenger.example/v1/user/byUsername";
        JSONObject objInput = new JSONObject();
        try {
            objInput = new JSONObject(gson.toJson(usernameRequest));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        objInput = getDefaultInput(objInput);

        Log.d("newNetworkCall", url + " ignoreSuggestion User datat:" + toLogString(objInput));

        HashMap<String, String> headers = new HashMap<String, String>();
        headers.put("Content-Type", "application/json");
        mNetwork.sendPOSTWithJsonInput(pd, url, objInput, headers, listener);
    }

    /*
    * For getting the all the contacts of user
    *
    * */
    @Override
    public void getUserContacts(JLResponseManagerListener listener) {
        // Fetches the user's contacts with only the session fields, in the background.
        if (!NetworkUtil.isConnected()) {
            returnError(null, listener);
            return;
        }

        String url = "https://api.messenger.example/v1/user/contacts";

        JSONObject objInput = new JSONObject();
        objInput = getDefaultInput(objInput);

        Log.d("newNetworkCall", url + " user/contacts User data:" + toLogString(objInput));

        HashMap<String, String> headers = new HashMap<String, String>();
        headers.put("Content-Type", "application/json");

        mNetwork.sendPOSTWithJsonInput(url, objInput, headers, listener);
    }

    /**
     * For getting the sticker packs
     *
     * @param listener
     */
    @Override
    public void stickerPacks(JLResponseManagerListener listener) {
        // Fetches sticker packs with only the session fields. No dialog is used, and earlier
        // requests are not cancelled.
        if (!NetworkUtil.isConnected()) {
            returnError(null, listener);
            return;
        }

        String url = "https://api.messenger.example/v1/chat/stickerPacks";

        JSONObject objInput = new JSONObject();
        objInput = getDefaultInput(objInput);

        Log.d("newNetworkCall", url + " chat/stickerPacks User data:" + toLogString(objInput));

        HashMap<String, String> headers = new HashMap<String, String>();
        headers.put("Content-Type", "application/json");

        mNetwork.sendPOSTWithJsonInput(url, objInput, headers, listener);
    }

    /**
     * Cek Confirmed
     *
     * @param userId
     * @param listener
     */
    @Override
    public void checkConfirmed(String userId, JLResponseManagerListener listener) {
        // Asks whether the given user is confirmed. The id is put before getDefaultInput runs.
        if (!NetworkUtil.isConnected() || TextUtil.isEmptyOrNull(userId)) {
            returnError(null, listener);
            return;
        }

        String url = "https://api.messenger.example/v1/user/checkConfirmed";

        JSONObject objInput = new JSONObject();
        try {
            objInput.put("userId", userId);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        objInput = getDefaultInput(objInput);

        Log.d("newNetworkCall", url + " User data:" + toLogString(objInput));

        HashMap<String, String> headers = new HashMap<String, String>();
        headers.put("Content-Type", "application/json");

        mNetwork.sendPOSTWithJsonInput(url, objInput, headers, listener);
    }

    /**
     * Rejoin Group
     *
     * @param groupId
     * @param listener
     */
    @Override
    public void rejoinGroup(String groupId, JLResponseManagerListener listener) {
        // Asks to re-add the current user to the group. An empty groupId is rejected before
        // anything is sent.
        if (!NetworkUtil.isConnected() || TextUtil.isEmptyOrNull(groupId)) {
            returnError(null, listener);
            return;
        }

        String url = "https://api.messenger.example/v1/group/reAddUser";

        JSONObject objInput = new JSONObject();
        try {
            objInput.put("groupId", groupId);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        objInput = getDefaultInput(objInput);


        Log.d("newNetworkCall", url + " User data:" + toLogString(objInput));

        HashMap<String, String> headers = new HashMap<String, String>();
        headers.put("Content-Type", "application/json");

        mNetwork.sendPOSTWithJsonInput(url, objInput, headers, listener);
    }

    /**
     * Leave Group
     *
     * @param groupId - Group Id
     * @param listener
     */
    @Override
    public void leaveGroup(String groupId, JLResponseManagerListener listener) {
        // Sends only groupId, so the server acts on the sender taken from the session fields.
        // leaveGroupNew is the variant that names a user to remove.
        if (!NetworkUtil.isConnected() || TextUtil.isEmptyOrNull(groupId)) {
            returnError(null, listener);
            return;
        }

        String url = "https://api.messenger.example/v1/group/removeUser";

        JSONObject objInput = new JSONObject();
        try {
            objInput.put("groupId", groupId);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        objInput = getDefaultInput(objInput);

        Log.d("newNetworkCall", url + " User data:" + toLogString(objInput));

        HashMap<String, String> headers = new HashMap<String, String>();
        headers.put("Content-Type", "application/json");

        mNetwork.sendPOSTWithJsonInput(url, objInput, headers, listener);
    }

    /**
     * Mute Group
     *
     * @param groupId - Group Id
     * @param listener
     */
    @Override
    public void muteGroup(String groupId, JLResponseManagerListener listener) {
        // Mutes the group with no muteTime field. muteGroupNew is the variant that can send a
        // duration.
        if (!NetworkUtil.isConnected() || TextUtil.isEmptyOrNull(groupId)) {
            returnError(null, listener);
            return;
        }

        String url = "https://api.messenger.example/v1/group/muteUser";

        JSONObject objInput = new JSONObject();
        try {
            objInput.put("groupId", groupId);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        objInput = getDefaultInput(objInput);

        Log.d("newNetworkCall", url + " User data:" + toLogString(objInput));

        HashMap<String, String> headers = new HashMap<String, String>();
        headers.put("Content-Type", "application/json");

        mNetwork.sendPOSTWithJsonInput(url, objInput, headers, listener);
    }

    /**
     * Unmute Group
     *
     * @param groupId - Group Id
     * @param listener
     */
    @Override
    public void unmuteGroup(String groupId, JLResponseManagerListener listener) {
        // Undoes muteGroup with the same groupId-only body sent to the unmute endpoint.
        if (!NetworkUtil.isConnected() || TextUtil.isEmptyOrNull(groupId)) {
            returnError(null, listener);
            return;
        }

        String url = "https://api.messenger.example/v1/group/unMuteUser";

        JSONObject objInput = new JSONObject();
        try {
            objInput.put("groupId", groupId);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        objInput = getDefaultInput(objInput);

        Log.d("newNetworkCall", url + " User data:" + toLogString(objInput));

        HashMap<String, String> headers = new HashMap<String, String>();
        headers.put("Content-Type", "application/json");

        mNetwork.sendPOSTWithJsonInput(url, objInput, headers, listener);
    }

    /**
     * Add users to group.
     *
     * @param pd        the pd
     * @param groupId   the group id
     * @param userIds   the user ids
     * @param listener  the listener
     * @param contacts
     */
    @Override
    public void addUsers(Dialog pd, String groupId, ArrayList<String> userIds, ArrayList<JSONObject> contacts, JLResponseManagerListener listener) {
        // The group must be named. userIds are sent as a JSON array, in the order of the list.
        if (!NetworkUtil.isConnected() || TextUtil.isEmptyOrNull(groupId)) {
            returnError(pd, listener);
            return;
        }

        String url = "https://api.messenger.example/v1/group/addUsers";

        JSONObject objInput = new JSONObject();
        try {
            objInput.put("groupId", groupId);
            // The JSONArray is built from the list's elements, so an empty list sends
            // "userIds":[].
            JSONArray ids = new JSONArray(userIds);
            objInput.put("userIds", ids);
            Log.d("zzzz", "deviceContacts:" + ids);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        objInput = getDefaultInput(objInput);


        Log.d("newNetworkCall", url + " User data:" + toLogString(objInput));

        HashMap<String, String> headers = new HashMap<String, String>();
        headers.put("Content-Type", "application/json");
        if (pd == null)
            mNetwork.sendPOSTWithJsonInput(url, objInput, headers, listener);
        else
            mNetwork.sendPOSTWithJsonInput(pd, url, objInput, headers, listener);
    }

    /**
     * Get Group Data
     *
     * @param pd
     * @param groupId
     * @param listener
     */
    @Override
    public void getGroupData(Dialog pd, String groupId, JLResponseManagerListener listener) {
        // Fetches the group details, with the dialog overload chosen when pd is non-null.
        if (!NetworkUtil.isConnected() || TextUtil.isEmptyOrNull(groupId)) {
            returnError(pd, listener);
            return;
        }

        String url = "https://api.messenger.example/v1/group/group";

        JSONObject objInput = new JSONObject();
        try {
            objInput.put("groupId", groupId);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        objInput = getDefaultInput(objInput);

        Log.d("newNetworkCall", url + " User data:" + toLogString(objInput));

        HashMap<String, String> headers = new HashMap<String, String>();
        headers.put("Content-Type", "application/json");
        if (pd == null)
            mNetwork.sendPOSTWithJsonInput(url, objInput, headers, listener);
        else
            mNetwork.sendPOSTWithJsonInput(pd, url, objInput, headers, listener);
    }

    /**
     * Get Group Data
     *
     * @param groupId
     * @param listener
     */
    @Override
    public void getGroupData(String groupId, JLResponseManagerListener listener) {
        // The same request as the overload above, but always sent without a dialog.
        if (!NetworkUtil.isConnected() || TextUtil.isEmptyOrNull(groupId)) {
            returnError(null, listener);
            return;
        }

        String url = "https://api.messenger.example/v1/group/group";

        JSONObject objInput = new JSONObject();
        try {
            objInput.put("groupId", groupId);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        objInput = getDefaultInput(objInput);

        Log.d("newNetworkCall", url + " User data:" + toLogString(objInput));

        HashMap<String, String> headers = new HashMap<String, String>();
        headers.put("Content-Type", "application/json");
        mNetwork.sendPOSTWithJsonInput(url, objInput, headers, listener);
    }

    /**
     * Create Group
     *
     * @param pd
     * @param users
     * @param listener
     */
    @Override
    public void createGroup(Dialog pd, ArrayList<User> users, JLResponseManagerListener listener) {
        // Creates a group from the members' ids alone. users must be non-null, because the loop
        // below walks it.
        if (!NetworkUtil.isConnected()) {
            returnError(pd, listener);
            return;
        }

        String url = "https://api.messenger.example/v1/group/create";

        JSONObject objInput = new JSONObject();
        try {
            ArrayList<String> userIds = new ArrayList<>();
            // Only userId is taken from each User, and list order is kept. A User with a null id
            // adds a null entry to the array.
            for (User user : users) {
                userIds.add(user.userId);
            }
            JSONArray ids = new JSONArray(userIds);
            objInput.put("userIds", ids);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        objInput = getDefaultInput(objInput);

        Log.d("newNetworkCall", url + " User data:" + toLogString(objInput));

        HashMap<String, String> headers = new HashMap<String, String>();
        headers.put("Content-Type", "application/json");
        if (pd == null)
            mNetwork.sendPOSTWithJsonInput(url, objInput, headers, listener);
        else
            mNetwork.sendPOSTWithJsonInput(pd, url, objInput, headers, listener);
    }

    @Override
    public void deleteChatMedia(String filename, boolean isImage, JLResponseManagerListener listener) {
        if (!NetworkUtil.isConnected()) {
            returnError(null, listener);
            return;
        }
        // isImage picks the endpoint: true deletes from the image store and false from the video
        // store. The filename is the only extra field.
        String url = isImage ? "https://api.messenger.example/v1/chat/imageDelete" : "https://api.messenger.example/v1/chat/videoDelete";
        JSONObject objInput = new JSONObject();
        try {
            objInput.put("filename", filename);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        objInput = getDefaultInput(objInput);
        Log.d("newNetworkCall", url + " User data:" + toLogString(objInput));
        HashMap<String, String> headers = new HashMap<String, String>();
        headers.put("Content-Type", "application/json");
        mNetwork.sendPOSTWithJsonInput(url, objInput, headers, listener);
    }

    /**
     * User Confirmation
     *
     * @param pd
     * @param userId
     * @param listener
     */
    @Override
    public void userConfirm(Dialog pd, String userId, JLResponseManagerListener listener) {
        // The user being confirmed goes under confirmUserId. An empty id fails early.
        if (!NetworkUtil.isConnected() || TextUtil.isEmptyOrNull(userId)) {
            returnError(pd, listener);
            return;
        }

        String url = "https://api.messenger.example/v1/user/confirm";

        JSONObject objInput = new JSONObject();
        try {
            objInput.put("confirmUserId", userId);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        objInput = getDefaultInput(objInput);

        Log.d("newNetworkCall", url + " User data:" + toLogString(objInput));

        HashMap<String, String> headers = new HashMap<String, String>();
        headers.put("Content-Type", "application/json");
        if (pd == null)
            mNetwork.sendPOSTWithJsonInput(url, objInput, headers, listener);
        else
            mNetwork.sendPOSTWithJsonInput(pd, url, objInput, headers, listener);
    }

    @Override
    public void phoneCheck(Dialog pd, String phone, JLResponseManagerListener listener) {
        if (!NetworkUtil.isConnected()) {
            returnError(pd, listener);
            return;
        }
        // Checks whether a phone number is already registered. The stored country code is sent
        // along because the number alone may lack a prefix.
        String url = "https://api.messenger.example/v1/user/phoneCheck";

        JSONObject objInput = new JSONObject();
        try {
            objInput.put("phone", phone);
            objInput.put("countryCode", DefaultPrefs.getInstance().getCountryCode());
        } catch (JSONException e) {
            e.printStackTrace();
        }

        objInput = getDefaultInput(objInput);

        Log.d("newNetworkCall", url + " User data:" + toLogString(objInput));

        HashMap<String, String> headers = new HashMap<String, String>();
        headers.put("Content-Type", "application/json");
        if (pd == null)
            mNetwork.sendPOSTWithJsonInput(url, objInput, headers, listener);
        else
            mNetwork.sendPOSTWithJsonInput(pd, url, objInput, headers, listener);
    }

    @Override
    public void emailCheck(Dialog pd, String email, JLResponseManagerListener listener) {
        if (!NetworkUtil.isConnected()) {
            returnError(pd, listener);
            return;
        }
        // Checks whether an email is registered. No country code is sent, unlike phoneCheck.
        String url = "https://api.messenger.example/v1/user/emailCheck";

        JSONObject objInput = new JSONObject();
        try {
            objInput.put("email", email);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        objInput = getDefaultInput(objInput);

        Log.d("newNetworkCall", url + " User data:" + toLogString(objInput));

        HashMap<String, String> headers = new HashMap<String, String>();
        headers.put("Content-Type", "application/json");
        if (pd == null)
            mNetwork.sendPOSTWithJsonInput(url, objInput, headers, listener);
        else
            mNetwork.sendPOSTWithJsonInput(pd, url, objInput, headers, listener);
    }

    /**
     * Rejoin School
     *
     * @param pd
     * @param listener
     */
    @Override
    public void rejoinSchool(Dialog pd, JLResponseManagerListener listener) {
        if (!NetworkUtil.isConnected()) {
            returnError(pd, listener);
            return;
        }

        // Rejoins the school with only the session fields, so the server identifies the user and
        // school from the session.
        String url = "https://api.messenger.example/v1/user/rejoinSchool";

        JSONObject objInput = new JSONObject();

        objInput = getDefaultInput(objInput);

        Log.d("newNetworkCall", url + " User data:" + toLogString(objInput));

        HashMap<String, String> headers = new HashMap<String, String>();
        headers.put("Content-Type", "application/json");
        if (pd == null)
            mNetwork.sendPOSTWithJsonInput(url, objInput, headers, listener);
        else
            mNetwork.sendPOSTWithJsonInput(pd, url, objInput, headers, listener);
    }

    /**
     * Leave School
     *
     * @param listener
     */
    @Override
    public void leaveSchool(JLResponseManagerListener listener) {
        if (!NetworkUtil.isConnected()) {
            returnError(null, listener);
            return;
        }

        // Leaves the school in the background with only the session fields.
        String url = "https://api.messenger.example/v1/user/leaveSchool";

        JSONObject objInput = new JSONObject();

        objInput = getDefaultInput(objInput);

        Log.d("newNetworkCall", url + " User data:" + toLogString(objInput));

        HashMap<String, String> headers = new HashMap<String, String>();
        headers.put("Content-Type", "application/json");

        mNetwork.sendPOSTWithJsonInput(url, objInput, headers, listener);
    }

    /**
     * Default Suggestions
     *
     * @param listener
     */
    @Override
    public void getDefaultSuggestions(JLResponseManagerListener listener) {
        if (!NetworkUtil.isConnected()) {
            returnError(null, listener);
            return;
        }

        // Fetches the default suggestions with the session fields and no other input.
        String url = "https://api.messenger.example/v1/suggest/users";

        JSONObject objInput = new JSONObject();

        objInput = getDefaultInput(objInput);

        Log.d("newNetworkCall", url + " User data:" + toLogString(objInput));

        HashMap<String, String> headers = new HashMap<String, String>();
        headers.put("Content-Type", "application/json");

        mNetwork.sendPOSTWithJsonInput(url, objInput, headers, listener);
    }

    /**
     * Search Networks
     *
     * @param networkSearchRequest
     * @param listener
     */
    @Override
    public void searchNetworks(NetworkSearchRequest networkSearchRequest, JLResponseManagerListener listener) {
        if (!NetworkUtil.isConnected()) {
            returnError(null, listener);
            return;
        }

        // This uses the same lookup endpoint as getNearbyNetworks, but the search always asks for
        // all three levels.
        String url = "https://api.messenger.example/v1/network/lookup";

        JSONObject objInput = new JSONObject();
        try {
            objInput = new JSONObject(gson.toJson(networkSearchRequest));
            // The levels array replaces any levels field produced by the serialized request,
            // because put overwrites the key.
            JSONArray lvls = new JSONArray();
            lvls.put(1);
            lvls.put(2);
            lvls.put(3);
            objInput.put("levels", lvls);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        objInput = getDefaultInput(objInput);

        Log.d("newNetworkCall", url + " User data:" + toLogString(objInput));

        HashMap<String, String> headers = new HashMap<String, String>();
        headers.put("Content-Type", "application/json");

        // Any pending lookup is cancelled before the new one is sent. Search-as-you-type calls
        // therefore leave only the latest query pending.
        mNetwork.cancelRequest(url);

        mNetwork.sendPOSTWithJsonInput(url, objInput, headers, listener);
    }

    /**
     * For Signup *
     */
    @Override
    public void userCreate(Dialog pd, UserCreateRequest userCreateRequest, JLResponseManagerListener listener) {
        // check whether internet is on or not, if not return the error
        if (!NetworkUtil.isConnected()) {
            returnError(pd, listener);
            return;
        }

        // Sign-up body: the serialized UserCreateRequest plus the session fields. With no stored
        // user, those are userId "0" and the device id as token.
        String url = "https://api.messenger.example/v1/user/create";

        // getting the default input fields ( userId, deviceId, token, appversion )
        JSONObject objInput = new JSONObject();
        try {
            objInput = new JSONObject(gson.toJson(userCreateRequest));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        objInput = getDefaultInput(objInput);

        HashMap<String, String> headers = new HashMap<String, String>();
        headers.put("Content-Type", "application/json");
        Log.d("newNetworkCall", url + " User data:" + toLogString(objInput));
        if (pd == null)
            mNetwork.sendPOSTWithJsonInput(url, objInput, headers, listener);
        else
            mNetwork.sendPOSTWithJsonInput(pd, url, objInput, headers, listener);
    }

    /**
     * Get Invite Suggestions
     *
     * @param pd
     * @param listener
     */
    @Override
    public void getInviteSuggestions(Dialog pd, JLResponseManagerListener listener) {
        if (!NetworkUtil.isConnected()) {
            returnError(pd, listener);
            return;
        }

        // Fetches invite suggestions with only the session fields.
        String url = "https://api.messenger.example/v1/suggest/invites";

        JSONObject objInput = new JSONObject();
        objInput = getDefaultInput(objInput);

        Log.d("newNetworkCall", url + " User data:" + toLogString(objInput));

        HashMap<String, String> headers = new HashMap<String, String>();
        headers.put("Content-Type", "application/json");
        if (pd == null)
            mNetwork.sendPOSTWithJsonInput(url, objInput, headers, listener);
        else
            mNetwork.sendPOSTWithJsonInput(pd, url, objInput, headers, listener);
    }

    /**
     * Get Nearby Networks
     *
     * @param networksNearbyRequest
     * @param schoolLevel
     * @param listener
     */
    @Override
    public void getNearbyNetworks(NetworksNearbyRequest networksNearbyRequest, NetworksNearByFragment.SCHOOL_LEVELS schoolLevel, JLResponseManagerListener listener) {
        if (!NetworkUtil.isConnected()) {
            returnError(null, listener);
            return;
        }

        String url = "https://api.messenger.example/v1/network/lookup";

        JSONObject objInput = new JSONObject();
        try {
            objInput = new JSONObject(gson.toJson(networksNearbyRequest));
            JSONArray lvls = new JSONArray();
            // Maps the chosen level filter to the level numbers the lookup expects. ALL gives
            // [1,2,3], BELOW_16 gives [1,2] and ABOVE_16 gives [3]. schoolLevel must be non-null,
            // because switching on a null enum throws a NullPointerException that the
            // JSONException catch does not handle.
            switch (schoolLevel) {
                case ALL:
                    lvls.put(1);
                    lvls.put(2);
                    lvls.put(3);
                    break;

                case BELOW_16:
                    lvls.put(1);
                    lvls.put(2);
                    break;

                case ABOVE_16:
                    lvls.put(3);
                    break;

                // Any other level leaves the array empty, so "levels":[] is sent.
                default:
                    break;
            }
            objInput.put("levels", lvls);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        objInput = getDefaultInput(objInput);

        Log.d("newNetworkCall", url + " User data:" + toLogString(objInput));

        HashMap<String, String> headers = new HashMap<String, String>();
        headers.put("Content-Type", "application/json");

        mNetwork.sendPOSTWithJsonInput(url, objInput, headers, listener);
    }

    /**
     * SchoolId -> School name
     *
     * @param schoolId
     * @param listener
     */
    @Override
    public void getSchoolName(String schoolId, JLResponseManagerListener listener) {
        // Besides an empty id, the id "0" is also rejected, because the code treats it as "no
        // school".
        if (!NetworkUtil.isConnected() || TextUtil.isEmptyOrNull(schoolId) || "0".equalsIgnoreCase(schoolId)) {
            returnError(null, listener);
            return;
        }

        String url = "https://api.messenger.example/v1/network/name";

        JSONObject objInput = new JSONObject();
        try {
            objInput.put("schoolId", schoolId);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        objInput = getDefaultInput(objInput);

        Log.d("newNetworkCall", url + " User data:" + toLogString(objInput));

        HashMap<String, String> headers = new HashMap<String, String>();
        headers.put("Content-Type", "application/json");
        mNetwork.sendPOSTWithJsonInput(url, objInput, headers, listener);
    }

    /**
     * Validate Pin
     *
     * @param pd
     * @param pin
     * @param contact
     * @param listener
     */
    @Override
    public void validatePin(Dialog pd, String pin, String contact, JLResponseManagerListener listener) {
        if (!NetworkUtil.isConnected()) {
            returnError(pd, listener);
            return;
        }

        String url = "https://api.messenger.example/v1/user/validatePin";

        JSONObject objInput = new JSONObject();

        boolean isEmail = contact.contains("@");

        try {
            objInput.put("pin", pin);
            // The email or phone goes under the same key, so the server tells them apart by the
            // presence of countryCode.
            objInput.put("key", contact);
            if (!isEmail) {
                objInput.put("countryCode", DefaultPrefs.getInstance().getCountryCode());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        objInput = getDefaultInput(objInput);

        Log.d("newNetworkCall", url + " User data:" + toLogString(objInput));

        HashMap<String, String> headers = new HashMap<String, String>();
        headers.put("Content-Type", "application/json");
        if (pd == null)
            mNetwork.sendPOSTWithJsonInput(url, objInput, headers, listener);
        else
            mNetwork.sendPOSTWithJsonInput(pd, url, objInput, headers, listener);
    }

    /**
     * Invite Contacts
     *
     * @param pd
     * @param selectedContacts
     * @param inviteText
     * @param listener
     */
    @Override
    public void inviteContacts(Dialog pd, List<DeviceContact> selectedContacts, String inviteText, JLResponseManagerListener listener) {
        if (!NetworkUtil.isConnected()) {
            returnError(pd, listener);
            return;
        }

        String url = "https://api.messenger.example/v1/user/invites";

        JSONObject objInput = new JSONObject();

        // The selected contacts are wrapped in an InviteContactRequest, and inviteText is sent as
        // its type before the whole object is serialized.
        InviteContactRequest inviteContactRequest = new InviteContactRequest(true, selectedContacts);
        inviteContactRequest.type = inviteText;
        try {
            objInput = new JSONObject(gson.toJson(inviteContactRequest));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        objInput = getDefaultInput(objInput);
        Log.d("newNetworkCall", url + " User data:" + toLogString(objInput));

        HashMap<String, String> headers = new HashMap<String, String>();
        headers.put("Content-Type", "application/json");
        if (pd == null)
            mNetwork.sendPOSTWithJsonInput(url, objInput, headers, listener);
        else
            mNetwork.sendPOSTWithJsonInput(pd, url, objInput, headers, listener);
    }

    /**
     * Check Server Status
     *
     * @param pd
     * @param listener
     */
    @Override
    public void checkStatus(Dialog pd, JLResponseManagerListener listener) {
        if (!NetworkUtil.isConnected()) {
            returnError(pd, listener);
            return;
        }

        // Asks for the server status with only the session fields.
        String url = "https://api.messenger.example/v1/server/checkStatus";

        JSONObject objInput = new JSONObject();
        objInput = getDefaultInput(objInput);

        Log.d("newNetworkCall", url + " User data:" + toLogString(objInput));

        HashMap<String, String> headers = new HashMap<String, String>();
        headers.put("Content-Type", "application/json");
        if (pd == null)
            mNetwork.sendPOSTWithJsonInput(url, objInput, headers, listener);
        else
            mNetwork.sendPOSTWithJsonInput(pd, url, objInput, headers, listener);
    }

    /**
     * Recover Password
     *
     * @param pd
     * @param contact
     * @param listener
     */
    @Override
    public void recoverPassword(Dialog pd, String contact, JLResponseManagerListener listener) {
        if (!NetworkUtil.isConnected()) {
            returnError(pd, listener);
            return;
        }

        // The recovery contact, either an email or a phone, is sent as it is under contact, with
        // no country code added.
        String url = "https://api.messenger.example/v1/user/recoverPassword";

        JSONObject objInput = new JSONObject();
        try {
            objInput.put("contact", contact);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        objInput = getDefaultInput(objInput);

        Log.d("newNetworkCall", url + " User data:" + toLogString(objInput));

        HashMap<String, String> headers = new HashMap<String, String>();
        headers.put("Content-Type", "application/json");
        if (pd == null)
            mNetwork.sendPOSTWithJsonInput(url, objInput, headers, listener);
        else
            mNetwork.sendPOSTWithJsonInput(pd, url, objInput, headers, listener);
    }

    /**
     * Ignore invite suggestion.
     *
     * @param value    the value to ignore
     * @param listener the listener
     */
    @Override
    public void ignoreInviteSuggestion(String value, JLResponseManagerListener listener) {
        if (!NetworkUtil.isConnected()) {
            returnError(null, listener);
            return;
        }

        // Hides an invite suggestion identified by a plain value rather than a user id.
        String url = "https://api.messenger.example/v1/suggest/inviteIgnore";

        JSONObject objInput = new JSONObject();
        try {
            objInput.put("ignoreValue", value);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        objInput = getDefaultInput(objInput);

        Log.d("newNetworkCall", url + " User data:" + toLogString(objInput));

        HashMap<String, String> headers = new HashMap<String, String>();
        headers.put("Content-Type", "application/json");
        mNetwork.sendPOSTWithJsonInput(url, objInput, headers, listener);
    }

    /**
     * Track Airchat messages
     *
     * @param request
     * @param listener
     */
    @Override
    public void trackAirChatMessages(AirChatTrackingRequest request, JLResponseManagerListener listener) {
        if (!NetworkUtil.isConnected()) {
            returnError(null, listener);
            return;
        }

        String url = "https://api.messenger.example/v1/chat/tracking";

        JSONObject objInput = new JSONObject();
        try {
            // The tracking request is serialized first, and its data array is then edited in place
            // inside that same object.
            objInput = new JSONObject(gson.toJson(request));

            // If the serialized request has no data array, this throws. The catch then leaves the
            // unedited request to be sent.
            JSONArray tObjInput = objInput.getJSONArray("data");

            // strip local-only fields from each tracked message
            for (int i = 0; i < tObjInput.length(); i++) {
                // Each tracked entry loses time, messageGuid, pending and id before upload, so
                // only the remaining fields reach the server. For example,
                // {"id":3,"pending":true,"x":1} is sent as {"x":1}.
                if (tObjInput.getJSONObject(i).has("time"))
                    tObjInput.getJSONObject(i).remove("time");
                if (tObjInput.getJSONObject(i).has("messageGuid"))
                    tObjInput.getJSONObject(i).remove("messageGuid");
                if (tObjInput.getJSONObject(i).has("pending"))
                    tObjInput.getJSONObject(i).remove("pending");
                if (tObjInput.getJSONObject(i).has("id"))
                    tObjInput.getJSONObject(i).remove("id");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // The session fields are added after the stripping, so the loop cannot remove the
        // top-level id or token.
        objInput = getDefaultInput(objInput);

        Log.d("newNetworkCall", url + " User data:" + toLogString(objInput));

        HashMap<String, String> headers = new HashMap<String, String>();
        headers.put("Content-Type", "application/json");
        mNetwork.sendPOSTWithJsonInput(url, objInput, headers, listener);
    }

    /**
     * Instagram Auth
     *
     * @param pd
     * @param accessKey
     * @param listener
     */
    @Override
    public void igAuth(Dialog pd, String accessKey, JLResponseManagerListener listener) {
        if (!NetworkUtil.isConnected()) {
            returnError(pd, listener);
            return;
        }

        String url = "https://api.messenger.example/v1/user/igAuth";

        JSONObject objInput = new JSONObject();
        try {
            // The access key is sent as accessToken. toLogString removes that key, so the key
            // never appears in the log.
            objInput.put("accessToken", accessKey);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        objInput = getDefaultInput(objInput);

        Log.d("newNetworkCall", url + " User data:" + toLogString(objInput));

        HashMap<String, String> headers = new HashMap<String, String>();
        headers.put("Content-Type", "application/json");
        if (pd == null)
            mNetwork.sendPOSTWithJsonInput(url, objInput, headers, listener);
        else
            mNetwork.sendPOSTWithJsonInput(pd, url, objInput, headers, listener);
    }

    /**
     * Get Supported Regions
     *
     * @param pd
     * @param countryCode
     * @param listener
     */
    @Override
    public void getSupportedRegions(Dialog pd, String countryCode, JLResponseManagerListener listener) {
        if (!NetworkUtil.isConnected()) {
            returnError(pd, listener);
            return;
        }

        String url = "https://api.messenger.example/v1/network/regions";

        JSONObject objInput = new JSONObject();
        try {
            // The given country code is sent as it is, not the one stored in DefaultPrefs.
            objInput.put("countryCode", countryCode);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        objInput = getDefaultInput(objInput);

        Log.d("newNetworkCall", url + " User data:" + toLogString(objInput));

        HashMap<String, String> headers = new HashMap<String, String>();
        headers.put("Content-Type", "application/json");
        if (pd == null)
            mNetwork.sendPOSTWithJsonInput(url, objInput, headers, listener);
        else
            mNetwork.sendPOSTWithJsonInput(pd, url, objInput, headers, listener);
    }

    /**
     * Creating Group
     *
     * @param pd
     * @param groupname
     * @param users
     * @param deviceUsers
     * @param listener    the listener
     */
    @Override
    public void createGroupNew(Dialog pd, String groupname, ArrayList<User> users, ArrayList<DeviceContact> deviceUsers, JLResponseManagerListener listener) {
        if (!NetworkUtil.isConnected()) {
            returnError(pd, listener);
            return;
        }

        String url = "https://api.messenger.example/v1/group/create";

        JSONObject objInput = new JSONObject();
        // The name is trimmed only when it is non-empty, so a null name stays null. For example, "
        // Team " becomes "Team".
        if (!TextUtil.isEmptyOrNull(groupname))
            groupname = groupname.trim();
        try {
            ArrayList<String> userIds = new ArrayList<>();
            // users and deviceUsers must be non-null. Only the ids of users are sent, while the
            // device contacts are sent whole.
            for (User user : users) {
                userIds.add(user.userId);
            }
            JSONArray ids = new JSONArray(userIds);
            objInput.put("userIds", ids);
            // A new local Gson is used here for the device contacts, and the result is turned into
            // a JSON array of contact objects.
            Gson gson = new Gson();
            String json = gson.toJson(deviceUsers);
            objInput.put("deviceContacts", new JSONArray(json));
            // When groupname is null, put removes the key instead of storing a null, so the
            // request goes out without a name field.
            objInput.put("name", groupname);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        objInput = getDefaultInput(objInput);

        Log.d("newNetworkCall", url + " User data:" + toLogString(objInput));

        HashMap<String, String> headers = new HashMap<String, String>();
        headers.put("Content-Type", "application/json");
        if (pd == null)
            mNetwork.sendPOSTWithJsonInput(url, objInput, headers, listener);
        else
            mNetwork.sendPOSTWithJsonInput(pd, url, objInput, headers, listener);
    }

    /**
     * Create Group through the worker service
     *
     * @param groupname
     * @param users
     * @param coverImagePath
     * @param phoneContacts
     * @param listener       the listener
     */
    @Override
    public void createGroupNew(String groupname, ArrayList<User> users, String coverImagePath, ArrayList<DeviceContact> phoneContacts, JLResponseManagerListener listener) {
        // check whether internet is on or not, if not return the error
        if (!NetworkUtil.isConnected()) {
            returnError(null, listener);
            return;
        }

        // Instead of an HTTP call here, the listener is wrapped in a receiver that uses a Handler
        // created on the calling thread. This method must therefore be called from a thread that
        // has a Looper, such as the main thread.
        JLListenerReceiver receiver = new JLListenerReceiver(new Handler());
        receiver.setReceiver(listener);
        ArrayList<String> userIds = new ArrayList<>();
        for (User user : users) {
            userIds.add(user.userId);
        }

        Gson gson = new Gson();
        String dContacts = gson.toJson(phoneContacts);

        // Member ids travel as a JSON array string and device contacts as Gson JSON text, because
        // the intent carries them as plain string extras.
        JSONArray ids = new JSONArray(userIds);

        Intent newIntent = new Intent(getAndroidContext(), WorkerService.class);
        // WorkerService picks its job from this action string, so the action and the extra keys
        // below must match what the service reads.
        newIntent.setAction("create_group");

        newIntent.putExtra("group_name", groupname);
        newIntent.putExtra("listener", receiver);
        newIntent.putExtra("group_cover", coverImagePath);
        newIntent.putExtra("group_users", ids.toString());
        newIntent.putExtra("group_device_users", dContacts);
        // No dialog or direct response is involved here. Results reach the listener only through
        // the receiver passed in the intent.
        getAndroidContext().startService(newIntent);
    }

    /**
     * Blocking the group
     */
    @Override
    public void blockGroup(String groupId, JLResponseManagerListener listener) {
        // check whether internet is on or not, if not return the error
        if (!NetworkUtil.isConnected() || TextUtil.isEmptyOrNull(groupId)) {
            returnError(null, listener);
            return;
        }

        String url = "";

        // Blocks the group identified by groupId, sent next to the session fields.
        url = "https://api.messenger.example/v1/group/block";

        // getting the default input fields ( userId, deviceId, token, appversion )
        JSONObject objInput = new JSONObject();
        try {
            objInput.put("groupId", groupId);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        objInput = getDefaultInput(objInput);


        Log.d("newNetworkCall", url + " User data:" + toLogString(objInput));
        HashMap<String, String> headers = new HashMap<String, String>();
        headers.put("Content-Type", "application/json");
        mNetwork.sendPOSTWithJsonInput(url, objInput, headers, listener);
    }

    /**
     * Unblocking the group
     */
    @Override
    public void unblockGroup(String groupId, JLResponseManagerListener listener) {
        // check whether internet is on or not, if not return the error
        if (!NetworkUtil.isConnected() || TextUtil.isEmptyOrNull(groupId)) {
            returnError(null, listener);
            return;
        }

        String url = "";

        // Same body as blockGroup, sent to the unblock endpoint.
        url = "https://api.messenger.example/v1/group/unblock";

        // getting the default input fields ( userId, deviceId, token, appversion )
        JSONObject objInput = new JSONObject();
        try {
            objInput.put("groupId", groupId);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        objInput = getDefaultInput(objInput);

        Log.d("newNetworkCall", url + " User data:" + toLogString(objInput));
        HashMap<String, String> headers = new HashMap<String, String>();
        headers.put("Content-Type", "application/json");
        mNetwork.sendPOSTWithJsonInput(url, objInput, headers, listener);
    }

    /**
     * Disbanding the Group
     */
    @Override
    public void disbandGroup(String groupId, JLResponseManagerListener listener) {
        // check whether internet is on or not, if not return the error
        if (!NetworkUtil.isConnected() || TextUtil.isEmptyOrNull(groupId)) {
            returnError(null, listener);
            return;
        }

        String url = "";

        // Disbands the group. Only groupId and the session fields are sent, so the server decides
        // whether the sender may do this.
        url = "https://api.messenger.example/v1/group/disband";

        // getting the default input fields ( userId, deviceId, token, appversion )
        JSONObject objInput = new JSONObject();
        try {
            objInput.put("groupId", groupId);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        objInput = getDefaultInput(objInput);

        Log.d("newNetworkCall", url + " User data:" + toLogString(objInput));
        HashMap<String, String> headers = new HashMap<String, String>();
        headers.put("Content-Type", "application/json");
        mNetwork.sendPOSTWithJsonInput(url, objInput, headers, listener);
    }

    /**
     * Mute Group
     *
     * @param groupId - Group Id
     * @param muteTime - Duration till when to mute, sent only when between 15 and 1440
     * @param listener
     */
    @Override
    public void muteGroupNew(String groupId, long muteTime, JLResponseManagerListener listener) {
        if (!NetworkUtil.isConnected() || TextUtil.isEmptyOrNull(groupId)) {
            returnError(null, listener);
            return;
        }

        String url = "https://api.messenger.example/v1/group/muteUser";

        JSONObject objInput = new JSONObject();
        try {
            objInput.put("groupId", groupId);
            // muteTime is sent only when it lies in the inclusive range 15 to 1440. For example,
            // 10 and 1441 are left out, so the server receives the same body as muteGroup, while
            // 15 and 1440 are sent.
            if(muteTime>=15 && muteTime <=1440)
            objInput.put("muteTime", muteTime);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        objInput = getDefaultInput(objInput);

        Log.d("newNetworkCall", url + " User data:" + toLogString(objInput));

        HashMap<String, String> headers = new HashMap<String, String>();
        headers.put("Content-Type", "application/json");
        mNetwork.sendPOSTWithJsonInput(url, objInput, headers, listener);
    }

    /**
     * Leave Group / remove a user from the group
     *
     * @param groupId - Group Id
     * @param userId - UserID to be removed
     * @param listener
     */
    @Override
    public void leaveGroupNew(String groupId, String userId, JLResponseManagerListener listener) {
        // Both ids are required here. Either one empty fails early with the network error.
        if (!NetworkUtil.isConnected() || TextUtil.isEmptyOrNull(groupId) || TextUtil.isEmptyOrNull(userId)) {
            returnError(null, listener);
            return;
        }

        String url = "https://api.messenger.example/v1/group/removeUser";

        JSONObject objInput = new JSONObject();
        try {
            // The member to remove goes under toRemoveUserId, which keeps it apart from the
            // sender's userId in the session fields.
            objInput.put("groupId", groupId);
            if(!TextUtil.isEmptyOrNull(userId))
                objInput.put("toRemoveUserId", userId);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        objInput = getDefaultInput(objInput);

        Log.d("newNetworkCall", url + " User data:" + toLogString(objInput));

        HashMap<String, String> headers = new HashMap<String, String>();
        headers.put("Content-Type", "application/json");

        mNetwork.sendPOSTWithJsonInput(url, objInput, headers, listener);
    }

    /**
     * Group Update
     *
     * @param groupId - Group Id
     * @param userId - UserID to be made owner
     * @param groupname - Name of the group
     * @param listener
     */
    @Override
    public void groupUpdate(Dialog pd, String groupId, String userId, String groupname, JLResponseManagerListener listener) {
        if (!NetworkUtil.isConnected() || TextUtil.isEmptyOrNull(groupId)) {
            returnError(pd, listener);
            return;
        }

        String url = "https://api.messenger.example/v1/group/update";

        JSONObject objInput = new JSONObject();
        try {
            // Only groupId is required. The owner and name are each added only when non-empty, so
            // with both empty the update carries just the groupId.
            objInput.put("groupId", groupId);
            if(!TextUtil.isEmptyOrNull(userId))
                objInput.put("ownerUserId", userId);
            if(!TextUtil.isEmptyOrNull(groupname))
                objInput.put("name", groupname.trim());
        } catch (JSONException e) {
            e.printStackTrace();
        }

        objInput = getDefaultInput(objInput);

        Log.d("newNetworkCall", url + " User data:" + toLogString(objInput));

        HashMap<String, String> headers = new HashMap<String, String>();
        headers.put("Content-Type", "application/json");
        if (pd == null)
            mNetwork.sendPOSTWithJsonInput(url, objInput, headers, listener);
        else
            mNetwork.sendPOSTWithJsonInput(pd, url, objInput, headers, listener);

    }

    /**
     * Report Group
     * @param groupId - Group Id
     * @param typeId - Type Is
     * @param listener
     */
    @Override
    public void reportGroup(Dialog pd, String groupId, String typeId, JLResponseManagerListener listener) {
        // check whether internet is on or not, if not return the error
        if (!NetworkUtil.isConnected() || TextUtil.isEmptyOrNull(groupId)) {
            returnError(pd, listener);
            return;
        }

        String url = "https://api.messenger.example/v1/group/report";

        // getting the default input fields ( userId, deviceId, token, appversion )
        JSONObject objInput = new JSONObject();
        try {
            // The report type and group are sent together. An empty typeId is still sent, because
            // only groupId is checked.
            objInput.put("typeId", typeId);
            objInput.put("groupId", groupId);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        objInput = getDefaultInput(objInput);


        Log.d("newNetworkCall", url + " User data:" + toLogString(objInput));
        HashMap<String, String> headers = new HashMap<String, String>();
        headers.put("Content-Type", "application/json");
        if (pd == null)
            mNetwork.sendPOSTWithJsonInput(url, objInput, headers, listener);
        else
            mNetwork.sendPOSTWithJsonInput(pd, url, objInput, headers, listener);
    }

    /**
     * Deactivate Account
     * @param pd
     * @param listener
     */
    @Override
    public void deactivateAccount(Dialog pd, JLResponseManagerListener listener) {
        if (!NetworkUtil.isConnected()) {
            returnError(pd, listener);
            return;
        }

        // Deactivation sends only the session fields, so the stored token decides which account is
        // affected.
        String url = "https://api.messenger.example/v1/user/deactivate";

        JSONObject objInput = new JSONObject();

        objInput = getDefaultInput(objInput);

        Log.d("newNetworkCall", url + " User data:" + toLogString(objInput));

        HashMap<String, String> headers = new HashMap<String, String>();
        headers.put("Content-Type", "application/json");
        if (pd == null)
            mNetwork.sendPOSTWithJsonInput(url, objInput, headers, listener);
        else
            mNetwork.sendPOSTWithJsonInput(pd, url, objInput, headers, listener);
    }



    /**
     * @param schoolId
     * @param pd
     * @param listener
     */
    @Override
    public void preDirectory(String schoolId, Dialog pd, JLResponseManagerListener listener) {
        if(!NetworkUtil.isConnected()){
            returnError(pd, listener);
            return;
        }

        final String url = "https://api.messenger.example/v1/network/candidates";

        JSONObject input = new JSONObject();
        input = getDefaultInput(input);
        // The session fields are added first, and networkId only when schoolId is non-empty.
        // Otherwise the candidates are requested without a network.
        if (!TextUtils.isEmpty(schoolId)) {
            try {
                input.put("networkId", schoolId);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        Log.d("onSwipeComplete", url+" User data:" + toLogString(input));
        HashMap<String, String> headers = new HashMap<String, String>();
        headers.put("Content-Type", "application/json");
        if (pd == null)
            mNetwork.sendPOSTWithJsonInput(url, input, headers, listener);
        else
            mNetwork.sendPOSTWithJsonInput(pd, url, input, headers, listener);
    }

    /**
     * @param schoolId
     * @param votes
     * @param pd
     * @param listener
     */
    @Override
    public void networkVotes(String schoolId, JSONArray votes, Dialog pd, JLResponseManagerListener listener) {
        if(!NetworkUtil.isConnected()){
            returnError(pd, listener);
            return;
        }

        final String url = "https://api.messenger.example/v1/network/votes";

        JSONObject input = new JSONObject();
        input = getDefaultInput(input);

        // votes is added only together with a non-empty schoolId. With an empty id, neither key is
        // sent and the request carries just the session fields.
        if (!TextUtils.isEmpty(schoolId)) {
            try {
                input.put("networkId", schoolId);
                input.put("votes",votes);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        Log.d("onSwipeComplete", url+" User data:" + toLogString(input));
        HashMap<String, String> headers = new HashMap<String, String>();
        headers.put("Content-Type", "application/json");
        if (pd == null)
            mNetwork.sendPOSTWithJsonInput(url, input, headers, listener);
        else
            mNetwork.sendPOSTWithJsonInput(pd, url, input, headers, listener);
    }

    /*
     * @Param userId
     * Sends a confirm-me request to the given user
     * */
    @Override
    public void directoryVerifyMe(String userId, JLResponseManagerListener listener) {
        if(!NetworkUtil.isConnected() || TextUtils.isEmpty(userId)){
            returnError(null, listener);
            return;
        }
        final String url = "https://api.messenger.example/v1/network/confirmMe";

        JSONObject objInput = new JSONObject();
        // The target user is put after the session fields under toUserId. This call writes no log
        // line.
        objInput = getDefaultInput(objInput);

        try {
            objInput.put("toUserId", userId);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        HashMap<String, String> headers = new HashMap<String, String>();
        headers.put("Content-Type", "application/json");

        mNetwork.sendPOSTWithJsonInput(url, objInput, headers, listener);
    }

    /**
     * @param pd
     * @param schoolId
     * @param vote
     * @param listener
     */
    @Override
    public void directorySelfConfirm(Dialog pd, String schoolId, int vote, JLResponseManagerListener listener) {
        // An empty schoolId fails early. vote is sent as an integer next to networkId.
        if(!NetworkUtil.isConnected() || TextUtils.isEmpty(schoolId)){
            returnError(pd, listener);
            return;
        }
        final String url = "https://api.messenger.example/v1/network/selfConfirm";

        JSONObject objInput = new JSONObject();
        objInput = getDefaultInput(objInput);

        try {
            objInput.put("networkId", schoolId);
            objInput.put("vote", vote);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        Log.d("newNetworkCall","directorySelfConfirm getcalled:"+toLogString(objInput));

        HashMap<String, String> headers = new HashMap<String, String>();
        headers.put("Content-Type", "application/json");

        if (pd == null)
            mNetwork.sendPOSTWithJsonInput(url, objInput, headers, listener);
        else
            mNetwork.sendPOSTWithJsonInput(pd, url, objInput, headers, listener);
    }

    /**
     * Get schools
     */
    @Override
    public void getSchools(Dialog pd, JLResponseManagerListener listener) {
        if (!NetworkUtil.isConnected()) {
            returnError(pd, listener);
            return;
        }

        // Fetches the user's schools with only the session fields. The dialog overload is chosen
        // when pd is non-null.
        String url = "https://api.messenger.example/v1/user/schools";

        JSONObject objInput = new JSONObject();
        objInput = getDefaultInput(objInput);

        Log.d("newNetworkCall", url + " get NearBySchool User data:" + toLogString(objInput));

        HashMap<String, String> headers = new HashMap<String, String>();
        headers.put("Content-Type", "application/json");
        if (pd == null)
            mNetwork.sendPOSTWithJsonInput(url, objInput, headers, listener);
        else
            mNetwork.sendPOSTWithJsonInput(pd, url, objInput, headers, listener);
    }

    /**
     * Profile mediaDetail, only requested when the media is not stored locally
     * @param mediaId
     * @param listener
     */
    @Override
    public void profileMediaDetail(Dialog pd, String mediaId, JLResponseManagerListener listener) {
        // A media id that FileUtil already holds locally also goes to returnError. Callers then
        // get the same error as for no connection and should read the local copy instead.
        if(!NetworkUtil.isConnected() || TextUtils.isEmpty(mediaId) || FileUtil.hasFile(mediaId)){
            returnError(pd, listener);
            return;
        }
        final String url = "https://api.messenger.example/v1/profile/mediaDetails";

        JSONObject objInput = new JSONObject();
        objInput = getDefaultInput(objInput);

        try {
            // The media id goes under id, which toLogString keeps, so it shows in the log.
            objInput.put("id", mediaId);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        Log.d("newNetworkCall","profile/mediaDetails params:"+toLogString(objInput));

        HashMap<String, String> headers = new HashMap<String, String>();
        headers.put("Content-Type", "application/json");

        if (pd == null)
            mNetwork.sendPOSTWithJsonInput(url, objInput, headers, listener);
        else
            mNetwork.sendPOSTWithJsonInput(pd, url, objInput, headers, listener);
    }

    @Override
    public void profileMediaDelete(Dialog pd, String mediaId, int vote, JLResponseManagerListener listener) {
        if(!NetworkUtil.isConnected() || TextUtils.isEmpty(mediaId)){
            returnError(pd, listener);
            return;
        }
        final String url = "https://api.messenger.example/v1/profile/mediaDelete";

        JSONObject objInput = new JSONObject();
        // Asks to delete the media with the given id. An empty id fails early with the network
        // error.
        objInput = getDefaultInput(objInput);

        try {
            objInput.put("id", mediaId);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        Log.d("newNetworkCall",url+" profile/mediaDelete params:"+toLogString(objInput));

        HashMap<String, String> headers = new HashMap<String, String>();
        headers.put("Content-Type", "application/json");

        if (pd == null)
            mNetwork.sendPOSTWithJsonInput(url, objInput, headers, listener);
        else
            mNetwork.sendPOSTWithJsonInput(pd, url, objInput, headers, listener);
    }

    @Override
    public void profileManifest(Dialog pd, JLResponseManagerListener listener) {
        if(!NetworkUtil.isConnected()){
            returnError(pd, listener);
            return;
        }

        final String url = "https://api.messenger.example/v1/profile/manifest";

        JSONObject objInput = new JSONObject();
        objInput = getDefaultInput(objInput);
        // The school id is added unless it equals "0", which the code treats as "no school". The
        // manifest request then goes out without schoolId.
        if(!"0".equals(UserPrefs.getInstance().getUserSchool().schoolId)) {
            try {
                objInput.put("schoolId", UserPrefs.getInstance().getUserSchool().schoolId);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        Log.d("newNetworkCall", "profile/manifest params:"+toLogString(objInput));

        HashMap<String, String> headers = new HashMap<String, String>();
        headers.put("Content-Type", "application/json");

        if (pd == null)
            mNetwork.sendPOSTWithJsonInput(url, objInput, headers, listener);
        else
            mNetwork.sendPOSTWithJsonInput(pd, url, objInput, headers, listener);
    }

    @Override
    public void networkProfiles(Dialog pd, JLResponseManagerListener listener) {

        if(!NetworkUtil.isConnected()){
            returnError(pd, listener);
            return;
        }

        // Fetches the network profiles with only the session fields.
        final String url = "https://api.messenger.example/v1/network/profiles";

        JSONObject objInput = new JSONObject();
        objInput = getDefaultInput(objInput);

        Log.d("newNetworkCall", "network/profiles params:"+toLogString(objInput));

        HashMap<String, String> headers = new HashMap<String, String>();
        headers.put("Content-Type", "application/json");

        if (pd == null)
            mNetwork.sendPOSTWithJsonInput(url, objInput, headers, listener);
        else
            mNetwork.sendPOSTWithJsonInput(pd, url, objInput, headers, listener);
    }

    /**
     * Gets the android context.
     *
     * @return the android context
     * @see com.pelvonix.android.jottmessenger.controllers.JottContextWrapper#getAndroidContext()
     */
    @Override
    public Context getAndroidContext() {
        return super.getAndroidContext();
    }

    /**
     * Sets the android context.
     *
     * @param androidContext the new android context
     * @see com.pelvonix.android.jottmessenger.controllers.JottContextWrapper#setAndroidContext(android.content.Context)
     */
    @Override
    public void setAndroidContext(Context androidContext) {
        super.setAndroidContext(androidContext);
    }

    /**
     * On android context change, recreates the network stack.
     *
     * @see com.pelvonix.android.jottmessenger.controllers.JottContextWrapper#onAndroidContextChange()
     */
    @Override
    public void onAndroidContextChange() {
        super.onAndroidContextChange();
        // A new stack is built on every context change, so requests after the change use the new
        // context. Calls made earlier remain with the old stack, and cancelCall can no longer
        // reach them.
        mNetwork = new JLNetworkStack(getAndroidContext());
    }

}
