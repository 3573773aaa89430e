/*
 * Runnable that BannerListener posts to the UI thread to hand the loaded banner and its request id
 * to the app's listener.
 */
package ad.loader;

class BannerLoadTask implements Runnable {
    BannerListener delegate;
    AdLoader.AdResult result;

    BannerLoadTask(BannerListener delegate, AdLoader.AdResult result) {
        this.delegate = delegate;
        this.result = result;
    }

    @Override
    public void run() {
        delegate.listener.onAdLoad(delegate.requestId, result);
    }
}
