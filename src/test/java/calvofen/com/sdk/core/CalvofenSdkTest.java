/*
 * Robolectric tests running the real SDK against an in-process backend started on a free loopback
 * port, whose address the SDK takes from the calvofen.server property. The test object subscribes
 * to the default EventBus and records everything posted, so tests poll for events or for the
 * backend's request lines. await idles the main looper on every poll so work posted to it can run,
 * and settle waits for a Promise's value or error.
 */
package calvofen.com.sdk.core;

import static org.junit.Assert.*;
import static org.robolectric.RuntimeEnvironment.getApplication;

import java.util.*;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.*;

import calvofen.backend.CalvofenBackend;
import calvofen.com.sdk.core.services.ConferenceService;
import calvofen.com.sdk.events.success.SocketStateChangeEvent;
import calvofen.com.sdk.json.*;
import calvofen.com.sdk.models.UploadTokenResponse;
import eu.codlab.simplepromise.Promise;
import okhttp3.Request;
import okhttp3.mockwebserver.*;
import org.greenrobot.eventbus.*;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.*;

@RunWith(RobolectricTestRunner.class)
public class CalvofenSdkTest {
    private final List<Object> events = new CopyOnWriteArrayList<>();
    private CalvofenBackend backend = new CalvofenBackend("app", "secret");

    @Before
    public void start() throws Exception {
        // Port 0 lets the system choose a free port.
        System.setProperty("calvofen.server", backend.start(0));
        EventBus.getDefault().register(this);
    }

    @After
    public void stop() throws Exception {
        backend.stop();
    }

    /**
     * Taking Object, this receives every event type posted to the default bus.
     */
    @Subscribe
    public void onEvent(Object event) {
        events.add(event);
    }

    private CalvofenSdk sdk(String password) {
        return new CalvofenSdk(getApplication(), "app", password, new UserInfo("Ada", "ada-1"), false);
    }

    /**
     * Up to 1000 polls 10 ms apart, about 10 seconds, then the assert fails if the condition is
     * still false.
     */
    static void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(10);
        }
        assertTrue(condition.getAsBoolean());
    }

    /**
     * The first outcome wins: the resolved value or the rejection's Throwable; a promise resolving
     * null looks unsettled and fails the wait.
     */
    static Object settle(Promise<Boolean> promise) throws InterruptedException {
        Object[] result = new Object[1];
        promise.then((value, solver) -> result[0] = value).error(error -> result[0] = error);
        await(() -> null != result[0]);
        return result[0];
    }

    private long lines(String part) {
        return backend.lines.stream().filter(line -> line.contains(part)).count();
    }

    private <E> boolean received(Class<E> type, Predicate<E> test) {
        return events.stream().anyMatch(e -> type.isInstance(e) && test.test(type.cast(e)));
    }

    @Test
    public void logUserOpensTheSocketThenChainIsTrueAtOnceUntilLogout() throws Exception {
        CalvofenSdk sdk = sdk("secret");
        sdk.logUser(new UserInfo("Bob", "bob-1"));
        await(sdk::isSocketOpen);
        assertEquals(true, settle(sdk.logCurrentlySelectedUserWithChain()));
        assertEquals(1, lines("/identify"));
        assertEquals(true, settle(sdk.logout()));
        assertFalse(sdk.isSocketOpen());
    }

    @Test
    public void wrongPasswordRejectsRefusedSocketGivesFalseUnknownHostRejects() throws Exception {
        backend.stop();
        // Refuses every websocket upgrade with 403 and serves all else as usual.
        backend = new CalvofenBackend("app", "secret") {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                return request.getPath().startsWith("/socket") ? new MockResponse().setResponseCode(403) : super.dispatch(request);
            }
        };
        System.setProperty("calvofen.server", backend.start(0));
        CalvofenSdk sdk = sdk("wrong");
        // With the wrong password the token request gets 401, so the chained login must reject
        // with an exception.
        assertTrue(settle(sdk.logUserWithChain(new UserInfo("Bob", "bob-1"))) instanceof Exception);
        await(() -> received(SocketStateChangeEvent.class, e -> e.state().equals("CLOSED")));
        assertFalse(sdk.isSocketOpen());
        // Right password but a refused socket resolves false instead of rejecting.
        assertEquals(false, settle(sdk("secret").logCurrentlySelectedUserWithChain()));
        System.setProperty("calvofen.server", "http://calvofen.invalid:80");
        // The .invalid domain never resolves, so the chained login must reject with the
        // UnknownHostException itself.
        assertTrue(settle(sdk("secret").logCurrentlySelectedUserWithChain()) instanceof java.net.UnknownHostException);
    }

    @Test
    public void resetGivesAFreshTokenOrCallsTheRefresh() throws Exception {
        int[] refreshes = {0};
        for (CalvofenSdk sdk : Arrays.asList(sdk("secret"), new CalvofenSdk(getApplication(), "stale", () -> {
            refreshes[0]++;
            return backend.issueAccessToken();
        }, new UserInfo("Ada", "ada-1"), false))) {
            assertEquals(true, settle(sdk.logCurrentlySelectedUserWithChain()));
            sdk.logout();
            sdk.resetCalvofenHttp();
            assertEquals(true, settle(sdk.logCurrentlySelectedUserWithChain()));
        }
        // Each SDK logs in twice around a reset: one refresh per login for the stale token after
        // its 401, and one token request per login for the credential SDK, 2 each.
        assertEquals(2, refreshes[0]);
        assertEquals(2, lines("/token"));
    }

    @Test
    public void servicesAreFoundOrLoggedMissing() throws Exception {
        CalvofenSdk sdk = sdk("secret");
        sdk.getServices().remove(ConferenceService.class);
        assertNull(sdk.getConferenceService());
        assertTrue(ShadowLog.getLogs().stream().anyMatch(log -> log.msg.equals("AbstractConferenceSdkService not found in the list of services")));
        // Without the service, onCreationSuccess resolves false instead of failing.
        assertEquals(false, settle(sdk.onCreationSuccess("c1")));
    }

    @Test
    public void conferenceBroadcastReminderAndUploadTokenReachTheBackend() throws Exception {
        CalvofenSdk ada = sdk("secret"), bob = sdk("secret");
        for (CalvofenSdk sdk : Arrays.asList(ada, bob)) {
            settle(sdk.logCurrentlySelectedUserWithChain());
            assertEquals(true, settle(sdk.onCreationSuccess("c1")));
        }
        ada.send(new Event("chat", "hello"));
        await(() -> received(Event.class, e -> e.data().equals("hello")));
        // Valid JSON without a type and non-JSON text both decode to null.
        assertNull(ada.decode("{\"data\":\"hi\"}"));
        assertNull(ada.decode("hi"));
        ada.sendConferenceReminder(Arrays.asList("bob-1"));
        // The line holds path, JSON body and status, so this checks the id list arrived as an
        // array.
        await(() -> lines("/c1/reminder [\"bob-1\"] -> HTTP/1.1 200") == 1);
        ada.getUploadToken();
        await(() -> received(UploadTokenResponse.class, e -> null != e.uploadToken()));
        // A plain request through the SDK's client succeeds because the interceptor adds both
        // tokens.
        assertEquals(200, ada.getClient().newCall(new Request.Builder().url(ada.getRetrofit().baseUrl() + "upload-token").build()).execute().code());
        bob.resetServices();
        await(() -> lines("/leave") == 1);
        ada.sendConferenceMessage("{\"type\":\"chat\",\"data\":\"again\"}");
        await(() -> lines("/broadcast") == 2);
        // Bob has left c1, so the backend relays the second broadcast to nobody: it is logged but
        // no again event arrives.
        assertFalse(received(Event.class, e -> e.data().equals("again")));
    }

    @Test
    public void registerSetsTheSubscriberOrToastsAFailedLoad() {
        CalvofenSdk sdk = sdk("secret");
        sdk.unregister(this);
        assertFalse(sdk.getEventBus().isRegistered(this));
        assertTrue(sdk.register(getApplication(), this));
        assertTrue(sdk.getEventBus().isRegistered(this));
        // An object without @Subscribe methods cannot be registered, so register returns false.
        assertFalse(sdk.register(getApplication(), "no @Subscribe method"));
        // A library name that cannot be loaded must make register fail and show the error string
        // as a toast.
        System.setProperty("calvofen.media.library", "missing");
        assertFalse(sdk.register(getApplication()));
        System.clearProperty("calvofen.media.library");
        assertEquals(getApplication().getString(com.calvofen.kernel.R.string.register_conf_error), ShadowToast.getTextOfLatestToast());
    }
}
