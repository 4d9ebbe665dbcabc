/*
 * Relays events from the chat console either up to the parent or into the view's show methods, and
 * sends read receipts, hearts and verification votes for messages. Requests to the parent are
 * Bundles tagged with holder value 38 and an action_code, plus a user id and flags or a
 * Serializable chat, delivered through FragmentInteractionListener. Read receipts and hearts for
 * group chats go over MQTT. For one-to-one chats the Airchat path is tried first, and MQTT is used
 * only when Airchat reports false. Most view calls are guarded by a null check on the view.
 */
package com.pelvonix.android.jottmessenger.fragment.presenters;

import android.app.Dialog;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.android.volley.VolleyError;
import com.pelvonix.android.jottmessenger.airchat.AirchatUtil;
import com.pelvonix.android.jottmessenger.controllers.JottContextWrapper;
import com.pelvonix.android.jottmessenger.controllers.ManagerFactory;
import com.pelvonix.android.jottmessenger.db.MessageManager;
import com.pelvonix.android.jottmessenger.fragment.contracts.ChatConsoleContract;
import com.pelvonix.android.jottmessenger.fragment.listeners.FragmentInteractionListener;
import com.pelvonix.android.jottmessenger.model.Chat;
import com.pelvonix.android.jottmessenger.model.Message;
import com.pelvonix.android.jottmessenger.model.ProfileMedia;
import com.pelvonix.android.jottmessenger.model.User;
import com.pelvonix.android.jottmessenger.model.response.SimpleStatusResponse;
import com.pelvonix.android.jottmessenger.mqtt.MQTTUtil;
import com.pelvonix.android.jottmessenger.util.UserPrefs;
import com.pelvonix.android.jottmessenger.util.ViewUtil;
import com.ixsatro.android.commonlibrary.networks.listeners.JLResponseManagerListener;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ChatConsolePresenter implements ChatConsoleContract.PresenterListener {
    /**
     * Instance of view to be controlled
     **/
    @NonNull
    private final ChatConsoleContract.View mChatConsoleView;

    /**
     * Instance of listener for interaction with parent
     **/
    private FragmentInteractionListener mListener;

    public ChatConsolePresenter(@NonNull ChatConsoleContract.View chatConsoleView, @NonNull FragmentInteractionListener listener) {
        mChatConsoleView = chatConsoleView;
        mListener = listener;
    }

    /**
     * Asks the parent to record a new contact, with sendAddNotification carried as user_notify.
     * Nothing is sent when no listener is set.
     */
    @Override
    public void addedContact(String contactUserId, boolean sendAddNotification) {
        if (mListener != null) {
            Bundle bundle = new Bundle();
            bundle.putInt("fragment_holder", 38);
            bundle.putInt("action_code", 151);
            bundle.putString("user_id", contactUserId);
            bundle.putBoolean("user_notify", sendAddNotification);
            mListener.onFragmentInteraction(bundle);
        }
    }

    /**
     * Uses the same Bundle shape as addedContact and carries isBlock, so one action code covers
     * both blocking and unblocking.
     */
    @Override
    public void blockUser(String userId, boolean isBlock) {
        if (mListener != null) {
            Bundle bundle = new Bundle();
            bundle.putInt("fragment_holder", 38);
            bundle.putInt("action_code", 143);
            bundle.putString("user_id", userId);
            bundle.putBoolean("user_bloced", isBlock);
            mListener.onFragmentInteraction(bundle);
        }
    }

    /**
     * updateGroupListOrder and updateHomeList both send the whole chat as a Serializable and
     * differ only in action code (209 versus 207).
     */
    @Override
    public void updateGroupListOrder(Chat chat) {
        if (mListener != null) {
            Bundle bundle = new Bundle();
            bundle.putInt("fragment_holder", 38);
            bundle.putInt("action_code", 209);
            bundle.putSerializable("chat", chat);
            mListener.onFragmentInteraction(bundle);
        }
    }

    /**
     * A group message (non-empty groupId) gets its read receipt over MQTT only. A direct message
     * tries Airchat and falls back to MQTT when AirchatUtil.notifyRead returns false. The receipt
     * is sent before the timed message is shown, and message must be non-null.
     */
    @Override
    public void loadTimedMessage(Message message) {
        if (!TextUtils.isEmpty(message.groupId)) {
            MQTTUtil.notifyRead(message);
        } else {
            boolean isAirchat = AirchatUtil.notifyRead(message);
            if (!isAirchat)
                MQTTUtil.notifyRead(message);
        }

        if (mChatConsoleView != null) {
            mChatConsoleView.showTimedMessage(message);
        }
    }

    @Override
    public void updateHomeList(Chat chat) {
        if (mListener != null) {
            Bundle bundle = new Bundle();
            bundle.putInt("fragment_holder", 38);
            bundle.putInt("action_code", 207);
            bundle.putSerializable("chat", chat);
            mListener.onFragmentInteraction(bundle);
        }
    }

    /**
     * Load deep link action
     *
     * @param deepLinkAction
     */
    @Override
    public void loadDeepLinkAction(final String deepLinkAction) {
        if (mChatConsoleView != null) {
            mChatConsoleView.showDeepLinkAction(deepLinkAction);
        }
    }

    /**
     * Scroll the chat message list to the bottom
     */
    @Override
    public void scrollMessageToBottom() {
        // Unlike the other view calls here, this one has no null check on the view, and it always
        // passes 0.
        mChatConsoleView.scrollListViewToBottom(0);
    }

    @Override
    public void didClickTakePicture() {
        if (mChatConsoleView != null) {
            mChatConsoleView.showCameraCaptureView();
        }
    }

    @Override
    public void loadUserProfile(User user) {
        if (mChatConsoleView != null) {
            mChatConsoleView.showUserProfileView(user);
        }
    }

    @Override
    public void loadGroupMembers(Chat chat) {
        if (mChatConsoleView != null) {
            mChatConsoleView.showGroupMembers(chat);
        }
    }

    @Override
    public void loadGroupSetting(Chat chat) {
        if (mChatConsoleView != null) {
            mChatConsoleView.showGroupSetting(chat);
        }
    }

    @Override
    public void loadClickedSticker(Message message) {
        if (mChatConsoleView != null) {
            mChatConsoleView.showClickedSticker(message);
        }
    }

    @Override
    public void loadUserProfile(ProfileMedia profileMedia) {
        if (mChatConsoleView != null) {
            mChatConsoleView.showUserProfile(profileMedia);
        }
    }

    @Override
    public void loadClassSwiper() {
        if (mChatConsoleView != null) {
            mChatConsoleView.showClassSwiper();
        }
    }

    /**
     * The upload starts only for a message that has a GUID. An empty or null messageGuid is
     * ignored without any feedback.
     */
    @Override
    public void loadUploadImage(Message message) {
        if (!TextUtils.isEmpty(message.messageGuid) && mChatConsoleView != null) {
            mChatConsoleView.showStartUploadImage(message);
        }

    }

    @Override
    public void loadSuggestion(User user) {
        if (mChatConsoleView != null) {
            mChatConsoleView.showUserSuggestionView(user);
        }
    }

    @Override
    public void verifyUser(final Dialog progressDialog, final Message message, final int vote) {
        // The dialog is shown first and then handed to networkVotes along with the signed-in
        // user's school id. This method itself never dismisses it.
        progressDialog.show();
        JSONArray votes = new JSONArray();
        // Each of votes 0, 1 and 2 builds a one-element array holding the vote value and the
        // sender's id, which is looked up again by GUID through MessageManager. For example, vote
        // 2 yields [{"userId": sender, "vote": 2}]. Any other value leaves the array empty, yet
        // the request below is still sent.
        switch (vote) {
            case 1:
                JSONObject voteObject = new JSONObject();
                try {
                    // A JSONException here is printed, and the array stays empty for that vote.
                    voteObject.put("userId", MessageManager.getInstance().getMessageByGuid(message.messageGuid).userId);
                    voteObject.put("vote", 1);
                    votes.put(voteObject);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                break;
            case 0:
                JSONObject voteObject1 = new JSONObject();
                try {
                    voteObject1.put("userId", MessageManager.getInstance().getMessageByGuid(message.messageGuid).userId);
                    voteObject1.put("vote", 0);
                    votes.put(voteObject1);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                break;
            case 2:
                JSONObject voteObject2 = new JSONObject();
                try {
                    voteObject2.put("userId", MessageManager.getInstance().getMessageByGuid(message.messageGuid).userId);
                    voteObject2.put("vote", 2);
                    votes.put(voteObject2);
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                break;
        }
        ManagerFactory.getSharedContext().getNetworkCallManager().networkVotes(UserPrefs.getInstance().getUserSchool().schoolId, votes, progressDialog, new JLResponseManagerListener<SimpleStatusResponse>() {
            @Override
            public void onResponse(SimpleStatusResponse data) {
                // On success, only a vote of 1 changes the view. Votes 0 and 2 finish with no view
                // update.
                if (vote == 1) {
                    if (mChatConsoleView != null) {
                        mChatConsoleView.showVerifiedUser(message);
                    }
                }
            }

            @Override
            public void onErrorResponse(VolleyError error) {
                // For every vote value, a failure shows the VolleyError message text through
                // showAPIError.
                if (mChatConsoleView != null) {
                    mChatConsoleView.showAPIError(error.getMessage());
                }
            }

            @Override
            public SimpleStatusResponse parseResponse(String responseString) {
                return JottContextWrapper.readValue(responseString, SimpleStatusResponse.class);
            }
        });
    }

    /**
     * * Show selected media view
     *
     * @param selectedMessage Selected message to display media
     * @param isMessageRead   Message read flag
     */
    @Override
    public void loadMediaView(Message selectedMessage, boolean isMessageRead) {
        // The read receipt uses the same group-versus-direct routing as loadTimedMessage, but it
        // is sent only when isMessageRead is true. The media view opens either way.
        if (isMessageRead) {
            if (!TextUtils.isEmpty(selectedMessage.groupId)) {
                MQTTUtil.notifyRead(selectedMessage);
            } else {
                boolean isAirchat = AirchatUtil.notifyRead(selectedMessage);
                if (!isAirchat)
                    MQTTUtil.notifyRead(selectedMessage);
            }
        }
        if (mChatConsoleView != null) {
            mChatConsoleView.showMediaView(selectedMessage);
        }
    }

    /**
     * Heart or undo a heart on a message
     *
     * @param message message to heart/undo heart
     * @param chat    chat that this message belongs to
     */
    @Override
    public void doHeart(Message message, Chat chat) {
        // type 1 is a group chat
        if (chat.type == 1) {
            // For a group the user has left, the rejoin prompt is shown, but the heart or unheart
            // below is still sent.
            if (chat.left && mChatConsoleView != null) {
                mChatConsoleView.showRejoinGroup(null, null);
            }
            // isHearted decides what is published: true sends a heart and false withdraws it. The
            // notification text is "your photo" when the message has an image, otherwise "your
            // message".
            if (message.isHearted) {
                // A group heart goes to the GROUP topic for the chat id and names the original
                // sender. It passes the literal "ignore" in the argument where the direct path
                // passes the partner's push token.
                MQTTUtil.sendHeartedMessage(MQTTUtil.getTopicString(MQTTUtil.Topic.GROUP, chat.chatId), chat.chatId, message.senderUserId, ViewUtil.isEmpty(message.image) ? "your message" : "your photo", message.messageGuid, "ignore", false, null);
            } else {
                MQTTUtil.sendUnheartedMessage(MQTTUtil.getTopicString(MQTTUtil.Topic.GROUP, chat.chatId), chat.chatId, message.messageGuid, null);
            }
        } else {
            // A direct chat addresses the partner held in chat.user. Airchat is tried first with
            // the partner's user id and push token. Only when Airchat returns false is MQTT used,
            // on the CHAT topic built from the partner's groupId and userId, with the device
            // contact id added.
            if (message.isHearted) {
                boolean isAirchat = AirchatUtil.sendHeartedMessage(chat.user.userId, null, null, ViewUtil.isEmpty(message.image) ? "your message" : "your photo", message.messageGuid, chat.user.pushToken, false);
                if (!isAirchat) {
                    MQTTUtil.sendHeartedMessage(MQTTUtil.getTopicString(MQTTUtil.Topic.CHAT, chat.user.groupId, chat.user.userId), null, null, ViewUtil.isEmpty(message.image) ? "your message" : "your photo", message.messageGuid, chat.user.pushToken, false, chat.user.deviceContactId);
                }
            } else {
                // Unhearting follows the same order, Airchat first and MQTT as fallback, with only
                // the message GUID as payload.
                boolean isAirchat = AirchatUtil.sendUnheartedMessage(chat.user.userId, null, message.messageGuid);
                if (!isAirchat) {
                    MQTTUtil.sendUnheartedMessage(MQTTUtil.getTopicString(MQTTUtil.Topic.CHAT, chat.user.groupId, chat.user.userId), null, message.messageGuid, chat.user.deviceContactId);
                }
            }
        }
    }

    @Override
    public void loadUploadVideo(Message message) {
        if (mChatConsoleView != null) {
            mChatConsoleView.showStartUploadVideo(message);
        }
    }

    /**
     * Stopping an upload works by GUID alone, so the caller needs no Message object.
     */
    @Override
    public void doStopUploadVideo(String messageGuid) {
        if (mChatConsoleView != null) {
            mChatConsoleView.showStopUploadVideo(messageGuid);

        }
    }
}
