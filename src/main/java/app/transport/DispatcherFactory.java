/*
 * Supplies an EventDispatcherImpl: get asks five providers for their values on each call. It casts
 * them to Executor, BackendRegistry, Transport, EventStore and TaskScheduler and hands them in
 * that order to createDispatcher, which constructs the dispatcher.
 */
package app.transport;

import provider.ValueProvider;

import inject.Supplier;

import backend.BackendRegistry;

import work.Transport;

import scheduler.TaskScheduler;

import store.EventStore;

import java.util.concurrent.Executor;

public final class DispatcherFactory implements Supplier {

    private final ValueProvider executor;
    private final ValueProvider registry;
    private final ValueProvider transport;
    private final ValueProvider store;
    private final ValueProvider scheduler;

    public DispatcherFactory(
            ValueProvider executor,
            ValueProvider registry,
            ValueProvider transport,
            ValueProvider store,
            ValueProvider scheduler) {
        this.executor = executor;
        this.registry = registry;
        this.transport = transport;
        this.store = store;
        this.scheduler = scheduler;
    }

    public static DispatcherFactory create(
            ValueProvider executor,
            ValueProvider registry,
            ValueProvider transport,
            ValueProvider store,
            ValueProvider scheduler) {
        // Arguments follow the constructor order, and each provider is kept, not called, until
        // get.
        return new DispatcherFactory(executor, registry, transport, store, scheduler);
    }

    /**
     * Builds a dispatcher directly from the five values, with no providers involved.
     */
    public static EventDispatcherImpl createDispatcher(
            Executor executor,
            BackendRegistry registry,
            Transport transport,
            EventStore store,
            TaskScheduler scheduler) {
        return new EventDispatcherImpl(executor, registry, transport, store, scheduler);
    }

    @Override
    public EventDispatcherImpl get() {
        // Each call builds a new dispatcher, and a provider yielding the wrong type fails here
        // with a ClassCastException.
        return createDispatcher(
                (Executor) executor.get(),
                (BackendRegistry) registry.get(),
                (Transport) transport.get(),
                (EventStore) store.get(),
                (TaskScheduler) scheduler.get());
    }
}
