// Stand-in for the Instagram sign-in screen: Instagram sign-in is an outside sign-in service that is not available
// here, so the screen only says so and nothing is ever linked (Listener.didLinkIG is never called).
// HomeFragment keeps the button that opens it hidden.
package com.pelvonix.android.jottmessenger.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.pelvonix.android.jottmessenger.R;
import com.pelvonix.android.jottmessenger.util.ViewUtil;
import com.ixsatro.android.commonlibrary.base.JLFragment;

public class IGSignInFragment extends JLFragment {

    public interface Listener {
        void didLinkIG();
    }

    private TextView messageText;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        messageText = new TextView(getActivity());
        messageText.setText(R.string.ig_sign_in_unavailable);
        return messageText;
    }

    public void setMessageVisibility(boolean visible) {
        ViewUtil.setGone(!visible, messageText);
    }
}
