/*
 * Collects a date of birth during sign-up with a DatePicker, keeps it as a zero-padded
 * "yyyy-MM-dd" string in dOBString, and checks it against a minimum age before handing it to the
 * hosting activity. The activity must implement Listener, which onAttach enforces. A value given
 * to setData before the view is built seeds the picker; otherwise initViews starts it MINIMUM_AGE
 * years before today. Picker changes reach dOBString through a debounced main-thread runnable. On
 * send, validate either submits with shouldValidateDOB true or shows a dialog whose confirm and
 * cancel both submit with false.
 */
package com.pelvonix.android.jottmessenger.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.ImageButton;
import android.widget.TextView;

import com.pelvonix.android.jottmessenger.R;
import com.pelvonix.android.jottmessenger.util.DialogUtil;
import com.pelvonix.android.jottmessenger.util.TimeUtil;
import com.ixsatro.android.commonlibrary.base.JLFragment;

import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import org.joda.time.LocalDate;

public class SignUpDOBFragment extends JLFragment
        implements View.OnClickListener, DialogUtil.ConfirmListener {

    /**
     * Age in whole years; validate compares against it, and initViews starts the picker this many
     * years back.
     */
    private static final int MINIMUM_AGE = 13;
    /**
     * Bound to the main looper so the debounced runnables can update views.
     */
    Handler handler = new Handler(Looper.getMainLooper());



    public interface Listener {
        void onFailedAgeCheck();
        /**
         * shouldValidateDOB is true only from validate when the age check passes, and false after
         * the under-age dialog.
         */
        void onSubmitDOB(String dobString, boolean shouldValidateDOB);
    }

    private Listener listener;

    private DatePicker datePicker;
    private ImageButton sendButton;
    private TextView dOBText;
    /**
     * Empty means "no date yet"; initViews uses that to pick its default branch.
     */
    private String dOBString = "";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_dob_input, container, false);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        initViews();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        try{
            listener = (Listener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement EditProfileFragment.Listener");
        }
    }

    private void initViews() {
        sendButton = (ImageButton) getView().findViewById(R.id.btn_send);
        sendButton.setOnClickListener(this);
        // Stays disabled in the default branch until the user moves the picker; the seeded branch
        // enables it below.
        sendButton.setEnabled(false);
        dOBText = (TextView) getView().findViewById(R.id.text_dob);
        datePicker = (DatePicker) getView().findViewById(R.id.view_date_picker);
        // Stops the picker's inner fields from taking focus, so the date can be changed only
        // through the picker controls.
        datePicker.setDescendantFocusability(DatePicker.FOCUS_BLOCK_DESCENDANTS);
        Calendar c = Calendar.getInstance();

        if(dOBString.length() == 0) {
            datePicker.init(c.get(Calendar.YEAR) - MINIMUM_AGE,
                    c.get(Calendar.MONTH),
                    c.get(Calendar.DAY_OF_MONTH),
                    dateChangeListener);
            // Calendar months are zero-based, so month index 2 becomes "03".
            dOBString = (c.get(Calendar.YEAR) - MINIMUM_AGE) + "-" + getFormattedVal(c.get(Calendar.MONTH) + 1) +"-"+getFormattedVal(c.get(Calendar.DAY_OF_MONTH));
        }else{
            // Expects "yyyy-MM-dd"; for example "…-04-09" gives month 4 - 1 = 3 for the zero-based
            // Calendar and picker.
            String[] dob = dOBString.split("-");
            int year = Integer.valueOf(dob[0]);
            int month = Integer.valueOf(dob[1])-1;
            int day = Integer.valueOf(dob[2]);
            c.set(year, month, day);
            datePicker.init(year,
                    month,
                    day,
                    dateChangeListener);
            // The label uses the US-English month name, as in "April 9, " followed by the year.
            dOBText.setText(c.getDisplayName(Calendar.MONTH, Calendar.LONG, Locale.US) + " " + day + ", " + year);
            sendButton.setEnabled(true);
        }
    }



    @Override
    public void onClick(View v) {
        if (v == sendButton)
            validate();
    }

    private void validate() {

        // Rebuilt from the picker at send time, so a still-pending debounced update cannot leave a
        // stale value.
        dOBString = datePicker.getYear() + "-" + getFormattedVal(datePicker.getMonth() + 1) + "-" + getFormattedVal(datePicker.getDayOfMonth());
        // DatePicker months are zero-based while LocalDate months are 1-based, hence the + 1.
        int age = TimeUtil.getAge(new LocalDate(datePicker.getYear(), datePicker.getMonth() + 1, datePicker.getDayOfMonth()));

        if (age < MINIMUM_AGE) {
            // This fragment is the dialog's ConfirmListener, so closing the dialog either way
            // leads to didConfirm or didCancel.
            DialogUtil.showMessageDialog(getActivity().getString(R.string.dob_do_not_qualify_msg),
                    getActivity(),
                    this);
        }else{
            listener.onSubmitDOB(dOBString,true);
        }


    }

    /**
     * Takes effect on the picker only if called before onActivityCreated runs initViews.
     */
    public void setData(String dob_string){
        this.dOBString = dob_string;
    }

    /**
     * Returns the last value stored by initViews, validate or the debounced listener.
     */
    public String getDob(){
        return dOBString;
    }

    @Override
    public void didConfirm() {
        // Submits even though the age check failed, flagged so the listener does not validate
        // again.
        listener.onSubmitDOB(dOBString, false);
    }

    @Override
    public void didCancel() {
        listener.onSubmitDOB(dOBString, false);
    }


    // Debounces picker changes; dates that are not in the past are reset to today.
    private DatePicker.OnDateChangedListener dateChangeListener = new DatePicker.OnDateChangedListener() {
        @Override
        public void onDateChanged(final DatePicker view, final int year,final int monthOfYear,final int dayOfMonth) {
            // Runs 500 ms after the latest change. It resets a date that is not before the current
            // time to today, then stores the date as a string.
            Runnable r = new Runnable() {
                @Override
                public void run() {
                    Calendar c = Calendar.getInstance();
                    c.set(year, monthOfYear, dayOfMonth);
                    Date today = Calendar.getInstance().getTime();
                    if (!c.getTime().before(today)) {
                        c.setTime(today);
                        view.updateDate(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
                    }

                    // The month name comes from c, while the day and year come from the callback's
                    // arguments.
                    dOBText.setText(c.getDisplayName(Calendar.MONTH, Calendar.LONG, Locale.US) + " " + dayOfMonth + ", " + year);
                    dOBString = year + "-"+ getFormattedVal(monthOfYear + 1)+"-"+getFormattedVal(dayOfMonth);
                }
            };

            // Enabled at once, without waiting for the debounced update.
            sendButton.setEnabled(true);

            // Clears every pending runnable on this handler, so only the last change in a burst is
            // applied.
            handler.removeCallbacksAndMessages(null);
            handler.postDelayed(r, 500);
        }
    };

    /**
     * Left-pads single digits with a zero: 7 gives "07", 12 stays "12".
     */
    private String getFormattedVal(int val){
        String formattedMonth = String.valueOf(val);
        if(formattedMonth.length() <2 )
            formattedMonth = "0" + formattedMonth;
        return formattedMonth;
    }

}
