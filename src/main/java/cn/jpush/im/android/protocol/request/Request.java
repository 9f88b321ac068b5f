package cn.jpush.im.android.protocol.request;

import cn.jpush.im.android.helpers.RequestHelper;
import cn.jpush.im.android.utils.JsonUtils;
import cn.jpush.im.android.utils.Logger;

/**
 * A request to the IM service: built into a packet, sent by RequestHelper, answered by a packet.
 */
public abstract class Request {

    /** No reply came in time. */
    public static final int ERROR_TIMEOUT = 871201;
    /** The request could not be sent. */
    public static final int ERROR_SEND_FAILED = 871300;

    /**
     * Set by each subclass's constructor. encode sends userId; the log line uses command and
     * requestId.
     */
    int command;
    long requestId;
    long userId;

    abstract Packet buildPacket(long userId, String content);

    public abstract void onResponse(Packet packet);

    public long getRequestId() {
        return requestId;
    }

    /** The bytes that travel: the packet built with the sender's uid and this request's JSON. */
    public final byte[] encode() {
        // The content is this object's JSON, so the subclass's fields decide what is asked.
        return buildPacket(userId, JsonUtils.toJson(this)).toProto().toByteArray();
    }

    /**
     * An override must still end up in reportResult, or the request stays in the pending table.
     */
    public void onTimeout() {
        reportResult(ERROR_TIMEOUT, "request " + requestId + " timed out", 0);
    }

    public void onFailure(String message) {
        reportResult(ERROR_SEND_FAILED, message, 0);
    }

    /** Ends the request with its result. */
    void reportResult(int code, String message, int extra) {
        // extra is not used here.
        Logger.debug("Request", "request " + requestId + " (command " + command + ") ended: " + code + " " + message);
        RequestHelper.pendingRequests.remove(requestId);
    }
}
