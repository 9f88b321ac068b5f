/*
 * A JUnit test, run on the Robolectric Android runtime, that drives the client API from start to
 * end against an ImService holding two registered users. It logs in and waits until the user is
 * held locally. It builds a single conversation with sent, custom and received messages, pages
 * through them oldest first, updates a status and an extra, and retracts one message. It then
 * waits for a group conversation that the service's events produce, and logs out. Each result is
 * printed, not asserted, and callbacks are turned into blocking waits through a latch.
 */
package cn.jpush.im.android.example;

import cn.jiguang.api.JCoreInterface;
import cn.jpush.im.android.api.JMessageClient;
import cn.jpush.im.android.api.content.TextContent;
import cn.jpush.im.android.api.enums.MessageStatus;
import cn.jpush.im.android.api.model.Conversation;
import cn.jpush.im.android.api.model.Message;
import cn.jpush.im.android.conversation.ConversationImpl;
import cn.jpush.im.android.database.UserEventNotifier;
import cn.jpush.im.api.BasicCallback;

import imservice.ImService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * An app's use of the SDK, with Robolectric as the Android host and the service stand-in as the IM service.
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleApp {

    private static void print(String step, Object result) {
        System.out.println("[example] " + step + ": " + result);
    }

    /** Calls back once, then lets the caller go on. */
    private static final class Wait extends BasicCallback {
        /**
         * A count of one lets the first gotResult release await; later calls only overwrite
         * result.
         */
        final CountDownLatch done = new CountDownLatch(1);
        /**
         * Volatile so that the waiting thread sees the value even when await returns by timeout,
         * without the latch's ordering.
         */
        volatile String result;

        @Override
        public void gotResult(int code, String message) {
            result = code + " " + message;
            done.countDown();
        }

        String await() throws InterruptedException {
            // The boolean from await is ignored, so a callback that never comes within ten seconds
            // shows as a null result.
            done.await(10, TimeUnit.SECONDS);
            return result;
        }
    }

    @Test
    public void run() throws Exception {
        // register returns the numeric user ids that the send and group calls below take.
        ImService service = new ImService(JCoreInterface.getAppKey());
        long alice = service.register("alice", "Alice");
        long bob = service.register("bob", "Bob");
        JMessageClient.init(RuntimeEnvironment.getApplication());

        Wait login = new Wait();
        // The second argument goes into the nickname parameter, and there is no avatar url.
        JMessageClient.login("alice", "Alice", null, login);
        print("login", login.await());
        // getMyInfo stays null until DbUtil holds a nonzero user id, so the test polls every 20 ms
        // after the callback.
        while (JMessageClient.getMyInfo() == null) {
            Thread.sleep(20);
        }
        print("my info", JMessageClient.getMyInfo());

        // The cast reaches the ConversationImpl methods used below that Conversation does not
        // declare, such as updateServerMessageId and updateMessageStatus.
        ConversationImpl chat = (ConversationImpl) Conversation.createSingleConversation("bob", JCoreInterface.getAppKey());
        Message first = chat.createSendTextMessage("Hello Bob");
        print("sent", first);
        Message second = chat.createSendTextMessage("Lunch at noon?");
        // Binds this local message to the id the service returns for a send to the peer; this is
        // the message retracted later.
        chat.updateServerMessageId(second, service.send(alice, bob, 0));
        print("sent", second);
        print("sent", chat.createSendCustomMessage(Collections.singletonMap("mood", "happy")));
        // The received text message is built locally from the current time and the service id of a
        // send in the opposite direction.
        print("received", chat.createReceivedMessage(new TextContent("Sure!"), "Bob", "bob",
                JCoreInterface.getAppKey(), System.currentTimeMillis(), service.send(bob, alice, 0), "m1"));

        // Four messages exist at this point, so the pages start at offsets 0 and 2, and the empty
        // page at offset 4 ends the loop.
        for (int offset = 0; ; offset += 2) {
            List<Message> page = chat.getMessagesFromOldest(offset, 2);
            if (page.isEmpty()) {
                break;
            }
            print("page from " + offset, page);
        }
        print("status updated", chat.updateMessageStatus(first, MessageStatus.send_success));
        print("extra updated", chat.updateMessageExtra(first, "read", true));
        // Reads the message back from the conversation twice, to show both the updated message and
        // its boolean extra.
        print("stored again", chat.getMessage(first.getId()) + " extra read="
                + chat.getMessage(first.getId()).getContent().getBooleanExtra("read"));

        Wait retract = new Wait();
        chat.retractMessage(second, retract);
        // Prints the content type that the stored copy has after the retraction.
        print("retract", retract.await() + ", now " + chat.getMessage(second.getId()).getContent().getContentType());

        // The peer creates the group and then adds the logged-in user, so the local group
        // conversation appears only through the event sync.
        long gid = service.createGroup("lunch", bob);
        service.addMembers(gid, bob, alice);
        // Polls at most 100 times 50 ms, about five seconds; if nothing arrives, group stays null
        // and the next print throws NullPointerException.
        for (int i = 0; i < 100 && UserEventNotifier.getInstance().getGroupConversation(gid) == null; i++) {
            Thread.sleep(50);
        }
        ConversationImpl group = UserEventNotifier.getInstance().getGroupConversation(gid);
        print("group conversation after the event sync", group.getTargetId() + ", messages "
                + group.getAllMessage().size());

        JMessageClient.logout();
        // The value is null only if logout has brought the current user id back to zero.
        print("logout, my info", JMessageClient.getMyInfo());
    }
}
