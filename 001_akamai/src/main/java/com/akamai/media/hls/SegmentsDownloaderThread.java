/*
 * Background thread that keeps a live media playlist fresh: it fetches the playlist over HTTP,
 * hands the text to the owning SegmentsDownloader for parsing, and schedules the next fetch from
 * the last segment's duration. run waits until _reloadTime has passed and then calls
 * reloadPlaylist, or, once the playlist is complete, waits for the remaining segments to be taken
 * and exits. Other threads steer it through the volatile _stop and _forcePlaylistSwitch flags, set
 * by stopThread and forcePrimaryBackupSwitch.
 */
package com.akamai.media.hls;

import android.text.format.Time;
import android.util.Log;

import com.akamai.utils.LogManager;

public class SegmentsDownloaderThread extends Thread {

	private final static String TAG = "Android SDK HW - SegmentsDownloaderThread";  
	
	private SegmentsDownloader _segmentsDownloader;
	private Time _reloadTime = null;
	private volatile boolean _stop;
	private HttpDownloader _httploader;
	private Time _lastFailoverTime = null;
	private int _unchangedCount = 0;
	private int _streamDuration = 0;
	private int _lastSegmentDuration = 0;
	private long _numberOfBytesDownloaded = 0L;
	private volatile boolean _forcePlaylistSwitch = false; 
	/**
	 * Upper bound on consecutive failed fetches within one reloadPlaylist call before it gives up.
	 */
	private final int MAX_DOWNLOAD_RETRIES = 40;
	
	public SegmentsDownloaderThread(SegmentsDownloader segmentsDownloader) {
		_segmentsDownloader = segmentsDownloader;
		_stop = false;
		_reloadTime = new Time();
		_httploader = new HttpDownloader();
	}

	public  void stopThread() {

		_stop = true;
		// cancelDownload runs on its own short-lived thread, so the caller of stopThread does not
		// wait on the HTTP layer.
		Thread stopHttpThread = new Thread(new Runnable(){
			@Override
			public void run() {

				_httploader.cancelDownload();
			}});
		
		stopHttpThread.start();		
		
	}

	public void forcePlaylistUpdate() {
		// Setting the reload time to now makes run's next check pass, so a fetch starts within
		// about one 200 ms poll.
		if(_reloadTime != null)
			_reloadTime.setToNow();
	}
	
	public long getNumberOfBytesDownloaded() {
		return _numberOfBytesDownloaded;
	}
	
	public void run() {
		super.run();

 		Log.i(TAG, "Running Segment Downloader Thread: " + _stop  );	
		_numberOfBytesDownloaded = 0;
		try {
			while(!_stop) {
				if (_reloadTime != null ) {  
					Time currentTime = new Time();
					currentTime.setToNow();
					// A negative result means the reload time is still ahead; polling every 200 ms
					// also lets a stop request end the loop promptly.
					if (Time.compare(currentTime, _reloadTime ) < 0 ) {
						this.sleep(200);
						continue;
					}
				} 
				
				if (_segmentsDownloader.isPlaylistComplete()) {
					// With a complete playlist nothing more is fetched; the thread ends once the
					// downloader has no next segment or is stopped.
					while (_segmentsDownloader.hasNextMediaSegment() && !_stop) {
						sleep(200);
					}
					if (!_stop) {
						LogManager.log(TAG, "Playlist is completed");
						
						_stop = true;
					}
					else
						LogManager.log(TAG, "Thread 1: returning *");
					return;
				} 
				
				else if (!reloadPlaylist()) {
					LogManager.error(TAG, "Failed to reload a playlist");
					//Fatal error
					return;
				}	
			}
			LogManager.log(TAG, "Thread 1: returning");
		}
		catch (Exception ex) {
			LogManager.error(TAG, "Error in thread: " + ex.getMessage());
			ex.printStackTrace();
		}
		
	}

	public synchronized void forcePrimaryBackupSwitch() {
		Time now = new Time();
		now.setToNow();
		// Requests are debounced: any call within 8 seconds of the last accepted one is ignored.
		if (_lastFailoverTime == null || (now.toMillis(true) - _lastFailoverTime.toMillis(true)) > 8 * 1000) {
			_forcePlaylistSwitch = true;
			_lastFailoverTime = now;
		}
	}
	
	private boolean reloadPlaylist() {
		
		_httploader.setCookies(_segmentsDownloader.getCookies());
		byte[] playListData = null;
		int httpFailedCounter = 0;
		String sPlaylistPath = null;
		
		while (httpFailedCounter < MAX_DOWNLOAD_RETRIES && !_stop) {
			
			// Only when the counter is exactly 20 and the last code was 404, so a long run of
			// not-found responses asks for a switch once.
			if (_httploader.getLastHttpResponseCode() == 404 && httpFailedCounter == 20) {
				LogManager.log(TAG, "Primary/backup switch requested by playlist thread");
				forcePrimaryBackupSwitch();
			}
			// The switch itself is always done here on this thread, whether requested by the 404
			// check above or by the segment thread.
			if (_forcePlaylistSwitch) {
				LogManager.log(TAG, "Primary/backup switch executed by playlist thread and ordered by segment thread");
				_segmentsDownloader.switchPrimaryBackupStreams();
				_forcePlaylistSwitch = false;
			}
			sPlaylistPath = _segmentsDownloader.getPlaylistPath();
			playListData = _httploader.loadFile(sPlaylistPath, null, false);
			if (playListData == null || playListData.length == 0) {
				httpFailedCounter ++ ;
				LogManager.error(TAG, "Failed to load variant playlist: " + _segmentsDownloader.getPlaylistPath()  + ". Number of retries: " + httpFailedCounter  +  ". Last HTTP code: " + _httploader.getLastHttpResponseCode());
				try {
					this.sleep(200);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
			else {		// Playlist has been downloaded
				break;				
			}
		}
		
		if (playListData == null || playListData.length == 0) {
			if (!_stop) {
				// No error code is recorded when the failure came from a stop request.
				_segmentsDownloader.getBufferProcessor().setLastErrorCode(0, _httploader.getLastHttpResponseCode());
			}
			return false;
		}
			
		_numberOfBytesDownloaded += playListData.length;
		
       	if (! _segmentsDownloader.reloadPlaylist(sPlaylistPath, new String(playListData))) {
 			LogManager.error(TAG,"ReloadPlaylist: Failed to parse variant playlist");
    		return false;		
       	}
       		
		//calculating delay before reloading the variant playlist, based on the duration of the last parsed segment
       	_lastSegmentDuration = _segmentsDownloader.getLastSegmentDuration();
		
		// A duration of 0 falls back to 10 seconds.
		if (_lastSegmentDuration == 0)
			_lastSegmentDuration = 10;
		
		long expireTimeDelta;
		// Back-off for an unchanged playlist, e.g. a 6-second segment: first reload after 6000*2/3
		// = 4000 ms, second after 9000*2/3 = 6000 ms, later ones after 18000*2/3 = 12000 ms; a
		// changed playlist resets the count and waits 6000 ms.
		if (!_segmentsDownloader.isPlaylistChanged())
		{
			if (_unchangedCount == 0)
				expireTimeDelta = 1000 * _lastSegmentDuration;
			else if (_unchangedCount == 1)
				expireTimeDelta = 1500 * _lastSegmentDuration;
			else
				expireTimeDelta = 3000 * _lastSegmentDuration;
			
			expireTimeDelta = 2 * expireTimeDelta / 3;
			_unchangedCount++;
			_reloadTime.setToNow();
			_reloadTime.set(_reloadTime.toMillis(false) + expireTimeDelta);
		}
		else
		{
			_unchangedCount = 0;
			expireTimeDelta = 1000 * _lastSegmentDuration;
			_reloadTime.setToNow();
			_reloadTime.set(_reloadTime.toMillis(false) + expireTimeDelta);
		}
		
		return true;
	}

	public int getStreamDuration() {
		return _streamDuration;
	}

}
