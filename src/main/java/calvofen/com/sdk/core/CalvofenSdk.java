/*
 * The SDK itself: it sets ConferenceService as the template's conference service type and
 * registers six services, and its logout closes the socket and resets every service.
 */
package calvofen.com.sdk.core;

import android.app.Application;

import java.util.concurrent.Callable;

import calvofen.com.sdk.core.services.*;
import calvofen.com.sdk.json.UserInfo;
import eu.codlab.simplepromise.Promise;

public class CalvofenSdk extends CalvofenSdkTemplate<ConferenceService> {
    public CalvofenSdk(Application application, String appId, String password, UserInfo userInfo, boolean debug) {
        super(application, appId, password, userInfo, debug);
    }

    public CalvofenSdk(Application application, String tokenAccess, Callable<String> tokenRefresh, UserInfo userInfo, boolean debug) {
        super(application, tokenAccess, tokenRefresh, userInfo, debug);
    }

    @Override
    public void onSdkPreinit() {
    }

    @Override
    protected void initServices() {
        // Each is keyed by its own runtime class, so a lookup must use that exact class.
        for (AbstractCalvofenService service : new AbstractCalvofenService[]{new ConferenceService(this), new UserService(this),
                new AudioService(this), new MediaService(this), new ScreenShareService(this), new LocalStatsService(this)})
            getServices().put(service.getClass(), service);
    }

    @Override
    public Promise<Boolean> logout() {
        closeSocket();
        resetServices();
        // Resolves true at once; requests started by the resets, such as a conference leave, are
        // not awaited.
        return new Promise<>(solver -> solver.resolve(true));
    }

    @Override
    protected String getTag() {
        return "CalvofenSdk";
    }
}
