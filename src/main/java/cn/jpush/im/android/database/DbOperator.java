/*
 * Routes reads and writes of the current user's SQLite database through db(), which fetches the
 * database afresh on each call, so a missing database ends in the same failure value as a failing
 * statement. insert gives the row id, update and delete give whether any row changed, and the
 * queries give a cursor. The Async variants run the same calls on the Bolts background executor
 * and deliver their result through a Task.
 */
package cn.jpush.im.android.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import cn.jpush.im.android.storage.user.UserStorage;
import cn.jpush.im.android.utils.Logger;

import bolts.Task;

import java.util.concurrent.Callable;

/**
 * Runs SQL on the logged-in user's database. An SQL error is logged and gives null, false or -1.
 */
public final class DbOperator {

    private static final String TAG = "DbOperator";

    private DbOperator() {
    }

    /**
     * Throws when UserStorage has no database open; every caller catches this as a
     * RuntimeException, so it is logged and turned into the failure value like an SQL error.
     */
    private static SQLiteDatabase db() {
        SQLiteDatabase db = UserStorage.getDatabase();
        if (db == null) {
            throw new IllegalStateException("no user database is open");
        }
        return db;
    }

    public static long insert(String table, ContentValues values) {
        try {
            // insertOrThrow rather than insert, so that a constraint or SQL failure reaches the
            // catch and is logged there; the result is -1 either way.
            return db().insertOrThrow(table, null, values);
        } catch (RuntimeException e) {
            Logger.warn(TAG, "insert into '" + table + "' failed: " + e.getMessage());
            return -1L;
        }
    }

    public static boolean update(String table, ContentValues values, String where, String[] args) {
        try {
            // The affected-row count is reduced to a flag, so a where clause that matches no row
            // gives false, just as an error does.
            return db().update(table, values, where, args) > 0;
        } catch (RuntimeException e) {
            Logger.warn(TAG, "update of '" + table + "' failed: " + e.getMessage());
            return false;
        }
    }

    public static boolean delete(String table, String where, String[] args) {
        try {
            return db().delete(table, where, args) > 0;
        } catch (RuntimeException e) {
            Logger.warn(TAG, "delete from '" + table + "' failed: " + e.getMessage());
            return false;
        }
    }

    public static Cursor rawQuery(String sql, String[] args) {
        try {
            // The caller owns the returned cursor and must close it.
            return db().rawQuery(sql, args);
        } catch (RuntimeException e) {
            Logger.warn(TAG, "query '" + sql + "' failed: " + e.getMessage());
            return null;
        }
    }

    public static Cursor query(String table, String[] columns, String where, String[] args, String groupBy,
                               String having) {
        return query(table, columns, where, args, groupBy, having, null, null);
    }

    public static Cursor query(String table, String[] columns, String where, String[] args, String groupBy,
                               String having, String orderBy, String limit) {
        try {
            return db().query(table, columns, where, args, groupBy, having, orderBy, limit);
        } catch (RuntimeException e) {
            Logger.warn(TAG, "query of '" + table + "' failed: " + e.getMessage());
            return null;
        }
    }

    public static Task<Long> insertAsync(final String table, final ContentValues values) {
        // Runs on the Bolts background pool; because insert catches its own errors, the task
        // completes with -1 rather than faulting.
        return Task.callInBackground(new Callable<Long>() {
            @Override
            public Long call() {
                return insert(table, values);
            }
        });
    }

    public static Task<Boolean> updateAsync(final String table, final ContentValues values, final String where,
                                            final String[] args) {
        return Task.callInBackground(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return update(table, values, where, args);
            }
        });
    }

    public static Task<Cursor> rawQueryAsync(final String sql, final String[] args) {
        return Task.callInBackground(new Callable<Cursor>() {
            @Override
            public Cursor call() {
                return rawQuery(sql, args);
            }
        });
    }
}
