/*
 * An immutable description of one variant that can cross process boundaries as a Parcelable and
 * sorts by bitrate alone.
 */
package com.akamai.media.hls;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One variant of the main playlist, as handed to the players. Sorted ascending by bitrate.
 */
public class VariantItem implements Parcelable, Comparable<VariantItem>
{
	private int mBitrate;
	private int mWidth;
	private int mHeight;
	private String mVideoCodec;
	private String mVideoProfile;
	private String mAudioCodec;

	public VariantItem(int bandwidth, int width, int height, String videoCodec, String videoProfile, String audioCodec)
	{
		mBitrate = bandwidth;
		mWidth = width;
		mHeight = height;
		mVideoCodec = videoCodec;
		mVideoProfile = videoProfile;
		mAudioCodec = audioCodec;
	}

	public int getBitrate()
	{
		return mBitrate;
	}

	public int getWidth()
	{
		return mWidth;
	}

	public int getHeight()
	{
		return mHeight;
	}

	public String getVideoCodec()
	{
		return mVideoCodec;
	}

	public String getVideoProfile()
	{
		return mVideoProfile;
	}

	public String getAudioCodec()
	{
		return mAudioCodec;
	}

	@Override
	public int compareTo(VariantItem another)
	{
		// Integer.compare avoids the overflow a subtraction could hit; variants with equal
		// bitrates compare as equal whatever their resolution or codecs.
		return Integer.compare(mBitrate, another.mBitrate);
	}

	@Override
	public String toString()
	{
		// Only the bitrate is printed, for example 1500000, which is how a variant reads when
		// shown as text.
		return String.valueOf(mBitrate);
	}

	@Override
	public int describeContents()
	{
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags)
	{
		// The field order here must match the reads in createFromParcel, since a Parcel is read
		// back in the order it was written.
		dest.writeInt(mBitrate);
		dest.writeInt(mWidth);
		dest.writeInt(mHeight);
		dest.writeString(mVideoCodec);
		dest.writeString(mVideoProfile);
		dest.writeString(mAudioCodec);
	}

	public static final Parcelable.Creator<VariantItem> CREATOR = new Parcelable.Creator<VariantItem>()
	{
		@Override
		public VariantItem createFromParcel(Parcel in)
		{
			// Java evaluates arguments left to right, so these reads return values in the order
			// writeToParcel wrote them.
			return new VariantItem(in.readInt(), in.readInt(), in.readInt(), in.readString(), in.readString(), in.readString());
		}

		@Override
		public VariantItem[] newArray(int size)
		{
			return new VariantItem[size];
		}
	};
}
