package com.akamai.media.hls;

import android.util.Log;

import com.akamai.utils.LogManager;
import com.akamai.utils.Utils;

import java.util.ArrayList;
import java.util.Hashtable;

/** 
 * HlsClient
 * <p>
 * High level HLS client: loads the main playlist and drives the segment downloader
 */
public class HlsClient 
{
	private static final String TAG = "Android SDK HW - HlsClient";
	public HlsClient(MemoryBufferProcessor processor)
	{
		mProcessor = processor;
		mParser = new PlayListParser();
	}
	
	
	
	/**
	 * Parses the main playlist. Parses the stream list, and returns
	 * an array of the parsed variants
	 */
	public VariantItem[] loadMainPlaylist(String path)
	{
		LogManager.log(TAG, "loadMainPlaylist. URL: " + path);

		//download main play list
		HttpDownloader httpDownloader = new HttpDownloader();
		// Returns null when the download fails (error 0 plus the HTTP code), when parsing fails
		// (error -1), or when the parser has no items.
		byte[] playListData = httpDownloader.loadFile(path, null, true);
		

		if (playListData == null)
		{
			Log.e(TAG, "Failed to load " + path);
			mProcessor.setLastErrorCode(0, httpDownloader.getLastHttpResponseCode());
			return null;
		}
		LogManager.log(TAG, "Main play list downloaded");

		//store cookies
		mCookies = httpDownloader.getCookies();
		
		// A scheme change between http and https restarts the load from the final URL. Otherwise
		// the parser resolves against the final URL.
		String processedURL = httpDownloader.getProcessedURL();
		if ( processedURL != null)
			if ((Utils.isHTTPS(processedURL) && !Utils.isHTTPS(path)) ||  (!Utils.isHTTPS(processedURL) && Utils.isHTTPS(path)))
				return loadMainPlaylist(processedURL);
			else
				path = processedURL;

		//Parse content
		String playListContent = new String(playListData);
		mParser.load(path, playListContent, mCookies);

		if (mParser.isValid()) 
		{
			//If there isn't a master playlist, create one with the provided playlist
			if (!mParser.isMasterPlaylist()) 
			{
				// A plain media playlist is registered as a single variant, so the rest of the
				// flow treats both kinds alike.
				mParser.clearItems();
				mParser.addVariant(path, 1);
			}

			//convert parsed streams to VariantItem
			ArrayList<MediaSegmentsInfo> items = mParser.items();
			if ( items != null ){
				VariantItem[] list = new VariantItem[items.size()];
	
				for (int i = 0; i < items.size(); i++) 
				{
					VariantItem item = new VariantItem(items.get(i).getBandwidth(),
							items.get(i).getVideoResolutionWidth(),
							items.get(i).getVideoResolutionHeight(),
							items.get(i).getVideoCodec(),
							items.get(i).getVideoCodecProfile(),
							items.get(i).getAudioCodec());
	
					list[i] = item;
					items.get(i).printInfo();
				}
	
				return list;
			}
		} else {
			mProcessor.setLastErrorCode(-1, mParser.getLastHTTPErrorCode());
		}
		return null;
	}

	/**
	 * Stop the downloader and optionally release the downloader and cookies
	 */
	public void stop(boolean cleanup) 
	{
		LogManager.log(TAG, "stop");
		stopDownloader();
		// Without cleanup the downloader is kept so the next start() can carry its state.
		if (cleanup) 
		{
			mSegmentsDownloader = null;
			mCookies = null;
		}
	}

	/**
	 * Start Playback with the given bandwidth
	 */
	public boolean start(int bw, int startAfter, int dvrPosition, int startPosition, boolean usePrimaryStream) 
	{
		LogManager.log(TAG, "start. Bandwidth: " + bw);
		if (!mParser.isValid())
			return false;

		ArrayList<MediaSegmentsInfo> items = mParser.items();

		if ( items == null)
			return false;
		
		String primaryUrl = null, backupUrl = null;

		//Find the two playlist match (primary and alternate)
		for (int i = 0; i < items.size(); i++) {
			MediaSegmentsInfo item = items.get(i);
			// The first variant with exactly this bandwidth is primary and the second is backup.
			// Further matches are ignored.
			if (items.get(i).getBandwidth() == bw) 
			{
				if (primaryUrl != null) 
				{
					backupUrl = item.getUrl();
					break;
				}
				primaryUrl = item.getUrl();
			}
		}

		if ( primaryUrl == null)
			return false;
		
		//Ensure the downloader is stopped
		stopDownloader();

		//Carry the previous playlist and position state over to the new downloader
		int tempStartOffset = 0, startOffset = 0, lastSeekingSegment =-1;
		// The old downloader's playlist, offsets and seek index carry over, so a bitrate switch
		// keeps position. A seek index of -1 means none.
		PlayListParser lastPlaylist=null;
		if (mSegmentsDownloader != null)
		{
			lastPlaylist = mSegmentsDownloader.getPlaylist();
			tempStartOffset = mSegmentsDownloader.getTempStartPositionOffset();
			startOffset = mSegmentsDownloader.getStartPositionOffset();
			lastSeekingSegment = mSegmentsDownloader.getSeekingSegmentIndex();
		}
		
		// start the downloader
		mSegmentsDownloader = new SegmentsDownloader(mProcessor, primaryUrl,
				backupUrl, mCookies, lastPlaylist, tempStartOffset, startOffset, lastSeekingSegment);
		mSegmentsDownloader.start(startAfter, dvrPosition, startPosition, usePrimaryStream);
		
		return true;
	}
	
	public SeekResult seekTo(int position)
	{
		// Returns null before start() has created a downloader.
		if (mSegmentsDownloader != null) {
			LogManager.log(TAG, "seekTo:" + position);
			return mSegmentsDownloader.seekTo(position);
		}
		
		return null;
	}
	
	/**
	 * Stop the downloader
	 */
	synchronized private void stopDownloader() 
	{
		LogManager.log(TAG, "stopDownloaderThread");

		if (mSegmentsDownloader != null)
		{
			mSegmentsDownloader.stop();
		}
	}

	public int getDuration() 
	{
		int res = 0;
		if (mSegmentsDownloader != null)
			res = mSegmentsDownloader.getStreamDuration();

		return res;
	}
	
	public int getDVRLength() 
	{
		int res = 0;
		if (mSegmentsDownloader != null)
			res = mSegmentsDownloader.getSegmentsBeforeLiveDuration();
			

		return res;
	}

	public int getNumberOfSegmentsInQueue() 
	{
		int res = 0;
		if (mSegmentsDownloader != null)
			res = mSegmentsDownloader.getNumberOfSegmentsInQueue();
			

		return res;
	}
	
	public long getNumberOfBytesDownloaded()
	{
		long res = 0;
		if (mSegmentsDownloader != null)
			res = mSegmentsDownloader.getNumberOfBytesDownloaded();
		return res;
	}

	public boolean isPlayingPrimary() 
	{
		// With no downloader, playback counts as primary.
		boolean res = true;
		if (mSegmentsDownloader != null)
			res = mSegmentsDownloader.isPlayingPrimary();
		return res;
	}
	
	public boolean isLive() 
	{
		boolean res = false;
		if (mSegmentsDownloader != null)
			res = mSegmentsDownloader.isLive();
		return res;
	}
	
	public int getClientBandwidth()
	{
		int res = 0;
		if (mSegmentsDownloader != null)
			res = mSegmentsDownloader.getClientBandwidth();
		return res;
	}
	
	public PositionResult getPosition(String segmentURL, int segmentPosition)
	{
		PositionResult res = null;
		if (mSegmentsDownloader != null)
			res =  mSegmentsDownloader.getPosition(segmentURL, segmentPosition);
		return res;
	}
	
	public int getMediaSequenceForSegment(String segmentURL)
	{
		int res = -1;
		if (mSegmentsDownloader != null)
			res =  mSegmentsDownloader.getMediaSequenceForSegment(segmentURL);
		return res;
	}
	
	public int getTempStartPositionOffset(){
		int res =0;
		if (mSegmentsDownloader != null)
			res =  mSegmentsDownloader.getTempStartPositionOffset();
		return res;
	}
	
	public int getStartPositionOffset(){
		int res = 0;
		if (mSegmentsDownloader != null)
			res =  mSegmentsDownloader.getStartPositionOffset();
		return res;
	}

	/**
	 * HLS play list parser
	 */
	private PlayListParser mParser = null;
	/**
	 * HLS Segments downloader
	 */
	private SegmentsDownloader mSegmentsDownloader = null;
	/**
	 * Processor that receives the downloaded data and error codes
	 */
	private MemoryBufferProcessor mProcessor;
	/**
	 * key value of cookies to be used in any HTTP communication with server
	 */
	private Hashtable<String, String> mCookies = null;
}
