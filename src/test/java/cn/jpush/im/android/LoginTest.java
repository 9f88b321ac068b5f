/*
 * Exercises login and logout against an in-process ImService. A successful login stores the user's
 * id, name, nickname, SDK version and mode, and opens the user database. The session's follow-up
 * requests bring in what the service already holds, such as a friend. Refused, timed-out and
 * failed logins leave no user state, and logout clears it.
 */
package cn.jpush.im.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import cn.jiguang.api.JCoreInterface;
import cn.jpush.im.android.api.JMessageClient;
import cn.jpush.im.android.api.model.Conversation;
import cn.jpush.im.android.conversation.UserEntity;
import cn.jpush.im.android.database.MemberHelper;
import cn.jpush.im.android.helpers.RequestHelper;
import cn.jpush.im.android.storage.user.UserStorage;

import imservice.ImService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class LoginTest extends ServiceTestBase {

    @Test
    public void loginKeepsTheUserState() throws Exception {
        Result result = new Result();
        JMessageClient.login("alice", "Alice A", null, result);

        assertEquals(0, result.code());
        assertEquals(alice, DbUtil.getCurrentUserId());
        assertEquals("alice", DbUtil.getCurrentUserName());
        assertEquals("Alice A", DbUtil.getNickname());
        assertEquals(JMessageClient.getSdkVersionString(), DbUtil.getSdkVersion());
        assertEquals(Integer.MAX_VALUE, DbUtil.getStoredMode());
        assertTrue(UserStorage.isOpen());
        // The own-info fetch finishes after login reports success, so the test polls until it is
        // held and no request is pending.
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return JMessageClient.getMyInfo() != null && RequestHelper.pendingRequests.isEmpty();
            }
        });
        assertEquals("alice", JMessageClient.getMyInfo().getUserName());
    }

    @Test
    public void sessionRequestHandsOverWhatTheServiceHolds() throws Exception {
        // The friendship exists on the service before login, so only the session's own requests
        // can put bob into the user cache as a friend.
        service.addFriend(bob, alice, "Al", "met at work");

        login("alice");

        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                UserEntity friend = MemberHelper.getUser(bob);
                return friend != null && friend.isFriend();
            }
        });
    }

    @Test
    public void failedLoginsKeepNoUserState() throws Exception {
        Result refused = new Result();
        JMessageClient.login("nobody", null, null, refused);
        // await() is used here instead of code() because the message is checked as well.
        Object[] answer = refused.await();
        assertEquals(ImService.USER_NOT_EXIST, answer[0]);
        assertEquals("user not exist", answer[1]);

        // The 300 ms timeout with answering turned off lets this login end well inside the
        // 5-second wait of Result.
        RequestHelper.timeoutMillis = 300L;
        service.setAnswering(false);
        Result timedOut = new Result();
        JMessageClient.login("alice", null, null, timedOut);
        assertEquals(871201, timedOut.code());

        JCoreInterface.connect(null);
        Result failed = new Result();
        JMessageClient.login("alice", null, null, failed);
        assertEquals(871300, failed.code());

        // After all three failed logins the user id is 0, no user database is open and no request
        // is left pending.
        assertEquals(0L, DbUtil.getCurrentUserId());
        assertFalse(UserStorage.isOpen());
        assertTrue(RequestHelper.pendingRequests.isEmpty());
    }

    @Test
    public void logoutClearsTheUserState() throws Exception {
        login("alice");

        JMessageClient.logout();

        assertNull(JMessageClient.getMyInfo());
        assertEquals(0L, DbUtil.getCurrentUserId());
        // With no user logged in, creating a conversation returns null.
        assertNull(Conversation.createSingleConversation("bob", JCoreInterface.getAppKey()));
    }
}
