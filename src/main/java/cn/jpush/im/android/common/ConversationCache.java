/*
 * A process-wide, synchronized map from a conversation key to the ordered set of message ids that
 * have been noticed. DbUtil adds an id when a message is new and removes it when the message is
 * retracted. get returns a copy, so a caller can iterate over it without holding the lock.
 */
package cn.jpush.im.android.common;

import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

/**
 * The ids of the messages noticed per conversation, keyed by target id and app key.
 */
public final class ConversationCache {

    private static final ConversationCache INSTANCE = new ConversationCache();
    private final Map<String, Set<Integer>> notices = new HashMap<String, Set<Integer>>();

    private ConversationCache() {
    }

    public static ConversationCache getInstance() {
        return INSTANCE;
    }

    private static String key(String targetId, String appKey) {
        // Joins the target id and app key with a newline, so target "peer" with key "k" gives
        // "peer\nk"; a null part becomes the text "null".
        return targetId + '\n' + appKey;
    }

    public synchronized void add(String targetId, String appKey, int messageId) {
        String key = key(targetId, appKey);
        Set<Integer> ids = notices.get(key);
        if (ids == null) {
            // A LinkedHashSet keeps ids in the order they were noticed and drops a duplicate id.
            ids = new LinkedHashSet<Integer>();
            notices.put(key, ids);
        }
        ids.add(messageId);
    }

    public synchronized void removeMessage(String targetId, String appKey, int messageId) {
        Set<Integer> ids = notices.get(key(targetId, appKey));
        if (ids != null) {
            // An emptied set stays in the map until remove or clear drops it.
            ids.remove(messageId);
        }
    }

    public synchronized void remove(String targetId, String appKey) {
        notices.remove(key(targetId, appKey));
    }

    public synchronized Set<Integer> get(String targetId, String appKey) {
        Set<Integer> ids = notices.get(key(targetId, appKey));
        // The copy, or a new empty set, means that changes by the caller never reach the cache.
        return ids == null ? new LinkedHashSet<Integer>() : new LinkedHashSet<Integer>(ids);
    }

    public synchronized void clear() {
        notices.clear();
    }
}
