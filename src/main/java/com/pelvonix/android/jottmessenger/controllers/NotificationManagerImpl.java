/*
 * Turns incoming message events into in-app notification callbacks after a one-second delay,
 * collapsing bursts so that only the latest event is handled. Both push methods share one Handler:
 * each first cancels everything queued on it, then posts a Runnable. If the app is in the
 * foreground when that Runnable runs, it plays sound or vibration and asks the caller's Listener
 * whether the matching conversation is already open. Only when it is not does
 * onMessageEventNotification fire, with the sender id and a group id that is null for deep-link
 * and story-comment events.
 */
package com.pelvonix.android.jottmessenger.controllers;

import android.content.Context;
import android.media.AudioManager;
import android.os.Handler;

import com.pelvonix.android.jottmessenger.application.LifecycleManager;
import com.pelvonix.android.jottmessenger.model.mqtt.AbstractBasicMessage;
import com.pelvonix.android.jottmessenger.model.mqtt.AbstractBasicTimedMessage;
import com.pelvonix.android.jottmessenger.model.mqtt.ChatMessage;
import com.pelvonix.android.jottmessenger.model.mqtt.DeepLinkMessage;
import com.pelvonix.android.jottmessenger.model.mqtt.HeartedMessage;
import com.pelvonix.android.jottmessenger.model.mqtt.ImageMessage;
import com.pelvonix.android.jottmessenger.model.mqtt.StickerImageMessage;
import com.pelvonix.android.jottmessenger.model.mqtt.StoryCommentMessage;
import com.pelvonix.android.jottmessenger.model.mqtt.VideoMessage;
import com.pelvonix.android.jottmessenger.util.SoundsUtil;
import com.pelvonix.android.jottmessenger.util.ViewUtil;

public class NotificationManagerImpl extends JottContextWrapper implements NotificationManager {

    /**
     * Sets the postDelayed delay in milliseconds and is also the collapsing window: an event that
     * arrives inside it cancels the one still pending.
     */
    public final static long HANDLER_TIMEOUT = 1000;

    /**
     * Both push methods share this handler, so a heart event cancels a pending message
     * notification and the reverse. It is built with the no-argument Handler constructor, so it
     * runs on the Looper of the constructing thread, which must have one.
     */
    private Handler mHandler;

    /**
     * The two isChatting queries decide suppression, and onMessageEventNotification receives
     * whatever survives them.
     */
    public interface Listener {
        public void onMessageEventNotification(AbstractBasicMessage event, String senderId, String groupId);
        public boolean isChattingWithUser(String userId);
        public boolean isChattingWithGroup(String groupId);
    }

    public NotificationManagerImpl(JottContext jottContext) {
        super(jottContext);
        mHandler = new Handler();
    }

    @Override
    public Context getAndroidContext() {
        return super.getAndroidContext();
    }

    @Override
    public void setAndroidContext(Context context) {
        super.setAndroidContext(context);
    }

    @Override
    public void onAndroidContextChange() {
        super.onAndroidContextChange();
    }

    @Override
    public void pushNotification(AbstractBasicTimedMessage event, boolean playSounds, boolean vibrate, Listener listener) {
        // A null token removes every pending callback on this handler. For example, events at 0,
        // 300 and 600 ms produce a single run at 1600 ms, for the last event only.
        mHandler.removeCallbacksAndMessages(null);
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // Foreground state is checked when the Runnable runs, not when it is posted; in
                // the background nothing happens at all.
                if (LifecycleManager.isApplicationInForeground()) {

                    // Sound and vibration fire before the type dispatch and the chat check, so
                    // they occur even when the notification is suppressed or the event type is
                    // ignored.
                    if (playSounds)
                        SoundsUtil.playNewMessageSound(getAndroidContext());
                    if (vibrate)
                        SoundsUtil.vibrate(getAndroidContext());

                    // Only show if not in chatroom
                    boolean show = true;

                    // Types are tested in this order and the first match wins; deep links check
                    // only the sender and pass a null group.
                    if (event instanceof DeepLinkMessage) {

                        show = !listener.isChattingWithUser(((DeepLinkMessage) event).senderUserId);
                        if (show)
                            listener.onMessageEventNotification(event, ((DeepLinkMessage) event).senderUserId, null);

                    } else if (event instanceof ImageMessage) {
                        // A group id that ViewUtil.isEmpty rejects marks a direct message, so
                        // suppression follows the sender's chat. With an empty group id and sender
                        // u1, the notification is hidden only while chatting with u1; otherwise
                        // the group's chat decides.
                        if (ViewUtil.isEmpty(((ImageMessage) event).groupId))
                            show = !listener.isChattingWithUser(((ImageMessage) event).senderUserId);
                        else
                            show = !listener.isChattingWithGroup(((ImageMessage) event).groupId);

                        if (show)
                            listener.onMessageEventNotification(event, ((ImageMessage) event).senderUserId, ((ImageMessage) event).groupId);

                    } else if (event instanceof VideoMessage) {
                        // Videos, stickers and chat messages use the same direct-or-group rule as
                        // images.
                        if (ViewUtil.isEmpty(((VideoMessage) event).groupId))
                            show = !listener.isChattingWithUser(((VideoMessage) event).senderUserId);
                        else
                            show = !listener.isChattingWithGroup(((VideoMessage) event).groupId);

                        if (show)
                        listener.onMessageEventNotification(event, ((VideoMessage) event).senderUserId, ((VideoMessage) event).groupId);

                    } else if (event instanceof StickerImageMessage) {
                        if (ViewUtil.isEmpty(((StickerImageMessage) event).groupId))
                            show = !listener.isChattingWithUser(((StickerImageMessage) event).senderUserId);
                        else
                            show = !listener.isChattingWithGroup(((StickerImageMessage) event).groupId);

                        if (show)
                            listener.onMessageEventNotification(event, ((StickerImageMessage) event).senderUserId, ((StickerImageMessage) event).groupId);

                    } else if (event instanceof ChatMessage) {
                        if (ViewUtil.isEmpty(((ChatMessage) event).groupId))
                            show = !listener.isChattingWithUser(((ChatMessage) event).senderUserId);
                        else
                            show = !listener.isChattingWithGroup(((ChatMessage) event).groupId);

                        if (show)
                        listener.onMessageEventNotification(event, ((ChatMessage) event).senderUserId, ((ChatMessage) event).groupId);

                    } else if (event instanceof StoryCommentMessage) {
                        // Story comments, like deep links, are checked against the sender only and
                        // report a null group.
                        show = !listener.isChattingWithUser(((StoryCommentMessage) event).senderUserId);
                        if (show)
                            listener.onMessageEventNotification(event, ((StoryCommentMessage) event).senderUserId, null);

                    } // else: ignore
                }
            }
        }, HANDLER_TIMEOUT);
    }

    @Override
    public void pushHeartNotification(HeartedMessage event, boolean playSounds, boolean vibrate, Listener listener) {
        // Uses the same cancel-then-post pattern, so a heart replaces any pending notification on
        // the shared handler.
        mHandler.removeCallbacksAndMessages(null);
        mHandler.postDelayed(new Runnable() {

            @Override
            public void run() {
                if (LifecycleManager.isApplicationInForeground()) {

                    if (playSounds)
                        SoundsUtil.playHeartSound(getAndroidContext());

                    // Heart vibration also depends on the ring volume: with vibrate true and ring
                    // volume 0 the device vibrates, but at any higher volume it does not.
                    if (vibrate) {
                        AudioManager am = (AudioManager) getAndroidContext().getSystemService(Context.AUDIO_SERVICE);
                        int VolRing = am.getStreamVolume(AudioManager.STREAM_RING);
                        if (VolRing == 0) {
                            SoundsUtil.vibrate(getAndroidContext());
                        }
                    }

                    // Only show if not in chatroom
                    boolean show = true;

                    // Hearts apply the direct-or-group rule and always pass their own group id,
                    // even when it is empty.
                    if (ViewUtil.isEmpty(event.groupId))
                        show = !listener.isChattingWithUser(event.senderUserId);
                    else
                        show = !listener.isChattingWithGroup(event.groupId);

                    if (show)
                        listener.onMessageEventNotification(event, event.senderUserId, event.groupId);
                }
            }
        }, HANDLER_TIMEOUT);
    }
}
