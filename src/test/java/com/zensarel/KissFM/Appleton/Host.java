package com.zensarel.KissFM.Appleton;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * The Android host's part under Robolectric: creates the app's services when the app starts or
 * binds them, hands every started intent to the running instance and ends a service that stopped
 * itself, the way Android would. Robolectric only records these calls.
 */
final class Host {
    private final Application app = RuntimeEnvironment.getApplication();
    private final Map<String, ServiceController<? extends Service>> running = new HashMap<>();
    private final Map<String, Integer> lastStartIds = new HashMap<>();
    private int startId;

    /**
     * The screen binds these two services by these intents.
     */
    Host() {
        // A new process: no local receivers left by earlier tests' services
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        bindable(AudioService.class, "com.zensarel.KissFM.Appleton.audio.action.START");
        bindable(AudioCacheService.class, "com.zensarel.KissFM.Appleton.AudioCache.action.START");
    }

    private void bindable(Class<? extends Service> serviceClass, String action) {
        Intent intent = new Intent(action, null, app, serviceClass);
        Service service = controller(serviceClass.getName()).get();
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, new ComponentName(app, serviceClass), service.onBind(intent));
    }

    @SuppressWarnings("unchecked")
    private ServiceController<? extends Service> controller(String className) {
        ServiceController<? extends Service> controller = running.get(className);
        if (controller == null) {
            try {
                controller = Robolectric.buildService((Class<? extends Service>) Class.forName(className)).create();
            }
            catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
            running.put(className, controller);
        }
        return controller;
    }

    /**
     * Ends a running service the way Android does when nothing keeps it: its onDestroy runs and
     * the next intent or service(...) creates a new instance.
     */
    void destroy(Class<? extends Service> serviceClass) {
        ServiceController<? extends Service> controller = running.remove(serviceClass.getName());
        if (controller != null) controller.destroy();
    }

    <T extends Service> T service(Class<T> serviceClass) {
        return serviceClass.cast(controller(serviceClass.getName()).get());
    }

    /**
     * Runs what is due on the main thread and delivers the started intents until none is left.
     */
    void pump() {
        for (int round = 0; round < 1000; round++) {
            shadowOf(Looper.getMainLooper()).idle();
            endSelfStopped();
            Intent intent = shadowOf(app).getNextStartedService();
            if (intent == null) return;
            String className = intent.getComponent().getClassName();
            lastStartIds.put(className, ++startId);
            controller(className).withIntent(intent).startCommand(0, startId);
        }
        fail("the app keeps starting services");
    }

    private void endSelfStopped() {
        for (String className : running.keySet().toArray(new String[0])) {
            if (className.equals(AudioService.class.getName()) || className.equals(AudioCacheService.class.getName())) continue;
            ServiceController<? extends Service> controller = running.get(className);
            int stopId = shadowOf(controller.get()).getStopSelfId();
            if (shadowOf(controller.get()).isStoppedBySelf() && (stopId == 0 || stopId == lastStartIds.get(className))) {
                running.remove(className);
                controller.destroy();
            }
        }
    }

    /**
     * Pumps until the condition holds, for work that runs on other threads.
     */
    void await(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            pump();
            if (condition.getAsBoolean()) return;
            try {
                Thread.sleep(10);
            }
            catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
        fail("timed out waiting for " + what);
    }

    /**
     * The media the host's player can open: a stream of the given length in milliseconds.
     */
    static void playable(String url, int durationMillis) {
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new ShadowMediaPlayer.MediaInfo(durationMillis, 0));
    }

    /**
     * Managed dialogs as Android shows them: prepared on every showDialog, not only when created
     * (Robolectric's ShadowActivity). Set for every test in robolectric.properties: a shadow given
     * by one class's @Config does not reach an activity class that an earlier test class created.
     */
    @Implements(Activity.class)
    public static class ManagedDialogs extends ShadowActivity {
        @Implementation
        @Override
        protected boolean showDialog(int id, Bundle args) {
            Dialog dialog = getDialogById(id);
            if (dialog != null) {
                ReflectionHelpers.callInstanceMethod(Activity.class, realActivity, "onPrepareDialog", ClassParameter.from(int.class, id),
                        ClassParameter.from(Dialog.class, dialog), ClassParameter.from(Bundle.class, args));
            }
            return super.showDialog(id, args);
        }
    }
}
