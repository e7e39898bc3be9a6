/*
 * Stands in for the system's service handling in tests. One instance per service class is created
 * on first use and kept in a map. Started intents that Robolectric records are drained and passed
 * to onStartCommand with rising start ids. Bind intents for the two bound services are answered
 * with each service's onBind result. runUntil is the loop the tests spin: deliver starts, idle the
 * main looper, check a condition. Tests call shutDown when done.
 */
package com.mivorio.dev413647.app993834;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;

/**
 * Plays the system's part for the app's services under Robolectric, which only records started
 * services: it creates each service once, hands it the intents the app starts, and answers the
 * screens' binds to AudioService and AudioCacheService with the services' own binders.
 */
class ServiceHost {
    private final Application application = RuntimeEnvironment.getApplication();
    /**
     * Keyed by class name, so get and the lookup from an intent's component class name reach the
     * same instance.
     */
    private final Map<String, Service> services = new HashMap<>();
    /** Robolectric lists the screens' binds among started services; they are not starts. */
    private final List<Intent> binds = new ArrayList<>();
    /**
     * Shared by every service, so start ids run 1, 2, 3 in delivery order across all of them.
     */
    private int startId;

    ServiceHost() {
        // The AudioService bind is recognised by this action and its component, the cache
        // service's by its component alone.
        answerBinds(AudioService.class, new Intent("com.mivorio.dev413647.app993834.audio.action.START"));
        answerBinds(AudioCacheService.class, new Intent());
    }

    private void answerBinds(Class<? extends Service> serviceClass, Intent intent) {
        ComponentName component = new ComponentName(application, serviceClass);
        // The component is set before the intent is stored, so isBind compares intents with the
        // component included.
        intent.setComponent(component);
        binds.add(intent);
        // Creating the service here means both bound services exist before any screen binds, and
        // each binder is taken once from onBind.
        Service service = get(serviceClass);
        ShadowApplication shadow = shadowOf(application);
        // From now on Robolectric answers a bindService with this intent by handing back this
        // binder.
        shadow.setComponentNameAndServiceForBindServiceForIntent(intent, component, service.onBind(intent));
    }

    @SuppressWarnings("unchecked")
    <T extends Service> T get(Class<T> serviceClass) {
        Service service = services.get(serviceClass.getName());
        // A missing entry builds the service and runs only its onCreate; later calls return the
        // same instance.
        if (service == null) {
            service = Robolectric.buildService(serviceClass).create().get();
            services.put(serviceClass.getName(), service);
        }
        return (T) service;
    }

    /** A fresh instance in place of the one there, as after the system destroyed it. */
    <T extends Service> T restart(Class<T> serviceClass) {
        // The old instance is removed and destroyed before get runs, so get cannot hand it back.
        Service old = services.remove(serviceClass.getName());
        if (old != null) {
            old.onDestroy();
        }
        return get(serviceClass);
    }

    /** Destroys every service, so none outlives its test (the local broadcast manager does). */
    void shutDown() {
        for (Service service : services.values()) {
            service.onDestroy();
        }
        services.clear();
    }

    /** Destroys the services that stopped themselves, as the system does (the start's host). */
    void destroyStoppedServices() {
        // removeIf on the values view also drops the map entries, so the next start for that class
        // builds a new instance.
        services.values().removeIf(service -> {
            if (shadowOf(service).isStoppedBySelf()) {
                service.onDestroy();
                return true;
            }
            return false;
        });
    }

    /** Hands every intent started so far to its service. */
    @SuppressWarnings("unchecked")
    void deliverStartedServices() {
        Intent intent;
        // getNextStartedService takes each intent off the queue, so each is handed over once.
        // Starts made while a service handles one are picked up in the same loop.
        while ((intent = shadowOf(application).getNextStartedService()) != null) {
            // filterEquals ignores extras, so a start with a bind's action and component is
            // skipped as well.
            if (isBind(intent)) {
                continue;
            }
            try {
                // The class comes from the intent's component, so only explicit intents can be
                // delivered. A class that cannot be loaded fails the test.
                Class<? extends Service> serviceClass =
                        (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
                get(serviceClass).onStartCommand(intent, 0, ++startId);
            } catch (ClassNotFoundException e) {
                throw new AssertionError(e);
            }
        }
    }

    private boolean isBind(Intent intent) {
        for (Intent bind : binds) {
            if (bind.filterEquals(intent)) {
                return true;
            }
        }
        return false;
    }

    /** Runs services and the main looper until the condition holds, for up to ten seconds. */
    void runUntil(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            // Starts are delivered before the looper idles, so broadcasts and callbacks they post
            // run in the same pass as the check.
            deliverStartedServices();
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            Thread.sleep(10);
        }
        // Ten seconds without the condition holding fails the test.
        throw new AssertionError("condition not reached");
    }
}
