/*
 * Callback for SDK initialization: one method for success, one carrying the failure.
 */
package com.lib.tplsdk.inteface;

public interface IGameInitListener {
    void onSuccess();

    void onError(Exception e);
}
