/*
 * Base for group events that carry a group id, text, sender, message id and a timestamp; getIds
 * lazily turns the "m_rpl" string, a JSON array of ids, into a cached list.
 */
package com.pelvonix.android.jottmessenger.model.mqtt;

import android.text.TextUtils;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

public abstract class AbstractGroupMessage extends AbstractIdMessage {

	/**
	 * A server timestamp
	 */
	@SerializedName("w")
	public double timestamp;

	@SerializedName("g")
	public String groupId;

	@SerializedName("m")
	public String message;

	@SerializedName("n")
	public String senderName;

	@SerializedName("i")
	public String messageId;

	@SerializedName("f")
	public String senderUserId;

	@SerializedName("m_rpl")
	public String dataArray;

	private List<String> mUserId = null;

	/**
	 * The first call builds the list: a null or empty dataArray gives an empty list, and ["a","b"]
	 * gives [a, b]. On a JSONException the ids read so far are kept, and the cached list is never
	 * rebuilt, even if dataArray later changes.
	 */
	public List<String> getIds() {
		if (mUserId == null) {
			mUserId = new ArrayList<>();

			if (!TextUtils.isEmpty(dataArray)) {
				try {
					JSONArray array = new JSONArray(dataArray);

					for (int i = 0; i < array.length(); i++) {
						mUserId.add(array.getString(i));
					}

				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}

		return mUserId;
	}

}
