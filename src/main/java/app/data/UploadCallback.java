/*
 * Reports whether an upload of notes finished successfully.
 */
package app.data;

public interface UploadCallback {
    void onUploadFinished(boolean success);
}
