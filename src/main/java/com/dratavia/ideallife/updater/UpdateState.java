/*
 * A two-valued enum, SKIP and FINISH, that carries no data or behaviour.
 */
package com.dratavia.ideallife.updater;

public enum UpdateState {
    SKIP, FINISH
}
