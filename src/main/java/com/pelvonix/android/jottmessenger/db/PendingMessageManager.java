/*
 * Persists work that could not be done while offline as PendingMessage rows and replays it after
 * MQTT reconnects. Unsent publishes arrive as MQTTMessageNotSentEvent and are upserted by uid;
 * contact, block, suggestion and picture changes are queued by the public methods, which cancel or
 * replace earlier rows for the same target. On MQTTConnectedEvent a snapshot of retryable rows is
 * drained one item at a time: executeNext starts an item, its completion calls executed, which
 * deletes the row on success and calls executeNext again. mExecuting and mQueue hold the state of
 * that chain.
 */
package com.pelvonix.android.jottmessenger.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.android.volley.VolleyError;
import com.ixsatro.android.commonlibrary.networks.listeners.JLResponseManagerListener;
import com.pelvonix.android.jottmessenger.application.Application;
import com.pelvonix.android.jottmessenger.application.DependencyProvider;
import com.pelvonix.android.jottmessenger.controllers.JottContextWrapper;
import com.pelvonix.android.jottmessenger.controllers.ManagerFactory;
import com.pelvonix.android.jottmessenger.controllers.NetworkCallManager;
import com.pelvonix.android.jottmessenger.eventbus.event.MQTTConnectedEvent;
import com.pelvonix.android.jottmessenger.eventbus.event.MQTTMessageNotSentEvent;
import com.pelvonix.android.jottmessenger.model.PendingMessage;
import com.pelvonix.android.jottmessenger.model.response.SimpleStatusResponse;
import com.pelvonix.android.jottmessenger.task.SendTrackingDataTask;
import com.pelvonix.android.jottmessenger.task.UploadMediaPendingTask;

import de.greenrobot.event.EventBus;

import java.io.File;
import java.util.List;

import org.droidparts.persist.sql.EntityManager;
import org.droidparts.persist.sql.stmt.Is;
import org.droidparts.persist.sql.stmt.Where;

public class PendingMessageManager extends EntityManager<PendingMessage> {

    private static PendingMessageManager instance;
    /**
     * True from the connect handler until the queue empties; a reconnect meanwhile is ignored, so
     * only one drain runs at a time.
     */
    private boolean mExecuting;
    /**
     * Snapshot taken at connect time; rows created later wait for the next connect.
     */
    private List<PendingMessage> mQueue;

    private PendingMessageManager(Context context) {
        super(PendingMessage.class, context);
        // Registered at priority 3; greenrobot EventBus calls higher priorities first among
        // subscribers of the same event and thread mode.
        EventBus.getDefault().register(this, 3);
        instance = this;
    }

    public static PendingMessageManager getInstance() {
        return getInstance(Application.getAppContext());
    }

    /**
     * The context is used only when the instance is first built; later calls return the existing
     * instance whatever they pass.
     */
    public static PendingMessageManager getInstance(Context context) {
        if (instance == null) {
            instance = new PendingMessageManager(context);
        }
        return instance;
    }

    public void onEvent(MQTTMessageNotSentEvent event) {
        // Events of type 5 are not persisted.
        if (event.type == 5) {
            return;
        }
        PendingMessage message = new PendingMessage(event);
        // The uid is the key of the upsert, so an event without one is dropped.
        if (message.uid != null) {
            PendingMessage pm = this.readFirst(this.select().columns().where("uid", Is.EQUAL, message.uid));
            if (pm == null) {
                this.create(message);
            } else {
                // Taking the old id makes update overwrite that row instead of adding a second row
                // for the same uid.
                message.id = pm.id;
                this.update(message);
            }
        }
    }

    /**
     * Connected again: what could not be sent goes out, the oldest first, each tried once per connection and at most
     * three times; one that fails does not hold up the others. A message is published again; a contact, block or
     * ignored suggestion goes to the server; a photo or video whose upload failed, or a profile or cover picture, is
     * uploaded (a photo or video then sent). Then the AirChat delivery statistics go to the server, a hundred at a time.
     */
    public void onEvent(MQTTConnectedEvent event) {
        if (!mExecuting) {
            mExecuting = true;
            // A row that has been tried three times stays in the table but is never picked again.
            mQueue = this.readAll(this.select().columns().where("tries", Is.LESS, 3).orderBy("timestamp", true));
            executeNext();
        }
    }

    /**
     * Each step takes the head of the queue and records the attempt before starting it, so an
     * attempt that never completes still uses up a try. The chain continues only through executed,
     * called directly or from a network or upload callback, so one item is in flight at a time.
     */
    private void executeNext() {
        if (mQueue.isEmpty()) {
            // Cleared before tracking data starts, so a reconnect during that upload can begin a
            // new drain.
            mExecuting = false;
            sendTrackingData();
            return;
        }
        final PendingMessage pendingMessage = mQueue.remove(0);
        incrementTries(pendingMessage);
        NetworkCallManager networkCallManager = ManagerFactory.getSharedContext().getNetworkCallManager();
        // An MQTT payload is checked before the type; the publish counts as success at once, so
        // the row is deleted without waiting for any acknowledgement.
        if (pendingMessage.mqttMessage != null) {
            ManagerFactory.getSharedContext().getHydraManager().publish(pendingMessage.topic, pendingMessage.type, pendingMessage.mqttMessage, 1, false, null);
            executed(pendingMessage, true);
        } else if (pendingMessage.type == PendingMessage.TYPE_CONTACT && pendingMessage.toDo) {
            networkCallManager.addContact(pendingMessage.uid, executedListener(pendingMessage));
        } else if (pendingMessage.type == PendingMessage.TYPE_CONTACT) {
            networkCallManager.removeContact(pendingMessage.uid, executedListener(pendingMessage));
        } else if (pendingMessage.type == PendingMessage.TYPE_BLOCK_USER) {
            networkCallManager.blockUser(pendingMessage.uid, pendingMessage.toDo, executedListener(pendingMessage));
        } else if (pendingMessage.type == PendingMessage.TYPE_SUGGESTIONS) {
            networkCallManager.ignoreSuggestion(pendingMessage.uid, executedListener(pendingMessage));
        } else if (pendingMessage.image != null) {
            String url = "chat/imageUpload";
            String fileKey = "chat";
            if (pendingMessage.type == 18) {
                url = "chat/videoUpload";
            } else if (pendingMessage.type == PendingMessage.TYPE_CHANGE_PROF_PIC) {
                url = "user/profileUpload";
                fileKey = "profile";
            } else if (pendingMessage.type == PendingMessage.TYPE_CHANGE_COVER_PIC) {
                url = "user/coverUpload";
                fileKey = "cover";
            }
            new UploadMediaPendingTask(url, new File(pendingMessage.image), fileKey, MessageManager.getInstance().getMessageByGuid(pendingMessage.uid),
                    pendingMessage.topic, pendingMessage.expiry, pendingMessage.userPushToken, new UploadMediaPendingTask.Listener() {
                @Override
                public void pendingTaskCompleted(boolean success) {
                    executed(pendingMessage, success);
                }
            }).execute();
        } else {
            // A row matching no branch counts as a failure, so it stays until its tries run out.
            // Example: tries goes 0, 1, 2, 3 over three connects, then the snapshot filter skips
            // it.
            executed(pendingMessage, false);
        }
    }

    /**
     * Any response that parses counts as success, whatever status it carries; only a Volley error
     * keeps the row.
     */
    private JLResponseManagerListener<SimpleStatusResponse> executedListener(final PendingMessage pendingMessage) {
        return new JLResponseManagerListener<SimpleStatusResponse>() {
            @Override
            public void onResponse(SimpleStatusResponse response) {
                executed(pendingMessage, true);
            }

            @Override
            public void onErrorResponse(VolleyError error) {
                executed(pendingMessage, false);
            }

            @Override
            public SimpleStatusResponse parseResponse(String response) {
                return JottContextWrapper.readValue(response, SimpleStatusResponse.class);
            }
        };
    }

    /**
     * On failure the row stays with its raised tries; either way the chain moves on, so one
     * failing item does not stop the rest.
     */
    private void executed(PendingMessage pendingMessage, boolean success) {
        if (success) {
            this.delete(pendingMessage.id);
        }
        executeNext();
    }

    /**
     * Each completion starts another SendTrackingDataTask; this method has no stop condition of
     * its own, so the loop ends only when the task stops calling doneSendingTrackingInfo.
     */
    private void sendTrackingData() {
        new SendTrackingDataTask(new SendTrackingDataTask.Listener() {
            @Override
            public void doneSendingTrackingInfo() {
                sendTrackingData();
            }
        }).execute();
    }

    /**
     * Saved at once, so the count survives a restart between attempts.
     */
    public void incrementTries(PendingMessage pendingMessage) {
        pendingMessage.tries++;
        this.update(pendingMessage);
    }

    /**
     * A queued remove for the same user cancels against this add and both disappear; otherwise an
     * add row is created unless one exists. Example: removeContact(u) then addContact(u) leaves no
     * row, and two addContact(u) calls leave one.
     */
    public void addContact(String contactUserId) {
        Where removeContactExists = new Where("type", Is.EQUAL, -2).and("uid", Is.EQUAL, contactUserId).and("to_do", Is.EQUAL, false);
        PendingMessage removeContactMessage = this.readFirst(this.select().columns().where(removeContactExists));
        if (removeContactMessage != null) {
            this.delete(removeContactMessage.id);
        } else {
            Where addContactExists = new Where("type", Is.EQUAL, -2).and("uid", Is.EQUAL, contactUserId).and("to_do", Is.EQUAL, true);
            PendingMessage addContactMessage = this.readFirst(this.select().columns().where(addContactExists));
            if (addContactMessage == null) {
                PendingMessage pendingMessage = new PendingMessage(-2, contactUserId, true);
                this.create(pendingMessage);
            }
        }
    }

    /**
     * Mirror of addContact: a queued add is cancelled, else at most one remove row is kept.
     */
    public void removeContact(String contactUserId) {
        Where addContactExists = new Where("type", Is.EQUAL, -2).and("uid", Is.EQUAL, contactUserId).and("to_do", Is.EQUAL, true);
        PendingMessage addContactMessage = this.readFirst(this.select().columns().where(addContactExists));
        if (addContactMessage != null) {
            this.delete(addContactMessage.id);
        } else {
            Where removeContactExists = new Where("type", Is.EQUAL, -2).and("uid", Is.EQUAL, contactUserId).and("to_do", Is.EQUAL, false);
            PendingMessage removeContactMessage = this.readFirst(this.select().columns().where(removeContactExists));
            if (removeContactMessage == null) {
                PendingMessage pendingMessage = new PendingMessage(-2, contactUserId, false);
                this.create(pendingMessage);
            }
        }
    }

    /**
     * Same cancel-or-create rule as addContact, for type -3 rows with to_do true.
     */
    public void blockUser(String contactUserId) {
        Where unblockContactExists = new Where("type", Is.EQUAL, -3).and("uid", Is.EQUAL, contactUserId).and("to_do", Is.EQUAL, false);
        PendingMessage unblockContactMessage = this.readFirst(this.select().columns().where(unblockContactExists));
        if (unblockContactMessage != null) {
            this.delete(unblockContactMessage.id);
        } else {
            Where blockContactExists = new Where("type", Is.EQUAL, -3).and("uid", Is.EQUAL, contactUserId).and("to_do", Is.EQUAL, true);
            PendingMessage blockContactMessage = this.readFirst(this.select().columns().where(blockContactExists));
            if (blockContactMessage == null) {
                PendingMessage pendingMessage = new PendingMessage(-3, contactUserId, true);
                this.create(pendingMessage);
            }
        }
    }

    /**
     * Cancels a queued block, else queues a single unblock.
     */
    public void unblockUser(String contactUserId) {
        Where blockContactExists = new Where("type", Is.EQUAL, -3).and("uid", Is.EQUAL, contactUserId).and("to_do", Is.EQUAL, true);
        PendingMessage blockContactMessage = this.readFirst(this.select().columns().where(blockContactExists));
        if (blockContactMessage != null) {
            this.delete(blockContactMessage.id);
        } else {
            Where unblockContactExists = new Where("type", Is.EQUAL, -3).and("uid", Is.EQUAL, contactUserId).and("to_do", Is.EQUAL, false);
            PendingMessage unblockContactMessage = this.readFirst(this.select().columns().where(unblockContactExists));
            if (unblockContactMessage == null) {
                PendingMessage pendingMessage = new PendingMessage(-3, contactUserId, false);
                this.create(pendingMessage);
            }
        }
    }

    /**
     * At most one ignore row per user; a repeated call changes nothing.
     */
    public void ignoreSuggestion(String contactUserId) {
        Where ignoreSuggestionExists = new Where("type", Is.EQUAL, -4).and("uid", Is.EQUAL, contactUserId);
        PendingMessage ignoreSuggestionMessage = this.readFirst(this.select().columns().where(ignoreSuggestionExists));
        if (ignoreSuggestionMessage == null) {
            PendingMessage pendingMessage = new PendingMessage(-4, contactUserId, false);
            this.create(pendingMessage);
        }
    }

    /**
     * Only the latest cover picture waits: a queued one is deleted before the new path is stored.
     */
    public void updateCoverPic(String imagePath) {
        Where updateCoverPicExists = new Where("type", Is.EQUAL, -7);
        PendingMessage existingMessage = this.readFirst(this.select().columns().where(updateCoverPicExists));
        if (existingMessage != null) {
            this.delete(existingMessage.id);
        }
        PendingMessage pendingMessage = new PendingMessage(-7, imagePath, true);
        this.create(pendingMessage);
    }

    /**
     * Same replace rule as updateCoverPic, for type -6.
     */
    public void updateProfilePic(String imagePath) {
        Where updateProfPicExists = new Where("type", Is.EQUAL, -6);
        PendingMessage existingMessage = this.readFirst(this.select().columns().where(updateProfPicExists));
        if (existingMessage != null) {
            this.delete(existingMessage.id);
        }
        PendingMessage pendingMessage = new PendingMessage(-6, imagePath, true);
        this.create(pendingMessage);
    }

    public PendingMessage getUpdateProfilePicPendingMessage() {
        return this.readFirst(this.select().columns().where("type", Is.EQUAL,-6));
    }

    public PendingMessage getUpdateCoverPicPendingMessage() {
        return this.readFirst(this.select().columns().where("type", Is.EQUAL,-7));
    }

    /**
     * Same filter and order as the drain snapshot: the oldest row with tries below 3, or null.
     */
    public PendingMessage getPendingMessageToBeExecuted() {
        return this.readFirst(this.select().columns().where("tries", Is.LESS, 3).orderBy("timestamp", true));
    }

    /**
     * Counts every row, including those already out of tries.
     */
    public int getNumberOfPendingMessages() {
        return this.select().columns().count();
    }

    /**
     * Rewrites the user ID in both columns that can hold it, in two separate updates; only rows
     * equal to oldUserId change.
     */
    public void updateUserId(String oldUserId, String newUserId) {
        ContentValues cv = new ContentValues();
        cv.put("receiver_user_id", newUserId);
        this.update().where("receiver_user_id", Is.EQUAL, oldUserId).setValues(cv).execute();

        cv = new ContentValues();
        cv.put("uid", newUserId);
        this.update().where("uid", Is.EQUAL, oldUserId).setValues(cv).execute();
    }

    /**
     * Same shared database as MessageDetailsManager.
     */
    @Override
    protected SQLiteDatabase getDB() {
        return DependencyProvider.getInstance().getDB();
    }
}
