// Stand-in for the AWS S3 TransferUtility (not served here). No AWS account or credentials are configured, so every
// upload and download fails at once, as the real utility does without credentials: the observer reports FAILED and
// the error to its listener.
package com.amazonaws.mobileconnectors.s3.transferutility;

import android.content.Context;

import java.io.File;

public class TransferUtility {
    private static int nextId = 1;
    private final String bucket;

    private TransferUtility(String bucket) {
        this.bucket = bucket;
    }

    public static Builder builder() {
        return new Builder();
    }

    public TransferObserver upload(String key, File file) {
        return failed("upload", key);
    }

    public TransferObserver download(String key, File file) {
        return failed("download", key);
    }

    private TransferObserver failed(String what, String key) {
        Exception error = new IllegalStateException("S3 " + what + " of " + bucket + "/" + key + ": no AWS credentials configured");
        return new TransferObserver(nextId++, TransferState.FAILED, error);
    }

    public static class Builder {
        private String bucket;

        public Builder context(Context context) {
            return this;
        }

        public Builder defaultBucket(String bucket) {
            this.bucket = bucket;
            return this;
        }

        public TransferUtility build() {
            return new TransferUtility(bucket);
        }
    }
}
