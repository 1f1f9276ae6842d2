package com.akamai.ads;

/**
 * The ad that is playing: its place in its ad break and the number of ads in that break.
 */
public class AdsInfo {

    public int positionInAdBreak;

    public int adBreakTotal;

    /** Where the ad break sits in the content, in seconds: its cue point. */
    public int cuePoint;
}
