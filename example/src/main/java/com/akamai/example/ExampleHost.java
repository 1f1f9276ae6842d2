package com.akamai.example;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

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

/**
 * The host's part: starts ExampleActivity under Robolectric, keeps its main looper running while it
 * plays, then stops it. Arguments: URL [LICENCE] [MODE] [SECONDS].
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleHost {

    public static void main(String[] args) {
        if (args.length == 0) {
            System.err.println("usage: ExampleHost URL [LICENCE] [MODE] [SECONDS]");
            System.exit(2);
        }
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
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ExampleActivity.class)
                .putExtra(ExampleActivity.EXTRA_URL, args[0])
                .putExtra(ExampleActivity.EXTRA_LICENSE, args.length > 1 ? args[1] : "")
                .putExtra(ExampleActivity.EXTRA_MODE, args.length > 2 ? Integer.parseInt(args[2]) : 10);
        long seconds = args.length > 3 ? Long.parseLong(args[3]) : 10;

        ActivityController<ExampleActivity> controller = Robolectric.buildActivity(ExampleActivity.class, intent).setup();
        long end = System.currentTimeMillis() + seconds * 1000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(50);
        }
        controller.pause().stop().destroy();
        System.out.println("example stopped");
    }
}
