/*
 * Receives the outcome of a payment as either a success or a failure.
 */
package com.dratavia.ideallife.pay;

public interface IPayView {

    void onPaySuccess();

    void onPayFail();
}
