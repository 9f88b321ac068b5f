/*
 * Stores group records through DbOperator and reports each successful write to UserEventNotifier.
 * Writes build a ContentValues with toContentValues, target the table entry strings[2], and on
 * success pass the same values to notifyGroupChanged, which may retitle the group conversation
 * before announcing the change. Reads run a raw query and hand the cursor to a private reader that
 * closes it on every path. Most public methods first check a FeatureSwitch keyed by an entry of
 * strings and return false, 0 or null when it is off. The Task-returning methods chain bolts
 * continuations so that notification happens only after the write reports success.
 */
package cn.jpush.im.android.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.text.TextUtils;

import cn.jpush.im.android.api.enums.ConversationType;
import cn.jpush.im.android.api.model.Conversation;
import cn.jpush.im.android.api.model.GroupInfo;
import cn.jpush.im.android.conversation.GroupInfoImpl;
import cn.jpush.im.android.conversation.UserEntity;
import cn.jpush.im.android.utils.FeatureSwitch;
import cn.jpush.im.android.utils.JsonUtils;
import cn.jpush.im.android.utils.Logger;
import cn.jpush.im.android.utils.StringFormats;

import bolts.Continuation;
import bolts.Task;

import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public final class GroupDao {

    /**
     * Lookup table shared by the whole class and addressed only by fixed index, so reordering
     * entries changes table names, columns, queries and log text at once.
     */
    static final String[] strings;
    /**
     * Separate table read only by the log line in updateGroupById's continuation.
     */
    private static final String[] updateLogStrings;

    static {
        // Table entries are stored XOR-masked and unmasked once when the class loads
        String[] masked = {
                "", "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "", "", "",
                "", "", ""
        };
        // The output array has the same length as the input, so index n of strings always comes
        // from index n of the masked array.
        strings = new String[masked.length];
        for (int index = 0; index < masked.length; index++) {
            strings[index] = unmask(masked[index]);
        }

        // Masked with its own key cycle, so it must go through unmaskUpdateLog and not unmask.
        String[] maskedUpdateLog = {"", "", ""};
        updateLogStrings = new String[maskedUpdateLog.length];
        for (int index = 0; index < maskedUpdateLog.length; index++) {
            updateLogStrings[index] = unmaskUpdateLog(maskedUpdateLog[index]);
        }
    }

    /**
     * XORs each character with one of five keys picked by position modulo 5, so the keys repeat
     * every five characters: position 7 gives 7 % 5 = 2 and uses 112. The result is interned, so
     * equal entries share one instance.
     */
    private static String unmask(String masked) {
        char[] chars = masked.toCharArray();
        for (int index = 0; index < chars.length; index++) {
            int mask;
            switch (index % 5) {
                case 0:
                    mask = 86;
                    break;
                case 1:
                    mask = 66;
                    break;
                case 2:
                    mask = 112;
                    break;
                case 3:
                    mask = 20;
                    break;
                default:
                    mask = 114;
                    break;
            }
            // XOR with the same key is its own inverse, and the cast keeps the result within a
            // 16-bit char.
            chars[index] = (char) (mask ^ chars[index]);
        }
        return new String(chars).intern();
    }

    /**
     * Same scheme as unmask but with a different five-key cycle; swapping the two methods would
     * garble every entry.
     */
    private static String unmaskUpdateLog(String masked) {
        char[] chars = masked.toCharArray();
        for (int index = 0; index < chars.length; index++) {
            int mask;
            switch (index % 5) {
                case 0:
                    mask = 26;
                    break;
                case 1:
                    mask = 71;
                    break;
                case 2:
                    mask = 13;
                    break;
                case 3:
                    mask = 14;
                    break;
                default:
                    mask = 15;
                    break;
            }
            chars[index] = (char) (mask ^ chars[index]);
        }
        return new String(chars).intern();
    }

    /**
     * No feature switch is checked here, and both no-disturb and blocked fields are written.
     * Listeners are notified only when the returned row id is positive.
     */
    public static long insertGroup(GroupInfoImpl group) {
        ContentValues values = toContentValues(group, true, true);
        long rowId = DbOperator.insert(strings[2], values);
        if (rowId > 0L) notifyGroupChanged(group.getGroupID(), values);
        return rowId;
    }

    /**
     * The column name is spliced into the SQL text between two fixed fragments, and only groupId
     * is bound as a parameter, so column must name a column the query returns for readIntColumn to
     * find it.
     */
    public static int countRows(long groupId, String column) {
        if (!FeatureSwitch.isEnabled(strings[24])) return 0;
        String sql = strings[25] + column + strings[26];
        Cursor cursor = DbOperator.rawQuery(sql, new String[]{String.valueOf(groupId)});
        return readIntColumn(cursor, column);
    }

    /**
     * Yields 0 when the cursor is null, has no rows, or its first row cannot be reached; only the
     * first row is read.
     */
    private static int readIntColumn(Cursor cursor, String column) {
        int value = 0;
        if (cursor == null || cursor.getCount() <= 0) {
            if (cursor != null) cursor.close();
        } else {
            try {
                if (cursor.moveToNext()) {
                    value = cursor.getInt(cursor.getColumnIndex(column));
                }
            } finally {
                cursor.close();
            }
        }
        return value;
    }

    /**
     * Asynchronous counterpart of updateGroupValues. A switched-off feature or null values resolve
     * to false at once, without touching the database.
     */
    public static Task<Boolean> updateGroupById(final long groupId, final ContentValues values) {
        if (!FeatureSwitch.isEnabled(strings[6])) return Task.forResult(false);
        if (values == null) {
            Logger.warn(strings[4], strings[3]);
            return Task.forResult(false);
        }

        return DbOperator.updateAsync(strings[2], values, strings[5],new String[] {
                String.valueOf(groupId)
        }).continueWith(new Continuation() {
            @Override
            public Object then(Task task) throws Exception {
                // The continuation runs after the update completes, so notification sees the write
                // already applied.
                boolean updated = (Boolean) task.getResult();
                Logger.debug(updateLogStrings[2], updateLogStrings[0] + updated + updateLogStrings[1] + values);
                if (updated) notifyGroupChanged(groupId, values);
                return updated;
            }
        });
    }

    /**
     * Returns null both when the switch is off and when no row matches.
     */
    public static GroupInfoImpl getGroupById(long groupId) {
        if (!FeatureSwitch.isEnabled(strings[10])) return null;
        Cursor cursor = DbOperator.rawQuery(strings[9], new String[] {
                String.valueOf(groupId)
        });
        return readGroup(cursor);
    }

    /**
     * Only the first row is turned into an object; any further rows are ignored. The cursor is
     * closed whether or not a group was built.
     */
    private static GroupInfoImpl readGroup(Cursor cursor) {
        GroupInfoImpl group = null;
        if (cursor != null && cursor.getCount() > 0) {
            try {
                if (cursor.moveToNext() && cursor != null) {
                    group = new GroupInfoImpl();
                    group.setRowId(cursor.getInt(cursor.getColumnIndex(strings[35])));
                    group.setGroupID(cursor.getLong(cursor.getColumnIndex(strings[11])));
                    group.setOwnerAppKey(cursor.getString(cursor.getColumnIndex(strings[37])));
                    group.setGroupName(cursor.getString(cursor.getColumnIndex(strings[22])));
                    group.setGroupDescription(cursor.getString(cursor.getColumnIndex(strings[32])));
                    group.setGroupLevel(cursor.getInt(cursor.getColumnIndex(strings[33])));
                    group.setGroupFlag(cursor.getInt(cursor.getColumnIndex(strings[34])));
                    group.setOwnerId(cursor.getLong(cursor.getColumnIndex(strings[23])));
                    group.setNoDisturb(cursor.getInt(cursor.getColumnIndex(strings[27])));
                    group.setMaxMemberCount(cursor.getInt(cursor.getColumnIndex(strings[36])));
                    group.setGroupBlocked(cursor.getInt(cursor.getColumnIndex(strings[18])));
                    // The member column holds JSON; readMemberSet turns a missing or unparsable
                    // value into an empty set, so the group's member set is never null here.
                    Set<Long> members = readMemberSet(cursor);
                    group.setGroupMemberIds(members);
                }
            } finally {
                cursor.close();
            }
        } else {
            if (cursor != null) cursor.close();
        }
        return group;
    }

    /**
     * Returns null, not an empty list, when the switch is off or the query yields no rows.
     */
    public static List<Long> getAllGroupIds() {
        if (!FeatureSwitch.isEnabled(strings[1])) return null;
        Cursor cursor = DbOperator.rawQuery(strings[0], null);
        return readGroupIds(cursor);
    }

    /**
     * Chooses between two title updates before always calling onGroupInfoChanged. A non-empty name
     * in values becomes the conversation title directly.
     */
    static void notifyGroupChanged(long groupID, ContentValues values) {

        if (values.containsKey(strings[22]) && !TextUtils.isEmpty(values.getAsString(strings[22]))) {
            // conversation title
            Logger.debug(strings[4], strings[20]);
            UserEventNotifier.getInstance().updateConversationTitle(ConversationType.group, String.valueOf(groupID), "", values.getAsString(strings[22]));
        } else if (values.containsKey(strings[19])) {
            // Re-reads the group from the database, which after a successful write already holds
            // the new member list.
            GroupInfo group = getGroupById(groupID);
            Conversation conv = UserEventNotifier.getInstance().getGroupConversation(groupID);

            // Retitles only when the stored name is empty and a conversation exists, and the title
            // is empty, equals the target id ignoring case, or the group has at most five members.
            // With 5 members the last test passes; with 6 the title must be empty or equal to the
            // id.
            if (group != null && TextUtils.isEmpty(group.getGroupName())
                    && conv != null
                    && (TextUtils.isEmpty(conv.getTitle()) ||
                    conv.getTitle().equalsIgnoreCase(conv.getTargetId())
                            || group.getGroupMembers().size() <= 5)
                    ) {

                Logger.debug(strings[4], strings[21]);
                UserEventNotifier.getInstance().updateConversationTitle(ConversationType.group, String.valueOf(groupID), "", getGroupDisplayName(groupID, conv.getTitle()));
            }
        }

        UserEventNotifier.getInstance().onGroupInfoChanged(groupID, values);
    }

    /**
     * True when the count column of the query's last row is positive. saveOrUpdateGroup relies on
     * this to choose update over insert.
     */
    public static boolean isGroupMember(long groupID) {
        if (!FeatureSwitch.isEnabled(strings[39])) return false;
        return hasRows(DbOperator.rawQuery(strings[15], new String[] {String.valueOf(groupID)}));
    }

    /**
     * A null group returns false before any query runs.
     */
    public static boolean saveOrUpdateGroup(GroupInfoImpl group) {
        if (group == null) {
            Logger.warn(strings[4], strings[8]);
            return false;
        }

        if (isGroupMember(group.getGroupID())) {
            if (group == null) {
                Logger.warn(strings[4], strings[7]);
                return false;
            } else {
                // Both flags are false, so an existing row keeps its stored no-disturb and blocked
                // values.
                ContentValues values = toContentValues(group, false, false);
                return updateGroupValues(group.getGroupID(), values);
            }
        } else {
            // A new row is written with both flags through insertGroup, whose positive row id
            // means success.
            long groupId = insertGroup(group);
            return groupId > 0L;
        }
    }

    /**
     * Synchronous twin of updateGroupById: false when the switch is off, when values is null, or
     * when DbOperator reports no update.
     */
    public static boolean updateGroupValues(long groupId, ContentValues values) {
        boolean updated = false;
        if (FeatureSwitch.isEnabled(strings[6])) {
            if (values == null) {
                Logger.warn(strings[4], strings[3]);
            } else {
                updated = DbOperator.update(strings[2], values, strings[5],new String[] {
                        String.valueOf(groupId)
                });
                if (updated) notifyGroupChanged(groupId, values);
            }
        }

        return updated;
    }

    /**
     * Checks for an existing row asynchronously, then updates or inserts. The update branch
     * honours the two flags; the insert branch always writes both.
     */
    public static Task<Boolean> updateGroupInfo(final GroupInfoImpl info, final boolean updateNoDisturb, final boolean updateBlocked) {
        if (info == null) {
            Logger.warn(strings[4], strings[8]);
            return Task.forResult(false);
        }

        final long groupId = info.getGroupID();

        Task<Boolean> result;
        // When this switch is off the check resolves to false, so the chain goes on to the insert
        // branch instead of stopping.
        if (!FeatureSwitch.isEnabled(strings[14])) {
            result = Task.forResult(false);
        } else {
            result = DbOperator.rawQueryAsync(strings[15],new String[] {
                    String.valueOf(groupId)
            }).continueWith(new Continuation() {
                @Override
                public Object then(Task task) throws Exception {
                    return hasRows((Cursor) task.getResult());
                }
            });
        }

        // continueWithTask is needed because both branches return a Task, which must be flattened
        // into this result.
        return result.continueWithTask(new Continuation() {
            @Override
            public Object then(Task task) throws Exception {
                boolean isMember = (Boolean) task.getResult();
                if (isMember) {
                    if (info == null) {
                        Logger.warn(strings[4], strings[7]);
                        return Task.forResult(false);
                    } else {
                        ContentValues values = toContentValues(info, updateNoDisturb, updateBlocked);
                        return updateGroupById(info.getGroupID(), values);
                    }
                } else {
                    final ContentValues values = toContentValues(info, true, true);
                    return DbOperator.insertAsync(strings[2], values).
                            continueWith(new Continuation() {
                                @Override
                                public Object then(Task task) throws Exception {
                                    // A positive row id counts as success, and only then are
                                    // listeners told.
                                    boolean result = (Long) task.getResult() > 0;
                                    if (result) notifyGroupChanged(info.getGroupID(), values);
                                    return result;
                                }
                            }).continueWith(new Continuation() {
                                @Override
                                public Object then(Task task) throws Exception {
                                    return (Boolean) task.getResult();
                                }
                            });
                }
            }
        });
    }

    /**
     * Empty or null ids return false with an info log. One placeholder is built per id, and
     * parameters are filled in iteration order to match.
     */
    public static boolean updateGroups(Collection<Long> groupIds, ContentValues values) {
        if (groupIds == null || groupIds.isEmpty()) {
            Logger.info(strings[4], strings[40]);
            return false;
        }

        boolean updated = false;
        if (FeatureSwitch.isEnabled(strings[6])) {
            String where = StringFormats.buildInWhere(strings[11], groupIds.size());
            String[] params = new String[groupIds.size()];
            int index = 0;
            for (Long groupId : groupIds) {
                // A null element would throw NullPointerException at toString before any update
                // runs.
                params[index] = groupId.toString();
                ++index;
            }

            updated = DbOperator.update(strings[2], values, where, params);
            // The update reports one boolean for the whole batch, so every id in the collection is
            // notified, including ids that matched no row; a duplicate id is notified twice.
            if (updated) {
                for (Long groupId : groupIds) {
                    notifyGroupChanged(groupId, values);
                }
            }
        }
        return updated;
    }

    /**
     * Writes 0 to the no-disturb column for rows matched by the fixed where clause strings[29],
     * with no bound arguments; listeners clear their no-disturb state only if the update succeeds.
     */
    public static Task<Boolean> resetNoDisturb() {
        if (!FeatureSwitch.isEnabled(strings[28])) return Task.forResult(false);

        ContentValues values = new ContentValues();
        values.put(strings[27], 0);

        return DbOperator.updateAsync(strings[2], values, strings[29], null).continueWith(new Continuation() {
            @Override
            public Object then(Task task) throws Exception {
                boolean ret = (Boolean) task.getResult();
                if (ret) UserEventNotifier.getInstance().clearNoDisturb();
                return ret;
            }
        });
    }

    /**
     * Same pattern as resetNoDisturb for the blocked column, with where clause strings[17] and
     * clearBlocked on success.
     */
    public static Task<Boolean> clearBlockedFlags() {
        if (!FeatureSwitch.isEnabled(strings[16])) return Task.forResult(false);

        ContentValues values = new ContentValues();
        values.put(strings[18], 0);

        return DbOperator.updateAsync(strings[2], values, strings[17], null).continueWith(new Continuation() {
            @Override
            public Object then(Task task) throws Exception {
                boolean ret = (Boolean) task.getResult();
                if (ret) UserEventNotifier.getInstance().clearBlocked();
                return ret;
            }
        });
    }

    /**
     * Collects the group id column from every row; returns null rather than an empty list when
     * there are no rows.
     */
    private static List<Long> readGroupIds(Cursor cursor) {
        List<Long> ids = null;
        if (cursor  == null || cursor.getCount() <= 0) {
            if (cursor != null) cursor.close();
        } else {
            try {
                ids = new ArrayList<Long>();
                while (cursor.moveToNext()) {
                    long id = cursor.getLong(cursor.getColumnIndex(strings[11]));
                    ids.add(id);
                }
            } finally {
                cursor.close();
            }
        }

        return ids;
    }

    /**
     * Builds the title from at most the first five members; 7 members gives subList(0, 5), so five
     * names. If the user lookup returns null, an empty list, or any null entry, it falls back to
     * bakName, and if that is empty, to the group id.
     */
    public static String getGroupDisplayName(long gid, String bakName) {
        StringBuilder builder = new StringBuilder();
        List<Long> ids = getGroupMemberIds(gid);
        if (ids != null && ids.size() > 5) {
            // subList is a view of the list from getGroupMemberIds.
            ids = ids.subList(0,5);
        }

        List<UserEntity> users = MemberHelper.queryUsers(ids);

        if (users == null || users.isEmpty() || users.contains(null)) {
            if (!TextUtils.isEmpty(bakName)) {
                Logger.debug(strings[4], strings[30]);
                builder.append(bakName);
            } else {
                Logger.debug(strings[4], strings[31]);
                builder.append(gid);
            }
        } else {
            Iterator<UserEntity> iterator = users.iterator();
            while (iterator.hasNext()) {
                builder.append(iterator.next().getDisplayName(true));
                // The separator is added only between names, never after the last one.
                if (iterator.hasNext()) {
                    builder.append("");
                }
            }
        }

        return builder.toString();
    }

    /**
     * Returns null when the switch is off or no row matches, and an empty list when the stored
     * JSON yields no set.
     */
    public static List<Long> getGroupMemberIds(long groupId) {
        if (!FeatureSwitch.isEnabled(strings[13])) return null;
        Cursor cursor = DbOperator.rawQuery(strings[12], new String[] { String.valueOf(groupId) });

        return readMemberIds(cursor);
    }

    /**
     * Only the first row's member set is copied, in the set's iteration order.
     */
    private static List<Long> readMemberIds(Cursor cursor) {
        List<Long> ids = null;

        if (cursor == null || cursor.getCount() <= 0) {
            if (cursor != null) cursor.close();
        } else {
            try {
                ids = new ArrayList<Long>();
                if (cursor.moveToNext()) {
                    Set<Long> memberIds = readMemberSet(cursor);
                    if (memberIds != null) ids.addAll(memberIds);
                }
            } finally {
                cursor.close();
            }
        }

        return ids;
    }

    /**
     * Does not close or move the cursor; the caller must have placed it on a row and still owns
     * it. A null JSON result becomes an empty LinkedHashSet, so a non-null cursor never yields
     * null.
     */
    private static Set<Long> readMemberSet(Cursor cursor) {
        Set<Long> memberSet = null;
        if (cursor == null) {
            memberSet = null;
        } else {
            String json = cursor.getString(cursor.getColumnIndex(strings[19]));
            memberSet = JsonUtils.fromJson(json, new TypeToken<Set<Long>>() {});
            if (memberSet == null) {
                memberSet = new LinkedHashSet<Long>();
            }
        }
        return memberSet;
    }

    /**
     * Reads strings[23], the column readGroup stores as owner id, from the first row; 0 when there
     * is none.
     */
    private static long readLongColumn(Cursor cursor) {
        long result = 0L;
        if (cursor == null || cursor.getCount() <= 0) {
            if (cursor != null) cursor.close();
        } else {
            try {
                if (cursor.moveToNext()) {
                    result = cursor.getLong(cursor.getColumnIndex(strings[23]));
                }
            } finally {
                cursor.close();
            }
        }
        return result;
    }

    /**
     * Shares switch strings[24] with countRows, so that one switch turns off both.
     */
    public static long getOwnerId(long groupId) {
        if (!FeatureSwitch.isEnabled(strings[24])) return 0L;
        String sql = strings[38];
        Cursor cursor = DbOperator.rawQuery(sql, new String[] {String.valueOf(groupId)});
        return readLongColumn(cursor);
    }

    /**
     * The loop overwrites count on every row, so only the last row's value decides the result; no
     * rows gives 0 and false.
     */
    static boolean hasRows(Cursor cursor) {
        int count = 0;
        if (cursor == null || cursor.getCount() <= 0) {
            if (cursor != null) cursor.close();
        } else {
            try {
                while (cursor.moveToNext()) {
                    count = cursor.getInt(cursor.getColumnIndex(strings[41]));
                }
            } finally {
                cursor.close();
            }
        }
        Logger.info(strings[4], strings[42] + count);
        return count > 0;
    }

    /**
     * Always writes id, name, description, level, flag and max member count. Owner id, owner app
     * key and the member list are never written, so updates built here leave those columns as
     * stored. The two flags decide whether no-disturb and blocked are included.
     */
    static ContentValues toContentValues(GroupInfoImpl group, boolean includingNoDisturb, boolean includingBlocked) {
        ContentValues values = new ContentValues();
        values.put(strings[11], group.getGroupID());
        values.put(strings[22], group.getGroupName());
        values.put(strings[32], group.getGroupDescription());
        values.put(strings[33], group.getGroupLevel());
        values.put(strings[34], group.getGroupFlag());
        values.put(strings[36], group.getMaxMemberCount());

        if (includingNoDisturb)
            values.put(strings[27], group.getNoDisturb());
        if (includingBlocked) {
            values.put(strings[18], group.isGroupBlocked());
        }

        return values;
    }
}
