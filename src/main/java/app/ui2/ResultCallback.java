/*
 * Callback with separate success and failure methods, neither of which takes arguments.
 */
package app.ui2;

public interface ResultCallback<T> {
    void onSuccess();
    void onFailure();
}
