/*
 * Keeps each user's username and app key by uid in a static concurrent map. The map is filled by
 * cacheUserId or, on a miss, from the user cache. For lists, each uid is checked against the user
 * cache and one "users_info" query is sent for the missing ones. The reply's users are cached,
 * then the result is rebuilt from the cache in the order asked. requestUserKeys maps that list to
 * usernames.
 */
package cn.jpush.im.android.utils;

import cn.jpush.im.android.api.callback.GetUserInfoCallback;
import cn.jpush.im.android.api.callback.GetUserInfoListCallback;
import cn.jpush.im.android.api.model.UserInfo;
import cn.jpush.im.android.conversation.UserEntity;
import cn.jpush.im.android.database.MemberHelper;
import cn.jpush.im.android.helpers.RequestHelper;
import cn.jpush.im.android.protocol.request.GeneralQuery;
import cn.jpush.im.android.tasks.GetUserInfoTask;
import cn.jpush.im.android.tasks.ServiceReply;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The keys of users (username and app key) by uid: from the local cache, else fetched from the service.
 */
public final class UserKeys {

    public interface ResultCallback {
        void gotResult(int responseCode, String responseMessage, List<String> userKeys);
    }

    /**
     * Each array holds the username at index 0 and the app key at 1; clear() empties the map, so
     * later reads fall back to the user cache.
     */
    private static final Map<Long, String[]> keys = new ConcurrentHashMap<Long, String[]>();

    private UserKeys() {
    }

    public static void cacheUserId(String username, String appKey, long uid) {
        keys.put(uid, new String[]{username, appKey});
    }

    /**
     * A miss with no cached user returns null and stores nothing, so the next call consults the
     * user cache again.
     */
    private static String[] keysOf(long uid) {
        String[] held = keys.get(uid);
        if (held == null) {
            UserEntity user = MemberHelper.getUser(uid);
            if (user != null) {
                held = new String[]{user.getUserName(), user.getAppKey()};
                keys.put(uid, held);
            }
        }
        return held;
    }

    public static String getUserName(long uid) {
        String[] held = keysOf(uid);
        return held == null ? null : held[0];
    }

    public static String getAppKey(long uid) {
        String[] held = keysOf(uid);
        return held == null ? null : held[1];
    }

    public static void clear() {
        keys.clear();
    }

    /** The user fetched anew from the service and held (the held copy may be stale). */
    public static void requestUserInfo(long uid, GetUserInfoCallback callback) {
        // With save set to true, the reply's user is cached before the callback runs.
        new GetUserInfoTask(uid, callback, true, false).execute();
    }

    /** The users of the uids, in their order; those not held are fetched in one query. */
    public static void requestUserInfoList(final List<Long> uids, final GetUserInfoListCallback callback) {
        final List<Long> missing = new ArrayList<Long>();
        // A uid listed twice and not held is added to missing twice and appears twice in the
        // result.
        for (Long uid : uids) {
            if (MemberHelper.getUser(uid) == null) {
                missing.add(uid);
            }
        }
        // With nothing missing, the callback runs at once on the caller's thread with code 0 and
        // an empty message.
        if (missing.isEmpty()) {
            callback.gotResult(0, "", held(uids));
            return;
        }
        RequestHelper.send(new GeneralQuery("users_info", new GeneralQuery.Result() {
            @Override
            public void onResult(int code, String message, String content) {
                if (code == 0) {
                    for (UserEntity user : ServiceReply.parse(content).users) {
                        MemberHelper.saveUser(user);
                    }
                }
                // The list is rebuilt over all uids, not only the fetched ones, so a uid the
                // service did not return is just left out. For example, uids [1, 2, 3] with 2
                // missing and not returned give [user 1, user 3]. On a non-zero code the list is
                // null.
                callback.gotResult(code, message, code == 0 ? held(uids) : null);
            }
        }).with("uids", missing));
    }

    /**
     * Uids without a cached user are skipped, so the result can be shorter than uids.
     */
    private static List<UserInfo> held(List<Long> uids) {
        List<UserInfo> users = new ArrayList<UserInfo>();
        for (Long uid : uids) {
            UserEntity user = MemberHelper.getUser(uid);
            if (user != null) {
                users.add(user);
            }
        }
        return users;
    }

    /** The usernames of the uids, fetching the users not held. */
    public static void requestUserKeys(List<Long> uids, final ResultCallback callback) {
        requestUserInfoList(uids, new GetUserInfoListCallback() {
            @Override
            public void gotResult(int code, String message, List<UserInfo> users) {
                // names stays null when users is null, which happens only when the fetch failed.
                List<String> names = null;
                if (users != null) {
                    names = new ArrayList<String>();
                    for (UserInfo user : users) {
                        names.add(user.getUserName());
                    }
                }
                callback.gotResult(code, message, names);
            }
        });
    }
}
