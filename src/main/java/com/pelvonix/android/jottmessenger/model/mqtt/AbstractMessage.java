/*
 * Base of the MQTT messages. Each subclass returns its own type code, which is stored in the field
 * serialized as "t".
 */
package com.pelvonix.android.jottmessenger.model.mqtt;

import com.google.gson.ExclusionStrategy;
import com.google.gson.FieldAttributes;
import com.google.gson.annotations.SerializedName;
import com.pelvonix.android.jottmessenger.model.BaseMessage;

public abstract class AbstractMessage extends BaseMessage {
	@SerializedName("t")
	public int type;

	public String topic;

	public boolean airchat;

	public String dcid;

	/**
	 * Calls the subclass's getType before the subclass fields are set; this works because the
	 * getType methods shown return constants.
	 */
	public AbstractMessage() {
		type = getType();
	}

	public abstract int getType();

	/**
	 * Leaves out the fields the receiver adds itself (topic, airchat).
	 */
	public static class DefaultExclusionStrategy implements ExclusionStrategy {
		@Override
		public boolean shouldSkipField(FieldAttributes f) {
			// Skips only these two fields as declared here; a same-named field in a subclass is
			// still serialized.
			return f.getDeclaringClass() == AbstractMessage.class && (f.getName().equals("topic") || f.getName().equals("airchat"));
		}

		@Override
		public boolean shouldSkipClass(Class<?> clazz) {
			return false;
		}
	}
}
