/*
 * Checks that AudioController.FillBuffer returns, instead of looping, once every write to its
 * track fails.
 */
package com.akamai.media;

import static org.junit.Assert.assertFalse;

import android.media.AudioTrack;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AudioControllerTest {

	@Test
	public void fillBufferReturnsWhenTheTrackAnswersWithAnError() throws Exception {
		AudioController controller = new AudioController();
		controller.InitAudio(22050, 1, 1, 4096);
		// A released track answers every write with ERROR_INVALID_OPERATION.
		((AudioTrack) PlayerTestSupport.get(controller, "mAudio")).release();
		// The call runs on a daemon thread behind a bounded join, so a FillBuffer that never
		// returns fails the assertion instead of hanging the test run.
		Thread fill = new Thread(controller::FillBuffer);
		fill.setDaemon(true);
		fill.start();
		fill.join(5000);
		assertFalse("FillBuffer still spins", fill.isAlive());
	}
}
