/*
 * Bus marker posted when the websocket cannot be created or fails to connect.
 */
package calvofen.com.sdk.events.error;

public class SocketConnectErrorEvent {
}
