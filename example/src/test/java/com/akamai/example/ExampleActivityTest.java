/*
 * Checks that starting the activity in MODE_NATIVE_BASIC, with the licence "forged" and an
 * unreachable URL on port 1 of localhost, makes its listener print an error event. System.out is
 * swapped for an in-memory stream while Robolectric starts the activity. It is restored in
 * finally, so a throwing start cannot leave output redirected.
 */
package com.akamai.example;

import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.akamai.media.VideoPlayerContainer;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ExampleActivityTest {

    @Test
    public void theAppStartsItsPlayerAndPrintsTheRefusalOfAForgedLicence() {
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        PrintStream out = System.out;
        // Autoflush pushes each println into the buffer at once.
        System.setOut(new PrintStream(printed, true));
        try {
            Intent intent = new Intent(RuntimeEnvironment.getApplication(), ExampleActivity.class)
                    .putExtra(ExampleActivity.EXTRA_URL, "http://127.0.0.1:1/master.m3u8")
                    .putExtra(ExampleActivity.EXTRA_LICENSE, "forged")
                    .putExtra(ExampleActivity.EXTRA_MODE, VideoPlayerContainer.MODE_NATIVE_BASIC);
            Robolectric.buildActivity(ExampleActivity.class, intent).setup();
        } finally {
            System.setOut(out);
        }
        // On failure, the message shows everything that was printed.
        assertTrue(printed.toString(), printed.toString().contains("event PLAYER_EVENT_TYPE_ERROR"));
    }
}
