/*
 * Shows and edits the settings of one group chat: its name, cover picture, member list, mute state
 * and the leave, delete, block, report and change-owner actions. The group id and Chat arrive as
 * fragment arguments; each resume wires up the views from the local group store, then fetches
 * fresh group data from the server, falling back to locally stored group and member data if that
 * request fails. User choices become network calls whose responses update the local stores and are
 * forwarded to the host activity as Bundles keyed by "fragment_holder" and "action_code". Actions
 * that need the server copy are refused until it has loaded, name edits are saved from the global
 * layout callback, and incoming group message events trigger a reload.
 */
package com.pelvonix.android.jottmessenger.fragment;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.support.annotation.Nullable;
import android.support.v7.widget.SwitchCompat;
import android.util.Log;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import com.android.camera.CropImageIntentBuilder;
import com.android.volley.VolleyError;
import com.google.gson.Gson;
import com.pelvonix.android.jottmessenger.R;
import com.pelvonix.android.jottmessenger.controllers.JottContextWrapper;
import com.pelvonix.android.jottmessenger.controllers.ManagerFactory;
import com.pelvonix.android.jottmessenger.db.ChatManager;
import com.pelvonix.android.jottmessenger.db.GroupManager;
import com.pelvonix.android.jottmessenger.db.GroupParticipantsManager;
import com.pelvonix.android.jottmessenger.db.UserManager;
import com.pelvonix.android.jottmessenger.fragment.base.JottFragment;
import com.pelvonix.android.jottmessenger.fragment.dialog.MuteGroupDialog;
import com.pelvonix.android.jottmessenger.fragment.listeners.FragmentInteractionListener;
import com.pelvonix.android.jottmessenger.fragment.listeners.IListSelectedListener;
import com.pelvonix.android.jottmessenger.model.Chat;
import com.pelvonix.android.jottmessenger.model.Group;
import com.pelvonix.android.jottmessenger.model.GroupUser;
import com.pelvonix.android.jottmessenger.model.NewGroup;
import com.pelvonix.android.jottmessenger.model.User;
import com.pelvonix.android.jottmessenger.model.mqtt.AddGroupMemberMessage;
import com.pelvonix.android.jottmessenger.model.mqtt.ChangeGroupCoverMessage;
import com.pelvonix.android.jottmessenger.model.mqtt.ChangeGroupNameMessage;
import com.pelvonix.android.jottmessenger.model.mqtt.ChangeGroupOwnerMessage;
import com.pelvonix.android.jottmessenger.model.mqtt.DeleteGroupMessage;
import com.pelvonix.android.jottmessenger.model.mqtt.RemoveGroupMemberMessage;
import com.pelvonix.android.jottmessenger.model.response.GroupUpdateResponse;
import com.pelvonix.android.jottmessenger.model.response.SimpleStatusResponse;
import com.pelvonix.android.jottmessenger.util.AlarmUtil;
import com.pelvonix.android.jottmessenger.util.ChatImageUtil;
import com.pelvonix.android.jottmessenger.util.CroutonUtil;
import com.pelvonix.android.jottmessenger.util.DialogUtil;
import com.pelvonix.android.jottmessenger.util.GroupPictureUpload;
import com.pelvonix.android.jottmessenger.util.TextUtil;
import com.pelvonix.android.jottmessenger.util.TimeUtil;
import com.pelvonix.android.jottmessenger.util.UserPrefs;
import com.pelvonix.android.jottmessenger.util.ViewUtil;
import com.pelvonix.android.jottmessenger.view.SlidingRelativeLayout;
import com.ixsatro.android.commonlibrary.networks.listeners.JLResponseManagerListener;
import com.ixsatro.android.commonlibrary.views.JLTextView;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;

public class GroupSettingFragment extends JottFragment implements View.OnClickListener, ViewTreeObserver.OnGlobalLayoutListener {

    /**
     * Request code for the gallery pick; onActivityResult uses it to chain into the crop step.
     */
    private static final int REQUEST_LOAD_PICTURE_FROM_GALLERY = 1;

    /**
     * Request code for the crop step; its result sends the cropped file to the host.
     */
    private static final int REQUEST_CROP_PICTURE = 2;

    /**
     * Square cover image file that the caller must set before calling uploadGroupPicture whenever
     * mGroup is non-null, since that method reads its path without a null check.
     */
    public File circleImageFile;
    private JLTextView mGroupAddMembers;
    private JLTextView mGroupMembers;
    private JLTextView mGroupShareMedia;
    private JLTextView mGroupDeleteGroup;
    private JLTextView mGroupLeaveGroup;
    private JLTextView mGroupReportGroup;
    private JLTextView mGroupBlockGroup;
    private JLTextView mGroupChangeGroupOwner;
    private JLTextView mGroupMuteTime;
    private ImageView mGroupImg;
    private ImageView mGroupBg;
    private EditText mGroupName;
    private String mGroupId;
    private Group mGroup;
    /**
     * Group details shown by the screen: the server copy after a successful fetch, or a copy
     * assembled from the local stores after a failed one; null until one of those happens.
     */
    private NewGroup mGroupData = null;
    /**
     * True only once the server copy has loaded; changing the owner, muting and adding members are
     * refused with a message while it is false, so the local fallback never enables them.
     */
    private boolean mNewData = false;
    /**
     * Destination file of the crop; it is kept between the gallery result and the crop result
     * because the crop result reads it to build the Bundle for the host.
     */
    private File outputMediaFile;
    private Dialog mProgressDialog;
    private SlidingRelativeLayout mContainer;
    private Chat mChat;
    private SwitchCompat mMuteSwitch;
    /**
     * Gates the mute switch: initViews clears it so that setChecked calls made while restoring the
     * stored state do not open the mute dialog, and updateData sets it once group data arrives.
     */
    private boolean mShowMuteDialog;
    private FragmentInteractionListener mListener;
    private boolean mInUpdating = false; // set while a group update request is in flight

    // to handle mute group
    private IListSelectedListener<Integer> mTimeSelectedListener = new IListSelectedListener<Integer>() {
        @Override
        public void objectSelected(Integer time) {
            Log.e(toString(), "Selected mute time = " + time);
            Integer newTime;
            // A choice of 1440 is replaced by the minutes left until the next 8:00, so the mute
            // lasts until morning; every other value is passed on unchanged as a number of
            // minutes.
            if (time.intValue() == 1440) {
                newTime = findTimeUntil8();
            } else {
                newTime = time;
            }

            muteGroup(newTime);
        }
    };

    /**
     * Returns the whole minutes from now until the next 8:00 local time. Calendar fields 1, 2 and
     * 5 are YEAR, MONTH and DAY_OF_MONTH, so the calendar is reset to 8:00 on today's date. At
     * 22:30 today's 8:00 is already past, so a day is added and the result is 570; at 06:15 it
     * gives 105. During the 8:00 minute itself the equal case also moves to tomorrow, giving 1440.
     */
    private int findTimeUntil8() {
        Calendar cal = Calendar.getInstance();
        int year = cal.get(1);
        int month = cal.get(2);
        int day = cal.get(5);
        // Both timestamps are divided down to whole minutes so the difference is a minute count,
        // the unit muteGroup uses when it sets the alarm.
        long currentTimeStamp = cal.getTimeInMillis() / (1000 * 60); //round to min

        cal.after(cal);
        cal.set(year, month, day, 8, 0);
        if (cal.getTimeInMillis() / (1000 * 60) <= currentTimeStamp) {
            cal.add(Calendar.DATE, 1); // set to next day at 8am
        }
        long newTimeStamp = cal.getTimeInMillis() / (1000 * 60); //round to min

        // The difference is never more than about a day of minutes, well inside int range.
        return (int)(newTimeStamp - currentTimeStamp);
    }

    /**
     * Sends the mute request for the given minutes, where 1 means permanent as updateMuteTime
     * shows. On success it schedules the unmute alarm, stores the new value in the Chat, refreshes
     * the switch and label, and notifies the host with the Chat and the minute count.
     * onErrorResponse does nothing, so a failed request leaves the switch in whatever state the
     * user set.
     */
    private void muteGroup(final long time) {
        ManagerFactory.getSharedContext().getNetworkCallManager()
                .muteGroupNew(mGroupId, time, new JLResponseManagerListener<SimpleStatusResponse>() {
            @Override
            public void onResponse(SimpleStatusResponse data) {
                if (isAdded()) {
                    // Only timed mutes get an alarm; 1 (permanent) and 0 are skipped. For 60
                    // minutes the alarm fires 60 * 60 * 1000 = 3,600,000 ms from now. The alarm
                    // needs getActivity, so it is skipped if the fragment has detached, while the
                    // Chat update below still runs.
                    if (time > 1) {
                        AlarmUtil.setAlarm(getActivity(), System.currentTimeMillis() + time * 60 * 1000, mGroupId);
                    }
                }

                // In both paths that lead here the switch is already on, so updateMuteTime's
                // setChecked(true) changes nothing and fires no switch callback, and the dialog is
                // not reopened.
                if (mChat != null) {
                    mChat.muted = time;
                    updateMuteTime(mChat.muted);
                    ChatManager.getInstance().updateChat(mChat);

                    if (mListener != null) {
                        Bundle bundle = new Bundle();
                        bundle.putInt("fragment_holder", 3);

                        bundle.putInt("action_code", 123);

                        bundle.putSerializable("mute_group_setting",
                                mChat);

                        bundle.putLong("mute_time_stamp", time);

                        mListener.onFragmentInteraction(bundle);
                    }
                }

            }

            @Override
            public void onErrorResponse(VolleyError error) {
            }

            @Override
            public SimpleStatusResponse parseResponse(String responseString) {
                Log.d("dddd", "muteGroup(time):" + responseString);
                return JottContextWrapper.readValue(responseString, SimpleStatusResponse.class);
            }
        });
    }

    /**
     * Builds the fragment with the group id and Chat as arguments, which onCreate reads back;
     * arguments are kept by the framework across fragment re-creation.
     */
    public static GroupSettingFragment newInstance(String groupId, Chat chat) {
        GroupSettingFragment fragment = new GroupSettingFragment();
        Bundle args = new Bundle();
        args.putString("group_id_tag", groupId);
        args.putSerializable("chat", chat);
        fragment.setArguments(args);
        return fragment;
    }

    public GroupSettingFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mGroupId = getArguments().getString("group_id_tag");
            // The Group row is read once here; mGroup is the object later edited by
            // uploadGroupPicture, updateGroup and onGlobalLayout, and stays null if the group is
            // not stored locally, which disables the cover upload and the name autosave.
            mGroup = GroupManager.getInstance().getGroup(mGroupId);
            mChat = (Chat) getArguments().getSerializable("chat");
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_edit_group, container, false);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // The host activity must implement FragmentInteractionListener, since every action
            // here reports to it. The progress dialog is created here from the activity so
            // initData can show it.
            mListener = (FragmentInteractionListener) activity;
            mProgressDialog = DialogUtil.getProgressDialog(activity);
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement ReportUserFragment.Listener");
        }
    }

    @Override
    public void onStop() {
        super.onStop();

        // Removes the layout listener that initViews adds on each resume, so listeners do not pile
        // up across stop and resume cycles.
        if (mContainer != null) {
            mContainer.getViewTreeObserver().removeGlobalOnLayoutListener(this);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Views and data are rebuilt on every resume, so a return from the camera, gallery or
        // another screen shows current server data.
        initViews();
        initData();

        // to hide the keyboard
        if (mGroupName != null) {
            // The 100 ms delay lets the window settle before hiding the keyboard; the activity
            // check covers the fragment detaching during that delay.
            mGroupName.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (getActivity() != null) {
                        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(mGroupName.getWindowToken(), 0);
                    }
                }
            }, 100);
        }
    }

    private void initData() {
        // The progress dialog is handed to the network call along with the request. A successful
        // parse replaces mGroupData and sets mNewData before updateData redraws the screen.
        mProgressDialog.show();
        ManagerFactory.getSharedContext().getNetworkCallManager()
                .getGroupData(mProgressDialog, mGroupId, new JLResponseManagerListener<NewGroup>() {
            @Override
            public void onResponse(NewGroup success) {
                mGroupData = success;
                mNewData = true;
                updateData();
            }

            @Override
            public void onErrorResponse(VolleyError error) {
                // On failure the screen falls back to locally stored data; updateData is not
                // called, so the role-dependent rows keep their layout visibility, mNewData and
                // mShowMuteDialog stay false and the mute dialog stays closed.
                loadLocalData();
            }

            @Override
            public NewGroup parseResponse(String responseString) {
                Log.d("zzzz", "initData() in SettingFragment:" + responseString.toString());
                return JottContextWrapper.readValue(responseString, NewGroup.class);
            }
        });
    }

    /**
     * Builds a NewGroup from the local group row and participant list so the member-list and share
     * actions still have data. A missing group row leaves name, owner and cover null; a null
     * participant list leaves users null. Every member is marked as not added by you.
     */
    private void loadLocalData() {
        mGroupData = new NewGroup();

        Group group = GroupManager.getInstance().getGroup(mGroupId);
        if (group != null) {
            mGroupData.ownerUserId = group.ownerUserId;
            mGroupData.coverImageUrl = group.cover;
            mGroupData.name = group.name;
        }

        // userCount equals the number of local participants, e.g. three stored users give 3 and
        // three GroupUser entries copied in the same order.
        ArrayList<User> users = GroupParticipantsManager.getInstance().getUsersOfAGroup(mGroupId);
        if (users != null) {
            mGroupData.userCount = users.size();
            mGroupData.users = new ArrayList<>();

            for (int i = 0; i < users.size(); i++) {
                GroupUser guser = new GroupUser();
                User user = users.get(i);
                guser.userId = user.userId;
                guser.profile = user.profileImageUrl;
                guser.name = user.getProperName();
                guser.addedByYou = false;
                mGroupData.users.add(guser);
            }
        }
    }

    private void initViews() {
        mShowMuteDialog = false;
        // Views are looked up only while the fragment is attached and has a view; otherwise every
        // widget field keeps its previous value.
        if (isAdded() && getView() != null) {
            mContainer = (SlidingRelativeLayout) getView().findViewById(R.id.group_setting_container);
            mGroupName = (EditText) getView().findViewById(R.id.group_title);
            mGroupImg = (ImageView) getView().findViewById(R.id.group_img);
            mGroupBg = (ImageView) getView().findViewById(R.id.group_bg_img);
            mGroupMembers = (JLTextView) getView().findViewById(R.id.group_members);
            mGroupAddMembers = (JLTextView) getView().findViewById(R.id.add_members);
            mGroupShareMedia = (JLTextView) getView().findViewById(R.id.group_share_media);
            mGroupReportGroup = (JLTextView) getView().findViewById(R.id.group_report_group);
            mGroupLeaveGroup = (JLTextView) getView().findViewById(R.id.group_leave_group);
            mGroupBlockGroup = (JLTextView) getView().findViewById(R.id.group_block_group);
            mGroupDeleteGroup = (JLTextView) getView().findViewById(R.id.group_delete_group);
            mGroupChangeGroupOwner = (JLTextView) getView().findViewById(R.id.group_changer_owner);
            mMuteSwitch = (SwitchCompat) getView().findViewById(R.id.group_mute);
            mGroupMuteTime = (JLTextView) getView().findViewById(R.id.group_mute_time);

            // First paint uses the local group row and participant count; updateData overwrites
            // these once the server copy arrives.
            if ((GroupManager.getInstance().getGroup(mGroupId)) != null) {
                mGroupName.setText(GroupManager.getInstance().getGroup(mGroupId).name);
                if (!TextUtil.isEmptyOrNull(GroupManager.getInstance().getGroup(mGroupId).cover)) {
                    ManagerFactory.getSharedContext().getImageLoaderManager().loadImage(getActivity(), GroupManager.getInstance().getGroup(mGroupId).cover, mGroupImg);
                }
            }

            if ((GroupParticipantsManager.getInstance().getUsersOfAGroup(mGroupId)) != null) {
                mGroupMembers.setText(getActivity().getString(R.string.change_group_group_members, GroupParticipantsManager.getInstance().getUsersOfAGroup(mGroupId).size()));
            }

            // Turning the switch on opens the mute dialog only after group data has loaded;
            // turning it off hides the duration label and sends the unmute request at once, with
            // no confirmation.
            mMuteSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                    if (isChecked && mShowMuteDialog) {
                            mGroupMuteTime.setVisibility(View.VISIBLE);
                            launchMuteSelection();
                    } else if (!isChecked) {
                        mGroupMuteTime.setVisibility(View.GONE);
                        unMuteGroup();
                    }
                }
            });

            // Restores the stored mute state while mShowMuteDialog is still false, so a checked
            // switch here does not open the dialog.
            if (mChat != null)
                updateMuteTime(mChat.muted);

            mGroupReportGroup.setOnClickListener(this);
            mGroupLeaveGroup.setOnClickListener(this);
            mGroupDeleteGroup.setOnClickListener(this);
            mGroupChangeGroupOwner.setOnClickListener(this);
            mGroupMuteTime.setOnClickListener(this);

            registerForContextMenu(mGroupImg);
            mGroupImg.setOnClickListener(this);
            mGroupBg.setOnClickListener(this);
            mGroupMembers.setOnClickListener(this);
            mGroupBlockGroup.setOnClickListener(this);
            mGroupShareMedia.setOnClickListener(this);
            mGroupAddMembers.setOnClickListener(this);

            // Registered after the views are found because onGlobalLayout reads mContainer and
            // mGroupName; onStop removes it.
            mContainer.getViewTreeObserver().addOnGlobalLayoutListener(this);
        }
    }

    /**
     * Maps the stored mute value to the switch and label: 0 unmuted, 1 permanent, 60 one hour, and
     * any other value is shown as until 8 AM, which is the branch the minutes from findTimeUntil8
     * take, e.g. 570. The long is cast to int before the switch.
     */
    private void updateMuteTime(long muteTime) {
        switch ((int) muteTime) {
            case 0:  // not mute
                mGroupMuteTime.setVisibility(View.GONE);
                mMuteSwitch.setChecked(false);
                break;
            case 1:  // mute permanently
                mGroupMuteTime.setVisibility(View.VISIBLE);
                mMuteSwitch.setChecked(true);
                mGroupMuteTime.setText("Always Muted");
                break;
            case 60:  // mute 1 hour
                mGroupMuteTime.setVisibility(View.VISIBLE);
                mMuteSwitch.setChecked(true);
                mGroupMuteTime.setText("Duration:      1 Hour");
                break;
            default:
                mGroupMuteTime.setVisibility(View.VISIBLE);
                mMuteSwitch.setChecked(true);
                mGroupMuteTime.setText("Duration:       Until 8 AM");
                break;
        }
    }

    /**
     * Fills the screen from mGroupData and picks the rows by role. It does nothing without data or
     * once the fragment has no activity, as when a response arrives after leaving the screen.
     */
    private void updateData() {
        if (mGroupData != null && getActivity() != null) {
            Log.d("zzzz", "update data name:" + mGroupData.name);
            mGroupName.setText(mGroupData.name);

            Log.d("zzzz", "update data userCount:" + mGroupData.userCount);
            mGroupMembers.setText(String.format(getActivity().getString(R.string.change_group_group_members), mGroupData.userCount));

            Log.d("zzzz", "update data cover:" + mGroupData.coverImageUrl);
            if (!TextUtil.isEmptyOrNull(mGroupData.coverImageUrl)) {
                ManagerFactory.getSharedContext().getImageLoaderManager().loadImage(getActivity(), mGroupData.coverImageUrl, mGroupImg);
            }

            Log.d("zzzz", "mute disbanedtime:" + mGroupData.disbandedTime + "currenttime:" + TimeUtil.getCurrentGMTTime() + "SystemTime:" + System.currentTimeMillis());

            // the mute switch only opens the mute dialog once the group data has been loaded
            mShowMuteDialog = true;

            // ownerUserId must be non-null here; the owner check ignores case. Owners get change
            // owner, delete and leave; other members get block, leave and report.
            if (mGroupData.ownerUserId.equalsIgnoreCase(UserPrefs.getInstance().getUser().userId)) {
                mGroupChangeGroupOwner.setVisibility(View.VISIBLE);
                mGroupDeleteGroup.setVisibility(View.VISIBLE);
                mGroupLeaveGroup.setVisibility(View.VISIBLE);
                mGroupBlockGroup.setVisibility(View.GONE);
                mGroupReportGroup.setVisibility(View.GONE);
            } else {
                mGroupChangeGroupOwner.setVisibility(View.GONE);
                mGroupDeleteGroup.setVisibility(View.GONE);
                mGroupBlockGroup.setVisibility(View.VISIBLE);
                mGroupLeaveGroup.setVisibility(View.VISIBLE);
                mGroupReportGroup.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Asks the server to remove the current user from the group. On success the local group is
     * marked "left", the user is removed from the local participants and the host is told with the
     * group id. The response body is not parsed, so onResponse receives null and ignores it.
     */
    private void leaveGroup() {
        ManagerFactory.getSharedContext().getNetworkCallManager()
                .leaveGroupNew(mGroupId, UserPrefs.getInstance().getUser().userId, new JLResponseManagerListener() {

            @Override
            public void onResponse(Object data) {
                GroupManager.getInstance().updateGroupStatus(mGroupId, "left");
                GroupParticipantsManager.getInstance().removeUser(mGroupId, UserPrefs.getInstance().getUser().userId);
                if (mListener != null) {
                    Bundle bundle = new Bundle();
                    bundle.putInt("fragment_holder", 3);
                    bundle.putInt("action_code", 120);
                    bundle.putString("group_id", mGroupId);
                    mListener.onFragmentInteraction(bundle);
                }
            }

            @Override
            public void onErrorResponse(VolleyError error) {
                if (isAdded()) {
                    CroutonUtil.showCrouton(getActivity(), getActivity().getString(R.string.cannot_leave_group));
                }
            }

            @Override
            public Object parseResponse(String responseString) {
                return null;
            }

        });
    }

    /**
     * Disbands the group on the server. The local row and host are updated only when the returned
     * status equals the disbanded string resource, the fragment is still attached and the group
     * exists locally; any other status changes nothing and shows no message.
     */
    private void deleteGroup() {
        ManagerFactory.getSharedContext().getNetworkCallManager()
                .disbandGroup(mGroupId, new JLResponseManagerListener<SimpleStatusResponse>() {

            @Override
            public void onResponse(SimpleStatusResponse data) {

                if (isAdded()) {
                    if (data.status.equals(getActivity().getString(R.string.disbanded))) {
                        Group group = GroupManager.getInstance().getGroup(mGroupId);
                        if (group != null) {
                            group.status = data.status;
                            GroupManager.getInstance().addGroup(group);

                            if (mListener != null) {
                                Bundle bundle = new Bundle();
                                bundle.putInt("fragment_holder", 3);
                                bundle.putInt("action_code", 120);
                                bundle.putString("group_id", mGroupId);
                                mListener.onFragmentInteraction(bundle);
                            }
                        }
                    }
                }
            }

            @Override
            public void onErrorResponse(VolleyError error) {
                if (isAdded()) {
                    CroutonUtil.showCrouton(getActivity(), getActivity().getString(R.string.cannot_delete_group));
                }
            }

            @Override
            public SimpleStatusResponse parseResponse(String responseString) {
                return JottContextWrapper.readValue(responseString, SimpleStatusResponse.class);
            }

        });
    }

    /**
     * Blocks the group on the server; the body is not parsed. On success a timed mute alarm is
     * cancelled, the local group is marked "blocked" and saved, and the host is notified only if
     * the group row exists.
     */
    private void blockGroup() {
        ManagerFactory.getSharedContext().getNetworkCallManager().blockGroup(mGroupId, new JLResponseManagerListener() {
            @Override
            public void onResponse(Object data) {

                Chat storedChat = ChatManager.getInstance().getChatById(mGroupId);
                long muteTime = storedChat != null ? storedChat.muted : 0L;
                if (isAdded()) {
                    // 0 means no mute and 1 a permanent one, neither of which has an alarm, so
                    // only other values are cancelled. The value comes from the stored Chat read
                    // at response time, not from mChat.
                    if (muteTime != 0 && muteTime != 1) {
                        AlarmUtil.cancelAlarm(getActivity(), muteTime, mGroupId);
                    }
                }

                Group group = GroupManager.getInstance().getGroup(mGroupId);
                if (group != null) {
                    group.status = "blocked";
                    GroupManager.getInstance().addGroup(group);

                    if (mListener != null) {
                        Bundle bundle = new Bundle();
                        bundle.putInt("fragment_holder", 3);

                        bundle.putInt("action_code", 152);

                        bundle.putString("group_id", mGroupId);

                        mListener.onFragmentInteraction(bundle);
                    }
                }
            }

            @Override
            public void onErrorResponse(VolleyError error) {
                if (isAdded()) {
                    CroutonUtil.showCrouton(getActivity(), getActivity().getString(R.string.cannot_block_group));
                }
            }

            @Override
            public Object parseResponse(String responseString) {
                return null;
            }

        });
    }

    /**
     * Hands the host the full server copy of the group with the change_group_owner flag set,
     * reusing action 102 that groupMember sends with the flag cleared. Without server data it
     * shows a message instead. Called from the owner row and from the owner's leave dialog, whose
     * confirm leads here instead of to leaveGroup.
     */
    private void changeGroupOwnership() {
        if (mGroupData != null && mNewData) {
            Bundle bundle = new Bundle();
            bundle.putInt("fragment_holder", 3);
            bundle.putInt("action_code", 102);
            bundle.putString("group_id_tag", mGroupId);
            bundle.putSerializable("new_group", mGroupData);
            bundle.putBoolean("change_group_owner", true);
            mListener.onFragmentInteraction(bundle);
        } else {
            if (isAdded()) {
                CroutonUtil.showCrouton(getActivity(), getActivity().getString(R.string.cannot_change_group_owner));
            }
        }
    }

    /**
     * Sends the host the Chat for the shared-media screen, placing the group name under the
     * group_id_tag key; it does nothing before any group data exists.
     */
    private void shareGroupMedia() {
        if (mGroupData != null) {
            Log.d("onFragmentInteraction", "shareGroupMedia():" + mGroupData.name);
            Bundle bundle = new Bundle();
            bundle.putInt("fragment_holder", 3);
            bundle.putInt("action_code", 103);
            bundle.putString("group_id_tag", mGroupData.name);
            bundle.putSerializable("chat", mChat);
            mListener.onFragmentInteraction(bundle);
        }
    }

    private void changeGroupBackground() {
    }
    /**
     * Opens the context menu registered in initViews, where the user picks camera or gallery.
     */
    private void changeGroupImage() {
        mGroupImg.showContextMenu();
    }

    /**
     * Opens the member list with whatever mGroupData holds, including the local fallback, unlike
     * changeGroupOwnership which requires server data.
     */
    private void groupMember() {
        if (mGroupData != null) {
            Log.d("onFragmentInteraction", "groupMembers()");
            Bundle bundle = new Bundle();
            bundle.putInt("fragment_holder", 3);
            bundle.putInt("action_code", 102);
            bundle.putString("group_id_tag", mGroupId);
            bundle.putSerializable("new_group", mGroupData);
            bundle.putBoolean("change_group_owner", false);
            mListener.onFragmentInteraction(bundle);
        }
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        if (isAdded()) {
            // Both items use the clicked view's id as their item id, so onContextItemSelected
            // tells them apart by title.
            menu.add(Menu.NONE, v.getId(), Menu.NONE, getActivity().getString(R.string.take_new_photo));
            menu.add(Menu.NONE, v.getId(), Menu.NONE, getActivity().getString(R.string.choose_existing));
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        if (isAdded()) {
            // Titles are compared against the same string resources used to build the menu. An
            // unknown title returns false so other handlers may take it; when detached, true is
            // returned without acting.
            if (item.getTitle().equals(getActivity().getString(R.string.take_new_photo))) {
                launchCamera();
            } else if (item.getTitle().equals(getActivity().getString(R.string.choose_existing))) {
                openGallery();
            } else {
                return false;
            }
        }
        return true;
    }

    private void launchCamera() {
        Bundle bundle = new Bundle();
        bundle.putInt("fragment_holder", 3);
        bundle.putInt("action_code", 106);

        mListener.onFragmentInteraction(bundle);
    }

    /**
     * The picked image comes back to onActivityResult with the gallery request code.
     */
    private void openGallery() {
        Intent galleryIntent = new Intent(
                Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        startActivityForResult(galleryIntent, REQUEST_LOAD_PICTURE_FROM_GALLERY);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        boolean added = isAdded();
        try {
            // Results are ignored unless the fragment is attached and the user confirmed. The
            // gallery branch also needs the returned Intent, since its data Uri is the image to
            // crop.
            if (added && resultCode == Activity.RESULT_OK) {
                if (requestCode == REQUEST_LOAD_PICTURE_FROM_GALLERY && data != null) {

                    outputMediaFile = ChatImageUtil.getOutputMediaFileFromPicturesFolder();

                    // Crop output is a square as wide as the shorter screen side, e.g. 1080 by
                    // 1080 for a 1080 by 1920 screen, written to a new file in the pictures
                    // folder.
                    int outputX = Math.min(ViewUtil.getDeviceWidth(), ViewUtil.getDeviceHeight());
                    int outputY = outputX;

                    CropImageIntentBuilder cropInt =
                            new CropImageIntentBuilder(outputX, outputY,
                                    Uri.fromFile(outputMediaFile));
                    cropInt.setSourceImage(data.getData());
                    startActivityForResult(cropInt.getIntent(getActivity()), REQUEST_CROP_PICTURE);

                } else if (requestCode == REQUEST_CROP_PICTURE) {

                    Bundle bundle = new Bundle();
                    bundle.putInt("fragment_holder", 3);

                    bundle.putInt("action_code", 108);

                    // The crop writes to outputMediaFile, so that File is sent to the host as Gson
                    // JSON rather than read from the result Intent.
                    bundle.putString("choosing_update_group_picture",
                            (new Gson()).toJson(outputMediaFile));
                    mListener.onFragmentInteraction(bundle);
                }
            }
        } catch (Exception e) {

            // Any exception thrown while starting the crop or notifying the host ends in a short
            // toast instead of propagating.
            Log.d("zzzz", "Exception e:" + e);
            Toast.makeText(getActivity(), getActivity().getString(R.string.error_opening_picture), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Saves the new cover path on the local group, starts the upload of circleImageFile, and after
     * a 1 s delay shows the local file in the header, so the picture changes without waiting for
     * the server.
     */
    public void uploadGroupPicture() {
        if (mGroup != null) {
            mGroup.cover = circleImageFile.getAbsolutePath();
            GroupManager.getInstance().addGroup(mGroup);
            new GroupPictureUpload(mGroup, circleImageFile, "cover", false, mListener).execute();
        }

        // The image is loaded from the file only when both the view and file exist; this part runs
        // even if mGroup is null and no upload started.
        if (mGroupImg != null && circleImageFile != null) {
            Handler handler = new Handler();
            Runnable runnable = new Runnable() {
                @Override
                public void run() {
                    ManagerFactory.getSharedContext().getImageLoaderManager().loadImage(getActivity(), circleImageFile.getAbsoluteFile(), mGroupImg);
                }
            };

            handler.postDelayed(runnable, 1000);
        }
    }

    @Override
    public void onClick(View view) {
        // Clicks are routed by comparing the view against the stored fields, so each view given
        // this listener in initViews must match one of them.
        if (view == mGroupMembers)
            groupMember();
        else if (view == mGroupImg)
            changeGroupImage();
        else if (view == mGroupBg)
            changeGroupBackground();
        else if (view == mGroupShareMedia)
            shareGroupMedia();
        else if (view == mGroupReportGroup) {
            Bundle bundle = new Bundle();
            bundle.putInt("fragment_holder", 3);
            bundle.putInt("action_code", 101);
            bundle.putString("group_id_tag", mGroupId);
            mListener.onFragmentInteraction(bundle);
        } else if (view == mGroupLeaveGroup) {
            if (mGroupData != null) {
                // Owners are not offered a plain leave: their dialog's confirm leads to
                // changeGroupOwnership. Others confirm and then leaveGroup runs. Without any group
                // data, leaving is refused with a message.
                if (isAdded() && UserPrefs.getInstance().getUser().userId.equalsIgnoreCase(mGroupData.ownerUserId)) {
                    DialogUtil.showGroupSettingDialog(getActivity(), new DialogUtil.ConfirmListener() {
                        @Override
                        public void didConfirm() {
                            changeGroupOwnership();
                        }

                        @Override
                        public void didCancel() {
                        }
                    }, R.string.group_setting_want_to_leave, R.string.group_setting_want_to_leave_body, R.string.group_change, R.string.group_cancel);
                } else {
                    if(isAdded()) {
                        DialogUtil.showGroupSettingDialog(getActivity(), new DialogUtil.ConfirmListener() {
                            @Override
                            public void didConfirm() {
                                leaveGroup();
                            }

                            @Override
                            public void didCancel() {
                            }
                        }, R.string.group_setting_are_you_sure, R.string.group_setting_leave_group, R.string.group_leave, R.string.group_cancel);
                    }
                }
            } else {
                if(isAdded())
                    CroutonUtil.showCrouton(getActivity(), getActivity().getString(R.string.cannot_leave_group));
            }
        } else if (view == mGroupBlockGroup) {
            if(isAdded()) {
                DialogUtil.showGroupSettingDialog(getActivity(), new DialogUtil.ConfirmListener() {
                    @Override
                    public void didConfirm() {
                        blockGroup();
                    }

                    @Override
                    public void didCancel() {
                    }
                }, R.string.group_setting_block_group_title, R.string.group_setting_block_group_title_body, R.string.yes, R.string.no);
            }
        } else if (view == mGroupDeleteGroup) {
            if(isAdded()) {
                DialogUtil.showGroupSettingDialog(getActivity(), new DialogUtil.ConfirmListener() {
                    @Override
                    public void didConfirm() {
                        deleteGroup();
                    }

                    @Override
                    public void didCancel() {
                    }
                }, R.string.group_setting_are_you_sure, R.string.group_setting_delete_group, R.string.delete_group, R.string.no);
            }
        } else if (view == mGroupChangeGroupOwner) {
            changeGroupOwnership();
        } else if (view == mGroupMuteTime) {
            // Same dialog as launchMuteSelection, but also requires mGroupData to be non-null; the
            // current disbandedTime is passed to the dialog under group_mute.
            if (mGroupData != null && mNewData) {
                Bundle muteBundle = new Bundle();
                muteBundle.putLong("group_mute", mGroupData.disbandedTime);
                DialogFragment muteFragment = MuteGroupDialog.buildMuteGroupDialog(muteBundle, mTimeSelectedListener);
                muteFragment.show(getFragmentManager(), "muteGroupDialog");
            } else {
                if(isAdded())
                    CroutonUtil.showCrouton(getActivity(), getActivity().getString(R.string.cannot_change_mute_group));
            }
        } else if (view == mGroupAddMembers) {
            if (mGroupData != null && mNewData)  {
                Bundle bundle = new Bundle();
                bundle.putInt("fragment_holder", 3);
                bundle.putInt("action_code", 112);
                // GroupData's GroupUser, change to User
                ArrayList<User> users = new ArrayList<User>();
                // Each member id is looked up in the local user store to build the User list the
                // Chat carries, in the same order as mGroupData.users.
                for (int i = 0; i < mGroupData.users.size(); i++) {
                    users.add(UserManager.getInstance().selectUserWithId(mGroupData.users.get(i).userId));
                }
                // The host gets both the Chat, whose users list is replaced here, and the server
                // group data; with no Chat nothing is sent.
                if (mChat != null) {
                    mChat.users = users;
                    bundle.putSerializable("add_members", mChat);
                    bundle.putSerializable("new_group", mGroupData);
                    mListener.onFragmentInteraction(bundle);
                }
            } else {
                if(isAdded())
                    CroutonUtil.showCrouton(getActivity(), getActivity().getString(R.string.cannot_add_members_group));
            }
        }
    }

    /**
     * Tells the host about this group with action 125; used when another member deletes the group
     * or the current user is removed from it.
     */
    private void updateDeleteGroupOrRemoveGroupToolbar() {
        if (mListener != null) {
            Bundle bundle = new Bundle();
            bundle.putInt("fragment_holder", 3);
            bundle.putInt("action_code", 125);
            bundle.putString("delete_group_setting", mGroupId);
            mListener.onFragmentInteraction(bundle);
        }
    }

    /**
     * Opens the mute duration dialog only after server data has loaded; its choice goes through
     * mTimeSelectedListener to muteGroup. Otherwise a message is shown while the switch stays on.
     */
    private void launchMuteSelection() {
        if (mNewData) {
            Bundle muteBundle = new Bundle();
            muteBundle.putLong("group_mute", mGroupData.disbandedTime);
            DialogFragment muteFragment = MuteGroupDialog.buildMuteGroupDialog(muteBundle, mTimeSelectedListener);
            muteFragment.show(getFragmentManager(), "muteGroupDialog");
        } else {
            if(isAdded())
                CroutonUtil.showCrouton(getActivity(), getActivity().getString(R.string.cannot_change_mute_group));
        }
    }

    /**
     * Each event handler acts only on messages for this group; most reload through initData, which
     * reruns updateData on success.
     */
    public void onEvent(ChangeGroupOwnerMessage msgEvent) {
        if (msgEvent != null && mGroupId.equals(msgEvent.groupId)) {
            initData();
        }
    }

    public void onEventMainThread(AddGroupMemberMessage msgEvent) {
        if (msgEvent !=null && mGroupId.equals(msgEvent.groupId)) {
            initData();
        }
    }

    public void onEvent(ChangeGroupNameMessage msgEvent) {
        if (msgEvent != null && mGroupId.equals(msgEvent.groupId)) {
            // Changes sent by the current user are skipped here, as are deletes and cover changes
            // below; owner changes and added members always reload.
            if (!UserPrefs.getInstance().getUser().userId.equals(msgEvent.senderUserId)) {
                initData();
            }
        }
    }

    public void onEvent(DeleteGroupMessage msgEvent) {
        if (msgEvent != null && mGroupId.equals(msgEvent.groupId)) {
            if (!UserPrefs.getInstance().getUser().userId.equals(msgEvent.senderUserId)) {
                updateDeleteGroupOrRemoveGroupToolbar();
            }
        }
    }

    public void onEvent(ChangeGroupCoverMessage msgEvent) {
        if (msgEvent != null && mGroupId.equals(msgEvent.groupId)) {
            if (!UserPrefs.getInstance().getUser().userId.equals(msgEvent.senderUserId)) {
                initData();
            }
        }
    }

    public void onEvent(RemoveGroupMemberMessage msgEvent) {
        if (msgEvent != null && mGroupId.equals(msgEvent.groupId)) {
            // When another member is removed the screen reloads; when the removee is the current
            // user the host is told instead.
            if (!UserPrefs.getInstance().getUser().userId.equals(msgEvent.removeeId)) {
                initData();
            } else {
                updateDeleteGroupOrRemoveGroupToolbar();
            }
        }
    }

    /**
     * Sends a new owner and/or name to the server; onGlobalLayout passes null as owner to change
     * only the name. mInUpdating is cleared on both outcomes. When the status is "updated" the new
     * name goes to the local Chat and the new name and owner to mGroup, which stops onGlobalLayout
     * from sending the same name again.
     */
    public void updateGroup(String groupOwnerId, String groupName) {
        mInUpdating = true;
        ManagerFactory.getSharedContext().getNetworkCallManager()
                .groupUpdate(null, mGroupId, groupOwnerId, groupName, new JLResponseManagerListener<GroupUpdateResponse>() {

            @Override
            public void onResponse(GroupUpdateResponse data) {
                mInUpdating = false;
                if (data.status.equals("updated")) {
                    Chat chat = ChatManager.getInstance().getChatById(mGroupId);
                    if (chat != null) {
                        chat.name = data.group.name;
                        ChatManager.getInstance().updateChat(chat);
                    }
                    if (mGroup != null) {
                        mGroup.name = data.group.name;
                        mGroup.ownerUserId = data.group.ownerUserId;
                        GroupManager.getInstance().addGroup(mGroup);
                    }
                }

            }

            @Override
            public void onErrorResponse(VolleyError error) {
                mInUpdating = false;
                if (isAdded()) {
                    CroutonUtil.showCrouton(getActivity(), getActivity().getString(R.string.cannot_update_group));
                }
            }

            @Override
            public GroupUpdateResponse parseResponse(String responseString) {
                Log.d("zzzz", "onTextChanged responseString:" + responseString);
                return JottContextWrapper.readValue(responseString, GroupUpdateResponse.class);
            }

        });

    }

    public void unMuteGroup() {
        // This Chat is read before the request and updated when it answers; the alarm decision
        // reads the store again at response time, before either copy is set to 0.
        final Chat chat = ChatManager.getInstance().getChatById(mGroupId);
        ManagerFactory.getSharedContext().getNetworkCallManager().unmuteGroup(mGroupId, new JLResponseManagerListener<SimpleStatusResponse>() {
            @Override
            public void onResponse(SimpleStatusResponse data) {
                Chat storedChat = ChatManager.getInstance().getChatById(mGroupId);
                long muteTime = storedChat != null ? storedChat.muted : 0L;

                if (isAdded()) {
                    // Permanent mute (1) has no alarm. Any other stored value, including 0, is
                    // passed to cancelAlarm.
                    if (muteTime != 1) { // no need to cancel alarm for mute permanently case
                        AlarmUtil.cancelAlarm(getActivity(), muteTime, mGroupId);
                    }
                }

                // Both the fragment's Chat and the stored Chat are reset to 0, but only the stored
                // one is saved and sent to the host, and only if it exists.
                if (mChat != null)
                    mChat.muted = 0L;
                if (chat != null) {
                    chat.muted = 0L;
                    ChatManager.getInstance().updateChat(chat);
                    if (mListener != null) {
                        Bundle bundle = new Bundle();
                        bundle.putInt("fragment_holder", 3);

                        bundle.putInt("action_code", 122);

                        bundle.putSerializable("update_group_setting",
                                chat);

                        mListener.onFragmentInteraction(bundle);
                    }
                }

            }

            @Override
            public void onErrorResponse(VolleyError error) {
                if (isAdded()) {
                    CroutonUtil.showCrouton(getActivity(), getActivity().getString(R.string.cannot_unmute_group));
                }
            }

            @Override
            public SimpleStatusResponse parseResponse(String responseString) {
                return JottContextWrapper.readValue(responseString, SimpleStatusResponse.class);
            }
        });
    }

    /**
     * Runs on every layout pass of the container and saves the group name once the container
     * nearly fills its root view.
     */
    @Override
    public void onGlobalLayout() {
        // Height the root view has beyond the container; the save below only happens while this is
        // under 100 dp.
        int heightDiff = mContainer.getRootView().getHeight() - mContainer.getHeight();

        // The name is sent only when the edited text differs from mGroup.name, e.g. editing "Team"
        // to "Team A" sends "Team A"; after a successful update mGroup.name matches and later
        // passes do nothing. A failed update leaves them different, so the next pass sends again.
        if (isAdded() && getActivity() != null &&
                heightDiff < TextUtil.dpToPixel(100, getActivity()) &&
                mGroup != null &&
                !mGroupName.getText().toString().equals(mGroup.name)) {
            // Layout passes keep arriving while a request is pending, and mGroup.name is not
            // updated until it answers, so this flag keeps a single update request in flight.
            if (!mInUpdating) {
                updateGroup(null, mGroupName.getText().toString());
            }
        }
    }
}
