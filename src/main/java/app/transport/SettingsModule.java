/*
 * Builds a Config from a SettingsSource through Config.fromSource.
 */
package app.transport;

import work.Config;

import settings.SettingsSource;

public abstract class SettingsModule {

    static Config createSettings(SettingsSource source) {
        return Config.fromSource(source);
    }
}
