/*
 * Reports SDK extension versions, querying SdkExtensions only on API levels where the checks below
 * allow it and returning 0 everywhere else.
 */
package adservices;

import android.os.Build;
import android.os.ext.SdkExtensions;

public final class AdServicesVersion {

    public static final AdServicesVersion INSTANCE = new AdServicesVersion();

    private AdServicesVersion() {
    }

    /**
     * The nested singletons keep each SdkExtensions call inside its own class.
     */
    private static final class DevExtension {

        public static final DevExtension INSTANCE = new DevExtension();

        private DevExtension() {
        }

        public final int getVersion() {
            return SdkExtensions.getExtensionVersion(1000000);
        }
    }

    private static final class Extension31 {

        public static final Extension31 INSTANCE = new Extension31();

        private Extension31() {
        }

        public final int getVersion() {
            return SdkExtensions.getExtensionVersion(31);
        }
    }

    public final int getDevExtensionVersion() {
        // Below API 33 the dev extension is never queried; for example, SDK_INT 30 yields 0.
        if (Build.VERSION.SDK_INT >= 33) {
            return DevExtension.INSTANCE.getVersion();
        }
        return 0;
    }

    public final int getExtension31Version() {
        int sdk = Build.VERSION.SDK_INT;
        // Only API levels 31 and 32 read extension 31, so SDK_INT 33 returns 0 here.
        if (sdk == 31 || sdk == 32) {
            return Extension31.INSTANCE.getVersion();
        }
        return 0;
    }
}
