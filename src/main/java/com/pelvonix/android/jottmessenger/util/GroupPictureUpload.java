/*
 * Uploads a group cover image on a background thread through Querist and reads the JSON reply. The
 * returned "cover" URL is stored on the Group, which is then saved with GroupManager. For a group
 * just created, it tells the listener through a Bundle, both after a good reply and when the
 * upload gave no reply.
 */
package com.pelvonix.android.jottmessenger.util;

import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;

import com.pelvonix.android.jottmessenger.api.Querist;
import com.pelvonix.android.jottmessenger.db.GroupManager;
import com.pelvonix.android.jottmessenger.fragment.listeners.FragmentInteractionListener;
import com.pelvonix.android.jottmessenger.model.Group;

import java.io.File;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

public class GroupPictureUpload extends AsyncTask<String, HttpResponse, String>
{
	private Group mGroup;
	private File file;
	private FragmentInteractionListener mListener;
	private String fileKey;
	private boolean mJustCreated;
	
	public GroupPictureUpload(Group group, File file, String fileKey, boolean justcreated, FragmentInteractionListener listener) 
	{
		this.mGroup = group;
		this.file = file;
		this.fileKey = fileKey;
		this.mJustCreated = justcreated;
		this.mListener = listener;
	}
	protected String doInBackground(String... params) 
	{
		HttpResponse response = null;
		String responseString = null;
		try {
			// Any exception, including a null response, leaves responseString null, which
			// onPostExecute treats as no reply.
			response = Querist.groupPictureUpload("group/coverUpload", this.file, this.fileKey, null, this.mGroup.groupId, this.mJustCreated);
			HttpEntity r_entity = response.getEntity();
			responseString = EntityUtils.toString(r_entity);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return responseString;
	}
	
	protected void onPostExecute(String res) {
		if (res != null) {
			try {
				Log.d("res",res);
				JSONObject jObj = new JSONObject(res);
				// "chat" and "guid" must be present in the response
				jObj.getString("chat");
				String coverUrl = jObj.getString("cover");
				jObj.getString("guid");
				this.mGroup.cover = coverUrl;
				GroupManager.getInstance().updateGroup(this.mGroup);
				if (mJustCreated)
				{
					notifyGroupCreated();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else if (mJustCreated) {
			notifyGroupCreated();
		}        
	}

	private void notifyGroupCreated() {
		Bundle bundle = new Bundle();
		// The keys and values are read by the listener's onFragmentInteraction.
		bundle.putInt("fragment_holder", 5);
		bundle.putInt("action_code", 111);
		bundle.putSerializable("group_create", this.mGroup);
		this.mListener.onFragmentInteraction(bundle);
	}

}
