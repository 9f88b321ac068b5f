/*
 * Applies the event sync. Each fetched event not yet recorded in SyncRecordDao is dispatched by
 * its type and then recorded with its group id and sequence. Account events post login-state
 * events and log out or clear the login info; list events refetch friends, no-disturb, blacklist
 * or blocked groups. Group events first fetch the users they name and return through
 * ContactSyncCallback into the synchronized group methods here. These methods rewrite the stored
 * member list, update the conversation's members, and add a notification message, creating the
 * conversation if needed, when GroupDao.countRows for the group is 0. Log texts and column names
 * are indexes into the strings table built in the static block.
 */
package cn.jpush.im.android.helpers.contacts;

import android.content.ContentValues;

import cn.jpush.im.android.api.ContactManager;
import cn.jpush.im.android.api.JMessageClient;
import cn.jpush.im.android.api.callback.GetGroupInfoCallback;
import cn.jpush.im.android.api.content.EventNotificationContent;
import cn.jpush.im.android.api.content.PromptContent;
import cn.jpush.im.android.api.event.LoginStateChangeEvent;
import cn.jpush.im.android.api.event.MessageRetractEvent;
import cn.jpush.im.android.api.event.UserDeletedEvent;
import cn.jpush.im.android.api.event.UserLogoutEvent;
import cn.jpush.im.android.api.model.GroupInfo;
import cn.jpush.im.android.api.model.Message;
import cn.jpush.im.android.api.model.UserInfo;
import cn.jpush.im.android.DbUtil;
import cn.jpush.im.android.conversation.ChatMessage;
import cn.jpush.im.android.conversation.ConversationImpl;
import cn.jpush.im.android.conversation.GroupEventNotification;
import cn.jpush.im.android.conversation.GroupInfoImpl;
import cn.jpush.im.android.conversation.UserEntity;
import cn.jpush.im.android.database.GroupDao;
import cn.jpush.im.android.database.MemberHelper;
import cn.jpush.im.android.database.SyncRecordDao;
import cn.jpush.im.android.database.UserEventNotifier;
import cn.jpush.im.android.helpers.LoginHelper;
import cn.jpush.im.android.helpers.SessionHelper;
import cn.jpush.im.android.proto.sync.SyncProto;
import cn.jpush.im.android.tasks.GetGroupInfoTask;
import cn.jpush.im.android.tasks.GetUserInfoTask;
import cn.jpush.im.android.utils.FeatureSwitch;
import cn.jpush.im.android.utils.JsonUtils;
import cn.jpush.im.android.utils.Logger;
import cn.jpush.im.android.utils.StringFormats;
import cn.jpush.im.android.utils.UserKeys;
import cn.jpush.im.api.BasicCallback;

import com.google.protobuf.InvalidProtocolBufferException;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.List;

/**
 * RequestHelper keeps one instance for event notices until its reset replaces it; the synchronized
 * methods serialize member changes on that instance.
 */
public class EventSyncHelper extends BaseSyncHelper<SyncProto.Event> {
    /**
     * Log texts and column names, filled once by the static block and used by index.
     */
    static final String[] strings;
    static final String tag;

    /**
     * A null memberUids skips the group row update but still builds the notification. When
     * fromServer is true, the conversation's members are replaced by memberUids; otherwise only
     * addedUids are added.
     */
    private static void saveAddedMembers(long opsUid, long gid, long eid, long nowTime, List<Long> addedUids, List<String> addedNames, List<Long> memberUids, boolean fromServer) {
        if (memberUids != null) {
            ContentValues contentValues = new ContentValues();
            contentValues.put(strings[4], JsonUtils.toJson(memberUids));
            // Conversation members change only after the group row's member JSON has been written;
            // a failed write is logged and members stay as they were.
            if (GroupDao.updateGroupValues(gid, contentValues)) {
                if (fromServer) {
                    UserEventNotifier.getInstance().resetGroupMembers(gid, memberUids);
                } else {
                    UserEventNotifier.getInstance().addGroupMembers(gid, addedUids);
                }
            } else {
                Logger.warn(tag, strings[24]);
            }
        }
        // The added uids and names are passed as given, so a failed name fetch yields a
        // notification with uids but no names.
        GroupEventNotification notification = GroupEventNotification.create(gid, opsUid, EventNotificationContent.EventNotificationType.group_member_added, addedUids, addedNames, memberUids);
        ConversationImpl conversation = UserEventNotifier.getInstance().getGroupConversation(gid);
        // countRows is read once, before any conversation is created, and both checks below use
        // that value.
        int countRows = GroupDao.countRows(gid, strings[1]);
        // A conversation is created only when a notification message will then be added to it.
        if (conversation == null && countRows == 0 && notification != null) {
            conversation = UserEventNotifier.getInstance().createGroupConversation(gid);
        }
        if (conversation != null && countRows == 0 && notification != null) {
            Message message = conversation.createReceivedMessage(notification, "", strings[2], "", nowTime, eid, "");
            DbUtil.onNewMessage(message);
        }
    }

    final synchronized void addMembers(final long opsUid, final long gid, final long eid, final List<Long> addedUids, final List<String> addedNames, final long nowTime) {
        long myUid = DbUtil.getCurrentUserId();
        // A zero current user id takes the other branch, even if 0 is among the added uids.
        if (0 != myUid && addedUids.contains(myUid)) {
            Logger.info(tag, strings[0]);
            // the current user was added, so the full member list is fetched from the server
            new GetGroupInfoTask(gid, new GetGroupInfoCallback(false) {
                @Override
                public final void gotResult(int responseCode, String responseMessage, GroupInfo groupInfo) {
                    List<Long> memberUids;
                    // On a failed fetch, the fallback is the stored list plus the added uids, or
                    // an empty list when the group is not stored. Because fromServer is true, that
                    // list replaces the conversation's members.
                    if (responseCode == 0) {
                        memberUids = new ArrayList<>(((GroupInfoImpl) groupInfo).getMemberUids());
                    } else {
                        memberUids = GroupDao.getGroupMemberIds(gid);
                        if (memberUids != null) {
                            memberUids.addAll(addedUids);
                        } else {
                            memberUids = new ArrayList<>();
                        }
                    }
                    EventSyncHelper.saveAddedMembers(opsUid, gid, eid, nowTime, addedUids, addedNames, memberUids, true);
                }
            }, true, false).execute();
        } else {
            // The stored list plus the added uids; for example, stored [1, 2] with added [3] is
            // saved as [1, 2, 3], and member 3 is added to the conversation.
            List<Long> memberUids = GroupDao.getGroupMemberIds(gid);
            if (memberUids != null) {
                memberUids.addAll(addedUids);
            }
            saveAddedMembers(opsUid, gid, eid, nowTime, addedUids, addedNames, memberUids, false);
        }
    }

    final synchronized void onMemberExit(long opsUid, long gid, long eid, List<Long> uids, List<String> userNames, long nowTime, String owner) {
        // The stored list minus the exiting uids; for example, [1, 2, 3] minus [2] is saved as [1,
        // 3], with the owner column set from owner when it parses to a nonzero uid.
        List<Long> memberUids = GroupDao.getGroupMemberIds(gid);
        if (memberUids != null) {
            memberUids.removeAll(uids);
            ContentValues contentValues = new ContentValues();
            contentValues.put(strings[4], JsonUtils.toJson(memberUids));
            putOwner(contentValues, owner);
            if (GroupDao.updateGroupValues(gid, contentValues)) {
                UserEventNotifier.getInstance().removeGroupMembers(gid, uids);
            } else {
                Logger.warn(tag, strings[3]);
            }
        }
        ConversationImpl conversation = UserEventNotifier.getInstance().getGroupConversation(gid);
        int countRows = GroupDao.countRows(gid, strings[1]);
        // As in saveAddedMembers, a notification is added only when countRows is 0; otherwise it
        // is only logged.
        if (conversation == null && countRows == 0) {
            conversation = UserEventNotifier.getInstance().createGroupConversation(gid);
        }
        if (conversation != null && countRows == 0) {
            GroupEventNotification notification = GroupEventNotification.create(gid, opsUid, EventNotificationContent.EventNotificationType.group_member_exit, uids, userNames, null);
            if (notification != null) {
                Message message = conversation.createReceivedMessage(notification, "", strings[2], "", nowTime, eid, "");
                DbUtil.onNewMessage(message);
            }
        } else {
            Logger.debug(tag, strings[5]);
        }
    }

    private static void putOwner(ContentValues contentValues, String owner) {
        // An owner string that StringFormats.toLong turns into 0 leaves the owner column
        // unchanged.
        long ownerUid = StringFormats.toLong(owner);
        if (0 != ownerUid) {
            contentValues.put(strings[6], ownerUid);
        }
    }

    static void onGroupInfoUpdated(SyncProto.Event event) {
        long gid = event.getGid();
        // Starts a group info fetch with no callback and does not wait for it. The notification is
        // built with the constructor rather than create, so it is never null here.
        new GetGroupInfoTask(gid, null, false, false).execute();
        GroupEventNotification notification = new GroupEventNotification(gid, event.getFromUid(),
                EventNotificationContent.EventNotificationType.group_info_updated, null, null, false, null);
        ConversationImpl conversation = UserEventNotifier.getInstance().getGroupConversation(gid);
        int countRows = GroupDao.countRows(gid, strings[1]);
        if (conversation == null && countRows == 0) {
            conversation = UserEventNotifier.getInstance().createGroupConversation(gid);
        }
        if (conversation != null && countRows == 0) {
            Message message = conversation.createReceivedMessage(notification, "", strings[2], "", event.getCreateTime(), event.getEventId(), "");
            DbUtil.onNewMessage(message);
        }
    }

    /**
     * Like onMemberExit, except that self-removal is found by matching the current user's username
     * among the names. A removed current user zeroes two group columns and gets the notification
     * whatever countRows is.
     */
    final synchronized void onMemberRemoved(long opsUid, long gid, long eid, List<Long> uids, List<String> userNames, long nowTime, String owner) {
        List<Long> memberUids = GroupDao.getGroupMemberIds(gid);
        if (memberUids != null) {
            memberUids.removeAll(uids);
            ContentValues contentValues = new ContentValues();
            contentValues.put(strings[4], JsonUtils.toJson(memberUids));
            putOwner(contentValues, owner);
            if (GroupDao.updateGroupValues(gid, contentValues)) {
                UserEventNotifier.getInstance().removeGroupMembers(gid, uids);
            }
        }
        UserInfo myInfo = JMessageClient.getMyInfo();
        boolean removedSelf = myInfo != null && userNames.contains(myInfo.getUserName());
        // Read before the update below writes 0 to the same column, so the decision uses the value
        // from before this event.
        int countRows = GroupDao.countRows(gid, strings[1]);
        if (removedSelf) {
            ContentValues contentValues = new ContentValues();
            contentValues.put(strings[1], 0);
            contentValues.put(strings[23], 0);
            GroupDao.updateGroupById(gid, contentValues);
        }
        ConversationImpl conversation = UserEventNotifier.getInstance().getGroupConversation(gid);
        // With no user info, or a name list from a failed fetch, removedSelf is false, and only
        // countRows decides.
        if (conversation == null && (countRows == 0 || removedSelf)) {
            conversation = UserEventNotifier.getInstance().createGroupConversation(gid);
        }
        if (conversation != null && (countRows == 0 || removedSelf)) {
            GroupEventNotification notification = GroupEventNotification.create(gid, opsUid, EventNotificationContent.EventNotificationType.group_member_removed, uids, userNames, null);
            if (notification != null) {
                Message message = conversation.createReceivedMessage(notification, "", strings[2], "", nowTime, eid, "");
                DbUtil.onNewMessage(message);
            }
        } else {
            Logger.debug(tag, strings[22]);
        }
    }

    /**
     * A target gid of 0 selects the single conversation with targetUser, and any other value
     * selects that group's conversation. A retracted message found locally gets prompt content:
     * the sender's display name plus a suffix when another user retracted, or a fixed text for the
     * current user. The retract record with the event's sequence is saved whether or not the
     * message was found, but not when there is no conversation.
     */
    static void handleRetract(SyncProto.Event event, UserEntity fromUser, UserEntity targetUser) {
        long targetGid = event.getTargetGid();
        long msgId = event.getMsgId();
        ConversationImpl conversation;
        if (targetGid == 0) {
            conversation = UserEventNotifier.getInstance().getSingleConversation(targetUser.getUserName(), targetUser.getAppKey());
        } else {
            conversation = UserEventNotifier.getInstance().getGroupConversation(targetGid);
        }
        if (conversation == null) {
            Logger.warn(tag, strings[25]);
        } else {
            ChatMessage retracted = (ChatMessage) conversation.getMessageByServerId(msgId);
            if (retracted != null) {
                String promptText = DbUtil.getCurrentUserId() != event.getFromUid() ? fromUser.getDisplayName(true) + strings[28] : strings[27];
                PromptContent promptContent = new PromptContent(promptText);
                Logger.info(tag, strings[29] + promptContent.getPromptText());
                conversation.replaceMessageContent(retracted, promptContent);
                EventBus.getDefault().post(new MessageRetractEvent(conversation, retracted));
                // The conversation's latest fields are refreshed, now with the prompt content,
                // only when the retracted message was the latest one.
                if (msgId == conversation.getLatestMessage().getServerMessageId()) {
                    DbUtil.onMessageRetracted(retracted);
                    UserEventNotifier.getInstance().updateLatestMessage(conversation.getType(), conversation.getTargetId(), conversation.getTargetAppKey(), retracted);
                }
            } else {
                Logger.info(tag, strings[26]);
            }
            conversation.saveRetractRecord(msgId, event.getSequence());
        }
    }

    @Override
    final void doSync(List<SyncProto.Event> list, boolean syncAll, BasicCallback basicCallback) {
        for (SyncProto.Event event : list) {
            // The switch is checked for each event; while it is off, events are neither handled
            // nor recorded.
            if (!FeatureSwitch.isEnabled(strings[16])) {
                Logger.warn(tag, strings[11]);
            } else {
                Logger.verbose(tag, strings[14] + event.getEventId());
                if (SyncRecordDao.getInstance().isHandled(event.getEventId())) {
                    Logger.debug(tag, strings[17] + event.getEventId());
                } else {
                    // gid stays 0 unless the type is 8 to 12, the cases that set it for the
                    // record.
                    long gid = 0L;
                    switch (event.getEventType()) {
                        case 1:
                            UserInfo myInfo = JMessageClient.getMyInfo();
                            // A nonzero from uid takes the logout path. A zero uid posts the
                            // deletion events, clears the login info and resets the session, which
                            // drops pending requests and replaces RequestHelper's helper; this
                            // loop goes on with this instance.
                            if (0 != event.getFromUid()) {
                                Logger.debug(tag, strings[19]);
                                EventBus.getDefault().post(new UserLogoutEvent(myInfo));
                                EventBus.getDefault().post(new LoginStateChangeEvent(myInfo, LoginStateChangeEvent.Reason.user_logout));
                                JMessageClient.logout();
                                break;
                            }
                            Logger.debug(tag, strings[20]);
                            EventBus.getDefault().post(new UserDeletedEvent(myInfo));
                            EventBus.getDefault().post(new LoginStateChangeEvent(myInfo, LoginStateChangeEvent.Reason.user_deleted));
                            LoginHelper.clearLoginInfo();
                            SessionHelper.reset();
                            break;
                        case 2:
                            UserInfo myInfo2 = JMessageClient.getMyInfo();
                            Logger.verbose(tag, strings[7]);
                            EventBus.getDefault().post(new LoginStateChangeEvent(myInfo2, LoginStateChangeEvent.Reason.user_password_change));
                            JMessageClient.logout();
                            break;
                        case 5:
                        case 6:
                            Logger.info(tag, strings[8] + event.getFromUid() + strings[13] + event.getGid() + strings[10] + event.getTargetUidsList() + strings[12] + event.getDescription() + strings[9] + event.getExtra());
                            // Handling continues in UserSyncCallback once the sender's info has
                            // been requested.
                            UserKeys.requestUserInfo(event.getFromUid(), new UserSyncCallback(event));
                            break;
                        case 7:
                            ContactManager.getFriendList(null);
                            break;
                        case 8:
                        case 9:
                        case 10:
                        case 11:
                        case 12:
                            gid = event.getGid();
                            // ContactSyncCallback applies the change once the target users are
                            // fetched, while the record below is saved now, before the change is
                            // applied.
                            UserKeys.requestUserInfoList(event.getTargetUidsList(), new ContactSyncCallback(this, event));
                            break;
                        case 37:
                            JMessageClient.getNoDisturblist(null);
                            break;
                        case 38:
                            JMessageClient.getBlacklist(null);
                            break;
                        case 39:
                            JMessageClient.getBlockedGroupsList(null);
                            break;
                        case 40:
                            JMessageClient.getUserInfo(DbUtil.getCurrentUserName(), new SelfInfoCallback(this));
                            break;
                        case 55:
                            // message retract: when the current user retracted, the peer is the first target uid
                            long fromUid = event.getFromUid();
                            List<Long> targetUids;
                            long targetUid;
                            // For example, current user 7 retracting with targets [9] gives
                            // targetUid 9; user 9 retracting gives targetUid 9, the same as the
                            // sender.
                            if (fromUid == DbUtil.getCurrentUserId() && (targetUids = event.getTargetUidsList()) != null && !targetUids.isEmpty()) {
                                targetUid = targetUids.get(0);
                            } else {
                                targetUid = fromUid;
                            }
                            UserEntity fromUser = MemberHelper.getUser(fromUid);
                            UserEntity targetUser = MemberHelper.getUser(targetUid);
                            // A target user not held locally is fetched first, and the retract
                            // continues in UserFetchCallback.
                            if (targetUser != null) {
                                handleRetract(event, fromUser, targetUser);
                                break;
                            }
                            Logger.debug(tag, strings[18]);
                            new GetUserInfoTask(targetUid, new UserFetchCallback(event, fromUser), false, false).execute();
                            break;
                        default:
                            Logger.warn(tag, strings[15] + event.getEventType());
                            break;
                    }
                    SyncRecordDao.getInstance().saveRecord(gid, event.getEventId(), event.getSequence());
                }
            }
        }
        // Reports code 0 after the loop, even when events were skipped or are still being applied.
        FeatureSwitch.invokeCallback(basicCallback, 0, strings[21]);
    }

    @Override
    final void onSyncResult(String key, List<SyncProto.Event> events, int code, boolean syncAll) {
    }

    @Override
    final String fetchCommand() {
        return "sync_events";
    }

    @Override
    final SyncProto.Event parseItem(byte[] bytes) throws InvalidProtocolBufferException {
        // Each item is one serialized SyncProto.Event. A bad item throws, and BaseSyncHelper
        // catches it, keeping the items parsed before it.
        return SyncProto.Event.parseFrom(bytes);
    }

    static {
        // decodes the obfuscated string table
        String[] encoded = {
                "", "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "", "", ""
        };
        // Each entry is XORed character by character with a key that repeats every five positions
        // and is then interned. decoded has 30 slots, one for each entry.
        String[] decoded = new String[30];
        for (int index = 0; index < encoded.length; index++) {
            char[] chars = encoded[index].toCharArray();
            for (int pos = 0; pos < chars.length; pos++) {
                int key;
                // The key is chosen by position mod 5, so the sixth character reuses the first
                // key.
                switch (pos % 5) {
                    case 0:
                        key = 37;
                        break;
                    case 1:
                        key = 125;
                        break;
                    case 2:
                        key = 11;
                        break;
                    case 3:
                        key = 42;
                        break;
                    default:
                        key = 27;
                        break;
                }
                chars[pos] = (char) (key ^ chars[pos]);
            }
            decoded[index] = new String(chars).intern();
        }
        strings = decoded;
        // The simple class name, used as the tag of every log call here.
        tag = EventSyncHelper.class.getSimpleName();
    }
}
