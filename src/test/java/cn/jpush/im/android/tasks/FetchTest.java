/*
 * Tests the SDK's fetch paths against the service: conversation target info, user and group info,
 * the friend, blacklist, no-disturb and blocked lists, batch group info, `UserKeys` lookups and
 * retractions. Each callback places an Object[] holding the code and the result in `answers`, and
 * `answer()` takes them one by one with a 5-second limit. Each request is therefore matched to the
 * answer taken right after it. Before each test, carol is registered, the group "team" is created
 * with owner bob and members alice and carol, and alice logs in.
 */
package cn.jpush.im.android.tasks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import cn.jiguang.api.JCoreInterface;
import cn.jpush.im.android.ServiceTestBase;
import cn.jpush.im.android.api.ContactManager;
import cn.jpush.im.android.api.JMessageClient;
import cn.jpush.im.android.api.callback.GetBlockedGroupsCallback;
import cn.jpush.im.android.api.callback.GetGroupInfoCallback;
import cn.jpush.im.android.api.callback.GetNoDisturbListCallback;
import cn.jpush.im.android.api.callback.GetUserInfoCallback;
import cn.jpush.im.android.api.callback.GetUserInfoListCallback;
import cn.jpush.im.android.api.content.PromptContent;
import cn.jpush.im.android.api.content.TextContent;
import cn.jpush.im.android.api.event.MessageRetractEvent;
import cn.jpush.im.android.api.model.Conversation;
import cn.jpush.im.android.api.model.GroupInfo;
import cn.jpush.im.android.api.model.Message;
import cn.jpush.im.android.api.model.UserInfo;
import cn.jpush.im.android.conversation.ConversationImpl;
import cn.jpush.im.android.conversation.GroupInfoImpl;
import cn.jpush.im.android.conversation.UserEntity;
import cn.jpush.im.android.database.MemberHelper;
import cn.jpush.im.android.utils.UserKeys;

import imservice.ImService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class FetchTest extends ServiceTestBase {

    /**
     * Callbacks may run on another thread, so a blocking queue hands their results to the test
     * thread. Index 0 always holds the code.
     */
    private final BlockingQueue<Object[]> answers = new LinkedBlockingQueue<Object[]>();
    private long carol;
    private long gid;

    /**
     * The users and the group are created before the login, so they already exist when alice's
     * session starts.
     */
    @Before
    public void loginAlice() throws Exception {
        carol = service.register("carol", "Carol");
        gid = service.createGroup("team", bob, alice, carol);
        login("alice");
    }

    private Object[] answer() throws InterruptedException {
        // A null here means no callback arrived within 5 seconds; the test fails with "no answer"
        // instead of hanging.
        Object[] answer = answers.poll(5, TimeUnit.SECONDS);
        assertTrue("no answer", answer != null);
        return answer;
    }

    private GetUserInfoCallback userCallback() {
        return new GetUserInfoCallback() {
            @Override
            public void gotResult(int code, String message, UserInfo info) {
                // The message is dropped; only the code and the payload are kept.
                answers.add(new Object[]{code, info});
            }
        };
    }

    private GetUserInfoListCallback usersCallback() {
        return new GetUserInfoListCallback() {
            @Override
            public void gotResult(int code, String message, List<UserInfo> users) {
                answers.add(new Object[]{code, users});
            }
        };
    }

    /**
     * Joins user names, or group names for any element that is not a `UserInfo`, with single
     * spaces. For example, bob and carol give "bob carol". Any other element type would fail the
     * cast.
     */
    private static String names(Object users) {
        StringBuilder names = new StringBuilder();
        for (Object user : (List<?>) users) {
            names.append(user instanceof UserInfo ? ((UserInfo) user).getUserName()
                    : ((GroupInfo) user).getGroupName()).append(' ');
        }
        return names.toString().trim();
    }

    @Test
    public void targetNotHeldIsFetched() throws Exception {
        final Conversation single = Conversation.createSingleConversation("carol", JCoreInterface.getAppKey());
        final Conversation group = Conversation.createGroupConversation(gid);
        // The results of these first reads are not used; the wait below polls the same calls until
        // the fetched data appears.
        single.getTargetInfo();
        group.getTargetInfo();

        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return single.getTargetInfo() instanceof UserEntity
                        && "Carol".equals(((UserEntity) single.getTargetInfo()).getNickname())
                        && "team".equals(((GroupInfo) group.getTargetInfo()).getGroupName());
            }
        });
        // Three members are expected: bob, alice and carol, from the setup.
        assertEquals(3, ((GroupInfoImpl) group.getTargetInfo()).getGroupMembers().size());
    }

    @Test
    public void userInfoByNameAndUnknownUser() throws Exception {
        JMessageClient.getUserInfo("bob", userCallback());
        Object[] found = answer();
        assertEquals(0, found[0]);
        assertEquals(bob, ((UserInfo) found[1]).getUserID());
        // After the fetch by name, `UserKeys` maps bob's id to his username.
        assertEquals("bob", UserKeys.getUserName(bob));

        JMessageClient.getUserInfo("nobody", userCallback());
        Object[] unknown = answer();
        assertEquals(ImService.USER_NOT_EXIST, unknown[0]);
        assertNull(unknown[1]);

        // 4040 is a group id the test never creates, so the task must answer with the
        // group-not-exist code.
        new GetGroupInfoTask(4040L, new GetGroupInfoCallback() {
            @Override
            public void gotResult(int code, String message, GroupInfo info) {
                answers.add(new Object[]{code, info});
            }
        }, false).execute();
        assertEquals(ImService.GROUP_NOT_EXIST, answer()[0]);
    }

    @Test
    public void listsAreFetchedAndFlagged() throws Exception {
        service.addFriend(alice, bob, null, null);
        service.setBlacklisted(alice, carol, true);
        service.setNoDisturbUser(alice, bob, true);
        service.setNoDisturbGroup(alice, gid, true);
        service.setBlockedGroup(alice, gid, true);

        // Each list is requested only after the previous answer has been taken, so every answer
        // belongs to the request just made.
        ContactManager.getFriendList(usersCallback());
        assertEquals("bob", names(answer()[1]));
        JMessageClient.getBlacklist(usersCallback());
        assertEquals("carol", names(answer()[1]));
        JMessageClient.getNoDisturblist(new GetNoDisturbListCallback() {
            @Override
            public void gotResult(int code, String message, List<UserInfo> users, List<GroupInfo> groups) {
                answers.add(new Object[]{code, users, groups});
            }
        });
        Object[] noDisturb = answer();
        assertEquals("bob", names(noDisturb[1]));
        assertEquals("team", names(noDisturb[2]));
        JMessageClient.getBlockedGroupsList(new GetBlockedGroupsCallback() {
            @Override
            public void gotResult(int code, String message, List<GroupInfo> groups) {
                answers.add(new Object[]{code, groups});
            }
        });
        assertEquals("team", names(answer()[1]));

        // The list fetches must also mark the local users, not only return them.
        assertTrue(MemberHelper.getUser(bob).isFriend());
        assertEquals(1, MemberHelper.getUser(bob).getNoDisturb());
        assertEquals(1, MemberHelper.getUser(carol).getBlacklist());
    }

    @Test
    public void aFetchedListClearsTheFlagsOfUsersNoLongerOnIt() throws Exception {
        service.setNoDisturbUser(alice, bob, true);
        service.setBlacklisted(alice, carol, true);
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return MemberHelper.getUser(bob) != null && MemberHelper.getUser(bob).getNoDisturb() == 1
                        && MemberHelper.getUser(carol) != null && MemberHelper.getUser(carol).getBlacklist() == 1;
            }
        });

        // After the lists are emptied, the refetched lists no longer contain bob or carol, and
        // their local flags must return to 0.
        service.clearList(alice, "noDisturb");
        service.clearList(alice, "blacklist");

        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return MemberHelper.getUser(bob).getNoDisturb() == 0 && MemberHelper.getUser(carol).getBlacklist() == 0;
            }
        });
    }

    @Test
    public void groupsInBatchAndUserKeys() throws Exception {
        long other = service.createGroup("other", carol);
        // A `LinkedHashMap` keeps gid ahead of other. Each entry starts with null info, which the
        // task is expected to fill.
        Map<Long, GetGroupInfoListTaskMng.GroupEntity> groups = new LinkedHashMap<Long, GetGroupInfoListTaskMng.GroupEntity>();
        groups.put(gid, new GetGroupInfoListTaskMng.GroupEntity(gid, null));
        groups.put(other, new GetGroupInfoListTaskMng.GroupEntity(other, null));
        new GetGroupInfoListTask(alice, groups, new GetGroupInfoListTask.GetGroupInfoInBatchCallback() {
            @Override
            public void gotResult(int code, String message, Map<Long, GetGroupInfoListTaskMng.GroupEntity> filled) {
                answers.add(new Object[]{code, filled});
            }
        }, false).execute();
        assertEquals(0, answer()[0]);
        // The test reads its own `groups` map, not the map given to the callback, so the info must
        // have been filled into the entries that were passed in.
        assertEquals("other", groups.get(other).info.getGroupName());

        UserKeys.requestUserInfo(carol, userCallback());
        assertEquals("carol", ((UserInfo) answer()[1]).getUserName());
        UserKeys.requestUserInfoList(Arrays.asList(bob, carol), usersCallback());
        // The names come back in request order, bob then carol.
        assertEquals("bob carol", names(answer()[1]));
        UserKeys.requestUserKeys(Arrays.asList(carol), new UserKeys.ResultCallback() {
            @Override
            public void gotResult(int code, String message, List<String> keys) {
                answers.add(new Object[]{code, keys});
            }
        });
        assertEquals(Arrays.asList("carol"), answer()[1]);
    }

    @Test
    public void retractThroughTheService() throws Exception {
        ConversationImpl conversation = (ConversationImpl) Conversation.createSingleConversation("bob",
                JCoreInterface.getAppKey());
        Message mine = conversation.createSendTextMessage("oops");
        // Attaches the server id of the message sent to bob, so that the retraction can refer to
        // it.
        conversation.updateServerMessageId(mine, service.send(alice, bob, 0));
        Result result = new Result();

        conversation.retractMessage(mine, result);

        assertEquals(0, result.code());
        // The event must carry this same message object, and the stored content must become a
        // `PromptContent`.
        assertEquals(mine, nextEvent(MessageRetractEvent.class).getRetractedMessage());
        assertTrue(conversation.getMessage(mine.getId()).getContent() instanceof PromptContent);
    }

    @Test
    public void refusedRetracts() throws Exception {
        ConversationImpl conversation = (ConversationImpl) Conversation.createSingleConversation("bob",
                JCoreInterface.getAppKey());
        Message theirs = conversation.createReceivedMessage(new TextContent("hi"), "Bob", "bob",
                JCoreInterface.getAppKey(), 1L, service.send(bob, alice, 0), "");
        Result refused = new Result();
        conversation.retractMessage(theirs, refused);
        // alice may not retract bob's message, so the refusal code comes back and the stored
        // content stays a `TextContent`.
        assertEquals(ImService.RETRACT_REFUSED, refused.code());
        assertTrue(conversation.getMessage(theirs.getId()).getContent() instanceof TextContent);

        Result none = new Result();
        // A null message gets its own code, which is asserted as it stands.
        conversation.retractMessage(null, none);
        assertEquals(871301, none.code());
    }
}
