/*
 * Service that only ties itself to the SDK; it adds no requests and its reset is empty.
 */
package calvofen.com.sdk.core.services;

import calvofen.com.sdk.core.AbstractCalvofenService;
import calvofen.com.sdk.core.CalvofenSdkTemplate;

public class ScreenShareService extends AbstractCalvofenService {
    public ScreenShareService(CalvofenSdkTemplate sdk) {
        super(sdk);
    }
}
