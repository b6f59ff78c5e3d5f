/*
 * Supplies a Transport: get asks each of four providers for its value on every call, casts the
 * values to Context, EventStore, Config and SettingsSource, and passes them to createTransport.
 * createTransport builds the backend through BackendFactories.createBackend and passes it through
 * Checks.checkNotNull before returning it.
 */
package app.transport;

import provider.ValueProvider;

import inject.Checks;
import inject.Supplier;

import work.Config;
import work.Transport;

import android.content.Context;

import store.EventStore;

import settings.SettingsSource;

public final class BackendFactory implements Supplier {

    private final ValueProvider contextProvider;
    private final ValueProvider storeProvider;
    private final ValueProvider settingsProvider;
    private final ValueProvider sourceProvider;

    public BackendFactory(
            ValueProvider contextProvider,
            ValueProvider storeProvider,
            ValueProvider settingsProvider,
            ValueProvider sourceProvider) {
        this.contextProvider = contextProvider;
        this.storeProvider = storeProvider;
        this.settingsProvider = settingsProvider;
        this.sourceProvider = sourceProvider;
    }

    /**
     * Takes the providers in the constructor's order, so swapping arguments swaps the casts in
     * get.
     */
    public static BackendFactory create(
            ValueProvider contextProvider,
            ValueProvider storeProvider,
            ValueProvider settingsProvider,
            ValueProvider sourceProvider) {
        return new BackendFactory(contextProvider, storeProvider, settingsProvider, sourceProvider);
    }

    public static Transport createTransport(
            Context appContext,
            EventStore store,
            Config transportConfig,
            SettingsSource source) {
        return (Transport) Checks.checkNotNull(BackendFactories.createBackend(appContext, store, transportConfig, source));
    }

    @Override
    public Transport get() {
        // settingsProvider must yield the Config and sourceProvider the SettingsSource. A provider
        // of another type fails here with a ClassCastException.
        return createTransport(
                (Context) contextProvider.get(),
                (EventStore) storeProvider.get(),
                (Config) settingsProvider.get(),
                (SettingsSource) sourceProvider.get());
    }
}
