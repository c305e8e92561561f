package com.telvorio.testing;

import static org.robolectric.Shadows.shadowOf;

import android.app.IntentService;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.IntentServiceController;

/**
 * Runs an IntentService the way the system does for one startService: created, handed the intent
 * in onStartCommand, which does its work on the service's own worker thread, destroyed once it has
 * stopped itself. Meanwhile the main looper runs, so ResultReceivers and Messengers deliver.
 */
public final class IntentServices {
    private static final long TIMEOUT_MILLIS = 60000;

    private IntentServices() {
    }

    public static <T extends IntentService> T run(Class<T> serviceClass, Intent intent) throws InterruptedException {
        IntentServiceController<T> controller = Robolectric.buildIntentService(serviceClass, intent).create().startCommand(0, 1);
        T service = controller.get();
        long deadline = System.currentTimeMillis() + TIMEOUT_MILLIS;
        while (!shadowOf(service).isStoppedBySelf()) {
            if (System.currentTimeMillis() > deadline) {
                throw new AssertionError(serviceClass.getSimpleName() + " did not finish its intent");
            }
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        shadowOf(Looper.getMainLooper()).idle();
        controller.destroy();
        return service;
    }
}
