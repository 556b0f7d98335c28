/*
 * Turns the HTTP reply to a data post into a StrategyManager.Callback outcome. Success carries a
 * null payload; any other reply is logged and passed on as a failure with the HTTP code and error
 * message.
 */
package app.strategy;

import app.sdk.core.report.common.log.Logger;
import app.sdk.core.report.common.net.http.ResponseCallback;

public class DataPostCallback implements ResponseCallback {

    public final StrategyManager.Callback callback;

    /**
     * The StrategyManager argument is not kept. A null callback means outcomes are dropped, though
     * failures are still logged.
     */
    public DataPostCallback(StrategyManager strategyManager, StrategyManager.Callback callback) {
        this.callback = callback;
    }

    @Override
    public void onResponse(String body, int code, Throwable error) {
        // A 200 reply that arrives with a transport error still counts as a failure.
        if (code == 200 && error == null) {
            if (callback != null) {
                callback.onSuccess(null);
            }
        } else {
            Logger.e("http post data failed, code=" + code + ", error=" + (error != null ? error.getMessage() : "null"));
            if (callback != null) {
                callback.onFailure(code, (error != null ? error.getMessage() : null));
            }
        }
    }
}
