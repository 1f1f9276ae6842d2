/*
 * load splits the text into lines and keeps tag attributes in a pending meta map. At each URI line
 * it turns them into a MediaSegmentsInfo with the resolved URL, then clears the map. In a media
 * playlist, each segment gets the media sequence plus its index and a start equal to the running
 * sum of rounded durations. Any EXT-X-STREAM-INF makes every later URI a variant. Keys are
 * downloaded when an AES-128 key tag is met and cached by URL for the parser's life; a parse error
 * or key failure leaves isValid false.
 */
package com.akamai.media.hls;

import com.akamai.utils.LogManager;

import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;

/**
 * Parses a main playlist (variants) or a media playlist (segments). Each load keeps the state of
 * the load before it, two levels deep, as getLastPlaylist(), so segments that already left the
 * playlist, or belong to the variant played before a switch, can still be found.
 */
public class PlayListParser
{
	private static final String TAG = "PlayListParser";

	private ArrayList<MediaSegmentsInfo> mItems = null;
	private boolean mValid = false;
	private boolean mMaster = false;
	private boolean mComplete = false;
	private boolean mEvent = false;
	private int mMediaSequence = 0;
	private int mDuration = 0;
	private int mLastHTTPErrorCode = 0;
	private String mContentData = null;
	private PlayListParser mLastPlaylist = null;
	private Hashtable<String, byte[]> mKeys = new Hashtable<String, byte[]>();

	public PlayListParser()
	{
	}

	/**
	 * An empty parser whose history is the given one (the playlist played before a switch).
	 */
	public PlayListParser(PlayListParser previous)
	{
		mLastPlaylist = previous;
	}

	public void load(String playlistUrl, String content, Hashtable<String, String> cookies)
	{
		// The state before this load is pushed into history. A parser built with the
		// previous-playlist constructor has no items yet, so the history it was given is trimmed
		// instead; either way the chain stays two levels deep.
		if (mItems != null)
			mLastPlaylist = copyState(2);
		else if (mLastPlaylist != null)
			mLastPlaylist = mLastPlaylist.copyState(2);

		mContentData = content;
		mItems = new ArrayList<MediaSegmentsInfo>();
		// Everything is reset first, so an early return leaves an empty item list and isValid
		// false.
		mValid = mMaster = mComplete = mEvent = false;
		mMediaSequence = mDuration = mLastHTTPErrorCode = 0;

		String[] lines = content.split("\r?\n");
		// Empty content splits into one empty line and is rejected here.
		if (!lines[0].trim().startsWith("#EXTM3U"))
		{
			LogManager.error(TAG, "Not a playlist: " + playlistUrl);
			return;
		}

		Map<String, Object> meta = null;
		KeyInfo keyInfo = null;
		// A byte range without an offset follows on from the previous one; for example, 1000@0
		// then 500 puts the second range at 1000.
		long nextRangeStart = 0;
		int position = 0;
		try
		{
			for (String rawLine : lines)
			{
				String line = rawLine.trim();
				if (line.length() == 0)
					continue;

				if (line.startsWith("#EXT-X-STREAM-INF:"))
				{
					mMaster = true;
					meta = parseAttributes(line.substring("#EXT-X-STREAM-INF:".length()));
				}
				else if (line.startsWith("#EXTINF:"))
				{
					// The duration is the text before the first comma, so "9.009,title" gives
					// 9.009; a value that is not a number throws and is caught below as an invalid
					// playlist.
					String duration = line.substring("#EXTINF:".length());
					if (duration.indexOf(',') >= 0)
						duration = duration.substring(0, duration.indexOf(','));
					if (meta == null)
						meta = new HashMap<String, Object>();
					meta.put("duration", Float.valueOf(duration.trim()));
				}
				else if (line.startsWith("#EXT-X-BYTERANGE:"))
				{
					// "size[@start]"; without a start the range follows the previous one
					String[] range = line.substring("#EXT-X-BYTERANGE:".length()).split("@");
					long size = Long.parseLong(range[0].trim());
					long start = range.length > 1 ? Long.parseLong(range[1].trim()) : nextRangeStart;
					if (meta == null)
						meta = new HashMap<String, Object>();
					meta.put("rangeSize", size);
					meta.put("rangeStart", start);
					nextRangeStart = start + size;
				}
				else if (line.startsWith("#EXT-X-MEDIA-SEQUENCE:"))
				{
					mMediaSequence = Integer.parseInt(line.substring("#EXT-X-MEDIA-SEQUENCE:".length()).trim());
				}
				else if (line.startsWith("#EXT-X-KEY:"))
				{
					Map<String, Object> attributes = parseAttributes(line.substring("#EXT-X-KEY:".length()));
					String method = (String) attributes.get("method");
					// Each key tag replaces the key for all segments that follow until the next
					// one, and NONE drops it.
					if ("NONE".equalsIgnoreCase(method))
						keyInfo = null;
					else if ("AES-128".equalsIgnoreCase(method))
					{
						keyInfo = loadKey(resolve(playlistUrl, (String) attributes.get("uri")), (String) attributes.get("iv"), cookies);
						// A failed key download ends the parse with the items read so far, isValid
						// false and the HTTP code kept.
						if (keyInfo == null)
							return;
					}
					else
					{
						LogManager.error(TAG, "Encryption method not supported: " + method);
						return;
					}
				}
				else if (line.startsWith("#EXT-X-ENDLIST"))
				{
					mComplete = true;
				}
				else if (line.startsWith("#EXT-X-PLAYLIST-TYPE:"))
				{
					mEvent = line.substring("#EXT-X-PLAYLIST-TYPE:".length()).trim().equalsIgnoreCase("EVENT");
				}
				else if (!line.startsWith("#"))
				{
					String url = resolve(playlistUrl, line);
					if (meta == null)
						meta = new HashMap<String, Object>();
					// Once any stream-inf tag has been seen, URIs become variants with no
					// sequence, start or key.
					if (mMaster)
						mItems.add(new MediaSegmentsInfo(meta, url, 0, 0, null, true));
					else
					{
						// For example, media sequence 100 with two items already read gives
						// sequence 102. The position is kept in whole seconds, so 4.5 s segments
						// round to 5 and the starts drift as 0, 5, 10.
						MediaSegmentsInfo item = new MediaSegmentsInfo(meta, url, mMediaSequence + mItems.size(), position, keyInfo, false);
						mItems.add(item);
						position += Math.round(item.getDuration());
					}
					// Clearing the map keeps one URI's tags from carrying over to the next.
					meta = null;
				}
			}
		}
		catch (Exception e)
		{
			LogManager.error(TAG, "Invalid playlist " + playlistUrl + ": " + e.getMessage());
			return;
		}
		// For a main playlist the position stays 0, so the duration is 0.
		mDuration = position;
		mValid = mItems.size() > 0;
	}

	/**
	 * Copy of the loaded state, with at most depth levels of history (this one included).
	 */
	private PlayListParser copyState(int depth)
	{
		PlayListParser copy = new PlayListParser();
		// The item list is shared rather than copied, and it stays intact because load then gives
		// this parser a new list; the key cache and the last HTTP error are not carried into the
		// copy.
		copy.mItems = mItems;
		copy.mValid = mValid;
		copy.mMaster = mMaster;
		copy.mComplete = mComplete;
		copy.mEvent = mEvent;
		copy.mMediaSequence = mMediaSequence;
		copy.mDuration = mDuration;
		copy.mContentData = mContentData;
		if (depth > 1 && mLastPlaylist != null)
			copy.mLastPlaylist = mLastPlaylist.copyState(depth - 1);
		return copy;
	}

	/**
	 * Attribute list "NAME=value,NAME="quoted, value"": lower-cased names, values without quotes.
	 */
	private static Map<String, Object> parseAttributes(String list)
	{
		Map<String, Object> attributes = new HashMap<String, Object>();
		int index = 0;
		while (index < list.length())
		{
			int equals = list.indexOf('=', index);
			if (equals < 0)
				break;
			String name = list.substring(index, equals).trim().toLowerCase();
			int end;
			String value;
			// For example, METHOD=AES-128,URI="k,1" gives method as AES-128 and uri as k,1, since
			// a comma inside quotes does not split.
			if (equals + 1 < list.length() && list.charAt(equals + 1) == '"')
			{
				end = list.indexOf('"', equals + 2);
				if (end < 0)
					end = list.length();
				value = list.substring(equals + 2, end);
				end = list.indexOf(',', end);
			}
			else
			{
				end = list.indexOf(',', equals);
				value = list.substring(equals + 1, end < 0 ? list.length() : end).trim();
			}
			attributes.put(name, value);
			index = end < 0 ? list.length() : end + 1;
		}
		return attributes;
	}

	private static String resolve(String playlistUrl, String url)
	{
		try
		{
			return new URL(new URL(playlistUrl), url).toString();
		}
		catch (Exception e)
		{
			// A URL that cannot be resolved, for example because the playlist URL is malformed, is
			// kept as written.
			return url;
		}
	}

	/**
	 * Downloads the key (once per URI) with the playlist's cookies. A failure leaves the playlist
	 * invalid with the HTTP code of the key download.
	 */
	private KeyInfo loadKey(String keyUrl, String iv, Hashtable<String, String> cookies)
	{
		// The cache lasts across loads, so a live playlist that repeats its key tag downloads the
		// key only once.
		byte[] keyData = mKeys.get(keyUrl);
		if (keyData == null)
		{
			HttpDownloader downloader = new HttpDownloader();
			downloader.setCookies(cookies);
			keyData = downloader.loadFile(keyUrl, null, false);
			if (keyData == null)
			{
				mLastHTTPErrorCode = downloader.getLastHttpResponseCode();
				LogManager.error(TAG, "Failed to load key " + keyUrl);
				return null;
			}
			mKeys.put(keyUrl, keyData);
		}

		byte[] ivData = null;
		if (iv != null)
		{
			// "0x" and 32 hex digits
			String hex = iv.substring(2);
			// After the 0x prefix, each pair of hex digits is one byte; a string too short for 16
			// bytes throws, and load reports that as an invalid playlist.
			ivData = new byte[16];
			for (int i = 0; i < 16; i++)
				ivData[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
		}
		return new KeyInfo(keyData, ivData);
	}

	public boolean isValid()
	{
		return mValid;
	}

	public boolean isMasterPlaylist()
	{
		return mMaster;
	}

	public boolean isComplete()
	{
		return mComplete;
	}

	public boolean isEvent()
	{
		return mEvent;
	}

	public void clearItems()
	{
		// mItems is null before the first load, so this needs a load to have run first.
		mItems.clear();
	}

	/**
	 * Registers a media playlist as a variant of the given bandwidth.
	 */
	public void addVariant(String url, int bandwidth)
	{
		Map<String, Object> meta = new HashMap<String, Object>();
		// Bandwidth is stored as text, the same form parseAttributes gives the BANDWIDTH
		// attribute, so both kinds of variant are read the same way; this too needs a prior load.
		meta.put("bandwidth", String.valueOf(bandwidth));
		mItems.add(new MediaSegmentsInfo(meta, url, 0, 0, null, true));
	}

	/**
	 * Null before the first load.
	 */
	public ArrayList<MediaSegmentsInfo> items()
	{
		return mItems;
	}

	public MediaSegmentsInfo getItemByUrl(String urlKey)
	{
		if (mItems == null)
			return null;
		for (MediaSegmentsInfo item : mItems)
		{
			// The comparison ignores case, and the first match wins.
			if (item.getUrlKey().equalsIgnoreCase(urlKey))
				return item;
		}
		return null;
	}

	public int getLastHTTPErrorCode()
	{
		return mLastHTTPErrorCode;
	}

	/**
	 * Sum of the rounded segment durations, in seconds.
	 */
	public int getDuration()
	{
		return mDuration;
	}

	public int getMediaSequence()
	{
		return mMediaSequence;
	}

	public String getContentData()
	{
		return mContentData;
	}

	public PlayListParser getLastPlaylist()
	{
		return mLastPlaylist;
	}
}
