/*
 * Runs a caller-supplied factory on a context and turns a missing-class failure into a null result
 * and a debug log.
 */
package adservices;

import android.content.Context;
import android.util.Log;
import kotlin.jvm.functions.Function1;

public final class AdServicesLoader {

    public static final AdServicesLoader INSTANCE = new AdServicesLoader();

    private AdServicesLoader() {
    }

    public final Object loadAdServices(Context context, String tag, Function1 manager) {
        try {
            return manager.invoke(context);
        } catch (NoClassDefFoundError e) {
            Log.d(tag, "Unable to find adservices code, check manifest for uses-library tag," +
                " versionS=" + AdServicesVersion.INSTANCE.getExtension31Version());
            return null;
        }
    }
}
