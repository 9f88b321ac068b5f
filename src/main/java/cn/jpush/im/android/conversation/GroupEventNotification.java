/*
 * Carries a group event (the group, the operator, the event type and the users it touched) as
 * message content, which MessageDao stores as JSON and reads back under the eventNotification
 * content type. Events come in through create, which drops events that touched no users and works
 * out whether the current user is among them. The constructor sets every field exactly as given.
 */
package cn.jpush.im.android.conversation;

import cn.jpush.im.android.DbUtil;
import cn.jpush.im.android.api.content.EventNotificationContent;

import com.google.gson.annotations.Expose;

import java.util.List;

/**
 * The notification content of a group event: who did what to which members.
 */
public class GroupEventNotification extends EventNotificationContent {

    @Expose
    private long gid;
    @Expose
    private long operatorUid;
    @Expose
    private List<Long> userIds;
    @Expose
    private List<String> userNames;
    @Expose
    private boolean includesSelf;
    @Expose
    private List<Long> memberUids;

    /**
     * Keeps the given lists themselves rather than copies, so later changes to those lists show in
     * this notification.
     */
    public GroupEventNotification(long gid, long operatorUid, EventNotificationType type, List<Long> userIds,
                                  List<String> userNames, boolean includesSelf, List<Long> memberUids) {
        this.gid = gid;
        this.operatorUid = operatorUid;
        this.eventNotificationType = type;
        this.userIds = userIds;
        this.userNames = userNames;
        this.includesSelf = includesSelf;
        this.memberUids = memberUids;
    }

    /** A notification of the members an event touched; none where it touched none. */
    public static GroupEventNotification create(long gid, long operatorUid, EventNotificationType type,
                                                List<Long> userIds, List<String> userNames, List<Long> memberUids) {
        if (userIds == null || userIds.isEmpty()) {
            return null;
        }
        // True when the current user's id is among userIds; for example, current user 42 and
        // userIds [7, 42] give true.
        boolean includesSelf = userIds.contains(DbUtil.getCurrentUserId());
        return new GroupEventNotification(gid, operatorUid, type, userIds, userNames, includesSelf, memberUids);
    }
}
