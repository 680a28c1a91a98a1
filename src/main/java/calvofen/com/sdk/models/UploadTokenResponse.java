/*
 * Parsed answer of upload-token, which UserService posts to the event bus.
 */
package calvofen.com.sdk.models;

public record UploadTokenResponse(String uploadToken) {
}
