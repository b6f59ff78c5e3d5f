package com.galdenor.cdisplay;

import android.os.Bundle;

import app.core.BrowserActivity;
import app.core.LicenseChecker;

/**
 * The launcher: the browse screen, which checks the licence when it is created.
 */
public class MainActivity extends BrowserActivity {
    @Override
    protected void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        new LicenseChecker().attach(this);
    }
}
