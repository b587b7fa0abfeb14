package in.renvalio.peterson.network;

import java.util.Map;

/**
 * A request for NetworkUtils.httpQuery: a URL (with its query), a method, GET by default, and for
 * POST or PUT optional form parameters sent as the body.
 */
public class HttpRequest {

    final String url;
    final String method;
    final Map<String, String> params;

    public HttpRequest(String url) {
        this(url, "GET");
    }

    public HttpRequest(String url, String method) {
        this(url, method, null);
    }

    public HttpRequest(String url, String method, Map<String, String> params) {
        this.url = url;
        this.method = method;
        this.params = params;
    }
}
