/*
 * Tracks the one conference this client has joined and posts conference actions to it; broadcast,
 * reminder and leave are skipped while no id is held.
 */
package calvofen.com.sdk.core.services;

import java.util.List;

import calvofen.com.sdk.core.CalvofenSdkTemplate;
import calvofen.com.sdk.core.abs.AbstractConferenceSdkService;
import eu.codlab.simplepromise.Promise;

public class ConferenceService extends AbstractConferenceSdkService {
    private volatile String mConferenceId;

    public ConferenceService(CalvofenSdkTemplate sdk) {
        super(sdk);
    }

    @Override
    public Promise<Boolean> joinUsingConferenceId(final String conferenceId) {
        // The id is kept only on a 2xx answer; a network failure rejects rather than giving false.
        return send(getApi().conference(conferenceId, "join", "")).then((response, solver) -> {
            if (response.isSuccessful()) mConferenceId = conferenceId;
            solver.resolve(response.isSuccessful());
        });
    }

    @Override
    public void sendBroadcastMessage(String message) {
        sendToConference("broadcast", message);
    }

    public void sendReminder(List<String> ids) {
        sendToConference("reminder", ids);
    }

    @Override
    public void resetService() {
        // Leave goes to the conference still held, then the id is cleared.
        sendToConference("leave", "");
        mConferenceId = null;
    }

    private void sendToConference(String action, Object body) {
        // The result and any failure are dropped.
        if (null != mConferenceId) send(getApi().conference(mConferenceId, action, body));
    }
}
