/*
 * A process-wide static holder for the logged-in user's id, name, nickname, SDK version and mode
 * values, with hooks that record new and retracted messages in ConversationCache. Each field is
 * volatile, so a value written on one thread is seen by readers on other threads, but related
 * fields are not updated together. clear resets the user fields. onNewMessage and
 * onMessageRetracted cast to ChatMessage and key the cache by the message's target id and app key.
 */
package cn.jpush.im.android;

import cn.jiguang.api.JCoreInterface;
import cn.jpush.im.android.api.model.Message;
import cn.jpush.im.android.common.ConversationCache;
import cn.jpush.im.android.conversation.ChatMessage;
import cn.jpush.im.android.utils.Logger;

/**
 * The logged-in user's state, and the notices of new messages.
 */
public final class DbUtil {

    /**
     * Marks a mode that has never been set; clear puts storedMode back to it.
     */
    public static final int UNSET = -100;
    private static final String TAG = "DbUtil";

    /**
     * Zero means no user is logged in, and JMessageClient.getMyInfo tests for exactly that.
     */
    private static volatile long currentUserId;
    private static volatile String currentUserName;
    private static volatile String nickname;
    private static volatile String sdkVersion;
    private static volatile int storedMode = UNSET;
    /**
     * There is no setter in this class and clear leaves it alone, so it keeps whatever it already
     * holds.
     */
    private static volatile int legacyMode = UNSET;
    private static volatile int noDisturbGlobal;

    private DbUtil() {
    }

    public static void setCurrentUserId(long uid) {
        currentUserId = uid;
    }

    public static long getCurrentUserId() {
        return currentUserId;
    }

    public static void setUsername(String username) {
        currentUserName = username;
    }

    public static String getCurrentUserName() {
        return currentUserName;
    }

    /**
     * The app key is not stored per user; it is always the one JCoreInterface reports.
     */
    public static String getCurrentUserAppKey() {
        return JCoreInterface.getAppKey();
    }

    public static void setNickname(String name) {
        nickname = name;
    }

    public static String getNickname() {
        return nickname;
    }

    public static void setSdkVersion(String version) {
        sdkVersion = version;
    }

    public static String getSdkVersion() {
        return sdkVersion;
    }

    public static int getStoredMode() {
        return storedMode;
    }

    public static void setStoredMode(int mode) {
        storedMode = mode;
    }

    public static int getLegacyMode() {
        return legacyMode;
    }

    public static void setNoDisturbGlobal(int value) {
        noDisturbGlobal = value;
    }

    /** Forgets the logged-in user. */
    public static void clear() {
        // Once the id is zero, getMyInfo reports that no user is logged in.
        currentUserId = 0L;
        currentUserName = null;
        nickname = null;
        sdkVersion = null;
        storedMode = UNSET;
        noDisturbGlobal = 0;
    }

    /** A new message is noticed under its conversation until the conversation's unread count is reset. */
    public static void onNewMessage(Message message) {
        if (message == null) {
            Logger.debug(TAG, "no message to notice");
            return;
        }
        // Any Message that is not a ChatMessage throws ClassCastException here; the same id
        // noticed twice is kept only once, because the cache uses a set.
        ChatMessage chatMessage = (ChatMessage) message;
        ConversationCache.getInstance().add(chatMessage.getTargetID(), chatMessage.getTargetAppKey(), chatMessage.getId());
    }

    /** A retracted message is no longer noticed. */
    public static void onMessageRetracted(Message message) {
        ChatMessage chatMessage = (ChatMessage) message;
        // Removing an id that was never noticed, or one for a target that has no set, does
        // nothing.
        ConversationCache.getInstance().removeMessage(chatMessage.getTargetID(), chatMessage.getTargetAppKey(),
                chatMessage.getId());
    }
}
