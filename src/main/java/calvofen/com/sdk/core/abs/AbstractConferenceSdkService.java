/*
 * Contract of the SDK's conference service: send a message to the joined conference, and join a
 * conference by id with a Promise of whether it worked.
 */
package calvofen.com.sdk.core.abs;

import calvofen.com.sdk.core.AbstractCalvofenService;
import calvofen.com.sdk.core.CalvofenSdkTemplate;
import eu.codlab.simplepromise.Promise;

public abstract class AbstractConferenceSdkService extends AbstractCalvofenService {
    protected AbstractConferenceSdkService(CalvofenSdkTemplate sdk) {
        super(sdk);
    }

    public abstract void sendBroadcastMessage(String message);

    public abstract Promise<Boolean> joinUsingConferenceId(String conferenceId);
}
