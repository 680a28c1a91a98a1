/*
 * Builds the HTTP client of the Calvofen API and logs a user in through it. An OkHttp interceptor
 * adds the access token and the user token, kept in volatile fields, to every request made through
 * the Api, so all services using getApi share them. identifyChain works on a new thread: it
 * obtains an access token if none is held, posts identify, retries once after a 401 with a newly
 * obtained token, stores the user token and reports the outcome to the listener and through the
 * Promise.
 */
package calvofen.com.sdk.core;

import java.io.IOException;
import java.net.UnknownHostException;
import java.util.concurrent.Callable;

import calvofen.com.sdk.json.UserInfo;
import calvofen.com.sdk.models.*;
import eu.codlab.simplepromise.Promise;
import okhttp3.*;
import retrofit2.Call;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.jackson.JacksonConverterFactory;
import retrofit2.http.*;

public class CalvofenHttp {
    public interface CalvofenServiceListener {
        void onIdentifySuccess(UserTokenResponse userToken, TokenResponse tokenResponse);

        void onIdentifyError(String error);

        /**
         * Only a failed host lookup lands here; any other failure goes to onIdentifyError with its
         * message.
         */
        void onNetworkError(UnknownHostException error);
    }

    public interface Api {
        /**
         * This Authorization header survives because fetchToken runs only while mToken is null;
         * otherwise the interceptor's header() would replace it.
         */
        @POST("token")
        Call<TokenResponse> token(@Header("Authorization") String credentials);

        @POST("identify")
        Call<UserTokenResponse> identify(@Body UserInfo userInfo);

        /**
         * Jackson writes the body: a String goes out as a JSON string, a List as a JSON array.
         */
        @POST("conferences/{id}/{action}")
        Call<Void> conference(@Path("id") String conferenceId, @Path("action") String action, @Body Object body);

        @GET("upload-token")
        Call<UploadTokenResponse> uploadToken();
    }

    private final Builder mBuilder;
    private final OkHttpClient mClient;
    private final Retrofit mRetrofit;
    private final Api mApi;
    private volatile TokenResponse mToken;
    private volatile UserTokenResponse mUserToken;

    private CalvofenHttp(Builder builder) {
        mBuilder = builder;
        if (null != builder.tokenAccess) mToken = new TokenResponse(builder.tokenAccess);
        // Reads the fields as each request is sent, so a token stored later applies to every later
        // request.
        mClient = new OkHttpClient.Builder().addInterceptor(chain -> {
            Request.Builder request = chain.request().newBuilder();
            if (null != mToken) request.header("Authorization", "Bearer " + mToken.accessToken());
            if (null != mUserToken) request.header("X-User-Token", mUserToken.getUserToken());
            return chain.proceed(request.build());
        }).build();
        mRetrofit = new Retrofit.Builder()
                .baseUrl(builder.serverUrl + ":" + builder.serverPort + "/")
                .client(mClient)
                .addConverterFactory(JacksonConverterFactory.create())
                .build();
        mApi = mRetrofit.create(Api.class);
    }

    /**
     * Drops the Promise, so the result reaches the caller only through the listener.
     */
    public void identify(UserInfo userInfo) {
        identifyChain(userInfo);
    }

    public Promise<Boolean> identifyChain(final UserInfo userInfo) {
        return new Promise<>(solver -> new Thread(() -> {
            try {
                Response<UserTokenResponse> response = identifyWithToken(userInfo);
                // a refused token is replaced once: fetched again, or refreshed by the callable
                if (response.code() == 401) {
                    // With an app id this means a new POST token, otherwise a refresh call; a
                    // second 401 is not retried and fails in body().
                    mToken = null;
                    response = identifyWithToken(userInfo);
                }
                // body() throws on any non-2xx status, e.g. "refused: 403", which ends in
                // onIdentifyError.
                mUserToken = body(response);
                mBuilder.listener.onIdentifySuccess(mUserToken, mToken);
                solver.resolve(true);
            } catch (UnknownHostException e) {
                mBuilder.listener.onNetworkError(e);
                solver.reject(e);
            } catch (Exception e) {
                mBuilder.listener.onIdentifyError(e.getMessage());
                solver.reject(e);
            }
        }).start());
    }

    private Response<UserTokenResponse> identifyWithToken(UserInfo userInfo) throws Exception {
        if (null == mToken) mToken = fetchToken();
        return mApi.identify(userInfo).execute();
    }

    /**
     * With an app id, trades it and the password for a token by Basic auth; without one, uses the
     * refresh callable, and with neither fails at once.
     */
    private TokenResponse fetchToken() throws Exception {
        if (null == mBuilder.appId) {
            if (null == mBuilder.tokenRefresh) throw new IOException("access token refused");
            return new TokenResponse(mBuilder.tokenRefresh.call());
        }
        return body(mApi.token(Credentials.basic(mBuilder.appId, mBuilder.password)).execute());
    }

    private static <R> R body(Response<R> response) throws IOException {
        if (!response.isSuccessful()) throw new IOException("refused: " + response.code());
        return response.body();
    }

    /**
     * The next identify fetches a token first; requests sent until then carry no Authorization
     * header.
     */
    public void FORCE_TOKEN_RESET() {
        mToken = null;
    }

    Api getApi() {
        return mApi;
    }

    public Retrofit getRetrofit() {
        return mRetrofit;
    }

    public OkHttpClient getClient() {
        return mClient;
    }

    /**
     * The client keeps this builder and reads appId, password, tokenRefresh and listener from it
     * at each identify, so setting them after build still counts; url, port and tokenAccess are
     * read once, in the constructor.
     */
    public static class Builder {
        private String serverUrl;
        private int serverPort;
        private String appId;
        private String password;
        private String tokenAccess;
        private Callable<String> tokenRefresh;
        private CalvofenServiceListener listener;

        public Builder setApplication(android.content.Context application) { return this; }
        public Builder setCalvofenSDK(CalvofenSdkTemplate sdk) { return this; }
        public Builder setServerUrl(String serverUrl) { this.serverUrl = serverUrl; return this; }
        public Builder setServerPort(int serverPort) { this.serverPort = serverPort; return this; }
        public Builder setAppId(String appId) { this.appId = appId; return this; }
        public Builder setPassword(String password) { this.password = password; return this; }
        public Builder setTokenAccess(String tokenAccess) { this.tokenAccess = tokenAccess; return this; }
        public Builder setTokenRefresh(Callable<String> tokenRefresh) { this.tokenRefresh = tokenRefresh; return this; }
        public Builder setCalvofenServiceListener(CalvofenServiceListener listener) { this.listener = listener; return this; }
        public Builder setDebug(boolean debug) { return this; }

        public CalvofenHttp build() {
            return new CalvofenHttp(this);
        }
    }
}
