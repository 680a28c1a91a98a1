/*
 * Told the id of a created conference; answers with a Promise of whether handling it succeeded.
 */
package calvofen.com.sdk.utils;

import eu.codlab.simplepromise.Promise;

public interface ConferenceListener {
    Promise<Boolean> onCreationSuccess(String conferenceId);
}
