package cn.jpush.im.android.api;

import cn.jpush.im.android.api.callback.GetUserInfoListCallback;
import cn.jpush.im.android.tasks.GetFriendListTask;

public final class ContactManager {

    private ContactManager() {
    }

    /** The logged-in user's friends, fetched from the service. */
    public static void getFriendList(GetUserInfoListCallback callback) {
        // The result goes to the callback.
        new GetFriendListTask(callback, false).execute();
    }
}
