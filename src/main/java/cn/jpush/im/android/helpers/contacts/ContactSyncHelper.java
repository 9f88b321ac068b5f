/*
 * Gathers contact sync events into pending id sets and a remark map, then ends the sync by
 * fetching the affected users and groups and writing local flags. onSyncResult runs first: it
 * orders items by sort key and, by event type, moves target ids between paired sets
 * (friendIds/blackIds for users, noDisturbIds/blockedGroupIds for groups), keeping the last
 * operation code. doSync then either starts one full-list task chosen by that code on timeout, or
 * requests user keys and group info for every pending id. endPart counts these fetches so
 * saveSyncResult runs once after all succeed, and the events are stored at the end of doSync
 * either way.
 */
package cn.jpush.im.android.helpers.contacts;

import android.content.ContentValues;

import cn.jpush.im.android.DbUtil;
import cn.jpush.im.android.database.GroupDao;
import cn.jpush.im.android.database.MemberHelper;
import cn.jpush.im.android.database.SyncStateManager;
import cn.jpush.im.android.protocol.sync.SyncProtos;
import cn.jpush.im.android.tasks.GetBlackListTask;
import cn.jpush.im.android.tasks.GetBlockedGroupsTask;
import cn.jpush.im.android.tasks.GetFriendListTask;
import cn.jpush.im.android.tasks.GetGroupInfoListTask;
import cn.jpush.im.android.tasks.GetGroupInfoListTaskMng;
import cn.jpush.im.android.tasks.GetNoDisturbListTask;
import cn.jpush.im.android.utils.FeatureSwitch;
import cn.jpush.im.android.utils.JsonUtils;
import cn.jpush.im.android.utils.Logger;
import cn.jpush.im.android.utils.UserKeys;
import cn.jpush.im.api.BasicCallback;

import com.google.gson.annotations.Expose;
import com.google.protobuf.InvalidProtocolBufferException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.atomic.AtomicInteger;

public class ContactSyncHelper extends BaseSyncHelper<SyncProtos.SyncEventItem> {

	private static final String[] texts;

	private final static String tag = ContactSyncHelper.class.getSimpleName();

	/**
	 * Last operation code seen; each item overwrites it in sort order, so the final item decides
	 * which case saveSyncResult and the timeout fetch take.
	 */
	private int operation;
	private int errorCode;
	/**
	 * The paired sets are changed only through updateIdSets, which adds to one set of a pair and
	 * removes from the other, so an id sits in at most one set of a pair and a later event for it
	 * overrides an earlier one.
	 */
	private final Set<Long> friendIds = new LinkedHashSet<Long>();
	private final Set<Long> blackIds = new LinkedHashSet<Long>();
	/**
	 * Pending remark changes per user id, merged field by field by mergeRemark.
	 */
	private final Map<Long, Remark> remarkMap = new HashMap<Long, Remark>();
	private final Set<Long> noDisturbIds = new LinkedHashSet<Long>();
	private final Set<Long> blockedGroupIds = new LinkedHashSet<Long>();

	static {
		// Entries are decoded once at class load and texts is indexed by position in the rest of
		// the class, so the order of this array must be kept.
		String[] encoded = {"", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", ""};
		String[] decoded = new String[encoded.length];
		for (int i = 0; i < encoded.length; i++) {
			decoded[i] = decode(encoded[i]);
		}
		texts = decoded;
	}

	// Decodes one entry of the XOR-encoded string table.
	private static String decode(String encoded) {
		char[] chars = encoded.toCharArray();
		for (int i = 0; i < chars.length; i++) {
			int mask;
			// The mask cycles with period five over the character position; XOR with the same mask
			// undoes itself, so decoding the output again returns the input.
			switch (i % 5) {
				case 0:
					mask = 87;
					break;
				case 1:
					mask = 85;
					break;
				case 2:
					mask = 56;
					break;
				case 3:
					mask = 92;
					break;
				default:
					mask = 57;
					break;
			}
			chars[i] = (char) (mask ^ chars[i]);
		}
		return new String(chars).intern();
	}

	public class Remark {
		@Expose
		public String remark;
		@Expose
		public String alias;
	}

	/**
	 * Null fields of the new remark keep the stored ones: stored {remark "a", alias "b"} merged
	 * with {remark null, alias "c"} becomes {"a", "c"}. The first remark for a user is stored as
	 * given and later merges change that object.
	 */
	private void mergeRemark(long userId, Remark remark) {
		Remark exist = remarkMap.get(userId);
		if (exist != null) {
			if (remark.remark != null) {
				exist.remark = remark.remark;
			}
			if (remark.alias != null) {
				exist.alias = remark.alias;
			}
		} else {
			remarkMap.put(userId, remark);
		}
	}

	private void saveSyncResult() {
		// One ContentValues is reused: put replaces the value for the same key, so the second
		// updateGroups call writes 0 where the first wrote 1. Operations outside 100 to 103 write
		// nothing.
		ContentValues cv = new ContentValues();
		switch (operation) {
			case 100:
				MemberHelper.getInstance().updateFriendRemarks(remarkMap);
				MemberHelper.getInstance().removeFriends(friendIds);
				break;
			case 101:
				MemberHelper.getInstance().updateBlacklistFlag(blackIds, true);
				MemberHelper.getInstance().updateBlacklistFlag(friendIds, false);
				break;
			case 102:
				MemberHelper.getInstance().updateNoDisturbFlag(blackIds, true);
				MemberHelper.getInstance().updateNoDisturbFlag(friendIds, false);
				cv.put(texts[16], 1);
				GroupDao.updateGroups(blockedGroupIds, cv);
				cv.put(texts[16], 0);
				GroupDao.updateGroups(noDisturbIds, cv);
				break;
			case 103:
				cv.put(texts[15], 1);
				GroupDao.updateGroups(blockedGroupIds, cv);
				cv.put(texts[15], 0);
				GroupDao.updateGroups(noDisturbIds, cv);
				break;
			default:
				break;
		}
	}

	// Ends one fetched part of a sync: the result is saved and reported once, when all parts have
	// succeeded or at the first failure.
	private void endPart(AtomicInteger parts, int responseCode, String responseMessage, BasicCallback callback) {
		// On success the count is decremented and the result is saved only when it reaches 0. On
		// failure getAndSet(0) claims what is left, so only the first failure reports. Example:
		// parts is 2, the user fetch fails (count 0, error reported), then the group fetch
		// succeeds (count -1, ignored).
		if (responseCode == 0 ? parts.decrementAndGet() == 0 : parts.getAndSet(0) > 0) {
			if (responseCode == 0) {
				saveSyncResult();
			}
			FeatureSwitch.invokeCallback(callback, responseCode, responseMessage);
		}
	}

	/**
	 * isUser picks the user pair or the group pair; isAdd moves ids into blackIds or
	 * blockedGroupIds, otherwise into friendIds or noDisturbIds.
	 */
	private void updateIdSets(boolean isUser, boolean isAdd, List<Long> ids) {
		if (isUser && isAdd) {
			friendIds.removeAll(ids);
			blackIds.addAll(ids);
		} else if (isUser && !isAdd) {
			friendIds.addAll(ids);
			blackIds.removeAll(ids);
		} else if (!isUser && isAdd) {
			noDisturbIds.removeAll(ids);
			blockedGroupIds.addAll(ids);
		} else {
			noDisturbIds.addAll(ids);
			blockedGroupIds.removeAll(ids);
		}
	}

	static boolean isContactOperation(int operation) {
		// Range is 100 to 103 inclusive.
		return operation >= 100 && operation <= 103;
	}

	private static boolean isNotGroupOperation(int operation) {
		// Only 103 counts as a group operation; event types 1 and 2 use this to pick the user or
		// group sets.
		return 103 != operation;
	}

	@Override
	final void onSyncResult(String notificationId, List<SyncProtos.SyncEventItem> items, int errorCode,
							boolean isTimeout) {
		// On timeout no items are read; only the operation code is taken from notificationId, and
		// if it does not parse the previous code stays.
		if (isTimeout) {
			Logger.debug(tag, texts[7]);
			if (notificationId != null) {
				try {
					String opString = notificationId.split("")[1];
					operation = Integer.parseInt(opString);
				} catch (NumberFormatException e) {
					Logger.warn(tag, texts[2]);
				}
			}
		} else {
			this.errorCode = errorCode;
			// Keying by sort key orders the items and drops duplicates: a later item with the same
			// key replaces the earlier one.
			TreeMap<String, SyncProtos.SyncEventItem> sortedItems = new TreeMap<String, SyncProtos.SyncEventItem>();
			for (SyncProtos.SyncEventItem item : items) {
				sortedItems.put(item.getSortKey(), item);
			}
			for (SyncProtos.SyncEventItem item : sortedItems.values()) {
				Logger.debug(tag, texts[9] + item.getEventId() + texts[13]
						+ item.getFromUid() + texts[8] + item.getOperation() + texts[3] + item.getEventType() + texts[4]
						+ item.getExtra().toStringUtf8() + texts[6]
						+ item.getTargetList());
				List<Long> ids = item.getTargetList();
				operation = item.getOperation();
				switch (item.getEventType()) {
					case 1:
						updateIdSets(isNotGroupOperation(operation), true, ids);
						break;
					case 2:
						updateIdSets(isNotGroupOperation(operation), false, ids);
						break;
					case 5:
						updateIdSets(true, true, ids);
						for (long uid : ids) {
							mergeRemark(uid,
									JsonUtils.fromJson(item.getExtra().toStringUtf8(),
											Remark.class));
						}
						break;
					case 6:
						updateIdSets(true, false, ids);
						for (long userId : ids) {
							// Pending remarks for these users are dropped so saveSyncResult does
							// not write them.
							remarkMap.remove(userId);
						}
						break;
					case 7:
						updateIdSets(true, true, ids);
						// Only the first target id gets the remark.
						long userId = ids.get(0);
						mergeRemark(userId,
								JsonUtils.fromJson(item.getExtra().toStringUtf8(), Remark.class));
						break;
					case 31:
						updateIdSets(true, true, ids);
						break;
					case 32:
						updateIdSets(true, false, ids);
						break;
					case 33:
						updateIdSets(false, true, ids);
						break;
					case 34:
						updateIdSets(false, false, ids);
						break;
					case 35:
						// The global no-disturb value is written at once, apart from the fetch and
						// save done in doSync.
						DbUtil.setNoDisturbGlobal(1);
						break;
					case 36:
						DbUtil.setNoDisturbGlobal(0);
						break;
				}
			}
			Logger.debug(tag, texts[11] + errorCode
					+ texts[10] + operation + texts[0] + blackIds
					+ texts[12] + friendIds + texts[5]
					+ blockedGroupIds + texts[1] + noDisturbIds
					+ texts[14]);
		}
	}

	@Override
	final String fetchCommand() {
		return "sync_contacts";
	}

	@Override
	final SyncProtos.SyncEventItem parseItem(byte[] bytes) throws InvalidProtocolBufferException {
		return SyncProtos.SyncEventItem.parseFrom(bytes);
	}

	@Override
	final void doSync(final List<SyncProtos.SyncEventItem> all, boolean isTimeout, final BasicCallback callback) {
		if (isTimeout) {
			// On timeout, fetch the full list of the last operation from the server.
			Logger.debug(tag, texts[17] + operation);
			switch (operation) {
				case 100:
					new GetFriendListTask(null, false).execute();
					break;
				case 101:
					new GetBlackListTask(null, false).execute();
					break;
				case 102:
					new GetNoDisturbListTask(false).execute();
					break;
				case 103:
					new GetBlockedGroupsTask(null, false).execute();
					break;
				default:
					break;
			}
			// Success is reported right after the task starts, without waiting for it to finish.
			FeatureSwitch.invokeCallback(callback, 0, texts[18]);
		} else {
			// Ids from both user sets go into one request.
			final List<Long> targetIds = new ArrayList<Long>(blackIds);
			targetIds.addAll(friendIds);

			final List<Long> gids = new ArrayList<Long>(blockedGroupIds);
			gids.addAll(noDisturbIds);

			// Nothing to fetch (e.g. only the global no-disturb changed): the sync ends here.
			if (targetIds.isEmpty() && gids.isEmpty()) {
				FeatureSwitch.invokeCallback(callback, errorCode, texts[18]);
			}
			// Each part that is fetched ends one share (see endPart).
			final AtomicInteger parts = new AtomicInteger((targetIds.isEmpty() ? 0 : 1) + (gids.isEmpty() ? 0 : 1));

			if (!targetIds.isEmpty()) {
				UserKeys.requestUserKeys(targetIds, new UserKeys.ResultCallback() {
					@Override
					public void gotResult(int responseCode, String responseMessage, List<String> userKeys) {
						endPart(parts, responseCode, responseMessage, callback);
					}
				});
			}

			if (!gids.isEmpty()) {
				final Map<Long, GetGroupInfoListTaskMng.GroupEntity> blockedGroups =
						new LinkedHashMap<Long, GetGroupInfoListTaskMng.GroupEntity>();
				for (long gid : gids) {
					GetGroupInfoListTaskMng.GroupEntity entity = new GetGroupInfoListTaskMng.GroupEntity(gid, null);
					blockedGroups.put(gid, entity);
				}

				// Fetch info of the affected groups before updating them locally.
				GetGroupInfoListTask task = new GetGroupInfoListTask(DbUtil.getCurrentUserId(), blockedGroups,
						new GetGroupInfoListTask.GetGroupInfoInBatchCallback() {
							@Override
							public void gotResult(int responseCode, String responseMessage,
												  final Map<Long, GetGroupInfoListTaskMng.GroupEntity> groups) {
								endPart(parts, responseCode, responseMessage, callback);
							}
						}, false
				);
				task.execute();
			}
		}
		// Runs in both branches, before the asynchronous fetches above have completed.
		SyncStateManager.getInstance().saveSyncEvents(0L, all);
	}
}
