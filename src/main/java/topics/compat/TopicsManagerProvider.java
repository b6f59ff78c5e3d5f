/*
 * Picks a TopicsManager by platform level: the SDK 34 variant when the level is at least 34 or
 * unknown, otherwise the base provider's result. The level is read once, when the nested holder is
 * first accessed.
 */
package topics.compat;

import providerbase.TopicsManagerProviderBase;
import sdk34.TopicsManagerSdk34;
import topicsmanager.TopicsManager;

public class TopicsManagerProvider extends TopicsManagerProviderBase {

    private static final class SdkIntHolder {

        public static final SdkIntHolder INSTANCE = new SdkIntHolder();
        public static final Integer sdkInt;

        // Read reflectively so the value stays null where android.os.Build is unavailable.
        static {
            Integer version;
            try {
                Object value = Class.forName("android.os.Build$VERSION")
                    .getField("SDK_INT")
                    .get(null);
                version = value instanceof Integer ? (Integer) value : null;
            } catch (Throwable ignored) {
                version = null;
            }
            // Zero, negative or non-Integer values become null, and isSdkAtLeast treats null as
            // new enough, so SDK_INT 0 yields the SDK 34 manager.
            sdkInt = (version != null && version > 0) ? version : null;
        }
    }

    // An unknown SDK level counts as new enough.
    private final boolean isSdkAtLeast(int level) {
        Integer sdkInt = SdkIntHolder.sdkInt;
        return sdkInt == null || sdkInt >= level;
    }

    @Override
    public TopicsManager getTopicsManager() {
        if (isSdkAtLeast(34)) {
            return new TopicsManagerSdk34();
        }
        return super.getTopicsManager();
    }
}
