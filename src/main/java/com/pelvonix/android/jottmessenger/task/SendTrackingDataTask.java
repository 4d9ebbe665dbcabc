/*
 * Sends the stored tracking stats returned by getTop100TrackingStats to the server and deletes
 * them locally once the server answers. doInBackground reads the stats and packs them into one
 * request. onPostExecute hands that request to the network call manager. A successful response
 * starts a second background task that deletes the same list and then notifies the listener on the
 * UI thread. With no stats, or after cancellation, no request is sent.
 */
package com.pelvonix.android.jottmessenger.task;

import android.os.AsyncTask;

import com.android.volley.VolleyError;
import com.pelvonix.android.jottmessenger.controllers.JottContextWrapper;
import com.pelvonix.android.jottmessenger.controllers.ManagerFactory;
import com.pelvonix.android.jottmessenger.db.TrackingStatManager;
import com.pelvonix.android.jottmessenger.model.TrackingStat;
import com.pelvonix.android.jottmessenger.model.request.AirChatTrackingRequest;
import com.pelvonix.android.jottmessenger.model.response.SimpleStatusResponse;
import com.ixsatro.android.commonlibrary.networks.listeners.JLResponseManagerListener;

import java.util.List;

public class SendTrackingDataTask extends AsyncTask<Void, Void, AirChatTrackingRequest> {
    /**
     * Shared between the first background step and the delete step, so the delete receives the
     * list that was sent rather than a fresh query.
     */
    private List<TrackingStat> topStats;
    private TrackingStatManager manager = TrackingStatManager.getInstance();
    private Listener mListener;
    public SendTrackingDataTask(Listener listener) {
        mListener = listener;
    }

    @Override
    protected AirChatTrackingRequest doInBackground(Void[] objects) {
        topStats = manager.getTop100TrackingStats();
        AirChatTrackingRequest result = new AirChatTrackingRequest();
        for (TrackingStat stat: topStats) {
            result.addStat(stat);
        }
        if (isCancelled()) {
            result = null;
        }
        // An empty stat list yields null, which onPostExecute treats as nothing to send.
        if (topStats.size() == 0) {
            result = null;
        }
        return result;
    }

    @Override
    protected void onPostExecute(AirChatTrackingRequest result) {
        super.onPostExecute(result);
        if (result != null) {
            // The request is started from the UI thread, and only its success callback leads to
            // the stats being deleted.
            ManagerFactory.getSharedContext().getNetworkCallManager().trackAirChatMessages(result, new JLResponseManagerListener<SimpleStatusResponse>() {
                @Override
                public SimpleStatusResponse parseResponse(String s) {
                    return JottContextWrapper.readValue(s, SimpleStatusResponse.class);
                }

                @Override
                public void onResponse(SimpleStatusResponse simpleStatusResponse) {
                    // The delete runs off the UI thread, and the listener fires only after it has
                    // finished.
                    new AsyncTask<Void, Void, Void>() {
                        @Override
                        protected Void doInBackground(Void... params) {
                            manager.delete(topStats);
                            return null;
                        }

                        @Override
                        protected void onPostExecute(Void aVoid) {
                            super.onPostExecute(aVoid);
                            if (mListener != null) {
                                mListener.doneSendingTrackingInfo();
                            }
                        }
                    }.execute();

                }

                // Errors are ignored, so the stats stay stored and the listener is not called.
                @Override
                public void onErrorResponse(VolleyError volleyError) {

                }
            });
        }
    }

    public interface Listener {
        public void doneSendingTrackingInfo();
    }
}
