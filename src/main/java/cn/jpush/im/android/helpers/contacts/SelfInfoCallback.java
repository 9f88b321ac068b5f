/*
 * Handles the reply to a fetch of the logged-in user's own info. On success the nickname is
 * written through DbUtil; on failure only the code and message are logged and nothing is stored.
 */
package cn.jpush.im.android.helpers.contacts;

import cn.jpush.im.android.DbUtil;
import cn.jpush.im.android.api.callback.GetUserInfoCallback;
import cn.jpush.im.android.api.model.UserInfo;
import cn.jpush.im.android.conversation.UserEntity;
import cn.jpush.im.android.utils.Logger;

/**
 * The logged-in user's own info, fetched again after it changed.
 */
final class SelfInfoCallback extends GetUserInfoCallback {

    private final EventSyncHelper helper;

    SelfInfoCallback(EventSyncHelper helper) {
        this.helper = helper;
    }

    @Override
    public void gotResult(int responseCode, String responseMessage, UserInfo info) {
        // A zero code with a null info still counts as a failure. The info must be a UserEntity
        // for the nickname cast.
        if (responseCode == 0 && info != null) {
            DbUtil.setNickname(((UserEntity) info).getNickname());
        } else {
            Logger.warn("SelfInfoCallback", "own info not fetched: " + responseCode + " " + responseMessage);
        }
    }
}
