/*
 * Navigation bar whose modes decide which of the logo, title, alert text and right button are
 * visible; it forwards back and right-button taps to one Listener. setMode always hides the back
 * button, so enableBackButton(true) must come after setMode to show it. The right button only
 * reports taps once setRightButtonImageResource has attached the click handler.
 */
package com.pelvonix.android.jottmessenger.view;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pelvonix.android.jottmessenger.R;
import com.pelvonix.android.jottmessenger.util.ViewUtil;

/**
 * Top navigation bar that shows a logo, title, alert text and buttons
 * depending on its mode.
 */
public class TopNavBar extends LinearLayout implements View.OnClickListener {

    public interface Listener {
        void didClickNavBarRightButton();

        void onBackButtonPressed();
    }

    public enum Mode {
        DEFAULT, NO_LOGO, TITLE, PHOTO_CAPTURE
    }

    private TextView navBarTitle;
    private ImageView navBarLogo;
    private TextView navBarAlertText;
    private ImageButton navBarRightButton;
    private ImageButton backButton;
    private Context ctx;

    private Listener listener;

    public TopNavBar(Context ctx) {
        super(ctx);
        init(ctx);
    }

    public TopNavBar(Context ctx, AttributeSet attrs) {
        super(ctx, attrs);
        init(ctx);
    }

    public TopNavBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    public void init(Context ctx) {
        this.ctx = ctx;
        View v = LayoutInflater.from(ctx).inflate(R.layout.view_top_nav_bar, this, true);
        navBarTitle = (TextView) v.findViewById(R.id.text_nav_bar_title);
        navBarLogo = (ImageView) v.findViewById(R.id.img_nav_bar_logo);
        navBarAlertText = (TextView) v.findViewById(R.id.text_nav_bar_alert);
        navBarRightButton = (ImageButton) v.findViewById(R.id.btn_nav_var_right);
        backButton = (ImageButton) v.findViewById(R.id.btn_back);
        backButton.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // Taps are routed by comparing the clicked view to the stored buttons; with no listener
        // set, they are ignored.
        if (v == navBarRightButton) {
            if (listener != null) {
                listener.didClickNavBarRightButton();
            }
        } else if (v == backButton) {
            if (listener != null) {
                listener.onBackButtonPressed();
            }
        }
    }

    public void setTitle(String title) {
        navBarTitle.setText(title);
    }


    public void setRightButtonImageResource(int resource) {
        // Sets the icon as the background, not the image source, and attaches the click handler on
        // each call.
        navBarRightButton.setBackgroundResource(resource);
        navBarRightButton.setOnClickListener(this);
    }


    public void enableBackButton(boolean enable) {
        // Passing true shows the back button; false removes it from the layout.
        ViewUtil.setGone(!enable, backButton);
    }


    public void setAlertText(String title) {
        navBarAlertText.setText(title);
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    public void setMode(Mode mode) {
        // A gone bar is shown again through the delayed setVisibility(true), so the children
        // switch right away but the bar appears about 200 ms later.
        if(getVisibility() == View.GONE) {
            setVisibility(true);
        }
        switch (mode) {
            case DEFAULT:
                ViewUtil.setGone(false, navBarLogo);
                ViewUtil.setGone(true,navBarTitle, navBarAlertText, navBarRightButton);
                break;
            case NO_LOGO:
                ViewUtil.setGone(true, navBarLogo,navBarTitle, navBarAlertText, navBarRightButton);
                break;
            case TITLE:
                ViewUtil.setGone(false,navBarTitle);
                ViewUtil.setGone(true,navBarLogo, navBarAlertText, navBarRightButton);
                break;
            case PHOTO_CAPTURE:
                ViewUtil.setGone(false,navBarTitle,navBarRightButton);
                ViewUtil.setGone(true,navBarLogo,navBarAlertText);
                break;
        }
        // Placed after the switch so that no mode leaves the back button visible.
        ViewUtil.setGone(true,backButton);
    }

    /**
     * An overload taking a boolean, separate from View.setVisibility(int). Showing is posted 200
     * ms later on a Handler bound to the calling thread's Looper, so it must be called from a
     * Looper thread such as the UI thread; hiding happens at once.
     */
    public void setVisibility(boolean visible) {
        if(visible) {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    ViewUtil.setGone(false,TopNavBar.this);
                }
            },200);
        } else {
            ViewUtil.setGone(true,TopNavBar.this);
        }
    }
}
