/*
 * Checks the local message store through a single conversation with bob, opened after alice logs
 * in and bob is cached with nickname "Bob B". Each test either composes or receives messages and
 * reads them back from the store, not from the returned objects, to see what persisted. Unread
 * tests compare against the global UnreadTotal read at the start, since other conversations may
 * share it. Roaming and member checks wait on EventBus events or poll, because that work finishes
 * off the test thread.
 */
package cn.jpush.im.android.conversation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import cn.jiguang.api.JCoreInterface;
import cn.jpush.im.android.ServiceTestBase;
import cn.jpush.im.android.UnreadTotal;
import cn.jpush.im.android.api.content.CustomContent;
import cn.jpush.im.android.api.content.FileContent;
import cn.jpush.im.android.api.content.ImageContent;
import cn.jpush.im.android.api.content.LocationContent;
import cn.jpush.im.android.api.content.MessageContent;
import cn.jpush.im.android.api.content.PromptContent;
import cn.jpush.im.android.api.content.TextContent;
import cn.jpush.im.android.api.content.VoiceContent;
import cn.jpush.im.android.api.enums.ContentType;
import cn.jpush.im.android.api.enums.MessageDirect;
import cn.jpush.im.android.api.enums.MessageStatus;
import cn.jpush.im.android.api.event.ConversationRefreshEvent;
import cn.jpush.im.android.api.event.OfflineMessageEvent;
import cn.jpush.im.android.api.model.Conversation;
import cn.jpush.im.android.api.model.Message;
import cn.jpush.im.android.api.model.UserInfo;
import cn.jpush.im.android.database.MemberHelper;
import cn.jpush.im.android.database.UserTable;

import bolts.Task;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class StoreTest extends ServiceTestBase {

    private ConversationImpl conversation;
    private String appKey;

    /**
     * Bob is saved to the user cache before the conversation is created, which is where the title
     * "Bob B" and the target info checked later come from.
     */
    @Before
    public void openConversation() throws Exception {
        login("alice");
        appKey = JCoreInterface.getAppKey();
        UserEntity bobUser = new UserEntity();
        bobUser.setUserID(bob);
        bobUser.setUserName("bob");
        bobUser.setNickname("Bob B");
        bobUser.setAppKey(appKey);
        MemberHelper.saveUser(bobUser);
        conversation = (ConversationImpl) Conversation.createSingleConversation("bob", appKey);
    }

    private File file(String name) throws Exception {
        File file = File.createTempFile(name, ".bin");
        FileOutputStream out = new FileOutputStream(file);
        out.write(new byte[]{1, 2, 3});
        out.close();
        return file;
    }

    /**
     * Stores a text message received from bob at the given time and server id, sent under nickname
     * "Bob B".
     */
    private Message receive(String text, long time, long serverId) {
        return conversation.createReceivedMessage(new TextContent(text), "Bob B", "bob", appKey, time, serverId, "m");
    }

    /**
     * Composes one message of each of the six content types, then checks that the stored type,
     * direction, status and sender match.
     */
    @Test
    public void composesEachKindOfOutgoingMessage() throws Exception {
        Map<String, String> values = new HashMap<String, String>();
        values.put("k", "v");
        // The order here must line up with types below, since both are read by the same index.
        Message[] sent = {
                conversation.createSendTextMessage("hi"),
                conversation.createSendImageMessage(file("img")),
                conversation.createSendVoiceMessage(file("voice"), 3),
                conversation.createSendFileMessage(file("doc"), "doc.txt", null),
                conversation.createLocationMessage(116.4, 39.9, 15, "Beijing"),
                conversation.createSendCustomMessage(values, "custom notice")};
        ContentType[] types = {ContentType.text, ContentType.image, ContentType.voice, ContentType.file,
                ContentType.location, ContentType.custom};
        for (int i = 0; i < sent.length; i++) {
            // Read back by id from the store, so the check covers what was persisted, not the
            // objects just returned.
            ChatMessage stored = (ChatMessage) conversation.getMessage(sent[i].getId());
            assertEquals(types[i], stored.getContent().getContentType());
            assertEquals(MessageDirect.send, stored.getDirect());
            assertEquals(MessageStatus.created, stored.getStatus());
            assertEquals("alice", stored.getFromID());
        }
        assertEquals(3, ((VoiceContent) conversation.getMessage(sent[2].getId()).getContent()).getDuration());
        assertEquals("doc.txt", ((FileContent) conversation.getMessage(sent[3].getId()).getContent()).getFileName());
        assertEquals("Beijing", ((LocationContent) conversation.getMessage(sent[4].getId()).getContent()).getAddress());
        ChatMessage custom = (ChatMessage) conversation.getMessage(sent[5].getId());
        assertEquals("v", ((CustomContent) custom.getContent()).getStringValue("k"));
        // The custom message, built with a notice text, is stored with flag 1, while the plain
        // text message keeps 0.
        assertEquals(1, custom.getFlag());
        assertEquals(0, ((ChatMessage) sent[0]).getFlag());
        // The latest message is the last one composed.
        assertEquals(sent[5].getId(), conversation.getLatestMessage().getId());
    }

    /**
     * @-lists are stored for the group conversation but not for the single one.
     */
    @Test
    public void atListsNameTheMembersOfGroupMessages() {
        ConversationImpl group = (ConversationImpl) Conversation.createGroupConversation(77L);
        List<UserInfo> at = new ArrayList<UserInfo>();
        at.add(MemberHelper.getUser(bob));

        ChatMessage atBob = (ChatMessage) group.createSendMessage(new TextContent("@bob"), at, null);
        ChatMessage atAll = (ChatMessage) group.createSendMessageAtAllMember(new TextContent("@all"), "notice");
        // The same at list given to the single conversation with bob is dropped, so its at list is
        // null.
        ChatMessage single = (ChatMessage) conversation.createSendMessage(new TextContent("x"), at, null);

        assertEquals(Collections.singletonList(bob), ((ChatMessage) group.getMessage(atBob.getId())).getAtList());
        // The at-all message stores the one-element list [1] instead of member ids, and gets flag
        // 1 like the custom message.
        assertEquals(Collections.singletonList(1L), ((ChatMessage) group.getMessage(atAll.getId())).getAtList());
        assertEquals(1, atAll.getFlag());
        assertNull(single.getAtList());
    }

    @Test
    public void storesIncomingMessages() {
        // Read first because UnreadTotal is global, so the test compares against the starting
        // value instead of zero.
        int total = UnreadTotal.get();
        Message received = receive("hello", 1000L, 501L);
        ChatMessage inserted = new ChatMessage(MessageDirect.receive, new TextContent("again"), "bob", appKey,
                "Bob B", "bob", appKey, "Bob B", conversation.getType(), null);
        inserted.prepare();
        inserted.setCreateTime(2000L);

        // Of the two messages, one created as received and one inserted with the unread flag, the
        // counts rise by exactly one.
        conversation.insertMessage(inserted, true);

        ChatMessage stored = (ChatMessage) conversation.getMessage(received.getId());
        assertEquals(MessageDirect.receive, stored.getDirect());
        assertEquals(MessageStatus.receive_success, stored.getStatus());
        assertEquals(501L, (long) stored.getServerMessageId());
        assertEquals("again", ((TextContent) conversation.getMessage(inserted.getId()).getContent()).getText());
        assertEquals(1, conversation.getUnReadMsgCnt());
        assertEquals(total + 1, UnreadTotal.get());
    }

    @Test
    public void readsMessagesBack() {
        for (int i = 1; i <= 5; i++) {
            // Times run from 1000 to 5000 and server ids from 601 to 605, so "m3" carries id 603.
            receive("m" + i, i * 1000L, 600L + i);
        }

        assertEquals(5, conversation.getAllMessage().size());
        assertEquals("m3", text(conversation.getMessageByServerId(603L)));
        assertEquals("m5", text(conversation.getLatestMessage()));
        // Offset 1 and count 2 from the oldest skip m1 and give m2 and m3.
        List<Message> page = conversation.getMessagesFromOldest(1, 2);
        assertEquals(Arrays.asList("m2", "m3"), Arrays.asList(text(page.get(0)), text(page.get(1))));
        // Offset 3 from the newest skips m5, m4 and m3, so only two of the five asked for remain.
        assertEquals(2, conversation.getMessagesFromNewest(3, 5).size());
    }

    private static String text(Message message) {
        return ((TextContent) message.getContent()).getText();
    }

    @Test
    public void changesStoredMessages() {
        Message message = conversation.createSendTextMessage("draft");
        Map<String, String> extras = new HashMap<String, String>();
        extras.put("a", "1");

        // Each update returns true once the stored message has changed.
        assertTrue(conversation.updateMessageStatus(message, MessageStatus.send_success));
        assertTrue(conversation.updateMessageContent(message, new TextContent("final")));
        assertTrue(conversation.updateMessageTime(message, 4242L));
        assertTrue(conversation.updateServerMessageId(message, 777L));
        assertTrue(conversation.updateMessageExtras(message, extras));
        // updateMessageExtra is called with a string, a number and a boolean value to cover all
        // three typed forms.
        assertTrue(conversation.updateMessageExtra(message, "s", "x"));
        assertTrue(conversation.updateMessageExtra(message, "n", 5));
        assertTrue(conversation.updateMessageExtra(message, "b", true));

        ChatMessage stored = (ChatMessage) conversation.getMessage(message.getId());
        assertEquals(MessageStatus.send_success, stored.getStatus());
        assertEquals(4242L, stored.getCreateTime());
        assertEquals(777L, (long) stored.getServerMessageId());
        MessageContent content = stored.getContent();
        assertEquals("final", ((TextContent) content).getText());
        assertEquals("1", content.getStringExtra("a"));
        assertEquals("x", content.getStringExtra("s"));
        assertEquals(5, content.getNumberExtra("n").intValue());
        assertTrue(content.getBooleanExtra("b"));

        // The replace variants return nothing that is checked, so the re-read below confirms that
        // they reach the store.
        conversation.replaceMessageContent(stored, new PromptContent("gone"));
        conversation.replaceMessageStatus(stored, MessageStatus.send_fail);
        stored = (ChatMessage) conversation.getMessage(message.getId());
        assertEquals("gone", ((PromptContent) stored.getContent()).getPromptText());
        assertEquals(MessageStatus.send_fail, stored.getStatus());
    }

    @Test
    public void deletesMessages() {
        Message first = receive("one", 1000L, 1L);
        Message latest = receive("two", 2000L, 2L);

        // Deleting the latest message makes the earlier one the latest, and the conversation's
        // latest text follows it.
        assertTrue(conversation.deleteMessage(latest.getId()));
        assertNull(conversation.getMessage(latest.getId()));
        assertEquals(first.getId(), conversation.getLatestMessage().getId());
        assertEquals("one", conversation.getLatestText());

        assertTrue(conversation.deleteAllMessage());
        assertTrue(conversation.getAllMessage().isEmpty());
        assertNull(conversation.getLatestMessage());
    }

    @Test
    public void countsUnreadMessages() {
        int total = UnreadTotal.get();
        conversation.insertMessage((ChatMessage) receive("a", 1L, 1L), true);
        conversation.insertMessage((ChatMessage) receive("b", 2L, 2L), true);
        assertEquals(2, conversation.getUnReadMsgCnt());
        assertEquals(total + 2, UnreadTotal.get());

        // A negative count is refused and leaves the stored count at 2.
        assertFalse(conversation.setUnReadMessageCnt(-1));
        assertEquals(2, conversation.getUnReadMsgCnt());

        // The reset removes this conversation's 2 from the global total as well.
        assertTrue(conversation.resetUnreadCount());
        assertEquals(0, conversation.getUnReadMsgCnt());
        assertEquals(total, UnreadTotal.get());
    }

    /**
     * Two roamed messages with server ids 901 and 902 are stored in one call, and an offline event
     * and a refresh event follow.
     */
    @Test
    public void roamedMessagesAreStoredAndAnnounced() throws Exception {
        List<ChatMessage> roamed = new ArrayList<ChatMessage>();
        for (int i = 1; i <= 2; i++) {
            ChatMessage message = new ChatMessage(MessageDirect.receive, new TextContent("r" + i), "bob", appKey,
                    "Bob B", "alice", appKey, "Alice", conversation.getType(), null);
            message.prepare();
            message.setCreateTime(i * 1000L);
            message.setServerMessageId(900L + i);
            roamed.add(message);
        }

        // Only 902 appears in the server-id list, and the offline event's first message is the one
        // with that id, while both roamed messages are stored.
        conversation.roamMessages(alice, roamed, Arrays.asList(902L), Arrays.asList(alice), roamed.get(1), 2);

        // nextEvent skips other events, so these two asserts need only this relative order: the
        // offline event, then the refresh.
        OfflineMessageEvent offline = nextEvent(OfflineMessageEvent.class);
        assertSame(conversation, offline.getConversation());
        assertEquals(902L, (long) offline.getOfflineMessageList().get(0).getServerMessageId());
        assertEquals(ConversationRefreshEvent.Reason.MSG_ROAMING_COMPLETE,
                nextEvent(ConversationRefreshEvent.class).getReason());
        assertEquals(2, conversation.getAllMessage().size());
        assertEquals("r2", text(conversation.getLatestMessage()));
        // Polls until bob is no longer returned as a non-member, since roaming adds him as a
        // member in the background.
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return conversation.removeMemberIds(new ArrayList<Long>(Arrays.asList(bob))).isEmpty();
            }
        });
    }

    @Test
    public void addsMembersOnce() throws Exception {
        // The first add returns a task that completes within 5 seconds; a second add of the same
        // member returns null.
        assertTrue(conversation.addMember(bob, 1L).waitForCompletion(5, java.util.concurrent.TimeUnit.SECONDS));
        assertNull(conversation.addMember(bob, 2L));

        List<Long> candidates = new ArrayList<Long>(Arrays.asList(bob, alice));
        // Only candidates that are not already members come back, so bob is dropped and alice
        // stays.
        assertEquals(Collections.singletonList(alice), new ArrayList<Long>(conversation.removeMemberIds(candidates)));
    }

    @Test
    public void titleAndTargetComeFromTheLocalStore() {
        // The title is the nickname saved in setup, and the target info is the cached user object
        // itself.
        assertEquals("Bob B", conversation.getTitle());
        assertSame(MemberHelper.getUser(bob), conversation.getTargetInfo());
        assertEquals("bob", conversation.getTargetId());
        // Creating the conversation again returns the same instance, not a new one.
        assertSame(conversation, Conversation.createSingleConversation("bob", appKey));
    }

    @Test
    public void olderMessageDoesNotReplaceTheLatest() {
        // The older message arrives second but does not displace the newer one as latest text or
        // date.
        receive("new", 5000L, 1L);
        receive("old", 1000L, 2L);

        assertEquals("new", conversation.getLatestText());
        assertEquals(5000L, conversation.getLastMsgDate());
    }

    @Test
    public void receivedMessageNeedsASenderName() {
        // An empty sender username, or a null content in the next call, yields null and stores
        // nothing.
        assertNull(conversation.createReceivedMessage(new TextContent("x"), "Bob", "", appKey, 1L, 1L, ""));
        assertNull(conversation.createReceivedMessage(null, "Bob", "bob", appKey, 1L, 1L, ""));
        assertTrue(conversation.getAllMessage().isEmpty());
    }

    @Test
    public void savingAUserNotYetStoredReportsWhetherItWasStored() throws Exception {
        UserEntity carol = new UserEntity();
        carol.setUserID(77L);
        carol.setUserName("carol");
        carol.setAppKey(appKey);
        // The test fixes no particular outcome, only that the task's result agrees with whether
        // user 77 is now in the user cache.
        Task<Boolean> saved = UserTable.saveOrUpdate(carol);
        saved.waitForCompletion();
        assertEquals(MemberHelper.getUser(77L) != null, saved.getResult());
    }
}
