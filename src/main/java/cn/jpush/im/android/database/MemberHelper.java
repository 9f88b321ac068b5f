/*
 * Caches users in a static map keyed by uid, filled from UserTable on a miss and written back to
 * UserTable on each update. Lookups by uid, or by username and app key, read through the map, and
 * queryUsers loads all of its missing ids in one UserTable call. Updates from fetches, friend
 * remarks, blacklist and no-disturb changes act only on users already held.
 */
package cn.jpush.im.android.database;

import cn.jpush.im.android.conversation.UserEntity;
import cn.jpush.im.android.helpers.contacts.ContactSyncHelper;
import cn.jpush.im.android.utils.UserKeys;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The user cache: users held in memory by uid, read through from and written through to UserTable.
 */
public final class MemberHelper {

    private static final MemberHelper INSTANCE = new MemberHelper();
    /**
     * Shared by the static and instance methods alike; entries are removed only by clear.
     */
    private static final Map<Long, UserEntity> users = new HashMap<Long, UserEntity>();

    private MemberHelper() {
    }

    public static MemberHelper getInstance() {
        return INSTANCE;
    }

    public static synchronized UserEntity getUser(long uid) {
        UserEntity user = users.get(uid);
        // A miss is not remembered, so asking again for an unknown uid queries UserTable again.
        if (user == null) {
            user = UserTable.getUserById(uid);
            if (user != null) {
                users.put(uid, user);
            }
        }
        return user;
    }

    public static synchronized UserEntity getUser(String username, String appKey) {
        for (UserEntity user : users.values()) {
            // A null appKey matches a held user of any app key; the scan is linear in the number
            // of held users.
            if (user.getUserName().equals(username) && (appKey == null || appKey.equals(user.getAppKey()))) {
                return user;
            }
        }
        long uid = UserTable.getUserId(username, appKey);
        // An id of 0 is taken as no such user; any other id goes through getUser(long), so the
        // user gets cached.
        return uid == 0L ? null : getUser(uid);
    }

    /** The users of the ids, in their order; null where a user is not held. */
    public static synchronized List<UserEntity> queryUsers(List<Long> ids) {
        if (ids == null) {
            return null;
        }
        // Collects each uncached id once, even when an id repeats, with a null value waiting for
        // UserTable.loadUsers.
        Map<Long, UserEntity> missing = new HashMap<Long, UserEntity>();
        for (Long id : ids) {
            if (!users.containsKey(id)) {
                missing.put(id, null);
            }
        }
        if (!missing.isEmpty()) {
            UserTable.loadUsers(missing);
            // Only users that came back are cached, each under its own id.
            for (UserEntity user : missing.values()) {
                if (user != null) {
                    users.put(user.getUserID(), user);
                }
            }
        }
        List<UserEntity> result = new ArrayList<UserEntity>();
        // One entry per requested id, in order and with repeats; for example, ids [5, 7, 5] with 7
        // unknown give [user 5, null, user 5].
        for (Long id : ids) {
            result.add(users.get(id));
        }
        return result;
    }

    /** The held users other than those of the ids: those a fetched list no longer covers. */
    public static synchronized List<Long> heldUserIdsBut(Collection<Long> ids) {
        List<Long> others = new ArrayList<Long>(users.keySet());
        // removeAll drops every held id found in ids; ids that are not held are ignored.
        others.removeAll(ids);
        return others;
    }

    /** Holds a fetched user, keeping the local flags and notes of the one held before. */
    public static synchronized UserEntity saveUser(UserEntity user) {
        UserEntity held = users.get(user.getUserID());
        // A fetched record carries only the @Expose profile fields, so the held record's note
        // name, note text, blacklist and no-disturb flags and friendship are copied onto it before
        // it replaces the held one.
        if (held != null) {
            user.setNotename(held.getNotename());
            user.setNoteText(held.getNoteText());
            user.setBlacklist(held.getBlacklist());
            user.setNoDisturb(held.getNoDisturb());
            user.setFriend(held.isFriend());
        }
        users.put(user.getUserID(), user);
        UserKeys.cacheUserId(user.getUserName(), user.getAppKey(), user.getUserID());
        UserTable.saveUser(user, true, false, false, false);
        return user;
    }

    public synchronized void updateFriendRemarks(Map<Long, ContactSyncHelper.Remark> remarks) {
        for (Map.Entry<Long, ContactSyncHelper.Remark> entry : remarks.entrySet()) {
            UserEntity user = users.get(entry.getKey());
            // Users not held and null remarks are skipped; a held user is marked as a friend, with
            // the remark's alias as note name and its remark as note text.
            if (user != null && entry.getValue() != null) {
                user.setFriend(true);
                user.setNotename(entry.getValue().alias);
                user.setNoteText(entry.getValue().remark);
                UserTable.saveUser(user, true, false, false, true);
            }
        }
    }

    public synchronized void removeFriends(Collection<Long> ids) {
        for (Long id : ids) {
            UserEntity user = users.get(id);
            if (user != null) {
                user.setFriend(false);
                user.setNotename(null);
                user.setNoteText(null);
                UserTable.saveUser(user, true, false, false, true);
            }
        }
    }

    public synchronized void updateBlacklistFlag(Collection<Long> ids, boolean inBlacklist) {
        for (Long id : ids) {
            UserEntity user = users.get(id);
            if (user != null) {
                user.setBlacklist(inBlacklist ? 1 : 0);
                UserTable.saveUser(user, false, true, false, false);
            }
        }
    }

    public synchronized void updateNoDisturbFlag(Collection<Long> ids, boolean noDisturb) {
        for (Long id : ids) {
            UserEntity user = users.get(id);
            if (user != null) {
                user.setNoDisturb(noDisturb ? 1 : 0);
                UserTable.saveUser(user, false, false, true, false);
            }
        }
    }

    /** Forgets every held user, as when the user logs out. */
    public static synchronized void clear() {
        users.clear();
    }
}
