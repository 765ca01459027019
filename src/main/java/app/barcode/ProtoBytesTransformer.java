/*
 * Identity transformer for the proto transport. Payloads are already bytes, so apply only casts,
 * and a non-byte[] argument throws ClassCastException.
 */
package app.barcode;

import com.google.android.datatransport.Transformer;

public final class ProtoBytesTransformer implements Transformer {
    public static final ProtoBytesTransformer INSTANCE = new ProtoBytesTransformer();

    private ProtoBytesTransformer() {

    }

    @Override
    public final Object apply(Object digest) {
        return (byte[]) digest;
    }
}
