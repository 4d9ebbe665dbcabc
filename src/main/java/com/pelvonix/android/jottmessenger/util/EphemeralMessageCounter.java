/*
 * Counts down an ephemeral message's expiry once per second on a background thread and pushes each
 * remaining value to the media fragment on the UI thread. When the count ends or the task is
 * cancelled, the message is marked seen with a zero timer and saved through MessageManager. On
 * normal completion the fragment is also closed if the app is still visible.
 */
package com.pelvonix.android.jottmessenger.util;

import android.os.AsyncTask;
import android.util.Log;

import com.pelvonix.android.jottmessenger.application.LifecycleManager;
import com.pelvonix.android.jottmessenger.db.MessageManager;
import com.pelvonix.android.jottmessenger.fragment.MediaFragment;
import com.pelvonix.android.jottmessenger.model.Message;

public class EphemeralMessageCounter extends AsyncTask<Void, Integer, Void> {

    MediaFragment fragment;
    Message message;

    public EphemeralMessageCounter(MediaFragment fragment, Message message) {
        this.fragment = fragment;
        this.message = message;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }

    @Override
    protected Void doInBackground(Void... params) {
        // expiry is taken as seconds; zero or less skips the loop, so onPostExecute runs at once.
        int countMax = message.expiry;

        while (true) {
            if (countMax <= 0) {
                break;
            }
            // The message object is written from the background thread, and the same value goes to
            // the fragment by publishProgress.
            message.timerCount = countMax;
            publishProgress(message.timerCount);
            try {
                // An interrupt, as from cancel(true), ends the count early without an error.
                Thread.sleep(1000);
                countMax--;
            } catch (InterruptedException e) {
                break;
            }
        }

        return null;
    }

    @Override
    protected void onProgressUpdate(Integer... values) {
        super.onProgressUpdate(values);
        // this is the important thing to update the view
        Log.d(this.toString(), "update counter:" + values[0]);
        // Runs on the UI thread, so the fragment's views can be updated here.
        fragment.setTimerCount(values[0]);
    }

    @Override
    protected void onPostExecute(Void aVoid) {
        Log.d("counterDownTimer", "count Down expired");
        updateViewed();
        // auto close the fragment if the application is STILL visible
        if (LifecycleManager.isApplicationVisible()) {
            fragment.clickDone(true);
        }
    }

    @Override
    protected void onCancelled() {
        Log.d("counterDownTimer", "onCancelled");
        updateViewed();
    }

    private void updateViewed() {
        Log.d("counterDownTimer", "updateViewed");
        message.timerCount = 0;
        message.seen = true; // making sure that the chat list item is updated
        MessageManager.getInstance().update(message);
    }
}
