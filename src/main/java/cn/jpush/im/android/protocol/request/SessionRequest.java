/*
 * Sends an empty ClientNextMsg as a type-36 packet and passes the reply header's code and message
 * to reportResult.
 */
package cn.jpush.im.android.protocol.request;

import cn.jpush.im.android.core.protocol.client.ClientNextMsg;

public final class SessionRequest extends Request {

	/**
	 * command 36 matches the packet type that buildPacket builds.
	 */
	public SessionRequest(long requestId, long userId) {
		command = 36;
		this.requestId = requestId;
		this.userId = userId;
	}
	
	/* (non-Javadoc)
	 * @see Request#buildPacket(long, String)
	 */
	@Override
	final Packet buildPacket(long userId, String content) {
		ClientNextMsg nextMsg = ClientNextMsg.newBuilder().build();
		return new Packet(36, userId, content, nextMsg);
	}

	/* (non-Javadoc)
	 * @see Request#onResponse(Packet)
	 */
	@Override
	public final void onResponse(Packet packet) {
		// Reads header, which only parsed packets set; a packet from the four-argument constructor
		// would throw NullPointerException here.
		int status = packet.header.getCode();
		String message = packet.header.getMessage().toStringUtf8();
		reportResult(status, message, 0);
	}
}
