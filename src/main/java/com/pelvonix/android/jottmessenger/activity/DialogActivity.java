/*
 * Shows a blocking screen in one of two modes, maintenance or update, picked from boolean extras
 * on the launching intent. The intent builders set those extras, initView reads them and calls
 * setMode, and setMode stores the mode and swaps the text, button label and icon. A button click
 * then acts on the stored mode: maintenance re-checks server status and closes the screen once a
 * response arrives, and update opens the store listing. The mode is saved and restored through
 * Icepick so clicks still work after the activity is recreated.
 */
package com.pelvonix.android.jottmessenger.activity;

import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.pelvonix.android.jottmessenger.R;
import com.pelvonix.android.jottmessenger.controllers.ManagerFactory;
import com.pelvonix.android.jottmessenger.util.DialogUtil;
import com.ixsatro.android.commonlibrary.networks.listeners.JLResponseManagerListener;

import icepick.Icepick;
import icepick.Icicle;

public class DialogActivity extends JottActivity implements View.OnClickListener{

    /**
     * initView tests this key before EXTRA_UPDATE, so if both extras are true the screen opens in
     * maintenance mode.
     */
    public static final String EXTRA_MAINTENANCE = "extraMaintenance";
    public static final String EXTRA_UPDATE = "extraUpdate";
    private Dialog progressDialog;
    private Button button;
    private TextView text;
    private ImageView image;

    private Listener listener;

    /**
     * Icepick writes this field into the instance-state bundle and reads it back, so onClick keeps
     * its action across recreation.
     */
    @Icicle
    private Mode mode;

    /**
     * enum for mode
     */
    public enum Mode {
        MAINTENANCE,
        UPDATE
    }

    /**
     * FLAG_ACTIVITY_SINGLE_TOP sends a repeat launch to an instance already on top instead of
     * stacking a second maintenance screen.
     */
    public static Intent getMaintenanceIntent(Context context) {
        Intent intent = new Intent(context, DialogActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.putExtra(EXTRA_MAINTENANCE, true);
        return intent;
    }

    /**
     * Carries no single-top flag, so each launch can create a new instance.
     */
    public static Intent getUpdateIntent(Context context) {
        Intent intent = new Intent(context, DialogActivity.class);
        intent.putExtra(EXTRA_UPDATE, true);
        return intent;
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Icepick.restoreInstanceState(this, savedInstanceState);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        Icepick.saveInstanceState(this, outState);
    }

    @Override
    public void initView() {
        setContentView(R.layout.activity_dialog);
        progressDialog = DialogUtil.getProgressDialog(this);
        text = (TextView) findViewById(R.id.text);
        button = (Button) findViewById(R.id.button);
        image = (ImageView) findViewById(R.id.image);

        button.setOnClickListener(this);

        // The hydra manager is disconnected every time the view is built, before the mode is
        // chosen.
        ManagerFactory.getSharedContext().getHydraManager().disconnect();

        // If neither extra is true, setMode is never called, mode stays null and the button click
        // does nothing.
        if (getIntent().getBooleanExtra(EXTRA_MAINTENANCE, false)) {
            setMode(Mode.MAINTENANCE);
        } else if (getIntent().getBooleanExtra(EXTRA_UPDATE, false)) {
            setMode(Mode.UPDATE);
        }
    }

    /**
     * mode is stored before the views change, so onClick sees it at once. image is used without a
     * null check, so this must run after initView has looked up the views.
     */
    protected void setMode(Mode mode) {
        this.mode = mode;
        
        // A null mode would throw a NullPointerException here, because switching on a null enum
        // throws.
        switch (mode) {
            case MAINTENANCE:
                setResources(R.string.maintenance, R.string.btn_try_again);
                image.setImageResource(R.drawable.maintenance_icon);
                break;
            case UPDATE:
                setResources(R.string.update, R.string.btn_update);
                image.setImageResource(R.drawable.update_icon);
                break;
        }
    }

    /**
     * The null checks let the labels be set even when a view is absent from the layout.
     */
    private void setResources(int textRes, int buttonRes) {
        if (text != null) {
            text.setText(getString(textRes));
        }

        if (button != null) {
            button.setText(getString(buttonRes));
        }
    }

    @Override
    public void onClick(View v) {
        if (v == button) {
            if (Mode.MAINTENANCE == mode) {
                checkStatus();
            } else if (Mode.UPDATE == mode) {
                update();
            }
        }
    }

    private void update() {

        // Open the store app; fall back to the web store page if it is not installed.
        try {
            startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("market://details?id=com.pelvonix.android.jottmessenger")));
        } catch (ActivityNotFoundException anfe) {
            startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("https://play.google.com/store/apps/details?id=com.pelvonix.android.jottmessenger")));
        }

    }

    /**
     * A response closes the activity. The empty error handler leaves this screen open so the
     * button can be pressed again.
     */
    private void checkStatus() {
        progressDialog.show();
        ManagerFactory.getSharedContext().getNetworkCallManager().checkStatus(progressDialog, new JLResponseManagerListener() {

            @Override
            public void onResponse(Object obj) {
                finish();
            }

            @Override
            public void onErrorResponse(VolleyError error) {
            }

            @Override
            public Object parseResponse(String response) {
                // Returns null because finishing depends only on a response arriving, not on its
                // content.
                return null;
            }
        });
    }

    @Override
    public void onBackPressed() {
        // Back moves the whole task to the background instead of finishing, so back cannot dismiss
        // this screen.
        moveTaskToBack(true);
    }

    @Override
    protected void doLogout() {

    }

    /**
     * Callback type held by setListener; its one method takes no arguments.
     */
    public interface Listener {
        void onServerBack();
    }
}
