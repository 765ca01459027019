/*
 * Keeps only the result code; the data intent and request code are dropped.
 */
package app.ui2;

import android.content.Intent;

public class ActivityResult {
    public final int resultCode;

    public ActivityResult(int resultCode, Intent data, int requestCode) {
        this.resultCode = resultCode;
    }
}
