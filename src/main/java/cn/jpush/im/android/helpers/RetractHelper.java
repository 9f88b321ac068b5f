/*
 * Sends a retract query carrying the message's server id and app key. On code 0, the message's
 * content becomes a fixed prompt, a MessageRetractEvent is posted, and the conversation's latest
 * fields are refreshed when that message is its latest. The callback then gets the code and
 * response message for any result.
 */
package cn.jpush.im.android.helpers;

import android.content.Context;

import cn.jpush.im.android.api.content.PromptContent;
import cn.jpush.im.android.api.event.MessageRetractEvent;
import cn.jpush.im.android.api.model.Message;
import cn.jpush.im.android.conversation.ChatMessage;
import cn.jpush.im.android.conversation.ConversationImpl;
import cn.jpush.im.android.database.UserEventNotifier;
import cn.jpush.im.android.protocol.request.GeneralQuery;
import cn.jpush.im.android.utils.FeatureSwitch;
import cn.jpush.im.api.BasicCallback;

import de.greenrobot.event.EventBus;

/**
 * Asks the service to retract a sent message; once it accepts, the stored message becomes a prompt.
 */
public final class RetractHelper {

    /**
     * Prompt text that replaces a message the current user retracted.
     */
    static final String RETRACTED_BY_SELF = "you retracted a message";

    private RetractHelper() {
    }

    public static void retract(Context context, Long serverMsgId, String appKey, final ConversationImpl conversation,
                               final Message message, final BasicCallback callback) {
        RequestHelper.send(new GeneralQuery("retract", new GeneralQuery.Result() {
            @Override
            public void onResult(int code, String responseMessage, String content) {
                if (code == 0) {
                    conversation.replaceMessageContent(message, new PromptContent(RETRACTED_BY_SELF));
                    EventBus.getDefault().post(new MessageRetractEvent(conversation, message));
                    Message latest = conversation.getLatestMessage();
                    // Compared by local id; a conversation without messages is skipped. The
                    // message passed on already holds the prompt, so summary makes the prompt text
                    // the conversation's latest text.
                    if (latest != null && latest.getId() == message.getId()) {
                        UserEventNotifier.getInstance().updateLatestMessage(conversation.getType(),
                                conversation.getTargetId(), conversation.getTargetAppKey(), (ChatMessage) message);
                    }
                }
                // Runs for every code, after any local changes have been made.
                FeatureSwitch.invokeCallback(callback, code, responseMessage);
            }
        }).with("serverId", serverMsgId).with("appKey", appKey));
    }
}
