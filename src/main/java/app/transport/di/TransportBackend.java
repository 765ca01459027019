package app.transport.di;

import app.event.Event;

/**
 * Backend that sends requests and enriches events.
 */
public interface TransportBackend {

  com.google.android.datatransport.runtime.backends.e_2 sendRequest(com.google.android.datatransport.runtime.backends.d_2 request);

  /**
   * Returns an Event for the caller to use from then on.
   */
  Event enrich(Event event);

}
