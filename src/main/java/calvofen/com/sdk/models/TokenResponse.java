/*
 * Access token, parsed from the token answer or built from a given or refreshed string.
 */
package calvofen.com.sdk.models;

public record TokenResponse(String accessToken) {
}
