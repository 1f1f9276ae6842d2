/*
 * Picks which segments of an HLS-style playlist to fetch next. It holds the parsed playlist, a
 * cursor into its items and a pending seek index, all guarded by one ReentrantLock shared with the
 * two worker threads it builds. reloadPlaylist takes new playlist text and re-anchors the cursor,
 * and getNextMediaSegment hands out items one by one, applying any pending seek first. start must
 * be called once after construction to launch both threads, and stop ends them. seekTo and
 * getPosition map between seconds and items using each item's rounded duration and stored
 * position, and live streams keep a three-segment margin from the end.
 */
package com.akamai.media.hls;

import android.util.Log;

import com.akamai.utils.LogManager;

import java.util.Date;
import java.util.Hashtable;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Shared state for one playback session; both worker threads get this instance and reach the
 * playlist and cursor through its locked methods.
 */
public class SegmentsDownloader {

    /**
     * Builds its playlist from lastPlaylist when one is given, or an empty one otherwise; the
     * threads are created here but do not run until start.
     */
    public SegmentsDownloader( MemoryBufferProcessor processor,
                               String primaryVariantUrl,
                               String backupVariantUrl,
                               Hashtable<String, String> cookies,
                               PlayListParser lastPlaylist,
                               int tempPositionOffset,
                               int startPositionOffset,
                               int seekingSegmentIndex){

        mLock = new ReentrantLock();

        if(lastPlaylist != null) {
            mPlaylist = new PlayListParser(lastPlaylist);
        }else
            mPlaylist = new PlayListParser();

        mPrimaryPlaylistUrl = primaryVariantUrl;
        mBackupPlaylistUrl = backupVariantUrl;
        mCookies = cookies;
        mProcessor = processor;
        mTempStartPositionOffset = tempPositionOffset;
        mStartPositionOffset = startPositionOffset;
        mSeekingSegmentIndex = seekingSegmentIndex;

        LogManager.log(TAG, "Segments Downloader started. Primary: " + mPrimaryPlaylistUrl + ", Backup: " + mBackupPlaylistUrl);

        mSegmentsDownloaderThread = new SegmentsDownloaderThread(this);
        mSegmentProcessingThread = new SegmentProcessingThread(this);
    }

    /**
     * A negative startPosition leaves mStartPosition at -1, so the first reload does no seek by
     * position; the last played sequence lets that first reload resume after the segment played
     * before.
     */
    public void start(int lastPlayedItemMediaSeguence, int lastReturnedDVRPositionReturned, int startPosition, boolean isPrimary){
        if(startPosition >= 0)
            mStartPosition = startPosition;
        mWorkingWithPrimary = isPrimary;
        mLastPlayedSegmentSequence = lastPlayedItemMediaSeguence;
        mLastDVRPositionReturned = lastReturnedDVRPositionReturned;
        // In unit-testing mode neither thread runs, so reloadPlaylist and getNextMediaSegment are
        // driven directly.
        if(!mCreateForUnitTesting) {
            mSegmentsDownloaderThread.start();
            mSegmentProcessingThread.start();
        }
    }

    public int getStreamDuration(){
        return mPlaylist.getDuration();
    }

    public int getClientBandwidth(){
        return mSegmentProcessingThread.getClientBandwidth();
    }

    public long getNumberOfBytesDownloaded(){
        // Sum of the byte counters kept by both threads.
        return mSegmentProcessingThread.getNumberOfBytesDownloaded() + mSegmentsDownloaderThread.getNumberOfBytesDownloaded();
    }

    public boolean isPlayingPrimary(){
        return mWorkingWithPrimary;
    }

    public boolean isFailoverAvailable(){
        if (mBackupPlaylistUrl != null)
            return true;

        return false;
    }

    public int getSeekingSegmentIndex(){
        return mSeekingSegmentIndex;
    }

    /**
     * Each join waits at most 250 ms, so stop can return while a thread is still ending; an
     * interrupt during the first join skips the second thread's stop.
     */
    void stop() {
        try{

            if(mSegmentsDownloaderThread != null) {
                LogManager.log(TAG, "Stopping mSegmentsDownloaderThread");
                mSegmentsDownloaderThread.stopThread();
                mSegmentsDownloaderThread.join(250);
                LogManager.log(TAG, "The mSegmentsDownloaderThread is stopped");
            }
            if(mSegmentProcessingThread != null) {
                LogManager.log(TAG, "Stopping mSegmentProcessingThread");
                mSegmentProcessingThread.stopThread();
                mSegmentProcessingThread.join(250);
                LogManager.log(TAG, "The mSegmentProcessingThread is stopped");
            }
        }catch (InterruptedException e){
            Log.e(TAG, "stopDownloader: " + e.getMessage());
        }
    }

    /**
     * Counts items from the cursor to the end, including the next one returned: 10 items with the
     * cursor at 7 gives 3. An unset cursor (-1) gives 0.
     */
    public int getNumberOfSegmentsInQueue(){

        if(mCurrentSegmentIndex != -1)
            return mPlaylist.items().size() - mCurrentSegmentIndex;

        return 0;
    }

    // Moves playback to the segment holding the given position.
    // Returns the segment URL and its offset, or null on error
    public SeekResult seekTo(int timeReference){

        // Check current position vs stream duration
        if(!isLive()) {
            // On complete or event playlists any position from 0 up to the full duration,
            // inclusive, is accepted.
            if (timeReference < 0 || timeReference > getStreamDuration()) {
                Log.e(TAG, "Invalid position: " + timeReference + ". Stream Duration: " + getStreamDuration());
                return null;
            }
        }else{
            // On live streams the upper bound leaves out the last three segments, so a seek cannot
            // land in the live-edge window.
            int durationBeforeLive = getSegmentsBeforeLiveDuration();
            if (timeReference < 0 || timeReference > durationBeforeLive){
                Log.e(TAG, "Invalid position: " + timeReference + ". Segments before live duration: " + getSegmentsBeforeLiveDuration());
                return null;
            }
        }

        try{
            mLock.lock();

            // Besides the index, this call sets mSeekOffset and mSegmentOffset, which are read
            // below; the lock is reentrant, so taking it again inside is fine.
            mSeekingSegmentIndex = getSeekingSegmentIndex(timeReference);
            // The cancel flag stays set until getNextMediaSegment clears it on its next fetch.
            mSegmentProcessingThread.cancelCurrentDownload();
            // mSeekingSegmentIndex stays set as well, so the next getNextMediaSegment jumps to it
            // again even if a reload moved the cursor in between.
            mCurrentSegmentIndex = mSeekingSegmentIndex;
            Log.d(TAG, "Seeking - CurrentSegment: " + mCurrentSegmentIndex);
            if(mCurrentSegmentIndex < 0){
                Log.e(TAG, "seekTo failed");
                // Clearing the pending seek stops getNextMediaSegment from jumping to -1; with the
                // cursor at -1, hasNextMediaSegment reports false until the next reload anchors
                // it.
                mSeekingSegmentIndex = -1;
                return null;
            }

            SeekResult result = new SeekResult();

            MediaSegmentsInfo mediaSegmentInfo = mPlaylist.items().get(mCurrentSegmentIndex);
            // The item carries the offset in seconds inside itself and an after-seek flag for
            // whoever consumes it.
            mediaSegmentInfo.setOffset(mSeekOffset);
            mediaSegmentInfo.setSegmentAfterSeek(true);
            result.SegmentUrl = mediaSegmentInfo.getUrlKey();
            result.Offset = mSegmentOffset;
            // With -1, the next getPosition takes the reported position as is instead of holding
            // it near the pre-seek value.
            mLastDVRPositionReturned = -1;
            mTempStartPositionOffset = 0;

            LogManager.log(TAG, "Seeking position: " + timeReference + " mCurrentSegmentIndex: " + mCurrentSegmentIndex + " " + result.SegmentUrl);

            return result;

        }finally {
            mLock.unlock();
        }
    }


    public boolean isLive(){
        // Live means the playlist is neither complete nor an event playlist.
        return mPlaylist.isComplete() == false && mPlaylist.isEvent() == false ? true : false;
    }

    /**
     * Returns the item at the cursor and advances the cursor by one, or null when
     * hasNextMediaSegment is false; a pending seek index takes priority over the cursor.
     */
    public MediaSegmentsInfo getNextMediaSegment() {

        try {
            mLock.lock();

            // Checked under the same lock as the fetch, so a reload or seek cannot move the
            // index in between.
            if(hasNextMediaSegment() == false)
                return null;

            if (mSeekingSegmentIndex != -1) {
                if (mCurrentSegmentIndex != mSeekingSegmentIndex)
                    mCurrentSegmentIndex = mSeekingSegmentIndex;

                // Clears the cancel set by seekTo, so the segment at the seek target is
                // downloaded.
                mSegmentProcessingThread.resetCancelDownload();
                mSeekingSegmentIndex = -1;
            }

            MediaSegmentsInfo mediaSegmentInfo = mPlaylist.items().get(mCurrentSegmentIndex);
            mCurrentSegmentIndex++;

            // Recorded so a later reload can find where to continue: by media sequence, or by URL
            // when the playlist's media sequence is 0.
            mLastDownloadedSegmentMediaSequence = mediaSegmentInfo.getMediaSequence();
            mLastDownloadedSegmentUrl = mediaSegmentInfo.getUrlKey();

            // Only the first segment fetched after a primary/backup switch carries the forced
            // discontinuity; the flag is cleared right away.
            if (mNextSegmentIsFromSwitch) {
                LogManager.log(TAG, "Next segment is from switch: forcing discontinuity");
                mediaSegmentInfo.setForceDiscontinuity(true);
                mNextSegmentIsFromSwitch = false;
            }

            return mediaSegmentInfo;
        }finally {
            mLock.unlock();
        }
    }

    /**
     * synchronized keeps switch calls from interleaving; the flag toggles only when a backup URL
     * exists, otherwise playback is pinned to primary. The forced update makes the downloader
     * refetch, and getPlaylistPath now returns the other URL.
     */
    public synchronized void switchPrimaryBackupStreams() {
        if(mBackupPlaylistUrl != null) {
            mWorkingWithPrimary = !mWorkingWithPrimary;

            if(mSegmentsDownloaderThread != null)
                mSegmentsDownloaderThread.forcePlaylistUpdate();

            // Set under the lock that getNextMediaSegment reads and clears it under.
            try {
                mLock.lock();
                mNextSegmentIsFromSwitch = true;
            }finally {
                mLock.unlock();
            }
            LogManager.log(TAG, "switchPrimaryBackup. Working with primary: " + mWorkingWithPrimary);
        }else{
            mWorkingWithPrimary = true;
        }
    }

    /**
     * Nothing is toggled here; the downloader thread is asked to switch and to refetch the
     * playlist.
     */
    public void reportSegmentDownloadIssues(){
        if(mSegmentsDownloaderThread != null) {
            mSegmentsDownloaderThread.forcePrimaryBackupSwitch();
            mSegmentsDownloaderThread.forcePlaylistUpdate();
        }
    }

    /**
     * False when the playlist or its items are missing or empty, when the cursor is unset, or when
     * it has run past the last item.
     */
    public boolean hasNextMediaSegment(){

        try {
            mLock.lock();
            return mPlaylist != null &&
                    mPlaylist.items() != null &&
                    mPlaylist.items().size() != 0 &&
                    mCurrentSegmentIndex != -1 &&
                    mCurrentSegmentIndex < mPlaylist.items().size();
        }finally {
            mLock.unlock();
        }
    }

    /**
     * True only for a valid playlist that is also complete.
     */
    public boolean isPlaylistComplete() {

        if(mPlaylist != null &&
                mPlaylist.isValid() &&
                mPlaylist.isComplete() ) {
            return true;
        }

        return false;
    }

    /**
     * Identical text (compared ignoring case) returns true before the lock is taken, leaving
     * cursor and flags as they were. Otherwise the text is parsed and the cursor re-anchored;
     * returns true once anchored and false for an invalid or empty playlist.
     */
    public boolean reloadPlaylist(String playListUrl, String playlistData) {

        if (mPlaylist != null && mPlaylist.getContentData() != null && mPlaylist.getContentData().equalsIgnoreCase(playlistData)){
            mPlaylistChanged = false;
            return true;
        }

        try {
            mLock.lock();
            mPlaylistChanged = true;
            // The cursor is unset first, so a load that fails or finds no items leaves
            // hasNextMediaSegment false.
            mCurrentSegmentIndex = -1;
            mPlaylist.load(playListUrl, playlistData, mCookies);
            if (mPlaylist.isValid() && mPlaylist.items().size() != 0) {

                int playlistItemsCount = mPlaylist.items().size();
                // mFirstlyLoaded is false on every reload after the first, so this branch
                // continues after the last downloaded segment.
                if (mFirstlyLoaded == false) {
                    for (int i = 0; i < playlistItemsCount; i++) {
                        MediaSegmentsInfo mediaSegmentInfo = mPlaylist.items().get(i);

                        // With a playlist media sequence of 0, the match is by URL and resumes at
                        // the following item. Otherwise it takes the first item whose sequence
                        // exceeds the last downloaded one: last 104 and items 103, 104, 105 give
                        // index 2.
                        if(mPlaylist.getMediaSequence() == 0){
                            if (mediaSegmentInfo.getUrlKey().equalsIgnoreCase(mLastDownloadedSegmentUrl) == true) {
                                mCurrentSegmentIndex = i + 1;
                                break;
                            }
                        }else {
                            if (mediaSegmentInfo.getMediaSequence() > mLastDownloadedSegmentMediaSequence) {
                                mCurrentSegmentIndex = i;
                                break;
                            }
                        }
                    }

                    // No match: a live stream resumes three items from the end (8 items give index
                    // 5, three or fewer give 0), other streams restart at 0.
                    if (mCurrentSegmentIndex == -1) {
                        if (isLive()) {
                            if (playlistItemsCount > 3)
                                mCurrentSegmentIndex = playlistItemsCount - 3;
                            else
                                mCurrentSegmentIndex = 0;
                        } else {
                            mCurrentSegmentIndex = 0;
                        }
                    }

                } else {

                    // First load: anchor from the last played sequence, then the start position,
                    // then the default start.
                    boolean forceSwitchToBegin = true;

                    // The loop does not break, so the last matching item wins. A match on the
                    // final item of a live playlist is skipped, so that case falls through to the
                    // live start.
                    if (mLastPlayedSegmentSequence != -1) {
                        for (int i = 0; i < playlistItemsCount; i++) {
                            MediaSegmentsInfo mediaSegmentInfo = mPlaylist.items().get(i);
                            if (mediaSegmentInfo.getMediaSequence() == mLastPlayedSegmentSequence){
                                if (i < playlistItemsCount - 1) {
                                    mCurrentSegmentIndex = i + 1;
                                    forceSwitchToBegin = false;
                                }else if(isLive() == false){
                                    mCurrentSegmentIndex = i + 1;
                                    forceSwitchToBegin = false;
                                }
                            }
                        }
                    }

                    // seek programmatically
                    if(mStartPosition != -1){

                        // Only seek programmatically if the position is within the stream duration
                        if(mStartPosition < mPlaylist.getDuration()) {
                            // A start position inside the duration overrides the resume point; the
                            // in-segment offset computed by getSeekingSegmentIndex is stored on
                            // the item.
                            mCurrentSegmentIndex = getSeekingSegmentIndex(mStartPosition);
                            // The chosen segment's start position goes into both offsets returned
                            // by the getters below.
                            mTempStartPositionOffset = mPlaylist.items().get(mCurrentSegmentIndex).getPosition();
                            mStartPositionOffset =  mTempStartPositionOffset;
                            mPlaylist.items().get(mCurrentSegmentIndex).setOffset(mSeekOffset);
                            forceSwitchToBegin = false;
                        }

                        // Cleared whether or not it was used, so only the first load considers it.
                        mStartPosition = -1;
                    }

                    LogManager.log(TAG, "Switch to begin...");
                    if (forceSwitchToBegin) {

                        if(isLive()) {
                            if (playlistItemsCount > 3)
                                mCurrentSegmentIndex = playlistItemsCount - 3;
                            else
                                mCurrentSegmentIndex = 0;
                        }else {
                            mCurrentSegmentIndex = 0;
                        }

                        // The default start is flagged as a seek target like a user seek.
                        mPlaylist.items().get(mCurrentSegmentIndex).setSegmentAfterSeek(true);
                    }

                    // Later reloads take the continue-after-last-download branch above.
                    mFirstlyLoaded = false;
                }

                // A non-live resume after the last item sets the cursor equal to the item count,
                // which returns true while hasNextMediaSegment stays false.
                if (mCurrentSegmentIndex != -1) {
                    return true;
                }

                LogManager.log(TAG, "Invalid playback");
            }

        }finally {
            mLock.unlock();
        }

        return false;
    }

    public boolean isPlaylistChanged(){
        return mPlaylistChanged;
    }

    public Hashtable<String, String> getCookies(){
        return mCookies;
    }

    public String getPlaylistPath(){
        if(mWorkingWithPrimary)
            return mPrimaryPlaylistUrl;
        else
            return mBackupPlaylistUrl;
    }

    public int getLastSegmentDuration(){
        // Rounded duration of the final item; the list must not be empty, or get(-1) throws.
        return Math.round(mPlaylist.items().get(mPlaylist.items().size() - 1).getDuration());
    }

    public MemoryBufferProcessor getBufferProcessor(){
        return mProcessor;
    }

    /**
     * Finds the segment by URL in the current playlist, then in up to two earlier ones reached
     * through getLastPlaylist, and returns its position in seconds plus a wall-clock date.
     */
    public PositionResult getPosition(String urlKey, int startTimeOffset) {

        try {
            mLock.lock();
            PositionResult result = new PositionResult();

            int position = 0;
            int duration = 0;
            boolean foundMediaSegmentInfo = true;

            MediaSegmentsInfo mediaSegmentItem = mPlaylist.getItemByUrl(urlKey);
            PlayListParser lastPlaylist = null;
            if(mediaSegmentItem == null) {
                lastPlaylist = mPlaylist.getLastPlaylist();
                if(lastPlaylist != null)
                    mediaSegmentItem = lastPlaylist.getItemByUrl(urlKey);

            }
            if(lastPlaylist != null && mediaSegmentItem == null){
                lastPlaylist = lastPlaylist.getLastPlaylist();
                if(lastPlaylist != null)
                    mediaSegmentItem = lastPlaylist.getItemByUrl(urlKey);
            }

            if (mediaSegmentItem == null) {
                foundMediaSegmentInfo = false;
            } else {
                duration = Math.round(mediaSegmentItem.getDuration());
                position = mediaSegmentItem.getPosition();
            }
            Date dateObject = new Date();

            if (foundMediaSegmentInfo) {

                // Holds the last returned position while the new one stays within one segment
                // duration of it: last 100, new 106, duration 10 returns 100; new 112 returns and
                // stores 112.
                if (mLastDVRPositionReturned == -1)
                    mLastDVRPositionReturned = position;

                if (Math.abs(mLastDVRPositionReturned - position) <= duration) {
                    position = mLastDVRPositionReturned;
                } else {
                    mLastDVRPositionReturned = position;
                }

                // calculate time position
                result.setPositionInDVR(position);

                int dvrTimeWindow;

                if (isLive()) {

                    // Seconds from the segment to the start of the live-edge window, turned into
                    // milliseconds: before-live 300 and position 280 give a date 20000 ms before
                    // now. A negative gap is clipped, giving now.
                    dvrTimeWindow = getSegmentsBeforeLiveDuration() - position;

                    if (dvrTimeWindow < 0) {// clipping time
                        dvrTimeWindow = 0;
                    } else {
                        dvrTimeWindow *= 1000;
                    }

                    result.setPositionAsDate(new Date(dateObject.getTime() - dvrTimeWindow)); //convert to millis
                } else {
                    result.setPositionAsDate(dateObject);
                }

            } else {

                // An unknown segment on a live stream is dated at the start of the window, the
                // whole before-live duration before now.
                if (isLive()) {
                    int dvrTimeWindow = getSegmentsBeforeLiveDuration();
                    result.setPositionAsDate(new Date(dateObject.getTime() - dvrTimeWindow * 1000)); //convert to millis
                } else {
                    result.setPositionAsDate(dateObject);
                }
            }

            return result;

        } finally {
            mLock.unlock();
        }
    }

    public void setCreateForUnitTesting(){
        mCreateForUnitTesting = true;
    }

    /**
     * Walks the items, summing rounded durations into mSegmentOffset until reaching the item
     * containing position, and leaves the offset inside it in mSeekOffset. Durations 10, 10, 10
     * and position 25 give index 2, mSegmentOffset 20, mSeekOffset 5. A position past the summed
     * total gives -1.
     */
    private int getSeekingSegmentIndex(int position) {

        if(mPlaylist == null || mPlaylist.items() == null || mPlaylist.items().size() == 0)
            return -1;

        mSegmentOffset = 0;

        try{
            mLock.lock();

            int playlistItemsCount = mPlaylist.items().size();

            // An exact end-of-stream position goes to the start of the last segment. On live
            // streams it goes three segments back from the end instead (the first with fewer),
            // matching the live start point used elsewhere.
            if(position == getStreamDuration()){
                mSeekOffset = 0;
                if (isLive()) {
                    // Here the offset is taken from the item's stored position rather than from
                    // summed durations.
                    mSegmentOffset = mPlaylist.items().get(Math.max(playlistItemsCount - 3, 0)).getPosition();
                    return Math.max(playlistItemsCount - 3, 0);
                }else{
                    mSegmentOffset = mPlaylist.items().get(playlistItemsCount - 1).getPosition();
                    return playlistItemsCount - 1;
                }
            }

            for (int index = 0; index < playlistItemsCount; index++) {

                int duration = Math.round(mPlaylist.items().get(index).getDuration());

                if (mSegmentOffset + duration > position) {
                    mSeekOffset = 0;
                    // On live streams the index never goes closer than three segments to the end
                    // (nor before the first). A clamped seek starts at offset 0, because the
                    // requested offset belongs to a different segment.
                    if (isLive() && index > Math.max(playlistItemsCount - 3, 0)) {
                        index = Math.max(playlistItemsCount - 3, 0);
                    }else {
                        mSeekOffset = position - mSegmentOffset;
                    }

                    Log.d(TAG, "seekTo segment: " + index + ", offset(s): " + mSeekOffset);
                    return index;
                }

                mSegmentOffset += duration;
            }
            return -1;

        }finally {
            mLock.unlock();
        }
    }

    /**
     * Returns -1 when the URL is not in the current playlist; earlier playlists are not searched.
     */
    public int getMediaSequenceForSegment(String urlKey){

        try{
            mLock.lock();

            MediaSegmentsInfo mediaSegmentItem = mPlaylist.getItemByUrl(urlKey);
            if (mediaSegmentItem == null)
                return -1;

            return mediaSegmentItem.getMediaSequence();

        }finally {
            mLock.unlock();
        }
    }



    /**
     * Total duration minus the durations of the last three items, falling back through up to two
     * earlier playlists when items are null. Duration 60 with last three of 6 each gives 42; with
     * three or fewer items everything is subtracted. Each float duration is truncated as it is
     * added to the int sum.
     */
    public int getSegmentsBeforeLiveDuration(){

        try {

            mLock.lock();

            PlayListParser playlist = mPlaylist;

            if(playlist.items() == null) {
                playlist = playlist.getLastPlaylist();

                if(playlist == null)
                    return 0;

                if(playlist.items() == null){
                    playlist = playlist.getLastPlaylist();
                    if(playlist == null || playlist.items() == null)
                        return 0;
                }
            }

            int totalItems = playlist.items().size();
            int index = totalItems > 2 ? totalItems - 3 : 0;
            int endPosition = 0;
            for (int i = index; i < totalItems; i++) {
                endPosition += playlist.items().get(i).getDuration();
            }

            return playlist.getDuration() - endPosition;

        }finally {
            mLock.unlock();
        }
    }

    public int getStartPositionOffset(){
        return mStartPositionOffset;
    }

    public int getTempStartPositionOffset(){
        return mTempStartPositionOffset;
    }

    public PlayListParser getPlaylist(){
        return mPlaylist;
    }

    /**
     * Chooses which URL getPlaylistPath returns.
     */
    private boolean mWorkingWithPrimary = true;

    private PlayListParser mPlaylist = null;
    private boolean mPlaylistChanged = true;
    private String mPrimaryPlaylistUrl;
    private String mBackupPlaylistUrl;
    private Hashtable<String, String> mCookies;
    /**
     * True until the first reload that parses new text; selects which anchoring branch
     * reloadPlaylist takes.
     */
    private boolean mFirstlyLoaded = true;

    /**
     * Start, in seconds, of the segment picked by the last getSeekingSegmentIndex call; seekTo
     * returns it as the result offset.
     */
    private int mSegmentOffset;
    /**
     * Offset in seconds inside that segment; 0 when the seek was clamped or hit the exact end.
     */
    private int mSeekOffset;

    private MemoryBufferProcessor mProcessor;
    /**
     * Set by a switch and cleared by the next getNextMediaSegment, both under mLock.
     */
    private boolean mNextSegmentIsFromSwitch = false;

    private SegmentsDownloaderThread mSegmentsDownloaderThread;
    private SegmentProcessingThread mSegmentProcessingThread;

    /**
     * Guards the playlist, cursor, pending seek and offsets across the calling threads.
     */
    private final Lock mLock;
    private String mLastDownloadedSegmentUrl = null;
    /**
     * Compared against new media sequences on reload to find where to continue.
     */
    private long mLastDownloadedSegmentMediaSequence = 0;

    /**
     * Index of the next item to hand out; -1 means unset.
     */
    private int mCurrentSegmentIndex = -1;
    /**
     * Seek index waiting for getNextMediaSegment; -1 means none pending.
     */
    private int mSeekingSegmentIndex = -1;
    private boolean mCreateForUnitTesting = false;
    private int mLastPlayedSegmentSequence = -1;
    /**
     * Position in seconds to start at on the first load; -1 means none.
     */
    private int mStartPosition = -1;
    private int mStartPositionOffset = 0;
    private int mTempStartPositionOffset = 0;
    /**
     * Last position getPosition returned; -1 makes the next call accept its position unchanged.
     */
    private int mLastDVRPositionReturned = -1;

    private static final String TAG = "Android SDK HW - SegmentsDownloader";
}
