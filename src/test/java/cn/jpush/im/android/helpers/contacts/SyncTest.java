/*
 * Checks how the SDK reacts when the service changes a logged-in user's data from its side. Each
 * test logs in "alice", calls operations on `service`, and then waits for an effect the SDK
 * produces on its own thread: an event taken with `nextEvent`, a stored user or nickname, or a
 * higher count of a query in `service.asked`. `asked`, `waitAsked` and `waitLoggedOut` poll these
 * effects through `waitFor`, because the replies arrive later. Two tests call `EventSyncHelper`
 * and `ContactSyncHelper` directly and read the code left in a `Result`.
 */
package cn.jpush.im.android.helpers.contacts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import cn.jiguang.api.JCoreInterface;
import cn.jpush.im.android.DbUtil;
import cn.jpush.im.android.ServiceTestBase;
import cn.jpush.im.android.api.content.PromptContent;
import cn.jpush.im.android.api.content.TextContent;
import cn.jpush.im.android.api.event.LoginStateChangeEvent;
import cn.jpush.im.android.api.event.MessageRetractEvent;
import cn.jpush.im.android.api.event.UserDeletedEvent;
import cn.jpush.im.android.api.event.UserLogoutEvent;
import cn.jpush.im.android.api.model.Conversation;
import cn.jpush.im.android.api.model.Message;
import cn.jpush.im.android.conversation.ConversationImpl;
import cn.jpush.im.android.conversation.UserEntity;
import cn.jpush.im.android.database.MemberHelper;
import cn.jpush.im.android.database.UserEventNotifier;
import cn.jpush.im.android.helpers.RequestHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;
import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class SyncTest extends ServiceTestBase {

    /**
     * Counts the exact matches of `query` in `service.asked`. For example, a list holding
     * "friend_list", "black_list" and "friend_list" gives 2 for "friend_list".
     */
    private int asked(String query) {
        return Collections.frequency(service.asked, query);
    }

    /**
     * Polls until the count reaches `times`. It uses `>=` so that extra queries do not stall the
     * wait; where the exact number matters, the test asserts it separately afterwards.
     */
    private void waitAsked(final String query, final int times) throws Exception {
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return asked(query) >= times;
            }
        });
    }

    /**
     * A current user id of 0L is what these tests treat as no user logged in.
     */
    private void waitLoggedOut() throws Exception {
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return DbUtil.getCurrentUserId() == 0L;
            }
        });
    }

    /**
     * Goes through three cycles of log in, session ended by the service, and logged out. A forced
     * logout yields `UserLogoutEvent` and a deletion yields `UserDeletedEvent`, each taken ahead
     * of the `LoginStateChangeEvent` that follows it. A password change yields only the state
     * event, and each cycle's reason is asserted.
     */
    @Test
    public void sessionEndingEvents() throws Exception {
        login("alice");
        service.forceLogout(alice);
        nextEvent(UserLogoutEvent.class);
        assertEquals(LoginStateChangeEvent.Reason.user_logout, nextEvent(LoginStateChangeEvent.class).getReason());
        // Waits for the local user id to clear before the next login, so that the next cycle
        // starts from a finished logout instead of racing it.
        waitLoggedOut();

        login("alice");
        service.changePassword(alice);
        assertEquals(LoginStateChangeEvent.Reason.user_password_change,
                nextEvent(LoginStateChangeEvent.class).getReason());
        waitLoggedOut();

        login("alice");
        service.deleteUser(alice);
        nextEvent(UserDeletedEvent.class);
        assertEquals(LoginStateChangeEvent.Reason.user_deleted, nextEvent(LoginStateChangeEvent.class).getReason());
        waitLoggedOut();
    }

    @Test
    public void userAndListEvents() throws Exception {
        login("alice");
        // Takes a snapshot of the four counts first, so that queries made during login are not
        // counted. Index 0 is friend_list, 1 no_disturb_list, 2 black_list and 3 blocked_groups;
        // each count is expected to grow by one.
        int[] before = {asked("friend_list"), asked("no_disturb_list"), asked("black_list"), asked("blocked_groups")};
        service.addFriend(bob, alice, null, null);
        // The conversation title is read from the stored user, so bob must be stored as a friend
        // before the title is checked.
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return MemberHelper.getUser(bob) != null && MemberHelper.getUser(bob).isFriend();
            }
        });
        final Conversation withBob = Conversation.createSingleConversation("bob", JCoreInterface.getAppKey());
        assertEquals("Bob", withBob.getTitle());

        service.updateNickname(bob, "Bobby");
        service.updateNickname(alice, "Ally");
        service.clearList(alice, "noDisturb");
        service.clearList(alice, "blacklist");
        service.clearList(alice, "blocked");

        // Each list change must bring at least one fresh query of its own list. The waits run one
        // after another, and any order of arrival passes.
        waitAsked("friend_list", before[0] + 1);
        waitAsked("no_disturb_list", before[1] + 1);
        waitAsked("black_list", before[2] + 1);
        waitAsked("blocked_groups", before[3] + 1);
        // Both the conversation title and bob's stored nickname must follow his rename, and
        // `DbUtil.getNickname` must follow alice's own rename.
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return "Bobby".equals(withBob.getTitle()) && "Bobby".equals(MemberHelper.getUser(bob).getNickname())
                        && "Ally".equals(DbUtil.getNickname());
            }
        });
        // The friend list must be fetched exactly once more, not merely at least once. With
        // before[0] = 1, the count must end at 2; a value of 3 fails.
        assertEquals("the friend-list event, handled once", before[0] + 1, asked("friend_list"));
    }

    @Test
    public void groupEventsMakeTheGroupConversation() throws Exception {
        login("alice");
        long carol = service.register("carol", "Carol");
        final long gid = service.createGroup("team", bob, alice);
        // Waits until the group conversation exists before taking the group_info snapshot, so that
        // queries made while the group was being created are not counted.
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return UserEventNotifier.getInstance().getGroupConversation(gid) != null;
            }
        });
        int groupInfo = asked("group_info");

        // carol was not in the group that was created, so this adds her and the next call removes
        // her; bob then leaves and alice renames the group.
        service.addMembers(gid, bob, carol);
        service.removeMembers(gid, bob, carol);
        service.exitGroup(gid, bob);
        service.renameGroup(gid, alice, "renamed");

        waitAsked("group_info", groupInfo + 1);
    }

    @Test
    public void retractByAnotherUser() throws Exception {
        login("alice");
        ConversationImpl conversation = (ConversationImpl) Conversation.createSingleConversation("bob",
                JCoreInterface.getAppKey());
        long serverId = service.send(bob, alice, 0);
        // The server id is passed in so that the retraction the service announces for that id can
        // be matched to this local message.
        Message theirs = conversation.createReceivedMessage(new TextContent("hi"), "Bob", "bob",
                JCoreInterface.getAppKey(), 1L, serverId, "");

        service.retract(bob, serverId);

        // The event must name this local message by id. The stored message content must be
        // replaced by a `PromptContent` as soon as the event has been taken.
        assertEquals(theirs.getId(), nextEvent(MessageRetractEvent.class).getRetractedMessage().getId());
        assertTrue(conversation.getMessage(theirs.getId()).getContent() instanceof PromptContent);
        final Conversation retracted = conversation;
        // The latest message is polled rather than asserted, because it may be updated after the
        // event is posted.
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return retracted.getLatestMessage().getContent() instanceof PromptContent;
            }
        });
    }

    @Test
    public void eventSyncEndsWithCodeZero() throws Exception {
        login("alice");
        Result result = new Result();
        // Runs the event sync directly with the id "event-0", without going through a push; only
        // the resulting code is checked.
        new EventSyncHelper().sync("event-0", result);
        assertEquals(0, result.code());
    }

    @Test
    public void contactOperationsAreApplied() throws Exception {
        login("alice");
        service.setBlacklisted(alice, bob, true);
        // Waits until bob is stored as blacklisted, so that the friend operation that follows acts
        // on a user already held locally.
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return MemberHelper.getUser(bob) != null && MemberHelper.getUser(bob).getBlacklist() == 1;
            }
        });
        service.addFriend(alice, bob, "Bobby", "colleague");

        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return "Bobby".equals(MemberHelper.getUser(bob).getNotename());
            }
        });
        // The note text comes from the same operation as the notename, so once the notename is
        // seen it can be asserted without another wait.
        assertEquals("colleague", MemberHelper.getUser(bob).getNoteText());
    }

    @Test
    public void eachContactOperationAppliesToItsOwnTargets() throws Exception {
        login("alice");
        final long carol = service.register("carol", "Carol");
        final long dave = service.register("dave", "Dave");
        service.addFriend(alice, carol, "Caz", "");
        // Waits until carol is stored, so that `getUser(carol)` is not null for the cross-checks
        // at the end.
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return MemberHelper.getUser(carol) != null && MemberHelper.getUser(carol).isFriend();
            }
        });
        service.setBlacklisted(alice, dave, true);
        service.setNoDisturbUser(alice, bob, true);

        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                UserEntity user = MemberHelper.getUser(dave);
                return user != null && user.getBlacklist() == 1 && MemberHelper.getUser(bob) != null
                        && MemberHelper.getUser(bob).getNoDisturb() == 1;
            }
        });
        // Each flag must land only on its own target. Carol is a friend but has neither flag, dave
        // has no no-disturb flag and bob is not blacklisted.
        assertEquals(0, MemberHelper.getUser(carol).getBlacklist());
        assertEquals(0, MemberHelper.getUser(carol).getNoDisturb());
        assertEquals(0, MemberHelper.getUser(dave).getNoDisturb());
        assertEquals(0, MemberHelper.getUser(bob).getBlacklist());
    }

    @Test
    public void contactSyncEndsOnAnEmptyAnswerAndOnTimeout() throws Exception {
        login("alice");
        Result empty = new Result();
        // No contact item is expected to match "contact-999", so the sync receives an empty answer
        // and must still end with code 0.
        new ContactSyncHelper().sync("contact-999", empty);
        assertEquals(0, empty.code());

        // A short timeout keeps the test quick. With answers switched off, this sync can only end
        // by timing out, and it is still expected to end with code 0.
        RequestHelper.timeoutMillis = 300L;
        service.setAnswering(false);
        Result result = new Result();

        new ContactSyncHelper().sync("contact-1", result);

        assertEquals(0, result.code());
    }
}
