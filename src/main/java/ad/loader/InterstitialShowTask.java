/*
 * Runnable that InterstitialListener posts to the UI thread to pass a show event, with the request
 * id, to the app's listener.
 */
package ad.loader;

class InterstitialShowTask implements Runnable {

    InterstitialListener delegate;

    InterstitialShowTask(InterstitialListener delegate) {
        this.delegate = delegate;
    }

    @Override
    public void run() {
        delegate.listener.onAdShow(delegate.requestId);
    }
}
