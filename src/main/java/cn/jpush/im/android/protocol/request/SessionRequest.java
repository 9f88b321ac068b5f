package cn.jpush.im.android.protocol.request;

import cn.jpush.im.android.core.protocol.client.ClientNextMsg;

public final class SessionRequest extends Request {

	public SessionRequest(long requestId, long userId) {
		command = 36;
		this.requestId = requestId;
		this.userId = userId;
	}
	
	/* (non-Javadoc)
	 * @see cn.jpush.im.android.core.protocol.command.request.Request#buildPacket(long, java.lang.String)
	 */
	@Override
	final Packet buildPacket(long l, String s) {
		ClientNextMsg nextMsg = ClientNextMsg.newBuilder().build();
		final Packet packet = new Packet(36, l, s, nextMsg);
		return packet;
	}

	/* (non-Javadoc)
	 * @see cn.jpush.im.android.core.protocol.command.request.Request#onResponse(cn.jpush.im.android.protocol.request.Packet)
	 */
	@Override
	public final void onResponse(Packet packet) {
		int status = packet.header.getCode();
		String message = packet.header.getMessage().toStringUtf8();
		reportResult(status, message, 0);
	}
}
