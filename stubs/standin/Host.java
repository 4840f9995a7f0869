/*
 * Stand-in for the parts of Android that Robolectric leaves to the caller: it starts the services
 * and activities that the app asked for, destroys the services it stopped and the activities that
 * finished, and plays the system's Bluetooth and location broadcasts. Nordic's DFU library's own
 * service is not run: the firmware transfer happens between the library and a real node, so
 * dfuBroadcast sends the library's progress and error broadcasts in its place.
 */
package standin;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Looper;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import no.nordicsemi.android.dfu.DfuBaseService;

import static org.robolectric.Shadows.shadowOf;

public class Host {
    public final Application app = RuntimeEnvironment.getApplication();
    public final List<MeshNode> nodes = new ArrayList<>();
    public final List<Intent> dfuStarts = new ArrayList<>();
    private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    private final List<ActivityController<? extends Activity>> activities = new ArrayList<>();

    /** Permissions granted, Bluetooth and GPS on. */
    public Host() {
        shadowOf(app).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION,
                android.Manifest.permission.ACCESS_COARSE_LOCATION,
                android.Manifest.permission.READ_EXTERNAL_STORAGE,
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE,
                android.Manifest.permission.BLUETOOTH_SCAN,
                android.Manifest.permission.BLUETOOTH_CONNECT);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        shadowOf((LocationManager) app.getSystemService(LocationManager.class)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
    }

    public MeshNode node(String name, String address, int rssi, int version) {
        MeshNode node = new MeshNode(name, address, rssi, version);
        nodes.add(node);
        return node;
    }

    public <T extends Activity> T launch(Class<T> activityClass, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(activityClass, intent).setup();
        activities.add(controller);
        run(Duration.ZERO);
        return controller.get();
    }

    /** Starts the activity that the app asked for last, or gives null if it asked for none. */
    @SuppressWarnings("unchecked")
    public Activity launchNext() {
        Intent next = shadowOf(app).getNextStartedActivity();
        if (next == null || next.getComponent() == null) {
            return null;
        }
        try {
            return launch((Class<? extends Activity>) Class.forName(next.getComponent().getClassName()), next);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Lets time pass: the nodes advertise every 100 ms, the main looper runs, and the services that
     * the app started or stopped meanwhile are started or destroyed.
     */
    public void run(Duration time) {
        long steps = Math.max(1, time.toMillis() / 100);
        for (long i = 0; i < steps; i++) {
            serviceRequests();
            for (MeshNode node : nodes) {
                node.advertise();
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        serviceRequests();
    }

    @SuppressWarnings("unchecked")
    private void serviceRequests() {
        // An activity that finished is destroyed, as the system does.
        for (ActivityController<? extends Activity> controller : activities) {
            if (controller.get().isFinishing() && !controller.get().isDestroyed()) {
                controller.pause().stop().destroy();
            }
        }
        Intent intent;
        while ((intent = shadowOf(app).getNextStoppedService()) != null) {
            ServiceController<? extends Service> controller = services.remove(intent.getComponent().getClassName());
            if (controller != null) {
                controller.destroy();
            }
        }
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            try {
                Class<? extends Service> cls = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
                Service bound = boundService(cls);
                if (DfuBaseService.class.isAssignableFrom(cls)) {
                    dfuStarts.add(intent);
                } else if (bound != null) {
                    bound.onStartCommand(intent, 0, 1);
                } else if (services.containsKey(cls.getName())) {
                    services.get(cls.getName()).withIntent(intent).startCommand(0, 1);
                } else {
                    services.put(cls.getName(), Robolectric.buildService(cls, intent).create().startCommand(0, 1));
                }
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /** The instance that Robolectric made for a bindService call, if the app bound it. */
    public Service boundService(Class<? extends Service> cls) {
        Object instrumentation = ReflectionHelpers.getField(ReflectionHelpers.callInstanceMethod(shadowOf(app), "getShadowInstrumentation"), "realBoundServices");
        Map<?, ?> records = ReflectionHelpers.getField(instrumentation, "records");
        for (Object record : records.values()) {
            Service service = ReflectionHelpers.getField(record, "service");
            if (cls.isInstance(service)) {
                return service;
            }
        }
        return null;
    }

    public Service service(Class<? extends Service> cls) {
        ServiceController<? extends Service> controller = services.get(cls.getName());
        return controller != null ? controller.get() : boundService(cls);
    }

    public void bluetooth(boolean on) {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(on);
        app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
                .putExtra(BluetoothAdapter.EXTRA_STATE, on ? BluetoothAdapter.STATE_ON : BluetoothAdapter.STATE_OFF));
        run(Duration.ZERO);
    }

    public void location(boolean on) {
        shadowOf((LocationManager) app.getSystemService(LocationManager.class)).setProviderEnabled(LocationManager.GPS_PROVIDER, on);
        app.sendBroadcast(new Intent(LocationManager.PROVIDERS_CHANGED_ACTION));
        run(Duration.ZERO);
    }

    /**
     * Sends what Nordic's DFU service broadcasts for a device: a progress value (a percentage or
     * one of DfuBaseService.PROGRESS_*), or, with error set, that error.
     */
    public void dfuBroadcast(String address, int progress, Integer error) {
        Intent intent = new Intent(error == null ? DfuBaseService.BROADCAST_PROGRESS : DfuBaseService.BROADCAST_ERROR)
                .putExtra(DfuBaseService.EXTRA_DEVICE_ADDRESS, address)
                .putExtra(DfuBaseService.EXTRA_DATA, error == null ? progress : error)
                .putExtra(DfuBaseService.EXTRA_ERROR_TYPE, DfuBaseService.ERROR_TYPE_OTHER);
        LocalBroadcastManager.getInstance(app).sendBroadcast(intent);
        run(Duration.ZERO);
    }

    /** Ends what is still open, so that nothing of this run stays registered on the event bus. */
    public void close() {
        for (ActivityController<? extends Activity> controller : activities) {
            if (!controller.get().isDestroyed()) {
                controller.pause().stop().destroy();
            }
        }
        serviceRequests();
        for (ServiceController<? extends Service> controller : services.values()) {
            controller.destroy();
        }
        services.clear();
        org.greenrobot.eventbus.EventBus.getDefault().removeAllStickyEvents();
    }
}
