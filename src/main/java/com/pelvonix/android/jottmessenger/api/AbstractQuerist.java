/*
 * Static entry points that forward requests to the shared network call manager. Each wraps the
 * caller's Callback in a listener that parses the raw response into the expected class. Success
 * goes to onSuccess, and a Volley error goes to onFailure as an ErrorMessageResponse.
 * pictureUpload instead runs through Querist and returns the raw HTTP response directly.
 */
package com.pelvonix.android.jottmessenger.api;

import com.android.volley.VolleyError;
import com.pelvonix.android.jottmessenger.api.callback.Callback;
import com.pelvonix.android.jottmessenger.controllers.JottContextWrapper;
import com.pelvonix.android.jottmessenger.controllers.ManagerFactory;
import com.pelvonix.android.jottmessenger.model.request.UpdateSchoolDirectoryRequest;
import com.pelvonix.android.jottmessenger.model.request.UserUpdateRequest;
import com.pelvonix.android.jottmessenger.model.response.ErrorMessageResponse;
import com.pelvonix.android.jottmessenger.model.response.LoginResponse;
import com.pelvonix.android.jottmessenger.model.response.SchoolDirectoryResponse;
import com.pelvonix.android.jottmessenger.model.response.SimpleStatusResponse;
import com.pelvonix.android.jottmessenger.model.response.UserDataResponse;
import com.ixsatro.android.commonlibrary.networks.listeners.JLResponseManagerListener;

import java.io.File;

import org.apache.http.HttpResponse;

public abstract class AbstractQuerist
{
	public static void userUpdate(UserUpdateRequest request, Callback<LoginResponse> callback)
	{
		// The first argument is passed as null; its meaning lies with the network call manager.
		ManagerFactory.getSharedContext().getNetworkCallManager().userUpdate(null, request, new CallbackListener<LoginResponse>(LoginResponse.class, callback));
	}

	public static void updateSchoolDirectory(UpdateSchoolDirectoryRequest request, Callback<SchoolDirectoryResponse> callback)
	{
		ManagerFactory.getSharedContext().getNetworkCallManager().updateSchoolDirectory(null, request, new CallbackListener<SchoolDirectoryResponse>(SchoolDirectoryResponse.class, callback));
	}

	public static void reJoinGroup(String groupId, Callback<SimpleStatusResponse> callback)
	{
		ManagerFactory.getSharedContext().getNetworkCallManager().rejoinGroup(groupId, new CallbackListener<SimpleStatusResponse>(SimpleStatusResponse.class, callback));
	}

	public static void getUserData(String userId, Callback<UserDataResponse> callback)
	{
		ManagerFactory.getSharedContext().getNetworkCallManager().getUserData(null, userId, new CallbackListener<UserDataResponse>(UserDataResponse.class, callback));
	}

	public static HttpResponse pictureUpload(String url, File file, String param, String toUserId)
	{
		// Returns only once the upload has produced a response, so it holds up the calling thread
		// until then.
		return Querist.pictureUpload(url, file, param, toUserId, null);
	}

	/**
	 * Bridges JLResponseManagerListener to Callback; type tells the JSON reader which class to
	 * build.
	 */
	private static class CallbackListener<T> implements JLResponseManagerListener<T>
	{
		private final Class<T> type;
		private final Callback<T> callback;

		CallbackListener(Class<T> type, Callback<T> callback)
		{
			this.type = type;
			this.callback = callback;
		}

		@Override
		public T parseResponse(String response)
		{
			return JottContextWrapper.readValue(response, type);
		}

		@Override
		public void onResponse(T response)
		{
			// callback must be non-null, as nothing here checks it.
			callback.onSuccess(response);
		}

		@Override
		public void onErrorResponse(VolleyError error)
		{
			// Status 0 stands for an error with no HTTP response, such as a timeout or no
			// connection; otherwise the server status, e.g. 404, is passed on.
			callback.onFailure(new ErrorMessageResponse(error.networkResponse == null ? 0 : error.networkResponse.statusCode, error.getMessage()));
		}
	}
}
