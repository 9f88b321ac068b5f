/*
 * Completes a retract whose peer user had to be fetched first. The event and the optional sender
 * are kept until the user info arrives, and then the retract is handed to
 * EventSyncHelper.handleRetract.
 */
package cn.jpush.im.android.helpers.contacts;

import cn.jpush.im.android.api.callback.GetUserInfoCallback;
import cn.jpush.im.android.api.model.UserInfo;
import cn.jpush.im.android.conversation.UserEntity;
import cn.jpush.im.android.proto.sync.SyncProto;
import cn.jpush.im.android.utils.Logger;

/**
 * A retract whose peer was not held: once fetched, the retract is handled.
 */
final class UserFetchCallback extends GetUserInfoCallback {

    private final SyncProto.Event event;
    private final UserEntity fromUser;

    UserFetchCallback(SyncProto.Event event, UserEntity fromUser) {
        this.event = event;
        this.fromUser = fromUser;
    }

    @Override
    public void gotResult(int responseCode, String responseMessage, UserInfo info) {
        // On failure the retract is dropped after a warning and is not retried here.
        if (responseCode != 0 || info == null) {
            Logger.warn("UserFetchCallback", "peer of retract " + event.getMsgId() + " not fetched: " + responseCode);
            return;
        }
        UserEntity target = (UserEntity) info;
        // When no sender was given at construction, the fetched user stands in as both the sender
        // and the target.
        EventSyncHelper.handleRetract(event, fromUser != null ? fromUser : target, target);
    }
}
