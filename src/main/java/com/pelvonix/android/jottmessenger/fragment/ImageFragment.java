/*
 * Shows one image in a zoomable view, loaded from an http URL with Picasso or else decoded from a
 * local file path. The factories put the path and expiry into the arguments, and onActivityCreated
 * reads them once the layout exists. A positive expiry shows the timer icon and count and hides
 * the save button; the host can then push new counts with setTimerCount and read them with
 * getTimerCount. The host activity must implement Listener, which is checked in onAttach, and is
 * told when Done is tapped, while Save writes the shown drawable out and confirms with a dialog.
 */
package com.pelvonix.android.jottmessenger.fragment;

import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.pelvonix.android.jottmessenger.R;
import com.pelvonix.android.jottmessenger.model.Message;
import com.pelvonix.android.jottmessenger.util.CameraUtil;
import com.pelvonix.android.jottmessenger.util.DialogUtil;
import com.pelvonix.android.jottmessenger.util.FontUtil;
import com.pelvonix.android.jottmessenger.util.ViewUtil;
import com.squareup.picasso.Picasso;

import it.sephiroth.android.library.imagezoom.ImageViewTouch;

public class ImageFragment extends Fragment implements View.OnClickListener{

    private static final String TAG = ImageFragment.class.getSimpleName();
    private static final String KEY_IMAGE_PATH = "keyImagePath";
    private static final String KEY_IMAGE_EXPIRY = "keyImageExpiry";
    private static final String KEY_IMAGE_PARENT_CHAT = "keyImageParentChat";

    private ImageViewTouch image;
    private Button doneBtn;
    private Button saveBtn;
    private Button timerBtn;
    private TextView timerCount;
    private Listener listener;

    /**
     * Current countdown value: it starts from the expiry argument and is overwritten by
     * setTimerCount, and 0 means no timer is shown.
     */
    private int expiry = 0;

    private String parentChatId;

    /**
     * Keeps the message's expiry, so a message with expiry 10 opens showing "10" with the save
     * button hidden.
     */
    public static ImageFragment getInstance(Message message){
        ImageFragment imageFragment = new ImageFragment();

        Bundle bundle = new Bundle();

        bundle.putString(KEY_IMAGE_PATH, message.image);
        bundle.putInt(KEY_IMAGE_EXPIRY, message.expiry);

        imageFragment.setArguments(bundle);
        return imageFragment;
    }

    /**
     * Stores an expiry of 0, so this path never makes the timer visible or hides the save button.
     */
    public static ImageFragment getInstance(String image){
        ImageFragment imageFragment = new ImageFragment();

        Bundle bundle = new Bundle();

        bundle.putString(KEY_IMAGE_PATH, image);
        bundle.putInt(KEY_IMAGE_EXPIRY, 0);


        imageFragment.setArguments(bundle);
        return imageFragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_view_image, container, false);
    }

    /**
     * Views are looked up here through getView(), which is only set after onCreateView has
     * returned the inflated layout.
     */
    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);


        image = (ImageViewTouch) getView().findViewById(R.id.single_user_image);

        doneBtn = (Button) getView().findViewById(R.id.btn_done);
        doneBtn.setOnClickListener(this);

        saveBtn = (Button) getView().findViewById(R.id.btn_save);
        saveBtn.setOnClickListener(this);

        timerBtn = (Button) getView().findViewById(R.id.btn_timer);
        // Clearing the transformation method stops a caps transformation from changing the
        // character drawn in the icon font.
        timerBtn.setTransformationMethod(null);
        FontUtil.setIconFont(timerBtn);

        timerCount = (TextView) getView().findViewById(R.id.text_timer_count);

        if(getArguments() != null){

            String picturePath = getArguments().getString(KEY_IMAGE_PATH);
            // A path starting with "http" (which also matches https) is loaded asynchronously by
            // Picasso; any other non-empty path is decoded from the file synchronously.
            if(image != null && !ViewUtil.isEmpty(picturePath)) {
                if (picturePath.startsWith("http")) {
                    Picasso.with(getActivity())
                            .load(picturePath)
                            .noFade()
                            .into(image);
                }
                else {
                    image.setImageBitmap(CameraUtil.getBitmapFromFilePath(picturePath));
                }
            }

            expiry = getArguments().getInt(KEY_IMAGE_EXPIRY);
            // A missing or zero expiry skips this branch, leaving the timer views as laid out.
            if(expiry > 0){
                timerBtn.setVisibility(View.VISIBLE);
                timerCount.setVisibility(View.VISIBLE);
                timerCount.setText(String.valueOf(expiry));

                saveBtn.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Must be called after onActivityCreated, because timerCount is null before then.
     */
    public void setTimerCount(int count){
        expiry = count;
        timerCount.setText(String.valueOf(expiry));
    }

    /**
     * Returns the expiry the fragment was created with, unlike getTimerCount which returns the
     * possibly updated count; returns 0 when there are no arguments.
     */
    public int getExpiryArgument() {
        return getArguments() != null ? getArguments().getInt(KEY_IMAGE_EXPIRY, 0) : 0;
    }

    public int getTimerCount() {
        return expiry;
    }

    @Override
    public void onClick(View v) {
        if(v == doneBtn){
            // listener is only set between onAttach and onDetach.
            listener.didClickDoneOnImage();
        }

        else if(v == saveBtn && image != null){
            CameraUtil.saveDrawable(getActivity(), image.getDrawable());
            DialogUtil.showMessageDialog(getString(R.string.image_saved_msg), getActivity(), null);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        ViewUtil.hideKeyboard(getView());
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // Failing here surfaces a host that does not implement Listener at attach time instead
            // of at the first Done tap.
            listener = (Listener) activity;
        }catch (ClassCastException e){
            throw new ClassCastException(activity.toString()
                    + " must implement ImageFragment.Listener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Clearing the reference stops the fragment holding the activity after detaching from it.
        listener = null;
    }

    public String getParentChatId() {
        return parentChatId;
    }

    public interface Listener{
        void didClickDoneOnImage();
    }
}
