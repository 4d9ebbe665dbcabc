package com.pelvonix.airchat.ble;

import com.pelvonix.airchat.util.AirChatLogger;
import com.pelvonix.bluetooth.utils.BleLogger;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.CharBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.security.InvalidAlgorithmParameterException;

/**
 * BleMessage is class that represents <b>message container</b> that is processed by BLE module.
 * It represents serialized strings and also serializes everything back into array of bytes, that
 * BLE protocol can understand.
 */

public class BleMessage {

    public static String MESSAGE_CHARSET = "UTF-8";
    private static final String TAG = BleMessage.class.getSimpleName();
    /**
     * mData gets BUFFER_SIZE + 8 bytes, so the largest message fits exactly with its header: 2048
     * + 8 = 2056.
     */
    private static final int BUFFER_SIZE = 2048; //max data that BleMessage can contain.

    private int mMessageSize; // real message size.
    private int mMessageAttachmentSize; // size of any attached file that is supposed to come after message.

    private boolean mIsCompletelyReceived;

    private int mReceivedSize;

    private ByteBuffer mData;

    /**
     * BleMessage constructor just extracts basic and fixed 8 bytes - sizes that will be
     * used later in message forming and returns BleMessage.
     *
     * @param data first chunk of actual message, starting with the 8 size bytes.
     */
    public BleMessage(byte[] data) throws InvalidAlgorithmParameterException {

        /// we have 8 bytes that must be serialized into integers.
        ByteBuffer temp = ByteBuffer.wrap(data);
        temp.order(ByteOrder.LITTLE_ENDIAN);
        mMessageSize = temp.getInt();
        BleLogger.d(TAG, "MessageSize = " + mMessageSize);
        if (mMessageSize < 0) {
            throw new InvalidAlgorithmParameterException("AirChatMessage size < 0: " + mMessageSize);
        }
        mMessageAttachmentSize = temp.getInt();
        BleLogger.d(TAG, "MessageAttachmentSize = " + mMessageAttachmentSize);
        mData = ByteBuffer.allocate(BUFFER_SIZE + 8);
        mData.order(ByteOrder.LITTLE_ENDIAN);

        mData.put(data);

        BleLogger.d(TAG, "Data length = " + data.length);
        BleLogger.d(TAG, "String Data = " + new String(data));


        // A declared size of 12 or less counts as complete from the first chunk, whatever that
        // chunk's length. Above 12, the first chunk's payload is compared with the size. Size 300
        // with a 20-byte chunk gives 12 received, and more chunks are expected.
        if (mMessageSize > 12) {
            mReceivedSize = data.length - 8;

            if (mReceivedSize == mMessageSize) {
                mIsCompletelyReceived = true;
            } else {
                mIsCompletelyReceived = false;
            }
        } else {
            mReceivedSize = mMessageSize;
            mIsCompletelyReceived = true;
        }

        // This check runs after the fields are set, but the throw means the caller never stores or
        // uses this message.
        if (mMessageSize > BUFFER_SIZE) {
            throw new InvalidAlgorithmParameterException("AirChatMessage size > BUFFER_SIZE: "
                    + mMessageSize + " > " + BUFFER_SIZE);
        }
        AirChatLogger.d(TAG, "Constructor called, current data length: " + mData.capacity());
        AirChatLogger.d(TAG, "AirChatMessage size: " + mMessageSize);
        AirChatLogger.d(TAG, "Attachment size: " + mMessageAttachmentSize);
    }

    /**
     * nextChunk is used when we are receiving message in chunks.
     * First chunk in constructor, other chunks in this method.
     *
     * @param data Byte array with next data of message.
     * @return true if the chunk was added, false if the message was already completely received.
     * @throws MessageChunkingException if the received size exceeds the message size.
     */
    public boolean nextChunk(byte[] data) throws MessageChunkingException {
        if (isCompletelyReceived()) {
            return false;
        }
        AirChatLogger.d(TAG, "nextChunk Constructor called, current data length: " + mData.capacity());
        AirChatLogger.d(TAG, "nextChunk AirChatMessage size: " + mMessageSize);
        AirChatLogger.d(TAG, "nextChunk AirChatMessage received size: " + mReceivedSize);
        AirChatLogger.d(TAG, "nextChunk Attachment size: " + mMessageAttachmentSize);
        AirChatLogger.d(TAG, "nextChunk new Data size: " + data.length);
        AirChatLogger.d(TAG, "nextChunk new Data String: " + new String(data));
        // The total is raised before the check, so a chunk that overshoots throws without its
        // bytes being stored.
        mReceivedSize = mReceivedSize + data.length;

        if (mReceivedSize == mMessageSize) {
            mIsCompletelyReceived = true;
        } else if (mReceivedSize > mMessageSize) {
            throw new MessageChunkingException("Received chunk size is not correct."
                    + data.length + " receivedSize:" + mReceivedSize + " messageSize:" + mMessageSize);
        } else {
            mIsCompletelyReceived = false;
        }
        // This put cannot overflow: the check above and the constructor's 2048 cap keep header
        // plus payload within the 2056-byte buffer.
        mData.put(data);
        AirChatLogger.d(TAG, "Next chunk called, chunk length: " + data.length + " ReceivedSize: " + mReceivedSize +
                " Expected m. size: " + mMessageSize + " Is it completed? " + isCompletelyReceived());
        return true;
    }

    /**
     * isCompletelyReceived is used to check if we can try to process {@link #getMessage()}
     *
     * @return true if message argument is ready to be used.
     */
    public boolean isCompletelyReceived() {
        return mIsCompletelyReceived;
    }

    /**
     * getMessage returns actual message that contained in this transmision.
     * Message is serialized to string using MESSAGE_CHARSET charset.
     *
     * @return actual message from this transmission, or null in case of error.
     */
    public String getMessage() {
        String result = null;

        // Reads exactly mMessageSize bytes from offset 8, so repeated calls give the same result.
        // Returns null while the message is incomplete or when the bytes are not valid UTF-8.
        if (mIsCompletelyReceived) {
            Charset charset = Charset.forName(MESSAGE_CHARSET);
            CharsetDecoder charsetDecoder = charset.newDecoder();
            CharBuffer charBuffer = null;
            try {
                // Calling position through Buffer links to the method on Buffer itself, which
                // older runtimes have even where ByteBuffer does not override it.
                byte[] data = new byte[mMessageSize];
                ((Buffer) mData).position(8);
                mData.get(data);
                ByteBuffer byteBuffer = ByteBuffer.wrap(data);
                charBuffer = charsetDecoder.decode(byteBuffer);
            } catch (CharacterCodingException e) {
                e.printStackTrace();
            }
            if (charBuffer != null) {
                result = charBuffer.toString();
            }
        }
        return result;
    }

    public static class MessageChunkingException extends Exception {

        /**
         * BleMessage exception
         *
         * @param detailMessage error message.
         */
        public MessageChunkingException(String detailMessage) {
            super(detailMessage);
        }
    }
}
