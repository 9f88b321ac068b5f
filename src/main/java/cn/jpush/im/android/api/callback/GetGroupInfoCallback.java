package cn.jpush.im.android.api.callback;

import cn.jpush.im.android.api.model.GroupInfo;

public abstract class GetGroupInfoCallback {

    /** Whether the callback is handed to the caller's thread; kept for the callers that pass it. */
    protected final boolean onCallerThread;

    public GetGroupInfoCallback() {
        this(true);
    }

    public GetGroupInfoCallback(boolean onCallerThread) {
        this.onCallerThread = onCallerThread;
    }

    public abstract void gotResult(int responseCode, String responseMessage, GroupInfo groupInfo);
}
