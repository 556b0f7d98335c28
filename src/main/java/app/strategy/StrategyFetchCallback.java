/*
 * Turns the HTTP reply to a strategy fetch into a DCStrategy model for a StrategyManager.Callback.
 * A 200 reply with no error has its body parsed as JSON and mapped by JsonObject2Model. Failed or
 * errored replies are logged and passed on with their HTTP code.
 */
package app.strategy;

import com.netease.LSMediaCapture.dc.common.utils.JsonObject2Model;
import com.netease.LSMediaCapture.dc.protocol.DCStrategy;

import app.sdk.core.report.common.log.Logger;
import app.sdk.core.report.common.net.http.ResponseCallback;

import org.json.JSONException;
import org.json.JSONObject;

public class StrategyFetchCallback implements ResponseCallback {

    public final StrategyManager.Callback callback;

    /**
     * The StrategyManager argument is not kept; only the callback is stored.
     */
    public StrategyFetchCallback(StrategyManager strategyManager, StrategyManager.Callback callback) {
        this.callback = callback;
    }

    @Override
    public void onResponse(String body, int code, Throwable error) {
        if (code == 200 && error == null) {
            // As on the failure branch, a null callback gets no reply.
            if (callback == null) {
                return;
            }
            try {
                JSONObject jsonObject = new JSONObject(body);

                DCStrategy strategy = JsonObject2Model.toModel(jsonObject, DCStrategy.class);
                callback.onSuccess(strategy);
            } catch (JSONException e) {
                // Negative codes keep local failures apart from HTTP status codes: -1 for
                // malformed JSON, -2 for anything else thrown. Because onSuccess runs inside the
                // try, an exception it throws leads to a second call, onFailure(-2).
                callback.onFailure(-1, e.getMessage());
            } catch (Throwable e) {
                callback.onFailure(-2, e.getMessage());
            }

        } else {
            Logger.e("http fetch strategy failed, code=" + code + ", error=" + (error != null ? error.getMessage() : "null"));
            if (callback != null) {
                callback.onFailure(code, (error != null ? error.getMessage() : null));
            }
        }
    }
}
