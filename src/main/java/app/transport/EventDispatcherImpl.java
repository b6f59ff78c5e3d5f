/*
 * Dispatches events off the caller's thread: send runs on the executor and looks up the event's
 * backend by name in the registry. That backend prepares the data, and then storing the event and
 * enqueuing it on the Transport are scheduled. The callback gets null once scheduling is
 * requested, an IllegalArgumentException for an unknown backend name, or any exception thrown
 * along the way.
 */
package app.transport;

import backend.Backend;
import backend.BackendRegistry;

import work.Transport;

import event.EventData;
import event.EventLog;
import event.TransportEvent;

import scheduler.TaskScheduler;

import callback.EventCallback;

import store.EventStore;

import java.util.concurrent.Executor;
import java.util.logging.Logger;

public class EventDispatcherImpl implements EventDispatcher {

    private static final Logger log = Logger.getLogger(EventLog.class.getName());

    private final Executor executor;
    private final BackendRegistry registry;
    private final Transport queue;
    private final EventStore store;
    private final TaskScheduler scheduler;

    public EventDispatcherImpl(
            Executor executor,
            BackendRegistry registry,
            Transport queue,
            EventStore store,
            TaskScheduler scheduler
    ) {
        this.executor = executor;
        this.registry = registry;
        this.queue = queue;
        this.store = store;
        this.scheduler = scheduler;
    }

    @Override
    public void send(final TransportEvent event, final EventData data, final EventCallback callback) {
        executor.execute(() -> {
            try {
                Backend backend = registry.find(event.getBackendName());
                if (backend != null) {
                    EventData preparedData = backend.prepare(data);

                    scheduler.schedule(() -> {
                        store.record(event, preparedData);
                        queue.enqueue(event, 1);
                        return null;
                    });

                    // Completes as soon as schedule returns; whether record and enqueue have run
                    // by then depends on the scheduler.
                    callback.complete(null);

                    return;
                }

                String message = String.format("Transport backend '%s' is not registered", event.getBackendName());
                log.warning(message);
                callback.complete(new IllegalArgumentException(message));
            } catch (Exception e) {
                log.warning("Error scheduling event " + e.getMessage());
                callback.complete(e);
            }
        });

    }
}
