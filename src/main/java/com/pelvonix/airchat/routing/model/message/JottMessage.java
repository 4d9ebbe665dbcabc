/*
 * Holds one chat message's sender id and first name, body, type, message id, blocking flag and
 * timestamp in single-letter fields whose names double as serialized keys, the same keys
 * MessageFactory writes into an AirChatMessage dictionary. It is filled by the all-argument
 * constructor, by the empty constructor plus setters, or by generateTextMessage. The timestamp
 * unit depends on the source: generateTextMessage stores milliseconds, MessageFactory's JSON
 * carries seconds that convertTimestampToMillis rescales, and toString reads it as milliseconds.
 */
package com.pelvonix.airchat.routing.model.message;

import java.io.Serializable;
import java.text.Format;
import java.text.SimpleDateFormat;
import java.util.Date;

public class JottMessage implements Serializable
{
    // The short field names are the keys of the serialized message
    private boolean b;
    private String f;
    private String n;
    private String m;
    private int t;
    private String u;
    private long w;

    public JottMessage(boolean mBlockingInfo,
            String mSenderId,
            String mSenderFirstName,
            String mBody,
            int mType,
            String msgId,
            long mTimestamp) {
        b = mBlockingInfo;
        f = mSenderId;
        n = mSenderFirstName;
        m = mBody;
        t = mType;
        u = msgId;
        w = mTimestamp;
    }

    /**
     * Leaves every field at its Java default (false, null or 0) until the setters fill it.
     */
    public JottMessage() { }

    public boolean getBlockingInfo() {
        return b;
    }

    public void setBlockingInfo(boolean mBlockingInfo) {
        b = mBlockingInfo;
    }

    public String getSenderId() {
        return f;
    }

    public void setSenderId(String mSenderId) {
        f = mSenderId;
    }

    public String getSenderFirstName() {
        return n;
    }
    public void setSenderFirstName(String mSenderFirstName) {
        n = mSenderFirstName;
    }

    public String getBody() {
        return m;
    }
    public void setBody(String mBody) {
        m = mBody;
    }

    public int getType() {
        return t;
    }
    public void setType(int mType) {
        t = mType;
    }

    public String getMsgId() {
        return u;
    }
    public void setMsgId(String mMsgId) {
        u = mMsgId;
    }

    public long getTimestamp() {
        return w;
    }
    public void setTimestamp(long mTimestamp) {
        w = mTimestamp;
    }

    /**
     * Multiplies in place, so 1700 seconds becomes 1700000 milliseconds; a second call would scale
     * the value again.
     */
    public void convertTimestampToMillis() {
        w *= 1000L;
    }

    @Override
    public String toString()
    {
        String result = "Blocking info: " + b + "\n";
        result += "Sender ID: " + f + "\n";
        result += "Sender first name: " + n + "\n";
        result += "Body: " + m + "\n";
        result += "Type: " + t + "\n";
        result += "AirChatMessage ID: " + u + "\n";
        // Date treats w as epoch milliseconds, so a seconds value not yet converted prints a time
        // close to 1970.
        Date date = new Date(w);
        Format sdf = new SimpleDateFormat("HH:mm:ss MM.dd.yyyy.");
        result += "Timestamp: " + sdf.format(date);

        return result;
    }

    public enum TextMessageType {
        TEXT
    }

    public static JottMessage generateTextMessage(String text,
            String originId,
            String firstName)
    {
        JottMessage message = new JottMessage();
        message.setBody(text);
        message.setSenderId(originId);
        message.setSenderFirstName(firstName);
        // Stores the enum ordinal, so TEXT is written as 0 and reordering TextMessageType would
        // change the stored value.
        message.setType(TextMessageType.TEXT.ordinal());
        message.setMsgId("dummy");

        // Timestamp in millis
        message.setTimestamp(System.currentTimeMillis());

        message.setBlockingInfo(false);
        return message;
    }
}
