/*
 * Decodes websocket text into an Event with one shared Jackson mapper, giving null for anything
 * that is not JSON, has unknown fields or lacks a type.
 */
package calvofen.com.sdk.factories;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;

import calvofen.com.sdk.json.Event;

public class EventsFactory {
    private static final ObjectMapper MAPPER = new ObjectMapper();

    public static Event decode(String message) {
        try {
            Event event = MAPPER.readValue(message, Event.class);
            return null == event || null == event.type() ? null : event;
        } catch (IOException e) {
            return null;
        }
    }
}
