/*
 * Shows the details of one message: who sent it, who received it, when it arrived, the receiver's
 * school and a status icon. getInstance stores the message in the arguments, and onActivityCreated
 * reads it back, reloads it from the database by its guid and then chooses a layout. If the
 * logged-in user sent the message, the top container shows that user and the bottom one shows the
 * receiver. Otherwise only the sender is shown, at the top. A tap on either container is passed to
 * the host activity, which onAttach requires to implement Listener.
 */
package com.pelvonix.android.jottmessenger.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelvonix.android.jottmessenger.R;
import com.pelvonix.android.jottmessenger.controllers.ManagerFactory;
import com.pelvonix.android.jottmessenger.db.MessageManager;
import com.pelvonix.android.jottmessenger.db.SchoolManager;
import com.pelvonix.android.jottmessenger.db.UserManager;
import com.pelvonix.android.jottmessenger.model.Message;
import com.pelvonix.android.jottmessenger.model.School;
import com.pelvonix.android.jottmessenger.model.User;
import com.pelvonix.android.jottmessenger.util.TimeUtil;
import com.pelvonix.android.jottmessenger.util.UserPrefs;
import com.pelvonix.android.jottmessenger.util.ViewUtil;
import com.ixsatro.android.commonlibrary.base.JLFragment;

/**
 * The hosting activity must implement Listener, or onAttach throws.
 */
public class MessageDetailsFragment extends JLFragment implements View.OnClickListener {

    /** Bundle keys */
    public static final String KEY_MESSAGE = "keyMessage";

    /** Objects */
    private Listener        listener;
    /**
     * Holds the copy reloaded from the database in onActivityCreated. Both setUserInContainer
     * methods read its time, status and heart flag, so they must run after it is assigned.
     */
    private Message         message;
    private UserManager     userManager;
    private SchoolManager   schoolManager;

    /** Views */
    private View            userContainer1;
    /**
     * Set to GONE when the logged-in user did not send the message, so only container 1 is shown.
     */
    private View            userContainer2;
    private ImageView       userImage1;
    private ImageView       userImage2;
    private TextView        userName1;
    private TextView        userName2;
    private TextView        dateTV;
    private TextView        timeTV;
    private TextView        schoolName;
    private ImageView       msgStatus;

    /** Static configurations */
    //Status icons, indexed by message status
    public static int[] MESSAGE_STATUS_IMAGES = {
            R.drawable.ic_msg_delivered,
            R.drawable.ic_msg_delivered,
            R.drawable.ic_msg_received,
            R.drawable.ic_msg_pending,
            R.drawable.ic_error,
    };

    /*************************************************************************************************
     * Initializations
     *************************************************************************************************/
    public MessageDetailsFragment() {  }

    /**
     * The message is stored as a Serializable under KEY_MESSAGE so that it comes back in the
     * arguments when the fragment is recreated. onActivityCreated reads it from there.
     */
    public static MessageDetailsFragment getInstance(Message m) {
        MessageDetailsFragment fragment = new MessageDetailsFragment();
        Bundle b = new Bundle();
        b.putSerializable(KEY_MESSAGE, m);
        fragment.setArguments(b);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.fragment_message_details, container, false);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        //Managers
        userManager = UserManager.getInstance();
        // Both managers are fetched before any data is bound, because the container setters look
        // up users and schools through them.
        schoolManager = SchoolManager.getInstance();

        // Runs here, after onCreateView has returned, so getView() already holds the inflated
        // layout that initViews searches.
        initViews();

        //Set message data
        if (getArguments() != null) {
            message = (Message) getArguments().getSerializable(KEY_MESSAGE);

            //Update message with fresh data from db
            MessageManager messageManager = MessageManager.getInstance();
            // Only the guid of the argument copy is used; every other field is replaced by the
            // database row.
            message = messageManager.getMessageByGuid(message.messageGuid);

            //Determine which users to show
            User loggedInUser = UserPrefs.getInstance().getUser();
            // For a sent message, the top container shows the logged-in user and the bottom one
            // shows the receiver, looked up by receiverUserId.
            if (message.isMine(loggedInUser.userId)) {
                User otherUser = userManager.selectUserWithId(message.receiverUserId);
                setUserInContainer1(loggedInUser);
                setUserInContainer2(otherUser);
            } else {
                //Show only one User
                userContainer2.setVisibility(View.GONE);
                // For a received message, the sender is looked up by senderUserId and is the only
                // user shown.
                User singleUser = userManager.selectUserWithId(message.senderUserId);
                setUserInContainer1(singleUser);
            }
        }
    }

    private void initViews() {
        // Container 1 is the view with id view_msg_details and container 2 is view_user_details.
        // Both get this fragment as their click listener.
        userContainer1 = getView().findViewById(R.id.view_msg_details);
        userContainer1.setOnClickListener(this);
        userContainer2 = getView().findViewById(R.id.view_user_details);
        userContainer2.setOnClickListener(this);
        userImage1 = (ImageView) getView().findViewById(R.id.user_image1);
        userImage2 = (ImageView) getView().findViewById(R.id.user_image2);
        userName1 = (TextView) getView().findViewById(R.id.text_user_name1);
        userName2 = (TextView) getView().findViewById(R.id.text_user_name2);
        dateTV = (TextView) getView().findViewById(R.id.text_date);
        timeTV = (TextView) getView().findViewById(R.id.text_time);
        schoolName = (TextView) getView().findViewById(R.id.text_school_name);
        msgStatus = (ImageView) getView().findViewById(R.id.image_msg_status);
        ViewUtil.hideKeyboard(getView());
    }

    /*************************************************************************************************
     * Sets message data in UI
     *************************************************************************************************/
    /*
        Container 1 is at the top view
     */
    private void setUserInContainer1(User user) {
        //set profile image url
        if (user != null && !ViewUtil.isEmpty(user.profileImageUrl)) {
             // Nothing is loaded when the user is null or the url is empty, so the image keeps
             // whatever the layout set.
             ManagerFactory.getSharedContext().getImageLoaderManager().
                    loadImage(this, user.profileImageUrl, userImage1);
        }
        //set user name
        if (user != null) {
            userName1.setText(user.getProperName());
        }
        //set received time
        dateTV.setText(TimeUtil.getMessageDetailsDate(message.receivedTime));
        // Date and time both come from receivedTime and are set even when the user is null.
        timeTV.setText(TimeUtil.getMessageDetailsTime(message.receivedTime));
    }

    private void setUserInContainer2(User user) {
        // With a null user the whole block is skipped, so the name, school and status icon keep
        // their layout defaults. The status icon is the heart when isHearted is set; otherwise
        // messageStatus indexes MESSAGE_STATUS_IMAGES. For example, status 2 gives ic_msg_received
        // and status 3 gives ic_msg_pending.
        if (user != null) {

            //set profile image url
            if (!ViewUtil.isEmpty(user.profileImageUrl)) {
                Log.d("zzzzz", "height:" + userImage2.getHeight() + "width:" + userImage2.getWidth());

                ManagerFactory.getSharedContext().getImageLoaderManager().
                        loadImage(getActivity(), user.profileImageUrl, userImage2);
            }
            //set user name
            userName2.setText(user.getProperName());

            //school name
            School school = schoolManager.selectSchoolWithId(user.schoolId);
            // The school line is hidden when no school record matches the user's schoolId.
            if (school != null) {
                schoolName.setText(school.name);
                ViewUtil.setGone(false, schoolName);
            } else {
                ViewUtil.setGone(true, schoolName);
            }

            //Set message status
            msgStatus.setImageResource(message.isHearted ? R.drawable.btn_heart_active :
                    MESSAGE_STATUS_IMAGES[message.messageStatus]);

        }
    }

    /*************************************************************************************************
     * Implemented methods
     *************************************************************************************************/
    @Override
    public void onClick(View v) {
        if (v == userContainer1 || v == userContainer2) {
            // listener is set in onAttach and cleared in onDetach, so clicks are expected only
            // while the fragment is attached.
            listener.didClickMessageDetails();
        }
    }

    /*************************************************************************************************
     * Listeners
     *************************************************************************************************/
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            listener = (Listener) activity;
        } catch (ClassCastException e) {
            // The cast failure is rethrown with the activity's name to show which host lacks the
            // interface.
            throw new ClassCastException(activity.toString() +
                    " must implement MessageDetailsFragment.Listener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Dropping the reference keeps the detached fragment from holding on to the activity.
        listener = null;
    }

    /**
     * Implemented by the host activity to learn that either user container was tapped.
     */
    public interface Listener {
        void didClickMessageDetails();
    }

}
