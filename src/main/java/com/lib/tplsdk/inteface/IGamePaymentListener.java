/*
 * Payment outcome callback; success and failure each carry only a message string.
 */
package com.lib.tplsdk.inteface;

public interface IGamePaymentListener {
    void onPaymentSuccess(String message);

    void onPaymentError(String message);
}
