/*
 * Holds a list of message id strings; the single-id constructor builds a new one-element
 * ArrayList.
 */
package com.pelvonix.bluetooth.events.central;

import java.util.ArrayList;
import java.util.List;

public class MessageWriteFailedEvent {

    private List<String> mMessageIds;

    public MessageWriteFailedEvent(String messageId) {
        mMessageIds = new ArrayList<>();
        mMessageIds.add(messageId);
    }

    public MessageWriteFailedEvent(List<String> messageIds) {
        // The list is kept as passed, so later changes made by the caller show through
        // getMessageIds.
        mMessageIds = messageIds;
    }

    public List<String> getMessageIds() {
        return mMessageIds;
    }
}
