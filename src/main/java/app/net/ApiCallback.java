package app.net;

import android.os.Handler;
import android.os.Looper;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;

/**
 * Hears how a request ended. Built with a Looper, it is called on that Looper; built with true,
 * on the worker thread that made the request. The response body is parsed into the type argument.
 */
public abstract class ApiCallback<T> {

    private final Handler handler;

    public ApiCallback(Looper looper) {
        this.handler = new Handler(looper);
    }

    public ApiCallback(boolean onWorkerThread) {
        // False posts to the main Looper; true leaves handler null, so deliver runs the callback
        // in place.
        this.handler = onWorkerThread ? null : new Handler(Looper.getMainLooper());
    }

    public abstract void onSuccess(ApiRequest request, ApiResult<T> result);

    public abstract void onFailure(ApiRequest request, Throwable error);

    public Type getResponseType() {
        // Reads T from the direct subclass's extends clause, as in new ApiCallback<Foo>(true) {}.
        // A raw subclass gets Object.class, and a generic one a type variable.
        Type type = getClass().getGenericSuperclass();
        return type instanceof ParameterizedType ? ((ParameterizedType) type).getActualTypeArguments()[0] : Object.class;
    }

    public void deliver(final ApiRequest request, final ApiResult<T> result, final Throwable error) {
        Runnable task = new Runnable() {
            @Override
            public void run() {
                // A non-null error wins; result is null whenever error is set.
                if (error != null) {
                    onFailure(request, error);
                } else {
                    onSuccess(request, result);
                }
            }
        };
        if (handler == null) {
            task.run();
        } else {
            handler.post(task);
        }
    }
}
