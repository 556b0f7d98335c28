package app.sdk.core.report.common.net.http;

/**
 * Gets the reply of one HTTP request: its body, its status code, and the error that ended it
 * (null when the server answered).
 */
public interface ResponseCallback {
    /**
     * StrategyManager calls this on its request thread, not on the caller's.
     */
    void onResponse(String body, int code, Throwable error);
}
