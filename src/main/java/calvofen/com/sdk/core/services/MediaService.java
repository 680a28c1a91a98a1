/*
 * Service with nothing beyond the base: it only keeps its SDK, and a reset does nothing.
 */
package calvofen.com.sdk.core.services;

import calvofen.com.sdk.core.AbstractCalvofenService;
import calvofen.com.sdk.core.CalvofenSdkTemplate;

public class MediaService extends AbstractCalvofenService {
    public MediaService(CalvofenSdkTemplate sdk) {
        super(sdk);
    }
}
