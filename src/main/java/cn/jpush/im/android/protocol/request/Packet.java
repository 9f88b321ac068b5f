/*
 * Packet holds one protocol message in memory: a head (type, version, flags, uid, optional UTF-8
 * content) and a body carrying a response header and one typed protobuf payload. Outgoing packets
 * come from the four-argument constructor and are serialized by toProto, which picks the body
 * setter by type. Incoming bytes go through the byte-array constructor, which parses a
 * ProtocolPacket and picks the body getter by the same type number. The type number is the only
 * link between a payload's class and its body field, so both switches must agree for a type to
 * pass through both ways. STRINGS is filled once in the static initializer and used only for log
 * and toString text.
 */
package cn.jpush.im.android.protocol.request;

import cn.jpush.im.android.core.protocol.ChatRoomProtos;
import cn.jpush.im.android.core.protocol.auth.GeneralRequest;
import cn.jpush.im.android.core.protocol.auth.Login;
import cn.jpush.im.android.core.protocol.auth.Session;
import cn.jpush.im.android.core.protocol.client.ClientBindOrChgPhoneReq;
import cn.jpush.im.android.core.protocol.client.ClientForwardReq;
import cn.jpush.im.android.core.protocol.client.ClientNextMsg;
import cn.jpush.im.android.core.protocol.client.ClientPacketNack;
import cn.jpush.im.android.core.protocol.client.ClientResetPwdReq;
import cn.jpush.im.android.core.protocol.client.DeviceFuncSwitch;
import cn.jpush.im.android.core.protocol.client.FileSession;
import cn.jpush.im.android.core.protocol.client.GroupUsersSet;
import cn.jpush.im.android.core.protocol.client.GroupUsersView;
import cn.jpush.im.android.core.protocol.client.Misc;
import cn.jpush.im.android.core.protocol.client.ReplySub;
import cn.jpush.im.android.core.protocol.client.ReqCmd;
import cn.jpush.im.android.core.protocol.client.ReqExportUnreadMsg;
import cn.jpush.im.android.core.protocol.client.ReqSub;
import cn.jpush.im.android.core.protocol.client.ReqSystemMsg;
import cn.jpush.im.android.core.protocol.packet.PacketBody;
import cn.jpush.im.android.core.protocol.packet.PacketHead;
import cn.jpush.im.android.core.protocol.packet.ProtocolPacket;
import cn.jpush.im.android.core.protocol.packet.ResponseHeader;
import cn.jpush.im.android.core.protocol.presence.Presence;
import cn.jpush.im.android.core.protocol.presence.PresenceView;
import cn.jpush.im.android.core.protocol.presence.ReqRelationshipList;
import cn.jpush.im.android.core.protocol.presence.ReqRelationshipSync;
import cn.jpush.im.android.core.protocol.presence.UnpresenceView;
import cn.jpush.im.android.core.protocol.server.EnterOrReleaseSingleRoom;
import cn.jpush.im.android.core.protocol.server.MsgServerIdCleaned;
import cn.jpush.im.android.core.protocol.server.ReqMsgd;
import cn.jpush.im.android.core.protocol.user.GetMsgServerIds;
import cn.jpush.im.android.core.protocol.user.GroupUsersGet;
import cn.jpush.im.android.core.protocol.user.ReqOfflineMsgController;
import cn.jpush.im.android.core.protocol.user.UserInfoGet;
import cn.jpush.im.android.core.protocol.user.UserInfoView;
import cn.jpush.im.android.core.protocol.user.UserStatGet;
import cn.jpush.im.android.core.protocol.user.UserStatView;
import cn.jpush.im.android.utils.Logger;

import com.google.protobuf.ByteString;
import com.google.protobuf.InvalidProtocolBufferException;

public final class Packet {

	/**
	 * Fixed text for log tags, log messages and toString labels; every use reads it by index, so
	 * the slot order matters.
	 */
	private static final String[] STRINGS;

	String errorMessage;
	/**
	 * Sent as-is in every head built by toProto; nothing in this class changes it from 1.
	 */
	int flags = 1;
	/**
	 * -1 means no error; toString shows errorCode and errorMessage only when errorCode is zero or
	 * more.
	 */
	int errorCode = -1;
	/**
	 * Selects the body field that carries the payload, both when parsing and when serializing.
	 */
	int type;
	int version;
	long uid;
	String content;
	/**
	 * The protobuf message class matched to type, or null when parsing met a type with no case.
	 */
	Object payload;
	/**
	 * Set only by the byte-array constructor; toProto copies it into the body when it is non-null.
	 */
	ResponseHeader header;

	// Decodes the string table.
	static {
		// Each pass of the outer loop XORs one encoded string character by character, interns the
		// result and stores it at index. step then picks the next slot: default fills slot 0,
		// steps 0 to 8 fill slots 1 to 9, and step 9 fills slot 10 and publishes the array to
		// STRINGS.
		String[] strings = new String[11];
		int index = 0;
		String encoded = "";
		int step = -1;
		decode: while (true) {
			char[] chars = encoded.toCharArray();
			int length = chars.length;
			int pos = 0;
			int skip;
			// A one-character string starts straight in the XOR pass; any other length starts at
			// the length check, so an empty string is stored without entering the XOR pass.
			if (length == 1) {
				skip = 0;
			} else {
				skip = 1;
			}
			while (true) {
				if (skip == 0) {
					int keyPos = pos;
					char[] buffer = chars;
					while (true) {
						char ch = buffer[pos];
						int key;
						// The key cycles with position modulo 5, so characters 0 and 5 both use 47
						// and characters 1 and 6 both use 66.
						switch (keyPos % 5) {
						case 0:
							key = 47;
							break;
						case 1:
							key = 66;
							break;
						case 2:
							key = 120;
							break;
						case 3:
							key = 103;
							break;
						default:
							key = 92;
							break;
						}
						buffer[pos] = (char) (key ^ ch);
						pos = keyPos + 1;
						// For a non-empty string one character is handled per pass, then control
						// returns to the length check.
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
				// Once pos reaches length, every character has had its key applied and the string
				// is complete.
				if (length <= pos) {
					String decoded = new String(chars).intern();
					switch (step) {
					case 0:
						strings[index] = decoded;
						index = 2;
						encoded = "";
						step = 1;
						continue decode;
					case 1:
						strings[index] = decoded;
						index = 3;
						encoded = "";
						step = 2;
						continue decode;
					case 2:
						strings[index] = decoded;
						index = 4;
						encoded = "";
						step = 3;
						continue decode;
					case 3:
						strings[index] = decoded;
						index = 5;
						encoded = "";
						step = 4;
						continue decode;
					case 4:
						strings[index] = decoded;
						index = 6;
						encoded = "";
						step = 5;
						continue decode;
					case 5:
						strings[index] = decoded;
						index = 7;
						encoded = "";
						step = 6;
						continue decode;
					case 6:
						strings[index] = decoded;
						index = 8;
						encoded = "";
						step = 7;
						continue decode;
					case 7:
						strings[index] = decoded;
						index = 9;
						encoded = "";
						step = 8;
						continue decode;
					case 8:
						strings[index] = decoded;
						index = 10;
						encoded = "";
						step = 9;
						continue decode;
					case 9:
						strings[index] = decoded;
						STRINGS = strings;
						break decode;
					default:
						strings[index] = decoded;
						index = 1;
						encoded = "";
						step = 0;
						continue decode;
					}
				}
				skip = 0;
			}
		}
	}
	
	/**
	 * Builds an outgoing packet. version is fixed at 1 and header stays null, so toProto sends a
	 * body with the payload only.
	 */
	public Packet(int type, long uid, String content, Object payload) {
		super();
		this.type = type;
		this.version = 1;
		this.uid = uid;
		this.content = content;
		this.payload = payload;
	}

	/**
	 * Parses wire bytes; throws InvalidProtocolBufferException when they are not a ProtocolPacket.
	 * header is always copied from the body and content is decoded as UTF-8. For example, type 36
	 * takes the body's ClientNextMsg as payload.
	 */
	public Packet(byte[] bytes) throws InvalidProtocolBufferException {
		
		super();
		ProtocolPacket protocol = ProtocolPacket.parseFrom(bytes);
		PacketHead head = protocol.getHead();
		PacketBody body = protocol.getBody();
		type = head.getType();
		version = head.getVersion();
		uid = head.getUid();
		if (head.getContent() != null) {
			content = head.getContent().toStringUtf8();
		}
		header = body.getHeader();
		switch (type) {
		case 1:
			payload = body.getLogin();
			break;
		case 2:
			payload = body.getSession();
			break;
		case 3:
			payload = body.getFileSession();
			break;
		case 4:
			payload = body.getMisc();
			break;
		case 5:
			payload = body.getPresence();
			break;
		case 6:
			payload = body.getPresenceView();
			break;
		case 7:
			payload = body.getUnpresenceView();
			break;
		case 8:
			payload = body.getUserInfoGet();
			break;
		case 9:
			payload = body.getUserInfoView();
			break;
		case 10:
			payload = body.getUserStatGet();
			break;
		case 11:
			payload = body.getUserStatView();
			break;
		case 12:
			payload = body.getGroupUsersGet();
			break;
		case 13:
			payload = body.getGroupUsersView();
			break;
		case 14:
			payload = body.getGroupUsersSet();
			break;
		case 15:
			payload = body.getReqSub();
			break;
		case 16:
			payload = body.getReplySub();
			break;
		case 18:
			payload = body.getReqRelationshipSync();
			break;
		case 19:
			payload = body.getReqRelationshipList();
			break;
		case 23:
			payload = body.getGeneralRequest();
			break;
		case 31:
			payload = body.getClientResetPwdReq();
			break;
		case 32:
			payload = body.getClientBindOrChgPhoneReq();
			break;
		case 33:
			payload = body.getDeviceFuncSwitch();
			break;
		case 34:
			payload = body.getReqExportUnreadMsg();
			break;
		case 35:
			payload = body.getReqSystemMsg();
			break;
		case 36:
			payload = body.getClientNextMsg();
			break;
		case 37:
			payload = body.getClientPacketNack();
			break;
		case 38:
			payload = body.getClientForwardReq();
			break;
		case 39:
			payload = body.getReqMsgd();
			break;
		case 40:
			payload = body.getMsgServerIdCleaned();
			break;
		case 41:
			payload = body.getEnterOrReleaseSingleRoom();
			break;
		case 42:
			payload = body.getGetMsgServerIds();
            break;
        case 43:
            payload = body.getReqOfflineMsgController();
            break;
        case 55:
            payload = body.getReqCmd();
            break;
        case 60:
            payload = body.getReqSetUserNoticeReq();
            break;
        case 61:
            payload = body.getEnterOrReleaseChatRoom();
            break;
        case 62:
            payload = body.getUpdateOfflineMsgPriority();
            break;
        // A type with no case, such as 17 or 20, is logged with the type number appended and
        // leaves payload null, so callers must handle a null payload.
        default:
			Logger.warn(STRINGS[0], STRINGS[10] + type);
			payload = null;
		}
	}

	/**
	 * Returns this so content can be set in a chain before toProto.
	 */
	public final Packet withContent(String content) {
		this.content = content;
		return this;
	}

	/**
	 * Builds the wire form from the current fields. The head always carries type, version, flags
	 * and uid. The body gets header when it is non-null, and gets payload, in the field matching
	 * type, when payload is non-null. A payload whose class does not match its type's cast throws
	 * ClassCastException.
	 */
	public final ProtocolPacket toProto() {
		PacketHead.Builder head = PacketHead.newBuilder()
				.setType(type)
				.setVersion(version)
				.setFlags(flags)
				.setUid(uid);
		// Null, empty or whitespace-only content is left out of the head. For example, "  " trims
		// to "" and is skipped, while " a " is sent untrimmed, spaces included.
		if (content != null && !"".equalsIgnoreCase(content.trim())) {
			head.setContent(ByteString.copyFromUtf8(content));
		}
		ProtocolPacket.Builder packetBuilder = ProtocolPacket.newBuilder().setHead(head.build());
		PacketBody.Builder body = PacketBody.newBuilder();
		if (header != null) {
			body.setHeader(header);
		}
		if (payload != null) {
			switch (type) {
			case 1:
				body.setLogin((Login) payload);
				break;
			case 2:
				body.setSession((Session) payload);
				break;
			case 3:
				body.setFileSession((FileSession) payload);
				break;
			case 4:
				body.setMisc((Misc) payload);
				break;
			case 5:
				body.setPresence((Presence) payload);
				break;
			case 6:
				body.setPresenceView((PresenceView) payload);
				break;
			case 7:
				body.setUnpresenceView((UnpresenceView) payload);
				break;
			case 8:
				body.setUserInfoGet((UserInfoGet) payload);
				break;
			case 9:
				body.setUserInfoView((UserInfoView) payload);
				break;
			case 10:
				body.setUserStatGet((UserStatGet) payload);
				break;
			case 11:
				body.setUserStatView((UserStatView) payload);
				break;
			case 12:
				body.setGroupUsersGet((GroupUsersGet) payload);
				break;
			case 13:
				body.setGroupUsersView((GroupUsersView) payload);
				break;
			case 14:
				body.setGroupUsersSet((GroupUsersSet) payload);
				break;
			case 15:
				body.setReqSub((ReqSub) payload);
				break;
			case 16:
				body.setReplySub((ReplySub) payload);
				break;
			case 18:
				body.setReqRelationshipSync((ReqRelationshipSync) payload);
				break;
			case 19:
				body.setReqRelationshipList((ReqRelationshipList) payload);
				break;
			case 23:
				body.setGeneralRequest((GeneralRequest) payload);
				break;
			case 31:
				body.setClientResetPwdReq((ClientResetPwdReq) payload);
				break;
			case 32:
				body.setClientBindOrChgPhoneReq((ClientBindOrChgPhoneReq) payload);
				break;
			case 33:
				body.setDeviceFuncSwitch((DeviceFuncSwitch) payload);
				break;
			case 34:
				body.setReqExportUnreadMsg((ReqExportUnreadMsg) payload);
				break;
			case 35:
				body.setReqSystemMsg((ReqSystemMsg) payload);
				break;
			case 36:
				body.setClientNextMsg((ClientNextMsg) payload);
				break;
			case 37:
				body.setClientPacketNack((ClientPacketNack) payload);
				break;
			case 38:
				body.setClientForwardReq((ClientForwardReq) payload);
				break;
			case 39:
				body.setReqMsgd((ReqMsgd) payload);
				break;
			case 40:
				body.setMsgServerIdCleaned((MsgServerIdCleaned) payload);
				break;
			case 41:
				body.setEnterOrReleaseSingleRoom((EnterOrReleaseSingleRoom) payload);
				break;
			case 42:
				body.setGetMsgServerIds((GetMsgServerIds) payload);
                break;
            case 43:
                body.setReqOfflineMsgController((ReqOfflineMsgController) payload);
                break;
            case 55:
                body.setReqCmd((ReqCmd) payload);
                break;
            case 61:
                body.setEnterOrReleaseChatRoom((ChatRoomProtos.EnterOrReleaseChatRoom) payload);
                break;
			// A type without a case here is only logged; the body is still built, with the header
			// if any but no payload field.
			default:
				Logger.warn(STRINGS[0], STRINGS[1] + type + STRINGS[2]);
			}
		}
		packetBuilder.setBody(body.build());
		return packetBuilder.build();
	}

	/**
	 * The new object must be the class matched to type, or toProto fails at its cast.
	 */
	public final void setPayload(Object payload) {
		this.payload = payload;
	}

	public final int getType() {
		return type;
	}

	public final long getUid() {
		return uid;
	}

	/**
	 * Null for packets created with the four-argument constructor.
	 */
	public final ResponseHeader getHeader() {
		return header;
	}

	/**
	 * Null when parsing met an unlisted type or when none was set.
	 */
	public final Object getPayload() {
		return payload;
	}

	public final String getContent() {
		return content;
	}

	/**
	 * Content is appended even when null. The error code appears only when errorCode is 0 or more,
	 * and the message only if it is also non-null, so with the default -1 neither is shown.
	 * Payload text is added only for a non-null payload.
	 */
	@Override
	public final String toString() {
		return new StringBuilder(STRINGS[6])
				.append(type)
				.append(STRINGS[3])
				.append(version)
				.append(STRINGS[9])
				.append(uid)
				.append(STRINGS[4])
				.append(content)
				.append(errorCode >= 0 ? STRINGS[5] + errorCode : "")
				.append(errorCode >= 0 && errorMessage != null ? STRINGS[8]
						+ errorMessage
						: "")
				.append(payload == null ? "" : STRINGS[7] + payload.toString())
				.toString();
	}
}
