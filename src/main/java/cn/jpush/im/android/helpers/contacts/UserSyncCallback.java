/*
 * Finishes a user event once that user's info has been fetched. The single conversation with that
 * user, found by user name and app key, gets the user's display name as its title. A failed fetch
 * only logs the event id and the code.
 */
package cn.jpush.im.android.helpers.contacts;

import cn.jpush.im.android.api.callback.GetUserInfoCallback;
import cn.jpush.im.android.api.enums.ConversationType;
import cn.jpush.im.android.api.model.UserInfo;
import cn.jpush.im.android.conversation.UserEntity;
import cn.jpush.im.android.database.UserEventNotifier;
import cn.jpush.im.android.proto.sync.SyncProto;
import cn.jpush.im.android.utils.Logger;

/**
 * A user event: once the user is held, the single conversation with that user shows the user's name.
 */
final class UserSyncCallback extends GetUserInfoCallback {

    private final SyncProto.Event event;

    UserSyncCallback(SyncProto.Event event) {
        this.event = event;
    }

    @Override
    public void gotResult(int responseCode, String responseMessage, UserInfo info) {
        if (responseCode != 0 || info == null) {
            Logger.warn("UserSyncCallback", "user of event " + event.getEventId() + " not fetched: " + responseCode);
            return;
        }
        // The info must be a UserEntity for the display-name cast. The same fetched info supplies
        // the user name, the app key and the title.
        UserEventNotifier.getInstance().updateConversationTitle(ConversationType.single, info.getUserName(),
                info.getAppKey(), ((UserEntity) info).getDisplayName(true));
    }
}
