/*
 * Stores chat messages in the messages table and retraction records in retract_records, scoping
 * each row by a conversation key. insert flattens a ChatMessage into columns, with the content and
 * the at-list as JSON and enums by name; read rebuilds it, using CONTENT_CLASSES to pick the
 * content class from the stored content type. Single-row updates and deletes match on both the key
 * and the row id, and the getters differ only in their where clause, order and limit. roam inserts
 * a batch inside one transaction on a background thread.
 */
package cn.jpush.im.android.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import cn.jpush.im.android.api.content.CustomContent;
import cn.jpush.im.android.api.content.FileContent;
import cn.jpush.im.android.api.content.ImageContent;
import cn.jpush.im.android.api.content.LocationContent;
import cn.jpush.im.android.api.content.MessageContent;
import cn.jpush.im.android.api.content.PromptContent;
import cn.jpush.im.android.api.content.TextContent;
import cn.jpush.im.android.api.content.VoiceContent;
import cn.jpush.im.android.api.enums.ContentType;
import cn.jpush.im.android.api.enums.ConversationType;
import cn.jpush.im.android.api.enums.MessageDirect;
import cn.jpush.im.android.api.enums.MessageStatus;
import cn.jpush.im.android.api.model.Message;
import cn.jpush.im.android.conversation.ChatMessage;
import cn.jpush.im.android.conversation.GroupEventNotification;
import cn.jpush.im.android.storage.user.UserStorage;
import cn.jpush.im.android.utils.JsonUtils;
import cn.jpush.im.android.utils.Logger;

import bolts.Task;

import com.google.gson.reflect.TypeToken;

import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

/**
 * The messages of the conversations, each conversation's under its own key; contents are stored as JSON.
 */
public final class MessageDao {

    static final String TABLE = "messages";
    static final String RETRACT_TABLE = "retract_records";
    /**
     * id is the local row id handed back to each message; AUTOINCREMENT keeps ids rising, which
     * getLatest relies on to break ties in create time.
     */
    public static final String CREATE_TABLE = "CREATE TABLE " + TABLE + " (id INTEGER PRIMARY KEY AUTOINCREMENT,"
            + " conv_key TEXT, msg_id TEXT, server_id INTEGER, direct TEXT, status TEXT, content_type TEXT,"
            + " content TEXT, create_time INTEGER, from_id TEXT, from_app_key TEXT, from_name TEXT, target_id TEXT,"
            + " target_app_key TEXT, target_name TEXT, target_type TEXT, at_list TEXT, flag INTEGER)";
    /**
     * A message's server id can be recorded once per conversation key; a second record for the
     * same pair fails, and saveRetractRecord gives false.
     */
    public static final String CREATE_RETRACT_TABLE = "CREATE TABLE " + RETRACT_TABLE
            + " (conv_key TEXT, server_id INTEGER, sequence INTEGER, PRIMARY KEY (conv_key, server_id))";

    private static final String TAG = "MessageDao";
    /**
     * Matching on the key as well as the row id means an id given under another conversation's key
     * changes or reads nothing.
     */
    private static final String BY_ID = "conv_key=? AND id=?";
    /**
     * Maps a stored content type name back to the class its JSON is parsed into; read needs an
     * entry for each type that insert may store.
     */
    private static final Map<ContentType, Class<? extends MessageContent>> CONTENT_CLASSES =
            new EnumMap<ContentType, Class<? extends MessageContent>>(ContentType.class);

    static {
        CONTENT_CLASSES.put(ContentType.text, TextContent.class);
        CONTENT_CLASSES.put(ContentType.image, ImageContent.class);
        CONTENT_CLASSES.put(ContentType.voice, VoiceContent.class);
        CONTENT_CLASSES.put(ContentType.location, LocationContent.class);
        CONTENT_CLASSES.put(ContentType.file, FileContent.class);
        CONTENT_CLASSES.put(ContentType.custom, CustomContent.class);
        CONTENT_CLASSES.put(ContentType.prompt, PromptContent.class);
        CONTENT_CLASSES.put(ContentType.eventNotification, GroupEventNotification.class);
    }

    private MessageDao() {
    }

    private static String[] byId(String key, int id) {
        return new String[]{key, String.valueOf(id)};
    }

    /** Stores the message under the conversation's key and gives it the row's id. */
    public static long insert(ChatMessage message, String key) {
        ContentValues values = new ContentValues();
        values.put("conv_key", key);
        values.put("msg_id", message.getMsgId());
        values.put("server_id", message.getServerMessageId());
        // Enums are stored by name() and read back with valueOf, so renaming an enum constant
        // leaves older rows unreadable.
        values.put("direct", message.getDirect().name());
        values.put("status", message.getStatus() == null ? null : message.getStatus().name());
        values.put("content_type", message.getContent().getContentType().name());
        values.put("content", JsonUtils.toJson(message.getContent()));
        values.put("create_time", message.getCreateTime());
        values.put("from_id", message.getFromID());
        values.put("from_app_key", message.getFromAppKey());
        values.put("from_name", message.getFromName());
        values.put("target_id", message.getTargetID());
        values.put("target_app_key", message.getTargetAppKey());
        values.put("target_name", message.getTargetName());
        values.put("target_type", message.getTargetType() == null ? null : message.getTargetType().name());
        values.put("at_list", message.getAtList() == null ? null : JsonUtils.toJson(message.getAtList()));
        values.put("flag", message.getFlag());
        // On failure DbOperator gives -1 and the message's id is left as it was; on success the
        // row id is narrowed to int for setId.
        long rowId = DbOperator.insert(TABLE, values);
        if (rowId > 0) {
            message.setId((int) rowId);
        }
        return rowId;
    }

    public static boolean updateTime(String key, int id, long createTime) {
        ContentValues values = new ContentValues();
        values.put("create_time", createTime);
        // Each update gives false both when no row matches the key and id and when the write
        // fails.
        return DbOperator.update(TABLE, values, BY_ID, byId(key, id));
    }

    public static boolean updateContent(String key, int id, MessageContent content) {
        ContentValues values = new ContentValues();
        values.put("content_type", content.getContentType().name());
        values.put("content", JsonUtils.toJson(content));
        return DbOperator.update(TABLE, values, BY_ID, byId(key, id));
    }

    public static void replaceContent(String key, int id, MessageContent content) {
        updateContent(key, id, content);
    }

    public static boolean updateStatus(String key, int id, MessageStatus status) {
        ContentValues values = new ContentValues();
        values.put("status", status.name());
        return DbOperator.update(TABLE, values, BY_ID, byId(key, id));
    }

    public static void replaceStatus(String key, int id, MessageStatus status) {
        updateStatus(key, id, status);
    }

    public static boolean updateServerMessageId(String key, int id, Long serverId) {
        ContentValues values = new ContentValues();
        // A null serverId stores NULL in the column.
        values.put("server_id", serverId);
        return DbOperator.update(TABLE, values, BY_ID, byId(key, id));
    }

    public static boolean delete(int id, String key) {
        return DbOperator.delete(TABLE, BY_ID, byId(key, id));
    }

    public static boolean deleteAll(String key) {
        return DbOperator.delete(TABLE, "conv_key=?", new String[]{key});
    }

    public static ChatMessage getByIndex(int id, Object targetInfo, ConversationType type, String key) {
        // Reads all columns, since read looks each one up by name; only the first matching row is
        // used.
        return first(DbOperator.query(TABLE, null, BY_ID, byId(key, id), null, null), targetInfo);
    }

    public static ChatMessage getByServerId(long serverId, Object targetInfo, ConversationType type, String key) {
        return first(DbOperator.query(TABLE, null, "conv_key=? AND server_id=?",
                new String[]{key, String.valueOf(serverId)}, null, null), targetInfo);
    }

    /** The message with the latest create time; of two at the same time, the later stored. */
    public static ChatMessage getLatest(Object targetInfo, ConversationType type, String key) {
        // Newest first with a limit of 1; for example, two rows with create time 100 and ids 8 and
        // 9 give the row with id 9.
        return first(DbOperator.query(TABLE, null, "conv_key=?", new String[]{key}, null, null,
                "create_time DESC, id DESC", "1"), targetInfo);
    }

    public static List<Message> getAll(List<Message> into, Object targetInfo, ConversationType type, String key) {
        // Oldest first, with ties in storage order; rows are appended to the caller's list, which
        // is also returned.
        return readAll(DbOperator.query(TABLE, null, "conv_key=?", new String[]{key}, null, null,
                "create_time ASC, id ASC", null), into, targetInfo);
    }

    /** A page of {@code limit} messages from {@code offset}, in the given order (none: as stored). */
    public static List<Message> getPage(List<Message> into, String order, int offset, int limit, Object targetInfo,
                                        ConversationType type, String key) {
        // SQLite reads the limit "offset,limit" as skip offset rows, then take limit rows; offset
        // 20 and limit 10 give the 21st to 30th rows.
        return readAll(DbOperator.query(TABLE, null, "conv_key=?", new String[]{key}, null, null, order,
                offset + "," + limit), into, targetInfo);
    }

    /** Stores the roamed messages in one transaction, in the background. */
    public static Task<Void> roam(final long uid, final List<ChatMessage> list, final String key) {
        return Task.callInBackground(new Callable<Void>() {
            @Override
            public Void call() {
                SQLiteDatabase db = UserStorage.getDatabase();
                // With no database or no list, nothing is stored or logged, and the task still
                // completes normally.
                if (db == null || list == null) {
                    return null;
                }
                // One transaction lets the batch commit together rather than one commit per row;
                // insert swallows per-row SQL errors, so a failing row is skipped while the rest
                // still commit.
                db.beginTransaction();
                try {
                    for (ChatMessage message : list) {
                        insert(message, key);
                    }
                    // Reached only when the loop finishes; if the loop throws, endTransaction
                    // rolls back every row inserted so far.
                    db.setTransactionSuccessful();
                } finally {
                    db.endTransaction();
                }
                Logger.debug(TAG, "roamed " + list.size() + " messages of user " + uid);
                return null;
            }
        });
    }

    public static boolean saveRetractRecord(String key, long serverId, long sequence) {
        ContentValues values = new ContentValues();
        values.put("conv_key", key);
        values.put("server_id", serverId);
        values.put("sequence", sequence);
        return DbOperator.insert(RETRACT_TABLE, values) > 0;
    }

    /**
     * Reads at most the first row and always closes the cursor, whether a row was found or read
     * threw.
     */
    private static ChatMessage first(Cursor cursor, Object targetInfo) {
        if (cursor == null) {
            return null;
        }
        try {
            return cursor.moveToNext() ? read(cursor, targetInfo) : null;
        } finally {
            cursor.close();
        }
    }

    private static List<Message> readAll(Cursor cursor, List<Message> into, Object targetInfo) {
        if (cursor == null) {
            // A failed query leaves the caller's list as it was.
            return into;
        }
        try {
            while (cursor.moveToNext()) {
                into.add(read(cursor, targetInfo));
            }
        } finally {
            cursor.close();
        }
        return into;
    }

    private static String text(Cursor cursor, String column) {
        return cursor.getString(cursor.getColumnIndexOrThrow(column));
    }

    private static ChatMessage read(Cursor cursor, Object targetInfo) {
        // content_type is read first because it decides both the class the content JSON is parsed
        // into and the message's content type.
        ContentType contentType = ContentType.valueOf(text(cursor, "content_type"));
        MessageContent content = JsonUtils.fromJson(text(cursor, "content"), CONTENT_CLASSES.get(contentType));
        // target_type, at_list and status may be NULL, since insert writes null for them when they
        // are unset, and they map back to null here.
        String targetType = text(cursor, "target_type");
        String atList = text(cursor, "at_list");
        ChatMessage message = new ChatMessage(MessageDirect.valueOf(text(cursor, "direct")), content,
                text(cursor, "from_id"), text(cursor, "from_app_key"), text(cursor, "from_name"),
                text(cursor, "target_id"), text(cursor, "target_app_key"), text(cursor, "target_name"),
                targetType == null ? null : ConversationType.valueOf(targetType),
                atList == null ? null : JsonUtils.fromJson(atList, new TypeToken<List<Long>>() {
                }));
        // The fields the constructor does not take are set afterwards from their columns.
        message.setId(cursor.getInt(cursor.getColumnIndexOrThrow("id")));
        message.setMsgId(text(cursor, "msg_id"));
        message.setServerMessageId(cursor.getLong(cursor.getColumnIndexOrThrow("server_id")));
        String status = text(cursor, "status");
        message.setStatus(status == null ? null : MessageStatus.valueOf(status));
        message.setContentType(contentType);
        message.setTypeName(contentType.toString());
        message.setCreateTime(cursor.getLong(cursor.getColumnIndexOrThrow("create_time")));
        message.setFlag(cursor.getInt(cursor.getColumnIndexOrThrow("flag")));
        // targetInfo comes from the caller, not the row, and is attached to every message read.
        message.setTargetInfo(targetInfo);
        return message;
    }
}
