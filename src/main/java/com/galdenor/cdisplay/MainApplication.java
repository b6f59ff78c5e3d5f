package com.galdenor.cdisplay;

import app.core.ReaderApplication;

/**
 * The application class that the manifest names.
 */
public class MainApplication extends ReaderApplication {
}
