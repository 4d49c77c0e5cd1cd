/*
 * Outcome callback for server calls and dialogs: either success, or the exception that failed.
 */
package com.lib.tplsdk.inteface;

public interface IGameListener {
    void onSuccess();

    void onError(Exception e);
}
