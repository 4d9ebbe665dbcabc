/*
 * Provides Bluetooth adapter access, API-level capability checks for the peripheral role and for
 * simultaneous central and peripheral roles, and conversion of UUIDs to bytes, including
 * extraction of service UUIDs from raw advertisement data. The capability checks read the adapter
 * that the constructor takes from BluetoothAdapter.getDefaultAdapter, which may be null on
 * hardware without Bluetooth.
 */
package com.pelvonix.bluetooth.utils;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothAdapter;
import android.os.Build;
import android.os.ParcelUuid;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * Helper class with support methods.
 */

public class BleHelper {

    private static final String TAG = BleHelper.class.getSimpleName();

    public final static int SDK_VERSION_KITKAT = 19;
    public final static int SDK_VERSION_LOLLIPOP = 21;
    public final static int SDK_VERSION_MARSHMALLOW = 23;
    public static final int CURRENT_API_VERSION = Build.VERSION.SDK_INT;
    private static BleHelper mInstance = null;

    private BluetoothAdapter mBluetoothAdapter;

    private BleHelper() {
        mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        // A null adapter is kept, and the capability and isEnabled checks then report false.
        if (mBluetoothAdapter == null) {

            BleLogger.e(TAG, "Cannot obtain Bluetooth adapter.");
        }
    }

    public static BleHelper getInstance() {
        return mInstance == null ? new BleHelper() : mInstance;
    }

    /**
     * Peripheral role needs API 21 or later and an adapter that can run multiple advertisements.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public boolean isPeripheralModeSupported() {
        if (CURRENT_API_VERSION >= Build.VERSION_CODES.LOLLIPOP)
            return mBluetoothAdapter != null && mBluetoothAdapter.isMultipleAdvertisementSupported();
        else
            return false;
    }

    public boolean isSimultaneousModeSupported() {
        // Simultaneous roles additionally require API 23.
        return isPeripheralModeSupported() && isApiVersion(Build.VERSION_CODES.M);
    }

    public boolean isApiVersion(int version) {
        if (CURRENT_API_VERSION >= version)
            return true;
        else
            return false;
    }

    /**
     * ByteBuffer defaults to big-endian, so the 16 bytes hold the most significant half followed
     * by the least significant half, in the UUID's written order.
     */
    public byte[] getIdAsByte(java.util.UUID uuid) {
        ByteBuffer bb = ByteBuffer.wrap(new byte[16]);
        bb.putLong(uuid.getMostSignificantBits());
        bb.putLong(uuid.getLeastSignificantBits());
        return bb.array();
    }

    /**
     * Bluetooth Base UUID template in which a 16-bit UUID fills the first eight hex digits; for
     * example, 0x180F gives 0000180f-0000-1000-8000-00805f9b34fb, and a negative short is
     * formatted as its unsigned value.
     */
    private static final String UUID_FORMAT = "%08x-0000-1000-8000-00805f9b34fb";

    public BluetoothAdapter getBluetoothAdapter() {
        return mBluetoothAdapter;
    }

    public boolean isEnabled() {
        return (mBluetoothAdapter != null && mBluetoothAdapter.isEnabled());
    }

    /**
     * Walks advertisement structures laid out as length, type and data, where length counts the
     * type byte plus the data; parsing stops at a zero length or at a length longer than what
     * remains, and returns what was found so far.
     */
    public List<ParcelUuid> parseUuIds(final byte[] advertisedData) {
        List<ParcelUuid> uuIds = new ArrayList<ParcelUuid>();

        ByteBuffer buffer = ByteBuffer.wrap(advertisedData).order(ByteOrder.LITTLE_ENDIAN);
        while (buffer.remaining() > 2) {
            int length = buffer.get() & 0xFF;
            if (length == 0) break;
            if (length > buffer.remaining()) break;

            byte type = buffer.get();
            switch (type) {
                case 0x02: // Partial list of 16-bit UUIDs
                case 0x03: // Complete list of 16-bit UUIDs
                    // length starts one above the data size, so a structure of length 5 yields two
                    // UUIDs (5, then 3, then 1), and the leftover 1 stands for the type byte.
                    while (length >= 2 && buffer.remaining() >= 2) {
                        uuIds.add(new ParcelUuid(UUID.fromString(String.format(
                                UUID_FORMAT, buffer.getShort()))));
                        length -= 2;
                    }
                    break;

                case 0x06: // Partial list of 128-bit UUIDs
                case 0x07: // Complete list of 128-bit UUIDs
                    while (length >= 16 && buffer.remaining() >= 16) {
                        // Advertisement data is little-endian, so the low half comes first, and
                        // each getLong reverses its eight bytes.
                        long lsb = buffer.getLong();
                        long msb = buffer.getLong();
                        uuIds.add(new ParcelUuid(new UUID(msb, lsb)));
                        length -= 16;
                    }
                    break;
                default:
                    // Skips only the data bytes, since the type byte was already read.
                    buffer.position(buffer.position() + length - 1);
                    break;
            }
        }
        return uuIds;
    }
}
