/*
 * Each constant's wire value equals its ordinal, so AirChatMessage's ordinal-based getType and
 * typeValue-based setType agree.
 */
package com.pelvonix.airchat.routing.model.message;

public enum MessageType
{
    MESSAGE(0),
    RECEIVED(1),
    CONNECTIONS(2),
    FAILED(3),
    INFO_REQUEST(4),
    INFO_RESPONSE(5);

    private final int typeValue;

    MessageType(int typeValue) {
        this.typeValue = typeValue;
    }

    public int getTypeValue() {
        return typeValue;
    }
}
