/*
 * Plays PCM audio through a streaming AudioTrack, using a byte buffer that the caller fills.
 * InitAudio creates the track and the buffer and returns the buffer length. The caller writes into
 * GetBuffer and calls FillBuffer to push it out. StopAudioPlayback releases only the track, while
 * DeinitAudio also drops the buffer. The mute flag outlives the track and is applied to each new
 * one.
 */
package com.akamai.media;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.util.Log;

class AudioController {
	private AudioTrack mAudio = null;
	private byte[] mAudioBuffer;
	private boolean mMuted = false;

	public AudioController() {
	}

	public void InitializeAudioInterface() {
		InitAudioJavaCallbacks();
	}

	/**
	 * Blocks until the whole buffer has been written. A write of 0 waits 1 ms and retries, and a
	 * negative result (an error of the track) is logged and gives up the rest of the buffer.
	 */
	public int FillBuffer() {
		// With no track or buffer, nothing is written and 1 is still returned.
		if (mAudio == null || this.mAudioBuffer == null) {
			return 1;
		}
		
		int offset = 0;		
		while(offset < mAudioBuffer.length)
		{
			// The full buffer length is written every time, whatever amount the caller filled.
			int written = mAudio.write(mAudioBuffer, offset, mAudioBuffer.length - offset);
			
			if(written > 0)
				offset += written;
			else if( written == 0 ) {
				try {
					Thread.sleep(1);
					continue;
				}
				catch(InterruptedException e) {
					// An interrupt does not end the wait; the loop simply retries.
					continue;
				}
			}
			else {
				Log.d("AkamaiPlayer", "FillBuffer error");
				break;
			}

		}
		
		return 1;
	}

	/**
	 * When a track already exists, nothing is created and only the current buffer length is
	 * returned.
	 */
	public int InitAudio(int sampleRate, int channels, int bitsPerSample, int bufferSize) {
		if(mAudio == null){

			int audioChannels = (channels == 1 ? AudioFormat.CHANNEL_CONFIGURATION_MONO
					: AudioFormat.CHANNEL_CONFIGURATION_STEREO);
			// A bitsPerSample of 1 selects 16-bit PCM, and any other value selects 8-bit.
			int encoding = (bitsPerSample == 1 ? AudioFormat.ENCODING_PCM_16BIT
					: AudioFormat.ENCODING_PCM_8BIT);

			// The size is raised to the AudioTrack minimum. For example, a request of 2048 with a
			// minimum of 4096 becomes 4096.
			if( AudioTrack.getMinBufferSize(sampleRate, audioChannels, encoding) > bufferSize) {
				bufferSize = AudioTrack.getMinBufferSize(sampleRate, audioChannels, encoding);
			}
			
			// A larger buffer from an earlier call is reused, so the returned length can exceed
			// the track's buffer size.
			if(this.mAudioBuffer == null || this.mAudioBuffer.length < bufferSize) {
				this.mAudioBuffer = new byte[bufferSize];
			}
			
			mAudio = new AudioTrack(AudioManager.STREAM_MUSIC, sampleRate,audioChannels, encoding, bufferSize, AudioTrack.MODE_STREAM);
			// The stored mute state is applied before play, so a restarted track starts muted if
			// it was muted before.
			setMuted(mMuted);
			mAudio.play();
		}
		return this.mAudioBuffer.length;
	}
	
	// The volume is kept for the track that the next InitAudio creates.
	public void setMuted(boolean muted) {
		mMuted = muted;
		if (mAudio != null)
			mAudio.setVolume(muted ? 0f : 1f);
	}

	public boolean isMuted() {
		return mMuted;
	}

	public byte[] GetBuffer() {
		return this.mAudioBuffer;
	}

	public int DeinitAudio() {

		if (mAudio != null) {
			mAudio.stop();
			mAudio.release();
			mAudio = null;
		}
		this.mAudioBuffer = null;

		return 1;
	}
	
	/**
	 * The buffer is kept, so the next InitAudio can reuse it.
	 */
	public int StopAudioPlayback() {

		if (mAudio != null) {
			mAudio.stop();
			mAudio.release();
			mAudio = null;			
		}
		return 1;
	}
	
	public int InitAudioThread() {
		// The priority applies only to the calling thread, so this must run on the thread that
		// writes the audio.
		Thread.currentThread().setPriority(Thread.MAX_PRIORITY);
		return 1;
	}	
	
	/**
	 * Returns 0 when there is no track, and 1 otherwise.
	 */
	public int PauseAudioPlayback() {
		
		if (mAudio != null) {
			mAudio.pause();
			return 1;
		}
		return 0;
	}	

	
	public int ResumeAudioPlayback() {
		
		if (mAudio != null) {
			mAudio.play();			
			return 1;
		}
		return 0;
	}
	
	public native void InitAudioJavaCallbacks();
}
