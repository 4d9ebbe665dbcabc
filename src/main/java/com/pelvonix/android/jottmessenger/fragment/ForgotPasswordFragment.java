/*
 * Lets a user request password recovery with either a phone number or an email, using one field at
 * a time. Focus sets which field is active (isPhoneInput). Typing in the active field makes the
 * other one unfocusable until the active field is empty again. Send validates the active field,
 * strips a phone number to digits, and posts the contact through the shared network manager while
 * a progress dialog shows. On success a message dialog appears, and confirming it calls the
 * activity's onRecoverPassword.
 */
package com.pelvonix.android.jottmessenger.fragment;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.telephony.PhoneNumberFormattingTextWatcher;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import com.android.volley.VolleyError;
import com.pelvonix.android.jottmessenger.R;
import com.pelvonix.android.jottmessenger.controllers.JottContextWrapper;
import com.pelvonix.android.jottmessenger.controllers.ManagerFactory;
import com.pelvonix.android.jottmessenger.model.response.SimpleStatusResponse;
import com.pelvonix.android.jottmessenger.util.CroutonUtil;
import com.pelvonix.android.jottmessenger.util.DialogUtil;
import com.pelvonix.android.jottmessenger.util.ValidationUtil;
import com.pelvonix.android.jottmessenger.util.ViewUtil;
import com.ixsatro.android.commonlibrary.base.JLFragment;
import com.ixsatro.android.commonlibrary.networks.listeners.JLResponseManagerListener;

public class ForgotPasswordFragment extends JLFragment implements View.OnClickListener, DialogUtil.ConfirmListener, TextWatcher, View.OnFocusChangeListener {

    /**
     * The host activity implements this to move on once recovery succeeds; onAttach enforces it
     * with a cast.
     */
    public interface Listener {
        void onRecoverPassword();
    }

    private Listener listener;

    private EditText phoneET;
    private EditText emailET;
    private Button sendButton;
    private Dialog progressDialog;
    /**
     * The value that is sent. validate sets it just before recoverPassword and leaves it unchanged
     * when validation fails.
     */
    private String contact = "";
    private boolean isPhoneInput; // check the input field is phone or email


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_forgot_password, container, false);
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
        } catch (ClassCastException castException) {
            throw new ClassCastException(activity.toString() +
                    " must implement ChatMessageFragment.Listener");
        }
    }

    private void initViews() {
        progressDialog = DialogUtil.getProgressDialog(getActivity());

        phoneET = (EditText) getView().findViewById(R.id.et_phone);
        // The formatting watcher reformats the phone number as it is typed. The override also
        // reapplies the field-locking rules on each change.
        phoneET.addTextChangedListener(new PhoneNumberFormattingTextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                super.onTextChanged(s, start, before, count);
                setInputField();
            }
        });
        phoneET.setOnFocusChangeListener(this);
        // The phone field takes the initial focus, and the keyboard is shown for it.
        phoneET.requestFocus();
        ViewUtil.showKeyboard(phoneET);
        emailET = (EditText) getView().findViewById(R.id.et_email);
        emailET.addTextChangedListener(this);
        emailET.setOnFocusChangeListener(this);

        sendButton = (Button) getView().findViewById(R.id.btn_send);
        sendButton.setOnClickListener(this);

        // Applies the locking rules once for the initial state, when both fields are empty.
        setInputField();
    }

    @Override
    public void onClick(View v) {
        // Only the send button is wired to this listener.
        if (v == sendButton) {
            validate();
        }
    }

    private void validate() {
        if(isPhoneInput) {
            // The formatted text is validated first and then reduced to digits; for example "(555)
            // 123-4567" is sent as "5551234567".
            contact = phoneET.getText().toString().trim();
            if(!ValidationUtil.isValid(ValidationUtil.Type.PHONE, contact)) {
                // A null message makes setAlertMsg choose the default text for the active field.
                setAlertMsg(null); return;
            }
            contact = ValidationUtil.getOnlyNumerics(contact); // remove non-numerics
        }
        else {
            contact = emailET.getText().toString().trim();
            if(!ValidationUtil.isValid(ValidationUtil.Type.EMAIL, contact)) {
                setAlertMsg(null); return;
            }
        }

        recoverPassword();
    }

    private void setAlertMsg(String msg) {
        if(isPhoneInput) {
            // The phone message includes the text the user entered so they can see what was
            // rejected.
            if(msg == null) msg = getString(R.string.invalid_phone_format, phoneET.getText().toString().trim());
        }
        else {
            if(msg == null) msg = getString(R.string.invalid_email_msg);
        }

        CroutonUtil.showCustomCrouton(getActivity(), null, msg, null, null, null);
    }

    private void recoverPassword() {
        // The dialog is shown here and also handed to the network manager with the request.
        progressDialog.show();
        ManagerFactory.getSharedContext().getNetworkCallManager().recoverPassword(progressDialog, contact,
                new JLResponseManagerListener<SimpleStatusResponse>() {

                    @Override
                    public void onResponse(SimpleStatusResponse data) {
                        Activity activity = getActivity();
                        // The response can arrive after the fragment is detached. getActivity()
                        // then returns null and no dialog is shown.
                        if (activity == null) return;
                        // This fragment is passed as the ConfirmListener, so confirming the dialog
                        // leads to didConfirm.
                        DialogUtil.showMessageDialog(activity.getString(R.string.msg_recover_password_success), activity, ForgotPasswordFragment.this);
                    }

                    @Override
                    public void onErrorResponse(VolleyError error) {

                    }

                    @Override
                    public SimpleStatusResponse parseResponse(String responseStr) {
                        // Parses the raw response body into a SimpleStatusResponse before
                        // onResponse gets it.
                        return JottContextWrapper.readValue(responseStr, SimpleStatusResponse.class);
                    }
                });
    }

    @Override
    public void didConfirm() {
        listener.onRecoverPassword();
    }

    @Override
    public void didCancel() {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // Email edits trigger the same locking rules as phone edits.
        setInputField();
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void afterTextChanged(Editable s) {
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        // hasFocus is not checked, so whichever field reports a focus change becomes the active
        // one.
        if(v == phoneET) {
            isPhoneInput = true;
        }
        else if(v == emailET) {
            isPhoneInput = false;
        }
    }

    /**
     * Example: with phone active, typing "5" makes the email field unfocusable; clearing the phone
     * field makes both focusable again. setFocusable(false) also clears focusable-in-touch-mode,
     * which is why the branches that unlock restore both flags.
     */
    private void setInputField() {
        if(isPhoneInput) {
            if (phoneET.getText().toString().trim().length() > 0) {
                emailET.setFocusable(false);
            } else {
                phoneET.setFocusableInTouchMode(true);
                phoneET.setFocusable(true);
                emailET.setFocusableInTouchMode(true);
                emailET.setFocusable(true);
            }
        }
        else {
            if(emailET.getText().toString().trim().length() > 0) {
                phoneET.setFocusable(false);
            } else {
                phoneET.setFocusableInTouchMode(true);
                phoneET.setFocusable(true);
                emailET.setFocusableInTouchMode(true);
                emailET.setFocusable(true);
            }
        }
    }

}
