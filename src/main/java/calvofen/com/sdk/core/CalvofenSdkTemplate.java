/*
 * Base of the SDK entry point. The constructor builds an HTTP client whose identify step, on
 * success, opens the websocket with the returned user tokens, and whose failures post a CLOSED
 * socket state on the EventBus. Services live in a map that subclasses fill in initServices, and
 * callers look them up by instance type. Callers of the chained login are queued under a lock. The
 * first of them starts identification. The queue is settled by the socket connect events,
 * delivered on the main thread, or is rejected wholesale when identification fails.
 */
package calvofen.com.sdk.core;

import android.app.Application;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;
import android.widget.Toast;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.neovisionaries.ws.client.WebSocketState;
import com.calvofen.android.media.MediaSDK;
import com.calvofen.kernel.R;

import eu.codlab.simplepromise.Promise;
import eu.codlab.simplepromise.solve.ErrorPromise;
import eu.codlab.simplepromise.solve.PromiseExec;
import eu.codlab.simplepromise.solve.PromiseSolver;
import eu.codlab.simplepromise.solve.Solver;

import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.locks.ReentrantLock;

import okhttp3.OkHttpClient;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.EventBusException;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import retrofit2.Retrofit;

import calvofen.com.sdk.core.abs.AbstractConferenceSdkService;
import calvofen.com.sdk.core.preferences.CalvofenPreferences;
import calvofen.com.sdk.core.services.AudioService;
import calvofen.com.sdk.core.services.ConferenceService;
import calvofen.com.sdk.core.services.LocalStatsService;
import calvofen.com.sdk.core.services.MediaService;
import calvofen.com.sdk.core.services.ScreenShareService;
import calvofen.com.sdk.core.services.UserService;
import calvofen.com.sdk.events.error.SocketConnectErrorEvent;
import calvofen.com.sdk.events.success.SocketConnectEvent;
import calvofen.com.sdk.events.success.SocketStateChangeEvent;
import calvofen.com.sdk.factories.EventsFactory;
import calvofen.com.sdk.json.Event;
import calvofen.com.sdk.json.UserInfo;
import calvofen.com.sdk.models.TokenResponse;
import calvofen.com.sdk.models.UserTokenResponse;
import calvofen.com.sdk.utils.ConferenceListener;
import calvofen.com.sdk.utils.Twig;
import calvofen.com.sdk.utils.CalvofenServerUrl;

/**
 * T is the concrete conference service type that getConferenceService casts its lookup result to.
 */
public abstract class CalvofenSdkTemplate<T extends AbstractConferenceSdkService> implements ConferenceListener {
    /**
     * 60 * 1000 = 60000 milliseconds, one minute.
     */
    static final long DEFAULT_TIMEOUT_MS = 60 * 1000;

    protected Context _application_context;
    private CalvofenWebSocket _calvofen_websocket;
    private CalvofenHttp _calvofen_http;
    /**
     * The lookup scans the values by runtime type and never reads a value through its key, so the
     * key only needs to be unique per entry.
     */
    private HashMap<Class<? extends AbstractCalvofenService>, AbstractCalvofenService> _services;
    protected EventBus _event_bus;

    private CalvofenServerUrl _calvofen_server_url;
    private UserInfo _user_info;
    private Twig _twig;
    /**
     * Solvers of pending login promises; read and cleared only while holding lockConnectAttempt,
     * and emptied whenever they are settled.
     */
    private List<Solver<Boolean>> mWaitForLogInSocket;
    private ReentrantLock lockConnectAttempt = new ReentrantLock();

    //using an app id and a password
    protected CalvofenSdkTemplate(@NonNull Application application_context,
                                @NonNull String appId,
                                @NonNull String password,
                                @NonNull UserInfo userInfo,
                                boolean debug) {
        // App id and password path: access token and refresh callback are passed as null.
        this(application_context, appId, password, userInfo, null, null, debug);
    }

    //using an access token and an optional refresh callback
    protected CalvofenSdkTemplate(@NonNull Application application_context,
                                @NonNull String tokenAccess,
                                @Nullable Callable<String> tokenRefresh,
                                @NonNull UserInfo userInfo,
                                boolean debug) {
        // Token path: app id and password are passed as null, so the HTTP client receives only the
        // token pair.
        this(application_context, null, null, userInfo, tokenAccess, tokenRefresh, debug);
    }

    private CalvofenSdkTemplate(@NonNull Application application_context,
                              @Nullable String appId,
                              @Nullable String password,
                              @NonNull UserInfo userInfo,
                              @Nullable String tokenAccess,
                              @Nullable Callable<String> tokenRefresh,
                              boolean debug) {
        // Created first because the event handlers below iterate it once this object is registered
        // on the bus.
        mWaitForLogInSocket = new ArrayList<>();
        _application_context = application_context;
        _event_bus = EventBus.getDefault();
        // Promise.setHandler is a static setting, so every promise in the process gets this
        // main-looper handler, not only this SDK's.
        Promise.setHandler(new Handler(Looper.getMainLooper()));
        // Runs before the user info, logger, server URL, socket and HTTP client are assigned, so
        // an override sees those fields as null.
        onSdkPreinit();
        _user_info = userInfo;
        Log.d("CalvofenSDK", "CalvofenSdkTemplate: version := 1.1.10");
        // getTag is called from this constructor, so a subclass implementation must not depend on
        // its own instance fields, whose initializers have not run yet.
        _twig = new Twig(Log.VERBOSE, "CalvofenSDK :: " + getTag(), false);

        // The socket URL, server URL and port used just below are all read from this object.
        _calvofen_server_url = new CalvofenServerUrl(this);
        _calvofen_websocket = new CalvofenWebSocket(application_context, this, _calvofen_server_url.getSocketUrl());

        // Only one credential pair is non-null, depending on which public constructor was used.
        _calvofen_http = new CalvofenHttp.Builder()
                .setApplication(application_context)
                .setCalvofenSDK(this)
                .setServerUrl(_calvofen_server_url.getServerUrl())
                .setServerPort(_calvofen_server_url.getServerPort())
                .setAppId(appId)
                .setPassword(password)
                .setTokenAccess(tokenAccess)
                .setTokenRefresh(tokenRefresh)
                .setCalvofenServiceListener(new CalvofenHttp.CalvofenServiceListener() {
                    @Override
                    public void onIdentifySuccess(UserTokenResponse userToken, TokenResponse tokenResponse) {
                        // Only opens the socket; the queued login waiters are settled later by the
                        // socket connect event handlers, not here.
                        _calvofen_websocket.connect(
                                userToken.getUserToken(),
                                userToken.getJwtUserToken()
                        );
                    }

                    @Override
                    public void onIdentifyError(String error) {
                        // A null error message is replaced so the log call always gets text.
                        if (null == error)
                            error = "identfify error";
                        Log.e(CalvofenSdkTemplate.this.getTag(), error);
                        // Both failure paths report the socket as CLOSED, so bus listeners see a
                        // closed state even though no connection was ever made.
                        _event_bus.post(new SocketStateChangeEvent(WebSocketState.CLOSED.name()));
                    }

                    @Override
                    public void onNetworkError(UnknownHostException error) {
                        _event_bus.post(new SocketStateChangeEvent(WebSocketState.CLOSED.name()));
                    }
                })
                .setDebug(debug)
                .build();

        _services = new HashMap<>();
        // EventBus throws EventBusException when an already registered subscriber registers again,
        // so this guard avoids that.
        if(!_event_bus.isRegistered(this)) {
            _event_bus.register(this);
        }
        // init sharepreference
        CalvofenPreferences.init(getApplicationContext());
        //initialize all services
        initServices();
    }

    public void resetCalvofenHttp() {
        // Forces the HTTP client to drop its current token.
        _calvofen_http.FORCE_TOKEN_RESET();
    }

    //Log util
    public void logUser(@NonNull UserInfo userInfo) {
        // Returns nothing; the outcome is visible only through the identify callbacks and socket
        // events.
        _user_info = userInfo;
        openSdkSession();
    }

    /**
     * Log the given user in; if the socket is already connected the promise resolves at once,
     * otherwise the sdk session is opened
     */
    public Promise<Boolean> logUserWithChain(@NonNull UserInfo userInfo) {
        _user_info = userInfo;
        return logCurrentlySelectedUserWithChain();
    }

    /**
     * An open socket resolves true at once; otherwise the caller's solver is queued until a socket
     * event or an identify error settles it.
     */
    public Promise<Boolean> logCurrentlySelectedUserWithChain() {
        // the socket is already open, resolve directly
        if (isSocketOpen()) {
            return new Promise<>(new PromiseSolver<Boolean>() {
                @Override
                public void onCall(@NonNull Solver<Boolean> solver) {
                    solver.resolve(true);
                }
            });
        }

        return new Promise<>(new PromiseSolver<Boolean>() {
            @Override
            public void onCall(@NonNull final Solver<Boolean> solver) {
                // Adding and checking the size happen under the same lock, so two concurrent
                // callers cannot both see a size of 1.
                lockConnectAttempt();

                mWaitForLogInSocket.add(solver);

                //only the first waiter opens the session, the others wait for the socket events
                if (mWaitForLogInSocket.size() == 1) {
                    // Released before identification starts, so the event handlers and the error
                    // callback can take the lock.
                    unlockConnectAttempt();

                    openSdkSessionChain()
                            .then(new PromiseExec<Boolean, Object>() {
                                @Override
                                public void onCall(@Nullable final Boolean result, @NonNull final Solver<Object> solver) {

                                }
                            })
                            .error(new ErrorPromise() {
                                @Override
                                public void onError(@NonNull Throwable error) {
                                    // An identify failure rejects every queued waiter with the
                                    // same error and empties the queue, so the next login call
                                    // starts a fresh session.
                                    solver.reject(error);

                                    //and then we need to fail them all !
                                    lockConnectAttempt();
                                    for (Solver<Boolean> solve : mWaitForLogInSocket) {
                                        solve.reject(error);
                                    }
                                    mWaitForLogInSocket.clear();

                                    unlockConnectAttempt();
                                }
                            });

                } else {
                    unlockConnectAttempt();
                }
            }
        });
    }

    public abstract void onSdkPreinit();

    public abstract Promise<Boolean> logout();

    protected abstract void initServices();

    protected HashMap<Class<? extends AbstractCalvofenService>, AbstractCalvofenService> getServices() {
        return _services;
    }

    /**
     * The lookup uses the abstract conference type, and the unchecked cast to T returns null when
     * no matching service is registered.
     */
    public T getConferenceService() {
        //noinspection unchecked
        return (T) getServiceForKlass(AbstractConferenceSdkService.class);
    }

    public ScreenShareService getScreenShareService() {
        return getServiceForKlass(ScreenShareService.class);
    }

    public AudioService getAudioService() {
        return getServiceForKlass(AudioService.class);
    }

    /**
     * When no ConferenceService is registered the reminder is dropped; the lookup has already
     * logged the miss.
     */
    public void sendConferenceReminder(List<String> ids) {
        ConferenceService service = getServiceForKlass(ConferenceService.class);
        if (null != service)
            service.sendReminder(ids);
    }

    /**
     * isInstance also matches subclasses. If several entries match, the last one visited wins, and
     * HashMap iteration order is unspecified. A miss logs an error and returns null.
     */
    protected <T extends AbstractCalvofenService> T getServiceForKlass(Class<T> klass) {
        T service = null;

        for (Class<? extends AbstractCalvofenService> key : _services.keySet()) {
            final AbstractCalvofenService item = _services.get(key);

            //noinspection unchecked
            if (klass.isInstance(item))
                service = (T) item;
        }

        if (null == service) {
            getTwig().e(klass.getSimpleName() + " not found in the list of services");
        }

        return service;
    }

    /**
     * Does nothing beyond the logged miss when no conference service exists.
     */
    public void sendConferenceMessage(String message) {
        AbstractConferenceSdkService service = getServiceForKlass(AbstractConferenceSdkService.class);
        if (null != service) {
            service.sendBroadcastMessage(message);
        }
    }

    public void getUploadToken() {
        UserService service = getServiceForKlass(UserService.class);
        if (null != service) {
            service.getUploadToken();
        }
    }

    /**
     * Serializes the event to JSON with a new ObjectMapper on each call and sends it as a
     * broadcast. A serialization failure is logged and nothing is sent.
     */
    public void send(Event command) {
        try {
            sendConferenceMessage(new ObjectMapper().writeValueAsString(command));
        } catch (JsonProcessingException e) {
            Log.e(Event.TAG, "failed to send command", e);
        }
    }

    /**
     * Parsing is delegated entirely to EventsFactory.
     */
    public Event decode(String message) {
        return EventsFactory.decode(message);
    }

    public Twig getTwig() {
        return _twig;
    }

    public Retrofit getRetrofit() {
        return _calvofen_http.getRetrofit();
    }

    public OkHttpClient getClient() {
        return _calvofen_http.getClient();
    }

    public Context getApplicationContext() {
        return _application_context;
    }

    public CalvofenServerUrl getCalvofenServerUrl() {
        return _calvofen_server_url;
    }

    /**
     * Reset all services for user change
     */
    public void resetServices() {
        // Calls resetService on every registered service, in map iteration order.
        for (Class<? extends AbstractCalvofenService> name : _services.keySet())
            _services.get(name).resetService();
    }

    public EventBus getEventBus() {
        return _event_bus;
    }

    protected CalvofenWebSocket getSocket() {
        return _calvofen_websocket;
    }

    protected CalvofenHttp getCalvofenHttp() {
        return _calvofen_http;
    }

    public void closeSocket() {
        _calvofen_websocket.close(true);
    }

    public boolean isSocketOpen() {
        return _calvofen_websocket.isOpen();
    }

    /**
     * Generate & open the new token using userInfo
     */
    public void openSdkSession() {
        // Identifies with whatever user info is currently set. The result arrives through the
        // listener passed to the HTTP builder, which opens the socket on success.
        _calvofen_http.identify(_user_info);
    }

    /**
     * Generate & open the new token using userInfo, in a chain
     */
    private Promise<Boolean> openSdkSessionChain() {
        return _calvofen_http.identifyChain(_user_info);
    }

    @Override
    public Promise<Boolean> onCreationSuccess(String conferenceId) {
        AbstractConferenceSdkService service = getServiceForKlass(AbstractConferenceSdkService.class);
        if (null != service) {
            return service.joinUsingConferenceId(conferenceId);
        } else {
            return new Promise<>(new PromiseSolver<Boolean>() {
                @Override
                public void onCall(@NonNull Solver<Boolean> solver) {
                    solver.resolve(false);
                }
            });
        }
    }

    //enforce tag
    protected abstract String getTag();

    /**
     * Set the media context
     */
    public boolean register(@NonNull Context context) {
        return this.register(context, null);
    }

    /**
     * Set the media context and register the optional subscriber on the event bus
     */
    public boolean register(@NonNull Context context, @Nullable Object subscriber) {
        // Returns false on an EventBusException or an UnsatisfiedLinkError, the error raised when
        // a native library is missing. Only the latter also shows a short toast, whose text is
        // read from the given context.
        boolean loaded = true;
        try {
            MediaSDK.setContext(context);
            if(null != subscriber) {
                if(!getEventBus().isRegistered(subscriber)) {
                    getEventBus().register(subscriber);
                }
            }
        } catch (EventBusException exc) {
            loaded = false;
        } catch (UnsatisfiedLinkError link) {
            loaded = false;
            Toast.makeText(getApplicationContext(),
                    context.getString(
                            R.string.register_conf_error),
                    Toast.LENGTH_SHORT).show();
        }

        return loaded;
    }

    public void unregister(@NonNull Object subscriber) {
        // The isRegistered check lets this be called safely for a subscriber that was never
        // registered.
        if(getEventBus().isRegistered(subscriber)) {
            getEventBus().unregister(subscriber);
        }
    }

    /**
     * A successful connect resolves every queued login with true and clears the queue; runs on the
     * main thread.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(SocketConnectEvent _event) {
        lockConnectAttempt();
        for (Solver<Boolean> solve : mWaitForLogInSocket) {
            solve.resolve(true);
        }
        mWaitForLogInSocket.clear();
        unlockConnectAttempt();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(SocketConnectErrorEvent _event) {
        lockConnectAttempt();
        for (Solver<Boolean> solve : mWaitForLogInSocket) {
            solve.resolve(false);
        }
        mWaitForLogInSocket.clear();
        unlockConnectAttempt();
    }

    @NonNull
    public MediaService getMediaService() {
        // Looked up by runtime type like the other service getters.
        return getServiceForKlass(MediaService.class);
    }

    @NonNull
    public LocalStatsService getLocalStatsService() {
        return getServiceForKlass(LocalStatsService.class);
    }

    /**
     * Any exception while acquiring is swallowed, so the caller continues as if the lock were
     * held.
     */
    private void lockConnectAttempt() {
        try {
            lockConnectAttempt.lock();
        } catch (Exception e) {
            //do nothing
        }
    }

    private void unlockConnectAttempt() {
        try {
            // isLocked is true when any thread holds the lock. If the calling thread is not the
            // holder, unlock throws IllegalMonitorStateException, which the catch absorbs.
            if (lockConnectAttempt.isLocked()) {
                lockConnectAttempt.unlock();
            }
        } catch (Exception e) {
            //do nothing
        }
    }
}
