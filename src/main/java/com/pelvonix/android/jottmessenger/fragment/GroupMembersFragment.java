/*
 * Shows a group's member list in a RecyclerView and lets the user remove members through a
 * long-press context menu. The group comes either from the arguments set by newInstance or, when
 * none was passed, from a network fetch in initGroupData. In both cases initData must build the
 * adapter before initViews attaches it. The hosting activity must implement
 * FragmentInteractionListener, which receives bundles tagged with fragment_holder 8 and an action
 * code whenever the adapter reports an action or a removal succeeds. The adapter's currentIndex is
 * shared state that tells the menu code which member row was pressed.
 */
package com.pelvonix.android.jottmessenger.fragment;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.android.volley.VolleyError;
import com.pelvonix.android.jottmessenger.R;
import com.pelvonix.android.jottmessenger.adapter.MembersListAdapter;
import com.pelvonix.android.jottmessenger.adapter.listeners.AdapterInteractionListener;
import com.pelvonix.android.jottmessenger.controllers.JottContextWrapper;
import com.pelvonix.android.jottmessenger.controllers.ManagerFactory;
import com.pelvonix.android.jottmessenger.db.GroupManager;
import com.pelvonix.android.jottmessenger.db.GroupParticipantsManager;
import com.pelvonix.android.jottmessenger.fragment.listeners.FragmentInteractionListener;
import com.pelvonix.android.jottmessenger.model.GroupUser;
import com.pelvonix.android.jottmessenger.model.NewGroup;
import com.pelvonix.android.jottmessenger.model.response.SimpleStatusResponse;
import com.pelvonix.android.jottmessenger.util.DialogUtil;
import com.pelvonix.android.jottmessenger.util.UserPrefs;
import com.ixsatro.android.commonlibrary.base.JLFragment;
import com.ixsatro.android.commonlibrary.networks.listeners.JLResponseManagerListener;

/**
 * Implements AdapterInteractionListener so the adapter can pass row actions back here, where they
 * are tagged before being forwarded to the activity.
 */
public class GroupMembersFragment extends JLFragment implements AdapterInteractionListener {
    private String mGroupId;
    /**
     * When true the adapter is built for choosing a new owner, and onCreateContextMenu never
     * offers the remove menu.
     */
    private boolean mChangeOwner;
    /**
     * Null until supplied by the arguments or by the network response; onActivityCreated uses this
     * null check to decide whether to fetch the group.
     */
    private NewGroup mGroup;
    private FragmentInteractionListener mListener;
    private MembersListAdapter mAdapter;
    private RecyclerView mMembers;
    private LinearLayoutManager mLinearLayoutManager;
    /**
     * Created in onAttach, so it already exists when initGroupData shows it from
     * onActivityCreated.
     */
    private Dialog mProgressDialog;

    /**
     * The argument keys must match the ones read back in onCreate; the arguments bundle keeps
     * these values when the fragment is re-created. A null newGroup makes the fragment fetch the
     * group by id instead.
     */
    public static GroupMembersFragment newInstance(String id, NewGroup newGroup, boolean changeOwner) {
        GroupMembersFragment groupMembersFragment = new GroupMembersFragment();
        Bundle args = new Bundle();
        args.putString("group_id_tag", id);
        args.putBoolean("change_group_owner", changeOwner);
        args.putSerializable("new_group", newGroup);
        groupMembersFragment.setArguments(args);
        return groupMembersFragment;
    }

    public GroupMembersFragment() {
        // Required empty public constructor

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mGroupId = getArguments().getString("group_id_tag");
            mChangeOwner = getArguments().getBoolean("change_group_owner");
            mGroup = (NewGroup) getArguments().getSerializable("new_group");
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_group_members, container, false);
        return rootView;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // If the group is already known the list is built right away; otherwise it is built only
        // once the fetch returns.
        if (mGroup != null) {
            initData();
            initViews();
        } else {
            initGroupData();
        }

    }

    private void initGroupData() {
        Log.d("zzzz", "initGroupData() in SettingFragment: groupID" + mGroupId + " group:" + mGroup + " change Owner:" + mChangeOwner);
        // Shown before the request starts; the same dialog is handed to the network call together
        // with the group id.
        mProgressDialog.show();
        ManagerFactory.getSharedContext().getNetworkCallManager().getGroupData(mProgressDialog, mGroupId, new JLResponseManagerListener<NewGroup>() {
            @Override
            public void onResponse(NewGroup data) {
                mGroup = data;
                // The response can arrive after the view is gone, and initViews would then fail on
                // getView(), so only the group is stored in that case.
                if (getView() == null) {
                    return;
                }
                initData();
                initViews();
            }

            @Override
            public void onErrorResponse(VolleyError error) {

            }

            @Override
            public NewGroup parseResponse(String response) {
                Log.d("zzzz", "initData() in SettingFragment:" + response.toString());
                // Turns the raw response body into a NewGroup with the shared JSON reader.
                return JottContextWrapper.readValue(response, NewGroup.class);
            }
        });
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // The activity must implement FragmentInteractionListener; any other host fails here
            // with a ClassCastException.
            mListener = (FragmentInteractionListener) activity;
            mProgressDialog = DialogUtil.getProgressDialog(activity);
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement ReportUserFragment.Listener");
        }
    }

    private void initData() {

        Log.d("zzzz", "initData() in SettingFragment: groupID" + mGroupId + " group:" + mGroup + " change Owner:" + mChangeOwner);
        // Passes this fragment as the adapter's listener, so row actions reach
        // onAdaptertInteraction.
        mAdapter = new MembersListAdapter(getActivity(), mGroupId, mGroup, mChangeOwner, this);
    }

    private void initViews() {
        mMembers = (RecyclerView) getView().findViewById(R.id.group_members_list);
        mLinearLayoutManager = new LinearLayoutManager(getActivity());
        mLinearLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        mMembers.setLayoutManager(mLinearLayoutManager);
        mMembers.setAdapter(mAdapter);
        // Registering the list makes long-presses on its rows call onCreateContextMenu.
        registerForContextMenu(mMembers);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v,
                                    ContextMenu.ContextMenuInfo menuInfo) {
        Log.d("New Arch", "onCreateContextMenu");
        super.onCreateContextMenu(menu, v, menuInfo);
        // The remove menu appears only outside owner-change mode, never for the group owner's own
        // row, and only if the current user owns the group or added the pressed member. Example:
        // with owner A, user A pressing B gets the menu; user C pressing B gets it only if B's
        // addedByYou is true.
        if (!mChangeOwner) {
            // Relies on the adapter having set currentIndex to the pressed row before the menu is
            // built.
            GroupUser mUser = mAdapter.getUser(mAdapter.currentIndex);
            MenuInflater inflater = getActivity().getMenuInflater();
            if (!mUser.userId.equalsIgnoreCase(mGroup.ownerUserId) && (mGroup.ownerUserId.equalsIgnoreCase(UserPrefs.getInstance().getUserId()) || mUser.addedByYou)) {
                inflater.inflate(R.menu.remove_member_menu, menu);
            }

        }

    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Context item selections are offered to every fragment in the activity, so only the
        // visible one acts and the others return false to pass the item on.
        if (getUserVisibleHint()) {
            // Declared final so the callback can compare it with the current user after the
            // request returns.
            final GroupUser mUser = mAdapter.getUser(mAdapter.currentIndex);
            switch (item.getItemId()) {
                case R.id.remove_member:
                    ManagerFactory.getSharedContext().getNetworkCallManager().leaveGroupNew(mGroupId, mUser.userId, new JLResponseManagerListener<SimpleStatusResponse>() {
                        @Override
                        public void onResponse(SimpleStatusResponse data) {
                            // Only a "removed" status changes anything; any other status leaves
                            // the list and the local data as they were.
                            if (data.status.equalsIgnoreCase("removed")) {
                                // The row leaves the adapter first, and the local group and
                                // participant stores are then updated to match.
                                mAdapter.removeUser(mAdapter.currentIndex);
                                mAdapter.notifyDataSetChanged();
                                // If the user removed themselves, the local group is marked as
                                // "left".
                                if (UserPrefs.getInstance().getUser().userId.equalsIgnoreCase(mUser.userId)) {
                                    GroupManager.getInstance().updateGroupStatus(mGroupId, "left");
                                }
                                Log.d("zzzz", "before size:" + GroupParticipantsManager.getInstance().getUsersOfAGroup(mGroupId).size());
                                GroupParticipantsManager.getInstance().removeUser(mGroupId,mUser.userId);
                                Log.d("zzzz", "after size:" + GroupParticipantsManager.getInstance().getUsersOfAGroup(mGroupId).size());
                                // Reports the removal to the activity with the same
                                // fragment_holder 8 and action_code 121 pair that finish_fragment
                                // uses.
                                if (mListener != null) {
                                    Bundle mBundle = new Bundle();
                                    mBundle.putInt("fragment_holder", 8);
                                    mBundle.putInt("action_code", 121);
                                    mListener.onFragmentInteraction(mBundle);
                                }
                            }
                        }

                        @Override
                        public void onErrorResponse(VolleyError error) {
                        }

                        @Override
                        public SimpleStatusResponse parseResponse(String response) {
                            Log.d("jjjj", "leaveGroupNew:" + response);
                            return JottContextWrapper.readValue(response, SimpleStatusResponse.class);
                        }
                    });
                    // Returning true ends the dispatch of this menu item.
                    return true;
                default:
                    return super.onContextItemSelected(item);

            }
        }
        return false;
    }

    @Override
    public void onAdaptertInteraction(Bundle bundle) {
        if (bundle != null && mListener != null) {
            if (bundle.getString("action").equals("finish_fragment")) {
                bundle.putInt("fragment_holder", 8);
                bundle.putInt("action_code", 121);
                mListener.onFragmentInteraction(bundle);
            } else if (bundle.getString("action").equals("chat")) {
                bundle.putInt("fragment_holder", 8);
                bundle.putInt("action_code", 144);
                mListener.onFragmentInteraction(bundle);
            } else if (bundle.getString("action").equals("view_profile")) {
                bundle.putInt("fragment_holder", 8);
                bundle.putInt("action_code", 110);
                mListener.onFragmentInteraction(bundle);
            }
        }
    }

}
