/*
 * Fields shared by messages that have a sender: text, sender name and id, message id, push token
 * and a sender-blocked flag, each under a one-letter key.
 */
package com.pelvonix.android.jottmessenger.model.mqtt;

import com.google.gson.annotations.SerializedName;

/**
 *
 * Server message data.
 *
 */
public abstract class AbstractBasicMessage extends AbstractIdMessage {
	@SerializedName("m")
	public String message;

	@SerializedName("n")
	public String senderName;

	@SerializedName("i")
	public String messageId;

	@SerializedName("p")
	public String pushToken;

	@SerializedName("b")
	public boolean isSenderBlocked;

	@SerializedName("f")
	public String senderUserId;
}
