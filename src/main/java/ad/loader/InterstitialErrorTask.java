/*
 * Runnable that InterstitialListener posts to the UI thread to deliver an error code and an
 * already sanitized message under the interstitial's request id.
 */
package ad.loader;

class InterstitialErrorTask implements Runnable {
    InterstitialListener delegate;
    int code;
    String message;

    InterstitialErrorTask(InterstitialListener delegate, int code, String message) {
        this.delegate = delegate;
        this.code = code;
        this.message = message;
    }

    @Override
    public void run() {
        delegate.listener.onError(delegate.requestId, code, message);
    }
}
