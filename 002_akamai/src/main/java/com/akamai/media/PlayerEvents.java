/*
 * Turns the integer event constants declared on IPlayerEventsListener into their constant names
 * for display or logging. A static initializer checks the hand-written name map against those
 * constants by reflection, so a mismatch stops the class from loading instead of showing up later
 * as an unknown name. Callers only use the static lookup methods, and getName simply forwards to
 * toString.
 */
package com.akamai.media;

import static com.akamai.media.IPlayerEventsListener.*;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class PlayerEvents {

    /**
     * Returned for any id with no map entry, so lookups never return null.
     */
    private static final String UNKNOWN_EVENT_NAME = "UNKNOWN_EVENT_NAME";
    /**
     * Filled once by an instance initializer on an anonymous HashMap subclass. There are 29
     * entries, so IPlayerEventsListener must declare exactly 29 fields for the class-load check to
     * pass.
     */
    private static final Map<Integer, String> eventNames = new HashMap<Integer, String>() {{
        put(PLAYER_EVENT_TYPE_POSITION_UPDATE, "PLAYER_EVENT_TYPE_POSITION_UPDATE");
        put(PLAYER_EVENT_TYPE_START_PLAYING, "PLAYER_EVENT_TYPE_START_PLAYING");
        put(PLAYER_EVENT_TYPE_FINISHED, "PLAYER_EVENT_TYPE_FINISHED");
        put(PLAYER_EVENT_TYPE_STARTED, "PLAYER_EVENT_TYPE_STARTED");
        put(PLAYER_EVENT_TYPE_ERROR, "PLAYER_EVENT_TYPE_ERROR");
        put(PLAYER_EVENT_TYPE_START_REBUFFERING, "PLAYER_EVENT_TYPE_START_REBUFFERING");
        put(PLAYER_EVENT_TYPE_END_REBUFFERING, "PLAYER_EVENT_TYPE_END_REBUFFERING");
        put(PLAYER_EVENT_TYPE_SWITCH_REQUESTED, "PLAYER_EVENT_TYPE_SWITCH_REQUESTED");
        put(PLAYER_EVENT_TYPE_SWITCH, "PLAYER_EVENT_TYPE_SWITCH");
        put(PLAYER_EVENT_TYPE_LOADING, "PLAYER_EVENT_TYPE_LOADING");
        put(PLAYER_EXTENDED_EVENT_BANDWIDTH_MEASURE, "PLAYER_EXTENDED_EVENT_BANDWIDTH_MEASURE");
        put(PLAYER_EXTENDED_EVENT_SEEKING_SUCCEDEED, "PLAYER_EXTENDED_EVENT_SEEKING_SUCCEDEED");
        put(PLAYER_EVENT_TYPE_FULLSCREEN_MODE_CHANGE, "PLAYER_EVENT_TYPE_FULLSCREEN_MODE_CHANGE");
        put(PLAYER_EVENT_TYPE_SIZE_CHANGE, "PLAYER_EVENT_TYPE_SIZE_CHANGE");
        put(PLAYER_EVENT_TYPE_LOAD_REQUESTED, "PLAYER_EVENT_TYPE_LOAD_REQUESTED");
        put(PLAYER_EVENT_TYPE_RESUME_REQUESTED, "PLAYER_EVENT_TYPE_RESUME_REQUESTED");
        put(PLAYER_EVENT_TYPE_PAUSE_REQUESTED, "PLAYER_EVENT_TYPE_PAUSE_REQUESTED");
        put(PLAYER_EVENT_APP_SENT_TO_BACKGROUND, "PLAYER_EVENT_APP_SENT_TO_BACKGROUND");
        put(PLAYER_EVENT_APP_SENT_TO_FOREGROUND, "PLAYER_EVENT_APP_SENT_TO_FOREGROUND");
        put(PLAYER_EXTENDED_EVENT_SEEKING_STARTED, "PLAYER_EXTENDED_EVENT_SEEKING_STARTED");
        put(PLAYER_EVENT_CHUNK_LOAD_COMPLETE, "PLAYER_EVENT_CHUNK_LOAD_COMPLETE");
        put(PLAYER_EVENT_TYPE_STOP_PLAYING, "PLAYER_EVENT_TYPE_STOP_PLAYING");
        put(PLAYER_EVENT_TYPE_PLAY_REQUESTED, "PLAYER_EVENT_TYPE_PLAY_REQUESTED");
        put(PLAYER_EVENT_APP_ON_DESTROY, "PLAYER_EVENT_APP_ON_DESTROY");
        put(PLAYER_EVENT_PREV, "PLAYER_EVENT_PREV");
        put(PLAYER_EVENT_NEXT, "PLAYER_EVENT_NEXT");
        put(PLAYER_EVENT_TYPE_RESUME_LOGICAL_REQUESTED, "PLAYER_EVENT_TYPE_RESUME_LOGICAL_REQUESTED");
        put(PLAYER_EVENT_TYPE_PAUSE_LOGICAL_REQUESTED, "PLAYER_EVENT_TYPE_PAUSE_LOGICAL_REQUESTED");
        put(PLAYER_EVENT_TYPE_ALL_PLAYBACK_COMPLETED, "PLAYER_EVENT_TYPE_ALL_PLAYBACK_COMPLETED");
    }};

    // Fails at class load if the listener's constants and this name map disagree
    static {
        checkAllEventsAreInMap();
    }

    private PlayerEvents() {
        // suppress default constructor for noninstantiability
    }

    private static void checkAllEventsAreInMap() {
        // Counts every declared field of the interface, not only int constants, so any added field
        // must also get a map entry.
        Field[] declaredFields = IPlayerEventsListener.class.getDeclaredFields();
        int declaredConstantsCount = declaredFields.length;
        int differentNumbersUsed = countNonRepeated(declaredFields);
        // This check runs first because two constants with the same value would share one map key
        // and shrink the map. Doing it first means a size mismatch in the next check can only come
        // from missing or extra names.
        if (differentNumbersUsed != declaredConstantsCount) {
            throw new IllegalStateException("Some events in " + IPlayerEventsListener.class.getName() + ", are repeating their constant value");
        }

        int eventsInMap = eventNames.size();
        // Compares counts only, not keys. For example, if the interface declares 30 distinct
        // constants against these 29 entries, this check throws.
        if (declaredConstantsCount != eventsInMap) {
            throw new IllegalStateException("There are some events in " + IPlayerEventsListener.class.getName() +
                    ", that have not been declared on " + PlayerEvents.class.getName());
        }
    }

    private static int countNonRepeated(Field[] declaredFields) {
        // A null array counts as zero distinct values.
        if (declaredFields == null) return 0;

        Set<Integer> values = new HashSet<Integer>();
        for(Field f : declaredFields){
            try {
                // For static fields, Field.get ignores its argument. A field that cannot be read
                // or is not an Integer is logged and skipped, which lowers the count and makes the
                // caller throw.
                values.add((Integer) f.get(f));
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            } catch (ClassCastException e) {
                e.printStackTrace();
            }
        }

        // The set drops repeated values, so this size is the number of distinct readable
        // constants.
        return values.size();
    }

    /**
     * @return "UNKNOWN_EVENT_NAME" if eventID is unknown. Otherwise returns the String description of that eventID
     * @deprecated use {@link #toString(int)}
     */
    @Deprecated
    public static String getName(int eventID) {
        return toString(eventID);
    }

    /**
     * Returns the String description for a eventID. "UNKNOWN_EVENT_NAME" if the eventID is unknown
     */
    public static String toString(int eventID){
        // Checking first keeps unmapped ids on the fallback path, for example toString(-1) returns
        // "UNKNOWN_EVENT_NAME".
        boolean idExists = eventNames.containsKey(eventID);
        if(idExists) {
            return eventNames.get(eventID);
        }

        return UNKNOWN_EVENT_NAME;
    }
}
