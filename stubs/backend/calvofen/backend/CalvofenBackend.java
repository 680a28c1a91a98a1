// Stand-in for the Calvofen backend, on okhttp's MockWebServer: HTTP and the websocket on one
// loopback port; prints, and keeps in lines, a line per request. Args: PORT APP_ID PASSWORD
package calvofen.backend;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.net.InetAddress;
import java.util.*;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import okhttp3.*;
import okhttp3.mockwebserver.*;
import okhttp3.mockwebserver.Dispatcher;

public class CalvofenBackend extends Dispatcher {
    public final List<String> lines = new CopyOnWriteArrayList<>();

    private final MockWebServer mServer = new MockWebServer();
    private final ObjectMapper mMapper = new ObjectMapper();
    private final String mCredentials;
    private final Set<String> mAccessTokens = ConcurrentHashMap.newKeySet();
    private final Map<String, String> mJwtByUserToken = new ConcurrentHashMap<>();
    private final Map<String, WebSocket> mSocketByUserToken = new ConcurrentHashMap<>();
    private final Map<String, String> mConferenceByUserToken = new ConcurrentHashMap<>();

    public CalvofenBackend(String appId, String password) {
        mCredentials = Credentials.basic(appId, password);
        mServer.setDispatcher(this);
    }

    public static void main(String[] args) throws Exception {
        System.out.println(new CalvofenBackend(args[1], args[2]).start(Integer.parseInt(args[0])));
        Thread.currentThread().join();
    }

    public String start(int port) throws IOException {
        mServer.start(InetAddress.getLoopbackAddress(), port);
        return "http://" + mServer.getHostName() + ":" + mServer.getPort();
    }

    public void stop() throws IOException {
        mServer.shutdown();
    }

    // as the app's own server does, for access-token mode
    public String issueAccessToken() {
        String token = UUID.randomUUID().toString();
        mAccessTokens.add(token);
        return token;
    }

    @Override
    public MockResponse dispatch(RecordedRequest request) {
        String body = request.getBody().readUtf8();
        MockResponse response;
        try {
            response = handle(request, body);
        } catch (Exception e) {
            response = status(400);
        }
        String line = request.getMethod() + " " + request.getRequestUrl().encodedPath() + " " + body + " -> " + response.getStatus();
        System.out.println(line);
        lines.add(line);
        return response;
    }

    private MockResponse handle(RecordedRequest request, String body) throws Exception {
        HttpUrl url = request.getRequestUrl();
        String[] path = url.encodedPath().split("/");
        String authorization = String.valueOf(request.getHeader("Authorization"));
        if (path[1].equals("token")) return authorization.equals(mCredentials) ? json(Map.of("accessToken", issueAccessToken())) : status(401);
        if (path[1].equals("identify")) {
            if (!mAccessTokens.contains(authorization.replace("Bearer ", ""))) return status(401);
            String userToken = UUID.randomUUID().toString();
            // unsigned JWT: {"alg":"none"}.user.
            mJwtByUserToken.put(userToken, "eyJhbGciOiJub25lIn0." + Base64.getUrlEncoder().withoutPadding().encodeToString(body.getBytes()) + ".");
            return json(Map.of("userToken", userToken, "jwtUserToken", mJwtByUserToken.get(userToken)));
        }
        String userToken = String.valueOf(path[1].equals("socket") ? url.queryParameter("token") : request.getHeader("X-User-Token"));
        if (!mJwtByUserToken.containsKey(userToken)) return status(401);
        if (path[1].equals("upload-token")) return json(Map.of("uploadToken", UUID.randomUUID().toString()));
        if (path[1].equals("socket")) {
            if (!mJwtByUserToken.get(userToken).equals(url.queryParameter("jwt"))) return status(403);
            return new MockResponse().withWebSocketUpgrade(new WebSocketListener() {
                @Override
                public void onOpen(WebSocket webSocket, Response response) {
                    mSocketByUserToken.put(userToken, webSocket);
                }

                @Override
                public void onClosing(WebSocket webSocket, int code, String reason) {
                    mSocketByUserToken.remove(userToken, webSocket);
                    webSocket.close(code, null);
                }
            });
        }
        String conferenceId = path[2];
        if (path[3].equals("join")) mConferenceByUserToken.put(userToken, conferenceId);
        else if (!conferenceId.equals(mConferenceByUserToken.get(userToken))) return status(403);
        else if (path[3].equals("leave")) mConferenceByUserToken.remove(userToken);
        else if (path[3].equals("broadcast")) {
            String message = mMapper.readValue(body, String.class);
            mConferenceByUserToken.forEach((other, conference) -> {
                if (!other.equals(userToken) && conference.equals(conferenceId) && mSocketByUserToken.containsKey(other))
                    mSocketByUserToken.get(other).send(message);
            });
        }
        return status(200);
    }

    private MockResponse status(int code) {
        return new MockResponse().setResponseCode(code);
    }

    private MockResponse json(Map<String, String> value) throws IOException {
        return new MockResponse().setBody(mMapper.writeValueAsString(value));
    }
}
