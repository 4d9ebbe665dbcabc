/*
 * Builds the settings screen from the preferences XML and routes each preference click to the host
 * activity, which must implement both Listener and FragmentInteractionListener. onCreate registers
 * this fragment as the click handler for each keyed preference and removes the air chat entry when
 * user prefs mark it hidden. onCreateView adds a version footer to the list. onPreferenceClick
 * matches the clicked key against string resources; it then calls a Listener method, sends a
 * bundle, opens a web page, or shows a dialog. The change-password dialog is built lazily and
 * reused, and this fragment also acts as its TextWatcher.
 */
package com.pelvonix.android.jottmessenger.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceFragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ListView;

import com.pelvonix.android.jottmessenger.R;
import com.pelvonix.android.jottmessenger.activity.WebViewActivity;
import com.pelvonix.android.jottmessenger.fragment.listeners.FragmentInteractionListener;
import com.pelvonix.android.jottmessenger.util.CroutonUtil;
import com.pelvonix.android.jottmessenger.util.DefaultPrefs;
import com.pelvonix.android.jottmessenger.util.DialogUtil;
import com.pelvonix.android.jottmessenger.util.MiscUtil;
import com.pelvonix.android.jottmessenger.util.UserPrefs;
import com.pelvonix.android.jottmessenger.util.ValidationUtil;
import com.ixsatro.android.commonlibrary.views.JLTextView;

import org.droidparts.util.L;
import org.droidparts.util.ui.ViewUtils;

public class SettingsFragment extends PreferenceFragment implements Preference.OnPreferenceClickListener, TextWatcher {

    /**
     * Both are set in onAttach and cleared in onDetach; each click path checks them for null
     * before use.
     */
    private Listener mListener;
    private FragmentInteractionListener mFragmentInteractionListener;

    /**
     * Created on the first password click and reused after that; the three text fields below
     * belong to it and stay null until then.
     */
    private AlertDialog changePasswordDialog;
    private EditText editOldPasswordText;
    private EditText editNewPasswordText;
    private EditText reEditNewPasswordText;


    /**
     * Set only by initFeedbackDialog.
     */
    private AlertDialog feedbackDialog;
    private EditText editFeedbackText;


    /**
     * Actions the host activity carries out for this screen; for the toggles, the fragment passes
     * the value currently stored in DefaultPrefs.
     */
    public interface Listener {
        void doLogout();
        void changePassword(String oldPassword, String newPassword);
        void syncContacts(boolean doAsk, boolean isPermissionRequest);
        void toggleNotificationSetting(boolean didCheck);
        void toggleAirChat(boolean didCheck);
        void openFeedback();
        void openBlockedList();
        void openSoundsSettings();
        void onBackButtonPressed();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.preferences);

        // findPreference returns null for a key missing from R.xml.preferences, so each of these
        // keys must exist there or this chain throws.
        getPreferenceManager().findPreference(getString(R.string.pref_key_logout)).setOnPreferenceClickListener(this);
        getPreferenceManager().findPreference(getString(R.string.pref_key_terms)).setOnPreferenceClickListener(this);
        getPreferenceManager().findPreference(getString(R.string.pref_key_feedback)).setOnPreferenceClickListener(this);
        getPreferenceManager().findPreference(getString(R.string.pref_key_password)).setOnPreferenceClickListener(this);
        getPreferenceManager().findPreference(getString(R.string.pref_key_notifications)).setOnPreferenceClickListener(this);
        getPreferenceManager().findPreference(getString(R.string.pref_key_blocked)).setOnPreferenceClickListener(this);
        getPreferenceManager().findPreference(getString(R.string.pref_key_sounds)).setOnPreferenceClickListener(this);
        getPreferenceManager().findPreference(getString(R.string.pref_key_sync_contacts)).setOnPreferenceClickListener(this);
        getPreferenceManager().findPreference(getString(R.string.pref_key_deactivate)).setOnPreferenceClickListener(this);
        getPreferenceManager().findPreference(getString(R.string.pref_key_airchat)).setOnPreferenceClickListener(this);

        // The entry stays in place if either the preference or its category cannot be found.
        if (UserPrefs.getInstance().isAirChatHidden()) {
            Preference airChatPreference = getPreferenceManager().findPreference(getString(R.string.pref_key_airchat));
            PreferenceCategory permissionCategory = (PreferenceCategory)(getPreferenceManager().findPreference(getString(R.string.pref_key_permissions)));
            if (airChatPreference != null && permissionCategory != null) {
                permissionCategory.removePreference(airChatPreference);
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_settings, null);
        // Pixel padding applied on all four sides of the version footer.
        int dp = getResources().getDimensionPixelSize(R.dimen.padding_tiny);

        JLTextView versionText = new JLTextView(v.getContext());

        // The app version name, followed by a space, is formatted into text_version.
        versionText.setText(getString(R.string.text_version, MiscUtil.getAppVersionName()+" "));
        versionText.setTextColor(getResources().getColor(R.color.text_gray));
        versionText.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
        // Rows inside a ListView take AbsListView.LayoutParams, which is why the footer uses that
        // type rather than a generic one.
        versionText.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        versionText.setPadding(dp, dp, dp, dp);

        // fragment_settings must contain the ListView with android.R.id.list, because that is the
        // list PreferenceFragment fills.
        ListView listView = (ListView) v.findViewById(android.R.id.list);
        // As a footer, the version line sits after the last preference and scrolls with the list.
        listView.addFooterView(versionText);

        return v;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The same activity must implement both interfaces, or attaching fails with a
        // ClassCastException.
        try {
            mListener = (Listener) activity;
            mFragmentInteractionListener = (FragmentInteractionListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement SettingsFragment.Listener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so that callbacks arriving after detach, such as a logout confirmation, find
        // null and do nothing.
        mListener = null;
        mFragmentInteractionListener = null;
    }
    @Override
    public boolean onPreferenceClick(final Preference preference) {
        // The key is compared with string resources, so the XML keys must use exactly these
        // strings.
        final String key = preference.getKey();
        // True only when a branch matched; for any other key, false is returned so the click gets
        // default handling.
        boolean didHandle = false;
        if (key.equals(getString(R.string.pref_key_logout))) {
            didHandle = true;
            // Logout runs only on confirm; cancel just closes the dialog.
            DialogUtil.ConfirmListener confirmListener = new DialogUtil.ConfirmListener() {
                @Override
                public void didConfirm() {
                    if (mListener != null) {
                        mListener.doLogout();
                    } else {
                        L.i("SettingsFragment.Listener is null.");
                    }
                }
                @Override
                public void didCancel() {
                }
            };
            DialogUtil.showCustomConfirmDialog(getString(R.string.logout_confirm_msg), getActivity(), confirmListener, R.string.logout, R.string.cancel);
        } else if (key.equals(getString(R.string.pref_key_terms))) {
            didHandle = true;
            startActivity(WebViewActivity.getIntent(getActivity(), "http://messenger.example/privacyandterms/"));
        } else if (key.equals(getString(R.string.pref_key_password))) {
            didHandle = true;
            if (changePasswordDialog == null) {
                initChangePasswordDialog();
            }
            // show() must come first, because AlertDialog.getButton returns null until the dialog
            // is shown. Clearing the fields then fires afterTextChanged, which keeps Save disabled
            // because all three are empty.
            changePasswordDialog.show();
            changePasswordDialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
            editOldPasswordText.setText("");
            editNewPasswordText.setText("");
            reEditNewPasswordText.setText("");
        } else if (key.equals(getString(R.string.pref_key_feedback))) {
            didHandle = true;
            if (mListener != null) {
                mListener.openFeedback();
            }
        } else if (key.equals(getString(R.string.pref_key_blocked))) {
            didHandle = true;
            if (mListener != null) {
                mListener.openBlockedList();
            }
        } else if (key.equals(getString(R.string.pref_key_sounds))) {
            didHandle = true;
            if (mListener != null) {
                mListener.openSoundsSettings();
            }
        } else if (key.equals(getString(R.string.pref_key_sync_contacts))) {
            didHandle = true;
            if (mListener != null) {
                // Passes the stored value at click time, with isPermissionRequest false.
                boolean didCheck = DefaultPrefs.getInstance().isSyncContactsEnabled();
                mListener.syncContacts(didCheck, false);
            }
        } else if (key.equals(getString(R.string.pref_key_deactivate))) {
            didHandle = true;
            if (mFragmentInteractionListener != null) {
                Bundle bundle = new Bundle();
                // The host handles deactivation from the fixed values 12 and 136 in this bundle.
                bundle.putInt("fragment_holder", 12);
                bundle.putInt("action_code", 136);
                mFragmentInteractionListener.onFragmentInteraction(bundle);
            }
        } else if (key.equals(getString(R.string.pref_key_notifications))) {
            didHandle = true;
            if (mListener != null) {
                // The current stored notification value is handed on; the Listener decides what to
                // do with it.
                boolean didOn = DefaultPrefs.getInstance().isNotificationsEnabled();
                mListener.toggleNotificationSetting(didOn);
            }
        } else if (key.equals(getString(R.string.pref_key_airchat))) {
            didHandle = true;
            if (mListener != null) {
                boolean didOn = DefaultPrefs.getInstance().isAirChatEnabled();
                mListener.toggleAirChat(didOn);
            }
        }

        return didHandle;
    }

    private void initChangePasswordDialog() {
        View v = LayoutInflater.from(getActivity()).inflate(R.layout.view_dialog_change_pass, null);
        editOldPasswordText = (EditText)ViewUtils.findViewById(v, R.id.edit_old_pass);
        editNewPasswordText = (EditText)ViewUtils.findViewById(v, R.id.edit_new_pass);
        reEditNewPasswordText = (EditText)ViewUtils.findViewById(v, R.id.edit_new_pass_1);

        // All three fields share this fragment's afterTextChanged, which decides whether Save is
        // enabled.
        editOldPasswordText.addTextChangedListener(this);
        editNewPasswordText.addTextChangedListener(this);
        reEditNewPasswordText.addTextChangedListener(this);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        builder.setCancelable(true);
        builder.setTitle(getString(R.string.change_password));
        builder.setView(v);
        // A null listener means Cancel only dismisses the dialog.
        builder.setNegativeButton(getString(R.string.cancel), null);
        builder.setPositiveButton(getString(R.string.save), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The trimmed values are checked in order: the two new fields must match, the new
                // password must differ from the old one, and it must pass hasEnoughDiversity. The
                // first failed check shows an error crouton and nothing is sent. For example, old
                // "abc1" with new "abc1" twice passes the first check but stops at the second.
                String oldPassword = editOldPasswordText.getText().toString().trim();
                String newPassword = editNewPasswordText.getText().toString().trim();
                String reNewPassword = reEditNewPasswordText.getText().toString().trim();

                if (!newPassword.equals(reNewPassword)) {
                    CroutonUtil.showCrouton(getActivity(), "Your new password fields don't match.", CroutonUtil.ALERT_ERROR, R.id.crouton_container_settings);
                } else if (newPassword.equals(oldPassword)) {
                    CroutonUtil.showCrouton(getActivity(), "The current password and new password can't match.", CroutonUtil.ALERT_ERROR, R.id.crouton_container_settings);
                } else if (!ValidationUtil.hasEnoughDiversity(newPassword)) {
                    CroutonUtil.showCrouton(getActivity(), "Password is not valid. Use at least 1 letter and 1 number or symbol.", CroutonUtil.ALERT_ERROR, R.id.crouton_container_settings);
                } else if (mListener != null) {
                    mListener.changePassword(oldPassword, newPassword.toString());
                }
            }
        });
        changePasswordDialog = builder.create();
    }

    private void initFeedbackDialog() {
        editFeedbackText = new EditText(getActivity());
        // Pixel padding applied on all four sides of the feedback field.
        int padding = getResources().getDimensionPixelSize(R.dimen.padding_small);

        editFeedbackText.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        // The field is at least four lines tall.
        editFeedbackText.setMinLines(4);
        editFeedbackText.setHint(R.string.pref_hint_feedback);
        // getDimension already returns pixels, so the size is passed as COMPLEX_UNIT_PX to avoid
        // scaling it a second time.
        editFeedbackText.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.font_size_medium));
        editFeedbackText.setPadding(padding, padding, padding, padding);
        editFeedbackText.setGravity(Gravity.LEFT);
        editFeedbackText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}
            @Override
            public void afterTextChanged(Editable s) {
                String input = editFeedbackText.getText().toString();
                // Send is enabled only while the feedback text is non-empty.
                feedbackDialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(
                        !input.isEmpty());
            }
        });

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setCancelable(true);
        builder.setTitle(R.string.pref_title_feedback);
        builder.setView(editFeedbackText);
        builder.setNegativeButton(getString(R.string.cancel), null);
        builder.setPositiveButton(getString(R.string.send), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (!editFeedbackText.getText().toString().isEmpty() && mListener != null) {
                }
            }
        });
        feedbackDialog = builder.create();
    }


    // TextWatcher interface methods

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {}

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

    @Override
    public void afterTextChanged(Editable s) {
        // Values are trimmed, so a field holding only spaces, such as "   ", counts as empty and
        // keeps Save disabled.
        boolean didEnabled = !editOldPasswordText.getText().toString().trim().isEmpty() &&
                !editNewPasswordText.getText().toString().trim().isEmpty() &&
                !reEditNewPasswordText.getText().toString().trim().isEmpty();

        // This runs on every edit of the three password fields. Those fields only exist after
        // initChangePasswordDialog has run, and getButton needs the dialog to have been shown.
        changePasswordDialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(didEnabled);
    }


    // Other public methods

    public void onPasswordChangeSuccess() {
        // Called by the host after a password change succeeds; the message shows in the settings
        // crouton container with the PROGRESS_STATUS style.
        CroutonUtil.showCrouton(getActivity(), "Success! Your password is updated.", CroutonUtil.PROGRESS_STATUS, R.id.crouton_container_settings);
    }

}
