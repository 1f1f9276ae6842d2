/*
 * A mutable holder for two views of one playback position, which start as 0 seconds and a null
 * date until the setters fill them.
 */
package com.akamai.media.hls;

import java.util.Date;

/**
 * Playback position: seconds from the start of the playlist (DVR window), and as a wall-clock date.
 */
public class PositionResult
{
	private int mPositionInDVR = 0;
	/**
	 * This stays null until setPositionAsDate is called, so readers must handle a position that
	 * has no date.
	 */
	private Date mPositionAsDate = null;

	public int getPositionInDVR()
	{
		return mPositionInDVR;
	}

	public void setPositionInDVR(int position)
	{
		mPositionInDVR = position;
	}

	public Date getPositionAsDate()
	{
		return mPositionAsDate;
	}

	public void setPositionAsDate(Date date)
	{
		mPositionAsDate = date;
	}
}
