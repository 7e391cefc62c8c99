/*
 * Plays Android's part for the app's services under Robolectric, keeping one created
 * ServiceController per service class name and creating it the first time it is needed. bindable
 * registers a service's binder for its bind actions. deliverStarted passes queued started intents
 * to onStartCommand, and runUntil alternates delivering those intents with draining the main
 * looper until a condition holds. shutdown destroys every created service and empties the map, so
 * a later call creates fresh ones.
 */
package net.calsazo.ShaikhAlzainMp3;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;

import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

import static org.robolectric.Shadows.shadowOf;

/**
 * Does for the app's services what Android does and Robolectric leaves to its host: creates a
 * service once, hands its binder to the screens that bind it, and delivers each intent started
 * for it (by startService or a PendingIntent) to its onStartCommand.
 */
public class ServiceHost {

    private final Application app;
    /**
     * Maps a service class name to its created controller; each class is created once until
     * shutdown.
     */
    private final Map<String, ServiceController<? extends Service>> running = new HashMap<>();
    /**
     * A single start id counter serves all services and is incremented before use, so the first
     * delivered intent gets 1.
     */
    private int startId;

    /**
     * The device has its shared storage mounted, as a phone does.
     */
    public ServiceHost(Application app) {
        this.app = app;
        // Set before any service is created, so code that checks the storage state during creation
        // sees it mounted.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }

    /**
     * Creates a service that screens bind to with intents of these actions, so that binding it
     * connects. A service that binds another when it is created comes after it.
     */
    public ServiceHost bindable(Class<? extends Service> service, String... actions) {
        // The service is created here rather than at bind time, so onBind is asked once per action
        // and each answer is registered for that action's intent.
        Service instance = service(service.getName()).get();
        for (String action : actions) {
            Intent intent = new Intent(action, null, app, service);
            // Registers the binder for an intent with this action and component, so a bindService
            // with a matching intent gets this service's binder.
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent,
                    new ComponentName(app, service), instance.onBind(intent));
        }
        return this;
    }

    @SuppressWarnings("unchecked")
    public <T extends Service> T get(Class<T> service) {
        return (T) service(service.getName()).get();
    }

    private ServiceController<? extends Service> service(String className) {
        ServiceController<? extends Service> controller = running.get(className);
        if (controller == null) {
            try {
                // create() runs the service's onCreate once; later lookups return this same
                // controller.
                controller = Robolectric.buildService(Class.forName(className).asSubclass(Service.class)).create();
            } catch (ClassNotFoundException e) {
                throw new IllegalArgumentException(className, e);
            }
            running.put(className, controller);
        }
        return controller;
    }

    /**
     * Ends the services, as Android does when the app's process ends.
     */
    public void shutdown() {
        for (ServiceController<? extends Service> controller : running.values()) {
            controller.destroy();
        }
        running.clear();
    }

    /**
     * Delivers the intents started so far; false when there were none. Robolectric lists the
     * intents that bind a service among them too, so those are delivered as well.
     */
    public boolean deliverStarted() {
        boolean delivered = false;
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            // The started intent must name its component, because its class name picks the
            // service. A service not created yet is created here first.
            service(intent.getComponent().getClassName()).get().onStartCommand(intent, 0, ++startId);
            delivered = true;
        }
        return delivered;
    }

    /**
     * Runs the main looper and the started services until done says so, or timeoutMillis pass;
     * the services' own threads go on meanwhile.
     *
     * @return done's last answer
     */
    public boolean runUntil(BooleanSupplier done, long timeoutMillis) {
        long end = System.currentTimeMillis() + timeoutMillis;
        while (true) {
            deliverStarted();
            // Idling the main looper runs whatever the delivered intents and the services' threads
            // posted to it.
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean() || System.currentTimeMillis() > end) {
                // done is asked once more here, so the answer given reflects the state after the
                // deadline check.
                return done.getAsBoolean();
            }
            try {
                // Sleeping 20 ms between rounds lets background threads progress without a busy
                // loop; a 20000 ms timeout allows at most about a thousand rounds.
                Thread.sleep(20);
            } catch (InterruptedException e) {
                // Keeps the interrupt flag set for the caller and stops waiting.
                Thread.currentThread().interrupt();
                return done.getAsBoolean();
            }
        }
    }
}
