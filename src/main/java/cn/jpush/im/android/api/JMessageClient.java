/*
 * The static entry point of the client. init keeps the application context in UnreadTotal and
 * readies RequestHelper. login sends a UserProfilePacket that carries the next request id and the
 * caller's callback. logout resets the session and then clears the login info. getMyInfo looks up
 * the user whose id DbUtil holds in MemberHelper, and each lookup of a user or a list starts a
 * task that reports to its callback.
 */
package cn.jpush.im.android.api;

import android.content.Context;

import cn.jiguang.api.JCoreInterface;
import cn.jpush.im.android.DbUtil;
import cn.jpush.im.android.UnreadTotal;
import cn.jpush.im.android.api.callback.GetBlockedGroupsCallback;
import cn.jpush.im.android.api.callback.GetNoDisturbListCallback;
import cn.jpush.im.android.api.callback.GetUserInfoCallback;
import cn.jpush.im.android.api.callback.GetUserInfoListCallback;
import cn.jpush.im.android.api.model.UserInfo;
import cn.jpush.im.android.database.MemberHelper;
import cn.jpush.im.android.helpers.LoginHelper;
import cn.jpush.im.android.helpers.RequestHelper;
import cn.jpush.im.android.helpers.SessionHelper;
import cn.jpush.im.android.protocol.request.UserProfilePacket;
import cn.jpush.im.android.tasks.GetBlackListTask;
import cn.jpush.im.android.tasks.GetBlockedGroupsTask;
import cn.jpush.im.android.tasks.GetNoDisturbListTask;
import cn.jpush.im.android.tasks.GetUserInfoTask;
import cn.jpush.im.api.BasicCallback;

public final class JMessageClient {

    /**
     * This is a fixed string, separate from the sdkVersion that DbUtil stores.
     */
    private static final String SDK_VERSION = "1.0.0";

    private JMessageClient() {
    }

    /** Keeps the application's context and takes the push connection's replies. */
    public static void init(Context context) {
        // Keeping the application context, not the one passed in, means that an Activity given
        // here is not held.
        UnreadTotal.context = context.getApplicationContext();
        RequestHelper.init();
    }

    /** Logs in; the callback gets the service's code and message. */
    public static void login(String username, String nickname, String avatarUrl, BasicCallback callback) {
        // Each login takes a fresh request id, and the callback rides on the packet.
        RequestHelper.send(new UserProfilePacket(username, nickname, avatarUrl, RequestHelper.nextRequestId())
                .setCallback(callback));
    }

    /** Forgets the logged-in user and ends the session. */
    public static void logout() {
        // The session is reset before the stored login info is cleared.
        SessionHelper.reset();
        LoginHelper.clearLoginInfo();
    }

    /** The logged-in user as held locally; null when no user is logged in. */
    public static UserInfo getMyInfo() {
        long uid = DbUtil.getCurrentUserId();
        // A zero id means no user, so the MemberHelper lookup is skipped.
        return uid == 0L ? null : MemberHelper.getUser(uid);
    }

    public static String getSdkVersionString() {
        return SDK_VERSION;
    }

    public static void getUserInfo(String username, GetUserInfoCallback callback) {
        // The lookup always uses the client's own app key, never one given by the caller.
        new GetUserInfoTask(username, JCoreInterface.getAppKey(), callback, true, false).execute();
    }

    public static void getBlacklist(GetUserInfoListCallback callback) {
        new GetBlackListTask(callback, false).execute();
    }

    public static void getNoDisturblist(GetNoDisturbListCallback callback) {
        new GetNoDisturbListTask(callback, false).execute();
    }

    public static void getBlockedGroupsList(GetBlockedGroupsCallback callback) {
        new GetBlockedGroupsTask(callback, false).execute();
    }
}
