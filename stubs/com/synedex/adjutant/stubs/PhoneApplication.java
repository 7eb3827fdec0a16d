/*
 * Stand-in for what the phone's system gives every app process and Robolectric lacks: the Android
 * Keystore provider (PhoneKeyStore) and the media provider (PhotosProvider). Named as the
 * application in robolectric.properties, so every Robolectric run, tests and the start, has them.
 */
package com.synedex.adjutant.stubs;

import android.app.Application;

public class PhoneApplication extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        PhoneKeyStore.install();
        PhotosProvider.register();
    }
}
