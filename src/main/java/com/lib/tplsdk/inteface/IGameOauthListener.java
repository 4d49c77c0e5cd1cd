/*
 * Session callback that reports the logged-in user, token and expiry, logout results, and error
 * messages.
 */
package com.lib.tplsdk.inteface;

public interface IGameOauthListener {
    void onLoginSuccess(String id, String userName, String token, Long expiresAt);

    void onLogout(boolean isSuccess);

    void onError(String message);
}
