/*
 * Follows the SegmentTimer that each Hardware and Hardware Advanced player owns, reading its
 * private fields by name through PlayerTestSupport.get. The timer's executor must end once the
 * container leaves its window, and starting the timer again must cancel its running task.
 */
package com.akamai.utils;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.ViewGroup;

import com.akamai.media.PlayerTestSupport;
import com.akamai.media.VideoPlayerContainer;
import com.akamai.media.VideoPlayerView;
import com.akamai.media.VideoPlayerViewHardwareAdvanced;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The segment timer each Hardware and Hardware Advanced player starts when it is made. */
@RunWith(RobolectricTestRunner.class)
public class SegmentTimerTest {

    /**
     * These reads depend on the field names mSegmentTimer and mExecService.
     */
    static SegmentTimer timer(VideoPlayerView player) {
        return (SegmentTimer) PlayerTestSupport.get(player, "mSegmentTimer");
    }

    static ExecutorService thread(VideoPlayerView player) {
        return (ExecutorService) PlayerTestSupport.get(timer(player), "mExecService");
    }

    @Test
    public void aPlayerTakenFromItsWindowEndsItsTimerThread() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        VideoPlayerContainer container = new VideoPlayerContainer(activity);
        activity.setContentView(container);
        // Each setMode builds a new player with its own timer, so one executor is captured per
        // mode.
        container.setMode(VideoPlayerContainer.MODE_HARDWARE);
        ExecutorService hardware = thread(container.getVideoPlayer());
        container.setMode(VideoPlayerContainer.MODE_HARDWARE_ADVANCED);
        ExecutorService advanced = thread(container.getVideoPlayer());
        assertFalse(advanced.isShutdown());
        ((ViewGroup) container.getParent()).removeView(container);
        assertTrue(hardware.awaitTermination(5, TimeUnit.SECONDS));
        assertTrue(advanced.awaitTermination(5, TimeUnit.SECONDS));
    }

    @Test
    public void startingAgainWhileRunningCancelsTheEarlierTask() {
        SegmentTimer timer = timer(new VideoPlayerViewHardwareAdvanced(RuntimeEnvironment.getApplication()));
        // The player starts its timer when it is made, so mFuture already holds a task here.
        Future<?> first = (Future<?>) PlayerTestSupport.get(timer, "mFuture");
        timer.resume();
        timer.pause();
        assertTrue(first.isCancelled());
    }
}
