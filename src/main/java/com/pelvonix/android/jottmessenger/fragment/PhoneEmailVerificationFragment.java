/*
 * Runs the four-digit verification-code screen shown after a phone number or email address has
 * been submitted. The host activity must implement Listener: onAttach casts it, and verifyCode
 * reports the server's ValidatePinResponse through doneVerification. Digits go into four
 * single-character fields whose listeners keep focus on the first empty one, and changing the last
 * field submits the joined code through validatePin. A resend link starts disabled and is enabled
 * by a shared Handler after three seconds. Each resend request disables it again until a
 * successful response reschedules the enable. isPhoneInput and data come from the arguments and
 * are kept across recreation by Icepick.
 */
package com.pelvonix.android.jottmessenger.fragment;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.pelvonix.android.jottmessenger.R;
import com.pelvonix.android.jottmessenger.controllers.JottContextWrapper;
import com.pelvonix.android.jottmessenger.controllers.ManagerFactory;
import com.pelvonix.android.jottmessenger.model.response.SimpleStatusResponse;
import com.pelvonix.android.jottmessenger.model.response.SuggestedSchool;
import com.pelvonix.android.jottmessenger.model.response.ValidatePinResponse;
import com.pelvonix.android.jottmessenger.util.CroutonUtil;
import com.pelvonix.android.jottmessenger.util.DialogUtil;
import com.pelvonix.android.jottmessenger.util.GetContacts;
import com.pelvonix.android.jottmessenger.util.MiscUtil;
import com.pelvonix.android.jottmessenger.util.ViewUtil;
import com.ixsatro.android.commonlibrary.base.JLFragment;
import com.ixsatro.android.commonlibrary.networks.listeners.JLResponseManagerListener;

import icepick.Icepick;
import icepick.Icicle;

import java.util.List;

import org.droidparts.util.L;

public class PhoneEmailVerificationFragment extends JLFragment implements View.OnClickListener {

    /**
     * Argument keys written by newInstance and read back in onCreate.
     */
    private static final String TAG_DATA = "tagData";
    private static final String TAG_IS_PHONE_INPUT = "tagIsPhoneInput";

    /**
     * Both fields carry Icicle so Icepick saves them in onSaveInstanceState and restores them in
     * onCreate, overriding the argument values when saved state exists.
     */
    @Icicle
    private boolean isPhoneInput;
    @Icicle
    private String data;

    private Listener mListener;
    private TextView messageText;
    /**
     * Slot order is digit order: verifyCode joins slots 0 to 3, and assignFocusBasedOnPriority
     * scans them in that order. The slots stay null until onActivityCreated fills them.
     */
    private EditText[] editVerificationCodeText = new EditText[4];
    private TextView resendVerificationText;
    private TextView showKeyboardButton;
    private Dialog progressDialog;
    /**
     * Created in onActivityCreated, so scheduleDelayedEnableResendButton may only run after that.
     * onDetach uses the same instance to cancel the pending enable step.
     */
    private Handler handler;
    /**
     * Posted by scheduleDelayedEnableResendButton. It swaps the plain link text for an underlined
     * copy and re-enables the link, so the underline shows when a resend is allowed.
     */
    private Runnable enableResendButtonRunnable = new Runnable() {
        @Override
        public void run() {
            resendVerificationText.setText(Html.fromHtml("<u>" + getString(R.string.msg_resend_verification, data) + "</u>"));
            resendVerificationText.setEnabled(true);
        }
    };

    /**
     * Stores the target address and its kind in the argument bundle so the system can rebuild the
     * fragment with the same values.
     */
    public static PhoneEmailVerificationFragment newInstance(String data, boolean isPhoneInput) {
        PhoneEmailVerificationFragment fragment = new PhoneEmailVerificationFragment();
        Bundle args = new Bundle();
        args.putBoolean(TAG_IS_PHONE_INPUT, isPhoneInput);
        args.putString(TAG_DATA, data);
        fragment.setArguments(args);
        return fragment;
    }

    public PhoneEmailVerificationFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            isPhoneInput = getArguments().getBoolean(TAG_IS_PHONE_INPUT);
            data = getArguments().getString(TAG_DATA);
        }
        // Runs after the argument reads so that saved values, including an already formatted data,
        // take precedence on recreation.
        Icepick.restoreInstanceState(this, savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_phone_email_verification, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        messageText = (TextView) getView().findViewById(R.id.text_msg);
        editVerificationCodeText[0] = (EditText) getView().findViewById(R.id.text_code1);
        editVerificationCodeText[1] = (EditText) getView().findViewById(R.id.text_code2);
        editVerificationCodeText[2] = (EditText) getView().findViewById(R.id.text_code3);
        editVerificationCodeText[3] = (EditText) getView().findViewById(R.id.text_code4);
        resendVerificationText = (TextView) getView().findViewById(R.id.text_resend);
        showKeyboardButton = (TextView) getView().findViewById(R.id.btn_show_keyboard);
        progressDialog = DialogUtil.getProgressDialog(getActivity());
        handler = new Handler();

        // If every digit is already filled, assignFocusBasedOnPriority returns null, so all fields
        // are cleared and the first one is used. The keyboard is shown after 300 ms rather than at
        // once.
        showKeyboardButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                EditText editText = assignFocusBasedOnPriority();
                if (editText == null) {
                    for (EditText text : editVerificationCodeText) {
                        text.setText("");
                    }
                    editText = editVerificationCodeText[0];
                }
                final EditText finalEditText = editText;
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        ViewUtil.showKeyboard(finalEditText);
                    }
                }, 300);
            }
        });

        for (int i = 0; i < 4; i++) {
            final int position = i;
            editVerificationCodeText[i].addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {

                }

                @Override
                public void afterTextChanged(Editable s) {
                    // Fields 0 to 2 only move focus forward to the first empty slot. A change in
                    // field 3 tries to submit, and verifyCode returns early if any slot is still
                    // blank. This includes the setText("") calls made elsewhere when clearing.
                    if (position < 3) {
                        assignFocusBasedOnPriority();
                    } else {
                        verifyCode();
                    }
                }
            });

            final int index = i;
            editVerificationCodeText[i].setOnKeyListener(new View.OnKeyListener() {
                @Override
                public boolean onKey(View v, int keyCode, KeyEvent event) {
                    // Returning false lets the EditText still handle the key itself. clearText
                    // additionally empties the previous slot, so backspacing moves back through
                    // the code.
                    if (keyCode == KeyEvent.KEYCODE_DEL) {
                        L.i("Del key pressed");
                        clearText(index);
                    }
                    return false;
                }
            });
            editVerificationCodeText[i].setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    assignFocusBasedOnPriority();
                }
            });
            // Returning true consumes every touch, so the user cannot place the cursor in an
            // arbitrary slot. Focus always goes to the first empty one.
            editVerificationCodeText[i].setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    assignFocusBasedOnPriority();
                    return true;
                }
            });
        }
        resendVerificationText.setOnClickListener(this);
        // The phone number is formatted before display. The same formatted value is later sent by
        // phoneCheck and validatePin and passed to doneVerification.
        if (isPhoneInput) {
            data = ViewUtil.formatUsNumber(data);
        }
        resendVerificationText.setText(getString(R.string.msg_resend_verification, data));
        // The link starts disabled and unstyled until enableResendButtonRunnable fires three
        // seconds later.
        resendVerificationText.setEnabled(false);

        scheduleDelayedEnableResendButton();

        if (isPhoneInput) {
            messageText.setText(getString(R.string.msg_verification_text_sent));
        } else {
            messageText.setText(getString(R.string.msg_verification_email_sent));
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // A host that does not implement Listener fails here with a message naming the required
        // interface, instead of failing later at doneVerification.
        try {
            mListener = (Listener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement PhoneEmailVerificationFragment.Listener");
        }
    }

    public void onSaveInstanceState(Bundle outState) {
        Icepick.saveInstanceState(this, outState);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onResume() {
        super.onResume();
        // onResume can run before onActivityCreated has filled the slots, so a null first slot
        // means the views are not ready yet.
        if (editVerificationCodeText[0] != null) {
            editVerificationCodeText[0].requestFocus();

            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    ViewUtil.showKeyboard(editVerificationCodeText[0]);
                }
            }, 300);
        }
    }

    @Override
    public void onClick(View v) {
        // Clicking disables the link and sends a new code by phone or email, depending on
        // isPhoneInput. A successful response re-arms the three-second enable. After a phone
        // error, only a generic alert is shown and the link stays disabled.
        if (v == resendVerificationText) {
            resendVerificationText.setText(getString(R.string.msg_resend_verification, data));
            resendVerificationText.setEnabled(false);
            if (isPhoneInput) {
                // A null dialog is passed, so no progress dialog is shown during a resend.
                ManagerFactory.getSharedContext().getNetworkCallManager().phoneCheck((Dialog) null, data, new JLResponseManagerListener<SimpleStatusResponse>() {
                    @Override
                    public void onResponse(SimpleStatusResponse data) {
                        scheduleDelayedEnableResendButton();
                    }

                    @Override
                    public void onErrorResponse(VolleyError error) {
                        setAlertMsg(getString(R.string.generic_error_msg));
                    }

                    @Override
                    public SimpleStatusResponse parseResponse(String response) {
                        return JottContextWrapper.readValue(response, SimpleStatusResponse.class);
                    }
                });
            } else {
                ManagerFactory.getSharedContext().getNetworkCallManager().emailCheck((Dialog) null, data, new JLResponseManagerListener<SimpleStatusResponse>() {
                    @Override
                    public void onResponse(SimpleStatusResponse data) {
                        scheduleDelayedEnableResendButton();
                    }

                    @Override
                    public void onErrorResponse(VolleyError error) {

                    }

                    @Override
                    public SimpleStatusResponse parseResponse(String response) {
                        return JottContextWrapper.readValue(response, SimpleStatusResponse.class);
                    }
                });
            }
        }
    }

    // Clears the digit before the given one (or the first one) and refocuses.
    private void clearText(int index) {
        L.i("clear text on:" + index);
        int deletIndex;
        if (index > 0) {
            deletIndex = index - 1;
        } else {
            deletIndex = index;
        }
        editVerificationCodeText[deletIndex].setText("");
        assignFocusBasedOnPriority();
    }

    // Focuses the first empty digit field and returns it, or null when all are filled.
    private EditText assignFocusBasedOnPriority() {
        if (editVerificationCodeText[0].getText().toString().isEmpty()) {
            editVerificationCodeText[0].requestFocus();
            return editVerificationCodeText[0];
        } else if (editVerificationCodeText[1].getText().toString().isEmpty()) {
            editVerificationCodeText[1].requestFocus();
            return editVerificationCodeText[1];
        } else if (editVerificationCodeText[2].getText().toString().isEmpty()) {
            editVerificationCodeText[2].requestFocus();
            return editVerificationCodeText[2];
        } else if (editVerificationCodeText[3].getText().toString().isEmpty()) {
            editVerificationCodeText[3].requestFocus();
            return editVerificationCodeText[3];
        } else {
            return null;
        }
    }

    /**
     * Builds the code by concatenating the slots in order, for example "4","0","7","1" gives
     * "4071". It stops without a request if any slot is blank after trimming. The blank check
     * trims, but the concatenation uses the untrimmed text.
     */
    private void verifyCode() {
        String verificationCode = "";
        for (EditText editVerifictionCodeN : editVerificationCodeText) {
            if (editVerifictionCodeN.getText().toString().trim().length() == 0) {
                return;
            }
            verificationCode += editVerifictionCodeN.getText().toString();
        }

        // The same dialog is handed to validatePin, which receives it alongside the listener.
        progressDialog.show();
        ManagerFactory.getSharedContext().getNetworkCallManager().validatePin(progressDialog, verificationCode, data, new JLResponseManagerListener<ValidatePinResponse>() {
            @Override
            public void onResponse(ValidatePinResponse success) {
                // Clearing the slots fires the text watchers. The change on slot 3 calls
                // verifyCode again, which returns at the blank check, so no second request is
                // sent.
                for (EditText text : editVerificationCodeText) {
                    text.setText("");
                }

                Log.d("ValidatePin", "success:" + success.userId);
                // Starts GetContacts with the returned userId and kh before handing kh, userId,
                // the address, its kind and networks to the host.
                new GetContacts(success.userId, success.kh).execute();
                mListener.doneVerification(success.kh, success.userId, data, isPhoneInput, success.networks);
            }

            @Override
            public void onErrorResponse(VolleyError error) {
                // After an error, the slots are emptied and focus and the keyboard return to slot
                // 0 so the user can re-enter the code.
                setAlertMsg(error.getMessage());
                for (EditText text : editVerificationCodeText) {
                    text.setText("");
                }
                editVerificationCodeText[0].requestFocus();

                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        ViewUtil.showKeyboard(editVerificationCodeText[0]);
                    }
                }, 300);
            }

            @Override
            public ValidatePinResponse parseResponse(String response) {
                return JottContextWrapper.readValue(response, ValidatePinResponse.class);
            }
        });
    }

    /**
     * Cancels any visible crouton first so messages do not stack. A null message, which
     * error.getMessage() can return, falls back to the generic error string.
     */
    private void setAlertMsg(String alertMsg) {
        CroutonUtil.cancelAllCroutons();
        CroutonUtil.showCrouton(getActivity(), alertMsg != null ? alertMsg : MiscUtil.loadString(R.string.generic_error_msg));
    }

    private void scheduleDelayedEnableResendButton() {
        // Handler delays are not cumulative: each call posts another 3000 ms callback, and
        // onDetach removes all pending ones at once.
        handler.postDelayed(enableResendButtonRunnable, 3000);
    }

    @Override
    public void onDetach() {
        // Removing the pending enable step keeps it from touching resendVerificationText after the
        // fragment leaves its activity. mListener is cleared so no callback reaches the old host.
        if (handler != null && enableResendButtonRunnable != null) {
            handler.removeCallbacks(enableResendButtonRunnable);
        }
        mListener = null;
        super.onDetach();
    }

    /**
     * Implemented by the host activity. The fourth argument of doneVerification receives the
     * server's userId, and the last receives its networks list.
     */
    public interface Listener {
        public void doneVerification(String keyHash, String locationID, String data, boolean isPhone, List<SuggestedSchool> schools);
    }
}
