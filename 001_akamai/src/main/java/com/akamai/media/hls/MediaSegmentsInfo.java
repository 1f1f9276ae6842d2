/*
 * Holds the details of one playlist entry built from a parsed tag map. A variant stream has its
 * resolution, codecs and bandwidth parsed at construction; a media segment has its duration parsed
 * instead. The class keeps a reference to the map and reads the byte-range values from it on each
 * call to getUrlKey and getRangeHeader. Fields that are not parsed keep their defaults: duration
 * and bandwidth -1, resolution 0, and empty codec strings.
 */
package com.akamai.media.hls;

import android.util.Log;

import com.akamai.utils.LogManager;

import java.util.Map;

public class MediaSegmentsInfo
{
	private Map<String, Object> mMeta;
	private String mUrl;
	private int    mMediaSequence;
	private int    mPosition;
	private float   mDuration;
	private int    mBandwidth;
	private int    mOffset;
	private KeyInfo mKeyInfo;
	private String mVideoCodec;
	private String mAudioCodec;
	private String mProfile; // Video profile
	private String mLevel;   // Video level
	private int    mResolutionWidth;
	private int    mResolutionHeight;
	private boolean mForceDiscontinuity;
	private boolean mSegmentAfterSeek;
	
	private static final String TAG = "MediaSegmentsInfo";

	/**
	 * The map must not be null and its values must have the types the parsers cast to: Strings for
	 * resolution, codecs and bandwidth, a Float for duration, and Longs for rangeStart and
	 * rangeSize. A wrongly typed duration, bandwidth or range value throws ClassCastException,
	 * which those methods do not catch.
	 */
	MediaSegmentsInfo(Map<String, Object> meta, String segmentUrl, int mediaSequence, int position, KeyInfo keyInfo, boolean variant)
	{
		mMeta = meta;
		mUrl = segmentUrl;
		mMediaSequence = mediaSequence;
		mPosition = position;
		mDuration = -1;
		mBandwidth = -1;
		mOffset = 0;
		mKeyInfo = keyInfo;
		mSegmentAfterSeek = false;
		mResolutionWidth = 0;
		mResolutionHeight = 0;
		mProfile = "";
		mLevel = "";
		mVideoCodec = "";
		mAudioCodec = "";
		
		if (variant)
		{
			parseResolutionTag();
			parseCodecTag();
			parseBandwidth();
		}
		else
			parseDuration();
	}

	public void printInfo()
	{
		LogManager.log( TAG, "Video Codec: " + mVideoCodec );
		LogManager.log( TAG, "Video Profile: " + mProfile + ". Level: " + mLevel );
		LogManager.log( TAG, "Resolution: " + mResolutionWidth + "x" + mResolutionHeight );

		LogManager.log( TAG, "Audio Codec: " + mAudioCodec );
	}

	private void parseResolutionTag()
	{
		try
		{
			String strRes = (String)mMeta.get("resolution");
			if( strRes != null )
			{
				// "1280x720" gives 1280 by 720. For "1280xabc" the width is stored before the
				// height fails to parse, which leaves 1280 by 0 and logs an error.
				String[] resArray = strRes.split("x");
				if ((resArray != null) && (resArray.length >= 2))
				{
					mResolutionWidth = Integer.parseInt(resArray[0]);
					mResolutionHeight= Integer.parseInt(resArray[1]);
				}
			}
		}
		catch( Exception e )
		{
			LogManager.error( TAG,  "Resolution value in m3u8 is invalid" );
		}
	}

	//CODECS="avc1.4d0029,mp4a.40.2"
	private void parseCodecTag()
	{
		try
		{
			String strCodecs = (String)mMeta.get("codecs");
			if( strCodecs != null )
			{
				// Each entry is trimmed, so "avc1.4d001e, mp4a.40.2" parses both, and a later
				// video or audio entry overwrites an earlier one.
				String[] codecs = strCodecs.split(",");
				if( codecs != null )
				{
					for( int index = 0; index < codecs.length; index++ )
					{
						String codec = codecs[index].trim();
						parseCodecInformation( codec );
					}
				}
			}
		}
		catch( Exception e )
		{
			LogManager.error( TAG, "codec value in m3u8 is invalid" );
		}
	}

	// CODEC="avc1.77.30" AVC/H.264 means Profile = Main, Level = 3.0
	// CODEC="avc1.4d001e" First two digits denote the profile and the last two digits denote the codec level.
	private void parseCodecInformation( String codec )
	{
		// Only the listed avc1 strings set profile and level; any other avc1 value, such as
		// avc1.4d0029, sets the codec name and leaves profile and level empty.
		if( codec.startsWith("avc1.") )
		{
			mVideoCodec = "AVC-H.264";
			if( codec.equals("avc1.42001e") || codec.equals("avc1.66.30") )
			{
				mProfile = "Baseline";
				mLevel = "3.0";
			}
			else if( codec.equals("avc1.42001f") )
			{
				mProfile = "Baseline";
				mLevel = "3.1";
			}
			else if( codec.equals("avc1.4d001e") || codec.equals("avc1.77.30") )
			{
				mProfile = "Main";
				mLevel = "3.0";
			}
			else if( codec.equals("avc1.4d001f") )
			{
				mProfile = "Main";
				mLevel = "3.1";
			}
		}
		else if( codec.startsWith("mp4a.") )
		{
			// Matching is by substring, checked in this order, and the first match wins; an
			// unmatched mp4a value leaves the audio codec unchanged.
			if( codec.contains("40.2") )
				mAudioCodec = "AAC-LC";
			else if( codec.contains("40.5") )
				mAudioCodec = "HE-AAC";
			else if(codec.contains("40.34") )
				mAudioCodec = "MP3";
		}
	}

	private void parseBandwidth()
	{
		// A missing bandwidth key yields 1, not 0; a value that is not numeric yields 0 and is
		// logged.
		String strBw = "1";
		if( mMeta.get("bandwidth") != null )
			strBw = (String)mMeta.get("bandwidth");

		if( strBw != null )
		{
			Integer bandwidth = null;
			try
			{
				bandwidth = Integer.valueOf(strBw);
			}
			catch( Exception e )
			{
				Log.e( TAG,  "Bandwidth value is invalid: " + strBw );
				mBandwidth = 0;
				return;
			}
			mBandwidth = bandwidth;
		}
		else
		{
			Log.e( TAG,  "Bandwidth value is missing" );
			mBandwidth = 0;	
		}
	}

	private void parseDuration()
	{
		// A missing duration is logged and stored as 0.
		Float durationFloat = (Float)mMeta.get("duration");
		if( durationFloat != null )
			mDuration = durationFloat;
		else
		{
			Log.e( TAG,  "Duration value is missing" );
			mDuration = 0;
		}
	}

	public KeyInfo getKeyInfo()
	{
		return mKeyInfo;
	}

	public int getMediaSequence()
	{
		return mMediaSequence;
	}

	public int getPosition()
	{
		return mPosition;
	}

	public String getUrl()
	{
		return mUrl;
	}

	public String getUrlKey()
	{
		String key = mUrl;
		Long   rangeSize = (Long)mMeta.get("rangeSize");
		Long   rangeStart = (Long)mMeta.get("rangeStart");
		
		if( rangeSize != null && rangeStart != null )
		{
			if( key.indexOf( "?" ) > 0 )
				key += "&";
			else
				key += "?";
			key += "akSDKRange=" + rangeSize + "-" + rangeStart;
		}
		return key;
	}

	public String getRangeHeader()
	{
		Long   rangeSize = (Long)mMeta.get("rangeSize");
		Long   rangeStart = (Long)mMeta.get("rangeStart");
		Long   rangeEnd = 0L;

		if( rangeSize != null && rangeStart != null )
		{
			// The HTTP range end is inclusive: start 1000 and size 500 give bytes=1000-1499. The
			// method returns null unless both values are present.
			rangeEnd = rangeStart + rangeSize - 1;
			return String.format("bytes=%d-%d", rangeStart, rangeEnd);
		}
		return null;
	}

	public int getBandwidth()
	{
		return mBandwidth;
	}

	public float getDuration()
	{
		return mDuration;
	}

	public int getOffset()
	{
		return mOffset;
	}

	public void setOffset( int offset )
	{
		mOffset = offset;
	}

	public String getVideoCodec()
	{
		return mVideoCodec;
	}
	public String getAudioCodec()
	{
		return mAudioCodec;
	}
	public String getVideoCodecProfile()
	{
		return mProfile;
	}
	public String getVideoCodecLevel()
	{
		return mLevel;
	}
	public int getVideoResolutionWidth()
	{
		return mResolutionWidth;
	}
	public int getVideoResolutionHeight()
	{
		return mResolutionHeight;
	}

	public boolean forceDiscontinuity()
	{
		return mForceDiscontinuity;
	}

	public void setForceDiscontinuity( boolean value )
	{
		mForceDiscontinuity = value;
	}

	public boolean isSegmentAfterSeek()
	{
		return mSegmentAfterSeek;
	}

	public void setSegmentAfterSeek( boolean value )
	{
		mSegmentAfterSeek = value;
	}
}
