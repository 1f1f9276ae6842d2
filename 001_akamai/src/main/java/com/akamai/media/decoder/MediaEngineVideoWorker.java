/*
 * Decodes the video track of MPEG-TS segment buffers onto a Surface with a MediaCodec and paces
 * each decoded frame either against its own wall clock or against the master sample time that the
 * parent publishes. Each doWork call runs under the syn lock. It takes the next buffer from the
 * BufferManager, points the TSExtractor at it, and on the first segment, a format change or a
 * discontinuity selects the video track and rebuilds the decoder. It then feeds one input sample
 * and drains one output frame. The worker shares the masterIsReady, masterIsDown, masterSampleTime
 * and masterSampleTimestamp fields with the parent MediaEngine.
 */
package com.akamai.media.decoder;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.media.MediaCodec;
import android.media.MediaCodec.BufferInfo;
import android.media.MediaFormat;
import android.os.Build;
import android.util.Log;
import android.view.Surface;

import java.io.IOException;
import java.nio.ByteBuffer;

public class MediaEngineVideoWorker implements IMediaEngineWorker {
	private String TAG = "MediaEngineVideoWorker";
	
	private static int _bufferType = MediaBuffer.MEDIA_BUFFER_TYPE_VIDEO;

	private long _currentPosition = 0;
	private long _currentStartTime;
	/**
	 * Long.MAX_VALUE works as a sentinel: any real timestamp is lower, so the next output frame
	 * re-anchors the wall clock.
	 */
	private long _previousPT = Long.MAX_VALUE;
	private long _offset;
	private BufferManager _bufferManager;
	private MediaBuffer _buffer;
	private Surface _surface;

	private boolean _finished;
	private boolean _isMaster;

	private boolean _rebuffering;

	private MediaEngine _parent;

	private boolean _externalSync;

	private MediaCodec _codec;

	/**
	 * -1 means no codec input slot is held; a slot stays held across calls while the extractor
	 * yields empty samples.
	 */
	private int _inIndex;
	private ByteBuffer[] _codecInputBuffers;

	private TSExtractor _tsExtractor;
	private boolean _tsExtractorInitialized = false;
	private boolean _videoContentNotPresent = false;
	
	private boolean _isAdaptive = false;
	
	/**
	 * doWork and reset both lock on this, so a reset cannot tear down the codec while a frame is
	 * in flight.
	 */
	private Object syn = new Object();

	private static int MAX_TRY_AGAIN_LATER_CONSECUTIVE_MSGS = 100;
	private long _consecutiveTryAgainLaterMsg=0;

	public MediaEngineVideoWorker(MediaEngine parent, boolean isMaster,
			Surface surface) {
		_parent = parent;
		_isMaster = isMaster;
		_surface = surface;
		_bufferManager = new BufferManager();
		_inIndex = -1;

		_rebuffering = false;
		_finished = false;
		_externalSync = true;
		_previousPT = Long.MAX_VALUE;
		_tsExtractor = new TSExtractor();

	}

	public int getBufferType() {
		return _bufferType;
	}

	public boolean isMaster() {
		return _isMaster;
	}

	public void setMaster(boolean value) {
		_isMaster = value;
	}

	@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
	public void doWork(int state) throws Exception {

		synchronized(syn) {
			if (state == MediaEngine.MEDIA_STATE_PAUSED) {
				_externalSync = true;
				return;
			}
	
			if (_buffer == null) {
				_externalSync = true;
	
				_consecutiveTryAgainLaterMsg = 0;
				_previousPT = Long.MAX_VALUE;
	
				_buffer = _bufferManager.dequeueBuffer();
				
				// Skipped once a segment had no video track, so the lack of video buffers does not
				// raise buffering events.
				if (!_videoContentNotPresent)
					handleRebuffering();
	
				if (_buffer == null) {
					Thread.sleep(10);
					return;
				}
	
				Log.d(TAG, "Buffer dequeued: " + _buffer.getSegmentUrl());
	
				_finished = false;
	
				_tsExtractor.setDataSource(_buffer.getData());
	
	
	
				MediaFormat format = null;
	
				// For a segment that continues the same stream, the current track selection and
				// decoder are kept and the extractor is only advanced onto the new data.
				if (_tsExtractorInitialized
						&& !_buffer.isFormatChange()
						&& !_buffer.isDiscontinuity()) {
					_tsExtractor.advance();
				} else {
	
					format = selectTrack();
					_tsExtractorInitialized = true;
					// The nested finally blocks leave _codec null even when stop or release
					// throws.
					if (_codec != null) {
						try {
							_codec.stop();
						} finally {
							try {
								_codec.release();
							} finally {
								_codec = null;
							}
						}
						_inIndex = -1;
					}
	
					// With no video track, zero dimensions are reported and the parent surface is
					// cleared. _tsExtractorInitialized goes back to false, so the next segment
					// selects the track again.
					if (format == null) {
						Log.e(TAG,
								"Format is NULL");
						onVideoPropertiesChanged(null);
						if (_buffer.isLastSegment()) {
							_parent.onPlaybackFinished();
						}
	
						_parent.surface = null;
						_buffer = null;
						_videoContentNotPresent = true;
						_tsExtractorInitialized = false;
						return;
					} else
						_videoContentNotPresent = false;
	
					if (_codec == null)
						createDecoder(format);
	
					if (format != null)
						onVideoPropertiesChanged(format);
	
				}
	
			}
	
			// A non-master worker keeps its dequeued buffer and polls every 10 ms until the master
			// is ready.
			if (_isMaster == false && !_parent.masterIsReady) {
				Thread.sleep(10);
				return;
			}
	
			// readInputBuffer returns false only for an empty sample; output is still drained when
			// no input slot was free.
			boolean flushed = readInputBuffer();
			if (flushed)
				readOutputBuffer();
		}

	}

	public BufferManager getBufferManager() {
		return _bufferManager;
	}

	public void reset() {
		synchronized (syn) {
			try {
				_bufferManager.clearBuffers();
				if (_buffer != null) {
					_buffer = null;
				}
	
				if (_codec != null) {
					try {
						_codec.stop();
					} finally {
						_codec.release();
					}
					_codec = null;
				}
	
				_inIndex = -1;
	
				_currentPosition = 0;
				_consecutiveTryAgainLaterMsg = 0;
	
				_tsExtractor.reset();
				_tsExtractorInitialized = false;
			} catch (Exception ex ) {
				Log.w(TAG, "Exception resetting the video worker: " + ex.getMessage() );
				ex.printStackTrace();
			} finally {
				_codec = null;
				_tsExtractorInitialized = false;
			}
		}
	}

	public MediaBuffer getCurrentBuffer() {
		return _buffer;
	}

	public boolean isRebuffering() {
		return _rebuffering;
	}

	public boolean isFinished() {
		return _finished;
	}

	/**
	 * Buffering starts only while playback is unfinished and not already buffering, and ends when
	 * a buffer arrives during buffering.
	 */
	private void handleRebuffering() {
		if (_buffer == null) {
			if ((_finished == false) && (_rebuffering == false)) {
				Log.i(TAG, "Rebuffering start");
				_rebuffering = true;
				_parent.onStartBuffering();
			}
		} else {
			if (_rebuffering) {
				Log.i(TAG, "Rebuffering end");
				_parent.onEndBuffering();
				_rebuffering = false;
			}
		}
	}

	private MediaFormat selectTrack() {
		// track type 1 selects the video track
		MediaFormat mediaFormat = _tsExtractor.selectTrack(1);
		if (mediaFormat != null)
			onVideoPropertiesChanged(mediaFormat);
		
		return mediaFormat;
	}

	@SuppressLint("InlinedApi")
	private void createDecoder(MediaFormat format) throws IOException {
		DecoderInfo decoderInfo=null;
		String mime = format.getString(MediaFormat.KEY_MIME);
		
		try {
			decoderInfo = CodecSpecificUtil.getDecoderInfo(mime, false);
			_isAdaptive = decoderInfo.adaptive;
		} catch (CodecSpecificUtil.DecoderQueryException e) {
		}
		
		_codec = MediaCodec.createDecoderByType(mime);
		_codec.configure(format, _surface, null, 0);
		_codec.start();
		_codecInputBuffers = _codec.getInputBuffers();
		
	}

	@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
	private boolean readInputBuffer() {
		boolean flushed = true;
		if (_inIndex == -1)
			_inIndex = _codec.dequeueInputBuffer(2000);
		if (_inIndex >= 0) {
			ByteBuffer buffer = _codecInputBuffers[_inIndex];
			buffer.clear();

			int sampleSize = _tsExtractor.readSampleData(buffer, 0);

			if (sampleSize < 0) {
				_finished = _buffer.isLastSegment();
				_buffer = null;
			} else {
				if (sampleSize > 0)
					_codec.queueInputBuffer(_inIndex, 0, sampleSize,
										   _tsExtractor.getSampleTime(), 0);
				else
					flushed = false;

				_tsExtractor.getSampleTime();
				
				_tsExtractor.advance();

				// An empty sample was not queued, so its input slot is kept for the next sample.
				if (sampleSize > 0)
					_inIndex = -1;
			}
		}

		return flushed;
	}

	private void readOutputBuffer() throws Exception {

		BufferInfo bufferInfo = new BufferInfo();
		boolean release = true;

		int outIndex = _codec.dequeueOutputBuffer(bufferInfo, 2000);

		if (outIndex < 0) {
			if (outIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
				Log.d(TAG, "New video format " + _codec.getOutputFormat());
				onVideoPropertiesChanged(_codec.getOutputFormat());
                _consecutiveTryAgainLaterMsg = 0;
			} else if (outIndex == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
				Log.d(TAG, "Output buffers changed");
                _consecutiveTryAgainLaterMsg = 0;
			} else if (outIndex == MediaCodec.INFO_TRY_AGAIN_LATER){
				
				// Bail out instead of busy looping while the codec keeps returning try again later
				_consecutiveTryAgainLaterMsg++;
				Log.d(TAG, "Info try again later message ("+_consecutiveTryAgainLaterMsg+")");
				// The 101st INFO_TRY_AGAIN_LATER in a row throws. Any real frame or format or
				// buffer change resets the count.
				if (_consecutiveTryAgainLaterMsg > MAX_TRY_AGAIN_LATER_CONSECUTIVE_MSGS) {
					throw new Exception("Maximum number of INFO_TRY_AGAIN_LATER messages received from codec");
				}
			}
		} else {
			
			try {
	
	
				// When the parent reports the master down, this worker promotes itself and marks
				// the master ready.
				if (_parent.masterIsDown) {
					_isMaster = true;
					_parent.masterIsDown = false;
					_parent.masterIsReady = true;
				}
	
				if (_isMaster || !_externalSync) {
	
					// A timestamp below the previous one re-anchors the clock. Example: a frame at
					// 5000 ms anchors at time t0, then a frame at 5040 ms waits until 40 ms have
					// passed since t0.
					if (bufferInfo.presentationTimeUs/1000 < _previousPT) {
						_offset = bufferInfo.presentationTimeUs/1000;
						_currentStartTime = java.lang.System.currentTimeMillis();
					}
	
					long sync = bufferInfo.presentationTimeUs
							/ 1000
							- ((java.lang.System.currentTimeMillis() - _currentStartTime) + _offset);
	
					// A non-master that drifts more than 150 ms from its own clock hands pacing
					// back to the master.
					if (!_isMaster && (sync > 150 || sync < -150)) {
						_externalSync = true;
						_previousPT = Long.MAX_VALUE;
					} else {
						
						while(bufferInfo.presentationTimeUs/1000 > (java.lang.System.currentTimeMillis() - _currentStartTime) + _offset)
							Thread.sleep(4);
	
						
						_previousPT = bufferInfo.presentationTimeUs/1000;
	
					}
				} else {
					long sampleTime = bufferInfo.presentationTimeUs/1000;
	
					// The master position is extrapolated by the milliseconds elapsed since
					// masterSampleTimestamp (nanoTime/1000 gives µs, then /1000 gives ms), and
					// diff is how far this frame is ahead of it.
					_currentPosition = sampleTime + _tsExtractor.getBaseSampleTime();
	
					long elapsedSinceMasterSample = (java.lang.System.nanoTime() / 1000) 	- _parent.masterSampleTimestamp;
	
					long diff = (_currentPosition - _parent.masterSampleTime - (elapsedSinceMasterSample / 1000)) ;
	
					// A frame more than 30 ms behind is released without rendering. A frame more
					// than 11 ms ahead sleeps diff+10 ms; for example, diff 20 sleeps 30 ms. The
					// sleep is capped at 500 ms, and a capped frame is dropped.
					if (diff < -30)
						release = false;
					else if (diff > 11) {
						diff = diff + 10;
	
						if (diff > 500 ) {
							diff = 500;
							release = false;
						}
	
						Thread.sleep(diff);
					} else {
						// Within the -30 to 11 ms window, the worker switches to its own clock,
						// and the sentinel forces a fresh anchor.
						_externalSync = false;
						_previousPT = Long.MAX_VALUE;
	
						Thread.sleep(30);
	
					}
	
				}
	
			} catch (Exception e) {
				Log.e(TAG, "Read output buffer - Sync error" + e.getMessage());
			}
	
			// Only masterSampleTime is published here, in ms; masterSampleTimestamp is not set in
			// this method.
			if (_isMaster)
				_parent.masterSampleTime = bufferInfo.presentationTimeUs/1000;
			
			// A release flag of true renders the frame to the surface, and false discards it.
			_codec.releaseOutputBuffer(outIndex, release);
			_consecutiveTryAgainLaterMsg = 0;
		}

		if (_finished) {
			_parent.onPlaybackFinished();

			reset();

			// Marks the master ready after the reset so that a waiting non-master is not left
			// polling.
			if (_isMaster)
				_parent.masterIsReady = true;
		}

	}

	@SuppressLint("InlinedApi")
	private void onVideoPropertiesChanged(MediaFormat mediaFormat) {
		
		int bitrate = 0, width=0, height=0, framerate=0;
		if (_buffer != null)
			bitrate = _buffer.getBitrateIndex();
		
		try { width = mediaFormat.getInteger(MediaFormat.KEY_WIDTH); } catch(Exception ex ) {};
		try { height = mediaFormat.getInteger(MediaFormat.KEY_HEIGHT); } catch(Exception ex ) {};
		try { framerate = mediaFormat.getInteger(MediaFormat.KEY_FRAME_RATE); } catch(Exception ex) {};
		
		
		_parent.onVideoPropertiesChange(width,height, framerate, bitrate);
		
	}
}
