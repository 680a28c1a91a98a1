/*
 * Message read from the websocket and posted to the bus; decoding requires a type, and data is a
 * plain string.
 */
package calvofen.com.sdk.json;

public record Event(String type, String data) {
    public static final String TAG = "Event";
}
