/*
 * Reports an int progress for the message with the given GUID. As a BaseMessage subclass it fits
 * wherever one is accepted, and toString shows only the progress.
 */
package com.pelvonix.android.jottmessenger.eventbus.event;

import com.pelvonix.android.jottmessenger.model.BaseMessage;

public class CompressionUploadEvent extends BaseMessage {

    public CompressionUploadEvent(int progress, String messageGUID) {
        this.progress = progress;
        this.messageGUID = messageGUID;
    }

    @Override
    public String toString() {
        return "[CompressionUploadEvent Event][duration - " +
                progress + "]";
    }

    public int progress;
    public String messageGUID;

}
