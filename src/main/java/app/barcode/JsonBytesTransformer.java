/*
 * Identity transformer for datatransport. Events already arrive as encoded bytes, so apply only
 * casts them, and a non-byte[] input throws ClassCastException.
 */
package app.barcode;

import com.google.android.datatransport.Transformer;

public final class JsonBytesTransformer implements Transformer {
    public static final JsonBytesTransformer INSTANCE = new JsonBytesTransformer();

    private JsonBytesTransformer() {
    }

    @Override
    public final Object apply(Object event) {
        return (byte[]) event;
    }
}
