/*
 * A data holder with public fields and no logic; it is handed to onAdsStarted for the ad that
 * started.
 */
package com.akamai.ads;

/**
 * The ad that is playing: its id, name and type, its place in its ad break and the number of ads in
 * that break, and where that break sits in the content.
 */
public class AdsInfo {

    public String adId;

    public String name;

    public String type;

    public int positionInAdBreak;

    public int adBreakTotal;

    /** Where the ad break sits in the content, in seconds: its cue point. */
    public int cuePoint;
}
