/*
 * Default API callback that first dismisses an optional progress dialog and then reacts to errors
 * by code. 421 shows the server's message, and 401 forces a logout: it calls the server, clears
 * the local session and posts a LogoutEvent. 426 opens the update dialog, 427 and 500–599 open the
 * maintenance dialog, 4210 is ignored, and any other code shows a generic message. Both outcomes
 * end in discard, which drops the activity and dialog references. The static onError helpers show
 * a crouton with the error's message, or the generic text if there is none.
 */
package com.pelvonix.android.jottmessenger.api.callback;

import android.app.Activity;
import android.app.Dialog;
import android.util.Log;

import com.android.volley.VolleyError;
import com.pelvonix.android.jottmessenger.R;
import com.pelvonix.android.jottmessenger.activity.DialogActivity;
import com.pelvonix.android.jottmessenger.controllers.JottContextWrapper;
import com.pelvonix.android.jottmessenger.controllers.ManagerFactory;
import com.pelvonix.android.jottmessenger.model.APIError;
import com.pelvonix.android.jottmessenger.model.LogoutEvent;
import com.pelvonix.android.jottmessenger.model.response.ErrorMessageResponse;
import com.pelvonix.android.jottmessenger.model.response.SimpleStatusResponse;
import com.pelvonix.android.jottmessenger.util.CroutonUtil;
import com.pelvonix.android.jottmessenger.util.MiscUtil;
import com.pelvonix.android.jottmessenger.util.UserPrefs;
import com.pelvonix.android.jottmessenger.util.ViewUtil;
import com.ixsatro.android.commonlibrary.networks.listeners.JLResponseManagerListener;

import de.greenrobot.event.EventBus;

import org.droidparts.util.L;

public class DefaultCallback<T> implements Callback<T>
{
	private Activity context					= null;
	private Dialog progressDialog				= null;
	/**
	 * Logged at info level on success when set by the three-argument constructor.
	 */
	private String logSuccessString				= null;

	public DefaultCallback(Activity ctx)
	{
		context = ctx;
	}

	public DefaultCallback(Activity ctx, Dialog progressDialog)
	{
		this(ctx);
		this.progressDialog = progressDialog;
	}

	public DefaultCallback(Activity ctx, Dialog progressDialog, String logSuccessString)
	{
		this(ctx, progressDialog);
		this.logSuccessString = logSuccessString;
	}

	@Override
	public void onSuccess(T result)
	{
		if (progressDialog != null) progressDialog.dismiss();
		if (logSuccessString != null) L.i(logSuccessString);
		// After discard, context is null, so the activity-dependent branches of onFailure work
		// only on the first result this instance receives.
		discard();
	}

	@Override
	public void onFailure(ErrorMessageResponse errorResponse)
	{
		if (progressDialog != null) progressDialog.dismiss();
		// A null response or a null error only dismisses the dialog; no message is shown.
		if (errorResponse != null && errorResponse.error != null)
		{
			L.e("API Error [Code: %d][Message: %s]", errorResponse.error.code, errorResponse.error.message);
			// A 421 with a null message fails every later test and ends in the generic-message
			// branch.
			if (errorResponse.error.code == 421 && errorResponse.error.message != null)
			{
				setAlertMsg(errorResponse.error.message);
			}
			else if (errorResponse.error.code == 401)
			{
				L.d("Forcing logout (401)");
				// The server logout's listener only logs. The local logout and the LogoutEvent
				// below run straight away, without waiting for its reply.
				ManagerFactory.getSharedContext().getNetworkCallManager().logout(new JLResponseManagerListener<SimpleStatusResponse>()
				{
					@Override
					public void onResponse(SimpleStatusResponse data)
					{
						Log.d("newNetworkCall", "logout response:"+data.status);
					}

					@Override
					public void onErrorResponse(VolleyError error)
					{
						Log.d("newNetworkCall", "logout Error response:"+error.toString());
					}

					@Override
					public SimpleStatusResponse parseResponse(String result)
					{
						return JottContextWrapper.readValue(result, SimpleStatusResponse.class);
					}
				});

				UserPrefs.getInstance().logout();
				EventBus.getDefault().post(new LogoutEvent());
			}
			else if (errorResponse.error.code == 426)
			{
				context.startActivity(DialogActivity.getUpdateIntent(context));
			}
			else if (errorResponse.error.code == 427 || (errorResponse.error.code >= 500 && errorResponse.error.code <= 599))
			{
				context.startActivity(DialogActivity.getMaintenanceIntent(context));
			} else if (errorResponse.error.code == 4210)
			{
				// Do nothing
			}
			else
			{
				setAlertMsg(MiscUtil.loadString(R.string.generic_error_msg));
			}
		}

		discard();
	}

	private void discard()
	{
		context = null;
		progressDialog = null;
	}


	private void setAlertMsg(String msg)
	{
		CroutonUtil.showCustomCrouton(context, null, msg, null, null, null);
	}

	/**
	 * Does nothing for a null error; an empty message falls back to the generic error string.
	 */
	public static void onError(Activity activity , APIError error){
		if(error!=null){
			L.e("API Error [Code: %d][Message: %s]", error.code, error.message);
			if(!ViewUtil.isEmpty(error.message))
			{
				CroutonUtil.showCrouton(activity, error.message);
			}
			else{
				CroutonUtil.showCrouton(activity, activity.getString(R.string.generic_error_msg));
			}
		}
	}

	/**
	 * Same as the two-argument form, but viewGroup is passed through to CroutonUtil.
	 */
	public static void onError(Activity activity , APIError error, int viewGroup){
		if(error!=null){
			L.e("API Error [Code: %d][Message: %s]", error.code, error.message);
			if(!ViewUtil.isEmpty(error.message))
			{
				CroutonUtil.showCrouton(activity, error.message, viewGroup);
			}
			else{
				CroutonUtil.showCrouton(activity, activity.getString(R.string.generic_error_msg), viewGroup);
			}
		}
	}

}
