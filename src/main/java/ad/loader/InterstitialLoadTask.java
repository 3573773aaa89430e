/*
 * Runnable that InterstitialListener posts to the UI thread to tell the app's listener the ad
 * loaded, with the request id.
 */
package ad.loader;

class InterstitialLoadTask implements Runnable {
    InterstitialListener delegate;

    InterstitialLoadTask(InterstitialListener delegate) {
        this.delegate = delegate;
    }

    @Override
    public void run() {
        delegate.listener.onAdLoad(delegate.requestId);
    }
}
