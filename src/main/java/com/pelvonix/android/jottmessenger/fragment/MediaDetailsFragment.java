/*
 * Shows statistics for one profile media item: the image with its remaining time, counts of views,
 * hearts and screenshots, and a list built by MediaDetailsAdapter from the details response.
 * getInstance packs the media, details, owner user and current user id into the arguments Bundle.
 * onActivityCreated unpacks them and builds the views only when media is present. The hosting
 * activity must implement FragmentInteractionListener.
 */
package com.pelvonix.android.jottmessenger.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.pelvonix.android.jottmessenger.R;
import com.pelvonix.android.jottmessenger.adapter.MediaDetailsAdapter;
import com.pelvonix.android.jottmessenger.controllers.ManagerFactory;
import com.pelvonix.android.jottmessenger.fragment.base.JottFragment;
import com.pelvonix.android.jottmessenger.fragment.listeners.FragmentInteractionListener;
import com.pelvonix.android.jottmessenger.model.HeartEvent;
import com.pelvonix.android.jottmessenger.model.ProfileMedia;
import com.pelvonix.android.jottmessenger.model.User;
import com.pelvonix.android.jottmessenger.model.response.ProfileMediaDetailsResponse;
import com.pelvonix.android.jottmessenger.util.MediaDetailDividerDecoration;
import com.pelvonix.android.jottmessenger.util.TimeUtil;
import com.ixsatro.android.commonlibrary.views.JLTextView;
import com.ixsatro.android.commonlibrary.views.MessageDetailsTopImage;

public class MediaDetailsFragment extends JottFragment implements View.OnClickListener {

    private ProfileMedia mMedia;
    private User mUser;
    private String mCurrentUserId;
    private ProfileMediaDetailsResponse mDetails;
    private FragmentInteractionListener mListener;
    private MessageDetailsTopImage mTopView;
    private JLTextView mViews;
    private JLTextView mHearts;
    private JLTextView mScreenshots;
    private RecyclerView mHeartList;
    private LinearLayoutManager mLayoutManager;

    public MediaDetailsFragment() {
        // Required empty public constructor
    }


    /**
     * The Bundle keys written here must match the ones read back in onActivityCreated. The details
     * and user objects travel as Serializable values.
     */
    public static MediaDetailsFragment getInstance(ProfileMediaDetailsResponse details, ProfileMedia media, User user, String currentUserId) {
        MediaDetailsFragment instance = new MediaDetailsFragment();
        Bundle bundle = new Bundle();
        bundle.putSerializable("profile_media", media);
        bundle.putSerializable("profile_media_detail", details);
        bundle.putSerializable("user", user);
        bundle.putString("user_id", currentUserId);
        instance.setArguments(bundle);
        return instance;
    }

    @Override
    public void onClick(View v) {
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // The cast fails with a ClassCastException when the hosting activity does not
            // implement FragmentInteractionListener.
            mListener = (FragmentInteractionListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement FragmentInteraction Listener");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_media_details, container, false);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Without arguments every field stays null, so the media check below skips building the
        // views entirely.
        if (getArguments() != null) {
            mMedia = (ProfileMedia) getArguments().getSerializable("profile_media");
            mDetails = (ProfileMediaDetailsResponse) getArguments().getSerializable("profile_media_detail");
            mUser = (User) getArguments().getSerializable("user");
            mCurrentUserId = getArguments().getString("user_id");

        }
        if (mMedia != null) {
            initViews();
        }

    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    private void initViews() {
        mTopView = (MessageDetailsTopImage) getView().findViewById(R.id.media_details_top_view);
        mViews = (JLTextView) getView().findViewById(R.id.media_details_views);
        mHearts = (JLTextView) getView().findViewById(R.id.media_details_hearts);
        mScreenshots = (JLTextView) getView().findViewById(R.id.media_details_screenshot);
        mHeartList = (RecyclerView) getView().findViewById(R.id.media_details_heart_list);
        mLayoutManager = new LinearLayoutManager(getActivity());
        mHeartList.setLayoutManager(mLayoutManager);
        // The adapter is built from the details response even when that response is null; the
        // count labels below are filled only when it is not.
        MediaDetailsAdapter adapter = new MediaDetailsAdapter(getActivity(), mDetails);
        mHeartList.setAdapter(adapter);
        mHeartList.addItemDecoration(new MediaDetailDividerDecoration(getActivity()));
        ManagerFactory.getSharedContext().getImageLoaderManager().loadImage(getActivity(), mMedia.getMediaUrl(), mTopView);
        // The remaining time shown on the image comes from the media's expiration value through
        // TimeUtil.
        mTopView.setTimeLeft(TimeUtil.getExpiration(mMedia.expiration));
        if (mDetails != null) {
            String screenshots;
            // Counts above 1 use the plural label: 3 screenshots gives "3 Screenshots", while 1 or
            // 0 gives "1 Screenshot" or "0 Screenshot". Views and hearts follow the same rule.
            if (mDetails.screenshots.size() > 1) {
                screenshots = mDetails.screenshots.size() + " Screenshots";
            } else {
                screenshots = mDetails.screenshots.size() + " Screenshot";
            }
            mScreenshots.setText(screenshots);

            String views;
            if (mDetails.views.size() > 1) {
                views = mDetails.views.size() + " Views";
            } else {
                views = mDetails.views.size() + " View";
            }
            mViews.setText(views);

            String hearts;
            if (mDetails.hearts.size() > 1) {
                hearts = mDetails.hearts.size() + " Hearts";
            } else {
                hearts = mDetails.hearts.size() + " Heart";
            }
            mHearts.setText(hearts);
        }
        // The screenshot count stays visible only when the current user id matches the media owner
        // id, ignoring case.
        if (!mCurrentUserId.equalsIgnoreCase(mMedia.ownerId)) {
            mScreenshots.setVisibility(View.GONE);
        }
        // For media of type "profile", compared ignoring case, the remaining time is not displayed
        // on the image.
        if ("profile".equalsIgnoreCase(mMedia.mediaType)) {
            mTopView.setTimeDisplay(false);
        }
    }

    public void onEvent(HeartEvent event) {

    }

    /**
     * Returns the media read from the arguments; it is null until onActivityCreated has run.
     */
    public ProfileMedia getmMedia() {
        return mMedia;
    }
}
