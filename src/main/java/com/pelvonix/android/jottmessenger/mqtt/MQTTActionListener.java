/*
 * Reacts to the outcome of an asynchronous Paho MQTT call, using the action kind fixed at
 * construction to choose a handler. On success, CONNECT and DISCONNECT set the shared connection
 * status on the shared context's manager, CONNECT also posts an MQTTConnectedEvent, and PUBLISH
 * posts the sent message. On failure, CONNECT and DISCONNECT set the status to ERROR, while
 * PUBLISH and SUBSCRIBE only log. That ERROR status is what MQTTIntentService checks before
 * reconnecting.
 */
package com.pelvonix.android.jottmessenger.mqtt;

import android.content.Context;

import com.pelvonix.android.jottmessenger.controllers.ManagerFactory;
import com.pelvonix.android.jottmessenger.eventbus.event.MQTTConnectedEvent;
import com.pelvonix.android.jottmessenger.model.mqtt.SentMessage;

import de.greenrobot.event.EventBus;

import org.droidparts.util.L;
import org.eclipse.paho.client.mqttv3.IMqttActionListener;
import org.eclipse.paho.client.mqttv3.IMqttToken;

public class MQTTActionListener implements IMqttActionListener {

    private Context context;
    private Action action;
    /**
     * The message announced after a successful publish; it stays null when the two-argument
     * constructor is used, and then a publish success posts nothing.
     */
    private SentMessage mSendMessage;

    public enum Action {
        CONNECT, DISCONNECT, SUBSCRIBE, PUBLISH
    }

    public MQTTActionListener(Context context, Action action) {
        this.context = context;
        this.action = action;
    }

    public MQTTActionListener(Context context, Action action, SentMessage sentMessage) {
        this.context = context;
        this.action = action;
        this.mSendMessage = sentMessage;
    }

    @Override
    public void onSuccess(IMqttToken asyncActionToken) {
        // Switching on a null action would throw a NullPointerException, so each listener needs a
        // non-null action from its constructor.
        switch (action) {
            case CONNECT:
                connect();
                break;
            case DISCONNECT:
                disconnect();
                break;
            case SUBSCRIBE:
                subscribe();
                break;
            case PUBLISH:
                publish();
                break;
        }
    }

    public void publish() {
        L.d("[SUCCESS] publish():" + mSendMessage);
        if (mSendMessage != null) {
            L.d("[SUCCESS] publish(): SentMessage is not null");
            // The same object goes to two buses, the default EventBus and the manager's, so
            // subscribers on either one see the delivery.
            EventBus.getDefault().post(mSendMessage);
            ManagerFactory.getSharedContext().getEventBusManager().post(mSendMessage);
        }
    }

    public void subscribe() {
        L.d("[SUCCESS] subscribe()");
    }

    private void disconnect() {
        ManagerFactory.getSharedContext().getHydraManager().setStatus(MQTTUtil.Status.DISCONNECTED);
        L.d("[SUCCESS] disconnect()");
    }

    protected void connect( ) {
        L.d("[SUCCESS] connect()");
        ManagerFactory.getSharedContext().getHydraManager().setStatus(MQTTUtil.Status.CONNECTED);
        // The status is set before the event is posted, so subscribers that read the status see
        // CONNECTED.
        EventBus.getDefault().post(new MQTTConnectedEvent());
    }

    @Override
    public void onFailure(IMqttToken asyncActionToken, Throwable exception) {
        // Mirrors onSuccess, but here the exception is passed on so each handler can log it.
        switch (action) {
            case CONNECT:
                connect(exception);
                break;
            case DISCONNECT:
                disconnect(exception);
                break;
            case SUBSCRIBE:
                subscribe(exception);
                break;
            case PUBLISH:
                publish(exception);
                break;
        }
    }

    protected void publish(Throwable exception) {
        L.e("[ERROR] publish()", exception);
    }

    private void subscribe(Throwable exception) {
        L.e("[ERROR] subscribe()", exception);
    }

    private void disconnect(Throwable exception) {
        // ERROR rather than DISCONNECTED marks a failed disconnect as a fault state.
        ManagerFactory.getSharedContext().getHydraManager().setStatus(MQTTUtil.Status.ERROR);
        L.e("[ERROR] disconnect()", exception);
    }

    private void connect(Throwable exception) {
        ManagerFactory.getSharedContext().getHydraManager().setStatus(MQTTUtil.Status.ERROR);
        L.e("[ERROR] connect()", exception);

        // The exception has already been handed to L.e; the stack trace is printed only when one
        // exists.
        if( exception!=null) {
            exception.printStackTrace();
        }
    }

}
