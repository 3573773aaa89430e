/*
 * Runnable that InterstitialListener posts to the UI thread to pass a close, with the request id,
 * to the app's listener.
 */
package ad.loader;

class InterstitialCloseTask implements Runnable {
    InterstitialListener delegate;

    InterstitialCloseTask(InterstitialListener delegate) {
        this.delegate = delegate;
    }

    @Override
    public void run() {
        delegate.listener.onAdClose(delegate.requestId);
    }
}
