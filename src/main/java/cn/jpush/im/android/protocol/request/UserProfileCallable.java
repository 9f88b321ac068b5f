/*
 * Handles the reply to a login request off the calling thread. A zero code in the reply header
 * starts user storage setup for the reply's uid, and the rest of the login work continues in
 * UserProfileListener once storage reports back. Any other code is logged, passed to the request's
 * callback, and the request is then removed from RequestHelper.pendingRequests.
 */
package cn.jpush.im.android.protocol.request;

import cn.jpush.im.android.helpers.RequestHelper;
import cn.jpush.im.android.storage.user.UserStorage;
import cn.jpush.im.android.utils.FeatureSwitch;
import cn.jpush.im.android.utils.Logger;

import java.util.concurrent.Callable;

final class UserProfileCallable implements Callable {
	private static final String[] STRINGS;
	/**
	 * The login request; supplies callback and requestId.
	 */
	final UserProfilePacket profilePacket;
	/**
	 * The parsed reply; its header must be non-null.
	 */
	final Packet packet;

	// Decodes the string table.
	static {
		// Same table-filling loop as Packet with a different key cycle: default fills slot 0, and
		// step 0 fills slot 1 and publishes the table.
		String[] current = new String[2];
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
							key = 24;
							break;
						case 1:
							key = 68;
							break;
						case 2:
							key = 123;
							break;
						case 3:
							key = 29;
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

	UserProfileCallable(UserProfilePacket profilePacket, Packet packet) {
		this.profilePacket = profilePacket;
		this.packet = packet;
	}

	/* (non-Javadoc)
	 * @see java.util.concurrent.Callable#call()
	 */
	@Override
	public final Object call() throws Exception {
		int code = packet.header.getCode();
		String message = packet.header.getMessage().toStringUtf8();
		if (code == 0) {
			// uid is taken from the reply head, not from the request.
			final long uid = packet.uid;
			// The listener carries code and message so the caller's callback can be invoked with
			// them after storage setup finishes.
			UserStorage.init(uid, new UserProfileListener(this, uid, code, message));
			
		} else {
			// Log tag is slot 1; the message is slot 0 with the failing code appended.
			Logger.info(STRINGS[1], STRINGS[0] + code);
			FeatureSwitch.invokeCallback(profilePacket.callback, code, message);
			// The request is dropped from the pending requests only after its callback has run.
			RequestHelper.pendingRequests.remove(profilePacket.requestId);
		}
		return null;
	}
}
