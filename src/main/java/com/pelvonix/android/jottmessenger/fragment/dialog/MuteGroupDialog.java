/*
 * Shows a single-choice dialog for muting a group. It preselects the option that matches the long
 * stored under "group_mute", and choosing an option passes 60, 1440 or 1 to the listener and then
 * closes the dialog. The factory wires the arguments and listener and retains the instance.
 * onDestroyView keeps the retained dialog from being dismissed when its view is torn down.
 */
package com.pelvonix.android.jottmessenger.fragment.dialog;

import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckedTextView;

import com.pelvonix.android.jottmessenger.R;
import com.pelvonix.android.jottmessenger.fragment.listeners.IListSelectedListener;

public class MuteGroupDialog extends DialogFragment {

    /**
     * The value is cast to int for the switch, so a long outside int range wraps before it is
     * matched.
     */
    private long mMute;
    private IListSelectedListener listener;

    /**
     * The listener is stored as a field, not in the arguments Bundle, so it is not saved in
     * fragment state. It survives activity recreation only because setRetainInstance keeps this
     * same instance.
     */
    public static MuteGroupDialog buildMuteGroupDialog(Bundle args, IListSelectedListener listener) {
        MuteGroupDialog fragment = new MuteGroupDialog();
        fragment.setArguments(args);
        fragment.listener = listener;
        fragment.setRetainInstance(true);
        return fragment;
    }

    @Override
    public void onDestroyView() {
        // Without this, a retained DialogFragment's dialog is dismissed when its view is destroyed
        // during recreation. The null check covers a dialog that was never created.
        if (getDialog() != null && getRetainInstance()) {
            getDialog().setDismissMessage(null);
        }
        super.onDestroyView();
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        // The order must match both switches: index 0 is 60, index 1 is 1440 and index 2 is 1.
        String[] list = new String[3];
        list[0] = " 1Hour ";
        list[1] = " Until 8AM ";
        list[2] = " Always ";

        int index;
        // Arguments must have been set, for example by buildMuteGroupDialog. A missing key reads
        // as 0, which preselects nothing.
        mMute = getArguments().getLong("group_mute");
        muteAdapter adapter = new muteAdapter(getActivity(), list);
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        // Map the stored mute value to the preselected option; -1 selects nothing
        switch ((int) mMute) {
            case 60:
                index = 0;
                break;
            case 1440:
                index = 1;
                break;
            case 1:
                index = 2;
                break;
            default:
                index = -1;
                break;
        }
        // Example: a stored 1440 preselects index 1 ("Until 8AM"), and tapping index 0 then
        // reports 60.
        builder.setSingleChoiceItems(adapter, index, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int item) {
                switch (item) {
                    case 0:
                        if (listener != null) {
                            listener.objectSelected(60);
                        }
                        break;
                    case 1:
                        if (listener != null) {
                            listener.objectSelected(1440);
                        }
                        break;
                    case 2:
                        if (listener != null) {
                            listener.objectSelected(1);
                        }
                        break;
                }
                // Runs after any tap, including the already checked option, and also when listener
                // is null, in which case the choice is dropped.
                dismiss();
            }
        });

        return builder.create();
    }

    /**
     * The resource id 0 passed to super is not inflated by this class, because getView is
     * overridden to inflate its own layout.
     */
    public class muteAdapter extends ArrayAdapter<String> {
        private String[] mOptions;

        public muteAdapter(Context context, String[] options) {
            super(context, 0, options);
            mOptions = options;
        }

        @Override
        public String getItem(int position) {
            return mOptions[position];
        }

        @Override
        public int getPosition(String item) {
            return super.getPosition(item);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View row = convertView;
            Drawable img;
            if (row == null) {
                row = LayoutInflater.from(getContext()).inflate(R.layout.view_mute_group_options, parent, false);
            }
            CheckedTextView option = (CheckedTextView) row.findViewById(R.id.option);
            option.setText(getItem(position));
            if (position == 2) {
                img = getContext().getResources().getDrawable(R.drawable.mute_ban);
                // setCompoundDrawables uses the drawable's own bounds, so they are set to a fixed
                // 60 by 60 first; the ban icon marks "Always".
                img.setBounds(0, 0, 60, 60);
                option.setCompoundDrawables(img, null, null, null);

            } else {
                img = getContext().getResources().getDrawable(R.drawable.mute_alarm);
                img.setBounds(0, 0, 60, 60);
                option.setCompoundDrawables(img, null, null, null);
            }
            return row;

        }
    }

}
