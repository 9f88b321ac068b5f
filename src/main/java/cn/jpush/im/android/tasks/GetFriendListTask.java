/*
 * Sends a friend_list query. On a zero code it saves the returned users, removes the friend mark
 * from the ids heldUserIdsBut gives for them, marks each returned user as a friend and passes the
 * users to the callback. Any other code yields a null list.
 */
package cn.jpush.im.android.tasks;

import cn.jpush.im.android.api.callback.GetUserInfoListCallback;
import cn.jpush.im.android.api.model.UserInfo;
import cn.jpush.im.android.conversation.UserEntity;
import cn.jpush.im.android.database.MemberHelper;
import cn.jpush.im.android.helpers.RequestHelper;
import cn.jpush.im.android.protocol.request.GeneralQuery;

import java.util.ArrayList;
import java.util.List;

/**
 * Fetches the logged-in user's friends and flags them as friends; held users not on the list are friends no more.
 */
public class GetFriendListTask implements GeneralQuery.Result {

    private final GetUserInfoListCallback callback;

    public GetFriendListTask(GetUserInfoListCallback callback, boolean onCallerThread) {
        this.callback = callback;
    }

    public void execute() {
        RequestHelper.send(new GeneralQuery("friend_list", this));
    }

    @Override
    public void onResult(int code, String message, String content) {
        List<UserInfo> result = null;
        if (code == 0) {
            List<UserEntity> users = ServiceReply.parse(content).saveUsers();
            MemberHelper.getInstance().removeFriends(MemberHelper.heldUserIdsBut(ServiceReply.ids(users)));
            for (UserEntity user : users) {
                // The mark is set on the objects handed to the callback, after saveUsers has
                // already run.
                user.setFriend(true);
            }
            result = new ArrayList<UserInfo>(users);
        }
        if (callback != null) {
            // The callback is optional; with a null one the stored changes still happen.
            callback.gotResult(code, message, result);
        }
    }
}
