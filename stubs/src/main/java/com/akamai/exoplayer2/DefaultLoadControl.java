package com.akamai.exoplayer2;

/**
 * Stand-in for the load control (buffering configuration) of the ExoPlayer 2 build that the later
 * player uses. Here it is only held by RequestPreSettings and handed back to the app.
 */
public class DefaultLoadControl {
}
