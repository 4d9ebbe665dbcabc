/*
 * Collects a phone number or an email address during sign-up and lets the user switch between the
 * two inputs. The send button is enabled only while the visible input passes ValidationUtil's
 * format check for the current mode. On send, the host's shouldValidate decides whether the value
 * goes first to the server's phoneCheck or emailCheck, or straight to onSubmitPhoneOrEmail. On a
 * successful server reply, the fields keep the accepted value and the other one is cleared.
 * isPhoneInput, phone and email survive recreation through Icepick. Values from setData or a
 * restore are written into the inputs by initViews.
 */
package com.pelvonix.android.jottmessenger.fragment;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.pelvonix.android.jottmessenger.R;
import com.pelvonix.android.jottmessenger.controllers.JottContextWrapper;
import com.pelvonix.android.jottmessenger.controllers.ManagerFactory;
import com.pelvonix.android.jottmessenger.model.response.SimpleStatusResponse;
import com.pelvonix.android.jottmessenger.util.CroutonUtil;
import com.pelvonix.android.jottmessenger.util.DialogUtil;
import com.pelvonix.android.jottmessenger.util.MiscUtil;
import com.pelvonix.android.jottmessenger.util.UsPhoneNumberFormatter;
import com.pelvonix.android.jottmessenger.util.ValidationUtil;
import com.pelvonix.android.jottmessenger.util.ViewUtil;
import com.ixsatro.android.commonlibrary.base.JLFragment;
import com.ixsatro.android.commonlibrary.networks.listeners.JLResponseManagerListener;

import icepick.Icepick;
import icepick.Icicle;

import java.lang.ref.WeakReference;

public class SignUpEmailOrPhoneFragment extends JLFragment
        implements View.OnClickListener, TextWatcher {

    /**
     * onSubmitPhoneOrEmail always receives one of its two arguments as an empty string, depending
     * on which input was submitted.
     */
    public interface Listener {
        void onSubmitPhoneOrEmail(String phone, String email);
        /**
         * Returning false skips the network check and submits the value directly.
         */
        boolean shouldValidate(String contact, boolean isPhone);
    }

    /**
     * Saved in onSaveInstanceState and restored in onCreate, together with phone and email.
     */
    @Icicle
    private boolean isPhoneInput = true;
    @Icicle
    private String phone = "", email = "";

    private EditText phoneET, emailET;
    private ImageButton sendButton;
    private TextView phoneOrEmailText, alertText;

    private Listener listener;
    /**
     * Created in initViews, shown before each network check and passed into the manager call.
     */
    private Dialog progressDialog;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Restores the fields before initViews runs in onActivityCreated, so the inputs and mode
        // are rebuilt from the saved state.
        Icepick.restoreInstanceState(this, savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_phone_email_input, container, false);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        initViews();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        try{
            listener = (Listener) activity;
        } catch (ClassCastException e) {
            // Thrown at attach time so a host missing Listener fails immediately rather than on
            // first use.
            throw new ClassCastException(activity.toString() + " must implement ChatMessageFragment.Listener");
        }
    }

    private void initViews() {
        progressDialog = DialogUtil.getProgressDialog(getActivity());
        phoneET = (EditText) getView().findViewById(R.id.et_phone);
        emailET = (EditText) getView().findViewById(R.id.et_email);
        sendButton = (ImageButton) getView().findViewById(R.id.btn_send);
        phoneOrEmailText = (TextView) getView().findViewById(R.id.text_phone_or_email);
        alertText = (TextView) getView().findViewById(R.id.text_alert_msg);
        emailET.addTextChangedListener(this);
        // The UsPhoneNumberFormatter superclass formats the text; the override then re-checks
        // whether send may be enabled.
        phoneET.addTextChangedListener(new UsPhoneNumberFormatter(new WeakReference<EditText>(phoneET)) {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                super.onTextChanged(s, start, before, count);
                setSendButtonEnable();
            }
        });

        sendButton.setOnClickListener(this);
        phoneOrEmailText.setOnClickListener(this);
        // Outside phone-supported countries the toggle is hidden and email mode is forced,
        // overriding any saved or set mode.
        if (!MiscUtil.isInPhoneSupportedCountry()) {
            ViewUtil.setGone(true, phoneOrEmailText);
            isPhoneInput = false;
        } else {
            ViewUtil.setGone(false, phoneOrEmailText);
        }

        // Fills the inputs from the fields, which come from setData or from restored state.
        phoneET.setText(phone);
        emailET.setText(email);
        setInputView();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        Icepick.saveInstanceState(this, outState);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onClick(View v) {
        if (v == sendButton)
            validate();
        else if (v == phoneOrEmailText) {
            // Flips the mode; setInputView then swaps which input is visible and re-evaluates the
            // send button.
            isPhoneInput = !isPhoneInput;
            setInputView();
        }
    }

    /**
     * Shows one input and hides the other, focuses it with the cursor at the end and opens the
     * keyboard. Send enablement is recomputed because the validity rule depends on the mode.
     */
    private void setInputView() {
        if (isPhoneInput) {
            phoneOrEmailText.setText(getString(R.string.or_enter_email));
            ViewUtil.setGone(true, emailET);
            ViewUtil.setGone(false, phoneET);
            phoneET.requestFocus();
            phoneET.setSelection(phoneET.getText().length());
            ViewUtil.showKeyboard(phoneET);
            setSendButtonEnable();
        } else {
            phoneOrEmailText.setText(getString(R.string.or_enter_phone));
            ViewUtil.setGone(false, emailET);
            ViewUtil.setGone(true, phoneET);
            emailET.requestFocus();
            emailET.setSelection(emailET.getText().length());
            ViewUtil.showKeyboard(emailET);
            setSendButtonEnable();
        }
    }

    /**
     * Checks the trimmed text locally first. The phone is passed to the API only after
     * ValidationUtil.getOnlyNumerics; a failed check shows the mode's default alert.
     */
    private void validate() {
        String contact;
        if (isPhoneInput) {
            contact = phoneET.getText().toString().trim();
            if (ValidationUtil.isValid(ValidationUtil.Type.PHONE, contact)) {
                validatePhoneWithAPI(ValidationUtil.getOnlyNumerics(contact));
            } else {
                setAlertMsg(null);
            }
        } else {
            contact = emailET.getText().toString().trim();
            if (ValidationUtil.isValid(ValidationUtil.Type.EMAIL, contact)) {
                validateEmailWithAPI(contact);
            } else {
                setAlertMsg(null);
            }
        }
    }

    /**
     * Updates only the fields; the inputs reflect them once initViews runs, so call this before
     * the view is created.
     */
    public void setData(String _email, String _phone, boolean _isPhoneInput){
        this.email = _email;
        this.phone = _phone;
        this.isPhoneInput = _isPhoneInput;
    }

    /**
     * Reads the live input rather than the stored field, so it requires the views to exist.
     */
    public String getEmail(){
        return emailET.getText().toString().trim();
    }
    public String getPhone(){
        return phoneET.getText().toString().trim();
    }
    public  boolean isPhoneInput(){
        return isPhoneInput;
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        setSendButtonEnable();
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start,
                                  int count, int after) {
    }

    @Override
    public void afterTextChanged(Editable s) {
    }

    /**
     * Cancels any showing crouton so only one alert is visible. A null msg selects the mode's
     * default text, and for phone the typed number is inserted into it.
     */
    private void setAlertMsg(String msg) {
        CroutonUtil.cancelAllCroutons();
        if (isPhoneInput) {
            CroutonUtil.showCrouton(getActivity(), msg == null ? getString(R.string.invalid_phone_format,phoneET.getText().toString().trim()) : msg);
        } else {
            CroutonUtil.showCrouton(getActivity(), msg == null ? getString(R.string.invalid_email_msg) : msg);
        }
    }

    /**
     * The server check runs only when the listener asks for it. Otherwise the number is submitted
     * directly, and with no listener nothing happens.
     */
    private void validatePhoneWithAPI(final String phone) {
        if (this.listener != null && listener.shouldValidate(phone, true)) {
            progressDialog.show();
            ManagerFactory.getSharedContext().getNetworkCallManager().phoneCheck(progressDialog, phone, new JLResponseManagerListener<SimpleStatusResponse>() {
                @Override
                public void onResponse(SimpleStatusResponse success) {
                    // Records the accepted number and clears the email, so saved state matches
                    // what was submitted.
                    SignUpEmailOrPhoneFragment.this.phone = phone;
                    SignUpEmailOrPhoneFragment.this.email = "";
                    listener.onSubmitPhoneOrEmail(phone, "");
                }

                @Override
                public void onErrorResponse(VolleyError error) {
                    // Reopens the phone keyboard 300 ms later on a handler of the current thread's
                    // looper.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            ViewUtil.showKeyboard(phoneET);
                        }
                    }, 300);
                    // Errors without a network response show no alert. Status 421 with a body
                    // shows the error's own message, and any other status shows the generic
                    // message.
                    if (error != null && error.networkResponse != null) {
                        if(error.networkResponse.statusCode == 421 && error.networkResponse.data != null) {
                            setAlertMsg(error.getMessage());
                        }else{
                            setAlertMsg(getString(R.string.generic_error_msg));
                        }
                    }
                }

                @Override
                public SimpleStatusResponse parseResponse(String responseString) {
                    // Turns the raw response string into a SimpleStatusResponse through
                    // JottContextWrapper.readValue.
                    return JottContextWrapper.readValue(responseString, SimpleStatusResponse.class);
                }
            });
        } else if (listener!= null) {
            listener.onSubmitPhoneOrEmail(phone, "");
        }
    }

    /**
     * Mirrors validatePhoneWithAPI for email: the same listener gate, progress dialog, success
     * bookkeeping and error handling.
     */
    private void validateEmailWithAPI(final String email) {
        if (this.listener != null && listener.shouldValidate(email, false)) {
            progressDialog.show();
            ManagerFactory.getSharedContext().getNetworkCallManager().emailCheck(progressDialog, email, new JLResponseManagerListener<SimpleStatusResponse>() {

                @Override
                public void onResponse(SimpleStatusResponse s) {
                    // Clears the phone and keeps the accepted email, matching the arguments passed
                    // to the listener.
                    SignUpEmailOrPhoneFragment.this.phone = "";
                    SignUpEmailOrPhoneFragment.this.email = email;
                    listener.onSubmitPhoneOrEmail("", email);
                }

                 @Override
                 public void onErrorResponse(VolleyError error) {
                     new Handler().postDelayed(new Runnable() {
                         @Override
                         public void run() {
                             ViewUtil.showKeyboard(emailET);
                         }
                     }, 300);
                     // Uses the same status rule as the phone path, and also shows nothing when
                     // the error has no network response.
                     if (error != null && error.networkResponse != null) {
                         if(error.networkResponse.statusCode == 421 && error.networkResponse.data != null) {
                             setAlertMsg(error.getMessage());
                         }else{
                             setAlertMsg(getString(R.string.generic_error_msg));
                         }
                     }
                 }

                @Override
                public SimpleStatusResponse parseResponse(String responseString) {
                    return JottContextWrapper.readValue(responseString, SimpleStatusResponse.class);
                }
        });
        } else if (listener != null) {
            listener.onSubmitPhoneOrEmail("",email);
        }
    }

    /**
     * Called on every text change and mode switch, so the button reflects only the currently
     * visible input.
     */
    private void setSendButtonEnable() {
        if (isPhoneInput) {
            sendButton.setEnabled(ValidationUtil.isValid(ValidationUtil.Type.PHONE, phoneET.getText().toString().trim()));
        } else {
            sendButton.setEnabled(ValidationUtil.isValid(ValidationUtil.Type.EMAIL, emailET.getText().toString().trim()));
        }
    }

}
