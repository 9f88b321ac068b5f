/*
 * Fetches the no-disturb list with a "no_disturb_list" query and makes the local flags match it,
 * so the reply replaces rather than adds to the earlier state. Reply users are cached and flagged,
 * the other held users are cleared, every group flag is reset, and then each reply group is
 * flagged and saved. The callback gets the users and groups as stored, or two null lists on a
 * non-zero code.
 */
package cn.jpush.im.android.tasks;

import cn.jpush.im.android.api.callback.GetNoDisturbListCallback;
import cn.jpush.im.android.api.model.GroupInfo;
import cn.jpush.im.android.api.model.UserInfo;
import cn.jpush.im.android.conversation.GroupInfoImpl;
import cn.jpush.im.android.conversation.UserEntity;
import cn.jpush.im.android.database.GroupDao;
import cn.jpush.im.android.database.MemberHelper;
import cn.jpush.im.android.helpers.RequestHelper;
import cn.jpush.im.android.protocol.request.GeneralQuery;

import java.util.ArrayList;
import java.util.List;

/**
 * Fetches the users and groups the logged-in user set to no-disturb, and flags them; the list replaces the flags.
 */
public class GetNoDisturbListTask implements GeneralQuery.Result {

    private final GetNoDisturbListCallback callback;

    public GetNoDisturbListTask(boolean onCallerThread) {
        this(null, onCallerThread);
    }

    public GetNoDisturbListTask(GetNoDisturbListCallback callback, boolean onCallerThread) {
        this.callback = callback;
    }

    public void execute() {
        RequestHelper.send(new GeneralQuery("no_disturb_list", this));
    }

    @Override
    public void onResult(int code, String message, String content) {
        List<UserInfo> users = null;
        List<GroupInfo> groups = null;
        if (code == 0) {
            ServiceReply reply = ServiceReply.parse(content);
            List<UserEntity> saved = reply.saveUsers();
            List<Long> ids = ServiceReply.ids(saved);
            // The clear runs before the set, so each id in the reply ends with the flag on.
            MemberHelper.getInstance().updateNoDisturbFlag(MemberHelper.heldUserIdsBut(ids), false);
            MemberHelper.getInstance().updateNoDisturbFlag(ids, true);
            users = new ArrayList<UserInfo>(saved);
            groups = new ArrayList<GroupInfo>();
            try {
                // The reset must finish before the reply groups are saved, or a late reset could
                // clear flags just written. If the wait is interrupted, the interrupt status is
                // restored and the loop runs without knowing whether the reset finished.
                GroupDao.resetNoDisturb().waitForCompletion();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            for (GroupInfoImpl group : reply.groups) {
                group.setNoDisturb(1);
                GroupDao.saveOrUpdateGroup(group);
                groups.add(group);
            }
        }
        if (callback != null) {
            callback.gotResult(code, message, users, groups);
        }
    }
}
