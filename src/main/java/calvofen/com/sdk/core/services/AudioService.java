/*
 * Service with no behaviour of its own: it keeps the SDK, and resetting it does nothing.
 */
package calvofen.com.sdk.core.services;

import calvofen.com.sdk.core.AbstractCalvofenService;
import calvofen.com.sdk.core.CalvofenSdkTemplate;

public class AudioService extends AbstractCalvofenService {
    public AudioService(CalvofenSdkTemplate sdk) {
        super(sdk);
    }
}
