package com.pelvonix.airchat.ble;

import com.pelvonix.airchat.util.AirChatLogger;

import java.util.Random;

/**
 * Encodes and decodes the user id carried over BLE. A 12-character id encodes to 16 characters: 2
 * inserted, 1 appended before reversal and 1 check character.
 */
public class BleUtility {

    public static final String TAG = BleUtility.class.getSimpleName();

    public static final int USER_ID_CHECK_LENGTH = 12;
    public static final int USER_ID_ADDITIONAL_CHARS_LENGTH = 4;

    private final Random mRandom;

    public BleUtility() {
        mRandom = new Random();
    }

    /**
     * Encode the user id according to the scheme:
     * Insert two random characters after the sixth character
     * Add random character to end
     * Reverse string
     * Append character determined by finding the preceding character of the third element of the
     * unencoded string
     *
     * @param userId String
     * @return encoded user id
     */
    public String encodeUserIdData(String userId) {
        // Precondition: userId needs at least 6 characters, or substring(6) throws. The check
        // character is the third character minus one, so 'c' gives 'b'.
        char thirdChar = userId.charAt(2);
        char checkChar = (char) (thirdChar - 1);

        String endString = userId.substring(6);

        String startString = userId.substring(0, 6);
        String fullString = startString + getRandomCharacter() + getRandomCharacter() + endString + getRandomCharacter();
        String reversedFullString = new StringBuffer(fullString).reverse().toString();

        return reversedFullString + checkChar;
    }

    /**
     * Decode the user id according to the scheme:
     * Reverse string
     * Take the first character as the check character
     * Remove the check character, the last character and the two random characters after the sixth character
     * If the check character is not equal to preceding character of third element, it is an error
     *
     * @param encodedUserId String
     * @return decoded user id
     */
    public String decodeUserIdData(String encodedUserId) {
        String decodedString;
        AirChatLogger.d(TAG, "Encoded userId string is: " + encodedUserId);
        // Below 16 characters is rejected. Longer input passes here but fails the length check
        // after the 4 extra characters are stripped, so only exactly 16 decodes.
        if (encodedUserId.length() < USER_ID_CHECK_LENGTH + USER_ID_ADDITIONAL_CHARS_LENGTH) {
            AirChatLogger.d(TAG, "UserId length is not correct.");
            decodedString = null;
        } else {
            // Reversing the whole string undoes the encoder's reversal, leaving the check
            // character first and the appended random character last.
            String unreversed = new StringBuffer(encodedUserId).reverse().toString();

            char checkCharacter = unreversed.charAt(0);
            String middle = unreversed.substring(1, unreversed.length() - 1);
            // Drops the two random characters the encoder inserted at indexes 6 and 7.
            String removedRandomChars = middle.substring(0, 6) + middle.substring(8);

            char thirdChar = removedRandomChars.charAt(2);
            char thirdCharPreceding = (char) (thirdChar - 1);
            // Both the check mismatch and the wrong length return null, so callers must handle
            // null.
            if (checkCharacter != thirdCharPreceding) {
                AirChatLogger.d(TAG, "checkCharacter is not equal to the preceding char of third element!");
                decodedString = null;
            } else if (removedRandomChars.length() != USER_ID_CHECK_LENGTH) {
                AirChatLogger.d(TAG, "Decoded string is not correct length!");
                decodedString = null;
            } else {
                decodedString = removedRandomChars;
                AirChatLogger.d(TAG, "Decoded userId string is: " + decodedString);
            }
        }

        return decodedString;
    }

    /**
     * Method to generate a random lowercase character
     *
     * @return a random lowercase character
     */
    private char getRandomCharacter() {
        // nextInt(26) gives 0 to 25, so the result is always 'a' to 'z'.
        return (char) (mRandom.nextInt(26) + 'a');
    }
}
