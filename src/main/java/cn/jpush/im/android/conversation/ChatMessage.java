/*
 * A concrete message. It holds a local id, a string msgId, a server id, the creation time, the
 * direction, the status and the content, plus the sender and target identity fixed at
 * construction. prepare must run after construction to derive contentType, typeName and the first
 * status; until then status and contentType are null. The ids, time, flag, display name and target
 * info are filled later through setters. toString prints the id, server id, type name, direction,
 * status and creation time.
 */
package cn.jpush.im.android.conversation;

import cn.jpush.im.android.api.content.MessageContent;
import cn.jpush.im.android.api.enums.ContentType;
import cn.jpush.im.android.api.enums.ConversationType;
import cn.jpush.im.android.api.enums.MessageDirect;
import cn.jpush.im.android.api.enums.MessageStatus;
import cn.jpush.im.android.api.model.Message;

import java.util.List;

public class ChatMessage extends Message {

    private int id;
    /**
     * Package-private, so code in this package can set it directly as well as through setMsgId.
     */
    String msgId;
    /**
     * Defaults to 0L rather than null, so an unset server id reads as zero; setServerMessageId can
     * still store null.
     */
    private Long serverMessageId = 0L;
    private long createTime;
    /**
     * Not final, but it has no setter, so the direction stays as constructed.
     */
    private MessageDirect direct;
    private MessageStatus status;
    private MessageContent content;
    private ContentType contentType;
    private String typeName;
    private final String fromId;
    private final String fromAppKey;
    private final String fromName;
    private final String targetId;
    private final String targetAppKey;
    private final String targetName;
    private final ConversationType targetType;
    /**
     * The list is held as passed, not copied.
     */
    private final List<Long> atList;
    private Object targetInfo;
    private int flag;
    private String displayName;

    public ChatMessage(MessageDirect direct, MessageContent content, String fromId, String fromAppKey, String fromName,
                       String targetId, String targetAppKey, String targetName, ConversationType targetType,
                       List<Long> atList) {
        this.direct = direct;
        this.content = content;
        this.fromId = fromId;
        this.fromAppKey = fromAppKey;
        this.fromName = fromName;
        this.targetId = targetId;
        this.targetAppKey = targetAppKey;
        this.targetName = targetName;
        this.targetType = targetType;
        this.atList = atList;
    }

    /** Fills what follows from the content and the direction: the type and the first status. */
    public void prepare() {
        // A null content leaves contentType and typeName null, and toString then prints type=null.
        if (content != null) {
            contentType = content.getContentType();
            // The name of the enum constant, for example "text" for a TextContent.
            typeName = contentType.toString();
        }
        // A send message starts as created; receive, and also a null direction, give
        // receive_success.
        status = direct == MessageDirect.send ? MessageStatus.created : MessageStatus.receive_success;
    }

    @Override
    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getMsgId() {
        return msgId;
    }

    public void setMsgId(String msgId) {
        this.msgId = msgId;
    }

    @Override
    public MessageContent getContent() {
        return content;
    }

    /**
     * contentType and typeName are not recomputed here; they follow the content only after prepare
     * or their own setters.
     */
    public void setContent(MessageContent content) {
        this.content = content;
    }

    @Override
    public Long getServerMessageId() {
        return serverMessageId;
    }

    /**
     * Accepts null, in which case getServerMessageId returns null instead of 0L.
     */
    public void setServerMessageId(Long serverMessageId) {
        this.serverMessageId = serverMessageId;
    }

    @Override
    public long getCreateTime() {
        return createTime;
    }

    public void setCreateTime(long createTime) {
        this.createTime = createTime;
    }

    public MessageDirect getDirect() {
        return direct;
    }

    public MessageStatus getStatus() {
        return status;
    }

    public void setStatus(MessageStatus status) {
        this.status = status;
    }

    public ContentType getContentType() {
        return contentType;
    }

    public void setContentType(ContentType contentType) {
        this.contentType = contentType;
    }

    public void setTypeName(String typeName) {
        this.typeName = typeName;
    }

    public String getFromID() {
        return fromId;
    }

    public String getFromAppKey() {
        return fromAppKey;
    }

    public String getFromName() {
        return fromName;
    }

    public String getTargetID() {
        return targetId;
    }

    public String getTargetAppKey() {
        return targetAppKey;
    }

    public String getTargetName() {
        return targetName;
    }

    public ConversationType getTargetType() {
        return targetType;
    }

    public List<Long> getAtList() {
        return atList;
    }

    public Object getTargetInfo() {
        return targetInfo;
    }

    public void setTargetInfo(Object targetInfo) {
        this.targetInfo = targetInfo;
    }

    public int getFlag() {
        return flag;
    }

    public void setFlag(int flag) {
        this.flag = flag;
    }

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    @Override
    public String toString() {
        return "ChatMessage{id=" + id + ", serverId=" + serverMessageId + ", type=" + typeName
                + ", direct=" + direct + ", status=" + status + ", createTime=" + createTime + '}';
    }
}
