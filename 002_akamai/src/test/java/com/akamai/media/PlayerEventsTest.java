/*
 * Uses reflection to check that IPlayerEventsListener declares 29 event constants and that
 * PlayerEvents.toString maps each value to its field's name, with the value 29 itself unknown.
 */
package com.akamai.media;

import static org.junit.Assert.assertEquals;

import java.lang.reflect.Field;

import org.junit.Test;

public class PlayerEventsTest {

    @Test
    public void namesEveryListenerEventAndNoOther() throws Exception {
        Field[] events = IPlayerEventsListener.class.getDeclaredFields();
        assertEquals(29, events.length);
        for (Field event : events) {
            assertEquals(event.getName(), PlayerEvents.toString(event.getInt(null)));
        }
        assertEquals("UNKNOWN_EVENT_NAME", PlayerEvents.toString(29));
    }
}
