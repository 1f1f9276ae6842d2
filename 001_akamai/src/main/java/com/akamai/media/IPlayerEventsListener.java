package com.akamai.media;

/**
 * Event codes are plain ints from 0 to 15 with no gaps. A new code should take the next free value
 * so that existing codes keep their meaning.
 */
public interface IPlayerEventsListener
{
	//A position update event occurred (i.e. the media just arrived to new time in the timeline).
	static final int PLAYER_EVENT_TYPE_POSITION_UPDATE = 0;
	
	//A playlist reached it's end
	static final int PLAYER_EVENT_TYPE_FINISHED = 1;
	
	//Playback started playing (i.e. rendering video frames).
	//The player is 100% ready for playback, at this point, seeking / switching is possible
	static final int PLAYER_EVENT_TYPE_START_PLAYING = 2;
	
	//An error occured - a "bad things" to recognize error.
	//When such an error occurs, playback stops and everything should be reset.
	//The application needs to ask the user to re-tune to the current segment as playback will stop here.
	static final int PLAYER_EVENT_TYPE_ERROR = 3;
	
	//Rebuffering event occurred. Note that in case of a switch (i.e. an alternative adaptive stream is played)
	//a rebuffering event will start and later end, as new segments are requested and buffered.
	static final int PLAYER_EVENT_TYPE_START_REBUFFERING = 4;
	
	//This event occurs every time the rebuffering process ends - which occurs when the first frame is rendered
	//after a "rebuffering period"
	static final int PLAYER_EVENT_TYPE_END_REBUFFERING = 5;
	
	//A switch (an alternative stream is being played) is in process
	static final int PLAYER_EVENT_TYPE_SWITCH_REQUESTED = 6;
	
	//A switch (an alternative stream is being played) took place
	static final int PLAYER_EVENT_TYPE_SWITCH = 7;

	//First document (manifest or segment) is loading
	static final int PLAYER_EVENT_TYPE_LOADING = 8;

	//Amount of time took to download the first document, in mSec
	static final int PLAYER_EXTENDED_EVENT_BANDWIDTH_MEASURE = 9;
	
	//Playback seeking occurred successfully
	static final int PLAYER_EXTENDED_EVENT_SEEKING_SUCCEDEED = 10;

	//Player became full screen or reverted to regular screen
	static final int PLAYER_EVENT_TYPE_FULLSCREEN_MODE_CHANGE = 11;

	//The size of the player has changed
	static final int PLAYER_EVENT_TYPE_SIZE_CHANGE = 12;

	/**
	 * Codes 13 to 15 report that an action was requested, not that it finished.
	 */
	static final int PLAYER_EVENT_TYPE_LOAD_REQUESTED = 13;

	static final int PLAYER_EVENT_TYPE_RESUME_REQUESTED = 14;

	static final int PLAYER_EVENT_TYPE_PAUSE_REQUESTED = 15;
	

	/**
	 * eventType is one of the PLAYER_EVENT_TYPE_ codes above.
	 */
	boolean onPlayerEvent(int eventType);
	/**
	 * What param1 and param2 mean depends on mediaEventType. For the bandwidth measure, the
	 * comment above gives a time in mSec.
	 */
	boolean onPlayerExtendedEvent(int mediaEventType, int param1, int param2);
}
