/*
 * Runs an in-process event bus on an RxJava PublishSubject and mirrors message events to other
 * processes by broadcast. A local post reaches current subscribers first; BaseMessage instances
 * are then wrapped in an Intent carrying the sender's process id. Events rebuilt from such an
 * Intent are re-emitted through post(Intent) without being broadcast again.
 */
package com.pelvonix.android.jottmessenger.controllers;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.pelvonix.android.jottmessenger.model.BaseMessage;

import io.reactivex.Observable;
import io.reactivex.subjects.PublishSubject;

public class RxEventBusManagerImpl extends JottContextWrapper implements RxEventBusManager {

    /**
     * A PublishSubject replays nothing, so subscribers receive only events posted after they
     * subscribe.
     */
    private PublishSubject<Object> mBus = PublishSubject.create();



    public RxEventBusManagerImpl(JottContext jottContext) {
        super(jottContext);

    }

    @Override
    public Context getAndroidContext() {
        return super.getAndroidContext();
    }

    @Override
    public void setAndroidContext(Context context) {
        super.setAndroidContext(context);
    }

    @Override
    public void onAndroidContextChange() {
        super.onAndroidContextChange();
    }

    @Override
    public Observable getObservable() {
        return mBus;
    }

    @Override
    public void post(Object object) {

        mBus.onNext(object);
        // Local emission happens before the broadcast, and objects that are not BaseMessages never
        // leave this process.
        syncEvent(object);

    }

    @Override
    public void post(Intent intent) {
        // This path skips syncEvent, so an event received from a broadcast is not sent back out.
        mBus.onNext(intent.getSerializableExtra("eventbus_event"));
    }

    private void syncEvent(Object object) {
            if (!(object instanceof BaseMessage)) return;
            // Post to other process
            Intent in = new Intent("eventbus_event");
            Bundle mBundle = new Bundle();
            mBundle.putSerializable("eventbus_event", (BaseMessage) object);
            // The sender's process id travels with the event in the same extras.
            mBundle.putInt("process_id", android.os.Process.myPid());
            in.putExtras(mBundle);
            // The second argument is a receiver permission, so only receivers holding it get the
            // event.
            getAndroidContext().sendBroadcast(in, "com.pelvonix.android.jottmessenger");

    }
}
