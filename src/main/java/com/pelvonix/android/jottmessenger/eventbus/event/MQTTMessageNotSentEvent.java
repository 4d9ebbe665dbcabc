/*
 * Records a message, its topic and an int type, and extends BaseMessage. The constructor stamps
 * timestamp with TimeUtil.getCurrentGMTTime(), so the value marks when the event was built.
 */
package com.pelvonix.android.jottmessenger.eventbus.event;

import com.pelvonix.android.jottmessenger.model.BaseMessage;
import com.pelvonix.android.jottmessenger.util.TimeUtil;

public class MQTTMessageNotSentEvent extends BaseMessage {

    public MQTTMessageNotSentEvent(int type, String message, String topic) {
        this.type = type;
        this.message = message;
        this.topic = topic;
        timestamp = TimeUtil.getCurrentGMTTime();
    }

    public int type;
    public String message;
    public String topic;
    public Long timestamp;

}
