package com.pelvonix.android.jottmessenger.model;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.pelvonix.android.jottmessenger.eventbus.event.MQTTMessageNotSentEvent;
import com.pelvonix.android.jottmessenger.model.mqtt.IdMessage;
import com.pelvonix.android.jottmessenger.util.TimeUtil;

import java.io.Serializable;

import org.droidparts.annotation.sql.Column;
import org.droidparts.annotation.sql.Table;
import org.droidparts.model.Entity;
import org.droidparts.util.L;

@Table(name = "pending_message")
public class PendingMessage extends Entity implements Serializable {

    /**
     * Negative codes mark local tasks; non-negative types carry an MQTT JSON payload whose guid
     * becomes uid.
     */
    public static final int TYPE_CONTACT = -2;
    public static final int TYPE_BLOCK_USER = -3;
    public static final int TYPE_SUGGESTIONS = -4;
    public static final int TYPE_VERIFY_USER = -5;
    public static final int TYPE_CHANGE_PROF_PIC = -6;
    public static final int TYPE_CHANGE_COVER_PIC = -7;

    @Column(name = "uid", nullable = true)
    public String uid;

    @Column(name = "mqtt_message", nullable = true)
    public String mqttMessage;

    @Column(name = "topic", nullable = true)
    public String topic;

    @Column(name = "push_token", nullable = true)
    public String userPushToken;

    @Column(name = "receiver_user_id", nullable = true)
    public String recieverUserId;

    @Column(name = "image", nullable = true)
    public String image;

    @Column(name = "timestamp")
    public long timestamp;

    @Column(name = "type")
    public int type;

    @Column(name = "expiry")
    public int expiry = 0;

    @Column(name = "to_do")
    public boolean toDo = false;

    @Column(name = "tries")
    public int tries = 0;


    /**
     * Has no Column annotation, so it is not persisted; each instance builds its own Gson.
     */
    private Gson gson = new GsonBuilder().disableHtmlEscaping().create();

    public PendingMessage() {
    }

    public PendingMessage(MQTTMessageNotSentEvent event) {
        // Calling this() runs the field initializers, so gson exists before fromJson below.
        this();
        this.mqttMessage = event.message;
        this.type = event.type;
        this.topic = event.topic;
        // A null event timestamp falls back to the current GMT time.
        if (event.timestamp == null) {
            this.timestamp = TimeUtil.getCurrentGMTTime();
        } else {
            this.timestamp = event.timestamp;
        }

        if (this.type >= 0) { //negative types are local tasks without an MQTT JSON payload
            L.i("event.message = " + event.message);
            // Reads only messageGuid from the payload; text that is not valid JSON makes Gson
            // throw here.
            IdMessage idMsg = gson.fromJson(event.message, IdMessage.class);
            this.uid = idMsg.messageGuid;
        }

    }

    /**
     * Fills the columns for a message to one receiver directly; mqttMessage stays null and the
     * timestamp is now.
     */
    public PendingMessage(int type, String uid, String image, String recieverUserId, String topic, int expiry, String pushToken) {
        this();
        this.uid = uid;
        this.type = type;
        this.image = image;
        this.recieverUserId = recieverUserId;
        this.topic = topic;
        this.timestamp = TimeUtil.getCurrentGMTTime();
        this.expiry = expiry;
        this.userPushToken = pushToken;
    }

    public PendingMessage(int type, String uid, boolean toDoFriend) {
        this();
        this.type = type;
        this.timestamp = TimeUtil.getCurrentGMTTime();
        switch (type) {
            case TYPE_CONTACT:
            case TYPE_BLOCK_USER:
            case TYPE_SUGGESTIONS:
                this.toDo = toDoFriend;
                this.uid = uid;
                break;
            case TYPE_CHANGE_COVER_PIC:
                //fall through
            case TYPE_CHANGE_PROF_PIC:
                this.image = uid; //for picture changes the data is the image
                break;
        }
    }


    @Override
    public String toString() {
        String retVal = "PM[TYPE:" + this.type + ", TIMESTAMP:" + this.timestamp;
        if (this.uid != null) {
            retVal += ", UID:" + this.uid;
        }

        if (this.mqttMessage != null) {
            retVal += ", MQTT:(" + this.mqttMessage + ")";
        }
        if (this.image != null) {
            retVal += ", IMAGE:" + this.image;
        }

        retVal += ", TODO:" + ((this.toDo) ? "TRUE" : "FALSE") + "]";

        return retVal;
    }
}
