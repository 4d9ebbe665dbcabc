/*
 * Checks that the database managers write and read back users, chats and messages in the database
 * picked for the logged-in user. All steps share one database and depend on order: the chat is
 * stored and read back before the message that points at its id.
 */
package com.pelvonix.android.jottmessenger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.pelvonix.android.jottmessenger.application.DependencyProvider;
import com.pelvonix.android.jottmessenger.db.ChatManager;
import com.pelvonix.android.jottmessenger.db.MessageManager;
import com.pelvonix.android.jottmessenger.db.UserManager;
import com.pelvonix.android.jottmessenger.model.Chat;
import com.pelvonix.android.jottmessenger.model.Message;
import com.pelvonix.android.jottmessenger.model.User;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class MessageStorageTest {

    @Test
    public void managersWriteAndReadBackInThePerUserDatabase() {
        TestSession.logIn("a00000000001", "alice", "Alice", "token-a");
        // The database file is named from the username's hash: "u", then the absolute value of
        // "alice".hashCode(), then ".db".
        assertTrue(DependencyProvider.getInstance().getDB().getPath().endsWith("u" + Math.abs("alice".hashCode()) + ".db"));

        User bob = new User();
        bob.userId = "b00000000002";
        bob.userName = "bob";
        bob.name = "Bob";
        bob.isUserContact = true;
        UserManager.getInstance().insertOrUpdate(new ArrayList<>(Collections.singletonList(bob)));
        User back = UserManager.getInstance().selectUserWithId("b00000000002");
        assertEquals("Bob", back.name);
        assertEquals("bob", back.userName);

        User pseudo = new User(); // a phone contact without an account, who then joins
        pseudo.userId = "5550199";
        pseudo.name = "Dan";
        // A placeholder row keyed by a phone number comes first, then the real account with
        // oldUserId pointing at it. insertOrUpdateContact must make the account findable under its
        // new id and leave other users, such as bob, unchanged.
        UserManager.getInstance().insertOrUpdate(new ArrayList<>(Collections.singletonList(pseudo)));
        User dan = new User();
        dan.userId = "d00000000004";
        dan.oldUserId = pseudo.userId;
        dan.userName = "dan";
        dan.name = "Dan";
        UserManager.getInstance().insertOrUpdateContact(dan);
        assertEquals("dan", UserManager.getInstance().selectUserWithId("d00000000004").userName);
        assertEquals("bob", UserManager.getInstance().selectUserWithId(bob.userId).userName);

        Chat chat = new Chat();
        chat.chatId = bob.userId;
        chat.name = "Bob";
        chat.pendingText = "draft";
        // chatId holds the other user's id. The id field of the row read back is what messages
        // refer to.
        ChatManager.getInstance().insertOrUpdate(chat);
        Chat chatBack = ChatManager.getInstance().getChatById(bob.userId);
        assertEquals("draft", chatBack.pendingText);

        Message m = new Message();
        m.messageGuid = "guid-1";
        m.senderUserId = bob.userId;
        m.receiverUserId = "a00000000001";
        m.text = "hello";
        // The chat is linked through chatBack.id, which is known only after the chat has been
        // stored and read back.
        m.messageChatId = chatBack.id;
        MessageManager.getInstance().create(m);
        Message messageBack = MessageManager.getInstance().getMessageByGuid("guid-1");
        assertNotNull(messageBack);
        assertEquals("hello", messageBack.text);
        assertEquals(chatBack.id, messageBack.messageChatId);
    }
}
