/*
 * Declares the integer codes a player uses to report playback events, and the two callbacks that
 * receive them: onPlayerEvent takes one code, and onPlayerExtendedEvent takes an event ID plus a
 * type and a subtype.
 */
package com.akamai.media;

public interface IPlayerEventsListener {

    int PLAYER_EVENT_TYPE_POSITION_UPDATE = 0;

    int PLAYER_EVENT_TYPE_START_PLAYING = 1;

    int PLAYER_EVENT_TYPE_FINISHED = 2;

    int PLAYER_EVENT_TYPE_STARTED = 3;

    int PLAYER_EVENT_TYPE_ERROR = 4;

    int PLAYER_EVENT_TYPE_START_REBUFFERING = 5;

    int PLAYER_EVENT_TYPE_END_REBUFFERING = 6;

    int PLAYER_EVENT_TYPE_SWITCH_REQUESTED = 7;

    int PLAYER_EVENT_TYPE_SWITCH = 8;

    int PLAYER_EVENT_TYPE_LOADING = 9;

    int PLAYER_EXTENDED_EVENT_BANDWIDTH_MEASURE = 10;

    int PLAYER_EXTENDED_EVENT_SEEKING_SUCCEDEED = 11;

    int PLAYER_EVENT_TYPE_FULLSCREEN_MODE_CHANGE = 12;

    int PLAYER_EVENT_TYPE_SIZE_CHANGE = 13;

    int PLAYER_EVENT_TYPE_LOAD_REQUESTED = 14;

    int PLAYER_EVENT_TYPE_RESUME_REQUESTED = 15;

    int PLAYER_EVENT_TYPE_PAUSE_REQUESTED = 16;

    int PLAYER_EVENT_APP_SENT_TO_BACKGROUND = 17;

    int PLAYER_EVENT_APP_SENT_TO_FOREGROUND = 18;

    /**
     * The codes written in hex continue the decimal run: 0x13 is 19, 0x14 is 20, 0x15 is 21, 0x1A
     * is 26 and 0x1B is 27. Together the constants use each value from 0 through 28 exactly once,
     * with no gaps.
     */
    int PLAYER_EXTENDED_EVENT_SEEKING_STARTED = 0x13;

    int PLAYER_EVENT_CHUNK_LOAD_COMPLETE = 0x14;

    int PLAYER_EVENT_TYPE_STOP_PLAYING = 0x15;

    int PLAYER_EVENT_TYPE_PLAY_REQUESTED = 22;

    int PLAYER_EVENT_APP_ON_DESTROY = 23;

    int PLAYER_EVENT_PREV = 24;

    int PLAYER_EVENT_NEXT = 25;

    int PLAYER_EVENT_TYPE_RESUME_LOGICAL_REQUESTED = 0x1A;

    int PLAYER_EVENT_TYPE_PAUSE_LOGICAL_REQUESTED = 0x1B;

    int PLAYER_EVENT_TYPE_ALL_PLAYBACK_COMPLETED = 28;

    boolean onPlayerEvent(int event);

    /**
     * Used for the codes that need extra detail, such as the PLAYER_EXTENDED_EVENT bandwidth and
     * seeking codes. The two extra ints carry that detail.
     */
    boolean onPlayerExtendedEvent(int eventID, int whatType, int subtype);
}
