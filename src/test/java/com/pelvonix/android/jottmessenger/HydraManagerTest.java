/*
 * One test checks the app's MQTT link end to end against the local broker. Alice is logged in with
 * bob stored as a contact. A plain Paho client connects as bob, and the app's HydraManager
 * connects through ManagerFactory's shared context. A chat message sent from alice must reach
 * bob's client on bob's chat topic. A reply that bob publishes on alice's topic must end up stored
 * by MessageManager under the chat for bob. bobClient is assigned only inside the test, so stop
 * expects that test to have run.
 */
package com.pelvonix.android.jottmessenger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.pelvonix.android.jottmessenger.controllers.HydraManager;
import com.pelvonix.android.jottmessenger.controllers.ManagerFactory;
import com.pelvonix.android.jottmessenger.db.ChatManager;
import com.pelvonix.android.jottmessenger.db.MessageManager;
import com.pelvonix.android.jottmessenger.db.UserManager;
import com.pelvonix.android.jottmessenger.model.Message;
import com.pelvonix.android.jottmessenger.model.User;
import com.pelvonix.android.jottmessenger.mqtt.MQTTCallbackHandler;
import com.pelvonix.android.jottmessenger.mqtt.MQTTUtil;

import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.MqttCallback;
import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import localbackend.LocalBackend;

/** The app's MQTT connection (HydraManagerImpl through Paho's MqttService) against the local broker. */
@RunWith(BackendTestRunner.class)
public class HydraManagerTest {

    private LocalBackend backend;
    private MqttClient bobClient;
    /**
     * Synchronized because Paho's callback thread adds entries while the test thread reads them.
     */
    private final List<String> bobReceived = Collections.synchronizedList(new ArrayList<String>());

    @Before
    public void start() throws Exception {
        backend = LocalBackend.start();
        TestSession.useBackend(backend);
    }

    @After
    public void stop() throws Exception {
        // The manager comes from a shared context that outlives the test, so it is disconnected
        // here explicitly.
        ManagerFactory.getSharedContext().getHydraManager().disconnect();
        bobClient.disconnect();
        backend.stop();
    }

    @Test
    public void chatsWithASecondUserOverTheBroker() throws Exception {
        LocalBackend.User alice = backend.addUser("alice", "secret-a", "5550101");
        LocalBackend.User bob = backend.addUser("bob", "secret-b", "5550102");
        TestSession.logIn(alice.userId, "alice", "Alice", alice.token);
        User bobContact = new User();
        bobContact.userId = bob.userId;
        // Bob's contact record stores his groupId, which the chat topic asserted below contains.
        bobContact.groupId = bob.groupId;
        bobContact.name = "Bob";
        bobContact.userName = "bob";
        UserManager.getInstance().insertOrUpdate(new ArrayList<>(Collections.singletonList(bobContact)));

        bobClient = new MqttClient("tcp://127.0.0.1:" + backend.mqttPort(), "bob-device", new MemoryPersistence());
        bobClient.setCallback(new MqttCallback() {
            @Override
            public void connectionLost(Throwable cause) {
            }

            @Override
            public void messageArrived(String topic, MqttMessage message) {
                bobReceived.add(topic + " " + message);
            }

            @Override
            public void deliveryComplete(IMqttDeliveryToken token) {
            }
        });
        MqttConnectOptions options = new MqttConnectOptions();
        options.setCleanSession(false);
        // The broker logs bob in with his user id as user name and his token as password.
        options.setUserName(bob.userId);
        options.setPassword(bob.token.toCharArray());
        bobClient.connect(options);

        final HydraManager hydra = ManagerFactory.getSharedContext().getHydraManager();
        hydra.connect(MQTTCallbackHandler.getInstance());
        // Waits for the connection before sending, so the first message is not lost.
        assertTrue(TestSession.await(hydra::isConnected));

        MQTTUtil.sendChatMessage(MQTTUtil.getChatTopicString(bob.userId), "hi Bob", 0, null, null, false, null);
        assertTrue(TestSession.await(() -> !bobReceived.isEmpty()));
        // The callback joins topic and payload with a space, so the topic must be chat/<bob's
        // groupId>/<bob's userId> followed by a space.
        assertTrue(bobReceived.get(0).startsWith("chat/" + bob.groupId + "/" + bob.userId + " "));
        assertTrue(bobReceived.get(0).contains("\"m\":\"hi Bob\""));

        // A reply with the same JSON fields the app sends: "i" is a millisecond timestamp and "w"
        // the time in seconds, with the fraction kept.
        String reply = "{\"t\":0,\"u\":\"bob-guid-1\",\"i\":\"" + System.currentTimeMillis() + "\",\"m\":\"hi Alice\",\"n\":\"Bob\",\"f\":\""
                + bob.userId + "\",\"p\":\"ignore\",\"b\":false,\"w\":" + System.currentTimeMillis() / 1000.0 + "}";
        bobClient.publish("chat/" + alice.groupId + "/" + alice.userId, reply.getBytes("UTF-8"), 1, false);
        // The stored message is looked up by the "u" value of the reply.
        assertTrue(TestSession.await(() -> MessageManager.getInstance().getMessageByGuid("bob-guid-1") != null));
        Message stored = MessageManager.getInstance().getMessageByGuid("bob-guid-1");
        assertEquals("hi Alice", stored.text);
        // The message is filed under the chat whose id is bob's user id.
        assertEquals(ChatManager.getInstance().getChatById(bob.userId).id, stored.messageChatId);
    }
}
