/*
 * Service that adds nothing to the base: it holds the SDK, and its reset is empty.
 */
package calvofen.com.sdk.core.services;

import calvofen.com.sdk.core.AbstractCalvofenService;
import calvofen.com.sdk.core.CalvofenSdkTemplate;

public class LocalStatsService extends AbstractCalvofenService {
    public LocalStatsService(CalvofenSdkTemplate sdk) {
        super(sdk);
    }
}
