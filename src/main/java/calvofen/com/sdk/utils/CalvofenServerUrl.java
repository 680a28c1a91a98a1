/*
 * Splits the calvofen.server system property, read when built and defaulting to localhost port
 * 8080, into base URL, port and websocket address.
 */
package calvofen.com.sdk.utils;

import java.net.URI;

import calvofen.com.sdk.core.CalvofenSdkTemplate;

public class CalvofenServerUrl {
    private final URI server;

    public CalvofenServerUrl(CalvofenSdkTemplate sdk) {
        server = URI.create(System.getProperty("calvofen.server", "http://localhost:8080"));
    }

    public String getServerUrl() {
        return server.getScheme() + "://" + server.getHost();
    }

    public int getServerPort() {
        return server.getPort();
    }

    public String getSocketUrl() {
        return server.toString().replaceFirst("^http", "ws") + "/socket";
    }
}
