/*
 * hasPrerolls is true only when the pre-roll count is above zero.
 */
package com.akamai.ads;

/**
 * How many pre-roll ads an ads component loaded.
 */
public class AdsCount {

    public int prerolls;

    public boolean hasPrerolls() {
        return prerolls > 0;
    }
}
