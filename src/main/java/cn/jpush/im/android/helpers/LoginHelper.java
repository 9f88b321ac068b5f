package cn.jpush.im.android.helpers;

import cn.jpush.im.android.DbUtil;
import cn.jpush.im.android.common.ConversationCache;
import cn.jpush.im.android.database.MemberHelper;
import cn.jpush.im.android.storage.user.UserStorage;
import cn.jpush.im.android.utils.UserKeys;

/**
 * The logged-in user's state.
 */
public final class LoginHelper {

    private LoginHelper() {
    }

    /** Forgets the logged-in user: its state, its caches, and its open database. */
    public static void clearLoginInfo() {
        // Only local state is cleared. Pending requests are dropped separately by
        // SessionHelper.reset.
        DbUtil.clear();
        MemberHelper.clear();
        UserKeys.clear();
        ConversationCache.getInstance().clear();
        UserStorage.close();
    }
}
