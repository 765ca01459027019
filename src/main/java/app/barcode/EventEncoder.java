/*
 * Serializes an EventContext's event info into bytes for sending. The encoder keeps a
 * RequestBuilder of client info and a mode chosen at creation. On each encode it sets the metered
 * and offline flags, attaches a freshly built Request to the event, and then writes the event info
 * either as UTF-8 JSON or through an n1_2 builder. TransportSender reads getMode to choose the
 * payload kind and passes its own config mode into encode.
 */
package app.barcode;

import com.google.firebase.encoders.json.JsonDataEncoderBuilder;

import java.io.UnsupportedEncodingException;

public final class EventEncoder {

    private final EventContext event;
    private RequestBuilder clientInfo;
    private final int mode;

    private EventEncoder(EventContext event, int mode) {
        this.clientInfo = new RequestBuilder();
        this.event = event;
        InstanceHolder.getTlsDescriptor();
        this.mode = mode;
    }


    /**
     * Forwards the extension to the wrapped event and returns this encoder so calls can be
     * chained.
     */
    public final EventEncoder addExtension(com.google.android.gms.internal.mlkit_vision_barcode.e5_2 extension) {
        event.addExtension(extension);
        return this;
    }
    /**
     * Default factory, mode 0; forEventWithMode lets the caller pick another mode.
     */
    public static EventEncoder forEvent(EventContext event) {
        return new EventEncoder(event, 0);
    }
    public final int getMode() {
        return mode;
    }
    public static EventEncoder forEventWithMode(EventContext event, int mode) {
        return new EventEncoder(event, mode);
    }
    public final EventEncoder setClientInfo(RequestBuilder clientInfo) {
        this.clientInfo = clientInfo;
        return this;
    }
    /**
     * The mode parameter hides the field of the same name and alone chooses the output format: 0
     * gives JSON, any other value gives the n1_2 form. The boolean argument is not read.
     */
    public final byte[] encode(int mode, boolean flag) {
        // Metered is true exactly when the JSON branch below will be taken. Offline is always
        // forced to false before the request is built.
        clientInfo.setMetered(mode == 0);
        clientInfo.setOffline(false);
        event.setRequest(clientInfo.build());
        try {
            InstanceHolder.getTlsDescriptor();
            EventInfo eventInfo = event.getEventInfo();
            if (mode == 0) {
                // Nulls are left out of the JSON, and the text is turned into bytes as UTF-8.
                // b5_2.a configures both this encoder and the n1_2 builder below.
                return new JsonDataEncoderBuilder().configureWith(com.google.android.gms.internal.mlkit_vision_barcode.b5_2.a).ignoreNullValues(true).build().encode(eventInfo).getBytes("utf-8");
            }
            com.google.android.gms.internal.mlkit_vision_barcode.n1_2 protoBuilder = new com.google.android.gms.internal.mlkit_vision_barcode.n1_2();
            com.google.android.gms.internal.mlkit_vision_barcode.b5_2.a.a(protoBuilder);
            return protoBuilder.b().a(eventInfo);
        } catch (UnsupportedEncodingException e) {
            // getBytes declares this checked exception, so it is rethrown unchecked to keep encode
            // free of a throws clause.
            throw new UnsupportedOperationException("Failed to covert logging to UTF-8 byte array", e);
        }
    }
    public final String getRegion() {
        Request request = event.getEventInfo().getRequest();
        // Returns "NA" when the event has no request or when the j_2.b check on the region
        // succeeds. Otherwise it returns the region passed through i_2.j.
        return (request == null || com.google.android.gms.internal.mlkit_vision_barcode.j_2.b(request.getRegion())) ? "NA" : com.google.android.gms.common.internal.i_2.j(request.getRegion());
    }
}
