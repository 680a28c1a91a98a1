/*
 * User requests; getUploadToken publishes the parsed upload token on the SDK's event bus instead
 * of returning it.
 */
package calvofen.com.sdk.core.services;

import calvofen.com.sdk.core.AbstractCalvofenService;
import calvofen.com.sdk.core.CalvofenSdkTemplate;

public class UserService extends AbstractCalvofenService {
    public UserService(CalvofenSdkTemplate sdk) {
        super(sdk);
    }

    public void getUploadToken() {
        send(getApi().uploadToken()).then((response, solver) -> {
            // Non-2xx answers and failures post nothing.
            if (response.isSuccessful()) mSdk.getEventBus().post(response.body());
        });
    }
}
