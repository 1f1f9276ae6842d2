/*
 * Loads the native library android_player on construction and declares the native methods it
 * provides. If loading fails, the error is only printed and construction still succeeds, so calls
 * to these methods then cannot be linked.
 */
package com.akamai.media.hls;

public class NativeHelper
{
	public NativeHelper()
	{
		try
		{
			System.loadLibrary("android_player");
		}
		catch (java.lang.UnsatisfiedLinkError e)
		{
			e.printStackTrace();
		}
	}
	
	public native int startServer( int port, long bufferingSize );
	public native int stopServer();
	public native int processSegment( String url, byte[] data, boolean continuity );
	public native int getBuffersInQueue();
	public native int getCurrentPosition( PlayingSegmentInfo segmentInfo );
	public native boolean isPlaybackFinished();
	public native void forcePause();
	public native void forceResume();
	public native long getLastPTS();
	public native void setLogPath( String path );
}
