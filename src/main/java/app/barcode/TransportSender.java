/*
 * Sends encoded events through Google datatransport to a CCT destination. The constructor sets up
 * the transport runtime and wraps a JSON provider and a proto provider in Lazy, so each Transport
 * is created only on first use. On send, the descriptor's mode picks the JSON transport (mode 0)
 * or the proto transport. EventEncoder turns the event into bytes and wraps them in an Event.
 */
package app.barcode;

import android.content.Context;

import com.google.android.datatransport.Encoding;
import com.google.android.datatransport.Event;
import com.google.android.datatransport.Transport;
import com.google.android.datatransport.TransportFactory;
import com.google.android.datatransport.cct.CCTDestination;
import com.google.android.datatransport.runtime.TransportRuntime;
import com.google.firebase.components.Lazy;
import com.google.firebase.inject.Provider;

public final class TransportSender implements EventSender {
    private final ModelDescriptor config;
    private final Provider<Transport<byte[]>> protoProvider;
    private Provider<Transport<byte[]>> jsonProvider;

    public TransportSender(Context context, ModelDescriptor config) {
        this.config = config;
        CCTDestination cctConfig = CCTDestination.g;
        // The runtime must be initialized before getInstance is called, or no factory can be
        // obtained.
        TransportRuntime.initialize(context);
        TransportFactory factory = TransportRuntime.getInstance().newFactory(cctConfig);
        // The JSON transport only exists when the destination accepts JSON
        if (cctConfig.getSupportedEncodings().contains(Encoding.of("json"))) {
            // When the destination lacks JSON support this stays null, and send then drops mode-0
            // events without sending them.
            this.jsonProvider = new Lazy<>(new JsonTransportProvider(factory));
        }
        this.protoProvider = new Lazy<>(new ProtoTransportProvider(factory));
    }

    /**
     * The descriptor's mode picks the byte format inside encode, while the encoder's own mode
     * picks between Event.d for a non-zero value and Event.e for zero.
     */
    static Event<byte[]> toPayload(ModelDescriptor config, EventEncoder eventEncoder) {
        int mode = config.getMode();
        int eventEncoderMode = eventEncoder.getMode();
        if (eventEncoderMode != 0) {
            return Event.d(eventEncoder.encode(mode, false));
        }
        return Event.e(eventEncoder.encode(mode, false));
    }

    @Override
    public final void send(EventEncoder eventEncoder) {
        // Mode 0 takes the JSON path only; a null jsonProvider means nothing is sent. Every other
        // mode goes through the proto transport.
        if (config.getMode() == 0) {
            Provider<Transport<byte[]>> provider = jsonProvider;
            if (provider != null) {
                provider.get().send(toPayload(config, eventEncoder));
            }
        } else {
            protoProvider.get().send(toPayload(config, eventEncoder));
        }
    }
}
