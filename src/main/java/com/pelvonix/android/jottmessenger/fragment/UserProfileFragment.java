/*
 * Shows one user's profile in one of two modes: NORMAL, a read-only view with add, chat, options
 * and image viewing, whose data is refreshed from the network; and PSEUDO, a locally stored
 * contact with a renameable name and a share-based invite. newInstance packs the user and mode
 * into the arguments, onCreate unpacks them, and onAttach casts the host activity to both listener
 * types. onActivityCreated then looks up and styles the views, and in NORMAL mode it also fetches
 * fresh data and fills them. A bottom-sheet menu reports taps back by position, and the chosen
 * actions are mostly handed to the host as bundles. Name editing depends on a global layout
 * listener: when the keyboard closes and the name text differs from the stored nickname,
 * updateName saves it.
 */
package com.pelvonix.android.jottmessenger.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.BottomSheetBehavior;
import android.support.design.widget.BottomSheetDialog;
import android.support.design.widget.CoordinatorLayout;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.pelvonix.android.jottmessenger.R;
import com.pelvonix.android.jottmessenger.adapter.BottomSheetListAdapter;
import com.pelvonix.android.jottmessenger.adapter.listeners.AdapterInteractionListener;
import com.pelvonix.android.jottmessenger.controllers.JottContextWrapper;
import com.pelvonix.android.jottmessenger.controllers.ManagerFactory;
import com.pelvonix.android.jottmessenger.db.PendingMessageManager;
import com.pelvonix.android.jottmessenger.db.SchoolManager;
import com.pelvonix.android.jottmessenger.db.UserManager;
import com.pelvonix.android.jottmessenger.fragment.listeners.FragmentInteractionListener;
import com.pelvonix.android.jottmessenger.model.School;
import com.pelvonix.android.jottmessenger.model.Selection;
import com.pelvonix.android.jottmessenger.model.User;
import com.pelvonix.android.jottmessenger.model.response.SchoolNameResponse;
import com.pelvonix.android.jottmessenger.model.response.SimpleStatusResponse;
import com.pelvonix.android.jottmessenger.model.response.UserDataResponse;
import com.pelvonix.android.jottmessenger.util.MiscUtil;
import com.pelvonix.android.jottmessenger.util.TextUtil;
import com.pelvonix.android.jottmessenger.util.UserPrefs;
import com.pelvonix.android.jottmessenger.util.ViewUtil;
import com.pelvonix.android.jottmessenger.view.DividerItemDecoration;
import com.ixsatro.android.commonlibrary.base.JLFragment;
import com.ixsatro.android.commonlibrary.networks.listeners.JLResponseManagerListener;
import com.ixsatro.android.commonlibrary.views.JLEditText;
import com.ixsatro.android.commonlibrary.views.JLTextView;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.droidparts.util.L;

/**
 * Acts as its own click handler, as the callback for the bottom-sheet adapter, and as a layout
 * observer that tells whether the soft keyboard is open.
 */
public class UserProfileFragment extends JLFragment implements View.OnClickListener, AdapterInteractionListener, ViewTreeObserver.OnGlobalLayoutListener {
    /**
     * Bundle keys shared by newInstance, which writes them, and onCreate, which reads them.
     */
    private static final String ARG_USER = "argUser";
    private static final String ARG_MODE = "argMode";

    /**
     * Starts as the user from the arguments and is replaced by the server copy when getUserData
     * succeeds.
     */
    private User mUser;
    /**
     * Chosen once at creation; nearly every method branches on it.
     */
    private Mode mMode;
    private List<Selection> mSelections = new ArrayList<>();
    /**
     * Static, so every instance of this fragment shares one list; initViews and rebuildBottomSheet
     * clear it so the next generateSelections fills it again for the current user and mode.
     */
    private static List<Selection> mMenuSelections = new ArrayList<>();
    /**
     * Set in onAttach and cleared in onDetach.
     */
    private Listener mListener;
    /**
     * The same host object as mListener; it receives bundle events carrying fragment_holder 15 and
     * an action code.
     */
    private FragmentInteractionListener mFragmentInteractionListener;

    private UserManager userManager;
    private SchoolManager schoolManager;
    private TextView userName, userNetwork;
    private EditText fullName, userStatus;
    private JLTextView mStatusTextView;
    private JLTextView mSchoolTextView;
    private JLEditText mEditSchool;
    private ImageView coverImage, userProfileImage;
    private ImageButton optionsButton;
    private LinearLayout chatButton, addButton;
    private Button mChatButtonText, mAddButtonText;
    private ImageButton backButton;
    private BottomSheetDialog mBottomSheetDialog;
    private CoordinatorLayout mContainer;
    private RecyclerView mPseudoRecyclerView;
    private BottomSheetListAdapter mBottomSheetListAdapter;
    private BottomSheetBehavior mBottomSheetBehavior;
    /**
     * Both are set in initViews; the cover is sized to three quarters of the screen width.
     */
    private int screenWidth;
    private int coverHeight;
    /**
     * Set to true by editName and read and reset by the bottom sheet's dismiss listener, which
     * either shows the keyboard for editing or hides it.
     */
    private boolean mShowSoftwareKeyboard;

    /**
     * Stores the user and mode as Serializable arguments, so the fragment can be recreated from
     * them without a custom constructor.
     */
    public static UserProfileFragment newInstance(User user, Mode mode) {
        UserProfileFragment fragment = new UserProfileFragment();
        Bundle args = new Bundle();
        args.putSerializable(ARG_USER, user);
        args.putSerializable(ARG_MODE, mode);
        fragment.setArguments(args);
        return fragment;
    }

    public UserProfileFragment() {
        // Required empty public constructor
    }

    /**
     * If no arguments were set, both mUser and mMode stay null.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mUser = (User) getArguments().getSerializable(ARG_USER);
            mMode = (Mode) getArguments().getSerializable(ARG_MODE);
        }
    }

    /**
     * Only inflates the layout; view lookups wait for initViews, because getView() returns the
     * view only after this method has returned.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_profile, container, false);
        return view;
    }

    /**
     * The host must implement both Listener and FragmentInteractionListener; a failed cast is
     * rethrown as a ClassCastException that names the activity.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            mListener = (Listener) activity;
            mFragmentInteractionListener = (FragmentInteractionListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement UserProfileFragment.Listener");
        }

        // Singleton managers for the local user/contact store and the school-name cache.
        userManager = UserManager.getInstance();
        schoolManager = SchoolManager.getInstance();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Must run first, since setViews and the network callback write to views that initViews
        // looks up.
        initViews();

        // PSEUDO mode makes no network call and keeps the user exactly as passed in the arguments.
        if (mMode == Mode.NORMAL) {
            getUserData(mUser.userId);
            setViews();
        }
    }

    /**
     * Requests the user's data asynchronously and passes null as the first argument; on success it
     * swaps in the new user, redraws, and persists the response.
     */
    private void getUserData(String userId) {
        ManagerFactory.getSharedContext().getNetworkCallManager().getUserData(null, userId, new JLResponseManagerListener<UserDataResponse>() {
            @Override
            public void onResponse(UserDataResponse success) {
                Log.d("newNetworkCall", "getUserData Response:");
                // The server copy has no local nickname, so the current one is copied onto it
                // before mUser is replaced; otherwise the nickname that getProperName and
                // onGlobalLayout compare against would be lost.
                success.user.userNickName = mUser.userNickName;
                mUser = success.user;
                setViews();
                MiscUtil.saveUserData(success);

            }

            @Override
            public void onErrorResponse(VolleyError error) {
                // On failure only a log entry is written, and the views keep the data from the
                // arguments.
                Log.d("newNetworkCall", "getUserData Error Response:" + error.toString());
            }

            @Override
            public UserDataResponse parseResponse(String responseString) {
                // Turns the raw response text into the typed response through the shared JSON
                // reader.
                return JottContextWrapper.readValue(responseString, UserDataResponse.class);
            }
        });
    }

    /**
     * Dispatches first on mode and then on which view was tapped; the outer LinearLayout and the
     * inner Button of chat and add lead to the same action.
     */
    @Override
    public void onClick(View view) {
        if (mMode == Mode.NORMAL) {
            if (view == backButton) {
                if (mListener != null) {
                    mListener.onBackButtonPressed();
                }
            } else if (view == chatButton || view == mChatButtonText) {
                // Hands the profile's user to the host in a bundle with action code 144; PSEUDO
                // mode sends the same bundle.
                Bundle bundle = new Bundle();
                bundle.putInt("fragment_holder", 15);
                bundle.putInt("action_code", 144);
                bundle.putSerializable("user", mUser);
                mFragmentInteractionListener.onFragmentInteraction(bundle);
            } else if (view == addButton || view == mAddButtonText) {
                // The button label doubles as the contact state: setViews sets it to the added
                // string for existing contacts, and a tap is ignored while it reads that.
                if (!mAddButtonText.getText().equals(getString(R.string.added))) {
                    // The request runs asynchronously, and the label change below takes effect at
                    // once, before any reply arrives.
                    ManagerFactory.getSharedContext().getNetworkCallManager().addContact(mUser.userId, new JLResponseManagerListener<SimpleStatusResponse>() {
                        @Override
                        public void onResponse(SimpleStatusResponse data) {
                            // Success saves the contact locally, tells the host, and calls
                            // MiscUtil.updateUser for this id.
                            userManager.insertOrUpdateContact(mUser);
                            if (mListener != null) {
                                mListener.addedContact(mUser.userId);
                            }
                            MiscUtil.updateUser(mUser.userId);
                        }

                        @Override
                        public void onErrorResponse(VolleyError error) {
                            // On failure the add is queued with PendingMessageManager and the
                            // contact is still saved locally, so local state looks the same as
                            // after a success; only MiscUtil.updateUser is skipped.
                            PendingMessageManager.getInstance().addContact(mUser.userId);
                            userManager.insertOrUpdateContact(mUser);
                            if (mListener != null) {
                                mListener.addedContact(mUser.userId);
                            }
                        }

                        @Override
                        public SimpleStatusResponse parseResponse(String responseString) {
                            return JottContextWrapper.readValue(responseString, SimpleStatusResponse.class);
                        }
                    });

                    // Removing both listeners stops a second tap from sending another request
                    // while the first is pending.
                    mAddButtonText.setText(getString(R.string.added));
                    mAddButtonText.setOnClickListener(null);
                    addButton.setOnClickListener(null);
                }
            } else if (view == optionsButton) {
                // Read once when the menu opens; the dialog callback uses this captured value, so
                // item 1 asks for the opposite of the state at that moment.
                final boolean blocked = userManager.isUserBlocked(mUser.userId);

                // The order of these items must match the indices 0 to 2 handled in the switch
                // below.
                String[] menuItems = new String[]{
                        getString(R.string.doesnt_go_to_my_school),
                        blocked ? getString(R.string.unblock_user, mUser.name) : getString(R.string.block_user, mUser.name),
                        getString(R.string.report_user, mUser.name)
                };
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setCancelable(true)
                        .setItems(menuItems, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case 0: //doesn't go to my school
                                        mListener.doReport(mUser, "5");
                                        break;
                                    case 1: //block
                                        mListener.doBlockUser(mUser.userId, !blocked);
                                        break;
                                    case 2: //report
                                        mListener.openReportScreenFor(mUser);
                                        break;
                                    default:
                                        break;
                                }
                            }
                        });
                AlertDialog alert = builder.create();
                alert.show();
            } else if (view == userProfileImage) {
                // Tapping the profile image does nothing when there is no profile URL.
                if (!ViewUtil.isEmpty(mUser.profileImageUrl)) {
                    mListener.viewImageFragment(mUser.profileImageUrl);
                }
            } else if (view == coverImage) {
                // The cover falls back to the profile image when there is no cover URL, and does
                // nothing if neither is set.
                if (!ViewUtil.isEmpty(mUser.coverImageUrl)) {
                    mListener.viewImageFragment(mUser.coverImageUrl);
                } else if (!ViewUtil.isEmpty(mUser.profileImageUrl)) {
                    mListener.viewImageFragment(mUser.profileImageUrl);
                }
            }
        } else if (mMode == Mode.PSEUDO) {
            if (view == addButton || view == mAddButtonText) {
                // getString and startActivity need an attached fragment, so a tap arriving after
                // detach is ignored.
                if (isAdded()) {
                    Intent sendIntent = new Intent();
                    sendIntent.setAction(Intent.ACTION_SEND);
                    // The text is the formatted invite string with the stored current user's
                    // userName appended after it.
                    sendIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.pseudo_user_invite, UserPrefs.getInstance().getUser().userName) + UserPrefs.getInstance().getUser().userName);
                    sendIntent.setType("text/plain");
                    startActivity(sendIntent);
                }
            } else if (view == chatButton || view == mChatButtonText) {
                if (mFragmentInteractionListener != null) {
                    Bundle bundle = new Bundle();
                    bundle.putInt("fragment_holder", 15);
                    bundle.putInt("action_code", 144);
                    bundle.putSerializable("user", mUser);
                    mFragmentInteractionListener.onFragmentInteraction(bundle);
                }
            } else if (view == mSchoolTextView) {
                if (mUser != null) {
                    AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());

                    // The message shows filterPhone(), while the dial URI is built from userName;
                    // ACTION_DIAL only opens the dialer with the number filled in.
                    alertDialogBuilder.setMessage(mUser.filterPhone())
                            .setCancelable(false)
                            .setPositiveButton(getString(R.string.call), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + mUser.userName));
                                    startActivity(intent);
                                }
                            })
                            .setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.cancel();
                                }
                            });

                    AlertDialog alertDialog = alertDialogBuilder.create();
                    alertDialog.show();
                }
            }
        }
    }

    /**
     * Paired with onResume, so keyboard detection runs only while the fragment is between resume
     * and stop.
     */
    @Override
    public void onStop() {
        super.onStop();

        if (mContainer != null) {
            mContainer.getViewTreeObserver().removeGlobalOnLayoutListener(this);
        }
    }

    /**
     * Dismisses any open menu dialog so it is not left showing once the fragment is destroyed.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mBottomSheetDialog != null) {
            mBottomSheetDialog.dismiss();
        }
    }

    /**
     * Registers the layout listener; editName removes it and adds it again later, and onStop
     * removes it.
     */
    @Override
    public void onResume() {
        super.onResume();
        Log.d("UserProfileFragment", "onResume");

        if (mContainer != null) {
            mContainer.getViewTreeObserver().addOnGlobalLayoutListener(this);
        }
    }

    /**
     * Requires getView() to be non-null, which is why it runs from onActivityCreated. It looks up
     * views, wires the listeners common to both modes, loads images, styles per mode, creates the
     * menu adapter and sheet behavior, and sizes the cover.
     */
    private void initViews() {
        mContainer = (CoordinatorLayout) getView().findViewById(R.id.pseudo_container);
        mStatusTextView = (JLTextView) getView().findViewById(R.id.tv_status);
        mSchoolTextView = (JLTextView) getView().findViewById(R.id.tv_changeSchool);
        mEditSchool = (JLEditText) getView().findViewById(R.id.btn_join_your_school);

        fullName = (EditText) getView().findViewById(R.id.tv_fullname);
        userName = (TextView) getView().findViewById(R.id.tv_username);
        userStatus = (EditText) getView().findViewById(R.id.et_status);
        userNetwork = (TextView) getView().findViewById(R.id.tv_network);

        userProfileImage = (ImageView) getView().findViewById(R.id.profile_img);
        coverImage = (ImageView) getView().findViewById(R.id.cover_img);

        optionsButton = (ImageButton) getView().findViewById(R.id.btn_options);
        chatButton = (LinearLayout) getView().findViewById(R.id.btn_chat);
        addButton = (LinearLayout) getView().findViewById(R.id.btn_add);
        backButton = (ImageButton) getView().findViewById(R.id.btn_back);
        mChatButtonText = (Button) getView().findViewById(R.id.btn_chat_button);
        mAddButtonText = (Button) getView().findViewById(R.id.btn_add_button);
        mPseudoRecyclerView = (RecyclerView) getView().findViewById(R.id.bottom_sheet);

        // Chat is clickable in both modes; the addButton wrapper gets a listener only in setViews
        // for non-contacts or in the PSEUDO branch below.
        chatButton.setOnClickListener(this);
        mChatButtonText.setOnClickListener(this);

        mAddButtonText.setOnClickListener(this);

        // The name field stays read-only until editName enables it.
        fullName.setEnabled(false);
        fullName.setBackgroundResource(0);

        if (!ViewUtil.isEmpty(mUser.profileImageUrl)) {
            // Uses the activity as context when attached and otherwise the application-level
            // context from ManagerFactory.
            if (getActivity() != null) {
                ManagerFactory.getSharedContext().getImageLoaderManager().loadImage(getActivity(), mUser.profileImageUrl, userProfileImage);
            } else {
                ManagerFactory.getSharedContext().getImageLoaderManager().loadImage(ManagerFactory.getSharedContext().getAndroidContext(), mUser.profileImageUrl, userProfileImage);
            }
        }

        if (!ViewUtil.isEmpty(mUser.coverImageUrl)) {
            if (getActivity() != null) {
                ManagerFactory.getSharedContext().getImageLoaderManager().loadImage(getActivity(), mUser.coverImageUrl, coverImage);
            } else {
                ManagerFactory.getSharedContext().getImageLoaderManager().loadImage(ManagerFactory.getSharedContext().getAndroidContext(), mUser.coverImageUrl, coverImage);
            }
        }

        // NORMAL mode is read-only: edit hints and status editing are removed, and options, images
        // and back are made clickable only here.
        if (mMode == Mode.NORMAL) {
            userNetwork.setCompoundDrawables(null, null, null, null);
            mStatusTextView.setCompoundDrawables(null, null, null, null);
            userStatus.setEnabled(false);
            mEditSchool.setVisibility(View.GONE);
            // Index 0 of getCompoundDrawables() is the left drawable, so the layout must give the
            // button one, or setColorFilter is called on null.
            mChatButtonText.getCompoundDrawables()[0].setColorFilter(ContextCompat.getColor(getActivity(), R.color.text_edit_text_profile), PorterDuff.Mode.SRC_ATOP);
            mSchoolTextView.setTextColor(ContextCompat.getColor(getActivity(), R.color.text_edit_text_profile));
            //initialize clickable views
            optionsButton.setOnClickListener(this);
            userProfileImage.setOnClickListener(this);
            coverImage.setOnClickListener(this);
            backButton.setOnClickListener(this);
            ViewUtil.setGone(false, backButton);
            ViewUtil.hideKeyboard(getView());
            // Clearing the shared menu list forces the next generateSelections to rebuild labels
            // for this user, such as the name in the block item.
            mMenuSelections.clear();
        } else if (mMode == Mode.PSEUDO) {
            mSchoolTextView.setVisibility(View.GONE);
            mEditSchool.setVisibility(View.GONE);
            Log.d("groupChatReady", "mUserNickName:" + mUser.userNickName + "mUsername:" + mUser.name);
            // When there is no nickname but there is a name, the name becomes the nickname both in
            // the database and in memory, so onGlobalLayout compares the field against a set
            // value.
            if (TextUtil.isEmptyOrNull(mUser.userNickName) && !TextUtil.isEmptyOrNull(mUser.name)) {
                UserManager.getInstance().updateNickName(mUser.userId, mUser.name);
                mUser.userNickName = mUser.name;
            }
            userStatus.setVisibility(View.GONE);
            userName.setVisibility(View.GONE);
            // The same name source that setViews uses in NORMAL mode.
            fullName.setText(mUser.getProperName());
            mStatusTextView.setVisibility(View.GONE);
            userNetwork.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
            userNetwork.setText(getString(R.string.phone_number));
            mChatButtonText.getCompoundDrawables()[0].setColorFilter(ContextCompat.getColor(getActivity(), R.color.text_light_purple), PorterDuff.Mode.SRC_ATOP);
            mChatButtonText.setTextColor(ContextCompat.getColor(getActivity(), R.color.text_light_purple));
            mAddButtonText.setTextColor(ContextCompat.getColor(getActivity(), R.color.text_light_purple));
            // In PSEUDO mode the add button becomes an invite button with a share icon; onClick
            // treats it as a share action.
            mAddButtonText.setCompoundDrawablesWithIntrinsicBounds(ContextCompat.getDrawable(getActivity(), R.drawable.ic_share), null, null, null);
            mAddButtonText.setText(getString(R.string.invite));
            addButton.setOnClickListener(this);
            mMenuSelections.clear();
        }

        // One adapter per initViews is reused by every bottom-sheet dialog shown later, and it
        // reports taps back through onAdaptertInteraction.
        mBottomSheetListAdapter = new BottomSheetListAdapter(getActivity(), this);
        // BottomSheetBehavior.from throws IllegalArgumentException unless the view sits in a
        // CoordinatorLayout with a bottom-sheet behavior set.
        mBottomSheetBehavior = BottomSheetBehavior.from(mPseudoRecyclerView);

        screenWidth = ViewUtil.getDeviceWidth();
        ViewGroup.LayoutParams params = coverImage.getLayoutParams();
        // A 4:3 cover, e.g. a 1080 px wide screen gives 1080 * 3 / 4 = 810 px high.
        params.height = (screenWidth * 3) / 4;
        coverHeight = (screenWidth * 3) / 4;
        coverImage.setLayoutParams(params);
    }

    /**
     * Fills the shared list only when it is empty, so any change of labels needs a clear first.
     * The list order sets the positions that onAdaptertInteraction dispatches on: PSEUDO is 0
     * edit, 1 block, 2 remove, 3 cancel; NORMAL is 0 edit, 1 remove, 2 not my school, 3 block, 4
     * report, 5 cancel.
     */
    private void generateSelections() {
        Log.d("newNetworkCall", "generateSelections");
        switch (mMode) {
            case PSEUDO:
                if (mMenuSelections != null) {
                    if (mMenuSelections.size() == 0) {
                        mMenuSelections.add(new Selection(getString(R.string.edit_name), R.drawable.ic_edit_name));
                        // The block label is fixed when the list is built, so it changes only
                        // after the list is cleared and rebuilt.
                        mMenuSelections.add(new Selection(UserManager.getInstance().isUserBlocked(mUser.userId) ? getString(R.string.unblock_user, mUser.name) : getString(R.string.block_user, mUser.name), R.drawable.ic_block_user));
                        mMenuSelections.add(new Selection(getString(R.string.remove_contact), R.drawable.ic_remove_contact));
                        mMenuSelections.add(new Selection(getString(R.string.cancel), -1));
                    }
                    mBottomSheetListAdapter.setData(mMenuSelections);
                }
                break;
            case NORMAL:
                if (mMenuSelections != null) {
                    if (mMenuSelections.size() == 0) {
                        mMenuSelections.add(new Selection(getString(R.string.add_edit_name), getString(R.string.add_edit_name_subtitle), R.drawable.ic_edit_name));
                        mMenuSelections.add(new Selection(getString(R.string.remove_contact), R.drawable.ic_remove_contact));
                        mMenuSelections.add(new Selection(getString(R.string.doesnt_go_to_my_school), R.drawable.ic_not_my_school));
                        mMenuSelections.add(new Selection(UserManager.getInstance().isUserBlocked(mUser.userId) ? getString(R.string.unblock_user, mUser.name) : getString(R.string.block_user, mUser.name), R.drawable.ic_block_user));
                        mMenuSelections.add(new Selection(getString(R.string.report_user, mUser.name), R.drawable.ic_report));
                        mMenuSelections.add(new Selection(getString(R.string.cancel), -1));
                    }
                    mBottomSheetListAdapter.setData(mMenuSelections);
                }
                break;
        }
    }

    public Mode getMode() {
        return mMode;
    }

    /**
     * Clears the shared list first so generateSelections rebuilds every label, including block or
     * unblock and the current name.
     */
    public void rebuildBottomSheet() {
        mMenuSelections.clear();
        generateSelections();
    }

    /**
     * Does nothing unless the fragment is attached and initViews has created the behavior. It
     * collapses the inline sheet if expanded, refreshes the menu data, and shows a new dialog that
     * reuses the shared adapter.
     */
    public void showBottomSheet() {
        Log.d("newNetworkCall", "showBottomSheet");
        if (isAdded()) {
            if (mBottomSheetBehavior != null) {
                if (mBottomSheetBehavior.getState() == BottomSheetBehavior.STATE_EXPANDED) {
                    mBottomSheetBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
                }
                generateSelections();
                // Each call makes a new dialog and overwrites the reference, which onDestroy, the
                // dismiss listener and the action methods then use.
                mBottomSheetDialog = new BottomSheetDialog(getActivity());
                View sheetView = getActivity().getLayoutInflater().inflate(R.layout.view_bottom_sheet, null);
                RecyclerView recyclerView = (RecyclerView) sheetView.findViewById(R.id.recyclerView);
                recyclerView.setHasFixedSize(true);
                recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
                recyclerView.setAdapter(mBottomSheetListAdapter);
                recyclerView.addItemDecoration(new DividerItemDecoration(getActivity(), 50, 18, false));
                mBottomSheetDialog.setContentView(sheetView);
                // The dismiss listener is set after show(), and it still applies to every later
                // dismissal.
                mBottomSheetDialog.show();
                mBottomSheetDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        if (isAdded()) {
                            // Clearing the reference lets onGlobalLayout, which skips work while a
                            // dialog is showing, act again.
                            mBottomSheetDialog = null;
                            if (mMode == Mode.PSEUDO) {
                                // Without a pending edit the keyboard is hidden 100 ms later,
                                // after the dismissal has been processed, using the name field's
                                // window token.
                                if (fullName != null && isAdded() && !mShowSoftwareKeyboard) {
                                    fullName.postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            if (isAdded()) {
                                                InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                                                imm.hideSoftInputFromWindow(fullName.getWindowToken(), 0);
                                            }
                                        }
                                    }, 100);
                                } else if (mShowSoftwareKeyboard && isAdded()) {
                                    InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                                    imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
                                    fullName.requestFocus();
                                    fullName.setSelection(fullName.getText().length());
                                    mShowSoftwareKeyboard = false;
                                }
                            } else if (mMode == Mode.NORMAL) {
                                if (!mShowSoftwareKeyboard) {
                                    fullName.postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            if (isAdded()) {
                                                InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                                                imm.hideSoftInputFromWindow(fullName.getWindowToken(), 0);
                                            }
                                        }
                                    }, 100);
                                } else if (mShowSoftwareKeyboard) {
                                    InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                                    imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
                                    // In NORMAL mode focus is moved only if editName has enabled
                                    // the field.
                                    if (fullName.isEnabled()) {
                                        fullName.requestFocus();
                                        fullName.setSelection(fullName.getText().length());
                                    }
                                    mShowSoftwareKeyboard = false;
                                }
                            }
                        }
                    }
                });
            }
        }
    }

    /**
     * Runs from onActivityCreated and again from the getUserData callback, so every branch sets
     * both the shown and the hidden state rather than assuming a fresh layout.
     */
    private void setViews() {
        L.d("setViews: " + mUser);

        this.fullName.setText(mUser.getProperName());
        userName.setText("@" + mUser.userName);

        String gender = "";

        if (ViewUtil.isNotEmpty(gender) && gender.equals("m")) {
            userName.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_boy_white, 0, 0, 0);
        } else if (ViewUtil.isNotEmpty(gender) && gender.equals("f")) {
            userName.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_girl_white, 0, 0, 0);
        } else {
            userName.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
        }

        // The status field is shown only for a non-empty status and is hidden otherwise.
        if (!ViewUtil.isEmpty(mUser.status)) {
            userStatus.setVisibility(View.VISIBLE);
            userStatus.setText(mUser.status);
        } else {
            userStatus.setVisibility(View.GONE);
        }

        // The strings come from the activity, so these updates are skipped when the fragment is
        // not attached.
        if (getActivity() != null) {
            // Existing contacts see the added label, which onClick treats as done; other users get
            // the add label, and the wrapper is made clickable.
            if (userManager.isUserAContact(mUser.userId)) {
                mAddButtonText.setText(getActivity().getString(R.string.added));
            } else {
                mAddButtonText.setText(getActivity().getString(R.string.add));
                addButton.setOnClickListener(this);
            }
            // A null school id and the string "0" are both treated as no school, and the label is
            // made invisible, keeping its space.
            if (mUser.schoolId != null && !mUser.schoolId.equals("0")) {
                // A cached name is shown at once; null means it is not cached, so it is fetched,
                // stored through insertOrUpdate, and then shown.
                final String schoolName = schoolManager.getSchoolNameWithId(mUser.schoolId);
                if (schoolName == null) {
                    ManagerFactory.getSharedContext().getNetworkCallManager().getSchoolName(mUser.schoolId, new JLResponseManagerListener<SchoolNameResponse>() {
                        @Override
                        public void onResponse(SchoolNameResponse success) {
                            School school = new School();
                            school.schoolId = mUser.schoolId;
                            school.name = success.name;
                            List<School> listSchool = new ArrayList<>();
                            listSchool.add(school);
                            schoolManager.insertOrUpdate(listSchool);
                            mSchoolTextView.setVisibility(View.VISIBLE);
                            mSchoolTextView.setText(success.name);

                        }

                        @Override
                        public void onErrorResponse(VolleyError error) {
                            // A failed lookup hides the label but keeps its space, the same as
                            // having no school.
                            mSchoolTextView.setVisibility(View.INVISIBLE);
                        }

                        @Override
                        public SchoolNameResponse parseResponse(String responseString) {
                            return JottContextWrapper.readValue(responseString, SchoolNameResponse.class);
                        }
                    });
                } else {
                    mSchoolTextView.setVisibility(View.VISIBLE);
                    mSchoolTextView.setText(schoolName);
                }

            } else {
                mSchoolTextView.setVisibility(View.INVISIBLE);
            }
        }
    }

    /**
     * Only mListener is cleared here; mFragmentInteractionListener keeps its reference.
     */
    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    /**
     * Removes the layout listener while the dialog closes and the keyboard opens; otherwise a
     * layout pass with a small height difference would reach onGlobalLayout, which in PSEUDO mode
     * disables the unchanged field again.
     */
    private void editName() {
        if (mContainer != null) {
            mContainer.getViewTreeObserver().removeGlobalOnLayoutListener(this);
        }

        L.d("editName: " + getMode());
        if (getMode() == Mode.PSEUDO) {
            // Both modes enable the field; only NORMAL moves the caret to the end here, and PSEUDO
            // does it in the dismiss listener.
            fullName.setEnabled(true);
        } else {
            Log.d("UserProfile", "set fullname enable");
            fullName.setEnabled(true);
            fullName.setSelection(fullName.getText().length());
        }
        mShowSoftwareKeyboard = true;

        // Dismissing the dialog runs its dismiss listener, which sees the flag and opens the
        // keyboard on the name field.
        if (mBottomSheetDialog != null) {
            mBottomSheetDialog.dismiss();
        }

        // The listener is re-added after 300 ms, by which time the keyboard is expected to be
        // open, so onGlobalLayout sees a large height difference and waits for it to close.
        Handler handler = new Handler();
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                if (mContainer != null)
                    mContainer.getViewTreeObserver().addOnGlobalLayoutListener(UserProfileFragment.this);
            }
        };
        handler.postDelayed(runnable, 300);
    }

    /**
     * Hands the block request to the host with action code 143 and the user; the local menu label
     * changes only after the list is rebuilt.
     */
    private void blockUser() {
        if (mFragmentInteractionListener != null) {
            Bundle bundle = new Bundle();
            bundle.putInt("fragment_holder", 15);
            bundle.putInt("action_code", 143);
            bundle.putSerializable("user", mUser);
            mFragmentInteractionListener.onFragmentInteraction(bundle);
        }

        if (mBottomSheetDialog != null) {
            mBottomSheetDialog.dismiss();
        }
    }

    /**
     * The server call is made first; the local removal and host notification with action code 135
     * happen only on success, and a failure changes nothing. The dialog is dismissed right away
     * either way.
     */
    private void removeContact() {
        ManagerFactory.getSharedContext().getNetworkCallManager().removeContact(mUser.userId, new JLResponseManagerListener<SimpleStatusResponse>() {
            @Override
            public void onResponse(SimpleStatusResponse data) {
                UserManager.getInstance().removeContactWithId(mUser.userId);
                if (mFragmentInteractionListener != null) {
                    Bundle bundle = new Bundle();
                    bundle.putInt("fragment_holder", 15);
                    bundle.putInt("action_code", 135);
                    mFragmentInteractionListener.onFragmentInteraction(bundle);
                }
            }

            @Override
            public void onErrorResponse(VolleyError error) {

            }

            @Override
            public SimpleStatusResponse parseResponse(String responseString) {
                return JottContextWrapper.readValue(responseString, SimpleStatusResponse.class);
            }
        });

        if (mBottomSheetDialog != null) {
            mBottomSheetDialog.dismiss();
        }
    }

    /**
     * Forwards the not-my-school action to the host with action code 145 and the user, then closes
     * the menu.
     */
    private void notGoingToSchool() {
        if (mFragmentInteractionListener != null) {
            Bundle bundle = new Bundle();
            bundle.putInt("fragment_holder", 15);
            bundle.putInt("action_code", 145);
            bundle.putSerializable("user", mUser);
            mFragmentInteractionListener.onFragmentInteraction(bundle);
        }

        if (mBottomSheetDialog != null) {
            mBottomSheetDialog.dismiss();
        }
    }

    /**
     * Forwards the report action to the host with action code 146 and the user, then closes the
     * menu.
     */
    private void openReportScreen() {
        if (mFragmentInteractionListener != null) {
            Bundle bundle = new Bundle();
            bundle.putInt("fragment_holder", 15);
            bundle.putInt("action_code", 146);
            bundle.putSerializable("user", mUser);
            mFragmentInteractionListener.onFragmentInteraction(bundle);
        }

        if (mBottomSheetDialog != null) {
            mBottomSheetDialog.dismiss();
        }
    }

    @Override
    public void onAdaptertInteraction(Bundle bundle) {
        if (isAdded()) {
            if (bundle != null) {
                int pos = bundle.getInt("POSITION");
                switch (pos) {
                    case 0:
                        switch (mMode) {
                            case PSEUDO:
                                //show edit name field
                                if (userStatus != null) {
                                    editName();
                                }
                                break;
                            case NORMAL:
                                if (fullName != null) {
                                    editName();
                                }
                                break;
                        }
                        break;
                    case 1:
                        switch (mMode) {
                            case PSEUDO:
                                blockUser();
                                break;
                            case NORMAL:
                                removeContact();
                                break;
                        }
                        break;
                    case 2:
                        switch (mMode) {
                            case PSEUDO:
                                removeContact();
                                break;
                            case NORMAL:
                                notGoingToSchool();
                                break;
                        }
                        break;
                    case 3:
                        switch (mMode) {
                            case PSEUDO:
                                if (mBottomSheetDialog != null) {
                                    mBottomSheetDialog.dismiss();
                                }
                                break;
                            case NORMAL:
                                blockUser();
                                break;
                        }
                        break;
                    case 4:
                        switch (mMode) {
                            // In PSEUDO mode positions 4 and 5 do nothing, since its menu has only
                            // four items.
                            case PSEUDO:

                                break;
                            case NORMAL:
                                //open report screen
                                openReportScreen();
                                break;
                        }
                        break;
                    case 5:
                        switch (mMode) {
                            case PSEUDO:

                                break;
                            case NORMAL:
                                if (mBottomSheetDialog != null) {
                                    mBottomSheetDialog.dismiss();
                                }
                                break;
                        }
                        break;
                }
            }
        }
    }

    @Override
    public void onGlobalLayout() {
        int heightDiff = mContainer.getRootView().getHeight() - mContainer.getHeight();
        // a height difference below 200dp means the keyboard is hidden
        if (isAdded() && getActivity() != null && heightDiff < TextUtil.dpToPixel(200, getActivity()) && (mBottomSheetDialog == null || !mBottomSheetDialog.isShowing())) {
            Log.d("UserProfile", "onGlobalLayout changes");
            if (getMode() == Mode.PSEUDO) {
                Log.d("UserProfile", "onGlobalLayout changes for PSEUDO");
                // In PSEUDO mode an unchanged name just turns editing off; in NORMAL mode an
                // unchanged name leaves the field as it is.
                if (fullName != null && mUser != null && !fullName.getText().toString().equals(mUser.userNickName)) {
                    updateName();
                } else {
                    if (fullName != null && fullName.isEnabled()) {
                        fullName.setEnabled(false);
                    }
                }
            } else {
                Log.d("UserProfile", "onGlobalLayout changes for NORMAL");
                // Runs on every layout pass; after updateName stores the text as the nickname the
                // comparison is equal, so it does not repeat.
                if (fullName != null && mUser != null && !fullName.getText().toString().equals(mUser.userNickName)) {
                    updateName();
                }
            }
        }
    }

    /**
     * Saves the edited name only as a local nickname, in the database and on mUser, with no server
     * call. It turns editing off, notifies the host with action code 147, and rebuilds the menu so
     * labels that use the name are current.
     */
    private void updateName() {
        Log.d("UserProfile", "updateName");
        if (getMode() == Mode.PSEUDO) {
            fullName.setEnabled(false);
            UserManager.getInstance().updateNickName(mUser.userId, fullName.getText().toString());
            mUser.userNickName = fullName.getText().toString();
        } else {
            Log.d("UserProfile", "updateName: set full name disable");
            fullName.setEnabled(false);
            UserManager.getInstance().updateNickName(mUser.userId, fullName.getText().toString());
            mUser.userNickName = fullName.getText().toString();
        }

        if (mFragmentInteractionListener != null) {
            Bundle bundle = new Bundle();
            bundle.putInt("fragment_holder", 15);
            bundle.putInt("action_code", 147);
            mFragmentInteractionListener.onFragmentInteraction(bundle);
        }

        rebuildBottomSheet();
    }

    /**
     * Returns the current user, which may be the server copy swapped in by getUserData.
     */
    public User getUser() {
        return mUser;
    }

    /**
     * Stored in the arguments with putSerializable and read back in onCreate.
     */
    public enum Mode implements Serializable {
        NORMAL, PSEUDO
    }

    /**
     * Callbacks the host activity must implement; onAttach enforces this with a cast.
     */
    public interface Listener {
        void onBackButtonPressed();

        void startChatWithUser(User user);

        void addedContact(String userId);

        void doReport(User user, String reason);

        void doBlockUser(String userId, boolean block);

        void openReportScreenFor(User user);

        void viewImageFragment(String imageUrl);
    }
}
