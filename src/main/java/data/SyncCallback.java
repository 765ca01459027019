package data;

/**
 * Told once when a store's syncAll has finished uploading what was pending.
 */
public interface SyncCallback {
    void onComplete(boolean success);
}
