/*
 * Runnable that BannerListener posts to the UI thread to pass a show event, with the request id,
 * to the app's listener.
 */
package ad.loader;

class BannerShowTask implements Runnable {

    BannerListener delegate;

    BannerShowTask(BannerListener delegate) {
        this.delegate = delegate;
    }

    @Override
    public void run() {
        delegate.listener.onAdShow(delegate.requestId);
    }
}
