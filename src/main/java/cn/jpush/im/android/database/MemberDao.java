/*
 * Keeps conversation membership in the conversation_members table, one row per member key and uid,
 * with a last timestamp. Reads and deletes run synchronously through DbOperator, while addMember
 * writes in the background. syncMembers hands senders the user cache knows to the conversation's
 * own addMember rather than writing here.
 */
package cn.jpush.im.android.database;

import android.content.ContentValues;
import android.database.Cursor;

import cn.jpush.im.android.conversation.ChatMessage;
import cn.jpush.im.android.conversation.ConversationImpl;
import cn.jpush.im.android.conversation.UserEntity;

import bolts.Task;

import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * The members of the conversations, each conversation's under its own key.
 */
public final class MemberDao {

    static final String TABLE = "conversation_members";
    /**
     * The primary key allows each uid once per member key, so adding a member who is already
     * stored fails the insert and the task gives -1.
     */
    public static final String CREATE_TABLE = "CREATE TABLE " + TABLE
            + " (member_key TEXT, uid INTEGER, last_ts INTEGER, PRIMARY KEY (member_key, uid))";

    private MemberDao() {
    }

    public static Set<Long> getMemberIds(String key) {
        Set<Long> ids = new LinkedHashSet<Long>();
        Cursor cursor = DbOperator.query(TABLE, new String[]{"uid"}, "member_key=?", new String[]{key}, null, null);
        // A failed query gives a null cursor and so an empty set, the same result as a key with no
        // members.
        if (cursor != null) {
            try {
                while (cursor.moveToNext()) {
                    ids.add(cursor.getLong(0));
                }
            } finally {
                cursor.close();
            }
        }
        return ids;
    }

    /** Stores a member in the background; the task gives the row id, -1 where it failed. */
    public static Task<Long> addMember(long uid, long lastTs, String key) {
        ContentValues values = new ContentValues();
        values.put("member_key", key);
        values.put("uid", uid);
        values.put("last_ts", lastTs);
        return DbOperator.insertAsync(TABLE, values);
    }

    public static boolean removeMembers(Collection<Long> uids, String key) {
        boolean removed = false;
        for (Long uid : uids) {
            // One delete per uid; the result is true if any of them removed a row, and false for
            // an empty collection.
            removed |= DbOperator.delete(TABLE, "member_key=? AND uid=?", new String[]{key, String.valueOf(uid)});
        }
        return removed;
    }

    /** The senders of the messages, where the local user cache knows them, become members. */
    public static void syncMembers(ConversationImpl conversation, List<ChatMessage> messages, String key) {
        for (ChatMessage message : messages) {
            // Looks the sender up by from id and app key through the user cache; unknown senders
            // are skipped, not added.
            UserEntity sender = MemberHelper.getUser(message.getFromID(), message.getFromAppKey());
            if (sender != null) {
                conversation.addMember(sender.getUserID(), message.getCreateTime());
            }
        }
    }
}
