package cn.jpush.im.android.api.callback;

import cn.jpush.im.android.api.model.GroupInfo;

/**
 * Receives the service's code and message together with the group's info.
 */
public abstract class GetGroupInfoCallback {

    public GetGroupInfoCallback() {
    }

    /** The flag some callers pass is not used: results come on the connection's thread either way. */
    public GetGroupInfoCallback(boolean onCallerThread) {
    }

    public abstract void gotResult(int responseCode, String responseMessage, GroupInfo groupInfo);
}
