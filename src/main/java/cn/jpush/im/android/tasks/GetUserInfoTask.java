/*
 * Fetches one user through a "user_info" query, either by uid or by username and app key,
 * depending on the constructor. On a zero code the reply's user goes to the callback. When the
 * save flag is set and a user is present, the reply's users are put in the user cache and the held
 * copy is returned instead of the parsed one.
 */
package cn.jpush.im.android.tasks;

import cn.jpush.im.android.api.callback.GetUserInfoCallback;
import cn.jpush.im.android.conversation.UserEntity;
import cn.jpush.im.android.helpers.RequestHelper;
import cn.jpush.im.android.protocol.request.GeneralQuery;

import java.util.List;

/**
 * Fetches a user from the service, by uid or by username and app key.
 */
public class GetUserInfoTask implements GeneralQuery.Result {

    private final GeneralQuery query = new GeneralQuery("user_info", this);
    private final GetUserInfoCallback callback;
    private final boolean save;

    public GetUserInfoTask(String username, String appKey, GetUserInfoCallback callback, boolean save,
                           boolean onCallerThread) {
        query.with("username", username).with("appKey", appKey);
        this.callback = callback;
        this.save = save;
    }

    public GetUserInfoTask(long uid, GetUserInfoCallback callback, boolean save, boolean onCallerThread) {
        query.with("uid", uid);
        this.callback = callback;
        this.save = save;
    }

    public void execute() {
        RequestHelper.send(query);
    }

    @Override
    public void onResult(int code, String message, String content) {
        UserEntity user = null;
        if (code == 0) {
            ServiceReply reply = ServiceReply.parse(content);
            user = reply.user;
            if (save && user != null) {
                List<UserEntity> saved = reply.saveUsers();
                // saveUsers adds the single user first, so index 0 is the held copy of reply.user;
                // entries of the users list follow it and are cached too.
                user = saved.get(0);
            }
        }
        if (callback != null) {
            callback.gotResult(code, message, user);
        }
    }
}
