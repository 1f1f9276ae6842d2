package com.akamai.media;

import android.util.Log;

import com.akamai.media.hls.HlsClient;
import com.akamai.media.hls.VariantItem;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * This class is responsible for bitrate selection and switching
 *
 */
class BitrateSelector {
	
	/**
	 * C'tor
	 * @param hlsClient - an instance of the HlsClient 
	 * @param bitrates - an array of bitrates supported by the player
	 * @param maxBitrate - maximum allowed bitrate to set
	 * @param startPlayBitrateAlgorithmID - bitrate selection algorithm; 0 selects the highest video bitrate below startPlayBitrateLimit
	 * @param startPlayBitrateLimit - the bitrate limit used to select the starting bitrate when algorithm 0 is used
	 */
	public BitrateSelector(HlsClient hlsClient, VariantItem[] bitrates, int maxBitrate, int startPlayBitrateAlgorithmID, int startPlayBitrateLimit)
	{
		mHlsClient = hlsClient;
		
		mMaxBitrate = maxBitrate;
		
		// If no later rule picks a starting bitrate, it is the first variant in the order given,
		// before sorting.
		int bestStartBitrate = bitrates[0].getBitrate();		
		
		// Sorts the caller's array in place. The index logic below assumes index 0 is the lowest
		// bitrate.
		Arrays.sort(bitrates);
		
		// Picks the highest video variant below startPlayBitrateLimit; audio-only variants are
		// skipped. Example: 200000, 500000, 1000000 with a limit of 800000 gives 500000.
		if(startPlayBitrateAlgorithmID == 0)
		{
			for (int i=0; i<bitrates.length; i++)
			{
				int curBitrate = bitrates[i].getBitrate();
				if(!bitrates[i].getVideoCodec().equalsIgnoreCase(""))
				{
					if(curBitrate >= startPlayBitrateLimit)
						break;
					else
						bestStartBitrate = curBitrate;
				}				
			}
		}
		
		for (int i=0; i<bitrates.length; i++)
		{	
			// A variant with neither codec is treated as video. It counts as audio-only only when
			// the video codec is empty and an audio codec is present.
			if (bitrates[i].getVideoCodec().equalsIgnoreCase("") && bitrates[i].getAudioCodec().equalsIgnoreCase(""))
				mBitrateInfos.add(new BitrateInfo(bitrates[i].getBitrate(), false));
			else
				mBitrateInfos.add(new BitrateInfo(bitrates[i].getBitrate(), bitrates[i].getVideoCodec().equalsIgnoreCase("") ? true : false));
			
			// When several variants share a bitrate, the lowest index wins.
			if (mCurrentBitrateIndex == -1 && bitrates[i].getBitrate() == bestStartBitrate)
				mCurrentBitrateIndex = i;
		}
		
		
		// Steps down until the bitrate is at or under the maximum. If every variant is above it,
		// the index ends at -1 and the starting bitrate is -1.
		while(mCurrentBitrateIndex >= 0 && mBitrateInfos.get(mCurrentBitrateIndex).getBitrate() > mMaxBitrate) {
			mCurrentBitrateIndex--;
		}
		
		if(mCurrentBitrateIndex >= 0)
			mStartingBitrate = mBitrateInfos.get(mCurrentBitrateIndex).getBitrate();
		else
			mStartingBitrate  = -1;
		
		Log.d(TAG, "Starting bitrate "+mStartingBitrate);
	}	
 
	/**
	 * Returns the initial bitrate to start play
	 * @return initial bitrate to start playback
	 */
	public int getStartingBitrate(){
		return mStartingBitrate;
	}
	
	/**
	 * Returns the maximum bitrate available
	 * @return max bitrate
	 */
	public int getMaxBitrate(){
		return mMaxBitrate;
	}	
	
	/**
	 * Sets the maximum bitrate
	 * @param maxBitrate - maximum bitrate to set
	 */
	public void setMaxBitrate(int maxBitrate){
		mMaxBitrate = maxBitrate;
	}
	
	/**
	 * Returns the index of the current bitrate
	 * @return current bitrate index
	 */
	public int getCurrentBitrate() {
		return mCurrentBitrateIndex;
	}	
	
	/**
	 * Determines whether bitrate switch is needed
	 * @param segmentUrl - the url of the currently playing segment
	 * @param reportedBitrateKbps - reported device bitrate 
	 * @return true if bitrate switch is needed, false otherwise
	 */
	public boolean isBitrateSwitchNeeded(String segmentUrl, int reportedBitrateKbps)
	{
		// mCurrentBitrateIndex must be at least 0, because ArrayList.get(-1) throws.
		int currentBitrate = mBitrateInfos.get(mCurrentBitrateIndex).getBitrate();
		
		Log.d(TAG, "isBitrateSwitchNeeded: " + segmentUrl + " Current bitrate: " + currentBitrate + " . Reported bitrate:" + reportedBitrateKbps);
		boolean isNeedToSwitchBitrate = false;
		
		// Manual mode is the default. In it, measurements are ignored and only a pending manual
		// request causes a switch.
		if (mManualBitrateSwitching == true)
		{
			if (mManualBitrateSwitch == ManualBitrateSwitch.SwitchDown || mManualBitrateSwitch == ManualBitrateSwitch.SwitchUp)
				isNeedToSwitchBitrate = true;
		}
		else if (reportedBitrateKbps < (currentBitrate * 1.1)) // need to downgrade
		{
			if (mCurrentBitrateIndex != 0) // the lowest bitrate cannot be downgraded
			{
				// Never steps down into an audio-only variant.
				if(mBitrateInfos.get(mCurrentBitrateIndex - 1).isAudioOnly() == true)
					return false; //reporteBitrateKbps is smaller than audio bitrate -  so do not change to audio stream

				// Raises the reliability of the bitrate being left, so switching back up to it
				// later needs more passing checks.
				mBitrateInfos.get(mCurrentBitrateIndex).increaseReliability();
				mBitrateToSwitchIndex = mCurrentBitrateIndex - 1;
				isNeedToSwitchBitrate = true;
			}
		}
		else //need to upgrade
		{
			BitrateInfo newBitratePlayInfo = null;
			int newIndex = mCurrentBitrateIndex;
			
			// Aims for the highest variant whose bitrate times 1.1 is at or under the reported
			// value. It stops at the first one above mMaxBitrate.
			for (int i = mCurrentBitrateIndex + 1; i < mBitrateInfos.size(); i++) 
			{
				newBitratePlayInfo = mBitrateInfos.get(i);
				if (reportedBitrateKbps >= newBitratePlayInfo.getBitrate() * 1.1)
				{
					if(newBitratePlayInfo.getBitrate() > mMaxBitrate) 
					{
						//this bitrate is above limit 
						break;
					}
					
					newIndex = i;
				}
			}
			
			if (newBitratePlayInfo != null && newBitratePlayInfo.getBitrate() != currentBitrate && newIndex > mCurrentBitrateIndex)
			{
				// An upgrade happens only once the target's reliability has run down to 0.
				if(mBitrateInfos.get(newIndex).switchRequested() == true)
				{
					mBitrateToSwitchIndex = newIndex;
					isNeedToSwitchBitrate = true;
				}
			}
		}
		
		// The manual request is consumed by each check, but mBitrateToSwitchIndex stays set until
		// doSwitchBitrate or cancelBitrateSwitch.
		mManualBitrateSwitch = ManualBitrateSwitch.None;
		return isNeedToSwitchBitrate;
	}
	
	/**
	 * Cancels pending bitrate switch
	 */
	public void cancelBitrateSwitch() {
		mBitrateToSwitchIndex = -1;
	}
	
	
	/**
	 * Schedules a bitrate switch up 
	 */
	public void switchBitrateUp() {
		// Unlike switchBitrateDown, this respects mMaxBitrate.
		if(mCurrentBitrateIndex < mBitrateInfos.size() - 1) {
			if(mBitrateInfos.get(mCurrentBitrateIndex + 1).getBitrate() <= mMaxBitrate){
				mBitrateToSwitchIndex = mCurrentBitrateIndex + 1;
				mManualBitrateSwitch = ManualBitrateSwitch.SwitchUp;
				Log.d(TAG, "Bitrate is switched up manually");	
			}			
		}
	}
	
	/**
	 * Schedules a manual switch to the given bitrate index
	 * @param bitrateIndex - bitrate index to set
	 */
	public void setBitrateToPlay(int bitrateIndex) {
		
		// Index 0 is never accepted here. The direction is judged against the pending target, not
		// the current index.
		if(bitrateIndex > 0) {
			if(bitrateIndex < mBitrateToSwitchIndex)
				mManualBitrateSwitch = ManualBitrateSwitch.SwitchDown;			
			else
				mManualBitrateSwitch = ManualBitrateSwitch.SwitchUp;			
				
			mBitrateToSwitchIndex = bitrateIndex;
			Log.d(TAG, "Bitrate is switched  manually");
		}

	}
	
	/**
	 * Schedules a bitrate switch down 
	 */
	public void switchBitrateDown() {
		if(mCurrentBitrateIndex > 0) {
			mBitrateToSwitchIndex = mCurrentBitrateIndex - 1;
			mManualBitrateSwitch = ManualBitrateSwitch.SwitchDown;
			Log.d(TAG, "Bitrate is switched down manually");
		}

	}
	
	/**
	 * Performs bitrate switching 
	 * @param segmentUrl - the url of the segment 
	 * @param curSegmentDelta - the start position passed to the HLS client
	 */
	public void doSwitchBitrate(String segmentUrl, int curSegmentDelta)
	{
		// Applies only a pending target that differs from the current index.
		if (mBitrateToSwitchIndex != -1 && mCurrentBitrateIndex != mBitrateToSwitchIndex)
		{
			
			mCurrentBitrateIndex = mBitrateToSwitchIndex;
		
			Log.d(TAG, "Bitrate is switched to " + mBitrateInfos.get(mCurrentBitrateIndex).getBitrate() + " for " + segmentUrl );			

			// The sequence and the primary state are taken before stop(false) and passed to start,
			// so playback resumes at the same segment on the new bitrate.
			int currentMediaSequenceIndex = mHlsClient.getMediaSequenceForSegment(segmentUrl); 
			Log.d(TAG, "currentMediaSequenceIndex = " + currentMediaSequenceIndex);

			boolean isPlayingPrimary = mHlsClient.isPlayingPrimary();

			mHlsClient.stop(false);

			mHlsClient.start(mBitrateInfos.get(mCurrentBitrateIndex).getBitrate(), currentMediaSequenceIndex, -1, curSegmentDelta, isPlayingPrimary);

			// Clears the target so the next call does nothing until a new switch is scheduled.
			mBitrateToSwitchIndex = -1;
		}
	}
	
	/**
	 * Sets manual bitrate switching to on or off
	 * @param value - true for using manual bitrate, false -for automatic bitrate switching
	 */
	public void setManualBitrateSwitching(boolean value) {
		mManualBitrateSwitching = value;
	}
	
	private enum ManualBitrateSwitch {
		None,
		SwitchUp,
		SwitchDown,
	}
	
	private ArrayList<BitrateInfo> mBitrateInfos = new ArrayList<BitrateInfo>();
	private int mStartingBitrate;
	private int mCurrentBitrateIndex =-1;
	private int mMaxBitrate = 8000000; //by default
	private HlsClient mHlsClient;
	private ManualBitrateSwitch mManualBitrateSwitch = ManualBitrateSwitch.None;
	private int mBitrateToSwitchIndex = -1;
	private boolean mManualBitrateSwitching = true;
	
	
	private final String TAG = "Android SDK Hardware Advanced - BitrateSelector";
}
