package com.akamai.media;

import android.util.Log;

/**
 * This class represents bitrate structure for the {@link BitrateSelector} class
 *
 */
class BitrateInfo {

	/**
	 * C'tor
	 * @param bandwidth
	 * @param isAudioOnly
	 */
	public BitrateInfo(int bandwidth, boolean isAudioOnly){
		mBandwidth=bandwidth;
		mIsAudioOnly = isAudioOnly;
	}
		
	/**
	 * Returns bitrate 
	 * @return the bitrate of the current object
	 */
	public  int getBitrate() { 
		return mBandwidth; 
	}

	public  boolean isAudioOnly() { 
		return mIsAudioOnly; 
	}


	/**
	 * Sets the bitrate of the current object
	 * @param bandwidth - the new bitrate of the the current object
	 */
	public void setBitrate(int bandwidth)
	{
		mBandwidth=bandwidth;
	}
	
	private int mBandwidth;
	private boolean mIsAudioOnly; 
	
	private final String TAG = "BitrateInfo";
	
	/**
	 * Capped at 4. Each increase makes switchRequested refuse one more switch to this bitrate.
	 */
	public void increaseReliability() {
		if(mCurrentReliability < mMaxReliability)
			mCurrentReliability++;
		Log.d(TAG, "increaseReliability: " + mCurrentReliability);
		
	}

	/**
	 * Returns true only at 0 and otherwise uses up one level. Example: after two increases, the
	 * first two calls return false and the third returns true.
	 */
	boolean switchRequested() {
		boolean switchNeeded = false;
		
		if(mCurrentReliability == 0)
		{
			Log.d(TAG, "switchRequested: " + mCurrentReliability);
			switchNeeded = true;
		}
		else
		{
			mCurrentReliability--;
			Log.d(TAG, "switchRequested: " + mCurrentReliability);
		}
		
		return switchNeeded;
	}
	
	private int mCurrentReliability = 0;
	private final int mMaxReliability = 4;
}
