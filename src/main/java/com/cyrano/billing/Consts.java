/*
 * Names a store request's answer and a purchase's state.
 */
package com.cyrano.billing;

/**
 * The codes the store answers with.
 */
public class Consts {
    /** The answer to a request sent to the store. */
    public enum ResponseCode {
        RESULT_OK,
        RESULT_USER_CANCELED
    }

    /** The state of one purchase, as the store reports it. */
    public enum PurchaseState {
        /**
         * PurchaseDatabase stores each state's ordinal, so reordering these constants would change
         * what rows already saved mean.
         */
        PURCHASED,
        CANCELED,
        REFUNDED
    }
}
