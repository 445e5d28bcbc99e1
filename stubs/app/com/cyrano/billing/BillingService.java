/*
 * Answers every billing call at once through ResponseHandler, with no store behind it: support is
 * always reported, a purchase is declined unless setTakesPayment(true), and paid requests are kept
 * in one static list that restoreTransactions replays with order ids counted from one.
 */
package com.cyrano.billing;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

/**
 * STAND-IN for the app's link to the store's billing service, which is not here. It answers unpaid:
 * billing is supported, a purchase request answers RESULT_USER_CANCELED, a restore answers RESULT_OK
 * with nothing owned. Only a test's own call to setTakesPayment(true) makes it take payment: then a
 * purchase answers RESULT_OK and the product's PURCHASED state, and a restore replays what was paid.
 */
public class BillingService {
    /** A purchase request sent to the store. */
    public static class RequestPurchase {
        public final String mProductId;
        public final String mDeveloperPayload;

        RequestPurchase(String productId, String developerPayload) {
            mProductId = productId;
            mDeveloperPayload = developerPayload;
        }
    }

    /** A request to restore what was bought. */
    public static class RestoreTransactions {
    }

    private static boolean sTakesPayment = false;
    private static final List<RequestPurchase> sPaid = new ArrayList<RequestPurchase>();

    private Context mContext;

    /** For tests only: whether the store takes payment from now on. */
    public static synchronized void setTakesPayment(boolean takesPayment) {
        sTakesPayment = takesPayment;
    }

    private static synchronized boolean takesPayment() {
        return sTakesPayment;
    }

    public void setContext(Context context) {
        mContext = context;
    }

    public boolean checkBillingSupported() {
        ResponseHandler.checkBillingSupportedResponse(true);
        return true;
    }

    public boolean requestPurchase(String productId, String developerPayload) {
        RequestPurchase request = new RequestPurchase(productId, developerPayload);
        if (!takesPayment()) {
            ResponseHandler.responseCodeReceived(mContext, request, Consts.ResponseCode.RESULT_USER_CANCELED);
            return true;
        }
        int order;
        synchronized (sPaid) {
            sPaid.add(request);
            order = sPaid.size();
        }
        ResponseHandler.responseCodeReceived(mContext, request, Consts.ResponseCode.RESULT_OK);
        purchased(order, request);
        return true;
    }

    public boolean restoreTransactions() {
        List<RequestPurchase> paid = new ArrayList<RequestPurchase>();
        if (takesPayment()) {
            synchronized (sPaid) {
                paid.addAll(sPaid);
            }
        }
        for (int i = 0; i < paid.size(); i++) {
            purchased(i + 1, paid.get(i));
        }
        ResponseHandler.responseCodeReceived(mContext, new RestoreTransactions(), Consts.ResponseCode.RESULT_OK);
        return true;
    }

    private void purchased(int order, RequestPurchase request) {
        ResponseHandler.purchaseResponse(mContext, Consts.PurchaseState.PURCHASED, request.mProductId,
                "order." + order, System.currentTimeMillis(), request.mDeveloperPayload);
    }

    public void unbind() {
        mContext = null;
    }
}
