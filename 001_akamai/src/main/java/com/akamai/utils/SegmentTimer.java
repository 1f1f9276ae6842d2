package com.akamai.utils;

import com.akamai.media.VideoPlayerView;

import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class SegmentTimer {
	public static final int DEFAULT_TICK = 50;
	public static final int INFINITY = -1;

	private long mDuration = 0;
	private int  mElapsedTime = 0;
	private ScheduledExecutorService mExecService = Executors.newSingleThreadScheduledExecutor();
	private Future<?> mFuture = null;
	private long mInterval = 0;
	private volatile boolean mIsRunning = false;
	private VideoPlayerView mParentVideoPlayerView = null;
	private String mCurrentSegmentUrl = "";

	public SegmentTimer(VideoPlayerView parent) {
		mParentVideoPlayerView = parent;
		mInterval = DEFAULT_TICK;
		mDuration = INFINITY;
		mElapsedTime = 0;
	}

	protected void onFinish() {
	}

	protected void onTick() {
		mParentVideoPlayerView.onSegmentProgress(mCurrentSegmentUrl, mElapsedTime);
	}

	public void cancel() {
		pause();
		mElapsedTime = 0;
	}

	public long getElapsedTime() {
		return mElapsedTime;
	}

	public long getRemainingTime() {
		if(mDuration < 0)
			return INFINITY;

		return mDuration - mElapsedTime;
	}

	public boolean isRunning() {
		return mIsRunning;
	}

	public synchronized void pause() {
		if( !mIsRunning )
			return;

		mFuture.cancel(false);
		mIsRunning = false;
	}

	/** Ends the timer's thread for good: the view calls it once it can play no more. */
	public void release() {
		pause();
		mExecService.shutdown();
	}

	public void restart(String segmentUrl) {
		start(segmentUrl);
	}

	public void resume() {
		start(mCurrentSegmentUrl);
	}

	/**
	 * Elapsed time starts at -DEFAULT_TICK and onTick runs before the increment, so reported times
	 * are -50, 0, 50, ... ms. resume also comes here, so elapsed time is not kept across a pause.
	 * A task already running is cancelled first.
	 */
	public synchronized void start(String segmentUrl) {
		pause();
		mElapsedTime = -DEFAULT_TICK;

		mIsRunning = true;
		mFuture = mExecService.scheduleWithFixedDelay( new Runnable() {
			public void run() {
				// a new segment started playing: restart counting for it
				String currentSegmentUrl = mParentVideoPlayerView.getCurrentSegmentUrl();
				// Empty URLs are ignored and the comparison ignores case. On a change the old task
				// is cancelled and a new one is scheduled, but this run still continues below. A pause
				// made meanwhile stands.
				synchronized (SegmentTimer.this) {
					if( mIsRunning && !currentSegmentUrl.equals("") && !currentSegmentUrl.equalsIgnoreCase(mCurrentSegmentUrl)) {
						mCurrentSegmentUrl = currentSegmentUrl;
						cancel();
						restart(currentSegmentUrl);
					}
				}

				// No tick is sent and no time is counted while paused or seeking.
				if(!mParentVideoPlayerView.isPlaying() || mParentVideoPlayerView.isSeeking())
					return;

				onTick();
				mElapsedTime += mInterval;

				// The INFINITY duration (-1) never reaches onFinish.
				if( mDuration > 0 && mElapsedTime >= mDuration ) {
					onFinish();
					mFuture.cancel(false);
				}
			}}, 0, mInterval, TimeUnit.MILLISECONDS);
	}
}
