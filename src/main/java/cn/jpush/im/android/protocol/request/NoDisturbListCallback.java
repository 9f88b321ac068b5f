package cn.jpush.im.android.protocol.request;

import cn.jpush.im.android.api.callback.GetNoDisturbListCallback;
import cn.jpush.im.android.api.model.GroupInfo;
import cn.jpush.im.android.api.model.UserInfo;
import cn.jpush.im.android.utils.Logger;

import java.util.List;

/**
 * The no-disturb list fetched after login: the task has stored it, this notes the outcome.
 */
final class NoDisturbListCallback extends GetNoDisturbListCallback {

    /**
     * Only logs; nothing is stored or retried here.
     */
    @Override
    public void gotResult(int responseCode, String responseMessage, List<UserInfo> users, List<GroupInfo> groups) {
        // Either list may be null and is then counted as 0.
        Logger.info("NoDisturbListCallback", "no-disturb list after login: " + responseCode + " "
                + (users == null ? 0 : users.size()) + " users, " + (groups == null ? 0 : groups.size()) + " groups");
    }
}
