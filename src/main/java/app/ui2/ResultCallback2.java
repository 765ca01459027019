/*
 * Single-method callback that receives one ActivityResult.
 */
package app.ui2;

public interface ResultCallback2 {
    void onResult(ActivityResult result);
}
