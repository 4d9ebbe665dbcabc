/*
 * Implementers report whether a suggestion is a Jott user (0) or a device contact (1).
 */
package com.pelvonix.android.jottmessenger.model;

public interface ContactSuggestionType
{
	public static final int SUGGESTION_TYPE_JOTT_USER = 0;
	public static final int SUGGESTION_TYPE_DEVICE_CONTACT = 1;

	public int getSuggestionType();
}
