/*
 * Looks up a user by user name and shows the outcome in one result row. searchByUserName hands the
 * name to a presenter built in onAttach, which gets this fragment as its view and the host
 * activity as its interaction listener. The contract's show methods then set the row's visibility,
 * text and click handlers. initView, run from onActivityCreated, caches the row's child views. If
 * a show method runs before that point, or while the fragment was not added, it works on null
 * fields.
 */
package com.pelvonix.android.jottmessenger.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.android.volley.VolleyError;
import com.pelvonix.android.jottmessenger.R;
import com.pelvonix.android.jottmessenger.controllers.ManagerFactory;
import com.pelvonix.android.jottmessenger.fragment.contracts.AddFriendByUserNameContract;
import com.pelvonix.android.jottmessenger.fragment.listeners.FragmentInteractionListener;
import com.pelvonix.android.jottmessenger.fragment.presenters.AddFriendByUserNamePresenter;
import com.pelvonix.android.jottmessenger.model.User;
import com.pelvonix.android.jottmessenger.util.CroutonUtil;
import com.ixsatro.android.commonlibrary.base.JLFragment;
import com.ixsatro.android.commonlibrary.views.JLTextView;

public class AddFriendByUserNameFragment  extends JLFragment implements AddFriendByUserNameContract.View {

    private final static String LOGTAG = "AddFriendByUserNameFrag";

    private JLTextView mTitle;
    private ImageView mImage;
    private JLTextView mRightText;
    private ImageView mRightImage;

    private View mSearchResultContainer;

    /**
     * Created anew on every attach; every search and every row tap goes through it.
     */
    private AddFriendByUserNameContract.PresenterListener mPresenter;

    @Override
    public void onAttach(Activity activity) {

        super.onAttach(activity);

        FragmentInteractionListener fragmentListener;
        // Casting the host here makes a missing interface fail at attach time with a readable
        // message, not later when the presenter uses the listener.
        try {
            fragmentListener = (FragmentInteractionListener) getActivity();
        } catch(ClassCastException exception) {
            throw new ClassCastException(getActivity().toString() + " must implement FragmentInterAction.Listener");
        }

        mPresenter = new AddFriendByUserNamePresenter(this, fragmentListener);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.fragment_add_friend_by_username, container, false);

    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {

        super.onActivityCreated(savedInstanceState);

        initView();

    }

    private void initView() {

        // Without this guard getView could be null; when the guard skips, every cached view field
        // stays null.
        if (isAdded()) {

            // The row's divider is hidden and its text container gets no click handler, so only
            // the image and the right-hand text react to taps.
            getView().findViewById(R.id.search_divider).setVisibility(View.GONE);
            getView().findViewById(R.id.text_container).setOnClickListener(null);

            mSearchResultContainer = getView().findViewById(R.id.user_search_result);
            mImage = (ImageView) getView().findViewById(R.id.search_image);
            mTitle = (JLTextView)getView().findViewById(R.id.search_title);
            mRightText = (JLTextView) getView().findViewById(R.id.search_right_text);
            mRightImage = (ImageView) getView().findViewById(R.id.search_right_image);
        }
    }

    public void searchByUserName(String userName) {

        mPresenter.searchByUsername(userName);

    }

    @Override
    public void showSearchResultView(User user) {

        initDataForJottUser(user);

    }

    @Override
    public void showSearchResultNoView() {

        // INVISIBLE rather than GONE keeps the row's space in the layout.
        mSearchResultContainer.setVisibility(View.INVISIBLE);

    }

    @Override
    public void showSearchResultNoUserFound(String userName) {

        // The image and both right-hand views are hidden, so the row shows only the title message.
        mSearchResultContainer.setVisibility(View.VISIBLE);

        mImage.setVisibility(View.INVISIBLE);

        mRightText.setVisibility(View.INVISIBLE);

        mRightImage.setVisibility(View.INVISIBLE);

        // The name gets an "@" prefix before formatting, so "sam" becomes the format argument
        // "@sam".
        mTitle.setText(getActivity().getString(R.string.no_results_format, "@" + userName));

    }

    @Override
    public void showSearchResultSelf() {

        // Same layout as the no-result case, but with a fixed message and no name argument.
        mSearchResultContainer.setVisibility(View.VISIBLE);

        mImage.setVisibility(View.INVISIBLE);

        mRightText.setVisibility(View.INVISIBLE);

        mRightImage.setVisibility(View.INVISIBLE);

        mTitle.setText(getActivity().getString(R.string.current_user_id_search_msg));

    }

    @Override
    public void showErrorView(VolleyError error) {

        // show error view
        if (isAdded() && error.getMessage() != null && getActivity() != null) {
            // A message shows only when it is non-null and the fragment is added to a live
            // activity, because the crouton is shown on that activity.
            CroutonUtil.showCrouton(getActivity(), error.getMessage());
        }
    }

    /**
     * Fills the row for a found user. A null user changes nothing, so the row keeps whatever it
     * showed before. The Add text appears only when isJottUser is true and isUserContact is false.
     * In every other case both right-hand views end up GONE.
     */
    private void initDataForJottUser(final User user){


        if (user != null) {
            mSearchResultContainer.setVisibility(View.VISIBLE);

            // set image
            mImage.setVisibility(View.VISIBLE);
            ManagerFactory.getSharedContext().getImageLoaderManager().loadImage(getActivity(), user.profileImageUrl, mImage);
            // The listener captures this user, so a tap opens the profile of the user last bound
            // to the row.
            mImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Log.i(LOGTAG, "vieWHolder::onClick(): view == profileImg");
                    mPresenter.viewUserProfile(user);
                }
            });

            // set title
            mTitle.setText(user.getProperName());

            // Starts hidden; only the Add click shows it.
            mRightImage.setVisibility(View.GONE);

            // right text
            if (user.isJottUser() && !user.isUserContact) {
                mRightText.setVisibility(View.VISIBLE);
                mRightText.setText(getActivity().getString(R.string.add));
                mRightText.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Log.i(LOGTAG, "rightTextAddInvite::onClick() called");
                        // The user is flagged selected before the presenter's addContact receives
                        // it.
                        user.selected = true;

                        mPresenter.addContact(user);

                        // toggle add/added text visibility
                        mRightText.setVisibility(View.GONE);
                        // The swap happens right after the call, without waiting for any result
                        // from the presenter, so the row shows the added state at once.
                        mRightImage.setVisibility(View.VISIBLE);

                    }
                });
            } else {
                mRightText.setVisibility(View.GONE);
            }
        }

    }

}
