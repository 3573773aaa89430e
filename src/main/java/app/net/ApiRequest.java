/*
 * Records a request's method and URL; both are final and have no getters.
 */
package app.net;

public class ApiRequest {
    private final String method;
    private final String url;

    public ApiRequest(String method, String url) {
        this.method = method;
        this.url = url;
    }
}
