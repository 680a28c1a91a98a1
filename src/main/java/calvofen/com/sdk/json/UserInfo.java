/*
 * User sent as the JSON body of identify: a name and an external id.
 */
package calvofen.com.sdk.json;

public record UserInfo(String name, String externalId) {
}
