/*
 * Confirmation screen for deactivating the account. It opens the soft keyboard on a text field and
 * reports every text change to the host through FragmentInteractionListener bundles tagged with
 * fragment_holder 11. A delayed global-layout watcher compares the root view height with the
 * container height to notice when the keyboard closes, and then reports it once. didClickConfirm
 * detaches that watcher, hides the keyboard and shows a confirm dialog. Confirming calls the
 * deactivate endpoint; cancelling, or a failed call, restores the keyboard and the watcher.
 */
package com.pelvonix.android.jottmessenger.fragment;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.ContextCompat;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;
import android.widget.LinearLayout;

import com.android.volley.VolleyError;
import com.pelvonix.android.jottmessenger.R;
import com.pelvonix.android.jottmessenger.controllers.JottContextWrapper;
import com.pelvonix.android.jottmessenger.controllers.ManagerFactory;
import com.pelvonix.android.jottmessenger.fragment.listeners.FragmentInteractionListener;
import com.pelvonix.android.jottmessenger.model.response.SimpleStatusResponse;
import com.pelvonix.android.jottmessenger.util.CroutonUtil;
import com.pelvonix.android.jottmessenger.util.DialogUtil;
import com.pelvonix.android.jottmessenger.util.TextUtil;
import com.ixsatro.android.commonlibrary.base.JLFragment;
import com.ixsatro.android.commonlibrary.networks.listeners.JLResponseManagerListener;
import com.ixsatro.android.commonlibrary.views.JLEditText;
import com.ixsatro.android.commonlibrary.views.UnderLineTextView;

public class DeactivateAccountFragment extends JLFragment implements TextWatcher, ViewTreeObserver.OnGlobalLayoutListener {

    private JLEditText mDeactivateEditText;
    private FragmentInteractionListener mListener;
    private Dialog mProgressDialog;
    private LinearLayout mContainer;
    private UnderLineTextView mSendUsText;
    private Handler mHandler;
    private Runnable mRunnable;
    /**
     * Set to true after the first keyboard-closed report and never reset in this class, so that
     * report is sent at most once per fragment instance.
     */
    private boolean onBackPressed;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            mListener = (FragmentInteractionListener) activity;
            // The progress dialog is built here because it needs the activity; didConfirm later
            // shows and cancels it.
            mProgressDialog = DialogUtil.getProgressDialog(activity);
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement FragmentInteractionListener.Listener");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_deactive_account, container, false);

        init(v);

        return v;
    }

    private void init(View v) {
        mContainer = (LinearLayout) v.findViewById(R.id.deactivate_container);
        mSendUsText = (UnderLineTextView) v.findViewById(R.id.deactivate_send_us_message);
        mSendUsText.setTextColor(ContextCompat.getColorStateList(getActivity(), R.color.sel_deactivate_message));
        mDeactivateEditText = (JLEditText) v.findViewById(R.id.deactivate_edit_text);
        mSendUsText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mListener != null) {
                    // The watcher is removed before handing off, so the keyboard closing during
                    // navigation does not also send the keyboard-closed code.
                    removeSoftwareKeyboardWatcher();
                    Bundle bundle = new Bundle();
                    bundle.putInt("fragment_holder", 11);
                    bundle.putInt("action_code", 131);
                    mListener.onFragmentInteraction(bundle);
                }
            }
        });

        mDeactivateEditText.addTextChangedListener(this);
        showKeyBoard();
        addSoftwareKeyboardWatcher();
    }

    @Override
    public void onStop() {
        super.onStop();
        // Stopping detaches the layout listener and cancels any pending registration, so nothing
        // fires while the fragment is not visible.
        removeSoftwareKeyboardWatcher();
        hideKeyBoard();
    }

    private void hideKeyBoard() {
        if (isAdded() && mDeactivateEditText != null) {
            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(mDeactivateEditText.getWindowToken(), 0);
        }
    }

    private void showKeyBoard() {
        if (isAdded() && mDeactivateEditText != null) {
            mDeactivateEditText.requestFocus();
            InputMethodManager imm2 = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            // SHOW_FORCED toggles the keyboard open after focus is requested on the field.
            imm2.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
        }
    }


    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // Sends action code 133 only when the text exactly equals the deactivate string, including
        // case; any other text, including empty text, sends 134.
        if (isAdded() && mListener != null) {
            Bundle bundle = new Bundle();
            bundle.putInt("fragment_holder", 11);
            if (s != null && s.length() > 0 && s.toString().equals(getString(R.string.deactivate))) {
                bundle.putInt("action_code", 133);
            } else {
                bundle.putInt("action_code", 134);
            }
            mListener.onFragmentInteraction(bundle);
        }
    }

    @Override
    public void afterTextChanged(Editable s) {

    }

    /**
     * Unlike onTextChanged, this adds action code 133 only on an exact match; otherwise the bundle
     * carries only fragment_holder.
     */
    public void checkConfirmStatus() {
        if (mDeactivateEditText != null && mDeactivateEditText.getText() != null) {
            if (mListener != null) {
                Bundle bundle = new Bundle();
                bundle.putInt("fragment_holder", 11);
                if (mDeactivateEditText.getText().toString().equals(getString(R.string.deactivate))) {
                    bundle.putInt("action_code", 133);
                }
                mListener.onFragmentInteraction(bundle);
            }
        }
    }

    /**
     * Registration waits 500 ms, which gives the keyboard requested by showKeyBoard time to open
     * before layout passes are measured. The Handler and Runnable are created once and reused, so
     * removeSoftwareKeyboardWatcher can cancel the same pending post.
     */
    private void addSoftwareKeyboardWatcher() {
        if (mContainer != null) {
            if (mHandler == null) {
                mHandler = new Handler();
            }

            if (mRunnable == null) {
                mRunnable = new Runnable() {
                    public void run() {
                        mContainer.getViewTreeObserver().addOnGlobalLayoutListener(DeactivateAccountFragment.this);
                    }
                };
            }
            mHandler.postDelayed(mRunnable, 500);
        }
    }

    /**
     * Both steps are needed: removeCallbacks stops a registration that is still pending, and
     * removeGlobalOnLayoutListener undoes one that has already run.
     */
    private void removeSoftwareKeyboardWatcher() {
        if (mContainer != null) {
            if (mHandler != null && mRunnable != null) {
                mHandler.removeCallbacks(mRunnable);
            }
            mContainer.getViewTreeObserver().removeGlobalOnLayoutListener(this);
        }
    }

    @Override
    public void onGlobalLayout() {
        // The difference is the screen space not used by the container. A value under 150dp is
        // taken to mean the soft keyboard is no longer taking space.
        int heightDiff = mContainer.getRootView().getHeight() - mContainer.getHeight();
        if (isAdded() && mListener != null && getActivity() != null) {
            if (heightDiff < TextUtil.dpToPixel(150.0F, getActivity())) {
                if (!onBackPressed) {
                    Bundle bundle = new Bundle();
                    bundle.putInt("fragment_holder", 11);
                    bundle.putInt("action_code", 135);
                    mListener.onFragmentInteraction(bundle);
                    onBackPressed = true;
                }
            }
        }

    }

    public void didClickConfirm() {
        // The watcher is removed and the keyboard hidden before the dialog opens, so hiding the
        // keyboard here is not reported as a keyboard-closed event.
        removeSoftwareKeyboardWatcher();
        hideKeyBoard();
        DialogUtil.showDeactivateDialog(getActivity(), new DialogUtil.ConfirmListener() {
                    @Override
                    public void didConfirm() {
                        mProgressDialog.show();
                        // A null is passed where CreateGroupFragment passes a progress dialog, and
                        // the progress dialog is shown and cancelled by hand in both callbacks
                        // instead.
                        ManagerFactory.getSharedContext().getNetworkCallManager().deactivateAccount(null, new JLResponseManagerListener<SimpleStatusResponse>() {
                            @Override
                            public void onResponse(SimpleStatusResponse data) {
                                mProgressDialog.cancel();
                                if (isAdded() && mListener != null) {
                                    // Action code 137 is sent only when the returned status equals
                                    // the adios string; any other successful status sends nothing.
                                    if (data.status.equals(getString(R.string.adios))) {
                                        Bundle bundle = new Bundle();
                                        bundle.putInt("fragment_holder", 11);
                                        bundle.putInt("action_code", 137);
                                        mListener.onFragmentInteraction(bundle);
                                    }
                                }
                            }
                            @Override
                            public void onErrorResponse(VolleyError error) {
                                mProgressDialog.cancel();
                                if (isAdded()) {
                                    CroutonUtil.showCrouton(getActivity(), getString(R.string.generic_error_msg));
                                }
                                // On failure, the error message is shown only while the fragment
                                // is added, then the cancel path restores the keyboard and the
                                // watcher so the user can try again.
                                didCancel();
                            }
                            @Override
                            public SimpleStatusResponse parseResponse(String responseString) {
                                return JottContextWrapper.readValue(responseString, SimpleStatusResponse.class);
                            }
                        });
                    }

                    @Override
                    public void didCancel() {
                        showKeyBoard();
                        addSoftwareKeyboardWatcher();
                    }
                }
                , getString(R.string.hope_to_see_you)
                , getString(R.string.confirm_deactivate)
                , getString(R.string.yes)
                , getString(R.string.cancel));

    }
}
