/*
 * Keeps one open SQLite database in a static helper: the one for the user last passed to init.
 * Opening another user's database closes the current one first. Access to the helper and its uid
 * goes through the class monitor, so init, getDatabase, isOpen and close are serialised. Tables
 * are created the first time a user's file is opened, and close also empties the UserEventNotifier
 * cache.
 */
package cn.jpush.im.android.storage.user;

import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import cn.jpush.im.android.UnreadTotal;
import cn.jpush.im.android.database.MemberDao;
import cn.jpush.im.android.database.MessageDao;
import cn.jpush.im.android.database.SyncRecordDao;
import cn.jpush.im.android.database.SyncStateManager;
import cn.jpush.im.android.database.UserEventNotifier;
import cn.jpush.im.android.utils.Logger;

/**
 * One SQLite database per logged-in user, holding the tables of the conversation and sync stores.
 */
public final class UserStorage {

    public interface Callback {
        void onFinished();
    }

    private static final int VERSION = 1;
    private static SQLiteOpenHelper helper;
    private static long openUid;

    private UserStorage() {
    }

    /** Opens the database of user {@code uid}, creating its tables the first time, then calls back. */
    public static void init(long uid, Callback callback) {
        synchronized (UserStorage.class) {
            // The database is reopened only when nothing is open or the uid has changed; calling
            // init again for the open user keeps the existing connection. For uid 42 the file is
            // im_42.db.
            if (helper == null || openUid != uid) {
                close();
                helper = new SQLiteOpenHelper(UnreadTotal.context, "im_" + uid + ".db", null, VERSION) {
                    @Override
                    public void onCreate(SQLiteDatabase db) {
                        db.execSQL(MessageDao.CREATE_TABLE);
                        db.execSQL(MessageDao.CREATE_RETRACT_TABLE);
                        db.execSQL(UserEventNotifier.CREATE_TABLE);
                        db.execSQL(MemberDao.CREATE_TABLE);
                        db.execSQL(SyncRecordDao.CREATE_TABLE);
                        db.execSQL(SyncStateManager.CREATE_TABLE);
                    }

                    @Override
                    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
                    }
                };
                // Opening the writable database here makes onCreate run for a new file, so the
                // tables exist before the callback.
                helper.getWritableDatabase();
                openUid = uid;
                Logger.info("UserStorage", "opened the database of user " + uid);
            }
        }
        // The callback runs outside the lock, and it runs even when the database was already open.
        if (callback != null) {
            callback.onFinished();
        }
    }

    public static synchronized boolean isOpen() {
        return helper != null;
    }

    public static synchronized SQLiteDatabase getDatabase() {
        return helper == null ? null : helper.getWritableDatabase();
    }

    public static synchronized void close() {
        if (helper != null) {
            helper.close();
            helper = null;
            openUid = 0L;
        }
        // The cache is cleared even when no database was open.
        UserEventNotifier.getInstance().clearCache();
    }
}
