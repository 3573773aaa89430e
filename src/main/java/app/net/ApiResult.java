/*
 * A status code with a body of type T; isSuccess holds for 2xx, so 204 passes and 304 does not.
 */
package app.net;

public class ApiResult<T> {
    private final int code;
    private final T body;

    public ApiResult(int code, T body) {
        this.code = code;
        this.body = body;
    }

    public boolean isSuccess() {
        return code >= 200 && code < 300;
    }

    public int getCode() {
        return code;
    }

    public T getBody() {
        return body;
    }
}
