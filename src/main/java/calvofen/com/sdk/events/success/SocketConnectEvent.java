/*
 * Bus marker posted each time the websocket reaches the OPEN state.
 */
package calvofen.com.sdk.events.success;

public class SocketConnectEvent {
}
