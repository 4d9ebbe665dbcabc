/*
 * Loads friend suggestions for app users and, when asked for all types, device-contact invite
 * suggestions, choosing per call between the server and the local database. The choice depends on
 * the UserPrefs "can update" checks and a force flag. getAllSuggestions and getJottUserSuggestions
 * set mNeedAllTypes and enter getJottUserSuggestionsOrBoth. In all-types mode that step chains
 * into getDeviceContactSuggestions, which finishes, directly or through
 * InviteSuggestionsDbReadWriteTask, in doDeviceContactsCallback. Results live in shared mutable
 * fields that each step overwrites, and the callback fields are called without null checks, so the
 * matching one must be assigned before a fetch starts.
 */
package com.pelvonix.android.jottmessenger.util;

import android.os.AsyncTask;
import android.util.Log;

import com.android.volley.VolleyError;
import com.pelvonix.android.jottmessenger.controllers.JottContextWrapper;
import com.pelvonix.android.jottmessenger.controllers.ManagerFactory;
import com.pelvonix.android.jottmessenger.db.DeviceContactManager;
import com.pelvonix.android.jottmessenger.db.UserManager;
import com.pelvonix.android.jottmessenger.model.ContactSuggestionType;
import com.pelvonix.android.jottmessenger.model.InviteSuggestion;
import com.pelvonix.android.jottmessenger.model.SingleDeviceContact;
import com.pelvonix.android.jottmessenger.model.Suggestion;
import com.pelvonix.android.jottmessenger.model.User;
import com.pelvonix.android.jottmessenger.model.response.InviteSuggestionsResponse;
import com.pelvonix.android.jottmessenger.model.response.SuggestionsResponse;
import com.ixsatro.android.commonlibrary.networks.listeners.JLResponseManagerListener;

import java.util.ArrayList;
import java.util.List;
import java.util.ListIterator;

public abstract class FriendsSuggestionsManagerBase
{
	private static final String LOGTAG = "FriendSuggstnMgrBase";

	/**
	 * Replaced as a whole by the network or database list, then pruned in place by
	 * removeContactsFromSuggestions.
	 */
	protected ArrayList<Suggestion> mSuggestions = new ArrayList<Suggestion>();
	/**
	 * Reassigned on the task's worker thread in doInBackground and read back on the main thread in
	 * onPostExecute.
	 */
	protected ArrayList<SingleDeviceContact> mDeviceContactSuggestions = new ArrayList<SingleDeviceContact>();
	/**
	 * Starts null; in this class only combineSuggestions assigns it, and whatever it holds is
	 * passed to allFriendsSuggestionsResponse.
	 */
	protected ArrayList<ContactSuggestionType> mAllSuggestions;
	protected JottUserSuggestionsCallbacks mJottUserSuggestionsCallbacks;
	protected DeviceContactSuggestionsCallbacks mDeviceContactSuggestionsCallbacks;
	protected AllSuggestionsCallbacks mAllSuggestionsCallbacks;
	/**
	 * Decides whether the user-suggestion step ends with the Jott-user callback (false) or
	 * continues into the device step and ends with the all-suggestions callback (true).
	 */
	protected boolean mNeedAllTypes;
	
	/**
	 * Called from doDeviceContactsCallback after contacts have been pruned and before any callback
	 * fires, so a subclass sees the final lists.
	 */
	protected abstract void consolidateSuggestions(ArrayList<Suggestion> _suggestions, ArrayList<SingleDeviceContact> _inviteSuggestions);
	
	public void getAllSuggestions()
	{
		mNeedAllTypes = true;
        // Not forcing lets the throttle in UserPrefs serve cached database data when an update is
        // not yet due.
        boolean forceFetchFromNetwork = false;
        getJottUserSuggestionsOrBoth(forceFetchFromNetwork);
	}
	
	public void getJottUserSuggestions(boolean forceFetchFromNetwork)
	{
		mNeedAllTypes = false;
		getJottUserSuggestionsOrBoth(forceFetchFromNetwork);
	}
	
	/**
	 * Reads mNeedAllTypes as it is, so a direct call keeps whichever mode the last public entry
	 * point set.
	 */
	public void getJottUserSuggestionsOrBoth(final boolean forceFetchFromNetwork)
	{
		boolean canUpdateSuggestions = UserPrefs.getInstance().canUpdateUserSuggestions();
		// Local data is used only when both conditions hold. For example, force=false with
		// canUpdate=false reads the database, while force=true goes to the network whatever the
		// preference says.
		if ((!forceFetchFromNetwork) && (!canUpdateSuggestions))
		{
			Log.d(LOGTAG, "getDeviceContactSuggestions(): Using local db data");
			mSuggestions = UserManager.getInstance().getSuggestions();
			if (mNeedAllTypes)
			{
				getDeviceContactSuggestions(forceFetchFromNetwork, false);
			}
			else
			{
				mJottUserSuggestionsCallbacks.jottUserSuggestionsResponse(mSuggestions);
			}
			
		}
		else
		{
			ManagerFactory.getSharedContext().getNetworkCallManager().getDefaultSuggestions(new JLResponseManagerListener<SuggestionsResponse>() {

				@Override
				public void onResponse(SuggestionsResponse response)
				{
					Log.d(LOGTAG, "getJottUserSuggestionsOrBoth:" + response + "lastNetFetchTime=" + (response != null ? response.lastSuggestTime : "NA"));
					// Saved before the body is checked, so even an empty reply restarts the update
					// interval.
					UserPrefs.getInstance().saveLastSuggestTime();
					if ((response != null) && (response.suggestions != null))
					{
						mSuggestions = response.suggestions;
						// remove cached suggestions
						UserManager.getInstance().clearSuggestions();
						// Runs after the cache is cleared so the new list is written back as Users
						// and existing contacts are dropped.
						didGetSuggestions(true);
					}
					if (mNeedAllTypes)
					{
						getDeviceContactSuggestions(forceFetchFromNetwork, true);
					}
					else
					{
						mJottUserSuggestionsCallbacks.jottUserSuggestionsResponse(mSuggestions);
					}

				}

				@Override
				public void onErrorResponse(VolleyError error)
				{
					// On a forced fetch mSuggestions keeps its earlier contents instead of being
					// reloaded from the database.
					if (!forceFetchFromNetwork)
					{
						Log.e(LOGTAG, "getJottUserSuggestionsOrBoth(): Net fetch failed (using local db data) : ErrorMsg:" + error.getMessage());
						mSuggestions = UserManager.getInstance().getSuggestions();
					}
					if (mNeedAllTypes)
					{
						// In all-types mode the error is not reported; the device step still runs
						// and is told the user list did not come from the network.
						getDeviceContactSuggestions(forceFetchFromNetwork, false);
					}
					else if (!forceFetchFromNetwork)
					{
						mJottUserSuggestionsCallbacks.jottUserSuggestionsResponse(mSuggestions);
					}
					else
					{
						// Only a forced, user-only fetch surfaces the network error to the caller.
						mJottUserSuggestionsCallbacks.onVolleyError(error);
					}
						
				}

				@Override
				public SuggestionsResponse parseResponse(String response)
				{
					return JottContextWrapper.readValue(response, SuggestionsResponse.class);
				}

			});
		}
	}
	
	public void getDeviceContactSuggestions(final boolean forceFetchFromNetwork, final boolean gotJottUserSuggestionsFromNetwork)
	{	
		boolean canUpdateDeviceSuggestions = UserPrefs.getInstance().canUpdateDeviceSuggestions();
		boolean didSyncContacts = UserPrefs.getInstance().getDidSyncContacts();
		// Until contacts have been synced no device lookup happens, and the callback reports
		// whatever mDeviceContactSuggestions already holds.
		if (!didSyncContacts)
		{
			Log.d(LOGTAG, "getDeviceContactSuggestions(): User has not sync'd device contacts - returning (NO ACTION)");
			doDeviceContactsCallback(gotJottUserSuggestionsFromNetwork);
		}
		else if (!forceFetchFromNetwork && !canUpdateDeviceSuggestions)
		{
			Log.d(LOGTAG, "getDeviceContactSuggestions(): Using local db data");
			// Passing null with write=false makes the task only read stored invites, off the main
			// thread.
			new InviteSuggestionsDbReadWriteTask(null, false, gotJottUserSuggestionsFromNetwork).execute();
		}
		else
		{
			String mCountryCodeToSubmit = null;
			ManagerFactory.getSharedContext().getNetworkCallManager().getInviteSuggestions(null, new JLResponseManagerListener<InviteSuggestionsResponse>() {

				@Override
				public InviteSuggestionsResponse parseResponse(String response)
				{
					return JottContextWrapper.readValue(response, InviteSuggestionsResponse.class);
				}

				@Override
				public void onResponse(InviteSuggestionsResponse response)
				{
					// Boxing to Long lets the log show either the timestamp or "NA" through one
					// Object.
					Object lastNetFetchTime = (response != null) ? Long.valueOf(response.lastSuggestedTime) : "NA";
					Log.d(LOGTAG, "getDeviceContactSuggestions:" + response + "lastNetFetchTime=" + lastNetFetchTime);
					UserPrefs.getInstance().saveDeviceLastSuggestTime();
					
					if ((response != null) && (response.suggestions != null))
					{
						// With write=true the task stores the server list and then reads it back,
						// so the callback sees what the database holds.
						new InviteSuggestionsDbReadWriteTask(response.suggestions, true, gotJottUserSuggestionsFromNetwork).execute();
					}
					else
					{
						// A reply with no list falls back to the database unless the fetch was
						// forced.
						if (!forceFetchFromNetwork)
							new InviteSuggestionsDbReadWriteTask(null, false, gotJottUserSuggestionsFromNetwork).execute();
						else
							doDeviceContactsCallback(gotJottUserSuggestionsFromNetwork);
					}
						
				}

				@Override
				public void onErrorResponse(VolleyError error)
				{
					Log.e(LOGTAG, "getDeviceContactSuggestions(): Net fetch failed (using local db data if not force net fetch) : ErrorMsg: " + error.getMessage());
					if (!forceFetchFromNetwork)
						new InviteSuggestionsDbReadWriteTask(null, false, gotJottUserSuggestionsFromNetwork).execute();
					else
						doDeviceContactsCallback(gotJottUserSuggestionsFromNetwork);
				}
			});
		}
	}
	
	protected void didGetSuggestions(boolean fromEndpoint)
	{
		// With both lists empty, nothing is written and no pruning happens.
		if ((mSuggestions.size() > 0) || (mDeviceContactSuggestions.size() > 0))
		{
			if (fromEndpoint)
			{
				// make sure all suggestions are added to db
				ArrayList<User> users = new ArrayList<User>();
				// Each suggestion becomes a User so that isUserAContact and later lookups can find
				// it.
				for (Suggestion suggestion : mSuggestions)
				{
					users.add(new User(suggestion));
				}
				UserManager.getInstance().insertOrUpdate(users);		
			}
			
			removeContactsFromSuggestions();
		}
	}
	
	private ArrayList<ContactSuggestionType> combineSuggestions(ArrayList<Suggestion> _suggestions, ArrayList<SingleDeviceContact> _inviteSuggestions)
	{
		mAllSuggestions = new ArrayList<ContactSuggestionType>();
		if (_suggestions != null)
			mAllSuggestions.addAll(_suggestions);
		if (_inviteSuggestions != null)
			mAllSuggestions.addAll(_inviteSuggestions);
		return mAllSuggestions;
	}

	// Removes suggestions for users who are already contacts; subclasses may override
	protected void removeContactsFromSuggestions()
	{
		// The ListIterator's remove deletes during iteration without a
		// ConcurrentModificationException.
		ListIterator<Suggestion> iter = mSuggestions.listIterator();
		while (iter.hasNext()) 
		{
			Suggestion suggestion = iter.next();
			if (UserManager.getInstance().isUserAContact(suggestion.userId))
			{
				iter.remove();
			}
		} 
	}
	
	private void doDeviceContactsCallback(boolean gotJottUserSuggestionsFromNetwork)
	{
		// A true flag writes the user suggestions to the database again before pruning.
		didGetSuggestions(gotJottUserSuggestionsFromNetwork);
		consolidateSuggestions(mSuggestions, mDeviceContactSuggestions);
		if (mNeedAllTypes)
			mAllSuggestionsCallbacks.allFriendsSuggestionsResponse(null, mSuggestions, mDeviceContactSuggestions, mAllSuggestions);
		else
			mDeviceContactSuggestionsCallbacks.deviceContactSuggestionsResponse(mDeviceContactSuggestions);
	}
	
	/**
	 * An inner (non-static) class, so it assigns the outer mDeviceContactSuggestions and calls the
	 * outer doDeviceContactsCallback.
	 */
	public class InviteSuggestionsDbReadWriteTask extends AsyncTask<Void, Void, Void>
	{
		
		List<InviteSuggestion> mInviteSuggestions;
		boolean mGotJottUserSuggestionsFromNetwork;
		boolean mWriteInviteSuggestionsToDb;
		
		public InviteSuggestionsDbReadWriteTask(List<InviteSuggestion> _mInviteSuggestions, boolean _writeInviteSuggestionsToDb,
				boolean _gotJottUserSuggestionsFromNetwork)
		{
			mInviteSuggestions = _mInviteSuggestions;
			mGotJottUserSuggestionsFromNetwork = _gotJottUserSuggestionsFromNetwork;
			mWriteInviteSuggestionsToDb = _writeInviteSuggestionsToDb;
		}

		@Override
		protected Void doInBackground(Void... param)
		{
			Log.d(LOGTAG, "InviteSuggestionsDbReadWriteTask(): doInBackground(): starting...");
			if (mWriteInviteSuggestionsToDb)
			{
				// A null or empty list skips the write, so stored invites stay and are what gets
				// read next.
				if ((mInviteSuggestions != null) && (mInviteSuggestions.size() > 0))
					DeviceContactManager.getInstance().setInviteSuggestions(mInviteSuggestions);
			}
			
			mDeviceContactSuggestions	= DeviceContactManager.getInstance().getInviteSuggestions();
			return null;
		}
		
		@Override
		protected void onPostExecute(Void unused)
		{
			Log.d(LOGTAG, "InviteSuggestionsDbReadWriteTask(): onPostExecute");
			doDeviceContactsCallback(mGotJottUserSuggestionsFromNetwork);
		}
		
		@Override
		protected void onCancelled()
		{
			Log.d(LOGTAG, "InviteSuggestionsDbReadWriteTask(): onCancelled");
			// A cancelled task still finishes the flow with a callback using whatever list is
			// present.
			doDeviceContactsCallback(mGotJottUserSuggestionsFromNetwork);
		}
		
	}
	
	/** Implement this interface to be notified when Jott user suggestions are complete */
	public interface JottUserSuggestionsCallbacks
	{
		public void onVolleyError(VolleyError error);
		public void jottUserSuggestionsResponse(ArrayList<Suggestion> _suggestions);
	}
	
	/** Implement this interface to be notified when device contact suggestions are complete */
	public interface DeviceContactSuggestionsCallbacks
	{
		public void onVolleyError(VolleyError error);
		public void deviceContactSuggestionsResponse(ArrayList<SingleDeviceContact> _suggestions);
	}
	
	/** Implement this interface to be notified when all suggestions are complete */
	public interface AllSuggestionsCallbacks
	{
		public void onVolleyError(VolleyError error);
		public void allFriendsSuggestionsResponse(VolleyError mError, ArrayList<Suggestion> _suggestions,
				ArrayList<SingleDeviceContact> _inviteSuggestions,
				ArrayList<ContactSuggestionType> _difSuggestions);
	}
}
