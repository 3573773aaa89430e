/*
 * Runnable that InterstitialListener posts to the UI thread to pass a click, with the request id,
 * to the app's listener.
 */
package ad.loader;

class InterstitialClickTask implements Runnable {
    InterstitialListener delegate;

    InterstitialClickTask(InterstitialListener delegate) {
        this.delegate = delegate;
    }

    @Override
    public void run() {
        delegate.listener.onAdClick(delegate.requestId);
    }
}
