/*
 * Reads device contacts on a background thread and uploads them to the server with a request for
 * suggestions. On a reply it records the sync in preferences, stores the returned suggestions as
 * Users and as synced contacts, and may post a SyncContacsEvent on EventBus. The constructor
 * chosen decides which addDeviceContacts overload runs: the dialog form sends no credentials,
 * while the user-id form sends mUserId and mKh with no dialog.
 */
package com.pelvonix.android.jottmessenger.util;

import android.app.Dialog;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Log;

import com.android.volley.VolleyError;
import com.pelvonix.android.jottmessenger.controllers.JottContextWrapper;
import com.pelvonix.android.jottmessenger.controllers.ManagerFactory;
import com.pelvonix.android.jottmessenger.db.UserManager;
import com.pelvonix.android.jottmessenger.model.ContactsResult;
import com.pelvonix.android.jottmessenger.model.DeviceContact;
import com.pelvonix.android.jottmessenger.model.Suggestion;
import com.pelvonix.android.jottmessenger.model.SyncContacsEvent;
import com.pelvonix.android.jottmessenger.model.User;
import com.pelvonix.android.jottmessenger.model.request.SyncContactsRequest;
import com.pelvonix.android.jottmessenger.model.response.SuggestionsResponse;
import com.ixsatro.android.commonlibrary.networks.listeners.JLResponseManagerListener;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;

public class GetContacts extends AsyncTask<Void, Void, Void>{

	private ArrayList<DeviceContact> contacts;
	private Dialog mProgressDialog;
	private String mUserId,mKh;
	private ContactsResult result;

    @Override
    protected Void doInBackground(Void... params)
    {
        // initial setup for devcontacts
        result = ContactsUtil.getContacts(ManagerFactory.getSharedContext().getAndroidContext(), false);
        return null;
    }

    @Override
    protected void onPostExecute(Void aVoid)
    {
        // onPostExecute runs on the main thread, so the request is started from there with the
        // collected result.
        syncContacts(result);
    }
    
    public GetContacts(Dialog progressDialog) {
		mProgressDialog = progressDialog;
		mUserId = null;
		mKh = null;
	}	
    
    public GetContacts(String userId, String kh) {
		mProgressDialog = null;
		mUserId = userId;
		mKh = kh;
	}	

    private void syncContacts(final ContactsResult result)
    {
        SyncContactsRequest syncContactsRequest = new SyncContactsRequest();
        // The success handler reads suggestions from the reply, so the request asks the server to
        // include them.
        syncContactsRequest.returnSuggestions = 1;
        syncContactsRequest.deviceContacts = result.contacts;

        // The credential overload is used only when both values are non-empty; otherwise, as with
        // the dialog constructor, the plain overload is used.
        if(!TextUtils.isEmpty(mUserId) && !TextUtils.isEmpty(mKh)){
            ManagerFactory.getSharedContext().getNetworkCallManager().addDeviceContacts(mProgressDialog, mUserId, mKh, syncContactsRequest, new JLResponseManagerListener<SuggestionsResponse>() {
                @Override
                public void onResponse(SuggestionsResponse success)
                {
                    if (success != null)
                    {
                        Log.d("newNetworkCall", "addDeviceContacts Response:" + success.toString());
                        updateSyncContacts(success);
                    }

                    // The event is posted even when the reply is null, unless the contact read ran
                    // in background mode.
                    if (!result.runningBackground) {
                        Log.d("newNetworkCall", "post SyncContactEvent:");
                        // The event carries result.deviceContacts, while the request sent
                        // result.contacts.
                        EventBus.getDefault().post(new SyncContacsEvent(result.deviceContacts));
                    }
                }

                @Override
                public void onErrorResponse(VolleyError error)
                {

                }

                @Override
                public SuggestionsResponse parseResponse(String response)
                {
                    return JottContextWrapper.readValue(response, SuggestionsResponse.class);
                }
            });

        }else{
            ManagerFactory.getSharedContext().getNetworkCallManager().addDeviceContacts(mProgressDialog, syncContactsRequest, new JLResponseManagerListener<SuggestionsResponse>() {
                @Override
                public void onResponse(SuggestionsResponse success)
                {
                    if (success != null)
                    {
                        Log.d("newNetworkCall", "addDeviceContacts Response:" + success.toString());
                        updateSyncContacts(success);
                    }

                    if (!result.runningBackground) {
                        Log.d("newNetworkCall", "post SyncContactEvent:");
                        EventBus.getDefault().post(new SyncContacsEvent(result.deviceContacts));
                    }
                }

                @Override
                public void onErrorResponse(VolleyError error)
                {

                }

                @Override
                public SuggestionsResponse parseResponse(String response)
                {
                    return JottContextWrapper.readValue(response, SuggestionsResponse.class);
                }
            });
        }
    }
    
    private void updateSyncContacts(SuggestionsResponse success){
    	// These flags are set first; getDidSyncContacts in FriendsSuggestionsManagerBase checks
    	// this one before looking up device invite suggestions.
    	UserPrefs.getInstance().setDidSyncContacts();
		UserPrefs.getInstance().setLastSyncDeviceContactsTime();	
		DefaultPrefs.getInstance().setSyncContactsEnabled(true);
		
		// Requires suggestions to be non-null; an empty list skips the User insert.
		if ((success.suggestions.size() > 0)) {
		    // make sure all suggestions are added to db
			ArrayList<User> users = new ArrayList<User>();
			for (Suggestion suggestion : success.suggestions) {
				users.add(new User(suggestion));	
			}
			UserManager.getInstance().insertOrUpdate(users);		
		}
		
		// Called with the full list, even when it is empty.
		UserManager.getInstance().insertOrUpdateSyncedContacts(success.suggestions);
    }
}
