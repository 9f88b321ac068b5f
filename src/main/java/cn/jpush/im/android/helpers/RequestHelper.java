package cn.jpush.im.android.helpers;

import cn.jiguang.api.JCoreInterface;
import cn.jpush.im.android.DbUtil;
import cn.jpush.im.android.helpers.contacts.ContactSyncHelper;
import cn.jpush.im.android.helpers.contacts.EventSyncHelper;
import cn.jpush.im.android.protocol.request.Packet;
import cn.jpush.im.android.protocol.request.Request;
import cn.jpush.im.android.protocol.request.SessionRequest;
import cn.jpush.im.android.utils.JsonUtils;
import cn.jpush.im.android.utils.Logger;

import com.google.protobuf.InvalidProtocolBufferException;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Sends requests through the push connection, waits for their replies, and hands the service's pushes to
 * the sync helpers.
 */
public final class RequestHelper {

    /**
     * Requests waiting for a reply, keyed by request id. Entries leave on timeout, a failed send,
     * an unreadable reply or reset.
     */
    public static final Map<Long, Request> pendingRequests = new ConcurrentHashMap<Long, Request>();
    /** How long a request waits for its reply. */
    public static volatile long timeoutMillis = 10000L;

    private static final String TAG = "RequestHelper";
    /**
     * Ids start at 1 and grow by one per call; reset does not rewind them.
     */
    private static final AtomicLong lastRequestId = new AtomicLong();
    private static final Map<Long, ScheduledFuture<?>> timeouts = new ConcurrentHashMap<Long, ScheduledFuture<?>>();
    /**
     * One thread runs every timeout, so onTimeout calls never overlap.
     */
    private static final ScheduledExecutorService timer = Executors.newSingleThreadScheduledExecutor();
    /**
     * Replaced on reset, so a new session starts with a fresh helper.
     */
    private static volatile EventSyncHelper eventSyncHelper = new EventSyncHelper();

    private static final JCoreInterface.Receiver RECEIVER = new JCoreInterface.Receiver() {
        @Override
        public void onReply(long requestId, byte[] data) {
            RequestHelper.onReply(requestId, data);
        }

        @Override
        public void onPush(byte[] data) {
            RequestHelper.onPush(data);
        }
    };

    /** A pushed notice: which sync to run, and the notice's id. */
    static final class Notice {
        /**
         * Only fields marked Expose are read from the pushed JSON.
         */
        @com.google.gson.annotations.Expose
        String sync;
        @com.google.gson.annotations.Expose
        String id;
    }

    private RequestHelper() {
    }

    /** Takes the replies and pushes of the push connection. */
    public static void init() {
        JCoreInterface.setReceiver(RECEIVER);
    }

    public static long nextRequestId() {
        return lastRequestId.incrementAndGet();
    }

    /** Sends the request; no reply in time ends it with onTimeout, a failed send with onFailure. */
    public static void send(final Request request) {
        final long id = request.getRequestId();
        // The request is registered and its timeout scheduled before sending, so an immediate
        // reply finds it pending. The wait is timeoutMillis as read now.
        pendingRequests.put(id, request);
        timeouts.put(id, timer.schedule(new Runnable() {
            @Override
            public void run() {
                timeouts.remove(id);
                // onTimeout runs only while the request is still pending, so never after a send or
                // parse failure removed it.
                if (pendingRequests.remove(id) != null) {
                    Logger.warn(TAG, "no reply to request " + id);
                    request.onTimeout();
                }
            }
        }, timeoutMillis, TimeUnit.MILLISECONDS));
        // A non-null result is the reason the send failed.
        String failure = JCoreInterface.sendData(id, request.encode());
        if (failure != null) {
            cancelTimeout(id);
            pendingRequests.remove(id);
            request.onFailure(failure);
        }
    }

    private static void cancelTimeout(long id) {
        ScheduledFuture<?> timeout = timeouts.remove(id);
        if (timeout != null) {
            // false lets a timeout already running finish.
            timeout.cancel(false);
        }
    }

    /**
     * A reply for an unknown or ended request is logged and dropped. The timeout is cancelled
     * before the response is handled.
     */
    static void onReply(long requestId, byte[] data) {
        Request request = pendingRequests.get(requestId);
        if (request == null) {
            Logger.warn(TAG, "a reply to no pending request: " + requestId);
            return;
        }
        cancelTimeout(requestId);
        try {
            request.onResponse(new Packet(data));
        } catch (InvalidProtocolBufferException e) {
            pendingRequests.remove(requestId);
            request.onFailure("unreadable reply: " + e.getMessage());
        }
    }

    /**
     * Pushes are ignored when no notice can be read or no user is logged in (current user id 0).
     */
    static void onPush(byte[] data) {
        try {
            Notice notice = JsonUtils.fromJson(new Packet(data).getContent(), Notice.class);
            if (notice == null || DbUtil.getCurrentUserId() == 0L) {
                return;
            }
            if ("contact".equals(notice.sync)) {
                // a helper serves one notice: its id sets are never cleared
                new ContactSyncHelper().sync(notice.id, null);
            } else {
                // Every other notice goes to the shared event helper, which lives until reset.
                eventSyncHelper.sync(notice.id, null);
            }
        } catch (InvalidProtocolBufferException e) {
            Logger.warn(TAG, "unreadable push: " + e.getMessage());
        }
    }

    /** After login: the session request, whose reply hands over what the service holds for the user. */
    public static void onLoginSuccess() {
        send(new SessionRequest(nextRequestId(), DbUtil.getCurrentUserId()));
    }

    /** Drops the pending requests and the sync helpers' state of the ended session. */
    static void reset() {
        // Timeouts are cancelled before the map is cleared, since their ids are taken from it.
        // Dropped requests get no callback.
        for (Long id : pendingRequests.keySet()) {
            cancelTimeout(id);
        }
        pendingRequests.clear();
        eventSyncHelper = new EventSyncHelper();
    }
}
