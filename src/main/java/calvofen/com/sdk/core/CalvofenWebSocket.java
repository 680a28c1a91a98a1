/*
 * Wraps one websocket of the nv-websocket-client library and turns what happens on it into posts
 * on the SDK's event bus: each state change, reaching OPEN, a failed connection, and each text
 * frame that decodes to an Event. connect opens in the background, so its outcome arrives only as
 * these events.
 */
package calvofen.com.sdk.core;

import android.content.Context;

import com.neovisionaries.ws.client.*;

import java.io.IOException;

import calvofen.com.sdk.events.error.SocketConnectErrorEvent;
import calvofen.com.sdk.events.success.*;
import calvofen.com.sdk.factories.EventsFactory;
import calvofen.com.sdk.json.Event;

public class CalvofenWebSocket extends WebSocketAdapter {
    private final CalvofenSdkTemplate mSdk;
    private final String mUrl;
    private WebSocket mSocket;

    public CalvofenWebSocket(Context context, CalvofenSdkTemplate sdk, String url) {
        mSdk = sdk;
        mUrl = url;
    }

    public void connect(String userToken, String jwtUserToken) {
        try {
            mSocket = new WebSocketFactory().createSocket(mUrl + "?token=" + userToken + "&jwt=" + jwtUserToken);
            mSocket.addListener(this);
            mSocket.connectAsynchronously();
        } catch (IOException e) {
            // Covers only creating the socket; a failure while connecting reaches onConnectError.
            mSdk.getEventBus().post(new SocketConnectErrorEvent());
        }
    }

    public void close(boolean force) {
        if (null != mSocket) mSocket.disconnect();
    }

    public boolean isOpen() {
        return null != mSocket && mSocket.isOpen();
    }

    @Override
    public void onStateChanged(WebSocket websocket, WebSocketState newState) {
        mSdk.getEventBus().post(new SocketStateChangeEvent(newState.name()));
        if (newState == WebSocketState.OPEN) mSdk.getEventBus().post(new SocketConnectEvent());
    }

    @Override
    public void onConnectError(WebSocket websocket, WebSocketException exception) {
        mSdk.getEventBus().post(new SocketConnectErrorEvent());
    }

    @Override
    public void onTextMessage(WebSocket websocket, String text) {
        Event event = EventsFactory.decode(text);
        // Frames that are not a typed JSON Event are dropped.
        if (null != event) mSdk.getEventBus().post(event);
    }
}
