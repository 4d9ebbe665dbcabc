/*
 * Shows a form for reporting a group and sends the report over the network. The group id travels
 * in the arguments bundle set by newInstance and is read back in onCreate. The radio buttons are
 * looked up in onActivityCreated, so the public submitReport can only run after that point.
 * submitReport turns the checked radio into a reason id and sends the request. On success it hands
 * a bundle to the host activity through FragmentInteractionListener; on failure it shows a crouton
 * if the fragment still has an activity.
 */
package com.pelvonix.android.jottmessenger.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;

import com.android.volley.VolleyError;
import com.pelvonix.android.jottmessenger.R;
import com.pelvonix.android.jottmessenger.controllers.JottContextWrapper;
import com.pelvonix.android.jottmessenger.controllers.ManagerFactory;
import com.pelvonix.android.jottmessenger.fragment.listeners.FragmentInteractionListener;
import com.pelvonix.android.jottmessenger.model.response.SimpleStatusResponse;
import com.pelvonix.android.jottmessenger.util.CroutonUtil;
import com.ixsatro.android.commonlibrary.base.JLFragment;
import com.ixsatro.android.commonlibrary.networks.listeners.JLResponseManagerListener;

public class ReportGroupFragment extends JLFragment {

    /**
     * Key for the group id in the arguments bundle; newInstance writes it and onCreate reads it,
     * so both must use this same constant.
     */
    private static final String ARG_GROUP_ID = "group_id_tag";

    /**
     * The host activity, cast in onAttach; it is only used to report a successful submission.
     */
    private FragmentInteractionListener mListener;

    private RadioButton mBullyingRadio;
    private RadioButton mOffensiveRadio;
    private RadioButton mSpamRadio;

    private String mGroupId;

    /**
     * The id goes into the arguments rather than a field, so it survives when the framework
     * re-creates the fragment through the empty constructor.
     */
    public static ReportGroupFragment newInstance(String groupId) {
        ReportGroupFragment fragment = new ReportGroupFragment();
        Bundle args = new Bundle();
        args.putString(ARG_GROUP_ID, groupId);
        fragment.setArguments(args);
        return fragment;
    }

    public ReportGroupFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Arguments are null when the fragment is built with the constructor instead of
        // newInstance; mGroupId then stays null and is sent that way.
        if (getArguments() != null) {
            mGroupId = getArguments().getString(ARG_GROUP_ID);
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.fragment_report_group, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // getView() is only non-null once onCreateView has returned, so the radio lookups must
        // wait until here.
        initView();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Casting at attach time fails at once with a clear message, rather than when a report
        // comes back.
        try {
            mListener = (FragmentInteractionListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement ReportUserFragment.Listener");
        }
    }

    /**
     * Sends the report for the group with the checked reason.
     */
    public void submitReport() {
        // The checks run in order and the first checked button wins: bullying gives "1", offensive
        // "2" and spam "4". If none is checked, selectedId keeps its initial value and the request
        // is still sent.
        String selectedId = "";
        if (mBullyingRadio.isChecked()) {
            selectedId = "1";
        } else if (mOffensiveRadio.isChecked()) {
            selectedId = "2";
        } else if (mSpamRadio.isChecked()) {
            selectedId = "4";
        }

        // The request is asynchronous; parseResponse converts the raw body before onResponse or
        // onErrorResponse is called on the listener.
        ManagerFactory.getSharedContext().getNetworkCallManager().reportGroup(
                null, mGroupId, selectedId,
                new JLResponseManagerListener<SimpleStatusResponse>() {
                    @Override
                    public void onResponse(SimpleStatusResponse response) {
                        Log.d("newNetworkCall", "reportGroup Response:" + response.status);
                        if (mListener != null) {
                            // The fixed values 8 and 121 under "fragment_holder" and "action_code"
                            // must match what the host's onFragmentInteraction expects.
                            Bundle bundle = new Bundle();
                            bundle.putInt("fragment_holder", 8);
                            bundle.putInt("action_code", 121);
                            mListener.onFragmentInteraction(bundle);
                        }
                    }

                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Log.d("newNetworkCall", "reportGroup Error Response:" + error.toString());
                        // The error can arrive after the fragment is detached; getActivity() is
                        // null then and the crouton is skipped.
                        Activity activity = getActivity();
                        if (activity == null) {
                            return;
                        }
                        CroutonUtil.showCrouton(activity,
                                activity.getString(R.string.cannot_report_group));
                    }

                    @Override
                    public SimpleStatusResponse parseResponse(String response) {
                        // Converts the raw response string into a SimpleStatusResponse through
                        // JottContextWrapper.readValue.
                        return JottContextWrapper.readValue(response, SimpleStatusResponse.class);
                    }
                }
        );
    }

    private void initView() {
        // These ids must exist in fragment_report_group; a missing one leaves the field null, and
        // submitReport would then fail.
        mBullyingRadio = (RadioButton) getView().findViewById(R.id.radio_bullying);
        mOffensiveRadio = (RadioButton) getView().findViewById(R.id.radio_offensive);
        mSpamRadio = (RadioButton) getView().findViewById(R.id.radio_spam);
    }
}
