package app.base;

import android.app.Application;

/**
 * Base of the app's Application class (ReaderApplication); adds nothing to Application.
 */
public class BaseApplication extends Application {
}
