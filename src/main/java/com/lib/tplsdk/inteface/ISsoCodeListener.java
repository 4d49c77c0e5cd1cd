/*
 * Receives the new SSO code from GameUtils.refreshSsoCode, or the error message when the refresh
 * fails.
 */
package com.lib.tplsdk.inteface;

public interface ISsoCodeListener {
    void onSuccess(String ssoCode);

    void onError(String error);
}
