/*
 * The abstract conversation model. Its static factories hand the work to the UserEventNotifier
 * singleton, and subclasses do the creating, paging, lookup, update, deletion and retraction of
 * messages. The shared fields hold the conversation's identity, display data and a summary of its
 * latest message; only id, type and the unread count have concrete getters here. The creation
 * methods come in overloads that add a notify text, an at-list or a title. The file ones throw
 * JMFileSizeExceedException and FileNotFoundException, and the image and voice ones throw
 * FileNotFoundException, matching the constructors of the content classes.
 */
package cn.jpush.im.android.api.model;

import cn.jpush.im.android.api.content.MessageContent;
import cn.jpush.im.android.api.enums.ContentType;
import cn.jpush.im.android.api.enums.ConversationType;
import cn.jpush.im.android.api.exceptions.JMFileSizeExceedException;
import cn.jpush.im.android.database.UserEventNotifier;
import cn.jpush.im.api.BasicCallback;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.List;
import java.util.Map;

public abstract class Conversation {

    /**
     * The conversation's own id, separate from targetId, which names the user or group on the
     * other side.
     */
    protected String id;
    protected ConversationType type;
    protected String targetId;
    protected String title;
    protected File avatar;
    protected String latestText;
    protected ContentType latestType;
    protected long lastMsgDate;
    /**
     * The unread count that getUnReadMsgCnt returns; subclasses change it through resetUnreadCount
     * and setUnReadMessageCnt.
     */
    protected int unReadMsgCnt;
    protected Message latestMessage;
    /**
     * Typed only as Object here, so callers must cast it to the target's model class.
     */
    protected Object targetInfo;

    /** The single conversation with a user, made and stored when the logged-in user has none. */
    public static Conversation createSingleConversation(String username, String appKey) {
        return UserEventNotifier.getInstance().createSingleConversation(username, appKey);
    }

    /** The conversation of a group, made and stored when the logged-in user has none. */
    public static Conversation createGroupConversation(long groupId) {
        return UserEventNotifier.getInstance().createGroupConversation(groupId);
    }

    public String getId() {
        return id;
    }

    public ConversationType getType() {
        return type;
    }

    public int getUnReadMsgCnt() {
        return unReadMsgCnt;
    }

    public abstract ContentType getLatestType();

    public abstract List<Message> getAllMessage();

    /**
     * Pages by offset and limit from the newest end; getMessagesFromOldest does the same from the
     * oldest end, and the example stops at the first empty page.
     */
    public abstract List<Message> getMessagesFromNewest(int offset, int limit);

    public abstract List<Message> getMessagesFromOldest(int offset, int limit);

    public abstract Message createLocationMessage(double longitude, double latitude, int scale, String address);

    public abstract Message createSendCustomMessage(Map<? extends String, ? extends String> map);

    public abstract Message createSendCustomMessage(Map<? extends String, ? extends String> map, String notifyText);

    public abstract Message createSendFileMessage(File file, String notifyText)
            throws FileNotFoundException, JMFileSizeExceedException;

    public abstract Message createSendFileMessage(File file, String title, String notifyText)
            throws FileNotFoundException, JMFileSizeExceedException;

    public abstract Message createSendImageMessage(File file) throws FileNotFoundException;

    public abstract Message createSendImageMessage(File file, String notifyText) throws FileNotFoundException;

    public abstract Message createSendMessage(MessageContent messageContent);

    public abstract Message createSendMessage(MessageContent messageContent, String notifyText);

    public abstract Message createSendMessage(MessageContent messageContent, List<UserInfo> atList, String notifyText);

    public abstract Message createSendMessageAtAllMember(MessageContent messageContent, String notifyText);

    public abstract Message createSendTextMessage(String text);

    public abstract Message createSendTextMessage(String text, String notifyText);

    public abstract Message createSendVoiceMessage(File voiceFile, int duration) throws FileNotFoundException;

    public abstract Message createSendVoiceMessage(File voiceFile, int duration, String notifyText)
            throws FileNotFoundException;

    public abstract Message getLatestMessage();

    /**
     * Takes the local int id that Message.getId returns, not the server's Long id.
     */
    public abstract Message getMessage(int messageId);

    public abstract Object getTargetInfo();

    public abstract String getLatestText();

    public abstract String getTargetAppKey();

    public abstract String getTargetId();

    public abstract String getTitle();

    public abstract boolean deleteAllMessage();

    /**
     * Deletes by the same local int id and reports success as a boolean.
     */
    public abstract boolean deleteMessage(int id);

    /**
     * These three overloads match MessageContent's string, number and boolean extra maps, one key
     * at a time.
     */
    public abstract boolean updateMessageExtra(Message msg, String key, Boolean value);

    public abstract boolean updateMessageExtra(Message msg, String key, Number value);

    public abstract boolean updateMessageExtra(Message msg, String key, String value);

    /**
     * Takes string values only, like MessageContent.setExtras.
     */
    public abstract boolean updateMessageExtras(Message msg, Map<String, String> extras);

    public abstract long getLastMsgDate();

    public abstract boolean resetUnreadCount();

    public abstract boolean setUnReadMessageCnt(int unReadMsgCnt);

    /**
     * The outcome comes back through the BasicCallback as a code and a message, not as a return
     * value.
     */
    public abstract void retractMessage(Message msg, BasicCallback basicCallback);
}
