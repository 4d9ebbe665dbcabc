/*
 * Asks whether the user is a student, using two buttons, and reports the answer to the host
 * activity. Each handler sends a Bundle tagged with fragment_holder 23 and one true flag,
 * yes_pressed or no_pressed. The Bundle goes through the FragmentInteractionListener that onAttach
 * takes from the activity. onBack builds the same shape with back_pressed. initViews finds and
 * wires the buttons once the view exists.
 */
package com.pelvonix.android.jottmessenger.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.pelvonix.android.jottmessenger.R;
import com.pelvonix.android.jottmessenger.fragment.listeners.FragmentInteractionListener;
import com.ixsatro.android.commonlibrary.base.JLFragment;
import com.ixsatro.android.commonlibrary.views.JLTextView;

public class AreYouStudentFragment extends JLFragment implements View.OnClickListener {
    private FragmentInteractionListener mListener;

    private JLTextView mYesButton, mNoButton;

    @Override
    public void onClick(View v) {
        Log.d("AreYouStudentFragment", "AreYouStudentFragment- onClick");

        // Views are matched by identity against the cached buttons; any other view is ignored.
        if (v == mNoButton) {
            onNoButton();

        } else if (v == mYesButton) {
            onYesButton();
        }

    }

    private void onBack() {

        // Each handler sends nothing while the listener is null.
        if (mListener != null) {

            Bundle args = new Bundle();
            args.putInt("fragment_holder", 23);
            args.putBoolean("back_pressed", true);

            mListener.onFragmentInteraction(args);

        }
    }

    private void onNoButton(){
        if (mListener != null) {

            Bundle args = new Bundle();
            args.putInt("fragment_holder", 23);
            args.putBoolean("no_pressed", true);

            mListener.onFragmentInteraction(args);

        }
    }

    private void onYesButton() {
        if (mListener != null) {

            Bundle args = new Bundle();
            args.putInt("fragment_holder", 23);
            args.putBoolean("yes_pressed", true);

            mListener.onFragmentInteraction(args);

        }

    }

    public static AreYouStudentFragment newInstance() {

        Log.d("AreYouStudentFragment","AreYouStudentFragment- newInstance");

        // No arguments Bundle is attached; the fragment reads nothing from one.
        AreYouStudentFragment fragment = new AreYouStudentFragment();
        return fragment;

    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            Log.d("AreYouStudentFragment","AreYouStudentFragment- onAttach");

            // A host that does not implement the listener fails at attach with a
            // ClassCastException carrying the activity's name.
            mListener = (FragmentInteractionListener) activity;
        } catch (ClassCastException e) {
            e.printStackTrace();
            throw new ClassCastException(activity.toString() + " must implement NetworksNearByFragment.Listener");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        Log.d("AreYouStudentFragment","AreYouStudentFragment- onCreateView");

        // attachToRoot is false since the fragment manager adds the view to the container.
        return inflater.inflate(R.layout.view_student_confirmation, container, false);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {

        super.onActivityCreated(savedInstanceState);

        Log.d("AreYouStudentFragment","AreYouStudentFragment- onActivityCreated");


        initViews();

    }

    private void initViews(){

        Log.d("AreYouStudentFragment","AreYouStudentFragment- initViews");

        // getView is non-null here only because initViews runs from onActivityCreated, after
        // onCreateView has returned the layout.
        mYesButton = (JLTextView) getView().findViewById(R.id.btn_student);
        mYesButton.setOnClickListener(this);

        mNoButton = (JLTextView) getView().findViewById(R.id.btn_not_student);
        mNoButton.setOnClickListener(this);
    }
}
