package cn.jpush.im.android;

import android.content.Context;

/**
 * The application's context and the running total of unread messages over all conversations.
 */
public final class UnreadTotal {

    /**
     * Set by JMessageClient.init to the application context.
     */
    public static Context context;
    private static int total;

    private UnreadTotal() {
    }

    public static synchronized void add(int count) {
        // The total never goes below zero: at 3, add(-5) leaves 0.
        total = Math.max(0, total + count);
    }

    public static synchronized int get() {
        return total;
    }
}
