/*
 * Reads and writes one SQLite user table through DbOperator, converting between cursor rows,
 * ContentValues and UserEntity objects, with both blocking calls and bolts Task variants. Many
 * entry points first check a FeatureSwitch keyed by an entry of the strings table, and return
 * false, null, 0 or nothing when it is off. Writes build their values with toContentValues. A
 * successful insert or update can then fan out through notifyUserChanged to UserEventNotifier and
 * the UserKeys id cache, with notifyNoteChange choosing the single-conversation title. Helpers
 * that consume a whole query cursor close it on every branch, while readUser only reads the row
 * the cursor is on.
 */
package cn.jpush.im.android.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import cn.jiguang.api.JCoreInterface;
import cn.jpush.im.android.api.enums.ConversationType;
import cn.jpush.im.android.api.model.UserInfo;
import cn.jpush.im.android.conversation.UserEntity;
import cn.jpush.im.android.utils.FeatureSwitch;
import cn.jpush.im.android.utils.Logger;
import cn.jpush.im.android.utils.StringFormats;
import cn.jpush.im.android.utils.UserKeys;

import bolts.Continuation;
import bolts.Task;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public final class UserTable {
    /**
     * Shared lookup table filled by the static block below; every table name, column name, switch
     * key and log text in this class is read from it by index.
     */
    private static final String[] strings;

    // String table, XOR-decoded once when the class is loaded.
    static {
        String[] encoded = new String[]{
                "", "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "", "", "",
                "", "", ""
        };
        String[] decoded = new String[encoded.length];
        for (int index = 0; index < encoded.length; index++) {
            char[] chars = encoded[index].toCharArray();
            for (int i = 0; i < chars.length; i++) {
                int key;
                // The key cycles with the character position modulo 5, so characters 0, 5, 10 and
                // so on share one key and the pattern repeats every five characters regardless of
                // string length.
                switch (i % 5) {
                    case 0:
                        key = 50;
                        break;
                    case 1:
                        key = 42;
                        break;
                    case 2:
                        key = 46;
                        break;
                    case 3:
                        key = 74;
                        break;
                    default:
                        key = 18;
                        break;
                }
                chars[i] = (char) (key ^ chars[i]);
            }
            // Interning lets equal entries share one String instance.
            decoded[index] = new String(chars).intern();
        }
        strings = decoded;
    }

    /**
     * Fills the given map in place from rows whose ids are the map's keys; nothing is queried when
     * the switch is off or the map is empty.
     */
    static void loadUsers(Map<Long, UserEntity> users) {
        if (FeatureSwitch.isEnabled(strings[6])) {
            Collection<Long> userIDs = users.keySet();
            String userIDsString = null;
            // An empty key set leaves userIDsString null, which TextUtils.isEmpty treats like an
            // empty string below.
            if (userIDs != null && userIDs.size() > 0) {
                StringBuilder userIDsStringBuilder = new StringBuilder();
                userIDsStringBuilder.append(strings[5]);
                Iterator<Long> iterator = userIDs.iterator();
                while (iterator.hasNext()) {
                    userIDsStringBuilder.append(iterator.next());
                    if (iterator.hasNext()) {
                        userIDsStringBuilder.append("");
                    } else {
                        userIDsStringBuilder.append("");
                    }
                }
                userIDsString = userIDsStringBuilder.toString();
            }
            String selectSQL = null;
            if (TextUtils.isEmpty(userIDsString)) {
                Logger.debug(strings[8], strings[7]);
            } else {
                selectSQL = strings[3] + userIDsString;
            }
            // selectSQL stays null exactly when the id list was empty, so the warning path runs
            // after the debug log and no raw query is issued.
            if (selectSQL == null) {
                Logger.warn(strings[8], strings[4]);
            } else {
                fillUsers(DbOperator.rawQuery(selectSQL, null), users);
            }
        }
    }

    /**
     * Each row becomes a UserEntity stored under its user id, replacing any entity already in the
     * map for that id; the cursor is closed whether or not it had rows.
     */
    private static void fillUsers(Cursor cursor, Map<Long, UserEntity> users) {
        if (cursor != null && cursor.getCount() > 0) {
            try {
                while (cursor.moveToNext()) {
                    UserEntity user = readUser(cursor);
                    users.put(user.getUserID(), user);
                }
            } finally {
                cursor.close();
            }
        } else {
            if (cursor != null) {
                cursor.close();
            }
        }
        users.values();
    }

    /**
     * Looks a user up by the id column (strings[1]) and returns null when the switch is off or no
     * row matches.
     */
    protected static UserEntity getUserById(long userId) {
        String andWhere = StringFormats.buildAndWhere(new String[]{strings[1]});
        String[] andWhereConditions = new String[]{String.valueOf(userId)};
        if (FeatureSwitch.isEnabled(strings[13])) {
            Cursor cursor = DbOperator.query(strings[2], null, andWhere, andWhereConditions, null, null);
            // readFirstUser walks every returned row and keeps the last one read, so with one
            // matching row it returns that row.
            return readFirstUser(cursor);
        } else {
            return null;
        }
    }

    /**
     * Returns null when the switch is off, otherwise a list that is empty when no row matches the
     * fixed where clause (strings[11]), which takes no arguments.
     */
    static List<UserInfo> getAllUsers() {
        if (FeatureSwitch.isEnabled(strings[10])) {
            Cursor cursor = DbOperator.query(strings[2], null, strings[11], null, null, null);
            return readUserList(cursor);
        } else {
            return null;
        }
    }

    /**
     * Selects a single column, appending strings[27] to the caller's condition; readString yields
     * "" when no row comes back.
     */
    private static String queryString(String condition, String[] conditionValue, String queryFieldName) {
        Cursor cursor = DbOperator.query(strings[2], new String[]{queryFieldName}, condition + strings[27], conditionValue, null, null);
        return readString(cursor, queryFieldName);
    }

    /**
     * Same single-column query as queryString, but read as an int that defaults to 0 when no row
     * comes back.
     */
    private static int queryInt(String condition, String[] conditionValue, String queryFieldName) {
        Cursor cursor = DbOperator.query(strings[2], new String[]{queryFieldName}, condition + strings[27], conditionValue, null, null);
        return readInt(cursor, queryFieldName);
    }

    /**
     * Maps the stored gender string onto the Gender enum; if no branch matches, the entity keeps
     * whatever gender it already had. The string must be non-null because equals is called on it.
     */
    private static void applyGender(UserEntity user) {
        String genderString = user.getGenderString();
        if (genderString.equals("")) {
            user.setGender(UserInfo.Gender.unknown);
        } else if (genderString.equals("")) {
            user.setGender(UserInfo.Gender.male);
        } else if (genderString.equals("")) {
            user.setGender(UserInfo.Gender.female);
        }
    }

    /**
     * Order matters: the conversation title is settled first from the changed fields, then the
     * avatar path is pushed when an avatar file exists, then listeners get the field set, and
     * finally the name/app-key pair is cached against the id.
     */
    private static void notifyUserChanged(UserEntity userEntity, ContentValues userFields) {
        String username = userEntity.getUserName();
        String appKey = userEntity.getAppKey();

        long userID = userEntity.getUserID();
        notifyNoteChange(userID, username, appKey, userFields);

        File avatar = userEntity.getAvatarFile();
        if (avatar != null) {
            Logger.debug(strings[8], strings[18] + avatar);
            UserEventNotifier.getInstance().updateConversationAvatar(ConversationType.single, username, appKey, avatar.getAbsolutePath());
        }
        UserEventNotifier.getInstance().onUserInfoUpdated(username, appKey, userFields);
        UserKeys.cacheUserId(username, appKey, userID);
    }

    /**
     * Stored blacklist value for the id, 0 when the row is missing.
     */
    static int getBlacklist(long userId) {
        return queryInt(strings[1], new String[]{String.valueOf(userId)}, strings[38]);
    }

    /**
     * Stored no-disturb value for the id, 0 when the row is missing.
     */
    static int getNoDisturb(long userId) {
        return queryInt(strings[1], new String[]{String.valueOf(userId)}, strings[20]);
    }

    /**
     * Returns the raw stored friend flag (written as 1 or 0 by toContentValues), 0 when the row is
     * missing.
     */
    static int isFriend(long userId) {
        return queryInt(strings[1], new String[]{String.valueOf(userId)}, strings[35]);
    }

    /**
     * Stored note name for the id, "" when the row is missing.
     */
    static String getNotename(long userId) {
        return queryString(strings[1], new String[]{String.valueOf(userId)}, strings[23]);
    }

    /**
     * Stored note text for the id, "" when the row is missing.
     */
    static String getNoteText(long userId) {
        return queryString(strings[1], new String[]{String.valueOf(userId)}, strings[29]);
    }

    /**
     * Blocking insert-or-update keyed on username and app key. An existing row is updated only
     * while the switch strings[0] is on, writing just the optional columns whose flags are set;
     * otherwise false is returned. A new row is inserted with every column.
     */
    static boolean saveUser(UserEntity userEntity, boolean isThrowEvent, boolean isUpdateBlacklist, boolean isUpdateNoDisturb, boolean isUpdateNoteNameAndTextAndIsFriend) {
        if (userEntity == null) {
            Logger.errorAlways(strings[8], strings[16]);
            return false;
        }
        applyGender(userEntity);

        String username = userEntity.getUserName();
        String appKey = userEntity.getAppKey();

        // Existence is checked with the same username/app-key pair the update's where clause uses
        // below.
        boolean isExisted = hasUser(username, appKey);
        if (isExisted) {
            if (FeatureSwitch.isEnabled(strings[0])) {
                if (userEntity == null) {
                    return false;
                }
                ContentValues userValues = toContentValues(userEntity, isUpdateBlacklist, isUpdateNoDisturb, isUpdateNoteNameAndTextAndIsFriend);
                String andWhere = StringFormats.buildAndWhere(new String[]{strings[15], strings[14]});
                String[] andWhereConditions = new String[]{userEntity.getUserName(), userEntity.getAppKey()};
                boolean executeResult = DbOperator.update(strings[2], userValues, andWhere, andWhereConditions);
                // Events after an update are raised only when isThrowEvent is set.
                if (executeResult && isThrowEvent) {
                    notifyUserChanged(userEntity, userValues);
                }

                return executeResult;
            }
        } else {
            // New rows always carry every optional column, and the insert notifies listeners
            // whenever the returned row id is positive, regardless of isThrowEvent.
            ContentValues userValues = toContentValues(userEntity, true, true, true);
            long executeResult = DbOperator.insert(strings[2], userValues);
            if (executeResult > 0) {
                notifyUserChanged(userEntity, userValues);
            }
            return executeResult > 0;
        }

        return false;
    }

    /**
     * Asynchronous counterpart of the update branch of saveUser: it resolves to false at once when
     * the switch is off or the entity is null, and otherwise to the update result.
     */
    protected static Task<Boolean> updateUser(final UserEntity userEntity, final boolean isThrowEvent, boolean isUpdateBlacklist, boolean isUpdateNoDisturb, boolean isUpdateNoteNameAndText) {
        if (!FeatureSwitch.isEnabled(strings[0]) || userEntity == null) {
            return Task.forResult(false);
        }

        // The values are captured as final so the continuation sends listeners exactly the field
        // set that was written.
        final ContentValues userValues = toContentValues(userEntity, isUpdateBlacklist, isUpdateNoDisturb, isUpdateNoteNameAndText);
        String andWhere = StringFormats.buildAndWhere(new String[]{strings[15], strings[14]});
        String[] andWhereConditions = new String[]{userEntity.getUserName(), userEntity.getAppKey()};
        return DbOperator.updateAsync(strings[2], userValues, andWhere, andWhereConditions).continueWith(new Continuation<Boolean, Boolean>() {
            @Override
            public Boolean then(Task<Boolean> task) throws Exception {
                boolean executeResult = task.getResult();

                if (executeResult && isThrowEvent) {
                    notifyUserChanged(userEntity, userValues);
                }

                return executeResult;
            }
        });
    }

    /**
     * Inserts with every optional column. The entity must be non-null because toContentValues
     * dereferences it before any task starts.
     */
    protected static Task<Long> insertUser(final UserEntity userEntity) {
        final ContentValues values = toContentValues(userEntity, true, true, true);
        return DbOperator.insertAsync(strings[2], values).continueWithTask(new Continuation<Long, Task<Long>>() {
            @Override
            public Task<Long> then(Task<Long> getExecuteResultTask) throws Exception {
                long userId = getExecuteResultTask.getResult();
                if (userId > 0) {
                    notifyUserChanged(userEntity, values);
                }
                // Returning the insert task itself keeps the row id as this task's result; the
                // continuation only adds the notification side effect.
                return getExecuteResultTask;
            }
        });
    }

    /**
     * Always writes twelve base columns; the three flags add the blacklist, no-disturb and the
     * friend/note-name/note-text group. For example, with all flags false only the base twelve are
     * set, so an update leaves the stored blacklist, no-disturb and note fields untouched.
     */
    private static ContentValues toContentValues(UserEntity userEntity, boolean isUpdateBlacklist, boolean isUpdateNoDisturb, boolean isUpdateNoteNameAndTextAndIsFriend) {
        ContentValues values = new ContentValues();
        values.put(strings[1], userEntity.getUserID());
        values.put(strings[15], userEntity.getUserName());
        values.put(strings[24], userEntity.getNickname());
        values.put(strings[28], userEntity.getSignature());
        values.put(strings[32], userEntity.getGenderString());
        values.put(strings[30], userEntity.getBirthdayString());
        values.put(strings[36], userEntity.getRegion());
        values.put(strings[37], userEntity.getAvatar());
        values.put(strings[14], userEntity.getAppKey());
        values.put(strings[31], userEntity.getStar());
        values.put(strings[34], userEntity.getAddress());
        values.put(strings[33], userEntity.getmTime());
        if (isUpdateBlacklist) {
            values.put(strings[38], userEntity.getBlacklist());
        }
        if (isUpdateNoDisturb) {
            values.put(strings[20], userEntity.getNoDisturb());
        }
        if (isUpdateNoteNameAndTextAndIsFriend) {
            // The friend flag is stored as 1 or 0; readUser treats only 1 as true.
            values.put(strings[35], userEntity.isFriend() ? 1 : 0);
            values.put(strings[23], userEntity.getNotename());
            values.put(strings[29], userEntity.getNoteText());
        }
        return values;
    }

    /**
     * Writes arbitrary values to the row with this id. On success, the username and app key for
     * event delivery come from the UserKeys cache rather than from the table.
     */
    static Task<Boolean> updateById(final ContentValues values, final long userId) {
        if (!FeatureSwitch.isEnabled(strings[0])) {
            return Task.forResult(false);
        }
        return DbOperator.updateAsync(strings[2], values, StringFormats.buildAndWhere(new String[]{strings[1]}), new String[]{String.valueOf(userId)}).continueWith(new Continuation<Boolean, Boolean>() {
            @Override
            public Boolean then(Task<Boolean> task) throws Exception {
                boolean isSuccess = task.getResult();
                if (isSuccess) {
                    String username = UserKeys.getUserName(userId);
                    String appkey = UserKeys.getAppKey(userId);
                    UserEventNotifier.getInstance().onUserInfoUpdated(username, appkey, values);
                    // Only note-name and nickname keys present in the values can change the
                    // conversation title here.
                    notifyNoteChange(userId, username, appkey, values);
                }
                return isSuccess;
            }
        });
    }

    /**
     * Bulk update of the same values across many ids. Unlike the single-row methods, no listeners
     * are notified, and an empty or null id collection resolves to false without touching the
     * database.
     */
    static Task<Boolean> updateByIds(final Collection<Long> userIds, final ContentValues values) {
        if (!FeatureSwitch.isEnabled(strings[0]) || userIds == null || userIds.isEmpty()) {
            return Task.forResult(false);
        }

        // The IN clause gets one placeholder per id, so the argument array below must be exactly
        // userIds.size() long and in iterator order.
        String andWhere = StringFormats.buildInWhere(strings[1], userIds.size());
        String[] andWhereConditionValues = new String[userIds.size()];
        Iterator<Long> iterator = userIds.iterator();
        int i = 0;
        while (iterator.hasNext()) {
            Long id = iterator.next();
            andWhereConditionValues[i] = id.toString();
            i++;
        }
        // The continuation just unwraps the update result.
        return DbOperator.updateAsync(strings[2], values, andWhere, andWhereConditionValues).continueWith(new Continuation<Boolean, Boolean>() {
            @Override
            public Boolean then(Task<Boolean> task) throws Exception {
                return task.getResult();
            }
        });
    }

    /**
     * Asynchronous insert-or-update. An existence count runs first, skipped as false when the
     * switch strings[13] is off. An existing row is updated with every column and events on;
     * otherwise the row is inserted and the result is true when the new row id is positive.
     */
    public static Task<Boolean> saveOrUpdate(final UserEntity userEntity) {
        if (userEntity == null) {
            Logger.errorAlways(strings[8], strings[39]);
            return Task.forResult(false);
        }
        applyGender(userEntity);

        final String username = userEntity.getUserName();
        String appKey = userEntity.getAppKey();

        Task<Boolean> isExistedTask;
        if (!FeatureSwitch.isEnabled(strings[13])) {
            isExistedTask = Task.forResult(false);
        } else {
            String hasUserSQL = strings[12] + StringFormats.buildAndWhere(new String[]{strings[15], strings[14]});
            // The raw query reads a count from column strings[9]; if several rows come back the
            // last one wins, and the user counts as existing only when that value is above zero.
            isExistedTask = DbOperator.rawQueryAsync(hasUserSQL, new String[]{username, appKey}).continueWith(new Continuation<Cursor, Boolean>() {
                @Override
                public Boolean then(Task<Cursor> task) throws Exception {
                    Cursor cursor = task.getResult();
                    int result = 0;

                    if (cursor != null && cursor.getCount() > 0) {
                        try {
                            while (cursor.moveToNext()) {
                                result = cursor.getInt(cursor.getColumnIndex(strings[9]));
                            }
                        } finally {
                            cursor.close();
                        }
                    } else {
                        if (cursor != null) {
                            cursor.close();
                        }
                        result = 0;
                    }

                    return result > 0;
                }
            });
        }
        return isExistedTask.continueWithTask(new Continuation<Boolean, Task<Boolean>>() {
            @Override
            public Task<Boolean> then(Task<Boolean> getIsExistedTask) throws Exception {
                boolean isExisted = getIsExistedTask.getResult();
                if (isExisted) {
                    return updateUser(userEntity, true, true, true, true);
                } else {
                    return insertUser(userEntity).continueWith(new Continuation<Long, Boolean>() {
                        @Override
                        public Boolean then(Task<Long> task) throws Exception {
                            return task.getResult() > 0;
                        }
                    });
                }
            }
        });
    }

    /**
     * Blocking form of the existence check in saveOrUpdate; it returns false when the switch is
     * off, the cursor is null or empty, or the count is 0.
     */
    static boolean hasUser(String username, String appKey) {
        if (!FeatureSwitch.isEnabled(strings[13])) {
            return false;
        }

        String conditionSQL = strings[12] + StringFormats.buildAndWhere(new String[]{strings[15], strings[14]});
        Cursor cursor = DbOperator.rawQuery(conditionSQL, new String[]{username, appKey});
        int result = 0;

        if (cursor != null && cursor.getCount() > 0) {
            try {
                while (cursor.moveToNext()) {
                    result = cursor.getInt(cursor.getColumnIndex(strings[9]));
                }
            } finally {
                cursor.close();
            }
        } else {
            if (cursor != null) {
                cursor.close();
            }
            result = 0;
        }

        return result > 0;
    }

    /**
     * Returns null when the switch is off. Otherwise it returns a two-element array of username
     * then app key, whose slots stay null when no row matches.
     */
    static String[] getUserNameAndAppKey(long userID) {
        if (FeatureSwitch.isEnabled(strings[17])) {
            String[] columnArray = {strings[15], strings[14]};
            String whereClause = StringFormats.buildAndWhere(new String[]{strings[1]});
            String[] whereArgs = {String.valueOf(userID)};

            Cursor cursor = DbOperator.query(strings[2], columnArray, whereClause, whereArgs, null, null);
            return readUserNameAndAppKey(cursor);
        }
        return null;
    }

    /**
     * 0 doubles as both "switch off" and "not found", so callers cannot tell the two apart.
     */
    static long getUserId(String username, String appKey) {
        if (!FeatureSwitch.isEnabled(strings[40])) {
            return 0L;
        }
        String[] columnArray = {strings[1]};
        String whereClause = StringFormats.buildAndWhere(new String[]{strings[15], strings[14]});
        String[] whereArgs = {username, appKey};
        Cursor cursor = DbOperator.query(strings[2], columnArray, whereClause, whereArgs, null, null);
        return readUserId(cursor);
    }

    /**
     * Uses the passed-in database directly instead of DbOperator and matches on username alone, so
     * with several rows for one name across app keys the first row returned wins. The result is 0
     * when nothing matches.
     */
    static long queryUserId(SQLiteDatabase database, String username) {
        long userId = 0L;
        if (FeatureSwitch.isEnabled(strings[19])) {
            String[] columnArray = {strings[1]};
            String whereClause = StringFormats.buildAndWhere(new String[]{strings[15]});
            String[] valueArray = new String[]{username};
            Cursor cursor = database.query(strings[2], columnArray, whereClause, valueArray, null, null, null);
            if (cursor != null && cursor.getCount() > 0) {
                try {
                    if (cursor.moveToNext()) {
                        userId = cursor.getLong(cursor.getColumnIndex(strings[1]));
                    }
                } finally {
                    cursor.close();
                }
            } else {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }
        return userId;
    }

    /**
     * Every row becomes a UserEntity added in cursor order; the list is never null, only empty.
     */
    private static List<UserInfo> readUserList(Cursor cursor) {
        List<UserInfo> result = new ArrayList<UserInfo>();
        if (cursor != null && cursor.getCount() > 0) {
            try {
                while (cursor.moveToNext()) {
                    UserInfo user = readUser(cursor);
                    result.add(user);
                }
            } finally {
                cursor.close();
            }
        } else {
            if (cursor != null) {
                cursor.close();
            }
        }

        return result;
    }

    /**
     * Reads only the first row; later rows are ignored.
     */
    private static String[] readUserNameAndAppKey(Cursor cursor) {
        String[] userinfo = new String[2];
        if (cursor != null && cursor.getCount() > 0) {
            try {
                if (cursor.moveToNext()) {
                    String username = cursor.getString(cursor.getColumnIndex(strings[15]));
                    String appkey = cursor.getString(cursor.getColumnIndex(strings[14]));
                    userinfo[0] = username;
                    userinfo[1] = appkey;
                }
            } finally {
                cursor.close();
            }
        } else {
            if (cursor != null) {
                cursor.close();
            }
        }

        return userinfo;
    }

    /**
     * Maps the row the cursor is positioned on into a new UserEntity without moving or closing the
     * cursor, so the caller owns both. A null cursor yields null.
     */
    private static UserEntity readUser(Cursor cursor) {
        if (cursor == null) {
            return null;
        }
        UserEntity user = new UserEntity();
        user.setUserID(cursor.getLong(cursor
                .getColumnIndex(strings[1])));
        user.setUserName(cursor.getString(cursor
                .getColumnIndex(strings[15])));
        user.setNickname(cursor.getString(cursor
                .getColumnIndex(strings[24])));
        user.setNotename(cursor.getString(cursor
                .getColumnIndex(strings[23])));
        user.setNoteText(cursor.getString(cursor
                .getColumnIndex(strings[29])));
        user.setSignature(cursor.getString(cursor
                .getColumnIndex(strings[28])));
        user.setBirthdayString(cursor.getString(cursor
                .getColumnIndex(strings[30])));
        user.setRegion(cursor.getString(cursor
                .getColumnIndex(strings[36])));
        user.setAddress(cursor.getString(cursor
                .getColumnIndex(strings[34])));
        user.setStar(cursor.getInt(cursor
                .getColumnIndex(strings[31])));
        user.setBlacklist(cursor.getInt(cursor
                .getColumnIndex(strings[38])));
        user.setNoDisturb(cursor.getInt(cursor
                .getColumnIndex(strings[20])));
        String genderString = cursor.getString(cursor
                .getColumnIndex(strings[32]));
        user.setFriend(cursor.getInt(cursor
                .getColumnIndex(strings[35])) == 1);
        // The gender string is set before applyGender runs, because applyGender derives the enum
        // from that string.
        user.setGenderString(genderString);
        applyGender(user);
        user.setAvatar(cursor.getString(cursor
                .getColumnIndex(strings[37])));
        user.setmTime(cursor.getInt(cursor
                .getColumnIndex(strings[33])));
        String userAppKey = cursor.getString(cursor
                .getColumnIndex(strings[14]));
        if (TextUtils.isEmpty(userAppKey)) {
            // Rows without an app key get the current one, also written back to the table.
            user.setAppKey(JCoreInterface.getAppKey());
            String userName = user.getUserName();
            if (!FeatureSwitch.isEnabled(strings[41])) {
                // The Task.forResult calls on these two branches build tasks whose results are
                // discarded, so nothing is written.
                Task.forResult(false);
            } else if (userName == null) {
                Logger.warnAlways(strings[8], strings[42]);
                Task.forResult(false);
            } else {
                ContentValues values = new ContentValues();
                values.put(strings[14], JCoreInterface.getAppKey());
                String andWhere = StringFormats.buildAndWhere(new String[]{strings[15]});
                String[] conditionArgs = new String[]{userName};
                // The write-back is fire-and-forget and matches on username alone. It fills the
                // app key for every row with that name, while the entity returned below already
                // holds the current key.
                DbOperator.updateAsync(strings[2], values, andWhere, conditionArgs);
            }
        } else {
            user.setAppKey(userAppKey);
        }
        return user;
    }

    /**
     * Returns null when the cursor is null or empty; otherwise it keeps the entity built from the
     * last row.
     */
    private static UserEntity readFirstUser(Cursor cursor) {
        UserEntity user = null;
        if (cursor != null && cursor.getCount() > 0) {
            try {
                while (cursor.moveToNext()) {
                    user = readUser(cursor);
                }
            } finally {
                cursor.close();
            }
        } else {
            if (cursor != null) {
                cursor.close();
            }
        }

        return user;
    }

    /**
     * Reads the id column from the first row only, 0 when there is none.
     */
    private static long readUserId(Cursor cursor) {
        long userId = 0L;
        if (cursor != null && cursor.getCount() > 0) {
            try {
                if (cursor.moveToNext()) {
                    userId = cursor.getLong(cursor.getColumnIndex(strings[1]));
                }
            } finally {
                cursor.close();
            }
        } else {
            if (cursor != null) {
                cursor.close();
            }
        }
        return userId;
    }

    /**
     * Returns "" rather than null when no row exists, but may return null when the row exists and
     * the column is NULL.
     */
    private static String readString(Cursor cursor, String columnName) {
        String result = "";
        if (cursor != null && cursor.getCount() > 0) {
            try {
                if (cursor.moveToNext()) {
                    result = cursor.getString(cursor.getColumnIndex(columnName));
                }
            } finally {
                cursor.close();
            }
        } else {
            if (cursor != null) {
                cursor.close();
            }
        }
        return result;
    }

    /**
     * Returns 0 when no row exists; a NULL column also reads as 0 via Cursor.getInt.
     */
    private static int readInt(Cursor cursor, String columnName) {
        int result = 0;
        if (cursor != null && cursor.getCount() > 0) {
            try {
                if (cursor.moveToNext()) {
                    result = cursor.getInt(cursor.getColumnIndex(columnName));
                }
            } finally {
                cursor.close();
            }
        } else {
            if (cursor != null) {
                cursor.close();
            }
        }
        return result;
    }

    /**
     * Picks the conversation title from the changed values with this priority: a non-empty new
     * note name wins. Otherwise a non-empty new nickname is used only if the stored note name is
     * empty. Otherwise a note name present but empty (a clearing) falls back to the stored
     * nickname. For example, values {nickname "Al"} with stored note name "" gives "Al", while
     * values {notename ""} with stored nickname "Al" also gives "Al".
     */
    private static void notifyNoteChange(long userId, String username, String appKey, ContentValues userValues) {
        boolean isNotify = false;
        String nickname = userValues.getAsString(strings[24]);
        String notename = userValues.getAsString(strings[23]);
        String noteDestination = null;
        if (!TextUtils.isEmpty(notename)) {
            Logger.debug(strings[8], strings[26]);
            noteDestination = notename;
            isNotify = true;
        } else if (!TextUtils.isEmpty(nickname)) {
            // This reads the table after the caller's write, so the stored note name already
            // reflects that write.
            String originNotename = queryString(strings[1], new String[]{String.valueOf(userId)}, strings[23]);
            if (TextUtils.isEmpty(originNotename)) {
                Logger.debug(strings[8], strings[21]);
                noteDestination = nickname;
                isNotify = true;
            }
        } else if (notename != null) {
            String originNickname = queryString(strings[1], new String[]{String.valueOf(userId)}, strings[24]);
            if (!TextUtils.isEmpty(originNickname)) {
                Logger.debug(strings[8], strings[22]);
                noteDestination = originNickname;
                isNotify = true;
            }
        }

        // When no rule applies, the title is left as it is.
        if (isNotify) {
            Logger.debug(strings[8], strings[25] + noteDestination);
            UserEventNotifier.getInstance().updateConversationTitle(ConversationType.single, username, appKey, noteDestination);
        }
    }
}
