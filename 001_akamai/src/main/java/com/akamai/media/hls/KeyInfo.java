/*
 * Pairs the key bytes with the optional 16-byte IV; the constructor is package-private, so
 * instances are built inside this package, as loadKey does.
 */
package com.akamai.media.hls;

/**
 * AES-128 key of a segment, and the IV given by the playlist (null when the playlist gives none,
 * then the media sequence is the IV).
 */
public class KeyInfo
{
	private byte[] mKeyData;
	private byte[] mIV;

	KeyInfo(byte[] keyData, byte[] iv)
	{
		mKeyData = keyData;
		mIV = iv;
	}

	public byte[] getKeyData()
	{
		return mKeyData;
	}

	public byte[] getIV()
	{
		return mIV;
	}
}
