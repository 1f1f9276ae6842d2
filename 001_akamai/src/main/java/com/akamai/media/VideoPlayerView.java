package com.akamai.media;

import android.view.View;

import com.akamai.media.elements.QualityLevel;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Interface that represents the available methods that are shared across all the video player versions.
 */
public interface VideoPlayerView {

	
	//CONSTANTS: Full Screen mode for setFullScreenMode method. It defines how the video behaves when the "full screen" option is set on. 
	
	/** VideoPlayerView Full screen mode. Does not affect image dimensions in full screen mode */
	public static final int FULLSCREEN_MODE_NONE = 1;
	/** VideoPlayerView Full screen mode. Only expand width of the video to fullscreen. Proportionally expand the height based on the original width to height ratio. */
	public static final int FULLSCREEN_MODE_KEEP_ASPECT_RATIO = 2;
	/** VideoPlayerView Full screen mode. Stretch width and height of the video to fullscren dimensions. */
	public static final int FULLSCREEN_MODE_TOTAL = 3;
	
	//CONSTANTS: Video Quality mode for setVideoQuality method. It defines the criteria for automatic bitrate switching.
	
	/** VideoPlayerView Video Quality mode. Always maintain the lowest bitrate */
	public static final int MEDIA_VIDEO_QUALITY_LOW = 0;
	/** VideoPlayerView Video Quality mode. Always maintain a medium-quality bitrate */
	public static final int MEDIA_VIDEO_QUALITY_MEDIUM = 1;
	/** VideoPlayerView Video Quality mode. Try to always maintain the highest video quality of the available bitrates. */
	public static final int MEDIA_VIDEO_QUALITY_HIGH = 2;
	/** VideoPlayerView Video Quality mode. Automatically select bitrates according to the CPU/scheduling of the system, network traffic and the overall performance of the device. */
	public static final int MEDIA_VIDEO_QUALITY_AUTO = 3;

	//CONSTANTS: Re-buffering mode for setRebufferingMode method. It defines if the size of the re-buffering is managed manually or automatically by the player.
	
	/** VideoPlayerView Rebuffering mode. Re-buffering size is governed by the value only and does not do any automatic calculations. */
	public static final int MEDIA_REBUFFERING_MODE_MANUAL = 0;
	/** VideoPlayerView Rebuffering mode. Re-buffering size is controlled automatically by the player: value is ignored */
	public static final int MEDIA_REBUFFERING_MODE_AUTOMATIC = 1;
	
	
	//CONSTANTS: Starting algorithm for setHLSStartingAlgorithm method. First segment to play in the HLS protocol is defined by this algorithm.
	
	/** VideoPlayerView HLS Starting Algorithm mode. Akamai logic. */
	public static final int HLS_STARTING_ALGORITHM_AKAMAI = 0;
	/** VideoPlayerView HLS Starting Algorithm mode. Apple logic. */
	public static final int HLS_STARTING_ALGORITHM_APPLE = 1;
	
	
	//CONSTANTS: Default NetSession Mode. It defines if the player enables direct file playback from NetSessionInterface.
	
	/** VideoPlayerView NetSession Mode. NetSession will not interfere with player loading. */
	public static final int NETSESSION_MODE_DISABLED = 0;
	/** VideoPlayerView NetSession Mode. NetSession is allowed to be used. */
	public static final int NETSESSION_MODE_ALLOWED = 1;
	/** VideoPlayerView NetSession Mode. NetSession will be forced to run and the player will never roll-back to other streaming protocols. */
	public static final int NETSESSION_MODE_REQUIRED = 2;
	
	
	
	
	//CONSTANTS: Configuration of playback behavior in case of PTS glitches on Transport Stream based formats. It defines if these glitches should be handled in any way.
	/** VideoPlayerView Drop Wrong TS Packet mode. Uses the exact frames from the encoder with no adjustments or corrections. */
	public static final int DROP_WRONG_TIMESTAMP_PACKETS_NEVER = 0;
	/** VideoPlayerView Drop Wrong TS Packet mode. Only adjusts Video-On-Demand (VOD) files with timestamp discontinuities. */
	public static final int DROP_WRONG_TIMESTAMP_PACKETS_ONLY_VOD = 1;
	/** VideoPlayerView Drop Wrong TS Packet mode. Always adjusts discontinuities, which can lead to audio/video sync and latency issues when used on live streams. */
	public static final int DROP_WRONG_TIMESTAMP_PACKETS_ALWAYS = 2;
	
	
	//Error code returned by getLastErrorCode method. It defines the type of error occurred during playback.
	/** VideoPlayerView Error code returned by getLastErrorCode method. Success. */
	public static final int ERROR_SUCCESS = 0;
	/** VideoPlayerView Error code returned by getLastErrorCode method. Network Issue.  */
	public static final int ERROR_NETWORK_UNAVAILABLE = 1;
	/** VideoPlayerView Error code returned by getLastErrorCode method. Resource does not exist. */
	public static final int ERROR_NETWORK_RESOURCE_DONT_EXIST = 2;
	/** VideoPlayerView Error code returned by getLastErrorCode method. Security issue.  */
	public static final int ERROR_NETWORK_SECURITY_ISSUE = 3;
	/** VideoPlayerView Error code returned by getLastErrorCode method. The specified format is not supported. */
	public static final int ERROR_FORMAT_UNKNOWN = 4;
	/** VideoPlayerView Error code returned by getLastErrorCode method. General error related to device resources issues. */
	public static final int ERROR_RESOURCES_ISSUE = 5;
	/** VideoPlayerView Error code returned by getLastErrorCode method. A critical error occurred with a TS Segment. */
	public static final int ERROR_TS_SEGMENT_INVALID = 6;
	
	//CONSTANTS: Version of the player
	
	/** VideoPlayerView Version 2 */
	public static final String VERSION_2 = "5.26.0";
	
	
	/**
	 * Plays a stream or a video on-demand.
	 * @param URL The URL of a stream or an URL to a Content Provider Entity containing video content (AKA AMPFeed)
	 */
	public void playUrl(String URL);
	
	/**
	 * Plays a stream from a URL.
	 * @param URL The URL of a stream or an URL to a Content Provider Entity containing video content (AKA AMPFeed)
	 * @param startPosition The starting time of playback.
	 */
	public void playUrl(String URL, int startPosition);
		
	/**
	 * Plays an audio-only stream from a URL.
	 * @param URL The URL of a stream or an URL to a Content Provider Entity containing video content (AKA AMPFeed)
	 */
	public void playAudioUrl(String URL);
	
	/**
	 * Plays an audio-only stream from a URL.
	 * @param URL The URL of a stream or an URL to a Content Provider Entity containing video content (AKA AMPFeed)
	 * @param startPosition The starting time of playback.
	 */
	public void playAudioUrl(String URL, int startPosition);
	
	/**
	 * Plays a stream from a valid AMPFeed. Loads streams info from a feed url.
	 * @param URL URL of a Content Provider Entity
	 */
	public void playFeedFromUrl(String URL);
	
	/**
	 * Plays a stream from JSON result of the AMPFeed response.
	 * @param JSON JSON body of a response returned by the Content Provider Entity.
	 */
	public void playFeedFromJson(String JSON);
	
	/**
	 * Stops the player.
	 */
	public void stop();
	
	/**
	 * Pauses the player at the current playback position.
	 */
	public void pause();
	
	/**
	 * Resumes playback from the pause position
	 */
	public void resume();

	/**
	 * Seek to the specified hours and minutes from the beginning of the stream. It assumes an available valid seeking position "HH:MM"
	 * @param hours The hours of time to Seek.
	 * @param minutes The minutes of time to Seek.
	 */
	public void seek(int hours, int minutes) ;
	
	/**
	 * Seeks to the live edge of a live stream.
	 */
	public void seekToLive();
	
	/**
	 * Switches to the next higher bitrate level.
	 * @throws Exception Throws an exception for several reasons. e.g. The current bitrate switching mode is automatic.
	 */
	public void switchBitrateUp() throws Exception;

	
	/**
	 * Switches to the next lower bitrate level.
	 * @throws Exception Throws an exception for several reasons. e.g. The current bitrate switching mode is automatic.
	 */
	public void switchBitrateDown() throws Exception;
	
	/**
	 * Sets the maximum bitrate that the player can request
	 * @param maxBitrate The max bitrate expressed as a value. To find out all available bitrates use the {@link getBitratesCount() and getBitrateByIndex(n)} methods.
	 */
	public void setMaxBitrate(int maxBitrate);

	/**
	 * Sets the current bitrate to play.
	 * @param index The index of the new bitrate. To find the correct index use the {@link getIndexByBitrate(n)}  method.
	 * @throws Exception Throws an exception for several reasons. e.g. New bitrate is higher than the current maximum bitrate or the current bitrate switching mode is automatic.
	 */
	public void setBitrateToPlay(int index) throws Exception;
	
	/**
	 * Sets the starting bitrate index for adaptive streams. Call this method before playUrl().
	 * @param bitrateIndex The index of the new starting bitrate. To find the correct index use the {@link getIndexByBitrate(n)}  method.
	 */
	public void setStartingBitrateIndex(int bitrateIndex);
	
	/**
	 * Retrieves the number of the available bitrates. Only when a stream is running.
	 * @return The number of bitrates.
	 */
	public int getBitratesCount();
	
	/**
	 * Retrieves the Bitrate according to its index.
	 * @param index the bitrate by index number. Number has to be GREATER or EQUAL to ZERO. MUST BE LESS than the NUMBER OF BITRATES
	 * @return The bitrate.
	 */
	public int getBitrateByIndex(int index);
	
	/**
	 * Retrieves the Bitrate index according to its value.
	 * @param bitrate The bitrate value.
	 * @return The bitrate index.
	 */
	public int getIndexByBitrate(int bitrate);
	
	/**
	 * Checks if a Bitrate is available.
	 * @param bitrate The bitrate value.
	 * @return True if it exists, False if not.
	 */
	public Boolean isBitrateSupported(int bitrate);
	
	/**
	 * Checks if the player is running.
	 * @return true if the player is playing or buffering Content
	 *         false in any other case
	 */
	public boolean isPlaying();
	
	/**
	 * Checks if the player is paused.
	 * @return true if the player is paused
	 *         false in any other case
	 */
	public boolean isPaused();
	
	/**
	 * Checks if the player is in error.
	 * @return true if the player is in error state
	 *         false in any other case
	 */
	public boolean isError();
	
	/**
	 * Checks if the player has finished playing the current stream.
	 * @return true if the player has finished
	 *         false in any other case
	 */
	public boolean isFinished();
	
	/**
	 * Checks if the player is seeking.
	 * @return true if the player is seeking
	 *         false in any other case
	 */
	public boolean isSeeking();
	
	/**
	 * Checks if the stream is audio Only.
	 * @return true if the audio only
	 *         false in any other case
	 */
	public boolean isAudioOnly();
	
	/**
	 * Checks if the player is in full screen mode.
	 * @return true if the player is in fullscreen mode
	 *         false in any other case
	 */
	public boolean isFullScreen();
	
	/**
	 * Checks if the stream is live.
	 * @return true if the stream is live
	 *         false in any other case
	 */
	public boolean isLive();

	/**
	 * Checks if the player is playing back but an event has interrupted it. e.g. A phone call.
	 * @return true if the playback has been interrupted.
	 *         false in any other case.
	 */
	public boolean isPlaybackProcessInterrupted();
	
	/**
	 * Checks if the player is resuming after an activity resume event.
	 * @return true if player was resumed
	 *         false in any other case.
	 */
	public boolean isResumingAfterActivityResume();
	
	/**
	 * Gets the current time position of playback. Number of seconds from the start of the stream.
	 * @return The current playback time in seconds.
	 *         1234,5 seconds would return 1234.
	 */
	public int getTimePosition();
	/**
	 * Gets the current time position of playback. Number of milliseconds from the start of the stream.
	 * @return The current playback time in milliseconds.
	 *         1234,5 seconds would return 1234500.
	 */
	public long getTimePositionMS();
	
	/**
	 * Gets the current time position in a epoch Date format.
	 * @return The current time as a Date.
	 */
	public Date getTimePositionAsDate();

	/**
	 * Gets the seek position in seconds from the DVRStart.
	 * @return The current position in seconds as an int.
	 */	
	public int getPositionInDVR();

	/**
	 * Gets the length of the active DVR window. DVRLength only makes sense in the context of the {@link getTimePosition() getTimePosition} and {@link getPositionInDVR() getPositionInDVR}.
	 * @return For VOD streams, it returns the length of the whole asset in seconds.
	 * For Live streams it returns the length between the start and the live edge of the player.
	 */
	public long getDVRLength();
	
	/**
	 * Gets the latest Presentation Time Stamp (PTS) of the current video.
	 * @return The time as long.
	 */
	public long getLastPTS();
	
	/**
	 * @internal 
	 * Method for osmo-Android testing purposes.
	 * Enables/Disables the A/V sync mode. 
	 * @param adjustTimestamps It configures the synchronization mode between True/False
	 */
	public void setAdjustTimestamps(boolean adjustTimestamps);
	
	/**
	 * @internal 
	 * Method for osmo-Android testing purposes.
	 * Disables the dynamic audio feature. 
	 * @param disable If set to True it disables the dynamic audio playback.
	 */
	public void setDisableDynamicAudioFeature(boolean disable);
	
	/**
	 * @internal 
	 * Method for osmo-Android testing purposes.
	 * Set the playback behavior in case of PTS glitches on Transport Stream based formats.
	 * @param drop_mode The drop mode can be between DROP_WRONG_TIMESTAMP_PACKETS_NEVER, DROP_WRONG_TIMESTAMP_PACKETS_ONLY_VOD and DROP_WRONG_TIMESTAMP_PACKETS_ALWAYS.
	 */
    public void setDropWrongTimestampPacketsMode(int drop_mode);

	/**
	 * Lifecycle hook named after the activity callback. isResumingAfterActivityResume reports
	 * whether the player is coming back through this path.
	 */
	public void onResume();
	
	/**
	 * Lifecycle hook named after the activity callback, the counterpart of onResume.
	 */
	public void onPause();

	/** Destroys any player object that was created. */
	public void onDestroy();
	
	/**
	 * Returns the low level streams info. Valid when player is running. 
	 * @return Text with stream info.
	 */
	public String getStreamsInfo();

	/**
	 * Returns the width of the video.
	 * @return The width of the video.
	 */
	public int getVideoWidth();
	
	/**
	 * Returns the height of the video.
	 * @return The height of the video.
	 */
	public int getVideoHeight();

	/**
	 * Retrieves the video duration.
	 * @return The duration.
	 */
	public int getDuration();
	
	/**
	 * Returns the current bitrate of the video in bits.
	 * @return Bitrate in bits. e.g. a bitrate of 285000 bits/sec is returned as 285000.
	 */
	public long getCurrentBitrate();
	
	/**
	 * The Full screen mode defines the bahavior of a element when full screen mode is set to on.
	 * Use the FULLSCREEN_MODE_NONE, FULLSCREEN_MODE_KEEP_ASPECT_RATIO and FULLSCREEN_MODE_TOTAL constants to set the desired behavior.
	 * @param fullScreenMode The value of the full screen mode.
	 */
	public void setFullScreenMode(int fullScreenMode);
	
	/**
	 * Sets the fullscreen mode on.
	 * @param fullscreen If True it sets the fullscreen mode to On.
	 */
	public void setFullScreen(boolean fullscreen);
	
	/**
	 * Retrieves the value of the full screen mode setting.
	 * Use the FULLSCREEN_MODE_NONE, FULLSCREEN_MODE_KEEP_ASPECT_RATIO and FULLSCREEN_MODE_TOTAL constants to interpret the result.
	 * @return The Full screen mode setting. 
	 */
	public int getFullScreenMode();
	
	/**
	 * Retrieves the percentage of reBuffer done.
	 * @return The percentage online calculation.
	 */
	public int getBufferingPercentage();
	
	/**
	 * This method configures the way that the re-buffering size of the player is controlled.
	 * Use this method in conjunction with the setRebufferingSize() in order to achieve the requested behavior.	 
	 * @param rebufferingMode Defines the way that the size is managed from the player. Available values are
	 * 			MEDIA_REBUFFERING_MODE_MANUAL, MEDIA_REBUFFERING_MODE_AUTOMATIC
	 */	
	public void setRebufferingMode(int rebufferingMode);
	
	/**
	 * This method configures the size of the re-buffering.
	 * Use this method in conjunction with the setRebufferingMode() in order to achieve the requested behavior.
	 * @param rebufferingSize Defines the size of re-buffering in ms.
	 */	
	public void setRebufferingSize(int rebufferingSize);
	
	/**
	 * Registers a player event listener. Use to receive events from the player using the IPlayerEventsListener interface.
	 * @param listener The player event listener. 
	 */
	public void setEventsListener(IPlayerEventsListener listener);

	/**
	 * Unregisters a player event listener registered with setEventsListener.
	 * @param listener The player event listener.
	 */
	public void removeEventsListener(IPlayerEventsListener listener);

	/**
	 * Mutes the player's audio.
	 */
	public void mute();

	/**
	 * Unmutes the player's audio.
	 */
	public void unmute();

	/**
	 * Checks if the player's audio is muted.
	 * @return true if muted.
	 */
	public boolean isMuted();
	
	/**
	 * Registers a Segment info listener. Use to receive segment information from the player.
	 * @param listener The Segment Info listener. 
	 */	
	public void setSegmentInfoListener(ISegmentInfoListener listener);
	
	/**
	 * Retrieves the number of times the bitrate was switched up since the beginning of the stream.
	 * @return The number of times.
	 */
	public int getBitratesSwitchesUp();
	
	/**
	 * Retrieves the number of times the bitrate was switched down since the beginning of the stream.
	 * @return The number of times.
	 */
	public int getBitratesSwitchesDown();
	
	/**
	 * Retrieves the number of times the player re-buffered since the beginning of the stream.
	 * @return The number of times.
	 */	
	public int getRebuffers();
	
	/**
	 * Retrieves the time that the player spent on re-buffering since the beginning of the stream.
	 * @return The time spent on re-buffering.
	 */	
	public double getRebufferingTime();
	
	/**
	 * Calculates the number of displayed frames per second during playback.
	 * @return The number of FPS.
	 */
	public long getFPS();
	
	/**
	 * The average value calculation of the FPS.
	 * @return The average FPS value.
	 */
	public long getAvgFPS();
	
	/**
	 * Calculates the FPS of the stream regardless if all frames are shown on screen during playback.
	 * @return The number of FPS
	 */
	public double getEncodedFPS();

	/**
	 * Retrieves the protocol currently use on the streaming.
	 * @return The kind of protocol used.
	 */
	public String getProtocol();
	
	/**
	 * Retrieves the IP of the remote server used during playback.
	 * @return The IP.
	 */
	public String getServerIp();
	
	/**
	 * Retrieves the port of the remote server used during playback.
	 * @return The port.
	 */
	public int getServerPort();
	
	/**
     * Retrieves the last http error code that occurred in the player. 
     * @return The http error code.
     */
    public int getLastHttpErrorCode();
	
    /**
     * Retrieves the latest measured bandwidth.
     * @return The bandwidth value.
     */	
	public int getLastMeasuredBandwidth();
	
	/**
	 * @internal 
	 * Method for osmo-Android testing purposes.
	 * Set the mode for how the content drops frames.
	 * @param dropFrames if True the player will drop frames according to the available resources,
	 *                   if False then will not drop any frame.
	 */
	public void setDropFrames(boolean dropFrames);
	
	/**
	 * Sets the mode for how the content switches the bitrate.
	 * @param videoQualityMode The video quality mode.
	 *  -> Use MEDIA_VIDEO_QUALITY_AUTO for automatically control the bitrate switching
	 *  -> Use MEDIA_VIDEO_QUALITY_LOW for maintaining low bitrate
	 *  -> Use MEDIA_VIDEO_QUALITY_MEDIUM for maintaining medium level bitrate
	 *  -> Use MEDIA_VIDEO_QUALITY_HIGH for maintaining a high bitrate
	 *  
	 */
	public void setVideoQuality(int videoQualityMode);
	
	/**
	 * If set to true and there are alternative streams with Video, the player will avoid using audio only streams.
	 * @param avoid If set to False it does not avoid using audio only streams. True sets the avoid mode on.
	 */
	public void setAvoidAudioOnlyStreams(boolean avoid);
	
	/**
	 * Parameter to choose the way for re-buffering when start playback.
	 * @param useBufferingWhenStarting If set to True then the player will try to re-buffer before starting to play.
	 *         				   	       If set to False the player will start playing immediately.
	 */
	public void setUseBufferingWhenStarting(boolean useBufferingWhenStarting);
	
	/**
	 * Parameter to select the HLS starting algorithm. 
	 * @param startingAlgorithm HLS_STARTING_ALGORITHM_AKAMAI or HLS_STARTING_ALGORITHM_APPLE.
	 */
	public void setHLSStartingAlgorithm(int startingAlgorithm);

	/**
	 * Parameter to define the default netsession mode.
	 * @param netSessionMode NETSESSION_MODE_DISABLED, NETSESSION_MODE_ALLOWED or NETSESSION_MODE_REQUIRED.
	 */
	public void setNetSessionMode(int netSessionMode);
	
	public void setLogEnabled(boolean logEnabled);

/**
 * Chooses single- or multithreaded operation. In automatic mode VideoPlayerContainer selects
 * MODE_SOFTWARE only on devices with more than one CPU core, which its own comment calls the
 * multithreaded player version.
 */
public void setUseMultiThread( boolean useMultiThread) ;
	
	/**
	 * Enables or disables manual bitrate switching. 
	 * @param manualSwitching If set to true manual switching is enabled.
	 */
	public void setManualSwitching(boolean manualSwitching);

	/**
	 * Sets whether video profiles incompatible with the first profile are avoided.
	 * @param avoid If set to true incompatible video profiles are avoided.
	 */
	public void setAvoidIncompatibleVideoProfiles(boolean avoid)  ;

	/**
	 * Sets whether profiles with a video resolution incompatible with the first profile resolution are avoided.
	 * @param avoid If set to true profiles with incompatible resolution are avoided.
	 */
	public void setAvoidIncompatibleVideoResolutions(boolean avoid) ;	

	/**
	 * Enables or disables resuming the playback automatically after a System event.
	 * @param autoResume if set to false will disable the media player auto resume mode.
	 */
	public void setAutoResume(boolean autoResume);

	/**
	 * Returns the amount of data that has been downloaded.
	 * @return the amount of data downloaded.
	 */
	public long getBytesLoaded();
	
	/**
	 * Returns information about the VideoPlayerView object.
	 * @return containing information.
	 */
	public String about();

	/**
	 * Use this method to set the progress bar to be updated with the playback loading progress.
	 * @param progressBar a progressBar in which the playback loading progress will be included.
	 */
	public void setProgressBarControl(View progressBar) ;
	
	/**
	 * Returns the progress bar control view.
	 * @return null if view doesn't exist otherwise it returns the view object.
	 */
	public View getProgressBarControl() ;

	/**
	 * @internal 
	 * Method for osmo-Android testing purposes.
	 * Set the debug Url.
	 */
	public void setDebugUrl(String url);
	
	/**
	 * @internal 
	 * Method for osmo-Android testing purposes.
	 * Enables or disables debugging.
	 */
	public void setDebugingActive(Boolean debugingActive);

	/**
	 * Load the license data from a string into the SDK.
	 * @param licenseData  String with the license data.
	 */	
	public void setLicense(String licenseData) ;
	
	/**
	 * Returns the package name the license covers.
	 * @return the package name.
	 */
	public String getLicensePackageName();
	
	/**
	 * Returns the license expiration date.
	 * @return The license expiration date.
	 */
	public Date getLicenseExpirationDate();

	/**
	 * Checks if the current license has expired.
	 * @return true if the current license has expired
	 *         false in other case
	 */	
	public boolean isLicenseExpired();
	
	/** 
	 * Returns the textual desciption of the current player version.
	 * @return the version description.
	 */
	public String getVersionDescription();
	
	/**
	 * Sets the default audio config to be used by the player when it does not get these informations by decoding the audio packets.
	 * @param numChannels  The number of audio channels config in hex (0x1 => 1 Channel, 0x2 => 2 Channels, 0x6 => 6 Channels)
	 * @param sampleRate  The samplerate config in hex (0x3e80 => 16000 Hz, 0xac44 => 44100 Hz, 0xbb80 => 48000 Hz)
	 */	
	public void setDefaultAudioConfig(int numChannels ,int sampleRate);
	
	/**
	 * Sets the Media Analytics configuration URL.
	 * @param fileName  The configuration URL.
	 */	
	public void setMediaAnalyticsConfigUrl(String fileName);
	
	/**
	 * Sets the Media Analytics data.
	 * @param customerId  The customer identification ID.
	 * @param customerMetadataUrl  The customer metadata Url.
	 */	
	public void setMediaAnalyticsData(String customerId, String customerMetadataUrl);
	
	/**
	 * Sets ID of current Viewer Diagnostics session.
	 * @param id  The viewer diagnostics ID.
	 */	
	public void setMediaAnalyticsViewerDiagnosticsId(String id) ;
	
	/**
	 * Sets ID of current viewer that is used for tracking purposes.
	 * @param id  The viewer ID.
	 */	
	public void setMediaAnalyticsViewerId(String id) ;
	
	/**
	 * Get stream url.
	 * @return stream url
	 */
	public String getStreamUrl();

	/**
	 * Get feed
	 * @return AMPFeed object instance
	 */
	public AMPFeed getFeed();
	 
	/**
	 * Get the last error code.
	 * @return Return the error code
	 */
	public int getLastErrorCode();
	

	/**
	 * Get view width.
	 * @return The width of the view in pixels.
	 */
	public int getWidth();

	/**
	 * Get view height.
	 * @return The height of the view in pixels.
	 */
	public int getHeight();
	
	/**
	 * Gets the location of the video view on the screen.
	 */
	public int[] getLocationOnScreen();
	
	/**
     * Clears all the buffers AND resets the video rendering area. 
     */    
	public void clearRenderBuffer();

	/**
	 * Seek position upon start of playback
	 */
	public void setInitialSeekingPosition(int startPosition);
	
	/**
	 * Reports the download progress of a segment.
	 * @param segmentUrl The segment url.
	 * @param bytes The number of bytes downloaded.
	 */
	public void onSegmentProgress(String segmentUrl, int bytes);
	
	 /**
     * @brief Returns URI of last downloaded segment.
     * @return the segment url
     */
    public String getCurrentSegmentUrl();

    /**
     * Sets whether the codec format change is forced upon a bitrate change.
     * @param forceFormatChange if set to false the format change is not forced.
     */
    public void setForceFormatChange(boolean forceFormatChange);

    /**
     * @internal 
     * Method for osmo-Android testing purposes.
     * Enables/Disables the hardware seeking protection.
     * @param allowSeekingProtection  If set to false it disables the protection.
     */
    public void setHardwareSeekingProtection(boolean allowSeekingProtection);

    /**
     * @internal 
     * Method for CP internal use.
     * Sets the Akamai algorithm value.
     * @param narrowBandwidth  Set int bps value.
     */
    public void setAkamaiAlgorithmValue(int narrowBandwidth);
    
    /**
     * @internal 
     * Method for CP internal use.
     * Forces OMX decoding.
     * @param forceOMX  If set to true OMX decoding is forced.
     */
    public void setForceOMXdecoding(boolean forceOMX);
    
	/**
	 * Set the color of the background to the specified color. 
	 * @param color The background color
	 */
	public void setBackgroundColor(int color);

	/**
	 * Registers a touch listener on the player's view (every player is a View).
	 * @param listener The touch listener.
	 */
	public void setOnTouchListener(View.OnTouchListener listener);

	// The UI modules call the player in these forms; each is one of the calls above.

	/** Adds a player event listener (setEventsListener appends). */
	default void addEventsListener(IPlayerEventsListener listener) { setEventsListener(listener); }

	/** Seeks to the position in seconds. */
	default void seek(int position) { seek(position, 0); }

	/** Resumes playback. */
	default void resumeAndRequestAudioFocus() { resume(); }

	/** Duration in seconds: the DVR window on a live stream. */
	default int getStreamDuration() { return isLive() ? (int) getDVRLength() : getDuration(); }

	/** Duration of the timeline the controls show, in seconds. */
	default int getTimelineDuration() { return getStreamDuration(); }

	/** Position on that timeline in seconds: in the DVR window on a live stream. */
	default int getCurrentTimelinePosition() { return isLive() ? getPositionInDVR() : getTimePosition(); }

	/** Stream position of a timeline position: the timeline is the stream itself. */
	default int getTimelineStreamPosition(int timelinePosition) { return timelinePosition; }

	/**
	 * Returns the quality levels of the stream, one per bitrate, in bitrate index order.
	 * @return The quality levels.
	 */
	default List<QualityLevel> getQualityLevels() {
		List<QualityLevel> levels = new ArrayList<QualityLevel>();
		for (int i = 0; i < getBitratesCount(); i++)
			levels.add(new QualityLevel(getBitrateByIndex(i)));
		return levels;
	}
}
