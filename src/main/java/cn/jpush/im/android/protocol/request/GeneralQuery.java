/*
 * Sends a command-23 GeneralRequest packet whose JSON content names a command in cmd and its
 * arguments in args. The reply's code, message and content are handed to a Result. A reply passes
 * the packet content; a timeout or send failure passes null content after Request has ended the
 * request.
 */
package cn.jpush.im.android.protocol.request;

import cn.jpush.im.android.DbUtil;
import cn.jpush.im.android.core.protocol.auth.GeneralRequest;
import cn.jpush.im.android.helpers.RequestHelper;

import com.google.gson.annotations.Expose;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A query with no packet type of its own (users, groups, lists, retract, sync fetches): a GeneralRequest
 * packet whose JSON content says what is asked; the reply's content carries the answer as JSON.
 */
public final class GeneralQuery extends Request {

    public interface Result {
        void onResult(int code, String message, String content);
    }

    @Expose
    final String cmd;
    @Expose
    final Map<String, Object> args = new LinkedHashMap<String, Object>();
    private final Result result;

    public GeneralQuery(String cmd, Result result) {
        command = 23;
        requestId = RequestHelper.nextRequestId();
        userId = DbUtil.getCurrentUserId();
        this.cmd = cmd;
        this.result = result;
    }

    public GeneralQuery with(String name, Object value) {
        args.put(name, value);
        return this;
    }

    @Override
    Packet buildPacket(long userId, String content) {
        return new Packet(23, userId, content, GeneralRequest.getDefaultInstance());
    }

    @Override
    public void onResponse(Packet packet) {
        // A reply without a header counts as success, with code 0 and an empty message.
        int code = packet.header == null ? 0 : packet.header.getCode();
        String message = packet.header == null ? "" : packet.header.getMessage().toStringUtf8();
        // The Result runs before reportResult ends the request and removes it from the pending
        // map.
        result.onResult(code, message, packet.getContent());
        reportResult(code, message, 0);
    }

    @Override
    public void onTimeout() {
        super.onTimeout();
        // Content is null here and ERROR_TIMEOUT is non-zero, so a Result that parses only on code
        // 0 never sees the null.
        result.onResult(ERROR_TIMEOUT, "request " + requestId + " timed out", null);
    }

    @Override
    public void onFailure(String message) {
        super.onFailure(message);
        result.onResult(ERROR_SEND_FAILED, message, null);
    }
}
