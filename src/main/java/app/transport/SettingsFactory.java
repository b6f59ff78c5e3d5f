/*
 * Supplies a Config: get takes a SettingsSource from its provider at call time and builds the
 * Config through SettingsModule.createSettings, passing the result through Checks.checkNotNull.
 */
package app.transport;

import provider.ValueProvider;

import inject.Checks;
import inject.Supplier;

import work.Config;

import settings.SettingsSource;

public final class SettingsFactory implements Supplier {

    private final ValueProvider settingsSource;

    public SettingsFactory(ValueProvider settingsSource) {
        this.settingsSource = settingsSource;
    }

    public static Config createSettings(SettingsSource source) {
        return (Config) Checks.checkNotNull(SettingsModule.createSettings(source));
    }

    public static SettingsFactory create(ValueProvider settingsSource) {
        return new SettingsFactory(settingsSource);
    }

    @Override
    public Config get() {
        // The cast fails if the provider yields anything other than a SettingsSource.
        return createSettings((SettingsSource) settingsSource.get());
    }
}
