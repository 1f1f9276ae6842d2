/*
 * Runs each decoding worker in its own loop thread and sends incoming media buffers to the workers
 * that take that buffer type. The audio worker is always created and starts as master; a video
 * worker is added only when a surface is given. Workers report buffering and completion through
 * callbacks that are counted, so the parent hears of them only once all workers agree. The
 * volatile stop flag, set by terminate or by any worker's exception, ends every thread's loop.
 */
package com.akamai.media.decoder;

import android.util.Log;
import android.view.Surface;

import com.akamai.media.MediaCodecHelper;

import java.util.ArrayList;

public class MediaEngine {
	
	private String TAG = "MediaEngine";
	
	public static int MEDIA_STATE_PAUSED = 0;
	public static int MEDIA_STATE_PLAYING = 1;
	
	public long masterSampleTime = 0;
	public long masterSampleTimestamp = 0;
	
	public boolean masterIsDown = false;
	public boolean masterIsReady = false;

	public Surface surface = null;
	private Object syn =  new Object();
	
	private MediaCodecHelper _parent = null;
	private volatile boolean _stop = false;

	private ArrayList<IMediaEngineWorker> _workers = null;
	/**
	 * Written by setMediaState and by exiting threads, read on every loop pass and handed to
	 * doWork.
	 */
	private int _state = MEDIA_STATE_PAUSED;
	/**
	 * Workers currently rebuffering; changed under syn in the callbacks but reset without it in
	 * terminate.
	 */
	private int _rebufferWorkerCount = 0;
	private int _finishedWorkerCount = 0;
	
	public MediaEngine(MediaCodecHelper parent, Surface surface) {
		_parent = parent;
		_workers = new ArrayList<IMediaEngineWorker>();

		_workers.add(new MediaEngineAudioWorker(this, true));
		
		if(surface != null) {			
			this.surface = surface;
			_workers.add(new MediaEngineVideoWorker(this, false, surface));
		}
	} 
	
	public void start()	{		
		for (final IMediaEngineWorker worker : _workers) {
			new Thread() {
				public void run() {
					
					if(worker instanceof MediaEngineVideoWorker) {
						android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_DISPLAY);
					} else if(worker instanceof MediaEngineAudioWorker) {
						android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_AUDIO);
					}
					
					// While paused each pass sleeps 10 ms yet still calls doWork with the paused
					// state, so the worker decides what pausing means.
					while(!_stop && !worker.isFinished()) {
						try {
							if(_state == MEDIA_STATE_PAUSED)
								Thread.sleep(10);

							worker.doWork(_state);
						} catch (Exception e) {
							e.printStackTrace();

							// The shared flag stops every other worker thread too; this thread
							// returns without the reset below.
							_stop = true;

							_parent.onError();
							return;
						}						
					}

					// Reached only when the loop stopped before the worker finished: the worker is
					// cleared and, if master, gives up the role, so getBufferCount and
					// getCurrentSegmentURL stop reading it.
					if(!worker.isFinished()) {
						_state = MEDIA_STATE_PAUSED;
						worker.reset();
						
						if(worker.isMaster()) {
							worker.setMaster(false);
							masterIsDown = true;
							masterIsReady = false;							
						}
					}
				};
			}.start();
		}
	}

	public void enqueueBuffer(MediaBuffer buffer) {
		
		Log.d(TAG, "New buffer enqueued");
		
		for (IMediaEngineWorker worker : _workers) {
			// An audio-video buffer goes to both the audio and video workers as the same object;
			// data buffers reach only a worker of data type.
			if((worker.getBufferType() == MediaBuffer.MEDIA_BUFFER_TYPE_VIDEO && 
					(buffer.getType() == MediaBuffer.MEDIA_BUFFER_TYPE_AUDIO_VIDEO
					|| buffer.getType() == MediaBuffer.MEDIA_BUFFER_TYPE_VIDEO))
					|| (worker.getBufferType() == MediaBuffer.MEDIA_BUFFER_TYPE_AUDIO && 
					(buffer.getType() == MediaBuffer.MEDIA_BUFFER_TYPE_AUDIO_VIDEO
					|| buffer.getType() == MediaBuffer.MEDIA_BUFFER_TYPE_AUDIO))
					|| (worker.getBufferType() == MediaBuffer.MEDIA_BUFFER_TYPE_DATA && 
					buffer.getType() == MediaBuffer.MEDIA_BUFFER_TYPE_DATA)) {
				worker.getBufferManager().enqueueBuffer(buffer);
			}
		}
	}
	
	public int getBufferCount() {
		for (IMediaEngineWorker worker : _workers) {
			if(worker.isMaster()) {
				return worker.getBufferManager().getBufferCount();
			}
		}
		
		// No worker holds the master role, as after the master thread has exited.
		return Integer.MAX_VALUE;
	}
	
	public void clearBuffers() {
		for (IMediaEngineWorker worker : _workers) {
			worker.reset();
		}
	}

	public String getCurrentSegmentURL() {
		for (IMediaEngineWorker worker : _workers) {
			if(worker.isMaster()) {
				MediaBuffer currentBuffer = worker.getCurrentBuffer();
				
				if(currentBuffer != null) {
					return currentBuffer.getSegmentUrl();
				}
			}
		}
		
		return null;
	}

	public int getMediaState() {
		return _state;
	}

	public void setMediaState(int state) {
		this._state = state;
	}

	public boolean isRebuffering() {
		// True as soon as one worker rebuffers, although the parent is told only when all do.
		if(_rebufferWorkerCount > 0)
			return true;
		
		return false;
	}
	
	public void terminate() {
		Log.d (TAG, "Terminate");
		
		masterSampleTime = 0;
		
		_rebufferWorkerCount = 0;
		_finishedWorkerCount = 0;
		
		this._stop = true;
	}

	public int onVideoPropertiesChange(int width, int height,
			int frameRate, int bitrate) {
		
		Log.d (TAG, "onVideoPropertiesChange");
		return _parent.onVideoPropertiesChange(width, height, frameRate, bitrate);
	}

	public int onAudioPropertiesChange(int numChannels, int sampleRate, int bitrate)
	{
		Log.d (TAG, "onAudioPropertiesChange");
		return _parent.onAudioPropertiesChange(numChannels, sampleRate, bitrate);
	}

	public int onStartBuffering() {
		synchronized (syn) {
			_rebufferWorkerCount++;
			
			// With two workers the first call only counts; the second, when both are rebuffering,
			// notifies the parent and returns its result.
			if(_rebufferWorkerCount == _workers.size()) {
				Log.d (TAG, "onStartBuffering");
				return _parent.onStartBuffering();
			}
			
			return 0;
		}
	}

	public int onEndBuffering() {
		synchronized (syn) {
			_rebufferWorkerCount--;
			
			// The parent hears the end only when the last rebuffering worker is done.
			if(_rebufferWorkerCount == 0) {
				Log.d (TAG, "onEndBuffering");
				return _parent.onEndBuffering();
			}
			
			return 0;
		}
	}

	public int onPlaybackFinished() {
		synchronized (syn) {
			_finishedWorkerCount++;
			
			if(_finishedWorkerCount == _workers.size()) {
				// Resetting lets a later stream report completion again.
				_finishedWorkerCount = 0;
				Log.d (TAG, "onPlaybackFinished");
				return _parent.onPlaybackFinished();
			}
			
			return 0;
		}
	}
}
