/*
 * Stand-in for the phone WebView's service-worker controller, which Robolectric lacks: a
 * Robolectric shadow whose controller keeps the client it is given, has no settings and runs no
 * service workers. Registered for every run in robolectric.properties.
 */
package com.synedex.adjutant.stubs;

import android.os.Build;
import android.webkit.ServiceWorkerClient;
import android.webkit.ServiceWorkerController;
import android.webkit.ServiceWorkerWebSettings;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(value = ServiceWorkerController.class, minSdk = Build.VERSION_CODES.N)
public class PhoneServiceWorkerShadow {
    private static final Controller CONTROLLER = new Controller();

    @Implementation
    protected static ServiceWorkerController getInstance() {
        return CONTROLLER;
    }

    static final class Controller extends ServiceWorkerController {
        private ServiceWorkerClient client;

        @Override
        public ServiceWorkerWebSettings getServiceWorkerWebSettings() {
            return null;
        }

        @Override
        public void setServiceWorkerClient(ServiceWorkerClient client) {
            this.client = client;
        }
    }
}
