/*
 * Shows a username and password form whose login button is enabled only while both fields hold
 * non-blank text. Tapping it sends a LoginRequest through the shared network call manager. The
 * response parser saves the returned MQTT service timeout before the success callback runs. The
 * hosting activity must implement Listener: it receives progress, success, error and
 * forgot-password signals, and shows or hides the progress UI in response.
 */
package com.pelvonix.android.jottmessenger.fragment;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.pelvonix.android.jottmessenger.R;
import com.pelvonix.android.jottmessenger.controllers.JottContextWrapper;
import com.pelvonix.android.jottmessenger.controllers.ManagerFactory;
import com.pelvonix.android.jottmessenger.db.DBOpenHelper;
import com.pelvonix.android.jottmessenger.model.APIError;
import com.pelvonix.android.jottmessenger.model.request.LoginRequest;
import com.pelvonix.android.jottmessenger.model.response.LoginResponse;
import com.pelvonix.android.jottmessenger.util.CroutonUtil;
import com.pelvonix.android.jottmessenger.util.DefaultPrefs;
import com.pelvonix.android.jottmessenger.util.DialogUtil;
import com.pelvonix.android.jottmessenger.util.UserPrefs;
import com.pelvonix.android.jottmessenger.util.ViewUtil;
import com.ixsatro.android.commonlibrary.base.JLFragment;
import com.ixsatro.android.commonlibrary.networks.listeners.JLResponseManagerListener;

public class LoginFragment extends JLFragment implements View.OnClickListener, TextWatcher {
    private EditText userNameET, passwordET;
    private TextView forgotPasswordTV;
    private Button loginBtn;
    private Listener listener;
    private Dialog progressDialog;

    public LoginFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_login, container, false);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        initViews();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            listener = (Listener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement LoginFragment.Listener");
        }
    }

    private void initViews() {
        progressDialog = DialogUtil.getProgressDialog(getActivity());
        loginBtn = (Button) getView().findViewById(R.id.btn_login);
        // One instance serves as click handler for both the button and the forgot link, and as
        // text watcher for both fields; onClick tells the sources apart by identity.
        loginBtn.setOnClickListener(LoginFragment.this);
        forgotPasswordTV = (TextView) getView().findViewById(R.id.tv_forgot);
        forgotPasswordTV.setOnClickListener(LoginFragment.this);
        userNameET = (EditText) getView().findViewById(R.id.et_username);
        userNameET.addTextChangedListener(LoginFragment.this);
        passwordET = (EditText) getView().findViewById(R.id.et_password);
        passwordET.addTextChangedListener(LoginFragment.this);
        // Both fields and their watchers are set up before setText runs. setText fires
        // onTextChanged, and validate reads both fields, so a stored username already enables the
        // button once a password is typed.
        if (!ViewUtil.isEmpty(UserPrefs.getInstance().getUserName())) {
            userNameET.setText(UserPrefs.getInstance().getUserName());
            passwordET.requestFocus();
            ViewUtil.showKeyboard(passwordET);
        } else {
            userNameET.requestFocus();
            ViewUtil.showKeyboard(userNameET);
        }

    }

    @Override
    public void onClick(View v) {
        if (v == loginBtn) {
            login();
        } else if (v == forgotPasswordTV) {
            listener.didClickForgotPassword();
        }
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        validate();
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void afterTextChanged(Editable s) {

    }

    private void validate() {
        // Whitespace-only input counts as empty: "  " in either field keeps the button disabled,
        // while "a" in both enables it.
        if (userNameET.getText().toString().trim().length() > 0 && passwordET.getText().toString().trim().length() > 0) {
            loginBtn.setEnabled(true);
        } else {
            loginBtn.setEnabled(false);
        }
    }

    private void login() {
        // show progress dialog
        listener.onLoginProgress();
        final LoginRequest loginRequest = new LoginRequest();
        loginRequest.username = userNameET.getText().toString().trim();
        loginRequest.password = passwordET.getText().toString().trim();
        // The country code comes from the default preferences, not from the form.
        loginRequest.countryCode = DefaultPrefs.getInstance().getCountryCode();
        ManagerFactory.getSharedContext().getNetworkCallManager().login(loginRequest, new JLResponseManagerListener<LoginResponse>() {
            @Override
            public void onResponse(LoginResponse loginResponse) {
                android.util.Log.d("newNetworkCall", "login response:" + loginResponse.status);
                // Both controls are disabled on success so the user cannot start a second login or
                // open the forgot-password flow while the listener takes over.
                loginBtn.setEnabled(false);
                forgotPasswordTV.setEnabled(false);
                // The database name is set from the trimmed username before the listener is told,
                // so the response is handed on only after the per-user name is in place.
                DBOpenHelper.setDbName(loginRequest.username);
                listener.onLogin(loginResponse);
            }

            @Override
            public void onErrorResponse(VolleyError error) {
                // Error handling re-enables the controls. A non-empty error message is shown as a
                // crouton; an empty one shows the generic error string; a null message is passed
                // to the listener as onError(null) with no crouton.
                android.util.Log.d("newNetworkCall", "login response:" + error.toString());
                // hide progress dialog
                listener.onLoginError();
                loginBtn.setEnabled(true);
                forgotPasswordTV.setEnabled(true);
                if (error.getMessage() != null) {
                    if (!ViewUtil.isEmpty(error.getMessage())) {
                        CroutonUtil.showCrouton(getActivity(), error.getMessage());
                    } else {
                        CroutonUtil.showCrouton(getActivity(), getActivity().getString(R.string.generic_error_msg));
                    }
                } else {
                    listener.onError(null);
                }
            }

            @Override
            public LoginResponse parseResponse(String responseString) {
                // Runs before onResponse and receives the raw body; the timeout is saved only when
                // parsing produced a response.
                LoginResponse loginResponse = JottContextWrapper.readValue(responseString, LoginResponse.class);

                if(loginResponse != null){
                    // store the mqttServiceTimeout state
                    UserPrefs.getInstance().saveMqttServiceTimeout(loginResponse.mqttServiceTimeout);
                }

                return loginResponse;
            }
        });
    }

    public interface Listener {
        void onLogin(LoginResponse loginResponse);

        void didClickForgotPassword();

        void onError(APIError error);

        void onLoginProgress();

        void onLoginError();
    }

}
