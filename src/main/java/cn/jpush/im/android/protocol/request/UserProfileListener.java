/*
 * Completes a successful login once user storage has been set up. It stores the user id, username,
 * nickname and SDK version through DbUtil, signals login success, and starts tasks that fetch user
 * info, the black list, the no-disturb list, blocked groups and the friend list. If no mode has
 * been stored yet, it derives one from the legacy value. It then passes the saved code and message
 * to the request's callback and removes the request from the pending requests. UserProfileCallable
 * creates it only after a zero reply code.
 */
package cn.jpush.im.android.protocol.request;

import cn.jpush.im.android.DbUtil;
import cn.jpush.im.android.api.JMessageClient;
import cn.jpush.im.android.helpers.RequestHelper;
import cn.jpush.im.android.storage.user.UserStorage;
import cn.jpush.im.android.tasks.GetBlackListTask;
import cn.jpush.im.android.tasks.GetBlockedGroupsTask;
import cn.jpush.im.android.tasks.GetFriendListTask;
import cn.jpush.im.android.tasks.GetNoDisturbListTask;
import cn.jpush.im.android.tasks.GetUserInfoTask;
import cn.jpush.im.android.utils.FeatureSwitch;
import cn.jpush.im.android.utils.Logger;

final class UserProfileListener implements UserStorage.Callback {
	private static final String[] STRINGS;
	final UserProfileCallable callable;
	/**
	 * uid, code and message are captured from the reply so onFinished can use them when storage
	 * reports back.
	 */
	final long uid;
	final int code;
	final String message;

	// Decodes the string table.
	static {
		// Fills four slots: default fills slot 0, steps 0 and 1 fill slots 1 and 2, and step 2
		// fills slot 3 and publishes the table.
		String[] current = new String[4];
		String encoded = "";
		int step = -1;
		String[] table = current;
		int index = 0;
		decode: while (true) {
			char[] chars = encoded.toCharArray();
			int length = chars.length;
			int pos;
			int skip;
			if (length == 1) {
				pos = 0;
				skip = 0;
			} else {
				pos = 0;
				skip = 1;
			}
			while (true) {
				if (skip == 0) {
					int keyPos = pos;
					char[] buffer = chars;
					while (true) {
						char ch = buffer[pos];
						int key;
						switch (keyPos % 5) {
						case 0:
							key = 85;
							break;
						case 1:
							key = 87;
							break;
						case 2:
							key = 105;
							break;
						case 3:
							key = 76;
							break;
						default:
							key = 82;
							break;
						}
						buffer[pos] = (char) (key ^ ch);
						pos = keyPos + 1;
						if (length != 0) {
							break;
						}
						buffer = chars;
						keyPos = pos;
						pos = length;
					}
					skip = 1;
					continue;
				}
				if (length <= pos) {
					String decoded = new String(chars).intern();
					switch (step) {
					case 0:
						current[index] = decoded;
						encoded = "";
						index = 2;
						current = table;
						step = 1;
						continue decode;
					case 1:
						current[index] = decoded;
						index = 3;
						current = table;
						encoded = "";
						step = 2;
						continue decode;
					case 2:
						current[index] = decoded;
						STRINGS = table;
						break decode;
					default:
						current[index] = decoded;
						encoded = "";
						index = 1;
						current = table;
						step = 0;
						continue decode;
					}
				}
				skip = 0;
			}
		}
	}

	UserProfileListener(UserProfileCallable callable,
			long uid, int code, String message) {
		this.callable = callable;
		this.uid = uid;
		this.code = code;
		this.message = message;
	}

    @Override
    public final void onFinished() {
		// Log tag is slot 3; the message joins slots 2, 1 and 0 with username, nickname and uid
		// between them.
		Logger.info(STRINGS[3],
				STRINGS[2] + callable.profilePacket.username
						+ STRINGS[1] + callable.profilePacket.nickname
						+ STRINGS[0] + uid);
		// User id, names and SDK version are written before login success is signalled and before
		// any fetch task is started.
		DbUtil.setCurrentUserId(uid);
		DbUtil.setUsername(callable.profilePacket.username);
		DbUtil.setNickname(callable.profilePacket.nickname);
		DbUtil.setSdkVersion(
				JMessageClient
						.getSdkVersionString());
		RequestHelper.onLoginSuccess();
		new GetUserInfoTask(uid, null, true,
				false).execute();
		new GetBlackListTask(null, false).execute();
		new GetNoDisturbListTask(
                new NoDisturbListCallback(), false).execute();
		new GetBlockedGroupsTask(null, false).execute();
		new GetFriendListTask(null, false).execute();
        // Runs only when no mode is stored yet. Legacy 0 maps to Integer.MIN_VALUE, 4 to 0, 3 to 5
        // and 2 to 6; an UNSET legacy value or any other value keeps Integer.MAX_VALUE. For
        // example, legacy 3 stores 5.
        if (DbUtil.getStoredMode() == DbUtil.UNSET) {
			int legacyMode = DbUtil.getLegacyMode();
			int mode = Integer.MAX_VALUE;
			if (DbUtil.UNSET != legacyMode) {
				switch (legacyMode) {
				case 0:
					mode = Integer.MIN_VALUE;
					break;
				// The position of default does not matter; a value without its own case, such as
				// 1, keeps Integer.MAX_VALUE.
				default:
					break;
				case 4:
					mode = 0;
					break;
				case 3:
					mode = 5;
					break;
				case 2:
					mode = 6;
					break;
				}
			}
			DbUtil.setStoredMode(mode);
		}
		// The caller's callback runs only after the user data, login state and stored mode are all
		// set.
		FeatureSwitch.invokeCallback(callable.profilePacket.callback,
				code, message);
		RequestHelper
				.pendingRequests.remove(callable.profilePacket.requestId);
	}
}
