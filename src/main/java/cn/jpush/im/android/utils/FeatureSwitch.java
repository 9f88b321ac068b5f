package cn.jpush.im.android.utils;

import cn.jpush.im.android.storage.user.UserStorage;
import cn.jpush.im.api.BasicCallback;

import java.util.Set;

/**
 * The gate of the store's calls: they run only while a user is logged in and that user's database is open.
 */
public final class FeatureSwitch {

    public static final int ERROR_NOT_LOGGED_IN = 871308;
    private static final String TAG = "FeatureSwitch";

    private FeatureSwitch() {
    }

    /**
     * When refused this only logs; no caller is told.
     */
    public static boolean isEnabled(String tag) {
        return isEnabled(tag, null);
    }

    /**
     * A refusal reaches the callback, if any, on the calling thread with ERROR_NOT_LOGGED_IN
     * before false is returned.
     */
    public static boolean isEnabled(String tag, BasicCallback callback) {
        if (UserStorage.isOpen()) {
            return true;
        }
        Logger.warn(TAG, "refused while no user is logged in: " + tag);
        invokeCallback(callback, ERROR_NOT_LOGGED_IN, "no user is logged in");
        return false;
    }

    /**
     * Wall-clock milliseconds, which may jump if the device clock is changed.
     */
    public static long now() {
        return System.currentTimeMillis();
    }

    /** A member set read before the member key is known is a fault of the caller. */
    public static void verify(Set<Long> memberIds, String key) {
        if (memberIds == null || key == null) {
            Logger.warn(TAG, "members read without a key: " + key);
        }
    }

    public static void invokeCallback(BasicCallback callback, int code, String message) {
        if (callback != null) {
            callback.gotResult(code, message);
        }
    }
}
