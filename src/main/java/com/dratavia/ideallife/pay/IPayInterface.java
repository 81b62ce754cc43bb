/*
 * Empty interface that PayImpl implements; it declares no methods.
 */
package com.dratavia.ideallife.pay;

public interface IPayInterface {
}
