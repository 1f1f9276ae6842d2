/*
 * Keeps a short sliding window of bandwidth measurements and returns their integer average.
 * Because an entry is removed once the size reaches five, at most four measurements are kept.
 */
package com.akamai.media.hls;

import java.util.LinkedList;

public class BandwidthManager {

	private static final int MAX_MEASURES = 5;
	private LinkedList<Integer> mBandwidthMeasures = new LinkedList<Integer>();

	public void addMeasurement(int measurement) {

		synchronized (mBandwidthMeasures) {
			mBandwidthMeasures.add(measurement);
			if (mBandwidthMeasures.size() >= MAX_MEASURES)
				mBandwidthMeasures.remove(0);
		}

	}

	public int getEstimatedBandwidth() {
		int res = 0;

		synchronized (mBandwidthMeasures) {
			for (int i = 0; i < mBandwidthMeasures.size(); i++)
				res += mBandwidthMeasures.get(i);

			// Integer division truncates; for example, 1000, 1500 and 2001 average to 1500.
			res /= mBandwidthMeasures.size();
		}

		return res;
	}

	public void reset() {
		synchronized (mBandwidthMeasures) {
			mBandwidthMeasures.clear();
		}
	}

}
