/*
 * Shows a user's picture and name above a set of reason radio buttons. When Submit is pressed, it
 * passes the chosen reason and the user to the host activity instead of calling the network
 * itself. The User travels as a Serializable in the arguments bundle, is read back in onCreate,
 * and fills the header in onActivityCreated. onClick and getSelectedItem share one radio-to-id
 * mapping. getSelectedItem lets outside code read the current choice.
 */
package com.pelvonix.android.jottmessenger.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.TextView;

import com.pelvonix.android.jottmessenger.R;
import com.pelvonix.android.jottmessenger.controllers.ManagerFactory;
import com.pelvonix.android.jottmessenger.fragment.listeners.FragmentInteractionListener;
import com.pelvonix.android.jottmessenger.model.User;
import com.pelvonix.android.jottmessenger.util.ViewUtil;
import com.ixsatro.android.commonlibrary.base.JLFragment;

import de.hdodenhof.circleimageview.CircleImageView;

public class ReportUserFragment extends JLFragment implements View.OnClickListener {

    /**
     * Key under which newInstance stores the User and onCreate reads it back.
     */
    private static final String ARG_USER = "argUser";

    private Button submitButton;
    private CircleImageView profileImage;
    private TextView nameText;
    private TextView reportUserText;

    private RadioButton bullyingRadio;
    private RadioButton offensiveRadio;
    private RadioButton fakeRadio;
    private RadioButton spamRadio;

    /**
     * Must be supplied through newInstance, because onActivityCreated reads its fields directly.
     */
    private User mUser;

    private FragmentInteractionListener mFragmentInteractionListener;

    /**
     * putSerializable stores the User as a Serializable, so it can be restored from the arguments
     * when the fragment is re-created.
     */
    public static ReportUserFragment newInstance(User user) {
        ReportUserFragment fragment = new ReportUserFragment();
        Bundle args = new Bundle();
        args.putSerializable(ARG_USER, user);
        fragment.setArguments(args);
        return fragment;
    }

    public ReportUserFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mUser = (User) getArguments().getSerializable(ARG_USER);
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_report_user, container, false);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // The cast fails at attach time if the activity cannot receive the submit bundle.
            mFragmentInteractionListener = (FragmentInteractionListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement mFragmentInteractionListener");
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The lookups run here because getView() only returns the inflated layout after
        // onCreateView.
        submitButton = (Button) getView().findViewById(R.id.btn_submit);
        profileImage = (CircleImageView) getView().findViewById(R.id.profile_img);
        nameText = (TextView) getView().findViewById(R.id.text_name);
        reportUserText = (TextView) getView().findViewById(R.id.text_report_user);
        bullyingRadio = (RadioButton) getView().findViewById(R.id.radio_bullying);
        offensiveRadio = (RadioButton) getView().findViewById(R.id.radio_offensive);
        fakeRadio = (RadioButton) getView().findViewById(R.id.radio_fake);
        spamRadio = (RadioButton) getView().findViewById(R.id.radio_spam);

        // This fragment is the click listener, and onClick compares the view against submitButton
        // to act only on it.
        submitButton.setOnClickListener(this);
        // Clears any text transformation from the theme, such as all caps, so the label shows
        // exactly as written in resources.
        submitButton.setTransformationMethod(null);

        // The image is only loaded for a non-empty URL; otherwise the view keeps what the layout
        // gives it.
        if (!ViewUtil.isEmpty(mUser.profileImageUrl)) {
            ManagerFactory.getSharedContext().getImageLoaderManager().loadImage(getActivity(), mUser.profileImageUrl, profileImage);
        }
        if (!ViewUtil.isEmpty(mUser.name)) {
            nameText.setText(mUser.name);
            // Only the first space-separated word of the name goes into the prompt, e.g. "Ana
            // Lopez" becomes "Ana" in report_user_for_following.
            reportUserText.setText(getString(R.string.report_user_for_following, mUser.name.split(" ")[0]));
        }
    }

    @Override
    public void onClick(View v) {
        if (v == submitButton) {
            String selectedId = null;
            // The first checked button wins: bullying "1", offensive "2", fake "3", spam "4"; the
            // fake reason exists only on this screen.
            if (bullyingRadio.isChecked())
                selectedId = "1";
            else if (offensiveRadio.isChecked())
                selectedId = "2";
            else if (fakeRadio.isChecked())
                selectedId = "3";
            else if (spamRadio.isChecked())
                selectedId = "4";

            // Nothing is sent until a reason is picked. The bundle carries the fixed values 26 and
            // 177, the user, and the reason id under the key "selected_user_id".
            if (selectedId != null && mFragmentInteractionListener != null) {
                Bundle bundle = new Bundle();
                bundle.putInt("fragment_holder", 26);
                bundle.putInt("action_code", 177);
                bundle.putSerializable("user", mUser);
                bundle.putString("selected_user_id", selectedId);
                mFragmentInteractionListener.onFragmentInteraction(bundle);
            }
        }
    }

    /**
     * Uses the same mapping as onClick and returns null while nothing is checked. It must be
     * called after onActivityCreated, because the radio fields are null before that.
     */
    public String getSelectedItem() {
        String selectedId = null;
        if (bullyingRadio.isChecked())
            selectedId = "1";
        else if (offensiveRadio.isChecked())
            selectedId = "2";
        else if (fakeRadio.isChecked())
            selectedId = "3";
        else if (spamRadio.isChecked())
            selectedId = "4";
        return selectedId;
    }

}
