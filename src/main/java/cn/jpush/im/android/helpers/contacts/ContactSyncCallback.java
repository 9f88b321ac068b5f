/*
 * Receives the user-info result for a group event's target uids, collects the usernames that came
 * back, and hands the event's fields to the EventSyncHelper method for its type. Created and added
 * events go to addMembers, exit to onMemberExit, removed to onMemberRemoved, and info updates to
 * the static onGroupInfoUpdated. A failed fetch still applies the event, with an empty name list.
 */
package cn.jpush.im.android.helpers.contacts;

import cn.jpush.im.android.api.callback.GetUserInfoListCallback;
import cn.jpush.im.android.api.model.UserInfo;
import cn.jpush.im.android.proto.sync.SyncProto;
import cn.jpush.im.android.utils.Logger;

import java.util.ArrayList;
import java.util.List;

/**
 * A group event: once the users it names are held, it is applied by the event helper's group methods.
 */
final class ContactSyncCallback extends GetUserInfoListCallback {

    /**
     * These codes match the cases 8 to 12 in EventSyncHelper.doSync, which create this callback.
     */
    static final int GROUP_CREATED = 8;
    static final int MEMBER_EXIT = 9;
    static final int MEMBERS_ADDED = 10;
    static final int MEMBERS_REMOVED = 11;
    static final int GROUP_INFO_UPDATED = 12;

    private final EventSyncHelper helper;
    private final SyncProto.Event event;

    ContactSyncCallback(EventSyncHelper helper, SyncProto.Event event) {
        this.helper = helper;
        this.event = event;
    }

    @Override
    public void gotResult(int responseCode, String responseMessage, List<UserInfo> users) {
        // A new, mutable list holding the event's target uids.
        List<Long> uids = new ArrayList<Long>(event.getTargetUidsList());
        List<String> names = new ArrayList<String>();
        // Names come only from the users returned; a null list leaves names empty and logs the
        // response code.
        if (users != null) {
            for (UserInfo user : users) {
                names.add(user.getUserName());
            }
        } else {
            Logger.warn("ContactSyncCallback", "users of event " + event.getEventId() + " not fetched: " + responseCode);
        }
        long from = event.getFromUid();
        long gid = event.getGid();
        long eid = event.getEventId();
        long time = event.getCreateTime();
        switch (event.getEventType()) {
            case GROUP_CREATED:
            case MEMBERS_ADDED:
                helper.addMembers(from, gid, eid, uids, names, time);
                break;
            case MEMBER_EXIT:
                // extra is passed as the owner: the helper parses it to a uid and stores it only
                // when the uid is nonzero.
                helper.onMemberExit(from, gid, eid, uids, names, time, event.getExtra());
                break;
            case MEMBERS_REMOVED:
                helper.onMemberRemoved(from, gid, eid, uids, names, time, event.getExtra());
                break;
            case GROUP_INFO_UPDATED:
                // The user list is not used for info updates; only the event is passed on.
                EventSyncHelper.onGroupInfoUpdated(event);
                break;
            default:
                Logger.warn("ContactSyncCallback", "not a group event: " + event.getEventType());
                break;
        }
    }
}
