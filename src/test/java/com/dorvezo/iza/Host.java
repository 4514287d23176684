/*
 * Keeps one real instance per service class in services and does the service plumbing Android
 * would do. serve registers real binders for bind intents, while idle pulls the started-service
 * intents Robolectric recorded, calls onStartCommand on those instances, and idles the main and
 * IntentService loopers until a round finds nothing to do. reset must run at the start of each
 * test, before service or serve. The maps and the LocalBroadcastManager singleton are static and
 * would otherwise carry instances and receivers across tests.
 */
package com.dorvezo.iza;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;
import org.robolectric.util.reflector.Reflector;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.function.BooleanSupplier;

/**
 * Test-side host: the part of Android that Robolectric records but does not run. It delivers each
 * started service intent to one real instance of its service, hands binds the real binder, and runs
 * the main looper and the IntentService workers until nothing is left to do.
 */
final class Host {
    /**
     * Insertion order is kept, so idle visits IntentService loopers in the order their services
     * were first created.
     */
    private static final Map<Class<?>, Service> services = new LinkedHashMap<>();
    /**
     * Keys are action + "|" + class name. A null action gives "null|...", which matches the key
     * idle builds for an intent with no action.
     */
    private static final Set<String> bindOnly = new HashSet<>();
    /**
     * Grows across the whole run and reset does not clear it, so every delivered start gets a new
     * id.
     */
    private static int startId;

    private Host() {
    }

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Forgets every service and the static singletons that would leak into the next test. */
    static void reset() throws Exception {
        services.clear();
        bindOnly.clear();
        shadowOf(app()).clearStartedServices();
        // The static field is set to null so the next getInstance builds a new manager with no
        // receivers; otherwise receivers from earlier tests would still hear broadcasts.
        Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    /** The one instance of a service, created on first use. */
    static <T extends Service> T service(Class<T> cls) {
        Service service = services.get(cls);
        if (service == null) {
            // create() runs onCreate once; later calls return the same object, so state left by
            // one delivery is seen by the next.
            service = Robolectric.buildService(cls).create().get();
            services.put(cls, service);
        }
        return cls.cast(service);
    }

    /**
     * Binds made with this action (null for none) reach the real binder of cls. With bindOnly the
     * intent is not also delivered as a start, since Robolectric lists binds among started services.
     */
    static void serve(Class<? extends Service> cls, String action, boolean onlyBound) {
        // The binder is taken from onBind of the shared instance and handed to any bind whose
        // intent matches this action and class.
        Intent intent = new Intent(action, null, app(), cls);
        shadowOf(app()).setComponentNameAndServiceForBindServiceForIntent(intent,
                new ComponentName(app(), cls), service(cls).onBind(intent));
        if (onlyBound)
            bindOnly.add(action + "|" + cls.getName());
    }

    /** The binds that every screen makes: the player (START, or PLAY before it is bound) and the cache. */
    static void serveScreens() {
        serve(AudioService.class, "com.dorvezo.iza.audio.action.START", true);
        serve(AudioService.class, "com.dorvezo.iza.audio.action.PLAY", false);
        serve(AudioCacheService.class, null, true);
    }

    /** Delivers started services and runs loopers until all is quiet. */
    static void idle() throws Exception {
        // Capped at 100 rounds; if work keeps arriving, idle returns without the quiet condition
        // ever holding.
        for (int round = 0; round < 100; round++) {
            shadowOf(Looper.getMainLooper()).idle();
            boolean busy = false;
            Intent intent;
            while ((intent = shadowOf(app()).getNextStartedService()) != null) {
                ComponentName component = intent.getComponent();
                // Intents with no component and binds marked in serve are skipped. With
                // serveScreens, for example, a START intent for AudioService is dropped while a
                // PLAY intent is delivered.
                if (component == null || bindOnly.contains(intent.getAction() + "|" + component.getClassName()))
                    continue;
                Service service = service(Class.forName(component.getClassName()).asSubclass(Service.class));
                service.onStartCommand(intent, 0, ++startId);
                busy = true;
            }
            for (Service service : services.values()) {
                if (service instanceof IntentService) {
                    // An IntentService handles its intents on its own looper, read here through
                    // the private mServiceLooper field. Idling that looper runs the queued work,
                    // which may start more services or post to the main looper for the next round.
                    Field field = IntentService.class.getDeclaredField("mServiceLooper");
                    field.setAccessible(true);
                    shadowOf((Looper) field.get(service)).idle();
                }
            }
            // Quiet means this round delivered nothing, the main looper has nothing due, and the
            // worker loopers queued no new start.
            if (!busy && shadowOf(Looper.getMainLooper()).isIdle()
                    && shadowOf(app()).peekNextStartedService() == null)
                return;
        }
    }

    /** Runs the host until the condition holds, for work on threads the host cannot see. */
    static void await(BooleanSupplier condition) throws Exception {
        // Gives up after 10 seconds with an AssertionError. Each pass sleeps 10 ms of real time
        // and advances the main looper's clock by 10 ms, so delayed messages can fall due.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end)
                throw new AssertionError("timed out");
            idle();
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        }
    }

    /**
     * Robolectric's ShadowActivity keeps its own dialog map: removeDialog does not dismiss and
     * dialogs are not saved with the state. This host part lets Activity's own managed dialogs run (named in robolectric.properties).
     */
    @Implements(Activity.class)
    public static class ManagedDialogs extends ShadowActivity {
        @RealObject
        private Activity real;

        @Implementation
        @Override
        protected boolean showDialog(int id, Bundle args) {
            return Reflector.reflector(Real.class, real).showDialog(id, args);
        }

        @Implementation
        @Override
        protected void removeDialog(int id) {
            Reflector.reflector(Real.class, real).removeDialog(id);
        }

        @ForType(Activity.class)
        interface Real {
            @Direct
            boolean showDialog(int id, Bundle args);

            @Direct
            void removeDialog(int id);
        }
    }
}
