package cn.jpush.im.android.helpers;

/**
 * The session with the IM service.
 */
public final class SessionHelper {

    private SessionHelper() {
    }

    /** Ends the session: its pending requests and sync state are dropped. */
    public static void reset() {
        // Drops request state only; login data is cleared by LoginHelper.
        RequestHelper.reset();
    }
}
