/*
 * Type 29 message in which "m_rpl" is a JSON string array of ids and "aInfo" is a JSON array of
 * action objects. getIds and getPayload each parse their string on the first call and then return
 * the cached list. Each constructor call rebuilds the class-wide Gson instance, and getPayload
 * uses it to map each array element to a ChatReadyPayload.
 */
package com.pelvonix.android.jottmessenger.model.mqtt;

import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;
import com.google.gson.annotations.SerializedName;

import java.lang.reflect.Type;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

public class ChatReadyMessage extends AbstractBasicTimedMessage {
	private static Gson gson;

	@SerializedName("g")
	public String groupId;

	@SerializedName("aInfo")
	public String payload;

	@SerializedName("m_rpl")
	public String dataArray;

	public Integer disableChat;

	private List<ChatReadyPayload> mPayload = null;
	private List<String> mUserId = null;

	public ChatReadyMessage()
	{
		GsonBuilder gsonBuilder = new GsonBuilder();
		gsonBuilder.registerTypeAdapter(Double.class, new JsonSerializer<Double>()
		{
			@Override
			public JsonElement serialize(Double src, Type typeOfSrc, JsonSerializationContext context)
			{
				BigDecimal value = BigDecimal.valueOf(src);
				return new JsonPrimitive(value);
			}
		});
		gson = gsonBuilder.addSerializationExclusionStrategy(new DefaultExclusionStrategy())
				.disableHtmlEscaping().create();
	}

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


	/**
	 * The if without braces guards the whole try, so an empty payload gives an empty list. Each
	 * element's JSON text goes to Gson separately. After a JSONException, elements parsed before
	 * it stay in the list, and the list is never parsed again.
	 */
	public List<ChatReadyPayload> getPayload() {
		if (mPayload == null) {
			mPayload = new ArrayList<>();


			if (!TextUtils.isEmpty(payload))
			try {
				JSONArray array = new JSONArray(payload);

				for (int i = 0; i < array.length(); i++) {
					mPayload.add(gson.fromJson(array.get(i).toString(), ChatReadyPayload.class));
				}

			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		return mPayload;
	}

	@Override
	public String toString() {
		return String.format("[ChatReadyMessage][Topic: %s][Timestamp: %tc][Type: %d][From: %s - %s][Message: %s - %s]",
				topic, (long) (timestamp * 1000), type, senderUserId, senderName, messageId, message);
	}

	@Override
	public int getType() {
		return 29;
	}

}
