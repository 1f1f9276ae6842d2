package com.akamai.ads;

/**
 * How many ads of each kind an ads component loaded.
 */
public class AdsCount {

    public int prerolls;

    public int midrolls;

    public int postrolls;

    public boolean hasPrerolls() {
        return prerolls > 0;
    }
}
