/*
 * Result contract for API calls: onSuccess receives the parsed result and onFailure receives the
 * server's error response.
 */
package com.pelvonix.android.jottmessenger.api.callback;

import com.pelvonix.android.jottmessenger.model.response.ErrorMessageResponse;

public interface Callback<E>
{
	public void onSuccess(E result);
	public void onFailure(ErrorMessageResponse errorResponse);
}
