/*
 * Sends a black_list query. On a zero code it saves the returned users, clears the blacklist flag
 * on the ids heldUserIdsBut gives for them, sets the flag on the returned ids, and passes the
 * users to the callback.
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
 * Fetches the logged-in user's blacklist and flags its users; held users not on it lose the flag.
 */
public class GetBlackListTask implements GeneralQuery.Result {

    private final GetUserInfoListCallback callback;

    public GetBlackListTask(GetUserInfoListCallback callback, boolean onCallerThread) {
        this.callback = callback;
    }

    public void execute() {
        RequestHelper.send(new GeneralQuery("black_list", this));
    }

    @Override
    public void onResult(int code, String message, String content) {
        List<UserInfo> result = null;
        // On any non-zero code nothing is stored and the callback gets a null list.
        if (code == 0) {
            List<UserEntity> users = ServiceReply.parse(content).saveUsers();
            List<Long> ids = ServiceReply.ids(users);
            // For a reply with users 5 and 7, this call clears the flag on the ids heldUserIdsBut
            // returns, and the next call sets it on 5 and 7.
            MemberHelper.getInstance().updateBlacklistFlag(MemberHelper.heldUserIdsBut(ids), false);
            MemberHelper.getInstance().updateBlacklistFlag(ids, true);
            result = new ArrayList<UserInfo>(users);
        }
        if (callback != null) {
            callback.gotResult(code, message, result);
        }
    }
}
