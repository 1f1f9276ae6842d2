/*
 * Worker for one media type that MediaEngine runs in its own loop thread and feeds buffers of
 * getBufferType.
 */
package com.akamai.media.decoder;

public interface IMediaEngineWorker {

	int getBufferType();
	boolean isMaster();
	void setMaster(boolean value);
	void doWork(int state) throws Exception;
	BufferManager getBufferManager();
	MediaBuffer getCurrentBuffer();
	void reset();
	boolean isRebuffering();
	boolean isFinished();
}
