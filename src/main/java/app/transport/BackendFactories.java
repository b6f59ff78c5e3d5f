/*
 * Builds the Transport backend as a TransportImpl over the given context, event store and config,
 * for BackendFactory to call.
 */
package app.transport;

import work.Config;
import work.Transport;
import work.TransportImpl;

import android.content.Context;

import store.EventStore;

import settings.SettingsSource;

public abstract class BackendFactories {

    static Transport createBackend(
            Context appContext,
            EventStore store,
            Config transportConfig,
            SettingsSource source) {
        return new TransportImpl(appContext, store, transportConfig);
    }
}
