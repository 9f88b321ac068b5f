/*
 * Login request: it holds username, nickname and avatar URL and turns them into a type-1 Login
 * packet. On a reply it hands the packet to UserProfileCallable, which bolts Task runs on a
 * background thread. Timeouts and send failures are reported through reportError with
 * ERROR_TIMEOUT and ERROR_SEND_FAILED.
 */
package cn.jpush.im.android.protocol.request;

import cn.jpush.im.android.core.protocol.auth.Login;
import cn.jpush.im.android.utils.Logger;

import bolts.Task;

import com.google.gson.annotations.Expose;
import com.google.protobuf.ByteString;

public final class UserProfilePacket extends CallbackRequest {

	/**
	 * Slot 0 is the timeout message; slots 2 and 1 are the log tag and message written when a
	 * reply arrives.
	 */
	private static final String[] STRINGS;
    
	@Expose
	String username;
	@Expose
	String nickname;
	/**
	 * Set to 1 by the constructor and sent as the Login type.
	 */
	@Expose
	int type;
	@Expose
	String avatarUrl;

	// Decodes the string table.
	static {
		// Fills three slots: default fills slot 0, step 0 fills slot 1, and step 1 fills slot 2
		// and publishes the table.
		String[] current = new String[3];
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
							key = 11;
							break;
						case 1:
							key = 14;
							break;
						case 2:
							key = 118;
							break;
						case 3:
							key = 2;
							break;
						default:
							key = 60;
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

	/**
	 * msgId becomes requestId, the key removed from RequestHelper.pendingRequests once the reply
	 * has been handled.
	 */
	public UserProfilePacket(String username, String nickname, String avatarUrl, long msgId) {
		super();
		// command 1 matches the packet type that buildPacket builds.
		command = 1;
        requestId = msgId;
		this.username = username;
		this.nickname = nickname;
		this.type = 1;
		this.avatarUrl = avatarUrl;
	}

    @Override
    final Packet buildPacket(long userId, String content) {
		// Each null field is left out of the Login message rather than sent empty; each non-null
		// string is encoded as UTF-8 bytes.
		Login.Builder builder = Login.newBuilder().setType(type);
		if (this.username != null) {
			builder.setUsername(ByteString.copyFromUtf8(this.username));
		}
		if (this.nickname != null) {
			builder.setNickname(ByteString.copyFromUtf8(this.nickname));
		}
 		if(this.avatarUrl != null){
			builder.setAvatarUrl(ByteString.copyFromUtf8(this.avatarUrl));
		}
		return new Packet(1, userId,
				content, builder.build());
	}

	@Override
	public final void onTimeout() {
		reportError(ERROR_TIMEOUT, STRINGS[0]);
	}

	@Override
	public final void onResponse(Packet packet) {
        Logger.info(STRINGS[2], STRINGS[1]);
		// Reply handling leaves the calling thread; the callback fires later from
		// UserProfileCallable or UserProfileListener.
		Task.callInBackground(new UserProfileCallable(this, packet));
	}

	@Override
	public final void onFailure(String message) {
		reportError(ERROR_SEND_FAILED, message);
	}
}
