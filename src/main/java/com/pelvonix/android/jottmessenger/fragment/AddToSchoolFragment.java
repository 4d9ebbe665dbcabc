/*
 * Runs a swipe deck that asks the user, card by card, whether each suggested person belongs to
 * their school, and then reports the answers as votes. The suggestions come from setUsers or, when
 * none were given, from a preDirectory network call that fills mUsers before initViews binds the
 * layout. Swipes on the top card and the matching buttons both go through onSwipeComplete. It
 * stores a YES, NO or DONT_KNOW answer on the current entry, advances mCurrentIndex and redraws
 * the top card and the preview card; undo steps the index back. saveResult turns every answered
 * entry into a JSON vote and sends them when the user submits or opens the school view.
 */
package com.pelvonix.android.jottmessenger.fragment;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.RelativeSizeSpan;
import android.text.style.UnderlineSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.pelvonix.android.jottmessenger.R;
import com.pelvonix.android.jottmessenger.controllers.JottContextWrapper;
import com.pelvonix.android.jottmessenger.controllers.ManagerFactory;
import com.pelvonix.android.jottmessenger.fragment.listeners.FragmentInteractionListener;
import com.pelvonix.android.jottmessenger.model.DataPreDirectory;
import com.pelvonix.android.jottmessenger.model.DeviceContactPreDirectory;
import com.pelvonix.android.jottmessenger.model.NetworkCandidate;
import com.pelvonix.android.jottmessenger.model.UserPreDirectory;
import com.pelvonix.android.jottmessenger.model.response.PreDirectoryResponse;
import com.pelvonix.android.jottmessenger.model.response.SimpleStatusResponse;
import com.pelvonix.android.jottmessenger.util.CroutonUtil;
import com.pelvonix.android.jottmessenger.util.DialogUtil;
import com.pelvonix.android.jottmessenger.util.MiscUtil;
import com.pelvonix.android.jottmessenger.util.SuggestionsTouchListener;
import com.pelvonix.android.jottmessenger.util.TextUtil;
import com.pelvonix.android.jottmessenger.util.UserPrefs;
import com.pelvonix.android.jottmessenger.util.ViewUtil;
import com.pelvonix.android.jottmessenger.view.SlidingRelativeLayout;
import com.ixsatro.android.commonlibrary.base.JLFragment;
import com.ixsatro.android.commonlibrary.networks.listeners.JLResponseManagerListener;
import com.ixsatro.android.commonlibrary.util.AnimUtil;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Serves as the swipe listener for the top card, as the click and touch listener for the answer
 * buttons and undo text, and as the layout listener that watches for an open soft keyboard.
 */
public class AddToSchoolFragment extends JLFragment implements SuggestionsTouchListener.Listener, View.OnClickListener, View.OnTouchListener, ViewTreeObserver.OnGlobalLayoutListener {


    /**
     * Root layout of the screen, used for the keyboard-height check and for the global layout
     * listener.
     */
    private SlidingRelativeLayout mContainer;
    private TextView mToolBarTitle;
    private ImageView mSubmit;
    private TextView mTopTitle;
    private RelativeLayout mParentContainer;
    /**
     * Top card, showing the entry at mCurrentIndex; it is the only view given a
     * SuggestionsTouchListener, so only it can be swiped.
     */
    private RelativeLayout mUserContainer1;
    /**
     * Preview card under the top card, showing the entry at mCurrentIndex + 1, or hidden when
     * there is none.
     */
    private RelativeLayout mUserContainer2;
    private CircleImageView mUserImage1;
    private CircleImageView mUserImage2;
    private RelativeLayout mButtonContainer;
    private TextView mContactName1;
    private TextView mContactName2;
    private TextView mContactData1;
    private TextView mContactData2;
    private TextView mContactType1;
    private TextView mContactType2;
    private TextView mKeyText1;
    private TextView mKeyText2;
    private TextView mUndo;
    private TextView mSwipDown;
    /**
     * Overlay label whose text, colour and alpha follow the swipe direction and distance; it is
     * hidden again whenever the mode returns to DEFAULT.
     */
    private Button mActionIndicator;
    private Button mAddContactBtn;
    private Button mSkipContactBtn;
    private Button mNoContactBtn;
    private Button mSeeSchoolBtn;

    private int mScreenWidth;
    private int mScreenHeight;
    /**
     * Deck of suggestions in display order; each entry's isInSchool field holds the answer later
     * read by saveResult.
     */
    private List<DataPreDirectory> mUsers = new ArrayList<>();
    private LinearLayout mOutOfSuggestionContainer;
    private Dialog mProgressDialog;
    private FragmentInteractionListener mListener;

    /**
     * Side length of the square profile image for account-backed entries, 30% of the device width
     * (324 px on a 1080 px wide screen).
     */
    private float mRadius;
    /**
     * Reduced height used when the image is hidden, 20% of the device width (216 px on a 1080 px
     * screen), so the card keeps a fixed gap instead of collapsing.
     */
    private float mMinRadius;

    private String mYesTxt = "YES";
    private String mNoTxt = "NO";
    /**
     * Position of the top card in mUsers; it equals mUsers.size() once every entry is answered,
     * and that triggers the out-of-suggestions view.
     */
    private int mCurrentIndex = 0;
    
    public AddToSchoolFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_add_to_school, container, false);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The dialog is created before either branch because getSuggestions and saveResult both
        // show it.
        mProgressDialog = DialogUtil.getProgressDialog(getActivity());
        // An empty deck means no caller supplied entries through setUsers, so they are fetched and
        // the views are bound in the response callback; a supplied deck is bound and shown at
        // once.
        if (mUsers != null && mUsers.size() == 0) {
            getSuggestions();
        } else {
            initViews();
            AnimUtil.startAnimation(getActivity(), mUserContainer1);
            setTopView();
            setBottomView();
        }
    }

    /**
     * Must be called before onActivityCreated for the supplied list to be used; a non-empty list
     * skips the network fetch.
     */
    public void setUsers(List<DataPreDirectory> users){
        mUsers = users;
    }
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        try {
            // The activity has to implement the listener because showSchool sends its navigation
            // request through it.
            mListener = (FragmentInteractionListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement Fragment Listener");
        }
    }

    private void initViews() {

        // All view lookups need getView(), so this can run only after onCreateView has returned a
        // layout.
        mContainer = (SlidingRelativeLayout) getView().findViewById(R.id.add_to_school_container);

        mRadius  = ViewUtil.getDeviceWidth() * 0.3f;
        mMinRadius = ViewUtil.getDeviceWidth() * 0.2f;

        mToolBarTitle = (TextView) getView().findViewById(R.id.add_school_title);
        mTopTitle = (TextView) getView().findViewById(R.id.top_title);
        mParentContainer = (RelativeLayout) getView().findViewById(R.id.content);
        mUserContainer1 = (RelativeLayout) getView().findViewById(R.id.user_container1);
        mUserContainer2 = (RelativeLayout) getView().findViewById(R.id.user_container2);
        mButtonContainer = (RelativeLayout) getView().findViewById(R.id.btn_container);
        mOutOfSuggestionContainer = (LinearLayout) getView().findViewById(R.id.out_of_suggestion_container);

        mActionIndicator = (Button) getView().findViewById(R.id.btn_action_indicator);
        mAddContactBtn = (Button) getView().findViewById(R.id.btn_add);
        mSkipContactBtn = (Button) getView().findViewById(R.id.btn_ignore);
        mNoContactBtn = (Button) getView().findViewById(R.id.btn_cancel);

        mSeeSchoolBtn = (Button) getView().findViewById(R.id.btn_see_school);
        mUserImage1 = (CircleImageView) getView().findViewById(R.id.user_profile_image1);
        mUserImage2 = (CircleImageView) getView().findViewById(R.id.user_profile_image2);
        mContactName1 = (TextView) getView().findViewById(R.id.contact_name1);
        mContactData1 = (TextView) getView().findViewById(R.id.contact_data1);
        mContactType1 = (TextView) getView().findViewById(R.id.contact_type1);
        mKeyText1 = (TextView) getView().findViewById(R.id.key1);
        mContactName2 = (TextView) getView().findViewById(R.id.contact_name2);
        mContactData2 = (TextView) getView().findViewById(R.id.contact_data2);
        mContactType2= (TextView) getView().findViewById(R.id.contact_type2);
        mKeyText2 = (TextView) getView().findViewById(R.id.key2);
        mUndo = (TextView) getView().findViewById(R.id.undo_text);
        mSwipDown = (TextView) getView().findViewById(R.id.swip_down);
        mSubmit = (ImageView) getView().findViewById(R.id.add_school_submit);

        mSubmit.setOnClickListener(this);

        // The touch listener gets the full screen size so it can measure swipe progress against it
        // and report through onSwipeProgress and onSwipeComplete.
        mUserContainer1.setOnTouchListener(new SuggestionsTouchListener(ViewUtil.getDeviceWidth(), ViewUtil.getDeviceHeight(), this));
        // The indicator starts invisible and fully transparent; onSwipeProgress shows it and sets
        // its alpha.
        mActionIndicator.setAlpha(0);
        mActionIndicator.setVisibility(View.GONE);
        // Clearing the transformation method keeps the button text in its own case instead of the
        // button's default styling.
        mActionIndicator.setTransformationMethod(null);
        mAddContactBtn.setTransformationMethod(null);
        mSkipContactBtn.setTransformationMethod(null);
        mScreenWidth = ViewUtil.getDeviceWidth();
        mScreenHeight = ViewUtil.getDeviceHeight();

        mAddContactBtn.setOnTouchListener(this);
        mAddContactBtn.setOnClickListener(this);
        mSkipContactBtn.setOnTouchListener(this);
        mSkipContactBtn.setOnClickListener(this);
        mNoContactBtn.setOnTouchListener(this);
        mNoContactBtn.setOnClickListener(this);
        mUndo.setOnTouchListener(this);
        mUndo.setOnClickListener(this);


        // The see-school button is offered only when the user's school reports locked == 1;
        // outOfSuggetion applies the same rule.
        if (UserPrefs.getInstance().getUserSchool().locked == 1) {
            mSeeSchoolBtn.setOnClickListener(this);
            mSeeSchoolBtn.setVisibility(View.VISIBLE);
        } else {
            mSeeSchoolBtn.setVisibility(View.GONE);
        }

        mParentContainer.setVisibility(View.VISIBLE);
        // If a keyboard left open by the previous screen is already closed here, no listener is
        // needed; otherwise every layout pass checks again until it can be closed.
        if (!doRemoveKeyboard()) {
            mContainer.getViewTreeObserver().addOnGlobalLayoutListener(this);
        }

        // The toolbar shows the user's school name from the stored preferences.
        mToolBarTitle.setText(UserPrefs.getInstance().getUserSchool().name);
    }


    @Override
    public void onSwipeComplete(SuggestionsTouchListener.SWIPE_STATE state) {
        Log.d("onSwipeComplete","state:"+state.name());
        // Each direction maps to one answer: left-to-right is YES, right-to-left is NO, and
        // vertical swipes are DONT_KNOW. The index check ignores swipes that arrive after the deck
        // is exhausted.
        switch (state){
            case LEFT_TO_RIGHT:
                if(mCurrentIndex<mUsers.size()) {
                    mUsers.get(mCurrentIndex).isInSchool = DataPreDirectory.IS_IN_SCHOOL.YES;
                    onActionComplete();
                }
                break;
            case RIGHT_TO_LEFT:
                if(mCurrentIndex<mUsers.size()) {
                    // The first NO swipe ever is held back for a confirmation dialog, and the flag
                    // is cleared before the dialog opens so it appears only once. Later NO swipes
                    // are recorded directly.
                    if(!UserPrefs.getInstance().getFirstTimeSwipSchoolMateNo()) {
                        mUsers.get(mCurrentIndex).isInSchool = DataPreDirectory.IS_IN_SCHOOL.NO;
                        onActionComplete();
                    }else{
                        UserPrefs.getInstance().setFirstTimeSwipSchoolMateNo(false);
                        String body = String.format(getString(R.string.swipe_no_warning)
                                , mUsers.get(mCurrentIndex).name, UserPrefs.getInstance().getUserSchool().name);

                        DialogUtil.showDirectoryDialog(getActivity(), new DialogUtil.ConfirmListener() {
                            @Override
                            public void didConfirm() {
                                mUsers.get(mCurrentIndex).isInSchool = DataPreDirectory.IS_IN_SCHOOL.NO;
                                onActionComplete();
                            }

                            @Override
                            public void didCancel() {
                                // Cancel still records NO and advances, then at once reverts
                                // through reverseActionComplete. The net effect is the same card
                                // on top again with its answer reset to NOT_EVALUATE, plus the
                                // undo text already switched on by onActionComplete.
                                mUsers.get(mCurrentIndex).isInSchool = DataPreDirectory.IS_IN_SCHOOL.NO;
                                onActionComplete();
                                reverseActionComplete();
                            }
                        }, body, getString(R.string.cancel), getString(R.string.yes));


                    }
                }

                break;
            case BOTTOM_TO_TOP:
            case TOP_TO_BOTTOM:
                if(mCurrentIndex<mUsers.size()) {
                    Log.d("onSwipeComplete","state:"+UserPrefs.getInstance().getFirstTimeSwipSchoolMateNo());
                    // DONT_KNOW answers are sent as vote 2 by saveResult.
                    mUsers.get(mCurrentIndex).isInSchool = DataPreDirectory.IS_IN_SCHOOL.DONT_KNOW;
                    onActionComplete();
                }
                break;

        }
        // Runs for every state, including when the dialog branch is still waiting, so the
        // indicator and the pressed buttons are always reset after a swipe ends.
        updateModeUI(PICK_MODE.DEFAULT);
    }

    @Override
    public void onSwipeProgress(SuggestionsTouchListener.SWIPE_STATE state, int progress) {
        Log.d("Swiper","onSwipeProgress:"+state.name()+" progress:"+progress);

        mActionIndicator.setVisibility(View.VISIBLE);

        switch (state){
            case LEFT_TO_RIGHT:
                // Alpha grows with the horizontal distance. For example, progress 54 on a 1080 px
                // wide screen gives 54*3/1080 = 0.15, which is not above 1, so alpha is 54*10/1080
                // = 0.5.
                mActionIndicator.setAlpha(progress*3f/(mScreenWidth)>1?1:progress*10f/(mScreenWidth));
                updateModeUI(PICK_MODE.YES);
                break;
            case RIGHT_TO_LEFT:
                mActionIndicator.setAlpha(progress*3f/(mScreenWidth)>1?1:progress*10f/(mScreenWidth));
                updateModeUI(PICK_MODE.NO);
                break;
            case BOTTOM_TO_TOP:
            case TOP_TO_BOTTOM:
                // Vertical swipes count as skip only when the skip button is visible, and
                // setTopView shows it only for account-backed entries. On device-contact cards a
                // vertical drag changes no indicator text, though onSwipeComplete still records
                // DONT_KNOW if it completes.
                if(mSkipContactBtn.getVisibility()==View.VISIBLE) {
                    updateModeUI(PICK_MODE.SKIP);
                    mActionIndicator.setAlpha(progress*3f/(mScreenHeight)>1?1:progress*10f/(mScreenHeight));
                }
                break;

            default:
                updateModeUI(PICK_MODE.DEFAULT);
                break;
        }
    }

    /**
     * The setClick helpers press exactly one answer button, or none, so the button row mirrors the
     * swipe direction.
     */
    private void setClickYes() {
        mSkipContactBtn.setPressed(false);
        mNoContactBtn.setPressed(false);
        mAddContactBtn.setPressed(true);
    }

    private void setClickNo() {
        mSkipContactBtn.setPressed(false);
        mNoContactBtn.setPressed(true);
        mAddContactBtn.setPressed(false);
    }

    private void setClickSkip() {
        mSkipContactBtn.setPressed(true);
        mNoContactBtn.setPressed(false);
        mAddContactBtn.setPressed(false);
    }

    private void setClickDefault() {
        mSkipContactBtn.setPressed(false);
        mNoContactBtn.setPressed(false);
        mAddContactBtn.setPressed(false);
    }

    /**
     * Builds the YES indicator label with everything from character index 4 to the end drawn at
     * 70% size; the resource string must be at least four characters long or setSpan throws.
     */
    private SpannableString getYes() {
        String data = getString(R.string.yes_school_swiper);
        SpannableString spannableString = new SpannableString(data);
        spannableString.setSpan(new RelativeSizeSpan(0.7f), 4, data.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        return spannableString;
    }

    /**
     * Same as getYes for the NO label, with the smaller text starting at index 3.
     */
    private SpannableString getNo() {
        String data = getString(R.string.no_school_swiper);
        SpannableString spannableString = new SpannableString(data);
        spannableString.setSpan(new RelativeSizeSpan(0.7f), 3, data.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        return spannableString;
    }

    /**
     * Sets the indicator's label and background colour for the mode and presses the matching
     * button. Only DEFAULT hides the indicator; the other modes rely on onSwipeProgress having
     * made it visible.
     */
    private void updateModeUI(PICK_MODE mode) {
        switch (mode){
            case YES:
                mActionIndicator.setText(getYes());
                mActionIndicator.setBackgroundResource(R.drawable.bg_round_corner_green);
                setClickYes();
                break;
            case NO:
                mActionIndicator.setText(getNo());
                mActionIndicator.setBackgroundResource(R.drawable.bg_round_corner_red);
                setClickNo();
                break;
            case SKIP:
                mActionIndicator.setText(getText(R.string.skip_detail));
                mActionIndicator.setBackgroundResource(R.drawable.bg_round_corner_purple);
                setClickSkip();
                break;
            case DEFAULT:
                mActionIndicator.setVisibility(View.GONE);
                mActionIndicator.setText("");
                mActionIndicator.setBackgroundResource(R.drawable.bg_round_corner);
                setClickDefault();
                break;
        }
    }

    @Override
    public void onSwipeCancelled() {
        updateModeUI(PICK_MODE.DEFAULT);
    }

    /**
     * Visual modes of the indicator and button row during a swipe; they differ from the answer
     * stored on each entry.
     */
    public enum PICK_MODE {
        YES,
        NO,
        SKIP,
        DEFAULT
    }

    /**
     * Called after an answer is stored. Returns early when the fragment is detached, because the
     * redraw needs resources and a live view.
     */
    private void onActionComplete() {
        if (getActivity() == null) return;

        // Moving the index is what advances the deck; setTopView and setBottomView read
        // mCurrentIndex to choose the cards to show.
        mCurrentIndex++;
        
        // After the first answer, the swipe hint icons in the undo view give way to an underlined
        // undo label, and the swipe-down hint is hidden.
        final SpannableString content = new SpannableString(getText(R.string.undo_swip));
        content.setSpan(new UnderlineSpan(), 0, content.length(), 0);
        mUndo.setText(content);
        mUndo.setCompoundDrawables(null, null, null, null);
        mSwipDown.setVisibility(View.GONE);
        setTopView();
        setBottomView();
    }
    /**
     * Undo moves back one card and clears its answer to NOT_EVALUATE, so saveResult will not send
     * a vote for it; with mCurrentIndex at 0 it does nothing.
     */
    private void reverseActionComplete() {

        if(mCurrentIndex>0) {
            mCurrentIndex--;
            mUsers.get(mCurrentIndex).isInSchool = DataPreDirectory.IS_IN_SCHOOL.NOT_EVALUATE;

            // Back at the first card the starting hints come back: the swipe icons replace the
            // undo label, and the swipe-down hint returns if the first entry is account-backed,
            // the same rule setTopView uses.
            if(mCurrentIndex == 0){
                mUndo.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.swipe_left), null, getResources().getDrawable(R.drawable.swipe_right) ,null);
                mUndo.setText("");
                if((mUsers.get(0) instanceof UserPreDirectory)
                        ||(mUsers.get(0) instanceof NetworkCandidate
                        && !TextUtils.isEmpty(((NetworkCandidate) mUsers.get(0)).userId))){
                    mSwipDown.setVisibility(View.VISIBLE);
                }
            }
            setTopView();
            setBottomView();
        }
    }

    /**
     * Redraws the top card for mCurrentIndex, or switches to the out-of-suggestions view when the
     * index has passed the end. The translation and rotation are reset first because a swipe
     * leaves the card moved off-screen.
     */
    private void setTopView(){
        if(isAdded()) {
            mUserContainer1.setTranslationX(0);
            mUserContainer1.setTranslationY(0);
            mUserContainer1.setRotation(0);
            mUserContainer1.setVisibility(View.VISIBLE);
            if (mCurrentIndex < mUsers.size()) {
                DataPreDirectory user = mUsers.get(mCurrentIndex);
                String[] tokens = user.name.split(" ");
                String name = user.name;
                // Device-contact entries, including network candidates that carry a dcId, get no
                // photo and no skip button. This check runs first, so a candidate with both a dcId
                // and a userId is treated as a device contact.
                if ((user instanceof DeviceContactPreDirectory) ||
                        (user instanceof NetworkCandidate && !TextUtils.isEmpty(((NetworkCandidate) user).dcId))) {
                    mSkipContactBtn.setVisibility(View.GONE);
                    mUserImage1.setVisibility(View.INVISIBLE);
                    ViewGroup.LayoutParams params = mUserImage1.getLayoutParams();
                    params.height = (int) mMinRadius;
                    // The hidden image keeps its width but takes the smaller height, keeping a
                    // fixed gap on the card.
                    params.width = (int) (mRadius);
                    if (mCurrentIndex == 0) {
                        mSwipDown.setVisibility(View.GONE);
                    }
                } else if ((user instanceof UserPreDirectory) ||
                        (user instanceof NetworkCandidate && !TextUtils.isEmpty(((NetworkCandidate) user).userId))) {
                    // Account-backed entries allow skipping and show a square photo. An entry
                    // matching neither branch leaves the skip button and image as the previous
                    // card set them.
                    mSkipContactBtn.setVisibility(View.VISIBLE);
                    mUserImage1.setVisibility(View.VISIBLE);
                    ViewGroup.LayoutParams params = mUserImage1.getLayoutParams();
                    params.height = (int) (mRadius);
                    params.width = (int) (mRadius);
                    if (user instanceof UserPreDirectory) {
                        // Only a 12-character userId counts as having a profile picture: with a
                        // profile URL the image loads; without one the default image appears; any
                        // other length hides the image and uses the reduced size.
                        if (ViewUtil.isEmpty((user.profile)) || ((UserPreDirectory) user).userId.length() != 12) {
                            if (((UserPreDirectory) user).userId.length() == 12) {
                                mUserImage1.setImageResource(R.drawable.default_profile_image);
                            } else {
                                mUserImage1.setVisibility(View.INVISIBLE);
                                params = mUserImage1.getLayoutParams();
                                params.height = (int) mMinRadius;
                                params.width = (int) (mRadius);
                            }
                        } else {
                            ManagerFactory.getSharedContext().getImageLoaderManager().loadImage(getActivity(), user.profile, mUserImage1);
                        }
                    } else {
                        if (ViewUtil.isEmpty((user.profile)) || ((NetworkCandidate) user).userId.length() != 12) {
                            if(((NetworkCandidate) user).userId.length() == 12){
                                mUserImage1.setImageResource(R.drawable.default_profile_image);
                            }else {
                                mUserImage1.setVisibility(View.INVISIBLE);
                                params = mUserImage1.getLayoutParams();
                                params.height = (int) mMinRadius;
                                params.width = (int) (mRadius);
                            }
                        } else {
                            ManagerFactory.getSharedContext().getImageLoaderManager().loadImage(getActivity(), user.profile, mUserImage1);
                        }
                    }
                    if (mCurrentIndex == 0) {
                        mSwipDown.setVisibility(View.VISIBLE);
                    }
                }

                // split always returns at least one element, so the title uses the first word of
                // the name; "Ana Lopez" becomes "Ana", while the card itself shows the full name.
                if (tokens != null && tokens.length >= 1) {
                    name = tokens[0];
                }

                mContactName1.setText(user.name);
                mContactType1.setText("");
                mTopTitle.setText(getString(R.string.add_to_school, name, UserPrefs.getInstance().getUserSchool().name));

                // The build-your-school instruction appears only on the first card.
                if (mCurrentIndex == 0) {
                    mKeyText1.setText(getString(R.string.swipe_to_build_school, UserPrefs.getInstance().getUserSchool().name));
                } else {
                    mKeyText1.setText("");
                }
            } else {
                outOfSuggetion();
            }
        }
    }

    /**
     * Final state once the deck is used up or the fetch returned nothing: both cards, the hints
     * and the answer buttons are hidden, and only the empty-state container, plus the see-school
     * button for a locked school, stays.
     */
    private void outOfSuggetion() {
        Log.d("onSwipeComplete","Response preDirectory:"+mUsers.size());
        mUserContainer2.setVisibility(View.GONE);
        mUserContainer1.setVisibility(View.GONE);
        mTopTitle.setVisibility(View.GONE);
        mUndo.setVisibility(View.GONE);
        mSwipDown.setVisibility(View.GONE);
        mOutOfSuggestionContainer.setVisibility(View.VISIBLE);

        if (UserPrefs.getInstance().getUserSchool().locked == 1) {
            mSeeSchoolBtn.setVisibility(View.VISIBLE);
        } else {
            mSeeSchoolBtn.setVisibility(View.GONE);
        }


        mButtonContainer.setVisibility(View.GONE);
    }

    /**
     * Fills the preview card with the next entry. The condition mCurrentIndex < size - 1 means
     * that with 3 entries, index 1 previews entry 2 and index 2 hides the card.
     */
    private void setBottomView(){
        if(isAdded()) {
            mUserContainer2.setVisibility(View.VISIBLE);

            if (mCurrentIndex < mUsers.size() - 1) {
                DataPreDirectory user = mUsers.get(mCurrentIndex + 1);

                String[] tokens = user.name.split(" ");
                String name = user.name;

                // Same image rules as the top card, but written as a negation: anything that is
                // not a device contact and is account-backed gets the square photo logic, and
                // device contacts get the hidden, reduced image.
                if (!(user instanceof DeviceContactPreDirectory) && !(user instanceof NetworkCandidate && !TextUtils.isEmpty(((NetworkCandidate) user).dcId))) {
                    if ((user instanceof UserPreDirectory) || (user instanceof NetworkCandidate && !TextUtils.isEmpty(((NetworkCandidate) user).userId))) {
                        mUserImage2.setVisibility(View.VISIBLE);
                        ViewGroup.LayoutParams params = mUserImage2.getLayoutParams();
                        params.height = (int) (mRadius);
                        params.width = (int) (mRadius);
                        if (user instanceof UserPreDirectory) {
                            if (ViewUtil.isEmpty((user.profile)) || ((UserPreDirectory) user).userId.length() != 12) {
                                if (((UserPreDirectory) user).userId.length() == 12) {
                                    mUserImage2.setImageResource(R.drawable.default_profile_image);
                                } else {
                                    mUserImage2.setVisibility(View.INVISIBLE);
                                    params = mUserImage2.getLayoutParams();
                                    params.height = (int) mMinRadius;
                                    params.width = (int) (mRadius);
                                }
                            } else {
                                ManagerFactory.getSharedContext().getImageLoaderManager().loadImage(getActivity(), user.profile, mUserImage2);
                            }
                        } else {
                            if (ViewUtil.isEmpty((user.profile)) || ((NetworkCandidate) user).userId.length() != 12) {
                                if (((NetworkCandidate) user).userId.length() == 12) {
                                    mUserImage2.setImageResource(R.drawable.default_profile_image);
                                } else {
                                    mUserImage2.setVisibility(View.INVISIBLE);
                                    params = mUserImage2.getLayoutParams();
                                    params.height = (int) mMinRadius;
                                    params.width = (int) (mRadius);
                                }
                            } else {
                                ManagerFactory.getSharedContext().getImageLoaderManager().loadImage(getActivity(), user.profile, mUserImage2);
                            }
                        }
                    }
                } else {
                    mUserImage2.setVisibility(View.INVISIBLE);
                    ViewGroup.LayoutParams params = mUserImage2.getLayoutParams();
                    params.height = (int) mMinRadius;
                    params.width = (int) (mRadius);
                }

                if (tokens != null && tokens.length >= 1) {
                    name = tokens[0];
                }

                mContactName2.setText(user.name);
                mContactType2.setText("");

            } else {
                mUserContainer2.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void onClick(View v) {
        // Each button replays the matching swipe direction, so button taps and swipes share one
        // path for recording answers.
        if(v==mAddContactBtn){
            onSwipeComplete(SuggestionsTouchListener.SWIPE_STATE.LEFT_TO_RIGHT);
        }else if(v==mNoContactBtn){
            onSwipeComplete(SuggestionsTouchListener.SWIPE_STATE.RIGHT_TO_LEFT);
        }else if(v == mSkipContactBtn){
            onSwipeComplete(SuggestionsTouchListener.SWIPE_STATE.TOP_TO_BOTTOM);
        }else if(v == mUndo){
            reverseActionComplete();
        } else if (v == mSeeSchoolBtn) {
            // Votes are sent before leaving so that the answers given so far are kept; the network
            // call runs on while the navigation proceeds.
            saveResult();
            showSchool();
        } else if (v == mSubmit) {
            // Submitting sends the votes and then closes the screen through the activity's back
            // handling.
            saveResult();
            if (getActivity() != null) {
                getActivity().onBackPressed();
            }
        }
    }

    /**
     * Asks the host activity to switch screens using a Bundle with fragment_holder and action_code
     * values; nothing happens if no listener was attached.
     */
    private void showSchool() {
        if (mListener != null) {
            Bundle args = new Bundle();
            args.putInt("fragment_holder", 22);
            args.putInt("action_code", 164);
            mListener.onFragmentInteraction(args);
        }
    }

    /**
     * Loads the deck for the user's school. The three lists are appended in a fixed order, pre
     * entries first, then device contacts, then candidates, and that order becomes the card order.
     */
    private void getSuggestions(){
        mProgressDialog.show();
        ManagerFactory.getSharedContext().getNetworkCallManager()
                .preDirectory(UserPrefs.getInstance().getUser().schoolId, mProgressDialog, new JLResponseManagerListener<PreDirectoryResponse>() {
                    @Override
                    public void onResponse(PreDirectoryResponse data) {
                        if(data.pre!=null){
                            mUsers.addAll(data.pre);
                        }
                        if(data.dcs!=null){
                            mUsers.addAll(data.dcs);
                        }
                        if(data.candidates!=null){
                            mUsers.addAll(data.candidates);
                        }

                        Log.d("onSwipeComplete","Response preDirectory:"+mUsers.size());
                        // The response can arrive after the view is destroyed; in that case the
                        // entries are kept but no views are bound.
                        if (getView() == null) return;
                        // initViews runs here, not in onActivityCreated, so in the fetch path the
                        // views and the keyboard listener exist only after a successful response.
                        initViews();
                        if (mUsers.size() != 0) {
                            AnimUtil.startAnimation(getActivity(), mUserContainer1);
                            setTopView();
                            setBottomView();
                        } else {
                            outOfSuggetion();
                        }
                    }

                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // A failed fetch is only logged; initViews is not called on this path, so
                        // the views are never bound.
                        Log.d("onSwipeComplete","Error preDirectory:"+error.getLocalizedMessage());
                    }

                    @Override
                    public PreDirectoryResponse parseResponse(String response) {
                        Log.d("onSwipeComplete","preDirectory:"+response);
                        return JottContextWrapper.readValue(response, PreDirectoryResponse.class);
                    }
                });
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Touches are not consumed, so the click listeners still fire
        switch(event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                break;
            case MotionEvent.ACTION_UP:
                break;

        }
        return false;
    }

    /**
     * Collects one vote object for every entry answered YES (1), NO (0) or DONT_KNOW (2);
     * NOT_EVALUATE entries are left out. Account-backed entries are keyed by userId and others by
     * dcId, so a YES on a user and a NO on a contact give
     * [{"userId":…,"vote":1},{"dcId":…,"vote":0}].
     */
    public void saveResult() {
        JSONArray votes = new JSONArray();
        for (DataPreDirectory user : mUsers) {
            switch (user.isInSchool) {
                case YES:
                    JSONObject yes = new JSONObject();
                    try {
                        // The identity rule matches setTopView in reverse order: a userId is
                        // preferred here, while the card layout checks for a dcId first.
                        if ((user instanceof UserPreDirectory) || (user instanceof NetworkCandidate && !TextUtils.isEmpty(((NetworkCandidate) user).userId))) {
                            if (user instanceof UserPreDirectory) {
                                yes.put("userId", ((UserPreDirectory) user).userId);
                            } else {
                                yes.put("userId", ((NetworkCandidate) user).userId);
                            }
                        } else {
                            if (user instanceof DeviceContactPreDirectory) {
                                yes.put("dcId", ((DeviceContactPreDirectory) user).dcId);
                            } else {
                                yes.put("dcId", ((NetworkCandidate) user).dcId);
                            }
                        }
                        yes.put("vote", 1);
                        votes.put(yes);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    break;
                case NO:
                    JSONObject no = new JSONObject();
                    try {
                        if ((user instanceof UserPreDirectory) || (user instanceof NetworkCandidate && !TextUtils.isEmpty(((NetworkCandidate) user).userId))) {
                            if (user instanceof UserPreDirectory) {
                                no.put("userId", ((UserPreDirectory) user).userId);
                            } else {
                                no.put("userId", ((NetworkCandidate) user).userId);
                            }
                        } else {
                            if (user instanceof DeviceContactPreDirectory) {
                                no.put("dcId", ((DeviceContactPreDirectory) user).dcId);
                            } else {
                                no.put("dcId", ((NetworkCandidate) user).dcId);
                            }
                        }
                        no.put("vote", 0);
                        votes.put(no);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    break;
                case DONT_KNOW:
                    JSONObject uncertain = new JSONObject();
                    try {
                        if ((user instanceof UserPreDirectory) || (user instanceof NetworkCandidate && !TextUtils.isEmpty(((NetworkCandidate) user).userId))) {
                            if (user instanceof UserPreDirectory) {
                                uncertain.put("userId", ((UserPreDirectory) user).userId);
                            } else {
                                uncertain.put("userId", ((NetworkCandidate) user).userId);
                            }
                        } else {
                            if (user instanceof DeviceContactPreDirectory) {
                                uncertain.put("dcId", ((DeviceContactPreDirectory) user).dcId);
                            } else {
                                uncertain.put("dcId", ((NetworkCandidate) user).dcId);
                            }
                        }
                        uncertain.put("vote", 2);
                        votes.put(uncertain);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    break;

            }
        }

        Log.d("onSwipeComplete", "Response networkVotes:" + votes);
        // Sending any votes resets the stored swiper counter, and leaving with no answers
        // increments it instead.
        if (votes.length() > 0) {
            mProgressDialog.show();
            // The activity is captured before the async call so the error message can still be
            // shown if the fragment detaches first.
            final Activity activity = getActivity();
            ManagerFactory.getSharedContext().getNetworkCallManager()
                    .networkVotes(UserPrefs.getInstance().getUser().schoolId, votes, mProgressDialog, new JLResponseManagerListener<SimpleStatusResponse>() {
                        @Override
                        public void onResponse(SimpleStatusResponse data) {
                            Log.d("onSwipeComplete", "Response networkVotes:" + data);
                        }

                        @Override
                        public void onErrorResponse(VolleyError error) {
                            CroutonUtil.showCrouton(activity, MiscUtil.loadString(R.string.msg_network_error));
                        }

                        @Override
                        public SimpleStatusResponse parseResponse(String response) {
                            return JottContextWrapper.readValue(response, SimpleStatusResponse.class);
                        }
                    });
            UserPrefs.getInstance().resetSwiperSwitchCount();
        } else {
            UserPrefs.getInstance().addSwiperSwitchCount();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // The layout listener is removed when the screen stops, so it cannot outlive the visible
        // fragment.
        removeGlobalLayoutListener();
    }

    private void removeGlobalLayoutListener() {
        // mContainer is still null when the fragment stops before initViews has run, for example
        // while the fetch is pending.
        if (mContainer != null)
            mContainer.getViewTreeObserver().removeGlobalOnLayoutListener(this);
    }

    @Override
    public void onGlobalLayout() {
        // Runs on every layout pass until the keyboard check succeeds, then unregisters itself.
        if (doRemoveKeyboard())
            removeGlobalLayoutListener();

    }

    /**
     * Treats a gap of at least 200 dp between the root view height and the container height as an
     * open soft keyboard, hides it and returns true. On a density-3 screen that threshold is 600
     * px. A detached fragment always gets false.
     */
    private boolean doRemoveKeyboard() {
        int heightDiff = mContainer.getRootView().getHeight() - mContainer.getHeight();
        boolean stop = false;
        if (isAdded() && getActivity() != null)
            if (heightDiff >= TextUtil.dpToPixel(200, getActivity())) {
                ViewUtil.hideKeyboard(mContainer);
                stop = true;
            }
        return stop;
    }

    enum Mode {
        DEFAULT,
        SYNC_CONTACTS,
        OUT_OF_SUGGESTIONS,
    }

}
