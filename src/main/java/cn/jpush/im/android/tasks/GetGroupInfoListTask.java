/*
 * Requests the info of a batch of groups in one "groups_info" query that names the uid and every
 * gid key of the given map. On a zero code it writes each returned group into the matching entity
 * of that same map and saves it to the group store. Returned groups whose id is not a key are
 * skipped. The callback receives the map itself, so entities the reply did not match keep whatever
 * info they already held, and on a non-zero code no entity is touched.
 */
package cn.jpush.im.android.tasks;

import cn.jpush.im.android.conversation.GroupInfoImpl;
import cn.jpush.im.android.database.GroupDao;
import cn.jpush.im.android.helpers.RequestHelper;
import cn.jpush.im.android.protocol.request.GeneralQuery;

import java.util.ArrayList;
import java.util.Map;

/**
 * Fetches the info of several groups at once and fills the entities asked for.
 */
public class GetGroupInfoListTask implements GeneralQuery.Result {

    public interface GetGroupInfoInBatchCallback {
        void gotResult(int responseCode, String responseMessage, Map<Long, GetGroupInfoListTaskMng.GroupEntity> groups);
    }

    private final GeneralQuery query = new GeneralQuery("groups_info", this);
    private final Map<Long, GetGroupInfoListTaskMng.GroupEntity> groups;
    private final GetGroupInfoInBatchCallback callback;

    public GetGroupInfoListTask(long uid, Map<Long, GetGroupInfoListTaskMng.GroupEntity> groups,
                                GetGroupInfoInBatchCallback callback, boolean onCallerThread) {
        // The gid list is copied from the keys here, so a key added to the map later is not asked
        // for, though it is still handed back in the callback.
        query.with("uid", uid).with("gids", new ArrayList<Long>(groups.keySet()));
        this.groups = groups;
        this.callback = callback;
    }

    public void execute() {
        RequestHelper.send(query);
    }

    @Override
    public void onResult(int code, String message, String content) {
        if (code == 0) {
            for (GroupInfoImpl group : ServiceReply.parse(content).groups) {
                // Matching is by group id only, so a group listed twice in the reply is written
                // twice and the later copy wins.
                GetGroupInfoListTaskMng.GroupEntity entity = groups.get(group.getGroupID());
                if (entity != null) {
                    entity.info = group;
                    GroupDao.saveOrUpdateGroup(group);
                }
            }
        }
        if (callback != null) {
            callback.gotResult(code, message, groups);
        }
    }
}
