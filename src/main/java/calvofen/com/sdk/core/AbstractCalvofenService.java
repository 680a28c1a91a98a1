/*
 * Base of the SDK's services: each keeps the SDK it was made for, reaches the shared Retrofit API
 * through it, and runs calls on their own thread.
 */
package calvofen.com.sdk.core;

import java.io.IOException;

import eu.codlab.simplepromise.Promise;
import retrofit2.Call;
import retrofit2.Response;

public abstract class AbstractCalvofenService {
    protected final CalvofenSdkTemplate mSdk;

    protected AbstractCalvofenService(CalvofenSdkTemplate sdk) {
        mSdk = sdk;
    }

    protected CalvofenHttp.Api getApi() {
        return mSdk.getCalvofenHttp().getApi();
    }

    /**
     * Any HTTP status resolves, 401 and 500 included; only an IOException from execute rejects.
     */
    protected <R> Promise<Response<R>> send(Call<R> call) {
        return new Promise<>(solver -> new Thread(() -> {
            try {
                solver.resolve(call.execute());
            } catch (IOException e) {
                solver.reject(e);
            }
        }).start());
    }

    public void resetService() {
    }
}
