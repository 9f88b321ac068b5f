/*
 * Sends a blocked_groups query. On a zero code it clears the blocked flags through GroupDao, marks
 * each returned group blocked, saves it and hands the groups to the callback. On failure the
 * callback gets null.
 */
package cn.jpush.im.android.tasks;

import cn.jpush.im.android.api.callback.GetBlockedGroupsCallback;
import cn.jpush.im.android.api.model.GroupInfo;
import cn.jpush.im.android.conversation.GroupInfoImpl;
import cn.jpush.im.android.database.GroupDao;
import cn.jpush.im.android.helpers.RequestHelper;
import cn.jpush.im.android.protocol.request.GeneralQuery;

import java.util.ArrayList;
import java.util.List;

/**
 * Fetches the groups the logged-in user blocked, and flags them; the list replaces the flags.
 */
public class GetBlockedGroupsTask implements GeneralQuery.Result {

    private final GetBlockedGroupsCallback callback;

    public GetBlockedGroupsTask(GetBlockedGroupsCallback callback, boolean onCallerThread) {
        this.callback = callback;
    }

    public void execute() {
        RequestHelper.send(new GeneralQuery("blocked_groups", this));
    }

    @Override
    public void onResult(int code, String message, String content) {
        List<GroupInfo> groups = null;
        if (code == 0) {
            groups = new ArrayList<GroupInfo>();
            try {
                // Waiting for the clear to complete keeps it from overlapping the saves of the
                // newly flagged groups below.
                GroupDao.clearBlockedFlags().waitForCompletion();
            } catch (InterruptedException e) {
                // If the wait is interrupted, the interrupt status is restored and the groups are
                // still flagged.
                Thread.currentThread().interrupt();
            }
            for (GroupInfoImpl group : ServiceReply.parse(content).groups) {
                // Each group is flagged with 1 before it is saved and added to the result list.
                group.setGroupBlocked(1);
                GroupDao.saveOrUpdateGroup(group);
                groups.add(group);
            }
        }
        if (callback != null) {
            callback.gotResult(code, message, groups);
        }
    }
}
