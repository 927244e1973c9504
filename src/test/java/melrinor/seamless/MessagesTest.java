/*
 * Exercises MessageManager in-process against the backend fixture with two users. Bob's manager is
 * built directly on a registered UserAuth, while Alice's is taken from ClientManager after she
 * becomes the client and is registered. call and result run the callback-style methods with
 * success and error callbacks, and result yields the success value. Four messages alternate
 * between the two players. The test then checks the unread counts, the conversation's order and
 * senders, and that marking it read changes only that conversation.
 */
package melrinor.seamless;

import static melrinor.seamless.BackendFixture.await;
import static melrinor.seamless.BackendFixture.call;
import static melrinor.seamless.BackendFixture.result;
import static melrinor.seamless.BackendFixture.sql;
import static melrinor.seamless.BackendFixture.uuid;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import java.util.UUID;

import org.junit.jupiter.api.Test;

import melrinor.seamless.auth.UserAuth;
import melrinor.seamless.client.ClientManager;
import melrinor.seamless.messages.MessageManager;
import melrinor.seamless.messages.PrivateMessage;

/** Private messages between two players: sent both ways, loaded in order, marked read, counted. */
class MessagesTest {
    @Test
    void twoPlayersExchangeMessagesThenReadTheConversationInOrder() throws Exception {
        BackendFixture.start();
        UUID alice = uuid("Alice");
        UUID bob = uuid("Bob");
        // Bob is the client while his own UserAuth registers; Alice becomes the client afterwards
        // for the ClientManager auth and manager.
        BackendFixture.client("Bob");
        MessageManager bobMessages = new MessageManager(BackendFixture.register(new UserAuth(BackendFixture.http())), BackendFixture.http());
        BackendFixture.client("Alice");
        BackendFixture.register(ClientManager.getUserAuth());
        MessageManager messages = ClientManager.getMessageManager();
        // Carol's message to Alice belongs to another conversation.
        sql("insert into private_messages (sender_uuid, receiver_uuid, message) values (?, ?, 'Not this one')", uuid("Carol"), alice);

        call((done, error) -> messages.sendMessage(bob, "Hi Bob", done, error));
        // Quotes, plus, ampersand and equals must reach the backend unchanged, which the exact
        // match on the conversation below checks.
        call((done, error) -> bobMessages.sendMessage(alice, "Hi \"Alice\", a+b & c=d", done, error));
        call((done, error) -> messages.sendMessage(bob, "Hosting tonight?", done, error));
        call((done, error) -> bobMessages.sendMessage(alice, "Yes!", done, error));

        // Bob has two unread messages, both from Alice.
        assertEquals(2, BackendFixture.<Integer>result((r, error) -> bobMessages.getUnreadCount(r, error)));
        List<PrivateMessage> conversation = result((r, error) -> messages.loadConversation(bob, r, error));
        assertEquals(List.of("Hi Bob", "Hi \"Alice\", a+b & c=d", "Hosting tonight?", "Yes!"),
                conversation.stream().map(PrivateMessage::getMessage).toList());
        assertEquals(List.of(alice, bob, alice, bob), conversation.stream().map(PrivateMessage::getSenderUuid).toList());

        // Alice has three unread messages: Bob's two and Carol's one.
        assertEquals(3, BackendFixture.<Integer>result((r, error) -> messages.getUnreadCount(r, error)));
        // The test does not wait on this call, hence the await below, which also requires Carol's
        // message to stay unread.
        messages.markConversationRead(bob);
        await("Bob's messages read, Carol's not", () -> sql("select message from private_messages where receiver_uuid = ? and read = false", alice)
                .equals(List.of(java.util.Map.of("message", "Not this one"))));
    }
}
