/*
 * Runnable that BannerListener posts to the UI thread to pass a close, with the request id, to the
 * app's listener.
 */
package ad.loader;

class BannerCloseTask implements Runnable {
    BannerListener delegate;

    BannerCloseTask(BannerListener delegate) {
        this.delegate = delegate;
    }

    @Override
    public void run() {
        delegate.listener.onAdClose(delegate.requestId);
    }
}
