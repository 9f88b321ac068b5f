/*
 * Content that announces a group event, such as a member change or an update of group info, with
 * the kind of event kept as a field exposed to Gson.
 */
package cn.jpush.im.android.api.content;

import cn.jpush.im.android.api.enums.ContentType;

import com.google.gson.annotations.Expose;

public class EventNotificationContent extends MessageContent {

    public enum EventNotificationType {
        group_member_added, group_member_exit, group_member_removed, group_info_updated
    }

    @Expose
    protected EventNotificationType eventNotificationType;

    @Override
    public ContentType getContentType() {
        return ContentType.eventNotification;
    }
}
