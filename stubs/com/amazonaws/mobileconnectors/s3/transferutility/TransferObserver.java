// Stand-in for the AWS S3 TransferUtility's TransferObserver (not served here): the state of one transfer, passed on
// to the listener set on it.
package com.amazonaws.mobileconnectors.s3.transferutility;

public class TransferObserver {
    private final int id;
    private final Exception error;
    private TransferState state;

    TransferObserver(int id, TransferState state, Exception error) {
        this.id = id;
        this.state = state;
        this.error = error;
    }

    public int getId() {
        return id;
    }

    public TransferState getState() {
        return state;
    }

    public void setTransferListener(TransferListener listener) {
        if (listener == null) {
            return;
        }
        listener.onStateChanged(id, state);
        if (error != null) {
            listener.onError(id, error);
        }
    }
}
