/*
 * Records, one row per event id, each sync event already handled, with its group id and sequence.
 * A caller checks isHandled before acting on an event and calls saveRecord once it is done. The
 * single instance is shared, and every read and write goes through DbOperator.
 */
package cn.jpush.im.android.database;

import android.content.ContentValues;
import android.database.Cursor;

/**
 * The ids of the sync events already handled, so that none is handled twice.
 */
public final class SyncRecordDao {

    static final String TABLE = "sync_records";
    /**
     * event_id is the primary key, so the table holds at most one row per event.
     */
    public static final String CREATE_TABLE = "CREATE TABLE " + TABLE
            + " (event_id INTEGER PRIMARY KEY, gid INTEGER, sequence INTEGER)";
    private static final SyncRecordDao INSTANCE = new SyncRecordDao();

    private SyncRecordDao() {
    }

    public static SyncRecordDao getInstance() {
        return INSTANCE;
    }

    public boolean isHandled(long eventId) {
        Cursor cursor = DbOperator.query(TABLE, new String[]{"event_id"}, "event_id=?",
                new String[]{String.valueOf(eventId)}, null, null);
        // A failed query yields a null cursor, which counts as not handled, so the event is
        // processed again.
        if (cursor == null) {
            return false;
        }
        try {
            return cursor.getCount() > 0;
        } finally {
            cursor.close();
        }
    }

    public boolean saveRecord(long gid, long eventId, long sequence) {
        ContentValues values = new ContentValues();
        values.put("event_id", eventId);
        values.put("gid", gid);
        values.put("sequence", sequence);
        // True only when DbOperator.insert returns a positive value.
        return DbOperator.insert(TABLE, values) > 0;
    }
}
