/*
 * Creates, looks up, caches and stores conversations, one for each (type, target id, target app
 * key), in the conversations table. It also applies changes of latest message, unread count,
 * title, avatar and group members to them. A lookup tries the memory cache first and then the
 * table through BY_TARGET, caching what it loads; creation inserts a row and caches the new
 * object. A group conversation's target is its gid as decimal text, with an empty app key. A null
 * app key is stored and matched as the empty string.
 */
package cn.jpush.im.android.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.text.TextUtils;

import cn.jpush.im.android.api.content.CustomContent;
import cn.jpush.im.android.api.content.EventNotificationContent;
import cn.jpush.im.android.api.content.MessageContent;
import cn.jpush.im.android.api.content.PromptContent;
import cn.jpush.im.android.api.content.TextContent;
import cn.jpush.im.android.api.enums.ContentType;
import cn.jpush.im.android.api.enums.ConversationType;
import cn.jpush.im.android.conversation.ChatMessage;
import cn.jpush.im.android.conversation.ConversationImpl;
import cn.jpush.im.android.conversation.GroupInfoImpl;
import cn.jpush.im.android.conversation.UserEntity;
import cn.jpush.im.android.utils.FeatureSwitch;
import cn.jpush.im.android.utils.Logger;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The one conversation manager: makes, caches and stores the logged-in user's conversations, and brings
 * the changes of their messages, users and groups to them.
 */
public final class UserEventNotifier {

    /**
     * id is the primary key, yet rows are found by the type, target_id and target_app_key that
     * BY_TARGET matches, not by id.
     */
    static final String TABLE = "conversations";
    public static final String CREATE_TABLE = "CREATE TABLE " + TABLE + " (id TEXT PRIMARY KEY, type TEXT,"
            + " target_id TEXT, target_app_key TEXT, title TEXT, avatar TEXT, unread INTEGER, last_msg_date INTEGER,"
            + " latest_text TEXT, latest_type TEXT)";

    private static final String TAG = "UserEventNotifier";
    /**
     * Its three arguments always come from target(), in this order.
     */
    private static final String BY_TARGET = "type=? AND target_id=? AND target_app_key=?";
    private static final UserEventNotifier INSTANCE = new UserEventNotifier();

    /**
     * Keyed by cacheKey. It is read and written only in create, getConversation and clearCache,
     * all synchronized on this instance.
     */
    private final Map<String, ConversationImpl> cache = new HashMap<String, ConversationImpl>();

    private UserEventNotifier() {
    }

    public static UserEventNotifier getInstance() {
        return INSTANCE;
    }

    private static String[] target(ConversationType type, String targetId, String appKey) {
        // type.name() matches the stored type column, and a null app key becomes "" to match rows
        // created with "". For example, (single, "u1", null) gives {"single", "u1", ""}.
        return new String[]{type.name(), targetId, appKey == null ? "" : appKey};
    }

    private static String cacheKey(ConversationType type, String targetId, String appKey) {
        // The parts are separated by newlines, so they cannot run together. A null app key maps to
        // "" as in target(), so a null key and an empty key share one entry.
        return type + "\n" + targetId + "\n" + (appKey == null ? "" : appKey);
    }

    public ConversationImpl createSingleConversation(String username, String appKey) {
        // A disabled switch or an empty username returns null without touching the cache or the
        // table.
        if (!FeatureSwitch.isEnabled(TAG) || TextUtils.isEmpty(username)) {
            return null;
        }
        ConversationImpl conversation = getSingleConversation(username, appKey);
        // An existing conversation is returned as it is. The title is set only here, from the
        // user's display name, or from the username when MemberHelper knows no such user.
        if (conversation == null) {
            UserEntity user = MemberHelper.getUser(username, appKey);
            conversation = create(ConversationType.single, username, appKey,
                    user == null ? username : user.getDisplayName(true));
        }
        return conversation;
    }

    public ConversationImpl createGroupConversation(long gid) {
        if (!FeatureSwitch.isEnabled(TAG)) {
            return null;
        }
        ConversationImpl conversation = getGroupConversation(gid);
        if (conversation == null) {
            GroupInfoImpl group = GroupDao.getGroupById(gid);
            // The title falls back to the gid as text when the group is not stored or its name is
            // empty; for example, gid 1001 with no name gives title "1001".
            String title = group == null || TextUtils.isEmpty(group.getGroupName())
                    ? String.valueOf(gid) : group.getGroupName();
            conversation = create(ConversationType.group, String.valueOf(gid), "", title);
        }
        return conversation;
    }

    /**
     * Builds the conversation, gives it its store keys, and inserts a row with unread 0 and
     * last_msg_date 0. The conversation is cached only when the insert does not return a negative
     * result; otherwise null is returned and the cache is left as it was.
     */
    private synchronized ConversationImpl create(ConversationType type, String targetId, String appKey, String title) {
        ConversationImpl conversation = new ConversationImpl();
        conversation.setType(type);
        conversation.setTargetId(targetId);
        conversation.setTargetAppKey(appKey == null ? "" : appKey);
        conversation.setTitle(title);
        // Both keyStore and the id column read conversation.getId(), after the type, target and
        // app key above have been set.
        keyStore(conversation);
        ContentValues values = new ContentValues();
        values.put("id", conversation.getId());
        values.put("type", type.name());
        values.put("target_id", targetId);
        values.put("target_app_key", conversation.getTargetAppKey());
        values.put("title", title);
        values.put("unread", 0);
        values.put("last_msg_date", 0L);
        if (DbOperator.insert(TABLE, values) < 0) {
            return null;
        }
        // Cached under the caller's appKey; cacheKey maps null to "", the same value that was
        // stored.
        cache.put(cacheKey(type, targetId, appKey), conversation);
        return conversation;
    }

    /** A conversation's messages and members are stored under its id. */
    private static void keyStore(ConversationImpl conversation) {
        // Because the user name is the id, MemberDao calls in resetGroupMembers and
        // removeGroupMembers use the conversation id as their key.
        conversation.setAppKey(conversation.getId());
        conversation.setUserName(conversation.getId());
    }

    public ConversationImpl getSingleConversation(String username, String appKey) {
        return getConversation(ConversationType.single, username, appKey);
    }

    public ConversationImpl getGroupConversation(long gid) {
        return getConversation(ConversationType.group, String.valueOf(gid), "");
    }

    /** The cached conversation, else the stored one, else null. */
    public synchronized ConversationImpl getConversation(ConversationType type, String targetId, String appKey) {
        String key = cacheKey(type, targetId, appKey);
        ConversationImpl conversation = cache.get(key);
        // A cache hit is returned even while the switch is off; only a miss with the switch off
        // returns null without a query.
        if (conversation != null || !FeatureSwitch.isEnabled(TAG)) {
            return conversation;
        }
        Cursor cursor = DbOperator.query(TABLE, null, BY_TARGET, target(type, targetId, appKey), null, null);
        if (cursor == null) {
            return null;
        }
        try {
            // Only the first matching row is read; with no match, null is returned and nothing is
            // cached.
            if (!cursor.moveToNext()) {
                return null;
            }
            conversation = new ConversationImpl();
            conversation.setId(cursor.getString(cursor.getColumnIndexOrThrow("id")));
            conversation.setType(type);
            conversation.setTargetId(targetId);
            conversation.setTargetAppKey(cursor.getString(cursor.getColumnIndexOrThrow("target_app_key")));
            conversation.setTitle(cursor.getString(cursor.getColumnIndexOrThrow("title")));
            conversation.setAvatarPath(cursor.getString(cursor.getColumnIndexOrThrow("avatar")));
            conversation.setUnreadCount(cursor.getInt(cursor.getColumnIndexOrThrow("unread")));
            conversation.setLastMsgDate(cursor.getLong(cursor.getColumnIndexOrThrow("last_msg_date")));
            conversation.setLatestText(cursor.getString(cursor.getColumnIndexOrThrow("latest_text")));
            String latestType = cursor.getString(cursor.getColumnIndexOrThrow("latest_type"));
            // latest_type holds ContentType.name(), which valueOf reverses. A NULL column gives a
            // null type, and a value that is not a constant name makes valueOf throw.
            conversation.setLatestType(latestType == null ? null : ContentType.valueOf(latestType));
            // Loaded conversations get the same store keys as created ones before they are cached.
            keyStore(conversation);
            cache.put(key, conversation);
            return conversation;
        } finally {
            cursor.close();
        }
    }

    /** The conversation's latest message is now {@code message} (none: it has no messages). */
    public void notifyMessage(ConversationType type, String targetId, String appKey, ChatMessage message) {
        updateLatestMessage(type, targetId, appKey, message);
    }

    public void updateLatestMessage(ConversationType type, String targetId, String appKey, ChatMessage message) {
        // A missing conversation is only logged and nothing changes; this method never creates
        // one.
        ConversationImpl conversation = getConversation(type, targetId, appKey);
        if (conversation == null) {
            Logger.warn(TAG, "no conversation with " + targetId + " for its latest message");
            return;
        }
        ContentValues values = new ContentValues();
        // A null message clears the latest fields: date 0, empty text, null type, and a NULL
        // latest_type column.
        if (message == null) {
            conversation.setLatestMessage(null);
            conversation.setLastMsgDate(0L);
            conversation.setLatestText("");
            conversation.setLatestType(null);
            values.putNull("latest_type");
        } else {
            conversation.setLatestMessage(message);
            conversation.setLastMsgDate(message.getCreateTime());
            conversation.setLatestText(summary(message.getContent()));
            conversation.setLatestType(message.getContent().getContentType());
            values.put("latest_type", message.getContent().getContentType().name());
        }
        // Both branches write the date and text from the fields just set on the conversation.
        values.put("last_msg_date", conversation.getLastMsgDate());
        values.put("latest_text", conversation.getLatestText());
        // The update's result is ignored, so the in-memory conversation keeps the new values even
        // when the row is not written.
        DbOperator.update(TABLE, values, BY_TARGET, target(type, targetId, appKey));
    }

    /**
     * Text and prompt content give their own text, and custom and event notification content give
     * "". Any other content gives its type in brackets: a content of type X gives "[X]".
     */
    private static String summary(MessageContent content) {
        if (content instanceof TextContent) {
            return ((TextContent) content).getText();
        }
        if (content instanceof PromptContent) {
            return ((PromptContent) content).getPromptText();
        }
        if (content instanceof CustomContent || content instanceof EventNotificationContent) {
            return "";
        }
        return "[" + content.getContentType() + "]";
    }

    public int getUnreadCount(ConversationType type, String targetId, String appKey) {
        ConversationImpl conversation = getConversation(type, targetId, appKey);
        // Reads the conversation object, not the table; no conversation counts as 0.
        return conversation == null ? 0 : conversation.getUnReadMsgCnt();
    }

    public boolean updateUnreadCount(ConversationType type, String targetId, String appKey, ContentValues values,
                                     boolean notify) {
        // The caller's values are written as given, so they may set any column. The cached
        // conversation is not changed.
        boolean updated = DbOperator.update(TABLE, values, BY_TARGET, target(type, targetId, appKey));
        if (updated && notify) {
            Logger.debug(TAG, "unread count of " + targetId + " is now " + values);
        }
        return updated;
    }

    public boolean clearUnread(ConversationType type, String targetId, String appKey) {
        ContentValues values = new ContentValues();
        values.put("unread", 0);
        // Only the table is reset; a cached conversation keeps its count until it is loaded again
        // after clearCache.
        return DbOperator.update(TABLE, values, BY_TARGET, target(type, targetId, appKey));
    }

    public void updateConversationTitle(ConversationType type, String targetId, String appKey, String title) {
        ConversationImpl conversation = getConversation(type, targetId, appKey);
        if (conversation != null) {
            // The object and the row are both updated only when the conversation exists; an
            // unknown target is ignored.
            conversation.setTitle(title);
            ContentValues values = new ContentValues();
            values.put("title", title);
            DbOperator.update(TABLE, values, BY_TARGET, target(type, targetId, appKey));
        }
    }

    public void updateConversationAvatar(ConversationType type, String targetId, String appKey, String path) {
        ConversationImpl conversation = getConversation(type, targetId, appKey);
        if (conversation != null) {
            conversation.setAvatarPath(path);
            ContentValues values = new ContentValues();
            values.put("avatar", path);
            DbOperator.update(TABLE, values, BY_TARGET, target(type, targetId, appKey));
        }
    }

    public void onUserInfoUpdated(String username, String appKey, ContentValues values) {
        // Only logs; no conversation or row changes.
        Logger.debug(TAG, "user " + username + " changed: " + values);
    }

    public void onGroupInfoChanged(long gid, ContentValues values) {
        Logger.debug(TAG, "group " + gid + " changed: " + values);
    }

    public void clearNoDisturb() {
        Logger.debug(TAG, "no group is no-disturb any more");
    }

    public void clearBlocked() {
        Logger.debug(TAG, "no group is blocked any more");
    }

    public void resetGroupMembers(long gid, List<Long> memberUids) {
        // Removes every member id stored under the conversation's user name, which is its id, and
        // then adds memberUids. Without a group conversation nothing changes.
        ConversationImpl conversation = getGroupConversation(gid);
        if (conversation != null) {
            MemberDao.removeMembers(MemberDao.getMemberIds(conversation.getUserName()), conversation.getUserName());
            addGroupMembers(gid, memberUids);
        }
    }

    public void addGroupMembers(long gid, List<Long> uids) {
        ConversationImpl conversation = getGroupConversation(gid);
        if (conversation != null) {
            for (Long uid : uids) {
                // Each uid gets the time FeatureSwitch.now() returns on its own turn, and uids are
                // added in list order.
                conversation.addMember(uid, FeatureSwitch.now());
            }
        }
    }

    public void removeGroupMembers(long gid, List<Long> uids) {
        ConversationImpl conversation = getGroupConversation(gid);
        if (conversation != null) {
            MemberDao.removeMembers(uids, conversation.getUserName());
        }
    }

    /** Forgets the cached conversations, as when the user logs out. */
    public synchronized void clearCache() {
        // Only memory is cleared; the rows stay, so later lookups load them again from the table.
        cache.clear();
    }
}
