package callbacks;

/**
 * Callback mechanism with integer
 */
public interface IntCallback {
    /**
     * One abstract method, so a lambda or method reference can implement it.
     */
    void onResult(int value);
}
