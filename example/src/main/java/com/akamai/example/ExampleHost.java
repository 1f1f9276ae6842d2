/*
 * Runs ExampleActivity on a desktop JVM for a set time. main exits 2 without arguments. Otherwise
 * it passes every argument through the system property example.args, joined with newlines, since
 * JUnitCore.run takes only classes. It then runs the single test and exits 0 on success or 1 after
 * printing each failure's trace. The test splits the property back and registers a binder for
 * AkamaiHLSService. It starts the activity, hands a plain SurfaceView player its surface, and
 * advances the main looper in 50 ms steps until the time is up. Then it tears the activity down.
 */
package com.akamai.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.opengl.GLSurfaceView;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowSurfaceView;

import com.akamai.media.VideoPlayerContainer;
import com.akamai.media.hls.AkamaiHLSService;

/**
 * The host's part: starts ExampleActivity under Robolectric, binds the library's AkamaiHLSService as a
 * device's system would, hands the player's SurfaceView its surface as a device's window would, keeps the main looper running while it plays, then stops it.
 * Arguments: URL [LICENCE] [MODE] [SECONDS].
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleHost {

    public static void main(String[] args) {
        if (args.length == 0) {
            System.err.println("usage: ExampleHost URL [LICENCE] [MODE] [SECONDS]");
            System.exit(2);
        }
        // An argument containing a newline would arrive in run split into two arguments.
        System.setProperty("example.args", String.join("\n", args));
        Result result = new JUnitCore().run(ExampleHost.class);
        for (Failure failure : result.getFailures()) {
            System.err.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() throws InterruptedException {
        String[] args = System.getProperty("example.args").split("\n");
        Application app = RuntimeEnvironment.getApplication();
        Intent service = new Intent(app, AkamaiHLSService.class);
        // Maps the service's component name to the binder from onBind of a created
        // AkamaiHLSService. With that, a bindService to it under Robolectric connects as it would
        // on a device.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AkamaiHLSService.class),
                Robolectric.buildService(AkamaiHLSService.class, service).create().get().onBind(service));

        Intent intent = new Intent(app, ExampleActivity.class)
                .putExtra(ExampleActivity.EXTRA_URL, args[0])
                .putExtra(ExampleActivity.EXTRA_LICENSE, args.length > 1 ? args[1] : "");
        // Without a third argument no mode extra is put, so the activity uses MODE_AUTOMATIC. A
        // non-numeric mode makes parseInt throw and fails the test.
        if (args.length > 2) {
            intent.putExtra(ExampleActivity.EXTRA_MODE, Integer.parseInt(args[2]));
        }
        // "URL LIC 0 30" plays for 30 seconds; with fewer arguments it plays for 10.
        long seconds = args.length > 3 ? Long.parseLong(args[3]) : 10;

        // setup() drives the activity through create, start and resume, so onCreate has started
        // playback once this returns.
        ActivityController<ExampleActivity> controller = Robolectric.buildActivity(ExampleActivity.class, intent).setup();
        View player = (View) ((VideoPlayerContainer) controller.get().findViewById(R.id.player_container)).getVideoPlayer();
        // GLSurfaceView is itself a SurfaceView, so it is excluded explicitly; only a plain
        // SurfaceView gets the fake surface.
        if (player instanceof SurfaceView && !(player instanceof GLSurfaceView)) {
            ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf((SurfaceView) player).getFakeSurfaceHolder();
            for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
                // The fake holder does not call its callbacks on its own, so each registered
                // callback gets surfaceCreated, and then all get surfaceChanged at 640x360
                // RGBA_8888.
                callback.surfaceCreated(holder);
            }
            holder.emitSurfaceChanged(PixelFormat.RGBA_8888, 640, 360);
        }
        long end = System.currentTimeMillis() + seconds * 1000;
        while (System.currentTimeMillis() < end) {
            // idleFor moves Robolectric's clock 50 ms and runs what falls due, while the sleep
            // gives background threads real time. For 10 s this is at most 200 rounds, so looper
            // time never runs ahead of wall time.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(50);
        }
        // Runs the lifecycle down to onDestroy, which stops the player before the JVM exits.
        controller.pause().stop().destroy();
        System.out.println("example stopped");
    }
}
