/*
 * Supplies a datatransport Transport of byte arrays, named "FIREBASE_ML_SDK", with proto encoding
 * and the identity byte transformer. TransportSender wraps it in Lazy, so get runs at most once
 * per sender.
 */
package app.barcode;

import com.google.android.datatransport.Encoding;
import com.google.android.datatransport.TransportFactory;
import com.google.firebase.inject.Provider;

public final class ProtoTransportProvider implements Provider {
    public final TransportFactory transportFactory;
    public ProtoTransportProvider(TransportFactory transportFactory) {
        this.transportFactory = transportFactory;
    }
    @Override
    public final Object get() {
        return transportFactory.getTransport("FIREBASE_ML_SDK", byte[].class, Encoding.of("proto"), ProtoBytesTransformer.INSTANCE);
    }
}
