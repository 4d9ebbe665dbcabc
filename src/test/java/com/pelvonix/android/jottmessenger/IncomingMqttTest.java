/*
 * Feeds raw chat and group payloads to the app through TestSession.arrive for a logged-in user,
 * then checks through the managers what each message type leaves in the database. Payloads are
 * compact JSON, and the assertions tie each key to a field: u is the guid that is later looked up,
 * m the text, t the type and g the group. The one-to-one test builds its state in order. A message
 * the user sent must be stored before the delivered, read and heart events that name its guid can
 * update it.
 */
package com.pelvonix.android.jottmessenger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.pelvonix.android.jottmessenger.db.ChatManager;
import com.pelvonix.android.jottmessenger.db.GroupManager;
import com.pelvonix.android.jottmessenger.db.MessageManager;
import com.pelvonix.android.jottmessenger.model.Chat;
import com.pelvonix.android.jottmessenger.model.Group;
import com.pelvonix.android.jottmessenger.model.Message;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class IncomingMqttTest {

    private static final String ME = "a00000000001";
    private static final String BOB = "b00000000002";
    private static final String GROUP = "g00000000001";

    /**
     * Runs before each test, so the managers open the database chosen for this user.
     */
    @Before
    public void logIn() {
        TestSession.logIn(ME, "alice", "Alice", "token-a");
    }

    /**
     * Gives seconds with a fraction, the form the w field carries: 2500 ms gives "2.5". Current
     * times print in exponent form, such as 1.7E9, which is still a valid JSON number.
     */
    private static String now() {
        return String.valueOf(System.currentTimeMillis() / 1000.0);
    }

    @Test
    public void oneToOneMessagesAreParsedByTypeAndStored() throws Exception {
        // The topic names the sender, then the receiver. The chat the message lands in is keyed by
        // the sender, so getChatById(BOB) finds it.
        TestSession.arrive("chat/" + BOB + "/" + ME, "{\"t\":0,\"u\":\"g-100\",\"i\":\"1\",\"m\":\"hello there\",\"n\":\"Bob\",\"f\":\"" + BOB + "\",\"p\":\"ignore\",\"w\":" + now() + "}");
        Message incoming = MessageManager.getInstance().getMessageByGuid("g-100");
        assertEquals("hello there", incoming.text);
        Chat chat = ChatManager.getInstance().getChatById(BOB);
        assertNotNull(chat);
        // Messages refer to the chat's id field, not to its chatId.
        assertEquals(chat.id, incoming.messageChatId);

        // A message the user sent, stored directly so the later status events have a row to
        // update. Its messageId 123 matches the i field of the delivered and read events.
        Message mine = new Message();
        mine.messageGuid = "mine-1";
        mine.senderUserId = ME;
        mine.receiverUserId = BOB;
        mine.text = "yo";
        mine.messageId = "123";
        mine.messageChatId = chat.id;
        MessageManager.getInstance().create(mine);
        // Type 1 marks the guid delivered and type 2 marks it read. Statuses are stored as the
        // ordinal of Message.Status.
        TestSession.arrive("chat/" + BOB + "/" + ME, "{\"t\":1,\"u\":\"mine-1\",\"i\":\"123\",\"f\":\"" + BOB + "\"}");
        assertEquals(Message.Status.DELIVERED.ordinal(), MessageManager.getInstance().getMessageByGuid("mine-1").messageStatus);
        TestSession.arrive("chat/" + BOB + "/" + ME, "{\"t\":2,\"u\":\"mine-1\",\"i\":\"123\",\"f\":\"" + BOB + "\"}");
        assertEquals(Message.Status.READ.ordinal(), MessageManager.getInstance().getMessageByGuid("mine-1").messageStatus);
        // A heart (type 3) names the hearted message by its guid in u, and the user whose message
        // it was in p_id. It sets isHearted on that stored message, while carrying its own id 124.
        TestSession.arrive("chat/" + BOB + "/" + ME, "{\"t\":3,\"u\":\"mine-1\",\"i\":\"124\",\"m\":\"hearted your message\",\"n\":\"Bob\",\"f\":\"" + BOB + "\",\"p_id\":\"" + ME + "\"}");
        assertTrue(MessageManager.getInstance().getMessageByGuid("mine-1").isHearted);
    }

    @Test
    public void groupMessagesAreParsedByTypeAndStored() throws Exception {
        // The group is registered with both the chat manager and the group manager first, so
        // incoming group messages have a chat and a group to update.
        Group group = new Group();
        group.groupId = GROUP;
        group.name = "Team";
        group.relayId = GROUP;
        group.ownerUserId = BOB;
        group.cover = "";
        ChatManager.getInstance().insertGroupChat(Collections.singletonList(group));
        GroupManager.getInstance().addGroup(Collections.singletonList(group));

        TestSession.arrive("group/" + GROUP, "{\"t\":0,\"u\":\"gm-1\",\"i\":\"5\",\"m\":\"hi team\",\"n\":\"Bob\",\"f\":\"" + BOB + "\",\"g\":\"" + GROUP + "\",\"w\":" + now() + "}");
        assertEquals(GROUP, MessageManager.getInstance().getMessageByGuid("gm-1").groupId);

        // Type 7 is an image: its l value is stored as the message's image.
        TestSession.arrive("group/" + GROUP, "{\"t\":7,\"u\":\"im-1\",\"i\":\"7\",\"l\":\"https://x/y.jpg\",\"iw\":10,\"ih\":20,\"n\":\"Bob\",\"f\":\"" + BOB + "\",\"g\":\"" + GROUP + "\",\"w\":" + now() + "}");
        assertEquals("https://x/y.jpg", MessageManager.getInstance().getMessageByGuid("im-1").image);

        // Type 26 stores a message of that type and also renames the stored group to the gname
        // value.
        TestSession.arrive("group/" + GROUP, "{\"t\":26,\"u\":\"gm-2\",\"i\":\"6\",\"m\":\"changed the group name to Squad\",\"n\":\"Bob\",\"f\":\"" + BOB + "\",\"g\":\"" + GROUP + "\",\"gname\":\"Squad\",\"w\":" + now() + "}");
        assertEquals(26, MessageManager.getInstance().getMessageByGuid("gm-2").type);
        assertEquals("Squad", GroupManager.getInstance().getGroup(GROUP).name);
    }
}
