/*
 * Runnable that BannerListener posts to the UI thread to deliver an error code and an already
 * sanitized message under the banner's request id.
 */
package ad.loader;

class BannerErrorTask implements Runnable {
    BannerListener delegate;
    int code;
    String message;

    BannerErrorTask(BannerListener delegate, int code, String message) {
        this.delegate = delegate;
        this.code = code;
        this.message = message;
    }

    @Override
    public void run() {
        delegate.listener.onError(delegate.requestId, code, message);
    }
}
