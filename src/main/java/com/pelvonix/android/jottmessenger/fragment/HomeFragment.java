/*
 * A landing screen with sign-up and login buttons that forwards each click to the hosting
 * activity's Listener. The layout holds two button containers, and initViews keeps only one of
 * them visible, chosen by MiscUtil.isIGInstalled. Both copies of each button lead to the same
 * callback. The IG sign-in view is wired for clicks but is hidden when the views are set up.
 */
package com.pelvonix.android.jottmessenger.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.pelvonix.android.jottmessenger.R;
import com.pelvonix.android.jottmessenger.util.MiscUtil;
import com.ixsatro.android.commonlibrary.base.JLFragment;
import com.ixsatro.android.commonlibrary.views.JLTextView;

public class HomeFragment extends JLFragment implements View.OnClickListener {

    private View buttonContainer1;
    private View buttonContainer2;
    private Button signUpBtn1;
    private Button loginBtn1;
    private Button signUpBtn2;
    private Button loginBtn2;
    private JLTextView igLoginBtnContainer;

    private Listener listener;
    private int resId;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_home, container, false);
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
            throw new ClassCastException(activity.toString() + " must implement ChatMessageFragment.Listener");
        }
    }

    /**
     * With IG installed the second container is hidden, otherwise the first, so exactly one button
     * set stays visible.
     */
    private void setButtonsView() {
        if (MiscUtil.isIGInstalled(getActivity())) {
            buttonContainer2.setVisibility(View.GONE);
        } else {
            buttonContainer1.setVisibility(View.GONE);
        }
    }

    private void initViews() {
        buttonContainer1 = getView().findViewById(R.id.btn_container_ig);
        buttonContainer2 = getView().findViewById(R.id.btn_container_no_ig);
        igLoginBtnContainer = (JLTextView) getView().findViewById(R.id.btn_ig_signin_container);
        igLoginBtnContainer.setOnClickListener(this);
        // Hidden right after its listener is set, so didClickSignInWithIG fires only if this view
        // is made visible again.
        igLoginBtnContainer.setVisibility(View.GONE);

        loginBtn1 = (Button) getView().findViewById(R.id.btn_login1);
        loginBtn1.setOnClickListener(this);
        loginBtn2 = (Button) getView().findViewById(R.id.btn_login2);
        loginBtn2.setOnClickListener(this);

        signUpBtn1 = (Button) getView().findViewById(R.id.btn_signup1);
        signUpBtn1.setOnClickListener(this);
        signUpBtn2 = (Button) getView().findViewById(R.id.btn_signup2);
        signUpBtn2.setOnClickListener(this);

        // Runs last because it hides containers that are looked up above.
        setButtonsView();
    }

    @Override
    public void onClick(View v) {
        // Matches on view identity, so each pair of buttons maps to one action whichever container
        // is showing.
        if (listener != null) {
            if (v == igLoginBtnContainer) {
                listener.didClickSignInWithIG();
            } else if (v == signUpBtn1 || v == signUpBtn2) {
                listener.didClickSignUp();
            } else if (v == loginBtn1 || v == loginBtn2) {
                listener.didClickLogin();
            }
        }
    }

    /**
     * Implemented by the hosting activity; onAttach throws a ClassCastException otherwise.
     */
    public interface Listener {
        void didClickSignInWithIG();

        void didClickSignUp();

        void didClickLogin();
    }
}
