/*
 * Checks user-entered phone numbers, emails, user names, full names and passwords, returning
 * either null or a localized alert string loaded through MiscUtil. isValid only tests
 * getValidationStatus for null, so both share one set of rules. Each type stops at its first
 * failing rule.
 */
package com.pelvonix.android.jottmessenger.util;

import android.util.Patterns;

import com.pelvonix.android.jottmessenger.R;

public class ValidationUtil {

    public enum Type {
        PHONE, EMAIL, USER_NAME, FULL_NAME, PASSWORD
    }

    public static boolean isValid(Type type, String value) {
        return getValidationStatus(type, value) == null;
    }

    /** null when the value is valid, else the alert text to show. */
    public static String getValidationStatus(Type type, String value) {
        switch (type) {
            case PHONE:
                // Only digits, whitespace, parentheses, plus, dot and hyphen are allowed, and
                // exactly 10 digits must remain: "(555) 123-4567" passes, while "+1 555 123 4567"
                // has 11 digits and fails.
                if (!value.matches("[\\d\\s()+.-]*") || getOnlyNumerics(value).length() != 10) {
                    return MiscUtil.loadString(R.string.validation_invalid_phone);
                }
                break;
            case EMAIL:
                if (!Patterns.EMAIL_ADDRESS.matcher(value).matches()) {
                    return MiscUtil.loadString(R.string.validation_invalid_email);
                }
                break;
            case USER_NAME:
                if (ViewUtil.isEmpty(value)) {
                    return MiscUtil.loadString(R.string.validation_empty_user_name);
                } else if (value.length() < 4 || value.length() > 20) {
                    return MiscUtil.loadString(R.string.validation_user_name_length);
                } else if (!value.matches("[A-Za-z0-9_.]+")) {
                    return MiscUtil.loadString(R.string.validation_user_name_chars);
                }
                break;
            case FULL_NAME:
                if (ViewUtil.isEmpty(value)) {
                    return MiscUtil.loadString(R.string.validation_empty_full_name);
                } else if (!value.matches("[\\p{L}'-]+( [\\p{L}'-]+)*")) {
                    return MiscUtil.loadString(R.string.validation_full_name_chars);
                }
                break;
            case PASSWORD:
                // Length comes first, so "abc" gets the length alert even though it also lacks a
                // non-letter.
                if (value.length() < 6) {
                    return MiscUtil.loadString(R.string.validation_password_length);
                } else if (!hasEnoughDiversity(value)) {
                    return MiscUtil.loadString(R.string.validation_password_diversity);
                }
                break;
        }
        return null;
    }

    public static String getOnlyNumerics(String value) {
        // Strips every non-digit: "(555) 123-4567" becomes "5551234567".
        return value.replaceAll("\\D", "");
    }

    /** At least one letter and one number or symbol. */
    public static boolean hasEnoughDiversity(String password) {
        // The second pattern accepts any non-letter, including a space: "abcdef" fails, while
        // "abcde1" and "abc de" pass.
        return password.matches(".*\\p{L}.*") && password.matches(".*[^\\p{L}].*");
    }
}
