/*
 * Runnable that BannerListener posts to the UI thread to pass a click, with the request id, to the
 * app's listener.
 */
package ad.loader;

class BannerClickTask implements Runnable {
    BannerListener delegate;

    BannerClickTask(BannerListener delegate) {
        this.delegate = delegate;
    }

    @Override
    public void run() {
        delegate.listener.onAdClick(delegate.requestId);
    }
}
