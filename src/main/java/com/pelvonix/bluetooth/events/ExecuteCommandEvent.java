/*
 * Holds a device string and a peripheral-mode flag, with no setters after construction. The
 * one-argument constructor sets the flag to false, and toString shows only the device string.
 */
package com.pelvonix.bluetooth.events;

public class ExecuteCommandEvent {

    private String mDevice;
    private boolean mIsPeripheralMode;

    /**
     * Same result as passing false as the second argument.
     */
    public ExecuteCommandEvent(String forWhichDevice) {
        this.mDevice = forWhichDevice;
        this.mIsPeripheralMode = false;
    }

    public ExecuteCommandEvent(String forWhichDevice, boolean isPeripheralMode) {
        this.mDevice = forWhichDevice;
        this.mIsPeripheralMode = isPeripheralMode;
    }

    public String getDevice() {
        return mDevice;
    }

    public boolean isPeripheralMode() {
        return mIsPeripheralMode;
    }

    @Override
    public String toString() {
        return "ExecuteCommandEvent: " + mDevice ;
    }

}
