package com.bramerel.collagemaker.application;

import android.app.Application;

/**
 * The app's Application class, named in the manifest. There is no purchase in this build, so
 * nothing sets adsRemoved and it stays false: ads are always on.
 */
public class GlobalApplication extends Application {

    public boolean adsRemoved = false;
}
