/*
 * Fetches one group by gid through a "group_info" query and hands the parsed group to the
 * callback. On a zero code every user in the reply goes into the user cache first, and the group
 * is then saved to the group store unless the save flag is false. The group is null when the code
 * is non-zero or the reply carries none.
 */
package cn.jpush.im.android.tasks;

import cn.jpush.im.android.api.callback.GetGroupInfoCallback;
import cn.jpush.im.android.conversation.GroupInfoImpl;
import cn.jpush.im.android.database.GroupDao;
import cn.jpush.im.android.helpers.RequestHelper;
import cn.jpush.im.android.protocol.request.GeneralQuery;

/**
 * Fetches a group and its members from the service.
 */
public class GetGroupInfoTask implements GeneralQuery.Result {

    private final GeneralQuery query = new GeneralQuery("group_info", this);
    private final GetGroupInfoCallback callback;
    private final boolean save;

    public GetGroupInfoTask(long gid, GetGroupInfoCallback callback, boolean onCallerThread) {
        // The short constructor saves the fetched group.
        this(gid, callback, true, onCallerThread);
    }

    public GetGroupInfoTask(long gid, GetGroupInfoCallback callback, boolean save, boolean onCallerThread) {
        query.with("gid", gid);
        this.callback = callback;
        this.save = save;
    }

    public void execute() {
        RequestHelper.send(query);
    }

    @Override
    public void onResult(int code, String message, String content) {
        GroupInfoImpl group = null;
        if (code == 0) {
            ServiceReply reply = ServiceReply.parse(content);
            // Users are cached even when save is false; the flag governs only the group.
            reply.saveUsers();
            group = reply.group;
            if (save && group != null) {
                GroupDao.saveOrUpdateGroup(group);
            }
        }
        if (callback != null) {
            callback.gotResult(code, message, group);
        }
    }
}
