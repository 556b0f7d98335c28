package app.audio.net;

import java.util.HashMap;
import java.util.Map;

/**
 * One HTTP request for HttpTask: method, url, body (null for none), extra headers, and the callback
 * that gets the reply.
 */
public class HttpRequest {

    /**
     * onSuccess gets the body of an HTTP 200 reply; onError gets any other status or a failure.
     */
    public interface HttpCallback {
        void onSuccess(String responseText);

        void onError(String errorMessage);
    }

    public final String method;
    public final String url;
    public final String body;
    public final HttpCallback callback;
    public final Map<String, String> headers = new HashMap<>();

    public HttpRequest(String method, String url, String body, HttpCallback callback) {
        this.method = method;
        this.url = url;
        this.body = body;
        this.callback = callback;
    }
}
