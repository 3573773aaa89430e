package app.jsbridge;

// What the page hands a bridge call: progress for each event, complete for the last one.
public interface Callback<T> {
    /**
     * Gets the payload of the call's last event; earlier ones go through progress.
     */
    void complete(T result);

    void progress(T result);
}
