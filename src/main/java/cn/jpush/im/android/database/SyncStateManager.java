/*
 * Stores each item of a sync's event list as its own row, holding the sync id, the item's event id
 * and the item's protobuf bytes from toByteArray, and reports how many rows were inserted.
 */
package cn.jpush.im.android.database;

import android.content.ContentValues;

import cn.jpush.im.android.protocol.sync.SyncProtos;

import java.util.List;

/**
 * Keeps the contact operations a sync brought, under the id of that sync.
 */
public final class SyncStateManager {

    static final String TABLE = "sync_events";
    public static final String CREATE_TABLE = "CREATE TABLE " + TABLE
            + " (id INTEGER PRIMARY KEY AUTOINCREMENT, sync_id INTEGER, event_id INTEGER, item BLOB)";
    private static final SyncStateManager INSTANCE = new SyncStateManager();

    private SyncStateManager() {
    }

    public static SyncStateManager getInstance() {
        return INSTANCE;
    }

    public int saveSyncEvents(long syncId, List<SyncProtos.SyncEventItem> items) {
        int saved = 0;
        // A null list saves nothing and returns 0. An insert that fails is skipped, not retried,
        // so the count can be lower than items.size().
        if (items == null) {
            return saved;
        }
        for (SyncProtos.SyncEventItem item : items) {
            ContentValues values = new ContentValues();
            values.put("sync_id", syncId);
            values.put("event_id", item.getEventId());
            values.put("item", item.toByteArray());
            if (DbOperator.insert(TABLE, values) > 0) {
                saved++;
            }
        }
        return saved;
    }
}
