package com.akamai.media.hls;

import android.app.Service;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.text.format.Time;

import com.akamai.utils.LogManager;
import com.akamai.utils.Utils;

import java.util.Date;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Main implementation of the HLS and MediaKit integration
 * 
 */
public class AkamaiHLSService extends Service implements MemoryBufferProcessor {

	/**
	 * Command to register a client that receives the service messages
	 */
	static public final int MSG_REGISTER_CLIENT = 1;
	
	/**
	 * Command to unregister the current client
	 */
	static public final int MSG_UNREGISTER_CLIENT = 2;

	/**
	 * Command to load and parse the main playlist (single bitrate or mutlibitrate)
	 */
	static public final int MSG_LOAD_MAIN_PLAYLIST = 3;
	
	/**
	 *Command sent to the client informing about the main playlist parsing results
	 */
	static public final int MSG_MAIN_PLAYLIST_IS_LOADED = 4;
	
	/**
	 * Command to start the playback from the server side.
	 */
	static public final int MSG_START_PLAY = 5;
	
	/**
	 * Message sent to the client with the result of starting the playback
	 */
	static public final int MSG_PLAY_IS_STARTED = 6;
	
	/**
	 * Command to stop the downloading/processing/http server
	 */
	static public final int MSG_STOP_SERVER = 7;
	
	/**
	 * Number of samples in the system being processed or sent
	 * Return value to the client with the information about the number
	 * of pending samples
	 */
	static public final int MSG_QUEUED_SEGMENTS = 8;
	
	/**
	 * Update the playback/seeking/bandwidth info
	 */
	static public final int MSG_UPDATE_PLAYBACK_INFO = 9;
	
	/**
	 * Seek operation requested by the client
	 */
	static public final int MSG_PLAYER_SEEK = 10;
	
	/**
	 * Notification from the server side that seek completed
	 */
	static public final int MSG_SEEK_SUCCEEDED = 11;
	
	/**
	 * Player paused
	 */
	static public final int MSG_PLAYER_PAUSED = 12;
	
	/**
	 * Player resumed
	 */
	static public final int MSG_PLAYER_RESUMED = 13;
	
	/**
	 * New bandwidth has been notified by the server side
	 */
	static public final int MSG_BANDWIDTH_INFO = 14;
	
	/**
	 * Switch bitrate is requested by the client
	 */
	static public final int MSG_SWITCH_BITRATE = 15;
	
	/**
	 * Send a MSG_GET_POSITION_RESULT message with the current playback position
	 */
	static public final int MSG_GET_POSITION_REQUEST = 16;
	
	/**
	 * Message returning the current playback position to the client
	 */
	static public final int MSG_GET_POSITION_RESULT = 17;
	
	/**
	 * Bitrate switch succeeded
	 */
	static public final int MSG_SWITCH_BITRATE_SUCCEEDED = 18;
	
	/**
	 * Playback finished
	 */
	static public final int MSG_PLAYBACK_FINISHED = 19;
	
	/**
	 * Resume succeeded. 
	 */
	static public final int MSG_RESUME_SUCCEEDED = 20;
	
	/**
	 * Let the engine know what kind of network session it should use
	 */
	static public final int MSG_NETSESSION_MODE = 21;
	
	/**
	 * Notify to the client that a playback error has been produced
	 */
	static public final int MSG_PLAYBACK_ERROR = 22;
	
	/**
	 * A segment has been downloaded
	 */
	static public final int MSG_SEGMENT_DOWNLOADED = 23;
	
	/**
	 * Server url associated to a bundle message
	 */
	static public final String HSL_SERVER_URL_KEY = "HlsServerUrl";
	
	/**
	 * Start position associated to a bundle message
	 */
	static public final String START_POSITION_KEY = "StartPositionKey";
	
	/**
	 * Date position associated to a bundle message
	 */
	static public final String DATE_POSITION_KEY = "DatePositionKey";
	
	/**
	 * DVR position associated to a bundle message
	 */
	static public final String DVR_POSITION_KEY = "DVRPositionKey";
	
	/**
	 * Safe seek start offset in seconds associated to a bundle messages
	 */
	static public final String STARTOFFSET_POSITION_KEY = "StartOffsetPositionKey";
		
	/**
	 * Summary of the bytes length downloaded by the client
	 */
	static public final String BYTES_LEN_POSITION_KEY = "BytesLenPositionKey";
	
	/**
	 * Number of buffers to be downloaded so far
	 */
	static public final String BUFFERS_TO_DOWNLOAD_POSITION_KEY = "BuffersToDownloadPositionKey";
	
	/**
	 * Last pts downloaded so far
	 */
	static public final String LAST_PTS_POSITION_KEY = "LastPtsPositionKey";
	
	/**
	 * The current segment being played back
	 */
	static public final String CURRENT_SEGMENT_URL_KEY = "CurrentSegmentUrlKey";
	
	/**
	 * Url of a segment just downloaded
	 */
	static public final String SEGMENT_DOWNLODED_URL_KEY = "SegmentDownloadedUrlKey";

	/**
	 * Data of a segment just downloaded
	 */
	static public final String SEGMENT_DOWNLODED_DATA_KEY = "SegmentDownloadedDataKey";

	
	/**
	 * Error codes
	 */
	static public final int NO_ERROR = 0;
	static public final int MAIN_PLAYLIST_LOAD_ERROR = 1;
	static public final int INVALID_SERVER_STATE_ERROR = 2;
	static public final int PROCESSING_BUFFER_ERROR = 3;	
	
	/**
	 * Code meaning an error in the operation requested to the server
	 */
	static public final int STREAM_RESULT_IS_ERROR = -1;
	
	/**
	 * Code meaning the operation requested is valid for live streams
	 */
	static public final int STREAM_RESULT_IS_LIVE_STREAM = 0;
	
	/**
	 * Code meaning the operation requested is valid for vod streams
	 */
	static public final int STREAM_RESULT_IS_VOD_STREAM = 1;
	
	static public final int RTSP_PORT = 7655;
	/**
	 * Number of processed segments held before the server starts. It also sets the post-seek
	 * countdown.
	 */
	static public final int CACHE_SIZE = 1;
	
	static private final String TAG = "Android SDK HW - Service";

	/**
	 * Task used to process the main playlist async loading
	 */
	private class MainPlaylistLoader extends AsyncTask<String, Void, VariantItem[]>
	{
		private AkamaiHLSService mService;

		public MainPlaylistLoader(AkamaiHLSService service)
		{
			mService = service;
		}

		@Override
		protected VariantItem[] doInBackground(String... params)
		{
			String url = params[0];

			return mService.loadMainPlaylist(url);
		}

		@Override
		protected void onPostExecute(VariantItem[] result)
		{
			LogManager.log(TAG, "onPostExecute");
			mService.sendMainPlaylistLoadedResult(result);
			super.onPostExecute(result);
		}
	};
	

	@Override
	public void setLastErrorCode(int errorCode, int lastHttpErrorCode) {
		mLastHTTPErrorCode = lastHttpErrorCode;
		// Arguments go out swapped: arg1 is the HTTP code and arg2 the error code.
		sendMessageToClient(MSG_PLAYBACK_ERROR, lastHttpErrorCode, errorCode);
	}
	
	/**
	 * Get the number of queued buffers waiting to be sent to the player
	 * @return The number of buffers being processed
	 */
	@Override
	public int getBuffersInQueue()
	{
		return mNativeHelper.getBuffersInQueue();
	}
	
	/**
	 * Get the number of processed buffers 
	 * @return The number of buffers processed and being processed
	 */
	public int getBuffersProcessed()
	{
		return mBuffersProcessed; 
	}
	
	/**
	 * Check if buffers have to be processed because of a pending seek result
	 * @return true while a seek result is pending
	 */
	@Override
	public boolean forceBufferProcessing()
	{
		// True from a successful seek until MSG_SEEK_SUCCEEDED has been delivered and mSeekResult
		// cleared.
		if (mSeekResult != null)
		{
			return true;
		}
		
		return false;
	}
	
	/**
	 * Get the client bandwidth being used in the last download
	 * @return The client bandwidth
	 */
	public int getClientBandwidth()
	{
		return mHlsClient.getClientBandwidth();
	}
	
	/** 
	 * Communication between the client and the service. Private to the service
	 * @param message Message sent to the client
	 * @param arg1 Message argument 1
	 * @param arg2 Message argument 2
	 * @return false if the message could not be sent
	 */
	private boolean sendMessageToClient(int message, int arg1, int arg2) {
		// Only a RemoteException gives false. With no client registered nothing is sent and the
		// result is still true.
		boolean res = true;
		if (mClient != null) {
			Message msg = Message.obtain(null, message);
			msg.arg1 = arg1;
			msg.arg2 = arg2;
			try {
				mClient.send(msg);
			} catch (RemoteException exc) {
				LogManager.error(TAG, "Failed to send message to the client");
				exc.printStackTrace();
				res = false;
			}
		}
		
		return res;
	}
	
	private boolean sendMessageToClient(int message, String url, byte[] dataBuffer) {
		boolean res = true;
		if (mClient != null) {
			Message msg = Message.obtain(null, message);
			Bundle messageData = new Bundle();
			messageData.putString(SEGMENT_DOWNLODED_URL_KEY, url);
			messageData.putByteArray(SEGMENT_DOWNLODED_DATA_KEY, dataBuffer);
			msg.setData(messageData);
			
			try {
				mClient.send(msg);
			} catch (RemoteException exc) {
				LogManager.error(TAG, "Failed to send message to the client");
				exc.printStackTrace();
				res = false;
			}
		}
		
		return res;
	}
	
	/**
	 * A seek operation has been requested
	 * @param position The position the user has requested
	 */
	private void seek(int position)
	{
		// The lock is reentrant, so the fallback seek(0) below can take it again. Each level
		// unlocks once.
		mProcessingLock.lock();
		
		mSeekResult = mHlsClient.seekTo(position);
		LogManager.log(TAG, "Seek result is null: " +  (mSeekResult == null));
		if (mSeekResult != null) {
			mSeekingPending = true;
		} else {
			LogManager.log(TAG, "Error while seeking. Going to the start of the playback");
			// Falls back to position 0 a single time. If seeking to 0 also fails, recursion stops
			// and mSeekResult stays null.
			if (position != 0) {
				seek(0);
			}
		}
		
		mProcessingLock.unlock();
	}
	
	/**
	 * Handler to process the messages received from the client
	 * 
	 */
	class IncomingHandler extends Handler {
		
		@Override
		public void handleMessage(Message msg) {
			PositionResult positionRes = null;
			
			switch (msg.what) {
			case MSG_REGISTER_CLIENT:
				LogManager.log(TAG, "New client connected" + mClient);
				// Only one client is kept. A new registration replaces the previous messenger.
				mClient = msg.replyTo;
				break;
			case MSG_UNREGISTER_CLIENT:
				LogManager.log(TAG, "MSG_UNREGISTER_CLIENT");
				mClient = null;
				//The client is gone. Stop the engine
				stop(true);
				break;
			case MSG_LOAD_MAIN_PLAYLIST:
				// Any state other than IS_STOPPED forces a full stop before the new playlist load.
				if (mServerState != ServerState.IS_STOPPED) {
					LogManager.log(TAG, "MSG_LOAD_MAIN_PLAYLIST: Invalid service state: " + mServerState);
					//Stop the engine in order to make sure it's stopped
					stop(true);
				}
				String url = msg.getData().getString(HSL_SERVER_URL_KEY);
				// Bundle.getInt gives 0 when the key is absent, so a missing start position means
				// 0.
				mStartPosition = msg.getData().getInt(START_POSITION_KEY);	
				MainPlaylistLoader loader = new MainPlaylistLoader(AkamaiHLSService.this);
				loader.execute(url);
				break;
			case MSG_START_PLAY:
				// Start is only valid after the playlist result arrived. Otherwise the client gets
				// STREAM_RESULT_IS_ERROR with arg2 0.
				if (mServerState != ServerState.IS_MAIN_PLAY_LIST_OBTAINED) {
					sendMessageToClient(MSG_PLAY_IS_STARTED, STREAM_RESULT_IS_ERROR, 0);
					return;
				}
				
				int bandwidth = msg.arg1;
				
				mServerState = ServerState.IS_WAITING_FOR_START;
				mHlsClient.start(bandwidth, -1, -1, mStartPosition, true);
				
				// Per-session counters are reset here, and the finished event is allowed again.
				mSamplesAfterSeeking = -1;
				mFinishedEventSent = false;
				mLastHTTPErrorCode = 0;
				mSamplesInCache = 0;
				mBuffersProcessed = 0;
				
				break;
			case MSG_STOP_SERVER:
				stop(true);
				break;
			case MSG_UPDATE_PLAYBACK_INFO:
				if (mClient != null) {
					Message msgUpdate = obtainMessage(MSG_UPDATE_PLAYBACK_INFO);
					int clientBandwidth = getClientBandwidth();
					
					// The next update is posted before notifying, so the cycle continues every
					// second until mClient is null.
					sendMessageDelayed(msgUpdate, 1000);
					notifyNumberOfPendingBuffers(getBuffersInQueue(), getBuffersProcessed(), mHlsClient.getNumberOfSegmentsInQueue());
					notifyClientBandwidth(clientBandwidth);

					// Finished is reported only when native playback ended and no segments remain
					// to download. notifyPlaybackFinished sends it once per session.
					if (mNativeHelper.isPlaybackFinished() && mHlsClient.getNumberOfSegmentsInQueue() == 0) {
						notifyPlaybackFinished();
					}
				}
				
				break;
			case MSG_PLAYER_SEEK:
				int position = msg.arg1;
				LogManager.log(TAG, "MSG_PLAYER_SEEK: " + position);
				seek(position);
				break;
			case MSG_PLAYER_PAUSED:
				LogManager.log(TAG, "MSG_PLAYER_PAUSED");
				if (mServerState == ServerState.IS_PLAYING) {
					mPauseTime.setToNow();
					
					mStreamDuration = mHlsClient.getDuration();
					
					//Live streams on versions older than Android 3 need an explicit pause
					if (mHlsClient.isLive() && !Utils.isAndroid3OrAbove()) {
						LogManager.log(TAG, "Forcing pause");
						mNativeHelper.forcePause();
					}
				}
				break;
				
			case MSG_PLAYER_RESUMED:
				LogManager.log(TAG, "MSG_PLAYER_RESUMED");
				Time now = new Time();
				now.setToNow();
				
				// Pause length in seconds. It is only logged and does not change how resuming
				// proceeds.
				long difference = (now.toMillis(true) - mPauseTime.toMillis(true)) / 1000;
				
				LogManager.log(TAG, "Paused during " + difference + " second, less then " + mStreamDuration + ". Continue from last position");
				
				sendMessageToClient(MSG_RESUME_SUCCEEDED, 0, 0);
				if (mHlsClient.isLive() && !Utils.isAndroid3OrAbove()) {
					LogManager.log(TAG, "Forcing resuming");
					mNativeHelper.forceResume();
				}
				
				break;
			case MSG_SWITCH_BITRATE:
				LogManager.log(TAG, "MSG_SWITCH_BITRATE");
				String currentPlayingSegmentPath = null;
				PlayingSegmentInfo playInfo = new PlayingSegmentInfo();
				int sequenceToPlay = -1;
				
				// getCurrentPosition returns 0 on success. Otherwise the path stays null.
				if (mNativeHelper.getCurrentPosition(playInfo) == 0) {
					currentPlayingSegmentPath = playInfo.path;
				}
				
				LogManager.log(TAG, "Current playing path: " + currentPlayingSegmentPath);
				
				int playAfterSegment = -1;
				if (currentPlayingSegmentPath != null) {
					playAfterSegment = mHlsClient.getMediaSequenceForSegment(currentPlayingSegmentPath);
				}
 
				positionRes = getPosition();
				// Live: restart from the DVR position and tell the client -1. VOD: tell the client
				// the DVR position (0 if unknown) and keep sequenceToPlay at -1.
				if (mHlsClient.isLive()) {
					if (positionRes != null) {
						sequenceToPlay = positionRes.getPositionInDVR();
					}
					
					notifyBitrateChangeSucceeded(msg.arg1, -1);
				} else {
					notifyBitrateChangeSucceeded(msg.arg1,positionRes != null ? positionRes.getPositionInDVR() : 0);
				}
				
				// stop(false) keeps the HLS client resources but resets the cache count. The
				// server therefore restarts after the cache refills, since the state becomes
				// IS_WAITING_FOR_START.
				stop(false);
				mServerState = ServerState.IS_WAITING_FOR_START;
				// With no current segment path, playAfterSegment - 1 passes -2.
				mHlsClient.start(msg.arg1, playAfterSegment - 1, 
						sequenceToPlay, -1, mHlsClient.isPlayingPrimary());
				
				LogManager.log(TAG, "Switch command managed properly");
				break;
				
			case MSG_GET_POSITION_REQUEST:
				Message positionMsg = Message.obtain(null, MSG_GET_POSITION_RESULT);
				Bundle b = new Bundle();

				PlayingSegmentInfo playSegmentInfo = new PlayingSegmentInfo();
				
				String currentSegmentUrl = null;
				if (mNativeHelper.getCurrentPosition(playSegmentInfo) == 0) {
					currentSegmentUrl = playSegmentInfo.path;
				}
				
				// Live replies carry a DVR position and a wall-clock time. VOD replies carry only
				// the safe start offset. The segment URL may be null in both.
				if (mHlsClient.isLive()) {
					positionRes = getPosition();
					
					if (positionRes == null) {
						//This code should only be called during
						//pauses, when current segment is lost (transitions
						//between multiple and single segment or vice versa)
						Date positionDate = new Date();
						// mStreamDuration is the value captured at the last pause, or 0 if none.
						b.putInt(DVR_POSITION_KEY, mStreamDuration);
						b.putLong(DATE_POSITION_KEY, positionDate.getTime());
					} else {
						Date positionDate = positionRes.getPositionAsDate();
						
						if (positionDate == null) {
							positionDate = new Date();
						}

						b.putInt(DVR_POSITION_KEY, positionRes.getPositionInDVR());
						b.putLong(DATE_POSITION_KEY, positionDate.getTime());
					}
				} else {
					b.putInt(STARTOFFSET_POSITION_KEY, getTempStartPositionOffset());
				}
				
				b.putString(CURRENT_SEGMENT_URL_KEY, currentSegmentUrl);
				
				positionMsg.setData(b);
				
				try {					
					//This code should be accessed synchronously, but if it's not, at least
					//be able to avoid a null pointer exception
					if (mClient != null) {
						mClient.send(positionMsg);
					}
				} catch (RemoteException exc) {
					LogManager.error(TAG, "Failed to send MSG_GET_POSITION_RESULT message to the client");
				}
				break;
			case MSG_NETSESSION_MODE:
				LogManager.log(TAG, "Changing netsession mode to: " + msg.arg1);
				// Read back by the HLS client through getNetsessionMode().
				mNetSessionMode = msg.arg1;
				break;
			default:
				super.handleMessage(msg);
			}
		}
		
		private void notifyBitrateChangeSucceeded(int bitrate, int seekOffset) {
			sendMessageToClient(MSG_SWITCH_BITRATE_SUCCEEDED, bitrate, seekOffset);
		}
	}
	
	/**
	 * Connection to let other projects to connect to the Service
	 */
	final IncomingHandler mIncomingHandler = new IncomingHandler();
	final Messenger mMessenger = new Messenger(mIncomingHandler);
	private NativeHelper mNativeHelper;
	private HlsClient mHlsClient;
	
	/**
	 * Messenger used to communicate with a client. Private to the service
	 */
	private Messenger mClient = null;
	
	/**
	 * Starting position value as received from the client
	 */
	private int mStartPosition = -1;
	
	private int mSamplesInCache = 0;
	private int mBuffersProcessed = 0;
	
	/**
	 * State of the service 
	 */
	private enum ServerState {
		IS_STOPPED,
		IS_MAIN_PLAY_LIST_OBTAINED,
		IS_WAITING_FOR_START,
		IS_PLAYING,
		IS_STOPPING,
	};
	
	private ServerState mServerState = ServerState.IS_STOPPED;
	
	/**
	 * Store the result of a seek so the client can be notified that the seek succeeded
	 */
	private SeekResult mSeekResult = null;
	
	/**
	 * Flag indicating that the user has performed a seek operation. Stop 
	 * processing 
	 */
	private boolean mSeekingPending = false;
	
	private Time mPauseTime = new Time();
	private int mStreamDuration = 0;
	/**
	 * -1 means no post-seek countdown is running.
	 */
	private int mSamplesAfterSeeking = -1;
	
	private boolean mFinishedEventSent = false;
	
	/**
	 * Guards the seek fields and the processing counters shared by seek() and processBuffer.
	 */
	private final Lock mProcessingLock = new ReentrantLock();
	
	private int mLastHTTPErrorCode;
	
	private int mLastClientBandwidthReported = -1;
	
	private int mNetSessionMode = 0;
	    
	public AkamaiHLSService() {
		 mNativeHelper = new NativeHelper();
		 mHlsClient = new HlsClient(this);
	}
	
	@Override
	public IBinder onBind(Intent intent) {
		return mMessenger.getBinder();
	}
	
	@Override
	public boolean onUnbind(Intent intent) {
		// Returning false means onRebind is not called for later binds. The service also stops
		// itself here.
		stop(true);
		stopSelf();
		return false;
	}

	/**
	 * Notify the client about the number of pending buffers
	 */
	public void notifyNumberOfPendingBuffers(int buffers_in_queue, int buffers_processed,
			int buffers_to_be_downloaded) {
		
		if (mClient == null) {
			return;
		}
		
		Bundle data = new Bundle();
		Message msg = Message.obtain(null, MSG_QUEUED_SEGMENTS, buffers_in_queue, buffers_processed);
        data.putInt(BUFFERS_TO_DOWNLOAD_POSITION_KEY, buffers_to_be_downloaded);
        data.putLong(LAST_PTS_POSITION_KEY, mNativeHelper.getLastPTS());
        
        msg.setData(data);
        
		try {
			mClient.send(msg);
		} catch (Exception e) {
			LogManager.error(TAG, "Error sending messsage. sendNumberOfQueuedSegments");
			e.printStackTrace();
		}
	}
	
	/**
	 * Let the client know the current client pulling data bandwidth
	 * @param bandwidth The client bandwidth
	 */
	private void notifyClientBandwidth(int bandwidth)
	{
		// Zero and unchanged bandwidths are not sent. The last value is recorded even when the
		// send throws.
		if (mClient == null || bandwidth == mLastClientBandwidthReported || bandwidth == 0) {
			return;
		}
		
		Bundle data = new Bundle();
		Message msg = Message.obtain(null, MSG_BANDWIDTH_INFO, bandwidth, 0);
        data.putLong(BYTES_LEN_POSITION_KEY, mHlsClient != null ? mHlsClient.getNumberOfBytesDownloaded() : 0);
        msg.setData(data);
        
		try {
			mClient.send(msg);
		} catch (Exception e) {
			LogManager.error(TAG, "Error sending messsage. notifyClientBandwidth");
			e.printStackTrace();
		}
		
		mLastClientBandwidthReported = bandwidth;
	}
	
	/**
	 * Notify the Player that the playback has finished
	 */
	private void notifyPlaybackFinished() {
		if (mClient == null || mFinishedEventSent) { 
			return; 
		}
		
		mFinishedEventSent = true;
		sendMessageToClient(MSG_PLAYBACK_FINISHED, mLastHTTPErrorCode, 0);
	}

	/**
	 * Load the main playlist for the channel we're trying to play
	 * @param url The main playlist url
	 * @return A VariantItem array object containing the bandwidth information
	 */
	public VariantItem[] loadMainPlaylist(String url) {
		return mHlsClient.loadMainPlaylist(url);
	}
	
	/**
	 * Send a mesage to the client that the main playlist has been loaded with
	 * a result code as argument
	 */
	public void sendMainPlaylistLoadedResult(VariantItem[] result) {
		Message msgAnswer = Message.obtain(null, MSG_MAIN_PLAYLIST_IS_LOADED);
		
		// A null array means the playlist failed to load. arg2 then carries the last HTTP error
		// code.
		if (result != null) {
			msgAnswer.arg1 = NO_ERROR;
			Bundle b = new Bundle();
			b.putParcelableArray("Bandwidths", result);
			
			msgAnswer.setData(b);
			// Only a successful load makes MSG_START_PLAY valid. A failed delivery to the client
			// puts the state back to IS_STOPPED.
			mServerState = ServerState.IS_MAIN_PLAY_LIST_OBTAINED;
		} else {
			msgAnswer.arg1 = MAIN_PLAYLIST_LOAD_ERROR;
			msgAnswer.arg2 = mLastHTTPErrorCode;
		}
		
		if (mClient != null) {
			try {
				mClient.send(msgAnswer);	
			} catch (RemoteException e) {
				LogManager.error(TAG, "Failed to send MSG_MAIN_PLAYLIST_IS_LOADED message to the client");
				mServerState = ServerState.IS_STOPPED;
			}
		}
	}
	
	@Override
	public boolean processBuffer(String url, byte[] data, int bitrate,
			boolean lastSegment, boolean forceFormatChange, int segmentPosition, int segmentOffset,
			boolean segmentAfterSeek) {
		
		// Every downloaded segment, with its full bytes, is forwarded to the client before any
		// state check, so the client sees segments even when they are then refused.
		sendMessageToClient(MSG_SEGMENT_DOWNLOADED, url, data);
		// Only IS_PLAYING and IS_WAITING_FOR_START accept data. Buffers arriving during
		// IS_STOPPING, IS_STOPPED or before the playlist is obtained are refused with false, after
		// the client has already been sent the segment.
		if (mServerState != ServerState.IS_PLAYING && mServerState != ServerState.IS_WAITING_FOR_START) {
			return false;
		}
				
		int res = -1;
		
		// Shares this lock with seek(). Each return below releases it first, so a new early return
		// must unlock too.
		mProcessingLock.lock();
		
		if (mSeekResult != null) {
			LogManager.log(TAG, "Seeking pending: " + mSeekingPending + ".  SegmentUrl: " + mSeekResult.SegmentUrl + " . url: " + url);
		}
		
		//If we're pending of a seek operation discard any pending data
		if (mSeekingPending && mSeekResult != null && !mSeekResult.SegmentUrl.equalsIgnoreCase(url)) {
			LogManager.log(TAG, "Seeking pending. No processing segment: " + url);
			mProcessingLock.unlock();
			return true;
		}
		
		LogManager.log(TAG,"Samples in cache: " + mSamplesInCache + " Next Url: " + url + 
				" - State: " + mServerState);
		LogManager.log(TAG,"Process buffer. Size: " + data.length);
		
		int retries = 0;
		// Up to three attempts 200 ms apart, so a failing segment holds the lock for about 600 ms
		// before the error is reported.
		while (retries < 3) {
			res = mNativeHelper.processSegment(url, data, mSeekingPending);	
		
			if (res != 0) {
				LogManager.log(TAG, "Error processing the segment! Retries: " + retries);
				retries++;
				try {
					Thread.sleep(200);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			} else {
				if (retries > 0) {
					LogManager.log(TAG, "Recovered from error!");
				}
				break;
			}
		}
		
		if (res == 0) {
			mBuffersProcessed++;
			
			// With CACHE_SIZE = 1, the first processed segment is only counted. The server is
			// started on the second one.
			if (mSamplesInCache < CACHE_SIZE) {
				mSamplesInCache++;
				mProcessingLock.unlock();
				return true;
			}
			
			if (mServerState == ServerState.IS_WAITING_FOR_START) {
				int streamStatus;
				int duration;
				
				LogManager.log(TAG,String.format("Starting Server. Port: %d, Duration: %d seconds", RTSP_PORT, mHlsClient.getDuration()));
				// Live streams start the server with duration 0. VOD passes the playlist duration
				// in seconds.
				res = mNativeHelper.startServer(RTSP_PORT, mHlsClient.isLive() ? 0 : mHlsClient.getDuration());
				
				if (res == 0) {
					mServerState = ServerState.IS_PLAYING;	
					
					if (!mHlsClient.isLive()) {
						duration = mHlsClient.getDuration();
						streamStatus = STREAM_RESULT_IS_VOD_STREAM;
					} else {
						duration = mHlsClient.getDVRLength();
						streamStatus = STREAM_RESULT_IS_LIVE_STREAM;
					}
				} else {
					streamStatus = STREAM_RESULT_IS_ERROR;
					duration = 0;
				}
				
				LogManager.log(TAG, "Sending start command to the media client. Result: " + streamStatus);
				sendMessageToClient(MSG_PLAY_IS_STARTED, streamStatus, duration);
				// Starts the once-per-second MSG_UPDATE_PLAYBACK_INFO cycle, which re-posts itself
				// while a client is registered.
				Message msgUpdate = mIncomingHandler.obtainMessage(MSG_UPDATE_PLAYBACK_INFO);
				mIncomingHandler.sendMessageDelayed(msgUpdate, 1000);
				
			} else {
				if (mSeekingPending) {
					LogManager.log(TAG, "Seeking pending. Setting cache size: " + CACHE_SIZE);
					// 3 here, minus 1 just below, so MSG_SEEK_SUCCEEDED goes out on the third
					// processed segment counting the seek target, or earlier if the download queue
					// is empty.
					mSamplesAfterSeeking = CACHE_SIZE + 2;
					mSeekingPending = false;
				}
				
				if (mSamplesAfterSeeking > 0) {
					mSamplesAfterSeeking--;
				}
				
				if (mSeekResult != null) {
					if (mSamplesAfterSeeking == 0 || mHlsClient.getNumberOfSegmentsInQueue() == 0) {
						mSamplesAfterSeeking = -1;
						LogManager.log(TAG, "Restarting playback after a seeking operation");
						// sendMessageToClient returns true when no client is registered, so the
						// seek result is also cleared then. If the send fails, mSeekResult stays
						// set and the count is -1, so it is retried only once the download queue
						// is empty.
						if (sendMessageToClient(MSG_SEEK_SUCCEEDED, mSeekResult.Offset, 0)) {
							mSeekResult = null;
							mFinishedEventSent = false;
						}
					}
				}
			}
		} else {
			LogManager.error(TAG, "Failed to process the media segment");
			// Reports MSG_PLAYBACK_ERROR with the last HTTP error code. The segment is counted as
			// failed (false).
			setLastErrorCode(6, mLastHTTPErrorCode);
		}
		
		mProcessingLock.unlock();	
		return res == 0;
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
	}
	
	/**
	 * Stop all the processing components
	 * @param freeResources Indicates if the HLS client should free its resources
	 */
	private void stop(boolean freeResources) {
		boolean stopRtspServer = true;
		// processBuffer refuses buffers in both IS_STOPPING and IS_STOPPED while the client and
		// server shut down.
		mServerState = ServerState.IS_STOPPING;
		if (mHlsClient != null) {
			mHlsClient.stop(freeResources);
		}
		
		if (stopRtspServer) {
			mNativeHelper.stopServer();
		}
		
		mSamplesInCache = 0;
		mBuffersProcessed = 0;
		mServerState = ServerState.IS_STOPPED;
	}
	
	private PositionResult getPosition() {
		PositionResult positionRes = null;
		
		// Null unless playing and the native position query succeeds.
		if (mServerState == ServerState.IS_PLAYING) {
			PlayingSegmentInfo info = new PlayingSegmentInfo();
			if (mNativeHelper.getCurrentPosition(info) == 0) {
				positionRes = mHlsClient.getPosition(info.path, info.offset);
			}
		}
		
		return positionRes;
	}
	
	/**
	 * Get the position where the server consider the safe way to seek
	 * in the playback
	 * @return The offset in seconds which otherwise causes seek problems
	 */
	private int getTempStartPositionOffset() {
		return mHlsClient.getTempStartPositionOffset();
	}

	@Override
	public int getNetsessionMode() {
		return mNetSessionMode;
	}
	
	@Override
	public int getBandwidth() {
		return 0;
	}
};
