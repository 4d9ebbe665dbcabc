/*
 * Lets the user pick members for a new or existing group chat from app users (listed from contacts
 * or found by search), a horizontal strip of recent one-to-one chat partners, and device contacts.
 * Picks are kept in selectedUsers and selectedContacts and shown as chips in a FlowLayout whose
 * last child is the search field. onUserSelected toggles an item and keeps the lists, both
 * adapters and the chips in step; deleting a chip or backspacing in an empty search field also
 * goes through it. Typing reloads users or filters device contacts, depending on the adapter's
 * mode. Changes reach the host activity as Bundles through FragmentInteractionListener, and
 * addMembers posts the chosen user ids for the chat and reports the users the server added.
 */
package com.pelvonix.android.jottmessenger.fragment;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.KeyListener;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import com.android.volley.VolleyError;
import com.pelvonix.android.jottmessenger.R;
import com.pelvonix.android.jottmessenger.adapter.CreateGroupRecentListAdapter;
import com.pelvonix.android.jottmessenger.adapter.NewCreateGroupRecyclerViewAdapter;
import com.pelvonix.android.jottmessenger.adapter.listeners.AdapterInteractionListener;
import com.pelvonix.android.jottmessenger.controllers.JottContextWrapper;
import com.pelvonix.android.jottmessenger.controllers.ManagerFactory;
import com.pelvonix.android.jottmessenger.db.DeviceContactManager;
import com.pelvonix.android.jottmessenger.db.MessageManager;
import com.pelvonix.android.jottmessenger.db.UserManager;
import com.pelvonix.android.jottmessenger.fragment.listeners.FragmentInteractionListener;
import com.pelvonix.android.jottmessenger.model.Chat;
import com.pelvonix.android.jottmessenger.model.DeviceContact;
import com.pelvonix.android.jottmessenger.model.Message;
import com.pelvonix.android.jottmessenger.model.User;
import com.pelvonix.android.jottmessenger.model.response.AddUsersToAGroupResponse;
import com.pelvonix.android.jottmessenger.util.CroutonUtil;
import com.pelvonix.android.jottmessenger.util.DialogUtil;
import com.pelvonix.android.jottmessenger.util.TextUtil;
import com.pelvonix.android.jottmessenger.util.UserPrefs;
import com.pelvonix.android.jottmessenger.view.DividerItemDecoration;
import com.ixsatro.android.commonlibrary.base.JLFragment;
import com.ixsatro.android.commonlibrary.networks.listeners.JLResponseManagerListener;
import com.ixsatro.android.commonlibrary.views.FlowLayout;
import com.ixsatro.android.commonlibrary.views.JLEditText;
import com.ixsatro.android.commonlibrary.views.JLTextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class NewCreateGroupFragment extends JLFragment implements TextWatcher, View.OnClickListener, NewCreateGroupRecyclerViewAdapter.Listener, AdapterInteractionListener {

    /**
     * Main vertical list; its mode decides whether typed text searches app users or filters device
     * contacts.
     */
    private NewCreateGroupRecyclerViewAdapter adapter;
    private CreateGroupRecentListAdapter mRecentAdapter;
    public static final String KEY_CHAT = "keyChat";
    public static final String KEY_EXISTING_USERS = "existing_users";
    private FragmentInteractionListener mListener;
    private Chat chat;
    /**
     * Holds real picks plus blank placeholder User objects added in onActivityCreated for the
     * group's existing members, so the size feeds the member count and the 300 limit.
     */
    private ArrayList<User> selectedUsers = new ArrayList<>();
    private ArrayList<DeviceContact> selectedContacts = new ArrayList<>();
    private FlowLayout mFlowLayout;
    private RecyclerView mRecyclerView, mRecentRecyclerView;
    private ScrollView mScrollView;
    private LinearLayout mRecentContainer;
    private ImageView mCancelOrNext;
    /**
     * Full device contact list, loaded off the UI thread by GetContacts; getDeviceContacts points
     * this field at a new list rather than filling the old one.
     */
    private ArrayList<DeviceContact> deviceContacts = new ArrayList<>();

    /**
     * Reused result list for contact searches; it is cleared at the start of each search, so the
     * adapter's copy changes with it.
     */
    private ArrayList<DeviceContact> searchedContacts = new ArrayList<>();
    private JLTextView mNoContactText;
    private LinearLayout mSyncContactView;
    private JLTextView mSyncContactButton;

    private Dialog mProgressDialog;

    /**
     * Packs the chat (null when creating a new group) and the count of users already in it into
     * the arguments read in onActivityCreated.
     */
    public static NewCreateGroupFragment getInstance(Chat chat, int existingUsers) {

        NewCreateGroupFragment fragment = new NewCreateGroupFragment();
        Bundle bundle = new Bundle();
        bundle.putSerializable(KEY_CHAT, chat);
        bundle.putInt(KEY_EXISTING_USERS, existingUsers);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.new_fragment_create_group, container, false);
    }

    public ArrayList<User> getSelectedUsers() {
        return selectedUsers;
    }

    public ArrayList<DeviceContact> getSelectedContacts() {
        return selectedContacts;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Both adapters must exist before initViews, because initViews calls getUsers, which hands
        // its result to adapter.add through setUsers.
        adapter = new NewCreateGroupRecyclerViewAdapter(getActivity(), true);
        adapter.setListener(this);

        mRecentAdapter = new CreateGroupRecentListAdapter(getActivity(), this, true);

        initViews();

        LinearLayoutManager mLayoutManager = new LinearLayoutManager(getActivity());
        mLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        mRecyclerView.setLayoutManager(mLayoutManager);
        mRecyclerView.addItemDecoration(new DividerItemDecoration(getActivity()));
        mRecyclerView.setAdapter(adapter);
        mRecyclerView.setHasFixedSize(true);


        LinearLayoutManager recentLayoutManager = new LinearLayoutManager(getActivity());
        recentLayoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        mRecentRecyclerView.setLayoutManager(recentLayoutManager);
        mRecentRecyclerView.setAdapter(mRecentAdapter);
        mRecentRecyclerView.setHasFixedSize(true);


        if (getArguments() != null) {

            chat = (Chat) getArguments().getSerializable(
                    KEY_CHAT);
            // Adds existingUsers minus one blank users, so with existingUsers 5 there are 4
            // placeholders and updateSelectedUser reports 4 + 0 + 1 = 5 before anything is picked;
            // with 1 or less the loop adds none.
            for (int i = 0; i < Integer.valueOf(getArguments().getInt(KEY_EXISTING_USERS)) - 1; i++)
                selectedUsers.add(new User());
        }

        // Reloads the list now that chat is known; the call inside initViews ran while chat was
        // still null and took the no-chat branch.
        getUsers(null);

        // Runs after the placeholders are in selectedUsers, since the recent strip marks each user
        // as selected by checking that list.
        setRecentUsers();
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.d("NewCreateGroupFragment", "onResume");
        // Reports the current member count to the host every time the fragment comes back on
        // screen.
        updateSelectedUser();
    }

    /**
     * Needs getView(), so it only works after onCreateView has inflated the layout.
     */
    private void initViews() {
        mProgressDialog = DialogUtil.getProgressDialog(getActivity());
        mFlowLayout = (FlowLayout) getView().findViewById(R.id.create_group_flow_layout);
        mCancelOrNext = (ImageView) getView().findViewById(R.id.next_or_cancel);
        mRecyclerView = (RecyclerView) getView().findViewById(R.id.create_group_recyclerView);
        mRecentRecyclerView = (RecyclerView) getView().findViewById(R.id.create_group_recent_recyclerView);
        mSyncContactView = (LinearLayout) getView().findViewById(R.id.create_group_sync_contact);
        mSyncContactButton = (JLTextView) getView().findViewById(R.id.btn_sync_contacts);
        mNoContactText = (JLTextView) getView().findViewById(R.id.text_msg);
        mRecentContainer = (LinearLayout) getView().findViewById(R.id.create_group_recent_container);
        // chat is still null here, so this loads all contact users without the group-member
        // reordering.
        getUsers(null);
        mSyncContactView.setVisibility(View.GONE);
        mRecyclerView.setVisibility(View.VISIBLE);


        mScrollView = (ScrollView) getView().findViewById(R.id.scrollable_container);
        // The first search field is added while the FlowLayout is empty, which makes addEditText
        // give it the search hint.
        addEditText();
        setHintText();
        setFlowLayoutVerticalGravity();

        // A tap on empty space in the flow layout moves focus to its last child, the search field.
        mFlowLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                //Focus on the last edit text
                mFlowLayout.getChildAt(mFlowLayout.getChildCount() - 1).requestFocus();

            }
        });
    }


    /**
     * Runs on every edit of the search field; a non-empty query searches users in ADD_FRIENDS
     * mode, otherwise it is lowercased and matched against device contacts.
     */
    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
 /* Search goes here*/
        if (s.length() > 0) {
            if (adapter.getMode() == NewCreateGroupRecyclerViewAdapter.Mode.ADD_FRIENDS) {
                getUsers(s.toString());

            } else {
                getSearchDeviceContacts(s.toString().toLowerCase());

            }
        } else {

            if (adapter.getMode() == NewCreateGroupRecyclerViewAdapter.Mode.ADD_FRIENDS) {

                getUsers(null);

                // The hint is restored only when nothing is picked, since setHintText only acts
                // when the search field is the sole child.
                if ((selectedUsers == null || selectedUsers.size() == 0)
                        && (selectedContacts == null || selectedContacts.size() == 0)) {

                    setHintText();
                }

            } else {

                // Clearing the query in contact mode shows the full device contact list again.
                adapter.setContacts(deviceContacts, null);
            }


        }
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void afterTextChanged(Editable s) {

    }

    /**
     * With addView true it swaps the search field for a chip plus a fresh search field; with false
     * it removes every chip whose tag equals the given user and refocuses the search field.
     */
    private void modifyFlowLayout(final boolean addView, final Object user) {

        if (addView) {
            // The search field is taken off so the new chip lands before it; a new one is appended
            // right after.
            if (mFlowLayout.getChildCount() > 0) //Remove the last text view (to close cursor)
                mFlowLayout.removeViewAt(mFlowLayout.getChildCount() - 1);

            addTextView(user);
            addEditText();

            // Reloading the list lets setUsers refresh each user's selected flag against
            // selectedUsers.
            getUsers(null);

            clearSearchText();
            setFlowLayoutVerticalGravity();
        } else {
            //Find User

            for (int i = 0; i < mFlowLayout.getChildCount(); i++) {
                // Only chips carry a tag; the search field has none, so it is never removed here.
                if (mFlowLayout.getChildAt(i).getTag() != null) {
                    if (mFlowLayout.getChildAt(i).getTag().equals(user)) {
                        mFlowLayout.removeViewAt(i);


                        getUsers(null);

                    }
                }
            }
            clearSearchText();
            setHintText();
            setFlowLayoutVerticalGravity();

            // After removal the last child is the search field again, so focus returns to it.
            mFlowLayout.getChildAt(mFlowLayout.getChildCount() - 1).requestFocus();
        }
    }

    /**
     * Pins the chips to the top once they grow taller than the scroll view, otherwise centres them
     * vertically; with one child it always centres.
     */
    private void setFlowLayoutVerticalGravity() {
        //Top if there are multiple lines and centered vertically if there aren't
        int childCnt = mFlowLayout.getChildCount();
        int currentHeight = mFlowLayout.getHeight();
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        if (childCnt > 1 && currentHeight > mScrollView.getHeight()) { //Multiple lines present
            params.gravity = Gravity.TOP;
            mFlowLayout.setLayoutParams(params);
        } else {
            params.gravity = Gravity.CENTER_VERTICAL;
            mFlowLayout.setLayoutParams(params);
        }
    }



    /* Helper Methods for Dynamic Flow Layout */

    private void setHintText() {
        // A count of one means only the search field is left, so there is room for the hint.
        int count = mFlowLayout.getChildCount();
        if (count == 1) {
            JLEditText editText = (JLEditText) mFlowLayout.getChildAt(count - 1);
            if (editText.getText() == null || editText.getText().length() == 0)
                editText.setHint(getString(R.string.group_search_name)); //When the search bar is empty
        }
    }

    /**
     * Assumes the last child is the search field; setText("") fires onTextChanged with an empty
     * string, which resets the list.
     */
    private void clearSearchText() {
        EditText editText = (EditText) mFlowLayout.getChildAt(mFlowLayout.getChildCount() - 1);
        if (editText.getText() != null && editText.getText().length() > 0)
            editText.setText("");
    }

    /**
     * Builds a chip: an edit text showing the user's or contact's name, tagged with that object so
     * it can be found and removed later.
     */
    private void addTextView(final Object user) {
        final JLEditText textView = new JLEditText(getActivity());
        FlowLayout.LayoutParams params = new FlowLayout.LayoutParams(FlowLayout.LayoutParams.WRAP_CONTENT,
                FlowLayout.LayoutParams.WRAP_CONTENT);

        // Negative vertical margins and padding pull the chips closer together; the padding is
        // then reset to 5dp on each side.
        params.setMargins(0, -10, 0, -10);
        textView.setLayoutParams(params);

        textView.setPadding(0, -10, 0, -10);

        // The search field has just been removed, so the comma goes onto the previous chip.
        appendCommaToSearchTextView();
        if (user instanceof DeviceContact) {
            textView.setText(((DeviceContact) user).name);
        } else if (user instanceof User) {
            textView.setText(((User) user).name);
        }
        textView.setFont("fonts/ProximaNova-Regular.otf");
        textView.setBackground(null);
        textView.setCursorVisible(false);
        textView.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
        textView.setTextColor(ContextCompat.getColor(getActivity(), R.color.white));
        final int padding = (int) TextUtil.dpToPixel(5, getActivity());
        textView.setImeActionLabel(getActivity().getString(R.string.delete), 0);
        textView.setPadding(padding, padding, padding, padding);
        // A focused chip turns into a white bubble with purple text and opens the keyboard so the
        // delete key can reach it; losing focus restores the plain white text.
        textView.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {

                if (hasFocus) {
                    textView.setBackgroundResource(R.drawable.bg_white_bubble);
                    textView.setPadding(padding, padding, padding, padding);
                    textView.setTextColor(getResources().getColor(R.color.text_light_purple));

                    InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.showSoftInput(textView, InputMethodManager.SHOW_IMPLICIT);

                } else {
                    textView.setBackground(null);
                    textView.setTextColor(ContextCompat.getColor(getActivity(), R.color.white));
                }
            }
        });
        textView.setKeyListener(new KeyListener() {
            @Override
            public int getInputType() {
                return 0;
            }

            @Override
            public boolean onKeyDown(View view, Editable text, int keyCode, KeyEvent event) {
                return false;
            }

            @Override
            public boolean onKeyUp(View view, Editable text, int keyCode, KeyEvent event) {
                boolean ret = false;

                // Delete on a focused chip clears the selection in both adapters and then calls
                // onUserSelected, which finds the object already picked and removes it; returning
                // true consumes the key.
                if (keyCode == KeyEvent.KEYCODE_DEL && event.getKeyCode() == KeyEvent.KEYCODE_DEL) {

                    adapter.unSelectUser(user);
                    mRecentAdapter.unSelectUser(user);
                    onUserSelected(user); //Toggles the user off the selection
                    ret = true;

                }
                return ret;
            }

            @Override
            public boolean onKeyOther(View view, Editable text, KeyEvent event) {
                return false;
            }

            @Override
            public void clearMetaKeyState(View view, Editable content, int states) {

            }
        });
        // The tag is the lookup key modifyFlowLayout and the search field's backspace handler use
        // to get back the picked object.
        textView.setTag(user);

        mFlowLayout.addView(textView);

    }


    /**
     * Creates the search field and appends it as the last child; this fragment is its TextWatcher,
     * so every edit reaches onTextChanged.
     */
    private void addEditText() {

        final JLEditText editText = new JLEditText(getActivity());
        FlowLayout.LayoutParams params = new FlowLayout.LayoutParams(FlowLayout.LayoutParams.WRAP_CONTENT,
                FlowLayout.LayoutParams.WRAP_CONTENT);

        params.setMargins(0, -10, 0, -10);
        editText.setLayoutParams(params);

        editText.setBackgroundResource(0);
        editText.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
        editText.requestFocus();
        editText.setImeOptions(EditorInfo.IME_ACTION_DONE);

        editText.addTextChangedListener(this);
        editText.setTextColor(ContextCompat.getColor(getActivity(), R.color.white));
        editText.setCursorVisible(true);

        editText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                editText.setCursorVisible(true);
            }
        });

        // if it's the first view, add hint as its search text view
        int childCnt = mFlowLayout.getChildCount();
        // Only a field that starts an empty layout gets the search hint; later ones get a hint of
        // four spaces.
        editText.setHint(childCnt == 0 ? getString(R.string.group_search_name) : "    ");
        editText.setHintTextColor(ContextCompat.getColor(getActivity(), R.color.white_50));
        TextUtil.setCursorDrawableColor(editText, ContextCompat.getColor(getActivity(), R.color.white));

        // The chip just added is the last child at this point, so it gets its trailing comma
        // before the search field follows it.
        appendCommaToSearchTextView();

        editText.setKeyListener(new KeyListener() {
            @Override
            public int getInputType() {
                return InputType.TYPE_CLASS_TEXT;
            }

            @Override
            public boolean onKeyDown(View view, Editable text, int keyCode, KeyEvent event) {
                return false;
            }

            @Override
            public boolean onKeyUp(View view, Editable text, int keyCode, KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_DEL && event.getKeyCode() == KeyEvent.KEYCODE_DEL) {
                    // Backspace in an empty search field with at least one chip before it toggles
                    // off the chip just before the field, using that chip's tag.
                    if (text == null || text.length() <= 0) {
                        int childCnt = mFlowLayout.getChildCount();
                        EditText lastChild = (EditText) mFlowLayout.getChildAt(childCnt - 1);
                        if (childCnt > 1 && lastChild.getText() != null && lastChild.getText().length() == 0) {
                            EditText prevChild = (EditText) mFlowLayout.getChildAt(childCnt - 2);
                            Object user = prevChild.getTag();
                            if (user != null) {
                                adapter.unSelectUser(user);
                                mRecentAdapter.unSelectUser(user);
                                onUserSelected(user);
                            }
                        }
                    }
                }
                // Returns false so the key still gets its normal handling.
                return false;
            }

            @Override
            public boolean onKeyOther(View view, Editable text, KeyEvent event) {
                return false;
            }

            @Override
            public void clearMetaKeyState(View view, Editable content, int states) {

            }
        });

        mFlowLayout.addView(editText);

    }

    /**
     * Adds a trailing comma to the last child's text unless it is empty or already ends in one, so
     * a name like "Ana" becomes "Ana," once and only once.
     */
    private void appendCommaToSearchTextView() {
        //If the last view is the search text view, modify its text
        int childCnt = mFlowLayout.getChildCount();
        if (childCnt > 0) {
            EditText lastChild = (EditText) mFlowLayout.getChildAt(childCnt - 1);
            String lastText = lastChild.getText().toString();

            if (lastText != null && lastText.length() > 0) {
                if (lastText.charAt(lastText.length() - 1) != ',') {
                    lastChild.setText(lastText + ",");
                }
            }
        }
    }

    /**
     * Does nothing until both adapters exist, so callers before onActivityCreated are safe to
     * ignore.
     */
    private void modifyAdapters(final boolean show, User user) {
        if (mRecentAdapter != null && adapter != null) {
            if (show) {
                mRecentAdapter.selectUser(user);
                adapter.selectUser(user);
            } else {
                mRecentAdapter.unSelectUser(user);
                adapter.unSelectUser(user);
            }
        }

    }

    /*This method is called on click, in the adapter*/
    @Override
    public void onUserSelected(Object O) {
        // Toggles an item: a User already in selectedUsers (matched by non-null userId) or a
        // DeviceContact already in selectedContacts (matched by recordId) is removed; anything
        // else is added unless the 300 limit is reached; the count is then sent to the host.
        if (O instanceof User) {
            User user = (User) O;
            boolean bRemove = false;
            // Placeholders are skipped by the userId null check, and break ends the loop right
            // after the remove, so the list is not iterated further once changed.
            for (User _user : selectedUsers) {

                if (_user.userId != null) {
                    if (_user.userId.equals(user.userId)) {
                        selectedUsers.remove(_user); //Remove from the selected users array
                        bRemove = true;
                        modifyAdapters(false, user);
                        modifyFlowLayout(!bRemove, _user); //Remove from FlowLayout
                        break;
                    }

                }

            }

            if (!bRemove) {
                // Placeholders count toward the limit, so with 10 existing members and 290 picks
                // the next pick is refused and unticked in both adapters.
                if (selectedUsers.size() + selectedContacts.size() >= 300) {
                    CroutonUtil.showCrouton(getActivity(), getActivity().getString(R.string.group_number_too_many_erro));
                    adapter.unSelectUser(user);
                    mRecentAdapter.unSelectUser(user);
                    return;
                }
                modifyFlowLayout(!bRemove, user);
                modifyAdapters(true, user);

                selectedUsers.add(user);

            } else {

                updateSelectedUser();
                return;
            }
        } else {


            // Every non-User is treated as a DeviceContact; unlike users, contacts do not go
            // through modifyAdapters.
            DeviceContact user = (DeviceContact) O;
            boolean bRemove = false;
            for (DeviceContact _user : selectedContacts) {
                // A contact found in the list is removed, its chip dropped and the count reported
                // before returning.
                if (_user.recordId.equals(user.recordId)) {

                    selectedContacts.remove(_user); //Remove from the selected users array
                    bRemove = true;

                    modifyFlowLayout(!bRemove, _user); //Remove from FlowLayout
                    updateSelectedUser();
                    return;

                }

            }


            if (!bRemove) {

                // Same combined limit as for users, counting users, placeholders and contacts
                // together.
                if (selectedUsers.size() + selectedContacts.size() >= 300) {
                    CroutonUtil.showCrouton(getActivity(), getActivity().getString(R.string.group_number_too_many_erro));
                    adapter.unSelectUser(user);
                    mRecentAdapter.unSelectUser(user);
                    return;
                }
                modifyFlowLayout(!bRemove, user);
                selectedContacts.add(user);

            } else {

                updateSelectedUser();
                return;
            }
        }

        Log.d("NewCreateGroupFragment", "onUserSelected User:" + selectedUsers.size());
        Log.d("NewCreateGroupFragment", "onUserSelected Contact:" + selectedContacts.size());

        // Reached only after an add; every removal path reports and returns earlier.
        updateSelectedUser();
    }

    /**
     * Sends the count of picks plus one for the creator, as a string, to the host under action
     * code 109.
     */
    private void updateSelectedUser() {
        if (mListener != null) {
            Bundle bundle = new Bundle();
            bundle.putInt("fragment_holder", 6);
            bundle.putInt("action_code", 109);
            bundle.putString("update_selected_user_count", Integer.toString(selectedUsers.size() + selectedContacts.size() + 1));
            //1 correspond to the creator itselft
            mListener.onFragmentInteraction(bundle);
        }
    }

    /**
     * Asks the host to leave the creation flow, with action code 189.
     */
    private void cancelCreation() {
        if (mListener != null) {
            Bundle bundle = new Bundle();
            bundle.putInt("fragment_holder", 6);
            bundle.putInt("action_code", 189);
            mListener.onFragmentInteraction(bundle);
        }
    }


    /**
     * Asks the host to move on to the next step, with action code 190; the arrow set in setUsers
     * calls it.
     */
    private void goToNextStep() {
        if (mListener != null) {
            Bundle bundle = new Bundle();
            bundle.putInt("fragment_holder", 6);
            bundle.putInt("action_code", 190);
            mListener.onFragmentInteraction(bundle);
        }
    }

    /**
     * Forwards a profile tap from the list adapter to the host along with the user, with action
     * code 110.
     */
    @Override
    public void onUserProfileClicked(User user) {
        if (mListener != null) {
            Bundle bundle = new Bundle();
            bundle.putInt("fragment_holder", 6);
            bundle.putInt("action_code", 110);
            bundle.putSerializable("view_user_profile", user);
            mListener.onFragmentInteraction(bundle);
        }
    }


    /**
     * Returns the entries ordered by count, highest first, in a LinkedHashMap so the order
     * survives; {a=3, b=5, c=1} becomes b, a, c, and equal counts keep their input order because
     * the sort is stable.
     */
    private static Map<String, Integer> sortUserTable(Map<String, Integer> unsortMap) {

        // Convert Map to List
        List<Map.Entry<String, Integer>> list =
                new LinkedList<Map.Entry<String, Integer>>(unsortMap.entrySet());

        // Sort list with comparator, to compare the Map values
        Collections.sort(list, new Comparator<Map.Entry<String, Integer>>() {
            public int compare(Map.Entry<String, Integer> o1,
                               Map.Entry<String, Integer> o2) {
                // Comparing o2 to o1 gives descending order.
                return (o2.getValue()).compareTo(o1.getValue());
            }
        });

        // Convert sorted map back to a Map
        Map<String, Integer> sortedMap = new LinkedHashMap<String, Integer>();
        for (Iterator<Map.Entry<String, Integer>> it = list.iterator(); it.hasNext(); ) {
            Map.Entry<String, Integer> entry = it.next();
            sortedMap.put(entry.getKey(), entry.getValue());
        }
        return sortedMap;
    }


    /**
     * Builds the recent strip from getMessagesSince(20): counts messages per one-to-one partner,
     * sorts partners by count and keeps the first eligible ones.
     */
    private void setRecentUsers() {
        /*Sort the one-to-one chat partners by the number of recent messages exchanged*/
        List<Message> messages = MessageManager.getInstance().getMessagesSince(20);
        HashMap<String, Integer> userCountertable = new HashMap<String, Integer>();
        HashMap<String, User> userTable = new HashMap<String, User>();

        Log.d("GetRecentUsers", "messages:" + messages.size());
        for (Message message : messages) {
            // Messages with a groupId belong to group chats and do not count toward any partner.
            if (!TextUtils.isEmpty(message.groupId))
                continue;
            String userId;
            // The partner is the receiver when the current user sent the message, else the sender;
            // the id match ignores case.
            if (UserPrefs.getInstance().getUser().userId.equalsIgnoreCase(message.senderUserId)) {
                userId = message.receiverUserId;
            } else {

                userId = message.senderUserId;
            }

            // Each partner is loaded from UserManager once, on first sight; later messages only
            // raise the count.
            User user = userTable.get(userId);
            if (user != null) {

                userCountertable.put(userId, userCountertable.get(userId) + 1);
                Log.d("GetRecentUsers", "increase user counter:" + user.getProperName() + " " + String.valueOf(userCountertable.get(userId)));
            } else {

                user = UserManager.getInstance().getUserByIdWithAll(userId);
                userTable.put(userId, user);
                userCountertable.put(userId, 1);
            }
        }

        Log.d("GetRecentUsers", "users:" + userCountertable.size());

        // The cast holds because sortUserTable returns a LinkedHashMap, a subclass of HashMap,
        // which keeps the sorted order.
        userCountertable = (HashMap<String, Integer>) sortUserTable(userCountertable);


        // Convert Map to List
        List<Map.Entry<String, Integer>> list =
                new LinkedList<Map.Entry<String, Integer>>(userCountertable.entrySet());


        List<User> users = new ArrayList<>();
        int counter = 0;
        for (Iterator<Map.Entry<String, Integer>> it = list.iterator(); it.hasNext(); ) {
            Map.Entry<String, Integer> entry = it.next();
            User item = userTable.get(entry.getKey());
            if (item == null)
                continue;

            // Marks users that are already picked so the strip shows them ticked.
            if (selectedUsers.contains(item))
                item.selected = true;
            else
                item.selected = false;

            // The check comes before the add, so counter values 0 through 20 are accepted and the
            // strip holds at most 21 users.
            if (counter > 20) {
                break;
            } else {
                // Contacts are always listed; a non-contact is listed only when both it and the
                // current user have confirmed == 1 and share a schoolId, and the first non-contact
                // that fails this ends the list.
                if (item.isUserContact) {
                    users.add(item);
                    counter++;
                } else {
                    if (UserPrefs.getInstance().getUser().confirmed == 1 && item.confirmed == 1 && UserPrefs.getInstance().getUserSchool().schoolId.equals(item.schoolId)) {
                        users.add(item);
                        counter++;
                    } else {
                        break;
                    }
                }
            }

        }


        // The whole recent section is hidden when no partner qualifies.
        if (users.size() == 0) {
            mRecentContainer.setVisibility(View.GONE);
            mRecentRecyclerView.setVisibility(View.GONE);

        } else {
            mRecentContainer.setVisibility(View.VISIBLE);
            mRecentRecyclerView.setVisibility(View.VISIBLE);
            mRecentAdapter.setUser(users);
        }
    }


    /**
     * Sets each user's selected flag from selectedUsers, hands the list to the adapter and
     * switches the top-right button to the next arrow, which calls goToNextStep.
     */
    private void setUsers(ArrayList<User> users, String name) {
        Log.d("kkkk", "NewCreateGroupFragment setUsers(ArrayList<User> users, String name)" + users.size());
        if (users != null && users.size() > 0) {

            for (User item : users) {

                if (selectedUsers.contains(item))
                    item.selected = true;
                else
                    item.selected = false;
            }

            adapter.add(users);
            mRecyclerView.setVisibility(View.VISIBLE);
        } else {


            // An empty result is passed along with the query name so the adapter gets the text
            // that found nothing.
            adapter.add(users, name);

            mRecyclerView.setVisibility(View.VISIBLE);

        }
        // The arrow and its listener are set again on every list load, so the button always leads
        // to the next step once a list is shown.
        mCancelOrNext.setImageResource(R.drawable.next_arrow);
        mCancelOrNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                goToNextStep();
            }
        });


    }

    /**
     * The host activity has to implement FragmentInteractionListener; any other host gets a
     * ClassCastException here.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            mListener = (FragmentInteractionListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement CreateGroupFragment.Listener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // After detach every report is skipped, since each one checks mListener for null first.
        mListener = null;
    }

    /**
     * With no query it lists contact users, scoped to the chat when there is one; with a query it
     * searches users from the user's school and contacts; the result goes to setUsers and its size
     * is returned.
     */
    private int getUsers(String name) {
        ArrayList<User> users;

        if (name == null) {
            if (chat == null) {
                users = UserManager.getInstance().getUsersFromContacts();
            } else {
                users = UserManager.getInstance().getUsersFromContacts(chat.chatId);
                //Move already in the group at the bottom of the list
                if (chat.users != null) {
                    // Chat members found in the list are moved to its end and flagged
                    // alreadyInGroup, so [A, B, C] with member A becomes [B, C, A]; the chat's own
                    // User object is the one put back.
                    for (int i = 0; i < chat.users.size(); i++) {
                        if (users.contains(chat.users.get(i))) {
                            users.remove(chat.users.get(i));
                            chat.users.get(i).alreadyInGroup = true;
                            users.add(chat.users.get(i));
                        }
                    }
                }

            }
        } else {
            if (chat == null) {

                users = UserManager.getInstance().searchUsersFromMySchoolAndContacts(name);
            } else {
                users = UserManager.getInstance().searchUsersFromMySchoolAndContacts(name, chat.chatId);
            }
        }
        // users must not be null, since setUsers logs its size before checking.
        setUsers(users, name);
        return users.size();
    }

    /**
     * Expects a lowercased query; keeps device contacts with a non-empty name that contains it, so
     * "an" matches "Dana", and ticks those whose recordId is among the picked contacts.
     */
    private void getSearchDeviceContacts(String name) {
        searchedContacts.clear();


        ArrayList<String> selectedRecordId = new ArrayList<>();
        // Collects picked record ids first, skipping null entries, so each contact needs only one
        // contains check.
        for (int i = 0; i < selectedContacts.size(); i++) {
            if (selectedContacts.get(i) != null) {

                selectedRecordId.add(selectedContacts.get(i).recordId);
            }
        }
        for (int i = 0; i < deviceContacts.size(); i++) {


            if (!TextUtil.isEmptyOrNull(deviceContacts.get(i).name)) {
                if (deviceContacts.get(i).name.toLowerCase().contains(name)) {
                    if (selectedRecordId.contains(deviceContacts.get(i).recordId)) {
                        deviceContacts.get(i).selected = true;

                    } else {
                        deviceContacts.get(i).selected = false;

                    }
                    searchedContacts.add(deviceContacts.get(i));
                }
            }


        }

        adapter.setContacts(searchedContacts, name);

    }

    /**
     * Runs on the background thread of GetContacts.
     */
    private void getDeviceContacts() {
        deviceContacts.clear();
        deviceContacts = DeviceContactManager.getInstance().getDeviceContacts();

    }


    /*REST API*/
    public void addMembers() {
        ArrayList<String> userIds = new ArrayList<String>();

        // Only users with a userId are sent.
        for (User user : getSelectedUsers()) {
            if (user.userId != null) {
                userIds.add(user.userId);
            }
        }

        // chat must be non-null here, since its chatId names the group the users are added to.
        ManagerFactory.getSharedContext().getNetworkCallManager().addUsers(null, chat.chatId, userIds, null, new JLResponseManagerListener<AddUsersToAGroupResponse>() {

            @Override
            public void onResponse(AddUsersToAGroupResponse data) {
                //server response will return the users you added, so you can add them straight to the list of users already in the group
                if (data.status.equals("added")) {
                    ArrayList<User> users = new ArrayList<User>();

                    for (int i = 0; i < data.added.size(); i++) {
                        Log.d("gggg", "addMembers return:" + data.added.get(i).name + " id:" + data.added.get(i).userId);
                        users.add(new User(data.added.get(i)));
                    }
                    Bundle bundle = new Bundle();
                    bundle.putInt("fragment_holder", 6);
                    bundle.putInt("action_code", 115);
                    bundle.putSerializable("chat", chat);
                    bundle.putSerializable("user_added_to_group", users);
                    bundle.putInt("group_add", users.size());

                    if (mListener != null) {
                        mListener.onFragmentInteraction(bundle);
                    }
                } else { //show the status returned by the server
                    // Any other status string is shown to the user as is.
                    CroutonUtil.showCustomCrouton(getActivity(), null, data.status, null, null, null);
                }

            }

            @Override
            public void onErrorResponse(VolleyError error) {
                // Errors without a message are dropped silently.
                if (error.getMessage() != null) {
                    CroutonUtil.showCrouton(getActivity(), error.getMessage());
                }
            }

            @Override
            public AddUsersToAGroupResponse parseResponse(String responseString) {

                Log.d("zzzz", "responseString:" + responseString);
                // Turns the raw response body into an AddUsersToAGroupResponse for onResponse.
                return JottContextWrapper.readValue(responseString, AddUsersToAGroupResponse.class);
            }


        });
    }


    /**
     * Only the sync-contacts button is handled: it shows the progress dialog and loads device
     * contacts off the UI thread.
     */
    @Override
    public void onClick(View v) {

        if (v == mSyncContactButton) {
            mProgressDialog.show();
            new GetContacts().execute();

        }
    }

    /**
     * Loads device contacts in doInBackground and updates the views in onPostExecute, which runs
     * on the UI thread.
     */
    public class GetContacts extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... params) {


            getDeviceContacts();
            return null;
        }

        /**
         * Closes the dialog only if it is still showing.
         */
        @Override
        protected void onPostExecute(Void aVoid) {

            syncContacts();

            if (mProgressDialog != null && mProgressDialog.isShowing()) {
                mProgressDialog.cancel();
            }
        }
    }


    /**
     * The recent strip passes the tapped user under "recent_user", and it goes through the same
     * toggle as a tap in the main list.
     */
    @Override
    public void onAdaptertInteraction(Bundle bundle) {
        if (bundle != null) {
            onUserSelected(bundle.getSerializable("recent_user"));
        }
    }


    /**
     * Records in UserPrefs that contacts were synced, shows the full device list and hides the
     * sync prompt.
     */
    private void syncContacts() {

        UserPrefs.getInstance().setDidSyncContacts();
        adapter.setContacts(deviceContacts, null);
        mRecyclerView.setVisibility(View.VISIBLE);

        mSyncContactView.setVisibility(View.GONE);

    }

    /**
     * Clears the static group name and bitmap held on NewGroupTakingPhotoAndNameFragment when this
     * screen is destroyed.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();

        NewGroupTakingPhotoAndNameFragment.mGroupName = "";
        NewGroupTakingPhotoAndNameFragment.mGroupBitmap = null;
    }


}
