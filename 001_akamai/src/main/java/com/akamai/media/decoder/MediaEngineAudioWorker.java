package com.akamai.media.decoder;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTimestamp;
import android.media.AudioTrack;
import android.media.MediaCodec;
import android.media.MediaFormat;
import android.os.Build;
import android.util.Log;

import java.io.IOException;
import java.lang.reflect.Method;
import java.nio.ByteBuffer;

/**
 * Native android audio decoding
 */
public class MediaEngineAudioWorker implements IMediaEngineWorker {	
	private String TAG = MediaEngineAudioWorker.class.getSimpleName();
	private Object syn = new Object();
	
	private static int _bufferType = MediaBuffer.MEDIA_BUFFER_TYPE_AUDIO;
	
	/** Microseconds in a second. */
	private static final long MICROS_PER_SECOND = 1000000L;
	/** Latency values above this are ignored. */
	private static final long MAX_AUDIO_TRACK_LATENCY_US = 10 * MICROS_PER_SECOND;

	private int _frameSize = 4;
	private int _channels = 2;
	private int _bufferSize;
	private int _sampleRate;	
	
	private boolean _isMaster;
	private MediaEngine _parent;	
	private MediaCodec _codec;
	private TSExtractor _tsExtractor;			
	private MediaBuffer _buffer;
	private BufferManager _bufferManager;
	private ByteBuffer[] _codecOutputBuffers;
	private ByteBuffer[] _codecInputBuffers;
	private AudioTrack _mAudioTrack;
	private int _inIndex;
	private boolean _finished;
	private boolean _rebuffering;
	private int _lastNumberOfChannels = -1;
	private int _lastSampleRate = -1;	

    // Used to give the timestamp of the audio track relative to the start of the stream. Raw AAC has no timestamps.
    private long _timeOffsetForRawAACUs = 0;
	
	// audio session id, reused when the audio track is recreated
	private int _audioSessionId = -1;
	
	/**
     * Access to the track timestamp. Below API 19 this is a no-op implementation and
     * timing relies on the playback head position.
     */
	private final AudioTimestampCompat _audioTimestampCompat;
	/** Used to update {@link #_audioTimestampCompat} at most once per interval. */
	private long _lastTimestampSampleTimeUs;
	/** The system time at which the audio track was last created. */
	private long _audioTrackResumeSystemTimeUs;
	/** The most recent base timestamp in the media time base. */
	private long _audioTrackStartMediaTimeUs = -1;
	/** Indicates whether the last audio timestamp read from the track passed the sanity checks. */
	private boolean _audioTimestampSet;
	/** Used to keep the latency updated. */
	private long _audioTrackLatencyUs;
	/** AudioTrack#getLatency looked up by reflection, or null if unavailable. */
	private Method _audioTrackGetLatencyMethod;
	/** Used to ensure that current position never decreases. */
	private long _lastReportedCurrentPositionUs = Long.MIN_VALUE;
	/** Total number of bytes pushed to the audio track. */
	private long _submittedBytes;
	
	private static final int MIN_TIMESTAMP_SAMPLE_INTERVAL_US = 500000;

	private static final long MAX_AUDIO_TIMESTAMP_OFFSET_US = 10 * MICROS_PER_SECOND;

	// playhead
	private static final int MAX_PLAYHEAD_OFFSET_COUNT = 10;
	private long _lastRawPlaybackHeadPosition;
	/**
	 * The minimum interval between playback head samples used for the
	 * playback offset playhead average.
	 */
	private static final int MIN_PLAYHEAD_OFFSET_SAMPLE_INTERVAL_US = 30000;

	/** Used to smooth over inconsistencies in the playhead position. */
	private final long[] _playheadOffsets;
	/** The number of elements in {@link #_playheadOffsets}. */
	private int _playheadOffsetCount;
	/** The next index to write to in {@link #_playheadOffsets}. */
	private int _nextPlayheadOffsetIndex;
	/** An average of {@link #_playheadOffsets} over a recent short time window. */
	private long _smoothedPlayheadOffsetUs;
	/** Used to update {@link #_smoothedPlayheadOffsetUs} at most once per interval. */
	private long _lastPlayheadSampleTimeUs;
	/** The number of times the playback head position has wrapped around. */
	private long _rawPlaybackHeadWrapCount;
	/** Set while paused; the audio timestamp is not used until a new buffer is dequeued. */
	private boolean _wasPaused = false;
	/** Indicates if playhead samples have been gathered, which could be smoothed out at any time. */
	private boolean _playheadReady = false;
	
	
	/**
	 * Indicates the size of our buffer in terms of the minimum buffer size provided by Android.
	 */ 
	private static final int BUFFER_MULTIPLICATION_FACTOR = 4;

	/**
	 * Indicates the minimum desired buffer size in microseconds.
	 */
	private static final long MIN_BUFFER_DURATION_US = 250000L;

	/**
	 * Indicates the maximum desired buffer size in microseconds.
	 */
	private static final long MAX_BUFFER_DURATION_US = 750000L;
	
	/**
	 * Gets the BufferManager instance for this renderer.
	 * 
	 * @return the buffer manager instance used by this renderer
	 */
	@Override
	public BufferManager getBufferManager() {
		return _bufferManager;
	}
	
	/**
	 * Class constructor.
	 * 
	 * @param parent A MediaEngine instance
	 * @param isMaster Indicates whether this instance is acting as the timing master
	 */
	public MediaEngineAudioWorker(MediaEngine parent, boolean isMaster) {
		_parent = parent;
		_isMaster = isMaster;				
		_bufferManager = new BufferManager();
		_inIndex = -1;
		_rebuffering = false;
		_finished = false;
		_tsExtractor = new TSExtractor();
		// The no-op version's update always returns false, so its getters are never reached
		// through calculateMasterTime.
		if (Build.VERSION.SDK_INT >= 19) {
			_audioTimestampCompat = new AudioTimestampCompatV19();
		} else {
			_audioTimestampCompat = new NoopAudioTimestampCompat();
		}
		if (Build.VERSION.SDK_INT >= 18) {
			try {
				// If the method is absent, the latency stays 0.
				_audioTrackGetLatencyMethod = AudioTrack.class.getMethod("getLatency", (Class<?>[]) null);
			} catch (NoSuchMethodException e) {
				// There's no guarantee this method exists. Do nothing.
			}
		}
		_playheadOffsets = new long[MAX_PLAYHEAD_OFFSET_COUNT];
	}
	
	@Override
    public int getBufferType() {
        return _bufferType;
    }
	
	@Override
	public boolean isMaster() {
		return _isMaster;
	}
	
	@Override
	public void setMaster(boolean value) {
		_isMaster = value;		
	}

	@SuppressLint("InlinedApi")
    @Override
	public void doWork(int state) throws Exception {		
	    // Shares the lock with reset(), so teardown cannot interleave with decoding.
	    synchronized (syn) {                
    		// While paused, do not decode, just keep the master clock updated
    		if (state == MediaEngine.MEDIA_STATE_PAUSED) {    			
    		    // Disables the timestamp path until a new buffer is dequeued.
    		    _wasPaused = true;
    		    // Media is paused, get master clock time, do not process
    		    if (_isMaster && _mAudioTrack != null) {    		        
    		        calculateMasterTime();
    		    }
    		    if (_mAudioTrack != null && _mAudioTrack.getPlayState() == AudioTrack.PLAYSTATE_PLAYING) {
    		        _mAudioTrack.pause();
    		    }
    			return;
    		}    		
    		
    		// Resumes only a track that was paused and is still initialized.
    		if (_mAudioTrack != null && _mAudioTrack.getPlayState() == AudioTrack.PLAYSTATE_PAUSED
                    && _mAudioTrack.getState() == AudioTrack.STATE_INITIALIZED) {
                _mAudioTrack.play();
            }    		
    		
    		// Check if a new buffer needs to be dequeued
    		if (_buffer == null) {
    			_buffer = _bufferManager.dequeueBuffer();
    			// Called after the dequeue attempt, so a null buffer starts rebuffering once and a
    			// non-null one ends it.
    			handleRebuffering();    			    			
    			if (_buffer == null) {    			    
    				// Avoids spinning while no buffer is queued.
    				Thread.sleep(10);
    				return;
    			} else {
    				Log.d(TAG, "Buffer dequeued: " + _buffer.getSegmentUrl());
    				_finished = false;
    				_wasPaused = false;
                    _tsExtractor.setDataSource(_buffer.getData());
                    if (!_tsExtractor.hasAudioTrack()) { 
                        // no audio track
                        Log.w(TAG, "No audio track found, stopping audio worker");
                        // Without audio this worker stops and gives up the master role.
                        _finished = true;
                        _isMaster = false;
                        _parent.masterIsDown = true;
                        return;
                    }
                    MediaFormat format = selectTrack();
                    if (format == null) {
                        // no audio track format
                        Log.w(TAG, "No media format extracted, stopping audio worker");
                        _finished = true;
                        _isMaster = false;
                        _parent.masterIsDown = true;
                        return;
                    }

                    // Raw AAC has no timestamps so we need to keep track of the timestamp of each segment.
                    if (_tsExtractor.isRawAAC() && _buffer.isDiscontinuity()) {
                        // Segment position is converted from seconds to us.
                        _timeOffsetForRawAACUs = _buffer.getSegmentPosition() * MICROS_PER_SECOND;
                        // Discards the current base time to ensure it is recalculated.
                        _tsExtractor.resetTime();
                    }

                    // The first segment only records channels and sample rate; later segments
                    // compare against them.
                    boolean change = false;
                    if (_lastNumberOfChannels == -1) {
                        _lastNumberOfChannels = format.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
                    } else if (_lastNumberOfChannels != format.getInteger(MediaFormat.KEY_CHANNEL_COUNT)) {                        
                        change = true;
                        _lastNumberOfChannels = format.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
                    }
                    if (_lastSampleRate == -1) {
                        _lastSampleRate = format.getInteger(MediaFormat.KEY_SAMPLE_RATE);
                    } else if (_lastSampleRate != format.getInteger(MediaFormat.KEY_SAMPLE_RATE)) {
                        change = true;
                        _lastSampleRate = format.getInteger(MediaFormat.KEY_SAMPLE_RATE);
                    } 
                    
                    // A format change or discontinuity clears all playhead and timestamp state and
                    // drops the codec and track, so both are rebuilt from this format below.
                    if (change || _buffer.isDiscontinuity()) {
                        _lastRawPlaybackHeadPosition = 0;
                        _rawPlaybackHeadWrapCount = 0;
                        _lastPlayheadSampleTimeUs = 0;
                        _nextPlayheadOffsetIndex = 0;
                        _playheadOffsetCount = 0;                        
                        _smoothedPlayheadOffsetUs = 0;
                        _lastTimestampSampleTimeUs = 0;
                        _audioTimestampSet = false;
                        _tsExtractor.resetBaseTime();                        
                        
                        if (_mAudioTrack != null) {
                            if (_mAudioTrack.getState() == AudioTrack.STATE_INITIALIZED) {
                                _mAudioTrack.stop();
                            }
                            _mAudioTrack.release();
                            _mAudioTrack = null;
                        }
                        
                        if (_codec != null) {
                            _codec.stop();
                            _codec.release();
                            _codec = null;
                        }
                        
                        // The held input slot belonged to the released codec.
                        _inIndex = -1;                        
                    }
                    
                    if (_codec == null) {
                        createDecoder(format);
                    }                    
                    
                    if (_mAudioTrack == null) { 
                        createAudioTrack(format);                        
                    }                    
    			}    			
    		}    		   		
    		
    		if (readInputBuffer()) {    			
    			// If we successfully sent more data in the input buffer, try to read from the output buffer
    			readOutputBuffer();
    		}
	    }
	}

	@Override
	public void reset() {		
	    synchronized (syn) {
        	// Reset audio loop structures and clean the instance
	        try {
	            _inIndex = -1;
	            _playheadReady = false;
	            _lastRawPlaybackHeadPosition = 0;
	            _rawPlaybackHeadWrapCount = 0;
	            _lastPlayheadSampleTimeUs = 0;
	            _nextPlayheadOffsetIndex = 0;
	            _playheadOffsetCount = 0;	            
	            _smoothedPlayheadOffsetUs = 0;
	            _lastTimestampSampleTimeUs = 0;
	            _audioTrackStartMediaTimeUs = -1;
	            _lastReportedCurrentPositionUs = Long.MIN_VALUE;
	            _submittedBytes = 0;
	            _audioTimestampSet = false;
	            
	            _parent.masterIsReady = false;
	            
	            // Drops every queued segment along with the current one.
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
	            if (_mAudioTrack != null) {
	                if (_mAudioTrack.getState() == AudioTrack.STATE_INITIALIZED) {
	                    _mAudioTrack.stop();
	                }        
	                _mAudioTrack.release();
	                _mAudioTrack = null;
	            }
	            
	            _tsExtractor.reset();
	        } catch (Exception ex) {
	            Log.w(TAG, "Exception resetting the audio worker: " + ex.getMessage());
	            ex.printStackTrace();
	        } finally {
	            // The codec is cleared even if stop or release threw.
	            _codec = null;
	        }
	    }	       
	}
	
	@Override
	public MediaBuffer getCurrentBuffer() {
		return _buffer;
	}	
	
	@Override
	public boolean isRebuffering() {
		return _rebuffering;
	}
	
	@Override
	public boolean isFinished() {
		return _finished;
	}
	
	/**
	 * Edge-triggered: each start or end callback fires once per transition, and no start fires
	 * after the worker has finished.
	 */
	private void handleRebuffering() {	
		if (_buffer == null) {
			if (!_finished && !_rebuffering) { 				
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
		return _tsExtractor.selectTrack(2);		
	}
	
	@SuppressLint("InlinedApi")
	private void createDecoder(MediaFormat format) throws IOException {		
		String mime = format.getString(MediaFormat.KEY_MIME);
		_codec = MediaCodec.createDecoderByType(mime);
		_codec.configure(format, null, null, 0);	
		_codec.start();
		_codecInputBuffers = _codec.getInputBuffers();
		_codecOutputBuffers = _codec.getOutputBuffers();		
	}
	
	@SuppressLint("InlinedApi")
	private void createAudioTrack(MediaFormat format) {
	    int channels = format.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
        int sampleRate = format.getInteger(MediaFormat.KEY_SAMPLE_RATE);

        int channelConfig = (channels == 1) ? AudioFormat.CHANNEL_OUT_MONO : AudioFormat.CHANNEL_OUT_STEREO;  
        
        // get the calculated buffer size
        int minBufferSize =  AudioTrack.getMinBufferSize(sampleRate, channelConfig, AudioFormat.ENCODING_PCM_16BIT);
        int multipliedBufferSize = minBufferSize * BUFFER_MULTIPLICATION_FACTOR;
        
        // log the channels and sample rate
        Log.i(TAG, "sample=" + sampleRate + ", channels=" + channelConfig);
        // _sampleRate must be set before durationUsToFrames is called below, since that method
        // reads it.
        _sampleRate = sampleRate;

        // determine the maximum and minimum desired buffer sizes
        int bytesPerFrame =  2 /* bytes per sample */ * channels;        
        // Clamp example at 44100 Hz stereo, 4 bytes per frame: 250 ms is 11025 frames = 44100
        // bytes and 750 ms is 33075 frames = 132300 bytes. A minBufferSize of 14144 times 4 =
        // 56576 falls between them and is kept.
        int minAppBufferSize = (int) durationUsToFrames(MIN_BUFFER_DURATION_US) * bytesPerFrame;
        // The upper bound is never below the platform minimum.
        int maxAppBufferSize = (int) Math.max(minBufferSize, durationUsToFrames(MAX_BUFFER_DURATION_US) * bytesPerFrame);

        // clamp multiplyingFactor*minBufferSize between the minimum and maximum allowed buffer sizes
        _bufferSize = multipliedBufferSize < minAppBufferSize ? minAppBufferSize : multipliedBufferSize > maxAppBufferSize ? maxAppBufferSize : multipliedBufferSize;

        // log the interesting information
        Log.i(TAG, "minBufferSize=" + minBufferSize + ", multipliedBufferSize=" + multipliedBufferSize + ", minAppBufferSize=" + minAppBufferSize + ", maxAppBufferSize=" + maxAppBufferSize + ", _bufferSize=" + _bufferSize);

        if (_mAudioTrack != null) {
            Log.e(TAG, "AUDIO TRACK STILL ALIVE: releasing instance");
            _mAudioTrack.release();
            _mAudioTrack = null;
            Log.e(TAG, "AUDIO TRACK is null");
        }
        
        // Reusing the previous session id keeps recreated tracks in the same audio session.
        if (_audioSessionId != -1) { 
            _mAudioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, format.getInteger(MediaFormat.KEY_SAMPLE_RATE), channelConfig, AudioFormat.ENCODING_PCM_16BIT, _bufferSize, AudioTrack.MODE_STREAM, _audioSessionId);      
        } else { 
            _mAudioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, format.getInteger(MediaFormat.KEY_SAMPLE_RATE), channelConfig, AudioFormat.ENCODING_PCM_16BIT, _bufferSize, AudioTrack.MODE_STREAM);
        }        
        // Creation time, used by sampleSync to discard earlier timestamps.
        _audioTrackResumeSystemTimeUs = System.nanoTime() / 1000;
        if (_mAudioTrack.getState() == AudioTrack.STATE_INITIALIZED) {
            _mAudioTrack.play();
        }
        _audioSessionId = _mAudioTrack.getAudioSessionId();        
	}
	
	private boolean readInputBuffer() {
		boolean success = true;
		// -1 means no input slot is held. When the extractor runs dry, the slot stays in _inIndex
		// and takes the next segment's first sample.
		if (_inIndex == -1) {
			// Waits up to 10 ms for a free input slot.
			_inIndex = _codec.dequeueInputBuffer(10000);
		}
		if (_inIndex >= 0) {
		    ByteBuffer inputBuffer = _codecInputBuffers[_inIndex];
			inputBuffer.clear();
			int sampleSize = _tsExtractor.readSampleData(inputBuffer, 0);
			if (sampleSize < 0) {
				// Playback finishes only at the end of the last segment. Clearing _buffer makes
				// the next doWork dequeue another one. success stays true, so pending output is
				// still drained.
				_finished = _buffer.isLastSegment();
				_buffer = null;				
			} else {
			    long presentationTimeUs = _tsExtractor.getSampleTime();
				if (sampleSize > 0) {
					_codec.queueInputBuffer(_inIndex, 0, sampleSize, presentationTimeUs, 0);
				} else {
					// An empty sample returns false, so output is not read on this pass, and keeps
					// the input slot for the next sample.
					success = false;
				}
				_tsExtractor.advance();
				if (sampleSize > 0)
					_inIndex = -1;
			}			
		}
		return success;
	}
	
	@SuppressLint("InlinedApi")
	private void readOutputBuffer() { 		
		MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
		int res = _codec.dequeueOutputBuffer(info, 10000);		
		if (res >= 0) {
			// PTS minus the duration of this buffer's frames. For example, 4096 bytes / 4 = 1024
			// frames at 44100 Hz is 23219 us earlier.
			final long bufferStartTime = info.presentationTimeUs - framesToDurationUs(info.size / _frameSize);            
            // Set from the first output buffer only, clamped at 0. Only reset() restores -1; a
            // discontinuity leaves it unchanged.
            if (_audioTrackStartMediaTimeUs == -1) {
                _audioTrackStartMediaTimeUs = Math.max(0, bufferStartTime);
            } 
            
			int outputBufIndex = res;
            ByteBuffer buf = _codecOutputBuffers[outputBufIndex];

            // info.size bytes are copied out of the codec buffer because the track is written from
            // a byte array.
            final byte[] chunk = new byte[info.size];
            buf.get(chunk);
            buf.clear();
            if (chunk.length > 0) {
                _submittedBytes += _mAudioTrack.write(chunk, 0, chunk.length);
            }
            if (_isMaster) {            
                // update _parent timestamps with this track's
                calculateMasterTime();
            }                        
            // The output buffer is returned only after its bytes have been copied and written.
            _codec.releaseOutputBuffer(outputBufIndex, false);            
		} else if (res == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) { 
			MediaFormat format = _codec.getOutputFormat();			
			Log.d(TAG, "New audio format: " + format.toString());
			if (_mAudioTrack.getState() == AudioTrack.STATE_INITIALIZED) {
				_mAudioTrack.stop();
			}			
			createAudioTrack(format);
			onAudioPropertiesChanged(format);
		} else if (res == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {			
			Log.d(TAG, "Output buffers changed");			
			_codecOutputBuffers = _codec.getOutputBuffers();
			// Frame size is recomputed as 16-bit samples times the current channel count.
			_frameSize = 2 * _channels;
		} else if (res == MediaCodec.INFO_TRY_AGAIN_LATER) {
			Log.d(TAG, "Info try again later message");
		}
		
		// _finished is set when the last segment's samples run out. reset() clears masterIsReady,
		// so it is set again afterwards for a master.
		if (_finished) {
		    _parent.onPlaybackFinished();
		    reset();
		    if (_isMaster) {
		        _parent.masterIsReady = true;
		    }
		}
	}	
	
	/**
	 * A missing key keeps the previous value; a missing bitrate is reported as 0.
	 */
	@SuppressLint("InlinedApi")
	private void onAudioPropertiesChanged(MediaFormat format) {
		try {
			_channels = format.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
		} catch (Exception ex) { }
		
		try {
			_sampleRate = format.getInteger(MediaFormat.KEY_SAMPLE_RATE);
		} catch (Exception ex) { }
		
		int bitrate = 0;
		try {
			bitrate = format.getInteger(MediaFormat.KEY_BIT_RATE);
		} catch (Exception ex) { }
		
		_parent.onAudioPropertiesChange(_channels, _sampleRate, bitrate);
		
		// With no surface, video properties are reported as zeros plus the current buffer's
		// bitrate index.
		if (_parent.surface == null) {
			// this is an audio stream, so no video
			// report video quality change event
			_parent.onVideoPropertiesChange(0, 0, 0, _buffer.getBitrateIndex());
		}
	}
	
	private void calculateMasterTime() {
        long playbackPositionUs;
        long systemClockUs;

	    sampleSync();
        
        systemClockUs = System.nanoTime() / 1000;	        
        
        // The timestamp path is used only when the last timestamp passed the checks and no pause
        // has occurred since the last dequeue, because _wasPaused is cleared only when a new
        // buffer is dequeued.
        if (_audioTimestampSet && !_wasPaused) {        
        	// Extrapolate the frame position from the last timestamp to the current system time.
        	long elapsedSinceTimestampUs = systemClockUs - (_audioTimestampCompat.getNanoTime() / 1000);
        	long framesSinceTimestamp = durationUsToFrames(elapsedSinceTimestampUs);
        	long currentFramePosition = _audioTimestampCompat.getFramePosition() + framesSinceTimestamp;
        	// Position = frames played relative to the track, plus the start time of the first
        	// output buffer, plus the extractor base time converted from ms to us, plus the raw
        	// AAC segment offset. For example, at 44100 Hz with framePosition 44100 and 20 ms
        	// elapsed, 882 frames are added, giving 1020000 us before the offsets.
        	playbackPositionUs = framesToDurationUs(currentFramePosition) + _audioTrackStartMediaTimeUs + _tsExtractor.getBaseSampleTime() * 1000 + _timeOffsetForRawAACUs;        	        	
        	
        } else {        		    
            // Until sampleSync has stored an offset, the raw playhead is used directly. After
            // that, the smoothed offset applied to the current clock is used.
            if (_playheadOffsetCount == 0) {
                playbackPositionUs = getPlayheadPositionUs() + _audioTrackStartMediaTimeUs + _tsExtractor.getBaseSampleTime() * 1000 + _timeOffsetForRawAACUs;                
            } else {
                playbackPositionUs = systemClockUs + _smoothedPlayheadOffsetUs + _audioTrackStartMediaTimeUs + _tsExtractor.getBaseSampleTime() * 1000 + _timeOffsetForRawAACUs;
            }
            // Mixer and driver latency is subtracted only on the playhead paths; the timestamp
            // already reflects output time.
            playbackPositionUs -= _audioTrackLatencyUs;	            	          
        }        
        // Reported time never goes backwards. The Long.MIN_VALUE start value lets the first
        // position through, and reset() restores it.
        playbackPositionUs = Math.max(_lastReportedCurrentPositionUs, playbackPositionUs);
        _lastReportedCurrentPositionUs = playbackPositionUs;
        
        // Master time is published in ms, together with the system clock in us at which it was
        // taken.
        _parent.masterSampleTime = playbackPositionUs / 1000;
        _parent.masterSampleTimestamp = System.nanoTime() / 1000;
        // Ready is signalled only after sampleSync has seen the playhead move.
        if (_playheadReady) {
            _parent.masterIsReady = true;
        }
	}
	
	private void sampleSync() {
		long playbackPositionUs = getPlayheadPositionUs();        	
		// A zero playhead leaves _playheadReady and all samples unchanged.
		if (playbackPositionUs == 0) {
			// The AudioTrack hasn't output anything yet.
			return;
		}

		_playheadReady = true;
		
		long systemClockUs = System.nanoTime() / 1000;
		if (systemClockUs - _lastPlayheadSampleTimeUs >= MIN_PLAYHEAD_OFFSET_SAMPLE_INTERVAL_US) {
			// Each offset is the playhead position minus the system clock, so adding the current
			// clock back later extrapolates the position without querying the track.
			_playheadOffsets[_nextPlayheadOffsetIndex] = playbackPositionUs - systemClockUs;
			// Ring buffer of MAX_PLAYHEAD_OFFSET_COUNT slots; once the count saturates at 10, the
			// oldest offset is overwritten.
			_nextPlayheadOffsetIndex = (_nextPlayheadOffsetIndex + 1) % MAX_PLAYHEAD_OFFSET_COUNT;
			if (_playheadOffsetCount < MAX_PLAYHEAD_OFFSET_COUNT) {
				_playheadOffsetCount++;
			}
			_lastPlayheadSampleTimeUs = systemClockUs;
			_smoothedPlayheadOffsetUs = 0;
			for (int i = 0; i < _playheadOffsetCount; i++) {
				// Each offset is divided before summing, so the mean is truncated per term. For
				// example, offsets of -1000 and -3000 with a count of 2 give -500 + -1500 = -2000.
				_smoothedPlayheadOffsetUs += _playheadOffsets[i] / _playheadOffsetCount;
			}
		}
		
		// Timestamp and latency queries run at most every 500 ms; playhead offsets are sampled
		// every 30 ms or more.
		if (systemClockUs - _lastTimestampSampleTimeUs >= MIN_TIMESTAMP_SAMPLE_INTERVAL_US) {			
			_audioTimestampSet = _audioTimestampCompat.update(_mAudioTrack);
			if (_audioTimestampSet) {
				
				// Perform sanity checks on the timestamp.            	
				long audioTimestampSystemClockUs = _audioTimestampCompat.getNanoTime() / 1000;
				// _audioTrackResumeSystemTimeUs is set when the track is created, so a timestamp
				// older than that belongs to a previous track.
				if (audioTimestampSystemClockUs < _audioTrackResumeSystemTimeUs) {
					// The timestamp corresponds to a time before the track was created.
					_audioTimestampSet = false;
				} else if (Math.abs(audioTimestampSystemClockUs - systemClockUs) > MAX_AUDIO_TIMESTAMP_OFFSET_US) {
					// The timestamp time base is probably wrong.
					_audioTimestampSet = false;
					Log.w(TAG, "Spurious audio timestamp: " + _audioTimestampCompat.getFramePosition() + ", " + audioTimestampSystemClockUs + ", " + systemClockUs);
				} 
			}

			// getLatency reports ms and includes the track buffer. The buffer duration is removed
			// using _frameSize. For example, 100 ms latency with a 17640-byte buffer at 4 bytes
			// per frame and 44100 Hz gives 4410 frames = 100000 us, so the result is 0.
			if (_audioTrackGetLatencyMethod != null) {
				try {                          
					// Compute the audio track latency, excluding the latency due to the buffer (leaving
					// latency due to the mixer and audio hardware driver).
					_audioTrackLatencyUs = (Integer) _audioTrackGetLatencyMethod.invoke(_mAudioTrack, (Object[]) null) * 1000L - framesToDurationUs(_bufferSize / _frameSize);
					// Sometimes the latency excluding the buffer is negative. Replace negative values
					// with zero.
					_audioTrackLatencyUs = Math.max(_audioTrackLatencyUs, 0);
					// Sanity check that the latency doesn't exceed the maximum
					// possible.
					if (_audioTrackLatencyUs > MAX_AUDIO_TRACK_LATENCY_US) {
						Log.w(TAG, "Ignoring impossibly large audio latency: " + _audioTrackLatencyUs);
						_audioTrackLatencyUs = 0;
					}
				} catch (Exception e) {
					// The method existed, but doesn't work. Don't try again.
					_audioTrackGetLatencyMethod = null;
				}
			}

			_lastTimestampSampleTimeUs = systemClockUs;
		}
	}
	
	/**
	 * Returns 0 while the sample rate is unknown. For example, 44100 frames at 44100 Hz is 1000000
	 * us.
	 */
	private long framesToDurationUs(long frameCount) {
		return _sampleRate > 0 ? (frameCount * MICROS_PER_SECOND / _sampleRate) : 0;
	}		
	
	private long getPlayheadPositionUs() {
		return framesToDurationUs(getPlaybackHeadPosition());
	}
	
	private long getPlaybackHeadPosition() {
		// AudioTrack#getPlaybackHeadPosition() returns an unsigned 32-bit value.
		long rawPlaybackHeadPosition = _mAudioTrack.getPlaybackHeadPosition() & 0xFFFFFFFFL;

		// A raw value below the previous one means the unsigned 32-bit frame counter wrapped, so
		// one more multiple of 2^32 frames is added to every later result. For example, a previous
		// raw value of 4294967000 followed by 200 gives 200 + 4294967296 = 4294967496 frames.
		if (_lastRawPlaybackHeadPosition > rawPlaybackHeadPosition) {
			// The value must have wrapped around.
			_rawPlaybackHeadWrapCount++;			
		}
		_lastRawPlaybackHeadPosition = rawPlaybackHeadPosition;
		return rawPlaybackHeadPosition + (_rawPlaybackHeadWrapCount << 32);
	}
	

	private long durationUsToFrames(long durationUs) {
	    return (durationUs * _sampleRate) / MICROS_PER_SECOND;
	}
	
	/**
	 * Used to access timestamps obtained from the audio track.
	 * Abstracts over AudioTimestamp and AudioTrack.getTimestamp, which was only introduced in API 19.
	 */
	private interface AudioTimestampCompat {

		/**
		 * @see android.media.AudioTimestamp#nanoTime
		 */
		long getNanoTime();

		/**
		 * @see android.media.AudioTimestamp#framePosition
		 */
		long getFramePosition();
		/**
		 * @see android.media.AudioTrack#getTimestamp
		 */
		boolean update(AudioTrack audioTrack);
	}

	/**
	 * AudioTimestampCompat that does nothing, as AudioTimestamp is not available below API 19.
	 */
	private static final class NoopAudioTimestampCompat implements AudioTimestampCompat {

		@Override
		public long getNanoTime() {
			// Should never be called.
			throw new UnsupportedOperationException();
		}

		@Override
		public long getFramePosition() {
			// Should never be called.
			throw new UnsupportedOperationException();
		}

		/**
		 * @return false (as the timestamp is not updated).
		 */
		@Override
		public boolean update(AudioTrack audioTrack) {
			return false;
		}
	}

	/**
	 * AudioTimestampCompat implementation that wraps Android API 19's AudioTimestamp and
	 * AudioTrack.getTimestamp.
	 */
	@TargetApi(19)
	private static final class AudioTimestampCompatV19 implements AudioTimestampCompat {
		private final AudioTimestamp audioTimestamp;

		public AudioTimestampCompatV19() {
			audioTimestamp = new AudioTimestamp();
		}

		@Override
		public long getNanoTime() {
			return audioTimestamp.nanoTime;
		}

		@Override
		public long getFramePosition() {
			return audioTimestamp.framePosition;
		}

		@Override
		public boolean update(AudioTrack audioTrack) {
			return audioTrack.getTimestamp(audioTimestamp);
		}
	}
}
