// Stand-in for the AWS S3 TransferUtility (not served here): a small store in a local folder. The bucket is a folder
// in the one the system property s3.folder names (target/s3 by default) and each key a file in it: a download copies
// the key's file out and reports COMPLETED, an upload copies the file in; a missing file fails, the observer reporting
// FAILED and the error to its listener.
package com.amazonaws.mobileconnectors.s3.transferutility;

import android.content.Context;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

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
        return copy("upload", key, file, stored(key));
    }

    public TransferObserver download(String key, File file) {
        return copy("download", key, stored(key), file);
    }

    private File stored(String key) {
        return new File(new File(System.getProperty("s3.folder", "target/s3"), bucket), key).getAbsoluteFile();
    }

    private TransferObserver copy(String what, String key, File from, File to) {
        try {
            to.getAbsoluteFile().getParentFile().mkdirs();
            Files.copy(from.toPath(), to.toPath(), StandardCopyOption.REPLACE_EXISTING);
            return new TransferObserver(nextId++, TransferState.COMPLETED, null);
        } catch (IOException e) {
            Exception error = new IllegalStateException("S3 " + what + " of " + bucket + "/" + key + ": " + e, e);
            return new TransferObserver(nextId++, TransferState.FAILED, error);
        }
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
