package cn.jpush.im.android.helpers.contacts;

import android.util.Base64;

import cn.jpush.im.android.helpers.RequestHelper;
import cn.jpush.im.android.protocol.request.GeneralQuery;
import cn.jpush.im.android.protocol.request.Request;
import cn.jpush.im.android.tasks.ServiceReply;
import cn.jpush.im.android.utils.Logger;
import cn.jpush.im.api.BasicCallback;

import com.google.protobuf.InvalidProtocolBufferException;

import java.util.ArrayList;
import java.util.List;

/**
 * On a pushed notice, fetches what the service holds for this sync, then hands it to onSyncResult and
 * doSync; a fetch that gets no reply in time runs both with the timeout flag set.
 */
public abstract class BaseSyncHelper<T> {

    /** The query that fetches this sync's items. */
    abstract String fetchCommand();

    /**
     * bytes is one item after Base64 decoding. An unreadable item throws.
     */
    abstract T parseItem(byte[] bytes) throws InvalidProtocolBufferException;

    abstract void onSyncResult(String noticeId, List<T> items, int code, boolean isTimeout);

    abstract void doSync(List<T> items, boolean isTimeout, BasicCallback callback);

    /**
     * callback may be null; it is only passed on to doSync.
     */
    public void sync(final String noticeId, final BasicCallback callback) {
        RequestHelper.send(new GeneralQuery(fetchCommand(), new GeneralQuery.Result() {
            @Override
            public void onResult(int code, String message, String content) {
                // The flag is set only for the timeout code. Other errors run both steps with an
                // empty list and the flag clear.
                boolean isTimeout = code == Request.ERROR_TIMEOUT;
                List<T> items = new ArrayList<T>();
                if (code == 0) {
                    try {
                        // An unreadable item ends the loop. Items parsed before it are kept, the
                        // rest are lost, and the sync goes on with those.
                        for (String item : ServiceReply.parse(content).items) {
                            items.add(parseItem(Base64.decode(item, Base64.NO_WRAP)));
                        }
                    } catch (InvalidProtocolBufferException e) {
                        Logger.warn("BaseSyncHelper", "unreadable sync item: " + e.getMessage());
                    }
                }
                // onSyncResult always runs before doSync, with the same list.
                onSyncResult(noticeId, items, code, isTimeout);
                doSync(items, isTimeout, callback);
            }
        }).with("id", noticeId));
    }
}
