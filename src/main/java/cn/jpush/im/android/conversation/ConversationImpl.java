package cn.jpush.im.android.conversation;

import android.content.ContentValues;
import android.database.sqlite.SQLiteException;
import android.text.TextUtils;

import cn.jiguang.api.JCoreInterface;
import cn.jpush.im.android.DbUtil;
import cn.jpush.im.android.UnreadTotal;
import cn.jpush.im.android.api.JMessageClient;
import cn.jpush.im.android.api.callback.GetGroupInfoCallback;
import cn.jpush.im.android.api.callback.GetUserInfoCallback;
import cn.jpush.im.android.api.content.CustomContent;
import cn.jpush.im.android.api.content.FileContent;
import cn.jpush.im.android.api.content.ImageContent;
import cn.jpush.im.android.api.content.LocationContent;
import cn.jpush.im.android.api.content.MessageContent;
import cn.jpush.im.android.api.content.TextContent;
import cn.jpush.im.android.api.content.VoiceContent;
import cn.jpush.im.android.api.enums.ContentType;
import cn.jpush.im.android.api.enums.ConversationType;
import cn.jpush.im.android.api.enums.MessageDirect;
import cn.jpush.im.android.api.enums.MessageStatus;
import cn.jpush.im.android.api.event.ConversationRefreshEvent;
import cn.jpush.im.android.api.event.OfflineMessageEvent;
import cn.jpush.im.android.api.exceptions.JMFileSizeExceedException;
import cn.jpush.im.android.api.model.Conversation;
import cn.jpush.im.android.api.model.GroupInfo;
import cn.jpush.im.android.api.model.Message;
import cn.jpush.im.android.api.model.UserInfo;
import cn.jpush.im.android.common.ConversationCache;
import cn.jpush.im.android.database.GroupDao;
import cn.jpush.im.android.database.MemberDao;
import cn.jpush.im.android.database.MemberHelper;
import cn.jpush.im.android.database.MessageDao;
import cn.jpush.im.android.database.UserEventNotifier;
import cn.jpush.im.android.helpers.RetractHelper;
import cn.jpush.im.android.tasks.GetGroupInfoTask;
import cn.jpush.im.android.tasks.GetUserInfoTask;
import cn.jpush.im.android.utils.FeatureSwitch;
import cn.jpush.im.android.utils.Logger;
import cn.jpush.im.api.BasicCallback;

import bolts.Continuation;
import bolts.Task;
import de.greenrobot.event.EventBus;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public final class ConversationImpl extends Conversation implements Serializable {

    // 运行时解码的字符串表
    private static final String[] STRINGS = decodeAll(new String[]{
            "", "", "", "", "", "", "", "",
            "", "", "", "", "", "", "", "",
            "", "", "", "", "", "", "", "",
            "", "", "", "", "", "", "", "",
            "", "", "", "", "", "", "", "",
            "", "", "", "", "", "", "", "",
            "", "", "", "", "", "", "", ""
    }, 104, 6, 53, 104, 36);

    // 漫游回调中使用的字符串表
    private static final String[] ROAMING_STRINGS = decodeAll(new String[]{
            "", ""
    }, 38, 105, 16, 2, 71);

    private static final Object lock = new Object();
    private Set<Long> memberIds = null;

    private String displayName = "";
    protected String appKey;
    private String userName;

    protected String targetAppKey = "";

    public ConversationImpl() {
        this.id = UUID.randomUUID().toString();
    }

    // 按字符位置循环使用五个异或值解码
    private static String decode(String encoded, int k0, int k1, int k2, int k3, int k4) {
        char[] chars = encoded.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = k0;
                    break;
                case 1:
                    key = k1;
                    break;
                case 2:
                    key = k2;
                    break;
                case 3:
                    key = k3;
                    break;
                default:
                    key = k4;
                    break;
            }
            chars[i] = (char) (key ^ chars[i]);
        }
        return new String(chars).intern();
    }

    private static String[] decodeAll(String[] encoded, int k0, int k1, int k2, int k3, int k4) {
        String[] decoded = new String[encoded.length];
        for (int i = 0; i < encoded.length; i++) {
            decoded[i] = decode(encoded[i], k0, k1, k2, k3, k4);
        }
        return decoded;
    }

    private ChatMessage sendMessage(MessageContent contents, List<UserInfo> atUsers, boolean atAll, String notifyText) {
        ChatMessage message = null;

        if (!FeatureSwitch.isEnabled(STRINGS[19], null)) return null;

        if (contents == null) {
            Logger.error(STRINGS[0], STRINGS[18]);
            return null;
        }

        List<Long> memberIds = null;
        if (atUsers != null && !atUsers.isEmpty()) {
            if (type == ConversationType.group) {
                memberIds = new ArrayList<Long>();
                for (UserInfo userInfo : atUsers) {
                    memberIds.add(userInfo.getUserID());
                }
            }
        }

        // 有@所有人域
        if (atAll) {
            memberIds = new ArrayList<Long>();
            memberIds.add(1L);
        }

        boolean isUserDefinedMsgContext = !TextUtils.isEmpty(notifyText);

        // 获取created Time
        final long timeStamp = FeatureSwitch.now();
        if (FeatureSwitch.isEnabled(STRINGS[19], null)) {
            if (contents == null) {
                Logger.error(STRINGS[0], STRINGS[18]);
            } else {
                String appName = null;
                if (!TextUtils.isEmpty(notifyText)) {
                    appName = notifyText;
                } else {
                    UserInfo info = JMessageClient.getMyInfo();
                    if (info != null) {
                        appName = ((UserEntity) info).getDisplayName(false);
                    }
                }
                String userName = DbUtil.getCurrentUserName();

                if (TextUtils.isEmpty(displayName)) {
                    displayName = computeDisplayName();
                }

                // 创建message实例
                message = buildMessage(MessageDirect.send, contents, appName, userName,
                        JCoreInterface.getAppKey(), timeStamp, 0, "", memberIds);
                message.setFlag(isUserDefinedMsgContext ? 1 : 0);
                saveMessage(message);
            }
        }
        return message;
    }

    private Message saveMessage(ChatMessage message) {

        MessageDao.insert(message, appKey);

        // 消息时间不早于会话最后消息时间时才通知会话更新
        if (message.getCreateTime() >= lastMsgDate) {
            UserEventNotifier.getInstance().notifyMessage(type, targetId, targetAppKey, message);
        }
        return message;
    }

    private ChatMessage buildMessage(MessageDirect messageDirect, MessageContent content, String fromUser,
                                 String fromName, String fromAppKey, long timestamp, long serverMsgId, String msgId, List<Long> atUID) {

        if (TextUtils.isEmpty(displayName))
            displayName = computeDisplayName();
        ChatMessage message = new ChatMessage(messageDirect, content,
                fromName, fromAppKey, fromUser, targetId, targetAppKey, displayName, type, atUID);

        message.prepare();
        message.setServerMessageId(serverMsgId);
        message.msgId = msgId;
        if (0L == timestamp)
            message.setCreateTime(FeatureSwitch.now());
        else
            message.setCreateTime(timestamp);
        message.setTargetInfo(getTargetInfo());
        return message;
    }

    private synchronized boolean addUnreadCount(int num) {
        if (!FeatureSwitch.isEnabled(STRINGS[30], null) || num == 0) return false;
        boolean result = false;
        synchronized (lock) {
            unReadMsgCnt = UserEventNotifier.getInstance().getUnreadCount(type, targetId, targetAppKey) + num;
            ContentValues values = new ContentValues();
            values.put(STRINGS[13], unReadMsgCnt);
            UnreadTotal.add(num);
            result = UserEventNotifier.getInstance().updateUnreadCount(type, targetId, targetAppKey, values, false);
        }
        return result;
    }

    private String computeDisplayName() {
        String displayName = "";

        if (ConversationType.single == type) {
            UserEntity user = MemberHelper.getUser(targetId, targetAppKey);
            if (user != null) {
                displayName = user.getDisplayName(false);
            } else {
                displayName = targetId;
            }

        } else if (ConversationType.group == type) {
            try {
                GroupInfo groupInfo = GroupDao.getGroupById(Long.parseLong(targetId));
                if (groupInfo != null && !TextUtils.isEmpty(groupInfo.getGroupName())) {
                    displayName = groupInfo.getGroupName();
                }
            } catch (NumberFormatException e) {
                Logger.error(STRINGS[0], STRINGS[44]);
            }
        }

        return displayName;
    }

    /**
     * @param memberId 需要添加的成员id
     * @return 成员已存在时返回null
     */
    public Task<Long> addMember(long memberId, long lastTs) {
        if (memberIds == null)
            memberIds = MemberDao.getMemberIds(userName);
        FeatureSwitch.verify(memberIds, userName);

        Task<Long> task = null;
        if (memberIds.add(memberId))
        	task = MemberDao.addMember(memberId, lastTs, userName);

        return task;
    }

    public Message createReceivedMessage(MessageContent contents, String fromUser, String fromName,
                                         String fromAppKey,
                                         long createTime, long serverMessageId, String userMessageId) {
        ChatMessage message = null;
        if (!FeatureSwitch.isEnabled(STRINGS[7], null)) return null;
        if (contents == null || TextUtils.isEmpty(fromName)) {
            Logger.error(STRINGS[0], STRINGS[6] + contents + STRINGS[8] + fromName);
            return null;
        }
        // 创建新消息
        message = buildMessage(MessageDirect.receive, contents, fromUser, fromName, fromAppKey, createTime, serverMessageId, userMessageId, null);
        message.setFlag(0);
        saveMessage(message);
        return message;
    }

    public ChatMessage insertMessage(ChatMessage message, boolean addUnread) {
        if (addUnread) {
            addUnreadCount(1);
        }

        return (ChatMessage) saveMessage(message);
    }

    public String getAppKey() {
        return appKey;
    }

    /**
     * 从集合中移除已知的成员id
     *
     * @param memberIds 待检查的成员id
     * @return 移除已知成员后的集合
     */
    public Collection<Long> removeMemberIds(Collection<Long> memberIds) {
        if (memberIds.isEmpty()) {
            Logger.debug(STRINGS[0], STRINGS[33]);
        } else {
            if (this.memberIds == null)
                this.memberIds = MemberDao.getMemberIds(userName);
            Logger.debug(STRINGS[0], STRINGS[32] + targetId + STRINGS[31] + this.memberIds);
            memberIds.removeAll(this.memberIds);
        }

        return memberIds;
    }

    public void setTargetAppKey(String targetAppKey) {
        this.targetAppKey = targetAppKey;
    }

    public boolean updateMessageTime(Message msg, long createTime) {
        if (!FeatureSwitch.isEnabled(STRINGS[9], null)) return false;
        boolean result = false;
        try {
            ((ChatMessage) msg).setCreateTime(createTime);
            result = MessageDao.updateTime(appKey, msg.getId(), createTime);
        } catch (SQLiteException e) {
            e.printStackTrace();
        }
        return result;
    }

    public boolean updateMessageContent(Message msg, MessageContent content) {
        if (!FeatureSwitch.isEnabled(STRINGS[23], null)) return false;
        boolean result = false;
        try {
            if (msg == null || content == null) {
                Logger.error(STRINGS[0], STRINGS[21] + msg + STRINGS[22] + content);
            } else {
                ChatMessage message = (ChatMessage) msg;
                message.setContentType(content.getContentType());
                message.setTypeName(content.getContentType().toString());
                message.setContent(content);
                result = MessageDao.updateContent(appKey, msg.getId(), content);
            }
        } catch (SQLiteException e) {
            e.printStackTrace();
        }
        return result;
    }

    public boolean updateMessageStatus(Message msg, MessageStatus status) {
        if (!FeatureSwitch.isEnabled(STRINGS[15], null)) return false;
        boolean result = false;
        try {
            if (msg == null || status == null) {
                Logger.error(STRINGS[0], STRINGS[16] + msg + STRINGS[17] + status);
            } else {
                ((ChatMessage) msg).setStatus(status);
                result = MessageDao.updateStatus(appKey, msg.getId(), status);
            }
        } catch (SQLiteException e) {
            e.printStackTrace();
        }
        return result;
    }

    public boolean updateServerMessageId(Message msg, Long id) {
        if (!FeatureSwitch.isEnabled(STRINGS[49], null)) return false;
        boolean result = false;
        try {
            if (msg == null || id <= 0) {
                Logger.error(STRINGS[0], STRINGS[16] + msg + STRINGS[50] + id);
            } else {
                ((ChatMessage) msg).setServerMessageId(id);
                result = MessageDao.updateServerMessageId(appKey, msg.getId(), id);
            }
        } catch (SQLiteException e) {
            e.printStackTrace();
        }
        return result;
    }

    public Message getMessageByServerId(long serverId) {
        ChatMessage message = null;
        if (!FeatureSwitch.isEnabled(STRINGS[42], null)) return null;
        try {
            message = MessageDao.getByServerId(serverId, getTargetInfo(), type, appKey);
        } catch (SQLiteException e) {
            e.printStackTrace();
        }
        return message;
    }

    public String getUserName() {
        return userName;
    }

    public void replaceMessageContent(Message msg, MessageContent content) {
        if (!FeatureSwitch.isEnabled(STRINGS[23], null)) return;
        try {
            if (msg == null || content == null) {
                Logger.error(STRINGS[0], STRINGS[21] + msg + STRINGS[22] + content);
            } else {
                ((ChatMessage) msg).setContent(content);
                MessageDao.replaceContent(appKey, msg.getId(), content);
            }
        } catch (SQLiteException e) {
            e.printStackTrace();
        }
    }

    public void replaceMessageStatus(Message msg, MessageStatus status) {
        if (!FeatureSwitch.isEnabled(STRINGS[15], null)) return;
        try {
            if (msg == null || status == null) {
                Logger.error(STRINGS[0], STRINGS[16] + msg + STRINGS[17] + status);
            } else {
                ((ChatMessage) msg).setStatus(status);
                MessageDao.replaceStatus(appKey, msg.getId(), status);
            }

        } catch (SQLiteException e) {
            e.printStackTrace();
        }
    }


    public void setId(String id) {
        this.id = id;
    }

    public void addMemberId(long uid) {
        memberIds.add(uid);
    }

    public void setTargetId(String targetId) {
        this.targetId = targetId;
    }

    @Override
    public synchronized boolean resetUnreadCount() {
        if (!FeatureSwitch.isEnabled(STRINGS[29], null)) return false;

        int oldUnreadCount = unReadMsgCnt;
        UserEventNotifier.getInstance().clearUnread(type, targetId, targetAppKey);
        UnreadTotal.add(-oldUnreadCount);

        unReadMsgCnt = 0;
        ConversationCache.getInstance().remove(targetId, targetAppKey);
        return true;
    }

    @Override
    public void retractMessage(Message msg, BasicCallback basicCallback) {
        if (!FeatureSwitch.isEnabled(STRINGS[47], basicCallback))
            return;
        if (msg == null) {
            Logger.error(STRINGS[0], STRINGS[48]);
            FeatureSwitch.invokeCallback(basicCallback, 871301,
                    STRINGS[46]);
            return;
        }
        RetractHelper.retract(UnreadTotal.context, msg.getServerMessageId(), DbUtil.getCurrentUserAppKey(), this, msg, basicCallback);
    }

    public void setUnreadCount(int unreadCount) {
        this.unReadMsgCnt = unreadCount;
    }

    public void setLastMsgDate(long date) {
        this.lastMsgDate = date;
    }

    public void setLatestType(ContentType latestType) {
        this.latestType = latestType;
    }

    public void setType(ConversationType type) {
        this.type = type;
    }

    public void setLatestMessage(Message latestMessage) {
        this.latestMessage = latestMessage;
    }

    @Override
    public synchronized boolean setUnReadMessageCnt(int unReadMsgCnt) {

        if (!FeatureSwitch.isEnabled(STRINGS[14], null)) return false;

        if (unReadMsgCnt < 0) {
            Logger.warn(STRINGS[0], STRINGS[12]);
        } else {
            int lastUnreadMsgCnt = getUnReadMsgCnt();
            ContentValues values = new ContentValues();
            values.put(STRINGS[13], unReadMsgCnt);
            boolean result = UserEventNotifier.getInstance().updateUnreadCount(type, targetId, targetAppKey, values, true);
            if (result) {
                UnreadTotal.add(-lastUnreadMsgCnt);
                UnreadTotal.add(unReadMsgCnt);
                this.unReadMsgCnt = unReadMsgCnt;
            }
            return result;
        }
        return false;
    }

    @Override
    public Message createLocationMessage(double longitude, double latitude, int scale, String address) {
        return createSendMessage(new LocationContent(longitude, latitude, scale, address));
    }

    @Override
    public Message createSendCustomMessage(Map<? extends String, ? extends String> map) {
        return createSendCustomMessage(map, null);
    }

    @Override
    public Message createSendCustomMessage(Map<? extends String, ? extends String> map, String notifyText) {
        CustomContent customContent = new CustomContent();
        customContent.setAllValues(map);
        return createSendMessage(customContent, notifyText);
    }

    @Override
    public Message createSendFileMessage(File file, String notifyText) throws FileNotFoundException, JMFileSizeExceedException {
        return createSendFileMessage(file, notifyText, null);
    }

    @Override
    public Message createSendFileMessage(File file, String title, String notifyText) throws FileNotFoundException, JMFileSizeExceedException {
        return createSendMessage(new FileContent(file, title), notifyText);
    }

    @Override
    public Message createSendImageMessage(File file) throws FileNotFoundException {
        return createSendImageMessage(file, null);
    }

    @Override
    public Message createSendImageMessage(File file, String notifyText) throws FileNotFoundException {
        return createSendMessage(new ImageContent(file), notifyText);
    }

    @Override
    public Message createSendMessage(MessageContent messageContent) {
        return createSendMessage(messageContent, null);
    }

    @Override
    public Message createSendMessage(MessageContent messageContent, String notifyText) {
        return createSendMessage(messageContent, null, notifyText);
    }

    @Override
    public Message createSendMessage(MessageContent messageContent, List<UserInfo> atList, String notifyText) {
        return sendMessage(messageContent, atList, false, notifyText);
    }

    @Override
    public Message createSendMessageAtAllMember(MessageContent messageContent, String notifyText) {
        return sendMessage(messageContent, null, true, notifyText);
    }

    @Override
    public Message createSendTextMessage(String text) {
        return createSendTextMessage(text, null);
    }

    @Override
    public Message createSendTextMessage(String text, String notifyText) {
        return createSendMessage(new TextContent(text), notifyText);
    }

    @Override
    public Message createSendVoiceMessage(File voiceFile, int duration) throws FileNotFoundException {
        return createSendVoiceMessage(voiceFile, duration, null);
    }

    @Override
    public Message createSendVoiceMessage(File voiceFile, int duration, String notifyText) throws FileNotFoundException {
        return createSendMessage(new VoiceContent(voiceFile, duration), notifyText);
    }

    public void setLatestText(String text) {
        this.latestText = text;
    }

    @Override
    public boolean deleteAllMessage() {
        boolean result = false;
        if (!FeatureSwitch.isEnabled(STRINGS[55], null)) return false;
        try {
            result = MessageDao.deleteAll(appKey);
            if (result) {
                resetUnreadCount();
                UserEventNotifier.getInstance().notifyMessage(type, targetId, targetAppKey, (ChatMessage) null);
            }
        } catch (SQLiteException e) {
            e.printStackTrace();
        }
        return result;
    }

    @Override
    public boolean deleteMessage(int id) {
        if (!FeatureSwitch.isEnabled(STRINGS[20], null)) return false;
        boolean result = false;
        try {
            result = MessageDao.delete(id, appKey);
            if (result) {
                ChatMessage lastMsg = MessageDao.getLatest(getTargetInfo(), type, appKey);
                UserEventNotifier.getInstance().notifyMessage(type, targetId, targetAppKey, lastMsg);
            }
        } catch (SQLiteException e) {
            e.printStackTrace();
        }
        return result;
    }

    @Override
    public boolean updateMessageExtras(Message msg, Map<String, String> extras) {

        if (!FeatureSwitch.isEnabled(STRINGS[51], null)) return false;
        boolean result = false;
        try {
            if (msg == null || msg.getContent() == null || extras == null) {
                Logger.error(STRINGS[0], STRINGS[52] + msg + STRINGS[53] + extras);
            } else {
                ChatMessage message = (ChatMessage) msg;
                message.getContent().setExtras(extras);
                result = MessageDao.updateContent(appKey, msg.getId(), message.getContent());
            }
        } catch (SQLiteException e) {
            e.printStackTrace();
        }
        return result;
    }

    @Override
    public boolean updateMessageExtra(Message msg, String key, String value) {
        boolean result = false;
        if (!FeatureSwitch.isEnabled(STRINGS[4], null)) return false;
        try {
            if (msg == null || msg.getContent() == null || key == null || value == null) {
                Logger.error(STRINGS[0], STRINGS[3] + msg + STRINGS[2] + key + STRINGS[5] + value);
            } else {
                ChatMessage message = (ChatMessage) msg;
                message.getContent().setStringExtra(key, value);
                result = MessageDao.updateContent(appKey, msg.getId(), message.getContent());
            }
        } catch (SQLiteException e) {
            e.printStackTrace();
        }
        return result;
    }

    @Override
    public boolean updateMessageExtra(Message msg, String key, Number value) {
        boolean result = false;
        if (!FeatureSwitch.isEnabled(STRINGS[4], null)) return false;
        try {
            if (msg == null || msg.getContent() == null || key == null || value == null) {
                Logger.error(STRINGS[0], STRINGS[3] + msg + STRINGS[2] + key + STRINGS[5] + value);
            } else {
                ChatMessage message = (ChatMessage) msg;
                message.getContent().setNumberExtra(key, value);
                result = MessageDao.updateContent(appKey, msg.getId(), message.getContent());
            }
        } catch (SQLiteException e) {
            e.printStackTrace();
        }
        return result;
    }

    @Override
    public boolean updateMessageExtra(Message msg, String key, Boolean value) {
        boolean result = false;
        if (!FeatureSwitch.isEnabled(STRINGS[4], null)) return false;
        try {
            if (msg == null || msg.getContent() == null || key == null || value == null) {
                Logger.error(STRINGS[0], STRINGS[3] + msg + STRINGS[2] + key + STRINGS[5] + value);
            } else {
                ChatMessage message = (ChatMessage) msg;
                message.getContent().setBooleanExtra(key, value);
                result = MessageDao.updateContent(appKey, msg.getId(), message.getContent());
            }
        } catch (SQLiteException e) {
            e.printStackTrace();
        }
        return result;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setAvatarPath(String avatarPath) {
        if (avatarPath == null)
            avatar = null;
        else {
            File f = new File(avatarPath);
            if (f.exists())
                avatar = f;
            else
                avatar = null;
        }
    }

    public List<ChatMessage> roamMessages(final long uid, final List<ChatMessage> list,
                            final Collection<Long> serverIds, final Collection<Long> atIds, ChatMessage lastMsg, int roamCount) {
        if (!FeatureSwitch.isEnabled(STRINGS[54], null))
            return null;

        addUnreadCount(roamCount);
        Task<Void> task = MessageDao.roam(uid, list, appKey);

        if (lastMsg.getCreateTime() >= lastMsgDate)
            UserEventNotifier.getInstance().notifyMessage(type, targetId, targetAppKey, lastMsg);

        task.continueWith(new Continuation<Void, Object>() {
            @Override
            public Object then(Task<Void> task) throws Exception {
                if (uid != DbUtil.getCurrentUserId()) {
                    Logger.warn(ROAMING_STRINGS[1], ROAMING_STRINGS[0]);
                } else {
                    if (list == null || list.isEmpty())
                        Task.forResult((Void) null);
                    else {
                        if (memberIds == null)
                            memberIds = MemberDao.getMemberIds(userName);
                        FeatureSwitch.verify(memberIds, userName);
                        MemberDao.syncMembers(ConversationImpl.this, list, userName);
                    }

                    if (!serverIds.isEmpty() && null != list) {
                        List<Message> msgList = new ArrayList<Message>();
                        for (ChatMessage msg : list) {
                            if (serverIds.contains(msg.getServerMessageId()))
                                msgList.add(msg);
                        }
                        EventBus.getDefault().post(
                                new OfflineMessageEvent(ConversationImpl.this, msgList));
                    }

                    if (!atIds.isEmpty()) {
                        EventBus.getDefault().post(new ConversationRefreshEvent(ConversationImpl.this,
                                ConversationRefreshEvent.Reason.MSG_ROAMING_COMPLETE));
                    }
                }
                return null;
            }
        });
        return list;
    }

    /** Keeps the record of a message retracted by a sync event. */
    public boolean saveRetractRecord(long serverMsgId, long sequence) {
        return MessageDao.saveRetractRecord(appKey, serverMsgId, sequence);
    }

    public void setAppKey(String appKey) {
        this.appKey = appKey;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    @Override
    public List<Message> getAllMessage() {
        if (!FeatureSwitch.isEnabled(STRINGS[45], null)) return null;
        List<Message> list = null;
        try {
            list = MessageDao.getAll(new ArrayList<Message>(), getTargetInfo(), type, appKey);
        } catch (SQLiteException e) {
            e.printStackTrace();
        }
        return list;
    }

    @Override
    public long getLastMsgDate() {
        return this.lastMsgDate;
    }

    @Override
    public Message getLatestMessage() {
        if (!FeatureSwitch.isEnabled(STRINGS[43], null)) return null;
        ChatMessage chatMessage = null;
        if (latestMessage != null) {
            return latestMessage;
        }
        try {
            chatMessage = MessageDao.getLatest(getTargetInfo(), type, appKey);
            if (null != chatMessage) {
                chatMessage.setDisplayName(computeDisplayName());
            }
        } catch (SQLiteException e) {
            e.printStackTrace();
        }
        return chatMessage;
    }

    @Override
    public String getLatestText() {
        return this.latestText;
    }

    @Override
    public ContentType getLatestType() {
        return this.latestType;
    }

    @Override
    public Message getMessage(int messageId) {
        Message message = null;
        if (!FeatureSwitch.isEnabled(STRINGS[42], null)) return null;
        try {

            message = MessageDao.getByIndex(messageId, getTargetInfo(), type, appKey);
        } catch (SQLiteException e) {
            e.printStackTrace();
        }
        return message;
    }

    @Override
    public List<Message> getMessagesFromNewest(int offset, int limit) {
        if (!FeatureSwitch.isEnabled(STRINGS[25], null))
            return null;

        List<Message> list = null;
        try {
            list = MessageDao.getPage(new ArrayList<Message>(), STRINGS[24], offset, limit, getTargetInfo(), type, appKey);
        } catch (SQLiteException e) {
            e.printStackTrace();
        }
        return list;
    }

    @Override
    public List<Message> getMessagesFromOldest(int offset, int limit) {
        if (!FeatureSwitch.isEnabled(STRINGS[10], null))
            return null;
        List<Message> list = null;
        try {
            list = MessageDao.getPage(new ArrayList<Message>(), STRINGS[11], offset, limit, getTargetInfo(), type, appKey);
        } catch (SQLiteException e) {
            e.printStackTrace();
        }
        return list;
    }

    @Override
    public String getTargetAppKey() {
        if (targetAppKey == null) {
            Logger.warn(STRINGS[0], STRINGS[1]);
            if (ConversationType.single == type) {
                return JCoreInterface.getAppKey();
            } else {
                return "";
            }
        }
        return targetAppKey;

    }

    @Override
    public String getTargetId() {
        return targetId;
    }

    @Override
    public Object getTargetInfo() {
        Object object = null;
        if (!FeatureSwitch.isEnabled(STRINGS[28], null)) return object;

        if (targetInfo != null) {
            object = targetInfo;
        } else if (type == ConversationType.single) {
            targetInfo = MemberHelper.getUser(targetId, targetAppKey);
            if (targetInfo == null) {
                Logger.debug(STRINGS[0], STRINGS[27]);
                UserEntity user = new UserEntity();
                user.setUserName(targetId);
                user.setAppKey(targetAppKey);
                targetInfo = user;
                GetUserInfoCallback callback = new GetUserInfoCallback() {
                    @Override
                    public void gotResult(int status, String des, UserInfo userInfo) {
                        if (status == 0) {
                            targetInfo = userInfo;
                        }
                    }
                };
                GetUserInfoTask getUserInfo = new GetUserInfoTask(targetId, targetAppKey, callback, true, false);
                getUserInfo.execute();
            }
            object = targetInfo;
        } else if (type == ConversationType.group) {
            targetInfo = GroupDao.getGroupById(Long.parseLong(targetId));
            if (targetInfo == null) {
                GroupInfoImpl info = new GroupInfoImpl();
                info.setGroupID(Long.parseLong(targetId));
                targetInfo = info;
                GetGroupInfoTask getGroupInfo = new GetGroupInfoTask(Long.parseLong(targetId), new GetGroupInfoCallback() {
                    @Override
                    public void gotResult(int status, String des, GroupInfo groupInfo) {
                        if (status == 0) {
                            targetInfo = groupInfo;
                        }
                    }
                }, false);
                getGroupInfo.execute();
            }
            object = targetInfo;
        } else {
            Logger.warn(STRINGS[0], STRINGS[26]);
        }
        return object;
    }

    @Override
    public String getTitle() {
        return title;
    }


    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder(STRINGS[40]);
        sb.append(type);
        sb.append(STRINGS[38]).append(targetId).append('\'');
        sb.append(STRINGS[35]).append(latestText).append('\'');
        sb.append(STRINGS[34]).append(latestType);
        sb.append(STRINGS[39]).append(lastMsgDate);
        sb.append(STRINGS[41]).append(unReadMsgCnt);
        sb.append(STRINGS[36]).append(appKey).append('\'');
        sb.append(STRINGS[37]).append(targetAppKey).append('\'');
        sb.append('}');
        return sb.toString();
    }
}
