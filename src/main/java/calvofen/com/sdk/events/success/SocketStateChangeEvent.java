/*
 * Bus event naming each new websocket state, e.g. CONNECTING or CLOSED.
 */
package calvofen.com.sdk.events.success;

public record SocketStateChangeEvent(String state) {
}
