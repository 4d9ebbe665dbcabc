/*
 * Shows the user's groups in a three-column grid, or three placeholder tiles with a recommendation
 * text when there are none, and keeps that grid in step with search text, contact sync and
 * group-change events. loadData reads every group from GroupManager and picks the mode from their
 * count. It builds the views and a fresh adapter only once the fragment is added. Most later
 * update methods forward to that adapter and do nothing while it is null. Searches run through a
 * Handler-posted runnable that rebuilds mSelectedGroup from participant matches, and the EventBus
 * handlers receive events only between onStart and onStop.
 */
package com.pelvonix.android.jottmessenger.fragment;

import android.app.Activity;
import android.app.Dialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.pelvonix.android.jottmessenger.R;
import com.pelvonix.android.jottmessenger.adapter.NewGroupGridAdapter;
import com.pelvonix.android.jottmessenger.db.ChatManager;
import com.pelvonix.android.jottmessenger.db.GroupManager;
import com.pelvonix.android.jottmessenger.db.GroupParticipantsManager;
import com.pelvonix.android.jottmessenger.eventbus.event.AlarmUpdateMuteEvent;
import com.pelvonix.android.jottmessenger.eventbus.event.CreateGroupBackgroundEvent;
import com.pelvonix.android.jottmessenger.eventbus.event.UpdateGroupBackgroundEvent;
import com.pelvonix.android.jottmessenger.fragment.listeners.FragmentInteractionListener;
import com.pelvonix.android.jottmessenger.model.Chat;
import com.pelvonix.android.jottmessenger.model.ContactsResult;
import com.pelvonix.android.jottmessenger.model.DeviceContact;
import com.pelvonix.android.jottmessenger.model.Group;
import com.pelvonix.android.jottmessenger.model.GroupParticipant;
import com.pelvonix.android.jottmessenger.model.SyncContacsEvent;
import com.pelvonix.android.jottmessenger.model.mqtt.AddGroupMemberMessage;
import com.pelvonix.android.jottmessenger.model.mqtt.ChangeGroupCoverMessage;
import com.pelvonix.android.jottmessenger.model.mqtt.ChangeGroupNameMessage;
import com.pelvonix.android.jottmessenger.model.mqtt.ChangeGroupOwnerMessage;
import com.pelvonix.android.jottmessenger.model.mqtt.DeleteGroupMessage;
import com.pelvonix.android.jottmessenger.model.mqtt.RemoveGroupMemberMessage;
import com.pelvonix.android.jottmessenger.util.ContactsUtil;
import com.pelvonix.android.jottmessenger.util.DialogUtil;
import com.pelvonix.android.jottmessenger.util.TextUtil;
import com.pelvonix.android.jottmessenger.util.UserPrefs;
import com.pelvonix.android.jottmessenger.util.ViewUtil;
import com.ixsatro.android.commonlibrary.base.JLFragment;
import com.ixsatro.android.commonlibrary.views.JLButton;
import com.ixsatro.android.commonlibrary.views.JLTextView;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * new group list layout file and if the current mGroup count > 0 then switch the layout
 */
public class NewGroupEntryFragment extends JLFragment implements TextWatcher, View.OnClickListener {
    /**
     * Host activity cast in onAttach; also handed to every adapter this fragment builds.
     */
    private FragmentInteractionListener mListener;
    private Handler mHandler;
    private RecyclerView mRecyclerView;
    private JLTextView mSyncText;
    private JLTextView mRecommendText;
    private JLButton mSyncButton;
    private NewGroupGridAdapter mAdapter;
    private View mParentView;
    /**
     * Groups currently shown; replaced by the full GroupManager list on load and reset, and
     * rebuilt in place by the search runnable.
     */
    private List<Group> mSelectedGroup = new ArrayList<Group>();
    private LinearLayout mContainer;
    private Dialog progressDialog;
    /**
     * Starts as WITH_GROUP, but loadData overwrites it from the stored group count and
     * syncContacts forces NO_GROUP.
     */
    private Mode mMode = Mode.WITH_GROUP;
    private String mSearchPhase;
    /**
     * Group id to name, used within one search pass so a group is added once even when several of
     * its participants match.
     */
    private HashMap<String, String> mGroups = new HashMap<String, String>();
    /**
     * Clears the previous results, then walks every known participant. For each one whose
     * searchName accepts mSearchPhase and who has a group id, it looks up the group and adds it if
     * found and not yet added. Example: three participants of group A match "jo", so A is added
     * once. An empty or null phrase matches nothing, so the grid ends up empty.
     */
    private final Runnable mSearchRunnable = new Runnable() {
        @Override
        public void run() {
            mSelectedGroup.clear();
            mGroups.clear();
            for (GroupParticipant user : GroupParticipantsManager.getInstance().getGroupParticipant()) {
                Log.d("search", "user:" + user.userName + " search string:" + mSearchPhase + " group name:" + user.groupName);
                if (!TextUtil.isEmptyOrNull(mSearchPhase) && user.searchName(mSearchPhase)) {
                    Log.d("search", "found user:" + user.userName);

                    if (!TextUtil.isEmptyOrNull(user.groupId)) {
                        Group gp = GroupManager.getInstance().getGroup(user.groupId);
                        Log.d("search", "found user group:" + gp);
                        if (gp != null && !mGroups.containsKey(gp.groupId)) {
                            Log.d("search", "add to Result Group+" + gp.name + " user name:" + user.userName);
                            mSelectedGroup.add(gp);
                            mGroups.put(gp.groupId, gp.name);
                        }
                    }
                }
            }

            // The adapter stays null until initViews has run on an added fragment.
            if (mAdapter != null) {
                mAdapter.updateGroup(mSelectedGroup);
            }
        }
    };

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // This makes sure that the container activity has implemented
        // the callback interface. If not, it throws an exception.
        try {
            // A host without the interface fails this cast; the Handler is made here, on the main
            // thread, so posted searches run on the UI thread.
            mListener = (FragmentInteractionListener) activity;
            mHandler = new Handler();
        } catch (ClassCastException e) {
            throw new ClassCastException(getActivity().toString()
                    + " must implement FragmentInteractionListener.Listener");
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (getArguments() != null) {
            // The mode from the "group_entry_fragment" argument is provisional, because loadData
            // on the next line recomputes it from the database.
            mMode = (Mode) getArguments().getSerializable("group_entry_fragment");
            Log.d("zzzz", "the mMode is:" + mMode);
        }
        // Loading here rather than in onCreateView means mParentView exists and the activity is
        // attached when initViews runs.
        loadData();

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mParentView = inflater.inflate(R.layout.fragment_new_group_entry, container, false);

        return mParentView;
    }

    /**
     * True once onCreateView has inflated the layout; callers can check it before touching views.
     */
    public boolean isViewInflated() {
        return mParentView != null;
    }

    /**
     * find all related views needed in the layout file
     */
    private void initViews() {
        // A new progress dialog each time views are built; contact sync shows and cancels it.
        progressDialog = DialogUtil.getProgressDialog(getActivity());

        //1. get all views needed
        mContainer = (LinearLayout) mParentView.findViewById(R.id.new_group_container);
        mRecommendText = (JLTextView) mParentView.findViewById(R.id.new_group_recommend_textView);
        mSyncText = (JLTextView) mParentView.findViewById(R.id.new_group_sync_textView);
        mSyncButton = (JLButton) mParentView.findViewById(R.id.new_group_sync_Button);
        mRecyclerView = (RecyclerView) mParentView.findViewById(R.id.new_group_recyclerView);

        //2. set up all views according to modes
        initViewsBaseOnMode(mMode);
    }

    /**
     * set up views based on WITH_GROUP or NO_GROUP mMode
     *
     * @param mode layout mode to apply
     */
    private void initViewsBaseOnMode(Mode mode) {
        // Both branches paint the container white, hide the sync text and button, and build a new
        // adapter. WITH_GROUP shows only the grid of real groups, while NO_GROUP also shows the
        // recommendation text and fills the grid with placeholders.
        switch (mode) {
            case WITH_GROUP:
                // have mGroup layout
                ViewUtil.setGone(false, mRecyclerView);

                ViewUtil.setGone(true, mRecommendText, mSyncText, mSyncButton);

                mContainer.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.white));
                // The adapter gets the mode too; the CreateGroupBackgroundEvent handler reads it
                // back through mAdapter.getMode() to tell the layouts apart.
                mAdapter = new NewGroupGridAdapter(getActivity(), mSelectedGroup, mListener, mode);
                //set up GridLayoutManager for recycler
                initRecyclerView();
                break;

            case NO_GROUP:
                //no mGroup layout
                ViewUtil.setGone(true, mSyncText, mSyncButton);

                ViewUtil.setGone(false, mRecommendText, mRecyclerView);


                mContainer.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.white));

                // NO_GROUP tiles come from generateGroups, not from the database.
                mAdapter = new NewGroupGridAdapter(getActivity(), generateGroups(), mListener, mode);

                //set up GridLayoutManager for recycler
                initRecyclerView();
                break;
        }
    }

    /**
     * set up GridManager for recycler view
     */
    private void initRecyclerView() {
        // Three columns, so the three NO_GROUP placeholders fill exactly one row.
        GridLayoutManager gridLayoutManager = new GridLayoutManager(getActivity(), 3);
        // Tells RecyclerView that adapter changes do not change its own size, so it need not
        // re-measure itself on each update.
        mRecyclerView.setHasFixedSize(true);

        mRecyclerView.setLayoutManager(gridLayoutManager);
        mRecyclerView.setAdapter(mAdapter);
    }

    /**
     * generate placeholder mGroup list
     *
     * @return three empty groups
     */
    private List<Group> generateGroups() {
        // Default-constructed groups carry no data and serve only as placeholder tiles.
        List<Group> result = new ArrayList<>();
        result.add(new Group());
        result.add(new Group());
        result.add(new Group());
        return result;
    }

    @Override
    public void onPause() {
        super.onPause();
        Log.d("zzzz", "on pause called");
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    public void updateReadGroup(String groupId) {
        if (mAdapter != null) {
            // The adapter marks the group read, then the whole list is redrawn.
            mAdapter.updateReadGroup(groupId);
            mAdapter.notifyDataSetChanged();
        }
    }

    /**
     * go to sql to get the mSelectedGroup menu
     */
    public void loadData() {
        //a. get all groups
        mSelectedGroup = GroupManager.getInstance().getGroups();

        // Example: zero stored groups gives NO_GROUP; one or more gives WITH_GROUP.
        if (mSelectedGroup.size() > 0) {
            //this is a view with mGroup, fill the grid layout with mGroup
            mMode = Mode.WITH_GROUP;
        } else {
            //no groups yet
            mMode = Mode.NO_GROUP;
        }
        Log.d("zzzz", "mSelectedGroup.size()" + mSelectedGroup.size() + "mMode:" + mMode);

        // When called before the fragment is added, only the data and mode change; the views are
        // built on a later call once it is added.
        if (isAdded()) {
            initViews();
        }
    }

    @Override
    public void onClick(View v) {
        //1. sync contacts
        if (v == mSyncButton) {
            // Shown before the background read starts; syncContacts cancels it when the result
            // arrives.
            progressDialog.show();

            // Reads device contacts off the main thread and passes the result to syncContacts from
            // onPostExecute.
            new GetContacts().execute();
        }
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    public class GetContacts extends AsyncTask<Void, Void, Void> {
        private ArrayList<DeviceContact> contacts;
        private ContactsResult result;

        @Override
        protected Void doInBackground(Void... params) {

            // If the fragment is no longer added, result stays null and syncContacts skips posting
            // the contacts event.
            if (NewGroupEntryFragment.this.isAdded()) {
                result = ContactsUtil.getContacts(getActivity(), false);
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {

            // Runs on the main thread, so syncContacts may touch views and the dialog.
            syncContacts(result);
        }
    }

    /**
     * search group based on the search string that user entered
     *
     * @param s search text
     */
    private void searchResult(String s) {
        mSearchPhase = s;
        // The Handler is normally made in onAttach; this covers a search that arrives first.
        if (mHandler == null) {
            mHandler = new Handler();
        }
        // Remove pending runnable just in case.
        mHandler.removeCallbacks(mSearchRunnable);
        // Removing before posting keeps at most one pending search, so several keystrokes before
        // the looper runs collapse into one pass that uses the latest mSearchPhase.
        mHandler.post(mSearchRunnable);
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // Empty text restores the full list instead of searching, since the runnable would
        // otherwise clear the grid.
        if (s.length() > 0) {
            searchResult(s.toString());
        } else {
            mSelectedGroup = GroupManager.getInstance().getGroups();
            mAdapter.updateGroup(mSelectedGroup);
        }
    }

    public void startSearchGroup(CharSequence s) {
        // Same behaviour as onTextChanged, for callers that hold the search text outside a
        // TextWatcher.
        if (s.length() > 0) {
            searchResult(s.toString());
        } else {
            mSelectedGroup = GroupManager.getInstance().getGroups();
            mAdapter.updateGroup(mSelectedGroup);
        }
    }

    public void resetView() {
        // Restores the full group list, but only once the views and adapter exist.
        if (mAdapter != null) {
            mSelectedGroup = GroupManager.getInstance().getGroups();
            mAdapter.updateGroup(mSelectedGroup);
        }
    }

    @Override
    public void afterTextChanged(Editable s) {

    }

    /**
     * if there is sync contact, display progress bar, after finish it, change the layout to the correct layout
     *
     * @param result contacts read from the device
     */
    private void syncContacts(ContactsResult result) {
        // The dialog is shown if needed and cancelled a few lines later in the same call, with the
        // sync flag and mode change done in between.
        if (!progressDialog.isShowing()) {
            progressDialog.show();
        }

        //mark contacts as synced
        UserPrefs.getInstance().setDidSyncContacts();
        // After a sync the layout switches to NO_GROUP whatever groups exist.
        mMode = Mode.NO_GROUP;

        progressDialog.cancel();
        //recreate the adapter and layout
        if (isAdded()) {
            initViewsBaseOnMode(mMode);
        }

        // The contacts event is posted only when a result exists and was not still running in the
        // background.
        if (result != null && !result.runningBackground) {
            EventBus.getDefault().post(new SyncContacsEvent(result.deviceContacts));
        }
    }

    public void updateGroupCount(String chatId) {
        if (mAdapter != null) {
            mAdapter.updateGroupCount(chatId);
        }
    }

    public void updateGroupMute(String groupId, long mute) {
        if (mAdapter != null) {
            mAdapter.updateGroupMute(groupId, mute);
        }
    }

    public void updateGroup(final Group group) {
        if (mAdapter != null && group != null) {
            mAdapter.updateGroup(group);
        }
    }

    public void updateGroupName(final Group group, boolean mutedGroup) {
        if (mAdapter != null && group != null) {
            mAdapter.updateGroupName(group, mutedGroup);
        }
    }

    public void onEvent(AlarmUpdateMuteEvent alarmEvent) {
        // The group is read fresh from GroupManager and its name redrawn with the muted flag
        // false.
        Group g = GroupManager.getInstance().getGroup(alarmEvent.groupId);
        mAdapter.updateGroupName(g, false);
    }

    public void deleteGroup(final String groupId) {
        if (mAdapter != null && !TextUtil.isEmptyOrNull(groupId)) {
            mAdapter.deleteGroup(groupId);
        }
    }

    public Mode getMode() {
        return this.mMode;
    }

    public void onEvent(ChangeGroupCoverMessage msgEvent) {
        Log.d("NewGroupEntry", "Change Group Cover:" + msgEvent.cover);
        // The cover changes, then the group's count is refreshed.
        if (msgEvent != null && mAdapter != null) {
            mAdapter.updateGroupCover(msgEvent.groupId, msgEvent.cover);
            mAdapter.updateGroupCount(msgEvent.groupId);
        }
    }

    /**
     * onEventMainThread is delivered on the main thread; the plain onEvent handlers run on the
     * posting thread.
     */
    public void onEventMainThread(ChangeGroupNameMessage msgEvent) {
        Log.d("NewGroupEntry", "Change Group Name:" + msgEvent.newName);
        if (msgEvent != null && mAdapter != null) {
            mAdapter.updateGroupName(msgEvent.groupId, msgEvent.newName);

            mAdapter.updateGroupCount(msgEvent.groupId);
        }
    }

    public void onEvent(CreateGroupBackgroundEvent msgEvent) {
        if (msgEvent != null) {
            // A first group created while placeholders show needs a full reload to switch layouts.
            // Otherwise it fetches unHandledEventCount chats from ChatManager and adds the group
            // for each chat id; a count of 2 adds two groups. A null adapter falls to the else
            // branch, where every add is skipped.
            if (mAdapter != null && Mode.NO_GROUP.equals(mAdapter.getMode())) {
                loadData();
            } else {
                ArrayList<Chat> chatList = ChatManager.getInstance().getChats(msgEvent.unHandledEventCount);
                for (int i = 0; i < msgEvent.unHandledEventCount; i++) {
                    if (mAdapter != null) {
                        mAdapter.addGroup(GroupManager.getInstance().getGroup(chatList.get(i).chatId));
                    }
                }
            }
        }
    }

    public void onEvent(UpdateGroupBackgroundEvent msgEvent) {
        if (mAdapter != null) {
            // Any non-zero muted value on the matching chat counts as muted when the name is
            // redrawn.
            mAdapter.updateGroupName(GroupManager.getInstance().getGroup(msgEvent.groupId), ChatManager.getInstance().getChatById(msgEvent.groupId).muted != 0);
        }
    }

    public void onEvent(AddGroupMemberMessage msgEvent) {
        // A member was added, so only the group's count is refreshed.
        if (mAdapter != null && !TextUtil.isEmptyOrNull(msgEvent.groupId)) {
            mAdapter.updateGroupCount(msgEvent.groupId);
        }
    }

    public void onEvent(RemoveGroupMemberMessage msgEvent) {
        // A member was removed, so only the group's count is refreshed.
        if (mAdapter != null && !TextUtil.isEmptyOrNull(msgEvent.groupId)) {
            mAdapter.updateGroupCount(msgEvent.groupId);
        }
    }

    public void onEvent(DeleteGroupMessage msgEvent) {
        // A delete only refreshes the group's count here; the tile itself is removed through
        // deleteGroup.
        if (mAdapter != null && !TextUtil.isEmptyOrNull(msgEvent.groupId)) {
            mAdapter.updateGroupCount(msgEvent.groupId);
        }
    }

    public void onEvent(ChangeGroupOwnerMessage msgEvent) {
        // Both the group id and the new owner's uid must be present before the adapter is told.
        if (mAdapter != null && !TextUtil.isEmptyOrNull(msgEvent.groupId) && !TextUtil.isEmptyOrNull(msgEvent.uid)) {
            mAdapter.updateGroupOwner(msgEvent.groupId, msgEvent.uid);
        }
    }

    /**
     * mode of group entry fragment layout file
     */
    public enum Mode {
        /**
         * NO_GROUP shows placeholders with a recommendation; WITH_GROUP shows the stored groups.
         */
        NO_GROUP, WITH_GROUP
    }

    @Override
    public void onStart() {
        super.onStart();
        // Registered with priority 1 and paired with unregister in onStop, so handlers fire only
        // while the fragment is started.
        EventBus.getDefault().register(this, 1);
    }

    @Override
    public void onStop() {
        EventBus.getDefault().unregister(this);
        super.onStop();
    }
}
