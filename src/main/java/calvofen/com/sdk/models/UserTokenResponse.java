/*
 * Answer of identify; the interceptor sends userToken as X-User-Token on every later request.
 */
package calvofen.com.sdk.models;

public record UserTokenResponse(String userToken, String jwtUserToken) {
    public String getUserToken() {
        return userToken;
    }

    public String getJwtUserToken() {
        return jwtUserToken;
    }
}
