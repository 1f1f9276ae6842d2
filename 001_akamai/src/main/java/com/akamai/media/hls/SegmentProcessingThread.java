/*
 * Runs a worker loop that pulls media segments from a SegmentsDownloader, downloads each one with
 * its own HttpDownloader, decrypts it with AES-CBC when the segment carries key info, and hands
 * the bytes to the downloader's MemoryBufferProcessor. A new segment is fetched only while the
 * processor's queue is below a limit or the processor forces processing; otherwise the loop sleeps
 * 200 ms. Failed downloads are retried under rules set by the last HTTP code. A run can end in a
 * primary/backup switch request, in skipping the segment, or in stopping with an error code set on
 * the processor. The volatile mStop flag and the loader's cancel flag are shared between the loop
 * and the public stop and cancel methods, and the loop checks them after each download.
 */
package com.akamai.media.hls;

import android.os.Build;
import android.util.Log;

import com.akamai.utils.LogManager;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.Security;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.spongycastle.jce.provider.BouncyCastleProvider;

/**
 * A thread that loops getting segments from the queue, downloads them, decrypts them and then
 * forwards them for buffer processing.
 */
public class SegmentProcessingThread extends Thread {

    private static final String TAG = "Android SDK HW - SegmentProcessingThread";
    /**
     * Upper bound on attempts for one segment. The counter is reset on code-0 failures, so this
     * bound only ends retries for failures that carry an HTTP code.
     */
    private final int MAX_DOWNLOAD_RETRIES = 40;
    /**
     * Queue limit for fetching a new segment. It drops to 2 while the HTTP loader reports an
     * out-of-memory condition.
     */
    private final int MAX_SEGMENTS_IN_QUEUE = 4;
    /**
     * Wraps a segment URL as the url parameter of a local serveFile request. The %s is filled with
     * the raw segment URL, without encoding.
     */
    private String NETSESSION_URL_FORMAT = "http://127.0.0.1:9421/api?function=serveFile&url=%s";

    private SegmentsDownloader mSegmentsDownloader;
    private HttpDownloader mHttpLoader;
    /**
     * Volatile so that a write from stopThread, made on another thread, is seen by the run loop.
     */
    private volatile boolean mStop;
    /**
     * Sum of the raw (still encrypted) lengths of successful downloads, reset to 0 when run
     * starts.
     */
    private long mNumberOfBytesDownloaded;
    /**
     * Cleared after the first failed download through the wrapped URL in mode 1. Later mode-1
     * segments then use their plain URL for the rest of this run.
     */
    private boolean mNetsessionInterfaceWorking = true;

    // Install Spongycastle libraries
    static {
        // Puts the provider at position 1, the highest priority, so Cipher.getInstance in
        // decryptSegment resolves to it first. This only happens on x86 devices with API levels
        // from ICE_CREAM_SANDWICH to KITKAT_WATCH, once, when the class loads.
        if (Build.CPU_ABI.startsWith("x86")
                && Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH
                && Build.VERSION.SDK_INT <= android.os.Build.VERSION_CODES.KITKAT_WATCH) {
            Log.d(TAG, "Enabling Spongycastle libs");
            Security.insertProviderAt(new BouncyCastleProvider(), 1);
        }
    }

    /**
     * The downloader supplies segments, cookies, playlist state and the buffer processor, and the
     * thread owns its HTTP loader.
     */
    public SegmentProcessingThread(SegmentsDownloader segmentsDownloader) {
        mSegmentsDownloader = segmentsDownloader;
        mHttpLoader = new HttpDownloader();
    }

    public void stopThread() {
        // Set before the cancel so that the download loop, seeing the canceled load return, also
        // sees mStop and returns.
        mStop = true;
        // The cancel runs on a separate short-lived thread, so stopThread returns without waiting
        // for cancelDownload.
        new Thread(new Runnable() {
            @Override
            public void run() {
                mHttpLoader.cancelDownload();
            }
        }).start();
    }

    public long getNumberOfBytesDownloaded() {
        return mNumberOfBytesDownloaded;
    }

    /**
     * Clears the loader's cancel flag. Run also clears it itself after it handles a canceled
     * download.
     */
    public void resetCancelDownload() {
        mHttpLoader.resetCancelDownload();
    }

    @Override
    public void run() {
        super.run();
        LogManager.log(TAG, "Running Segment Processing Thread: " + mStop);
        // These values start fresh on each run. requestPrimaryBackupSwitch stays local and is
        // cleared once the switch has been reported.
        mNumberOfBytesDownloaded = 0;
        mNetsessionInterfaceWorking = true;
        boolean requestPrimaryBackupSwitch = false;

        MemoryBufferProcessor processor = mSegmentsDownloader.getBufferProcessor();
        while (!mStop) {
            MediaSegmentsInfo segment = null;
            try {
                boolean playlistEmpty = (!mSegmentsDownloader.hasNextMediaSegment());
                // Fetches only when the playlist has a segment and the queue is under its limit,
                // or the processor forces it. Example: with 3 buffers queued, 3 < 4 fetches; after
                // an out-of-memory report, 3 < 2 fails, so the loop waits unless forced.
                if (!playlistEmpty && (processor.getBuffersInQueue()
                        < (mHttpLoader.isOutOfMemoryRaised() ? 2 : MAX_SEGMENTS_IN_QUEUE)
                        || processor.forceBufferProcessing())) {
                    segment = mSegmentsDownloader.getNextMediaSegment();
                    // getNextMediaSegment may still return null after hasNextMediaSegment; the
                    // loop then sleeps and asks again.
                    if (segment == null) {
                        Thread.sleep(200);
                    }

                    if (segment != null) {
                        String url;
                        byte[] buffer = null;
                        byte[] decryptedData = null;
                        int numberOfDownloadRetries = 0;

                        int selectedBandwidthNetsessionMode = mSegmentsDownloader
                                .getBufferProcessor().getNetsessionMode();
                        boolean emptySegment = false;
                        mHttpLoader.setCookies(mSegmentsDownloader.getCookies());

                        // Uses the plain URL unless the mode is 2, or the mode is 1 and the
                        // wrapped interface still works. Example: mode 1 after a wrapped failure
                        // gives the plain URL, while mode 2 always gives the wrapped URL because
                        // the fallback below applies only to mode 1.
                        if (selectedBandwidthNetsessionMode != 2
                                && (selectedBandwidthNetsessionMode != 1
                                || !mNetsessionInterfaceWorking)) { // Netsession not enabled, use
                            // original URL
                            url = segment.getUrl();
                        } else { // Netsession enabled
                            url = String.format(NETSESSION_URL_FORMAT, segment.getUrl());
                        }

                        // Leaves on stop, on a non-null buffer, after 40 counted failures, or once
                        // a primary/backup switch is requested.
                        while (!mStop && (buffer == null)
                                && (numberOfDownloadRetries < MAX_DOWNLOAD_RETRIES)
                                && !requestPrimaryBackupSwitch) {
                            LogManager.log(TAG, "Downloading: " + url);
                            buffer = mHttpLoader.loadFile(url, segment.getRangeHeader(), false);

                            // If mStop is true, then the player was stopped, so we return
                            if (mStop) {
                                return;
                            }

                            if (buffer != null) {
                                // A zero-length body counts as a failure, and emptySegment sends
                                // it down the same path as a 404.
                                if (buffer.length == 0) {
                                    LogManager.error(TAG, "Segment data size is 0");
                                    buffer = null;
                                    emptySegment = true;
                                } else {
                                    emptySegment = false;
                                }
                            }

                            // A canceled download leaves the loop without counting a retry. The
                            // segment has already been taken from the downloader, so it is dropped
                            // after the loop.
                            if (mHttpLoader.getDownloadCanceled()) {
                                LogManager.log(TAG,
                                               "Download canceled (" + url + "). Going to next "
                                                       + "segment");
                                break;
                            } else {
                                if (buffer == null) {
                                    numberOfDownloadRetries++;
                                    LogManager.error(TAG,
                                                     "Failed to load media segment: "
                                                             + segment.getUrlKey() + " (" + url
                                                             + "). Number of retries: "
                                                             + numberOfDownloadRetries
                                                             + ". Last HTTP code: "
                                                             + mHttpLoader.getLastHttpResponseCode());

                                    // The first failure through the wrapped URL in mode 1 switches
                                    // this retry and later segments to the plain URL.
                                    if (selectedBandwidthNetsessionMode == 1
                                            && mNetsessionInterfaceWorking) {
                                        // The netsession interface failed, fall back to the
                                        // original URL
                                        LogManager.log(TAG,
                                                       "There was an error while using the "
                                                               + "netsession interface");
                                        mNetsessionInterfaceWorking = false;
                                        url = segment.getUrl();
                                    }

                                    if (mHttpLoader.getLastHttpResponseCode() == 0) {
                                        // Without an HTTP code the same segment is retried
                                        // indefinitely
                                        if (numberOfDownloadRetries == MAX_DOWNLOAD_RETRIES) {
                                            // Putting the counter back to 0 at 40 keeps the loop
                                            // condition true. Example: the 40th code-0 failure
                                            // makes the count 0, and attempts go on.
                                            numberOfDownloadRetries = 0;
                                        }
                                        Thread.sleep(200);
                                    } else if (mHttpLoader.getLastHttpResponseCode() == 404 ||
                                            emptySegment) {
                                        // With failover available, the overall failure count
                                        // reaching exactly 20 on a 404 or empty body ends the
                                        // retries. Without failover, these failures keep retrying
                                        // up to 40.
                                        if (mSegmentsDownloader.isFailoverAvailable() &&
                                                numberOfDownloadRetries == 20) {
                                            // Give up on trying current segment
                                            requestPrimaryBackupSwitch = true;
                                        } else {
                                            Thread.sleep(200);
                                        }
                                    } else { // HTTP CODE is not 0 nor 404; retry
                                        Thread.sleep(200);
                                    }
                                }
                            }
                        }
                        // After the loop, the cases are checked in order: stop, cancel, switch
                        // request, failure, success.
                        if (mStop) { // If we stopped the whole thread
                            return;
                        } else {
                            if (mHttpLoader.getDownloadCanceled()) {
                                // The cancel flag stays set until reset, so without this the next
                                // segment's download would also read as canceled.
                                mHttpLoader.resetCancelDownload();
                                continue; // Continue from the while loop
                            }

                            if (requestPrimaryBackupSwitch) {
                                LogManager.log(TAG,
                                               "Primary/backup switch requested by thread "
                                                       + "processing segments");
                                // After reporting, waits up to 20 × 250 ms = 5 s, checking mStop
                                // every 250 ms. The continue then drops this segment and fetches
                                // the next one.
                                mSegmentsDownloader.reportSegmentDownloadIssues();
                                requestPrimaryBackupSwitch = false;

                                // Sleep a few seconds
                                for (int i = 0; i < 20 && !mStop; i++) {
                                    sleep(250);
                                }
                                continue;
                            }

                            // Reached after 40 failures that had an HTTP code and no switch
                            // request.
                            if (buffer == null) { // If the thread tried to download the segment and
                                // couldn't
                                LogManager.error(TAG,
                                                 "Failed to load media segment: "
                                                         + segment.getUrlKey());

                                // If other buffers are queued, playback can go on with them;
                                // otherwise an error is reported
                                int buffersQueue = processor.getBuffersInQueue();
                                // An empty queue ends run and records the last HTTP code on the
                                // processor. Otherwise this segment is dropped and the queued
                                // buffers keep playback going.
                                if (buffersQueue == 0) {
                                    LogManager
                                            .error(TAG, "No buffers in queue. Stopping...");
                                    processor.setLastErrorCode(0,
                                            mHttpLoader.getLastHttpResponseCode());
                                    return;
                                } else {
                                    LogManager
                                            .error(TAG, "There are " + buffersQueue
                                                    + " buffers in queue. Retrying...");
                                    continue;
                                }
                            } else { // The thread succeeded to download the segment
                                mNumberOfBytesDownloaded += buffer.length;
                            }

                            if (segment.getKeyInfo() != null) {
                                // A null result ends run; decryptSegment returns null on every
                                // crypto error.
                                decryptedData = decryptSegment(segment, buffer);
                                if (decryptedData == null) {
                                    LogManager.error(TAG, "Failed to decrypt media segment: "
                                            + segment.getUrlKey());
                                    return;
                                }
                            } else {
                                decryptedData = buffer;
                            }

                            // Checked again because a cancel may arrive while decrypting, and the
                            // segment is then dropped before processing.
                            if (mHttpLoader.getDownloadCanceled()) {
                                mHttpLoader.resetCancelDownload();
                                continue; // Continue from the while loop
                            }

                            LogManager.log(TAG, "Processing... " + segment.getUrl());
                            // A segment is marked last only if the playlist is complete and
                            // nothing more remains to fetch.
                            boolean lastSegment = mSegmentsDownloader.isPlaylistComplete()
                                    && !mSegmentsDownloader.hasNextMediaSegment();

                            if (lastSegment) {
                                LogManager.log(TAG,
                                               "Last segment of the stream");
                            }

                            // A false result ends run. On success the after-seek flag is cleared
                            // so that only the first processed segment after a seek carries it.
                            if (!processor.processBuffer(segment.getUrlKey(),
                                    decryptedData,
                                    processor.getBandwidth(), lastSegment,
                                    segment.forceDiscontinuity(),
                                    segment.getPosition(),
                                    segment.getOffset(),
                                    segment.isSegmentAfterSeek())) {
                                LogManager.log(TAG, "Returning...");
                                return;
                            } else {
                                segment.setSegmentAfterSeek(false);
                            }
                        }
                    }
                } else {
                    Thread.sleep(200);
                }
            } catch (InterruptedException e) {
                // An interrupt is logged and the loop goes on; it ends only through mStop or one
                // of the returns.
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
                // Other exceptions set an error code unless a stop is under way, and the loop then
                // continues with a fresh iteration.
                if (!mStop) {
                    LogManager.error(TAG, "Unexpected exception");
                    processor.setLastErrorCode(0,
                                               mHttpLoader.getLastHttpResponseCode());
                }
            }
        }

        // Logged only when the loop sees mStop at its top; the returns inside the loop skip this
        // line.
        LogManager.log(TAG, "Segment Processing Returning");
    }

    /**
     * Decrypts a media segment downloaded for an HLS stream
     *
     * @param segment        MediaSegmentInfo object with information for the segment to decrypt
     * @param encrypted_data byte[] encrypted data to decrypt
     * @return byte[] with the decrypted data
     */
    private byte[] decryptSegment(MediaSegmentsInfo segment, byte[] encrypted_data) {
        // Returns null on any crypto failure or OutOfMemoryError, which run treats as fatal.
        byte[] decryptedData = null;

        KeyInfo key_info = segment.getKeyInfo();
        // If the segment has predefined IV, then use it. Otherwise, as the HLS spec says,
        // use the sequence number of the media file as the IV
        byte[] IV = key_info.getIV();
        if (IV == null) {
            // The fallback IV is 16 bytes, all zero except the big-endian sequence number in the
            // last four. Example: sequence 258 gives IV[14] = 1, IV[15] = 2 and zeros elsewhere.
            IV = new byte[16];
            int seq = segment.getMediaSequence();
            IV[12] = (byte) (seq >>> 24);
            IV[13] = (byte) (seq >>> 16);
            IV[14] = (byte) (seq >>> 8);
            IV[15] = (byte) (seq);
        }

        try {
            // CBC with PKCS7 padding, so doFinal also strips the padding. The key data must be a
            // valid AES key length (16, 24 or 32 bytes) or init throws InvalidKeyException.
            Cipher c = Cipher.getInstance("AES/CBC/PKCS7PADDING");
            SecretKey sk = new SecretKeySpec(key_info.getKeyData(), "AES");

            c.init(Cipher.DECRYPT_MODE, sk, new IvParameterSpec(IV));
            // The whole segment is decrypted in one call into a new array, which is why
            // OutOfMemoryError is caught below.
            decryptedData = c.doFinal(encrypted_data);
        } catch (NoSuchPaddingException e) {
            LogManager.error(TAG, e.getLocalizedMessage());
            return null;
        } catch (NoSuchAlgorithmException e) {
            LogManager.error(TAG, e.getLocalizedMessage());
            return null;
        } catch (InvalidKeyException e) {
            LogManager.error(TAG, e.getLocalizedMessage());
            return null;
        } catch (InvalidAlgorithmParameterException e) {
            LogManager.error(TAG, e.getLocalizedMessage());
            return null;
        } catch (BadPaddingException e) {
            LogManager.error(TAG, e.getLocalizedMessage());
            return null;
        } catch (IllegalBlockSizeException e) {
            LogManager.error(TAG, e.getLocalizedMessage());
            e.printStackTrace();
            return null;
        } catch (OutOfMemoryError e) {
            LogManager.error(TAG, e.getLocalizedMessage());
            return null;
        }
        return decryptedData;
    }

    public int getClientBandwidth() {
        // Delegates to the loader's bandwidth measurement.
        return mHttpLoader.getBandwidth();
    }

    public void cancelCurrentDownload() {
        // Unlike stopThread, this cancels on the caller's thread and leaves mStop alone, so run
        // drops the current segment and carries on with the next.
        mHttpLoader.cancelDownload();
    }
}
