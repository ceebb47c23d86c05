package com.evnolin.blescale;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;

import java.time.Duration;
import java.util.concurrent.Executor;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/**
 * Plays what Android does for the app under Robolectric: starts the manifest's launcher activity,
 * creates BPSensorService and hands its binder to bindService, runs an activity that another
 * started for a result and hands the result back, and runs what was posted to the main looper.
 * Background (AsyncTask) work runs inline.
 */
public final class Host {
    private static ServiceController<BPSensorService> service;

    private Host() {
    }

    /** Starts MainFrameLayout as the launcher does, with BPSensorService ready to be bound. */
    public static MainFrameLayout start() {
        Application app = RuntimeEnvironment.getApplication();
        // AsyncTask work runs at once, on the main thread, so that a run is the same every time.
        ShadowPausedAsyncTask.overrideExecutor(new Executor() {
            @Override
            public void execute(Runnable command) {
                command.run();
            }
        });
        service = Robolectric.buildService(BPSensorService.class).create();
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, BPSensorService.class), service.get().onBind(null));
        ActivityController<MainFrameLayout> controller = Robolectric.buildActivity(MainFrameLayout.class).setup();
        idle();
        return controller.get();
    }

    /** The service that the screens bind. */
    public static BPSensorService service() {
        return service.get();
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets time pass on the main looper (devices advertise and answer on it). */
    public static void idleFor(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** The screen shown in MainFrameLayout's content frame. */
    public static Fragment screen(MainFrameLayout activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.main_content_frame_parent);
    }

    /** Runs the activity that {@code from} last started for a result. */
    public static <T extends Activity> Started<T> runStarted(Activity from, Class<T> type) {
        ShadowActivity.IntentForResult request = shadowOf(from).getNextStartedActivityForResult();
        if (request == null || !type.getName().equals(request.intent.getComponent().getClassName())) {
            throw new IllegalStateException("not started: " + type.getSimpleName());
        }
        T activity = Robolectric.buildActivity(type, request.intent).setup().get();
        idle();
        return new Started<T>(from, request.intent, activity);
    }

    /** An activity started for a result, and the one that waits for it. */
    public static final class Started<T extends Activity> {
        public final T activity;
        private final Activity from;
        private final Intent request;

        Started(Activity from, Intent request, T activity) {
            this.from = from;
            this.request = request;
            this.activity = activity;
        }

        /** Hands the finished activity's result back, as Android does. */
        public void returnResult() {
            ShadowActivity started = shadowOf(activity);
            shadowOf(from).receiveResult(request, started.getResultCode(), started.getResultIntent());
            idle();
        }
    }
}
