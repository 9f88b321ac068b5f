/*
 * Extends Request so that a timeout or a send failure also reaches a BasicCallback set with
 * setCallback. The request is ended and removed from the pending map first.
 */
package cn.jpush.im.android.protocol.request;

import cn.jpush.im.android.utils.FeatureSwitch;
import cn.jpush.im.api.BasicCallback;

/**
 * A request whose end is handed to the caller's callback.
 */
public abstract class CallbackRequest extends Request {

    BasicCallback callback;

    public CallbackRequest setCallback(BasicCallback callback) {
        this.callback = callback;
        return this;
    }

    void reportError(int code, String message) {
        // The request is ended with extra 0 before the caller hears of the error.
        reportResult(code, message, 0);
        FeatureSwitch.invokeCallback(callback, code, message);
    }

    @Override
    public void onTimeout() {
        reportError(ERROR_TIMEOUT, "request " + requestId + " timed out");
    }

    @Override
    public void onFailure(String message) {
        reportError(ERROR_SEND_FAILED, message);
    }
}
