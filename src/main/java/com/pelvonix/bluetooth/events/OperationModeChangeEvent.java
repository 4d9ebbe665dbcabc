/*
 * Wraps one of the two BleOperationMode constants for read-only access; toString prints the
 * constant's name after a fixed label.
 */
package com.pelvonix.bluetooth.events;

public class OperationModeChangeEvent {

    private BleOperationMode mMode;

    public OperationModeChangeEvent(BleOperationMode mode) {
        mMode = mode;
    }

    public BleOperationMode getOperationMode(){
        return  mMode;
    }
    @Override
    public String toString() {
        return "BleOperationMode: " + mMode ;
    }

    public enum BleOperationMode{
        LOW_LATENCY, LOW_POWER
    }

}
