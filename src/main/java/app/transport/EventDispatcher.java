/*
 * Sends an event with its data and reports the outcome to a callback.
 */
package app.transport;

import event.EventData;
import event.TransportEvent;

import callback.EventCallback;

public interface EventDispatcher {

    void send(final TransportEvent event, final EventData data, final EventCallback callback);
}
