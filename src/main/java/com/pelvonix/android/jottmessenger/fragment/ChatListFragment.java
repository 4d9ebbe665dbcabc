/*
 * Shows the chat list and a horizontal story slider, and keeps both current as chat, group, school
 * and profile events arrive. Messages come in three ways: an RxJava observer on the app event bus
 * that is subscribed in onStart and disposed in onStop, greenrobot EventBus handler methods, and
 * public update methods. These paths build or look up a Chat and resolve its user or group,
 * fetching it from the server when it is not stored locally. They write to ChatManager,
 * MessageManager and GroupManager, then add or update the row in ChatRecyclerViewAdapter; muted
 * group rows are mostly updated in place. Requests to the host go out as Bundles keyed by
 * fragment_holder and action_code through FragmentInteractionListener, while chat selection and
 * profile requests use the nested Listener. Row context menus drive delete, mute, unmute and
 * leave, and mute expiry is tracked with AlarmUtil alarms and UserPrefs counters.
 */
package com.pelvonix.android.jottmessenger.fragment;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;
import android.os.Handler;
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
import android.widget.ProgressBar;

import com.android.volley.VolleyError;
import com.pelvonix.android.jottmessenger.R;
import com.pelvonix.android.jottmessenger.activity.JottActivity;
import com.pelvonix.android.jottmessenger.activity.NewChatActivity;
import com.pelvonix.android.jottmessenger.adapter.ChatRecyclerViewAdapter;
import com.pelvonix.android.jottmessenger.adapter.ChatListAdapter;
import com.pelvonix.android.jottmessenger.adapter.StorySlidingAdapter;
import com.pelvonix.android.jottmessenger.adapter.listeners.AdapterInteractionListener;
import com.pelvonix.android.jottmessenger.controllers.JottContextWrapper;
import com.pelvonix.android.jottmessenger.controllers.ManagerFactory;
import com.pelvonix.android.jottmessenger.db.ChatManager;
import com.pelvonix.android.jottmessenger.db.GroupManager;
import com.pelvonix.android.jottmessenger.db.GroupParticipantsManager;
import com.pelvonix.android.jottmessenger.db.MessageManager;
import com.pelvonix.android.jottmessenger.db.PendingMessageManager;
import com.pelvonix.android.jottmessenger.db.SchoolManager;
import com.pelvonix.android.jottmessenger.db.UserManager;
import com.pelvonix.android.jottmessenger.db.UserTouchManager;
import com.pelvonix.android.jottmessenger.db.UserVerificationManager;
import com.pelvonix.android.jottmessenger.eventbus.event.AlarmUpdateMuteEvent;
import com.pelvonix.android.jottmessenger.eventbus.event.EnableChatEvent;
import com.pelvonix.android.jottmessenger.fragment.base.JottFragment;
import com.pelvonix.android.jottmessenger.fragment.dialog.MuteGroupDialog;
import com.pelvonix.android.jottmessenger.fragment.listeners.FragmentInteractionListener;
import com.pelvonix.android.jottmessenger.fragment.listeners.IListSelectedListener;
import com.pelvonix.android.jottmessenger.model.Chat;
import com.pelvonix.android.jottmessenger.model.Group;
import com.pelvonix.android.jottmessenger.model.GroupParticipant;
import com.pelvonix.android.jottmessenger.model.Message;
import com.pelvonix.android.jottmessenger.model.ProfileMediaUpdate;
import com.pelvonix.android.jottmessenger.model.ProfileStoryDataBundle;
import com.pelvonix.android.jottmessenger.model.School;
import com.pelvonix.android.jottmessenger.model.Suggestion;
import com.pelvonix.android.jottmessenger.model.SuggestionsUpdate;
import com.pelvonix.android.jottmessenger.model.SyncContacsEvent;
import com.pelvonix.android.jottmessenger.model.User;
import com.pelvonix.android.jottmessenger.model.UserUpdateEvent;
import com.pelvonix.android.jottmessenger.model.mqtt.AbstractBasicTimedMessage;
import com.pelvonix.android.jottmessenger.model.mqtt.AbstractGroupMessage;
import com.pelvonix.android.jottmessenger.model.mqtt.AddGroupMemberMessage;
import com.pelvonix.android.jottmessenger.model.mqtt.AddedYouMessage;
import com.pelvonix.android.jottmessenger.model.mqtt.ChangeGroupCoverMessage;
import com.pelvonix.android.jottmessenger.model.mqtt.ChangeGroupNameMessage;
import com.pelvonix.android.jottmessenger.model.mqtt.ChangeGroupOwnerMessage;
import com.pelvonix.android.jottmessenger.model.mqtt.ChatMessage;
import com.pelvonix.android.jottmessenger.model.mqtt.ChatReadyMessage;
import com.pelvonix.android.jottmessenger.model.mqtt.ControlMessage;
import com.pelvonix.android.jottmessenger.model.mqtt.DeepLinkMessage;
import com.pelvonix.android.jottmessenger.model.mqtt.DeleteGroupMessage;
import com.pelvonix.android.jottmessenger.model.mqtt.GroupCreationMessage;
import com.pelvonix.android.jottmessenger.model.mqtt.HeartedMessage;
import com.pelvonix.android.jottmessenger.model.mqtt.ImageMessage;
import com.pelvonix.android.jottmessenger.model.mqtt.ImagePlaceholderMessage;
import com.pelvonix.android.jottmessenger.model.mqtt.JoinedGroupMessage;
import com.pelvonix.android.jottmessenger.model.mqtt.JoinedSchoolMessage;
import com.pelvonix.android.jottmessenger.model.mqtt.LeftGroupMessage;
import com.pelvonix.android.jottmessenger.model.mqtt.LocationMessage;
import com.pelvonix.android.jottmessenger.model.mqtt.Payload;
import com.pelvonix.android.jottmessenger.model.mqtt.RemoveGroupMemberMessage;
import com.pelvonix.android.jottmessenger.model.mqtt.StickerImageMessage;
import com.pelvonix.android.jottmessenger.model.mqtt.StoryCommentMessage;
import com.pelvonix.android.jottmessenger.model.mqtt.VerificationRequestMessage;
import com.pelvonix.android.jottmessenger.model.mqtt.VerifiedMessage;
import com.pelvonix.android.jottmessenger.model.mqtt.VideoMessage;
import com.pelvonix.android.jottmessenger.model.mqtt.VideoPlaceholderMessage;
import com.pelvonix.android.jottmessenger.model.request.UpdateSchoolDirectoryRequest;
import com.pelvonix.android.jottmessenger.model.request.UserUpdateRequest;
import com.pelvonix.android.jottmessenger.model.response.LoginResponse;
import com.pelvonix.android.jottmessenger.model.response.RejoinSchoolResponse;
import com.pelvonix.android.jottmessenger.model.response.SchoolDirectoryResponse;
import com.pelvonix.android.jottmessenger.model.response.SimpleStatusResponse;
import com.pelvonix.android.jottmessenger.model.response.UserDataResponse;
import com.pelvonix.android.jottmessenger.util.AlarmUtil;
import com.pelvonix.android.jottmessenger.util.CroutonUtil;
import com.pelvonix.android.jottmessenger.util.DialogUtil;
import com.pelvonix.android.jottmessenger.util.DirectoryUtil;
import com.pelvonix.android.jottmessenger.util.FriendsSuggestionsManager;
import com.pelvonix.android.jottmessenger.util.FriendsSuggestionsManagerBase;
import com.pelvonix.android.jottmessenger.util.GetContacts;
import com.pelvonix.android.jottmessenger.util.MiscUtil;
import com.pelvonix.android.jottmessenger.util.ProfileStoryManager;
import com.pelvonix.android.jottmessenger.util.SlidingStoryDecoration;
import com.pelvonix.android.jottmessenger.util.SoundsUtil;
import com.pelvonix.android.jottmessenger.util.TextUtil;
import com.pelvonix.android.jottmessenger.util.TimeUtil;
import com.pelvonix.android.jottmessenger.util.UserPrefs;
import com.pelvonix.android.jottmessenger.util.ViewUtil;
import com.pelvonix.android.jottmessenger.view.ContextMenuRecyclerView;
import com.ixsatro.android.commonlibrary.networks.listeners.JLResponseManagerListener;
import com.ixsatro.android.commonlibrary.views.JLTextView;

import de.greenrobot.event.EventBus;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.observers.DisposableObserver;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.UUID;

import org.droidparts.util.L;

/**
 * Chat list fragment
 */
public class ChatListFragment extends JottFragment implements ChatListAdapter.Listener, View.OnClickListener, AdapterInteractionListener, FriendsSuggestionsManagerBase.JottUserSuggestionsCallbacks {

    private LayoutInflater inflater;
    /**
     * Host activity, cast in onAttach or replaced by setListener. It receives chat selection,
     * profile, invite, deletion and group-UI callbacks. Most call sites check it for null, but
     * onClick, onDeleteClicked and the two onUsersAdded methods call it directly, so those need a
     * listener to be set first.
     */
    private Listener listener;
    private View inviteFriendsFooter;
    private ProgressBar progressBar;
    /**
     * The chat last opened from the list. onChatClicked, setCurrentChat and action code 185 set
     * it. getChats compares it with the newest stored chat to decide whether that row may be shown
     * as seen.
     */
    private Chat currentChat;
    private ChatRecyclerViewAdapter mChatRecyclerViewAdapter;
    /**
     * Built in onActivityCreated. It is shown for contact sync (action code 149) and passed to
     * GetContacts there, and it is also handed to the rejoin-school and user-update network calls.
     */
    private Dialog progressDialog;
    private ContextMenuRecyclerView chatList;
    /**
     * The mute menu item sets this together with mChat, and muteGroup reads both once the dialog
     * reports a duration. Opening the mute menu again before that call returns overwrites both
     * values.
     */
    private String mGroupId;
    private JLTextView mAddFriendButton;
    private ViewGroup mViewGroup;
    private StorySlidingAdapter mStorySlidingAdapter;
    private RecyclerView mStorySlider;
    private FragmentInteractionListener mListener;
    /**
     * Observer for the app event bus. A disposed DisposableObserver receives nothing further, so
     * onStop disposes it and onStart builds a new one before it subscribes again.
     */
    private DisposableObserver<? super Object> mMainBusSubscriber;
    /**
     * Id of the user whose story was last opened from the slider. onResume passes it to
     * updateSingleStory so that only that slider entry is reloaded; it is never cleared once set.
     */
    private String mStoryUserIdToBeUpdated;
    /**
     * The Chat row the mute menu was opened on. muteGroup writes its muted value and passes it to
     * storage and to the adapter.
     */
    private Chat mChat;
    /**
     * Receives the duration chosen in MuteGroupDialog, in minutes, and starts the mute request for
     * the group that mGroupId and mChat hold.
     */
    private IListSelectedListener<Integer> mTimeSelectedListener = new IListSelectedListener<Integer>() {
        @Override
        public void objectSelected(Integer time) {
            Log.e(this.toString(), "Selected mute time = " + time);

            // a one-day mute lasts until 8:00 the next day
            if (time == 1440) {
                // For example, chosen at 21:30 this becomes 630, so the mute ends at 08:00 the
                // next morning instead of a full 24 hours later.
                time = findTimeUntil8();
            }

            // Other values, including 0 and 1, pass through unchanged. muteGroup stores values up
            // to 1 as they are and turns larger ones into an absolute expiry time.
            muteGroup(time);

        }
    };

    // minutes from now until 8:00 tomorrow
    private int findTimeUntil8() {

        // Works in whole minutes since the epoch. Both timestamps are divided by 60000 and
        // truncated, so the result is a minute count and not milliseconds.
        Calendar cal = Calendar.getInstance();

        int year = cal.get(Calendar.YEAR);
        int month = cal.get(Calendar.MONTH);
        int day = cal.get(Calendar.DATE);

        long currentTimeStamp = cal.getTimeInMillis() / (60 * 1000);

        cal.after(cal);
        // Sets today's date at 08:00. Seconds and milliseconds keep their current values, and the
        // minute truncation removes them.
        cal.set(year, month, day, 8, 0);
        // If 08:00 today is now or already past, the target moves to 08:00 tomorrow. At 06:15 the
        // result is 105 minutes. At 21:30 it is 630 minutes. At exactly 08:00 it is 1440.
        if (cal.getTimeInMillis() / (60 * 1000) <= currentTimeStamp) {
            cal.add(Calendar.DATE, 1);
        }

        long newTimeStamp = cal.getTimeInMillis() / (60 * 1000);

        // The result always lies between 1 and 1440 minutes, so the cast to int cannot lose
        // anything.
        return (int) (newTimeStamp - currentTimeStamp);
    }


    // Container Activity must implement this interface
    public interface Listener {
        /**
         * Contract the host activity must implement. onAttach casts the activity to this type and
         * throws ClassCastException if it does not implement it.
         */
        void didSelectChat(Chat chat);

        void doClickInviteFriendsToJottButton();

        void startNewChat();

        /**
         * The two-argument form is used for action code 184 with fromBlockList true.
         * onProfileClicked uses the one-argument form.
         */
        void viewUserProfile(User user, boolean fromBlockList);

        void viewUserProfile(User user);

        void onChatDeleted(Chat chat);

        void didClickCreateGroup();

        void updateAddGroupMemberUI(String groupId);

        void updateRemoveGroupMemberUI(String groupId);

        /**
         * Receives each local group-add system message created by onUsersAddedToGroup and
         * onUsersAddedMemberToGroup, after it has been written to MessageManager.
         */
        void addUsersAddedToAGroupMessage(Message message);
    }

    /**
     * Asks the host to open the profile camera with action code 180. The story slider triggers
     * this through onAdaptertInteraction.
     */
    private void goToProfileCamera() {
        if (mListener != null) {
            Bundle bundle = new Bundle();
            bundle.putInt("fragment_holder", 10);
            bundle.putInt("action_code", 180);
            mListener.onFragmentInteraction(bundle);
        }
    }

    /**
     * Forwards a story tap to the host, reusing the adapter's bundle with fragment_holder added.
     * It first records the story's user id so onResume can reload that one slider entry. The
     * bundle must carry a ProfileStoryDataBundle under profile_story_data_bundle; if that bundle's
     * user is null, the previously recorded id is kept.
     */
    private void goToProfileFromSlidingStory(Bundle data) {
        if (data != null && mListener != null) {

            if (((ProfileStoryDataBundle) data.getSerializable("profile_story_data_bundle")).user != null) {
                mStoryUserIdToBeUpdated = ((ProfileStoryDataBundle) data.getSerializable("profile_story_data_bundle")).user.userId;
            }

            data.putInt("fragment_holder", 10);

            mListener.onFragmentInteraction(data);
        }
    }

    /**
     * Reloads only the story recorded by goToProfileFromSlidingStory. It does nothing until a
     * story has been opened or before the slider exists.
     */
    private void updateSingleStory() {

        if (mStorySlidingAdapter != null && !TextUtil.isEmptyOrNull(mStoryUserIdToBeUpdated)) {
            mStorySlidingAdapter.updateSingleStory(ProfileStoryManager.getLatestProfileStories(mStoryUserIdToBeUpdated));
        }

    }

    /**
     * The same single-entry reload for any user id. Null or empty ids and a slider that has not
     * been built yet are ignored.
     */
    public void updateSingleStory(String userId) {
        Log.e(this.toString(), "updateSingleStory = " + userId);
        if (mStorySlidingAdapter != null && !TextUtil.isEmptyOrNull(userId)) {
            mStorySlidingAdapter.updateSingleStory(ProfileStoryManager.getLatestProfileStories(userId));
        }

    }

    /**
     * Pushes changed user data into the story slider only. Chat rows are refreshed separately
     * through updateUserNickName or updateMediaViewed.
     */
    public void updateUserContent(User user) {

        Log.e(this.toString(), "updateUserContent  ");
        if (mStorySlidingAdapter != null && user != null) {
            mStorySlidingAdapter.updateUserContent(user);
        }

    }

    /**
     * Rebuilds the whole slider from the ordered list of latest stories. onResume calls it on
     * every resume, after the single-story reload.
     */
    public void updateAllStory() {
        if (mStorySlidingAdapter != null) {
            mStorySlidingAdapter.setData(ProfileStoryManager.getLatestProfileStoriesWithOrder());
        }

    }

    /**
     * Dispatches taps from the chat and story adapters by action_code. A null bundle and unknown
     * codes are ignored. Codes 204, 205 and 206 forward the adapter's own bundle with only
     * fragment_holder added, while 180 and 183 send a fresh bundle to the host.
     */
    @Override
    public void onAdaptertInteraction(Bundle data) {
        if (data != null) {
            switch (data.getInt("action_code")) {
                case 161: {
                    // Suggestion row action. user_id comes from the adapter's bundle, and
                    // addFriend later reports back to the host with the same action code and id.
                    String userId = data.getString("user_id");

                    addFriend(userId);

                    break;
                }
                case 185: {
                    // The tapped chat is stored as currentChat before the host is told, so a later
                    // getChats can match it as the newest chat.
                    currentChat = (Chat) data.getSerializable("chat");
                    if (listener != null) {
                        listener.didSelectChat(currentChat);
                    }
                    break;
                }
                case 184: {

                    User user = (User) data.getSerializable("user");

                    if (listener != null && user != null) {
                        listener.viewUserProfile(user, true);
                    }

                    break;
                }

                case 182: {
                    if (listener != null) {
                        listener.startNewChat();
                    }

                    break;
                }
                case 181: {
                    if (listener != null) {
                        listener.doClickInviteFriendsToJottButton();
                    }
                    break;
                }
                case 149: {

                    // The same dialog instance is also passed to GetContacts, which then runs as
                    // an asynchronous task.
                    if (progressDialog != null) {
                        progressDialog.show();
                    }

                    new GetContacts(progressDialog).execute();

                    break;
                }
                case 180:


                {
                    goToProfileCamera();
                    break;
                }

                case 179: {

                    goToProfileFromSlidingStory(data);

                }
                break;
                case 204:
                case 205:
                case 206:

                    if (mListener != null) {
                        // The incoming bundle is reused, so the host sees every key the adapter
                        // put there, plus fragment_holder.
                        data.putInt("fragment_holder", 10);

                        mListener.onFragmentInteraction(data);
                    }

                    break;

                case 183: {

                    if (mListener != null) {
                        Bundle bundle = new Bundle();
                        bundle.putInt("fragment_holder", 10);
                        // Code 183 from the adapter is translated into action code 156 in a new
                        // bundle. Nothing from the adapter's bundle is passed on.
                        bundle.putInt("action_code", 156);
                        mListener.onFragmentInteraction(bundle);
                    }
                    break;
                }

            }
        }
    }

    /**
     * After a contact sync the school rows in the list are refreshed. The event's contents are not
     * read, and by EventBus naming this runs on the posting thread.
     */
    public void onEvent(SyncContacsEvent event) {
        if (event != null) {
            refreshSchool();
        }
    }

    /**
     * Marks the suggestion as added locally, then sends the add-contact request. Success and
     * failure both store the user as a contact and report action 161 with the id to the host, so
     * the list reacts the same way. Only failure also hands the id to
     * PendingMessageManager.addContact.
     */
    private void addFriend(String userId) {

        UserManager.getInstance().setSuggestionAction(userId, User.SuggestionAction.ADD.ordinal());

        final String thisUserId = userId;

        ManagerFactory.getSharedContext().getNetworkCallManager().addContact(userId,

                new JLResponseManagerListener<SimpleStatusResponse>() {

                    @Override
                    public void onResponse(SimpleStatusResponse response) {

                        // selectUserWithId reads the locally stored user, and that object is what
                        // insertOrUpdateContact saves as a contact.
                        UserManager.getInstance().insertOrUpdateContact(UserManager.getInstance().selectUserWithId(thisUserId));

                        if (mListener != null) {
                            Bundle bundle = new Bundle();
                            bundle.putInt("fragment_holder", 10);
                            bundle.putInt("action_code", 161);
                            bundle.putString("user_id", thisUserId);
                            mListener.onFragmentInteraction(bundle);
                        }

                    }

                    @Override
                    public void onErrorResponse(VolleyError error) {

                        // This is the only step that differs from onResponse: the id is recorded
                        // with PendingMessageManager before the same local contact write and host
                        // notice.
                        PendingMessageManager.getInstance().addContact(thisUserId);
                        UserManager.getInstance().insertOrUpdateContact(UserManager.getInstance().selectUserWithId(thisUserId));

                        if (mListener != null) {
                            Bundle bundle = new Bundle();
                            bundle.putInt("fragment_holder", 10);
                            bundle.putInt("action_code", 161);
                            bundle.putString("user_id", thisUserId);
                            mListener.onFragmentInteraction(bundle);
                        }
                    }

                    @Override
                    public SimpleStatusResponse parseResponse(String response) {
                        // Parses the body into SimpleStatusResponse. onResponse does not read any
                        // of its fields.
                        return JottContextWrapper.readValue(response, SimpleStatusResponse.class);
                    }
                });
    }

    /**
     * Answer to the suggestions request made in onActivityCreated and on each SuggestionsUpdate
     * event. A non-empty list goes to the adapter's suggestion section, and an empty one removes
     * that section. Nothing happens before the adapter exists.
     */
    @Override
    public void jottUserSuggestionsResponse(ArrayList<Suggestion> data) {

        Log.d("ChatList", "jottUserSuggestionsResponse:" + data.size() + " adapter:" + mChatRecyclerViewAdapter);

        if (mChatRecyclerViewAdapter != null && data != null) {

            if (data.size() > 0) {
                mChatRecyclerViewAdapter.handleSuggestionData(data);

            } else {
                mChatRecyclerViewAdapter.removeSuggestions();
            }

        }

    }

    /**
     * Subscribes on every start. The bus observable is subscribed on the io scheduler and observed
     * on the main thread, so onNext may touch views. A subscriber left from an earlier start is
     * reused only if it has not been disposed.
     */
    @Override
    public void onStart() {

        super.onStart();
        Log.d("NewEventSubscriber", "Chat List subscribe observer");
        if (mMainBusSubscriber == null || mMainBusSubscriber.isDisposed()) {
            initSubscriber();

        }

        ManagerFactory.getSharedContext()
                .getEventBusManager()
                .getObservable()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(mMainBusSubscriber);

    }

    /**
     * Builds the bus observer. onNext routes each object by instanceof; the checks run in order
     * and the first match wins. Chat and sticker messages update the list and are then passed to
     * the host, which must be a NewChatActivity. Image and video messages only play the
     * new-message sound, vibrate and forward. Other types that are not listed are ignored, as are
     * errors and completion.
     */
    private void initSubscriber() {

        mMainBusSubscriber = new DisposableObserver<Object>() {

            @Override
            public void onComplete() {

            }

            @Override
            public void onError(Throwable e) {

            }

            @Override
            public void onNext(Object o) {


                Log.d("NewEventSubscriber", "Chat List onNext:" + o.getClass().getName());

                if (o instanceof ChatMessage) {
                    digestChatMessage((ChatMessage) o);
                    ((NewChatActivity) getActivity()).onMessageEvent((ChatMessage) o, null);
                } else if (o instanceof StickerImageMessage) {
                    digestStickerImageMessage((StickerImageMessage) o);
                    ((NewChatActivity) getActivity()).onMessageEvent((StickerImageMessage) o, null);
                } else if (o instanceof ImageMessage) {
                    digestImageMessage((ImageMessage) o);
                } else if (o instanceof VideoMessage) {
                    digestVideoMessage((VideoMessage) o);
                } else if (o instanceof DeepLinkMessage || o instanceof StoryCommentMessage) {
                    ((NewChatActivity) getActivity()).onMessageEvent((AbstractBasicTimedMessage) o, null);
                } else if (o instanceof HeartedMessage) {
                    ((NewChatActivity) getActivity()).onMessageEvent((HeartedMessage) o, null);
                } else if (o instanceof SuggestionsUpdate) {

                    // A SuggestionsUpdate carries nothing read here. It triggers a fresh
                    // suggestions request, whose answer arrives in jottUserSuggestionsResponse.
                    FriendsSuggestionsManager.getJottUserSuggestions(ChatListFragment.this);


                }


            }
        };

    }

    /**
     * Disposing stops delivery while the fragment is stopped. On the next onStart, isDisposed is
     * true, so a new observer is built and subscribed.
     */
    @Override
    public void onStop() {

        super.onStop();
        Log.d("NewEventSubscriber", "Chat List Unsubscribe observer");
        mMainBusSubscriber.dispose();


    }

    @Override
    public void onVolleyError(VolleyError error) {

    }

    /**
     * Rebuilds the slider and refreshes the chat row of the user named in the event. The row
     * refresh is skipped when the event has no user id. Runs on the posting thread under EventBus
     * naming.
     */
    public void onEvent(ProfileMediaUpdate event) {

        if (mStorySlidingAdapter != null) {
            mStorySlidingAdapter.setData(generateStorys());
        }

        if (mChatRecyclerViewAdapter != null && !TextUtil.isEmptyOrNull(event.userId)) {
            mChatRecyclerViewAdapter.updateUser(event.userId);
        }
    }

    /**
     * For a user whose media was viewed, refreshes that user's chat row and reloads the slider in
     * story order. Null or empty ids change nothing.
     */
    public void updateMediaViewed(String userId) {

        if (!TextUtil.isEmptyOrNull(userId)) {
            if (mChatRecyclerViewAdapter != null) {
                mChatRecyclerViewAdapter.updateUser(userId);
            }

            if (mStorySlidingAdapter != null) {
                mStorySlidingAdapter.setData(ProfileStoryManager.getLatestProfileStoriesWithOrder());
            }
        }
    }

    /**
     * Any user update rebuilds the whole slider, whatever the event contains.
     */
    public void onEvent(UserUpdateEvent event) {

        if (mStorySlidingAdapter != null) {
            mStorySlidingAdapter.setData(generateStorys());
        }
    }

    /**
     * The same activity must implement both Listener and FragmentInteractionListener. A failed
     * cast is rethrown with the activity's text in the message. The small progress bar made here
     * is the one getChats hides after loading.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            listener = (Listener) activity;
            mListener = (FragmentInteractionListener) activity;
            progressBar = new ProgressBar(activity, null, android.R.attr.progressBarStyleSmall);

        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement ChatConsoleFragment.Listener");
        }
    }


    /**
     * The inflater and container are kept in fields. The layout is inflated without attaching it
     * to the container, as fragments require.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        this.inflater = inflater;
        mViewGroup = container;
        Log.d("ChatlistFragment", "onCreateView");
        View view = inflater.inflate(R.layout.fragment_chat_list, container, false);

        return view;
    }


    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        Log.d("ChatlistFragment", "onActivityCreated");
        super.onActivityCreated(savedInstanceState);

        // Runs only while attached. initViews calls getView, so it must follow onCreateView. The
        // adapter is built first because chatList receives it right after initViews.
        if (isAdded()) {

            // The adapter starts empty. Rows come from getChats, here or in onResume, and from the
            // event and update handlers.
            mChatRecyclerViewAdapter = new ChatRecyclerViewAdapter(getActivity(), new ArrayList<Chat>(), this);
            progressDialog = DialogUtil.getProgressDialog(getActivity());
            initViews();


            chatList.setAdapter(mChatRecyclerViewAdapter);

            // When the chat-update flag is set, loading is left to onResume, which calls getChats
            // and clears the flag. Otherwise the chats are loaded here.
            if (!UserPrefs.getInstance().readChatUpdate()) {
                getChats();
            }
            registerForContextMenu(chatList);
            mChatRecyclerViewAdapter.startMutePendingIntent();

            // Suggestions are requested once per view creation. The reply comes back through
            // jottUserSuggestionsResponse with this fragment as callback.
            FriendsSuggestionsManager.getJottUserSuggestions(this);

        }


    }

    public void updateUserNickName(User user) {

        Log.d("updateNickNameTest", "ChatListFragment updateChatListUser called");
        if (mChatRecyclerViewAdapter != null) {
            mChatRecyclerViewAdapter.updateUserNickName(user);
        }
    }

    public void updateTyping(Chat chat) {

        if (mChatRecyclerViewAdapter != null) {
            mChatRecyclerViewAdapter.updateTyping(chat);
        }
    }


    public ChatRecyclerViewAdapter getAdapter() {
        return mChatRecyclerViewAdapter;
    }


    /**
     * Ordered list of the latest stories. It is used for the first slider build and on profile
     * media and user update events.
     */
    private List<ProfileStoryDataBundle> generateStorys() {

        List<ProfileStoryDataBundle> list = ProfileStoryManager.getLatestProfileStoriesWithOrder();

        return list;
    }

    /**
     * Builds the horizontal story slider with a fixed size, this fragment as its listener and
     * SlidingStoryDecoration spacing between items.
     */
    private void initSlidingView() {
        mStorySlider = (RecyclerView) getView().findViewById(R.id.chat_story_slider);
        mStorySlider.setHasFixedSize(true);

        mStorySlidingAdapter = new StorySlidingAdapter(getActivity(), generateStorys());

        mStorySlidingAdapter.setListener(this);


        LinearLayoutManager layoutManager
                = new LinearLayoutManager(getActivity());
        layoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);

        mStorySlider.setLayoutManager(layoutManager);
        mStorySlider.setAdapter(mStorySlidingAdapter);

        mStorySlider.addItemDecoration(new SlidingStoryDecoration(getActivity()));


    }


    /**
     * Sets up the vertical chat list, which onActivityCreated registers for context menus, and the
     * add-friends button routed to onClick. The story slider is built last.
     */
    private void initViews() {
        chatList = (ContextMenuRecyclerView) getView().findViewById(R.id.chat_listview);
        chatList.setHasFixedSize(false);

        mAddFriendButton  = (JLTextView) getView().findViewById(R.id.add_friends_text);
        mAddFriendButton.setOnClickListener(this);


        LinearLayoutManager layoutManager
                = new LinearLayoutManager(getActivity());
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);

        chatList.setLayoutManager(layoutManager);

        initSlidingView();

    }


    /**
     * Picks a menu for the long-pressed row. A one-to-one chat (type 0) gets delete. A group (type
     * 1) gets rejoin once left, otherwise unmute when muted is above zero and mute when it is
     * zero. Other types, a null row or a detached fragment get no items.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {

        Log.d("New Arch", "onCreateContextMenu");
        super.onCreateContextMenu(menu, v, menuInfo);
        if (menuInfo != null) {

            // ContextMenuRecyclerView provides its own menu info, which carries the adapter
            // position of the pressed row.
            int itemIndex = ((ContextMenuRecyclerView.RecyclerViewContextMenuInfo) menuInfo).position;
            Log.d("test", "item clicked position:" + itemIndex);


            final Chat chat = mChatRecyclerViewAdapter.getItem(itemIndex);

            if (isAdded() && chat != null) {

                MenuInflater inflater = getActivity().getMenuInflater();
                //Chat can be a user Chat or a group
                if (chat.type == 0) {
                    inflater.inflate(R.menu.delete_chat_menu, menu);
                } else if (chat.type == 1) {

                    if (chat.left) {
                        inflater.inflate(R.menu.rejoin_group_menu, menu);
                    } else {
                        if (chat.muted > 0) {
                            inflater.inflate(R.menu.unmute_group_menu, menu);

                        } else {
                            inflater.inflate(R.menu.mute_group_menu, menu);
                        }


                    }

                }

            }
        }
    }

    /**
     * Tells the host that a group's mute value changed. muteGroup passes the chosen minutes, and
     * the unmute path passes 0.
     */
    private void updateGroupMute(String groupId, long muteTime) {

        if (mListener != null) {
            Bundle bundle = new Bundle();
            bundle.putInt("fragment_holder", 10);
            bundle.putInt("action_code", 126);
            bundle.putString("update_group_mute", groupId);
            bundle.putLong("mute_time_stamp", muteTime);
            mListener.onFragmentInteraction(bundle);
        }
    }

    /**
     * A payload without a token is accepted. Otherwise its token must match the stored one,
     * ignoring case.
     */
    private boolean isValidToken(Payload payload) {
        return ViewUtil.isEmpty(payload.token) || payload.token.equalsIgnoreCase(UserPrefs.getInstance().getToken());
    }

    /**
     * Reloads the chat list when a control message with an accepted token announces a contact
     * change. It matches either the type 'contact update' or 'update contacts', ignoring case, or
     * the function 'contact' or 'contacts', exactly. Other control messages are ignored.
     */
    public void onEvent(ControlMessage message) {
        Log.d("chat list activity", "control Message is raised");
        Payload payload = message.payload;


        if (payload != null
                && isValidToken(payload)
                && ("contact update".equalsIgnoreCase(payload.type)

                || "contact".equals(payload.function)
                || "update contacts".equalsIgnoreCase(payload.type)
                || "contacts".equals(payload.function))) {
            // new Handler() binds to the calling thread's Looper, so that thread must have one.
            // getChats runs there one second later.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    ChatListFragment.this.getChats();

                }
            }, 1000);

        }

    }

    /**
     * Acts only while this fragment is attached and visible to the user; otherwise it returns
     * false so another fragment can take the menu event. Each branch returns false when the menu
     * info is missing and true once it acts.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {

        boolean retVal;

        if (getUserVisibleHint() && isAdded()) {
            switch (item.getItemId()) {

                case R.id.delete_chat:

                    retVal = true;

                    ContextMenuRecyclerView.RecyclerViewContextMenuInfo info = (ContextMenuRecyclerView.RecyclerViewContextMenuInfo) item.getMenuInfo();

                    if (info == null) {
                        retVal = false;
                        break;
                    }
                    final Chat chat = mChatRecyclerViewAdapter.getItem(info.position);
                    String userName = "";

                    if (chat != null && chat.user != null) {
                        userName = chat.user.getProperName();
                    }

                    // The confirm text carries the user's display name, or an empty string when
                    // the row has no user.
                    DialogUtil.showCustomConfirmDialog(getActivity().getString(R.string.delete_chat_confirm_msg, userName),
                            getActivity(), new DialogUtil.ConfirmListener() {
                                @Override
                                public void didConfirm() {
                                    // Storage and the host are updated first. The row is then
                                    // removed at the position captured when the menu opened.
                                    onDeleteClicked(chat);
                                    mChatRecyclerViewAdapter.deleteItem(info.position);
                                }

                                @Override
                                public void didCancel() {
                                }
                            }, R.string.delete, R.string.cancel);

                    break;


                case R.id.mute_group:


                    retVal = true;
                    ContextMenuRecyclerView.RecyclerViewContextMenuInfo acmi = (ContextMenuRecyclerView.RecyclerViewContextMenuInfo) item.getMenuInfo();

                    if (acmi == null) {
                        retVal = false;
                        break;
                    }

                    final Chat muteChat = mChatRecyclerViewAdapter.getItem(acmi.position);
                    // Saved for muteGroup, which runs only after the dialog reports a duration
                    // through mTimeSelectedListener.
                    mGroupId = muteChat.chatId;
                    mChat = muteChat;
                    Bundle bundle = new Bundle();
                    // The dialog gets the stored group's current mute value, or 0 when the group
                    // is not stored locally.
                    bundle.putLong("group_mute", GroupManager.getInstance().getGroup(muteChat.chatId) != null ? GroupManager.getInstance().getGroup(muteChat.chatId).mute : 0);

                    DialogFragment dialog = MuteGroupDialog.buildMuteGroupDialog(bundle, mTimeSelectedListener);

                    dialog.show(getFragmentManager(), "muteGroupDialog");

                    break;

                case R.id.leave_group:

                    retVal = true;
                    ContextMenuRecyclerView.RecyclerViewContextMenuInfo adapterContextMenuInfo = (ContextMenuRecyclerView.RecyclerViewContextMenuInfo) item.getMenuInfo();

                    if (adapterContextMenuInfo == null) {
                        retVal = false;
                        break;
                    }

                    final Chat leaveChat = mChatRecyclerViewAdapter.getItem(adapterContextMenuInfo.position);


                    // The stored owner of the group cannot leave: a message dialog is shown and no
                    // request is sent. Anyone else sends the leave request with the current user's
                    // id.
                    if (isAdded() && leaveChat != null && GroupManager.getInstance().getGroup(leaveChat.chatId) != null && UserPrefs.getInstance().getUser().userId.equalsIgnoreCase(GroupManager.getInstance().getGroup(leaveChat.chatId).ownerUserId)) {
                        DialogUtil.showMessageDialog(getString(R.string.group_setting_want_to_leave_body), getActivity(), null);
                    } else {

                        ManagerFactory.getSharedContext().getNetworkCallManager().leaveGroupNew(leaveChat.chatId, UserPrefs.getInstance().getUser().userId, new JLResponseManagerListener<SimpleStatusResponse>() {
                            @Override
                            public void onResponse(SimpleStatusResponse response) {

                                // State changes only while attached. A response that arrives after
                                // the fragment is detached changes nothing.
                                if (isAdded()) {
                                    leaveChat.left = true;
                                    leaveChat.pendingText =
                                            getActivity().getString(
                                                    R.string.left_group_format, getActivity().getString(R.string.you));
                                    // updateChat writes the row before muted is set to 1 below, so
                                    // the value read back here is still the earlier one.
                                    ChatManager.getInstance().updateChat(leaveChat);
                                    Log.d("zzzz", "case R.id.leave_group: muted:" + ChatManager.getInstance().getChatById(leaveChat.chatId).muted);
                                    long timeStamp = ChatManager.getInstance().getChatById(leaveChat.chatId).muted;
                                    // muted holds 0, 1, or an expiry time in milliseconds set by
                                    // muteGroup. Only an expiry time has an alarm to cancel, keyed
                                    // by that time and the chat id.
                                    if (timeStamp != 1 && timeStamp != 0) {
                                        AlarmUtil.cancelAlarm(getActivity(), timeStamp, leaveChat.chatId);
                                    }
                                    leaveChat.muted = 1;

                                    // Writes the local left-group message. Then the adapter
                                    // redraws, the group status becomes 'left', and the current
                                    // user is removed from the group's participants.
                                    MessageManager.getInstance().leftGroup(leaveChat);


                                    mChatRecyclerViewAdapter.notifyDataSetChanged();
                                    GroupManager.getInstance().updateGroupStatus(leaveChat.chatId, "left");
                                    GroupParticipantsManager.getInstance().removeUser(leaveChat.chatId, UserPrefs.getInstance().getUser().userId);

                                }

                            }

                            @Override
                            public void onErrorResponse(VolleyError error) {

                            }

                            @Override
                            public SimpleStatusResponse parseResponse(String response) {
                                Log.d("zzzz", "leave_group:" + response);
                                return JottContextWrapper.readValue(response, SimpleStatusResponse.class);
                            }
                        });
                    }

                    break;

                case R.id.unmute_group:

                    retVal = true;
                    ContextMenuRecyclerView.RecyclerViewContextMenuInfo unMuteAcmi = (ContextMenuRecyclerView.RecyclerViewContextMenuInfo) item.getMenuInfo();

                    if (unMuteAcmi == null) {
                        retVal = false;
                        break;
                    }

                    final Chat unmuteChat = mChatRecyclerViewAdapter.getItem(unMuteAcmi.position);

                    ManagerFactory.getSharedContext().getNetworkCallManager().unmuteGroup(unmuteChat.chatId, new JLResponseManagerListener<SimpleStatusResponse>() {

                        @Override
                        public void onResponse(SimpleStatusResponse response) {

                            // Reads the stored mute value. For any value other than 1, the alarm
                            // keyed by that value and the group id is cancelled before muted is
                            // cleared.
                            long mValue = ChatManager.getInstance().getChatById(unmuteChat.chatId).muted;
                            if (isAdded() && mValue != 1) {
                                AlarmUtil.cancelAlarm(getActivity(), mValue, unmuteChat.chatId);
                            }

                            unmuteChat.muted = 0;
                            ChatManager.getInstance().updateChat(unmuteChat);
                            // Reports 0 to the host, matching the muted = 0 written just above,
                            // and then the whole list redraws.
                            updateGroupMute(unmuteChat.chatId, 0);
                            mChatRecyclerViewAdapter.notifyDataSetChanged();

                        }

                        @Override
                        public void onErrorResponse(VolleyError error) {

                        }

                        @Override
                        public SimpleStatusResponse parseResponse(String response) {
                            return JottContextWrapper.readValue(response, SimpleStatusResponse.class);
                        }
                    });


                    break;
                default:
                    // Items this fragment does not handle go to the base implementation.
                    retVal = super.onContextItemSelected(item);
            }
        } else {
            retVal = false;
        }

        return retVal;
    }

    /**
     * Replaces the listener that onAttach set from the activity.
     */
    public void setListener(Listener listener) {
        this.listener = listener;
    }

    /**
     * The invite footer and the add-friends button both lead to the host's invite flow.
     */
    public void onClick(View v) {

        if (v == inviteFriendsFooter || v == mAddFriendButton) {
            listener.doClickInviteFriendsToJottButton();

        } else if (v.getId() == R.id.mascot_container) {


        }
    }

    /**
     * Loads every stored chat and fills in local data: for a one-to-one chat the chatId is the
     * user id, and for a group the participant list is loaded. The list then goes to the adapter,
     * even when it is empty.
     */
    public void getChats() {
        ArrayList<Chat> chats = ChatManager.getInstance().getChats(-1);

        if (chats.size() > 0) {
            for (Chat chat : chats) {

                if (chat.type == 0) {
                    chat.user = UserManager.getInstance().selectUserWithId(chat.chatId);
                } else {
                    chat.users = GroupParticipantsManager.getInstance().getUsersOfAGroup(chat.chatId);

                }
            }

            Chat chat = chats.get(0);
            // Only the first chat is checked. When it is the chat last opened and has no unseen
            // timed messages, it is shown as seen.
            if (currentChat != null && currentChat.id == chat.id && !MessageManager.getInstance().chatHasUnSeenTimedMessages(currentChat)) {
                chats.get(0).seen = true;
            }

        }

        L.d("getChats [Chat: %d] [userId: %s]", chats.size(), UserPrefs.getInstance().getUser().userId);
        mChatRecyclerViewAdapter.addAll(chats);

        progressBar.setVisibility(View.GONE);
    }

    /**
     * Deletes the chat row and its messages, matched by the chat's numeric id, then tells the
     * host. The caller removes the adapter row itself.
     */
    public void onDeleteClicked(Chat chat) {
        Log.d("New Arch", "onDeleteClicked");
        ChatManager.getInstance().deleteChat(chat);
        MessageManager.getInstance().deleteMessagesWithChatId(chat.id);
        listener.onChatDeleted(chat);

    }

    public void onProfileClicked(User user) {

        Log.d("New Arch", "onProfileClicked:");
        if (listener != null) {
            listener.viewUserProfile(user);
        }
    }

    public void updateReadChat(String chatId) {
        if (mChatRecyclerViewAdapter != null) {
            mChatRecyclerViewAdapter.updateReadChat(chatId);
        }
    }

    /**
     * Tells the host first, then sets seen: a chat with unseen timed messages stays unseen after
     * opening, and any other chat becomes seen. The whole adapter is then redrawn.
     */
    public void onChatClicked(Chat chat) {
        Log.d("backStackTracing", "onChatClicked");
        currentChat = chat;
        if (listener != null) {
            listener.didSelectChat(currentChat);
        }
        if (MessageManager.getInstance().chatHasUnSeenTimedMessages(chat)) {
            chat.seen = false;
        } else {
            chat.seen = true;
        }
        Log.d("updateEvent", "onchatclicked chatlistFragment called");

        mChatRecyclerViewAdapter.notifyDataSetChanged();
    }

    /**
     * Shows an 'added you' chat unless the sender is blocked, both users have already touched each
     * other, or a verification message in the chat is still unverified. A sender who is not stored
     * locally is fetched first, and getUserData adds the chat when the reply arrives.
     */
    public void onEventMainThread(AddedYouMessage msgEvent) {
        if (msgEvent != null && mChatRecyclerViewAdapter != null) {

            if (!UserManager.getInstance().isUserBlocked(msgEvent.senderUserId)) {

                // The chat is skipped only when both touches exist. One missing direction is
                // enough to go on.
                if (!UserTouchManager.getInstance().didITouchUser(msgEvent.senderUserId) || !UserTouchManager.getInstance().didUserTouchMe(msgEvent.senderUserId)) {

                    Chat chat = new Chat(msgEvent);
                    chat.id = ChatManager.getInstance().getChatIdFromMessage(new Message(msgEvent));
                    // While this list is visible to the user, the new row is marked unseen.
                    // Otherwise it is marked seen only when the open chat console shows the same
                    // chat, and in any other case it keeps the value the Chat constructor gave it.
                    if (getUserVisibleHint()) {
                        chat.seen = false;
                    } else if (((JottActivity) getActivity()).getFragment("chatMessageFragment") != null &&
                            ((ChatConsoleFragment) ((JottActivity) getActivity()).getFragment("chatMessageFragment"))
                                    .isSameChat(chat)) {
                        chat.seen = true;
                    }
                    chat.user = UserManager.getInstance().selectUserWithId(chat.chatId);

                    ArrayList<Message> messages = MessageManager.getInstance().getMessagesByUserId(chat.chatId);

                    boolean show = true;

                    for (Message msg : messages) {

                        // hide while an unanswered verification request is pending
                        if (msg.type == 8) {

                            if (!msg.isVerified && !UserVerificationManager.getInstance().didUserVerifyMe(chat.chatId)) {

                                show = false;
                            }
                        }
                    }

                    if (show) {

                        if (chat.user == null) {

                            getUserData(chat, msgEvent.senderUserId);
                        } else {
                            if (isAdded() && chat.user.isUserContact) {

                                // The hint uses the first word of the proper name, so 'First Last'
                                // yields 'First'.
                                chat.pendingText = getActivity().getString(R.string.added_you_back_format, chat.user.getProperName().split(" ")[0]);
                            }
                            mChatRecyclerViewAdapter.add(chat);
                        }

                    }
                }
            }
        }
    }

    /**
     * Sends the mute request for mGroupId with a duration in minutes. On success, a duration above
     * 1 becomes an absolute expiry with an alarm set for it; for example, 60 minutes gives now
     * plus 3,600,000 ms. A value of 0 or 1 is stored as it is. The chat is then written, the host
     * told and the row updated.
     */
    private void muteGroup(int time) {


        ManagerFactory.getSharedContext().getNetworkCallManager().muteGroupNew(mGroupId, time, new JLResponseManagerListener<SimpleStatusResponse>() {

            @Override
            public void onResponse(SimpleStatusResponse response) {

                Log.d("zzzz", "time:" + time);
                if (isAdded()) {
                    // Setting the alarm needs the activity. When the fragment is detached, the raw
                    // minute value is stored and no alarm is set.
                    if (time > 1) {

                        mChat.muted = System.currentTimeMillis() + time * 1000 * 60;
                        AlarmUtil.setAlarm(getActivity(), mChat.muted, mGroupId);

                    } else {

                        mChat.muted = time;
                    }
                } else {
                    mChat.muted = time;
                }

                ChatManager.getInstance().updateChat(mChat);
                 // The host receives the minute count chosen, not the computed expiry time.
                 updateGroupMute(mChat.chatId, time);
                mChatRecyclerViewAdapter.updateChat(mChat);


            }

            @Override
            public void onErrorResponse(VolleyError error) {

            }

            @Override
            public SimpleStatusResponse parseResponse(String response) {
                return JottContextWrapper.readValue(response, SimpleStatusResponse.class);
            }
        });


    }

    /**
     * Uses the same seen rule and user resolution as the 'added you' handler, without its touch
     * and verification filters. Blocked senders are dropped.
     */
    public void onEventMainThread(VerificationRequestMessage msgEvent) {


        if (msgEvent != null && mChatRecyclerViewAdapter != null) {
            if (!UserManager.getInstance().isUserBlocked(msgEvent.senderUserId)) {

                Chat chat = new Chat(msgEvent);
                chat.id = ChatManager.getInstance().getChatIdFromMessage(new Message(msgEvent));
                if (getUserVisibleHint()) {
                    chat.seen = false;
                } else if (((JottActivity) getActivity()).getFragment("chatMessageFragment") != null &&
                        ((ChatConsoleFragment) ((JottActivity) getActivity()).getFragment("chatMessageFragment"))
                                .isSameChat(chat)) {
                    chat.seen = true;
                }
                chat.user = UserManager.getInstance().selectUserWithId(chat.chatId);
                if (chat.user == null) {
                    getUserData(chat, msgEvent.senderUserId);
                } else {
                    mChatRecyclerViewAdapter.add(chat);
                }

            }

        }

    }

    /**
     * Handles a verified notice the same way as a verification request: blocked senders are
     * dropped, the visibility seen rule applies, and an unknown sender is fetched.
     */
    public void onEventMainThread(VerifiedMessage msgEvent) {
        if (msgEvent != null && mChatRecyclerViewAdapter != null) {
            if (!UserManager.getInstance().isUserBlocked(msgEvent.senderUserId)) {

                Chat chat = new Chat(msgEvent);
                chat.id = ChatManager.getInstance().getChatIdFromMessage(new Message(msgEvent));
                if (getUserVisibleHint()) {
                    chat.seen = false;
                } else if (((JottActivity) getActivity()).getFragment("chatMessageFragment") != null &&
                        ((ChatConsoleFragment) ((JottActivity) getActivity()).getFragment("chatMessageFragment"))
                                .isSameChat(chat)) {
                    chat.seen = true;
                }
                chat.user = UserManager.getInstance().selectUserWithId(chat.chatId);
                if (chat.user == null) {
                    getUserData(chat, msgEvent.senderUserId);
                } else {
                    mChatRecyclerViewAdapter.add(chat);
                }
            }
        }
    }

    /**
     * Same steps as the verification handlers, but there is no blocked-sender check.
     */
    public void onEventMainThread(JoinedSchoolMessage msgEvent) {
        if (msgEvent != null) {
            Chat chat = new Chat(msgEvent);
            chat.id = ChatManager.getInstance().getChatIdFromMessage(new Message(msgEvent));
            if (getUserVisibleHint()) {
                chat.seen = false;
            } else if (((JottActivity) getActivity()).getFragment("chatMessageFragment") != null &&
                    ((ChatConsoleFragment) ((JottActivity) getActivity()).getFragment("chatMessageFragment"))
                            .isSameChat(chat)) {
                chat.seen = true;
            }
            chat.user = UserManager.getInstance().selectUserWithId(chat.chatId);
            if (chat.user == null) {
                getUserData(chat, msgEvent.senderUserId);
            } else {
                mChatRecyclerViewAdapter.add(chat);
            }
        }
    }

    /**
     * Deep links follow the school-join handler: visibility seen rule, no blocked-sender check,
     * and a fetch for an unknown user.
     */
    public void onEventMainThread(DeepLinkMessage msgEvent) {
        if (msgEvent != null) {
            Chat chat = new Chat(msgEvent);
            chat.id = ChatManager.getInstance().getChatIdFromMessage(new Message(msgEvent));
            if (getUserVisibleHint()) {
                chat.seen = false;
            } else if (((JottActivity) getActivity()).getFragment("chatMessageFragment") != null &&
                    ((ChatConsoleFragment) ((JottActivity) getActivity()).getFragment("chatMessageFragment"))
                            .isSameChat(chat)) {
                chat.seen = true;
            }
            chat.user = UserManager.getInstance().selectUserWithId(chat.chatId);
            if (chat.user == null) {
                getUserData(chat, msgEvent.senderUserId);
            } else {
                mChatRecyclerViewAdapter.add(chat);
            }
        }
    }

    private void refreshSchool() {

        if (mChatRecyclerViewAdapter != null) {
            mChatRecyclerViewAdapter.refreshSchool();
        }
    }

    /**
     * Hands the chosen school to the host with fragment_holder 20 and action code 140.
     */
    private void updateSchool(School school) {
        if (mListener != null) {
            Bundle bundle = new Bundle();
            bundle.putInt("fragment_holder", 20);
            bundle.putInt("action_code", 140);
            bundle.putSerializable("profile_update_school", school);
            mListener.onFragmentInteraction(bundle);
        }
    }

    /**
     * Asks the host, with fragment_holder 20 and action code 158, to refresh the mascot after a
     * school change.
     */
    private void updateMascot() {
        if (mListener != null) {
            Bundle bundle = new Bundle();
            bundle.putInt("fragment_holder", 20);
            bundle.putInt("action_code", 158);
            mListener.onFragmentInteraction(bundle);
        }
    }

    /**
     * Runs one of four paths, checked in this order: rejoin, leave, an age check against the
     * school's levels, or a plain school update. school is read only by the last two, so it may be
     * null when rejoinSchool or leaveSchool is true.
     */
    public void updateUserSchool(final School school, boolean leaveSchool, boolean rejoinSchool) {


        if (rejoinSchool) {

            ManagerFactory.getSharedContext().getNetworkCallManager().rejoinSchool(progressDialog, new JLResponseManagerListener<RejoinSchoolResponse>() {
                @Override
                public void onResponse(RejoinSchoolResponse success) {

                    if (success.schools != null && success.schools.size() > 0) {


                        UserPrefs.getInstance().saveUserConfirmed(success.confirmed);

                        SchoolManager schoolManager = SchoolManager.getInstance();
                        schoolManager.insertOrUpdate(success.schools);


                        School school = null;

                        // Prefers the returned school whose id matches the one saved when leaving.
                        // For example, A and B returned with B saved picks B; a lone C picks C; A
                        // and C with B saved picks none, so nothing is saved, though the school
                        // rows are still refreshed.
                        for (School thisSchool : success.schools) {


                            if (thisSchool.schoolId.equals(UserPrefs.getInstance().getPreviousUserSchool().schoolId)) {

                                school = thisSchool;

                            }

                        }

                        if (school == null) {

                            if (success.schools.size() == 1) {

                                school = success.schools.get(0);
                            }

                        }

                        if (school != null) {
                            UserPrefs.getInstance().saveUserSchool(school);
                            UserPrefs.getInstance().saveUserSchoolId(school.schoolId);
                            updateMascot();
                            updateSchool(school);
                        }
                        refreshSchool();
                    }
                    // The saved previous school is cleared on every successful response, even when
                    // no school came back.
                    UserPrefs.getInstance().clearPreviousUserSchool();
                }

                @Override
                public void onErrorResponse(VolleyError error) {

                }

                @Override
                public RejoinSchoolResponse parseResponse(String response) {
                    return JottContextWrapper.readValue(response, RejoinSchoolResponse.class);
                }
            });

        } else if (leaveSchool) {

            ManagerFactory.getSharedContext().getNetworkCallManager().leaveSchool(new JLResponseManagerListener<SimpleStatusResponse>() {
                @Override
                public void onResponse(SimpleStatusResponse response) {

                    School currentSchool = UserPrefs.getInstance().getUserSchool();

                    // Keeps the current school so a later rejoin can match it. It then clears the
                    // school and writes confirmed 0 and school id '0', the same no-school value
                    // that the update path checks for.
                    UserPrefs.getInstance().savePreviousUserSchool(currentSchool);


                    UserPrefs.getInstance().clearUserSchool();
                    UserPrefs.getInstance().saveUserConfirmed(0);
                    UserPrefs.getInstance().saveUserSchoolId("0");
                    updateMascot();
                    refreshSchool();
                }

                @Override
                public void onErrorResponse(VolleyError error) {
                    // Failures are shown as a crouton in the editProfileContent view.
                    CroutonUtil.showCrouton(getActivity(), error.getMessage(), R.id.editProfileContent);
                }

                @Override
                public SimpleStatusResponse parseResponse(String response) {
                    // The body is not parsed, and onResponse does not read its argument.
                    return null;
                }
            });
        } else if (!DirectoryUtil.isUserAgeFit(school.levels, null)) {

            // When the user's age does not fit the school's levels, a birthday dialog is shown.
            // Confirming sends action code 162 with fragment_holder 20 and refreshes school rows;
            // no update request is sent on this path.
            DialogUtil.showChangBirthdayDialog(getActivity(), school.name, school.profile, school.levels, null, new DialogUtil.ConfirmListener() {
                @Override
                public void didConfirm() {


                    if (mListener != null) {
                        Bundle bundle = new Bundle();
                        bundle.putInt("fragment_holder", 20);
                        bundle.putInt("action_code", 162);
                        mListener.onFragmentInteraction(bundle);

                    }

                    refreshSchool();

                }

                @Override
                public void didCancel() {

                }
            });

        } else {

            // Only schoolId is set on the update request.
            UserUpdateRequest userUpdateRequest = new UserUpdateRequest();
            userUpdateRequest.schoolId = school.schoolId;

            ManagerFactory.getSharedContext().getNetworkCallManager().userUpdate(progressDialog, userUpdateRequest, new JLResponseManagerListener<LoginResponse>() {
                @Override
                public void onResponse(LoginResponse success) {

                    if (success.schools != null && success.schools.size() > 0) {


                        SchoolManager schoolManager = SchoolManager.getInstance();
                        schoolManager.insertOrUpdate(success.schools);

                        // An empty school id or '0' means the user has no school, so nothing more
                        // is done.
                        if (!ViewUtil.isEmpty(success.user.schoolId) && !success.user.schoolId.equals("0")) {

                            School school = schoolManager.selectSchoolWithId(success.user.schoolId);
                            if (school != null) {
                                UserPrefs.getInstance().saveUserSchool(school);
                                updateMascot();
                                updateSchool(school);
                                refreshSchool();

                            }

                            // Without a locally stored school there is nothing to sync, so the
                            // directory step is skipped.
                            if (school == null) {
                                return;
                            }

                            UpdateSchoolDirectoryRequest updateSchoolDirectoryRequest = new UpdateSchoolDirectoryRequest();

                            updateSchoolDirectoryRequest.schoolId = school.schoolId;
                            updateSchoolDirectoryRequest.userIds = UserManager.getInstance().getUserIdsFromASchool(school.schoolId);

                            // The directory sync sends the ids of users stored for this school and
                            // runs only when the school's locked flag is 1. Its reply inserts
                            // newUsers and takes each id in removeUserIds out of the school.
                            if (school.locked == 1) {
                                ManagerFactory.getSharedContext().getNetworkCallManager().updateSchoolDirectory(null, updateSchoolDirectoryRequest,
                                        new JLResponseManagerListener<SchoolDirectoryResponse>() {
                                            @Override
                                            public void onResponse(SchoolDirectoryResponse success) {

                                                UserManager.getInstance().insertOrUpdate(success.newUsers);
                                                for (String thisUserId : success.removeUserIds) {

                                                    UserManager.getInstance().removeUserFromSchool(thisUserId);

                                                }

                                            }

                                            @Override
                                            public void onErrorResponse(VolleyError error) {
                                                if (getActivity() != null) {
                                                    CroutonUtil.showCrouton(getActivity(), error.getMessage());
                                                }
                                            }

                                            @Override
                                            public SchoolDirectoryResponse parseResponse(String response) {
                                                return JottContextWrapper.readValue(response, SchoolDirectoryResponse.class);
                                            }
                                        });

                            }


                        }

                    }
                }

                @Override
                public void onErrorResponse(VolleyError error) {

                }

                @Override
                public LoginResponse parseResponse(String response) {
                    return JottContextWrapper.readValue(response, LoginResponse.class);
                }
            });
        }

    }

    /**
     * Shows a chat as seen. A one-to-one chat needs its user, either from the local table or
     * fetched by getUserData, which adds the chat on reply. A group is added when unmuted and
     * updated in place when muted.
     */
    public void update(Chat chat) {
        if (chat != null && mChatRecyclerViewAdapter != null) {
            chat.seen = true;
            if (chat.type == 0) {
                Log.d("NewChatActivity", "update-chatId: " + chat.chatId + " id:" + chat.id);
                chat.user = UserManager.getInstance().selectUserWithId(chat.chatId);
                if (chat.user == null) {
                    getUserData(chat, chat.chatId);
                } else {
                    mChatRecyclerViewAdapter.add(chat);
                }
            } else {
                Log.d("NewChatActivity", "update-chatId: " + chat.chatId + " id:" + chat.id);
                if (chat.muted == 0) {
                    mChatRecyclerViewAdapter.add(chat);
                } else {
                    Log.d("NewChatActivity", "update-chat mute time:" + chat.muted);
                    mChatRecyclerViewAdapter.updateChat(chat);
                }

            }
        }
    }

    /**
     * Turns a ChatMessage into a row marked seen. Blocked senders are dropped only for direct
     * messages with an empty groupId; group messages from them still show.
     */
    public void update(ChatMessage msgEvent) {

        if (msgEvent != null && mChatRecyclerViewAdapter != null) {
            if (ViewUtil.isEmpty(msgEvent.groupId)
                    && UserManager.getInstance().isUserBlocked(msgEvent.senderUserId)) {
                return;
            }

            Chat chat = new Chat(msgEvent);
            // An expiry above 0 hides the text, and the preview becomes the 'sent a message'
            // string. getString needs the fragment to be attached.
            if (isAdded() && msgEvent.expiry != null && msgEvent.expiry > 0) {
                chat.pendingText = getString(R.string.sent_a_message);
            }
            // ChatManager supplies the numeric row id for the message. chatId remains the user or
            // group id.
            chat.id = ChatManager.getInstance().getChatIdFromMessage(new Message(msgEvent));
            chat.seen = true;
            if (chat.type == 0) {
                chat.user = UserManager.getInstance().selectUserWithId(chat.chatId);
                Log.d("zzz", "update in chatlistfragment :" + (chat.user != null && chat.user.userId.equals(UserPrefs.getInstance().getUser().userId)));
                if (chat.user == null) {
                    getUserData(chat, msgEvent.senderUserId);
                } else {

                    mChatRecyclerViewAdapter.add(chat);
                }
            } else {
                // In a group the sender must be known for addUserToChat. Otherwise getUserData
                // fetches the sender and adds the chat on reply.
                User user = UserManager.getInstance().selectUserWithId(msgEvent.senderUserId);
                if (user == null) {
                    getUserData(chat, msgEvent.senderUserId);
                } else {
                    mChatRecyclerViewAdapter.addUserToChat(chat, user);

                    if (chat.muted == 0) {

                        mChatRecyclerViewAdapter.add(chat);

                    } else {
                        Log.d("xxxxx", "chat mute time:" + chat.muted);
                        mChatRecyclerViewAdapter.updateChat(chat);

                    }
                }
            }
        }
    }

    /**
     * Follows update(ChatMessage) without the expiry text. In a group with a known sender the row
     * is added whether or not it is muted.
     */
    public void update(StickerImageMessage msgEvent) {
        if (msgEvent != null && mChatRecyclerViewAdapter != null) {
            if (ViewUtil.isEmpty(msgEvent.groupId)
                    && UserManager.getInstance().isUserBlocked(msgEvent.senderUserId)) {
                return;
            }

            Chat chat = new Chat(msgEvent);
            chat.id = ChatManager.getInstance().getChatIdFromMessage(new Message(msgEvent));
            chat.seen = true;
            if (chat.type == 0) {
                chat.user = UserManager.getInstance().selectUserWithId(chat.chatId);
                if (chat.user == null) {
                    getUserData(chat, chat.chatId);
                } else {
                    mChatRecyclerViewAdapter.add(chat);
                }
            } else {
                User user = UserManager.getInstance().selectUserWithId(msgEvent.senderUserId);
                if (user == null) {
                    getUserData(chat, msgEvent.senderUserId);
                } else {
                    mChatRecyclerViewAdapter.addUserToChat(chat, user);
                    mChatRecyclerViewAdapter.add(chat);
                }
            }
        }
    }

    /**
     * Same steps as update(StickerImageMessage), for an image placeholder.
     */
    public void update(ImagePlaceholderMessage msgEvent) {
        if (msgEvent != null && mChatRecyclerViewAdapter != null) {
            if (ViewUtil.isEmpty(msgEvent.groupId)
                    && UserManager.getInstance().isUserBlocked(msgEvent.senderUserId)) {
                return;
            }

            Chat chat = new Chat(msgEvent);
            chat.id = ChatManager.getInstance().getChatIdFromMessage(new Message(msgEvent));
            chat.seen = true;
            if (chat.type == 0) {
                chat.user = UserManager.getInstance().selectUserWithId(chat.chatId);
                if (chat.user == null) {
                    getUserData(chat, chat.chatId);
                } else {
                    mChatRecyclerViewAdapter.add(chat);
                }
            } else {
                User user = UserManager.getInstance().selectUserWithId(msgEvent.senderUserId);
                if (user == null) {
                    getUserData(chat, msgEvent.senderUserId);
                } else {
                    mChatRecyclerViewAdapter.addUserToChat(chat, user);
                    mChatRecyclerViewAdapter.add(chat);
                }
            }
        }
    }

    /**
     * Same steps as update(StickerImageMessage), for a video placeholder.
     */
    public void update(VideoPlaceholderMessage msgEvent) {
        if (msgEvent != null && mChatRecyclerViewAdapter != null) {
            if (ViewUtil.isEmpty(msgEvent.groupId)
                    && UserManager.getInstance().isUserBlocked(msgEvent.senderUserId)) {
                return;
            }

            Chat chat = new Chat(msgEvent);
            chat.id = ChatManager.getInstance().getChatIdFromMessage(new Message(msgEvent));
            chat.seen = true;
            if (chat.type == 0) {
                chat.user = UserManager.getInstance().selectUserWithId(chat.chatId);
                if (chat.user == null) {
                    getUserData(chat, chat.chatId);
                } else {
                    mChatRecyclerViewAdapter.add(chat);
                }
            } else {
                User user = UserManager.getInstance().selectUserWithId(msgEvent.senderUserId);
                if (user == null) {
                    getUserData(chat, msgEvent.senderUserId);
                } else {
                    mChatRecyclerViewAdapter.addUserToChat(chat, user);
                    mChatRecyclerViewAdapter.add(chat);
                }
            }
        }
    }

    /**
     * Like the other update methods, except seen follows the visibility rule of the 'added you'
     * handler instead of being forced to true. An unknown one-to-one user is fetched by chatId.
     */
    public void update(VideoMessage msgEvent) {
        if (msgEvent != null && mChatRecyclerViewAdapter != null) {
            if (ViewUtil.isEmpty(msgEvent.groupId)
                    && UserManager.getInstance().isUserBlocked(msgEvent.senderUserId)) {
                return;
            }

            Chat chat = new Chat(msgEvent);
            chat.id = ChatManager.getInstance().getChatIdFromMessage(new Message(msgEvent));
            if (getUserVisibleHint()) {
                chat.seen = false;
            } else if (((JottActivity) getActivity()).getFragment("chatMessageFragment") != null &&
                    ((ChatConsoleFragment) ((JottActivity) getActivity()).getFragment("chatMessageFragment"))
                            .isSameChat(chat)) {
                chat.seen = true;
            }
            if (chat.type == 0) {
                chat.user = UserManager.getInstance().selectUserWithId(chat.chatId);
                if (chat.user == null) {
                    getUserData(chat, chat.chatId);
                } else {
                    mChatRecyclerViewAdapter.add(chat);
                }
            } else {
                User user = UserManager.getInstance().selectUserWithId(msgEvent.senderUserId);
                if (user == null) {
                    getUserData(chat, msgEvent.senderUserId);
                } else {
                    mChatRecyclerViewAdapter.addUserToChat(chat, user);
                    mChatRecyclerViewAdapter.add(chat);
                }
            }
        }
    }

    /**
     * Replaces the row with the stored chat for the message's chatId. The Chat built from the
     * message is used only to read that id.
     */
    public void onEventMainThread(ChatReadyMessage msgEvent) {
        Chat chat = new Chat(msgEvent);
        chat = ChatManager.getInstance().getChatById(chat.chatId);
        mChatRecyclerViewAdapter.update(chat);
    }

    /**
     * Mirrors digestChatMessage for locations: blocked direct senders are dropped, expiring
     * messages show the placeholder text, unknown users are fetched, groups not yet stored are
     * fetched, and rows are added or updated depending on mute.
     */
    public void onEventMainThread(LocationMessage msgEvent) {
        Log.d("zzzz", "msgEvent != null: " + (msgEvent != null) + "(!isEmpty(msgEvent.groupId):" + (!ViewUtil.isEmpty(msgEvent.groupId)) + "!UserManager.getInstance().isUserBlocked(msgEvent.senderUserId):" + (!UserManager.getInstance().isUserBlocked(msgEvent.senderUserId)));
        if (msgEvent != null && mChatRecyclerViewAdapter != null) {
            if (ViewUtil.isEmpty(msgEvent.groupId)
                    && UserManager.getInstance().isUserBlocked(msgEvent.senderUserId)) {
                return;
            }

            Chat chat = new Chat(msgEvent);
            Log.d("zzzz", "chat == null:" + (chat == null));
            if (isAdded() && msgEvent.expiry != null && msgEvent.expiry > 0) {
                chat.pendingText = getString(R.string.sent_a_message);
            }
            chat.id = ChatManager.getInstance().getChatIdFromMessage(new Message(msgEvent));
            if (chat.type == 0) {
                chat.user = UserManager.getInstance().selectUserWithId(chat.chatId);
                if (chat.user == null) {
                    getUserData(chat, msgEvent.senderUserId);
                } else {
                    mChatRecyclerViewAdapter.add(chat);
                }
            } else {
                User user = UserManager.getInstance().selectUserWithId(msgEvent.senderUserId);
                if (user == null) {
                    getUserData(chat, msgEvent.senderUserId);
                } else {
                    mChatRecyclerViewAdapter.addUserToChat(chat, user);
                    if (GroupManager.getInstance().getGroup(chat.chatId) == null) {
                        getGroupData(msgEvent);
                    }
                    if (chat.muted == 0) {

                        mChatRecyclerViewAdapter.add(chat);

                    } else {
                        //save the chat into db
                        chat.recentTime = ChatManager.getInstance().getChatById(chat.chatId).recentTime;
                        // The stored recent time was copied onto the chat just before, so writing
                        // a muted group keeps that time.
                        ChatManager.getInstance().updateChat(chat);
                        mChatRecyclerViewAdapter.updateChat(chat);


                    }
                }
            }
        }
    }

    public void onEventMainThread(ChatMessage msgEvent) {
    }

    /**
     * Story comments are dropped whenever the sender is blocked, in a group or not. The rest
     * follows digestChatMessage without the expiry text or the group fetch.
     */
    public void onEventMainThread(StoryCommentMessage msgEvent) {

        Log.d("zzzz", "msgEvent != null: " + (msgEvent != null) + "!UserManager.getInstance().isUserBlocked(msgEvent.senderUserId):" + (!UserManager.getInstance().isUserBlocked(msgEvent.senderUserId)));
        if (msgEvent != null && mChatRecyclerViewAdapter != null && !UserManager.getInstance().isUserBlocked(msgEvent.senderUserId)) {


            Chat chat = new Chat(msgEvent);
            Log.d("zzzz", "chat == null:" + (chat == null));

            chat.id = ChatManager.getInstance().getChatIdFromMessage(new Message(msgEvent));
            if (chat.type == 0) {
                chat.user = UserManager.getInstance().selectUserWithId(chat.chatId);
                if (chat.user == null) {
                    getUserData(chat, msgEvent.senderUserId);
                } else {
                    mChatRecyclerViewAdapter.add(chat);
                }
            } else {
                User user = UserManager.getInstance().selectUserWithId(msgEvent.senderUserId);
                if (user == null) {
                    getUserData(chat, msgEvent.senderUserId);
                } else {
                    mChatRecyclerViewAdapter.addUserToChat(chat, user);
                    if (chat.muted == 0) {

                        mChatRecyclerViewAdapter.add(chat);

                    } else {
                        //save the chat into db
                        chat.recentTime = ChatManager.getInstance().getChatById(chat.chatId).recentTime;
                        ChatManager.getInstance().updateChat(chat);
                        mChatRecyclerViewAdapter.updateChat(chat);


                    }
                }
            }
        }
    }

    /**
     * Asks the host to refresh chat message data with action code 127. The group handlers call it
     * after each change they store.
     */
    private void refreshChatMessageData() {
        if (mListener != null) {
            Bundle bundle = new Bundle();
            bundle.putInt("fragment_holder", 10);
            bundle.putInt("action_code", 127);
            mListener.onFragmentInteraction(bundle);
        }
    }

    /**
     * Asks the host to refresh group entry data with action code 211. Only the group-creation
     * style fetch calls it.
     */
    private void refreshGroupEntryData() {
        if (mListener != null) {
            Bundle bundle = new Bundle();
            bundle.putInt("fragment_holder", 10);
            bundle.putInt("action_code", 211);
            mListener.onFragmentInteraction(bundle);
        }
    }

    /**
     * Plays the new-message sound and vibrates, then forwards the message to the host activity.
     * The list row is not changed here.
     */
    private void digestImageMessage(ImageMessage msgEvent) {
        Log.d("NewEventSubscriber", "ChatList show VideoMessage notification");
        SoundsUtil.playNewMessageSound(getActivity());
        SoundsUtil.vibrate(getActivity());

        ((NewChatActivity) getActivity()).onMessageEvent(msgEvent, null);

    }

    /**
     * Same sound, vibration and forwarding as digestImageMessage, for video messages.
     */
    private void digestVideoMessage(VideoMessage msgEvent) {


        Log.d("NewEventSubscriber", "ChatList show VideoMessage notification");
        SoundsUtil.playNewMessageSound(getActivity());
        SoundsUtil.vibrate(getActivity());

        ((NewChatActivity) getActivity()).onMessageEvent(msgEvent, null);

    }

    /**
     * Shared by the Rx observer and the EventBus sticker handler. It applies the visibility seen
     * rule; in a group with a known sender, muted rows are updated in place and others are added.
     */
    private void digestStickerImageMessage(StickerImageMessage msgEvent) {
        if (msgEvent != null && mChatRecyclerViewAdapter != null) {
            if (ViewUtil.isEmpty(msgEvent.groupId)
                    && UserManager.getInstance().isUserBlocked(msgEvent.senderUserId)) {
                return;
            }

            Chat chat = new Chat(msgEvent);
            chat.id = ChatManager.getInstance().getChatIdFromMessage(new Message(msgEvent));
            if (getUserVisibleHint()) {
                chat.seen = false;
            } else if (((JottActivity) getActivity()).getFragment("chatMessageFragment") != null &&
                    ((ChatConsoleFragment) ((JottActivity) getActivity()).getFragment("chatMessageFragment"))
                            .isSameChat(chat)) {
                chat.seen = true;
            }
            if (chat.type == 0) {
                chat.user = UserManager.getInstance().selectUserWithId(chat.chatId);
                if (chat.user == null) {
                    getUserData(chat, chat.chatId);
                } else {
                    mChatRecyclerViewAdapter.add(chat);
                }
            } else {
                User user = UserManager.getInstance().selectUserWithId(msgEvent.senderUserId);
                if (user == null) {
                    getUserData(chat, msgEvent.senderUserId);
                } else {
                    mChatRecyclerViewAdapter.addUserToChat(chat, user);
                    if (chat.muted == 0) {

                        mChatRecyclerViewAdapter.add(chat);

                    } else {
                        mChatRecyclerViewAdapter.updateChat(chat);


                    }
                }
            }
        }
    }

    /**
     * Bus path for chat messages. Blocked direct senders are dropped, expiring messages show the
     * placeholder text, unknown users are fetched, and for a group not yet stored getGroupData
     * runs alongside the local add or update.
     */
    private void digestChatMessage(ChatMessage msgEvent) {

        Log.d("zzzz", "msgEvent != null: " + (msgEvent != null) + "(!isEmpty(msgEvent.groupId):" + (!ViewUtil.isEmpty(msgEvent.groupId)) + "!UserManager.getInstance().isUserBlocked(msgEvent.senderUserId):" + (!UserManager.getInstance().isUserBlocked(msgEvent.senderUserId)));
        if (msgEvent != null && mChatRecyclerViewAdapter != null) {
            if (ViewUtil.isEmpty(msgEvent.groupId)
                    && UserManager.getInstance().isUserBlocked(msgEvent.senderUserId)) {
                return;
            }

            Chat chat = new Chat(msgEvent);

            Log.d("zzzz", "chat == null:" + (chat == null));

            if (isAdded() && msgEvent.expiry != null && msgEvent.expiry > 0) {
                chat.pendingText = getString(R.string.sent_a_message);
            }

            chat.id = ChatManager.getInstance().getChatIdFromMessage(new Message(msgEvent));

            if (chat.type == 0) {

                chat.user = UserManager.getInstance().selectUserWithId(chat.chatId);

                if (chat.user == null) {

                    getUserData(chat, msgEvent.senderUserId);

                } else {

                    mChatRecyclerViewAdapter.add(chat);

                }
            } else {

                User user = UserManager.getInstance().selectUserWithId(msgEvent.senderUserId);
                if (user == null) {
                    getUserData(chat, msgEvent.senderUserId);
                } else {
                    mChatRecyclerViewAdapter.addUserToChat(chat, user);
                    // The group fetch runs in addition to the add or update below. Its own reply
                    // adds or updates the row again.
                    if (GroupManager.getInstance().getGroup(chat.chatId) == null) {
                        getGroupData(msgEvent);
                    }
                    if (chat.muted == 0) {

                        mChatRecyclerViewAdapter.add(chat);

                    } else {
                        // A muted group keeps its stored recent time when written, so this message
                        // does not change it.
                        chat.recentTime = ChatManager.getInstance().getChatById(chat.chatId).recentTime;
                        //save the chat into db
                        ChatManager.getInstance().updateChat(chat);
                        mChatRecyclerViewAdapter.updateChat(chat);


                    }


                }
            }
        }
    }

    /**
     * Fetches a group first seen through a chat message. The reply becomes a Chat with the
     * server's mute value, its users and the current GMT time. It is updated or created in storage
     * and saved to GroupManager with the stored mute state, its participants are stored, and the
     * row is added or updated by that same value.
     */
    private void getGroupData(final ChatMessage msg) {

        ManagerFactory.getSharedContext().getNetworkCallManager().getGroupData(msg.groupId, new JLResponseManagerListener<Group>() {

            @Override
            public void onResponse(Group success) {
                Chat groupChat = new Chat(success);
                groupChat.muted = success.mute;
                groupChat.users = success.users;
                groupChat.recentTime = TimeUtil.getCurrentGMTTime();
                if (ChatManager.getInstance().getChatById(groupChat.chatId) != null) {
                    ChatManager.getInstance().updateChat(groupChat);
                } else {
                    ChatManager.getInstance().create(groupChat);
                }
                // The mute flag is read back after the write, so it reflects the server's mute
                // value just saved.
                updateGroup(success, ChatManager.getInstance().getChatById(groupChat.chatId).muted == 0 ? false : true);
                Log.d("zzzz", "success users:" + (success.users == null) + "size:" + success.users.size());
                Log.d("zzzz", "success users:" + (groupChat.users == null) + "size:" + groupChat.users.size());
                GroupParticipantsManager.getInstance().addUsers(groupChat.chatId, groupChat.users);
                if (ChatManager.getInstance().getChatById(groupChat.chatId).muted == 0) {

                    mChatRecyclerViewAdapter.add(groupChat);

                } else {
                    mChatRecyclerViewAdapter.updateChat(ChatManager.getInstance().getChatById(groupChat.chatId));


                }
                refreshChatMessageData();
            }

            @Override
            public void onErrorResponse(VolleyError error) {

            }

            @Override
            public Group parseResponse(String response) {
                Log.d("zzzz", "getGroupData(final ChatMessage msg) " + response);
                return JottContextWrapper.readValue(response, Group.class);
            }
        });

    }

    /**
     * Same as the ChatMessage overload, for a group first seen through a location message.
     */
    private void getGroupData(final LocationMessage msg) {

        ManagerFactory.getSharedContext().getNetworkCallManager().getGroupData(msg.groupId, new JLResponseManagerListener<Group>() {

            @Override
            public void onResponse(Group success) {
                Chat groupChat = new Chat(success);
                groupChat.muted = success.mute;
                groupChat.users = success.users;
                groupChat.recentTime = TimeUtil.getCurrentGMTTime();
                if (ChatManager.getInstance().getChatById(groupChat.chatId) != null) {
                    ChatManager.getInstance().updateChat(groupChat);
                } else {
                    ChatManager.getInstance().create(groupChat);
                }
                updateGroup(success, ChatManager.getInstance().getChatById(groupChat.chatId).muted == 0 ? false : true);
                Log.d("zzzz", "success users:" + (success.users == null) + "size:" + success.users.size());
                Log.d("zzzz", "success users:" + (groupChat.users == null) + "size:" + groupChat.users.size());
                GroupParticipantsManager.getInstance().addUsers(groupChat.chatId, groupChat.users);
                if (ChatManager.getInstance().getChatById(groupChat.chatId).muted == 0) {

                    mChatRecyclerViewAdapter.add(groupChat);

                } else {
                    mChatRecyclerViewAdapter.updateChat(ChatManager.getInstance().getChatById(groupChat.chatId));


                }
                refreshChatMessageData();
            }

            @Override
            public void onErrorResponse(VolleyError error) {

            }

            @Override
            public Group parseResponse(String response) {
                Log.d("zzzz", "getGroupData(final ChatMessage msg) " + response);
                return JottContextWrapper.readValue(response, Group.class);
            }
        });

    }

    /**
     * Reload used for group creation. Unlike the message overloads, it gives the chat the
     * message's row id and pending text, writes the matching system message, always adds the row
     * whatever the mute value, and also refreshes group entry data.
     */
    private void getGroupData(final AbstractGroupMessage msg) {

        ManagerFactory.getSharedContext().getNetworkCallManager().getGroupData(msg.groupId, new JLResponseManagerListener<Group>() {

            @Override
            public void onResponse(Group success) {
                Chat groupChat = new Chat(success);
                groupChat.muted = success.mute;
                groupChat.users = success.users;
                groupChat.recentTime = TimeUtil.getCurrentGMTTime();
                groupChat.id = ChatManager.getInstance().getChatIdFromMessage(new Message(msg));
                generatePendingChatText(msg, groupChat);
                if (ChatManager.getInstance().getChatById(groupChat.chatId) != null) {
                    ChatManager.getInstance().updateChat(groupChat);
                } else {
                    ChatManager.getInstance().create(groupChat);
                }
                // The system message is written after the chat row has been stored.
                addMessageBasedOnMessageType(msg, groupChat);
                GroupParticipantsManager.getInstance().addUsers(groupChat.chatId, groupChat.users);
                mChatRecyclerViewAdapter.add(groupChat);
                updateGroup(success, ChatManager.getInstance().getChatById(groupChat.chatId).muted == 0 ? false : true);
                refreshChatMessageData();
                refreshGroupEntryData();
            }

            @Override
            public void onErrorResponse(VolleyError error) {

            }

            @Override
            public Group parseResponse(String response) {
                return JottContextWrapper.readValue(response, Group.class);
            }
        });

    }

    /**
     * Clears the row's mute, deletes the group's pending unmute record and lowers the counter that
     * onResume checks. The record and counter change even when the group has no row in the
     * adapter.
     */
    public void onEvent(AlarmUpdateMuteEvent event) {

        if (event != null && mChatRecyclerViewAdapter != null) {

            Chat chat = mChatRecyclerViewAdapter.getChat(event.groupId);
            if (chat != null) {
                chat.muted = 0;
                mChatRecyclerViewAdapter.updateChat(chat);
            }
            UserPrefs.getInstance().deleteUnMuteGroup(event.groupId);
            UserPrefs.getInstance().deductUpdateUnMuteNumber();


        }

    }

    /**
     * EventBus image handler. Blocked direct senders are dropped, the visibility seen rule
     * applies, unknown users are fetched, and muted group rows are updated in place.
     */
    public void onEventMainThread(ImageMessage msgEvent) {
        if (msgEvent != null && mChatRecyclerViewAdapter != null) {
            if (ViewUtil.isEmpty(msgEvent.groupId)
                    && UserManager.getInstance().isUserBlocked(msgEvent.senderUserId)) {
                return;
            }

            Chat chat = new Chat(msgEvent);
            chat.id = ChatManager.getInstance().getChatIdFromMessage(new Message(msgEvent));
            if (getUserVisibleHint()) {
                chat.seen = false;
            } else if (((JottActivity) getActivity()).getFragment("chatMessageFragment") != null &&
                    ((ChatConsoleFragment) ((JottActivity) getActivity()).getFragment("chatMessageFragment"))
                            .isSameChat(chat)) {
                chat.seen = true;
            }
            if (chat.type == 0) {
                chat.user = UserManager.getInstance().selectUserWithId(chat.chatId);
                if (chat.user == null) {
                    getUserData(chat, chat.chatId);
                } else {
                    mChatRecyclerViewAdapter.add(chat);
                }
            } else {
                User user = UserManager.getInstance().selectUserWithId(msgEvent.senderUserId);
                if (user == null) {
                    getUserData(chat, msgEvent.senderUserId);
                } else {
                    mChatRecyclerViewAdapter.addUserToChat(chat, user);

                    if (chat.muted == 0) {

                        mChatRecyclerViewAdapter.add(chat);

                    } else {
                        mChatRecyclerViewAdapter.updateChat(chat);

                    }
                }
            }
        }
    }

    /**
     * Same steps as the image handler, for video placeholders.
     */
    public void onEventMainThread(VideoPlaceholderMessage msgEvent) {
        if (msgEvent != null && mChatRecyclerViewAdapter != null) {
            if (ViewUtil.isEmpty(msgEvent.groupId)
                    && UserManager.getInstance().isUserBlocked(msgEvent.senderUserId)) {
                return;
            }

            Chat chat = new Chat(msgEvent);
            chat.id = ChatManager.getInstance().getChatIdFromMessage(new Message(msgEvent));
            if (getUserVisibleHint()) {
                chat.seen = false;
            } else if (((JottActivity) getActivity()).getFragment("chatMessageFragment") != null &&
                    ((ChatConsoleFragment) ((JottActivity) getActivity()).getFragment("chatMessageFragment"))
                            .isSameChat(chat)) {
                chat.seen = true;
            }
            if (chat.type == 0) {
                chat.user = UserManager.getInstance().selectUserWithId(chat.chatId);
                if (chat.user == null) {
                    getUserData(chat, chat.chatId);
                } else {
                    mChatRecyclerViewAdapter.add(chat);
                }
            } else {
                User user = UserManager.getInstance().selectUserWithId(msgEvent.senderUserId);
                if (user == null) {
                    getUserData(chat, msgEvent.senderUserId);
                } else {
                    mChatRecyclerViewAdapter.addUserToChat(chat, user);

                    if (chat.muted == 0) {

                        mChatRecyclerViewAdapter.add(chat);

                    } else {

                        mChatRecyclerViewAdapter.updateChat(chat);

                    }
                }
            }
        }
    }

    /**
     * Delegates to digestStickerImageMessage, the same method the Rx observer uses.
     */
    public void onEventMainThread(StickerImageMessage msgEvent) {

        digestStickerImageMessage(msgEvent);

    }

    /**
     * New groups are always fetched from the server. Overload resolution picks the
     * AbstractGroupMessage version.
     */
    public void onEventMainThread(GroupCreationMessage msgEvent) {
        if (msgEvent != null && mChatRecyclerViewAdapter != null) {

            getGroupData(msgEvent);
        }
    }

    /**
     * Used when a joined group's chat has no user list. The server's group replaces that chat and
     * keeps its pending text, time and seen flag. GroupManager is written; ChatManager is not.
     */
    private void getGroupData(JoinedGroupMessage joinedGroupMessage, final Chat chat) {

        ManagerFactory.getSharedContext().getNetworkCallManager().getGroupData(joinedGroupMessage.groupId, new JLResponseManagerListener<Group>() {

            @Override
            public void onResponse(Group success) {


                Chat groupChat = new Chat(success);
                groupChat.pendingText = chat.pendingText;
                groupChat.recentTime = chat.recentTime;
                groupChat.seen = chat.seen;
                updateGroup(success);
                mChatRecyclerViewAdapter.add(groupChat);
            }

            @Override
            public void onErrorResponse(VolleyError error) {

            }

            @Override
            public Group parseResponse(String response) {
                return JottContextWrapper.readValue(response, Group.class);
            }
        });

    }

    /**
     * Sets the chat's preview text from a group event. It needs the fragment attached because the
     * texts come from the activity. Delete and joined events get no text here.
     */
    private void generatePendingChatText(AbstractGroupMessage msg, Chat chat) {
        if (isAdded()) {

            if (msg instanceof AddGroupMemberMessage) {
                chat.populateAddToGroupMessage(chat, (AddGroupMemberMessage) msg, getActivity());
            } else if (msg instanceof ChangeGroupOwnerMessage) {
                chat.populateChangeGroupOwnerMessage(chat, (ChangeGroupOwnerMessage) msg, getActivity());
            } else if (msg instanceof ChangeGroupNameMessage) {
                chat.populateChangeGroupNameMessage(chat, (ChangeGroupNameMessage) msg, getActivity());
            } else if (msg instanceof ChangeGroupCoverMessage) {
                chat.populateChangeGroupCoverMessage(chat, (ChangeGroupCoverMessage) msg, getActivity());
            } else if (msg instanceof RemoveGroupMemberMessage) {
                chat.populateRemoveGroupMessage(chat, (RemoveGroupMemberMessage) msg, getActivity());
            } else if (msg instanceof LeftGroupMessage) {
                chat.populateLeftGroupMessage(chat, (LeftGroupMessage) msg, getActivity());
            } else if (msg instanceof GroupCreationMessage) {
                chat.populateCreateGroupMessage(chat, (GroupCreationMessage) msg, getActivity());
            }

        }
    }

    /**
     * Writes the stored system message for the same event types. Unlike generatePendingChatText,
     * it also runs while the fragment is detached.
     */
    private void addMessageBasedOnMessageType(AbstractGroupMessage msg, Chat chat) {
        if (msg instanceof AddGroupMemberMessage) {
            MessageManager.getInstance().generateAddGroupMembersMessage(chat, msg);
        } else if (msg instanceof ChangeGroupOwnerMessage) {
            MessageManager.getInstance().changeGroupOwner(chat, msg);
        } else if (msg instanceof ChangeGroupNameMessage) {
            MessageManager.getInstance().changeGroupName(chat, msg);
        } else if (msg instanceof ChangeGroupCoverMessage) {
            MessageManager.getInstance().changeGroupCover(chat, msg);
        } else if (msg instanceof RemoveGroupMemberMessage) {
            MessageManager.getInstance().removeGroupMember(chat, msg);
        } else if (msg instanceof LeftGroupMessage) {
            MessageManager.getInstance().leftGroup(chat, msg);
        } else if (msg instanceof GroupCreationMessage) {
            MessageManager.getInstance().createGroup(chat, msg);
        }
    }

    /**
     * Removes the group's row from the adapter by group id. Storage is not touched here.
     */
    public void updateDeleteGroup(String groupId) {
        if (mChatRecyclerViewAdapter != null) {
            mChatRecyclerViewAdapter.delete(groupId);
        }
    }

    /**
     * True when the list holds the current user's id. A null list and null entries count as no
     * match.
     */
    private boolean containsUser(ArrayList<User> users) {

        boolean result = false;

        if (users != null) {
            for (User user : users) {
                if (user != null && UserPrefs.getInstance().getUser().userId.equals(user.userId)) {
                    result = true;
                    break;
                }
            }

        }

        return result;
    }

    /**
     * Handles a group event by reloading the whole group from the server. It builds the preview
     * text, row id and system message, stores the chat, and saves the group with the server's mute
     * value and its participants. A non-empty status on the stored group is cleared when the
     * current user is a participant. The row is then added or updated by mute.
     */
    private void getGroupData(final AbstractGroupMessage msg, final Chat existingChat) {

        ManagerFactory.getSharedContext().getNetworkCallManager().getGroupData(msg.groupId, new JLResponseManagerListener<Group>() {

            @Override
            public void onResponse(Group success) {
                Chat groupChat = new Chat(success);
                groupChat.muted = success.mute;
                generatePendingChatText(msg, groupChat);
                groupChat.recentTime = TimeUtil.getCurrentGMTTime();
                groupChat.id = ChatManager.getInstance().getChatIdFromMessage(new Message(msg));
                addMessageBasedOnMessageType(msg, groupChat);
                if (ChatManager.getInstance().getChatById(groupChat.chatId) != null) {
                    ChatManager.getInstance().updateChat(groupChat);
                } else {
                    ChatManager.getInstance().create(groupChat);
                }
                updateGroup(success, groupChat.muted == 0 ? false : true);
                GroupParticipantsManager.getInstance().addUsers(groupChat.chatId, groupChat.users);

                GroupParticipant groupParticipant = GroupParticipantsManager.getInstance().getGroupParticipant(msg.groupId, UserPrefs.getInstance().getUser().userId);
                Group group = GroupManager.getInstance().getGroup(msg.groupId);

                // For example, a 'disbanded' status set by updateGroup for a delete or
                // self-removal is wiped once the current user is recorded as a participant again.
                if (groupParticipant != null && group != null) {

                    if (!TextUtil.isEmptyOrNull(group.status)) {
                        group.status = "";
                        GroupManager.getInstance().addGroup(group);
                    }


                }


                Log.d("zzz", "groupparticipant manger number:" + GroupParticipantsManager.getInstance().getUsersOfAGroup(groupChat.chatId).size());
                // When the current user is among the added members, the chat is reopened: left is
                // cleared after the row was stored. The host's add-member UI refreshes, and
                // EnableChatEvent is posted on both the greenrobot bus and the app bus.
                if (msg instanceof AddGroupMemberMessage && containsUser(groupChat.users)) {
                    groupChat.left = false;
                    if (listener != null) {
                        listener.updateAddGroupMemberUI(groupChat.chatId);
                    }
                    EventBus.getDefault().post(new EnableChatEvent(msg.groupId));

                    ManagerFactory.getSharedContext().getEventBusManager().post(new EnableChatEvent(msg.groupId));
                }
                if (groupChat.muted == 0) {
                    mChatRecyclerViewAdapter.add(groupChat);

                } else {

                    mChatRecyclerViewAdapter.updateChat(groupChat);

                }
                refreshChatMessageData();
            }


            @Override
            public void onErrorResponse(VolleyError error) {

                // A failed fetch matters only for delete and removal events answered with HTTP
                // status 430. Then a bare chat with just chatId and the row id carries the text
                // and the system message. The cast in the else branch is sound because only these
                // two types pass the check.
                if ((msg instanceof DeleteGroupMessage || msg instanceof RemoveGroupMemberMessage) && (error.networkResponse != null && error.networkResponse.statusCode == 430)) {
                    Chat chat = new Chat();
                    chat.chatId = msg.groupId;
                    chat.id = ChatManager.getInstance().getChatIdFromMessage(new Message(msg));
                    if (isAdded() && msg instanceof DeleteGroupMessage) {
                        chat.populateDeleteGroupMessage(chat, (DeleteGroupMessage) msg, getActivity());
                        MessageManager.getInstance().deleteGroup(chat, msg);
                    } else if (isAdded()) {
                        chat.populateRemoveGroupMessage(chat, (RemoveGroupMemberMessage) msg, getActivity());
                        MessageManager.getInstance().removeGroupMember(chat, msg);
                    }

                    if (ChatManager.getInstance().getChatById(msg.groupId) != null) {
                        ChatManager.getInstance().updateChat(chat);
                    } else {
                        ChatManager.getInstance().create(chat);
                    }
                    // This overload of updateGroup changes nothing unless the group is stored
                    // locally.
                    updateGroup(msg, ChatManager.getInstance().getChatById(chat.chatId).muted == 0 ? false : true);
                    refreshChatMessageData();
                }
            }

            @Override
            public Group parseResponse(String response) {
                return JottContextWrapper.readValue(response, Group.class);
            }
        });


    }

    /**
     * Runs only while attached. The chat comes from the adapter, then from storage, and an unknown
     * group is ignored. Without a user list the group is fetched; otherwise the joiner is resolved
     * and the row added.
     */
    public void onEventMainThread(JoinedGroupMessage msgEvent) {
        if (isAdded() && msgEvent != null && mChatRecyclerViewAdapter != null) {

            Chat chat = mChatRecyclerViewAdapter.getChat(msgEvent.groupId);
            if (chat == null) {
                chat = ChatManager.getInstance().getChatById(msgEvent.groupId);
            }
            if (chat == null) {
                return;
            }
            chat.populateJoinedGroupMessage(chat, msgEvent, getActivity());
            chat.id = ChatManager.getInstance().getChatIdFromMessage(new Message(msgEvent));
            if (chat.users == null) {
                getGroupData(msgEvent, chat);
            } else {
                User user = UserManager.getInstance().selectUserWithId(msgEvent.senderUserId);
                if (user == null) {
                    getUserData(chat, msgEvent.senderUserId);
                } else {
                    mChatRecyclerViewAdapter.addUserToChat(chat, user);
                    mChatRecyclerViewAdapter.add(chat);
                }
            }
        }
    }

    /**
     * Removes the leaving member from the in-memory list, writes the system message, updates the
     * group with the stored mute state, then adds or updates the row and stores it. When no chat
     * is found or the fragment is detached, the group is reloaded instead.
     */
    public void onEventMainThread(LeftGroupMessage msgEvent) {
        if (msgEvent != null && mChatRecyclerViewAdapter != null) {
            Chat chat = mChatRecyclerViewAdapter.getChat(msgEvent.groupId);
            if (chat == null) {
                chat = ChatManager.getInstance().getChatById(msgEvent.groupId);
            }
            if (isAdded() && chat != null) {


                chat.populateLeftGroupMessage(chat, msgEvent, getActivity());
                chat.id = ChatManager.getInstance().getChatIdFromMessage(new Message(msgEvent));

                MessageManager.getInstance().leftGroup(chat, msgEvent);
                removeUserFromChat(chat, msgEvent.senderUserId);

                updateGroup(msgEvent, ChatManager.getInstance().getChatById(chat.chatId).muted == 0 ? false : true);

                if (chat.muted == 0) {

                    mChatRecyclerViewAdapter.add(chat);

                } else {
                    chat.recentTime = ChatManager.getInstance().getChatById(chat.chatId).recentTime;

                    mChatRecyclerViewAdapter.updateChat(chat);


                }

                ChatManager.getInstance().updateChat(chat);
                refreshChatMessageData();
            } else {
                getGroupData(msgEvent, chat);
            }
        }
    }

    /**
     * Removes entries whose userId matches the given id from the chat's in-memory list. A null
     * list is left alone.
     */
    private void removeUserFromChat(Chat chat, String userId) {
        if (chat.users != null) {
            Log.d("zzzz", "removeUserFromChat before:" + chat.users.size());
            for (int i = 0; i < chat.users.size(); i++) {
                if (chat.users.get(i).userId.equals(userId)) {
                    chat.users.remove(i);
                }
            }
            Log.d("zzzz", "removeUserFromChat after:" + chat.users.size());
        }

    }

    /**
     * If another user was removed, their user object leaves the chat's list and their participant
     * record is deleted. If the current user was removed, the chat is marked left and the host is
     * told. Both then get the text, the system message, an add or update by mute, a storage write
     * and a group update.
     */
    public void onEventMainThread(RemoveGroupMemberMessage msgEvent) {

        if (msgEvent != null && mChatRecyclerViewAdapter != null) {

            Chat chat = mChatRecyclerViewAdapter.getChat(msgEvent.groupId);
            if (chat == null) {
                chat = ChatManager.getInstance().getChatById(msgEvent.groupId);
            }
            if (isAdded() && chat != null) {
                chat.id = ChatManager.getInstance().getChatIdFromMessage(new Message(msgEvent));
                if (!msgEvent.removeeId.equals(UserPrefs.getInstance().getUser().userId)) {
                    // List.remove(Object) drops the first element equal to the stored user, so
                    // this depends on User's equals.
                    chat.users.remove(UserManager.getInstance().selectUserWithId(msgEvent.removeeId));
                } else {
                    chat.left = true;
                    if (listener != null) {
                        listener.updateRemoveGroupMemberUI(msgEvent.groupId);
                    }
                }
                chat.populateRemoveGroupMessage(chat, msgEvent, getActivity());

                MessageManager.getInstance().removeGroupMember(chat, msgEvent);
                if (chat.muted == 0) {

                    mChatRecyclerViewAdapter.add(chat);

                } else {
                    chat.recentTime = ChatManager.getInstance().getChatById(chat.chatId).recentTime;
                    mChatRecyclerViewAdapter.updateChat(chat);


                }
                ChatManager.getInstance().updateChat(chat);

                // The stored mute value decides whether the group's recent time moves forward. For
                // a self-removal, updateGroup also sets the disbanded status.
                updateGroup(msgEvent, ChatManager.getInstance().getChatById(chat.chatId).muted == 0 ? false : true);

                if (!msgEvent.removeeId.equals(UserPrefs.getInstance().getUser().userId)) {
                    GroupParticipantsManager.getInstance().removeUser(chat.chatId, msgEvent.removeeId);
                }

                if (listener != null) {
                    listener.updateAddGroupMemberUI(msgEvent.groupId);
                }

                refreshChatMessageData();
            } else {
                getGroupData(msgEvent, chat);
            }
        }
    }

    public void onEventMainThread(DeleteGroupMessage msgEvent) {
        if (msgEvent != null && mChatRecyclerViewAdapter != null) {
            // A delete sent by the current user is ignored here.
            if (!msgEvent.senderUserId.equals(UserPrefs.getInstance().getUser().userId)) {
                Chat chat = mChatRecyclerViewAdapter.getChat(msgEvent.groupId);
                if (chat == null) {
                    chat = ChatManager.getInstance().getChatById(msgEvent.groupId);
                }
                if (isAdded() && chat != null) {

                    chat.populateDeleteGroupMessage(chat, msgEvent, getActivity());
                    chat.id = ChatManager.getInstance().getChatIdFromMessage(new Message(msgEvent));
                    MessageManager.getInstance().deleteGroup(chat, msgEvent);

                    if (chat.muted == 0) {

                        mChatRecyclerViewAdapter.add(chat);

                    } else {
                        chat.recentTime = ChatManager.getInstance().getChatById(chat.chatId).recentTime;
                        mChatRecyclerViewAdapter.updateChat(chat);


                    }


                    // left is set before the storage write, so the stored row carries it.
                    chat.left = true;
                    ChatManager.getInstance().updateChat(chat);
                    updateGroup(msgEvent, ChatManager.getInstance().getChatById(chat.chatId).muted == 0 ? false : true);
                    refreshChatMessageData();
                } else {
                    getGroupData(msgEvent, chat);
                }
            }
        }
    }

    /**
     * Applies a rename to the list, storage and group. Unlike the owner and cover handlers,
     * updateGroup gets the in-memory mute value.
     */
    public void onEventMainThread(ChangeGroupNameMessage msgEvent) {

        Log.d("NewChatActivity", "Change Group Name:" + msgEvent.newName);
        if (msgEvent != null && mChatRecyclerViewAdapter != null) {

            Chat chat = mChatRecyclerViewAdapter.getChat(msgEvent.groupId);
            if (chat == null) {
                chat = ChatManager.getInstance().getChatById(msgEvent.groupId);
            }
            if (isAdded() && chat != null) {
                chat.populateChangeGroupNameMessage(chat, msgEvent, getActivity());
                chat.id = ChatManager.getInstance().getChatIdFromMessage(new Message(msgEvent));
                Log.d("NewChatActivity", "create msg from Chat List");
                MessageManager.getInstance().changeGroupName(chat, msgEvent);
                if (chat.muted == 0) {

                    mChatRecyclerViewAdapter.add(chat);

                } else {
                    chat.recentTime = ChatManager.getInstance().getChatById(chat.chatId).recentTime;
                    mChatRecyclerViewAdapter.updateChat(chat);


                }


                ChatManager.getInstance().updateChat(chat);
                updateGroup(msgEvent, chat.muted != 0);
                if (listener != null) {
                    listener.updateAddGroupMemberUI(msgEvent.groupId);
                }
                refreshChatMessageData();
            } else {
                getGroupData(msgEvent, chat);
            }
        }
    }

    /**
     * Ownership changes get the preview text and system message. The stored group's fields are
     * unchanged apart from its recent time.
     */
    public void onEventMainThread(ChangeGroupOwnerMessage msgEvent) {
        if (msgEvent != null && mChatRecyclerViewAdapter != null) {
            Chat chat = mChatRecyclerViewAdapter.getChat(msgEvent.groupId);
            if (chat == null) {
                chat = ChatManager.getInstance().getChatById(msgEvent.groupId);
            }
            if (isAdded() && chat != null) {
                chat.populateChangeGroupOwnerMessage(chat, msgEvent, getActivity());
                chat.id = ChatManager.getInstance().getChatIdFromMessage(new Message(msgEvent));
                MessageManager.getInstance().changeGroupOwner(chat, msgEvent);
                if (chat.muted == 0) {

                    mChatRecyclerViewAdapter.add(chat);

                } else {
                    chat.recentTime = ChatManager.getInstance().getChatById(chat.chatId).recentTime;
                    mChatRecyclerViewAdapter.updateChat(chat);


                }


                ChatManager.getInstance().updateChat(chat);
                updateGroup(msgEvent, ChatManager.getInstance().getChatById(chat.chatId).muted == 0 ? false : true);
                refreshChatMessageData();
            } else {
                getGroupData(msgEvent, chat);
            }
        }
    }

    /**
     * Re-reads muted from storage before choosing between update and add. The stored cover changes
     * only when another user made the change.
     */
    public void onEventMainThread(ChangeGroupCoverMessage msgEvent) {
        if (msgEvent != null && mChatRecyclerViewAdapter != null) {
            Chat chat = mChatRecyclerViewAdapter.getChat(msgEvent.groupId);
            if (chat == null) {
                chat = ChatManager.getInstance().getChatById(msgEvent.groupId);
            }
            if (isAdded() && chat != null) {
                chat.muted = ChatManager.getInstance().getChatById(msgEvent.groupId).muted;
                chat.populateChangeGroupCoverMessage(chat, msgEvent, getActivity());
                chat.id = ChatManager.getInstance().getChatIdFromMessage(new Message(msgEvent));
                MessageManager.getInstance().changeGroupCover(chat, msgEvent);
                if (chat.muted != 0) {
                    chat.recentTime = ChatManager.getInstance().getChatById(chat.chatId).recentTime;
                    mChatRecyclerViewAdapter.updateChat(chat);


                } else {
                    mChatRecyclerViewAdapter.add(chat);
                }
                ChatManager.getInstance().updateChat(chat);
                if (!msgEvent.senderUserId.equals(UserPrefs.getInstance().getUser().userId)) {
                    updateGroup(msgEvent, chat.muted != 0);
                }
                refreshChatMessageData();
            } else {
                getGroupData(msgEvent, chat);
            }
        }
    }


    /**
     * Sends the group to the host with action code 128 and whether it is muted.
     */
    private void updateGroupName(Group group, boolean muted) {
        if (mListener != null) {
            Bundle bundle = new Bundle();
            bundle.putInt("fragment_holder", 10);
            bundle.putInt("action_code", 128);
            bundle.putSerializable("update_group_name", group);
            bundle.putBoolean("muted", muted);
            mListener.onFragmentInteraction(bundle);
        }
    }

    /**
     * Stamps and saves a group from the server. When unmuted, the recent time becomes now and the
     * host is told muted false. When muted, the stored recent time is kept if the group exists and
     * the host is told muted true. When detached neither happens, but the group is still saved.
     */
    private void updateGroup(Group group, boolean muted) {

        group.relayId = group.groupId;

        if (isAdded() && !muted) {
            group.recentTime = TimeUtil.getCurrentGMTTime();
            updateGroupName(group, false);
        } else if (isAdded()) {
            // muted groups keep their stored recent time
            if (GroupManager.getInstance().getGroup(group.groupId) != null) {
                group.recentTime = GroupManager.getInstance().getGroup(group.groupId).recentTime;

            }
            updateGroupName(group, true);

        }

        GroupManager.getInstance().addGroup(group);

    }

    /**
     * Applies an event to the stored group: cover or name changes, or the disbanded status for a
     * deletion or the current user's removal. The recent time moves forward only when unmuted.
     * Events for groups not stored locally change nothing.
     */
    private void updateGroup(AbstractGroupMessage event, boolean muted) {
        Group group = GroupManager.getInstance().getGroup(event.groupId);
        if (group != null) {
            group.relayId = group.groupId;
            if (event instanceof ChangeGroupCoverMessage) {
                group.cover = ((ChangeGroupCoverMessage) event).cover;
            } else if (event instanceof ChangeGroupNameMessage) {
                group.name = ((ChangeGroupNameMessage) event).newName;
            } else if (event instanceof ChangeGroupOwnerMessage) {
                // no group field changes for an owner change
            } else if (event instanceof RemoveGroupMemberMessage) {
                if (isAdded() && ((RemoveGroupMemberMessage) event).removeeId.equals(UserPrefs.getInstance().getUser().userId)) {
                    group.status = getActivity().getString(R.string.disbanded);
                }
            } else if (isAdded() && event instanceof DeleteGroupMessage) {
                group.status = getActivity().getString(R.string.disbanded);
            }

            if (!muted) {
                group.recentTime = TimeUtil.getCurrentGMTTime();
                updateGroupName(group, false);
            } else {

                // Reads the stored recent time back, so a muted group keeps its time.
                group.recentTime = GroupManager.getInstance().getGroup(group.groupId).recentTime;
                updateGroupName(group, true);
            }

            GroupManager.getInstance().addGroup(group);
        }

    }

    /**
     * Used for joined groups. The group is always treated as unmuted, stamped with now, saved and
     * reported to the host.
     */
    private void updateGroup(Group group) {
        group.recentTime = TimeUtil.getCurrentGMTTime();

        group.relayId = group.groupId;
        GroupManager.getInstance().addGroup(group);
        updateGroupName(group, false);
    }

    /**
     * Handles added members by reloading the full group from the server. The new Chat passed in is
     * not read.
     */
    public void onEventMainThread(AddGroupMemberMessage msgEvent) {
        if (msgEvent != null && mChatRecyclerViewAdapter != null) {
            getGroupData(msgEvent, new Chat());
        }
    }

    /**
     * Refreshes the row for a chat the user just sent to and marks it seen. An unknown one-to-one
     * user is fetched and saved, and the chat is stored before the row updates. This path calls
     * adapter.update, not add.
     */
    public void onMessageSent(final Chat chat) {
        if (mChatRecyclerViewAdapter != null && chat != null) {
            chat.seen = true;
            if (chat.type == 0) {
                chat.user = UserManager.getInstance().selectUserWithId(chat.chatId);
                if (chat.user == null) {

                    ManagerFactory.getSharedContext().getNetworkCallManager().getUserData(null, chat.chatId, new JLResponseManagerListener<UserDataResponse>() {
                        @Override
                        public void onResponse(UserDataResponse userDataResponse) {
                            Log.d("newNetworkCall", "getUserData Response:");

                            if (userDataResponse != null && userDataResponse.user != null) {
                                MiscUtil.saveUserData(userDataResponse);
                                chat.user = userDataResponse.user;
                                ChatManager.getInstance().insertOrUpdate(chat);
                                mChatRecyclerViewAdapter.update(chat);
                            }

                        }

                        @Override
                        public void onErrorResponse(VolleyError error) {

                            Log.d("newNetworkCall", "getUserData Error Response:" + error.toString());

                        }

                        @Override
                        public UserDataResponse parseResponse(String response) {
                            return JottContextWrapper.readValue(response, UserDataResponse.class);
                        }
                    });

                } else {
                    mChatRecyclerViewAdapter.update(chat);
                }

            } else {
                mChatRecyclerViewAdapter.update(chat);

            }
        }
    }


    public void setCurrentChat(Chat chat) {
        currentChat = chat;
    }

    /**
     * Fetches a user missing locally and saves it. For type 0 it becomes the chat's user, with the
     * 'added you back' hint for contacts; for a group it is added as a member. The chat is added
     * only on success, so a failed fetch leaves it out of the list.
     */
    private void getUserData(final Chat chat, final String userId) {

        ManagerFactory.getSharedContext().getNetworkCallManager().getUserData(null, userId, new JLResponseManagerListener<UserDataResponse>() {
            @Override
            public void onResponse(UserDataResponse userDataResponse) {
                Log.d("newNetworkCall", "getUserData Response:");

                if (userDataResponse != null && userDataResponse.user != null) {
                    MiscUtil.saveUserData(userDataResponse);
                    if (chat.type == 0) {
                        chat.user = userDataResponse.user;
                        if (isAdded() && chat.user.isUserContact) {
                            chat.pendingText = getActivity().getString(
                                    R.string.added_you_back_format, chat.user.getProperName().split(" ")[0]);
                        }
                    } else {
                        mChatRecyclerViewAdapter.addUserToChat(chat, userDataResponse.user);
                    }
                    mChatRecyclerViewAdapter.add(chat);

                }

            }

            @Override
            public void onErrorResponse(VolleyError error) {

                Log.d("newNetworkCall", "getUserData Error Response:" + error.toString());


            }

            @Override
            public UserDataResponse parseResponse(String response) {
                return JottContextWrapper.readValue(response, UserDataResponse.class);
            }
        });

    }

    /**
     * Adds a just-created group as seen. The creation text is set only when the fragment is
     * attached.
     */
    public void onGroupCreated(Group group) {
        Chat chat = new Chat(group);
        chat.seen = true;
        if (isAdded() && getActivity() != null) {
            chat.pendingText = group.getGroupCreatedText(null, getActivity());
        }
        if (mChatRecyclerViewAdapter != null) {
            mChatRecyclerViewAdapter.add(chat);
        }
    }

    /**
     * On resume it reloads the last opened story, reapplies mute state while unmute counts remain,
     * redraws while UI updates are counted, reloads chats when flagged, and rebuilds all stories.
     */
    @Override
    public void onResume() {
        super.onResume();


        Log.d("ChatListFragment", "onResume called chatlist");
        updateSingleStory();

        if (UserPrefs.getInstance().getUpdateUnMuteNumbers() > 0) {

            if (mChatRecyclerViewAdapter != null) {
                mChatRecyclerViewAdapter.updateMuteStatus();
            }
        }

        if (UserPrefs.getInstance().getUIUpdateNumbers() > 0) {
            if (mChatRecyclerViewAdapter != null) {
                mChatRecyclerViewAdapter.updateUI();
            }
        }

        Log.d("ChatListFragment", "onResume need to update:" + UserPrefs.getInstance().readChatUpdate());
        if (UserPrefs.getInstance().readChatUpdate()) {
            getChats();
            // The flag is cleared only after loading, so a flag set while the fragment was away
            // triggers one reload.
            UserPrefs.getInstance().writeChatUpdate(false);
        }

        updateAllStory();
        Log.d("ChatlistFragment", "onResume");
    }

    @Override
    public void onPause() {
        super.onPause();
        Log.d("ChatlistFragment", "onPause");
        onPauseCleanUp();
    }

    /**
     * Each visible slider holder gets onPauseClean. The cast requires every slider holder to be a
     * StoryHolder.
     */
    private void onPauseCleanUp() {
        Log.d(this.getClass().getName(), "onPauseCleanUp");

        if (mStorySlider != null) {

            for (int i = 0; i < mStorySlider.getChildCount(); i++) {
                View childView = mStorySlider.getChildAt(i);

                RecyclerView.ViewHolder holder = mStorySlider.getChildViewHolder(childView);

                if (holder != null) {
                    ((StorySlidingAdapter.StoryHolder) holder).onPauseClean();
                }
            }
        }
    }

    /**
     * Records members the current user just added. The users are appended to the chat, the preview
     * is set, and the chat is shown as seen and stored. One local message per user goes to storage
     * and to the host, and then the participants are recorded. The chat must be in the adapter or
     * in storage.
     */
    public void onUsersAddedToGroup(String chatId, ArrayList<User> users) {
        if (isAdded() && mChatRecyclerViewAdapter != null) {

            Chat chat = mChatRecyclerViewAdapter.getChat(chatId);
            if (chat == null) {
                chat = ChatManager.getInstance().getChatById(chatId);
            }
            if (chat.users == null) {
                chat.users = new ArrayList<>();
            }
            for (User user : users) {
                chat.users.add(user);
            }
            chat.populateUsersAddedToGroupMessage(chat, users, getActivity());


            chat.seen = true;
            mChatRecyclerViewAdapter.add(chat);
            ChatManager.getInstance().updateChat(chat);
            for (User user : users) {
                Message message = new Message();
                long timestamp = TimeUtil.getCurrentGMTTime();
                // messageId is the current GMT time, so users added in the same millisecond share
                // it. messageGuid, a random UUID, tells them apart.
                message.messageId = String.valueOf(timestamp);
                message.senderUserId = UserPrefs.getInstance().getUser().userId;
                message.messageGuid = UUID.randomUUID().toString();
                message.sentTime = timestamp;
                message.receivedTime = timestamp;
                message.groupId = chatId;
                // This method writes type 11. onUsersAddedMemberToGroup writes type 22 with
                // otherwise the same fields.
                message.type = 11;
                message.user = UserPrefs.getInstance().getUser();
                message.userId = user.userId;
                message.addedUser = UserManager.getInstance().selectUserWithId(user.userId);
                message.seen = true;
                message.messageStatus = Message.Status.PENDING.ordinal();
                message.messageChatId = chat.id;
                message.text = getString(R.string.added_to_group_format, getString(R.string.you), user.name);
                MessageManager.getInstance().create(message);
                listener.addUsersAddedToAGroupMessage(message);
            }

            GroupParticipantsManager.getInstance().addUsers(chatId, users);
        }
    }

    /**
     * Same steps as onUsersAddedToGroup, but the preview text comes from the AddGroupMemberMessage
     * and each local message is written with type 22.
     */
    public void onUsersAddedMemberToGroup(String chatId, ArrayList<User> users, AddGroupMemberMessage msgEvent) {
        if (isAdded() && mChatRecyclerViewAdapter != null) {

            Chat chat = mChatRecyclerViewAdapter.getChat(chatId);
            if (chat == null) {
                chat = ChatManager.getInstance().getChatById(chatId);
            }
            if (chat.users == null) {
                chat.users = new ArrayList<>();
            }
            for (User user : users) {
                chat.users.add(user);
            }
            chat.populateAddToGroupMessage(chat, msgEvent, getActivity());

            chat.seen = true;
            mChatRecyclerViewAdapter.add(chat);
            ChatManager.getInstance().updateChat(chat);
            for (User user : users) {
                Message message = new Message();
                long timestamp = TimeUtil.getCurrentGMTTime();
                message.messageId = String.valueOf(timestamp);
                message.senderUserId = UserPrefs.getInstance().getUser().userId;
                message.messageGuid = UUID.randomUUID().toString();
                message.sentTime = timestamp;
                message.receivedTime = timestamp;
                message.groupId = chatId;
                message.type = 22;
                message.user = UserPrefs.getInstance().getUser();
                message.userId = user.userId;
                message.addedUser = UserManager.getInstance().selectUserWithId(user.userId);
                message.seen = true;
                message.messageStatus = Message.Status.PENDING.ordinal();
                message.messageChatId = chat.id;
                message.text = getString(R.string.added_to_group_format, getString(R.string.you), user.name);
                MessageManager.getInstance().create(message);
                listener.addUsersAddedToAGroupMessage(message);
            }
            GroupParticipantsManager.getInstance().addUsers(chatId, users);
        }
    }

    /**
     * Passes a tapped timed message to the adapter. Nothing happens before the adapter exists.
     */
    public void didClickTimedMessage(Message message) {
        if (mChatRecyclerViewAdapter != null) {
            mChatRecyclerViewAdapter.didClickTimedMessage(message);
        }
    }
}
